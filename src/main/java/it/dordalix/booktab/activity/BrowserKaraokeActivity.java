/*
 * Shows a web app in the inherited browser engine and adds fullscreen playback for embedded video.
 * setWebClient installs a chrome client that logs script console output and shows alerts as
 * toasts. When the start URI finishes loading, it calls the page's initializeAndroidWebView
 * function. It also swaps the activity's content between the browser layout and a black fullscreen
 * container. The fields holding the custom view, its container, its callback and the hidden
 * browser layout are shared by onShowCustomView, onHideCustomView and onBackPressed, while
 * lifecycle callbacks drive the page with pauseVideo and stopVideo calls and pause, blank or
 * destroy the engine.
 */
package it.dordalix.booktab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.util.Log;

/**
 * Browser con gestione video embedded in finestra (fullscreen)
 */
public class BrowserKaraokeActivity extends BrowserActivity {

    public final static String WEBAPP = "karaoke";
    private WebChromeClient mWebChromeClient;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private LinearLayout mContentView;

    @Override
    protected void setWebClient() {
        mWebChromeClient = new WebChromeClient() {
            // A single match-parent params object is reused for both the container and the video
            // view, so the video fills the whole screen.
            FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            @Override
            public boolean onConsoleMessage(ConsoleMessage message){
                Log.d("BOOKTAB", "JSConsole: "+ message.message());
                return super.onConsoleMessage(message);
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("BOOKTAB", "JsAlert: "+ message);
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                // The default implementation returns false, so the WebView still shows its own
                // alert dialog in addition to the toast.
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Progress reaches 100 for every page loaded, but the init script is injected only
                // when the loaded URL equals the start URI.
                if(newProgress==100){
                    String url = view.getUrl();
                    if(url.equals(mStartUri)){
                        Log.d("BOOKTAB", "Loaded 100%: "+ view.getUrl());
                        mEngine.loadUrl("javascript:initializeAndroidWebView();");
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                Log.d("BOOKTAB", "onShowCustomView");
                // Only one custom view is shown at a time; a second request is refused at once by
                // telling its callback the view is hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                // The browser layout is kept in mContentView so onHideCustomView can put it back
                // with setContentView.
                mContentView = (LinearLayout) findViewById(R.id.browser);
                mContentView.setVisibility(View.GONE);
                mCustomViewContainer = new FrameLayout(BrowserKaraokeActivity.this);
                mCustomViewContainer.setLayoutParams(LayoutParameters);
                mCustomViewContainer.setBackgroundResource(android.R.color.black);
                view.setLayoutParams(LayoutParameters);
                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
                setContentView(mCustomViewContainer);
            }

            @Override
            public void onHideCustomView() {
                Log.d("BOOKTAB", "onHideCustomView");
                if (mCustomView == null)
                    return;

                // mCustomView is cleared so a later onShowCustomView is accepted again, and the
                // callback is told before the browser layout is restored.
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
            }
        };
        mEngine.setWebChromeClient(mWebChromeClient);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("BOOKTAB", "BrowserKaraokeActivity.onRestoreInstanceState");
        if(mEngine != null) {
            try {
                Log.d("BOOKTAB", "mEngine.onResume");
                // After a restore the engine is resumed; any failure is logged and otherwise
                // ignored.
                mEngine.onResume();

            } catch (Exception e) {
                Log.e("BOOKTAB", "mEngine.onResume ex: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("BOOKTAB", "BrowserKaraokeActivity.onSaveInstanceState");
        if(mEngine != null) {
            try {
                Log.d("BOOKTAB", "javascript:pauseVideo();");
                // Asks the page to pause its video before state is saved; the script runs inside
                // the page, not in this call.
                this.mEngine.loadUrl("javascript:pauseVideo();");
            } catch (Exception e) {
                Log.e("BOOKTAB", "mEngine.onSaveInstanceState ex: " + e.getMessage(), e);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Log.d("BOOKTAB", "BrowserKaraokeActivity.onBackPressed");
        // While fullscreen video is shown, Back only leaves fullscreen; a second Back then stops
        // the video and closes the activity.
        if (mCustomViewContainer != null && mCustomViewContainer.isShown()) {
            mWebChromeClient.onHideCustomView();
            return;
        }
        if(mEngine != null) {
            try {
                Log.d("BOOKTAB", "mEngine.onPause");
                mEngine.loadUrl("javascript:stopVideo();");
            } catch (Exception e) {
                Log.e("BOOKTAB", "mEngine.onPause ex: " + e.getMessage(), e);
            }
        }
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if(mEngine != null) {
            try {
                Log.d("BOOKTAB", "mEngine.destroy");
                // Loading a blank page first stops any playback before the engine is torn down,
                // and the finally block nulls the field even if destroy throws, so later
                // null-checking callbacks skip it.
                mEngine.loadUrl("about:blank");
                mEngine.destroy();
                mEngine = null;
            } catch(Exception e){
                Log.e("BOOKTAB", "mEngine.destroy ex: " + e.getMessage(), e);
            }finally {
                mEngine = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BOOKTAB", "BrowserKaraokeActivity.onPause");
        this.mEngine.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, which is why
        // onResume calls resumeTimers; loading about:blank also stops media in the page.
        this.mEngine.pauseTimers();
        this.mEngine.loadUrl("about:blank");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mEngine != null) {
            mEngine.resumeTimers();
            mEngine.onResume();
        }
    }

    public static Intent getActionHandler(Context ctx, String path, String srcFile) {
        Intent ih = new Intent(ctx, BrowserKaraokeActivity.class);
        // The source file goes in the "uri" extra and the base path in "basePath".
        ih.putExtra("uri", srcFile);
        ih.putExtra("basePath", path);
        return ih;
    }

}
