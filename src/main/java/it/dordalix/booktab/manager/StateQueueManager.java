/*
 * Keeps a per-state work queue in the SQLite table statequeue, one row per queued operation on an
 * object, keyed by state_uuid and obj_btbid. queue() merges each new operation with the rows
 * already held for that object: an update refreshes a matching update row or adds one, a delete
 * cancels a pending create or else replaces earlier rows with a delete row, and a create replaces
 * earlier rows. The read methods return the rows, the units or a row count for one state, and the
 * clear methods remove rows. Methods open the database through the shared DatabaseManager and call
 * closeDatabase before returning, so no connection is held between calls.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.core.QueueItem;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 *
 * Classe di pilotaggio della coda di lavorazione
 */
public class StateQueueManager {


    /**
     * Shared singleton that hands out the open database; every method pairs openDatabase with
     * closeDatabase on it.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * Nel costruttore recupero l'istanza del DatabaseManager
     *
     * @param context Il context
     */
    public StateQueueManager(Context context) {

        // The context argument is not used; the database comes from the DatabaseManager singleton.
        mDatabaseManager = DatabaseManager.getInstance();

    }

    // questi tipi e/o classi vengono sempre creati e non aggiornati
    private final String[] forcedClasses = {"map", "mapProps", "node", "edge"};

    /**
     * Accodamento alla coda
     */
    public boolean queue(String state_uuid, String objUUID, String operation,
                         String objclass, String volumeId, String unitBtbid,
                         String payload) {
        // forcedClass is true only when objclass is one of map, mapProps, node or edge. For
        // example, objclass "node" skips the merge rules below, while any other class, or null,
        // goes through them.
        return queue(state_uuid, objUUID, operation, objclass, volumeId,
                unitBtbid, payload, Arrays.asList(forcedClasses).contains(
                        objclass));

    }

    /**
     * Accodamento alla coda; con forcedClass la entry viene sempre creata
     */
    public boolean queue(String state_uuid, String objUUID, String operation,
                         String objclass, String volumeId, String unitBtbid,
                         String payload, boolean forcedClass) {

        Log.d("STO ACCODANDO: " + objclass + " operation: " + operation);

        // Set only by the delete branch, to record whether a create row for this object is already
        // queued.
        boolean founded = false;

        // One timestamp is taken per call and written as created on whatever row this call writes;
        // getQueue sorts on it.
        Date date = new Date();

        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();
        } catch (SQLiteException e) {

            // This is the only path that returns false; every later path returns true, even when a
            // SQL step inside fails and is only logged.
            return false;
        }

        // Forced classes are inserted without touching existing rows, so the table can hold
        // several rows for the same object.
        if (forcedClass) {
            // se si parla di form ecc quindi delle classi obblogatorie da
            // creare

            create(db, date, state_uuid, objUUID, operation, objclass, volumeId, unitBtbid, payload);
            mDatabaseManager.closeDatabase();
            return true;

        } else if (operation.equals("update") == true) {


            // update() matches only a row whose op is also "update". If none matches, a new update
            // row is added. For example, after a queued create, an update adds a second row and
            // leaves the create row's payload as it was.
            if (update(db, date, state_uuid, objUUID, operation, payload) == 0)
                create(db, date, state_uuid, objUUID, operation, objclass,
                        volumeId, unitBtbid, payload);


        } else if (operation.equals("delete") == true) {
            Cursor cr = null;
            try {

                // Looks for a queued create of this object within this state.
                String[] args = {state_uuid, objUUID, "create"};
                String[] selection_fields = {"obj_btbid"};

                cr = db.query("statequeue", selection_fields,
                        "state_uuid = ? "
                                + " AND obj_btbid = ? " + "AND op = ? ", args,
                        null, null, null);
                // True when at least one create row exists. If the query failed, this stays false
                // and a delete row will be added.
                founded = cr.moveToFirst();
                cr.close();
            } catch (SQLiteException GDBEx) {
                Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);
            }

            try {
                // Removes every row of this object in this state, whatever its op.
                db.delete("statequeue", "state_uuid = ? " + " AND obj_btbid = ? ", new String[]{state_uuid, objUUID});

            } catch (SQLiteException GDBEx) {
                Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);
            }

            // A pending create plus this delete leave nothing queued; otherwise a single delete
            // row replaces what was removed. For example, create then delete gives no rows, and
            // update then delete gives one delete row.
            if (founded == false)
                create(db, date, state_uuid, objUUID, operation, objclass, volumeId, unitBtbid, payload);


        } else if (operation.equals("create") == true) {

            try {
                // A new create replaces any earlier rows for the object, such as a queued delete,
                // so the create row is the only one left.
                db.delete("statequeue", "state_uuid = ? " + " AND obj_btbid = ? ", new String[]{state_uuid, objUUID});

            } catch (SQLiteException GDBEx) {
                Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);
            }

            create(db, date, state_uuid, objUUID, operation, objclass, volumeId, unitBtbid, payload);

        }

        // An operation other than the three handled writes nothing, but the call still returns
        // true.
        if (db != null) {
            mDatabaseManager.closeDatabase();
        }

        return true;
    }

    /**
     * Ritorna la lista delle unità gestite dalla coda
     */
    public ArrayList<String> getVolumeUnits(String state_uuid) {

        // Each entry is "unit;volume". For example, unit U1 in volume V7 gives "U1;V7".
        ArrayList<String> toReturn = new ArrayList<>();

        SQLiteDatabase db = null;


        try {

            db = mDatabaseManager.openDatabase();


            String[] args = {state_uuid};
            String[] selection_fields = {"unit_btbid", "volume_id"};
            // The distinct flag (true) makes each unit and volume pair appear once, however many
            // rows share it.
            Cursor cursorFlush = db.query(true, "statequeue", selection_fields, "state_uuid = ? ", args,
                    null, null, null, null);

            while (cursorFlush.moveToNext()) {

                String unit_btbid = cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("unit_btbid"));
                String volume_id = cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("volume_id"));

                // Rows with a null or empty unit are skipped. This includes rows copied from the
                // temporary queue, which store the unit as an empty string.
                if (unit_btbid != null && !unit_btbid.equals("")) {
                    toReturn.add(unit_btbid + ";" + volume_id);
                }

            }


            cursorFlush.close();

        } catch (SQLiteException GDBEx) {
            // On a query error the entries gathered so far are returned, and the database is still
            // closed in finally.
            Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);

        } finally {

            if (db != null)
                mDatabaseManager.closeDatabase();
        }

        return toReturn;
    }


    /**
     * Maps each non-empty unit to a volume from the same distinct query. If a unit appears with
     * two volumes, the later row read overwrites the earlier one.
     */
    public HashMap<String, String> getUnits(String state_uuid) {

        HashMap<String, String> toReturn = new HashMap<>();

        SQLiteDatabase db = null;


        try {

            db = mDatabaseManager.openDatabase();


            String[] args = {state_uuid};
            String[] selection_fields = {"unit_btbid", "volume_id"};
            Cursor cursorFlush = db.query(true, "statequeue", selection_fields, "state_uuid = ? ", args,
                    null, null, null, null);

            while (cursorFlush.moveToNext()) {

                String unit_btbid = cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("unit_btbid"));
                String volume_id = cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("volume_id"));

                if (unit_btbid != null && !unit_btbid.equals("")) {

                    toReturn.put(unit_btbid, volume_id);
                }

            }


            cursorFlush.close();

        } catch (SQLiteException GDBEx) {
            Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);

        } finally {

            if (db != null)
                mDatabaseManager.closeDatabase();
        }

        return toReturn;
    }

    /**
     * Ritorna tuta la coda di lavorazione
     */
    public ArrayList<QueueItem> getQueue(String state_uuid) {

        ArrayList<QueueItem> toReturn = new ArrayList<>();

        SQLiteDatabase db = null;


        try {

            db = mDatabaseManager.openDatabase();


            String[] args = {state_uuid};
            String[] selection_fields = {"obj_btbid", "volume_id", "unit_btbid", "qplus_ref", "note_uuid", "op", "payload", "obj_class", "created"};
            // Rows come back oldest first, ordered by the created timestamp in milliseconds.
            Cursor cursorFlush = db.query("statequeue", selection_fields, "state_uuid = ? ", args,
                    null, null, "created ASC");

            while (cursorFlush.moveToNext()) {

                QueueItem currentQI = new QueueItem();

                currentQI.setObjectUUID(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("obj_btbid")));
                currentQI.setVolumeId(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("volume_id")));
                currentQI.setUnitBTBID(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("unit_btbid")));
                currentQI.setQplus_ref(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("qplus_ref")));
                currentQI.setNote_uuid(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("note_uuid")));
                currentQI.setOperation(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("op")));
                currentQI.setPayload(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("payload")));
                currentQI.setClazz(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("obj_class")));
                // created holds the epoch milliseconds that create() or update() stored.
                currentQI.setCreated(cursorFlush.getLong(cursorFlush.getColumnIndexOrThrow("created")));


                toReturn.add(currentQI);


            }


            cursorFlush.close();

        } catch (SQLiteException GDBEx) {
            Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);

        } finally {

            if (db != null)
                mDatabaseManager.closeDatabase();
        }

        return toReturn;

    }


    public ArrayList<QueueItem> getQueueByStateVolumeAndClass(String state_uuid, String volumeId, String objClass) {

        ArrayList<QueueItem> toReturn = new ArrayList<>();

        SQLiteDatabase db = null;


        try {

            db = mDatabaseManager.openDatabase();


            String[] args = {state_uuid, volumeId, objClass};
            String[] selection_fields = {"state_uuid", "volume_id", "qplus_ref", "unit_btbid", "note_uuid", "obj_btbid", "op", "obj_class", "payload", "created"};
            // Grouping by obj_btbid returns one item per object. When an object has several rows,
            // such as a forced class queued twice, SQLite takes the ungrouped columns from one row
            // of the group.
            Cursor cursorFlush = db.query("statequeue", selection_fields, "state_uuid = ? "

                            + " AND volume_id = ? " + " AND obj_class = ? ",

                    args, "obj_btbid", null, "created ASC");

            while (cursorFlush.moveToNext()) {

                QueueItem currentQI = new QueueItem();

                currentQI.setObjectUUID(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("obj_btbid")));
                currentQI.setVolumeId(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("volume_id")));
                currentQI.setUnitBTBID(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("unit_btbid")));
                currentQI.setQplus_ref(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("qplus_ref")));
                currentQI.setNote_uuid(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("note_uuid")));
                currentQI.setOperation(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("op")));
                currentQI.setPayload(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("payload")));
                currentQI.setClazz(cursorFlush.getString(cursorFlush.getColumnIndexOrThrow("obj_class")));
                currentQI.setCreated(cursorFlush.getLong(cursorFlush.getColumnIndexOrThrow("created")));


                toReturn.add(currentQI);


            }


            cursorFlush.close();

        } catch (SQLiteException GDBEx) {
            Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);

        } finally {

            if (db != null)
                mDatabaseManager.closeDatabase();
        }

        return toReturn;

    }

    /**
     * Aggiornamento di un passaggio in coda.
     *
     * @return numero di righe aggiornate
     */
    private int update(SQLiteDatabase db, Date date, String state_uuid,
                       String objUUID, String operation, String payload) {
        // Only payload and created change. Refreshing created moves the row to the end of the
        // created ordering, and the returned count of changed rows drives queue()'s fallback to
        // create().
        ContentValues cv = new ContentValues();
        cv.put("payload", payload);
        cv.put("created", date.getTime());
        return db.update("statequeue", cv, "state_uuid = ? "
                        + " AND obj_btbid = ? " + " AND op = ? ",
                new String[]{state_uuid, objUUID, operation});

    }

    /**
     * Creazione di una entry in coda.
     */
    private void create(SQLiteDatabase db, Date date, String state_uuid,
                        String objUUID, String operation, String objclass,
                        String volumeId, String unitUuid, String payload) {
        ContentValues cv = new ContentValues();

        cv.put("state_uuid", state_uuid);
        cv.put("obj_btbid", objUUID);
        cv.put("op", operation);
        cv.put("obj_class", objclass);
        cv.put("volume_id", volumeId);
        // Rows queued here never carry a qplus reference or a note; both are stored as empty
        // strings.
        cv.put("qplus_ref", "");
        cv.put("note_uuid", "");
        cv.put("unit_btbid", unitUuid);
        cv.put("payload", payload);
        cv.put("created", date.getTime());

        db.insert("statequeue", null, cv);

    }

    /**
     * Metodo per stabilire se lo stato corrente ha una coda di lavorazione
     */
    public boolean hasQueue(String state_uuid) {


        SQLiteDatabase db = null;
        int count = 0;
        try {

            db = mDatabaseManager.openDatabase();

            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM statequeue WHERE state_uuid = ? ", new String[]{state_uuid});
            // COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst is
            // valid.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();

        } catch (SQLiteException GDBEx) {
            Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);
        } finally {

            if (db != null)
                mDatabaseManager.closeDatabase();
        }


        // count stays 0 when the query fails, so an error reads as "no queue".
        if (count > 0) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Metodo per svuotare la coda
     */
    public boolean clearQueue(String state_uuid) {

        String[] args = {state_uuid};

        SQLiteDatabase db = null;
        try {

            db = mDatabaseManager.openDatabase();

            // Removes every row of the state; the result is true even when no row matched.
            db.delete("statequeue", "state_uuid = ? ", args);


        } catch (SQLiteException GDBEx) {
            return false;

        } finally {

            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }

    /**
     * Metodo per cancellare tutto
     */
    public boolean deleteAll() {
        SQLiteDatabase db = null;

        try {

            db = mDatabaseManager.openDatabase();

            // A null where clause removes the rows of every state.
            db.delete("statequeue", null, null);


        } catch (SQLiteException e) {

            Log.e("BOOKTAB", "deleteAll: " + e.getMessage(), e);
            return false;

        } finally {

            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }

    /**
     * Does nothing, because each method already closes the database it opened.
     */
    @Deprecated
    public void close() {

    }

}
