/*
 * Moves the "Booktab" data directory from the current storage location into a directory chosen by
 * a client, and reports progress and the outcome to bound clients through Messenger messages. A
 * client binds, sends MSG_REGISTER_CLIENT with its replyTo Messenger, then sends MSG_START_MOVING
 * with K_DESTINATION_DIRECTORY in the Bundle. startMoving validates the destination, and a worker
 * thread sizes, copies and deletes the source, then switches the storage directory while the
 * StorageManager is locked. The service posts its own status and progress messages to mMessenger,
 * and IncomingHandler relays them to every registered client. mRunning, mIsError and mError let
 * notifyCurrentStatus brief clients that register late.
 */
package it.dordalix.booktab.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.interfaces.FileCopierListener;
import it.dordalix.booktab.manager.StorageManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class StorageService extends Service implements FileCopierListener {

	/**
	 * Bundle keys: the destination path in a MSG_START_MOVING request, and the error text in a
	 * K_END_MOVING_ERROR status.
	 */
	public static final String K_DESTINATION_DIRECTORY = "destinationDirectory";
	public static final String K_ERROR_MESSAGE = "errorMsg";
	/**
	 * Values carried in arg1 of MSG_STATUS. They are separate from the MSG_ codes in Message.what,
	 * even where the numbers coincide.
	 */
	public static final int K_IS_MOVING = 3;
	public static final int K_START_MOVING = 4;
	public static final int K_END_MOVING = 5;
	public static final int K_IDLE = 6;
	public static final int K_END_MOVING_ERROR = 7;

	/**
	 * Handed to FileUtil.copyDirectory as the FileCopierListener, because inside the worker's
	 * Runnable "this" is the Runnable.
	 */
	private StorageService mService;
	private BooktabApplication mBooktabApplication;
	private StorageManager mStorageManager;
	private Thread mThread = null;

	// Binder interface
	public class StorageServiceBinder extends Binder {
		public StorageService getService() {
			return StorageService.this;
		}
	}

	// Handler of the messages sent by the clients
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference, so the handler does not keep the service alive; messages that arrive
		 * after the service is gone are dropped.
		 */
		private final WeakReference<StorageService> mTarget;

		IncomingHandler(StorageService target) {
			mTarget = new WeakReference<StorageService>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			StorageService target = mTarget.get();
			if (target == null) {
				return;
			}
			switch (msg.what) {
			case StorageService.MSG_STATUS:
				// Walks the list backwards so that removing index i after a RemoteException does
				// not shift the clients still to be visited.
				for (int i = mClients.size() - 1; i >= 0; i--) {
					try {
						// Builds a fresh Message for each client and copies arg1 and the data
						// Bundle from the incoming one.
						Message mex = new Message();
						mex.what = StorageService.MSG_STATUS;
						mex.arg1 = msg.arg1;
						mex.setData(msg.getData());
						mClients.get(i).send(mex);
					} catch (RemoteException e) {
						mClients.remove(i);
					}
				}
				break;
			case MSG_REGISTER_CLIENT:
				// There is no duplicate check, so a Messenger registered twice receives every
				// broadcast twice.
				mClients.add(msg.replyTo);
				Log.d("BOOKTAB", "Client connected (Tot: " + mClients.size()
						+ ")");
				// Sends the current state at once, so a client joining mid-move or after a failure
				// learns it without waiting.
				target.notifyCurrentStatus();
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				Log.d("BOOKTAB", "Client disconnected (Tot: " + mClients.size()
						+ ")");
				break;

			// Relays the "total" and "progress" longs posted by movedFile; arg1 is not set here.
			case MSG_PROGRESS_DOWNLOAD:
				for (int i = mClients.size() - 1; i >= 0; i--) {
					try {
						Message mex = new Message();
						mex.what = StorageService.MSG_PROGRESS_DOWNLOAD;
						mex.setData(msg.getData());
						mClients.get(i).send(mex);
					} catch (RemoteException e) {
						mClients.remove(i);
					}
				}
				break;
			case MSG_START_MOVING:
				// Runs validation on the handler's thread, and only the copy itself goes to a
				// separate thread.
				target.startMoving(msg.getData());
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Status notification; arg1 carries the current state.
	 */
	public static final int MSG_STATUS = 3;

	/**
	 * Command to the service to register a client, receiving callbacks from the
	 * service.
	 */

	public static final int MSG_REGISTER_CLIENT = 1;
	/**
	 * Command to the service to unregister a client, ot to stop receiving
	 * callbacks from the service. The Message's replyTo field must be a
	 * Messenger of the client as previously given with MSG_REGISTER_CLIENT.
	 */

	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_PROGRESS_DOWNLOAD = 5;
	public static final int MSG_START_MOVING = 4;
	// Target we publish for clients to send messages to IncomingHandler.
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	@Override
	public IBinder onBind(Intent intent) {
		// Select the interface to return. If your service only implements
		// a single interface, you can just return it here without checking
		// the Intent.

		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("BOOKTAB", "Storage Service Started");
		mService = this;
		mBooktabApplication = (BooktabApplication) getApplication();
		mStorageManager = new StorageManager(mBooktabApplication);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set in startThread before the worker starts and cleared by the worker or by notifyError;
	 * while it is true, new MSG_START_MOVING requests are ignored.
	 */
	private boolean mRunning = false;
	/**
	 * Source size in bytes, -1 until the worker measures it; it is sent as "total" with each
	 * progress update.
	 */
	private long mDirectorySize = -1;
	/**
	 * Running sum of the byte sizes reported through movedFile.
	 */
	private long mCopyProgress = 0;

	private void startMoving(Bundle data) {
		// Se siamo già in background mi scarto..
		if (mRunning) {
			Log.i("BOOKTAB", "startMoving ma già running");
			return;
		}
		// Clears any earlier failure, so clients that register during this attempt are not told of
		// the old error.
		mIsError = false;
		mError = null;

		String destinationDir = data.getString(K_DESTINATION_DIRECTORY);
		Log.d("START MOVING TO DESTINATION: " + destinationDir);
		// Each failed check, for null, missing, not a directory or not writable, calls notifyError
		// and returns before any thread is created.
		if (destinationDir == null) {
			String errorMsg = "Il path di destinazione non è impostato";
			notifyError(errorMsg);
			Log.e("BOOKTAB", errorMsg);
			return;
		}

		Log.d("BOOKTAB",
				"StorageService startMoving " + destinationDir);
		File f_destination = new File(destinationDir);
		if (!f_destination.exists()) {
			String errorMsg = "Il path di destinazione non esiste";
			notifyError(errorMsg);
			Log.e("BOOKTAB", errorMsg + " : " + f_destination);
			return;
		}

		if (!f_destination.isDirectory()) {
			String errorMsg = "Il path di destinazione non è una directory";
			notifyError(errorMsg);
			Log.e("BOOKTAB", "!f_destination.isDirectory()");
			return;
		}

		if (!f_destination.canWrite()) {
			String errorMsg = "Il path di destinazione non è scrivibile";
			notifyError(errorMsg);
			Log.e("BOOKTAB", "!f_destination.canWrite()");
			return;
		}

		startThread(f_destination);
	}

	/**
	 * Copies, then deletes the source, then repoints storage. The source is deleted only after a
	 * full copy, so a failure leaves the original intact.
	 */
	private void startThread(final File f_dest) {
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// Also set at 295 before start(), so a second request that arrives before this
				// thread runs is already rejected.
				mRunning = true;
				mStorageManager.setLocked(true);
				// The source is the "Booktab" subfolder of the current storage directory, and the
				// destination mirrors it under f_dest.
				File f_sourceParentDirectory = new File(mStorageManager.getCurrentStorageDirectory()
						+ File.separator + "Booktab");
				// With no source there is nothing to copy. Storage is pointed at the destination
				// anyway and clients receive K_END_MOVING_ERROR.
				if (!f_sourceParentDirectory.exists()) {
					Log.i("BOOKTAB", "Source directory NON esiste "
							+ f_sourceParentDirectory);
					mStorageManager.setCurrentStorageDirectory(f_dest.getAbsolutePath(), true);
					mStorageManager.setLocked(false);
					mRunning = false;
					notifyError("Il path sorgente non è leggibile");
					return;
				}

				File f_destDirectory = new File(f_dest, "Booktab");

				// Creates .testmove in the source and checks whether it shows up in the
				// destination. If it does, both paths reach the same directory and the move is
				// refused.
				if (f_destDirectory.exists()) {
					try {
						// Verifica che l'utente non stia facendo muovere la
						// directory nella stessa posizione
						File test = new File(f_sourceParentDirectory,
								".testmove");
						File test2 = new File(f_destDirectory, ".testmove");
						if (test.exists())
							test.delete();
						if (test2.exists())
							test2.delete();
						if (test.createNewFile() && test.isFile()) {
							if (test2.exists()) {
								notifyError("Il path di destinazione e quello sorgente coincidono");
								Log.e("BOOKTAB",
										"Il path di destinazione e quello sorgente coincidono");
								// notifyError has already cleared mRunning and the lock, so
								// returning here leaves the service idle.
								return;
							}
						}
					} catch (IOException e) {
						// A failed probe is only printed, and the move goes ahead.
						e.printStackTrace();
					}

				}
				mDirectorySize = FileUtils
						.sizeOfDirectory(f_sourceParentDirectory);
				Log.d("BOOKTAB", "StorageService copyDirectory "
						+ f_sourceParentDirectory.getAbsolutePath() + " >>> "
						+ f_destDirectory.getAbsolutePath());
				boolean copied = false;
				try {
					// The service is passed as listener so that its movedFile callback can post
					// progress against mDirectorySize.
					FileUtil.copyDirectory(f_sourceParentDirectory, f_destDirectory, mService);
					copied = true;
				} catch (Exception e) {
					notifyError(e);
				}
				finally {
					// Copia fallita: rimuove la destinazione parziale
					if (!copied) {
						try {
							FileUtil.deleteDirectory(f_destDirectory);
						} catch (Exception e) {
							Log.e("BOOKTAB",
									"Errore in rimozione dir destinazione: "
											+ e.getMessage());
						}
						mStorageManager.setLocked(false);
						mRunning = false;
					}
				}
				if (!copied) {
					return;
				}
				try {
					// A failed source delete is only logged, and the move is still reported as
					// complete.
					FileUtil.deleteDirectory(f_sourceParentDirectory);
				} catch (Exception e) {
					Log.e("BOOKTAB",
							"Errore in rimozione dir sorgente: "
									+ e.getMessage());
				}
				// Stores the parent chosen by the user, not the Booktab subfolder, matching how
				// the source path is built at 214.
				mStorageManager.setCurrentStorageDirectory(f_dest.getAbsolutePath(), true);
				notifyMovingComplete();
				mStorageManager.setLocked(false);
				mRunning = false;
			}
		});

		mRunning = true;
		mThread.start();
	}

	// --------------------------
	// Notifiche
	private boolean mIsError = false;
	private String mError = null;

	private void notifyError(Exception e) {
		// Falls back from the localized message to getMessage to toString, so clients always get
		// some text.
		String errorMsg = e.getLocalizedMessage();
		if (errorMsg == null) {
			errorMsg = e.getMessage();
			if (errorMsg == null) {
				errorMsg = e.toString();
			}
		}
		notifyError(errorMsg);
	}

	/**
	 * Records the error for later registrants, then waits one second on the calling thread. From
	 * startMoving that is the handler's thread; from the worker it is the worker.
	 */
	private void notifyError(String msg) {
		Log.d("BOOKTAB", "notifyError!");
		mIsError = true;
		mError = msg;

		// Attende un secondo prima di sbloccare e notificare l'errore
		try {
			// An interrupt only shortens the wait; the error is still reported.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		mRunning = false;
		mStorageManager.setLocked(false);

		Message mex = new Message();
		mex.what = MSG_STATUS;
		mex.arg1 = K_END_MOVING_ERROR;
		Bundle data = new Bundle();
		// The text travels under K_ERROR_MESSAGE with arg1 set to K_END_MOVING_ERROR.
		data.putString(K_ERROR_MESSAGE, msg);
		mex.setData(data);
		try {
			mMessenger.send(mex);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}

	private void notifyMovingComplete() {
		Log.d("BOOKTAB", "notifyMovingComplete!");
		mStorageManager.setLocked(false);
		Message mex = new Message();
		mex.what = MSG_STATUS;
		// No Bundle is attached; arg1 alone signals success.
		mex.arg1 = K_END_MOVING;
		try {
			mMessenger.send(mex);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}

	public void notifyCurrentStatus() {
		// A stored error is sent again to all registered clients, not just the new one, including
		// the one-second wait.
		if (mIsError) {
			notifyError(mError);
			return;
		}

		Message mex = new Message();
		mex.what = StorageService.MSG_STATUS;
		if (mRunning) {
			mex.arg1 = K_IS_MOVING;
		} else {
			mex.arg1 = K_IDLE;
		}

		try {
			mMessenger.send(mex);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}

	/**
	 * Static, so the list is shared by every instance of the service; IncomingHandler adds,
	 * removes and iterates it.
	 */
	static ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps
																		// track
																		// of
																		// all
																		// current
																		// registered
																		// clients.

	// **************************************************
	// Listener call-back
	// **************************************************

	@Override
	public void movedFile(String fileName, long fileSize) {
		// Adds each file's size to the running total. Example: with total 1000 and files of 300
		// and 200, progress goes 300, then 500.
		Message mex = new Message();
		mex.what = MSG_PROGRESS_DOWNLOAD;
		Bundle data = new Bundle();
		mCopyProgress += fileSize;
		data.putLong("total", mDirectorySize);
		data.putLong("progress", mCopyProgress);
		mex.setData(data);
		try {
			mMessenger.send(mex);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}

}
