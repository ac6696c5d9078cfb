/*
 * Builds and sends a feedback report. The constructor assigns a random UUID as event id and
 * assembles a JSON payload with the message and three sections: user (account, associated editor
 * accounts, book count, cloud state), device (OS, model, memory, free disk, connectivity) and
 * application (version, build, the given current view). send posts the payload; on success it
 * shows a confirmation toast, or, if attachScreenshot was called, first uploads the screenshot
 * file under the same event id and shows the toast once that upload finishes. A JSON error is
 * logged and leaves the affected object partly filled instead of aborting.
 */
package it.dordalix.booktab.element;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StatFs;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.EmptyResponse;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedback {

    /**
     * Random UUID string created once per instance; sent with the payload and reused as the id of
     * the screenshot upload.
     */
    private String mEventId;
    private String mUserFeedbackMessage;

    private JSONObject mPayload;
    private JSONObject mUserInfo;
    private JSONObject mDeviceInfo;
    private JSONObject mApplicationInfo;

    protected Context mContext;
    private BooktabApplication mBooktabApplication;

    /**
     * Set only by attachScreenshot; the success callback of send checks it to decide whether a
     * second upload follows.
     */
    private boolean mScreenshotIsIncluded = false;
    private String mScreenshotFilePath = "";

    /**
     * All sections are gathered here, so the account, app state, volume count and device readings
     * are those at construction time, not at send time.
     */
    public UserFeedback(Context context, JSONObject currentView, String userFeedbackMessage) {
        this.mContext = context;
        this.mBooktabApplication = (BooktabApplication) this.mContext.getApplicationContext();
        this.mUserFeedbackMessage = userFeedbackMessage;
        this.mPayload = new JSONObject();
        this.mEventId = UUID.randomUUID().toString();

        // Prepare user feedback data
        this.mUserInfo          = generateUserInfoJSON();
        this.mDeviceInfo        = generateDeviceInfoJSON();
        this.mApplicationInfo   = generateApplicationInfoJSON(currentView);

        try {
            // put returns the same object, so the chain fills one object; a JSONException stops
            // the chain and later keys are missing.
            this.mPayload.put("id", this.mEventId)
                    .put("message", this.mUserFeedbackMessage)
                    .put("user", this.mUserInfo)
                    .put("device", this.mDeviceInfo)
                    .put("application", this.mApplicationInfo);
        } catch (JSONException e) {
            Log.e("Could not generate payload object for user feedback. Error message: " + e.getMessage());
        }
    }

    public String getId() {
        return this.mEventId;
    }
    
    public JSONObject getPayload() {
        return this.mPayload;
    }

    /**
     * Defaults are empty strings and zero, so an unknown login code or a missing cloud state gives
     * "" in the JSON rather than null.
     */
    private JSONObject generateUserInfoJSON () {
        JSONObject userInfoJSON                     = new JSONObject();
        JSONArray associatedWithJSONArray           = new JSONArray();
        String btUsername                           = "";
        String myzUsername                          = "";
        String role                                 = "";
        String loggedWith                           = "";
        String appStateId                           = "";
        int numberOfBooks                           = 0;

        // Retrieve all the user's information and generate the corresponding JSON object
        AccountManager accountManager               = new AccountManager(this.mContext);
        Account account                             = accountManager.getAccount();
        Account.Editore editore;
        JSONObject jsonObject;

        // A missing or dummy account is reported as "Anonymous" with role "student" and an empty
        // associated_with array.
        if(account != null && !account.isDummy()) {
            btUsername = account.getBtUsername();
            role = account.getRole();

            // Login codes 0 to 3 map to fixed labels; any other value leaves logged_with empty.
            switch (account.getLoggedWith()) {
                case 0:
                    loggedWith = "booktab";
                    break;

                case 1:
                    loggedWith = "zanichelli";
                    break;

                case 2:
                    loggedWith = "loescher";
                    break;

                case 3:
                    loggedWith = "zaino_digitale";
                    break;
            }

            // myz_username comes only from the editor with id 1, and only when isZanichelliUser
            // holds; editore is assigned inside the condition.
            if(account.isZanichelliUser() && (editore = account.getEditore(1)) != null){
                myzUsername = editore.getUsername();
            }

            // One associated_with entry per editor; ids outside 1 to 3 get an empty editor name,
            // and role is always sent as an empty string.
            for (Account.Editore singleEditore : account.getEditori()) {
                jsonObject = new JSONObject();
                String singleEditoreUsername = singleEditore.getUsername();
                String singleEditorName = "";
                switch (singleEditore.getId()) {
                    case 1:
                        singleEditorName = "zanichelli";
                        break;

                    case 2:
                        singleEditorName = "loescher";
                        break;

                    case 3:
                        singleEditorName = "zaino_digitale";
                        break;
                }
                try {
                    jsonObject.put("username", singleEditoreUsername)
                            .put("editor", singleEditorName)
                            .put("role", "");
                    associatedWithJSONArray.put(jsonObject);
                } catch (JSONException e) {
                    Log.e("Could not generate \"associated_with\" object for user feedback." +
                            " Error message: " + e.getMessage());
                }
            }
        } else {
            btUsername = "Anonymous";
            role = "student";
        }

        AppManager appManager = new AppManager(this.mBooktabApplication);
        // A null current state leaves active_cloud_state_id empty.
        if(appManager.getCurrentState() != null){
            appStateId =  appManager.getCurrentState();
        }

        VolumeManager volumeManager = new VolumeManager(this.mContext);
        // The book count is read from VolumeManager at construction time.
        numberOfBooks = volumeManager.getVolumesCount();

        try {
            userInfoJSON.put("username", btUsername)
                    .put("myz_username", myzUsername)
                    .put("role", role)
                    .put("logged_with", loggedWith)
                    .put("associated_with", associatedWithJSONArray)
                    .put("number_of_books", numberOfBooks)
                    .put("active_cloud_state_id", appStateId)
                    .put("role", role);
        } catch (JSONException e) {
            Log.e("Could not generate \"user\" object for user feedback." +
                    " Error message: " + e.getMessage());
        }

        return userInfoJSON;
    }

    /**
     * Memory and disk figures are sent as strings formatted by FileUtil.humanReadableByteCount,
     * not as raw byte counts.
     */
    private JSONObject generateDeviceInfoJSON () {
        JSONObject deviceInfoJSON           = new JSONObject();

        String platform                     = "android";
        String operatingSystemLabel         = "Android " + Build.VERSION.RELEASE;
        // Brand and model are lowercased and joined with a space.
        String brandLowerCase               = Build.BRAND.toLowerCase();
        String modelLowerCase               = Build.MODEL.toLowerCase();
        String deviceBrandModel             = brandLowerCase + " " + modelLowerCase;

        String ram                          = "";
        String ramAvailable                 = "";
        String diskSpaceAvailable           = "";

        String connectionStatus             = "";
        String connectionType               = "";

        // Device's ram and available ram
        ActivityManager am = (ActivityManager) this.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Total and available memory come from the same MemoryInfo snapshot.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        ram = FileUtil.humanReadableByteCount(mi.totalMem, false);
        ramAvailable = FileUtil.humanReadableByteCount(mi.availMem, false);

        // Device's disk space available (data folder)
        diskSpaceAvailable = FileUtil.humanReadableByteCount(bytesAvailable(this.mBooktabApplication.getLocalPath()), false);

        // Connection status
        connectionStatus = this.mBooktabApplication.getInternetHelper().checkConnectivity() ?  "online" : "offline";

        // Connection type
        switch (this.mBooktabApplication.getInternetHelper().getConnectivityType()) {
            // TYPE_DUMMY and any type without a case here leave connection_type empty.
            case ConnectivityManager.TYPE_BLUETOOTH:
                connectionType = "bluetooth";
                break;

            case ConnectivityManager.TYPE_DUMMY:
                connectionType = "";
                break;

            case ConnectivityManager.TYPE_ETHERNET:
                connectionType = "ethernet";
                break;

            case ConnectivityManager.TYPE_MOBILE:
                connectionType = "cellular";
                break;

            case ConnectivityManager.TYPE_WIFI:
                connectionType = "wifi";
                break;

            case ConnectivityManager.TYPE_VPN:
                connectionType = "vpn";
                break;
        }

        try {
            deviceInfoJSON.put("platform", platform)
                    .put("operating_system", operatingSystemLabel)
                    .put("model", deviceBrandModel)
                    .put("ram", ram)
                    .put("ram_available", ramAvailable)
                    .put("available_disk_space", diskSpaceAvailable)
                    .put("connection_status", connectionStatus)
                    .put("connection_type", connectionType);
        } catch (JSONException e) {
            Log.e("Could not generate \"device\" object for user feedback." +
                    " Error message: " + e.getMessage());
        }

        return deviceInfoJSON;
    }

    /**
     * A null currentView leaves current_view out of the object, since JSONObject.put with a null
     * value removes the key.
     */
    private JSONObject generateApplicationInfoJSON(JSONObject currentView) {
        JSONObject applicationInfoJSON      = new JSONObject();
        String versionNumber                = BooktabApplication.getBooktabVersionName(this.mContext);
        int buildNumber                     = BooktabApplication.getBooktabVersionCode(this.mContext);

        try {
            applicationInfoJSON.put("version_number", versionNumber)
                    .put("build_number", buildNumber)
                    .put("current_view", currentView);
        } catch (JSONException e) {
            Log.e("Could not generate \"application\" object for user feedback." +
                    " Error message: " + e.getMessage());
        }

        return applicationInfoJSON;
    }

    /**
     * Only records the path; nothing is read until the payload upload succeeds, and the flag is
     * read in that callback, so call this before send.
     */
    public void attachScreenshot(String screenshotFilePath) {
        this.mScreenshotIsIncluded = true;
        this.mScreenshotFilePath = screenshotFilePath;
    }

    /**
     * Each call creates a new provider and posts the payload under the same event id.
     */
    public void send() {
        BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(this.mContext);

        // Send user feedback
        provider.sendUserFeedback(
                this.getId(),
                this.getPayload(),
                new EmptyResponse() {
                    @Override
                    public void done(Boolean success) {
                        Log.d("Successfully sent user feedback.");
                        // With a screenshot the success toast waits for the screenshot upload, so
                        // the user sees one outcome for both steps.
                        if(mScreenshotIsIncluded) {
                            sendScreenshot();
                        }else {
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(R.string.user_feedback_sent_successfully_text), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                },
                new AAHC.ErrorListener() {
                    @Override
                    public void onError(Exception e) {
                        Log.e("Error while sending user feedback. Error message: " + e.getMessage());
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(R.string.user_feedback_not_sent_text), Toast.LENGTH_SHORT)
                                .show();

                        // Code and message are logged only for HTTP errors that carry a body.
                        if ((e instanceof HttpException) && ((HttpException)e).getBody() != null) {
                            Log.e("Error code: " + ((HttpException) e).getCode());
                            Log.e("Error message: " + ((HttpException) e).getMessage());
                        }
                    }
                }
        );
    }

    /**
     * Reads the whole file into memory before uploading; a read failure logs and returns with no
     * upload, no toast and no file deletion.
     */
    private void sendScreenshot() {
        // An empty path means no screenshot path was given; only a warning is logged.
        if(!this.mScreenshotFilePath.isEmpty()) {
            byte screenshotData[] = new byte[0];
            BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(this.mContext);
            final File screenshotFile = new File(this.mScreenshotFilePath);

            // Read the screenshot data as a bytes array
            try {
                screenshotData = FileUtil.readFile(screenshotFile);
            } catch (IOException e) {
                Log.e("Error while reading feedback screenshot bytes. Error message: " + e.getMessage());
                return;
            }

            // Send screenshot
            provider.sendUserFeedbackScreenshot(
                    this.getId(),
                    screenshotData,
                    new EmptyResponse() {
                        @Override
                        public void done(Boolean success) {
                            Log.d("Successfully sent user feedback screenshot.");

                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(R.string.user_feedback_sent_successfully_text),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            // The screenshot file is deleted in both the success and the error
                            // callback, but not when reading it fails.
                            screenshotFile.delete();
                        }
                    },
                    new AAHC.ErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("Error while sending user feedback screenshot." +
                                    " Error message: " + e.getMessage());
                            Toast.makeText(
                                    mContext,
                                    mContext.getResources().getString(R.string.user_feedback_not_sent_text),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            if ((e instanceof HttpException) && ((HttpException)e).getBody() != null) {
                                Log.e("Error code: " + ((HttpException) e).getCode());
                                Log.e("Error message: " + ((HttpException) e).getMessage());
                            }

                            screenshotFile.delete();
                        }
                    }
            );
        } else {
            Log.w("Trying to send a screenshot which hasn't been set!");
        }
    }

    /**
     * Free space is block size times available blocks, e.g. 4096-byte blocks with 1,000,000
     * available give 4,096,000,000 bytes; the long getters are used from API 18 and the int
     * getters before it, with the product taken in long arithmetic.
     */
    private long bytesAvailable(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;
        if(Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return blockSize * availableBlocks;
    }
}
