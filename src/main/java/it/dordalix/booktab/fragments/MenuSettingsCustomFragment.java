/*
 * Drives a settings screen that offers a confirmed reset of all content, a storage-directory
 * chooser, a test-URL editor shown only when RUNNING_MODE is 50, and three toggles saved to the
 * default SharedPreferences. onAttach sets mCallback and mContext, onCreateView sets mRootView,
 * and onStart wires every widget, so these must run in that order. The reset runs on a background
 * thread, and the directory move starts from dialog callbacks. Both report back through
 * SettingsHandler, so UI updates run on the looper that the handler was bound to. The storage
 * chooser shares mCurrentStorageIdx and mChangedStorageIdx between building the list and the
 * dialog callbacks.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StorageManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class MenuSettingsCustomFragment extends Fragment
{
    /**
     * Preference key for the save-last-position toggle; onStart treats a missing value as true.
     */
    public static final String TOGGLE_ENABLED_PREFERENCE_KEY = "save_last_pos";

    public final static int K_RESULT_NEED_REFRESH = 1;
    public final static int K_RESULT_NEED_LOCK = 2;
	private View mRootView;
	private MenuFragmentInterface mCallback;
	private StorageManager mStorageManager;
	private Context mContext;
	/**
	 * Index in the most recently built storage list that matches the current directory. If nothing
	 * matches, it keeps its previous value (initially 0), and that entry is preselected in the
	 * dialog.
	 */
	private int mCurrentStorageIdx=0;
	/**
	 * -1 means the user has not tapped any entry in the open dialog; it is reset every time the
	 * dialog is built.
	 */
	private int mChangedStorageIdx=-1;
    /**
     * These three fields hold the values read in onStart; the toggle listeners write straight to
     * preferences and do not update them.
     */
    private boolean mBtloggerEnabled = false;
    private boolean mBesModeEnabled = false;
    private boolean mSavePositionEnabled = false;
	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void onStart()
	{
		super.onStart();
		Button resetButton = (Button)mRootView.findViewById(R.id.btn_reset_all);
		
		resetButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The confirmation cannot be dismissed by back or an outside tap; only
					// "Procedi" calls onResetAll, and "Annulla" just closes it.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Cancellazione contenuti").setMessage("Conferma la cancellazione di tutti i contenuti.")
						.setCancelable(false)
						.setPositiveButton("Procedi", new DialogInterface.OnClickListener(){
	
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								onResetAll();								
							}})
							
						.setNegativeButton("Annulla", null);
					builder.create().show();
				}
			
			});

		// Built here rather than in onCreate because it needs mContext, which onAttach sets.
		mStorageManager = new StorageManager(mContext);
		
		// Below API 19 only the old procedure is offered. From API 19 the warning and the separate
		// button use handleStorageButton, and the old button stays available, relabelled as a
		// second procedure. The two differ only in how StorageUtil builds the storage list.
		if (android.os.Build.VERSION.SDK_INT < 19)
		{
	        Button storageButton = (Button) mRootView.findViewById(R.id.btn_storage_directory);
	        handleStorageButtonOldWay(storageButton);
		}
		else
		{
		    mRootView.findViewById(R.id.tv_storage_kitkat_warning).setVisibility(View.VISIBLE);
		    Button storageButtonKitkat = (Button) mRootView.findViewById(R.id.btn_storage_directory_kitkat);
		    storageButtonKitkat.setVisibility(View.VISIBLE);
		    handleStorageButton(storageButtonKitkat);
            Button storageButton = (Button) mRootView.findViewById(R.id.btn_storage_directory);
            storageButton.setText("PROCEDURA 2");
            handleStorageButtonOldWay(storageButton);
		}


		if (BooktabApplication.RUNNING_MODE == 50)
		{
			mRootView.findViewById(R.id.ll_settings_test_url).setVisibility(View.VISIBLE);
			final EditText editText = (EditText)mRootView.findViewById(R.id.et_test_url);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// The stored value, or a built-in default when none is saved, fills the edit box.
			String prefTestUrl = prefs.getString("pref_test_url","http://staging.example");
			editText.setText(prefTestUrl);
			Button testButton = (Button)mRootView.findViewById(R.id.btn_test_url);
			testButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					String url = editText.getText().toString();
					if (url.isEmpty())
					{
						Toast.makeText(mContext, "URL vuoto", Toast.LENGTH_SHORT).show();
						return;
					}
					try
					{
						new URL(url);
					}
					catch (MalformedURLException e)
					{
						Toast.makeText(mContext, "URL non valido", Toast.LENGTH_SHORT).show();
						return;
					}
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					// commit writes synchronously, so the value is on disk before the toast
					// appears.
					prefs.edit().putString("pref_test_url", url).commit();
					Toast.makeText(mContext, "URL Salvato", Toast.LENGTH_SHORT).show();
				}

				
				
			});
		}

		
		// Toggle per logger btLogger
		mRootView.findViewById(R.id.ll_enable_btlogger).setVisibility(View.VISIBLE);
		ToggleButton enableBtloggerButton = (ToggleButton)mRootView.findViewById(R.id.toogle_button_enable_btlogger);
		// Each toggle reads its default preferences key (btlogger defaults to true, besmode to
		// false, save_last_pos to true) and writes the new state back on every change.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mBtloggerEnabled = prefs.getBoolean("btlogger", true);
		// The saved state is set before the listener is attached, so restoring it does not trigger
		// a write.
		enableBtloggerButton.setChecked(mBtloggerEnabled);
		enableBtloggerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                prefs.edit().putBoolean("btlogger", isChecked).commit();
            }});

		    
		
		// Toggle per ModoBES
        mRootView.findViewById(R.id.ll_enable_bes_mode).setVisibility(View.VISIBLE);
        ToggleButton enableBesModeButton = (ToggleButton)mRootView.findViewById(R.id.toogle_button_enable_bes_mode);
        // This is the same default preferences file as prefs, reached through a separate final
        // local so the listener below can capture it.
        final SharedPreferences prefsBesMode = PreferenceManager.getDefaultSharedPreferences(mContext);
        mBesModeEnabled = prefsBesMode.getBoolean("besmode", false);
        Log.d("BOOKTAB","mBesModeEnabled "+mBesModeEnabled);
        enableBesModeButton.setChecked(mBesModeEnabled);
        enableBesModeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Log.d("BOOKTAB","mBesModeEnabled isChecked "+isChecked);
                prefsBesMode.edit().putBoolean("besmode", isChecked).commit();
            }});
		
		
        // Toggle per salvataggio ultima posizione
        mRootView.findViewById(R.id.ll_enable_save_last_position).setVisibility(View.VISIBLE);
        ToggleButton enableSavePositionButton = (ToggleButton)mRootView.findViewById(R.id.toogle_button_enable_save_last_position);
        final SharedPreferences prefsSavePosition = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSavePositionEnabled = prefsSavePosition.getBoolean(TOGGLE_ENABLED_PREFERENCE_KEY, true);
        enableSavePositionButton.setChecked(mSavePositionEnabled);
        enableSavePositionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Log.d("BOOKTAB","mSavePositionEnabled isChecked "+isChecked);
                prefsSavePosition.edit().putBoolean(MenuSettingsCustomFragment.TOGGLE_ENABLED_PREFERENCE_KEY, isChecked).commit();
            }});        
        
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// assegnazione del layout
		mRootView = inflater.inflate(R.layout.fragment_menu_settings, container, false);

		// The test-URL section is also shown at inflation time, so it is visible even before
		// onStart runs.
		if (BooktabApplication.RUNNING_MODE == 50)
		{
			mRootView.findViewById(R.id.ll_settings_test_url).setVisibility(View.VISIBLE);
		}
		// ritorna il layout
		return mRootView;
	}
	
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mCallback = (MenuFragmentInterface)activity;
			// mContext is set only when the cast succeeds; later code relies on it being the
			// attached activity.
			mContext = activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
		}
	}
	
	/**
	 * Looks for a "Booktab" folder under the destination, for example ".../files" becomes
	 * ".../files/Booktab". If it exists, the user must confirm in a non-cancelable warning before
	 * executeAndClose runs; otherwise the move starts straight away.
	 */
	private void checkDir(final String newDirectory)
	{
		File directory = new File(newDirectory+File.separator+"Booktab");
		if (directory.exists())
		{
			AlertDialog.Builder moveBuider = new AlertDialog.Builder(getActivity());
			moveBuider.setTitle(R.string.sd_dialog_title_attenzione)
				.setMessage(R.string.sd_destination_has_booktab)
				.setCancelable(false)
				.setPositiveButton(R.string.sd_btn_procedi, new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog2, final int which2)
					{
						executeAndClose(newDirectory);						
					}
				})
				.setNegativeButton(R.string.sd_btn_annulla, null);
			moveBuider.create().show();
		}
		else
		{
			executeAndClose(newDirectory);
		}
	}

	private void executeAndClose(String newDirectory)
	{
		// The storage manager is locked before the directory changes. sendEmptyMessage only queues
		// showStartedMoving, so when this runs on the handler's thread, setCurrentStorageDirectory
		// runs before doLock and the toast.
		mStorageManager.setLocked(true);

		mHandler.movingDirectory();
		mStorageManager.setCurrentStorageDirectory(newDirectory);
	}
	
	/*
	 * Cancella i contenuti di Booktab
	 */
	private void onResetAll()
	{
		// The progress bar is shown before the thread starts and hidden only in showResetComplete.
		mCallback.doChangeProgessBarVisibility(true);
		
		Runnable resetAll = new Runnable()
		{
			public void run()
			{
				// Cancella tutti i file
				BooktabApplication bktApp = mCallback.getBooktabApplication();
				// Deletes in a fixed order: local files, account data, volumes and copies, units,
				// unit resources, then app state. All of it runs off the calling thread, so
				// nothing here touches views.
				FileUtil.deleteDirectory(bktApp.getLocalPath());
				// Reset account manager
				AccountManager accManager = new AccountManager(mContext);
				accManager.resetAll();
				// Volumi
				VolumeManager vm = new VolumeManager(mContext);
				vm.deleteAll();
				vm.deleteAllCopies();
				// Units
				UnitManager um = new UnitManager(mContext);
				um.deleteAll();
				// Unit Resources
				UnitResourceManager rum = new UnitResourceManager(mContext);
				rum.deleteAll();
								
				// The cast works because mContext holds the activity passed to onAttach.
				AppManager amgr = new AppManager( (BooktabApplication)((Activity)mContext).getApplication() );
				amgr.clearApp();
				amgr.setCurrentState(null);
				
				// UI feedback is posted through the handler rather than called directly from this
				// worker thread; if the fragment has been collected, the message is dropped.
				mHandler.resetComplete();
			}
		};
		Thread thread = new Thread(resetAll);
		thread.start();
	}
	
    /**
     * Runs on the handler's looper after the reset thread finishes. It stops the progress bar,
     * closes the flipbar with argument 0, refreshes the library view and shows a toast.
     */
    private void showResetComplete(){
        // Ferma progress bar
        mCallback.doChangeProgessBarVisibility(false);
        // Chiudi flipbar
        mCallback.doCloseFlipbar( 0 );
        // Forza il re-loading della view della libreria
    	mCallback.doRefresh();
        // Segnala all'utente che il reset dell'app e' completato
    	Toast.makeText(mContext,"Reset completato",Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Runs on the handler's looper after executeAndClose queues MSG_MOVING_DIRECTORY; it asks the
     * activity to lock the UI and shows a toast.
     */
    private void showStartedMoving()
    {
    	mCallback.doLock();
    	Toast.makeText(mContext,"Spostamento iniziato",Toast.LENGTH_SHORT).show();
    }
    

    /**
     * Built when the fragment is constructed, so the no-argument Handler constructor binds it to
     * that thread's Looper.
     */
    SettingsHandler mHandler = new SettingsHandler(this);

    static class SettingsHandler extends Handler {
    	private final static int MSG_RESET_COMPLETE = 0;
    	private final static int MSG_MOVING_DIRECTORY = 1;
        /**
         * A weak reference lets queued messages avoid keeping the fragment alive; handleMessage
         * returns silently once it is cleared.
         */
        private final WeakReference<MenuSettingsCustomFragment> mTarget;

        SettingsHandler(MenuSettingsCustomFragment target) {
            mTarget = new WeakReference<MenuSettingsCustomFragment>(target);
        }
        
        @Override
        public void handleMessage(Message msg) {
            final MenuSettingsCustomFragment target = mTarget.get();
            if (target == null) {
                return;
            }
            // Message codes other than the two constants are ignored.
            switch (msg.what) {
            case MSG_RESET_COMPLETE:
            	target.showResetComplete();
                break;
            case MSG_MOVING_DIRECTORY:
            	target.showStartedMoving();
            	break;
            }
        }

        public void resetComplete(){
        	this.sendEmptyMessage(MSG_RESET_COMPLETE);
        }
        
        public void movingDirectory()
        {
        	this.sendEmptyMessage(MSG_MOVING_DIRECTORY);
        }
    }

	/**
	 * Opens a single-choice dialog with mCurrentStorageIdx preselected. A tap only records the
	 * index in mChangedStorageIdx. Confirming without tapping leaves it at -1, and the dialog
	 * closes with no action. values and storageList must share indexes, so a chosen index maps
	 * back to its StorageInfo.
	 */
	private void handleStorageButtonClicked(String[] values,final String currentDirectory,final List<StorageUtil.StorageInfo> storageList)
	{
		mChangedStorageIdx=-1;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder	.setTitle("Seleziona")
		.setSingleChoiceItems(values,mCurrentStorageIdx,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d("BOOKTAB", "Selezionato: "+which);
				mChangedStorageIdx=which;
			}
		})
		.setPositiveButton(R.string.sd_btn_procedi, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (mChangedStorageIdx<0)
				{
					return;
				}
				StorageUtil.StorageInfo selected = storageList.get(mChangedStorageIdx);
				Log.d("BOOKTAB", "Cliccato su "+selected.path);
				// Choosing the directory already in use only logs and does nothing else.
				if (currentDirectory.equals(selected.path))
				{
					Log.d("BOOKTAB", "Stessa directory, esco");
				}
				else
				{
					AlertDialog.Builder moveBuider = new AlertDialog.Builder(getActivity());
					moveBuider.setTitle(R.string.sd_move_title)
						.setMessage(R.string.sd_move_message)
						.setCancelable(false)
						.setPositiveButton(R.string.sd_btn_procedi, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog2, final int which2)
							{
								// Aggiungi automaticamente al path /Android/data/it.dordalix.booktab/files
						        StorageUtil.StorageInfo selected2 = storageList.get(mChangedStorageIdx);
				                // The index is read again when the second dialog is confirmed. The
				                // app's Android/data files suffix is appended unless the path
				                // already ends with it, so "/storage/sd1" becomes "/storage/sd1"
				                // plus that suffix.
				                String destinationDirectory = selected2.path;
				                if (!destinationDirectory.endsWith("/Android/data/it.dordalix.booktab/files")) {
				                    destinationDirectory += "/Android/data/it.dordalix.booktab/files";
				                }
								//eseguo check directory di destinazione
								checkDir(destinationDirectory);
							}
						})
						.setNegativeButton(R.string.sd_btn_annulla, null);
					moveBuider.create().show();
				}
				return;
			}
		})
		.setNegativeButton(R.string.sd_btn_annulla, null);
		builder.create().show();
	}

	/**
	 * The storage list is rebuilt on every click with getStorageList(true), filling values in the
	 * same order so a dialog index points to the matching StorageInfo.
	 */
	private void handleStorageButtonOldWay(Button storageButton)
	{
		storageButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final String currentDirectory = mStorageManager.getCurrentStorageDirectory();
				Log.d("BOOKTAB", "currentDirectory: "+currentDirectory);
				int idx=0;
				final List<StorageUtil.StorageInfo> storageList = StorageUtil.getStorageList(true);
				String values[] = new String[storageList.size()];
				for (StorageUtil.StorageInfo storageInfo : storageList)
				{
					if (storageInfo.path.equals(currentDirectory))
					{
						mCurrentStorageIdx=idx;
						Log.d("BOOKTAB", "currentIdx: "+mCurrentStorageIdx);
					}
					// idx counts every entry, so values[i] is always the display name of
					// storageList.get(i).
					values[idx++]=storageInfo.getDisplayName();
				}
				handleStorageButtonClicked(values,currentDirectory,storageList);
				return;
			}
		});		
	}
	
	/**
	 * Works like handleStorageButtonOldWay, but builds the storage list with
	 * getStorageList(mContext); it is wired only on API 19 and above.
	 */
	private void handleStorageButton(Button storageButton)
	{
        storageButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                final String currentDirectory = mStorageManager.getCurrentStorageDirectory();
                Log.d("BOOKTAB", "currentDirectory: "+currentDirectory);
                int idx=0;
                final List<StorageUtil.StorageInfo> storageList = StorageUtil.getStorageList(mContext);
                String values[] = new String[storageList.size()];
                for (StorageUtil.StorageInfo storageInfo : storageList)
                {
                    if (storageInfo.path.equals(currentDirectory))
                    {
                        mCurrentStorageIdx=idx;
                        Log.d("BOOKTAB", "currentIdx: "+mCurrentStorageIdx);
                    }
                    values[idx++]=storageInfo.getDisplayName();
                }
                handleStorageButtonClicked(values,currentDirectory,storageList);
            }
        });        
    }

	    

    
}
