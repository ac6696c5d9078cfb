/*
 * Downloads every file of one unit's resources in the Kitaboo format, unpacks zip files into the
 * unit's folder, and records progress and state through UnitResourceManager. The calls must come
 * in order: setListener builds the managers, download stores the unit, and start sums the required
 * space, checks free space and begins a chain. Each file's completion callback calls download(pos
 * + 1), so files run one after another and the chain stops at the first error. Whole-unit progress
 * runs from 0 to 100, with each file getting an equal share split into 70 for transfer and 30 for
 * unzip.
 */
package it.dordalix.booktab.downloader;

import android.content.Context;

import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.manager.DownloadedCacher;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KitabooDownload extends DownloadInterface {
    private UnitResourceManager urm;
    private UnitDownload mUnitDownload;
    /**
     * Flat list of the files across all the unit's resources, each tagged with its resource type;
     * the chain position is an index into this list.
     */
    private ArrayList<Resource.Download> mResourcesDownloads = new ArrayList<>();
    /**
     * Zip size plus unpacked size, summed over all resources and compared with free space before
     * any download starts.
     */
    private long mTotalSpaceRequired = 0;
    private VolumeManager mVolumeManager;
    private QueueListener mListener;
    private DownloadInterfaceListener mDownloadInterfaceListener;
    private Context mContext;
    /**
     * Builds the VolumeManager, API provider and UnitResourceManager from the listener's context;
     * start and download(int) need them, so this must run first.
     */
    @Override
    public void setListener(QueueListener qListener) {
        mListener = qListener;
        mContext = mListener.getContext();
        mVolumeManager = new VolumeManager(mContext);
        BooktabApiAAHCProvider bp = new BooktabApiAAHCProvider(mContext);
        mVolumeManager.setBooktabApiProvider(bp);
        urm = new UnitResourceManager(mListener.getContext());
    }

    @Override
    public void download(UnitDownload unitDownload) {
        mUnitDownload = unitDownload;
    }

    @Override
    public void start(DownloadInterfaceListener downloadInterfaceListener) {
        mDownloadInterfaceListener = downloadInterfaceListener;
        // Counts only the bytes to transfer, for logging; mTotalSpaceRequired also counts the
        // unpacked data.
        long dlBytes = 0;
        for (String res: mUnitDownload.resources) {
            long rs = urm.getResourceTotalSize(mUnitDownload.volume_id,mUnitDownload.unit_id, mUnitDownload.unit_btbid, res);
            long zs;
            // A decompressed size of 0 is replaced by twice the zip size; for example, a 10 MB zip
            // then needs 10 + 20 = 30 MB.
            if ((zs = urm.getResourceDecompressedSize(mUnitDownload.volume_id,mUnitDownload.unit_id, mUnitDownload.unit_btbid, res)) == 0)
                zs = rs*2;
            mTotalSpaceRequired += rs+zs;
            dlBytes += rs;
            Log.d("Resource " + res + ". Zip size: " + rs + ". Decompressed size: " + zs + ". Total space required: " + mTotalSpaceRequired);
            ArrayList<Resource.Download> downloads = urm.getResourceDownloads(mUnitDownload.volume_id,mUnitDownload.unit_id, mUnitDownload.unit_btbid, res);
            // Tagging each file with its resource name lets the later state updates name the right
            // resource.
            for (Resource.Download download: downloads) {
                download.resourceType = res ;
            }
            mResourcesDownloads.addAll(downloads);
        }

        Log.d("MAZ download di " + dlBytes + " bytes");

        for(Resource.Download download: mResourcesDownloads) {
            Log.d("MAZ download di " + download.path);
        }

        try {
            // Space is checked once on the volume's root book path for the whole unit, so nothing
            // is downloaded when it falls short.
            File bookPath = mVolumeManager.getBookPath(mUnitDownload.volume_id, "");
            ensureEnoughSpace(bookPath, mTotalSpaceRequired);
        } catch (Exception e) {
            mListener.onError(mUnitDownload.volume_id, mUnitDownload.unit_id, e);
            mDownloadInterfaceListener.onError();
            return;
        }

        // With no files, download(0) ends at once with onEnd and onComplete and never sends
        // onStart.
        download(0);
    }

    private void download(final int pos) {
        // This is the only success exit, reached from the last file's completion callback.
        if (pos >= mResourcesDownloads.size()) {
            //task completato
            mListener.onEnd(mUnitDownload.volume_id, mUnitDownload.unit_id);
            mDownloadInterfaceListener.onComplete();
            Log.d("MAZ finito download di " + mUnitDownload.volume_id + " " + mUnitDownload.unit_id);
            return;
        }

        /// REGOLE PROGRESSI
        // STEP 1:
        // Invocare listener onStart()
        // Risultato: Must start download unit ID
        if (pos == 0) {
            // onStart and an INIT progress of 0 are sent once, before the first file.
            mListener.onStart(mUnitDownload.volume_id, mUnitDownload.unit_id);
            mListener.onProgress(mUnitDownload.volume_id, mUnitDownload.unit_id, 0, "INIT");
        }

        final Resource.Download source = mResourcesDownloads.get(pos);

        // Each file is saved under the volume folder at its own relative path.
        File bookPath = mVolumeManager.getBookPath(mUnitDownload.volume_id, source.path);
        mVolumeManager.downloadFile(new FileResponse(bookPath) {

            // STEP 4.
            public void done(final File file) {
                // Il file scaricato non esiste oppure ha lunghezza nulla?
                if (!file.exists() || file.length() == 0) {
                    // A missing or empty file counts as a failure; the resource state is left
                    // unchanged and the chain stops.
                    mListener.onError(mUnitDownload.volume_id, mUnitDownload.unit_id,
                            new Exception("Ops, errore di download. Riprova tra poco, e se " +
                                    "il problema persiste contatta l'assistenza."));
                    mDownloadInterfaceListener.onError();
                    return;
                }
                // Only .zip files, matched case-insensitively, are unpacked; other files stay
                // where they were saved.
                if (source.path.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                    Log.d("BOOKTAB", "MAZ Unzippo " + source.path);
                    try {
                        // Zips unpack into a folder named by unit_btbid inside the volume, which
                        // is created if missing.
                        File unzipPath = mVolumeManager.getBookPath(mUnitDownload.volume_id, mUnitDownload.unit_btbid);

                        if (!unzipPath.exists())
                            unzipPath.mkdirs();

                        KitabooVolume.unzipBase(file, unzipPath, new FileUtil.UnzipProgressListener() {
                            int last_percentage = 0;
                            int base = -1;
                            int delta = 0;

                            // STEP 6:
                            // Invocare listener onProgress(UNZIP)
                            // Risultato: Must download unit % (UNZIP)
                            @Override
                            public void onProgress(int percentage) {
                                // The share and base are computed on the first callback, and the
                                // unzip phase starts after this file's 70% transfer share. For
                                // example, with 3 files delta = 100 / 3 = 33 in integer division,
                                // and for pos 1 base = 33 + 33 * 70 / 100 = 33 + 23 = 56.
                                if (base < 0) {
                                    delta = Math.round(100 / mResourcesDownloads.size());
                                    base = delta * pos;
                                    base += Math.round((delta * 70) / 100);
                                }
                                // Scales the unzip percent into 30% of the file's share using
                                // integer steps; for example, 50 becomes 15, then 15 * 33 / 100 =
                                // 4, giving 56 + 4 = 60.
                                percentage = Math.round(percentage * 30 / 100);
                                percentage = Math.round(percentage * delta / 100);
                                percentage += base;
                                // Only increases are reported, so repeated or rounded-down values
                                // send nothing.
                                if (percentage > last_percentage) {
                                    mListener.onProgress(mUnitDownload.volume_id, mUnitDownload.unit_id, percentage, "UNZIP");
                                    last_percentage = percentage;
                                }
                            }

                            @Override
                            public void onComplete() {
                                // - Aggiorna lo stato della risorsa nel db
                                boolean ret = urm.updateState(mUnitDownload.volume_id, mUnitDownload.unit_id, mUnitDownload.unit_btbid, source.resourceType, source.path, 100);
                                // Records true for this volume id in the shared DownloadedCacher
                                // instance.
                                DownloadedCacher.getInstance().putIsbn(mUnitDownload.volume_id, true);
                                // - Salva nel db dimensione del file scompattato
                                urm.updateResourceSize(mUnitDownload.volume_id, mUnitDownload.unit_id, mUnitDownload.unit_btbid, source.resourceType, 1);

                                /// Cancella il file zip scaricato ed ora scompattato
                                file.delete();

                                /// salva il last-modified
                                List<String> lastModList = getHeaders().get("Last-Modified");
                                // Uses the last Last-Modified value, parses it as an RFC 1123
                                // style date with Locale.US, and stores it in seconds; an
                                // unparsable value is only logged, and the chain continues.
                                if (lastModList != null) {
                                    String lastMod = lastModList.get(lastModList.size() - 1);
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                                    try {
                                        Date date = sdf.parse(lastMod);
                                        // Dividing milliseconds by 1000 gives whole seconds since
                                        // the epoch.
                                        urm.updateLastModified(mUnitDownload.volume_id, mUnitDownload.unit_id, mUnitDownload.unit_btbid, source.resourceType, source.path, (date.getTime() / 1000));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                Log.d("BOOKTAB", "MAZ Aggiorno stato " + source.path + " stato: " + ret);

                                // STEP 7:
                                // Progresso: risorsa completata
                                // Risultato: Must download unit
                                // SCARICO LA SUCCESSIVA
                                download(pos + 1);
                            }

                            @Override
                            public void onError(Exception exc) {
                                // An unzip failure deletes the zip and sets the resource state to
                                // 0, so the resource is not counted as done, and the chain stops.
                                file.delete();
                                urm.updateState(mUnitDownload.volume_id, mUnitDownload.unit_id, mUnitDownload.unit_btbid, source.resourceType, source.path, 0);
                                Log.e("MAZ Unable to unzip ", exc);
                                mListener.onError(mUnitDownload.volume_id, mUnitDownload.unit_id, exc);
                                mDownloadInterfaceListener.onError();
                            }
                        });
                    } catch (IOException e) {
                        // Applies the same cleanup and reporting when unzipBase throws IOException
                        // directly.
                        file.delete();
                        urm.updateState(mUnitDownload.volume_id, mUnitDownload.unit_id, mUnitDownload.unit_btbid, source.resourceType, source.path, 0);
                        Log.e("MAZ Unable to unzip ", e);
                        mListener.onError(mUnitDownload.volume_id, mUnitDownload.unit_id, e);
                        mDownloadInterfaceListener.onError();
                    }
                } else {
                    // - Aggiorna stato e percentuali nel db delle risorse

                    boolean ret = urm.updateState(mUnitDownload.volume_id, mUnitDownload.unit_id, mUnitDownload.unit_btbid, source.resourceType, source.path, 100);
                    // Non-zip files are marked complete at once and left in place, so the 30%
                    // unzip part of their share is never reported.
                    Log.d("BOOKTAB", "MAZ Aggiorno stato " + source.path + " stato: " + ret);

                    // STEP 7:
                    // Progresso: risorsa completata
                    // Risultato: Must download unit
                    // SCARICO LA SUCCESSIVA
                    download(pos + 1);
                }

            }
        }, new AAHC.ProgressListener() {

            // Each download(int) call creates a new listener, so last_percentage starts again at 0
            // for every file.
            long total;
            int last_percentage = 0;
            int base = 0;
            int delta = 0;

            // STEP 2:
            // Progreso: presa totale file
            @Override
            public void total(long total) {
                Log.d("MAZ totale file size: " + total);
                this.total = total;
                // Uses the same share as the unzip listener; for example, pos 2 of 3 gives base
                // 66, and transfer progress runs from 66 to 66 + 23 = 89.
                delta = Math.round(100 / mResourcesDownloads.size());
                base = delta * pos;
                Log.d("MAZ percent base: "+ base);
            }

            // STEP 3:
            // Invocare listener onProgress(DOWNLOAD)
            // Risultato: Must download unit % (DOWNLOAD)
            @Override
            public void progress(long progress) {
                // Takes this file's download percent, keeps 70% of it, then scales it into the
                // file's share. For example, half of file pos 1 of 3 gives 50, then 35, then 35 *
                // 33 / 100 = 11, plus base 33 gives 44.
                int percentage = Math.round(((float) progress / total) * 100);
                percentage = Math.round(percentage * 70 / 100);
                percentage = Math.round(percentage * delta / 100);
                percentage += base;
                if (percentage > last_percentage) {
                    mListener.onProgress(mUnitDownload.volume_id, mUnitDownload.unit_id, percentage, "DOWNLOAD");
                    last_percentage = percentage;
                }
            }

            @Override
            public void complete() {

            }
        }, new AAHC.ErrorListener() {
            @Override
            public void onError(Exception exc) {
                // - Aggiorna lo stato a 0 nel db delle risorse
                urm.updateState(mUnitDownload.volume_id, mUnitDownload.unit_id, mUnitDownload.unit_btbid, source.resourceType, source.path, 0);
                mListener.onError(mUnitDownload.volume_id, mUnitDownload.unit_id, exc);
                mDownloadInterfaceListener.onError();
            }
        }, source.isbn, mUnitDownload.volume_id, null, null, source.path);
    }
}
