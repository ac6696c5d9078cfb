/*
 * Shows a lock screen with a progress bar while StorageService moves the app's files, then a
 * dialog when the move ends. onCreate binds to the service through the application context; once
 * connected, the activity registers its own Messenger. The service then reports back through
 * StorageHandler, which turns progress messages into percentages and status messages into success
 * or error dialogs. Either dialog finishes the activity, and onDestroy unbinds. A hidden tap
 * counter on the logo can clear the locked flag and open the main activity.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.StorageManager;
import it.dordalix.booktab.service.StorageService;
import it.dordalix.booktab.util.Log;

import java.lang.ref.WeakReference;

public class LockedActivity extends Activity {

	static class StorageHandler extends Handler {

		/**
		 * A weak reference keeps pending messages from holding a destroyed activity in memory;
		 * messages arriving after it has been collected are dropped.
		 */
		private final WeakReference<LockedActivity> mTarget;

		StorageHandler(LockedActivity target) {
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			LockedActivity target = mTarget.get();
			if (target == null) {
				return;
			}
			switch (msg.what) {
				// progress update
				case StorageService.MSG_PROGRESS_DOWNLOAD:
					target.progress(msg.getData());
					break;
				// status update
				case StorageService.MSG_STATUS:
					Log.d("BOOKTAB", "Ricevuto messaggio di stato: " + msg.arg1);
					switch (msg.arg1) {
						// move completed
						case StorageService.K_END_MOVING:
                            target.showComplete();
							break;

						// move failed
						case StorageService.K_END_MOVING_ERROR: {
							Bundle data = msg.getData();
							// The service may attach an "errorMsg" string; without it showError
							// falls back to a generic message.
							if (data != null && data.containsKey("errorMsg")) {
                                target.showError((String) data.get("errorMsg"));
							} else {
                                target.showError(null);
							}
						}
							break;
					}
					break;
			}

		}

	}

	private StorageHandler mHandler = new StorageHandler(this);
	private boolean mStorageServiceBound = false;
	Messenger mService = null;
	/**
	 * Sent to the service as replyTo, so the service's replies arrive in mHandler.
	 */
	final Messenger mMessenger = new Messenger(mHandler);
	private ProgressBar mProgressBar;
	private boolean mProgressBarReady = false;
	private long mDirSize = 0;
	private Context mContext;
	private TextView mTextView;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		mContext = this;
		setContentView(R.layout.locked);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_move);
		mTextView = (TextView) findViewById(R.id.x_percent);
		doBindStorageService();
		findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
			// The counter lives in the listener, so it starts again whenever the activity is
			// recreated. Taps seven and eight show a countdown toast, and the ninth clears the
			// locked flag and opens the main activity.
			int c = 0;
			@Override
			public void onClick(View view) {
				this.c++;
				if (this.c == 9) {
					// repeated taps on the logo force the unlock
					StorageManager sm = new StorageManager(mContext);
					sm.setLocked(false);
                    launchMainActivity();
				} else if (this.c > 6) {
					Toast.makeText(mContext, "Ancora " + (10 - this.c) + " click per forzare unlock", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		doUnbindStorageService();
    }

	public static void launchLockedActivity(Context ctx) {
		Intent ih = new Intent(ctx, LockedActivity.class);
		ctx.startActivity(ih);
	}

	private void progress(Bundle b) {
		// The total size is read only from the first progress message; later messages contribute
		// just their progress value.
		if (!mProgressBarReady) {
			mProgressBar.setMax(100);
			mDirSize = b.getLong("total");
			mProgressBarReady = true;
		}

		long progress = b.getLong("progress");
		if (mDirSize > 0) {
			// Progress times 100 is divided by the total in long arithmetic before narrowing, so
			// 250 of 1000 gives 25. A zero total leaves the bar untouched and logs an error for
			// each message.
			int current = (int) ((progress * 100) / mDirSize);
			mProgressBar.setProgress(current);
			mTextView.setText(current +" %");
		} else {
			Log.e("BOOKTAB", "Impossibile risalire alla dimensione della directory mDirSize");

		}
	}

	/**
	 * Takes a View so it has the signature of a layout click handler; the dialogs pass null.
	 */
	public void doFinish(View v) {
		finish();
	}

	public void showError(String errorMsg) {
		Log.d("BOOKTAB", "Mostro messaggio di errore...");
		String message = "Si è verificato un errore durante lo spostamento dei file.";
		if (errorMsg != null) {
			message = errorMsg;
		}
		new AlertDialog.Builder(this)
				.setTitle("SPOSTAMENTO FALLITO")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doFinish(null);
					}
				})
				.create()
				.show();
	}

	public void showComplete() {
		new AlertDialog.Builder(this)
				.setTitle("SPOSTAMENTO COMPLETATO")
				.setMessage("Le risorse sono state correttamente spostate.")
				.setCancelable(false)
				.setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doFinish(null);
					}
				})
				.create()
				.show();
	}

    private void launchMainActivity(){
        MainActivity.launchMainActivity(mContext);
		finish();
    }

	protected void doBindStorageService() {
		mContext.getApplicationContext().bindService(new Intent(mContext, StorageService.class),
				mStorageServiceConnection, Context.BIND_AUTO_CREATE);
		// The flag is set right after the bind request, so doUnbindStorageService unbinds whenever
		// a bind was requested.
		mStorageServiceBound = true;
	}


	protected void doUnbindStorageService() {
		if (mStorageServiceBound) {
			mContext.getApplicationContext().unbindService(mStorageServiceConnection);
			mStorageServiceBound = false;
		}
	}

	private ServiceConnection mStorageServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// detach our existing connection (unregister client).
			try {
				// Tries to unregister this client before dropping the service Messenger.
				Message msg = Message.obtain(null, StorageService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, StorageService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
	};
}
