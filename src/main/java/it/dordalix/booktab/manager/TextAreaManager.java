/*
 * Stores and reads text-area records in the SQLite table "textarea" through a BooktabDbHelper
 * built from the given context. Each public method opens its own readable or writable database
 * handle, runs one query, insert or delete, and closes that handle in a finally block, so no
 * connection is kept open between calls. Only the helper lives as long as the manager, and close()
 * releases it. SQLiteException is caught and logged, or silently swallowed in deleteAll, instead
 * of being thrown, so callers get an empty or partial list, an unreported insert, or a boolean.
 * Rows are scoped by volume id, unit id and virtual class uuid, with an optional ref_btbid filter
 * for areas tied to an image.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.element.TextArea;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class TextAreaManager {

    /**
     * Shared by every method: each call asks it for a fresh database and closes that database
     * before returning.
     */
    private BooktabDbHelper mDbHelper;

    public TextAreaManager(Context ctx){
        mDbHelper = new BooktabDbHelper(ctx);
    }

    /**
     * Lista di textArea per una Unita
     *
     * @param volumeId
     * @param unitId
     * @param virtualClassId
     * @return
     */
    public ArrayList<TextArea> getTextAreas(String volumeId, String unitId, String virtualClassId){
        // Passing null for refbtbid selects the three-column filter, so rows match whatever their
        // ref_btbid holds.
        return getTextAreas(volumeId, unitId, null, virtualClassId);
    }

    /**
     * Lista di textArea per una Unita, con eventuale refbtbid se sotto ad un'immagine
     *
     * @param volumeId
     * @param unitId
     * @param refbtbid
     * @param virtualClassId
     * @return
     */
    public ArrayList<TextArea> getTextAreas(String volumeId, String unitId, String refbtbid, String virtualClassId){

        Log.d("BOOKTAB", "[TEXTAREA] cerco textareas: volumeId: "+volumeId+" unitId: "+unitId+" refbtid: "+refbtbid+" virtualclass_id: "+virtualClassId);

        ArrayList<TextArea> list = new ArrayList<TextArea>();
        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getReadableDatabase();

            // Each column is later located by name with getColumnIndexOrThrow, so a name read in
            // the loop must also appear here.
            String[] projection = new String[]{
                    "_id",
                    "textarea_id",
                    "ref_btbid",
                    "x",
                    "y",
                    "w",
                    "h",
                    "content",
                    "minimized"

            };

            String selection;
            String[] selectionArgs;
            // A non-null refbtbid adds an exact ref_btbid match. Because every condition uses "=
            // ?", a row whose column is SQL NULL never matches that condition.
            if (refbtbid != null){
                selection = "volume_id = ? AND "
                        + "unit_id = ? AND "
                        + "virtualclass_uuid = ? "
                        + " AND " + "ref_btbid = ? ";

                selectionArgs = new String[]{
                        volumeId,
                        unitId,
                        virtualClassId,
                        refbtbid
                };
            } else {
                selection = "volume_id = ? AND "
                        + "unit_id = ? AND "
                        + "virtualclass_uuid = ? ";

                selectionArgs = new String[]{
                        volumeId,
                        unitId,
                        virtualClassId
                };
            }

            // groupBy, having and orderBy are all null, so the list follows whatever order SQLite
            // returns the rows in.
            Cursor cursor = db.query(
                    "textarea",
                    projection,
                    selection,
                    selectionArgs,
                    null,null,null
            );

            while(cursor.moveToNext()){
                TextArea t = new TextArea();
                // Volume and unit are copied from the arguments instead of the row, which is
                // correct because the selection forces them to be equal.
                t.setVolumeId(volumeId);
                t.setUnitId(unitId);

                t.setRefbtbid(cursor.getString(
                        cursor.getColumnIndexOrThrow("ref_btbid")));

                t.setId(cursor.getString(
                        cursor.getColumnIndexOrThrow("textarea_id")));

                t.setX(cursor.getInt(
                        cursor.getColumnIndexOrThrow("x")));
                t.setY(cursor.getInt(
                        cursor.getColumnIndexOrThrow("y")));
                t.setW(cursor.getInt(
                        cursor.getColumnIndexOrThrow("w")));
                t.setH(cursor.getInt(
                        cursor.getColumnIndexOrThrow("h")));

                t.setContent(cursor.getString(
                        cursor.getColumnIndexOrThrow("content")));

                // minimized is stored as an integer; any non-zero value reads as true, e.g. 1
                // gives true and 0 gives false.
                t.setMiniminzed(cursor.getInt(
                        cursor.getColumnIndexOrThrow("minimized")) != 0 ? true : false);

                list.add(t);
            }
            cursor.close();
        } catch (SQLiteException e) {
            // If the exception stops the loop partway, the method still returns the rows already
            // added, which may be none.
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    // The database is closed here on both paths. The TextArea objects already hold
                    // copies of the column values and do not need the cursor or the database.
                    db.close();
                }
            } catch (Exception ignore){}
        }
        return list;
    }

    public void create(TextArea t, String virtualClassId){

        Log.d("BOOKTAB", "[TEXTAREA]  Creo textarea: "+t.toString());

        // Volume, unit, id, ref_btbid, geometry, content and flag come from the TextArea itself;
        // only the virtual class id comes from the argument.
        create(
                t.getVolumeId(),
                t.getUnitId(),
                t.getId(),
                t.getRefbtbid(),
                t.getX(),
                t.getY(),
                t.getW(),
                t.getH(),
                t.getContent(),
                t.isMinimized(),
                virtualClassId
        );
    }
    public void create(
            String volumeId,
            String unitId,
            String textareaId,
            String refBtbKey,
            int x,
            int y,
            int w,
            int h,
            String content,
            boolean minimized,
            String virtualclassId){

        SQLiteDatabase db = null;

        try {
            db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("textarea_id", textareaId);
            values.put("volume_id", volumeId);
            values.put("unit_id", unitId);
            values.put("ref_btbid", refBtbKey);
            values.put("x", x);
            values.put("y", y);
            values.put("w", w);
            values.put("h", h);
            values.put("content", content);
            values.put("virtualclass_uuid", virtualclassId);
            // This is the inverse of the read in getTextAreas: true is stored as 1 and false as 0.
            values.put("minimized", minimized ? 1 : 0);

            // SQLiteDatabase.insert reports failure by returning -1 rather than throwing. The row
            // id is only logged, and create returns nothing in either case.
            long rowId = db.insert("textarea", null, values);

            Log.d("BOOKTAB", "[TEXTAREA] Inserita TextArea: "+rowId+" volumeId: "+ volumeId +" unitId: "+unitId+" virtualclass_id: "+virtualclassId+" MINIMIZED: "+minimized);
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception ignore){}
        }
    }

    /**
     * Elimina  le textarea specifiche di una classe, VirtualClass
     * @param volumeId
     * @param unitId
     * @param virtualclassId
     * @return
     */
    public boolean deleteByUnit(String volumeId, String unitId, String virtualclassId){

        // The order must match the placeholders in whereClause: volume, unit, then virtual class.
        String[] whereArgs = { volumeId, unitId, virtualclassId };

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            String whereClause = "volume_id = ? AND "+
                    "unit_id = ? AND "+
                    "virtualclass_uuid = ? ";

            db.delete("textarea", whereClause, whereArgs);
            // The finally block still runs after this return, so the handle is closed on success
            // too.
            return true;
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception ignore){}
        }
        return true;
    }


    /**
     * Elimina tutte le textarea in una unita
     * @param volumeId
     * @param unitId
     * @return
     */
    public boolean deleteByUnit(String volumeId, String unitId){

        // Without a virtual class filter, this removes the unit's rows for every class, unlike the
        // three-argument overload.
        String[] whereArgs = { volumeId, unitId };

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            String whereClause = "volume_id = ? AND "+
                    "unit_id = ? ";

            db.delete("textarea", whereClause, whereArgs);
            return true;
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception ignore){}
        }
        return true;
    }

    public boolean deleteByVolume(String volumeId){

        String[] whereArgs = { volumeId };

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();

            // Broadest scoped delete: it removes every unit and every virtual class within the
            // volume.
            String whereClause = "volume_id = ? ";
            db.delete("textarea", whereClause, whereArgs);
            return true;
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception ignore){}
        }
        return true;
    }

    public boolean delete(String id){

        String[] whereArgs = { id };

        SQLiteDatabase db = null;
        // The count stays -1 if getWritableDatabase or delete throws, which makes the result
        // false.
        int count = -1;
        try {
            db = mDbHelper.getWritableDatabase();

            String whereClause = "textarea_id = ? ";
            count = db.delete("textarea", whereClause, whereArgs);

        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception ignore){}
        }

        // The result is true only when exactly one row was removed. Zero matches give false, and
        // so do two rows sharing a textarea_id: both are deleted, yet the result is false.
        return (count == 1 ? true : false);
    }


    /**
     * Errors are swallowed without logging; the result is false only when the delete threw.
     */
    public boolean deleteAll(){

        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            // A null where clause with null arguments deletes every row in the table, whatever its
            // volume or class.
            db.delete("textarea", null, null);
        } catch (SQLiteException ignore) {
            // This return is decided before finally runs, so the handle is still closed on the
            // failure path.
            return false;
        } finally {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception ignore){}
        }

        return true;
    }

    /**
     * Each method has already closed the database it opened. This call closes the helper itself,
     * and any exception it raises is ignored.
     */
    public void close() {
        try {
            if (mDbHelper != null) {
                mDbHelper.close();
            }
        } catch (Exception ignore){}
    }

}
