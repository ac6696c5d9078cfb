/*
 * Runs the app's startup screen. It checks storage lock, write permission, the storage folder and
 * free space, then loads server config and book metadata and finally opens BookGridNewActivity.
 * Control runs onCreate → manageStorageAndStartBookGrid → startBookGrid → getConfig (logging in
 * first if a session is missing) → doGetConfig → getMetaInf. If metadata is already stored,
 * getMetaInf refreshes it in the background and goes on to the account check at once. Otherwise it
 * shows a loading screen, and the background load posts K_END_LOADING to MetaInfHandler, which
 * resumes at checkAccountBeforeOpeningBookGrid. Alongside this, the activity binds
 * ResourceDownloaderService and asks it to clear its queue.
 */
package it.dordalix.booktab.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gcm.GCMRegistrar;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.MenuBaseActivity;
import it.dordalix.booktab.R;
import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.DownloadedCacher;
import it.dordalix.booktab.manager.EditoriManager;
import it.dordalix.booktab.manager.MetaInfManager;
import it.dordalix.booktab.manager.StorageManager;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.util.AndroidUtil;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MenuBaseActivity {

  /**
   * Request code matched in onRequestPermissionsResult to recognise the storage permission
   * request.
   */
  private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL = 10;
  private Context mContext;
  private ProgressBar mProgressBar;
  private TextView mTextView;
  private StorageManager sm;
  /**
   * Assigned only when no metadata is stored locally; otherwise it stays null, and fetchMetadata
   * touches it only when notify is true.
   */
  private MetaInfHandler mMetaInfHandler;
  private MetaInfManager mMetaInfManager;
  private Handler mHandler = new Handler();
  /**
   * Built on a Handler created with the activity, and passed as replyTo so the download service
   * can address this activity.
   */
  final Messenger mMessenger = new Messenger(mHandler);
  /**
   * Null until onServiceConnected runs, and reset to null on disconnect.
   */
  Messenger mResourceService = null;

  /**
   * Lets onDestroy unbind only after a bind was issued, since unbinding an unknown connection
   * throws IllegalArgumentException.
   */
  private boolean mDownloaderBound;

  /**
   * Makes progress read the total only from the first progress message.
   */
  private boolean mProgressBarReady = false;

  private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName className) {
      try {
        // Asks the service to drop this activity's messenger from its clients.
        Message msg = Message.obtain(null, ResourceDownloaderService.MSG_UNREGISTER_CLIENT);
        msg.replyTo = mMessenger;
        mResourceService.send(msg);
      } catch (RemoteException e) {
      }

      mResourceService = null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      mResourceService = new Messenger(service);
      try {
        // On connect, MSG_CLEAR_QUEUE asks the service to empty its download queue when no
        // download is running; it does not register this activity as a client.
        Message msg = Message.obtain(null, ResourceDownloaderService.MSG_CLEAR_QUEUE);
        msg.replyTo = mMessenger;
        mResourceService.send(msg);
      } catch (RemoteException e) {

        // In this case the service has crashed before we could even do
        // anything with it
      }
    }
  };

  /**
   * setWebContentsDebuggingEnabled exists only from KitKat, so both the debug flag and the API
   * level must hold.
   */
  private void enableRemoteDebuggin() {
    if (BooktabApplication.FORCE_DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d();
    enableRemoteDebuggin();

    mContext = this;
    // Cleared on every creation of the startup screen, before any library data is loaded.
    DownloadedCacher.getInstance().clear();

    Log.d("BOOKTAB", "Values " + AndroidUtil.getScreenResolution(mContext));
    Log.d("BOOKTAB",
        "Values from dir: " + getResources().getString(R.string.bt_res));
    sm = new StorageManager(mContext);
    mMetaInfManager = new MetaInfManager(mContext);
    // A locked storage diverts to LockedActivity and finishes before any layout, GCM registration
    // or network work.
    if (sm.isLocked()) {
      LockedActivity.launchLockedActivity(this);
      finish();
      return;
    }

    registerGCM();

    setContentView(R.layout.main);
    PackageManager manager = this.getPackageManager();
    try {
      // Any failure reading the version name is swallowed, and the version view keeps its layout
      // text.
      PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
      ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.booktab_version, info.versionName));
    } catch (Exception e) {
    }

    final String destination = sm.getCurrentStorageDirectory();

    // Without write permission on Android 6+, the request is made and onCreate stops. A grant
    // resumes through startBookGrid, which skips the folder and free-space checks below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      askPermission();

      return;
    }

    // The app's data lives in a Booktab folder under the current storage directory; if it is
    // missing, the user is offered a reset.
    File mainDir = new File(destination + File.separator + "Booktab");
    if (!mainDir.exists()) {

      showDestinationDirUnaviable();
      return;
    }

    // Free megabytes pick the case: 50 or less warns, under 10 blocks. For example, 30 MB shows
    // the running-out message and OK continues; 8 MB shows the no-space message and OK finishes
    // the activity; exactly 50.0 still warns.
    final float avaiableSpace = StorageManager.megabytesAvailable(new File(destination));

    if (avaiableSpace <= 50.0) {
      String title = "Attenzione";

      String message =
          (avaiableSpace < 10.0) ? getResources().getString(R.string.dialog_message_no_space_left)
              : getResources().getString(R.string.dialog_message_space_running_out);

      DialogUtil.dialogBuilder(mContext, title, message, new DialogUtil.dialogCallback() {
        @Override public void onOkPressed() {
          if (avaiableSpace < 10.0) {
            finish();
          } else {
            manageStorageAndStartBookGrid(destination);
          }
        }

        // The negative choice leaves the activity on the main layout without starting anything.
        @Override public void onNegativePressed() {

        }
      }, true, false);
    } else {
      manageStorageAndStartBookGrid(destination);
    }
  }

  /**
   * Records the first-launch date, starts the config and metadata chain, then binds the downloader
   * service.
   */
  private void manageStorageAndStartBookGrid(String destination) {

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    Date checkedDate = new Date();
    // A default of 0 means the key has never been written, so this is the first launch.
    long dateLastBook = prefs.getLong("last_update", 0);

    //se prima volta lancio l'app, salvo nelle preference la data di update della biblioteca
    if (dateLastBook == 0) {
      long nowDate = checkedDate.getTime();
      // commit writes synchronously, so the date is stored before the network chain begins.
      prefs.edit().putLong("last_update", nowDate).commit();
      startBookGrid();
    } else {
      startBookGrid();
    }
    doBindDownloaderService();
  }

  /**
   * Non-cancelable dialog shown when the Booktab folder is gone. Proceed clears app data, resets
   * the storage directory and restarts the chain; cancel only closes the dialog.
   */
  private void showDestinationDirUnaviable() {
    new AlertDialog.Builder(this).setMessage(R.string.sd_no_longer_available)
        .setTitle(R.string.sd_dialog_title_attenzione)
        .setCancelable(false)
        .setPositiveButton(R.string.sd_btn_procedi, new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int id) {
            AppManager am = new AppManager(getBooktabApplication());
            am.clearApp();
            sm.setCurrentStorageDirectory(null, true);
            sm.getCurrentStorageDirectory();
            startBookGrid();
          }
        })
        .setNegativeButton(R.string.sd_btn_annulla, null)
        .create()
        .show();
  }

  /**
   * Unbinds before super.onDestroy so the connection does not outlive the activity.
   */
  @Override public void onDestroy() {
    doUnbindDownloaderService();
    super.onDestroy();
  }

  /**
   * Returns true without inflating any items.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  private void startSettings() {

    handleSlideMenu();
  }

  /**
   * Only mn_flipbar is handled here, by toggling the slide menu; every other item goes to
   * onMenuItemSelected.
   */
  public boolean onOptionsItemSelected(int featureId, MenuItem item) {

    int itemId = item.getItemId();

    if (itemId == R.id.mn_flipbar) {
      handleSlideMenu();
      return true;
    }
    return super.onMenuItemSelected(featureId, item);
  }

  /**
   * GCM registration is skipped on Kindle devices, and any exception from the device check or
   * registration is only logged.
   */
  private void registerGCM() {

    if (BooktabApplication.isKindle()) {
      return;
    }

    try {
      GCMRegistrar.checkDevice(this);
      String regId = GCMRegistrar.getRegistrationId(this);
      // An empty registration id means the device is not registered yet; register runs
      // asynchronously and its result is not awaited here.
      if (regId.equals("")) {
        Log.v("BOOKTAB", "Registering on GCM ");
        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
      } else {
        Log.d("BOOKTAB", "Already registered on GCM");
      }
    } catch (Exception e) {
      Log.i("BOOKTAB", "Impossibile attivare GCM: " + e.getMessage());
    }
  }

  /**
   * Click handler taking a View; it repeats the folder check because the storage may have been
   * removed since onCreate.
   */
  public void onStartBookGrid(View v) {

    String destination = sm.getCurrentStorageDirectory();
    File mainDir = new File(destination + File.separator + "Booktab");
    if (!mainDir.exists()) {
      showDestinationDirUnaviable();
      return;
    }
    startBookGrid();
  }

  /**
   * Hides the version text and shows a start button that reruns the storage flow.
   */
  private void showStartButton() {

    View v = findViewById(R.id.tv_version);
    v.setVisibility(View.GONE);
    Button btnStart = (Button) findViewById(R.id.btn_start_grid);
    btnStart.setVisibility(View.VISIBLE);
    btnStart.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        manageStorageAndStartBookGrid(null);
      }
    });
  }

  /**
   * Does nothing offline. On first launch, it seeds the store from the bundled asset JSON, with
   * the handler receiving progress, and then always fetches from the server. The work runs on a
   * minimum-priority thread to keep it off the UI thread.
   */
  private void callEndPointMetaData(final boolean firstLaunch) {
    if (!isOnline()) {
      return;
    }
    Runnable r = new Runnable() {

      @Override public void run() {
        if (firstLaunch) {
          JSONObject metaInfJson = mMetaInfManager.getMetainfFromAssets();
          if (metaInfJson == null) {
            Log.e("metaInfJson == null");
            return;
          }
          try {
            // The asset JSON must hold a books array and a timestamp string; a missing key throws
            // JSONException, which is logged, and the server fetch still runs.
            JSONArray jArray = metaInfJson.getJSONArray("books");

            mMetaInfManager.parseRecords(jArray, mMetaInfHandler);
            String timestamp = metaInfJson.getString("timestamp");
            mAccountManager.setEndPointTimestamp(timestamp);
          } catch (JSONException e) {
            Log.e("Fallito inserimento metadati..");
          }
        }
        fetchMetadata(firstLaunch);
      }
    };

    Thread t = new Thread(r);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  /**
   * Response time is stored positive on success and negative on error, so its sign records the
   * outcome; for example, an error after 1200 ms is stored as -1200.
   */
  private void fetchMetadata(final boolean notify) {
    final long metadataRequestStartTime = System.currentTimeMillis();

    mApiProvider.getMetaInf()
      .whenError(new AAHC.ErrorListener() {
        @Override
        public void onError(Exception e) {
          final long endTime = System.currentTimeMillis() - metadataRequestStartTime;

          mApplication.setMetadataResponseTime(-endTime);
          Log.e("BOOKTAB", "Failed to get metainf..", e);

          if (e instanceof HttpException) {
            Log.d("BOOKTAB", "Error body:\n" + ((HttpException) e).getBody());
          }

          // notify is true only on the first-launch path, so the loading screen advances even when
          // the request fails.
          if (notify) {
            Message msg = new Message();
            msg.what = MetaInfHandler.K_END_LOADING;
            mMetaInfHandler.sendMessage(msg);
          }
        }
      })
      .into(new JSONObjectResponse() {
        @Override
        public void done(JSONObject metaInfJson) {

          final long endTime = System.currentTimeMillis() - metadataRequestStartTime;
          mApplication.setMetadataResponseTime(endTime);
          if (metaInfJson == null) {
            Log.e("metaInfJson == null");
            return;
          }
          try {
            JSONArray jArray = metaInfJson.getJSONArray("books");

            // A null handler means this server-side parse reports no progress.
            mMetaInfManager.parseRecords(jArray, null);
            String timestamp = metaInfJson.getString("timestamp");
            mAccountManager.setEndPointTimestamp(timestamp);
            if (notify) {
              Message msg = new Message();
              msg.what = MetaInfHandler.K_END_LOADING;
              mMetaInfHandler.sendMessage(msg);
            }
          } catch (JSONException e) {
            Log.e("BOOKTAB", "Failed to parse metainf..", e);
            if (notify) {
              Message msg = new Message();
              msg.what = MetaInfHandler.K_END_LOADING;
              mMetaInfHandler.sendMessage(msg);
            }
          }
        }
      });
  }

  /**
   * Back is consumed while online; only offline does it reach the default behaviour.
   */
  @Override public void onBackPressed() {

    if (!isOnline()) {
      super.onBackPressed();
    }
  }

  /**
   * Offline goes straight to local metadata. A logged-in account without a session is logged in
   * first, and every login outcome, success or error, proceeds to doGetConfig.
   */
  private void getConfig() {

    if (!isOnline()) {
      getMetaInf();
      return;
    }

    if (mAccountManager.isLogged() && mAccountManager.getSessionId() == null) {

      mApiProvider.doLogin(mCurrentAccount, new OnLoginListener() {
        @Override
        public void onLoginSuccess(JSONObject json) {

        }

        @Override
        public void onLogin(boolean success) {

          doGetConfig();
        }

        @Override
        public void onLoginError(int status, String message) {

          doGetConfig();
        }
      });
    } else {

      doGetConfig();
    }
  }

  /**
   * Both the success and error paths call getMetaInf, so a failed config request does not block
   * startup; timing follows the same sign rule as fetchMetadata.
   */
  private void doGetConfig() {
    final long configRequestStartTime = System.currentTimeMillis();

    mApiProvider.getConfig(new JSONObjectResponse() {
      @Override
      public void done(JSONObject json) {

        final long endTime = System.currentTimeMillis() - configRequestStartTime;
        mApplication.setConfigResponseTime(endTime);
        mApplication.setConfig(json);

        getMetaInf();
      }
    }, new AAHC.ErrorListener() {
      @Override
      public void onError(Exception e) {

        final long endTime = System.currentTimeMillis() - configRequestStartTime;
        mApplication.setConfigResponseTime(-endTime);

        Log.e(e.getMessage(), e);

        getMetaInf();
      }
    });
  }

  /**
   * The permission check is repeated here because the dialog, button and permission-result paths
   * reach this method without passing onCreate's check.
   */
  private void startBookGrid() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      askPermission();

      return;
    }

    getConfig();
  }

  /**
   * A positive count means metadata is stored: it is refreshed in the background while the flow
   * continues. Otherwise the loading layout is shown, and offline it stops with a message, since
   * the first load needs the network.
   */
  private void getMetaInf() {

    if (mMetaInfManager.getCount() > 0) {
      callEndPointMetaData(false);
      checkAccountBeforeOpeningBookGrid();
    } else {
      setContentView(R.layout.loading_metadata);
      mProgressBar = (ProgressBar) findViewById(R.id.progress_move);
      mTextView = (TextView) findViewById(R.id.x_percent);

      if (!isOnline()) {
        mTextView.setText("E' necessario che il tablet sia connesso a internet per effettuare il primo allineamento dei dati.");
        return;
      }

      // Must be assigned before callEndPointMetaData(true), because the background thread and
      // response callbacks post to it.
      mMetaInfHandler = new MetaInfHandler(this);
      callEndPointMetaData(true);
    }
  }

  /**
   * If the system says a rationale should be shown, a dialog explains the need; OK requests the
   * permission and the negative choice finishes the activity. Otherwise the permission is
   * requested directly.
   */
  private void askPermission() {

    // Permission has not been granted and must be requested.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // Provide an additional rationale to the user if the permission was not granted
      // and the user would benefit from additional context for the use of the permission.
      // For example if the user has previously denied the permission.

      final MainActivity self = this;

      DialogUtil.dialogBuilder(this, "INFO",
          "E' necessario consentire la scrittura sul device per poter utilizzare Booktab",
          new DialogUtil.dialogCallback() {
            @Override public void onOkPressed() {
              ActivityCompat.requestPermissions(self,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  PERMISSIONS_REQUEST_WRITE_EXTERNAL);
            }

            @Override public void onNegativePressed() {

              finish();
            }
          }, false, false);
    } else {
      // Storage permission has not been granted yet. Request it directly.
      ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          PERMISSIONS_REQUEST_WRITE_EXTERNAL);
    }
  }

  /**
   * A cancelled request yields empty arrays, which count as a denial; the denial dialog's OK asks
   * again and its negative choice finishes the activity.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case PERMISSIONS_REQUEST_WRITE_EXTERNAL: {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startBookGrid();

        } else {
          DialogUtil.dialogBuilder(this, "ATTENZIONE",
                  "Se non permetti all'applicazione di scrivere sul device, non puoi proseguire.",
                  new DialogUtil.dialogCallback() {
                    @Override public void onOkPressed() {
                      askPermission();
                    }

                    @Override public void onNegativePressed() {

                      finish();
                    }
                  }, false, false);
        }
        return;
      }
    }
  }

  /**
   * Offline or not logged in opens the grid directly. Accounts passing the first type check also
   * open it at once, and loggedWith 1 or 3 records editore id 1 under the username. Any other
   * account fetches its linked accounts with getMe on a background thread before opening the grid.
   */
  private void checkAccountBeforeOpeningBookGrid() {

    if (!isOnline()) {
      openBookGrid();
      return;
    }

    final AccountManager accountManager = new AccountManager(mContext);

    if (accountManager.isLogged()) {

      final Account account = accountManager.getAccount();

      if (account.isZanichelliUser()) {
        openBookGrid();
        return;
      }

      if (account.getLoggedWith() == 1
          || account.getLoggedWith() == 3) {
        accountManager.setEditore(account.getUsername(), "", "",
            1);
        openBookGrid();
      } else {
        //Recupero dal server gli account collegati all'utente
        Runnable r = new Runnable() {
          @Override public void run() {

            mApiProvider.getMe(account, new JSONObjectResponse() {
              @Override
              public void done(JSONObject json) {
                try {

                  String username = json.getString("username");
                  int loggedWithId = json.getInt("logged_with");

                  // Stores the login origin reported by the server for this username.
                  accountManager.setLoggedWith(username, loggedWithId);

                  JSONArray accounts = json.getJSONArray("accounts");

                  //Resetto tutti gli editori
                  EditoriManager em = new EditoriManager();

                  for (Editore editore : em.getEditori()) {
                    accountManager.resetEditore(editore.getId());
                  }

                  for (int i = 0; i < accounts.length(); ++i) {
                    JSONObject provider = accounts.getJSONObject(i);
                    int editoreId = provider.getInt("editor");
                    // Only positive editor ids are stored, both in the account manager and in the
                    // in-memory current account.
                    if (editoreId > 0) {
                      accountManager.setEditore(provider.getString("username"), "", "", editoreId);
                      mCurrentAccount.addEditore(provider.getString("username"), "", "", editoreId);
                    }
                  }
                } catch (JSONException e) {
                }

                openBookGrid();
              }
            }, new AAHC.ErrorListener() {
              @Override
              public void onError(Exception e) {

                // A failed getMe also opens the grid, using whatever links were stored earlier.
                openBookGrid();
              }
            });
          }
        };
        Thread t = new Thread(r);
        t.start();
      }
    } else {
      openBookGrid();
    }
  }

  /**
   * finish removes this screen, so Back from the grid does not return to it.
   */
  private void openBookGrid() {
    Intent intent = new Intent(this, BookGridNewActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Static entry point that starts a new MainActivity from the given context.
   */
  public static void launchMainActivity(Context context) {
    Intent i = new Intent(context, MainActivity.class);
    context.startActivity(i);
  }

  /**
   * Binds through the application context with BIND_AUTO_CREATE, which creates the service if it
   * is not running; unbinding must use the same context, as doUnbindDownloaderService does.
   */
  protected void doBindDownloaderService() {
    getApplicationContext().bindService(new Intent(this, ResourceDownloaderService.class), mResourceDownloaderConnection,
        Context.BIND_AUTO_CREATE);
    mDownloaderBound = true;
  }

  protected void doUnbindDownloaderService() {
    if (mDownloaderBound) {
      // Detach our existing connection.
      getApplicationContext().unbindService(mResourceDownloaderConnection);
      mDownloaderBound = false;
    }
  }

  /**
   * Update UI content according to the current download state.
   *
   * @param data
   * Current download state.
   */
  private void progress(Bundle data) {

    // The first message fixes the total in mTotalIsbn and sets the bar's maximum to 100.
    if (!mProgressBarReady) {

      mProgressBar.setMax(100);
      long total = data.getLong("total");
      mTotalIsbn = total;

      mProgressBarReady = true;
    }

    long progress = data.getLong("progress");
    long total = mTotalIsbn;
    // A total of 0 would divide by zero, so it is logged instead of drawn.
    if (total > 0) {
      // Multiplying before dividing, in long arithmetic, keeps precision; for example, progress 37
      // of total 148 gives 3700 / 148 = 25.
      int progressInt = (int) (progress * 100L / total);
      mProgressBar.setProgress(progressInt);
      mTextView.setText(progressInt + " %");
    } else {
      Log.e("BOOKTAB", "Impossibile risalire alla dimensione della directory " + "mDirSize");
    }
  }

  /**
   * Total taken from the first progress message and reused for every later percentage.
   */
  private long mTotalIsbn = 0;

  /**
   * Static, and holding the activity through a WeakReference, so queued messages do not keep a
   * finished activity alive; messages that arrive after the activity is collected are dropped.
   */
  public static class MetaInfHandler extends Handler {

    public static final int K_END_LOADING = 1;
    public static final int K_PROGRESS_LOADING = 2;
    private final WeakReference<MainActivity> mTarget;

    MetaInfHandler(MainActivity activity) {
      mTarget = new WeakReference<MainActivity>(activity);
    }

    @Override public void handleMessage(Message msg) {

      MainActivity target = mTarget.get();

      if (target == null) {
        return;
      }

      switch (msg.what) {
        // End of loading continues to the account check; a progress message carries a Bundle with
        // progress and total values.
        case K_END_LOADING:
          target.checkAccountBeforeOpeningBookGrid();
          break;
        case K_PROGRESS_LOADING:
          Bundle data = msg.getData();
          target.progress(data);
          break;
      }
    }
  }

  /**
   * Overrides left empty: this screen has no logout, unit opening or activity results to handle.
   */
  @Override protected void doCompleteLogout() {

  }

  @Override public void onOpenUnit(String isbn, String unit, int printed) {

  }

  @Override public void onOpenUnit(String isbn, String url, String unit) {

  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

  }
}
