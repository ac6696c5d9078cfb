/*
 * Downloads a unit's resource files on a background queue, unpacks zip archives, records each
 * file's state, and reports progress to bound clients through Android Messengers. A client sends
 * MSG_START_DOWNLOAD with a Bundle holding volumeId, unitId, unitBtbid and resourceType. The
 * request is added to a static queue, and a single worker thread takes requests one at a time;
 * each request becomes a chain of per-file downloads that calls back into itself until the file
 * list runs out. The worker never talks to clients directly: it posts messages to the service's
 * own Messenger, and the handler relays MSG_PROGRESS_DOWNLOAD, MSG_END_DOWNLOAD and
 * MSG_FAILED_DOWNLOAD to every registered client. The queue, the running flag and the current
 * request are static, so they outlive a single service instance, and any failure resets state and
 * empties the whole queue.
 */
package it.dordalix.booktab.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.crashlytics.android.Crashlytics;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.resources.ChapterPackageDownloadedEvent;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.manager.ConfigManager;
import it.dordalix.booktab.manager.DownloadManager;
import it.dordalix.booktab.manager.DownloadedCacher;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitMigratorV2;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDownloaderService extends Service {
    /**
     * Codes carried in Message.what. Clients send REGISTER, UNREGISTER, START, ABORT and CLEAR,
     * and the service relays END, PROGRESS and FAILED back to them. A code with no case in
     * IncomingHandler, such as MSG_SET_VALUE, goes to the default branch.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_VALUE = 3;
    public static final int MSG_START_DOWNLOAD = 4;
    public static final int MSG_END_DOWNLOAD = 5;
    public static final int MSG_PROGRESS_DOWNLOAD = 6;
    public static final int MSG_FAILED_DOWNLOAD = 7;
    public static final int MSG_ABORT_DOWNLOAD = 9;
    public static final int MSG_CLEAR_QUEUE = 10;
    public static final int MSG_UNZIP_STARTED = 50;
    public static final int MSG_UNZIP_ENDED = 51;

    /**
     * Pending requests in arrival order, static so they survive service recreation within the same
     * process. The worker thread reads it, and so does notifyCurrentDownloads on the handler's
     * thread.
     */
    private final static BlockingQueue<Bundle> mDownloads = new LinkedBlockingQueue<Bundle>();
    private BooktabApplication mBooktabApplication;

    /**
     * Last percentage computed for the file in flight, capped at 95. notifyCurrentDownloads rounds
     * it when reporting the current request to a newly registered client.
     */
    private float mProgress;

    /**
     * Reply Messengers of registered clients. Only IncomingHandler adds and removes entries, so
     * the list is touched on the handler's thread. Registering the same Messenger twice stores it
     * twice, and each unregister removes one occurrence.
     */
    static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    
    /**
     * True from startThread until the worker finds the queue empty or a chain ends on a negative
     * byte count. downloadFile checks it so that only one worker is started while requests keep
     * arriving, and clearQueue() acts only when it is false.
     */
    private static boolean mRunning = false;
    private Thread mThread= null;
    /**
     * Request being downloaded, or null once downloadComplete has finished it. It is static like
     * the queue and is read when a client registers.
     */
    private static Bundle mCurrentDownloadingFile_;

    /**
     * Backed by IncomingHandler. The worker and the download callbacks post to it, so client
     * notification happens on the handler's thread rather than on theirs.
     */
    final Messenger mMessenger;
    private BooktabApiAAHCProvider mWebServiceProvider;

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service reachable.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<ResourceDownloaderService> mTarget;

        IncomingHandler(ResourceDownloaderService target) {
            mTarget = new WeakReference<ResourceDownloaderService>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference may be cleared if the service has been collected; the message is then
            // dropped.
            ResourceDownloaderService target = mTarget.get();
            if (target == null) {
                return;
            }

            int i;
            switch (msg.what) {
                // The new client receives a snapshot of current and queued downloads. Those
                // progress messages pass back through this handler and reach every registered
                // client, not only the new one.
                case MSG_REGISTER_CLIENT:
                    Log.d("[RESOURCEDOWNLOADER] Aggiunta connessione");
                    mClients.add(msg.replyTo);
                    target.notifyCurrentDownloads();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    Log.d("[RESOURCEDOWNLOADER] Rimossa connessione");
                    mClients.remove(msg.replyTo);
                    break;
                // The message's data Bundle itself becomes the queued request.
                case MSG_START_DOWNLOAD:
                    target.downloadFile(msg.getData());
                    break;
                case MSG_END_DOWNLOAD:
                    // The loop runs backwards so that removing a dead client at index i does not
                    // shift an unvisited entry into that slot. For example, with three clients, if
                    // sending to index 1 fails it is removed and index 0 is still visited next.
                    for (i = mClients.size()-1; i >= 0; i--) {
                        try {
                            Message message = new Message();
                            message.what = MSG_END_DOWNLOAD;
                            message.setData(msg.getData());
                            mClients.get(i).send(message);
                        } catch (RemoteException e) {
                            mClients.remove(i);
                        }
                    }
                    break;
                case MSG_PROGRESS_DOWNLOAD:
                    // Same backwards relay, forwarding the bundle with unitId, volumeId and the
                    // integer progress.
                    for (i = mClients.size()-1; i >= 0; i--) {
                        try {
                            Message message = new Message();
                            message.what = MSG_PROGRESS_DOWNLOAD;
                            message.setData(msg.getData());
                            mClients.get(i).send(message);
                        } catch (RemoteException e) {
                            mClients.remove(i);
                        }
                    }
                    break;
                case MSG_FAILED_DOWNLOAD:
                    // Same backwards relay, forwarding the bundle that carries errorMessage.
                    for (i = mClients.size()-1; i >= 0; i--) {
                        try {
                            Message message = new Message();
                            message.what = MSG_FAILED_DOWNLOAD;
                            message.setData(msg.getData());
                            mClients.get(i).send(message);
                        } catch (RemoteException e) {
                            mClients.remove(i);
                        }
                    }
                    break;
                case MSG_ABORT_DOWNLOAD:
                    target.abortDownload(msg.getData());
                case MSG_CLEAR_QUEUE:
                    target.clearQueue();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * The Handler is built here, so it binds to the Looper of the thread that constructs the
     * service, the main thread for a platform-created service.
     */
    public ResourceDownloaderService() {
        mMessenger = new Messenger(new IncomingHandler(this));
    }

    public class DownloaderServiceBinder extends Binder {
        public ResourceDownloaderService getService() {
            return ResourceDownloaderService.this;
        }
    }

    /**
     * Clients get only the Messenger's binder, so all interaction goes through Messages to
     * IncomingHandler.
     */
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Logs the static state left by an earlier instance, then sets up the application and the API
     * provider that every download uses.
     */
    public void onCreate() {
        super.onCreate();
        Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] ResourceDownloaderService Started ");
        Log.w("BOOKTAB", "[RESOURCEDOWNLOADER] running: " + mRunning + " | mDownloads size: " + mDownloads.size() + " | " +
                "mCurrentDownloadingFile_: " + (mCurrentDownloadingFile_ == null));

        mBooktabApplication = (BooktabApplication) getApplication();
        mWebServiceProvider = new BooktabApiAAHCProvider(mBooktabApplication);
    }

    /**
     * Leaves the static queue, running flag and current request as they are.
     */
    public void onDestroy() {
        Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] ResourceDownloaderService destroyed ");
        super.onDestroy();
    }

    /**
     * The flag is set before the thread starts, so a request arriving in between does not start a
     * second worker.
     */
    private void startThread() {
        mRunning = true;
        mThread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // Each request goes through _downloadFile before the next one is taken. On an
                // empty queue, remove() throws NoSuchElementException, which ends the loop and
                // stops the service.
                while (mRunning) {
                    Bundle newFile;
                    try {
                        newFile = mDownloads.remove();
                        _downloadFile(newFile);
                    } catch (NoSuchElementException e) {
                        Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] Coda download vuota");
                        mRunning = false;
                    }
                }
                stopSelf();
            }
        });

        mThread.start();
    }

    /**
     * Prepares one queued request. It checks storage and connectivity, resolves the expected byte
     * total and the list of files, then starts the per-file chain at index 0 with zero bytes done.
     */
    private void _downloadFile(final Bundle downloadFile) {

        final String volumeId = downloadFile.getString("volumeId");
	    final String unitId = downloadFile.getString("unitId");
		final String unitBtbid = downloadFile.getString("unitBtbid");
        final String resourceType = downloadFile.getString("resourceType");

        Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] _downloadFile \n\t volumeId " + downloadFile.getString("volumeId") +
                "\n\t unitId " + unitId + "\n\t unitBtbid " + unitBtbid + "\n\t resourceType " +
                resourceType);

        // Storage and network failures go through notifyDownloadError, which also resets and
        // empties the rest of the queue, so the worker stops once this request returns.
        if (!isSDCardWritable()) {
            notifyDownloadError(downloadFile, "Ops, impossibile salvare dati nella scheda di memoria esterna.\n" +
                    "Controlla che la scheda sia scrivibile e che ci sia spazio a\n" +
                    "disposizione");
            return;
        }

        setCurrentDownloadFile(downloadFile);

        if (!mBooktabApplication.getInternetHelper().checkConnectivity()) {
            notifyDownloadError(downloadFile, "Ops, la connessione di rete non è attiva. Per " +
                    "scaricare una risorsa devi essere connesso a Internet.");
            return;
        }

        // Scarico la lista di file
        final UnitResourceManager resourceManager = new UnitResourceManager(this);
        final VolumeManager vm = new VolumeManager(mBooktabApplication);
        vm.setBooktabApiProvider(mWebServiceProvider);

        DownloadManager dm = DownloadManager.getInstance();
        DownloadManager.UnitDownload ud = dm.getUnitDownload(volumeId, unitId);
        // A tracked UnitDownload supplies the byte total for the whole unit, which can span
        // several requests; otherwise the total for this resource type comes from the resource
        // manager. This total is the denominator of the progress percentage.
        long totalSize = 0;
        if (ud != null)
            totalSize = ud.totalSize;
        else
            totalSize = resourceManager.getResourceTotalSize(volumeId, unitId, unitBtbid, resourceType);
        final ArrayList<Resource.Download> downloads = resourceManager.getResourceDownloads(volumeId, unitId, unitBtbid,
                resourceType);

        // A null file list drops the tracking entry and ends the request with only a log, so
        // clients receive neither an end nor a failure message for it.
        if (downloads == null) {
            if (ud != null)
                dm.removeUnitDownload(volumeId, unitId);
            Log.e("BOOKTAB", "Errore: downloads == null, resourceType" + resourceType);
            return;
        }
        downloadResources(vm, resourceManager, downloads, 0, dm, downloadFile, ud, 0, totalSize);
    }

    /**
     * Steps the chain: while files remain, it starts the file at downloadIndex and hands over the
     * following index. Once the index reaches the list size, for example 3 of 3, it finishes the
     * request. currentDownloadTotal is the cumulative byte count reached so far.
     */
    private void downloadResources(VolumeManager vm, UnitResourceManager resourceManager, ArrayList<Resource.Download> downloads,
                                   int downloadIndex, DownloadManager dm, Bundle downloadFile, DownloadManager.UnitDownload ud,
                                   long currentDownloadTotal, final long totalSize) {
        if (downloads == null)
            return;

        if (downloadIndex >= downloads.size())
            this.downloadComplete(resourceManager, dm, downloadFile, ud, currentDownloadTotal);
        else
            __downloadFile(downloads, downloadIndex + 1, downloadFile, vm, resourceManager, dm, ud , downloads.get(downloadIndex), currentDownloadTotal, totalSize);
    }

    /**
     * Finishes a request. A negative byte count is treated as a failed start: the tracking entry
     * is removed, the worker loop stops after this request, the resource state returns to 0 and
     * the resource queue is reset.
     */
    private void downloadComplete(final UnitResourceManager resourceManager,
                                  final DownloadManager dm,
                                  final Bundle finalDownload,
                                  final DownloadManager.UnitDownload unitDownload,
                                  long currentDownloadTotal) {
        final String volumeId = finalDownload.getString("volumeId");
        final String unitId = finalDownload.getString("unitId");
        final String unitBtbid = finalDownload.getString("unitBtbid");
        final String resourceType = finalDownload.getString("resourceType");

        // Controllo se la partenza è errore
        if (currentDownloadTotal < 0) {
            if (unitDownload != null)
                dm.removeUnitDownload(volumeId, unitId);
            mRunning = false;
            resourceManager.updateResourceState(volumeId, unitId, unitBtbid, resourceType, 0);
            resourceManager.resetQueue();
            return;
        }

        // Clearing the current request here means a client that registers afterwards is not told
        // this request is still in progress.
        setCurrentDownloadFile(null);

        // Adds this request's bytes to the unit-wide counter. For example, with a total of 10000,
        // a first request of 6000 bytes leaves the unit unfinished, and a second of 4000 brings it
        // to exactly 10000.
        if (unitDownload != null)
            unitDownload.currentSize += currentDownloadTotal;

        // Without a UnitDownload, the request counts as finished on its own. With one, only an
        // exact match of current and total sizes ends the unit, removes its entry and the
        // migrating-unit record; otherwise no end message is sent.
        boolean finished = true;

	    if (unitDownload != null) {
            Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] ud.currentSize: " + unitDownload.currentSize + " - ud.totalSize: " + unitDownload.totalSize);
		    if (unitDownload.currentSize == unitDownload.totalSize) {
		        finished = true;
			    dm.removeUnitDownload(volumeId, unitId);
			    UnitMigratorV2.deleteMigratingUnit(mBooktabApplication, volumeId, unitId);
		    } else
		        finished = false;
	    }

        if (finished) {
            // The end message goes to this service's own handler, which relays it to all clients
            // with the four identifying keys and resourceLabel.
            Message message = new Message();
            message.what = MSG_END_DOWNLOAD;
            Bundle mBundle = new Bundle();
            mBundle.putString("unitId", finalDownload.getString("unitId"));
            mBundle.putString("volumeId", finalDownload.getString("volumeId"));
            mBundle.putString("unitBtbid", finalDownload.getString("unitBtbid"));
            mBundle.putString("resourceType", finalDownload.getString("resourceType"));
            mBundle.putString("resourceLabel", finalDownload.getString("resourceLabel"));
            message.setData(mBundle);
            try {
                mMessenger.send(message);
            } catch (RemoteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
    }

    /**
     * Posts a 0% progress message for the request's unit and volume through the handler's relay.
     */
    private void sendStartDownloadMessage(final Bundle startDownload) {
        // Comunico ad altra parte il cambio di stato
        Message message = new Message();
        message.what = MSG_PROGRESS_DOWNLOAD;
        Bundle mBundle = new Bundle();
        mBundle.putString("unitId", startDownload.getString("unitId"));
        mBundle.putString("volumeId", startDownload.getString("volumeId"));
        mBundle.putInt("progress", 0);
        message.setData(mBundle);
        try {
            mMessenger.send(message);
        } catch (RemoteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
    }

    /**
     * @param downloadIndex    Index of the next file to download once this one is done
     * @param startTotal       Total amount of bytes of previously downloaded files
     */
    private void __downloadFile(final ArrayList<Resource.Download> downloads, final int downloadIndex, final Bundle downloadFile, final VolumeManager vm, final UnitResourceManager resourceManager, final DownloadManager dm, final DownloadManager.UnitDownload ud, final Resource.Download currentDownload, final long startTotal, final long totalSize) {
        // Downloads one file and advances the chain from its completion callback. A failure at any
        // step notifies the error and returns without advancing, so later files of the request are
        // not fetched.
        final String volumeId = downloadFile.getString("volumeId");
        final String unitId = downloadFile.getString("unitId");
        final String unitBtbid = downloadFile.getString("unitBtbid");
        final String resourceType = downloadFile.getString("resourceType");

        // One analytics event is queued per file, so a request with three files queues three
        // events.
        registerAnalyticsEvent(volumeId, unitId, resourceType);
        // TODO: gestione error
        resourceManager.updateState(volumeId, unitId, unitBtbid, resourceType, currentDownload.path, 50);

        // State 50 has just been recorded for this file as in progress. The target path is built
        // from the volume, then the unit, then the file's relative path.
        File fd = vm.getBookPath(volumeId, unitId + "/" + currentDownload.path);
        Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] scarico " + volumeId + ", " + currentDownload.isbn +
                ", " + currentDownload.path);

        Log.e("BOOKTAB", "[RESOURCEDOWNLOADER] Salvo: " + fd.getAbsolutePath());
        // Missing parent folders are created; if that fails, the chain ends with an error.
        if (!fd.getParentFile().exists() && !fd.getParentFile().mkdirs()) {
            this.notifyDownloadError(downloadFile, "Ops, impossibile salvare il file.\nAccertati che ci sia abbastanza spazio libero in memoria e riprova tra poco.");
            return;
        }

        // A final holder lets the progress listener hand its latest cumulative byte count to the
        // completion callback, which passes it on as the next file's starting total.
        final ProgressHolder progressHolder = new ProgressHolder();
        vm.downloadFile(new FileResponse(fd) {
            public void done(File file) {
                // A missing or empty file counts as a failed download.
                if (!file.exists() || file.length() == 0) {
                    notifyDownloadError(downloadFile, "Ops, errore di download. Riprova tra poco, e se " +
                            "il problema persiste contatta l'assistenza.");
                    return;
                }

                // Se è zip lo unzippo
                if (currentDownload.path.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
                    Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] Unzippo " + currentDownload.path);
                    try {
                        if (FileUtil.unpackZip(file.getParent(), currentDownload.path, unitBtbid))
                            file.delete();
                    } catch (ZipException e) {
                        String errMsg = e.getMessage();
                        Log.e("BOOKTAB", errMsg, e);
                        // Gli errori noti di archivio corrotto non vengono segnalati
                        if (!(errMsg.equals("EOCD not found; not a Zip archive?")
                                || errMsg.equals("End Of Central Directory signature not found")
                                || errMsg.equals("CRC mismatch"))) {
                            BTLogger.postLog(mBooktabApplication, "Fallito unzip su DownloadService", getJsonWithPath(volumeId, unitId, currentDownload.path), e);
                            Crashlytics.log("[ResourceDownloaderService::__downloadFile(...)] Caught ZipException while unzipping archive: " + e.getMessage());
                            Crashlytics.setString("volume_id", volumeId);
                            Crashlytics.setString("unit_id", unitId);
                            Crashlytics.setString("downloaded_zip_file", currentDownload.path);
                        }
                        // Deletes the file at getBookPath(volumeId, path) and reports the error,
                        // which ends the chain.
                        vm.getBookPath(volumeId, currentDownload.path).delete();
                        notifyDownloadError(downloadFile, "Ops, impossibile salvare il file (Errore: " + e.getMessage() + ").\nAccertati che ci sia abbastanza spazio libero in memoria e riprova tra poco.");
                        return;
                    } catch(IOException e) {
                        // Other I/O failures during unpacking take the same cleanup and error
                        // path, without remote reporting.
                        Log.e("BOOKTAB", "[RESOURCEDOWNLOADER] " + e.getMessage(), e);
                        vm.getBookPath(volumeId, currentDownload.path).delete();
                        notifyDownloadError(downloadFile, "Ops, impossibile salvare il file (Errore: " + e.getMessage() + ").\nAccertati che ci sia abbastanza spazio libero in memoria e riprova tra poco.");
                        return;
                    }
                }

                // State 100 marks this file as done before its server timestamp is stored.
                boolean result = resourceManager.updateState(volumeId, unitId, unitBtbid, resourceType,
                        currentDownload.path, 100);
                List<String> lastModifiedList = this.getHeaders().get("Last-Modified");

                // When the server sends several Last-Modified values, only the last is used. It is
                // parsed in HTTP date form with the US locale so English day and month names
                // match, then stored in seconds; for example, 12345 ms becomes 12. A parse failure
                // keeps the stored value and the download continues.
                if(lastModifiedList != null){
                    // Leggo solo l'ultimo
                    String lastModified = lastModifiedList.get(lastModifiedList.size()-1);
                    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    try {
                        Date date = df.parse(lastModified);
                        resourceManager.updateLastModified(volumeId, unitId, unitBtbid,resourceType,
                                currentDownload.path, date.getTime()/1000);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] Aggiorno stato " + currentDownload.path + " stato: " + result);
                // Se è la foglia base copio il metodo di codifica del volume sull'unità e attivo il config
                if (resourceType.equals("base")) {
                    // TODO: Aggiungere controllo su risultato download
                    EncryptionManager encryptionManager = new EncryptionManager(mBooktabApplication);
                    // The unit inherits the volume's encryption type under the key
                    // volumeId#$#unitId (for example v1#$#u2), and its config is then activated.
                    // Any activation failure is only logged.
                    int encryptionType = encryptionManager.getEncryptionType(volumeId);
                    encryptionManager.setEncryptionType(volumeId + "#$#" + unitId, encryptionType);
                    try {
                        ConfigManager.activateConfig(mBooktabApplication, volumeId, unitId, vm);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", "Errore activateBase");
                    }
                }

                // Aggiorniamo che l'isbn è scaricato
                DownloadedCacher.getInstance().putIsbn(volumeId, true);

                // Continues with the next index and the cumulative bytes seen so far. The call
                // nests inside this callback, so each file's completion triggers the next
                // download.
                downloadResources(vm, resourceManager, downloads, downloadIndex, dm, downloadFile,
                        ud, progressHolder.getProgress(), totalSize);
            }
        }, new AAHC.ProgressListener() {
            // Per-file counters. A new listener is made for every file, so lastProgress starts
            // again at 0 for each one.
            long totalDownloaded = 0;
            float lastProgress = 0;

            public void total(long tot) {
            }

            @Override
            public void progress(long num) {
                // Progress is cumulative across the request's files. For example, startTotal 4000
                // plus 1000 bytes of this file gives 5000.
                totalDownloaded = startTotal + num;

                progressHolder.setProgress(totalDownloaded);

                // Over a totalSize of 10000, that gives 50%. The cap at 95 leaves completion to
                // the end message, and a zero totalSize with a positive count gives Infinity,
                // which the cap turns into 95.
                mProgress = (float) totalDownloaded * 100 / (float) totalSize;
                if (mProgress >= 95)
                    mProgress = 95;

                // Only a rise of more than 5 points since the last sent value updates the stored
                // size and notifies clients. For example, starting from 0, a value of 5 is skipped
                // and 5.1 is sent; lastProgress moves only when the message is actually posted.
                if (mProgress - lastProgress > 5) {
                    // Aggiorno DB
                    resourceManager.updateSize(volumeId, unitId, unitBtbid, resourceType,
                            currentDownload.path, totalDownloaded);

                    // Comunico ad altra parte il cambio di stato
                    Message message = new Message();
                    message.what = MSG_PROGRESS_DOWNLOAD;
                    Bundle mBundle = new Bundle();
                    mBundle.putString("unitId", downloadFile.getString("unitId"));
                    mBundle.putString("volumeId", downloadFile.getString("volumeId"));
                    mBundle.putInt("progress", Math.round(mProgress));
                    message.setData(mBundle);
                    try {
                        mMessenger.send(message);
                        lastProgress = mProgress;
                    } catch (RemoteException e) {
                        Log.e("BOOKTAB", e.getMessage(), e);
                    }
                }

            }

            public void complete() {
            }
        }, new AAHC.ErrorListener() {
            // Any transport error ends the chain with a server-unreachable message.
            public void onError(Exception e) {
                notifyDownloadError(downloadFile, "Ops, il server non è al momento raggiungibile. Riprova tra poco, mantenendo " +
                        "la tua connessione il più libera possibile");
            }
        }, currentDownload.isbn, volumeId, unitId, unitBtbid, currentDownload.path);
    }

    /**
     * Mutable box for a long, because locals captured by the anonymous listeners must be final.
     */
    private class ProgressHolder {
        private long progress;

        public void setProgress(long progress) {
            this.progress = progress;
        }

        public long getProgress() {
            return this.progress;
        }
    }

    /**
     * Builds the context object attached to remote zip-error logs. A JSONException is ignored, so
     * the object may lack the keys after the one that failed.
     */
    private static JSONObject getJsonWithPath(String volumeId, String unitId, String path) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("volumeid", volumeId).put("unitId", unitId).put("file", path);
        } catch(JSONException e) {}

        return jsonObject;
    }

    /**
     * Empties the request queue after a failure. DownloadManager's queue is cleared and each
     * pending request has its resource state set back to 0. Any exception while draining is
     * ignored, and the final clear drops whatever is left.
     */
    private void clearQueue(final UnitResourceManager resourceManager) {
        DownloadManager.getInstance().clearQueue();
        try {
            while (mDownloads.size() != 0) {
                Bundle bundle = mDownloads.remove();
                if (bundle == null)
                    break;

                restorePreviousState(resourceManager, bundle);
            }
        } catch(NoSuchElementException e) {
        } catch(Exception e) {}

        mDownloads.clear();
    }

    /**
     * Sets the request's resource state back to 0 using its four identifying keys.
     */
    private void restorePreviousState(UnitResourceManager resourceManager, Bundle bundle) {
        // Update unit's state
        resourceManager.updateResourceState(bundle.getString("volumeId"), bundle.getString("unitId"),
                bundle.getString("unitBtbid"), bundle.getString("resourceType"), 0);
    }

    /**
     * Error path shared by all failures. It resets the failed request, drops and resets every
     * queued request, then posts MSG_FAILED_DOWNLOAD with unitId, volumeId and the message for
     * relay. When this runs before the chain starts, the worker then finds the queue empty and
     * stops the service.
     */
    private void notifyDownloadError(Bundle downloadFile, String message) {
        // Salvo lo stato
        UnitResourceManager resourceManager = new UnitResourceManager(this);
        restorePreviousState(resourceManager, downloadFile);

        // Rimuovo le altre dalla coda (download fallito)
        clearQueue(resourceManager);

        // Comunico ad altra parte il cambio di stato
        Message m = new Message();
        m.what = MSG_FAILED_DOWNLOAD;
        Bundle mBundle = new Bundle();
        mBundle.putString("unitId", downloadFile.getString("unitId"));
        mBundle.putString("volumeId", downloadFile.getString("volumeId"));
        mBundle.putString("errorMessage", message);
        m.setData(mBundle);
        try {
            mMessenger.send(m);
        } catch (RemoteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
    }

    /**
     * Written by the worker thread and read by notifyCurrentDownloads on the handler's thread.
     */
    private void setCurrentDownloadFile(Bundle value) {
        Log.d("BOOKTAB", " [RESOURCEDOWNLOADER], setCurrentDownloadFile " + (value == null));
        mCurrentDownloadingFile_ = value;
    }

    private Bundle getCurrentDownloadFile() {
        return mCurrentDownloadingFile_;
    }

    /**
     * Reports the in-flight request with the last rounded percentage, then each queued request at
     * 0%, so a newly registered client can show every pending unit. The queue's iterator does not
     * throw ConcurrentModificationException if the worker removes entries at the same time.
     */
    private void notifyCurrentDownloads() {
		Log.d("BOOKTAB", " [RESOURCEDOWNLOADER], notifyCurrentDownloads() - mRunning: " + mRunning);
        if (getCurrentDownloadFile() != null) {
            Log.d("BOOKTAB", " [RESOURCEDOWNLOADER], notifyCurrentDownloads() - getCurrentDownloadFile() != null ");
            // Comunico ad altra parte il cambio di stato
            Message message = new Message();
            message.what = MSG_PROGRESS_DOWNLOAD;
            Bundle mBundle = new Bundle();
            mBundle.putString("unitId", getCurrentDownloadFile().getString("unitId"));
            mBundle.putString("volumeId", getCurrentDownloadFile().getString("volumeId"));
            mBundle.putInt("progress", Math.round(mProgress));
            message.setData(mBundle);
            try {
                mMessenger.send(message);
            } catch (RemoteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        } else {
            Log.d("BOOKTAB", " [RESOURCEDOWNLOADER], notifyCurrentDownloads() - getCurrentDownloadFile() == null ");
        }

        // Comunico ad altra parte il cambio di stato
        Iterator<Bundle> iterator = mDownloads.iterator();
        while (iterator.hasNext()) {
            Log.d("BOOKTAB", "DictionaryDownloadService, notifyCurrentDownloads(), iterator: "
                    + iterator.toString());
            Bundle downloadFile = iterator.next();
            Message message = new Message();
            message.what = MSG_PROGRESS_DOWNLOAD;
            Bundle mBundle = new Bundle();
            mBundle.putString("unitId", downloadFile.getString("unitId"));
            mBundle.putString("volumeId", downloadFile.getString("volumeId"));
            mBundle.putInt("progress", 0);
            message.setData(mBundle);
            try {
                mMessenger.send(message);
            } catch (RemoteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
    }

    /**
     * Runs on the handler's thread for MSG_START_DOWNLOAD. A request the queue already contains,
     * by its equals check, is ignored. Otherwise it is appended, and a worker starts only when
     * none is running.
     */
    private void downloadFile(Bundle downloadFile) {
        // TODO: tenere parametri in una hashmap anzicchè serializzare ogni volta tutto
        if (mDownloads.contains(downloadFile))
            return;

        Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] accodato download \n\t volumeId " +
                downloadFile.getString("volumeId") + "\n\t unitId " +
                downloadFile.getString("unitId") + "\n\t unitBtbid " + downloadFile.getString("unitBtbid") +
                "\n\t resourceType " + downloadFile.getString("resourceType"));
        mDownloads.add(downloadFile);
        if (!mRunning) {
            Log.d("BOOKTAB", "[RESOURCEDOWNLOADER] running false, attivo thread");
            startThread();
        }
    }

    /**
     * Reports writable only when external storage is mounted and its root directory allows
     * writing. Read-only and unmounted states give false.
     */
    private boolean isSDCardWritable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d("BOOKTAB", "SD Card is mounted");
            if (Environment.getExternalStorageDirectory().canWrite()) {
                Log.d("BOOKTAB", "Can Write to SD card.");
                mExternalStorageAvailable = true;
            } else {
                Log.d("BOOKTAB", "SD Card is not writable.");
            }
        }
        return mExternalStorageAvailable;
    }

    /**
     * Handles MSG_CLEAR_QUEUE. Only when no worker is running does it reset the resource queue and
     * downloading flags and clear DownloadManager's queue; while a worker runs, the request has no
     * effect.
     */
    private void clearQueue() {
        // Rimuovo le altre dalla coda (download fallito)
        if (!mRunning) {
            UnitResourceManager r = new UnitResourceManager(mBooktabApplication);
            r.resetQueue();
            r.resetDownloading();
            DownloadManager.getInstance().clearQueue();
        }
    }

    /**
     * Builds the analytics event from the session id, the unit title looked up by volumeId and
     * unitId, and the resource type. The event is then queued on the shared EventListener.
     */
    private void registerAnalyticsEvent(String volumeId, String unitId, String type) {
        Context context = getApplicationContext();
        String unitTitle = new UnitManager(context).getUnitTitle(volumeId, unitId);
        ChapterPackageDownloadedEvent event = new ChapterPackageDownloadedEvent(
                ((BooktabApplication) getApplication()).getSessionId(), true, volumeId, "", unitTitle, type);

        EventListener.getInstance(context).queue(event);
    }

    private void abortDownload(Bundle abortFile) {
    }
}
