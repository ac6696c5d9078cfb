/*
 * Stores and reads rows of the SQLite "unit" table, each keyed by a volume id plus a unit id and
 * carrying a title, an optional btbid, a first_access flag, a need_update status code and a
 * plusbook string. Each method that touches the database follows one pattern: it opens the
 * database through the shared DatabaseManager, runs a single insert, delete, query or update, logs
 * any SQLiteException under the "BOOKTAB" tag, and closes the database in finally only if the open
 * succeeded. Because SQLite errors are swallowed, callers get a default result instead: null,
 * false, an empty string or an empty collection. The need_update column holds one of three status
 * codes, written through markAsUpdated and read by isNeedUpdate and isNeedPlusUpdate. first_access
 * starts at 1 in create and is cleared by the markAsSeen overloads.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnitManager {
    /**
     * Status code stored in need_update for a unit that needs a database update. isNeedUpdate
     * returns true only for this exact value.
     */
    private final static int UNIT_NEEDS_UPDATE = 1;
    /**
     * Status code for a pending plusbook update, checked by isNeedPlusUpdate. need_update holds
     * one value per row, so writing this code replaces a pending database-update code, and the
     * reverse also holds.
     */
    private final static int UNIT_NEEDS_PLUS_UPDATE = 2;
    /**
     * Status code meaning no update is pending. create writes the same value as a literal 0.
     * Neither isNeedUpdate nor isNeedPlusUpdate reports true for it.
     */
    private final static int UNIT_UPDATED = 0;

    /**
     * Assigned once in the constructor. Every database method opens and closes its connection
     * through this manager and never keeps the SQLiteDatabase between calls.
     */
    private DatabaseManager mDbManager;

    public UnitManager(Context appContext) {
        this.mDbManager = DatabaseManager.getInstance();
    }

    /**
     * Passes an empty btbid. The listing methods filter on unit_btbid != '', so a row created here
     * never shows up in getVolumesWithBtbid, getVolumesUnitsBtbid or getUnitsIdToBtbidMaps.
     */
    public void create(String volumeId, String unitId, String title) {
        create(volumeId, unitId, title, "");
    }

    /**
     * Create a new unit in database
     * @param volumeId
     * @param unitId
     * @param title
     * @param unitBtbid
     */
    public void create(String volumeId, String unitId, String title, String unitBtbid) {
        SQLiteDatabase db = null;
        try {
            db = mDbManager.openDatabase();

            ContentValues values = new ContentValues();
            values.put("volume_id", volumeId);
            values.put("unit_id", unitId);
            values.put("title", title);
            // New units start with first_access 1, so isFirstAccess returns true until one of the
            // markAsSeen overloads sets it to 0.
            values.put("first_access", 1);
            // Starts the row in the no-update state, the same value as UNIT_UPDATED.
            values.put("need_update", 0);
            values.put("unit_btbid", unitBtbid);

            // No existence check runs before the insert, so callers that must avoid a second row
            // for the same volume and unit can call exists first. The row id returned by insert is
            // discarded.
            db.insert("unit", null, values);
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            // The close runs only when openDatabase returned, which keeps every close paired with
            // a successful open. Any exception thrown while closing is discarded.
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Delete all units by volume
     * @param volumeId
     * @return true
     */
    public boolean deleteByVolume(String volumeId) {
        SQLiteDatabase db = null;
        try {
            db = mDbManager.openDatabase();

            String[] selectionArgs = { volumeId };
            // Deletes every unit of the volume in one statement. The method returns true whether
            // zero rows, many rows or, after a logged exception, none were removed.
            db.delete("unit", "volume_id = ? ", selectionArgs);
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return true;
    }

    public String getUnitTitle(String volumeId, String unitId) {
        SQLiteDatabase db = null;
        String unitTitle = null;

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitId };

            // If several rows share the volume and unit id, only the first row's title is read. If
            // no row matches, the method returns null.
            Cursor c = db.query("unit", new String[] { "title" }, "volume_id = ? AND unit_id = ? ", selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                unitTitle = c.getString(c.getColumnIndexOrThrow("title"));
            }

            // The cursor is closed before finally closes the database, so the cursor is released
            // ahead of the connection it reads from.
            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return unitTitle;
    }

    /**
     * Search for unit title by btbid
     * @param volumeId
     * @param unitBtbid
     * @return the title of unit
     */
    public String getUnitTitleByBtbid(String volumeId, String unitBtbid) {
        SQLiteDatabase db = null;
        String unitTitle = null;

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitBtbid };

            // Matches on unit_btbid instead of unit_id and otherwise behaves like getUnitTitle.
            // The method returns null when no row matches or the query fails.
            Cursor c = db.query("unit", new String[] { "title" }, "volume_id = ? AND unit_btbid = ? ", selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                unitTitle = c.getString(c.getColumnIndexOrThrow("title"));
            }

            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return unitTitle;
    }

    /**
     * Check if unit exists
     * @param volumeId
     * @param unitId
     * @return true or false
     */
    public boolean exists(String volumeId, String unitId) {
        SQLiteDatabase db = null;
        boolean exists = false;

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitId };

            // Only _id is fetched, because the method needs nothing more than whether a row
            // exists.
            Cursor c = db.query("unit", new String[] { "_id" }, "volume_id = ? AND unit_id = ? ", selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                exists = true;
            }

            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return exists;
    }

    /**
     * Check if unit is first access
     * @param volumeId
     * @param unitId
     * @return true or false
     */
    public boolean isFirstAccess(String volumeId, String unitId) {
        SQLiteDatabase db = null;
        boolean isFirstAccess = false;

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitId };

            Cursor c = db.query("unit", new String[] { "_id", "first_access" }, "volume_id = ? AND unit_id = ? ", selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                int firstAccess = c.getInt(c.getColumnIndexOrThrow("first_access"));
                // Only the value 1 counts as a first access. A row holding 0 or any other number,
                // a missing row, or a failed query all yield false.
                isFirstAccess = (firstAccess == 1) ? true : false;
            }

            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return isFirstAccess;
    }

    /**
     * Check if unit is marked as needing a database update
     * @param volumeId
     * @param unitId
     * @return true or false
     */
    public boolean isNeedUpdate(String volumeId, String unitId) {
        SQLiteDatabase db = null;

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitId };

            Cursor c = db.query("unit", new String[] { "_id", "need_update" }, "volume_id = ? AND unit_id = ? ", selectionArgs, null, null, null);
            // A matching row is read and its cursor closed before the status is compared, so both
            // return paths release the cursor. The finally block still closes the database after
            // either return.
            if (c.moveToFirst()) {
                int needUpdate = c.getInt(c.getColumnIndexOrThrow("need_update"));

                c.close();

                // Only code 1 passes. For example, need_update 2 falls through to the final return
                // false here, while isNeedPlusUpdate returns true for the same row.
                if (needUpdate == UNIT_NEEDS_UPDATE) {
                    return true;
                }
            } else {
                c.close();

                return false;
            }
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", "isNeedUpdate: " + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return false;
    }

    /**
     * Check if unit is marked as needing a plusbook update
     * @param volumeId
     * @param unitId
     * @return true or false
     */
    public boolean isNeedPlusUpdate(String volumeId, String unitId) {
        SQLiteDatabase db = null;

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitId };

            Cursor c = db.query("unit", new String[] { "_id", "need_update" }, "volume_id = ? AND unit_id = ? ", selectionArgs, null, null, null);
            // Mirrors isNeedUpdate but compares against the plusbook code. A missing row, code 0
            // or code 1 all end in false.
            if (c.moveToFirst()) {
                int needUpdate = c.getInt(c.getColumnIndexOrThrow("need_update"));

                c.close();

                if (needUpdate == UNIT_NEEDS_PLUS_UPDATE) {
                    return true;
                }
            } else {
                c.close();

                return false;
            }
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", "isNeedUpdate: " + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return false;
    }

    /**
     * Delete data for this unit on database
     * @param volumeId
     * @param unitId
     * @return true
     */
    public boolean deleteByUnit(String volumeId, String unitId) {
        SQLiteDatabase db = null;

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitId };

            // Removes only the rows matching both ids and always reports true, even when nothing
            // matched.
            db.delete("unit", "volume_id = ? AND unit_id = ? ", selectionArgs);
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return true;
    }

    public boolean deleteAll() {
        SQLiteDatabase db = null;

        try {
            db = mDbManager.openDatabase();

            // A null where clause deletes every row of the table, across all volumes.
            db.delete("unit", null, null);
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return true;
    }

    /**
     * Mark all units of the volume as seen
     * @param volumeId
     * @return true if exactly one row was updated
     */
    public boolean markAsSeen(String volumeId) {
        SQLiteDatabase db = null;

        ContentValues values = new ContentValues();
        // Only first_access is written, so title, btbid, plusbook and need_update stay unchanged.
        values.put("first_access", 0);
        String[] selectionArgs = { volumeId };

        try {
            db = mDbManager.openDatabase();

            // The first_access = 1 condition skips units already seen, so the update count covers
            // only units that actually changed.
            int updated = db.update("unit", values, "volume_id = ? AND first_access = 1 ", selectionArgs);

            // The result is true only when exactly one row changed. A volume with three unseen
            // units gets all three updated but returns false, and a volume already fully seen also
            // returns false.
            if (updated == 1) {
                return true;
            }
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return false;
    }

    /**
     * Get plusbook string
     * @param volumeId
     * @param unitId
     * @return the plusbook string, or an empty string if not found
     */
    public String getPlusbook(String volumeId, String unitId) {
        SQLiteDatabase db = null;
        // The empty string is kept when no row matches or the query fails. If the row exists but
        // its plusbook column is NULL, getString yields null and replaces it.
        String plusbook = "";

        try {
            db = mDbManager.openDatabase();
            String[] selectionArgs = { volumeId, unitId };

            String[] columns = { "_id", "plusbook" };

            Cursor c = db.query("unit", columns, "volume_id = ? AND unit_id = ? ", selectionArgs, null, null, null);

            if (c.moveToFirst()) {
                plusbook = c.getString(c.getColumnIndexOrThrow("plusbook"));
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", "getPlusbook: " + e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return plusbook;
    }

    /**
     * Update plusbook
     * @param volumeId
     * @param unitId
     * @param plusbook
     * @return true if exactly one row was updated
     */
    public boolean setPlusbook(String volumeId, String unitId, String plusbook) {
        SQLiteDatabase db = null;

        ContentValues values = new ContentValues();
        values.put("plusbook", plusbook);

        String[] selectionArgs = { volumeId, unitId };

        try {
            db = mDbManager.openDatabase();

            // Updates only an existing row and never inserts one, so for a unit that was never
            // created the count is 0 and the method returns false.
            int updated = db.update("unit", values, "volume_id = ? AND unit_id = ? ", selectionArgs);

            if(updated == 1) {
                return true;
            }
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return false;
    }

    /**
     * Mark as seen a single unit
     * @param volumeId
     * @param unitId
     * @return true if exactly one row was updated
     */
    public boolean markAsSeen(String volumeId, String unitId) {
        SQLiteDatabase db = null;

        ContentValues values = new ContentValues();
        values.put("first_access", 0);

        String[] selectionArgs = { volumeId, unitId };

        try {
            db = mDbManager.openDatabase();

            // Because of the first_access = 1 condition, a second call for the same unit changes
            // no row and returns false.
            int updated = db.update("unit", values, "volume_id = ? AND unit_id = ? AND first_access = 1 ", selectionArgs);

            if (updated == 1) {
                return true;
            }
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return false;
    }

    /**
     * Mark as needing a plusbook update
     * @param volumeId
     * @param unitId
     * @return true or false
     */
    public boolean markAsNeedPlusUpdated(String volumeId, String unitId) {
        // Writes code 2, which isNeedPlusUpdate then reports as true and isNeedUpdate as false.
        return markAsUpdated(volumeId, unitId, UNIT_NEEDS_PLUS_UPDATE);
    }

    /**
     * Mark as needing a database update
     * @param volumeId
     * @param unitId
     * @return true or false
     */
    public boolean markAsNeedUpdated(String volumeId, String unitId) {
        // Writes code 1, the value isNeedUpdate looks for.
        return markAsUpdated(volumeId, unitId, UNIT_NEEDS_UPDATE);
    }

    /**
     * Mark as updated
     * @param volumeId
     * @param unitId
     * @return true or false
     */
    public boolean markAsUpdated(String volumeId, String unitId) {
        // Writes code 0, which clears either pending update state.
        return markAsUpdated(volumeId, unitId, UNIT_UPDATED);
    }

    /**
     * Change status for upgrade unit
     * @param volumeId
     * @param unitId
     * @param type
     * @return true if exactly one row was updated
     */
    public boolean markAsUpdated(String volumeId, String unitId, int type) {
        Log.d();

        SQLiteDatabase db = null;

        ContentValues values = new ContentValues();
        // The type value is stored unvalidated, so a number outside the three status codes is
        // written as is, and neither check method reports it as true.
        values.put("need_update", type);

        String[] selectionArgs = { volumeId, unitId };

        try {
            db = mDbManager.openDatabase();

            // Overwrites whatever status the row held. A unit with no row yields 0 updated rows
            // and false, and duplicate rows for the same pair yield a count above 1, which also
            // gives false.
            int updated = db.update("unit", values, "volume_id = ? AND unit_id = ? ", selectionArgs);

            if (updated == 1) {
                return true;
            }
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return false;
    }

    /**
     * Get all the volumes with at least one btbid unit
     */
    public ArrayList<String> getVolumesWithBtbid() {
        SQLiteDatabase db = null;
        ArrayList<String> volumes = new ArrayList<String>();

        try {
            db = mDbManager.openDatabase();
            // The leading true makes the query DISTINCT, so a volume with many btbid units appears
            // once in the list. No order is requested, so the list order is whatever SQLite
            // returns.
            Cursor c = db.query(true, "unit",
                    new String[]{"volume_id"},
                    "unit_btbid != '' ",
                    null, null, null, null, null);

            while (c.moveToNext()) {
                volumes.add(c.getString(c.getColumnIndexOrThrow("volume_id")));
            }

            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", "Fetch volumes", e);
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return volumes;
    }

    /**
     * Get all the volumes
     */
    public ArrayList<String> getVolumes() {
        SQLiteDatabase db = null;
        ArrayList<String> volumes = new ArrayList<String>();

        try {
            db = mDbManager.openDatabase();
            // DISTINCT over volume_id with no filter returns each volume that has at least one
            // unit row, whether or not it has a btbid.
            Cursor c = db.query(true, "unit",
                    new String[]{"volume_id"},
                    null,
                    null, null, null, null, null);

            while (c.moveToNext()) {
                volumes.add(c.getString(c.getColumnIndexOrThrow("volume_id")));
            }

            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", "Fetch volumes", e);
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return volumes;
    }

    /**
     * Get all the mapping of btbid -> volume
     *
     * @return [HashMap] Unit BTBID as key and VolumeID as data
     */
    public HashMap<String, String> getVolumesUnitsBtbid() {
        SQLiteDatabase db = null;
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            db = mDbManager.openDatabase();
            // DISTINCT applies to the pair of columns. If one btbid appears under two volumes,
            // map.put keeps whichever row the cursor returns last.
            Cursor c = db.query(true, "unit",
                    new String[]{"volume_id", "unit_btbid"},
                    "unit_btbid != '' ",
                    null, null, null, null, null);

            while (c.moveToNext()) {
                map.put(c.getString(c.getColumnIndexOrThrow("unit_btbid")),
                        c.getString(c.getColumnIndexOrThrow("volume_id")));
            }

            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return map;
    }

    /**
     * @param volumeId
     * @return
     *      [ArrayList]
     *          [Map[]]
     *           String => String
     *           'unitId'   => String
     *           'unitBtbid'   => String
     */
    public ArrayList<Map<String, String>> getUnitsIdToBtbidMaps(String volumeId) {
        SQLiteDatabase db = null;
        ArrayList<Map<String, String>> unitIdBtbidMaps = new ArrayList<Map<String, String>>();
        try {
            db = mDbManager.openDatabase();

            // Only units of the given volume with a non-empty btbid are returned. DISTINCT drops
            // repeated unit id and btbid pairs.
            Cursor c = db.query(true, "unit", new String[]{"unit_id", "unit_btbid"},
                    "volume_id = ?  AND unit_btbid != '' ",
                    new String[]{volumeId},
                    null, null, null, null);

            while (c.moveToNext()) {
                // A fresh map is built for each row so entries in the list do not share state.
                // Each map holds exactly the keys "unitId" and "unitBtbid".
                Map<String, String> map = new HashMap<String, String>();

                String unitId = c.getString(c.getColumnIndexOrThrow("unit_id"));
                String unitBtbid = c.getString(c.getColumnIndexOrThrow("unit_btbid"));

                map.put("unitId", unitId);
                map.put("unitBtbid", unitBtbid);

                unitIdBtbidMaps.add(map);
            }

            c.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                try {
                    mDbManager.closeDatabase();
                } catch (Exception e) {}
            }
        }

        return unitIdBtbidMaps;
    }

}
