/*
 * Tracks the storage directory in the private SharedPreferences file StoragePrefs, together with a
 * lock flag, and starts moves to a new directory through StorageService. When a different
 * directory is requested, the lock is set, the path is kept in mTempNewPath and the service is
 * bound. Once connected, the manager registers its Messenger as a client, sends MSG_START_MOVING
 * with the destination and unbinds. In this class, only the first-set or forced path and a failed
 * bind clear the lock.
 */
package it.dordalix.booktab.manager;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StatFs;

import it.dordalix.booktab.service.StorageService;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class StorageManager {
	private static final String PREFS_NAME = "StoragePrefs";
    private final String K_STORAGE_DIRECTORY = "pref_key_storage_directory";
    private final String K_STORAGE_LOCK = "pref_key_storage_lock";

	private SharedPreferences mSettings;
    /**
     * Handler behind mMessenger, which the service receives as replyTo; it holds this manager only
     * through a weak reference. Field order makes sure it exists before mMessenger is built.
     */
    private StorageHandler mHandler = new StorageHandler(this);
	
	private Context mContext;
	
	private boolean mStorageServiceBound = false;
	Messenger mService = null;
	final Messenger mMessenger = new Messenger(mHandler);
	/**
	 * Destination waiting for the service connection; startMove reads it once onServiceConnected
	 * fires.
	 */
	private String mTempNewPath = null;
	

	public StorageManager(Context context) {
		mContext = context;
		mSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Free space in megabytes on the file system holding f. Before API 18 the int counts are
	 * widened first, since 4096-byte blocks times 1048576 free blocks is 2^32 and would overflow
	 * an int. For example, 4096 × 262144 = 1073741824 bytes gives 1024.0.
	 */
	public static float megabytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		long bytesAvailable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytesAvailable = getAvailableBytes(stat);
		} else {
			bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		}
		return bytesAvailable / (1024.f * 1024.f);
	}
	
    @TargetApi(18)
	private static long getAvailableBytes(StatFs stat) {
		return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
	}
	
	public void setCurrentStorageDirectory(String path) {
		 setCurrentStorageDirectory(path, false);
	}
	
	public void setCurrentStorageDirectory(String path, boolean force) {
		// If nothing is stored yet or force is set, the path is stored at once and the lock
		// cleared. A different path sets the lock and hands the move to StorageService without
		// writing the new path here. The same path does nothing.
		String settedPath = mSettings.getString(K_STORAGE_DIRECTORY, null);

		if (null == settedPath || force) {
            // commit writes synchronously, so the getString that follows in
            // getCurrentStorageDirectory sees the value.
            mSettings.edit().putString(K_STORAGE_DIRECTORY, path).commit();

			setLocked(false);
		} else if (!settedPath.equals(path)){
			// Acquisisco lock
			setLocked(true);
			
			// se è gia bindato pronto a ricevere messaggi
			mTempNewPath = path;
			
			// Binds only when not already bound; onServiceConnected then picks up mTempNewPath.
			if (!mStorageServiceBound) {
				try {
					doBindStorageService();
				} catch(Exception e) {
					Log.e("BOOKTAB", e.getMessage(), e);
					// se non riesco a ricevere messaggi allora rilascio lock 
					setLocked(false);
				}
			}
		}
	}
	
	/**
	 * Sends the destination with MSG_START_MOVING and then unbinds right away. The lock is not
	 * released here.
	 */
	private void startMove() {
		Message message = new Message();
		
		// start moving
		message.what = StorageService.MSG_START_MOVING;
		Bundle data = new Bundle();
		data.putString("destinationDirectory", mTempNewPath);
		message.setData(data);

		try {
			Log.d("BOOKTAB", "Invio MSG_START_MOVING a StorageService mTempNewPath: " + mTempNewPath);
			mService.send(message);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}

		doUnbindStorageService();
	}

	/**
	 * On first use this stores the external storage root; because nothing is stored yet, that call
	 * writes it directly and clears the lock, and the value is then read back.
	 */
	public String getCurrentStorageDirectory() {
		String dir = mSettings.getString(K_STORAGE_DIRECTORY, null);

		if (null == dir) {
			Log.i("BOOKTAB","K_STORAGE_DIRECTORY non settata, la setto");
			
			setCurrentStorageDirectory(getSystemExternalStorageDirectory());
		}

		dir = mSettings.getString(K_STORAGE_DIRECTORY, null);

		return dir;
	}
	
	public static String getSystemExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public boolean isLocked() {
		return mSettings.getBoolean(K_STORAGE_LOCK, false);
	}

	public void setLocked(boolean locked) {
        mSettings.edit().putBoolean(K_STORAGE_LOCK, locked).commit();
	}
	
	protected void doBindStorageService() {
		mContext.getApplicationContext().bindService(new Intent(mContext, StorageService.class),
				mStorageServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Set as soon as bindService is called, before onServiceConnected runs, so a second
		// setCurrentStorageDirectory does not bind again.
		mStorageServiceBound = true;
	}
	
	protected void doUnbindStorageService() {
		if (mStorageServiceBound) {			
			mContext.getApplicationContext().unbindService(mStorageServiceConnection);
			mStorageServiceBound = false;
		}
	}
	
	private ServiceConnection mStorageServiceConnection  = new ServiceConnection() {		
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			
			try {
				// register client
				Message message = Message.obtain(null, StorageService.MSG_REGISTER_CLIENT);
				// The registration is sent before MSG_START_MOVING, in that order, on the same
				// Messenger.
				message.replyTo = mMessenger;
				mService.send(message);
				
				if (null != mTempNewPath) {
					startMove();
				} else {
					Log.d("BOOKTAB", "mTempNewPath è nullo....");
				}
			} catch (RemoteException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}

		// Android calls this when the service connection is lost, not on unbindService; it sends
		// MSG_UNREGISTER_CLIENT and drops mService.
		public void onServiceDisconnected(ComponentName name) {
			try {
				// unregister client
				Message message = Message.obtain(null, StorageService.MSG_UNREGISTER_CLIENT);
				message.replyTo = mMessenger;
				mService.send(message);
			} catch (RemoteException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
			
			mService = null;
		}

	};
	
	static class StorageHandler extends Handler {
		private final WeakReference<StorageManager> mTarget; 
		
		StorageHandler(StorageManager target) {
			mTarget = new WeakReference<StorageManager>(target);
		}

		public void handleMessage(Message msg) {
			// Returns early once the manager has been garbage collected.
			StorageManager target = mTarget.get();
			
			if (target == null) {
				return;
			}
		}
	}
	
	/**
	 * Unbinds only if a bind is still outstanding; the lock flag is left as it is.
	 */
	public void close() {
		if (mStorageServiceBound) {
			doUnbindStorageService();
		}
	}
}
