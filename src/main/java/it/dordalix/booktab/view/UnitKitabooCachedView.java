/*
 * WebView that pre-fetches chapter pages from a local HTTP server so they are already in the
 * WebView cache when the user reaches them. After setChapter, loadNextPages starts a chain in
 * which loadPage requests one page, and onPageFinished records that page as cached and requests
 * the next index. The mRunning flag keeps a second chain from starting while a request is in
 * flight. mPageIndexToSrcMap turns each loaded URL back into its page index.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.element.kitaboo.Page;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class UnitKitabooCachedView extends WebView {

    private static final String TAG = "UnitKitabooView";
    /**
     * Number of pages after the current one to pre-fetch; with current page 5 the window ends at
     * page 8, and index 9 is the first one rejected.
     */
    private static final int K_PAGES_TO_FETCH = 3;
    private Chapter mChapter;
    private int mTotalChapterPages;
    private HashMap<String, Integer> mPageIndexToSrcMap;
    private int mCurrentPage = 0;
    /**
     * Indexes already loaded or marked as current, which the chain skips over.
     */
    private ArrayList<Integer> mCachedPages;
    private int mAnnotatedMode = 0;
    private boolean mRunning = false;
    private Context mContext;
    private WebChromeClient mWebChromeClient;

    public UnitKitabooCachedView(Context context) {
        super(context);

        mContext = context;
        mCachedPages = new ArrayList<Integer>();
        mPageIndexToSrcMap = new HashMap<String, Integer>();

        setWebClient();

        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Fixed at 100 so page rendering does not follow the system text-size setting.
        getSettings().setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }


    /**
     * Makes the WebView to cache the following K_PAGES_TO_FETCH
     *
     * @param currentPage currently shown page
     */
    public void loadNextPages(int currentPage) {

        mCurrentPage = currentPage;

        // The current page counts as cached, so the chain skips it.
        mCachedPages.add(mCurrentPage);

        // Starts from the page before the current one, clamped to 0 in loadPage. For page 5 it
        // loads 4, then on finish skips 5 and goes on with 6, 7 and 8.
        if (!mRunning) {
            loadPage(currentPage - 1);
        }

    }


    /**
     * Sets up the web client
     */
    protected void setWebClient() {

        mWebChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                Log.d(TAG, "[console.log] " + consoleMessage.message());

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                return super.onJsAlert(view, url, message, result);
            }
        };
        setWebChromeClient(mWebChromeClient);

        setWebViewClient(new WebViewClient() {

            /**
             * When a page has finished loading, it may launch the one which follows
             */
            @Override
            public void onPageFinished(WebView view, String url) {

                Log.d("Finished loading page: " + url);

                // Cleared first so loadNextPages can start a new chain if this one ends here.
                mRunning = false;

                int start = url.indexOf("/page");
                int end = url.indexOf("/?w");

                if (start == -1 || end == -1) {
                    Log.d("Could not determine the page that just finished loading.");
                    return;
                }

                // For a URL ending in /pageX/?w=..., this yields pageX, which must equal the src
                // key that loadPage stored for it.
                String pageSrc = url.substring(start + 1, end);

                // Let's get the page index
                int pageIndex = mPageIndexToSrcMap.get(pageSrc);

                mCachedPages.add(pageIndex);

                loadPage(pageIndex + 1);

            }
        });

    }

    /**
     * Sets the current chapter. All its data will be used
     *
     * @param chapter a Chapter object
     */
    public void setChapter(Chapter chapter) {

        if (chapter == null) {
            // This chapter is invalid. We will not set it.
            Log.e(TAG, "chapter nullo!!!");
            return;
        }

        mChapter = chapter;
        mTotalChapterPages = chapter.getPages().size();

    }

    /**
     * Loads the page and fetches the next pages after it
     *
     * @param pageIndex the index of the page
     */
    private void loadPage(int pageIndex) {

        if(mChapter == null) {
            Log.e("mChapter nullo!!!");
            return;
        }

        if (pageIndex < 0) {
            pageIndex = 0;
        }

        if (pageIndex >= mTotalChapterPages) {
            return;
        }

        if (pageIndex >= mCurrentPage + K_PAGES_TO_FETCH + 1) {
            return;
        }

        // Cached pages are skipped by recursing to the next index, so one call can walk past
        // several cached pages.
        if (mCachedPages.contains(pageIndex)) {
            loadPage(pageIndex + 1);
            return;
        }

        ArrayList<Page> pages = mChapter.getKitabooPages();
        // The range check above uses the size of getPages, but the page comes from
        // getKitabooPages. An index beyond the latter loads a blank page and ends the chain
        // without setting mRunning.
        if (pageIndex >= pages.size()) {
            loadUrl("about:blank");
            return;
        }

        if (!mRunning) {
            mRunning = true;
        }

        Page page = pages.get(pageIndex);

        String pageSrc = page.getSrc().replace(".xhtml", "");

        String firstUrl = "http://localhost:19745/single/"
                + mChapter.getUuid()
                + "/"
                + pageSrc
                + "/";

        String finalUrl = firstUrl
                + "?" // start the params
                + "w=600&h=800&vpw=600" // width, height and viewport dimensions
                + "&stte=" + mAnnotatedMode;

        Log.d("URL: " + finalUrl);

        loadUrl(finalUrl);

        // The entry is written here, before the asynchronous finish callback runs, so
        // onPageFinished can turn the extracted src back into this index.
        mPageIndexToSrcMap.put(pageSrc, pageIndex);

    }

    /**
     * Sets the annotated mode
     */
    public void setAnnotatedMode(int annotatedMode) {

        // Only URLs built afterwards carry the new value in the stte parameter; pages already
        // cached are not reloaded.
        mAnnotatedMode = annotatedMode;
    }

}
