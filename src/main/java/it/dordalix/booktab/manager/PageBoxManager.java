/*
 * Persists show/hide state in the pagebox table of the helper's SQLite database, using two key
 * shapes: volume, unit, page and box, or volume, unit and a toggle id. Each key shape has its own
 * create, save and visibility lookup, while the delete methods match on volume and optionally unit
 * or toggle id. The save methods try an update first and fall back to the matching create when no
 * row changed, so callers can use save as an upsert. Each read or write method opens a database
 * from the helper and closes it in a finally block, so no connection is held between calls; close
 * releases the helper itself.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PageBoxManager {
    /**
     * Helper shared by every method; each call asks it for a database and closes that database
     * before returning.
     */
    private BooktabDbHelper mDbHelper;

    public PageBoxManager(Context context) {
        this.mDbHelper = new BooktabDbHelper(context);
    }

    /**
     * Inserts a page/box row, writing visible as 1 for true and 0 for false. The value returned by
     * insert is not examined, so true only means that no SQLiteException reached this method. No
     * check for an existing row is made here; duplicate keys are avoided by going through save.
     */
    public boolean create(String volumeId, String unitId, int pageId, String boxId, boolean visible) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("volume_id", volumeId);
            contentValues.put("unit_id", unitId);
            contentValues.put("page_id", Integer.valueOf(pageId));
            contentValues.put("box_id", boxId);
            contentValues.put("visible", Integer.valueOf(visible ? 1 : 0));
            writableDatabase.insert("pagebox", null, contentValues);
        } catch (SQLiteException e) {
            return false;
        } finally {
            // The null check covers a failure inside getWritableDatabase, where no database was
            // obtained; errors while closing are swallowed so they cannot replace the method's
            // result.
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Toggle variant of create: the visible integer is stored exactly as given, so a caller
     * passing 2 stores 2, which getVisibilityByUnit later reads as false. Page and box columns are
     * not set by this insert.
     */
    public boolean create(String volumeId, String unitId, String toggleId, int visible) {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("volume_id", volumeId);
            contentValues.put("unit_id", unitId);
            contentValues.put("toggle_btbid", toggleId);
            contentValues.put("visible", Integer.valueOf(visible));
            writableDatabase.insert("pagebox", null, contentValues);
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Upsert for a toggle row, matching on volume, unit and toggle id. When no row matches, update
     * returns 0 and the row is inserted through create, whose result becomes the return value.
     * When exactly one row matches the result is true; when two match, both are updated but the
     * result is false.
     */
    public boolean save(String volumeId, String unitId, String toggleId, int visible) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("visible", Integer.valueOf(visible));
        String[] strArr = {volumeId, unitId, toggleId};
        SQLiteDatabase writableDatabase = null;
        boolean saved;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            int update = writableDatabase.update("pagebox", contentValues, "volume_id = ? AND unit_id = ? AND toggle_btbid = ? ", strArr);
            if (update == 0) {
                // no existing row: insert a new one
                saved = create(volumeId, unitId, toggleId, visible);
            } else {
                saved = update == 1;
            }
        } catch (SQLiteException e) {
            saved = false;
        } finally {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return saved;
    }

    /**
     * Page/box counterpart of the toggle save, with the same update-then-create flow and result
     * rules. Visible true is written as 1 and false as 0, matching what the boolean create stores.
     */
    public boolean save(String volumeId, String unitId, int pageId, String boxId, boolean visible) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("visible", Integer.valueOf(visible ? 1 : 0));
        // Selection arguments are strings, so the page id is bound as its decimal text, e.g. 12
        // becomes "12".
        String[] strArr = {volumeId, unitId, String.valueOf(pageId), boxId};
        SQLiteDatabase writableDatabase = null;
        boolean saved;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            int update = writableDatabase.update("pagebox", contentValues, "volume_id = ? AND unit_id = ? AND page_id = ? AND box_id = ? ", strArr);
            if (update == 0) {
                // no existing row: insert a new one
                saved = create(volumeId, unitId, pageId, boxId, visible);
            } else {
                saved = update == 1;
            }
        } catch (SQLiteException e) {
            saved = false;
        } finally {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return saved;
    }

    // Database errors are ignored; always returns true.
    public boolean delete(String volumeId, String toggleId) {
        String[] strArr = {volumeId, toggleId};
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            // Removes all rows with this volume and toggle id regardless of unit; how many rows
            // were deleted is not reported.
            writableDatabase.delete("pagebox", "volume_id = ? AND toggle_btbid = ? ", strArr);
        } catch (SQLiteException ignored) {
        } finally {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    // Database errors are ignored; always returns true.
    public boolean deleteByVolume(String volumeId) {
        String[] strArr = {volumeId};
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            // The selection tests only volume_id, so rows of both key shapes for the volume are
            // removed.
            writableDatabase.delete("pagebox", "volume_id = ? ", strArr);
        } catch (SQLiteException ignored) {
        } finally {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    // Database errors are ignored; always returns true.
    public boolean deleteByUnit(String volumeId, String unitId) {
        String[] strArr = {volumeId, unitId};
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            // Matches on volume and unit only, so toggle rows and page/box rows of that unit are
            // removed together.
            writableDatabase.delete("pagebox", "volume_id = ? AND unit_id = ? ", strArr);
        } catch (SQLiteException ignored) {
        } finally {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    // Returns false on a database error, which is not logged.
    public boolean deleteAll() {
        SQLiteDatabase writableDatabase = null;
        try {
            writableDatabase = mDbHelper.getWritableDatabase();
            // A null where clause deletes every row in the table.
            writableDatabase.delete("pagebox", null, null);
        } catch (SQLiteException ignored) {
            return false;
        } finally {
            if (writableDatabase != null) {
                try {
                    writableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    // Returns the stored value, -1 if no record exists, -2 on database error.
    public int visibile(String volumeId, String unitId, String toggleId) {
        SQLiteDatabase sQLiteDatabase = null;
        Cursor cursor = null;
        Log.d("BOOKTAB", "PageBoxManager " + volumeId + " " + unitId + " " + toggleId);
        try {
            sQLiteDatabase = mDbHelper.getReadableDatabase();
            // Only the first matching row is read; with no ordering given, which row comes first
            // is not defined when several share the same key.
            cursor = sQLiteDatabase.query("pagebox", new String[]{"_id", "visible"}, "volume_id = ? AND unit_id = ? AND toggle_btbid = ? ", new String[]{volumeId, unitId, toggleId}, null, null, null);
            if (cursor.moveToFirst()) {
                int i = cursor.getInt(cursor.getColumnIndexOrThrow("visible"));
                Log.d("BOOKTAB", "PageBoxManager visibile: " + i);
                return i;
            }
            Log.d("BOOKTAB", "PageBoxManager record non trovato: ");
            return -1;
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", "CoXXXne: " + e.getMessage());
            return -2;
        } finally {
            // The cursor is closed before the database it was read from.
            if (cursor != null) {
                cursor.close();
            }
            if (sQLiteDatabase != null) {
                try {
                    sQLiteDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Builds a map from toggle id to visibility for one unit, where only a stored 1 counts as
     * true; e.g. 0 or 2 both become false. A later row with the same toggle id overwrites an
     * earlier one in the map. On a database error the entries read so far are returned, so the map
     * may be partial or empty.
     */
    public HashMap<String, Boolean> getVisibilityByUnit(String volumeId, String unitId) {
        HashMap<String, Boolean> hashMap = new HashMap();
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = mDbHelper.getReadableDatabase();
            Cursor query = readableDatabase.query("pagebox", new String[]{"toggle_btbid", "visible"}, "volume_id = ? AND unit_id = ? ", new String[]{volumeId, unitId}, null, null, null);
            while (query.moveToNext()) {
                hashMap.put(query.getString(query.getColumnIndexOrThrow("toggle_btbid")), query.getInt(query.getColumnIndexOrThrow("visible")) == 1);
            }
            query.close();
        } catch (SQLiteException ignored) {
        } finally {
            if (readableDatabase != null) {
                try {
                    readableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return hashMap;
    }

    /**
     * Lists the unit and toggle id of every row in the volume, each row as its own map under the
     * keys "unitId" and "toggleId". Duplicates are kept and the list is empty when nothing
     * matches; after a database error it holds only the rows read before it.
     */
    public ArrayList<Map<String, String>> getUnitIdToToggleIdMapByVolume(String volumeId) {
        ArrayList<Map<String, String>> arrayList = new ArrayList();
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = mDbHelper.getReadableDatabase();
            Cursor query = readableDatabase.query("pagebox", new String[]{"unit_id", "toggle_btbid"}, "volume_id = ? ", new String[]{volumeId}, null, null, null);
            while (query.moveToNext()) {
                Map<String, String> hashMap = new HashMap();
                String unitId = query.getString(query.getColumnIndexOrThrow("unit_id"));
                String toggleId = query.getString(query.getColumnIndexOrThrow("toggle_btbid"));
                hashMap.put("unitId", unitId);
                hashMap.put("toggleId", toggleId);
                arrayList.add(hashMap);
            }
            query.close();
        } catch (SQLiteException ignored) {
        } finally {
            if (readableDatabase != null) {
                try {
                    readableDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
        return arrayList;
    }

    // Returns the stored value, or -1 if no record exists or on database error.
    public int visibile(String volumeId, String unitId, int pageId, String boxId) {
        SQLiteDatabase sQLiteDatabase = null;
        Cursor cursor = null;
        try {
            sQLiteDatabase = mDbHelper.getReadableDatabase();
            // Binds the page id as decimal text, the same way the page/box save selects rows, so a
            // value written by save is found here. Unlike the toggle lookup, nothing is logged on
            // any path.
            cursor = sQLiteDatabase.query("pagebox", new String[]{"_id", "visible"}, "volume_id = ? AND unit_id = ? AND page_id = ? AND box_id = ? ", new String[]{volumeId, unitId, String.valueOf(pageId), boxId}, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow("visible"));
            }
            return -1;
        } catch (SQLiteException e) {
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sQLiteDatabase != null) {
                try {
                    sQLiteDatabase.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Releases the helper shared by all methods; any exception from closing it is swallowed.
     */
    public void close() {
        BooktabDbHelper busDbHelper = this.mDbHelper;
        if (busDbHelper != null) {
            try {
                busDbHelper.close();
            } catch (Exception ex) {

            }
        }
    }
}
