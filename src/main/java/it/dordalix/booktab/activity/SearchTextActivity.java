/*
 * Shows thumbnails of one unit's PDF pages and filters them by text typed in the toolbar search
 * view, then returns the tapped page index to the caller as the result. onCreate reads the volume
 * id, unit id, page and annotated flag from saved state or intent extras, parses the volume and
 * unit, and opens the PDF with the encryption type stored for that pair. It then starts a
 * background thread that renders any missing thumbnail files. CreateThumbsHandler carries that
 * thread's progress and completion back to the main thread, where the grid adapter is built and a
 * first search runs. Later searches rebuild the list of matching page indices, and analytics
 * events are limited to one per 1.5 seconds.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.MiniatureAdapter;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.SearchPageEvent;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.fragments.BookgridFragment;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.PDFNewManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.JsonUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchTextActivity extends FragmentActivity {

    /**
     * These keys name both the launching intent's extras and the saved instance state, so onCreate
     * reads the same four values from either source.
     */
    public static final String EXTRA_VOLUME_ID = "volumeId";
    public static final String EXTRA_UNIT_ID = "unitId";

    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_ANNOTATED_ACTIVE = "annotatedactive";
    BooktabApplication mApplication;
    private Document m_doc = new Document();
    private MiniatureAdapter mMiniatureAdapter;
    private BookgridFragment bf;
    private Context mContext;

    private SearchView mSearchView;
    /**
     * An empty filter means every page is listed.
     */
    private String mCurrentSearchFilter = "";
    private String KEY_SAVE_FILTER = "save_filter";

    //Argomenti da passare all'adapter
    private String mVolumeId;
    private String mUnitId;
    private String mVirtualClassId = "";
    private int mPageId = 0;
    private boolean mAnnotatedActive = false;
    private Volume mVolume;
    private Unit mUnit;

    /**
     * An empty ISBN means the volume has no plusbook; mPlusbook then stays null and setUnit passes
     * a null plusbook id.
     */
    private String mPlusbookIsbn = "";
    private Volume.PlusBook mPlusbook = null;

    /**
     * Created when the activity is constructed on the main thread, so its messages are handled
     * there even when the thumbnail thread sends them.
     */
    private CreateThumbsHandler createThumbsHandler = new CreateThumbsHandler(this);
    private VolumeManager mBookManager;

    /**
     * True while a delayed analytics post is pending; later searches in that window send no event
     * of their own.
     */
    private boolean mAnalyticsSearchDelayActive = false;

    /**
     * Gets the current session ID
     */
    public String getSessionId() {

        // Fetched lazily because this public method may be called before onCreate assigns the
        // field.
        if (mApplication == null) {
            mApplication = (BooktabApplication) getApplication();
        }

        return mApplication.getSessionId();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_text_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_searchactivity_included);

        Bundle extras = getIntent().getExtras();
        // Saved state takes precedence over the extras. If neither is present, the ids stay null
        // and mPageId keeps 0.
        if (savedInstanceState != null) {
            Log.d("BOOKTAB", "onCreate con savedInstanceState");
            mVolumeId = savedInstanceState.getString(EXTRA_VOLUME_ID);
            mUnitId = savedInstanceState.getString(EXTRA_UNIT_ID);
            mPageId = savedInstanceState.getInt(EXTRA_PAGE_ID, 0);
            mAnnotatedActive = savedInstanceState.getBoolean(EXTRA_ANNOTATED_ACTIVE);
        } else if (extras != null) {
            Log.d("BOOKTAB", "onCreate con extras");
            mVolumeId = extras.getString(EXTRA_VOLUME_ID);
            mUnitId = extras.getString(EXTRA_UNIT_ID);
            mPageId = extras.getInt(EXTRA_PAGE_ID, 0);
            mAnnotatedActive = extras.getBoolean(EXTRA_ANNOTATED_ACTIVE);
        }

        // The volume must be parsed before the unit, because setUnit needs the plusbook that is
        // looked up from the volume.
        boolean isOk = setVolume();
        if (!isOk || mVolume == null) {
            Toast.makeText(this, "Attenzione,  si \u00e8 verificato un errore con l'unit\u00e0 corrente. Riprova tra qualche istante", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        this.mApplication = (BooktabApplication) getApplication();
        // Runs before the PDF is opened below.
        mApplication.initRadaee(this);

        new VolumeManager(this);

        mPlusbookIsbn = mVolume.getPlusbook();

        if (!mPlusbookIsbn.equals("")) {
            mPlusbook = mVolume.getPlusBookByIsbn(mPlusbookIsbn);
            Log.d("BOOKTAB", "UTA Plusbook: [" + mPlusbookIsbn + "]");
        }

        isOk = setUnit();
        if (!isOk || mUnit == null) {
            Toast.makeText(this, "Attenzione,  si \u00e8 verificato un errore con l'unit\u00e0 corrente.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setTitle(mVolume.getTitle());

        File contentHidden;
        try {

            contentHidden = mUnit.getContentHiddenFullPath();

            // The annotated copy is used only when the unit has one and the caller asked for it.
            if (mUnit.isPdfAnnotated() && mAnnotatedActive) {
                contentHidden = mUnit.getAnnotatedFileContent();
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
            return;
        }

        Log.d("BOOKTAB", "contentHidden: " + contentHidden);
        EncryptionManager encryptionManager = new EncryptionManager(this);
        // Key for the stored encryption type, joining both ids; for volume "V1" and unit "U2" it
        // is "V1#$#U2".
        String pathEncode = mVolumeId + "#$#" + mUnitId;
        int encryptionType = encryptionManager.getEncryptionType(pathEncode);
        try {
            // If opening throws, m_doc keeps the empty Document created with the field, and the
            // thumbnail thread and search then see no pages. A file that does not open closes the
            // screen.
            m_doc = PDFNewManager.getInstance().openPdf(contentHidden, encryptionType);
            if (m_doc == null) {
                Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

        } catch (IOException e) {
            BTLogger.postLog(mContext, "Impossibile aprire il pdf, errore sulla decifratura", JsonUtil.getJsonWithPath(mVolumeId, mUnitId), e);
            Log.e("BOOKTAB", "Impossibile aprire il pdf e.message, errore sulla decifratura" + e.getMessage());
            Crashlytics.log("[SearchTextActivity::onCreate(...)] Cannot open PDF file: " + e.getMessage());
            Crashlytics.setString("volume_id", mVolumeId);
            Crashlytics.setString("unit_id", mUnitId);
            e.printStackTrace();
        }

        // Started only after m_doc is set, because the thumbnail thread loops over its pages.
        checkThumb();

        mSearchView = (SearchView) toolbar.findViewById(R.id.search_view);
        // Plain text input, so the soft keyboard can be used to type the search.
        mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                Log.d("BOOKTAB", "onQueryTextSubmit " + newText);
                // Consumes the submit; filtering already happens on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("BOOKTAB", "onQueryTextChange " + newText);
                mCurrentSearchFilter = newText;

                // The adapter exists only after the thumbnail thread ends. renderMiniatureGrid
                // then searches with mCurrentSearchFilter, so text typed earlier still takes
                // effect.
                if (mMiniatureAdapter != null)
                    executeSearch();

                return false;
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BOOKTAB", "");
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view ends the screen without calling setResult, so the caller
                // gets the default cancelled result.
                finish();
                return false;
            }
        });
    }

    /**
     * Builds a SearchPageEvent from the session id, current connectivity, volume id and text, and
     * hands it to the EventListener queue.
     */
    private void queueEvent(String searchText) {
        BooktabApplication mApplication = (BooktabApplication) getApplication();
        String sessionId = mApplication.getSessionId();
        boolean connectivity = mApplication.getInternetHelper().checkConnectivity();

        SearchPageEvent event = new SearchPageEvent(sessionId, connectivity, mVolumeId, searchText);
        EventListener.getInstance(this).queue(event);
    }

    /**
     * Rebuilds the list of page indices shown in the grid from mCurrentSearchFilter and m_doc. It
     * must run on the main thread after renderMiniatureGrid, because it uses mMiniatureAdapter and
     * creates a Handler.
     */
    private void executeSearch() {

        ArrayList<Integer> pagesFound = new ArrayList<>();

        // Empty filter: a 3-page document yields [0, 1, 2], and no analytics event is queued.
        if (mCurrentSearchFilter.equals("")) {

            for (int i = 0; i < m_doc.GetPageCount(); i++) {

                pagesFound.add(i);
            }

        } else {

            for (int i = 0; i < m_doc.GetPageCount(); i++) {

                Page mPage = m_doc.GetPage(i);

                // Prepares the page content before FindOpen searches it.
                mPage.ObjsStart();

                // In the Radaee API the two flags are match-case and whole-word, so the search
                // ignores case and matches whole words only.
                Page.Finder finder = mPage.FindOpen(mCurrentSearchFilter, false, true);
                int matches = finder.GetCount();
                // The finder and the page are closed on each pass so that only one page is held
                // open at a time.
                finder.Close();

                if (matches > 0) {
                    pagesFound.add(i);
                    Log.d("BOOKTAB", "La stringa: " + mCurrentSearchFilter + " \u00e8 presente sulla pagina " + i + " " + matches + " volte.");
                }

                mPage.Close();
            }

            // Throttling: typing "a", "ab", "abc" within 1.5 s posts one delayed task on "a". The
            // later changes skip posting, and the task then queues "abc". If the field is empty by
            // then, nothing is queued.
            if (!mAnalyticsSearchDelayActive) {

                mAnalyticsSearchDelayActive = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mAnalyticsSearchDelayActive = false;

                        if (!mCurrentSearchFilter.isEmpty()) {
                            queueEvent(mCurrentSearchFilter);
                        }
                    }
                }, 1500);
            }
        }

        // Grid positions map to the indices in this list, in ascending page order.
        mMiniatureAdapter.setPagesFound(pagesFound);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_SAVE_FILTER, mCurrentSearchFilter);
        // onCreate restores these from the saved state
        outState.putString(EXTRA_VOLUME_ID, mVolumeId);
        outState.putString(EXTRA_UNIT_ID, mUnitId);
        outState.putInt(EXTRA_PAGE_ID, mPageId);
        outState.putBoolean(EXTRA_ANNOTATED_ACTIVE, mAnnotatedActive);
        super.onSaveInstanceState(outState);
    }


    /**
     * Checks connectivity
     *
     * @return true in case of available connectivity
     */
    public boolean isOnline() {
        BooktabApplication mApplication = (BooktabApplication) getApplication();
        return mApplication.getInternetHelper().checkConnectivity();
    }

    /**
     * Launch the Play Market and opens the Booktab app page
     */
    private void openPlayMarket() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=it.dordalix.booktab"));
        startActivity(marketIntent);
    }


    /**
     * Called once for each missing thumbnail; repeated calls only set the bar visible again.
     */
    private void showProgressBar() {
        View progressBar = findViewById(R.id.progress_creating_bitmaps);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main thread when the handler receives the end message. It swaps the progress bar
     * for the grid, builds the adapter over m_doc and runs the first search.
     */
    private void renderMiniatureGrid() {

        View progressBar = findViewById(R.id.progress_creating_bitmaps);
        progressBar.setVisibility(View.GONE);

        final GridView gv_miniature = (GridView) findViewById(R.id.gv_miniature);
        gv_miniature.setVisibility(View.VISIBLE);

        // Starts with no pages; the executeSearch call at the end fills the list.
        mMiniatureAdapter = new MiniatureAdapter(this, m_doc, mVirtualClassId, mVolume, mUnit, mAnnotatedActive, new ArrayList<Integer>());

        gv_miniature.setAdapter(mMiniatureAdapter);

        //COSA CAPITA AL CLICK SU UNA MINIATURA
        gv_miniature.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent intent = new Intent();

                // The position is translated through the found list: if the filter matches pages 4
                // and 9, tapping the second cell returns 9.
                intent.putExtra(EXTRA_PAGE_ID, mMiniatureAdapter.getPagesFound().get(position));

                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });

        // Expands the search view so the user can type right away.
        if (mSearchView.isIconified())
            mSearchView.setIconified(false);

        executeSearch();
    }

    /**
     * Returns false on any parsing exception. A true result can still leave mVolume null, so
     * onCreate checks both.
     */
    private boolean setVolume() {
        VolumeParser volParser;
        try {
            volParser = new VolumeParser(this, mVolumeId);
            mVolume = volParser.getVolume();
            return true;
        } catch (Exception e) {
            Log.e("BOOKTAB", "Errore nel parsing del volume: " + e.getMessage());
            return false;
        }
    }

    /**
     * Same contract as setVolume; mPlusbook must already be resolved, because its id is passed to
     * the parser.
     */
    private boolean setUnit() {
        UnitParser unitParser;
        try {
            unitParser = new UnitParser(this, mVolumeId, mUnitId, (mPlusbook != null ? mPlusbook.getId() : null));
            mUnit = unitParser.getUnit();
            return true;
        } catch (Exception e) {
            Log.e("BOOKTAB", "Errore nel parsing della configurazione della unit: " + e.getMessage());
            return false;
        }
    }


    /**
     * Background work: for each page with no thumbnail file, it signals progress, renders a bitmap
     * at the miniature width and writes it. The end message is sent after the loop, even when
     * every file already existed and nothing was rendered.
     */
    private Runnable checkThumbRunnable = new Runnable() {

        @Override
        public void run() {
            for (int i = 0; i < m_doc.GetPageCount(); i++) {

                File thumbFile = mUnit.getThumbFile(i, mAnnotatedActive);
                if (!thumbFile.exists()) {

                    createThumbsHandler.sendMsgShowProgress();

                    // The dimension is already in pixels; intValue truncates it, so 120.7 becomes
                    // 120.
                    Float px = SearchTextActivity.this.getResources().getDimension(R.dimen.miniature_width);
                    int widthPx = px.intValue();

                    Bitmap pageBimap = PDFutil.createPageBitmap(i, m_doc, widthPx);

                    // A null bitmap leaves no file, so the page is rendered again the next time
                    // the screen opens.
                    if (pageBimap != null) {
                        ImageUtil.createFileFromBitmap(pageBimap, thumbFile);
                    }
                }
            }

            createThumbsHandler.creatingBimapsEnded();
        }
    };

    private void checkThumb() {
        new Thread(checkThumbRunnable).start();
    }

    /**
     * Builds the launch intent with the four extras that onCreate reads when there is no saved
     * state.
     */
    public static Intent getActionHandler(Context context, String volumeId, String unitId, int pageId, boolean annotatedActive) {
        Intent intent = new Intent(context, SearchTextActivity.class);
        intent.putExtra(EXTRA_VOLUME_ID, volumeId);
        intent.putExtra(EXTRA_UNIT_ID, unitId);
        intent.putExtra(EXTRA_PAGE_ID, pageId);
        intent.putExtra(EXTRA_ANNOTATED_ACTIVE, annotatedActive);
        return intent;
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity in
     * memory. Messages that arrive after it has been collected are dropped.
     */
    static class CreateThumbsHandler extends Handler {

        static final int MSG_CREATING_BITMAPS_ENDED = 0;
        static final int MSG_SHOW_PROGRESS = 1;
        private static final int MSG_CURRENT_STATE = 2;
        private static final int MSG_RESOURCE_DOWNLOADED = 3;

        private final WeakReference<SearchTextActivity> mTarget;

        CreateThumbsHandler(SearchTextActivity target) {
            mTarget = new WeakReference<SearchTextActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final SearchTextActivity searchTextActivity = mTarget.get();

            if (searchTextActivity == null) {
                return;
            }

            // Only the end and progress codes are acted on; any other code is ignored.
            switch (msg.what) {
                case MSG_CREATING_BITMAPS_ENDED:
                    searchTextActivity.renderMiniatureGrid();
                    break;
                case MSG_SHOW_PROGRESS:
                    searchTextActivity.showProgressBar();
                    break;
            }
        }

        void creatingBimapsEnded() {
            sendEmptyMessage(MSG_CREATING_BITMAPS_ENDED);
        }

        void sendMsgShowProgress() {
            sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
    }
}
