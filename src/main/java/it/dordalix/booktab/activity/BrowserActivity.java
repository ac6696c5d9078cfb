/*
 * Shows a URI in a WebView with JavaScript and DOM storage enabled. When started with a base path,
 * the URI is treated as relative and prefixed with the localhost address on a fixed port. A
 * BooktabWebServer serving that directory is then obtained and started in onResume and stopped in
 * onDestroy. The page loads in onResume and is replaced by about:blank in onPause, so returning to
 * the screen reloads the start URI.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.server.BooktabWebServer;
import it.dordalix.booktab.util.Log;

import java.io.File;

public class BrowserActivity extends Activity {
    protected static final String EXTRA_URI = "uri";
    protected static final String EXTRA_BASE_PATH = "basePath";
    protected String mStartUri;
    protected WebView mEngine;
    protected Context mContext;
    
    /**
     * The same port is used for the rewrite in onCreate and for the server started in onResume, so
     * both point at one place.
     */
    private static final int PORT = 11477;
    
    private BooktabWebServer mServer;
    private File mBasePath;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BOOKTAB", "BrowserActivity.onCreate");
        mContext = this;
        setContentView(R.layout.browser);
        Intent intent = getIntent();
        mStartUri = intent.getStringExtra(EXTRA_URI);
        // Only a base path switches to the local server. For example, a relative uri such as
        // book/index.html becomes that path on localhost at PORT.
        if ( intent.hasExtra(EXTRA_BASE_PATH) ) {
            mBasePath = new File(intent.getStringExtra(EXTRA_BASE_PATH));
            mStartUri = "http://localhost:" + PORT + "/" + mStartUri;
        }
        Log.d("uri: " + mStartUri);
        mEngine = (WebView)findViewById(R.id.web_engine);
        setWebClient();
        mEngine.getSettings().setJavaScriptEnabled(true);
        mEngine.getSettings().setLoadWithOverviewMode(true);
        mEngine.getSettings().setUseWideViewPort(true);
        mEngine.getSettings().setDomStorageEnabled(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        switch ( itemId ) {
            case R.id.mn_chiudi:
                finish();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * Without a base path, the URI is loaded as given and no local server is started.
     */
    public static Intent getActionHandler(Context context, String uri) {
        Intent i = new Intent(context, BrowserActivity.class);
        i.putExtra(EXTRA_URI, uri);
        return i;
    }
    
    /**
     * A null basePath leaves the extra out, which makes this the same as the two-argument form.
     */
    public static Intent getActionHandler(Context context, String basePath, String uri) {
        Intent i = new Intent(context, BrowserActivity.class);
        i.putExtra(EXTRA_URI, uri);
        if ( basePath != null ) {
            i.putExtra(EXTRA_BASE_PATH, basePath);
        }
        return i;
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("BOOKTAB", "BrowserActivity.onRestoreInstanceState");
        // Resumes the WebView after a restore. Any exception is logged instead of ending the
        // activity.
        if ( mEngine != null ) {
            try {
                Log.d("BOOKTAB", "mEngine.onResume");
                mEngine.onResume();
                } catch (Exception e) {
                    Log.e("BOOKTAB", "mEngine.onResume ex: " + e.getMessage(), e);
                }

        }
    }
    
    protected void setWebClient() {
        mEngine.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("BOOKTAB", "JSConsole: " + cm.message());
                return super.onConsoleMessage(cm);
            }
            
            // Also shows the alert text as a toast, then leaves the dialog to the default
            // handling.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Log.d("BOOKTAB", "JsAlert: " + message);
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                return super.onJsAlert(view, url, message, result);
            }
        });
        mEngine.setWebViewClient(new WebViewClient() {
            // Loads each link the user follows in this same WebView instead of passing it to
            // another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
    }
    
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("BOOKTAB", "BrowserActivity.onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }
    
    public void onBackPressed() {
        Log.d("BOOKTAB", "BrowserActivity.onBackPressed");
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Unloading the page here means the loadUrl in onResume starts from the start URI again.
        mEngine.loadUrl("about:blank");
        Log.d("BOOKTAB", "BrowserActivity.onPause");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if ( mBasePath != null ) {
            Log.d("BOOKTAB", "Starting mServer");
            // The server is fetched and started again on every resume, but stopped only when the
            // activity is destroyed.
            mServer = BooktabWebServer.getInstance(PORT, mBasePath, mContext);
            mServer.start();
        }
        mEngine.loadUrl(mStartUri);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( mBasePath != null && mServer != null ) {
            mServer.stop();
        }
    }

}
