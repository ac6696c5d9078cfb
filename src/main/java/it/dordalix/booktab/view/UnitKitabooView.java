/*
 * Displays the pages of one chapter of a KitabooVolume in a WebView and turns taps on page links
 * into app actions. setVolume and setChapter must come first. setChapter reads the first page's
 * viewport meta tag, decrypting the page for volume versions above 2, to learn the page size.
 * gotoPDFPage then works out a viewport width once the view has a height, and loads a page URL
 * built from the chapter, the page source, that size and the annotated mode. WebView scale and
 * scroll changes update shared fields that sendOnPageDisplayed reports to the
 * UnitCommonViewListener. Page JavaScript calls the HurixApp bridge, which logs a link event,
 * checks that resources are downloaded and posts the matching request to the main thread.
 */
package it.dordalix.booktab.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.LinkClickedEvent;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.KitabooAssetRepositoryEntry;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.element.kitaboo.Page;
import it.dordalix.booktab.listener.DownloadAllResourcesListener;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.AppUtil;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.InvalidVersionNumberException;
import it.dordalix.booktab.util.KitabooPageUtil;
import it.dordalix.booktab.util.KitabooUtils;
import it.dordalix.booktab.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Implementazione di default per la visualizzazione di una pagina
 */
public class UnitKitabooView extends ObservableWebView implements UnitCommonView, ObservableWebView.OnScrollChangedCallback {

    /**
     * Per gli zoom considero il caso in cui ho zoommato la pagina di una quantità < 0.02X per riposizionare il flipping ed il click.
     */
    private static final float K_SCALE_MAX_DIFF = 0.02f;

    /**
     * Window in milliseconds after loadPage starts a load. Any scale change reported inside it is
     * taken as the page's initial scale, so the WebView's own fit-to-screen zoom after a load
     * becomes the new baseline.
     */
    private static final long K_MAX_LOADTIME = 800L;

    private static final String TAG = "UnitKitabooView";
    private KitabooVolume mVolume;
    private Context mContext;
    /**
     * Current WebView scale, updated in onScaleChanged and used to convert page widths into screen
     * offsets.
     */
    private float mScale = 1;
    /**
     * Scale reached right after a page load; -1 until the first onScaleChanged. onTouchEvent
     * compares mScale with it to decide whether swipes may turn pages.
     */
    private float mInitialScale = -1;
    private UnitCommonViewListener mUnitCommonViewListener;
    private UnitCommonListener mUnitCommonListener;
    private Chapter mChapter;
    private WebChromeClient mWebChromeClient;
    private boolean mFitWidth;
    private AlertDialog mLoadingDialog;

    /**
     * Lista degli asset del volume
     */
    private ArrayList<KitabooAssetRepositoryEntry> mCurrentUnitAssets = new ArrayList<>();

    /**
     * Per ogni asset all'interno del capitolo , tiene traccia del path e del suo UUID. (aka btbID).
     */
    private Map<String, String> mCurrentUnitAssetsPathToAssetsUuidMap = new HashMap<>();

    /**
     * Per ogni asset all'interno del capitolo , tiene traccia del path e del suo pageUUID.
     */
    private Map<String, String> mCurrentUnitAssetsPathToAssetsPageUuidMap = new HashMap<>();

    /**
     * Page size in CSS pixels read from the page's viewport meta tag. The default of 1 keeps the
     * division by mPageHeight in calculateViewport finite if parsing never succeeded.
     */
    private int mPageWidth = 1;
    private int mPageHeight = 1;
    /**
     * Index of the page last loaded; -1 until loadPage(int) runs. In double-page mode it is the
     * first page of the shown slide.
     */
    private int mCurrentPage = -1;
    /**
     * Uuid of the page shown. It is sent as the source page in every LinkClickedEvent.
     */
    private String mCurrentPageBtbid = "";
    /**
     * When true, onTouchEvent drops every touch, so neither swipes nor WebView scrolling happen.
     */
    private boolean mLocked = false;
    // Ultimo stato dello scrollView
    private int mCurrentLeft = 0;
    private int mCurrentTop = 0;
    /**
     * Per il cambio pagina tramite swipe
     */
    private GestureDetectorCompat mDetector;

    /**
     * Time the last loadUrl began, compared against K_MAX_LOADTIME in onScaleChanged.
     */
    private long mStartLoad = 0L;
    /**
     * Viewport width passed to the page as vpw; 0 means not computed yet, which makes gotoPDFPage
     * call calculateViewport.
     */
    private int mRealViewPortWidth = 0;

    /**
     * Value sent as the stte URL parameter; it only takes effect on the next loadPage call.
     */
    private int mAnnotatedMode = 0;
    private boolean mFitHeight;
    private KitabooPageUtil mPageUtil;
    /**
     * Double-page mode flag from init. It changes how URLs are built, how flings step and how many
     * pages OnPageDisplayed reports.
     */
    private boolean sideBySide;
    private DownloadAllResourcesListener mDownloadAllResourcesListener;

    /**
     * Handler on the main looper. JavaScript interface methods run on a WebView background thread,
     * so every listener call they trigger is posted here.
     */
    private Handler mMainThread;

    public UnitKitabooView(Context context) {
        super(context);

        mContext = context;

        // setWebClient installs its own empty scroll callback. The
        // setOnScrollChangedCallback(this) call below must follow it so that this view's onScroll
        // receives the scroll positions.
        setWebClient();
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setTextZoom(100);
        setOnScrollChangedCallback(this);
        // The fling detector that turns horizontal swipes into page changes; onTouchEvent feeds it
        // only near the initial scale.
        mDetector = new GestureDetectorCompat(mContext, new FlingListener());

        mMainThread = new Handler(Looper.getMainLooper());

        Log.i(TAG, "UA: " + getSettings().getUserAgentString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering for this WebView on API 11 and later.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }


    /**
     * Only logs; this view loads pages by chapter and page index, not from a file.
     */
    @Override
    public void openFile(File file) {
        Log.d(TAG, "Open file.. ");
    }

    /**
     * Only stores the settings; autoinit and readingMode are ignored. pageUtil must be a
     * KitabooPageUtil or the cast throws ClassCastException.
     */
    @Override
    public void init(UnitCommonViewListener commonViewListener, UnitCommonListener commonListener, boolean doublePages, boolean fitWidth, boolean fitHeight, boolean autoinit, int readingMode, BasePageUtil pageUtil) {
        sideBySide = doublePages;
        Log.d("SIDEBYSIDE " + sideBySide);
        mUnitCommonListener = commonListener;
        mUnitCommonViewListener = commonViewListener;
        mFitWidth = fitWidth;
        mFitHeight = fitHeight;
        mPageUtil = (KitabooPageUtil) pageUtil;
    }

    /**
     * setVolume must have been called first, because loadPage() reads mVolume to find and decrypt
     * the page file. A null chapter is logged but still assigned, and loadPage() then fails on it.
     */
    public void setChapter(Chapter c) {
        if (c == null) Log.e(TAG, "chapter nullo!!!");
        mChapter = c;
        loadPage();
    }

    /**
     * Reads only the size of the chapter's first page and uses it for every page. If anything
     * fails, the exception is logged and the previous sizes are kept.
     */
    private void loadPage() {
        String size_str;

        Page p = mChapter.getKitabooPages().get(0);
        if (p == null) return;
        mCurrentPageBtbid = p.getUuid();

        VolumeManager volumeManager = new VolumeManager(mContext);
        File bookdir = new File(volumeManager.getBookPath(mVolume.getIsbn()));
        File pagefile = new File(bookdir, mChapter.getUuid() + "/OPS/" + p.getSrc());

        try {

            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            // A version string that does not parse leaves ver at 0, so the page is read as a plain
            // file.
            float ver = 0;
            try {
                ver = Float.parseFloat(mVolume.getVersion());
            } catch (NumberFormatException e) {
                Log.e("Could not convert volume version from string to float. Error message: " + e.getMessage());
            }
            Document document;
            // Volumes with version above 2 store encrypted pages. The bytes are decrypted with the
            // secret derived from the original ISBN before XML parsing; older volumes are parsed
            // straight from disk.
            if (ver > 2) {
                byte[] decdata = KitabooUtils.decryptBlowFish(KitabooUtils.loadContent(bookdir, mChapter.getUuid() + "/OPS/" + p.getSrc()), KitabooUtils.getSecret(mVolume.getOriginalIsbn()));
                document = b.parse(new ByteArrayInputStream(decdata));
            } else {
                document = b.parse(new FileInputStream(pagefile));
            }

            XPath xPath = XPathFactory.newInstance().newXPath();
            // Pulls the content attribute of the viewport meta tag, for example "width=768,
            // height=1024". An absent tag yields an empty string, which matches no key and leaves
            // the sizes unchanged.
            size_str = (String) xPath.evaluate("/html/head/meta[@name='viewport']/@content", document, XPathConstants.STRING);
            if (size_str != null) {
                // With "width=768, height=1024" the loop sets mPageWidth to 768 and mPageHeight to
                // 1024. Other keys are skipped. A non-numeric value throws into the catch below,
                // leaving the fields set so far.
                String[] size_data = size_str.split(",");
                for (int i = 0; i < size_data.length; i++) {
                    String el[] = size_data[i].trim().split("=");

                    if (el[0].equals("width")) {
                        mPageWidth = Integer.parseInt(el[1]);
                    } else if (el[0].equals("height")) {
                        mPageHeight = Integer.parseInt(el[1]);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Unable to parse " + pagefile.getAbsolutePath(), e);
        }
    }

    @Override
    public void setVolume(VolumeBase volume) {
        this.mVolume = (KitabooVolume) volume;
    }

    /**
     * Va alla pagina specificata
     *
     * @param pageno page number (0-based)
     */

    @Override
    public void gotoPDFPage(final int pageno) {
        // The first call defers until the WebView has been laid out, so the viewport can be sized
        // from real dimensions. Later calls go straight to loadPage(int).
        Log.d(TAG, "Goto page " + pageno);
        if (mRealViewPortWidth == 0) {
            Log.d(TAG, "mRealViewPortWidth == 0 checking WebView width..");
            if (this.getHeight() == 0) {
                /**
                 * Se la web view non ha ancora dimensioni, chiamo nuovamente la funzione dopo un pause
                 */
                mMainThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoPDFPage(pageno);
                    }
                }, 100);
                return;
            } else {
                // Runs only while mRealViewPortWidth is 0, so the viewport is computed once per
                // view, from the size at the first successful call.
                calculateViewport();
            }
        }
        this.loadPage(pageno);
    }

    /**
     * Calcola la viewport da assegnare alla pagina per centrare e contenere quest'ultima
     * nella WebView
     */
    private void calculateViewport() {

        // Picks a viewport width in CSS pixels such that the WebView's overview mode scales the
        // page to fit. Only fit-height without fit-width uses the view size.
        int wvHeight = this.getHeight();
        int wvWidth = this.getWidth();

        Log.d("BTXXX", "wvHeight: " + wvHeight + " pageh " + mPageHeight);

        if (mFitHeight) {
            if (mFitWidth) {
                // When both fits are requested, the viewport equals the page width, the same
                // result as the no-fit branch.
                mRealViewPortWidth = mPageWidth;
                Log.d("mFitHeight, mFitWidth = " + mFitWidth + " then mRealViewPortWidth = mPageWidth = " + mRealViewPortWidth);

            } else {
                // Example: view 1000x800, page height 1600 gives hratio 0.5 and a viewport width
                // of 1000 / 0.5 = 2000, so the full height fits and the page is centred in the
                // wider viewport.
                float hratio = wvHeight / (float) mPageHeight;
                float wratio = wvWidth / hratio;
                mRealViewPortWidth = Math.round(wratio);

            }
        } else {
            mRealViewPortWidth = mPageWidth;
        }

        Log.d("BTXXX", "mRealViewPortWidth: " + mRealViewPortWidth);
    }

    /**
     * Returns -1 until the first scale change has been seen.
     */
    @Override
    public float getMinScale() {
        return mInitialScale;
    }

    @Override
    public void resetScaleScroll() {

    }

    @Override
    public void setScrollLocked(boolean locked) {
        mLocked = locked;
    }


    /**
     * True once setChapter has been called, even with a null chapter being rejected only by
     * logging.
     */
    @Override
    public boolean isReady() {
        return mChapter != null;
    }

    /**
     * Restituisce la larghezza della pagina corrente
     *
     * @param pagenum id pagina (0-xxx)
     * @return larghezza pagina
     */
    @Override
    public float GetPageWidth(int pagenum) {
        // pagenum is ignored: every page shares the size read from the chapter's first page.
        return mPageWidth;
    }

    /**
     * Restituisce l'altezza della pagina corrente
     *
     * @param pagenum id pagina (0-xxx)
     * @return altezza pagina
     */

    @Override
    public float GetPageHeight(int pagenum) {
        return mPageHeight;
    }

    /**
     * @return numero totale di pagine
     */
    @Override
    public int GetPageCount() {
        // Counts the chapter's pages; it requires setChapter to have been called with a non-null
        // chapter.
        return mChapter.getKitabooPages().size();
    }

    @Override
    public void PDFClearSelect() {

    }

    @Override
    public void PDFSetSelect() {

    }

    @Override
    public void doPDFClose() {

    }

    /**
     * Reads the selection inside the focused frame of the page. Below KitKat the legacy path never
     * invokes the callback, and evaluateJS skips both the script and the callback unless the
     * context is a UnitNewActivity.
     */
    public void getSelectedText(final ValueCallback<String> callback) {
        final String js = "window.document.activeElement.contentWindow.getSelection().toString();";
        executeJs(js, callback);
    }

    /**
     * Installs a chrome client that mirrors console messages and shows alerts as toasts, and a
     * view client that drives the loading dialog and scale tracking. It also exposes HurixApp to
     * page scripts.
     */
    protected void setWebClient() {
        mWebChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d(TAG, "[console.log] " + cmsg.message());
                return super.onConsoleMessage(cmsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows the alert text as a toast, then lets the default handling decide the
                // result.
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                return super.onJsAlert(view, url, message, result);
            }


        };

        setWebChromeClient(mWebChromeClient);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The dialog is created once, on the first page start, and reused for every load.
                if (mLoadingDialog == null) {
                    mLoadingDialog = new AlertDialog.Builder(mContext)
                            .setView(new ProgressBar(mContext))
                            .setCancelable(false)
                            .create();
                    // A transparent window background leaves only the spinner visible.
                    mLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                mLoadingDialog.show();


            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // hide rather than dismiss keeps the dialog instance available for the next
                // onPageStarted.
                if (mLoadingDialog != null) mLoadingDialog.hide();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                Log.d(TAG, "zoom xxx changed: " + oldScale + " > " + newScale);
                // Any change during the first K_MAX_LOADTIME ms of a load, or the very first
                // change ever, becomes the baseline. Later pinch zooms only update mScale.
                mScale = newScale;
                if (mInitialScale < 0 || (System.currentTimeMillis() - mStartLoad) < K_MAX_LOADTIME) {
                    mInitialScale = mScale;
                }
                // Reports the new scale so listeners can reposition their overlays.
                sendOnPageDisplayed();
            }
        });

        // Placeholder callback; the constructor replaces it with this view right after
        // setWebClient returns.
        setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int x, int y) {
            }
        });
        // Page scripts reach the HurixApp methods through the JavaScript object named bt.
        addJavascriptInterface(new HurixApp(), "bt");
    }


    /**
     * Tells the listener where each visible page lies on screen. The x offset is half the empty
     * width around the page, scaled: viewport 2000, page 768, scale 0.5 gives (2000 - 768) * 0.5 /
     * 2 = 308.
     */
    private void sendOnPageDisplayed() {
        if (mUnitCommonViewListener != null) {
            if (!sideBySide) {
                mUnitCommonViewListener.OnPageDisplayed(null, mCurrentPage, mCurrentLeft, mCurrentTop, (int) (((mRealViewPortWidth - mPageWidth) * mScale / 2)), 0, mScale, true);
            } else {
                // virtualPage is the other page on the same slide; a negative value means the
                // slide shows only mCurrentPage.
                final int virtualPage = mPageUtil.getVirtualSidePage(mCurrentPage);
                // Always twice the page width here, since this branch runs only when sideBySide is
                // true. Example: viewport 2000, page 768, scale 0.5 gives (2000 - 1536) * 0.5 / 2
                // = 116.
                final int pageWidth = sideBySide ? mPageWidth * 2 : mPageWidth;
                final int virtualX = (int) (((mRealViewPortWidth - pageWidth) * mScale / 2));
                if (virtualPage < 0) {
                    // Page 0 alone is drawn in the right half after an empty placeholder, so its x
                    // is shifted by one scaled page width minus the scroll: 116 + 384 -
                    // mCurrentLeft.
                    if (mCurrentPage == 0) {
                        mUnitCommonViewListener.OnPageDisplayed(null, mCurrentPage, 0, mCurrentTop, virtualX + (int) ((mPageWidth * mScale) - mCurrentLeft), 0, mScale, true);
                    } else {
                        mUnitCommonViewListener.OnPageDisplayed(null, mCurrentPage, mCurrentLeft, mCurrentTop, virtualX, 0, mScale, true);
                    }
                } else {
                    // Two pages: the left page uses the scroll offset, and the right one starts
                    // one scaled page width further on.
                    mUnitCommonViewListener.OnPageDisplayed(null, mCurrentPage, mCurrentLeft, mCurrentTop, virtualX, 0, mScale, true);
                    mUnitCommonViewListener.OnPageDisplayed(null, virtualPage, 0, mCurrentTop, virtualX + (int) ((mPageWidth * mScale) - mCurrentLeft), 0, mScale, true);
                }
            }
        }
    }

    /**
     * Always reports the page change. Position is reported only once an initial scale is known,
     * because before that mScale may still be the default.
     */
    private void sendOnPageChanged() {
        if (mUnitCommonViewListener != null) {
            Log.d(TAG, "sendOnPageChanged: " + mCurrentPage);
            mUnitCommonViewListener.OnPageChanged(mCurrentPage);
            if (mInitialScale > 0) {
                sendOnPageDisplayed();
            }
        }
    }

    /**
     * Carica la pagina di destinazione
     *
     * @param pageno pagina di destinazione (0-based)
     */

    private void loadPage(int pageno) {
        // Clamps the index into the chapter. In double-page mode it snaps to the first page of the
        // slide holding it, then builds the local URL and loads it. Requires mChapter to be set;
        // otherwise it just logs.
        if (mChapter == null) {
            Log.e("mChapter nullo!!!");
            return;
        }
        String url;

        // Out-of-range indices are clamped, so -3 loads page 0 and 99 loads the last page.
        if (pageno < 0) {
            pageno = 0;
        }

        ArrayList<Page> pages = mChapter.getKitabooPages();

        if (pageno >= pages.size()) {
            pageno = pages.size() - 1;
        }

        Log.d("SIDEBYSIDE " + sideBySide);

        // In double-page mode the slide, not the page, decides what is shown.
        if (sideBySide) {
            int slideno = mPageUtil.getSlideForPage(pageno);
            ArrayList<Integer> pagenos = mPageUtil.getPagesForSlide(slideno);
            // Snaps to the slide's first page, so mCurrentPage always names the slide's left-hand
            // page.
            pageno = pagenos.get(0);
            if (pagenos.size() > 1) {
                // modalita dpp
                url = "http://localhost:19745/double/" + mChapter.getUuid() + "/";
                // Appends every page source without its .xhtml extension. mCurrentPageBtbid ends
                // up as the last page's uuid, the right-hand page.
                for (Integer page : pagenos) {
                    Page p = pages.get(page);
                    url += p.getSrc().replace(".xhtml", "") + "/";
                    mCurrentPageBtbid = p.getUuid();
                }
            } else {
                Page p = pages.get(pageno);

                url = "http://localhost:19745/double/" + mChapter.getUuid() + "/";

                // Page 0 shown alone in double mode gets an empty placeholder segment first, so it
                // appears on the right-hand side.
                if (pageno == 0) {
                    url += "__empty__/";
                }
                // modalita spp
                url += p.getSrc().replace(".xhtml", "") + "/";
                mCurrentPageBtbid = p.getUuid();
            }



        } else {
            // Single-page mode: one segment for the page source, without its extension.
            Page p = pages.get(pageno);
            // modalita spp
            url = "http://localhost:19745/single/" + mChapter.getUuid() + "/" + p.getSrc().replace(".xhtml", "") + "/";
            mCurrentPageBtbid = p.getUuid();
        }

        // Page size, viewport width and annotated mode travel as query parameters, for example
        // ?w=768&h=1024&vpw=2000&stte=0.
        url += "?w=" + mPageWidth + "&h=" + mPageHeight + "&vpw=" + mRealViewPortWidth + "&stte=" + mAnnotatedMode;

        Log.d("URL: " + url);
        // Starts the K_MAX_LOADTIME window used by onScaleChanged to capture the initial scale.
        mStartLoad = System.currentTimeMillis();
        loadUrl(url);
        // mCurrentPage is updated only after loadUrl, and sendOnPageChanged reports this clamped
        // or snapped index.
        mCurrentPage = pageno;
        sendOnPageChanged();
    }

    /**
     * Stores the scroll offset so sendOnPageDisplayed can subtract it from page positions.
     */
    @Override
    public void onScroll(int l, int t) { // view

        Log.d(TAG, "zoom scroll " + l + " " + t);
        mCurrentLeft = l;
        mCurrentTop = t;
        sendOnPageDisplayed();
    }

    /**
     * Se la scala e' circa quella iniziale, passa l'evento al rilevatore
     * di swipe per il cambio pagina.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling super also stops the WebView's own scrolling and
        // zooming.
        if (mLocked) {
            Log.d("onTouchEvent mLocked true");
            return false;
        }

        // Example: initial scale 0.5 and current 0.515 differ by 0.015, under 0.02, so the swipe
        // detector sees the event. At 0.6 the user is zoomed in and swipes only pan.
        if (Math.abs(mScale - mInitialScale) < K_SCALE_MAX_DIFF) {
            // scala vicina a quella iniziale
            if (mDetector != null) {
                mDetector.onTouchEvent(ev);
            } else {
                interceptTouch(ev);
            }

        } else {
            Log.d("onTouchEvent ma scale diverso da iniziale: " + mScale + " " + mInitialScale);
        }
        // The WebView always gets the event as well, so scrolling and zooming keep working
        // alongside fling detection.
        return super.onTouchEvent(ev);
    }

    /**
     * Claims single-pointer down, move, up, cancel and outside events by returning true.
     * Multi-touch and other actions return false.
     */
    private boolean interceptTouch(MotionEvent event) {

        int action = event.getActionMasked();

        if (event.getPointerCount() > 1) {
            return false;
        }
        Log.d(TAG, "interceptTouch");
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "Action was DOWN");
                return true;

            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "Action was MOVE");
                return true;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "Action was UP");
                return true;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "Action was CANCEL");
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                Log.d(TAG, "Movement occurred outside bounds " +
                        "of current screen element");
                return true;
        }
        return false;
    }

    /**
     * Forwards the URL to onOpenAutologgingURL on the main thread; nothing is sent when
     * mUnitCommonViewListener is null.
     */
    private void onAutologgingURLClicked(final String url) {
        if (mUnitCommonViewListener != null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mUnitCommonListener.onOpenAutologgingURL(url);
                }
            });
        }
    }
    /**
     * Callback quando si interagisce con un popup di tipo URL
     *
     * @param url Url del popup
     */
    private void onSecureURLClicked(final String url) {
        // Forwards the URL unchanged to onOpenURL on the main thread.
        if (mUnitCommonViewListener != null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mUnitCommonListener.onOpenURL(url);
                }
            });
        }
    }


    /**
     * Requires the chapter's other resources to be downloaded. It then converts the
     * chapter-relative path into a file URL on the main thread and opens it like an ordinary URL.
     */
    private void onHtmlActivityClicked(final String path) {

        if (!isOtherResourceReady()) return;
        if (mUnitCommonViewListener != null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    String url = FileUtil.getChapterFileURL(path, mChapter);
                    mUnitCommonListener.onOpenURL(url);
                }
            });
        }
    }

    /**
     * SCORM activities need Android 5.0; older devices get a message and nothing opens.
     */
    private void onScormHtmlActivityClicked(final String activityUuid, final String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                AppUtil.showFeatureRequiresAtLeastMessage(mContext, "5.0");
            } catch (InvalidVersionNumberException e) {
                Log.e(e.getMessage(), e);
            }

            return;
        }

        // The activity file is resolved on the calling thread; only the listener call is posted to
        // the main thread.
        if (!isOtherResourceReady()) return;
        String sPath = FileUtil.getChapterFile(path, mChapter);
        final File scormActivityFile = new File(mVolume.getBasePath(), sPath);
        if (mUnitCommonViewListener != null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mUnitCommonListener.onScormExerciseURL(mVolume.getIsbn(), mChapter.getId(), activityUuid, scormActivityFile.getAbsolutePath());
                }
            });
        }
    }

    /**
     * Loads the image from the volume, decrypts its header and writes the result into the
     * listener's temp directory. The temp file path is then posted to onOpenImage. Any failure is
     * logged and nothing opens.
     */
    private void onImageClicked(final String imagePath) {
        if (!isOtherResourceReady()) {
            return;
        }

        if (mUnitCommonViewListener != null) {
            final File tempDir = mUnitCommonViewListener.getTempDir();

            String path = FileUtil.getChapterFile(imagePath, mChapter);

            Log.d("onImageClicked path " + path);
            File file = new File(path);

            // The temp file keeps the source file name, so opening the same image again overwrites
            // the earlier copy.
            final File tmpImageFile = new File(tempDir, file.getName());

            Log.d("onImageClicked file " + tmpImageFile.getAbsolutePath());

            try {
                byte[] data = KitabooUtils.loadContent(new File(mVolume.getBasePath()), path);
                try {
                    byte[] decdata = KitabooUtils.decryptHeaderBlowFish(data, KitabooUtils.getSecret(mVolume.getOriginalIsbn()));
                    FileOutputStream out = new FileOutputStream(tmpImageFile);
                    out.write(decdata);
                    out.flush();

                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            mUnitCommonListener.onOpenImage(tmpImageFile.getAbsolutePath());

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } catch (IOException e) {

                Log.e("Uops...", e);
            }

        }
    }

    /**
     * Checks the download state of the chapter's video resources first. When the video is ready,
     * it decrypts the video into a fixed temp file and posts it for playback together with the
     * asset uuid. It also copies a subtitle file with the same base name when one exists.
     */
    private void onVideoClicked(final String videoPath) {
        Log.d();

        UnitResourceManager unitResourceManager = new UnitResourceManager(mContext);
        int status = unitResourceManager.getResourceStateNew(mVolume.getIsbn(), mChapter.getId(), mChapter.getBtbid(), "VIDEO");

        // States below 100 are treated as not ready. A read-only volume only shows a warning;
        // otherwise the user is asked to update, or a download of the missing videos is requested.
        if (status < 100) {
            if (mVolume.isReadOnly()) {
                showBookIsReadOnlyMessage();
                return;
            }
            Log.d("status < UnitResourceManager.RESOURCE_READY");
            if (unitResourceManager.checkIfBaseNeedUpdateFromDB(mVolume.getIsbn(), mChapter.getId(), mChapter.getBtbid())) {
                Log.d("checkIfBaseNeedUpdateFromDB TRUE isbn: " + mVolume.getIsbn() + " mChapter.getId() " + mChapter.getId());
                showDialogAskForUpdatedVersion("VIDEO");
            } else {
                if (mUnitCommonViewListener != null) {
                    Log.d("status < UnitResourceManager.RESOURCE_READY - checkIfBaseNeedUpdateFromDB FALSE");
                    final UnitKitabooView self = this;
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            mUnitCommonViewListener.onDownloadMissingKitabooResource("VIDEO", "VIDEO",
                                    self, mChapter);
                        }
                    });
                }
            }
            return;
        }

        if (mUnitCommonViewListener != null) {
            File tempDir = mUnitCommonViewListener.getTempDir();
            final String path = FileUtil.getChapterFile(videoPath, mChapter);

            Log.d(TAG, "PATH ONVIDEOCLICKED: " + path);
            // The path must contain a dot. Example: videos/clip.mp4 gives the subtitle name
            // videos/clip.srt.
            int extIndex = path.lastIndexOf(".");
            String subsfn = path.substring(0, extIndex);
            subsfn += ".srt";

            // Fixed names mean each playback overwrites the previous temp video and subtitle
            // files.
            final File tmpVideoFile = new File(tempDir, "video.mpg");
            File tmpSubsFile = new File(tempDir, "video.srt");

            try {

                byte[] data = KitabooUtils.loadContent(new File(mVolume.getBasePath()), path);
                try {
                    byte[] decdata = KitabooUtils.decryptHeaderBlowFish(data, KitabooUtils.getSecret(mVolume.getOriginalIsbn()));
                    FileOutputStream out = new FileOutputStream(tmpVideoFile);
                    out.write(decdata);
                    out.flush();

                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            String uuid = getKitabooAssetUuidByAssetPath(videoPath);
                            mUnitCommonListener.onPlayVideo(tmpVideoFile.getAbsolutePath(), uuid);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                Log.e("Uops...", e);
            }
            // Subtitles are copied as stored, without decryption.
            try {
                File f = new File(mVolume.getBasePath() + File.separator + subsfn);
                if (f.exists()) {

                    byte[] data = KitabooUtils.loadContent(new File(mVolume.getBasePath()), subsfn);
                    try {
                        FileOutputStream out = new FileOutputStream(tmpSubsFile);
                        out.write(data);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException ex) {
                Log.e("Errore nella gestione dei sottotitoli.", ex);
            }
        }
    }

    /**
     * Dispatches by extension on the main thread. PDFs are opened with their asset and page uuids,
     * .sme files go to onMapClicked, and anything else opens as a document from the volume folder.
     */
    private void onDocClicked(final String doc, final String markupId) {
        if (!isOtherResourceReady()) return;

        if (mUnitCommonViewListener != null) {
            mMainThread.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (doc.endsWith(".pdf")) {
                                         String path = FileUtil.getChapterRelativeFile(doc);
                                         Log.d(TAG, "getChapterRelativeFile: " + path);
                                         String pageUUID = getKitabooAssetPageUuidByAssetPath(path);
                                         String assetUUID = getKitabooAssetUuidByAssetPath(path);

                                         mUnitCommonListener.onOpenPdf(null, null, pageUUID, assetUUID, path);

                                     } else if (doc.endsWith(".sme")) {
                                         onMapClicked(doc, markupId);
                                     } else {
                                         String path = FileUtil.getChapterFile(doc, mChapter);
                                         File file = new File(mVolume.getBasePath(), path);
                                         Log.d(TAG, "PATH DEL FILE DA APRIRE: " + file);

                                         mUnitCommonListener.onOpenDocument(file.getAbsolutePath());

                                     }

                                 }
                             }
            );
        }

    }

    /**
     * Requires ready resources, then passes the absolute map file path and the clicked element's
     * btbid to onOpenMap on the main thread.
     */
    private void onMapClicked(final String map, final String btbid) {
        if (!isOtherResourceReady()) {
            return;
        }
        if (mUnitCommonViewListener != null) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    String path = FileUtil.getChapterFile(map, mChapter);
                    File f = new File(mVolume.getBasePath(), path);
                    mUnitCommonListener.onOpenMap(f.getAbsolutePath(), btbid);
                }
            });
        }
    }

    /**
     * Returns true only when the chapter's other resources are at state 100 or above. Otherwise it
     * shows the read-only warning, the update dialog or a download request, and returns false.
     */
    private boolean isOtherResourceReady() {
        Log.d();
        UnitResourceManager unitResourceManager = new UnitResourceManager(mContext);
        int status = unitResourceManager.getResourceStateNew(mVolume.getIsbn(), mChapter.getId(), mChapter.getBtbid(), "ALTRO");

        if (status < 100) {
            if (mVolume.isReadOnly()) {
                showBookIsReadOnlyMessage();
                return false;
            }
            Log.d("status < UnitResourceManager.RESOURCE_READY");
            if (unitResourceManager.checkIfBaseNeedUpdateFromDB(mVolume.getIsbn(), mChapter.getId(), mChapter.getBtbid())) {
                Log.d("checkIfBaseNeedUpdateFromDB TRUE isbn: " + mVolume.getIsbn() + " mChapter.getId() " + mChapter.getId());
                showDialogAskForUpdatedVersion("ALTRO");
            } else {
                if (mUnitCommonViewListener != null) {
                    final UnitKitabooView self = this;
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            mUnitCommonViewListener.onDownloadMissingKitabooResource("ALTRO", "ALTRO",
                                    self, mChapter);
                        }
                    });
                }
            }
            return false;
        }
        return true;
    }


    /**
     * Same readiness handling as video, for audio resources. Audio is passed by chapter file URL,
     * without copying or decrypting, together with the asset uuid.
     */
    private void onAudioClicked(final String audioPath) {

        UnitResourceManager unitResourceManager = new UnitResourceManager(mContext);
        int status = unitResourceManager.getResourceStateNew(mVolume.getIsbn(), mChapter.getId(), mChapter.getBtbid(), "AUDIO");

        if (status < 100) {
            if (mVolume.isReadOnly()) {
                showBookIsReadOnlyMessage();
                return;
            }
            if (unitResourceManager.checkIfBaseNeedUpdateFromDB(mVolume.getIsbn(), mChapter.getId(), mChapter.getBtbid())) {
                Log.d("checkIfBaseNeedUpdateFromDB TRUE isbn: " + mVolume.getIsbn() + " mChapter.getId() " + mChapter.getId());
                showDialogAskForUpdatedVersion("AUDIO");
            } else {
                if (mUnitCommonViewListener != null) {
                    final UnitKitabooView self = this;
                    mMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            mUnitCommonViewListener.onDownloadMissingKitabooResource("AUDIO", "AUDIO",
                                    self, mChapter);
                        }
                    });
                }
            }

            return;
        }

        if (mUnitCommonViewListener != null) {
            String uuid = getKitabooAssetUuidByAssetPath(audioPath);
            final Audio audio = new Audio();
            audio.setUri(FileUtil.getChapterFileURL(audioPath, mChapter));
            audio.setBtbid(uuid);

            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mUnitCommonListener.onPlayAudio(audio);
                }
            });

        }

    }

    /**
     * Looks for the target page in the current chapter, then across the volume. It either scrolls
     * within this chapter or asks the listener to open the other chapter at that page. If no page
     * matches, it only logs.
     */
    private void onJumpToPage(final String src) {
        Page page = mChapter.getPageBySrc(src);

        if (page == null) {
            page = mVolume.getPageBySrc(src, mChapter.getBtbid());
        }

        if (page == null) {
            Log.e(TAG, "Pagina non trovata");
            return;
        }

        Log.d(TAG, "Trovata pagina in capitolo: " + page.getChapter_uuid());

        // The chapter's btbid is compared with the page's chapter uuid, so both must use the same
        // identifier.
        if (mChapter.getBtbid().equals(page.getChapter_uuid())) {
            int pageno = mChapter.getKitabooPages().indexOf(page);
            sendDisplayPage(pageno);
        } else {
            ArrayList<Chapter> chapters = mVolume.getChapters();
            // The first chapter whose btbid matches wins. If none matches, nothing happens.
            for (int i=0;i<chapters.size();i++) {
                Chapter c = chapters.get(i);
                if (c.getBtbid().equals(page.getChapter_uuid())) {
                    int pageno = c.getKitabooPages().indexOf(page);
                    sendDisplayUnitPage(c.getId(), pageno);
                    return;
                }
            }
        }
    }


    /**
     * Both senders post to the main thread because they run from JavaScript interface calls.
     */
    private void sendDisplayPage(final int pageno) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mUnitCommonViewListener.displayPage(pageno);
            }
        });
    }


    private void sendDisplayUnitPage(final String unitId, final int pageno) {
        Log.d(TAG, "sendDisplayUnitPage unitId: " + unitId + " page: " + pageno);
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mUnitCommonViewListener.openAnotherUnit(unitId, pageno);
            }
        });
    }

    /**
     * Esegue l'istruzione javascript specificata
     *
     * @param js codice javascript
     */

    private void executeJs(String js, ValueCallback<String> resultCallback) {
        // evaluateJavascript exists only from KitKat on. The legacy path runs the script through a
        // javascript: URL, which returns no result.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) executeJsLegacy(js);
        else evaluateJS(js, resultCallback);
    }

    /**
     * Esegue l'istruzione javascript specificata
     *
     * @param javascriptCode codice javascript
     */

    private void evaluateJS(final String javascriptCode, final ValueCallback<String> resultCallback) {
        Log.d(TAG, "[js] " + javascriptCode);
        // Runs the script only when the context is a UnitNewActivity, using its UI thread.
        // Otherwise it only logs a warning and the callback is never called.
        if(mContext instanceof UnitNewActivity)  {
            ((UnitNewActivity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(javascriptCode, resultCallback);
                }
            });

        }else{
            Log.w("The context isn't an instance of UnitNewActivity.");
        }
    }

    /**
     * Esegue l'istruzione javascript specificata
     *
     * @param javascriptCode codice javascript
     */

    private void executeJsLegacy(String javascriptCode) {

        Log.d(TAG, "[js-legacy] " + javascriptCode);
        loadUrl("javascript:" + javascriptCode);

    }


    /**
     * For read-only volumes it only warns. Otherwise it asks whether to go back and download the
     * chapter's resources of the given type.
     */
    private void showDialogAskForUpdatedVersion(final String typeResourceNeeded) {
        if (mVolume.isReadOnly()) {
            showBookIsReadOnlyMessage();
        } else {
            DialogUtil.dialogBuilder(
                    mContext,
                    mContext.getString(R.string.dialog_message_chapter_need_update_resourcemissing_title),
                    mContext.getString(R.string.dialog_message_chapter_need_update_resourcemissing),
                    mContext.getString(R.string.dialog_message_chapter_need_update_resourcemissing_btn_annulla),
                    mContext.getString(R.string.dialog_message_chapter_need_update_resourcemissing_btn_procedi),
                    new DialogUtil.dialogCallback() {
                        @Override
                        public void onOkPressed() {
                            Log.d("OK PRESSED mChapter.getChapterIndex() " + mChapter.getChapterIndex() + " mChapter.getUnitId() " + mChapter.getUnitId());
                            // The listener receives the chapter index and the resource type
                            // ("VIDEO", "AUDIO" or "ALTRO") so it can start the matching download.
                            mUnitCommonViewListener.jumpBackTodownloadAllResources(mChapter.getChapterIndex(), typeResourceNeeded);
                        }

                        @Override
                        public void onNegativePressed() {
                            Log.d("CANCEL PRESSED");
                        }
                    }, false, true, null);
        }

    }

    /**
     * Call reloadPage afterwards to apply the new mode, since it is read only when the URL is
     * built.
     */
    public void setAnnotatedMode(int mode) {
        mAnnotatedMode = mode;
    }

    /**
     * Reloads mCurrentPage; called before any page was loaded, it clamps -1 to page 0.
     */
    public void reloadPage() {
        loadPage(mCurrentPage);
    }


    /**
     * Maps an asset path from the page to its uuid, returning "" when it is unknown or the
     * repository cannot be parsed. The repository list and the path map are each filled once, on
     * first use. The map holds only entries of the chapter set at that moment.
     */
    private String getKitabooAssetUuidByAssetPath(String path) {
        if (mCurrentUnitAssets.isEmpty()) {
            try {
                mCurrentUnitAssets = mVolume.parseAssetRepository();
            } catch (IOException e) {
                Log.e(e.getMessage());
                return "";
            } catch (ParserConfigurationException e) {
                Log.e(e.getMessage());
                return "";
            }
        }
        // Page paths may start with ./, for example ./images/a.png, which becomes images/a.png.
        String chapterFiledPath = path.replaceFirst("\\./", "");

        // Repository paths carry a /OPS/ prefix; removing it turns /OPS/images/a.png into
        // images/a.png, the same key as the page path.
        if (mCurrentUnitAssetsPathToAssetsUuidMap.isEmpty()) {
            for (int i = 0; i < mCurrentUnitAssets.size(); i++) {
                KitabooAssetRepositoryEntry repo = mCurrentUnitAssets.get(i);
                if (repo.getChapterUuid().equals(mChapter.getUuid())) {
                    String key = repo.getPath().replaceFirst("/OPS/", "");
                    String value = repo.getUuid();
                    mCurrentUnitAssetsPathToAssetsUuidMap.put(key, value);
                }
            }
        }
        String uuid = mCurrentUnitAssetsPathToAssetsUuidMap.get(chapterFiledPath);
        if (uuid == null) {
            return "";
        }
        return uuid;
    }

    /**
     * Same lookup as getKitabooAssetUuidByAssetPath, using a separate lazily filled map, but it
     * returns the page uuid the asset belongs to.
     */
    private String getKitabooAssetPageUuidByAssetPath(String path) {
        if (mCurrentUnitAssets.isEmpty()) {
            try {
                mCurrentUnitAssets = mVolume.parseAssetRepository();
            } catch (IOException e) {
                Log.e(e.getMessage());
                return "";
            } catch (ParserConfigurationException e) {
                Log.e(e.getMessage());
                return "";
            }
        }
        String chapterFiledPath = path.replaceFirst("\\./", "");

        if (mCurrentUnitAssetsPathToAssetsPageUuidMap.isEmpty()) {
            for (int i = 0; i < mCurrentUnitAssets.size(); i++) {
                KitabooAssetRepositoryEntry repo = mCurrentUnitAssets.get(i);
                //get only assets of the current chapter
                if (repo.getChapterUuid().equals(mChapter.getUuid())) {
                    //remove the "/OPS/" prefix from the path, to match the webview URLs
                    String key = repo.getPath().replaceFirst("/OPS/", "");
                    String value = repo.getPageUuid();
                    mCurrentUnitAssetsPathToAssetsPageUuidMap.put(key, value);
                }
            }
        }

        String pageUuid = mCurrentUnitAssetsPathToAssetsPageUuidMap.get(chapterFiledPath);
        if (pageUuid == null) {
            return "";
        }
        return pageUuid;
    }

    /**
     * Object exposed to page scripts as bt. Its methods run on a WebView background thread, which
     * is why the handlers it calls post listener work to mMainThread.
     */
    class HurixApp {
        private static final String TAG = "JSHurixAPP";

        public HurixApp() {
        }

        @JavascriptInterface
        public void loadPopup(String btbid, String type, String path, String htmlinfo) {
            Log.d(TAG, "loadPopup()\t" + btbid + "\t" + type + "\t" + path + "\t" + htmlinfo);
            // The remapped name is used only for analytics; dispatch below still tests the raw
            // type.
            String bookbtb = remapLoadPopupType(type);
            String assetId;
            // For URL types the path is the URL itself, so it is logged as the element id instead
            // of an asset uuid.
            if (!type.equals("secureurl") && !type.equals("autologging")) {
                assetId = getKitabooAssetUuidByAssetPath(path);
            } else {
                assetId = path;
            }

            // The click is logged before dispatch, even if the resource later turns out not to be
            // downloaded.
            queueLinkEvent(assetId, bookbtb);

            if (type.equals("audio")) {
                onAudioClicked(path);
            } else if (type.equals("secureurl")) {
                onSecureURLClicked(path);
            } else if (type.equals("video")) {
                onVideoClicked(path);
            } else if (type.equals("documents")) {
                onDocClicked(path, btbid);
            } else if (type.equals("mindmap")) {
                onMapClicked(path, btbid);
            } else if (type.equals("image")) {
                Log.d(TAG, "TROVATA IMMAGINE");
                Log.d(TAG, "ASSETHPATH: " + path);
                onImageClicked(path);
            } else if ((type.equals("autologging"))) {
                onAutologgingURLClicked(path);

            } else {
                // Types with no handler, including those remapped only for analytics such as
                // htmlwrap or kitaboowidget, get a content-not-supported dialog.
                Log.w("JSHurixAPP", "Unkown type: " + type);
                DialogUtil.dialogBuilder(mContext, mContext.getString(R.string.sd_dialog_title_attenzione),
                        mContext.getString(R.string.dialog_message_content_not_supported),
                        null, true, true);
            }
        }

        /**
         * Three-argument overload for scripts that pass no extra info; htmlinfo is only logged
         * anyway.
         */
        @JavascriptInterface
        public void loadPopup(String btbid, String type, String path) {
            loadPopup(btbid, type, path, null);
        }

        /**
         * chapid is only logged; the target chapter is found from src by onJumpToPage.
         */
        @JavascriptInterface
        public void jumpToPage(String src, String chapid) {
            Log.d(TAG, "jumpToPage()\t" + chapid + "\t" + src);
            String bookbtb = remapLoadPopupType("jumpToPage");
            queueLinkEvent(src, bookbtb);
            onJumpToPage(src);
        }

        /**
         * Strips the path down to the activity folder to find its asset uuid. It then opens SCORM
         * activities through the exercise callback and others as a URL.
         */
        @JavascriptInterface
        public void htmlActivity(String path, String btbid, String type) {
            Log.d(TAG, "htmlActivity: " + path + " " + btbid + " " + type);
            String bookbtb = remapLoadPopupType(type);
            // Example: /activities/x/index.html becomes activities/x/index.html, then
            // activities/x, the key looked up in the asset map.
            String cleanedPath = path.replaceFirst("/", "");
            cleanedPath = cleanedPath.replaceFirst("/index\\.html", "");

            String uuid = getKitabooAssetUuidByAssetPath(cleanedPath);

            queueLinkEvent(uuid, bookbtb);

            // The SCORM handler receives the original path, not the cleaned one.
            if (type.equals("scorm")) {
                onScormHtmlActivityClicked(uuid, path);
            } else {
                onHtmlActivityClicked(path);
            }

        }
        
    }

    /**
     * Turns horizontal swipes into page changes; onTouchEvent feeds it only while the scale is
     * near the initial one.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Swipes moving more than 200 px vertically are not page turns.
            if (Math.abs(event1.getY() - event2.getY()) > 200) {
                return false;
            }


            // At least 200 px of horizontal travel is needed to change page.
            if (Math.abs(event1.getX() - event2.getX()) > 200) {
                Log.d("UnitKitabooView", "changing page!");
                // In double-page mode a fling moves by the pages of the current slide (a first
                // page alone on the right is one), so that it lands on the next slide's first
                // page; loadPage then snaps to that slide's first page.
                int incr = sideBySide ? mPageUtil.getPagesForSlide(mPageUtil.getSlideForPage(mCurrentPage)).size() : 1;
                // A right-to-left swipe (start x greater than end x) goes forward, and the
                // opposite goes back.
                if (event1.getX() - event2.getX() > 0) {
                    // Going past the last page is refused, and the event is reported unhandled.
                    if ((mCurrentPage + incr) >= mChapter.getPages().size()) {
                        return false;
                    }
                    loadPage(mCurrentPage + incr);
                } else {
                    // No going back from the first page.
                    if (mCurrentPage == 0) {
                        return false;
                    }
                    loadPage(mCurrentPage - incr);
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Metodo per la mappatura dei tipi di pop-up da js in BTB
     *
     * @param popupType tipo pop-up ottenuto da js
     * @return tipo pop-up rimappato
     */
    private String remapLoadPopupType(String popupType) {

        // Turns the bridge's popup names into the link types used in analytics events. audio,
        // image and video keep their names, and unknown types pass through unchanged.
        if (popupType.equals("audio")) popupType = "audio";
        else if (popupType.equals("image")) popupType = "image";
        else if (popupType.equals("video")) popupType = "video";
        else if (popupType.equals("documents")) popupType = "document";
        else if (popupType.equals("mindmap")) popupType = "map";
        else if (popupType.equals("secureurl")) popupType = "url";
        else if (popupType.equals("jumpToPage")) popupType = "openpage";
        else if (popupType.equals("htmlwrap")) popupType = "html_content";
        else if (popupType.equals("kitaboowidget")) popupType = "exercise";

        return popupType;
    }

    /**
     * Accoda un evento
     *
     * @param btbid    uuid btb dell'elemento cliccato
     * @param linktype tipo di popup
     */
    private void queueLinkEvent(String btbid, String linktype) {
        // Events are queued only when the view lives in a UnitNewActivity, whose application
        // supplies the session id and connectivity state.
        if (mContext instanceof UnitNewActivity) {

            BooktabApplication app = (BooktabApplication) ((UnitNewActivity) mContext).getApplication();

            LinkClickedEvent linkClickedEvent = new LinkClickedEvent(
                    app.getSessionId(),
                    app.getInternetHelper().checkConnectivity(),
                    mVolume.getIsbn(),
                    "kitaboo",
                    mVolume.getVersion(),
                    mChapter.getUuid(),
                    mCurrentPageBtbid,
                    btbid,
                    linktype
            );

            // Hands the event to the shared EventListener queue; this method does not send it.
            EventListener.getInstance(mContext).queue(linkClickedEvent);
        }


    }

    /**
     * Warning shown whenever a resource is missing from a read-only volume, so that no download or
     * update is offered.
     */
    private void showBookIsReadOnlyMessage() {
        DialogUtil.dialogBuilder(mContext, "Attenzione", mContext.getResources().getString(R.string.book_format_version_changed_warning_text_2),
                null, true, false);

    }
}
