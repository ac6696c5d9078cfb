/*
 * Hosts a SCORM exercise in a WebView by loading a bundled wrapper page from assets. When the page
 * finishes loading, it injects a stylesheet (plus a URL polyfill below Android 5.0) and calls the
 * page's openpopup with the exercise path and any saved state. The page sends state back through a
 * bridge registered as "bt", and each report is committed to SharedPreferences, with the file
 * chosen by volume and chapter and the entry keyed by exercise UUID. On back press the page is
 * asked to unload, and the activity finishes when the page replies or after a 5-second timeout,
 * whichever comes first.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.util.IOUtilities;
import it.dordalix.booktab.util.Log;

import java.util.Arrays;

/**
 * Build the launching Intent with getActionHandler so that all four extras read in onCreate are
 * set.
 */
public class ScormExerciseActivity extends Activity {

    /**
     * Prefix of the preferences file name; the full name is prefix + volume ID + "#" + chapter ID,
     * so volume "12" and chapter "3" give "ScormActivityPreferences12#3". onPageFinished and
     * saveExerciseData build this name separately and must stay in sync.
     */
    public static final String PREFERENCES_NAME = "ScormActivityPreferences";

    /**
     * Extra keys written by getActionHandler and read back in onCreate.
     */
    private static final String EXTRA_SCORM_ACTIVITY_VOLUME_ID = "scormActivityVolumeId";
    private static final String EXTRA_SCORM_ACTIVITY_CHAPTER_ID = "scormActivityChapterId";
    private static final String EXTRA_SCORM_ACTIVITY_UUID = "scormActivityUuid";
    private static final String EXTRA_SCORM_ACTIVITY_URI = "scormActivityUri";

    private static final String CSS_FILE_EXTENSION = ".css";
    private static final String JS_FILE_EXTENSION = ".js";

    /**
     * Whitelist checked by injectFileFromAssets; any extension added here also needs a case in
     * generateFileInjectionJavaScriptCode.
     */
    private static final String[] SUPPORTED_FILE_EXTENSIONS_FOR_INJECTION = {
            CSS_FILE_EXTENSION, JS_FILE_EXTENSION
    };

    private final String mScormWrapperPath = "file:///android_asset/kitaboo/scorm-wrapper/index.html";

    private WebView mEngine;
    private Context mContext;

    private String mScormActivityVolumeId = "";
    private String mScormActivityChapterId = "";
    private String mScormActivityUuid = "";
    private String mScormActivityPath = "";
    /**
     * Concatenated verbatim as the second argument of openpopup. Saved data replaces it exactly as
     * the page sent it through sendDataToApp.
     */
    private String mScormData = "'{}'"; // Quoted so it is passed to the JS code as a string.

    /**
     * Set by onBackPressed and cleared by completeOnBackPressed; tells the bridge whether incoming
     * data should also close the activity.
     */
    private boolean hasUserPressedBackButton = false;
    private Handler closeExerciseOnTimeoutHandler = null;
    /**
     * Only read below Lollipop, so the polyfill is injected once per activity instance.
     */
    private boolean mPageAlreadyLoaded = false;

    class HurixAppInterface{
        @JavascriptInterface
        public void sendDataToApp(final String scormActivityData){
            // Bridge calls arrive on a WebView background thread, so the work moves to the UI
            // thread, where the Handler, the flags and finish are used.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Saving happens on every report, not only on close, so progress sent while
                    // the exercise runs is kept too.
                    boolean saveResult = saveExerciseData(scormActivityData);
                    if(!saveResult){
                        Log.w("Could not save exercise progress. Try again.");
                    }
                    // A reply after back press is the answer to unloadIframe. The pending timeout
                    // is cancelled first so completeOnBackPressed does not run a second time.
                    if(hasUserPressedBackButton) {
                        if(closeExerciseOnTimeoutHandler != null){
                            closeExerciseOnTimeoutHandler.removeCallbacksAndMessages(null);
                        }
                        completeOnBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ScormExerciseActivity.onCreate");

        // Kept for the Toast shown from the chrome client.
        mContext = this;

        setContentView(R.layout.browser);

        Intent intent = getIntent();
        // TODO: add checks to ensure "intent" has been created properly with putExtra calls.
        mScormActivityVolumeId = intent.getStringExtra(EXTRA_SCORM_ACTIVITY_VOLUME_ID);
        mScormActivityChapterId = intent.getStringExtra(EXTRA_SCORM_ACTIVITY_CHAPTER_ID);
        mScormActivityUuid = intent.getStringExtra(EXTRA_SCORM_ACTIVITY_UUID);
        mScormActivityPath = intent.getStringExtra(EXTRA_SCORM_ACTIVITY_URI);

        // The browser layout must contain a WebView with ID web_engine.
        mEngine = (WebView) findViewById(R.id.web_engine);

        // JavaScript is needed for the injected files, the openpopup call and the "bt" bridge.
        mEngine.getSettings().setJavaScriptEnabled(true);
        mEngine.getSettings().setLoadWithOverviewMode(true);
        mEngine.getSettings().setUseWideViewPort(true);
        mEngine.getSettings().setDomStorageEnabled(true);
        // Fixes zoom at 100 so the system font-size setting does not rescale the exercise.
        mEngine.getSettings().setTextZoom(100);
        // Let the wrapper page access local content and files.
        mEngine.getSettings().setAllowContentAccess(true);
        mEngine.getSettings().setAllowFileAccess(true);
        // setAllowFileAccessFromFileURLs exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mEngine.getSettings().setAllowFileAccessFromFileURLs(true);
        }

        // The wrapper page is not loaded here; onResume loads it after the clients and the bridge
        // are in place.
        setWebClient();
    }

    protected void setWebClient() {
        mEngine.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards page console output to the app log.
                Log.d("JSConsole: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("JsAlert: " + message);
                // The alert text is also shown to the user as a long Toast.
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                return super.onJsAlert(view, url, message, result);
            }
        });
        mEngine.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Below Android 5.0 the URL polyfill is injected, only on the first page load.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !mPageAlreadyLoaded) {
                    mPageAlreadyLoaded = true;
                    injectFileFromAssets("kitaboo/scorm-wrapper/url_polyfill_minified.js");
                }

                // The stylesheet is injected on every page load, unlike the polyfill.
                injectFileFromAssets("kitaboo/scorm-wrapper/custom_scorm_stylesheet.css");

                // If a previous state is found, retrieve it so it can be passed to the SCORM wrapper.
                SharedPreferences sharedPreferences = getSharedPreferences(
                        PREFERENCES_NAME + mScormActivityVolumeId + "#" + mScormActivityChapterId,
                        Context.MODE_PRIVATE);
                // With an empty UUID no saved state is looked up and mScormData keeps its current
                // value.
                if (!mScormActivityUuid.isEmpty()) {
                    String previousScormData =
                            sharedPreferences.getString(mScormActivityUuid, "");
                    if (!previousScormData.isEmpty()) {
                        mScormData = previousScormData;
                    }
                }

                // For example, path "a/index.html" with nothing saved runs
                // openpopup('a/index.html','{}');. Because mScormData is a field, a value loaded
                // here is still used on later loads in this instance.
                executeJs("openpopup('" + mScormActivityPath + "'," + mScormData + ");");
            }
        });
        // Exposes the bridge to the page as the global object "bt", so the page calls
        // bt.sendDataToApp(data).
        mEngine.addJavascriptInterface(new HurixAppInterface(), "bt");
    }

    /**
     * Pairs with onCreate, which reads these same four extras back.
     */
    public static Intent getActionHandler(Context context,
                                          String scormActivityVolumeId,
                                          String scormActivityChapterId,
                                          String scormActivityUuid,
                                          String scormActivityUri){
        Intent intent = new Intent(context,ScormExerciseActivity.class);
        intent.putExtra(EXTRA_SCORM_ACTIVITY_VOLUME_ID, scormActivityVolumeId);
        intent.putExtra(EXTRA_SCORM_ACTIVITY_CHAPTER_ID, scormActivityChapterId);
        intent.putExtra(EXTRA_SCORM_ACTIVITY_UUID, scormActivityUuid);
        intent.putExtra(EXTRA_SCORM_ACTIVITY_URI, scormActivityUri);
        return intent;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("ScormExerciseActivity.onRestoreInstanceState");

        // Resumes the WebView after state restore; any exception is logged and not rethrown.
        if(mEngine!=null){
            try{
                Log.d("mEngine.onResume");
                mEngine.onResume();
            }
            catch(Exception ex){
                Log.e("mEngine.onResume ex: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("ScormExerciseActivity.onBackPressed");

        // The flag is set before unloadIframe runs so that the page's reply is treated as the
        // closing one.
        hasUserPressedBackButton = true;
        notifyWrapperThatExerciseIsBeingClosed();
        // Close the exercise anyway if the wrapper does not send its data back within 5 seconds.
        closeExerciseOnTimeoutHandler = new Handler();
        closeExerciseOnTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w("Reached timeout, closing exercise. Most likely something went wrong on the JavaScript side.");
                completeOnBackPressed();
            }
        }, 5000);
    }

    /**
     * Reached either from the bridge or from the timeout; the bridge path removes the timeout
     * first. The flag is reset before finishing.
     */
    private void completeOnBackPressed() {
        hasUserPressedBackButton = false;
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The URL is null only before the first load. Later resumes, such as returning from the
        // background, keep the current page and its state instead of reloading.
        if (mEngine.getUrl() == null) {
            mEngine.loadUrl(mScormWrapperPath);
        }
    }

    private void executeJs(String js) {
        // evaluateJavascript exists from API 19. Below that, every call is dropped: injections,
        // openpopup and unloadIframe.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.w("\"evaluateJavascript\" not supported on Android versions below 4.4 (the same goes for SCORM exercises anyway). Current version: " + Build.VERSION.RELEASE);
            return;
        }

        Log.d("Executing JS code: " + js);
        // The null callback means the script's result is ignored.
        mEngine.evaluateJavascript(js, null);
    }

    private void injectFileFromAssets(String fileToInjectPath) {
        // The extension is taken from the last dot, so "custom_scorm_stylesheet.css" gives ".css".
        String fileExtension = fileToInjectPath.substring(fileToInjectPath.lastIndexOf('.'));
        if (!Arrays.asList(SUPPORTED_FILE_EXTENSIONS_FOR_INJECTION).contains(fileExtension)) {
            Log.e("Trying to inject a file of an unsupported type: " + fileExtension);
            return;
        }

        try {
            // The whole asset is read into memory; any failure is caught below and logged, and
            // nothing is injected.
            byte[] fileToInjectBytes = IOUtilities.readAssetsFile(this, fileToInjectPath);

            String jsInjectionCode = generateFileInjectionJavaScriptCode(fileExtension, fileToInjectBytes);
            // An empty string is the signal for an unsupported extension.
            if (jsInjectionCode.isEmpty()) {
                // Log error already handled by called method.
                return;
            }

            executeJs(jsInjectionCode);

        } catch (Exception e) {
            Log.e("Caught exception while injecting file into the SCORM wrapper: " + e.getMessage(), e);
        }
    }

    private void notifyWrapperThatExerciseIsBeingClosed() {
        executeJs("unloadIframe();");
    }

    /**
     * commit writes synchronously and its boolean is returned to the bridge; nothing is written
     * unless all three IDs are non-empty.
     */
    private boolean saveExerciseData(String latestScormData) {
        if(!mScormActivityVolumeId.isEmpty() && !mScormActivityChapterId.isEmpty() && !mScormActivityUuid.isEmpty()){
            boolean commitResult = getSharedPreferences(
                    PREFERENCES_NAME + mScormActivityVolumeId + "#" + mScormActivityChapterId,
                    Context.MODE_PRIVATE).edit().putString(mScormActivityUuid,
                    latestScormData).commit();
            if(!commitResult){
                Log.w("Could not save exercise progress. Try again.");
            }
            return commitResult;
        }
        else{
            Log.w("Cannot save exercise progress because Volume ID, Chapter ID or Exercise UUID is empty.");
        }
        return false;
    }

    /**
     * Returns a self-invoking JavaScript function that appends a script or style element to the
     * head, with the file content decoded by atob from Base64, or returns an empty string for
     * other extensions.
     */
    private String generateFileInjectionJavaScriptCode(String fileExtension, byte[] fileToInjectBytes) {
        String codeInjectionTagName;
        String injectedFileMimeType;
        switch (fileExtension) {
            case JS_FILE_EXTENSION:
                codeInjectionTagName = "script";
                injectedFileMimeType = "text/javascript";
                break;
            case CSS_FILE_EXTENSION:
                codeInjectionTagName = "style";
                injectedFileMimeType = "text/css";
                break;
            // Not reached from injectFileFromAssets, which filters out unsupported extensions first.
            default:
                Log.e("Unknown file extension: \"" + fileExtension + "\". Cannot generate injection code.");
                return "";
        }

        StringBuilder injectedFileJsp = new StringBuilder();
        injectedFileJsp
                .append("(function() {")
                // The wrapping function keeps the injected variables out of the global scope.
                .append("var parent = document.getElementsByTagName('head').item(0);")
                .append("var script = document.createElement('")
                .append(codeInjectionTagName)
                .append("');")
                .append("script.type = '")
                .append(injectedFileMimeType)
                .append("';")
                .append("script.innerHTML = window.atob('")
                .append(Base64.encodeToString(fileToInjectBytes, 0, fileToInjectBytes.length, Base64.NO_WRAP))
                .append("');")
                .append("parent.appendChild(script)")
                .append("})()");

        return injectedFileJsp.toString();
    }
}
