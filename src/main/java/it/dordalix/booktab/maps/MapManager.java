/*
 * Keeps map records in the SQLite table "maps" and turns its rows into MapModel objects. Every
 * method opens the database from the shared DatabaseManager, runs one insert, update, delete or
 * query, and closes it again in a finally block; an SQLiteException is logged or ignored, and the
 * method returns its default value. Writers store a map's position (state, volume, unit, page)
 * with its uuid, parent uuid and title, and updateOrInsert chooses between them by looking up the
 * uuid first. Readers rebuild MapModel from the same eight columns, and getHashMaps also sorts
 * maps into original ones and the user's own. deleteAll also empties the app's private "maps"
 * directory.
 */
package it.dordalix.booktab.maps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import it.dordalix.booktab.manager.DatabaseManager;
import it.dordalix.booktab.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MapManager {

    /**
     * Used only by deleteAll, to find the private "maps" directory it deletes.
     */
    private Context mContext;
    /**
     * Shared instance from DatabaseManager.getInstance(); each method pairs one openDatabase with
     * one closeDatabase, and skips the close when the open threw and db stayed null.
     */
    private DatabaseManager mDatabaseManager;

    public MapManager(Context context) {
        this.mContext = context;
        this.mDatabaseManager = DatabaseManager.getInstance();
    }

    /**
     * Inserts one new row for a map; it does not check whether map_uuid is already present, so
     * callers that may repeat a uuid should go through updateOrInsert.
     */
    public boolean create(String state_uuid,
                          String volumeId, String unitId,  String pageBtbid, String pageId, String map_uuid, String map_parent_uuid, String map_title) {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            // Taken once per insert, so the stored timestamp is the moment the row was written, in
            // milliseconds since the epoch.
            Date now = new Date();
            db = mDatabaseManager.openDatabase();

            ContentValues values = new ContentValues();
            values.put("state_uuid", state_uuid);
            values.put("volume_id", volumeId);
            values.put("unit_id", unitId);
            values.put("page_btbid", pageBtbid);
            values.put("page_id", pageId);
            // This value is the sort key for getVolumes and getMaps, and update never changes it,
            // so a renamed map keeps its first creation time.
            values.put("created", now.getTime());

            values.put("map_parent_uuid", map_parent_uuid);
            values.put("map_uuid", map_uuid);
            values.put("map_title", map_title);

            // The row id returned by insert is not read; result becomes true once insert returns
            // without an SQLiteException.
            db.insert("maps", null, values);
            result = true;
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            // Close only what was opened: if openDatabase threw, db is still null and no close is
            // sent to the manager.
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Renames a map; only map_title changes, and every other column, including created, stays as
     * it was.
     */
    public boolean update(String map_uuid, String map_title) {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = mDatabaseManager.openDatabase();

            ContentValues values = new ContentValues();
            values.put("map_title", map_title);
            String whereClause = "map_uuid = ? ";
            String[] whereArgs = new String[]{map_uuid};

            // Any rows matching map_uuid are updated; when none match nothing changes and result
            // is still true, because the returned row count is not read.
            db.update("maps", values, whereClause, whereArgs);
            result = true;
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Upsert keyed on map_uuid: an existing row only gets its title changed, while a new uuid is
     * inserted with all the given fields. Apart from the title, the position arguments are used
     * only on the insert path.
     */
    public boolean updateOrInsert(String state_uuid,
                                  String volumeId, String unitId,  String pageBtbid, String pageId, String map_uuid, String map_parent_uuid, String map_title) {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = mDatabaseManager.openDatabase();

            String[] fields = null;
            String selection = "map_uuid = ? ";
            String[] args   = new String[]{map_uuid};
            String order = null;
            String limit = null;
            // Null fields selects every column; only the number of matching rows matters here.
            Cursor c = db.query("maps", fields, selection, args, null, null, order, limit);

            boolean exists = false;
            if (c.getCount() > 0) {
                exists = true;
            }

            // update and create each open and close the database on their own while this method
            // still holds its own open handle, which it closes in the finally block below.
            if (exists) {
                update(map_uuid, map_title);
            } else {
                create(state_uuid,  volumeId,   unitId , pageBtbid, pageId, map_uuid,  map_parent_uuid, map_title);
            }

            // Closed after the update or insert, so the lookup cursor stays open during that
            // nested write.
            c.close();
        } catch(SQLiteException e) {

        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Removes the row for one map uuid; only the table row is touched, no file on disk.
     */
    public boolean delete(String map_uuid) {
        String selection = "map_uuid = ?";
        String[] args   = new String[]{map_uuid};
        SQLiteDatabase db = null;
        boolean result = true;

        try {
            db = mDatabaseManager.openDatabase();

            // The number of deleted rows is not read, so result is true whether or not a row
            // matched.
            db.delete("maps", selection, args);
        } catch(SQLiteException e) {

        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;

    }

    /**
     * Removes every map of a volume, whatever its state or unit.
     */
    public boolean deleteByVolume(String volumeId) {
        String selection = "volume_id = ? ";
        String[] args   = new String[]{volumeId};
        SQLiteDatabase db = null;
        boolean result = true;

        try {
            db = mDatabaseManager.openDatabase();

            db.delete("maps", selection, args);
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", "deleteByVolume", e);
        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Narrowest delete: only rows matching all three of state, volume and unit are removed.
     */
    public boolean deleteByUnit(String state_uuid, String volumeId, String unitId) {
        String selection = "state_uuid = ? AND volume_id = ? AND unit_id = ? ";
        String[] args   = new String[]{state_uuid, volumeId, unitId};
        SQLiteDatabase db = null;
        boolean result = true;

        try {
            db = mDatabaseManager.openDatabase();

            db.delete("maps", selection, args);
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", "deleteByUnit", e);
        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Same as the three-argument form without the state filter, so rows of that volume and unit
     * are removed for every state_uuid.
     */
    public boolean deleteByUnit(String volumeId, String unitId) {
        String selection = "volume_id = ? AND unit_id = ? ";
        String[] args   = new String[]{volumeId, unitId};
        SQLiteDatabase db = null;
        boolean result = true;

        try {
            db = mDatabaseManager.openDatabase();

            db.delete("maps", selection, args);
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", "deleteByUnit", e);
        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Full reset: the files come first, then all rows of the table.
     */
    public boolean deleteAll() {
        File dir = mContext.getDir("maps", Context.MODE_PRIVATE);
        // getDir creates the directory if it does not exist yet, so the delete always gets a
        // directory to work on.
        FileUtil.deleteDirectory(dir);

        // A where clause of "1" matches every row and, per Android's SQLiteDatabase.delete, makes
        // the call return how many rows were removed instead of zero.
        String selection = "1";
        String[] args   = null;
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = mDatabaseManager.openDatabase();
            int count = db.delete("maps", selection, args);
            Log.d("BOOKTAB", "Cancellate " + count + " mappe");
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", "deleteAll", e);
        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return result;

    }

    /**
     * Returns each volume id that has at least one map, once, with the volume of the most recently
     * created map first.
     */
    public ArrayList<String> getVolumes() {
        SQLiteDatabase db = null;
        ArrayList<String> volumes = new ArrayList<String>();

        try {
            db = mDatabaseManager.openDatabase();

            String[] fields = new String[]{
                    "volume_id",
            };
            String selection = null;
            String[] args   = null;
            String group    = null;
            String having   = null;
            // Newest rows come first, so the first time a volume appears fixes its place in the
            // list.
            String order    = "created desc";
            String limit    = null;
            Cursor c = db.query("maps", fields, selection, args, group, having, order, limit);

            while(c.moveToNext()) {
                String volume =  c.getString(c.getColumnIndexOrThrow("volume_id"));
                // Skips volumes already added. For rows created 30 (A), 20 (B), 10 (A), this
                // yields [A, B]; the check scans the list, so cost grows with the number of
                // distinct volumes.
                if (volumes.contains(volume)) {
                    continue;
                }
                volumes.add(volume);
            }
            c.close();
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", "getVolumes", e);
        } finally {
            if (db != null) {
                mDatabaseManager.closeDatabase();
            }
        }
        return volumes;
    }

    /**
     * True as soon as the table holds any row at all, whatever its volume.
     */
    public boolean hasMaps() {
        SQLiteDatabase db = null;
        boolean response = false;
        try {
            db = mDatabaseManager.openDatabase();

            String[] fields = new String[]{
                    "_id",
            };
            String selection = null;
            String[] args   = null;
            String group    = null;
            String having   = null;
            String order    = null;
            // At most one row is fetched, since a single row is enough to answer.
            String limit    = "1";
            Cursor c = db.query("maps", fields, selection, args, group, having, order, limit);

            if (c.moveToNext()) {
                response = true;
            }
            c.close();
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }finally {
            // A failure while closing is swallowed, so this method still returns the value it
            // found.
            try {
                if (db != null) {
                    mDatabaseManager.closeDatabase();
                }
            } catch (SQLException e) {

            }
        }
        return response;
    }

    /**
     * Reads the maps of one volume, or of all volumes when volumeId is null, into two lists under
     * the keys "originalMaps" and "myMaps". A map can be in both lists. If the query throws, the
     * returned HashMap has neither key.
     */
    public HashMap<String, ArrayList<MapModel>> getHashMaps(String volumeId) {
        HashMap<String, ArrayList<MapModel>> result = new HashMap<String, ArrayList<MapModel>>();
        ArrayList<MapModel> originalMaps = new ArrayList<MapModel>();
        ArrayList<MapModel> myMaps = new ArrayList<MapModel>();
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            String[] fields = new String[]{
                    "volume_id",
                    "unit_id",
                    "page_id",
                    "page_btbid",
                    "map_uuid",
                    "map_title",
                    "map_parent_uuid",
                    "created",
            };
            String   selection  = null;
            String[] args       = null;
            // Without a volume there is no where clause, so every row of the table is read.
            if (volumeId != null) {
                selection  = "volume_id = ?";
                args       = new String[]{volumeId};
            }

            String group    = null;
            String having   = null;
            String order    = null;
            String limit    = null;
            Cursor c = db.query("maps", fields, selection, args, group, having, order, limit);

            // Rows come in no set order, since no ORDER BY is given.
            while(c.moveToNext()) {
                MapModel map = new MapModel();
                map.setVolume_id(c.getString(c.getColumnIndexOrThrow("volume_id")));
                map.setMap_uuid(c.getString(c.getColumnIndexOrThrow("map_uuid")));
                map.setMap_title(c.getString(c.getColumnIndexOrThrow("map_title")));
                map.setPage_id(c.getString(c.getColumnIndexOrThrow("page_id")));
                map.setPage_btbid(c.getString(c.getColumnIndexOrThrow("page_btbid")));

                String unitId =  c.getString(c.getColumnIndexOrThrow("unit_id"));
                map.setUnit_id(unitId);

                String parentUUID = c.getString(c.getColumnIndexOrThrow("map_parent_uuid"));
                // The map_parent_uuid column is stored through setParent_btbid.
                map.setParent_btbid(parentUUID);

                map.setCreated_at(c.getLong(c.getColumnIndexOrThrow("created")));

                // Maps tied to a unit are original ones; those with a parent are also the user's own
                if (unitId != null) {
                    originalMaps.add(map);
                    if (parentUUID != null) {
                        myMaps.add(map);
                    }
                } else {
                    // Example: a row with unit_id "U1" and a parent goes into both lists; with
                    // "U1" and no parent, only originalMaps; with no unit_id, only myMaps.
                    myMaps.add(map);
                }
            }

            // Both keys are set even when no row matched, so callers get empty lists, not missing
            // keys, on an empty result.
            result.put("originalMaps", originalMaps);
            result.put("myMaps", myMaps);

            c.close();
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    mDatabaseManager.closeDatabase();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Same filter as getHashMaps, but returns one flat list with newest maps first.
     */
    public ArrayList<MapModel> getMaps(String volumeId) {
        ArrayList<MapModel> result = new ArrayList<MapModel>();
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            String[] fields = new String[]{
                    "volume_id",
                    "unit_id",
                    "page_id",
                    "page_btbid",
                    "map_uuid",
                    "map_title",
                    "map_parent_uuid",
                    "created",
            };
            String   selection  = null;
            String[] args       = null;
            if (volumeId != null) {
                selection  = "volume_id = ?";
                args       = new String[]{volumeId};
            }

            String group    = null;
            String having   = null;
            // Descending on the millisecond timestamp that create stores, so later inserts come
            // first; maps with equal timestamps have no set order.
            String order    = "created DESC";
            String limit    = null;
            Cursor c = db.query("maps", fields, selection, args, group, having, order, limit);

            while(c.moveToNext()) {
                MapModel map = new MapModel();
                map.setVolume_id(c.getString(c.getColumnIndexOrThrow("volume_id")));
                map.setMap_uuid(c.getString(c.getColumnIndexOrThrow("map_uuid")));
                map.setMap_title(c.getString(c.getColumnIndexOrThrow("map_title")));
                map.setPage_id(c.getString(c.getColumnIndexOrThrow("page_id")));
                map.setPage_btbid(c.getString(c.getColumnIndexOrThrow("page_btbid")));
                map.setUnit_id(c.getString(c.getColumnIndexOrThrow("unit_id")));
                map.setParent_btbid(c.getString(c.getColumnIndexOrThrow("map_parent_uuid")));
                map.setCreated_at(c.getLong(c.getColumnIndexOrThrow("created")));

                result.add(map);

            }
            c.close();
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    mDatabaseManager.closeDatabase();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Finds the maps whose parent uuid equals ref, that is, the maps derived from the map ref
     * names.
     */
    public ArrayList<MapModel> getMapsByRef(String ref) {
        ArrayList<MapModel> result = new ArrayList<MapModel>();
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();
            String[] fields = new String[]{
                    "volume_id",
                    "unit_id",
                    "page_id",
                    "page_btbid",
                    "map_uuid",
                    "map_title",
                    "map_parent_uuid",
                    "created",
            };
            String   group    = null;
            String   having   = null;
            String   order    = null;
            String   limit    = null;
            // Equality on map_parent_uuid never matches a NULL column, so maps with no parent are
            // never returned here.
            String   selection= "map_parent_uuid = ?";
            String[] args     = new String[]{ref};

            Cursor c = db.query("maps", fields, selection, args, group, having, order, limit);

            while(c.moveToNext()) {
                MapModel map = new MapModel();
                map.setVolume_id(c.getString(c.getColumnIndexOrThrow("volume_id")));
                map.setMap_uuid(c.getString(c.getColumnIndexOrThrow("map_uuid")));
                map.setMap_title(c.getString(c.getColumnIndexOrThrow("map_title")));
                map.setPage_id(c.getString(c.getColumnIndexOrThrow("page_id")));
                map.setPage_btbid(c.getString(c.getColumnIndexOrThrow("page_btbid")));
                map.setUnit_id(c.getString(c.getColumnIndexOrThrow("unit_id")));
                map.setParent_btbid(c.getString(c.getColumnIndexOrThrow("map_parent_uuid")));
                map.setCreated_at(c.getLong(c.getColumnIndexOrThrow("created")));

                result.add(map);
            }

            c.close();
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    mDatabaseManager.closeDatabase();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Returns the map with the given uuid, or null when no row matches or the query throws.
     */
    public MapModel getMap(String map_uuid) {
        MapModel map = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();
            String[] fields = new String[]{
                    "volume_id",
                    "unit_id",
                    "page_id",
                    "page_btbid",
                    "map_uuid",
                    "map_title",
                    "map_parent_uuid",
                    "created",
            };
            String   group    = null;
            String   having   = null;
            String   order    = null;
            String   limit    = null;
            String   selection= "map_uuid = ?";
            String[] args     = new String[]{map_uuid};

            Cursor c = db.query("maps", fields, selection, args, group, having, order, limit);

            // Each matching row replaces the previous object, so if several rows share the uuid,
            // the last one read is returned.
            while(c.moveToNext()) {
                map = new MapModel();
                map.setVolume_id(c.getString(c.getColumnIndexOrThrow("volume_id")));
                map.setMap_uuid(c.getString(c.getColumnIndexOrThrow("map_uuid")));
                map.setMap_title(c.getString(c.getColumnIndexOrThrow("map_title")));
                map.setPage_id(c.getString(c.getColumnIndexOrThrow("page_id")));
                map.setPage_btbid(c.getString(c.getColumnIndexOrThrow("page_btbid")));
                map.setUnit_id(c.getString(c.getColumnIndexOrThrow("unit_id")));
                map.setParent_btbid(c.getString(c.getColumnIndexOrThrow("map_parent_uuid")));
                map.setCreated_at(c.getLong(c.getColumnIndexOrThrow("created")));
            }

            c.close();
        } catch(SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    mDatabaseManager.closeDatabase();
                }
            } catch (Exception e) {

            }
        }
        return map;
    }

}
