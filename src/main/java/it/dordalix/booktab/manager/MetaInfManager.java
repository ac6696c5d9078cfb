/*
 * Keeps the SQLite table "metainfdata" of book metadata in step with JSON book records, which come
 * from the remote API or from the bundled asset "metadata.json", and answers queries on that
 * table. Methods without an SQLiteDatabase parameter open the shared DatabaseManager connection,
 * delegate to an overload that takes the database, and close it in a finally block. The overloads
 * that take a database leave opening and closing to the caller. Before storage, cover names are
 * rewritten to their "@2x.png" form and titles get an ASCII-only copy in normalized_title.
 * parseRecords chooses update or insert for each record by looking up the stored cover.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Message;

import it.dordalix.booktab.activity.MainActivity;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaInfManager {

    private Context mContext;
    /**
     * Used to register a volume after a remote fetch and to locate cover files on disk.
     */
    private VolumeManager mBookManager;
    /**
     * Shared singleton; each openDatabase in this class is paired with closeDatabase in a finally
     * block.
     */
    private DatabaseManager mDatabaseManager;

    public MetaInfManager(Context context){
        mContext = context;
        mBookManager = new VolumeManager(context);
        mDatabaseManager = DatabaseManager.getInstance();
    }

    /**
     * Hands out an open database that the caller must later release through closeDb.
     */
    public SQLiteDatabase getDb(){
        return mDatabaseManager.openDatabase();
    }

    public void closeDb(SQLiteDatabase database){
        // The argument is only checked for null; the manager is what gets closed, not the given
        // database object.
        if (database != null) mDatabaseManager.closeDatabase();
    }

    /**
     * Inserisci i metadati a db
     *
     * @param db
     * @param volume_id
     * @param topic
     * @param publisher
     * @param publisherID
     * @param published_date
     * @param level
     * @param title
     * @param publisherGroup
     * @param author
     * @param cover
     * @param idbookz
     */
    public void create(SQLiteDatabase db, String volume_id, String topic, String publisher, String publisherID, String published_date, String level, String title, String publisherGroup, String author, String cover, String idbookz) {
        // Null level and topic become "" so that the equalsIgnoreCase "fake" checks below cannot
        // throw NullPointerException.
        String level_r = null;
        if (level != null) {
            level_r = level;
        }
        else {
            level_r = "";
        }

        String topic_r = null;
        if (topic != null) {
            topic_r = topic;
        }
        else {
            topic_r = "";
        }

        String normalizedTitle = title;
        try{
            // NFD splits accented letters into a base letter plus combining marks, and dropping
            // non-ASCII removes those marks, so "Città" becomes "Citta". The typographic
            // apostrophe is mapped to ASCII first so it survives. If title is null, normalize
            // throws, the exception is swallowed and normalizedTitle stays null.
            normalizedTitle = Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("’", "'").replaceAll("[^\\p{ASCII}]", "");
        }catch(Exception e){}
        try {
            ContentValues values = new ContentValues();
            values.put("volume_id", volume_id);
            // The placeholder "fake" is matched case-insensitively, so "FAKE" is also stored as an
            // empty topic; level is treated the same way below.
            values.put("topic", topic_r.equalsIgnoreCase("fake") ? "" : topic_r);
            values.put("publisher", publisher);
            values.put("publisher_id", publisherID);
            values.put("published_date", published_date);
            values.put("level", (level_r.equalsIgnoreCase("fake")? "" : level_r));
            // The original title is kept unchanged; only normalized_title holds the stripped form.
            values.put("title", title);
            values.put("normalized_title", normalizedTitle);
            values.put("publishergroup", publisherGroup);
            values.put("author", author);
            values.put("cover", cover);
            values.put("idbookz", idbookz);

            // The caller owns db, so nothing is closed here; SQLiteExceptions are logged rather
            // than rethrown.
            db.insert("metainfdata", null, values);
        }
        catch (SQLiteException sqliteException){
            Log.e("BOOKTAB", sqliteException.getMessage(), sqliteException);
        }
    }

    /**
     * Unlike the db overload, this one rewrites the cover name. A null cover throws
     * NullPointerException before the insert, but the finally block still closes the database.
     */
    public void create(String volume_id, String topic, String publisher, String publisherID, String published_date, String level, String title, String publisherGroup, String author, String cover, String idbookz) {
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();
            
            String cover2x = "";

            if(cover.indexOf("@2x")<0)
                cover2x = cover.replace(".png","@2x.png");
            else
                cover2x = cover;

            create(db, volume_id,topic,publisher,publisherID,published_date,level,title,publisherGroup,author,cover2x,idbookz);
        }
        finally {
            if (db != null) mDatabaseManager.closeDatabase();
        }
    }

    /**
     * Returns -1 when the query fails, because the SQLException is logged and count keeps its
     * initial value.
     */
    public int getCount(){
        SQLiteDatabase db = null;
        int count = -1;
        try {
            db = mDatabaseManager.openDatabase();

            Cursor cursor = db.rawQuery("select count(*) from metainfdata",null);
            // count(*) always yields exactly one row, so the result of moveToFirst needs no check.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        catch (SQLException e){
            Log.e("BOOKTAB", e.getMessage(), e);
        }
        finally {
            if (db != null) try {
                mDatabaseManager.closeDatabase();
            } catch (Exception e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
        return count;
    }

    /**
     * Returns the cover of the first row for volume_id, or null when there is no row. A stored
     * NULL cover also yields null, so callers cannot tell that case apart from a missing row. The
     * caller owns db.
     */
    public String findIsbnAndGetCover(SQLiteDatabase db, String volume_id) throws SQLException{
        String coverPath = null;
            Cursor cursor = db.query("metainfdata",
                    // restituisci solo la cover
                    new String[]{"cover"},
                    "volume_id = ? ",
                    new String[]{volume_id},
                    null,null,null);

            if (cursor.moveToFirst()) {
                coverPath = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
            }

            cursor.close();
        return coverPath;
    }

    public String findIsbnAndGetCover(String volume_id) throws SQLException{
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();
            return findIsbnAndGetCover(db, volume_id);
        } catch (SQLException e) {
            // Rethrown so the caller sees the failure; the finally block still closes the database
            // first.
            throw e;
        } finally{
            if(db!=null) try {
                mDatabaseManager.closeDatabase();
            } catch (Exception e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
    }

    /**
     * Returns true only when exactly one row changed; an unknown volume_id (0 rows) or duplicated
     * ids give false. publisher_id is not written. Unlike create, topic and level are stored
     * without the null or "fake" handling. A null cover throws NullPointerException outside the
     * try block.
     */
    public boolean updateVolume(SQLiteDatabase db, String volume_id, String topic, String publisher, String published_date, String level, String title, String publisherGroup, String author, String cover, String idbookz) {
        String whereClause = "volume_id = ?";
        String[] whereArgs = {volume_id};
        String cover2x = "";

        if(cover.indexOf("@2x")<0)
            cover2x = cover.replace(".png","@2x.png");
        else
            cover2x = cover;

        String normalizedTitle = title;
        try{
            normalizedTitle = Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("’", "'").replaceAll("[^\\p{ASCII}]", "");
        }catch(Exception e){}


        ContentValues values = new ContentValues();
        values.put("volume_id", volume_id);
        values.put("topic", topic);
        values.put("publisher", publisher);
        values.put("published_date", published_date);
        values.put("level", level);
        values.put("title", title);
        values.put("normalized_title", normalizedTitle);
        values.put("publishergroup", publisherGroup);
        values.put("author", author);
        values.put("cover", cover2x);
        values.put("idbookz", idbookz);

        int res=0;
        boolean result = false;
        try {
            res = db.update("metainfdata", values, whereClause, whereArgs);
            // Any count other than 1 leaves result false.
            if(res==1){ //aggiornato

                result = true;
            }
        }
        catch (SQLiteException sqliteException){
            Log.e("BOOKTAB",sqliteException.getMessage(),sqliteException);
        }
        return result;
    }

    /**
     * The catch covers SQLiteExceptions from opening the database; errors while closing are
     * silently ignored.
     */
    public boolean updateVolume(String volume_id, String topic, String publisher, String published_date, String level, String title, String publisherGroup, String author, String cover, String idbookz) {
        SQLiteDatabase db = null;
        boolean result = false;
        try {
            db = mDatabaseManager.openDatabase();
            result = updateVolume(db,volume_id,topic,publisher,published_date,level,title,publisherGroup,author,cover,idbookz);

        }
        catch (SQLiteException sqliteException){
            Log.e("BOOKTAB",sqliteException.getMessage(),sqliteException);
        }
        finally {

            if (db != null) try {
                mDatabaseManager.closeDatabase();
            } catch (Exception e) {
            }
        }
        return result;
    }
    /**
     * Backfills normalized_title for every row where it is NULL, using the caller's database. If
     * normalizing fails, the raw title is used instead. Each row is updated while the cursor is
     * still open, and a failed update is logged without stopping the loop.
     */
    public void updateNormalizedTitles(SQLiteDatabase db){
        String title;
        String normalizedTitle;
        String volume_id;
        Cursor cursor;
        try{
            // The selection has no placeholders, so an empty argument array is passed.
            cursor = db.query("metainfdata",
                    new String[]{"volume_id","title"},
                    "normalized_title is null ",
                    new String[]{},
                    null,null,null);

            while (cursor.moveToNext()) {
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                volume_id = cursor.getString(cursor.getColumnIndexOrThrow("volume_id"));
                try{
                    normalizedTitle = Normalizer.normalize(title, Normalizer.Form.NFD).replaceAll("’", "'").replaceAll("[^\\p{ASCII}]", "");
                }catch(Exception e){
                    normalizedTitle = title;
                }
                ContentValues values = new ContentValues();
                values.put("normalized_title", normalizedTitle);
                try {
                    db.update("metainfdata", values, "volume_id = ?", new String[]{volume_id});
                }
                catch (SQLiteException sqliteException){
                    Log.e("BOOKTAB",sqliteException.getMessage(),sqliteException);
                }
            }
            cursor.close();

        }
        catch (SQLiteException sqliteException){
            Log.e("BOOKTAB",sqliteException.getMessage(),sqliteException);
        }
    }

    /**
     * Returns at once; all the work runs later in the done callback. Only isbn is used for the
     * request and as volume_id, while _isbn, plusbook, version, format and book_revision are
     * passed unchanged to quickAdd. Any exception in the callback, such as a missing "books"
     * array, is only logged.
     */
    public void fetchAndLoad(final String isbn, final String _isbn, final String plusbook, final String version, final String format, final double book_revision) {

        BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(mContext);
        provider.getMetaInf(isbn).into(new JSONObjectResponse() {
            @Override
            public void done(JSONObject resp) {
                try {
                    String topic = "";
                    String publisher = "";
                    String publisherId = "";
                    String publishDate = "";
                    String level = "";

                    //leggo json completo con metadati
                    JSONArray array = resp.getJSONArray("books");
                    // The response is used only when it holds exactly one book with a non-empty
                    // "isbn"; in every other case nothing is stored and no volume is added.
                    if (array.length() == 1) {
                        JSONObject book = array.getJSONObject(0);
                        String completeIsbn = book.optString("isbn");
                        if (completeIsbn != null && !"".equals(completeIsbn)) {
                            topic = book.optString("topic", "");
                            publisher = book.optString("publisher", "");
                            publisherId = book.optString("publisherID", "");
                            publishDate = book.optString("publish_timestamp", "");
                            level = book.optString("level", "");
                            String title = book.optString("title", "");
                            String publisherGroup = book.optString("publisherGroup", "");
                            String author = book.optString("author", "");
                            String idbookz = book.optString("idBookZ", "");
                            String cover = book.optString("cover", "");

                            // Stored under the requested isbn, not the "isbn" value read from the
                            // response.
                            create(isbn, topic, publisher, publisherId, publishDate, level, title, publisherGroup, author, cover, idbookz);
                            // Runs after create returns. An insert failure is already logged
                            // inside create, so the volume is still added in that case.
                            mBookManager.quickAdd(_isbn, plusbook, version, format, book_revision);
                        }
                    }
                } catch (Exception e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Maps each level to its topics, both in ascending order. The LinkedHashMap keeps the order in
     * which rows arrive. Returns an empty map when there are no rows or the query fails.
     */
    public LinkedHashMap<String, ArrayList<String>> getTopics(){
        LinkedHashMap<String, ArrayList<String>> result = new LinkedHashMap<String, ArrayList<String>>();
        String topic;
        String level;
        String oldLevel = "";
        ArrayList<String> lst = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            // inner join su volume per escludere i metainf di libri non presenti in volume

            Cursor cursor = db.rawQuery("select distinct level,topic FROM metainfdata m INNER JOIN volume v on m.volume_id = v.isbn where topic !='' order by level asc,topic asc",null);

            while (cursor.moveToNext()) {
                topic = cursor.getString(cursor.getColumnIndexOrThrow("topic"));

                if (topic.trim().equalsIgnoreCase("fake")) {
                    continue;
                }
                level = cursor.getString(cursor.getColumnIndexOrThrow("level"));
                // Rows with a null, empty or "fake" level are skipped before they can start a
                // group.
                if(level==null || level.equals("") || level.trim().equalsIgnoreCase("fake"))continue;
                // Rows arrive sorted by level, so each level forms one consecutive run. For
                // example, rows (A,art), (A,math), (B,art) start list A, add art and math, then
                // store A→[art,math] when B begins. After the loop, B→[art] is stored.
                if (!oldLevel.equals(level)) {
                    if (lst != null && lst.size()>0) {
                        result.put(oldLevel,lst);
                    }
                    oldLevel = level;
                    lst = new ArrayList<String>();
                }

                if (topic == null && "".equals(topic)) continue;
                lst.add(topic);
            }

            // Stores the last level's group, since no later level change triggers its put.
            if(lst!=null && lst.size()>0){
                result.put(oldLevel,lst);
            }

            cursor.close();
        }
        catch (SQLException e){
            Log.e("BOOKTAB", e.getMessage(), e);
        }
        finally {
            if (db != null) try {
                mDatabaseManager.closeDatabase();
            } catch (Exception e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
        return result;
    }


    /**
     * Metodo da invocare per la lettura dei metadati da asset.
     * Restituisce null se metadata.json esiste già nella cache.
     */
    public JSONObject getMetainfFromAssets(){
        JSONObject result = null;
        // The file is only checked here; nothing in this method creates it.
        if (new File(mContext.getCacheDir() + "/metadata.json").exists() == false) {
            try {
                InputStream is = mContext.getAssets().open("metadata.json");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[16384];

                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                String json = new String(buffer.toByteArray());
                result = new JSONObject(json);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * For each array entry, either updates the existing row or inserts a new one. Entries that are
     * not objects or have an empty "isbn" are skipped without a progress message. countErrors
     * counts the records whose stored cover differs from the new one.
     */
    public void parseRecords(JSONArray array, MainActivity.MetaInfHandler metaInfHandler) {

        int countErrors = 0;
        JSONObject book;
        for(int i=0;i<array.length();i++){
            try {
                book = array.getJSONObject(i);
            } catch (JSONException e) {
                book = null;
                e.printStackTrace();
            }

            if(book==null)continue;

            String isbn = book.optString("isbn");

            if (isbn == null || "".equals(isbn)) {
                continue;
            }

            String topic = book.optString("topic", "");
            String publisher = book.optString("publisher", "");
            String publisherId = book.optString("publisherID", "");
            String publishDate = book.optString("publish_timestamp", "");
            String level = book.optString("level", "");
            String title = book.optString("title", "");
            String publisherGroup = book.optString("publisherGroup", "");
            String author = book.optString("author", "");
            String idbookz = book.optString("idBookZ", "");
            String cover = book.optString("cover", "");

            if(cover.indexOf("@2x")<0)
                cover = cover.replace(".png","@2x.png");

            // Cerco la cover nel db: se il libro esiste aggiorno altrimenti inserisco
            try{
                // Each record opens and closes the database on its own.
                String picture = findIsbnAndGetCover(isbn);
                if(picture!=null){
                    // il libro è già presente, aggiorno metainf
                    if(!picture.equals(cover)){ //cover cambiata!
                        countErrors++;
                        Log.d("BOOKTAB", "Cover CAMBIATA! cover dal db: "+picture + " nuova cover dal json: "+cover);
                        // Removes the local file under the old cover name, if there is one.
                        File f = mBookManager.getFile(isbn, picture);
                        if(f.exists()){
                            f.delete();
                        }
                    }
                    // publisherId is not passed because updateVolume does not write publisher_id;
                    // the boolean result is ignored.
                    updateVolume(isbn, topic, publisher, publishDate, level, title, publisherGroup, author, cover, idbookz);
                }else{
                    // il libro non è in libreria, inserisco metainf
                    create(isbn, topic, publisher, publisherId, publishDate, level, title, publisherGroup, author, cover, idbookz);
                }
            }catch (SQLException e) {
                Log.e("BOOKTAB", "Errore ricerca/inserimento/aggiornamento metainf",e);
            }

            if (metaInfHandler != null) {
                Message msg = new Message();
                // Message code 2 carries progress; the handler reads "total" and "progress" from
                // the bundle.
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putLong("total", array.length());
                // i is zero-based, so the last message reports total minus one.
                bundle.putLong("progress", i);
                msg.setData(bundle);
                metaInfHandler.sendMessage(msg);
            }
        }
        if(countErrors>0){
            Log.d("BOOKTAB", "NUMERO TOTALE LIBRI SUL JSON: "+array.length());
            Log.d("BOOKTAB", "NUMERO TOTALE LIBRI NUOVI: "+countErrors);
        }
    }

    public void deleteAllEntries(){
        SQLiteDatabase db = null;
        try {
            db = mDatabaseManager.openDatabase();

            // A null where clause deletes every row in the table.
            db.delete("metainfdata", null, null);
        }
        catch (SQLiteException sqliteException){
            // Only the message is logged, without the stack trace.
            Log.e("BOOKTAB", sqliteException.getMessage());
        }
        finally {
            if (db != null) try {
                mDatabaseManager.closeDatabase();
            } catch (Exception e) {
            }
        }
    }


}
