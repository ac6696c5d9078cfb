/*
 * Stores and queries page bookmarks in the bookmarks table of the shared database obtained from
 * DatabaseManager. Each method opens the database, runs one insert, delete or query, and closes it
 * again in a finally block, so no connection is held between calls. The insert and the two
 * single-page deletes emit signal 1 through the shared Signal instance after writing. Reads turn
 * rows into BookMark objects and look up volume and unit titles through VolumeManager and
 * UnitManager.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.element.BookMark;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.lib.Signal;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BookmarkManager {

    /**
     * Shared singleton instance; every method pairs one openDatabase with one closeDatabase on it.
     */
    private DatabaseManager mDatabaseManager;
    /**
     * Kept only to build the VolumeManager and UnitManager used when reading bookmarks.
     */
    private Context mContext;

    public BookmarkManager(Context context) {
        mDatabaseManager = DatabaseManager.getInstance();
        mContext = context;
    }

    /**
     * Does nothing, because no connection stays open between calls, so calling it has no effect.
     */
    @Deprecated
    public void close() {
    }

    /**
     * Inserts one bookmark row stamped with the current time in epoch milliseconds, then emits
     * signal 1. Returns false, after logging the message, only when SQLite throws.
     */
    public boolean create(String stateUuid, String volumeId, String unitId, String pageBtbid, int pageId) {
        SQLiteDatabase db = null;
        try {
            Date date = new Date();
            db = mDatabaseManager.openDatabase();

            ContentValues values = new ContentValues();
            values.put("state_uuid", stateUuid);
            values.put("volume_id", volumeId);
            values.put("unit_id", unitId);
            values.put("page_btbid", pageBtbid);
            values.put("page_id", pageId);
            values.put("created", date.getTime());
            db.insert("bookmarks", null, values);
            Signal.getInstance().emit(1);

        } catch (SQLiteException sqle) {
            Log.e("BOOKTAB", sqle.getMessage());
            return false;
        } finally {
            // db stays null if openDatabase threw, so closeDatabase runs only after a matching
            // open.
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }

    /**
     * Removes the bookmarks of one page, matched by numeric page_id within the given state, volume
     * and unit, then emits signal 1. The page id is bound as its decimal text, so 12 is passed as
     * "12".
     */
    public boolean delete(String stateUuid, String volumeId, String unitId, int pageId) {
        String[] args = new String[]{stateUuid, volumeId, unitId, Integer.toString(pageId)};
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            db.delete("bookmarks",
                    "state_uuid = ? AND volume_id = ? AND unit_id = ? AND page_id = ? ",
                    args);
            Signal.getInstance().emit(1);

        } catch (SQLiteException sqle) {
            return true;
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }

    /**
     * Works like the page_id delete but matches the page by its page_btbid string.
     */
    public boolean delete(String stateUuid, String volumeId, String unitId, String pageBtbid) {
        String[] args = new String[]{stateUuid, volumeId, unitId, pageBtbid};
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            db.delete("bookmarks",
                    "state_uuid = ? AND volume_id = ? AND unit_id = ? AND page_btbid = ? ",
                    args);
            Signal.getInstance().emit(1);

        } catch (SQLiteException sqle) {
            return true;
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }

    /**
     * Removes every bookmark of a volume across all states. Unlike the single-page deletes, it
     * emits no signal.
     */
    public boolean deleteByVolume(String volumeId) {
        String[] args = new String[]{volumeId};
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            db.delete("bookmarks",
                    "volume_id = ? ",
                    args);

        } catch (SQLiteException sqle) {
            return true;
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }

    /**
     * Removes the bookmarks of one unit within a single state, and emits no signal.
     */
    public boolean deleteByUnit(String stateUuid, String volumeId, String unitId) {
        String[] args = new String[]{stateUuid, volumeId, unitId};
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            db.delete("bookmarks",
                    "state_uuid = ? AND volume_id = ? AND unit_id = ? ",
                    args);

        } catch (SQLiteException sqle) {
            return true;
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }

    /**
     * Removes the bookmarks of one unit in every state, since state_uuid is not part of this
     * filter.
     */
    public boolean deleteByUnit(String volumeId, String unitId) {
        String[] args = new String[]{volumeId, unitId};
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            db.delete("bookmarks",
                    "volume_id = ? AND unit_id = ? ",
                    args);

        } catch (SQLiteException sqle) {
            return true;
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return true;
    }


    public boolean deleteAll() {
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();
            // The where clause "1" is true for each row, so every bookmark is removed and delete
            // returns the count that was removed.
            int number = db.delete(
                    "bookmarks",
                    "1", null);
            Log.d("BOOKTAB", "Cancellati " + number + " bookmarks");

        } catch (SQLiteException sqle) {
            Log.e("BOOKTAB", sqle.getMessage(), sqle);
            return false;
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }

        return true;
    }

    /**
     * Lists the volumes that have at least one bookmark. The leading true asks for DISTINCT, so a
     * volume with three bookmarks appears once. On a SQLite error, the method returns the ids it
     * collected before the error.
     */
    public ArrayList<String> getVolumes() {
        ArrayList<String> volumes = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            Cursor cursor = db.query(
                    true,
                    "bookmarks",
                    new String[]{"volume_id"},
                    null,
                    null,
                    null, null, null, null
            );

            while (cursor.moveToNext()) {
                String volume_id = cursor.getString(
                        cursor.getColumnIndexOrThrow("volume_id")
                );
                volumes.add(volume_id);
            }

            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e("BOOKTAB", sqle.getMessage(), sqle);
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        return volumes;
    }


    /**
     * Filters by how many keys are given. With no volumeId, it reads every row of every state.
     * volumeId alone limits the rows to that volume and state. Adding unitId narrows them to the
     * unit, and pageId narrows them further to one page. pageId is ignored when unitId is null.
     * Rows are sorted by volume, unit and page, and newest first within a page.
     */
    public ArrayList<BookMark> getBookMarks(String stateUuid, String volumeId, String unitId, String pageId) {
        SQLiteDatabase db = null;
        ArrayList<BookMark> bookMarks = new ArrayList<>();
        try {
            db = mDatabaseManager.openDatabase();

            String[] fields = new String[]{"volume_id", "unit_id", "page_id", "page_btbid"};
            String orderby = "volume_id, unit_id, page_id, created DESC";
            String where = null;
            String[] args = null;

            if (volumeId != null) {
                if (unitId == null) {
                    where = "volume_id = ? AND state_uuid = ? ";
                    args = new String[]{volumeId, stateUuid};
                } else {
                    if (pageId != null) {
                        where = "volume_id = ? AND unit_id = ? AND page_id = ? AND state_uuid = ? ";
                        args = new String[]{volumeId, unitId, pageId, stateUuid};
                    } else {
                        where = "volume_id = ? AND unit_id = ? AND state_uuid = ? ";
                        args = new String[]{volumeId, unitId, stateUuid};
                    }
                }
            }

            // where and args stay null when volumeId is null, so the query reads the whole table.
            Cursor cursor = db.query(
                    "bookmarks", fields, where, args, null, null, orderby
            );

            // Cache per questo giro
            VolumeManager vm = new VolumeManager(mContext);
            // Maps volume_id to title so each volume is fetched at most once per call.
            HashMap<String, String> volumeTitle = new HashMap<>();
            UnitManager um = new UnitManager(mContext);
            // Holds unit titles keyed by unit_id for the rows read in this call.
            HashMap<String, String> unitTitle = new HashMap<>();

            while (cursor.moveToNext()) {
                BookMark bookMark = new BookMark();
                bookMark.volume_id = cursor.getString(
                        cursor.getColumnIndexOrThrow("volume_id")
                );

                // A null or empty volume id skips the title lookup and leaves volume_title unset.
                if (bookMark.volume_id != null && !"".equals(bookMark.volume_id)) {
                    if (!volumeTitle.containsKey(bookMark.volume_id)) {
                        VolumeBase volume = vm.getVolume(bookMark.volume_id);
                        if (volume == null) {
                            Log.e("BOOKTAB", "Ho un bookmark per il volume " + bookMark.volume_id + " che non esiste!");
                            // A bookmark whose volume no longer exists is logged and left out of
                            // the result. The failed lookup is not cached, so each such row asks
                            // VolumeManager again.
                            continue;
                        }
                        volumeTitle.put(bookMark.volume_id, volume.getTitle());
                    }
                    bookMark.volume_title = volumeTitle.get(bookMark.volume_id);
                }

                bookMark.unit_id = cursor.getString(
                        cursor.getColumnIndexOrThrow("unit_id")
                );
                // A null or empty unit id leaves unit_title unset.
                if (bookMark.unit_id != null && !"".equals(bookMark.unit_id)) {
                    if (!unitTitle.containsKey(bookMark.volume_id)) {
                        String title = um.getUnitTitle(bookMark.volume_id, bookMark.unit_id);
                        unitTitle.put(bookMark.unit_id, title);
                    }
                    bookMark.unit_title = unitTitle.get(bookMark.unit_id);
                }

                bookMark.page_id = cursor.getInt(
                        cursor.getColumnIndexOrThrow("page_id")
                );
                bookMarks.add(bookMark);
            }

            cursor.close();
        } catch (SQLiteException sqle) {
            Log.e("BOOKTAB", sqle.getMessage(), sqle);
        } finally {
            if (db != null)
                mDatabaseManager.closeDatabase();
        }
        // On a SQLite error, returns the bookmarks built before the error was thrown, which may be
        // none.
        return bookMarks;
    }
}
