/*
 * Runs a background download queue for book files and reports its state to bound clients through
 * Messenger messages. Clients bind, register their reply Messenger, and send start or abort
 * requests whose Bundle carries the file name, volume id, unit id and an optional plusbook. Start
 * requests are queued, and a single worker thread takes them one at a time. Each transfer goes
 * through a VolumeManager with completion, progress and error callbacks, and zip archives are
 * extracted into the volume folder. Status updates are first sent to the service's own Messenger,
 * whose handler copies them to each registered client and drops clients that no longer answer.
 */
package it.dordalix.booktab.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.DownloadingFile;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.BTResource;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.VolumeParser;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DictionaryDownloaderService extends Service {
	/**
	 * Static, so it is shared by every service instance; only the incoming handler adds or removes
	 * entries, so it is changed on that handler's thread.
	 */
	static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Codes in msg.what: 1, 2, 4 and 9 come from clients, while 5, 6 and 7 are posted by the
	 * service to itself and rebroadcast; 3 and 8 have no case here and reach the default branch.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_VALUE = 3;
	public static final int MSG_START_DOWNLOAD = 4;
	public static final int MSG_ABORT_DOWNLOAD = 9;
	public static final int MSG_END_DOWNLOAD = 5;
	public static final int MSG_PROGRESS_DOWNLOAD = 6;
	public static final int MSG_FAILED_DOWNLOAD = 7;
	public static final int MSG_UNZIP_STARTED = 8;
	/**
	 * Pending requests in arrival order; the handler thread adds and removes entries while the
	 * worker thread takes from the head, so a thread-safe queue is used.
	 */
	private BlockingQueue<DownloadingFile> mDownloads  = new  LinkedBlockingQueue<DownloadingFile>();
	private Thread mThread = null;
	/**
	 * mRunning keeps the worker loop going and is also checked by each new request to decide
	 * whether a thread must be started.
	 */
	private boolean mRunning = false, mDownloading = false;
	/**
	 * Last computed percentage of the current transfer, capped at 95, and replayed to clients that
	 * register mid-download.
	 */
	private float mProgress;
	private AccountManager mAccountManager;
	private BooktabApiAAHCProvider mBooktabApiProvider;
	/**
	 * The request being transferred now, or null between transfers or after a matching abort.
	 */
	private DownloadingFile mCurrentDownloadingFile_;

	private UUID mUUID;
	
	private BooktabApplication mBooktabApplication;

	/**
	 * Holds the service weakly so a queued message does not keep a destroyed service alive;
	 * messages arriving after it is collected are ignored.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<DictionaryDownloaderService> mTarget;

		IncomingHandler(DictionaryDownloaderService target) {
			mTarget = new WeakReference<DictionaryDownloaderService>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			final DictionaryDownloaderService target = mTarget.get();
			if (target == null) {
				return;
			}
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClients.add(msg.replyTo);
				// A new client immediately receives the state of the current and queued downloads.
				target.notifyCurrentDownloads();
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			case MSG_START_DOWNLOAD:
				// User requested a file to download
				target.downloadFile(msg.getData());
				break;
			case MSG_ABORT_DOWNLOAD:
				// User requested to abort the download
				target.abortDownload(msg.getData());
				super.handleMessage(msg);
				break;
			case MSG_END_DOWNLOAD:
				// Each client gets its own new Message carrying the same Bundle; walking backwards
				// lets dead clients be removed without skipping entries.
				for (int i=mClients.size()-1; i>=0; i--) {
					try {
						Message newmsg = new Message();
						newmsg.what = MSG_END_DOWNLOAD;
						newmsg.setData(msg.getData());
						mClients.get(i).send(newmsg);
					} catch (RemoteException e) {
						// The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;
			case MSG_PROGRESS_DOWNLOAD:
				for (int i=mClients.size()-1; i>=0; i--) {
					try {
						Message newmsg = new Message();
						newmsg.what = MSG_PROGRESS_DOWNLOAD;
						newmsg.setData(msg.getData());
						mClients.get(i).send(newmsg);
					} catch (RemoteException e) {
						// The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;
			case MSG_FAILED_DOWNLOAD:
				for (int i=mClients.size()-1; i>=0; i--) {
					try {
						Message newmsg = new Message();
						newmsg.what = MSG_FAILED_DOWNLOAD;
						newmsg.setData(msg.getData());
						mClients.get(i).send(newmsg);
					} catch (RemoteException e) {
						// The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
  
	/**
	 * Created as a field, so its Handler binds to the looper of the thread that constructs the
	 * service; every status update from the worker or the download callbacks is funnelled through
	 * it.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	/**
	 * Gives direct access to the service object; onBind hands out the Messenger binder instead.
	 */
	public class DownloaderServiceBinder extends Binder {
		public DictionaryDownloaderService getService() {
			return DictionaryDownloaderService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Random id used only to tell service instances apart in the log.
		mUUID = UUID.randomUUID();
		Log.d("BOOKTAB", "[GLOSSARIO] DictionaryDownloaderService Started " + mUUID);
		mBooktabApplication = (BooktabApplication) getApplication();

		mAccountManager = new AccountManager(mBooktabApplication);
		mBooktabApiProvider = new BooktabApiAAHCProvider(mBooktabApplication);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
  
	private void startThread() {
		mRunning = true;
		mThread = new Thread(new Runnable() {
			public void run() {
				// Background priority keeps transfers from competing with the UI thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				
				while (mRunning) {
					try {
						// remove() throws instead of blocking when the queue is empty, which is
						// what ends the loop; a request added after that point finds mRunning
						// false and starts a new thread.
						DownloadingFile fileToBeDownloaded = mDownloads.remove();
						downloadFile(fileToBeDownloaded);
					}
					catch (NoSuchElementException e) {
						// No more downloads available, stop the thread.
						mRunning = false;
					}
				}
				// The service stops itself once the worker has drained the queue.
				stopSelf();
			}
		});
		mThread.start();
	}

	private boolean unzipDownloaded(final String fileName, final String isbn, VolumeManager volumeManager, DownloadingFile downloadFile) {
		/* Il file è un archivio
		 * Elimina la cartella esistente ed estrae l'archivio nella cartella del libro
		 */
		File outFile = new File(volumeManager.getBookPath(isbn), downloadFile.getUnitId());
		if (outFile.exists() && outFile.isDirectory()) {
			FileUtil.deleteDirectory(outFile);
		}
		try {
			// The manifest entry is looked up before extracting; when found, its last-modified
			// value is written onto the marker file.
			BTResource resource = ManifestManager.getResourceByPath(fileName, volumeManager,
					new VolumeParser(mBooktabApplication, isbn, true).getVolume());
			// The zip is deleted whether or not unpackZip succeeds. On failure the partial folder
			// is removed too and the method returns false.
			if (FileUtil.unpackZip(volumeManager.getBookPath(isbn), fileName)) {
				// ZIP extracted successfully, delete zip file
				volumeManager.getBookPath(isbn, fileName).delete();

				// Marker file inside the unit folder; it is created after every successful
				// extraction, but gets the manifest timestamp only when a resource was found.
				File lastModified = new File(outFile, ".lastmodified");
				lastModified.createNewFile();

				if (resource != null) {
					FileUtil.setLastModified(lastModified, resource.getLast_modified());
				}
			} else {
				// cleaned up and reported by the catch below
				throw new IOException("Errore durante il download del file");
			}

			return true;
		} catch (IOException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
			// Failure path: both the zip and any partly extracted unit folder are removed before
			// clients are told, and false tells the caller to send no end message.
			volumeManager.getBookPath(isbn, fileName).delete();
			if (outFile.exists() && outFile.isDirectory()) {
				FileUtil.deleteDirectory(outFile);
			}
			notifyDownloadError(downloadFile, e.getMessage());
			return false;
		}
	}

	/**
	 * Clears every pending request, not just the failed one, then posts a failure status to the
	 * service's own messenger for rebroadcast to clients.
	 */
	private void notifyDownloadError(final DownloadingFile fileToBeDownloaded, final String errorMessage) {
		clearQueue();
		// Send the error to all clients
		Message msg = new Message();
		msg.what = MSG_FAILED_DOWNLOAD;
		Bundle bun = new Bundle();
		bun.putString("unitId", fileToBeDownloaded.getUnitId());
		bun.putString("volumeId", fileToBeDownloaded.getVolumeId());
		bun.putString("errorMessage", errorMessage);
		msg.setData(bun);
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}
	
	/**
	 * Runs on the worker thread. Checks go in order: writable storage, network, then path
	 * containment; any failure reports an error, which also empties the queue.
	 */
	private void downloadFile(final DownloadingFile fileToBeDownloaded) {
		final String isbn = fileToBeDownloaded.getVolumeId();
		final String baseName = fileToBeDownloaded.getPlusBook();
		final String fileName = fileToBeDownloaded.getFileName();

		if (isSDCardWritable()) {
			mDownloading = true;
			setCurrentDownloadFile(fileToBeDownloaded);
			if (mBooktabApplication.getInternetHelper().checkConnectivity()) {
            	/* Connessione ad internet OK */
				final VolumeManager volumeManager = new VolumeManager(mBooktabApplication);
				volumeManager.setBooktabApiProvider(mBooktabApiProvider);
				File outFile = volumeManager.getBookPath(isbn, fileName);
				File bookPath = new File(volumeManager.getBookPath(isbn));
				String unitId = fileToBeDownloaded.getUnitId();

				// isbn must be a single path component, and both the target file and the unit
				// folder must resolve strictly below the volume folder, so a name such as ../x
				// cannot write elsewhere. A null unitId skips the last check.
				if (!isSingleName(isbn) || !isInside(bookPath, outFile)
						|| (unitId != null && !isInside(bookPath, new File(bookPath, unitId)))) {
					setCurrentDownloadFile(null);
					notifyDownloadError(fileToBeDownloaded, "Errore durante il download del file");
					return;
				}

				// Creates the missing folders so the response can write into a fresh volume path.
				if(!outFile.getParentFile().exists()) {
					outFile.getParentFile().mkdirs();
				}
				volumeManager.downloadFile(new FileResponse(outFile) {
					@Override
					public void done(File file) {
						// An empty file counts as a failed download: it is deleted and reported,
						// and no end message follows.
						if (file.exists() && file.length() == 0) {
							file.delete();
							notifyDownloadError(fileToBeDownloaded, "Errore durante il download del file");
							return;
						}
						String fileName = file.getName();

						// Only names ending in .zip, in any letter case, are extracted; other
						// files stay as downloaded and go straight to the end message.
						if (fileName.toLowerCase().endsWith(".zip")) {
							if (!unzipDownloaded(fileName, isbn, volumeManager, fileToBeDownloaded))
							{
								return;
							}
						}

						// Notify the end of the download to all clients
						Message msg = new Message();
						msg.what = MSG_END_DOWNLOAD;
						Bundle bun = new Bundle();
						bun.putString("unitId", fileToBeDownloaded.getUnitId());
						bun.putString("volumeId", fileToBeDownloaded.getVolumeId());
						msg.setData(bun);
						try {
							mMessenger.send(msg);
						} catch (RemoteException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}, new AAHC.ProgressListener() {
					// A new listener is created for each transfer, so these counters start from
					// zero every time.
					private long totalDownloaded = 0L;
					private float lastProgress = 0;
					private long fileSize = 0;

					@Override
					public void total(long total) {
						fileSize = total;
					}

					@Override
					public void progress(long downloaded) {
						totalDownloaded = downloaded;
						// If total was never reported, fileSize stays 0: the division then gives
						// Infinity, which the cap turns into 95, or NaN when nothing has arrived,
						// which fails every comparison below and sends nothing.
						mProgress = (float)totalDownloaded * 100 / (float)fileSize;
						if (mProgress >= 95) {
							// Cap the progress at 95% until the download completes
							mProgress = 95;
						}
						// Only rises of more than 4 points are sent. With a 1000-byte file, 60
						// bytes gives 6 and is sent; 100 bytes then gives 10, only 4 above 6, and
						// is held back. lastProgress moves only when a send succeeds.
						if (mProgress - lastProgress > 4) {
							// Update UI only if we gained more than a 4% increase
							// Send the progress to all clients
							Message msg = new Message();
							msg.what = MSG_PROGRESS_DOWNLOAD;
							Bundle bun = new Bundle();
							bun.putString("unitId", fileToBeDownloaded.getUnitId());
							bun.putString("volumeId", fileToBeDownloaded.getVolumeId());
							bun.putInt("progress", Math.round(mProgress));
							msg.setData(bun);
							try {
								mMessenger.send(msg);
								lastProgress = mProgress;
							} catch (RemoteException e) {
								Log.e("BOOKTAB", e.getMessage(), e);
							}
						}
					}

					@Override
					public void complete() {
						// Clearing the record and resetting progress means a client registering
						// later is told only about queued items.
						setCurrentDownloadFile(null);
						mProgress = 0;
					}
				}, new AAHC.ErrorListener() {
					@Override
					public void onError(Exception e) {
						notifyDownloadError(fileToBeDownloaded, "Impossibile scaricare il file richiesto, controlla che la connessione sia attiva e non troppo carica, quindi riprova.");
					}
				}, baseName, isbn, null, null, fileName);
			}
        	else {
				Log.d("BOOKTAB", "[GLOSSARIO] No Internet Connection or outFile error.");
				notifyDownloadError(fileToBeDownloaded, getString(R.string.no_internet_connection));
        	}
	    }
	    else {
	    	notifyDownloadError(fileToBeDownloaded, "Si è verificato un problema con il supporto di archiviazione. Verificane lo stato.");
	    }
	}

	private void clearQueue() {
		mDownloads.clear();
	}

	/**
	 * Example: 9788808 passes, while a/b fails because getName returns b; null, . and .. are
	 * rejected outright.
	 */
	private static boolean isSingleName(String name) {
		return name != null && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	private static boolean isInside(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			// The trailing separator keeps siblings out: with base /s/book, the path /s/book2/x
			// does not start with /s/book/, and the base itself does not count as inside. An
			// IOException while resolving either path counts as outside.
			return childPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * checks if SDCard is Writable.
	 *
	 * @return
	 *       true, if is sD card writable
	 */
	private boolean isSDCardWritable() {
		// Writable means external storage reports mounted and its root directory passes canWrite.
		boolean isSDAvailable = false;
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			Log.d("BOOKTAB", "SD Card is mounted");
			File extPath = Environment.getExternalStorageDirectory();
			File f = new File(extPath.getAbsolutePath());
			if (f.canWrite())
		    {
				isSDAvailable = true;
				Log.d("BOOKTAB", "Can Write to SD card.");
		    }
			else
			{
				Log.d("BOOKTAB", "SD Card is not writable.");
			}
		}
		return isSDAvailable;
	}

	private void setCurrentDownloadFile(DownloadingFile fileToBeDownloaded) {
		mCurrentDownloadingFile_ = fileToBeDownloaded;
	}

	private DownloadingFile getCurrentDownloadFile() {
		return mCurrentDownloadingFile_;
	}

	/**
	 * Reports the active file with the last stored percentage, then each queued file with 0.
	 * Everything goes through the service messenger, so all registered clients receive it, not
	 * only the new one.
	 */
	private void notifyCurrentDownloads() {
		if(getCurrentDownloadFile() != null) {
			/* Notifica download in corso */
			// Send the progress to all clients
			Message msg = new Message();
			msg.what = MSG_PROGRESS_DOWNLOAD;
			Bundle bun = new Bundle();
			bun.putString("unitId", getCurrentDownloadFile().getUnitId());
			bun.putString("volumeId", getCurrentDownloadFile().getVolumeId());
			bun.putInt("progress", Math.round(mProgress));
			msg.setData(bun);
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}

		Iterator<DownloadingFile> iterator = mDownloads.iterator();
		while (iterator.hasNext()) {
			Log.d("BOOKTAB", "DictionaryDownloadService, notifyCurrentDownloads(), iterator: " + iterator.toString());
			DownloadingFile f = iterator.next();
			// Send the progress to all clients
			Message msg = new Message();
			msg.what = MSG_PROGRESS_DOWNLOAD;
			Bundle bun = new Bundle();
			bun.putString("unitId", f.getUnitId());
			bun.putString("volumeId", f.getVolumeId());
			bun.putInt("progress", 0);
			msg.setData(bun);
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
	}

	private void abortDownload(final Bundle fileToBeDownloadedBundle) {
		
		// Rebuilds the request from the same keys used to start it, plus hasbase and baseupdate;
		// queue removal finds an entry only if DownloadingFile considers the two equal.
		DownloadingFile f = new DownloadingFile();
		f.setFileName(fileToBeDownloadedBundle.getString("file"));
		f.setVolumeId(fileToBeDownloadedBundle.getString("isbn"));
		f.setUnitId(fileToBeDownloadedBundle.getString("unitId"));
		if (fileToBeDownloadedBundle.containsKey("plusbook")) {
			// Store base book
			f.setPlusBook(fileToBeDownloadedBundle.getString("plusbook"));
			f.setHasBase(fileToBeDownloadedBundle.getBoolean("hasbase"));
			f.setBaseUpdate(fileToBeDownloadedBundle.getBoolean("baseupdate"));
		}
		if (mDownloads.contains(f)) {
			mDownloads.remove(f);
		}
		
		// The current record is compared field by field instead: volume id, unit id (both null
		// counts as equal) and file name. Only the queue and this record are changed here.
		if (getCurrentDownloadFile() != null &&
		    getCurrentDownloadFile().getVolumeId().equals(f.getVolumeId()) &&
		    (getCurrentDownloadFile().getUnitId() == null ? f.getUnitId() == null
		            : getCurrentDownloadFile().getUnitId().equals(f.getUnitId())) &&
		    getCurrentDownloadFile().getFileName().equals(f.getFileName())) {
			setCurrentDownloadFile(null);
		}
	}
	
	private void downloadFile(Bundle fileToBeDownloadedBundle) {
		
		DownloadingFile f = new DownloadingFile();
		f.setFileName(fileToBeDownloadedBundle.getString("file"));
		f.setVolumeId(fileToBeDownloadedBundle.getString("isbn"));
		f.setUnitId(fileToBeDownloadedBundle.getString("unitId"));
		if (fileToBeDownloadedBundle.containsKey("plusbook")) {
			// Store base book
			f.setPlusBook(fileToBeDownloadedBundle.getString("plusbook"));
		}
		// A request equal to one already queued is dropped; the file currently being transferred
		// has left the queue, so it can be queued again.
		if (mDownloads.contains(f)) {
			return;
		}
		mDownloads.add(f);
		// A worker is started when none exists yet or when the last one has left its loop.
		if (mThread == null || !mRunning) {
			// Thread stopped, restart it
			startThread();
		}
	}

	
}
