/*
 * Keeps the local SQLite volume table, the per-ISBN folders under the asset and data roots, and
 * the data other managers store per volume in step with each other. Each database method opens the
 * shared database through DatabaseManager and closes it in a finally block, so no connection is
 * held between calls, and most SQLite errors are logged and turned into null, false, empty or
 * default results. Downloads go through a BooktabApiAAHCProvider, which must be set with
 * setBooktabApiProvider before downloadFile or saveFile2 run. quickAdd and loadVolume create or
 * refresh rows, the getters rebuild Volume or KitabooVolume objects by joining volume with
 * metainfdata on volume_id, and removeVolume and deleteVolume tear a volume down across the other
 * managers.
 */
package it.dordalix.booktab.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.resources.ResourceDeletedEvent;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.core.QueueItem;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.BookMark;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.OnDownloadListener;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.maps.MapModel;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VersionUtil;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.Response;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no cache of volume rows: every query goes back to the database, so two calls may see
 * different data if another thread writes in between. Only some methods are synchronized; the
 * unsynchronized ones still open and close the database through the same DatabaseManager.
 */
public class VolumeManager {

    private static final String TAG = "BOOKTAB.VM";

    /**
     * Used to build the other managers and parsers on demand, and to reach SharedPreferences and
     * the BooktabApplication instance.
     */
    private Context mContext;
    /**
     * Shared DatabaseManager taken once in the constructor; every openDatabase call in this class
     * is matched by a closeDatabase call in a finally block.
     */
    private DatabaseManager mDatabaseManager;
    /**
     * directory "esterna" dove vengono messi i dati dei volumi
     */
    private File mAssetRoot;
    /**
     * directory "interna" alla quale nessuno può accedere dall'esterno.
     */
    private File mDataRoot;

    /**
     * Created lazily by the three need-update methods and then reused; removeVolume and
     * deleteVolume build their own UnitManager instead of using this one.
     */
    private UnitManager mUnitManager;
    /**
     * Null until setBooktabApiProvider is called; downloadFile and saveFile2 call it without a
     * null check, so the provider must be set first.
     */
    private BooktabApiAAHCProvider mBooktabApiProvider;

    /**
     * The application context must be a BooktabApplication, otherwise the cast throws
     * ClassCastException. Both storage roots are read once here and do not change for the life of
     * this object.
     */
    public VolumeManager(Context context) {
        mContext = context;
        mDatabaseManager = DatabaseManager.getInstance();
        BooktabApplication app = (BooktabApplication) context.getApplicationContext();
        mAssetRoot = app.getLocalAssetPath();
        mDataRoot = app.getLocalDataPath();
    }

    public void setBooktabApiProvider(BooktabApiAAHCProvider provider) {
        mBooktabApiProvider = provider;
    }

    /**
     * Builds assetRoot/isbn/filename and checks that the file exists; a filename holding
     * separators reaches into subfolders, e.g. isbn "X" and filename "u1/a.pdf" checks
     * assetRoot/X/u1/a.pdf. No folders are created, unlike getBookPath.
     */
    public boolean isAvailable(String isbn, String filename) {
        String path = mAssetRoot.getAbsolutePath() + File.separator + isbn
                + File.separator + filename;
        Log.d("CHECKING IF filename: " + filename + " EXISTS in the path: " + path);
        File f = new File(path);
        Log.d("f.exists(): " + f.exists());
        return f.exists();
    }

    /**
     * Uses the same path layout as isAvailable; File.delete returns false when the file does not
     * exist or is a non-empty folder, and that result is passed straight back.
     */
    public boolean deleteFileFromVolume(String isbn, String filename) {
        String path = mAssetRoot.getAbsolutePath() + File.separator + isbn
                + File.separator + filename;
        File f = new File(path);
        return f.delete();
    }

    /**
     * Returns the File for assetRoot/isbn/filename without checking that it exists and without
     * creating parent folders; getBookPath(String, String) is the variant that creates them.
     */
    public File getFile(String isbn, String filename) {
        String path = mAssetRoot.getAbsolutePath() + File.separator + isbn + File.separator
                + filename;
        return new File(path);
    }

    /**
     * The three methods below delegate to UnitManager and create it on first use, so any of them
     * can be called first.
     */
    public void setNeedPlusUpdate(String isbn, String unitBtbid) {
        if (mUnitManager == null)
            mUnitManager = new UnitManager(mContext);

        mUnitManager.markAsNeedPlusUpdated(isbn, unitBtbid);
    }

    public void setNeedUpdate(String isbn, String unitBtbid) {
        if (mUnitManager == null)
            mUnitManager = new UnitManager(mContext);

        mUnitManager.markAsNeedUpdated(isbn, unitBtbid);
    }

    public void removeNeedUpdate(String isbn, String unitBtbid) {
        if (mUnitManager == null)
            mUnitManager = new UnitManager(mContext);

        mUnitManager.markAsUpdated(isbn, unitBtbid);
    }

    /**
     * Parses the volume description for the ISBN, then upserts it: an existing row, as seen by
     * getVolume, is updated, otherwise a new row is inserted. getVolume only finds rows that also
     * have a matching metainfdata row. When the parser yields null nothing is written and null is
     * returned.
     */
    public Volume loadVolume(String isbn) {
        VolumeParser parser = new VolumeParser(mContext, isbn);
        Volume volume = parser.getVolume();
        // aggiunge o aggiorna volume nel DB
        if (volume != null) {
            VolumeBase dbVol = getVolume(isbn);
            if (dbVol != null) {
                updateVolume(volume);
            } else {
                addVolume(volume);
            }
        }
        return volume;
    }

    /**
     * Registers or refreshes a volume from catalogue data and returns true when its content must
     * be treated as new. True results come from three cases: no row yet, so a quick row is
     * inserted; the stored version is null or below 3.0 and the new one is 3.0 or later; or the
     * plusbook changed while the version did not already set the flag. E.g. stored "2.1", new
     * "3.0" sets the migration flag and returns true, while stored "3.0", new "3.1" only rewrites
     * the version and returns false unless the plusbook changed.
     */
    public boolean quickAdd(String isbn, String plusbookIsbn, String version, String fmt,
            double bookRevision) {
        boolean versionUpdated = false;
        VolumeBase volume = getVolume(isbn);
        if (volume == null) {
            addQuickVolume(isbn, plusbookIsbn, version, fmt, bookRevision);
            versionUpdated = true;
        } else {

            // check se versione è cambiata
            if (volume.getVersion() == null || !volume.getVersion().equals(version)) {
                // se è nata, allora faccio update di tutto
                if (VersionUtil.isEqualOrNext(version, "3.0")
                        && (volume.getVersion() == null || VersionUtil.isPrevious(volume
                                .getVersion(), "3.0"))) {
                    // Records in the "migrazione" preferences that this ISBN crossed into the 3.0
                    // format; commit writes synchronously so the flag is on disk before the method
                    // returns.
                    mContext.getSharedPreferences("migrazione", Context.MODE_PRIVATE).edit()
                            .putBoolean(isbn, true).commit();
                    versionUpdated = true;
                }
                // The version column is rewritten whenever it differs, even when the change does
                // not cross 3.0.
                updateVolumeVersion(isbn, version);
            }

            // Only booktab volumes carry a plusbook; a KitabooVolume skips the plusbook check
            // entirely.
            if (volume instanceof Volume) {
                // check se plusbook è cambiato
                String oldPlus = ((Volume) volume).getPlusbook();
                // A null plusbook is normalised to "" both in the database and locally, so the
                // equals calls below have a non-null receiver.
                if (oldPlus == null) {
                    updateVolumePlusbook(isbn, "");
                    oldPlus = "";
                }
                // No update happens when both values are empty, when the stored value is the
                // volume's own ISBN and the new one is empty (both mean "no separate plusbook"),
                // or when the two are equal. E.g. stored "" and new "B" leads to an update; stored
                // "A" for isbn "A" and new "" does not.
                if (!((oldPlus.equals("") && plusbookIsbn.equals(""))
                        || (oldPlus.equals(isbn) && plusbookIsbn.equals("")) || (oldPlus != null && oldPlus
                        .equals(plusbookIsbn)))) {
                    Log.d(TAG, "Aggiorno valore di plusbook per " + isbn + ": " + oldPlus + " => "
                            + plusbookIsbn);
                    updateVolumePlusbook(isbn, plusbookIsbn);
                    // The cover is deleted only when the version check has not already returned
                    // true, so the cover is downloaded again with the new plusbook. getBookPath
                    // also creates the cover's parent folder as a side effect.
                    if (oldPlus != null && !versionUpdated) {
                        // cancello la copertina
                        File oldcover = getBookPath(isbn, volume.getCover());
                        if (oldcover.exists()) {
                            oldcover.delete();
                            Log.d(TAG, "Cancello copertina");
                        }

                        versionUpdated = true;
                    }
                }
            }
        }

        return versionUpdated;
    }

    /**
     * Applies the same version and plusbook checks as quickAdd to an already loaded volume and
     * returns true when its content must be refreshed. volumeBase must be a Volume or null: a null
     * value returns false, and any other VolumeBase subtype makes the cast throw
     * ClassCastException.
     */
    public boolean plusBookIsChanged(VolumeBase volumeBase, String plusbookIsbn, String version) {
        boolean versionUpdated = false;
        Volume volume = (Volume) volumeBase;
        if (volume != null) {
            String isbn = volumeBase.getIsbn();
            // check se versione è cambiata
            if (volume.getVersion() == null || !volume.getVersion().equals(version)) {
                // se è nata, allora faccio update di tutto
                if (VersionUtil.isEqualOrNext(version, "3.0")
                        && (volume.getVersion() == null || VersionUtil.isPrevious(
                                volume.getVersion(), "3.0"))) {
                    // Same migration flag as in quickAdd, keyed by the volume's own ISBN.
                    mContext.getSharedPreferences("migrazione", Context.MODE_PRIVATE).edit()
                            .putBoolean(isbn, true).commit();
                    versionUpdated = true;
                }
                updateVolumeVersion(isbn, version);
            }

            // check se plusbook è cambiato
            String oldPlus = volume.getPlusbook();
            if (oldPlus == null) {
                updateVolumePlusbook(isbn, "");
                oldPlus = "";
            }
            // Same "no change" rules as in quickAdd: empty and empty, own ISBN and empty, or equal
            // values leave the plusbook untouched.
            if (!((oldPlus.equals("") && plusbookIsbn.equals(""))
                    || (oldPlus.equals(isbn) && plusbookIsbn.equals("")) || (oldPlus != null && oldPlus
                    .equals(plusbookIsbn)))) {
                Log.d(TAG, "Aggiorno valore di plusbook per " + isbn + ": " + oldPlus + " => "
                        + plusbookIsbn);
                updateVolumePlusbook(isbn, plusbookIsbn);
                // As in quickAdd, the cover file is removed and true returned only when the
                // version check did not already set the flag.
                if (oldPlus != null && !versionUpdated) {
                    // cancello la copertina
                    File oldcover = getBookPath(isbn, volume.getCover());
                    if (oldcover.exists()) {
                        oldcover.delete();
                        Log.d(TAG, "Cancello copertina");
                    }

                    versionUpdated = true;
                }
            }
        }
        return versionUpdated;
    }


    /**
     * Builds assetRoot/isbn[/subitemId]/fileName only to make sure its parent folders exist before
     * the transfer starts; e.g. isbn "X", subitemId null, fileName "a.zip" prepares assetRoot/X.
     * Where the bytes are written is decided by respC, which the provider receives together with
     * requestUrl, path and fileName.
     */
    public void downloadFile(Response respC, AAHC.ProgressListener progressL, AAHC.ErrorListener errorL,
            String requestUrl, String isbn, String subitemId, String path,
            String fileName) {
        Log.d(TAG, "VolumeManager.downloadFile()");

        // costruisce e testa l'esistenza del path sulla memoria del device
        String localStoragePath = mAssetRoot.getAbsolutePath() + File.separator + isbn
                + (subitemId != null ? File.separator + subitemId : "") + File.separator + fileName;

        File file = new File(localStoragePath);
        if (!file.getParentFile().exists()) {
            Log.d(TAG, "BOOKTABDOWNLOADER Credo directory per " + file.getAbsolutePath());
            file.getParentFile().mkdirs();
        }

        mBooktabApiProvider.getResource(respC, progressL, errorL, requestUrl, path, fileName, -1);
    }

    /**
     * si assume che sourcename == destname
     * 
     * @param odl
     * @param isbn
     * @param fileName
     */
    public void saveFile2(OnDownloadListener odl, String isbn, String fileName) {
        // Shortcut for the case where source and destination names match: no storm name, no
        // sub-item and no destination rename, so the file lands at assetRoot/isbn/fileName after
        // any manifest renaming.
        saveFile2(odl, null, isbn, null, fileName, null);
    }

    public void saveFile2(OnDownloadListener odl, String stormName, String isbn, String subitemId,
            String fileName) {
        // Same as the full overload with no destination rename, so the local name is derived from
        // fileName.
        saveFile2(odl, stormName, isbn, subitemId, fileName, null);
    }

    /**
     * Downloads one file into the asset folder of a volume and reports through odl. The local name
     * is derived from the requested name or from destFilename, manifest names get a local suffix,
     * and once the transfer completes an empty file counts as a failure while a Last-Modified
     * header is copied onto the file's timestamp. odl may be null, in which case no callbacks are
     * made.
     */
    public void saveFile2(final OnDownloadListener odl, String stormName, String isbn,
            String subitemId, String fileName, String destFilename) {
        String fn;
        // A remote "manifest.log" is stored locally as "manifest.log.booktabfile"; every other
        // name is kept as requested.
        if (fileName.equals("manifest.log") || fileName.equals("manifest.log"))
            fn = "manifest.log.booktabfile";
        else
            fn = fileName;

        // The destination name gets the same treatment: "plus_manifest.log" becomes
        // "plus_manifest.log.booktabfile" and "manifest.log" becomes "manifest.log.booktabfile";
        // other names stay as given.
        if (destFilename != null) {
            if (destFilename.equals("plus_manifest.log"))
                destFilename = "plus_manifest.log.booktabfile";
            else if (destFilename.equals("manifest.log"))
                destFilename = "manifest.log.booktabfile";
        }
        Log.d(TAG, "SAVEFILE From " + stormName + " to " + isbn + " => " + fn);
        // costruisce e testa l'esistenza del path sulla memoria del device
        if (isbn == null) isbn = stormName;
        File file = null;
        // A sub-item adds one folder level: isbn "X", subitemId "u1" and fn "a.pdf" resolve to
        // assetRoot/X/u1/a.pdf. getBookPath creates the missing parent folders before the download
        // starts.
        if( subitemId == null) {
            file = getBookPath(isbn, (destFilename == null) ? fn : destFilename);
        } else {
            file = getBookPath(isbn, subitemId + File.separator +  ((destFilename == null) ? fn : destFilename));
        }

        final File f = file;
        // mandiamo immediatamente lo start
        if (odl != null)
            odl.onStart();
        // The FileResponse writes to f; done receives the written file once the transfer ends.
        mBooktabApiProvider.getResource(new FileResponse(f) {
            @Override
            public void done(File dest) {
                boolean error = false;
                // A zero-length file is deleted and treated as an error: in that case neither
                // onEnd nor onError reaches the listener, which has only seen onStart.
                if (dest.exists() && dest.length() == 0) {
                    Log.e(TAG, "Il file esiste ma è vuoto!!");
                    error = true;
                    dest.delete();
                }
                if (!error) {
                    Log.d(TAG, "File written to SD card: " + dest.getAbsolutePath() + " size:"
                            + dest.length());
                    // When several Last-Modified values are present the last one is used. The
                    // pattern with Locale.US lets English day and month names parse whatever the
                    // device language is.
                    List<String> lm = (List<String>) getHeaders().get("Last-Modified");

                    if (lm != null && lm.size() > 0) {
                        String s = lm.get(lm.size() - 1);

                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                                Locale.US);
                        try {
                            Date parsed = sdf.parse(s);
                            // Date.getTime gives milliseconds and FileUtil.setLastModified is
                            // passed seconds, e.g. 1,700,000 ms becomes 1700.
                            FileUtil.setLastModified(dest, parsed.getTime() / 1000);
                        } catch (ParseException ex) {
                            // A header that does not parse is only logged; the file is kept and
                            // onEnd still follows.
                            Log.e("Impossibile parsare last_modified", ex.getMessage());
                        }
                    }
                    if (odl != null)
                        odl.onEnd();
                }
            }
        }, null, new AAHC.ErrorListener() {
            @Override
            public void onError(Exception e) {
                if (odl != null) {
                    odl.onError(e);
                }
            }
        }, stormName, subitemId, fileName, -1);
    }

    /**
     * Resolves assetRoot/isbn/filename and creates any missing parent folders, so callers can
     * write the returned file directly; the file itself is not created.
     */
    public File getBookPath(String isbn, String filename) {
        String path = mAssetRoot.getAbsolutePath() + File.separator + isbn + File.separator
                + filename;
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            Log.d(TAG, "Credo directory per " + file.getAbsolutePath());
            file.getParentFile().mkdirs();
        }
        return file;
    }
    
    /**
     * Same as the two-argument variant but for a path already relative to the asset root, e.g.
     * "X/u1/a.pdf"; returns the absolute path string after creating the parent folders.
     */
    public String getBookPath(String path) {
        String filename =  mAssetRoot.getAbsolutePath() + File.separator + path ;
        File file = new File(filename);
        if (!file.getParentFile().exists()) {
            Log.d(TAG, "Credo directory per " + file.getAbsolutePath());
            file.getParentFile().mkdirs();
        }
        
        return file.getAbsolutePath();
    }

    /**
     * Loads the ISBNs of the volumes in the database, ordered by position.
     * 
     * @param showAll If volumes hidden because of errors should be included
     * @return A list of ISBNs
     */
    public synchronized ArrayList<String> getVolumes(boolean showAll) {
        // Starts the retrying query at attempt 0.
        return getVolumes(0, showAll);
    }

    /**
     * Returns the ISBNs ordered by the position column. An IllegalStateException while reading
     * rows restarts the whole query with iteration + 1, so there are at most three attempts (0, 1
     * and 2); after a third failure the rows read so far are returned. The result is never null:
     * an empty list comes back when the query itself fails.
     */
    private synchronized ArrayList<String> getVolumes(int iteration, boolean showall) {
        ArrayList<String> volumes = null;
        SQLiteDatabase mDb = null;

        try {
            volumes = new ArrayList<String>();

            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = null;

            String where = null;
            String params[] = null;
            // Without showall only rows with error_hidden = 0 are returned; with showall the where
            // clause and its arguments stay null and every row matches.
            if (!showall) {
                where = "error_hidden = ? ";
                params = new String[] {
                    "0"
                };
            }

            cursor = mDb.query("volume", new String[] {
                "isbn",
            }, where, params, null, null, "position");
            try {
                while (cursor.moveToNext()) {
                    volumes.add(cursor.getString(cursor.getColumnIndexOrThrow("isbn")));
                }
            } catch (IllegalStateException ios) {
                // riprova fino a due volte
                if (iteration < 2) {
                    // The nested call opens and closes the database itself before this call's
                    // finally block closes it again, and its list replaces the rows gathered here.
                    return getVolumes(iteration + 1, showall);
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (android.database.sqlite.SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException ios) {
            Log.e(TAG, ios.getMessage(), ios);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        return volumes;
    }


    /**
     * Removes everything kept locally for one volume: both file folders, then its rows in the
     * managers below, then the cache entry and the last-opened preference. Unlike deleteVolume it
     * queues nothing for cloud deletion and sends no analytics events, so annotations synced
     * elsewhere are not marked as deleted.
     */
    public boolean removeVolume(String isbn) {
        Log.d(" REMOVING VOLUME: " + isbn);

        String path = mAssetRoot.getAbsolutePath() + File.separator + isbn;

        File f = new File(path);

        if (f.exists()) {
            Log.d(" DELETE DIRECTORY: " + path);
            FileUtil.deleteDirectory(f);
        }

        // cancella eventuali files nella memoria
        String datapath = mDataRoot.getAbsolutePath() + File.separator + isbn;
        File fdata = new File(datapath);

        if (fdata.exists())
            FileUtil.deleteDirectory(fdata);

        // cancella eventuali postits
        PostitManager pm = new PostitManager(mContext);
        pm.deleteByVolume(isbn);

        PageBoxManager pboxMgr = new PageBoxManager(mContext);
        pboxMgr.deleteByVolume(isbn);

        // cancella i riferimenti al libro dal db
        delete(isbn);

        UnitManager umgr = new UnitManager(mContext);
        umgr.deleteByVolume(isbn);

        UnitResourceManager urMgr = new UnitResourceManager(mContext);
        urMgr.deleteVolume(isbn);

        InkManager imgr = new InkManager(mContext);
        imgr.deleteByVolume("", isbn);

        BookmarkManager bookmarkManager = new BookmarkManager(mContext);
        bookmarkManager.deleteByVolume(isbn);

        LinkerManager lMgr = new LinkerManager(mContext);
        lMgr.deleteByVolume(isbn);
        // The linker and text-area managers are closed right after use, while the other managers
        // created here are simply left to go out of scope.
        lMgr.close();

        TextAreaManager tMgr = new TextAreaManager(mContext);
        tMgr.deleteByVolume(isbn);
        tMgr.close();

        MapManager mapManager = new MapManager(mContext);
        mapManager.deleteByVolume(isbn);
        
        // Drops the cached downloaded flag so a volume with the same ISBN is checked again by
        // getVolumes on its next listing.
        DownloadedCacher.getInstance().removeIsbn(isbn);
        
        QuadernoPlusManager qpMgr = new QuadernoPlusManager(mContext);
        qpMgr.deleteByVolume(isbn);
        
        FileMapManager fmm = new FileMapManager(isbn, null, null); 
        fmm.deleteByVolume();
        
        // Update the last_volume_opened time in UnitPrefs if the volume
        // being deleted is the one
        // that was last opened.
        SharedPreferences pref = mContext.getSharedPreferences("UnitPrefs", 0);
        if (isbn.equals(pref.getString("last_volume_opened", ""))) {
            SharedPreferences.Editor e = pref.edit();
            e.putString("last_volume_opened", "");
            e.commit();
        }

        return false;
    }
    
    
    /**
     * Delete the volume entry from the database and delete relative files from
     * the device.
     * 
     * @param isbn The ISBN of the volume to delete
     */
    public void deleteVolume(String isbn, boolean deleteAnnotations) {
        Log.i("Deleting volume: " + isbn);
        VolumeBase volume = getVolume(isbn);
        String format = volume.getFormat();
        String path;
        String datapath;
        File f;

        BooktabApplication booktabApp = (BooktabApplication) mContext.getApplicationContext();

        InkManager inkManager;
        BookmarkManager bookmarkManager;
        PageBoxManager pageBoxMgr;
        ShapeManager shapeMgr;
        PostitManager postitManager;
        LinkerManager lMgr;
        TextAreaManager tMgr;
        MapManager mapManager;
        UnitManager umgr = new UnitManager(mContext);
        QuadernoPlusManager qpMgr;

        // Mark any user-created annotations using the Online state information
        // as deleted so
        // that they will be deleted in the cloud the next time a state-download
        // takes place.
        if (deleteAnnotations) {
            Log.i("Deleting annotations for volume: " + isbn);
            // When there is no current state the cloud queueing is skipped, but the local
            // deletions further down still run.
            String state = new AppManager(booktabApp).getCurrentState();

            inkManager = new InkManager(mContext);
            bookmarkManager = new BookmarkManager(mContext);
            shapeMgr = new ShapeManager(mContext);
            postitManager = new PostitManager(mContext);
            pageBoxMgr = new PageBoxManager(mContext);
            mapManager = new MapManager(mContext);
            lMgr = new LinkerManager(mContext);
            tMgr = new TextAreaManager(mContext);
            qpMgr = new QuadernoPlusManager(mContext);

            if (state != null) {
                Log.i("Marking items as deleted for cloud:\n");
                StateQueueManager mgr = new StateQueueManager(mContext);

                Log.i("\tink...");
                // Each stroke with a non-empty unit id is queued as an "annotation" delete of
                // class "ink", keyed by its UUID; strokes without a unit are only deleted locally.
                ArrayList<Tratto> trattos = inkManager.getTrattiByVolume(isbn);
                for (int x = 0; x < trattos.size(); x++) {
                    Tratto t = trattos.get(x);
                    String ink_id = t.getUUID();
                    String unit_id = t.getUnitBtbid();
                    if (unit_id != null && !unit_id.equals("")) {
                        mgr.queue(state, ink_id, "delete", "annotation", isbn, unit_id,
                                "ink");
                    }
                }

                Log.i("\tbookmarks...");
                // Bookmarks store a page index, while the queue needs page and unit btbids, so for
                // booktab volumes the volume and unit are parsed again for each bookmark. The
                // plusbook id is passed to UnitParser only when the volume has a non-empty
                // plusbook.
                ArrayList<BookMark> bookmarks = bookmarkManager.getBookMarks("", isbn, null, null);
                for (int x = 0; x < bookmarks.size(); x++) {
                    BookMark bm = bookmarks.get(x);
                    String unit_id = bm.unit_id;
                    int page_id = bm.page_id;
                    if (unit_id != null && !unit_id.equals("")) {
                        // For any other format bookmarks are not queued and are only deleted
                        // locally below.
                        if (format.equals("booktab")) {
                            VolumeParser vp = new VolumeParser(mContext, isbn);

                            String plusBookIsbn = null;
                            // Get the unit so we can get the page btbid from
                            // the page number.
                            Volume.PlusBook plusBook;
                            Volume vol = vp.getVolume();
                            if (vol != null && !vol.getPlusbook().equals("")) {
                                plusBookIsbn = vol.getPlusbook();
                                plusBook = vol.getPlusBookByIsbn(plusBookIsbn);
                            } else {
                                plusBook = null;
                            }

                            UnitParser up = new UnitParser(mContext, isbn, unit_id,
                                    (plusBook != null) ? plusBook.getId() : null);
                            Unit u = up.getUnit();
                            // page_id is used as a position in the unit's page list, e.g. page_id
                            // 3 picks the fourth page.
                            Page page = (Page) u.getPages().get(page_id);

                            // The page btbid is used both as the queued object id and as the
                            // payload.
                            mgr.queue(state, page.getBtbid(), "delete", "bookmark", isbn,
                                    u.getBtbid(), page.getBtbid());
                        } else if (format.equals("kitaboo")) {
                            // TODO kitaboo
                        }
                    }
                }

                Log.i("\tshapes...");
                ArrayList<Shape> shapes = shapeMgr.getShapesByVolume(isbn);
                // Shapes follow the same rule as ink strokes, with class "shape".
                for (int x = 0; x < shapes.size(); x++) {
                    Shape shape = shapes.get(x);
                    String unit_id = shape.getUnitBtbid();
                    String uuid = shape.getUUID();
                    if (unit_id != null && !unit_id.equals("")) {
                        mgr.queue(state, uuid, "delete", "annotation", isbn, unit_id,
                                "shape");
                    }
                }

                Log.i("\tpost-its...");
                ArrayList<Postit> postits = postitManager.getPostitsByVolume(isbn);
                // Post-its are keyed by their hash and queued with class "note".
                for (int x = 0; x < postits.size(); x++) {
                    Postit postit = postits.get(x);
                    String unit_id = postit.unitId;
                    String hash = postit.hash;
                    if (unit_id != null && !unit_id.equals("")) {
                        mgr.queue(state, hash, "delete", "annotation", isbn, unit_id,
                                "note");
                    }
                }

                Log.i("\tpageboxes...");
                // Each map holds "unitId" and "toggleId"; toggles are queued with class "toggle"
                // and an empty payload.
                ArrayList<Map<String, String>> toggles = pageBoxMgr
                        .getUnitIdToToggleIdMapByVolume(isbn);
                for (int x = 0; x < toggles.size(); x++) {
                    Map<String, String> m = toggles.get(x);
                    String unit_id = m.get("unitId");
                    String toggle_id = m.get("toggleId");
                    if (unit_id != null && !unit_id.equals("")) {
                        mgr.queue(state, toggle_id, "delete", "toggle", isbn, unit_id, "");
                    }
                }

                Log.i("\tmaps...");
                // Maps are queued for every entry, with no unit check and empty unit and payload
                // values.
                ArrayList<MapModel> maps = mapManager.getMaps(isbn);
                for (int x = 0; x < maps.size(); x++) {
                    MapModel m = maps.get(x);
                    String uuid = m.map_uuid;
                    mgr.queue(state, uuid, "delete", "map", isbn, "", "");
                }

                // Get any exercises saved in the cloud and add them to the
                // delete queue.
                ArrayList<QueueItem> exerciseItems = mgr.getQueueByStateVolumeAndClass(state, isbn,
                        "exercise_state");
                if (!exerciseItems.isEmpty())
                    Log.i("\texercises...");
                for (int x = 0; x < exerciseItems.size(); x++) {
                    QueueItem q = exerciseItems.get(x);
                    mgr.queue(state, q.getObjectUUID(), "delete", q.getClazz(), q.getVolumeId(),
                            q.getUnitBTBID(), q.getPayload());
                }
            }

            // Remove the data files for the given ISBN
            datapath = mDataRoot.getAbsolutePath() + File.separator + isbn;
            f = new File(datapath);

            if (f.exists()) {
                Log.i("Removing directory: " + datapath);
                FileUtil.deleteDirectory(f);
            }

            // Local rows are deleted only after the queueing above, because the get calls there
            // read the very rows removed here.
            Log.i("Deleting database entries:\n");
            Log.i("\tink...");
            inkManager.deleteByVolume("", isbn);
            Log.i("\tbookmarks...");
            bookmarkManager.deleteByVolume(isbn);
            Log.i("\tshapes...");
            shapeMgr.deleteByVolume("", isbn);
            Log.i("\tpost-its...");
            postitManager.deleteByVolume(isbn);
            Log.i("\tpageboxes...");
            pageBoxMgr.deleteByVolume(isbn);
            Log.i("\tmaps...");
            mapManager.deleteByVolume(isbn);

            // Delete the preferences associated with each exercise.
            Log.i("\texercises...");
            // The per-unit preference files are cleared while the unit rows still exist, since
            // umgr.deleteByVolume runs only further down. For isbn "X" and unit "u1" the names are
            // "SheetPrefsX#u1", "QtiPrefs#X#u1", "SheetPrefs#new#X#u1" and
            // "ScormActivityPreferencesX#u1"; apply writes them in the background.
            ArrayList<Map<String, String>> map = umgr.getUnitsIdToBtbidMaps(isbn);
            for (int x = 0; x < map.size(); x++) {
                String unit_id = map.get(x).get("unitId");

                mContext.getSharedPreferences("SheetPrefs" + isbn + "#" + unit_id,
                        Context.MODE_PRIVATE).edit().clear().apply();
                mContext.getSharedPreferences("QtiPrefs#" + isbn + "#" + unit_id,
                        Context.MODE_PRIVATE).edit().clear().apply();
                mContext.getSharedPreferences("SheetPrefs#new#" + isbn + "#" + unit_id,
                        Context.MODE_PRIVATE).edit().clear().apply();
                mContext.getSharedPreferences("ScormActivityPreferences" + isbn + "#" + unit_id,
                        Context.MODE_PRIVATE).edit().clear().apply();
            }

            Log.i("\tlinks...");
            lMgr.deleteByVolume(isbn);
            lMgr.close();
            Log.i("\ttext areas...");
            tMgr.deleteByVolume(isbn);
            tMgr.close();
            Log.i("\tquaderno plus...");
            qpMgr.deleteByVolume(isbn);
        }

        // Remove any files saved to the asset directory for the given ISBN
        path = mAssetRoot.getAbsolutePath() + File.separator + isbn;
        f = new File(path);
        if (f.exists()) {
            Log.i("Removing directory: " + path);
            FileUtil.deleteDirectory(f);
        }

        // Queue a resource-deleted event for each unit resource type of the
        // volume, with strictly increasing timestamps.
        UnitResourceManager urMgr = new UnitResourceManager(mContext);
        // The flag passed is true only for booktab volumes for which
        // VersionUtil.isEqualOrNext(version, "3.0") returns false; for kitaboo volumes it is
        // always false.
        ArrayList<Map<String, String>> units = urMgr.getUnitsBtbidToResourceTypeMaps(isbn,
                ((format.equals("booktab") ? !VersionUtil.isEqualOrNext(volume.getVersion(), "3.0")
                        : false)));
        long tsTmp = 0, ts = 0;
        for (int x = 0; x < units.size(); x++) {
            Map<String, String> m = units.get(x);
            String unit_btbid = m.get("unitBtbid");
            String resource_type = m.get("resourceType");

            // Upper-case kitaboo resource types are mapped to the lower-case names used for
            // booktab, e.g. "ALTRO" becomes "other"; any other value passes through unchanged.
            if ((format.equals("kitaboo"))) {
                if (resource_type.equals("BASE"))
                    resource_type = "base";
                else if (resource_type.equals("AUDIO"))
                    resource_type = "audio";
                else if (resource_type.equals("VIDEO"))
                    resource_type = "video";
                else if (resource_type.equals("ALTRO"))
                    resource_type = "other";
            }

            ResourceDeletedEvent evt = new ResourceDeletedEvent(booktabApp.getSessionId(),
                    booktabApp.getInternetHelper().checkConnectivity(), isbn, unit_btbid,
                    resource_type);

            // Timestamps are pushed forward so no two events share one: three events created at
            // 100, 100 and 100 end up with 100, 101 and 102, while an event created at 105 after
            // 101 keeps 105.
            ts = evt.getTimestamp();
            if (ts <= tsTmp) {
                ts = tsTmp + 1;
                evt.setTimestamp(ts);
            }

            tsTmp = ts;

            EventListener.getInstance(mContext).queue(evt);
        }

        // Delete entries from the database
        urMgr.deleteVolume(isbn);
        umgr.deleteByVolume(isbn);
        delete(isbn);
        // Clears the cached downloaded flag, as removeVolume does.
        DownloadedCacher.getInstance().removeIsbn(isbn);
        
        FileMapManager fmm = new FileMapManager(isbn, null, null); 
        fmm.deleteByVolume();

        // Update the last_volume_opened time in UnitPrefs if the volume
        // being deleted is the one
        // that was last opened.
        SharedPreferences pref = mContext.getSharedPreferences("UnitPrefs", 0);
        if (isbn.equals(pref.getString("last_volume_opened", ""))) {
            SharedPreferences.Editor e = pref.edit();
            e.putString("last_volume_opened", "");
            e.commit();
        }
    }
    
    /**
     * Returns null when there is no volume row or no metainfdata row joined on volume_id. The
     * format column decides the type: "booktab" builds a Volume with plusbook and uniquebtbid,
     * "kitaboo" a KitabooVolume with its book revision. The format must be one of these two, since
     * any other value leaves volume null and setFormat then throws NullPointerException, which is
     * not caught here.
     */
    public synchronized VolumeBase getVolume(String isbn) {
        SQLiteDatabase mDb = null;
        VolumeBase volume = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.rawQuery("select "
                            + "m.title, m.cover, m.author, "
                            + "m.publisher, m.topic, m.level, "
                            + "v.plusbook, v.format, v.is_read_only, v.book_revision, "
                            + "v.uniquebtbid, v.version, v.minbooktab "
                            + " from metainfdata m INNER JOIN "
                            + " volume v on m.volume_id = v.volume_id where v.isbn = ? ",
                    new String[] {
                        isbn
                    });
            if (cursor.moveToFirst()) {
                String fmt = cursor.getString(cursor.getColumnIndexOrThrow("format"));
                if( fmt.equals("booktab")) {
                    volume = new Volume(mContext, isbn);
                    String plusbook = cursor.getString(cursor.getColumnIndexOrThrow("plusbook"));
                    ((Volume) volume).setPlusbook(plusbook);
                    String boolStr = cursor.getString(cursor.getColumnIndexOrThrow("uniquebtbid"));
                    // uniquebtbid is kept as text ("true"/"false", as written by
                    // updateVolumeUniqueBtbid); a null column leaves the Volume's default in
                    // place.
                    if (boolStr != null) {
                        ((Volume) volume).setUniqueBtbid(boolStr.equalsIgnoreCase("true"));
                    }
                }
                else if( fmt.equals("kitaboo")) {
                    volume = new KitabooVolume(mContext, isbn);
                    double book_rev = cursor.getDouble(cursor.getColumnIndexOrThrow("book_revision"));
                    ((KitabooVolume) volume).setBookRevision(book_rev);
                }
                volume.setFormat(fmt);                
                volume.setVolumeTitle(cursor
                        .getString(cursor.getColumnIndexOrThrow("title")));
                volume.setCover(cursor.getString(cursor.getColumnIndexOrThrow("cover")));
                volume.setPublisher(cursor.getString(cursor.getColumnIndexOrThrow("publisher")));
                String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                // A null author is stored as "" so callers can use it without a null check.
                if (author == null) {
                    author = "";
                }
                
                volume.setAuthor(author);          
                volume.setLevel(cursor.getString(cursor.getColumnIndexOrThrow("level")));
                volume.setTopic(cursor.getString(cursor.getColumnIndexOrThrow("topic")));
                // Any non-zero is_read_only value counts as read-only.
                boolean read_only = cursor.getInt(cursor.getColumnIndexOrThrow("is_read_only")) == 0 ? false : true;
                volume.setIsReadOnly(read_only);
                volume.setMinBooktab(cursor.getInt(cursor.getColumnIndexOrThrow("minbooktab")));
                volume.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
            }

            // The cursor is closed only when no exception is thrown before this line.
            cursor.close();
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException ios) {
            Log.e(TAG, ios.getMessage(), ios);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return volume;
    }

    /**
     * Loads every joined volume into a map keyed by ISBN; should two joined rows share an ISBN,
     * the later one replaces the earlier. Besides the getVolume columns it fills starred, last
     * unit, last page and, for booktab volumes, lastmodified. The same format rule as in getVolume
     * applies, and a failure returns the map built so far, never null.
     */
    public synchronized Map<String, VolumeBase> getAllVolumesByInnerJoin() {
        Map<String, VolumeBase> volumes = null;
        SQLiteDatabase mDb = null;

        try {
            volumes = new HashMap<String, VolumeBase>();

            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.rawQuery("select m.title, m.cover, m.author, "
                    + "m.publisher, m.topic, m.level, v.format, "
                    + "v.book_revision, v.isbn, v.is_read_only, "
                    + "v.lastmodified, v.minbooktab, v.plusbook, "
                    + "v.uniquebtbid, v.version, v.starred, v.last_unit, v.last_page "
                    + "from metainfdata m INNER JOIN "
                    + "volume v on m.volume_id = v.volume_id", null);
            VolumeBase volume = null;
            while (cursor.moveToNext()) {
                String isbn = cursor.getString(cursor.getColumnIndexOrThrow("isbn"));
                String fmt = cursor.getString(cursor.getColumnIndexOrThrow("format"));
                if( fmt.equals("booktab")) {
                    volume = new Volume(mContext, isbn);
                    String plusbook = cursor.getString(cursor.getColumnIndexOrThrow("plusbook"));
                    ((Volume)volume).setPlusbook(plusbook);
                    String boolStr = cursor.getString(cursor.getColumnIndexOrThrow("uniquebtbid"));
                    if (boolStr != null) {
                        ((Volume)volume).setUniqueBtbid(boolStr.equalsIgnoreCase("true"));
                    }
                    long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("lastmodified"));
                    ((Volume)volume).setLastModified(lastModified);
                }
                else if( fmt.equals("kitaboo")) {
                    volume = new KitabooVolume(mContext, isbn);
                    double book_rev = cursor.getDouble(cursor.getColumnIndexOrThrow("book_revision"));
                    ((KitabooVolume) volume).setBookRevision(book_rev);
                }                
                volume.setFormat(fmt);
                volume.setVolumeTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                volume.setCover(cursor.getString(cursor.getColumnIndexOrThrow("cover")));
                volume.setPublisher(cursor.getString(cursor.getColumnIndexOrThrow("publisher")));
                String author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                if (author == null) {
                    author = "";
                }
                volume.setAuthor(author);
                volume.setLevel(cursor.getString(cursor.getColumnIndexOrThrow("level")));
                volume.setTopic(cursor.getString(cursor.getColumnIndexOrThrow("topic")));
                volume.setIsReadOnly(cursor.getInt(cursor.getColumnIndexOrThrow("is_read_only")) != 0);
                volume.setMinBooktab(cursor.getInt(cursor.getColumnIndexOrThrow("minbooktab")));
                volume.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
                String starred = cursor.getString(cursor.getColumnIndexOrThrow("starred"));
                // starred is stored as text, and only the exact value "1" counts as starred; null
                // and any other value give false.
                volume.setStarred((starred == null) ? false : "1".equals(starred));
                volume.setLastunitopened(cursor.getString(cursor.getColumnIndexOrThrow("last_unit")));
                volume.setLastpageopened(cursor.getInt(cursor.getColumnIndexOrThrow("last_page")));

                volumes.put(isbn, volume);
            }

            cursor.close();
        } catch (android.database.sqlite.SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException ios) {
            Log.e(TAG, ios.getMessage(), ios);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return volumes;
    }


    /**
     * Writes format, version and book revision, then reads the volume back through getVolume,
     * which opens and closes the database on its own while this method still holds it open.
     * Returns null when the update throws or when the joined row is missing.
     */
    public VolumeBase updateVolumeFormatVersionRevision(String isbn, String format, String version, double bookRevision) {
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("format", format);
        upd.put("version", version);
        upd.put("book_revision", bookRevision);
        
        SQLiteDatabase mDb = null;
        VolumeBase ret = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb.update("volume", upd, "isbn = ?", args);     
            ret = getVolume(isbn);
        } catch (SQLiteException en) {
            Log.e(TAG, "Fallito aggiornamento formato:", en);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    /**
     * Writes the parsed metadata and marks the row processed. Returns true only when exactly one
     * row matched the ISBN; an SQLite error, no row or several rows all give false. Format and
     * version are not written here.
     */
    public synchronized boolean updateVolume(Volume volume) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            volume.getIsbn()
        };
        ContentValues upd = new ContentValues();
        upd.put("volumetitle", volume.getTitle());
        upd.put("cover", volume.getCover());
        upd.put("processed", 1);
        upd.put("lastmodified", volume.getLastModified());
        upd.put("publisher", volume.getPublisher());
        upd.put("author", volume.getAuthor());
        upd.put("minbooktab", volume.getMinBooktab());
        upd.put("plusbook", volume.getPlusbook());

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException en) {
            result = false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * Returns "" both when no row matches and when the column is null.
     */
    public String getVirtualClassId(String isbn) {
        String vcId = "";

        SQLiteDatabase mDb = null;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "virtualclass_uuid",
            }, "isbn = ? ", new String[] {
                isbn
            }, null, null, null);
            if (cursor.moveToFirst()) {
                vcId = cursor.getString(cursor.getColumnIndexOrThrow("virtualclass_uuid"));
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return (vcId == null) ? "" : vcId;
    }

    /**
     * Stores the class id and always resets virtualclass_active to the text "false". The result is
     * false when the number of updated rows is not exactly one.
     */
    public boolean setVirtualClassId(String isbn, String vcId) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("virtualclass_uuid", vcId);
        upd.put("virtualclass_active", "false");

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            return true;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * Writes both the active flag, stored as given, and the class id; returns false on an SQLite
     * error or when the update does not touch exactly one row.
     */
    public boolean changeVirtualClassActive(String isbn, String vcId, String active) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("virtualclass_active", active);
        upd.put("virtualclass_uuid", vcId);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;
        return result;
    }

    /**
     * Same update as changeVirtualClassActive with active fixed to "false".
     */
    public boolean setVirtualClassDisabled(String isbn, String vcId) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("virtualclass_active", "false");
        upd.put("virtualclass_uuid", vcId);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;
        return result;
    }

    /**
     * Only the exact text "true" counts as active; a missing row or a null column gives false.
     */
    public boolean isVirtualClassActive(String isbn) {
        SQLiteDatabase mDb = null;
        String active = null;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "virtualclass_active",
            }, "isbn = ? ", new String[] {
                isbn
            }, null, null, null);
            if (cursor.moveToFirst()) {
                active = cursor.getString(cursor.getColumnIndexOrThrow("virtualclass_active"));
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        active = (active == null) ? "" : active;
        return active.equals("true");
    }

    /**
     * Matches on ISBN and class id together, so a different stored class id gives false even when
     * the stored flag is "true".
     */
    public boolean isVirtualClassActive(String isbn, String vcId) {
        SQLiteDatabase mDb = null;
        String active = null;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "virtualclass_active",
            }, "isbn = ? AND virtualclass_uuid = ?", new String[] {
                    isbn, vcId
            }, null, null, null);
            if (cursor.moveToFirst()) {
                active = cursor.getString(cursor.getColumnIndexOrThrow("virtualclass_active"));
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        active = (active == null) ? "" : active;
        return active.equals("true");
    }

    /**
     * Returns "" when no row matches, the column is null or the query fails, so callers get a
     * non-null value.
     */
    public String getPlusbook(String isbn) {
        String plusbook = "";

        SQLiteDatabase mDb = null;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "plusbook",
            }, "isbn = ? ", new String[] {
                isbn
            }, null, null, null);
            if (cursor.moveToFirst()) {
                plusbook = cursor.getString(cursor.getColumnIndexOrThrow("plusbook"));
            }

            cursor.close();
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return (plusbook == null) ? "" : plusbook;
    }

    /**
     * A volume is a plusbook only when its plusbook value is non-empty and differs from its own
     * ISBN, e.g. isbn "A" with plusbook "B" gives true, while plusbook "A" or "" gives false.
     */
    public boolean isPlusBook(String isbn) {
        String plus = getPlusbook(isbn);
        if (plus == null || "".equals(plus) || isbn.equals(plus))
            return false;
        else
            return true;
    }

    /**
     * Returns true only when exactly one row was updated.
     */
    public synchronized boolean updateVolumeVersion(String isbn, String version) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("version", version);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException en) {
            Log.e(TAG, "Fallito aggiornamento volume plus: " + en.getMessage());
            result = false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * Also points volume_id at the plusbook when one is set, otherwise back at the ISBN, e.g. isbn
     * "A" with plusbook "B" gets volume_id "B" and with "" gets "A". This decides which
     * metainfdata row the joins in getVolume and getVolumes use.
     */
    public synchronized boolean updateVolumePlusbook(String isbn, String plusbook) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("plusbook", plusbook);
        upd.put("volume_id", (plusbook != null && !"".equals(plusbook)) ? plusbook : isbn);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException en) {
            Log.e(TAG, "Fallito aggiornamento volume plus: " + en.getMessage());
            result = false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * The flag is stored as the text "true" or "false", which is how getVolume reads it back.
     */
    public boolean updateVolumeUniqueBtbid(String isbn, boolean unique) {
        Log.d(TAG, "aggiorno uniqueBtbid " + isbn + " = " + unique);
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("uniquebtbid", (unique) ? "true" : "false");

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * Inserts a placeholder row before the volume is parsed, with processed set to 0 and empty
     * publisher and class id. The new row goes to the end of the all and downloaded orders: with
     * current maxima 4 and 9 it gets 5 and 10. On an empty table MAX returns NULL, which getInt
     * reads as 0, so the first row gets 1. No check for an existing ISBN is made;
     * SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing.
     */
    public synchronized void addQuickVolume(String isbn, String plusbook, String version, String fmt,
            double bookRevision) {
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            int maxAllOrd = 0;
            int maxDownloadedOrd = 0;
            Cursor c2 = mDb.rawQuery(
                    "select MAX (all_ord), MAX (downloaded_ord) FROM volume", null);
            if (c2.moveToFirst()) {
                maxAllOrd = c2.getInt(0);
                maxDownloadedOrd = c2.getInt(1);
            }
            c2.close();

            ContentValues newValues = new ContentValues();
            newValues.put("isbn", isbn);
            newValues.put("format", fmt);
            newValues.put("is_read_only", 0);
            newValues.put("book_revision", bookRevision);
            newValues.put("processed", 0);
            newValues.put("position", 0);
            newValues.put("version", version);
            newValues.put("virtualclass_uuid", "");
            newValues.put("publisher", "");
            newValues.put("all_ord", maxAllOrd + 1);
            newValues.put("downloaded_ord", maxDownloadedOrd + 1);
            newValues.put("star_ord", 0);
            newValues.put("error_hidden", 0);
            plusbook = (plusbook == null) ? "" : plusbook;
            // As in updateVolumePlusbook, volume_id is the plusbook when one is set and the ISBN
            // otherwise.
            newValues.put("volume_id", (!plusbook.equals("")) ? plusbook : isbn);
            newValues.put("plusbook", plusbook);

            mDb.insert("volume", null, newValues);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Copies every volumecopy row back into volume with error_hidden reset to 0; the volume table
     * is not emptied first and volumecopy is not cleared. The two column lists must stay aligned
     * position by position, since the select maps columns by position.
     */
    public synchronized void restoreCopies() {
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb.execSQL("insert into volume ( "
                    + "volume_id, isbn, format, is_read_only, book_revision, volumetitle, publisher, "
                    + "author, booktitle, minbooktab, cover, position, processed, plusbook, "
                    + "uniquebtbid, lastmodified, starred, last_page, last_unit, all_ord, "
                    + "downloaded_ord, star_ord, error_hidden, version ) "
                    + "select "
                    + "volume_id, isbn, format, is_read_only, book_revision, volumetitle, publisher,"
                    + " author, booktitle, minbooktab, cover, position, processed, plusbook, "
                    + "uniquebtbid, lastmodified, starred, last_page, last_unit, all_ord, "
                    + "downloaded_ord, star_ord,  0 , version from volumecopy");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Appends every volume row to volumecopy; error_hidden is not copied. Errors of any kind are
     * logged and swallowed.
     */
    public synchronized void saveCopies() {
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb
                    .execSQL("insert into volumecopy ( "
                            + "volume_id, isbn, format, is_read_only, book_revision, volumetitle, publisher, "
                            + "author, booktitle, minbooktab, cover, position, processed, plusbook, "
                            + "uniquebtbid, lastmodified, starred, last_page, last_unit, all_ord, "
                            + "downloaded_ord, star_ord, version ) "
                            + "select "
                            + "volume_id, isbn, format, is_read_only, book_revision, volumetitle, publisher, "
                            + "author, booktitle, minbooktab, cover, position, processed, plusbook, "
                            + "uniquebtbid, lastmodified, starred, last_page, last_unit, all_ord, "
                            + "downloaded_ord, star_ord, version from volume");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Add a volume to the database
     * 
     * @param volume The volume to add
     */
    public synchronized void addVolume(Volume volume) {
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            ContentValues newValues = new ContentValues();
            
            String plbook = volume.getPlusbook();
            String isbn = volume.getIsbn();

            // When plusbook is null or "", volume_id falls back to the isbn, as in addQuickVolume,
            // and the plusbook column is stored as "".
            String pbook = (plbook == null || plbook.equals("")) ? isbn : plbook;
            plbook = (plbook == null) ? "" : plbook;

            newValues.put("isbn", volume.getIsbn());
            newValues.put("format", volume.getFormat());
            newValues.put("is_read_only", volume.isReadOnly());
            newValues.put("volume_id", pbook);
            newValues.put("plusbook", plbook);
            newValues.put("volumetitle", volume.getVolumeTitle());
            newValues.put("cover", volume.getCover());
            newValues.put("minbooktab", volume.getMinBooktab());
            newValues.put("processed", 1);
            newValues.put("publisher", volume.getPublisher());
            newValues.put("author", volume.getAuthor());
            newValues.put("position", 0);
            newValues.put("lastmodified", volume.getLastModified());

            mDb.insert("volume", null, newValues);

        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Delete all Volumes on the device
     */
    public synchronized boolean deleteAll() {
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb.delete("volume", null, null);
            return false;
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Empties only volumecopy, the table filled by saveCopies and read by restoreCopies.
     */
    public synchronized boolean deleteAllCopies() {
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb.delete("volumecopy", null, null);
            return false;
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Delete a volume from the device
     * 
     * @param isbn The ISBN of the volume to remove
     */
    public boolean delete(String isbn) {
        String[] args = new String[] {
            isbn
        };
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb.delete("volume", "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        UnitResourceManager urMgr = new UnitResourceManager(mContext);
        urMgr.deleteVolume(isbn);

        return false;
    }

    /**
     * Returns the number of Volumes installed on the device
     * 
     * @return The number of Volumes
     */
    public synchronized int getVolumesCount() {
        SQLiteDatabase mDb = null;
        int count = 0;

        try {
            mDb = mDatabaseManager.openDatabase();
            Log.d(TAG, "VolumesManager getVolumesCount db: " + mDb);
            Cursor cursor = mDb.query("volume", new String[] {
                "isbn",
            }, null, null, null, null, null);
            while (cursor.moveToNext()) {
                count++;
            }

            cursor.close();
        } catch (IllegalStateException ios) {
            Log.e(TAG, ios.getMessage(), ios);
        } catch (android.database.sqlite.SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        Log.d(TAG, "VolumesManager getVolumesCount volumes: " + count);
        return count;
    }

    /**
     * Only the exact text "1" counts as starred; a missing row or a query error gives false.
     */
    public boolean isStarred(String isbn) {
        SQLiteDatabase mDb = null;
        boolean starred = false;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "starred",
            }, "isbn = ? ", new String[] {
                isbn
            }, null, null, null);
            if (cursor.moveToFirst()) {
                String s = cursor.getString(cursor.getColumnIndexOrThrow("starred"));
                if (s != null && "1".equals(s))
                    starred = true;
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return starred;
    }

    /**
     * Starring with "1" puts the volume at the end of the starred order: with the current largest
     * star_ord at 7 it gets 8. Any other value resets star_ord to "0". The largest value is read
     * before the update, so starring an already starred volume also moves it to the end.
     */
    public boolean setStarred(String isbn, String isstarred) {
        Log.d("", "isbn: " + isbn + " isstarred: " + isstarred);
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("starred", isstarred);

        boolean result = true;
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();

            int max = 0;
            if (isstarred.equals("1")) { // only if I want to make it star
                // position
                Cursor c2 = mDb.rawQuery("select MAX (star_ord) FROM volume", null);
                if (c2.moveToFirst()) {
                    max = c2.getInt(0) + 1;
                }
                c2.close();
            }

            String soOrd = Integer.toString(max);
            upd.put("star_ord", soOrd);

            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            // The early return skips the row-count check below.
            return true;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * A volume counts as opened when last_unit is non-empty, as written by updateLastPage.
     */
    public boolean isOpened(String isbn) {
        SQLiteDatabase mDb = null;
        boolean opened = false;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "last_unit",
            }, "isbn = ? ", new String[] {
                isbn
            }, null, null, null);
            if (cursor.moveToFirst()) {
                String s = cursor.getString(cursor.getColumnIndexOrThrow("last_unit"));
                if (s != null && !"".equals(s))
                    opened = true;
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return opened;
    }

    /**
     * Checks the volume table alone, so it finds rows that getVolume cannot load because they have
     * no matching metainfdata row.
     */
    public boolean isVolumeOnDb(String isbn) {
        SQLiteDatabase mDb = null;
        boolean inDb = false;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "isbn",
            }, "isbn = ? ", new String[] {
                isbn
            }, null, null, null);
            inDb = cursor.moveToFirst();

            cursor.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return inDb;
    }

    /**
     * Gets the path to the volume files on the device
     * 
     * @param isbn The isbn of the volume
     * @param context The application context
     * @return The path
     */
    public String getVolumeBasePathFromIsbn(String isbn, Context context) {
        BooktabApplication app = (BooktabApplication) context.getApplicationContext();

        return app.getLocalAssetPath().getAbsolutePath() + File.separator + isbn;
    }

    /**
     * Load Volumes installed on the device
     * 
     * @param downloadedOnly If the returned volumes only be those already
     *            downloaded
     * @param starredOnly If only starred Volumes should be loaded
     * @param levelTopic If not null, only volumes whose "level##topic" is in
     *            this list are returned
     * @param sort Integer representing the list sort: 1 author A-Z, 2 author
     *            Z-A, 0 title Z-A, 4 published date (newest first), any other
     *            value title A-Z
     * @param start Replacement for the offset parameter of a limit clause
     *            (refers to the Volume that starts the list.)
     * @param end Replacement for the limit parameter of a limit clause (refers
     *            to the Volume that ends the list.)
     * @return The loaded volumes
     */
    public ArrayList<VolumeBase> getVolumes(boolean downloadedOnly, boolean starredOnly,
            ArrayList<String> levelTopic, int sort, int start, int end) {
        // Only rows with error_hidden = 0 are ever listed, and only those that have a metainfdata
        // row joined on volume_id.
        ArrayList<VolumeBase> volumes = new ArrayList<VolumeBase>();
        SQLiteDatabase mDb = null;

        try {
            mDb = mDatabaseManager.openDatabase();

            String q = "SELECT b.* , a.isbn, a.format, a.is_read_only, "
                    + "a.book_revision, a.plusbook, a.starred, a.last_unit, "
                    + "a.version, a.last_page, a.minbooktab FROM volume a INNER JOIN metainfdata b ON a.volume_id=b.volume_id ";

            String where = " WHERE a.error_hidden = ? ";

            q += where;
            String arg[] = new String[] {
                "0"
            };

            // See if we want to only display those Volumes that the user has
            // starred.
            if (starredOnly) {
                q += " AND a.starred = ? ";
                // Adding the starred filter replaces the arguments so both placeholders are bound
                // in order: error_hidden to "0" and starred to "1".
                arg = new String[] {
                        "0", "1"
                };
            }

            // Set the list sort
            if (sort == 1)
                q += " order by b.author collate nocase asc";
            else if (sort == 2)
                q += " order by b.author collate nocase desc";
            else if (sort == 0)
                q += " order by b.normalized_title collate nocase desc";
            else if (sort == 4)
                q += " order by b.published_date desc";
            else
                q += " order by b.normalized_title collate nocase asc";

            // SQL 'limit' and 'offset' are used only without in-memory
            // filters; with filters, only the first page is returned.
            if (end > 0) {
                // end is a row count, not an index: end 20 and start 40 with no in-memory filters
                // add "limit 20 offset 40", i.e. rows 41 to 60. With a filter, start 0 returns the
                // whole filtered list and any start above 0 returns an empty list. end 0 or below
                // disables paging altogether.
                if (!downloadedOnly && levelTopic == null) {
                    q += " limit " + end + " offset " + start;
                } else if (start > 0) {
                    return volumes;
                }
            }
            Cursor cursor = mDb.rawQuery(q, arg);

            while (cursor.moveToNext()) {
                String filter = null;
                // The filter key joins level and topic with "##", e.g. "A" and "B" give "A##B"; a
                // null level becomes the text "null" in the key, so such a row matches only the
                // entry "null##B".
                if (levelTopic != null) {
                    filter = cursor.getString(cursor.getColumnIndexOrThrow("level")) + "##"
                            + cursor.getString(cursor.getColumnIndexOrThrow("topic"));
                    if (levelTopic.indexOf(filter) < 0) {
                        continue;
                    }
                }

                String isbn = cursor.getString(cursor.getColumnIndexOrThrow("isbn"));
                String format = cursor.getString(cursor.getColumnIndexOrThrow("format"));

                VolumeBase toAdd = null;
                // Only "kitaboo" and "booktab" are handled; any other format leaves toAdd null and
                // the next call throws NullPointerException, which the catches below do not
                // handle.
                if( format.equals("kitaboo")) {
                    toAdd = new KitabooVolume(mContext, isbn);
                    double book_rev = cursor.getDouble(cursor.getColumnIndexOrThrow("book_revision"));
                    ((KitabooVolume) toAdd).setBookRevision(book_rev);
                } else if( format.equals("booktab")) {
                    toAdd = new Volume(mContext, isbn);
                    String plusbook = cursor.getString(cursor.getColumnIndexOrThrow("plusbook"));
                    ((Volume) toAdd).setPlusbook(plusbook);
                }
                
                toAdd.setIsbn(isbn);
                toAdd.setFormat(format);
                toAdd.setPublisher(cursor.getString(cursor.getColumnIndexOrThrow("publisher")));
                toAdd.setCover(cursor.getString(cursor.getColumnIndexOrThrow("cover")));
                toAdd.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
                toAdd.setVolumeTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));

                toAdd.setIsReadOnly(cursor.getInt(cursor.getColumnIndexOrThrow("is_read_only")) != 0);
                toAdd.setMinBooktab(cursor.getInt(cursor.getColumnIndexOrThrow("minbooktab")));
                toAdd.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
                String lu = cursor.getString(cursor.getColumnIndexOrThrow("last_unit"));

                toAdd.setLastunitopened(lu);
                // A volume counts as opened when last_unit is non-empty, the same rule isOpened
                // uses.
                toAdd.setOpened((lu == null || "".equals(lu)) ? false : true);
                toAdd.setLastpageopened(cursor.getInt(cursor.getColumnIndexOrThrow("last_page")));

                String starred = cursor.getString(cursor.getColumnIndexOrThrow("starred"));
                toAdd.setStarred((starred == null) ? false : "1".equals(starred));

                DownloadedCacher cacher = DownloadedCacher.getInstance();
                // The cache avoids calling isReady, which may look at files, on every listing; any
                // cached value other than -1 and 1 means not downloaded. removeVolume and
                // deleteVolume drop the entry so the next listing checks the volume again.
                int nTmpDownloaded = cacher.isDownloaded(isbn);

                boolean nDownloaded;

                // -1: not cached yet, 1: downloaded
                if (nTmpDownloaded != -1) {
                    if (nTmpDownloaded == 1)
                        nDownloaded = true;
                    else
                        nDownloaded = false;
                } else {
                    nDownloaded = toAdd.isReady();

                    cacher.putIsbn(isbn, nDownloaded);
                }

                toAdd.setDownloaded(nDownloaded);

                // downloadedOnly is applied here in memory, which is why SQL paging is turned off
                // when it is set.
                if (downloadedOnly) {
                    if (nDownloaded) {
                        volumes.add(toAdd);
                    }
                } else
                    volumes.add(toAdd);

            }

            cursor.close();
        } catch (IllegalStateException ios) {
            Log.e(TAG, ios.getMessage(), ios);
        } catch (android.database.sqlite.SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        return volumes;
    }

    /**
     * Unlike getPlusbook this returns null when there is no row, the column is null or the query
     * fails.
     */
    public String getLastUnitOpened(String isbn) {
        String unit = null;

        SQLiteDatabase mDb = null;

        try {
            mDb = mDatabaseManager.openDatabase();
            Cursor cursor = mDb.query("volume", new String[] {
                "last_unit",
            }, "isbn = ? ", new String[] {
                isbn
            }, null, null, null);
            if (cursor.moveToFirst()) {
                unit = cursor.getString(cursor.getColumnIndexOrThrow("last_unit"));
            }

            cursor.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return unit;
    }

    /**
     * Stores the unit and page together; a non-empty unit makes isOpened and the opened flag in
     * getVolumes true. The result is false when the update does not touch exactly one row.
     */
    public boolean updateLastPage(String isbn, String unitId, int page) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("last_unit", unitId);
        upd.put("last_page", page);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            return true;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * type selects the ordering column: 1 downloaded_ord, 2 star_ord, any other value all_ord,
     * e.g. type 0 sets all_ord to order.
     */
    public boolean setOrder(String isbn, int type, int order) {
        boolean result = true;
        int affRows = 0;
        String[] args = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put((type == 1) ? "downloaded_ord" : ((type == 2) ? "star_ord" : "all_ord"), order);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            affRows = mDb.update("volume", upd, "isbn = ?", args);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            return true;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
        if (affRows != 1)
            result = false;

        return result;
    }

    /**
     * A publisher id of -1 applies the state to every volume row.
     */
    public void setErrorHiddenVolumes(int state) {
        setErrorHiddenVolumes(state, -1);
    }

    /**
     * Opens the database for the overload that takes an open one, then closes it; SQLite errors
     * are logged only.
     */
    public void setErrorHiddenVolumes(int state, int publisherId) {
        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            setErrorHiddenVolumes(mDb, state, publisherId);
        } catch (SQLiteException en) {
            Log.e(TAG, en.getMessage(), en);
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uses the caller's open database and neither opens nor closes it, so the caller owns its
     * lifetime. The state is written into the SQL text as a quoted literal while the publisher id
     * is bound: state 1 with publisher 5 sets error_hidden to '1' on rows whose isbn appears as a
     * volume_id of a metainfdata row with publisher_id 5.
     */
    public void setErrorHiddenVolumes(SQLiteDatabase mDb, int state, int publisherId) {
        // a negative publisherId updates all volumes
        if (publisherId < 0) {
            ContentValues upd = new ContentValues();
            upd.put("error_hidden", state);

            mDb.update("volume", upd, null, null);
        } else {
            mDb
                    .execSQL(
                            "update volume set error_hidden ='"
                                    + state
                                    + "'  WHERE isbn in ( select volume_id from metainfdata where publisher_id = ? ) ",
                            new String[] {
                                Integer.toString(publisherId)
                            });
        }
    }

    /**
     * Returns true unless the update throws; the number of rows touched is not checked, so an
     * unknown ISBN also returns true.
     */
    public boolean updateVolumeBookRevision(String isbn, double nBookRevision) {
        boolean volumeBookRevisionUpdated = true;

        String[] whereArgs = new String[] {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("book_revision", nBookRevision);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb.update("volume", upd, "isbn = ?", whereArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Fallito aggiornamento book_revision: ", e);
            volumeBookRevisionUpdated = false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        Log.d(" updateVolumeBookRevision DONE. Flag: " + volumeBookRevisionUpdated);

        return volumeBookRevisionUpdated;
    }

    /**
     * The boolean is stored by SQLite as 1 or 0, which the readers treat as false only for 0. As
     * with updateVolumeBookRevision, true means only that no SQLite error occurred.
     */
    public boolean updateIsReadOnlyValue(String isbn, boolean isReadOnly) {
        boolean isReadOnlyUpdated = true;

        String[] whereArgs = {
            isbn
        };
        ContentValues upd = new ContentValues();
        upd.put("is_read_only", isReadOnly);

        SQLiteDatabase mDb = null;
        try {
            mDb = mDatabaseManager.openDatabase();
            mDb.update("volume", upd, "isbn = ?", whereArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Fallito aggiornamento del campo \"is_read_only\":", e);
            isReadOnlyUpdated = false;
        } finally {
            if (mDb != null) {
                try {
                    mDatabaseManager.closeDatabase();
                } catch (Exception e) {
                }
            }
        }

        return isReadOnlyUpdated;
    }
  
}
