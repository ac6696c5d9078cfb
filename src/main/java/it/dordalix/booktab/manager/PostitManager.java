/*
 * Stores, edits, deletes and lists sticky notes (Postit objects) in the SQLite table "postit"
 * through BooktabDbHelper. Each database method opens a database, runs one insert, update, delete
 * or query, and closes it in a finally block, so no connection stays open between calls; close()
 * releases the helper itself. Rows are keyed by postit_id and filtered by volume, unit, virtual
 * class, ref_btbid and page columns, which is how rows written by create or saveMod are later
 * found, listed or removed. SQLiteExceptions are caught inside each database method and become a
 * false, null or empty result, or are ignored; create also queues an analytics event.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.tools.NoteAnnotationEvent;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds no open database handle of its own: every call gets one from the helper and closes it
 * before returning, so instances can be reused across calls until close() is invoked.
 */
public class PostitManager
{
    /**
     * Created once per manager and shared by every method; each method asks it for a fresh
     * readable or writable database.
     */
    private BooktabDbHelper mDbHelper;
    /**
     * Kept only for registerAnalyticsEvent, which needs its application context and passes it to
     * EventListener.
     */
    private Context mContext;

    /**
     * The same context is used to build the helper and later to reach the application, so it must
     * belong to an app whose application object is a BooktabApplication.
     */
    public PostitManager(Context context)
    {
        mDbHelper = new BooktabDbHelper(context);
        mContext = context;
    }

    //create a new Postit note for main module (using ref_btbid)
    public String create(String volumeId, String unitId, String refbtbid, int pageId, String pagePdf, int x, int y, String virtualclassId)
    {
        // The note's key is generated here rather than by the database, so the caller gets the id
        // back without reading the row again; the value is a 36-character UUID string.
        String uuid = UUID.randomUUID().toString();
        SQLiteDatabase db = null;

        try
        {
            db = mDbHelper.getWritableDatabase();

            //Create a new map of values, where column names are the keys
            ContentValues postitData = new ContentValues();

            // Column names are written out as literals in every method and must match the table
            // the helper creates; a renamed column has to be changed in each insert, selection and
            // projection below.
            postitData.put("postit_id", uuid);
            postitData.put("volume_id", volumeId);
            postitData.put("unit_id", unitId);
            postitData.put("page_id", pageId);
            postitData.put("page_pdf", pagePdf);
            postitData.put("ref_btbid", refbtbid);
            postitData.put("virtualclass_uuid", virtualclassId);

            // New notes start with empty text; the caller fills it in later through save(postitId,
            // text), which matches on the postit_id returned below.
            postitData.put("text", "");
            postitData.put("x", x);
            postitData.put("y", y);

            //invoke database
            db.insert("postit", null, postitData);
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();

            }
            catch (Exception ex)
            {}
        }

        // Runs after the finally block has closed the database, so the event is queued whether or
        // not the insert threw.
        registerAnalyticsEvent(volumeId, unitId, refbtbid);

        // The generated id is returned even when the insert raised an SQLiteException, since that
        // exception is caught above.
        return uuid;
    }
    
    //create a new Postit note for edited module (using ref_btbid)
    public boolean saveMod(Postit p)
    {
        SQLiteDatabase db = null;

        try
        {
            db = mDbHelper.getWritableDatabase();
        
            //Create a new map of values, where column names are the keys
            ContentValues postitData = new ContentValues();

            // The key is taken from the Postit's hash as given, unlike create, which generates
            // one, so the caller decides the id.
            postitData.put("postit_id", p.hash);
            postitData.put("volume_id", p.volumeId);
            postitData.put("unit_id", p.unitId);
            // Notes saved here get page_id -1 and an empty page_pdf, so getPostitListMod finds
            // them only when called with page_id -1 and page_pdf "", while getPostitUnitMod and
            // getPostitsByVolume, which do not filter on page, list them with the rest.
            postitData.put("page_id", -1);
            postitData.put("page_pdf", "");
            postitData.put("ref_btbid", p.refbtbid);
            postitData.put("virtualclass_uuid", p.virtualclassId);
                
            postitData.put("text", p.text);
            postitData.put("x", p.x);
            postitData.put("y", p.y);

            //invoke database
            db.insert("postit", null, postitData);
        }
        catch (SQLiteException ex)
        {
            // The finally block still runs after this return, so the database is closed on the
            // failing path too.
            return false;
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        // Reached when no SQLiteException was thrown; the value returned by insert is not
        // consulted.
        return true;
        
    }


    //save the text of a postit note
    public boolean save(String postitID, String text)
    {
        boolean res = false;
        SQLiteDatabase db = null;

        try
        {
            ContentValues postitData = new ContentValues();
            postitData.put(  "text",  text);

            //Which row to update, based on the ID
            String selection = "postit_id = ?";
            String[] selectionArgs = { postitID };

            db = mDbHelper.getWritableDatabase();
            // Only the text column is changed; position, page and grouping columns keep the values
            // set when the note was created.
            int count = db.update(
                    "postit",
                    postitData,
                    selection,
                    selectionArgs);

            // True only when exactly one row matched: an unknown id updates 0 rows and returns
            // false, and two rows sharing an id are both updated but still give false.
            if (count == 1)
                res = true;
        }
        catch (SQLiteException ex)
        {
            // The finally block closes the database before this false reaches the caller.
            return false;
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return res;
    }

    /**
     * Removes every note of one volume across all units and virtual classes.
     */
    public boolean deleteByVolume(String volumeId)
    {
        SQLiteDatabase db = null;

        try
        {
            String selection = "volume_id = ? ";
            String[] selectionArgs = { volumeId };

            db = mDbHelper.getWritableDatabase();
            db.delete("postit", selection, selectionArgs);
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        // Returns true on every path, including when the delete threw an SQLiteException that was
        // caught above, so the result does not tell whether any row was removed.
        return true;
    }

    /**
     * Removes every note of one virtual class, across volumes and units; like the other deleteBy
     * methods it returns true even after a caught SQLiteException.
     */
    public boolean deleteByClass(String virtualclassId)
    {
        SQLiteDatabase db = null;

        try
        {
            String selection = "virtualclass_uuid = ? ";
            String[] selectionArgs = { virtualclassId };

            db = mDbHelper.getWritableDatabase();
            db.delete("postit", selection, selectionArgs);
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return true;
    }

    /**
     * Matches on volume and unit only, so notes of that unit in every virtual class are removed;
     * the three-argument overload below narrows this to one class.
     */
    public boolean deleteByUnit(String volumeId, String unitId)
    {
        SQLiteDatabase db = null;

        try
        {
            String selection = "volume_id = ? AND unit_id = ? ";
            String[] selectionArgs = { volumeId, unitId };

            db = mDbHelper.getWritableDatabase();
            db.delete("postit", selection, selectionArgs);
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return true;
    }

    /**
     * Same as the two-argument overload with an extra virtual class filter; the arguments must be
     * passed in the order virtual class, volume, unit to line up with the placeholders.
     */
    public boolean deleteByUnit(String virtualclassid, String volumeId, String unitId)
    {
        SQLiteDatabase db = null;

        try
        {
            String selection = "virtualclass_uuid = ? AND volume_id = ? AND unit_id = ? ";
            String[] selectionArgs = { virtualclassid, volumeId, unitId };

            db = mDbHelper.getWritableDatabase();
            db.delete("postit", selection, selectionArgs);
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return true;
    }
    
    /**
     * Removes the notes that getPostitListMod would list for the same arguments: both filter on
     * the same six columns, only in a different order.
     */
    public boolean deleteByUnitPageMod(String volumeId, String unitId, String refBtbId, int pageId, String pagePdf, String virtualclassId )
    {
        SQLiteDatabase db = null;

        try
        {
            String selection = "volume_id = ? AND unit_id = ? AND ref_btbid = ? AND virtualclass_uuid = ? AND page_id = ? AND page_pdf = ? ";
            // The placeholder values must follow the order of the columns in the selection string;
            // pageId is turned into text, so page 12 is bound as "12".
            String[] selectionArgs = { volumeId, unitId, refBtbId, virtualclassId, String.valueOf(pageId), pagePdf };

            db = mDbHelper.getWritableDatabase();
            db.delete("postit", selection, selectionArgs);
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return true;
    }
    //delete Postit
    public boolean delete(String hash)
    {
        boolean res = false;
        SQLiteDatabase db = null;

        try
        {
            String selection = "postit_id = ? ";
            String[] selectionArgs = { hash };

            //Issue SQL statement
            db = mDbHelper.getWritableDatabase();
            // The number of deleted rows decides the result: 1 gives true, while 0 for an unknown
            // hash or more than 1 for duplicate ids gives false.
            int count = db.delete("postit", selection, selectionArgs);

            if (count == 1)
                res = true;
        }
        catch (SQLiteException ex)
        {
            // Unlike the other methods, this one logs the caught exception with its message and
            // stack before returning false.
            Log.e("BOOKTAB", ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return res;
    }

    /**
     * On a failure the method returns false, and true once every row is deleted.
     */
    public boolean deleteAll()
    {
        // Passing a null selection to delete removes all rows of the table, across every volume,
        // unit and class.
        SQLiteDatabase db = null;

        try
        {
            db = mDbHelper.getWritableDatabase();
            db.delete("postit", null, null);
        }
        catch (SQLiteException ex)
        {
            return false;
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return true;
    }

    //retrieve a Postit note from database using postitID
    public Postit getPostit(String postitID)
    {
        Postit postit = null;
        SQLiteDatabase db = null;

        try
        {
            db = mDbHelper.getReadableDatabase();

            //here we can select which parameters of that column we want to retrieve
            //NULL retrieve all parameters
            String[] projection = {
                "_id",
                "postit_id",
                "text",
                
                "volume_id",
                "unit_id",
                "page_id",
                "virtualclass_uuid",
                "page_pdf",
                "ref_btbid",
                
                "x",
                "y"
            };

            //Filter results WHERE "postit_id = postitID"
            String selection = "postit_id = ? ";
            String[] selectionArgs = { postitID };

            // The arguments after the selection are group by, having and order by, all null, so
            // rows come back in whatever order SQLite returns them.
            Cursor c = db.query(
                    "postit",  // table to query
                    projection,                                 // columns to return
                    selection,                                  // columns for the WHERE clause
                    selectionArgs,                              // values for the WHERE clause
                    null,                                       // don't group the rows
                    null,                                       // don't filter by row groups
                    null                                        //sort order
            );

            // Only the first matching row is read; if several rows shared the same postit_id, the
            // others are ignored.
            if (c.moveToFirst()) //found
            {
                postit = new Postit();
                // Every column read here is listed in the projection above; reading a column left
                // out of it makes getColumnIndexOrThrow throw IllegalArgumentException, which the
                // SQLiteException catch does not handle.
                postit.hash = c.getString(c.getColumnIndexOrThrow("postit_id"));
                postit.text = c.getString(c.getColumnIndexOrThrow("text"));
                
                postit.volumeId = c.getString(c.getColumnIndexOrThrow("volume_id"));
                postit.unitId = c.getString(c.getColumnIndexOrThrow("unit_id"));
                postit.pageId = c.getInt(c.getColumnIndexOrThrow("page_id"));
                postit.pagePdf = c.getString(c.getColumnIndexOrThrow("page_pdf"));
                
                postit.refbtbid = c.getString(c.getColumnIndexOrThrow("ref_btbid"));
                
                postit.x = c.getInt(c.getColumnIndexOrThrow("x"));
                postit.y = c.getInt(c.getColumnIndexOrThrow("y"));
                
                postit.virtualclassId = c.getString(c.getColumnIndexOrThrow("virtualclass_uuid"));
            }

            // The cursor is closed before the finally block closes the database that produced it.
            c.close();
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        // Null means either no row with that id or a caught SQLiteException; callers cannot tell
        // the two apart.
        return postit;
    }

    /**
     * Returns lightweight notes for placing markers: only hash, x and y are filled, so text and
     * the grouping fields keep the defaults of a new Postit.
     */
    public ArrayList<Postit> getPostitListMod(String volumeId, String unitId, String refBtbId, int page_id, String page_pdf, String virtualclassId)
    {
        ArrayList<Postit> postitList = new ArrayList<>();
        SQLiteDatabase db = null;

        try
        {
            db = mDbHelper.getReadableDatabase();

            //here we can select which parameters of that column we want to retrieve
            //NULL retrieve all parameters
            String[] projection = {"_id", "postit_id", "x", "y" };

            //Filter results by volume, unit, ref_btbid, page, virtual class and pdf page
            String selection = "volume_id = ? AND unit_id = ? AND ref_btbid = ? AND page_id = ? AND virtualclass_uuid = ? AND page_pdf = ? ";
            // Values follow the order of the placeholders in the selection; page_id is passed as
            // text, for example page 7 becomes "7".
            String[] selectionArgs = { volumeId, unitId, refBtbId, String.valueOf(page_id), virtualclassId, page_pdf };

            Cursor c = db.query(
                    "postit",  // table to query
                    projection,                                 // columns to return
                    selection,                                  // columns for the WHERE clause
                    selectionArgs,                              // values for the WHERE clause
                    null,                                       // don't group the rows
                    null,                                       // don't filter by row groups
                    null                                        // sort order
            );

            //loop over the cursor
            while (c.moveToNext())
            {
                // A new Postit is built for each row, so the list holds separate objects and gets
                // one entry per matching row; no matches leave it empty.
                Postit postit = new Postit();
                postit.hash = c.getString(c.getColumnIndexOrThrow("postit_id"));

                postit.x = c.getInt(c.getColumnIndexOrThrow("x"));
                postit.y = c.getInt(c.getColumnIndexOrThrow("y"));
                postitList.add(postit);
            }

            c.close();
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return postitList;
    }

    //get a list of all postit note from database for the editor main and edited
    public ArrayList<Postit> getPostitUnitMod(String volumeId, String unitId, String virtualclassId)
    {
        // The list is created before the query, so an empty list is returned both when nothing
        // matches and when the query throws.
        ArrayList<Postit> postitList = new ArrayList<>();
        SQLiteDatabase db = null;

        try
        {
            db = mDbHelper.getReadableDatabase();

            //here we can select which parameters of that column we want to retrieve
            //NULL retrieve all parameters
            String[] projection = {"_id", "postit_id", "text", "x", "y", "page_id", "page_pdf", "ref_btbid", "virtualclass_uuid" };

            //Filter results by volume, unit and virtual class
            String selection = "volume_id = ? AND unit_id = ? AND virtualclass_uuid = ? ";
            // volumeId and unitId are not read back into the Postit objects below, since every
            // returned row carries the values passed in here.
            String[] selectionArgs = { volumeId, unitId, virtualclassId, };

            Cursor c = db.query(
                    "postit",  // table to query
                    projection,                                 // columns to return
                    selection,                                  // columns for the WHERE clause
                    selectionArgs,                              // values for the WHERE clause
                    null,                                       // don't group the rows
                    null,                                       // don't filter by row groups
                    null                                        // sort order
            );

            //loop over the cursor
            while (c.moveToNext())
            {
                Postit postit = new Postit();
                postit.hash = c.getString(c.getColumnIndexOrThrow("postit_id"));
                postit.text = c.getString(c.getColumnIndexOrThrow("text"));
                postit.x = c.getInt(c.getColumnIndexOrThrow("x"));
                postit.y = c.getInt(c.getColumnIndexOrThrow("y"));
                postit.pageId = c.getInt(c.getColumnIndexOrThrow("page_id"));
                postit.pagePdf = c.getString(c.getColumnIndexOrThrow("page_pdf"));
                postit.refbtbid = c.getString(c.getColumnIndexOrThrow("ref_btbid"));
                postit.virtualclassId = c.getString(c.getColumnIndexOrThrow("virtualclass_uuid"));

                postitList.add(postit);
            }

            c.close();
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return postitList;
    }

    /**
     * Unlike getPostitUnitMod, this one also fills volumeId and unitId for each note, since rows
     * from every unit of the volume are returned.
     */
    public ArrayList<Postit> getPostitsByVolume(String volumeId)
    {
        ArrayList<Postit> postitList = new ArrayList<>();
        SQLiteDatabase db = null;

        try
        {
            db = mDbHelper.getReadableDatabase();

            //here we can select which parameters of that column we want to retrieve
            //NULL retrieve all parameters
            String[] projection = {"_id", "postit_id", "volume_id", "unit_id", "text", "x", "y", "page_id", "page_pdf", "ref_btbid", "virtualclass_uuid"};

            //Filter results by volume
            String selection = "volume_id = ? ";
            String[] selectionArgs = { volumeId };

            Cursor c = db.query(
                    "postit",  // table to query
                    projection,                                 // columns to return
                    selection,                                  // columns for the WHERE clause
                    selectionArgs,                              // values for the WHERE clause
                    null,                                       // don't group the rows
                    null,                                       // don't filter by row groups
                    null                                        // sort order
            );

            //loop over the cursor
            while (c.moveToNext())
            {
                Postit postit = new Postit();
                postit.hash = c.getString(c.getColumnIndexOrThrow("postit_id"));
                postit.volumeId = c.getString(c.getColumnIndexOrThrow("volume_id"));
                postit.unitId = c.getString(c.getColumnIndexOrThrow("unit_id"));
                postit.text = c.getString(c.getColumnIndexOrThrow("text"));
                postit.x = c.getInt(c.getColumnIndexOrThrow("x"));
                postit.y = c.getInt(c.getColumnIndexOrThrow("y"));
                postit.pageId = c.getInt(c.getColumnIndexOrThrow("page_id"));
                postit.pagePdf = c.getString(c.getColumnIndexOrThrow("page_pdf"));
                postit.refbtbid = c.getString(c.getColumnIndexOrThrow("ref_btbid"));
                postit.virtualclassId = c.getString(c.getColumnIndexOrThrow("virtualclass_uuid"));

                postitList.add(postit);
            }

            c.close();
        }
        catch (SQLiteException ex)
        {
        }
        finally
        {
            try
            {
                if (db != null)
                    db.close();
            }
            catch (Exception ex)
            {}
        }

        return postitList;
    }

    /**
     * Closes the helper shared by all methods; each method already closes its own database, so
     * this only releases what the helper itself holds.
     */
    public void close()
    {
        if (mDbHelper != null)
        {
            try
            {
                mDbHelper.close();
            }
            catch (Exception ex)
            {}
        }
    }

    /**
     * Called only by create; it runs on the caller's thread, after the database work, and its
     * exceptions are not caught here.
     */
    private void registerAnalyticsEvent(String volumeId, String unitId, String refBtbId)
    {
        //register the event

        BooktabApplication app = (BooktabApplication)(mContext.getApplicationContext());

        // Session id and the current connectivity check are read at the moment the note is created
        // and sent along with the note's volume, unit and ref_btbid.
        NoteAnnotationEvent ev = new NoteAnnotationEvent(app.getSessionId(), app.getInternetHelper().checkConnectivity(), volumeId, unitId, refBtbId);

        // The event is handed to the shared EventListener queue; this method does not wait for it
        // to be sent.
        EventListener ea = EventListener.getInstance(mContext);
        ea.queue(ev);
    }
}
