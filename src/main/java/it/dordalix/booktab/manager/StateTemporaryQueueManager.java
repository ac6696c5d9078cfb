/*
 * Stages queue operations in the separate table statetemporaryqueue and later copies them into
 * statequeue. queueQPLUS applies the same update, delete and create merge rules as
 * StateQueueManager.queue, with no forced-class case, and stores a qplus reference and a note uuid
 * instead of a unit. commit copies the staged rows of one state into statequeue, oldest first,
 * then clears them. Each method gets a writable database from this instance's own BooktabDbHelper
 * and closes it afterwards.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.util.Log;

import java.util.Date;

/**
 *
 * Classe di gestione della coda di lavorazione temporanea (durante la navigazione nel flusso)
 */
public class StateTemporaryQueueManager {


    private BooktabDbHelper mDbHelper;

    public StateTemporaryQueueManager(Context context) {
        // Each manager builds its own helper, unlike StateQueueManager, which uses the
        // DatabaseManager singleton.
        mDbHelper = new BooktabDbHelper(context);
    }

    public boolean queueQPLUS(String state_uuid, String objUUID, String operation,
                              String objclass, String volumeid, String qplusref, String noteuuid,
                              String payload) {


        boolean founded = false;

        // The same timestamp is stored as created on the row this call writes, which sets the copy
        // order in commit.
        Date date = new Date();

        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {

        }

        if (operation.equals("update") == true) {

            // Only an existing update row is refreshed; otherwise a new update row is inserted
            // beside any create row.
            if (update(db, date, state_uuid, objUUID, operation, payload) == 0)
                create(db, date, state_uuid, objUUID, operation, objclass,
                        volumeid, qplusref, noteuuid, payload);

        } else if (operation.equals("delete") == true) {
            Cursor cr = null;
            try {

                // Looks for a staged create of this object in this state.
                String[] args = {state_uuid, objUUID, "create"};
                String[] selection_fields = {"obj_btbid"};

                cr = db.query("statetemporaryqueue", selection_fields,
                        "state_uuid = ? " + " AND obj_btbid = ? "
                                + "AND op = ? ", args, null, null, null);

                founded = cr.moveToFirst();

                cr.close();

            } catch (SQLiteException GDBEx) {
                Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);
            }

            try {
                db.delete("statetemporaryqueue", "state_uuid = ? " + " AND obj_btbid = ? ", new String[]{state_uuid, objUUID});

            } catch (SQLiteException GDBEx) {
                Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);
            }

            // A staged create followed by a delete leaves nothing staged; otherwise a single
            // delete row replaces the removed rows.
            if (founded == false)
                create(db, date, state_uuid, objUUID, operation, objclass,
                        volumeid, qplusref, noteuuid, payload);

        } else if (operation.equals("create") == true) {

            try {
                // A create replaces every earlier staged row of the object.
                db.delete("statetemporaryqueue", "state_uuid = ? " + " AND obj_btbid = ? ", new String[]{state_uuid, objUUID});

            } catch (SQLiteException GDBEx) {
                Log.e("BOOKTAB", GDBEx.getMessage(), GDBEx);
            }


            create(db, date, state_uuid, objUUID, operation, objclass,
                    volumeid, qplusref, noteuuid, payload);

        }

        if (db != null) {

            try {
                db.close();
            } catch (SQLiteException e) {
            }
        }

        // Returns true on every path that reaches here.
        return true;
    }

    private int update(SQLiteDatabase db, Date date, String state_uuid,
                       String objUUID, String operation, String payload) {
        ContentValues cv = new ContentValues();
        cv.put("payload", payload);
        cv.put("created", date.getTime());
        return db.update("statetemporaryqueue", cv, "state_uuid = ? "
                        + " AND obj_btbid = ? " + " AND op = ? ",
                new String[]{state_uuid, objUUID, operation});

    }

    private void create(SQLiteDatabase db, Date date, String state_uuid,
                        String objUUID, String operation, String objclass,
                        String volumeid, String qplusref, String noteuuid,
                        String payload) {
        ContentValues cv = new ContentValues();

        cv.put("state_uuid", state_uuid);
        cv.put("obj_btbid", objUUID);
        cv.put("op", operation);
        cv.put("obj_class", objclass);
        cv.put("volume_id", volumeid);
        // The unit is stored as an empty string, so once these rows are committed, the unit
        // lookups in StateQueueManager skip them.
        cv.put("unit_btbid", "");
        cv.put("qplus_ref", qplusref);
        cv.put("note_uuid", noteuuid);
        cv.put("payload", payload);
        cv.put("created", date.getTime());


        db.insert("statetemporaryqueue", null, cv);

    }


    /**
     * Salva tutto in coda persistemte
     */
    public void commit(String state_uuid) {

        Log.d("BOOKTAB", "Save cache " + state_uuid);


        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();


            String[] args = {state_uuid};
            String[] selection_fields = {"_id"};
            // Only ids are read, in created order, so the rows are copied oldest first.
            Cursor cursorFlush = db.query("statetemporaryqueue", selection_fields,
                    "state_uuid = ? ",

                    args, null, null, "created ASC");


            while (cursorFlush.moveToNext()) {

                long id = cursorFlush.getLong(cursorFlush.getColumnIndexOrThrow("_id"));

                // INSERT ... SELECT copies the row's columns unchanged, including created. No
                // merge rules are applied here, so a staged delete does not cancel a create
                // already in statequeue.
                String sql = "insert into statequeue ( state_uuid, volume_id, qplus_ref, unit_btbid, note_uuid, obj_btbid, op, obj_class, payload, created ) " +
                        "select state_uuid, volume_id, qplus_ref, unit_btbid, note_uuid, obj_btbid, op, obj_class, payload, created " +
                        "from statetemporaryqueue  where _id = " + id;

                try {
                    db.execSQL(sql);
                } catch (SQLiteException e) {
                    // A failed row is logged and the loop moves on, so the remaining rows are
                    // still copied.
                    Log.e("BOOKTAB", "Inserting: " + e.getMessage(), e);
                }
            }


            // Removes every staged row of the state after the loop, including any row whose copy
            // failed.
            clearQueue(state_uuid);

        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }

    }


    public boolean clearQueue(String state_uuid) {

        String[] args = {state_uuid};

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            // Removes the staged rows of one state only.
            db.delete("statetemporaryqueue", "state_uuid = ? ", args);

        } catch (SQLiteException GDBEx) {
            return false;

        } finally {

            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return false;
    }

    /**
     * Metodo per cancellare tutto
     */
    public boolean deleteAll() {
        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getWritableDatabase();
            // A null where clause removes the staged rows of every state.
            db.delete("statetemporaryqueue", null, null);


        } catch (SQLiteException e) {
            return false;

        } finally {

            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return true;
    }

}
