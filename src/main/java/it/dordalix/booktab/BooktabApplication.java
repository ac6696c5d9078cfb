/*
 * Application-wide setup and shared settings for the app. onCreate reads the build mode from
 * string resources, then sets up the personal-data and analytics database singletons and the
 * storage manager. It then opens the private SharedPreferences and compares the stored app and OS
 * versions with the current ones, which drives upgrade or downgrade handling and analytics events.
 * The class also exposes constants and colours, lazily created local folders under the current
 * storage directory, and config and developer flags kept in those preferences. It tracks API
 * response times, the session id and a static activity-visibility flag.
 */
package it.dordalix.booktab;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.radaee.pdf.Global;

import it.dordalix.booktab.analytic.AnalyticDbHelper;
import it.dordalix.booktab.analytic.AnalyticDbManager;
import it.dordalix.booktab.analytic.events.base.InstallEvent;
import it.dordalix.booktab.analytic.events.base.OSUpdateEvent;
import it.dordalix.booktab.analytic.events.base.UpdateEvent;
import it.dordalix.booktab.db.BooktabDbHelper;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.DatabaseManager;
import it.dordalix.booktab.manager.StorageManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.ImportUtilities;
import it.dordalix.booktab.util.InternetHelper;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BooktabApplication extends Application {

	private static final String K_BT_CONFIG = "K_BT_CONFIG";
	private static final String K_DEVELOPER_MODE = "btDeveloperMode";
	private static final String K_VERSION = "btVersion";
	private static final String K_OS_VERSION = "OSVersion";

	/**
	 * Built while BOOKTAB_VERSION still holds its static default; setMode rebuilds it once the
	 * package version name has been read.
	 */
	public static String BT_USERAGENT = "Booktab/" + BooktabApplication.BOOKTAB_VERSION + " (Linux; U; Android " + Build.VERSION.RELEASE + ")";
	public static String BOOKTAB_VERSION = "3.2";
	/**
	 * Stays MODE_TEST unless setMode finds one of its four recognised strings in R.string.mode.
	 */
	public static int RUNNING_MODE = BooktabApplication.MODE_TEST;

	public static boolean FORCE_DEBUG = false;
	public static final boolean DEBUG = true;
	public static final boolean DEBUG_CLOUD = false;
	public static final boolean DEBUG_EXTERNALSTORAGE = false;
	public static final boolean DEBUG_HTTP = true;
	public static final boolean DEBUG_DICTIONARY = false;
	public static final boolean DEBUG_MAP = false;
	public static final boolean DEBUG_VCR = false;
	public static final boolean DEBUG_DOPPIOLIVELLO = false;
	public static final boolean DEBUG_V3 = false;
	public static final boolean DEBUG_RESOURCE_DOWNLOADER = true;
	public static final boolean DEBUG_QTI = false;

	public static final boolean USE_INTERNAL_VIDEO_PLAYER = true;

	public static final String TAG = "BOOKTAB";
	public static final String TAG_qti = "QTI";
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final String BOOKTAB_DEFAULT_BASE_URL = "https://www.app.example";
	public static final String BOOKTAB_STAGING_BASE_URL = "http://staging.app.example";
	public static final String BOOKTAB_TEST_BASE_URL = "http://test.app.example";
	public static final String BOOKTAB_FAKE_SERVER_BASE_URL = "http://fake-server.example";

	public static final String BOOKTAB_ANALYTIC_DEFAULT_BASE_URL = "http://analytics.app.example";
	public static final String BOOKTAB_ANALYTIC_STAGING_BASE_URL = "http://testanalytics.app.example";
	public static final String BOOKTAB_ANALYTIC_TEST_BASE_URL = "http://testanalytics.app.example";

	/**
	 * Distinct codes compared against RUNNING_MODE; setMode maps "prod", "test", "fake_server" and
	 * "stage" onto them.
	 */
	public static final int MODE_PRODUCTION = 100;
	public static final int MODE_TEST = 50;
	public static final int MODE_FAKE_SERVER = 150;
	public static final int MODE_STAGE = 0;
	public static final String APPNAME = "Booktab";
	public static final String BOOKTAB_FONT_NAME = "DejaVuSans.ttf";
	public static final String BOOKTAB_DATA_PATH = "/Android/data/it.dordalix.booktab/files";
	public static final String K_BT_SETTINGS = "BooktabSettings";
	public static final String DEFAULT_VOLUME_ID = "demo0";


	public static final String FORMAT_KITABOO = "kitaboo";
	public static final String FORMAT_BOOKTAB = "booktab";

	public static final String NO_MEDIA_FILE = ".nomedia";

	public static final boolean CLOUD_ENABLED = true;
	public static final boolean QUADERNO_PLUS_ENABLED = true;
	public static final boolean VIRTUALCLASSROOM_ENABLED = false;
	public static final String QUADERNO_PLUS_BG = "quadernoplus_plus_5.pdf";
	public static final String[] QUADERNO_PLUS_PUBLISHERS = {"zanichelli", "loescher", "clitt", "bovolenta", "lucisano"};
	public static final String PREF_VC_PUBLIC_STATE_ALERT = "alreadyshownactivatepublicstate";
	
	public static final int BLUE = Color.parseColor("#2953E2");
	public static final int RED = Color.parseColor("#D12E1B");
	public static final int GREEN = Color.parseColor("#078707");
	public static final int YELLOW = Color.parseColor("#FCB510");
	public static final int QTI_YELLOW = Color.parseColor("#FFED00");
	public static final int QTI_GREY = Color.parseColor("#9D9D9C");
	public static final int GRAY = Color.parseColor("#0088CC");

	public static final int PEN_BLUE = Color.rgb(0, 0, 255);
	public static final int PEN_RED = Color.rgb(255, 0, 0);
	public static final int PEN_GREEN = Color.rgb(0, 255, 0);
	public static final int PEN_YELLOW = Color.rgb(255, 255, 0);
	public static final int PEN_MAGENTA = Color.rgb(255, 0, 255);
	public static final int PEN_ORANGE = Color.rgb(255, 125, 0);

	/**
	 * Response times stored by callers through the setters below; each is 0 until set.
	 */
	private long mConfigAPIResponseTime = 0;
	private long mBooksAPIResponseTime = 0;
	private long mMetadataAPIResponseTime = 0;


	public void setConfigResponseTime(long time) {
		mConfigAPIResponseTime = time;
	}

	public long getConfigResponseTime() {
		return mConfigAPIResponseTime;
	}

	public void setBooksResponseTime(long time) {
		mBooksAPIResponseTime = time;
	}

	public long getBooksResponseTime() {
		return mBooksAPIResponseTime;
	}

	public void setMetadataResponseTime(long time) {
		mMetadataAPIResponseTime = time;
	}

	public long getMetadataResponseTime() {
		return mMetadataAPIResponseTime;
	}

	/**
	 * FORCE_DEBUG only ever goes from false to true here, so a "false" resource never clears it.
	 * An unrecognised mode string leaves RUNNING_MODE at its previous value.
	 */
	private void setMode() {
		String mode = getResources().getString(R.string.mode);
		String debug = getResources().getString(R.string.debuggable);

		if(debug.equals("true"))
			FORCE_DEBUG = true;

		if (mode.equals("test"))
			RUNNING_MODE = MODE_TEST;
		else if (mode.equals("prod"))
			RUNNING_MODE = MODE_PRODUCTION;
		else if (mode.equals("stage"))
			RUNNING_MODE = MODE_STAGE;
		else if (mode.equals("fake_server"))
			RUNNING_MODE = MODE_FAKE_SERVER;

		Log.d(BooktabApplication.RUNNING_MODE);

		// The user agent is rebuilt after the version name is read, so later HTTP users see the
		// real package version instead of the static default.
		BOOKTAB_VERSION = getBooktabVersionName(this.getApplicationContext());
		BT_USERAGENT = "Booktab/" + BOOKTAB_VERSION + " (Linux; U; Android " + Build.VERSION.RELEASE + ")";
	}

	public int getRunningMode() {
		return RUNNING_MODE;
	}

	private InternetHelper mInternetHelper;

	private SharedPreferences mSettings;
	private StorageManager mStorageManager;

	private String sessionId;

	@Override
	public void onCreate() {
		super.onCreate();

		mInternetHelper = new InternetHelper(this);

		// Runs before the databases and version checks so RUNNING_MODE, FORCE_DEBUG and the
		// version strings are settled for everything that follows.
		setMode();

		// Dati personali
		DatabaseManager.initializeInstance(new BooktabDbHelper(this));
		// Dati analytics
		String analyticDbPath = AnalyticDbHelper.DATABASE_PATH;
		// Makes sure the analytics database directory exists before AnalyticDbHelper is
		// constructed.
		if (analyticDbPath != null) {
			File dbPath = new File(analyticDbPath);
			if (!dbPath.exists()) dbPath.mkdirs();
		}
		AnalyticDbManager.initializeInstance(new AnalyticDbHelper(this));

		mStorageManager = new StorageManager(this);

		// The cache and .assets folders are created eagerly here only on API 23+ when
		// write-external-storage is not granted; otherwise they are created on first use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				setCacheDirectory();
				getLocalAssetPath();
			}
		}

		// Must be assigned before doVersionCheck, doOSVersionCheck and any of the preference
		// getters, all of which read mSettings.
		mSettings = getSharedPreferences(K_BT_SETTINGS, Context.MODE_PRIVATE);

		// Order matters: doVersionCheck treats a missing stored OS version as a fresh install, so
		// it must read K_OS_VERSION before doOSVersionCheck writes it.
		doVersionCheck();
		doOSVersionCheck();
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

    /**
     * Initialises the PDF library's Global state with the given activity and licensing arguments;
     * onTerminate calls Global.RemoveTmp on the same library.
     */
    public void initRadaee(Activity context) {
		Log.d(BooktabApplication.TAG, "initRadaee <<<<<<<<<<<<<<<<<<<");
		Global.Init(context, 1, "Example Company", "licensee@mail.example", "YOUR_RADAEE_LICENSE_KEY");
    }

	public void setCacheDirectory() {
		File cacheDir = ImportUtilities.getCacheDirectory();
		if(!cacheDir.exists()) cacheDir.mkdirs();
	}

	/**
	 * Uses mkdir, not mkdirs, so the storage directory itself must already exist. The File is
	 * returned even when creation fails, so callers may get a path that does not exist.
	 */
	public File getLocalPath() {
		String cachePath = mStorageManager.getCurrentStorageDirectory() + File.separator + "Booktab";
		File baseFolder = new File(cachePath);
		if(!baseFolder.exists()) {
			if (baseFolder.mkdir()) Log.d(TAG, "Creazione dir base riuscita! ");
			else Log.e(TAG, "Creazione dir base fallita! ");
		}

		return baseFolder;
	}

	/**
	 * Calling getLocalPath first creates the Booktab parent. If the storage directory were
	 * /sdcard, this yields /sdcard/Booktab/data, and a .nomedia file is added only when the folder
	 * is newly made.
	 */
	public File getLocalDataPath() {
		String cachePath = getLocalPath().getAbsolutePath() + File.separator + "data";
		File dataFolder = new File(cachePath);
		if(!dataFolder.exists()) {
			if (dataFolder.mkdir()) {
				Log.d(TAG, "Creazione dir data riuscita! ");
				createNoMediaFile(dataFolder);

			} else
				Log.e(TAG, "Creazione dir data fallita! ");
		}
		return dataFolder;
	}

	/**
	 * Nested under getLocalDataPath, so one call can create Booktab, data and images in turn, each
	 * with its own .nomedia when newly created.
	 */
	public File getLocalImageDataPath() {
		String cachePath = getLocalDataPath().getAbsolutePath() + File.separator + "images";
		File dataFolder = new File(cachePath);
		if(!dataFolder.exists()) {
			if (dataFolder.mkdir()) {
				Log.d(TAG, "Creazione dir image data riuscita! ");
				createNoMediaFile(dataFolder);
			} else Log.e(TAG, "Creazione dir image data fallita! ");
		}
		return dataFolder;
	}

	public File getLocalResourceDataPath() {
		String cachePath = getLocalDataPath().getAbsolutePath() + File.separator + "resources";
		File dataFolder = new File(cachePath);
		if(!dataFolder.exists()) {
			if (dataFolder.mkdir()) {
				Log.d(TAG, "Creazione dir resources data riuscita! ");
				createNoMediaFile(dataFolder);
			} else Log.e(TAG, "Creazione dir resources data fallita! ");
		}
		return dataFolder;
	}

	/**
	 * The .assets folder sits directly under Booktab, beside data rather than inside it.
	 */
	public File getLocalAssetPath() {
		String assetPath = getLocalPath().getAbsolutePath() + File.separator + ".assets";
		File assetFolder = new File(assetPath);

		if(!assetFolder.exists()) {
			if (assetFolder.mkdir()) {
				Log.d(TAG, "Creazione dir .assets riuscita! ");
				createNoMediaFile(assetFolder);
			} else Log.e(TAG, "Creazione dir .assets fallita! ");
		}

		return assetFolder;
	}

	public InternetHelper getInternetHelper () {
		return mInternetHelper;
	}

	/**
	 * The .nomedia marker asks the Android media scanner to skip the folder. createNewFile leaves
	 * an existing file alone, and an IOException is only logged.
	 */
	private void createNoMediaFile(File folder) {
		try {
			File noMedia = new File(folder, NO_MEDIA_FILE);
			noMedia.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "NO_MEDIA_FILE excetion", e);
		}
	}

	/**
	 * Falls back to 1 if the app's own package cannot be found; doVersionCheck compares this code
	 * with the stored one.
	 */
	public static int getBooktabVersionCode(Context ctx) {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	public static String getBooktabVersionName(Context ctx) {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "1";
		}
	}

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Passes the app's internal cache directory to FileUtil.deleteDirectory, not the
	 * ImportUtilities cache folder.
	 */
	public void clearCache() {
		FileUtil.deleteDirectory(getCacheDir());
	}
	
	public static boolean isKindle() {
		return "Amazon".equals(Build.MANUFACTURER);
	}

	public boolean isDeveloper() {
		return mSettings.getBoolean(K_DEVELOPER_MODE, false);
	}

	/**
	 * commit writes synchronously, so the flag is on disk before this returns.
	 */
	public void setDeveloper(boolean enable) {
		mSettings.edit().putBoolean(K_DEVELOPER_MODE, enable).commit();
	}

	/**
	 * Never returns null: a missing or unparsable stored string yields an empty JSONObject, so
	 * callers see every key as absent.
	 */
	public JSONObject getConfig() {
		String configStr = mSettings.getString(K_BT_CONFIG, null);
		JSONObject config = new JSONObject();
		if (configStr != null)
			try {
				config = new JSONObject(configStr);
			} catch (JSONException e) {
				Log.e("uooops", e);
			}
		return config;
	}

	public void setConfig(JSONObject config) {
		if (config != null) {
			mSettings.edit().putString(K_BT_CONFIG, config.toString()).commit();
		}
	}

	/**
	 * Reads authentication.zainodigitale.enabled. For example
	 * {"authentication":{"zainodigitale":{"enabled":true}}} gives true, and any missing level
	 * gives false.
	 */
	public boolean isZDEnabled() {
		JSONObject config = getConfig();
		if (config != null) {
			JSONObject auth = config.optJSONObject("authentication");
			if (auth != null) {
				JSONObject zd = auth.optJSONObject("zainodigitale");
				if (zd != null) return zd.optBoolean("enabled", false);
			}
		}
		return false;
	}

	/**
	 * Needs both activation_codes.enabled to be true in the stored config and a logged-in user
	 * according to a fresh AccountManager.
	 */
	public boolean isBookActivationEnabled() {
		JSONObject config = getConfig();
		boolean enabled = false;
		if (config != null) {
			JSONObject activation = config.optJSONObject("activation_codes");
			if (activation != null) enabled = activation.optBoolean("enabled");
		}
		if (!enabled)
			return false;

		AccountManager mAccountManager = new AccountManager(this);
		return mAccountManager.isLogged();
	}

	/**
	 * Fresh install: the stored code is 0, so an install event is sent, doUpgrade(0, current)
	 * runs, the code is saved and an update event from 0 is sent. Going from 41 to 42 calls
	 * doUpgrade(41, 42). Going from 42 to 41 calls doDowngrade. Equal codes do nothing.
	 */
	private void doVersionCheck() {
		int dbVersion = mSettings.getInt(K_VERSION, 0);

		// No stored app version or OS version: treat as a new install
		if (dbVersion == 0) sendInstallEvent();
		else {
			String dbOSVersion = mSettings.getString(K_OS_VERSION, "");
			// A stored app version without a stored OS version is also reported as an install.
			if (dbOSVersion.equals("")) sendInstallEvent();
		}

		int version = getBooktabVersionCode(this);
		if (dbVersion != version) {
			AppManager mAppmanager = new AppManager(this);
			if (dbVersion < version)
				mAppmanager.doUpgrade(dbVersion, version);
			else
				mAppmanager.doDowngrade(dbVersion, version);
			mSettings.edit().putInt(K_VERSION, version).commit();

			// Send update event
			sendUpdateEvent(dbVersion, version);
		}
	}

	/**
	 * The first run only records the OS version. An OS update event is sent only when a non-empty
	 * stored value differs from Build.VERSION.RELEASE.
	 */
	private void doOSVersionCheck() {
		String dbOSVersion = mSettings.getString(K_OS_VERSION, "");
		String osVersion = Build.VERSION.RELEASE;
		if (!dbOSVersion.equals(osVersion)) {
			mSettings.edit().putString(K_OS_VERSION, osVersion).commit();
			// Send update event
			if (!"".equals(dbOSVersion)) sendOSUpdateEvent();
		}
	}

	// Event logging
	private void sendInstallEvent () {
		// Events built during onCreate get whatever sessionId holds then, which is null unless
		// setSessionId ran earlier.
		new InstallEvent(this, sessionId, true);
	}

	private void sendUpdateEvent (int older, int newer) {
		new UpdateEvent(this, sessionId, true, older, newer);
	}

	private void sendOSUpdateEvent () {
		new OSUpdateEvent(this, sessionId, true);
	}

	@Override
	public void onTerminate() {
		Global.RemoveTmp();
		super.onTerminate();
	}

	/**
	 * Static and process-wide; it reflects whichever of activityResumed or activityPaused was
	 * called last, and is false before the first activityResumed.
	 */
	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	/**
	 * True as soon as any one of these Build-property checks matches a typical emulator value.
	 */
	public static boolean isEmulator(){
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}
}
