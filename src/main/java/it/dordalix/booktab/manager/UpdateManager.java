/*
 * Checks a downloaded volume against its manifests and flags whatever the server has changed since
 * it was stored locally. parseVolume loads the volume and parses the main manifest, plus the plus
 * manifest when asked, and hands both to UnitResourceManager for the first insert. When that
 * insert reports nothing new, checkForVolumeUpdate compares manifest last-modified times with
 * local files and stored records. Stale items are marked through marker files, unit flags,
 * resource state 125, thumb deletion or a cover download request. setCoverDownloader must be
 * called before checkForVolumeUpdate, or outdated covers are skipped.
 */
package it.dordalix.booktab.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Resource.Download;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.Volume.UnitV;
import it.dordalix.booktab.element.dictionary.Dictionary;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.manifest.BTManifest;
import it.dordalix.booktab.manifest.BTResource;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VersionUtil;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UpdateManager {

    private Context mContext;
    /**
     * Optional callback for re-downloading covers; stays null until setCoverDownloader is called.
     */
    private BookGridInterface mCoverDownloader;
    private VolumeManager mBookManager;

    public UpdateManager(Context context, VolumeManager bookManager){
        mContext = context;
        mBookManager = bookManager;
    }

    public void setCoverDownloader(BookGridInterface coverDownloader){
        mCoverDownloader = coverDownloader;
    }

    /**
     * Gives up quietly when volume.xml cannot be loaded or the main manifest cannot be parsed.
     * Only volumes of version 3.0 or later can reach the update check or the migration step.
     */
    public void parseVolume(String isbn, boolean plus, String plusIsbn) {
        Volume volume = mBookManager.loadVolume(isbn);
        if(volume==null){
            Log.e("BOOKTAB", "Volume.xml di "+isbn+" è rotto");
            return;
        }

        BTManifest manifest = null;
        BTManifest plus_manifest = null;

        // Downloads listed by the volume are passed to both manifest parses.
        ArrayList<String> to_download = volume.getResourceDownloads(null);

        try {
            // Any Exception ends the call at once. An OutOfMemoryError leaves manifest null, so
            // the null check below also ends the call.
            manifest = ManifestManager.parse(mBookManager.getFile(isbn, "manifest.log.booktabfile"), to_download);
        } catch(Exception e) {
            Log.e("Exception parsing manifest " + isbn);
            return;
        } catch(OutOfMemoryError ex) {
            manifest = null;
            Log.e("OutOfMemoryError parsing manifest " + isbn);
        }

        if(manifest == null) return;

        if(plus) {
            // Unlike the main manifest, this parse has no try block, so its exceptions reach the
            // caller.
            plus_manifest = ManifestManager.parse(mBookManager.getFile(isbn, "plus_manifest.log.booktabfile"), to_download);
        }

        UnitResourceManager unitResourceManager = new UnitResourceManager(mContext);

        if(VersionUtil.isPrevious(volume.getVersion(), "3.0")){
            unitResourceManager.firstInsertV2(mBookManager, volume, manifest, plus_manifest);
        }else {
            // A false result from firstInsert leads to the update check. A true result leads only
            // to the one-time migration below.
            if (!unitResourceManager.firstInsert(mBookManager, volume, manifest, plus_manifest)) {
                if (checkForVolumeUpdate(isbn, plusIsbn, plus, manifest, plus_manifest)) return;
            } else {
                SharedPreferences migrationSP = mContext.getSharedPreferences("migrazione", Context.MODE_PRIVATE);
                // The migration flag for this isbn is removed before the units are processed, with
                // a synchronous commit. A second call therefore does not repeat the migration.
                if (migrationSP.getBoolean(isbn, false)) {
                    migrationSP.edit().remove(isbn).commit();

                    SparseArray<UnitV> units = volume.getUnits();
                    UnitManager unitUnitManager = new UnitManager(mContext);
                    for (int i = 0; i < units.size(); i++) {
                        UnitV unit = units.valueAt(i);
                        if (FileUtil.checkIfConfigFileExists(mContext, isbn, unit.getId())) {
                            // Migrated units start at state 100, or 125 when the unit is already
                            // flagged for update. 125 is the same value the update check writes
                            // for stale resources.
                            int oldstate = 100;
                            if (unitUnitManager.isNeedUpdate(isbn, unit.getId())) {
                                oldstate += 25;
                            }
                            unitResourceManager.updateUnitResourcesState(
                                    isbn, unit.getId(), unit.getBtbid(), oldstate);

                            UnitMigratorV2.setMigratingUnit(mContext, isbn, unit.getId());
                        }
                    }
                }
            }
        }
    }


    /**
     * The volume is parsed again from disk, not taken from the caller. Returns true only when the
     * volume or its unit list is missing. Otherwise every unit, the cover and the dictionaries are
     * checked, and the result is false.
     */
    public boolean checkForVolumeUpdate(String isbn, String plusIsbn, boolean isPlus, BTManifest manifest, BTManifest plus_manifest) {

        Volume volume = new VolumeParser(mContext, isbn).getVolume();
        if(volume==null) return true;
        // The table of contents is only flagged here, through an empty marker file named after it;
        // it is not downloaded.
        if(VersionUtil.isEqualOrNext(volume.getVersion(), "3.0") && volume.getToc()!=null){
            BTResource resourceToc = manifest.getResource(volume.getToc(), false);
            File tocMf = mBookManager.getFile(isbn, volume.getToc());
            if(resourceToc.getLast_modified()>FileUtil.getLastModified(tocMf)){
                File needUpdateToc = mBookManager.getFile(isbn, ".needupdate_"+volume.getToc());
                try {
                    needUpdateToc.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        UnitResourceManager resourceManager = new UnitResourceManager(mContext);
        UnitManager unitManager = new UnitManager(mContext);

        SparseArray<UnitV> units = volume.getUnits();
        if(units==null) return true;

        for(int i=0; i<units.size(); i++){
            UnitV unit = units.valueAt(i);

            // Only a version string of exactly "2.0" takes this per-unit timestamp-file path.
            // Every other version is checked resource by resource.
            if(volume.getVersion().equals("2.0")){
                File unitDir = mBookManager.getBookPath(isbn, unit.getId());
                // Units that were never downloaded are skipped whole, including their thumb check.
                if(!unitDir.exists()){
                    Log.d("BOOKTAB", "unit non scaricata, proseguo");
                    continue;
                }
                // The local timestamp file is named isbn_href. Its modification time stands for
                // when the unit content was stored.
                File tsFile = new File(unitDir, isbn+"_"+unit.getHref());
                if(tsFile.exists()){
                    long tsFileLM = FileUtil.getLastModified(tsFile);
                    Log.d("BOOKTAB", "new_last_modified: "+tsFileLM+" unit: "+unit.getId()+" file: "+tsFile.getAbsolutePath());
                    BTResource manifestResource = manifest.getResource(unit.getHref());
                    if(manifestResource!=null && manifestResource.getLast_modified() > tsFileLM){
                        unitManager.markAsNeedUpdated(isbn, unit.getId());
                        // Once the unit is flagged, the plus and thumb checks are skipped for it.
                        continue;
                    }
                }else{
                    Log.d("BOOKTAB", "unit scaricata ma NON ho file ts, forzo da aggiornare");
                    unitManager.markAsNeedUpdated(isbn, unit.getId());
                }
                // Same test against the plus manifest, using plusIsbn_href as the timestamp file.
                // A missing plus timestamp sets the ordinary update flag, not the plus flag.
                if(plus_manifest!=null) {
                    tsFile = new File(unitDir, plusIsbn + "_" + unit.getHref());

                    if (!tsFile.exists()) {
                        unitManager.markAsNeedUpdated(isbn, unit.getId());
                    } else {
                        long tsFileLM = FileUtil.getLastModified(tsFile);
                        Log.d("BOOKTAB", "new_last_modified: "+tsFileLM+" unit: "+unit.getId()+" file: "+tsFile.getAbsolutePath());
                        BTResource manifestResource = plus_manifest.getResource(unit.getHref());
                        if(manifestResource!=null && manifestResource.getLast_modified() > tsFileLM){
                            unitManager.markAsNeedPlusUpdated(isbn, unit.getId());
                            continue;
                        }
                    }
                }
            }else {
                ArrayList<Resource> downloadsResources = unit.getResources();
                if (downloadsResources != null) {
                    for (Resource downloadResource : downloadsResources) {
                        ArrayList<Download> downloads = downloadResource.getDownloads();
                        for (Download download : downloads) {
                            BTResource mr = null;
                            // The plus manifest is looked up first, with the main manifest as
                            // fallback. Both use the key btbid/path, so btbid "u1" and path
                            // "a.zip" look up "u1/a.zip".
                            if (plus_manifest != null) {
                                String pid = unit.getBtbid() + "/" + download.path;

                                mr = plus_manifest.getResource(pid);
                            }
                            if(mr==null) {
                                mr = manifest.getResource(unit.getBtbid() + "/" + download.path);
                            }
                            // mr.getLast_modified()      timestamp dell'ultima modifica elemento da scaricare
                            if(mr!=null) {
                                // Last-modified time recorded for this download when it was
                                // stored, read from UnitResourceManager.
                                long resourceLastModified = resourceManager.getDownloadLastModified(isbn, unit.getId(), unit.getBtbid(), downloadResource.getType(), download.path);
                                Log.d("BOOKTAB", "Verifico risorsa " + downloadResource.getLabel() + " ["+download.path+"]:" +
                                        "\n\t" + resourceLastModified + "\n\t"+mr.getLast_modified());
                                if(mr.getLast_modified()>resourceLastModified) {
                                    // The total size is refreshed to the manifest size whenever
                                    // the resource is newer, even if it was never downloaded.
                                    resourceManager.updateTotalSize(isbn, unit.getId(), unit.getBtbid(), downloadResource.getType(), download.path, mr.getSize());
                                    int state = resourceManager.getResourceStateNew(isbn, unit.getId(), unit.getBtbid(), downloadResource.getType());
                                    // A state above 0 counts as downloaded. Such a resource is set
                                    // to 125 with its size reset to 0, so its progress starts
                                    // again. Resources that were not downloaded only get the new
                                    // total size.
                                    if(state>0){
                                        Log.d("BOOKTAB", "Marco da aggiornare risorsa "+downloadResource.getLabel()+" ["+download.path+"]");
                                        resourceManager.updateState(isbn, unit.getId(), unit.getBtbid(), downloadResource.getType(), download.path, 125);
                                        resourceManager.updateSize(isbn, unit.getId(), unit.getBtbid(), downloadResource.getType(), download.path, 0L);
                                    }else{
                                        Log.d("BOOKTAB", "Da aggiornare ma risorsa "+downloadResource.getLabel()+" NON scaricata. STATO: "+state);
                                    }
                                }
                            }else{
                                Log.e("BOOKTAB", "verificare perchè "+unit.getBtbid() + "/" + download.path+" NON C'è nel manifest!");
                            }
                        }

                    }
                }else{
                    Log.e("BOOKTAB", "verificare perchè resources di "+unit.getId()+"@"+isbn+" è nullo. (Verisone: "+volume.getVersion()+")");
                }
            }
            //THUMBS
            File thumbFile = mBookManager.getFile(isbn, unit.getThumb());

            if(thumbFile.exists()) {
                BTResource thumbMr = manifest.getResource(unit.getThumb());

                // A thumb without a manifest entry is left as it is. An outdated thumb is simply
                // deleted, presumably so it is fetched again when next needed.
                if (thumbMr != null && thumbMr.getLast_modified() > FileUtil.getLastModified(thumbFile)) {
                    Log.d("BOOKTAB", "E' STATO MODIFICATO IL FILE DI UNA THUMB, CANCELLO IL VECCHIO");
                    thumbFile.delete();
                }
            }
        }
        // The cover path depends on screen density, so only the cover variant for this device is
        // checked.
        String coverPath = volume.getCover(mContext.getResources().getDisplayMetrics().density);
        File coverMf = mBookManager.getFile(isbn, coverPath);
        if(coverMf.exists()) {
            BTResource coverMr = null;
            // As with downloads, the plus manifest takes priority over the main manifest.
            if(plus_manifest!=null)
                coverMr = plus_manifest.getResource(coverPath);
            if(coverMr==null) {
                coverMr = manifest.getResource(coverPath);
            }
            if(coverMr!=null) {
                if (coverMr.getLast_modified() > FileUtil.getLastModified(coverMf)) {
                    // When no cover downloader has been set, an outdated cover is left as it is
                    // and nothing is recorded.
                    if(mCoverDownloader!=null) {
                        mCoverDownloader.downloadCover(volume.getIsbn(), coverPath);
                    }
                }
            }else{
                Log.e("BOOKTAB", "Cover mancante sui manifest");
            }
        }


        ArrayList<Dictionary> dictionaries = volume.getDictionaries();
        if(dictionaries!=null) {
            for (Dictionary dictionary : dictionaries) {
                File dictDir = new File(mBookManager.getBookPath(isbn), dictionary.getId());
                if(dictDir.exists()){
                    // Dictionaries with no manifest entry are skipped.
                    BTResource resource = ManifestManager.getResourceByPath(dictionary.getSrc(), mBookManager, volume);
                    if(resource==null) continue;
                    // The modification time of .lastmodified inside the dictionary folder stands
                    // for when the dictionary was installed. If that file is missing, the
                    // dictionary is always flagged.
                    File lastModifiedFile = new File(dictDir, ".lastmodified");
                    try {
                        if(lastModifiedFile.exists()){
                            if(FileUtil.getLastModified(lastModifiedFile)<resource.getLast_modified()){
                                // The empty .needupdate file is the only signal written. An
                                // IOException is printed and the remaining dictionaries are still
                                // checked.
                                File needupdate = new File(dictDir, ".needupdate");
                                needupdate.createNewFile();
                            }
                        }else{
                            File needupdate = new File(dictDir, ".needupdate");
                            needupdate.createNewFile();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }

}
