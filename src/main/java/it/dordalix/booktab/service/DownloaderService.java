/*
 * Runs a bound Android service that queues volume and unit file downloads and works through them
 * one at a time on a background worker thread. Clients talk to it only through a Messenger. Start
 * and abort requests arrive at IncomingHandler. Progress, completion and failure are sent by the
 * service to its own Messenger, and the handler then forwards them to every registered client. For
 * each queued file the worker reads sizes from the base manifest and, when a distinct plus book is
 * named, from the plus manifest. It then downloads each book with a positive size in turn and
 * unzips zip archives into the unit folder. After the last book it records the unit in the
 * database. Any error empties the whole queue.
 */
package it.dordalix.booktab.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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
import it.dordalix.booktab.R;
import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.element.DownloadingFile;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CloudManager;
import it.dordalix.booktab.manager.DownloadedCacher;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.BTManifest;
import it.dordalix.booktab.manifest.BTResource;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderService extends Service {

	/**
	 * Codes carried in Message.what. The handler acts on REGISTER, UNREGISTER, START, END,
	 * PROGRESS, FAILED and ABORT; any other code, including SET_VALUE and UNZIP_STARTED, reaches
	 * its default branch.
	 */
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_VALUE = 3;
	public static final int MSG_START_DOWNLOAD = 4;
	public static final int MSG_END_DOWNLOAD = 5;
	public static final int MSG_PROGRESS_DOWNLOAD = 6;
	public static final int MSG_FAILED_DOWNLOAD = 7;
	public static final int MSG_UNZIP_STARTED = 8;
	public static final int MSG_ABORT_DOWNLOAD = 9;

	/**
	 * Static, so the list is shared by every instance of the service; in this class it is changed
	 * only inside IncomingHandler.
	 */
	static ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.

	/**
	 * Pending downloads in arrival order; the worker takes from the head, and notifyDownloadError
	 * clears it, so one failure drops everything queued behind it.
	 */
	private BlockingQueue<DownloadingFile> mDownloads = new LinkedBlockingQueue<DownloadingFile>();

	private Thread mThread = null;

	final Messenger mMessenger = new Messenger(new IncomingHandler(this)); // Target we publish for clients to send messages to IncomingHandler.

	private BooktabApiAAHCProvider mBooktabApiProvider;
	/**
	 * Volatile because the thread handling start requests reads it while the worker sets it to
	 * false when the queue runs dry; together with mThread it decides whether a new worker is
	 * needed.
	 */
	private volatile boolean mRunning = false;
	private BooktabApplication mBooktabApplication;
	private AccountManager mAccountManager;
	/**
	 * mCurrentDownloaded counts bytes across the base and plus downloads of one file, and
	 * mProgress is that count as a percentage of the combined manifest size; both return to 0 on
	 * completion and on error.
	 */
	private float mProgress = 0;
	private long mCurrentDownloaded = 0;
	/**
	 * Set while downloadFile(DownloadingFile) runs and cleared when it returns; abortDownload
	 * compares requests against it.
	 */
	private DownloadingFile mCurrentDownloadingFile;

	@Override
	public IBinder onBind(Intent intent) {
		// Clients receive the Messenger's binder rather than DownloaderServiceBinder, so every
		// interaction passes through IncomingHandler.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("BOOKTAB", "Downloader Service Started");

		// The cast requires the application object to be a BooktabApplication; any other
		// Application class throws ClassCastException here.
		mBooktabApplication = ((BooktabApplication) getApplication());
		mBooktabApiProvider = new BooktabApiAAHCProvider(mBooktabApplication);
		mAccountManager = new AccountManager(mBooktabApplication);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	private void startThread(){
		// mRunning is set before the thread starts, so a start request arriving in between sees a
		// running worker and does not spawn a second one.
		mRunning = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				while(mRunning){
					try {
						// remove() throws NoSuchElementException on an empty queue instead of
						// blocking, and that ends the loop; the next enqueue then sees mRunning
						// false and starts a fresh thread.
						DownloadingFile download = mDownloads.remove();
						downloadFile(download);
					} catch( NoSuchElementException e) {
						Log.d("BOOKTAB", "Coda download vuota");
						mRunning = false;
					}
				}
			}
		});
		mThread.start();
	}

	private void downloadFile(final DownloadingFile downloadFile) {

		final String isbn = downloadFile.getVolumeId();
		final String plusbook = downloadFile.getPlusBook();
		final String file = downloadFile.getFileName();

		Log.i("BOOKTAB", "BOOKTABDOWNLOADER Now downloading: " + isbn + " -> " + file);
		// This check comes before mCurrentDownloadingFile is assigned, so this early return leaves
		// that field unchanged.
		if (!isSDCardWritable()) {
			notifyDownloadError(downloadFile, "Si è verificato un problema con il supporto di archiviazione. Verificane lo stato.");
			return;
		}
		mCurrentDownloadingFile = downloadFile;
		if(!mBooktabApplication.getInternetHelper().checkConnectivity()){
			Log.d("BOOKTAB", "No Internet Connection or outFile error.");
			notifyDownloadError(downloadFile, this.getString(R.string.no_internet_connection));
		} else {
			final VolumeManager manager = new VolumeManager(mBooktabApplication);
			manager.setBooktabApiProvider(mBooktabApiProvider);

			// Only positive manifest sizes are added, and an ISBN enters booksToDownload only when
			// its size was counted. Example: a base of 40 MB and a plus of 10 MB give [isbn,
			// plusbook] and 50 MB; a base size of 0 gives [plusbook] and 10 MB.
			long totalFileDaScaricare = 0;
			// scarico per primo il base book
			final ArrayList<String> booksToDownload = new ArrayList<String>();
			// A missing manifest or a missing entry leaves baseResource null, and the base book is
			// then skipped.
			final BTManifest manifest = ManifestManager.parse(manager.getFile(isbn, "manifest.log.booktabfile"), null);
			BTResource res;
			if (manifest != null) {
				res = manifest.getResource(file);
			} else {
				res = null;
			}

			final BTResource baseResource;
			if (res == null) {
				Log.e("BOOKTAB", "Risorsa " + file + " non trovata nel manifest");
				baseResource = null;
			} else {
				long fileSize = res.getSize();
				if (fileSize > 0) {
					totalFileDaScaricare += fileSize;
					baseResource = res;
					booksToDownload.add(isbn);
				} else {
					baseResource = null;
				}
			}

			// se serve anche il plus book (appendo al totale il download)
			BTResource plusRes;
			final BTResource plusResource;
			// The plus book is used only when it is named and differs from the volume ISBN; its
			// manifest is also read from the volume ISBN's folder.
			if (plusbook != null && !plusbook.equals(isbn)) {
				Log.d("BOOKTAB", "DownloaderService downloadfile plusbook: " + plusbook);
				final BTManifest manifestPlus = ManifestManager.parse(manager.getFile(isbn, "plus_manifest.log.booktabfile"), null);
				if (manifestPlus != null) {
					plusRes = manifestPlus.getResource(file);
				} else {
					plusRes = null;
				}
				if (plusRes == null) {
					Log.e("BOOKTAB", "Risorsa " + file + " non trovata nel manifest plus");
					plusResource = null;
				} else {
					long fileSize = plusRes.getSize();
					if (fileSize > 0) {
						totalFileDaScaricare += fileSize;
						plusResource = plusRes;
						booksToDownload.add(plusbook);
					} else {
						plusResource = null;
					}
				}
			} else {
				plusResource = null;
			}

			// Starts the chain at position 0 with no bytes counted; if neither resource qualified,
			// the list is empty and handleDownloadIsbn reports an error at once.
			handleDownloadIsbn(manager, downloadFile, booksToDownload, 0, 0, totalFileDaScaricare, baseResource, plusResource);
		}
		mCurrentDownloadingFile = null;
	}

	/**
	 * Records a finished unit. It marks the ISBN in DownloadedCacher and writes a check file in
	 * the book folder. It then parses the unit and, when it has a btbid, updates or inserts its
	 * row and stores the volume's btbid-unique flag. When AppManager has a current state, it also
	 * activates the unit through CloudManager. Failures are only logged, so the caller still sends
	 * MSG_END_DOWNLOAD.
	 */
	private void handleNewUnitAvailable(VolumeManager manager, DownloadingFile downloadFile) {
		String isbn = downloadFile.getVolumeId();
		DownloadedCacher.getInstance().putIsbn(isbn, true);
		// creo il file di controllo per la unit scaricata
		try {
			FileUtil.createCheckFileSomethingDownloaded2(manager.getBookPath(isbn), downloadFile.getUnitId());
		} catch (IOException e) {
			Log.e("IMPOSSIBILE CREARE CHECKFILE DOWNLOAD");
		}
		// si cerca di inserire i dati nella tabella unit
		try {
			Unit unit = new UnitParser(this, downloadFile.getVolumeId(), downloadFile.getUnitId()).getUnit();
			if (unit == null) {
				Log.e("BOOKTAB", "Hurgh...  Unit è nullo!!!!");
			} else {
				String unitBTBId = unit.getBtbid();
				if (unitBTBId != null) {
					BooktabDbHelper dbHelper = new BooktabDbHelper(this);
					Volume volume = new VolumeParser(this, downloadFile.getVolumeId()).getVolume();
					Volume.UnitV dottieUnit = null;
					try {
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						Log.d("BOOKTAB", "Aggiorno DB unit");

						ContentValues values = new ContentValues();
						values.put("unit_btbid", unitBTBId);
						values.put("plusbook", "");
						// Tries an update first, which also blanks the plusbook column; a result
						// of 0 matched rows sends the unit to the insert path below.
						int updated = db.update("unit", values, "volume_id = ?  AND unit_id = ? ",
								new String[]{ downloadFile.getVolumeId(), downloadFile.getUnitId()});
						Log.d("BOOKTAB", "Aggiornata DB unit: " + updated + " righe");
						if (db != null) {
							db.close();
						}

						// se l'unit non esiste ancora nel db la inserisco
						if (updated == 0) {
							// The title comes from the parsed volume; a null unit here would
							// throw, and the outer catch would log it, skipping the btbid flag and
							// the cloud activation.
							dottieUnit = volume.getUnit(downloadFile.getUnitId());
							String unitTitle = dottieUnit.getTitle();
							new UnitManager(this).create(downloadFile.getVolumeId(), downloadFile.getUnitId(), unitTitle, unitBTBId);
						}
						// Persistiamo il valore di BTBIdUnique a DB
						final VolumeManager volumeManager = new VolumeManager(this);
						volumeManager.updateVolumeUniqueBtbid(downloadFile.getVolumeId(), unit.isBtbidUnique());
					} catch (SQLiteException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}

					// Se c'è uno stato, attivo l'unit
					try {
						final AppManager appManager = new AppManager((BooktabApplication) this.getApplication());
						String state = appManager.getCurrentState();
						if (state != null) {
							Log.d("BOOKTAB", "Attivo stato per questa unit");
							final CloudProvider cloudProvider = new CloudProvider(this);
							final CloudManager cloudManager = new CloudManager(mBooktabApplication, cloudProvider);
							cloudManager.activateUnit(state, unit);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Log.d("BOOKTAB", "NON Aggiorno DB unit perchè senza btbid");
				}
			}
		} catch (Exception e) {
			Log.e("BOOKTAB", "Fallito inserimento record nella tabella unit", e);
		}
	}

	/**
	 * Resets the progress counters, then posts MSG_END_DOWNLOAD with unitId and volumeId to the
	 * service's own Messenger for the handler to relay.
	 */
	private void notifyDownloadComplete(final DownloadingFile downloadFile){
		mProgress = 0;
		mCurrentDownloaded = 0;
		final Message msg = new Message();
		msg.what = MSG_END_DOWNLOAD;
		final Bundle data = new Bundle();
		data.putString("unitId", downloadFile.getUnitId());
		data.putString("volumeId", downloadFile.getVolumeId());
		msg.setData(data);
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}

	/**
	 * Downloads isbns[pos] to the file's path and, from the success callback, calls itself with
	 * pos+1, so the base and plus books download one after the other. currentDownloadLenght
	 * carries bytes from earlier positions, and fileSize is the combined total used for the
	 * percentage. Past the last position a zero count is reported as an error; otherwise the unit
	 * is recorded and completion is sent.
	 */
	private void handleDownloadIsbn(final VolumeManager manager, final DownloadingFile downloadFile, final ArrayList<String> isbns, final int pos, final long currentDownloadLenght, final long fileSize, final BTResource baseResource, final BTResource plusResource) {
		if(isbns == null){
			return;
		}
		Log.d("XYXYXYXY DownloaderService file " + fileSize + " currentDownloadLenght " + currentDownloadLenght);

		final String isbn = downloadFile.getVolumeId();
		final String plusbook = downloadFile.getPlusBook();
		final String file = downloadFile.getFileName();

		if (pos >= isbns.size()) {
			// The count handed on is mCurrentDownloaded, which only progress callbacks raise, so a
			// download that never reported progress also ends here as an error.
			if (currentDownloadLenght == 0) {
				Log.e("BOOKTAB", "totalDownloaded  == 0");
				notifyDownloadError(downloadFile, "Impossibile scaricare i file richiesti");
			} else {
				// una nuova unit è arrivata
				handleNewUnitAvailable(manager, downloadFile);
				notifyDownloadComplete(downloadFile);
			}
			return;
		}
		final String isbnDaScaricare = isbns.get(pos);
		// Every position writes to the same path under the volume ISBN; isbnDaScaricare only
		// selects which book is requested.
		final File bookPath = manager.getBookPath(isbn, file);

		if (!bookPath.getParentFile().exists()) {
			bookPath.getParentFile().mkdirs();
		}

		manager.downloadFile(new FileResponse(bookPath) {
			@Override
			public void done(File outFile) {
				// A zero-length result is deleted and reported, and the chain stops without
				// reaching later positions.
				if (outFile.exists() && outFile.length() == 0) {
					outFile.delete();
					notifyDownloadError(downloadFile, "Errore durante il download del file");
					return;
				}

				// The extension is checked on the written file, and only zip archives are
				// unpacked; any other file stays as downloaded.
				if (outFile.getName().toLowerCase().endsWith(".zip")) {
					// On failure unzipDownloaded has already cleaned up and sent the error, so
					// returning here ends the chain.
					if (!unzipDownloaded(manager, isbnDaScaricare, downloadFile, baseResource, plusResource)) {
						return;
					}
				}
				// Passes the running byte total from the progress listener as the next position's
				// starting offset.
				handleDownloadIsbn(manager, downloadFile, isbns, pos+1, mCurrentDownloaded, fileSize, baseResource, plusResource);
			}
		}, new AAHC.ProgressListener() {
			private long totalDownloaded = -1;
			float lastProgress = 0;

			public void total(long total) {
				Log.d("XYXYXYXY total " + total);
			}

			@Override
			public void progress(long loadedSoFar) {
				if (totalDownloaded < 0)
					totalDownloaded = currentDownloadLenght;

				final long additional;
				additional = loadedSoFar;
				// loadedSoFar counts only the current position's bytes, so earlier positions are
				// added back. Example: with a 50 MB total, 40 MB from the base and 5 MB of the
				// plus loaded, the total is 45 MB and the progress is 90.
				totalDownloaded = currentDownloadLenght + additional;
				mCurrentDownloaded = totalDownloaded;
				mProgress = (100f * (float)totalDownloaded) / (float)fileSize;

				// Progress messages never report above 95; clients learn of the finish from
				// MSG_END_DOWNLOAD.
				if(mProgress >= 95){
					mProgress = 95;
				}

				// A message goes out only after a gain of more than 4 points since the last one
				// sent; for example, after 10, the next is sent above 14. lastProgress moves only
				// when a send succeeds.
				if ((mProgress - lastProgress) > 4) {
					final Message msg = new Message();
					msg.what = MSG_PROGRESS_DOWNLOAD;
					final Bundle data = new Bundle();
					data.putString("unitId", downloadFile.getUnitId());
					data.putString("volumeId", downloadFile.getVolumeId());
					data.putInt("progress", Math.round(mProgress));
					msg.setData(data);
					try {
						mMessenger.send(msg);
						lastProgress = mProgress;
					} catch (RemoteException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}

				}
			}

			@Override
			public void complete() { }
		}, new AAHC.ErrorListener() {
			@Override
			public void onError(final Exception e) {
				// A transport error sends MSG_FAILED_DOWNLOAD, and through notifyDownloadError it
				// also empties the queue.
				notifyDownloadError(downloadFile, "Impossibile scaricare la unit");
			}
		}, isbnDaScaricare, isbn, null, null, file);
		// eseguo delete solo se e' stato scaricato un base book quindi isbn ==isbnDaScaricare
		if (file.toLowerCase().endsWith(".zip")) {
			File unitFolder = new File(manager.getBookPath(isbn), downloadFile.getUnitId());
			if (unitFolder.exists() && unitFolder.isDirectory() && isbn.equals(isbnDaScaricare)) {
				FileUtil.deleteDirectory(unitFolder);
			}
		}
	}

	/**
	 * Unpacks the downloaded zip into the volume folder, deletes the archive and creates a marker
	 * file named isbnDaScaricare_file inside the unit folder. The marker's modification time is
	 * copied from the matching manifest resource. On failure it deletes the archive and the unit
	 * folder, sends an error and returns false.
	 */
	private boolean unzipDownloaded(final VolumeManager manager, final String isbnDaScaricare, final DownloadingFile downloadFile, final BTResource baseResource, final BTResource plusResource) {
		final String isbn = downloadFile.getVolumeId();
		final String plusbook = downloadFile.getPlusBook();
		final String file = downloadFile.getFileName();

		File unitFolder = new File(manager.getBookPath(isbn), downloadFile.getUnitId());
		// Only the base book clears the existing unit folder first; the plus book is unpacked
		// without clearing it.
		if (unitFolder.exists() && unitFolder.isDirectory() && isbn.equals(isbnDaScaricare)) {
			FileUtil.deleteDirectory(unitFolder);
		}
		try {
			boolean unzipResult = FileUtil.unpackZip(manager.getBookPath(isbn), file);
			if (unzipResult) {
				manager.getBookPath(isbn, file).delete();
				File datefile = new File(unitFolder, isbnDaScaricare+"_"+file);
				Log.d("BOOKTAB", "datefile.getAbsolutePath(): " + datefile.getAbsolutePath());
				// createNewFile throws IOException if the archive did not create the unit folder,
				// and the catch below then cleans up and reports it.
				datefile.createNewFile();
				if (isbn.equals(isbnDaScaricare)) {
					if(baseResource!=null)
						FileUtil.setLastModified(datefile, baseResource.getLast_modified());
					else
						Log.e("BOOKTAB", "non ho la risorsa per unit base");
				} else {
					if(plusResource!=null)
						FileUtil.setLastModified(datefile, plusResource.getLast_modified());
					else
						Log.e("BOOKTAB", "non ho la risorsa per unit plus");
				}
			} else {
				// cleaned up and reported by the IOException catch below
				throw new IOException("Errore durante il download del file");
			}
		} catch (ZipException e) {
			final String error = e.getMessage();
			Log.e("BOOKTAB", error, e);

			// These three messages are not posted to BTLogger or Crashlytics. Every ZipException
			// is still cleaned up and reported to clients.
			if (! (error.equals("EOCD not found; not a Zip archive?") ||
					error.equals("End Of Central Directory signature not found") ||
					error.equals("CRC mismatch"))) {

				final JSONObject path = getJsonWithPath(isbn, file);

				BTLogger.postLog(
						mBooktabApplication,
						"Fallito unzip su DownloadService",
						path,
						e
				);

				Crashlytics.log("[DownloaderService::unzipDownloaded(...)] " +
						"Caught ZipException while unzipping archive: " + e.getMessage());
				Crashlytics.setString("volume_id", isbn);
				Crashlytics.setString("downloaded_zip_file", file);
			}

			// The unit folder is deleted here for base and plus failures alike, so a failed plus
			// unzip also removes the base content.
			manager.getBookPath(isbn, file).delete();
			if (unitFolder.exists() && unitFolder.isDirectory()) {
				FileUtil.deleteDirectory(unitFolder);
			}
			notifyDownloadError(downloadFile, e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e("BOOKTAB", e.getMessage(), e);

			manager.getBookPath(isbn, file).delete();
			if (unitFolder.exists() && unitFolder.isDirectory()) {
				FileUtil.deleteDirectory(unitFolder);
			}
			notifyDownloadError(downloadFile, e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Builds {"volumeid": isbn, "file": file} for the log post; a JSONException is swallowed, so
	 * the object may lack keys.
	 */
	private static JSONObject getJsonWithPath(final String isbn, final String file) {
		final JSONObject res = new JSONObject();
		try {
			res.put("volumeid", isbn)
					.put("file", file);
		} catch (JSONException e) {
		}
		return res;
	}
	
	/**
	 * Also resets the progress counters so that the next download starts from 0.
	 */
	private void clearQueue() {
		mDownloads.clear();
		mProgress = 0;
		mCurrentDownloaded = 0;
	}

	/**
	 * The queue is cleared first, so downloads waiting behind the failed one are dropped and must
	 * be requested again.
	 */
	private void notifyDownloadError(final DownloadingFile downloadFile, final String errorMessage){
		clearQueue();

		final Message msg = new Message();
		msg.what = MSG_FAILED_DOWNLOAD;
		final Bundle data = new Bundle();
		data.putString("unitId", downloadFile.getUnitId());
		data.putString("volumeId", downloadFile.getVolumeId());
		data.putString("errorMessage", errorMessage);
		msg.setData(data);
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}

	/**
	 * Reports each queued file with progress 0. The file being downloaded has already left the
	 * queue, so it is not included.
	 */
	public void notifyCurrentDownloads(){
		for(DownloadingFile downloadFile : mDownloads){
			final Message msg = new Message();
			msg.what = MSG_PROGRESS_DOWNLOAD;
			final Bundle data = new Bundle();
			data.putString("unitId", downloadFile.getUnitId());
			data.putString("volumeId", downloadFile.getVolumeId());
			data.putInt("progress", 0);
			msg.setData(data);
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}

		}
	}
	
	/**
	 * Rebuilds the request from the same bundle keys as a start request, so that contains and
	 * remove can match a queued entry through DownloadingFile's equals.
	 */
	private void abortDownload(Bundle fileData){
		DownloadingFile download = new DownloadingFile();
		download.setFileName(fileData.getString("file"));
		download.setVolumeId(fileData.getString("isbn"));
		download.setUnitId(fileData.getString("unitId"));
		if(fileData.containsKey("plusbook")){
			download.setPlusBook(fileData.getString("plusbook"));
			download.setHasBase(fileData.getBoolean("hasbase"));
			download.setBaseUpdate(fileData.getBoolean("baseupdate"));
		}
		
		if(mDownloads.contains(download)){
			mDownloads.remove(download);
		}
		
		if(mCurrentDownloadingFile != null){
			// The current download matches when the volume id, unit id and file name are all
			// equal; in that case only the reference is cleared.
			if(mCurrentDownloadingFile.getVolumeId().equals(download.getVolumeId())
				&& mCurrentDownloadingFile.getUnitId().equals(download.getUnitId())
				&& mCurrentDownloadingFile.getFileName().equals(download.getFileName())){
				//TODO operazioni di abort per il download corrente...?
				mCurrentDownloadingFile = null;
			}
		}
	}
	
	/**
	 * Expects the keys file, isbn and unitId; plusbook, hasbase and baseupdate are read only when
	 * plusbook is present. An entry equal to one already queued is ignored.
	 */
	private void downloadFile(final Bundle fileData){
		final DownloadingFile downloadFile = new DownloadingFile();
		downloadFile.setFileName(fileData.getString("file"));
		downloadFile.setVolumeId(fileData.getString("isbn"));
		downloadFile.setUnitId(fileData.getString("unitId"));
		if(fileData.containsKey("plusbook")){
			downloadFile.setPlusBook(fileData.getString("plusbook"));
			downloadFile.setHasBase(fileData.getBoolean("hasbase"));
			downloadFile.setBaseUpdate(fileData.getBoolean("baseupdate"));
		}
		
		if(mDownloads.contains(downloadFile)){
			return;
		}

		mDownloads.add(downloadFile);
		// Starts a worker when none was ever created or the previous one stopped on an empty
		// queue.
		if(mThread == null || !mRunning){
			startThread();
		}
		
	}

	/**
	 * Holds the service through a WeakReference, so queued messages do not keep it reachable, and
	 * messages arriving after it is collected are dropped. It runs on the looper of the thread
	 * that constructed the service, because it is created during field initialization.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<DownloaderService> mTarget;

		IncomingHandler(DownloaderService service) {
			mTarget = new WeakReference<DownloaderService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloaderService service = mTarget.get();
			if (service == null) {
				return;
			}
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// Registration replays the queued downloads, so a newly bound client learns what
				// is pending.
				mClients.add(msg.replyTo);
				service.notifyCurrentDownloads();
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			case MSG_START_DOWNLOAD:
				service.downloadFile(msg.getData());
				break;

			case MSG_END_DOWNLOAD:
				for (int i = mClients.size() - 1; i >= 0; i--) {
					try {
						final Message dmsg = new Message();
						dmsg.what = MSG_END_DOWNLOAD;
						dmsg.setData(msg.getData());
						mClients.get(i).send(dmsg);
					} catch (RemoteException e) {
						// The client is dead.  Remove it from the list;
						// we are going through the list from back to front
						// so this is safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;

			case MSG_PROGRESS_DOWNLOAD:
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					final Message dmsg = new Message();
					dmsg.what = MSG_PROGRESS_DOWNLOAD;
					dmsg.setData(msg.getData());
					mClients.get(i).send(dmsg);
				} catch (RemoteException e) {
					// The client is dead.  Remove it from the list;
					// we are going through the list from back to front
					// so this is safe to do inside the loop.
					mClients.remove(i);
				}
			}
			break;
			
			case MSG_FAILED_DOWNLOAD:
			for (int i = mClients.size() - 1; i >= 0; i--) {
				try {
					final Message dmsg = new Message();
					dmsg.what = MSG_FAILED_DOWNLOAD;
					dmsg.setData(msg.getData()); // dati inviati dal servizio
					mClients.get(i).send(dmsg);
				} catch (RemoteException e) {
					// The client is dead.  Remove it from the list;
					// we are going through the list from back to front
					// so this is safe to do inside the loop.
					mClients.remove(i);
				}
			}
			break;

			case MSG_ABORT_DOWNLOAD:
				service.abortDownload(msg.getData());
				// prosegue nel default

			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Class for clients to access.
	 */
	public class DownloaderServiceBinder extends Binder {
		public DownloaderService getService() {
			return DownloaderService.this;
		}
	}

	/**
	 * Returns true only when external storage is mounted and its root directory is writable; any
	 * other storage state returns false.
	 */
	private boolean isSDCardWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Log.d("BOOKTAB", "SD Card is mounted");
			File readerPath = Environment.getExternalStorageDirectory();
			if(readerPath.canWrite()){
				Log.d("BOOKTAB", "Can Write to SD card.");
				return true;
			}
			else{
				Log.d("BOOKTAB", "SD Card is not writable.");
				return false;
			}
		}
		return false;
	}
}
