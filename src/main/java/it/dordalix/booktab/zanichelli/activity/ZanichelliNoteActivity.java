/*
 * Runs an editable notebook whose pages all show page 0 of one template PDF as background, with
 * text, image, shape and ink items layered on top and stored through QuadernoPlusManager. onCreate
 * loads the note, or creates one, from saved state or intent extras, and snapshots it into a
 * cache. The pager adapter builds each page's view tree with ids formed as a prefix plus the page
 * index, and most other methods find those views again by adding the same prefix to
 * mPager.getCurrentItem(). Toolbar handlers set mode flags that the two touch listeners read to
 * add, drag or delete items, and the ink layer records strokes. Each edit is written to storage at
 * once, queued to mStateQueueManager when a current state exists, and sets mHasPendingChanges;
 * closing then commits through the save dialog, or restores the cache or deletes the note through
 * the abort path.
 */
package it.dordalix.booktab.zanichelli.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.ImageThumbsActivity;
import it.dordalix.booktab.adapter.ImageThumbsAdapter;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.tools.ArrowAnnotationEvent;
import it.dordalix.booktab.analytic.events.tools.EraserEvent;
import it.dordalix.booktab.analytic.events.tools.ImageAnnotationEvent;
import it.dordalix.booktab.analytic.events.tools.InkAnnotationEvent;
import it.dordalix.booktab.analytic.events.tools.ShapeAnnotationEvent;
import it.dordalix.booktab.analytic.events.userinteraface.QplusViewEvent;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.dialogs.UserFeedbackDialog;
import it.dordalix.booktab.element.UserFeedback;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CropManager;
import it.dordalix.booktab.manager.MailErrorManager;
import it.dordalix.booktab.manager.StateTemporaryQueueManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.pdf.OnImageRenderedListener;
import it.dordalix.booktab.pdf.RenderingException;
import it.dordalix.booktab.pdf.Tile;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.BooktabColorUtil;
import it.dordalix.booktab.util.HtmlUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.MathUtil;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.vcr.core.Classroom;
import it.dordalix.booktab.view.OnChangeableViewActionListener;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ResizableImageView;
import it.dordalix.booktab.view.ResizableTextView;
import it.dordalix.booktab.view.ScrollViewListener;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.ZanichelliScrollView;
import it.dordalix.booktab.view.ZanichelliViewPager;
import it.dordalix.booktab.zanichelli.core.NoteItem;
import it.dordalix.booktab.zanichelli.core.NoteItemDrawable;
import it.dordalix.booktab.zanichelli.core.NoteItemImage;
import it.dordalix.booktab.zanichelli.core.NoteItemShape;
import it.dordalix.booktab.zanichelli.core.NoteItemText;
import it.dordalix.booktab.zanichelli.core.NotePage;
import it.dordalix.booktab.zanichelli.core.QuadernoPlus;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity che gestisce il Quadernoplus
 */
public class ZanichelliNoteActivity extends AppCompatActivity implements OnImageRenderedListener,
        OnResizableViewActionListener, ZanichelliTitleDialog.ZanichellitTitleDialogListener, ZanichelliSaveDialog.ZanichellitSaveDialogListener, ZanichelliShapeInfoDialog.ZanichellitShapeInfoDialogListener, ZanichelliInfoTextDialog.ZanichellitInfoTextDialogListener, ScrollViewListener, OnChangeableViewActionListener, UserFeedbackDialog.UserFeedbackDialogListener {

    /**
     * Platform fragment manager, used only to show the user feedback dialog; every other dialog is
     * shown through getSupportFragmentManager().
     */
    protected FragmentManager mFragmentManager;

    /**
     * TAG per i log relativi al quaderno plus
     */
    public final static String TAG = "BOOKTAB.QPLUS";

    /**
     * Costante per la costruzione dell'id della ZanichelliScrollView della pagina
     */
    public final static int SCRL_ID_PREFIX = 43700;

    /**
     * Costante per la costruzione dell'id della RelativeLayout esterna della pagina
     */
    public final static int EXTCNT_ID_PREFIX = 32300;

    /**
     * Costante per la costruzione dell'id della RelativeLayout contenuta nella ZanichelliScrollView
     */
    public final static int LL_ID_PREFIX = 43100;

    /**
     * Costante per la costruzione dell'id della RelativeLayout degli item
     */
    public final static int RL_ID_PREFIX = 43300;

    /**
     * Costante per la costruzione dell'id dell'immagine del PDF
     */
    public final static int PDF_ID_PREFIX = 43900;

    /**
     * Costante per la costruzione dell'id della RelativeLayout della pagina usata per lo screenshot della mail
     */
    private final static int MAILRL_ID_PREFIX = 43200;

    /**
     * Prefix for the id of each page's SvgDrawableView (the ink layer). Like the other prefixes,
     * it is added to the page index, so the ink layer of page 2 gets id 55402 and is found again
     * with findViewById(getCurrentItem() + DRW_ID_PREFIX).
     */
    public final static int DRW_ID_PREFIX = 55400;


    private static final int FILL_X = 1; // solo in orientamento Landscape: orizzontale

    private static final int FILL_Y = 2; // tutte casi diversi da orientamento Landscape

    /**
     * Keys shared by the intent extras built in getActionHandler and the bundle written in
     * onSaveInstanceState; onCreate reads the same keys from whichever source is present.
     */
    private static final String EXTRA_NOTE_UUID = "noteUUID";
    private static final String EXTRA_NOTE_ID = "noteId";
    private static final String EXTRA_NOTE_PAGE_ID = "notePageId";
    private static final String EXTRA_PENDING_CHANGES = "pendingChanges";

    /**
     * Keys that describe where a new note belongs; onCreate reads them only when neither a note
     * UUID nor a non-zero note id was supplied.
     */
    private static final String EXTRA_VOLUME_ID = "volumeId";
    private static final String EXTRA_UNIT_ID = "unitId";
    private static final String EXTRA_PAGE_ID = "pageId";
    private static final String EXTRA_PAGE_BTBID = "pageBtbid";

    /**
     * Carries the feedback screenshot path across recreation, so the feedback sent after the
     * dialog can still attach the file captured before the dialog opened.
     */
    private static final String EXTRA_USER_FEEDBACK_SCREENSHOT_PATH = "userFeedbackScreenshotPath";


    /**
     * Activity-private preferences; the shown code keeps only the two flags that hide the shape
     * and text instruction dialogs.
     */
    private SharedPreferences mPrefs;

    /**
     * In-memory copy of the note and its pages. The adapter's page count and every page lookup
     * read it, so it is reloaded from the manager after pages or items change in storage and
     * before notifyDataSetChanged.
     */
    private QuadernoPlus mNote;

    /**
     * Built in initializeNote but attached to the pager only in onWindowFocusChanged.
     */
    private ZanichelliNoteAdapter mAdapter;

    /**
     * Storage for the note, its pages and items; it also keeps the cache snapshot used to roll
     * back an unsaved session and tells whether an insert succeeded by returning a value above -1.
     */
    private QuadernoPlusManager mQuadernoPlusManager;

    /**
     * Unit, page and page btbid are read only for a note being created; they go to the create call
     * and into mRef.
     */
    private String mUnitId;

    private String mPageId;

    private String mPageBtbid;

    private String mVolumeId;

    /**
     * Width and height, in PDF units, of page 0 of the template; a single row is enough because
     * every notebook page renders that same page.
     */
    private int[][] mPagesSizes;

    private ZanichelliViewPager mPager;

    /**
     * Template PDF opened in initializeNote; instantiateItem renders its page 0 as the background
     * bitmap of each notebook page.
     */
    private Document m_main_doc;

    /**
     * Publisher name of the volume, matched exactly in instantiateItem to choose the logo drawn on
     * each page.
     */
    private String mPublisher;


    /**
     * Handler created on the main thread with the activity. It runs the 100 ms deferred runnables
     * (saving positions, adding images, the page change after the slide animation) and receives
     * the email outcome posted from the mail thread.
     */
    private PageHandler mDelayedRenderer = new PageHandler(this);
    private String mNoteUUID;
    private long mNoteId;
    /**
     * True while the note was created in this session and not yet saved; closing without changes
     * or aborting then deletes the note instead of restoring the cache.
     */
    private boolean mNewNote = false;

    /**
     * Preferenza per evitare di mostrare il messaggio con le istruzioni
     */
    private static final String PREF_HIDE_SHAPE_INFO = "prefHideShapeInfo";

    /**
     * Preferenze per evitare di mostrare il messaggio con le istruzioni per il testo
     */
    private static final String PREF_HIDE_TEXT_INFO = "prefHideTextInfo";

    /**
     * Pixel size of the page background as computed by the last instantiateItem call, -1 before
     * any page is built; addText, addShape and addImageDelayed keep new items within these sizes
     * minus a 30 px margin.
     */
    int imageX = -1;
    int imageY = -1;
    /**
     * Layout rule applied to the background image; instantiateItem sets it to CENTER_VERTICAL
     * before use.
     */
    int rule = -1;
    /**
     * Reference sent with every queued state operation: the volume id alone, or
     * "volume,unit,pageBtbid" for a note tied to a page. onCreate overwrites it with the value
     * stored on the note.
     */
    private String mRef;

    /**
     * Pixels per PDF unit, set in instantiateItem. Item geometry is stored in PDF units (pixels /
     * mScale) and multiplied back by mScale when laid out, so positions survive a different screen
     * size or orientation.
     */
    float mScale = 1f;
    /**
     * Item currently selected for moving or resizing; in eraser mode it is the view that received
     * the last ACTION_DOWN and is the only one that ACTION_UP may delete.
     */
    private View mTouchedView;
    /**
     * Set by onManinaClicked; while true, item views can be dragged and the pager and the page
     * scroll view are stopped.
     */
    private boolean mMovingObject = false;
    private boolean mTrashingObject = false;
    /**
     * Eraser mode, flipped by onRubberClicked; NoteTouchListener then deletes a tapped shape or
     * image.
     */
    private boolean mRubbering = false;
    /**
     * True while the ink layer owns the touches; closing, the save dialog and onSaveInstanceState
     * write pending strokes first when it is set.
     */
    private boolean mIsDrawing = false;


    /**
     * Animations played on a page container when an overscroll changes page; only the slide-down
     * one has a listener, and that listener performs the page change after the animation ends.
     */
    private Animation mAnimationSlideUp;

    private Animation mAnimationSlideDown;
    /**
     * Add mode: while true, a tap on the items layer adds the kind of item named by mCurrentItem.
     */
    private boolean mAddingItem = false;
    /**
     * One of the K_*_ITEM constants; K_NO_ITEM and K_CLIP_ITEM make addItem do nothing.
     */
    private int mCurrentItem = -1;
    private TextView mTv_title_quadernoplus;
    private BooktabApplication mApplication;
    private Context mContext;
    private boolean mScaling = false;
    /**
     * One listener instance shared by every item view, created lazily by addOnTouchListener.
     */
    private NoteTouchListener mNoteTouchListener;
    /**
     * Page index to show once the adapter is attached in onWindowFocusChanged; -1 when there is
     * none.
     */
    private int mFirstPage = -1;
    /**
     * Current app state read in onCreate; when it is non-null mStateQueueManager is created and
     * every edit is also queued under this state, to be committed on save or cleared on abort.
     */
    private String mCurrentState = null;
    private AccountManager mAccountManager;
    /**
     * Decides whether closing opens the save dialog or simply finishes; the save dialog's confirm
     * path resets it.
     */
    private boolean mHasPendingChanges = false;
    /**
     * Empty string until a screenshot has been written; the feedback callback attaches whatever
     * path it holds.
     */
    private String mUserFeedbackScreenshotFilePath = "";
    /**
     * Set when a second finger goes down; drag moves are ignored until the next ACTION_DOWN clears
     * it.
     */
    private boolean mDoubleTouch = false;
    /**
     * Text view handed to the editor activity; onActivityResult replaces it with a view built from
     * the stored text and then clears it.
     */
    private View mCurrentTextView = null;
    /**
     * Counts consecutive scroll callbacks that found the scroll view at its top or bottom; any
     * scroll away from an edge resets it to -1. onScrollComplete refuses a page change away from
     * the top while it is negative.
     */
    private int mForceScrolling = -1;
    /**
     * Exists only when mCurrentState is non-null, so every use is guarded by a null check on it or
     * on mCurrentState.
     */
    private StateTemporaryQueueManager mStateQueueManager = null;

    /**
     * Costante che indica che il nuovo item che vogliamo aggiungere è senza tipo
     */
    private static final int K_NO_ITEM = -1;

    /**
     * Costante che indica che il nuovo item che vogliamo aggiungere è un testo
     */
    private static final int K_TEXT_ITEM = 1;

    /**
     * Costante che indica che il nuovo item che vogliamo aggiungere è una clip
     */
    private static final int K_CLIP_ITEM = 2;

    /**
     * Costante che indica che il nuovo item che vogliamo aggiungere è una shape
     */
    private static final int K_SHAPE_ITEM = 3;

    /** Richiesta di scelta immagine */
    private static final int K_REQUEST_IMAGE = 1;

    /** Richiesta di scelta di una immagine di sistema */
    private static final int K_REQUEST_SYSTEM_IMAGE = 2;

    /**
     * Request code of the text editor; onActivityResult handles it without checking the result
     * code and compares the stored text with the old one instead.
     */
    private static final int K_REQUEST_EDIT_TEXT = 3;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;

        mFragmentManager = getFragmentManager();

        this.mQuadernoPlusManager = new QuadernoPlusManager(this);

        // Saved state is read before the intent extras, so a recreated activity reopens the note
        // it was showing, including a note created just before, because its UUID was saved.
        Bundle extras = getIntent().getExtras();
        mAccountManager = new AccountManager(this);
        if (savedInstanceState != null) {
            mNoteUUID = savedInstanceState.getString(EXTRA_NOTE_UUID);
            mNoteId = savedInstanceState.getLong(EXTRA_NOTE_ID);
            // The page index was written with putSerializable as an Integer, which getInt reads
            // back; when the key is absent mFirstPage stays -1.
            if (savedInstanceState.containsKey(EXTRA_NOTE_PAGE_ID)) {
                mFirstPage = savedInstanceState.getInt(EXTRA_NOTE_PAGE_ID);
            }
            mHasPendingChanges = savedInstanceState.getBoolean(EXTRA_PENDING_CHANGES);
            // No UUID and an id of 0 mean the activity was asked to create a note; the volume,
            // unit and page values matter only in that case.
            if (mNoteUUID == null && mNoteId == 0) {
                // siamo in creazione eventuale!!!
                mVolumeId = savedInstanceState.getString(EXTRA_VOLUME_ID);
                mUnitId = savedInstanceState.getString(EXTRA_UNIT_ID);
                mPageId = savedInstanceState.getString(EXTRA_PAGE_ID);
                mPageBtbid = savedInstanceState.getString(EXTRA_PAGE_BTBID);
            }

            // Restores the feedback screenshot path; it is absent from the extras of the intents
            // built by getActionHandler, so normally only saved state supplies it.
            if (savedInstanceState.containsKey(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH)) {
                mUserFeedbackScreenshotFilePath = savedInstanceState.getString(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH);
            }
        } else if (extras != null) {
            mNoteUUID = extras.getString(EXTRA_NOTE_UUID);
            mNoteId = extras.getLong(EXTRA_NOTE_ID);
            if (mNoteUUID == null && mNoteId == 0) { // siamo in creazione eventuale!!!
                mVolumeId = extras.getString(EXTRA_VOLUME_ID);
                mUnitId = extras.getString(EXTRA_UNIT_ID);
                mPageId = extras.getString(EXTRA_PAGE_ID);
                mPageBtbid = extras.getString(EXTRA_PAGE_BTBID);
            }


            if (extras.containsKey(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH)) {
                mUserFeedbackScreenshotFilePath = extras.getString(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH);
            }
        }
        // The state queue exists only when a current state is active; this has to come before
        // createNote, which queues the creation when the queue exists.
        mCurrentState = new AppManager((BooktabApplication) getApplication()).getCurrentState();
        if (mCurrentState != null) {
            Log.d("BOOKTAB", "Stato attivo: " + mCurrentState);
            mStateQueueManager = new StateTemporaryQueueManager(mContext);
        }


        // createNote sets mNoteUUID, so the lookup right below loads the note just created.
        if (mNoteUUID == null && mNoteId == 0) { // siamo in creazione eventuale!!!
            createNote();
        }

        // The UUID is preferred when both are known; whichever identifier was used fills in the
        // other, and the note is assumed to exist.
        if (mNoteUUID != null) {
            mNote = mQuadernoPlusManager.getNote(mNoteUUID);
            mNoteId = mNote._id;
        } else if (mNoteId > 0) {
            mNote = mQuadernoPlusManager.getNote(mNoteId);
            mNoteUUID = mNote.note_uuid;
        }
        // The volume id always comes from the stored note, also for a note opened by id or UUID
        // where no volume was passed.
        mVolumeId = mNote.volume_id;
        mRef = mNote.getRef();
        Log.d(TAG, "mRef: " + mRef);
        mPrefs = getPreferences(MODE_PRIVATE);

        mApplication = (BooktabApplication) getApplication();

        // The cache snapshot is taken only on first creation; after recreation the snapshot from
        // the first launch stays, so an abort still rolls back the whole editing session.
        if (savedInstanceState == null) {
            Log.d(TAG, "savedInstanceState è nullo, popolo la cache");
            mQuadernoPlusManager.saveCache(mNoteUUID);
        }

        // The publisher must be known before the adapter builds pages, because instantiateItem
        // picks the logo from it.
        this.mPublisher = new VolumeManager(mContext).getVolume(mVolumeId).getPublisher();

        setContentView(R.layout.znc_notebook);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // The title view is clickable and opens the rename dialog through
        // ActionBarCustomViewOnClickListener.
        mTv_title_quadernoplus = (TextView) toolbar.findViewById(R.id.text_view_title_quaderno_plus);
        mTv_title_quadernoplus.setVisibility(View.VISIBLE);
        setListenerForActionBarCustomView(mTv_title_quadernoplus);

        // Must run after setContentView because it looks up the pager in the inflated layout.
        initializeNote();

        // The slide-down animation gets a listener that changes page when it ends; the slide-up
        // one needs none because the page is changed before it starts.
        this.mAnimationSlideUp = AnimationUtils.loadAnimation(this, R.anim.znc_notebook_slide_up);
        this.mAnimationSlideDown = AnimationUtils.loadAnimation(this, R.anim.znc_notebook_slide_down);
        AnimationSliderDownListener as = new AnimationSliderDownListener();

        this.mAnimationSlideDown.setAnimationListener(as);
        setTitle();
        // Records an analytics view event with session, connectivity, volume and note UUID.
        QplusViewEvent event = new QplusViewEvent(mApplication.getSessionId(), mApplication.getInternetHelper().checkConnectivity(), mVolumeId, mNoteUUID);
        EventListener.getInstance(this).queue(event);

    }


    /**
     * Carica i dati del quaderno
     */
    private void initializeNote() {
        // The template is copied once from the raw resources into the local assets folder under a
        // fixed name, and later launches reuse the copy.
        File zanichelliPdfNoteFile = new File(mApplication.getLocalAssetPath() + "/quadernoplus_plus_5.pdf");

		/* Copia il PDF dalle risorse se non ancora presente */
        if (!zanichelliPdfNoteFile.exists()) {
            // On a copy failure the method returns early, leaving mPager and mAdapter null;
            // onWindowFocusChanged and setTitle check for that.
            try {
                InputStream is = mContext.getResources().openRawResource(R.raw.quaderno_plus);
                FileOutputStream fo = new FileOutputStream(zanichelliPdfNoteFile);
                byte[] buffer = new byte[1024];
                int readBytes = 0;
                // read returns -1 only at end of stream, so the loop copies in chunks of up to
                // 1024 bytes until then.
                while ((readBytes = is.read(buffer, 0, 1024)) >= 0)
                    fo.write(buffer, 0, readBytes);
                is.close();
                fo.flush();
                fo.close();
            } catch (IOException e) {
                Log.e("Booktab.ZNPA", e.getMessage());
                return;
            }
        }

        this.m_main_doc = new Document();
        // A negative result means the PDF could not be opened; the toast is shown and the pager
        // never gets an adapter.
        int m_open_result = this.m_main_doc.Open(zanichelliPdfNoteFile.getAbsolutePath(), null);
        if (m_open_result < 0) {
            Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
            return;
        }

        // Only page 0 is measured, because every notebook page reuses that page as background.
        this.mPagesSizes = new int[1][2];
        this.mPagesSizes[0][0] = (int) this.m_main_doc.GetPageWidth(0);
        this.mPagesSizes[0][1] = (int) this.m_main_doc.GetPageHeight(0);

        this.mPager = (ZanichelliViewPager) findViewById(R.id.pager);
        PageListener pl = new PageListener();
        this.mPager.setOnPageChangeListener(pl);
        // The adapter is created here but attached in onWindowFocusChanged, when the pager has
        // been measured; instantiateItem sizes every page from the pager's measured width and
        // height.
        loadAdapter();
    }


    private void loadAdapter() {
        // getCount reads mNote, so the note must be loaded before the adapter is attached.
        this.mAdapter = new ZanichelliNoteAdapter();
    }


    private void createNote() {
        // Marks the note as new so that closing without changes or aborting deletes it instead of
        // restoring a cache.
        mNewNote = true;
        mNoteUUID = UUID.randomUUID().toString();
        // The note record is created at once with a fresh UUID and the default untitled title,
        // before any page exists.
        mNoteId = mQuadernoPlusManager.create(mNoteUUID, mVolumeId, mUnitId, mPageBtbid, mPageId, getString(R.string.senza_titolo));
        // For volume "V", unit "U" and page btbid "P" the reference is "V,U,P"; with a null or
        // empty btbid it is just "V".
        mRef = (mPageBtbid == null || "".equals(mPageBtbid)) ? mVolumeId : mVolumeId + "," + mUnitId + "," + mPageBtbid;
        if (mStateQueueManager != null)
            mStateQueueManager.queueQPLUS(mCurrentState, mNoteUUID, "create", "zanichelli_schoolbook", mVolumeId, mRef, mNoteUUID, "");
        // The first page is added without scrolling, since the adapter does not exist yet, and
        // without setting mHasPendingChanges, so an untouched new note is discarded on close.
        addNewPage(false, true);
    }


    /**
     * Aggiorna il titolo mostrato nella toolbar
     */
    private void setTitle() {
        String pages = "";
        // The page counter is shown only with more than one page; on the third of five pages the
        // title ends with " ( 3 / 5 )".
        if (mPager != null && mAdapter != null && mAdapter.getCount() > 1) {
            pages = " ( " + (mPager.getCurrentItem() + 1) + " / " + mAdapter.getCount() + " )";
        }
        mTv_title_quadernoplus.setText(getString(R.string.quaderno_plus) + " - " + mNote.title + pages);
    }

    private void setListenerForActionBarCustomView(View v) {
        v.setOnClickListener(new ActionBarCustomViewOnClickListener());
    }

    /**
     * Tapping the title in the toolbar opens the rename dialog; other views passed here are
     * ignored.
     */
    private class ActionBarCustomViewOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.text_view_title_quaderno_plus) {
                showChangeTitle();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.znc_noteeditor_menu, menu);

        // The send-to-teacher item is made visible only for an account whose role is "student" and
        // who has at least one classroom for this volume.
        if (mAccountManager.getAccount().getRole().equals("student"))
        {
            VirtualClassroomManager manager = new VirtualClassroomManager(mApplication);
            ArrayList<Classroom> classrooms = manager.getClassrooms(mVolumeId);
            if (classrooms != null && classrooms.size() > 0) {
                menu.findItem(R.id.mn_send_teacher).setVisible(true);
            }
        }
        // The feedback entry is removed when no user is logged in.
        if (!mAccountManager.isLogged())
            menu.removeItem(R.id.mn_open_user_feedback_dialog);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Open tool bars are closed first so strokes and drags are saved before any menu action,
        // including save and close.
        this.closeToolsBars();
        switch (item.getItemId()) {
            case R.id.mn_close:
                this.promptForClose();
                return true;
            case R.id.mn_new_page:
                this.addNewPage(true, false);
                return true;
            case R.id.mn_save:
                this.showSaveState(false);
                return true;
            case R.id.mn_send_mail:
                this.onSendMail();
                return true;
            case R.id.mn_send_teacher:
                this.handleShareTeacher();
                return true;
            case R.id.mn_open_user_feedback_dialog:
                this.openUserFeedbackDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Chiude le barre degli strumenti aperte
     */
    private void closeToolsBars() {
        // Passing null runs the same path as the pen bar's done button: the bar is hidden and the
        // drawing area is deactivated, which saves the strokes.
        if (mIsDrawing) this.onDrawingPenDone(null);
        View mb = this.findViewById(R.id.maninabar);
        // Leaving move mode through its done handler saves positions and deselects the active
        // item.
        if (mb != null && mb.isShown()) this.onManinaDoneClicked(null);
    }

    /**
     * Chiedo chiusura quaderno salvando eventualmente
     */
    private void promptForClose() {
        // saveState is deferred by 100 ms, while saveTratti writes the strokes immediately.
        saveState();
        if (mIsDrawing) saveTratti();

        // With pending changes the save dialog is opened with the exit flag, so its callbacks
        // finish the activity.
        if (mHasPendingChanges) {
            showSaveState(true);
        } else {
            // non ho nulla da salvare, finisco
            if (mNewNote) {
                // se era un nuovo quaderno lo cancello
                mQuadernoPlusManager.delete(mNoteUUID);
            }
            // Nothing to save: a new note was already deleted above, the cache snapshot is dropped
            // and the queued operations are committed before finishing.
            mQuadernoPlusManager.clearCache(mNoteUUID);
            if (mStateQueueManager != null) this.mStateQueueManager.commit(mCurrentState);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The in-app image picker returns the stored image name in the "imageUUID" extra; adding
        // it is deferred to addImageDelayed.
        if (requestCode == K_REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                String image = data.getStringExtra("imageUUID");
                addImage(image);
                mHasPendingChanges = true;
            }
        } else if (requestCode == K_REQUEST_SYSTEM_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // A system picker result is decoded from its content URI; a null bitmap from a
                // decode failure is reported later by addImageDelayed.
                Bitmap bitmap = null;
                if (data.getData() != null) {
                    try {
                        InputStream is = this.getContentResolver().openInputStream(data.getData());
                        bitmap = BitmapFactory.decodeStream(is);
                        try {
                            is.close();
                        } catch (IOException e) {
                            // assorbo errore
                        }
                        // A null image id tells addImageDelayed to save the bitmap as a new file
                        // named by the new item's UUID.
                        addImage(bitmap, null);
                        mHasPendingChanges = true;
                    } catch (FileNotFoundException e) {
                        Toast.makeText(mContext, "Impossibile aprire il file: File non trovato.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (requestCode == K_REQUEST_EDIT_TEXT) {
            // The text editor result arrives without data: the view to refresh is the one
            // remembered in onStartTextEditor.
            if (mCurrentTextView != null) {
                RelativeLayout parent = (RelativeLayout) mCurrentTextView.getParent();
                NoteItemText _d = (NoteItemText) mCurrentTextView.getTag();
                String mUUID = _d.getUUID();
                // The item is read again from storage to get the text as stored after editing,
                // while the old view's tag still holds the text from before.
                NoteItemText server_existing = (NoteItemText) mQuadernoPlusManager.getNoteItem(mUUID);

                server_existing.setScale(mScale);
                ResizableTextView rtv = server_existing.getView();

                if (rtv != null) {
                    String _value = _d.getOriginalValue();
                    String value = server_existing.getOriginalValue();
                    // Unchanged text needs nothing: no pending change, no queue entry, and the old
                    // view stays in place.
                    if (value.equals(_value)) {
                        mCurrentTextView = null;
                        return;
                    }

                    mHasPendingChanges = true;
                    if (mStateQueueManager != null) {
                        this.mStateQueueManager.queueQPLUS(mCurrentState, mUUID, "update", "annotation", mVolumeId, mRef, mNoteUUID, "text");
                    }
                    // The old layout parameters are reused so the rebuilt view keeps the same
                    // position and size.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCurrentTextView.getLayoutParams();

                    mCurrentTextView.setOnTouchListener(null);
                    parent.removeView(mCurrentTextView);
                    mCurrentTextView = null;
                    rtv.setOnChangeActiveViewListener(ZanichelliNoteActivity.this);
                    addOnTouchListener(rtv);

                    // The stored z is clamped so addView gets a valid index: with 5 children a
                    // stored z of 7 becomes 4, and z equal to the child count appends the view.
                    int z = server_existing.getZ();
                    int childcount = parent.getChildCount();
                    if (z > childcount)
                        z = childcount - 1;
                    parent.addView(rtv, z, lp);
                    // The rebuilt text view is left selected in move mode so it can be moved or
                    // resized straight away.
                    this.enableViewResize(rtv);
                } else {
                    Log.d(TAG, "Non riesco ad aggiornare il contenuto della textview con uuid: " + mUUID);
                }
                mCurrentTextView = null;
            } else {
                Log.e(TAG, "mCurrentTextView è nulla!!!");
            }
        }
    }

    /**
     * Attiva il resize di una view già presente nella pagina
     */
    private void enableViewResize(Resizable rv) {
        // Works only when the move button exists in the layout; onManinaClicked flips move mode,
        // so callers rely on move mode being off when a new item is added.
        View manina = this.findViewById(R.id.manina);
        if (manina != null) {
            // Entering move mode hides the tool bar, shows the move bar and stops scrolling, so
            // the item that follows can be dragged at once.
            this.onManinaClicked(manina);
            rv.setActive(true);
            mTouchedView = (View) rv;
        }
    }

    /**
     * Mostra la dialog per cambiare il titolo
     */
    private void showChangeTitle() {
        ZanichelliTitleDialog f = ZanichelliTitleDialog.newInstance(this, mNote);
        f.show(getSupportFragmentManager(), "ZanichelliTitleDialog");

    }

    /**
     * Strokes are written before the dialog opens so that saving or aborting in the dialog covers
     * them.
     */
    private void showSaveState(boolean escoAlTermine) {
        if (mIsDrawing) saveTratti();
        ZanichelliSaveDialog f = ZanichelliSaveDialog.newInstance(this, mNote, escoAlTermine);
        f.show(getSupportFragmentManager(), "ZanichelliSaveDialog");
    }

    /**
     * Aggiunge una pagina al quaderno
     */
    private void addNewPage(boolean scrollToPage, boolean noset) {
        // A page is created with its own UUID and stored immediately; pages have no geometry of
        // their own.
        NotePage np = new NotePage(mNoteUUID);
        UUID uuid = UUID.randomUUID();
        np.setUUID(uuid.toString());
        long res = mQuadernoPlusManager.addNotePage(np);
        if (mStateQueueManager != null) {
            // The queued create carries the page's index and the UUID of the page before it, under
            // the key "afer_page" as the code spells it.
            String previousPage = mQuadernoPlusManager.getPreviousPage(mNoteUUID, res);
            JSONObject params = new JSONObject();
            // The page was just stored, so it is the last one: with three pages after the insert,
            // at_index is 2.
            int idx = mQuadernoPlusManager.getNotePages(mNoteUUID).size() - 1;
            try {
                params.put("at_index", idx);
                if (previousPage != null && !"".equals(previousPage))
                    params.put("afer_page", previousPage);

                mStateQueueManager.queueQPLUS(mCurrentState, uuid.toString(), "create", "page", mVolumeId, mRef, mNoteUUID, params.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }
        // From the menu the note is reloaded so getCount sees the new page, and the pager jumps to
        // it without animation.
        if (scrollToPage) {
            mNote = mQuadernoPlusManager.getNote(mNoteUUID);
            mAdapter.notifyDataSetChanged();
            mPager.setCurrentItem(mAdapter.getCount() - 1, false);
        }
        // noset is true only for the first page of a new note, which does not count as a user
        // change.
        if (!noset) {
            mHasPendingChanges = true;
        }
    }

    /**
     * Aggiunge la immagine con nome passato
     */
    private void addImage(final String image) {
        // Adding is deferred by 100 ms on the main handler, so it runs after onActivityResult has
        // returned.
        Runnable add = new Runnable() {
            @Override
            public void run() {
                ZanichelliNoteActivity.this.addImageDelayed(image);
            }
        };
        this.mDelayedRenderer.postDelayed(add, 100);
    }

    /**
     * Aggiunge la immagine presa dalla galleria
     */
    private void addImage(final Bitmap bitmap, final String imageUuid) {

        Runnable add = new Runnable() {
            @Override
            public void run() {
                ZanichelliNoteActivity.this.addImageDelayed(bitmap, imageUuid);
            }
        };
        this.mDelayedRenderer.postDelayed(add, 100);
    }

    private void addItem(int curr_x, int curr_y) {
        // Called with coordinates local to the current page's items layer, from
        // NoteAddItemListener or from a tap on a text view.
        switch (this.mCurrentItem) {
            case K_NO_ITEM:
                break;
            case K_TEXT_ITEM:
                this.addText(curr_x, curr_y);
                // Clicking the text button while text mode is on turns it off, so each activation
                // of the text tool adds one text box.
                ImageButton ib = (ImageButton) this.findViewById(R.id.addtext);
                ib.performClick();
                break;
            // Clip items are not added here.
            case K_CLIP_ITEM:
                break;
            case K_SHAPE_ITEM:
                this.preAddShape(curr_x, curr_y);
                break;
        }
    }

    /**
     * Aggiunge la forma scelta nella barra delle forme
     */
    private void preAddShape(int curr_x, int curr_y) {
        // Square maps to shape type 0 and circle to type 1; any other checked button adds nothing.
        RadioGroup rg = (RadioGroup) this.findViewById(R.id.shapeType);
        int radioButtonID = rg.getCheckedRadioButtonId();
        switch (radioButtonID) {
            case R.id.shapeCircle:
                this.addShape(curr_x, curr_y, 1);
                return;
            case R.id.shapeSquare:
                this.addShape(curr_x, curr_y, 0);
                return;
        }
    }


    private void addShape(int curr_x, int curr_y, int type) {
		/* Prepara contenitore */
        RelativeLayout container = (RelativeLayout) this.mPager.findViewById(this.mPager.getCurrentItem() + RL_ID_PREFIX);

        // Default size of a new shape in pixels, shrunk below to keep it within the page
        // background.
        int w = 200;
        int h = 200;

        RelativeLayout.LayoutParams lp = null;
        // If the width does not fit in imageX minus a 30 px margin, the width is reduced to imageX
        // - 30 and the height derived from it with MathUtil.getProportionalLength using the 200 by
        // 200 reference; otherwise the same is tried on the height.
        if ((this.imageX - 30) <= w) {
            w = this.imageX - 30;
            h = MathUtil.getProportionalLength(200, 200, w);

            lp = new RelativeLayout.LayoutParams(w, h);
        } else if ((this.imageY - 30) <= h) {
            h = this.imageY - 30;
            w = MathUtil.getProportionalLength(200, 200, h);

            lp = new RelativeLayout.LayoutParams(w, h);
        } else
            lp = new RelativeLayout.LayoutParams(w, h);

        // The tap point becomes the top-left corner of the shape, in items-layer pixels.
        lp.topMargin = curr_y;
        lp.leftMargin = curr_x;

        UUID uuid = UUID.randomUUID();
        NoteItemShape shape = new NoteItemShape(mContext);
        shape.setNote_uuid(mNoteUUID);
        String puuid = this.mNote.getNotePage(this.mPager.getCurrentItem()).getUUID();
        shape.setPage_uuid(puuid);
        shape.setUUID(uuid.toString());
        // Stored in PDF units: with mScale 2, a tap at (300, 400) is stored as x 150, y 200.
        shape.setX(getNotScaledLength(lp.leftMargin));
        shape.setY(getNotScaledLength(lp.topMargin));
        shape.setW(getNotScaledLength(lp.width));
        shape.setH(getNotScaledLength(lp.height));
        // The new shape is stacked on top, with z equal to the current child count.
        shape.setZ(container.getChildCount());
        // The shape value starts black, unrotated, with the chosen type; saveStateDelayed later
        // writes the rotation into "degree".
        JSONObject jo = new JSONObject();
        try {
            jo.put("color", Color.BLACK);
            jo.put("type", type);
            jo.put("degree", 0);
            shape.setValue(jo);
        } catch (JSONException e) {

        }
        long res = mQuadernoPlusManager.addNoteItem(shape);
        // The analytics event is sent only when the insert reported success.
        if (res > -1l) {
            this.registerShapeAnalyticsEvent(mVolumeId, puuid, type, 0f);
        }
        this.mHasPendingChanges = true;
        if (mStateQueueManager != null) {
            Log.d(TAG, "Volume: " + mVolumeId);
            Log.d(TAG, "Ref: " + mRef);
            this.mStateQueueManager.queueQPLUS(mCurrentState, uuid.toString(), "create", "annotation", mVolumeId, mRef, mNoteUUID, "shape");
        }
        ShapeView sv = shape.getView();
        sv.setOnChangeActiveViewListener(ZanichelliNoteActivity.this);
        this.addOnTouchListener(sv);
        container.addView(sv, lp);

        this.mNote.getNotePage(this.mPager.getCurrentItem()).addItem(shape);

        // Clicking the shape bar's done button leaves shape mode, shows the tool bar again and
        // deactivates the drawing area.
        LinearLayout shapesbar = (LinearLayout) this.findViewById(R.id.shapesbar);
        if (shapesbar != null) {
            Button btnDone = (Button) shapesbar.findViewById(R.id.btn_done);
            btnDone.performClick();
        }
        // The new shape is left selected in move mode so it can be resized at once.
        this.enableViewResize(sv);
    }

    private void addText(int curr_x, int curr_y) {
		/* Prepara contenitore */
        RelativeLayout container = (RelativeLayout) this.mPager.findViewById(this.mPager.getCurrentItem() + RL_ID_PREFIX);

        // Default text box size in pixels; the fitting below mirrors addShape with a 300 by 200
        // reference.
        int w = 300;
        int h = 200;

        RelativeLayout.LayoutParams lp = null;
        if ((this.imageX - 30) <= w) {
            w = this.imageX - 30;
            h = MathUtil.getProportionalLength(300, 200, w);

            lp = new RelativeLayout.LayoutParams(w, h);
        } else if ((this.imageY - 30) <= h) {
            h = this.imageY - 30;
            // When only the height has to shrink, the width is derived from it with the ratio
            // reversed.
            w = MathUtil.getProportionalLength(200, 300, h);

            lp = new RelativeLayout.LayoutParams(w, h);
        } else
            lp = new RelativeLayout.LayoutParams(w, h);

        lp.topMargin = curr_y;
        lp.leftMargin = curr_x;

        UUID uuid = UUID.randomUUID();
        NoteItemText text = new NoteItemText(mContext);
        text.setNote_uuid(mNoteUUID);
        text.setPage_uuid(this.mNote.getNotePage(this.mPager.getCurrentItem()).getUUID());
        text.setUUID(uuid.toString());
        text.setX(getNotScaledLength(lp.leftMargin));
        text.setY(getNotScaledLength(lp.topMargin));
        text.setW(getNotScaledLength(lp.width));
        text.setH(getNotScaledLength(lp.height));
        // The new text box goes on top of the existing items.
        text.setZ(container.getChildCount());
        // The text starts empty and is filled by the editor opened at the end of this method.
        text.setValue("");
        mQuadernoPlusManager.addNoteItem(text);

        ResizableTextView v = text.getView();
        v.setOnChangeActiveViewListener(ZanichelliNoteActivity.this);
        this.addOnTouchListener(v);
        container.addView(v, lp);

        this.mNote.getNotePage(this.mPager.getCurrentItem()).addItem(text);
        if (mStateQueueManager != null) {
            this.mStateQueueManager.queueQPLUS(mCurrentState, uuid.toString(), "create", "annotation", mVolumeId, mRef, mNoteUUID, "text");
        }
        this.mHasPendingChanges = true;
        // Positions are saved before the editor activity opens; saveState is deferred, so it runs
        // on the main thread after this method returns.
        this.saveState();
        // The editor result is handled in onActivityResult under K_REQUEST_EDIT_TEXT.
        this.onStartTextEditor(v);

    }

    private void addImageDelayed(String image) {
        // A null name comes from a picker result without the "imageUUID" extra.
        if (image == null) {
            Toast.makeText(this.mContext, "Impossibile inserire l'immagine.", Toast.LENGTH_SHORT).show();
            return;
        }
        File imagePath = ((BooktabApplication) getApplication()).getLocalImageDataPath();
        String filename = image;
        // Only the part from the last slash on is kept, so "dir/abc" becomes "/abc", which File
        // resolves inside the image folder.
        if (filename.lastIndexOf("/") >= 0) {
            filename = filename.substring(filename.lastIndexOf("/"));
        }

        File fImg = new File(imagePath, filename);

        Bitmap bitmap = ImageUtil.getBitmapFromFile(fImg.getAbsolutePath());
        if (bitmap == null) {
            Toast.makeText(this.mContext, "Impossibile inserire l'immagine.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Impossibile creare bitmap da file: " + image);
            return;
        }
        this.addImageDelayed(bitmap, filename);
    }

    /**
     * Writes the bitmap as a JPEG at quality 95 into appDir/fileName and registers it with
     * CropManager; failures are reported with a toast and the stream is closed in any case.
     */
    private void saveBitmap(Bitmap bitmap, File appDir, String fileName) {


        OutputStream fOut = null;
        try {
            File file = new File(appDir, fileName);
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
            CropManager cm = new CropManager(this);
            // The crop record takes the bitmap's pixel size, so it must be created after any
            // downscaling done by the caller.
            cm.create(fileName, "demo0", bitmap.getWidth(), bitmap.getHeight(), "");
            Toast.makeText(this, "Immagine salvata correttamente", Toast.LENGTH_SHORT).show();
            if (mCurrentState != null)
                this.mStateQueueManager.queueQPLUS(mCurrentState, fileName, "create", "crop", mVolumeId, "", "", "");
        } catch (IOException e) {
            Log.e(TAG, "Fallito salvataggio immagine croppata...", e);
            Toast.makeText(this, "ATTENZIONE: fallito salvataggio immagine croppata", Toast.LENGTH_SHORT).show();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    // ignoro
                }
            }
        }

    }

    /**
     * Places a bitmap on the current page as a new image item, downscaling it, sizing it to fit,
     * saving it to a file when no image id is given, and selecting it in move mode.
     */
    private void addImageDelayed(Bitmap bitmap, String imageUuid) {

        if (bitmap == null) {
            Toast.makeText(this.mContext, "Impossibile inserire l'immagine.", Toast.LENGTH_SHORT).show();
            return;
        }

		/* Prepara contenitore */
        RelativeLayout container = (RelativeLayout) this.mPager.findViewById(this.mPager.getCurrentItem() + RL_ID_PREFIX);
        if (container == null) {
            // non dovrebbe accadere, so che il container esiste sempre
            Log.e(TAG, "Impossibile trovare container...");
            return;
        }

        // Aggiusto eventuale bitmap troppo grande
        if (bitmap.getWidth() > 2048) {
            // Bitmaps wider than 2048 px are scaled to 2048 wide with proportional height and the
            // original is recycled; a 4096 by 3000 image gives 2048 wide.
            Bitmap bmp2 = Bitmap.createScaledBitmap(bitmap, 2048, MathUtil.getProportionalLength(bitmap.getWidth(), bitmap.getHeight(), 2048), false);
            bitmap.recycle();
            bitmap = bmp2;

        }

        // The height is checked again after the width step, so both sides end at 2048 px or less.
        if (bitmap.getHeight() > 2048) {
            Bitmap bmp2 = Bitmap.createScaledBitmap(bitmap, MathUtil.getProportionalLength(bitmap.getHeight(), bitmap.getWidth(), 2048), 2048, false);
            bitmap.recycle();
            bitmap = bmp2;
        }


        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

		/* Calcola dimensioni */
        if (bitmap.getWidth() >= (this.imageX - 30)) {
            // The displayed size is first limited to the page background minus 30 px, by width
            // first, otherwise by height.
            w = this.imageX - 30;
            h = MathUtil.getProportionalLength(bitmap.getWidth(), bitmap.getHeight(), w);

        } else if (bitmap.getHeight() >= (this.imageY - 30)) {
            h = this.imageY - 30;
            w = MathUtil.getProportionalLength(bitmap.getHeight(), bitmap.getWidth(), h);

        }

        // The width is then capped at 300 px, with the height taken from the bitmap's own ratio: a
        // 1000 by 500 bitmap on a page with imageX 800 first gets 770, then 300 wide.
        if (w > 300) {
            h = MathUtil.getProportionalLength(bitmap.getWidth(), bitmap.getHeight(), 300);
            w = 300;

        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);

        // The image is placed 30 px from the left and 30 px below the current scroll position, so
        // it appears in the visible part of a scrolled page.
        ZanichelliScrollView v = (ZanichelliScrollView) this.findViewById(this.mPager.getCurrentItem() + SCRL_ID_PREFIX);
        int scrollY = 0;
        if (v != null) {
            scrollY = v.getScrollY();
        }
        lp.leftMargin = 30;
        lp.topMargin = 30 + scrollY;

        UUID uuid = UUID.randomUUID();
        String fileName;
        // A bitmap from the system picker has no stored file yet, so it is saved under the item's
        // UUID, which becomes the item value.
        if (imageUuid == null) {
            saveBitmap(bitmap, mApplication.getLocalImageDataPath(), uuid.toString());
            fileName = uuid.toString();
            CropManager cm = new CropManager(mContext);
            cm.create(fileName, mVolumeId, bitmap.getWidth(), bitmap.getHeight(), "");
        } else {
            fileName = imageUuid;
        }
        NoteItemImage image = new NoteItemImage(mContext);
        image.setType("image");
        image.setNote_uuid(mNoteUUID);
        String puuid = this.mNote.getNotePage(this.mPager.getCurrentItem()).getUUID();
        image.setPage_uuid(puuid);
        image.setUUID(uuid.toString());
        image.setX(getNotScaledLength(lp.leftMargin));
        image.setY(getNotScaledLength(lp.topMargin));
        image.setW(getNotScaledLength(w));
        image.setH(getNotScaledLength(h));
        // Stored with z 0 although the view is appended on top; saveStateDelayed later writes the
        // child index as z.
        image.setZ(0);
        image.setValue(fileName);
        long res = mQuadernoPlusManager.addNoteItem(image);
        if (res > -1l) {
            this.registerImageAnalyticsEvent(mVolumeId, puuid);
        }
        this.mHasPendingChanges = true;
        if (this.mStateQueueManager != null) {
            this.mStateQueueManager.queueQPLUS(mCurrentState, uuid.toString(), "create", "annotation", mVolumeId, mRef, mNoteUUID, "image");

        }
        ResizableImageView rv = image.getView();

        rv.setOnChangeActiveViewListener(ZanichelliNoteActivity.this);
        addOnTouchListener(rv);
        container.addView(rv, lp);
        this.enableViewResize(rv);
    }

    /**
     * Carica la pagina corrente
     */
    private void loadCurrentPage() {
        // Rebuilds the current page from storage: the note is reloaded, every item view is
        // recreated and the ink layer gets the page's strokes again.
        int currPage = mPager.getCurrentItem();
        Log.d(TAG, "loadCurrentPage " + currPage);
        setTitle();
        mNote = mQuadernoPlusManager.getNote(mNoteUUID);
        RelativeLayout rl = (RelativeLayout) this.mPager.findViewById(currPage + RL_ID_PREFIX);
        if (rl == null) {
            Log.e(TAG, "rl==null mPager.findViewById(RL_ID_PREFIX+currentItem) non trovato");
            return;
        }
        // Old item views are removed first so the rebuilt ones are not duplicated.
        rl.removeAllViews();
        this.addPageItems(rl, currPage);
        // The ink layer may be null if the page view does not exist; addTratti is called with it
        // as found.
        SvgDrawableView sdv = (SvgDrawableView) this.findViewById(currPage + DRW_ID_PREFIX);
        this.addTratti(sdv, currPage);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the UUID is saved, so after recreation the note is always reloaded by UUID and its
        // id is read from it.
        state.putString(EXTRA_NOTE_UUID, mNoteUUID);
        state.putBoolean(EXTRA_PENDING_CHANGES, mHasPendingChanges);
        // The page index is stored as a serializable Integer and read back with getInt in
        // onCreate.
        state.putSerializable(EXTRA_NOTE_PAGE_ID, mPager.getCurrentItem());
        state.putString(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH, mUserFeedbackScreenshotFilePath);

        // The item positions are saved through the deferred runnable, while the strokes are
        // written before the state is handed on.
        this.saveState();
        // se sto disegnando salvo anche i tratti
        if (mIsDrawing) this.saveTratti();

        super.onSaveInstanceState(state);
    }


    /**
     * Intent per creare un nuovo quaderno legato alla pagina indicata
     */
    public static Intent getActionHandler(Context context, String volume,
                                          String unit, String page, String btbidPage) {
        // No note id or UUID is put in the extras, which is what makes onCreate create a new note.
        Intent i = new Intent(context, ZanichelliNoteActivity.class);
        i.putExtra(EXTRA_VOLUME_ID, volume);
        i.putExtra(EXTRA_UNIT_ID, unit);
        i.putExtra(EXTRA_PAGE_ID, page);
        i.putExtra(EXTRA_PAGE_BTBID, btbidPage);
        return i;
    }

    /**
     * Intent per aprire un quaderno dato il suo id
     */
    public static Intent getActionHandler(Context context, long noteId) {
        // Opens an existing note by its database id; onCreate then also reads its UUID from
        // storage.
        Intent i = new Intent(context, ZanichelliNoteActivity.class);
        i.putExtra(EXTRA_NOTE_ID, noteId);
        return i;
    }

    /**
     * Intent per aprire un quaderno dato il suo uuid
     */
    public static Intent getActionHandler(Context context, String noteUUID) {
        Intent i = new Intent(context, ZanichelliNoteActivity.class);
        i.putExtra(EXTRA_NOTE_UUID, noteUUID);
        return i;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The adapter is attached on the first focus gain, when the pager has been measured, and
        // only once because later calls find an adapter already set.
        if (hasFocus && this.mPager != null) {
            if (this.mPager.getAdapter() == null) {
                this.mPager.setAdapter(this.mAdapter);
                // Page 0 is the pager's default, so only a saved index above 0 needs restoring; it
                // is then cleared so later focus changes leave the page alone.
                if (mFirstPage > 0) {
                    this.mPager.setCurrentItem(mFirstPage);
                    mFirstPage = -1;
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        // Back behaves like the close menu item, so an unsaved session always goes through the
        // save dialog.
        this.promptForClose();
    }


    /**
     * Permette la rimozione della pagina
     */
    private void onTrashBinPageConfirmed() {
        // Deletes the current page, or empties it when it is the only one, so a note keeps at
        // least one page.
        int currPage = mPager.getCurrentItem();
        String page_uuid = mNote.getNotePage(currPage).getUUID();
        // With a single page, the items are cleared instead of removing the page.
        if (mNote.getPages() == 1)
            this.onTrashBinConfirmed();
        else {
            // The page is removed from the in-memory note and from storage, and its deletion is
            // queued when a state is active.
            mNote.deletePageNote(currPage);
            mQuadernoPlusManager.deleteNotePage(page_uuid);
            if (mCurrentState != null)
                this.mStateQueueManager.queueQPLUS(mCurrentState, page_uuid, "delete", "page", mVolumeId, mRef, mNoteUUID, "");
            // The note is reloaded by id so getCount and page lookups see the shorter page list.
            mNote = mQuadernoPlusManager.getNote(mNoteId);
            Log.d(TAG, "Sono in posizione " + currPage);
            // vado alla pagina precedente, se esiste
            if (currPage > 0) {
                // After removing page 3 of 5 the pager moves to page 2 (index 1); notifying first
                // lets the adapter drop the removed page.
                mAdapter.notifyDataSetChanged();
                mPager.setCurrentItem(currPage - 1, false);
            } else {
                // When the first page is removed, index 0 now holds the former second page, so its
                // items are rebuilt in place.
                this.loadCurrentPage();
            }
        }
        mHasPendingChanges = true;
    }

    /**
     * permette la cancellazione di elementi di una pagina
     */
    private void onTrashBinConfirmed() {
        // Clears all items and strokes of the current page, both stored and shown, and keeps the
        // page itself.
        int currPage = mPager.getCurrentItem();

        String page_uuid = mNote.getNotePage(currPage).getUUID();
        // Deletions are queued before the items are deleted, because afterwards the list of UUIDs
        // can no longer be read.
        if (mCurrentState != null) {
            ArrayList<NoteItem<?>> items = mQuadernoPlusManager.getNoteItems(mNoteUUID, page_uuid);
            for (NoteItem item : items) {
                String item_uuid = item.getUUID();
                this.mStateQueueManager.queueQPLUS(mCurrentState, item_uuid, "delete", "annotation", mVolumeId, mRef, mNoteUUID, "");
            }
        }
        // Strokes are stored as items of the page too, so this removes them along with text,
        // images and shapes.
        mQuadernoPlusManager.deleteNoteItems(page_uuid);

        RelativeLayout rl = (RelativeLayout) this.mPager.findViewById(currPage + RL_ID_PREFIX);
        rl.removeAllViews();
        // The ink layer is refilled from the reloaded note, which now has no strokes for the page,
        // so it ends up empty.
        SvgDrawableView sdv = (SvgDrawableView) this.findViewById(currPage + DRW_ID_PREFIX);
        // The note is reloaded before addTratti reads the page's items.
        mNote = mQuadernoPlusManager.getNote(mNoteUUID);
        this.addTratti(sdv, currPage);
        this.mAdapter.notifyDataSetChanged();
        this.mHasPendingChanges = true;
    }

    private void buildFullActivePage(RelativeLayout rel, int targetPage, RelativeLayout.LayoutParams fillParams) {
        // Builds the two layers above the background and logo of one page: the items layer at
        // child index 2 and the ink layer at index 3, so strokes are drawn on top of items.
        mNote = mQuadernoPlusManager.getNote(mNoteUUID);
        RelativeLayout innerRelativeLayout = new RelativeLayout(this.mContext);
        innerRelativeLayout.setBackgroundColor(Color.TRANSPARENT);

        // Both layers get the background image's parameters, so they cover exactly the PDF area
        // and share its pixel coordinates.
        innerRelativeLayout.setLayoutParams(fillParams);


        // Questa RelativeLayout servirà ai render items (il testo!)
        innerRelativeLayout.setId(RL_ID_PREFIX + targetPage);

        // consumo i tocchi sopra il render item
        innerRelativeLayout.setOnTouchListener(new NoteAddItemListener());

        // Item views are added before the layer goes into the page so they are laid out together
        // with it.
        this.addPageItems(innerRelativeLayout, targetPage);
        rel.addView(innerRelativeLayout, 2);


        // A questa viene delegata la gestione del tratto della penna
        SvgDrawableView svg = new SvgDrawableView(mContext, mScale);
        // The ink layer reports view activation and changes back to this activity, so selecting a
        // stroke deselects an item and edits set mHasPendingChanges.
        svg.setOnChangeActiveViewListener(this);
        svg.setOnChangeableViewActionListener(this);
        svg.setLayoutParams(fillParams);
        svg.setId(DRW_ID_PREFIX + targetPage);
        this.addTratti(svg, targetPage);
        // Index 3 puts the ink layer above the PDF image, the logo and the items layer.
        rel.addView(svg, 3);
    }

    /**
     * Converts pixels to stored PDF units by dividing by mScale and truncating: 301 px at scale 2
     * gives 150.
     */
    private int getNotScaledLength(float f) {
        return (int) (f / mScale);
    }

    private void addTratti(SvgDrawableView sdv, int currPage) {
        // Collects the strokes of a page from its items of type "tratti" and hands them to the ink
        // layer.
        NotePage np = mNote.getNotePage(currPage);
        ArrayList<NoteItem<?>> nis = np.getItems();
        if (nis == null) {
            Log.d(TAG, "Nessun tratto per pagina " + currPage + " " + np.getUUID());
            return;
        }

        ArrayList<Tratto> tratti = new ArrayList<Tratto>();
        boolean hasTratti = false;
        // Items of every other type are skipped here; addPageItems shows them as views.
        for (NoteItem ni : nis) {
            if (ni.getType().equals("tratti")) {
                hasTratti = true;
                tratti.add(((NoteItemDrawable) ni).getOriginalValue());
            }
        }
        Log.d(TAG, "Pagina " + currPage + " " + np.getUUID() + " ha tratti: " + hasTratti);
        // The list is passed even when empty, which clears strokes left from earlier content.
        sdv.setTratti(tratti);
    }

    private void addPageItems(RelativeLayout rel, int targetPage) {

        // Adds a view for each item of the page that has one, sized and placed by mScale, in
        // stored z order.
        NotePage np = mNote.getNotePage(targetPage);
        ArrayList<NoteItem<?>> nis = np.getItems();
        if (nis == null) {
            Log.d(TAG, "Nessun item per pagina " + targetPage);
            return;
        }

        boolean hasItems = false;
        // The scale is set before getView so texts and images are built at the current page size.
        for (NoteItem ni : nis) {
            if (ni instanceof NoteItemText) {
                ((NoteItemText) ni).setScale(mScale);
            }
            if (ni instanceof NoteItemImage) {
                ((NoteItemImage) ni).setScale(mScale);
            }

            View view = ni.getView();
            if (view != null) {
                if (view instanceof Resizable)
                    ((Resizable) view).setOnChangeActiveViewListener(ZanichelliNoteActivity.this);
                // Stored PDF units are turned back into pixels: an item 200 wide at scale 1.5 is
                // 300 px wide.
                int w = (int) (ni.getW() * mScale);
                int h = (int) (ni.getH() * mScale);
                if (ni instanceof NoteItemImage) {
                    NoteItemImage _ni = (NoteItemImage) ni;

                    // An image that is not available locally is laid out with WRAP_CONTENT instead
                    // of its stored size.
                    if (!_ni.isImageAvailable()) {
                        _ni.setScale(mScale);
                        // l'immagine non è disponibile ovvero NON È SCARICATA!!!
                        w = FrameLayout.LayoutParams.WRAP_CONTENT;
                        h = FrameLayout.LayoutParams.WRAP_CONTENT;

                    }
                }
                // Margins place the item inside the items layer, which covers exactly the PDF
                // area.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.leftMargin = (int) (ni.getX() * mScale);
                lp.topMargin = (int) (ni.getY() * mScale);

                addOnTouchListener(view);
                // The stored z is clamped to the children already added; with none, a stored z of
                // 3 becomes -1, which addView treats as append.
                int z = ni.getZ();
                int childcount = rel.getChildCount();
                if (z > childcount)
                    z = childcount - 1;
                Log.d(TAG, "Aggiunto item " + view.getClass().getCanonicalName() + " w: " + w
                        + " h: " + h + " pos: " + lp.topMargin + "," + lp.leftMargin + " z: " + z);

                rel.addView(view, z, lp);
                hasItems = true;


            }
        }
        Log.d(TAG, "Pagina " + targetPage + " ha item: " + hasItems);
    }


    /**
     * Main-thread handler holding the activity through a WeakReference, so messages still queued
     * do not keep a finished activity alive and are dropped once it is collected.
     */
    static class PageHandler extends Handler {
        static final int MSG_RENDER_BITMAP = 0;
        static final int MSG_EMAIL_SENT = 2;
        static final int MSG_EMAIL_FAILED = 3;
        /**
         * Cleared once the activity is garbage collected; handleMessage then ignores messages.
         */
        private final WeakReference<ZanichelliNoteActivity> mTarget;

        PageHandler(ZanichelliNoteActivity activity) {
            mTarget = new WeakReference<ZanichelliNoteActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Email outcome messages sent from the mail thread are dispatched here, on the main
            // thread, where toasts and dialogs can be shown.
            ZanichelliNoteActivity activity = mTarget.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_EMAIL_SENT:
                    activity.onEmailSent();
                    break;
                case MSG_EMAIL_FAILED:
                    activity.onEmailError((String) msg.obj);
                    break;
            }
        }

        /**
         * Queues a render message carrying the page index in arg1.
         */
        public void doRender(int page) {
            Message m = new Message();
            m.what = MSG_RENDER_BITMAP;
            m.arg1 = page;
            sendMessage(m);
        }

        public void emailSent() {
            sendEmptyMessage(MSG_EMAIL_SENT);
        }

        /**
         * The error text travels in msg.obj and is shown in an alert by onEmailError.
         */
        public void emailFailed(String error) {
            Message m = new Message();
            m.what = MSG_EMAIL_FAILED;
            m.obj = error;
            sendMessage(m);
        }
    }

    @Override
    public void onImagesRendered(Map<Tile, Bitmap> renderedBitmaps) {
        // One render message is queued for each tile, so a page with several tiles gets several
        // messages.
        Set<Tile> tiles = renderedBitmaps.keySet();
        for (Tile tile : tiles) {
            int pageIdx = tile.getPage();
            mDelayedRenderer.doRender(pageIdx);
        }
    }

    /**
     * Adapter utilizzato per andare avanti/indietro tra le pagine
     */
    private class ZanichelliNoteAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reads the live note, so mNote must be reloaded before notifyDataSetChanged after
            // pages are added or removed.
            return ZanichelliNoteActivity.this.mNote.getPages();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Each page object returned by instantiateItem is its outer RelativeLayout, so the
            // match is by identity.
            return v == (RelativeLayout) o;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((RelativeLayout) view);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Builds the view tree of one page: outer container, horizontal LinearLayout, scroll
            // view, a RelativeLayout and the page layout holding the PDF image, logo, items layer
            // and ink layer; each of these gets an id from its prefix plus the page index.
            Log.d(TAG, "instantiateItem per " + position);
            ViewPager pager = (ViewPager) container;
            RelativeLayout.LayoutParams lparams = null;
            LinearLayout.LayoutParams lparamsL = null;
            // misure del pager
            int width = pager.getMeasuredWidth();
            // The pager must already be measured; this is why the adapter is attached only in
            // onWindowFocusChanged.
            int height = pager.getMeasuredHeight();

            // The outer container is what the slide animations and the page change listener act
            // on.
            RelativeLayout innerRL = new RelativeLayout(mContext);
            innerRL.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            innerRL.setId(position + EXTCNT_ID_PREFIX);
            LinearLayout ll = new LinearLayout(mContext);
            lparamsL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(lparamsL);
            // Writes the activity-wide rule used for the background image's parameters below.
            ZanichelliNoteActivity.this.rule = RelativeLayout.CENTER_VERTICAL;
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // Sized to the pager, so the scroll view has a full-page child even when the
            // background is smaller.
            int drawerId = position + LL_ID_PREFIX;

            RelativeLayout drawer = new RelativeLayout(mContext);
            drawer.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            drawer.setId(drawerId);
            drawer.setGravity(Gravity.CENTER);
            drawer.setBackgroundColor(Color.TRANSPARENT);


            ZanichelliScrollView scrollView = new ZanichelliScrollView(mContext);
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            attachScrollListener(scrollView);
            scrollView.setId(SCRL_ID_PREFIX + position);

            // The scroll view scrolls a background taller than the pager; its callbacks also drive
            // page changes on overscroll.
            scrollView.addView(drawer, 0);


            ll.addView(scrollView, 0);

            // Ora determino la height e la width del pdf per trovare come verrà riempito il foglio
            int pdf_w = mPagesSizes[0][0];
            // Landscape fits the width and lets the height overflow into the scroll view: with a
            // 1200 by 800 pager and a 595 by 842 page, imageX is 1200 and imageY is 842 * 1200 /
            // 595 = 1698.
            int pdf_h = mPagesSizes[0][1];
            // Otherwise the height fits the pager: with an 800 by 1200 pager and the same page,
            // imageY is 1200 and imageX is 595 * 1200 / 842 = 847.
            if (landscape) { // fit in width
                imageX = width;
                imageY = (pdf_h * width) / pdf_w;
            } else { // fit in height
                imageY = height;
                imageX = (pdf_w * height) / pdf_h;
            }

            // Every page is built with the same formula, so pages built later at the same pager
            // size set the same values.
            mScale = (float) imageX / (float) pdf_w;

            // This layout holds everything drawn on the page and is what doSendMail captures for
            // the email screenshot.
            RelativeLayout currpage_innerRL = new RelativeLayout(mContext);
            currpage_innerRL.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            // questa layout viene catturata per lo screenshot della mail
            currpage_innerRL.setId(position + MAILRL_ID_PREFIX);
            currpage_innerRL.setBackgroundColor(Color.TRANSPARENT);
            // Sized to the background image in pixels, so every child layer shares one coordinate
            // system.
            drawer.addView(currpage_innerRL, new RelativeLayout.LayoutParams(imageX, imageY));
            lparams = new RelativeLayout.LayoutParams(imageX, imageY);
            lparams.addRule(rule);

            Bitmap bmp = null;
            // The background bitmap is always page 0 of the template, rendered at the page's pixel
            // width.
            bmp = PDFutil.createPageBitmap(0, m_main_doc, imageX, 0, false);

            ImageView pdfPage = new ImageView(mContext);
            pdfPage.setImageBitmap(bmp);
            pdfPage.setLayoutParams(lparams);
            pdfPage.setId(position + PDF_ID_PREFIX);
            currpage_innerRL.addView(pdfPage, 0);

            ImageView loghiEditori = new ImageView(mContext);

            // The logo is chosen by exact match of the publisher name; an unknown publisher leaves
            // the image view empty.
            if (mPublisher.equals("Zanichelli Spa"))
                loghiEditori.setImageResource(R.drawable.logo_zanichelli);
            else if (mPublisher.equals("Clitt"))
                loghiEditori.setImageResource(R.drawable.logo_clitt);
            else if (mPublisher.equals("Loescher Editore"))
                loghiEditori.setImageResource(R.drawable.logo_loescher);
            else if (mPublisher.equals("Italo Bovolenta Editore"))
                loghiEditori.setImageResource(R.drawable.logo_bovolenta);
            else if (mPublisher.equals("Lucisano"))
                loghiEditori.setImageResource(R.drawable.logo_lucisano);

            // The logo box is 125 by 21 PDF units: at scale 2 it is 250 by 42 px, placed at left
            // imageX - 250 and top 60.
            int iv_w = (int) (125.0f * mScale);
            int iv_h = (int) (21.0f * mScale);
            RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(iv_w, iv_h);
            ivparams.leftMargin = imageX - iv_w;
            ivparams.topMargin = (int) (30.0f * mScale);

            // The logo goes at index 1, above the PDF image at index 0 and below the layers that
            // buildFullActivePage inserts at 2 and 3.
            currpage_innerRL.addView(loghiEditori, 1, ivparams);
            ZanichelliNoteActivity.this.buildFullActivePage(currpage_innerRL, position, lparams);

            innerRL.addView(ll);
            // Index 0 keeps the new page first among the pager's children; destroyItem removes the
            // same container.
            pager.addView(innerRL, 0);
            return innerRL;

        }


        @Override
        public Parcelable saveState() {
            // No pager state is saved; the current page survives recreation through
            // EXTRA_NOTE_PAGE_ID and mFirstPage instead.
            return null;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Listener per determinare se la pagina sta cambiando o se è stata selezionata
     */

    private class PageListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            Log.d(TAG, "onPageScrollStateChanged: " + state + " page: " + mPager.getCurrentItem());
            // Positions on the page being left are saved (deferred) as soon as a swipe starts,
            // while its views still exist.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                ZanichelliNoteActivity.this.saveState(ZanichelliNoteActivity.this.mPager.getCurrentItem());
            }
        }

        @Override
        public void onPageSelected(int position) {

            Log.d(TAG, "onPageSelected: position " + position + " (pager = " + mPager.getCurrentItem() + ")");

            // Item views of the selected page are rebuilt from the reloaded note, so edits made on
            // other pages and stored meanwhile show up.
            ZanichelliNoteActivity.this.loadCurrentPage();

        }
    }


    /**
     * The activity itself receives the scroll callbacks used for page changes.
     */
    private void attachScrollListener(ZanichelliScrollView sv) {
        sv.setScrollViewListener(this);
    }


    /**
     * Runs on the main thread through PageHandler after the mail thread reports success.
     */
    private void onEmailSent() {
        Toast.makeText(this, "Mail inviata correttamente!", Toast.LENGTH_SHORT).show();
    }

    private void onEmailError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error).setCancelable(true).setTitle("Invio non riuscito")
                .setPositiveButton("Chiudi", null);
        builder.create().show();
    }

    /**
     * Attiva o disattiva la modalità di aggiunta testo
     */
    public void onAddTextClick(View v) {
        // Other toggled tool buttons are clicked off first, so at most one tool stays active.
        untoggleBrothers(v);
        // Three cases: text mode on turns it off; another add mode switches to text; no add mode
        // turns text mode on and shows the instruction dialog unless hidden.
        if (mAddingItem && mCurrentItem == K_TEXT_ITEM) {
            mAddingItem = false;
            mCurrentItem = K_NO_ITEM;
            ImageButton ib = (ImageButton) v;
            ib.setImageResource(R.drawable.qz2_off_text);
            v.setTag(R.id.imagebutton_toggled, false);
        } else if (mAddingItem && mCurrentItem != K_TEXT_ITEM) {
            mCurrentItem = K_TEXT_ITEM;
            ImageButton ib = (ImageButton) v;
            ib.setImageResource(R.drawable.qz2_text);
            v.setTag(R.id.imagebutton_toggled, true);
        } else {
            mAddingItem = true;
            mCurrentItem = K_TEXT_ITEM;
            ImageButton ib = (ImageButton) v;
            ib.setImageResource(R.drawable.qz2_text);
            v.setTag(R.id.imagebutton_toggled, true);
            // The dialog reports its "do not show again" choice through onDialogPostTextClick,
            // which sets this flag.
            if (!mPrefs.getBoolean(PREF_HIDE_TEXT_INFO, false)) {
                ZanichelliInfoTextDialog.newInstance(this).show(getSupportFragmentManager(), "ZanichelliInfoTextDialog");
            }
        }
    }


    /**
     * Click sul bottone che cancella
     */
    public void onTrashBinClicked(View view) {
        // The action is told apart by its label text, so the labels here and the comparison below
        // must stay identical.
        String[] cs = new String[]{"Cancella gli oggetti di questa pagina",
                "Rimuovi pagina"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Seleziona azione")
                .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog ad = (AlertDialog) dialog;
                        ListView lv = ad.getListView();
                        int selectedPosition = lv.getCheckedItemPosition();
                        if (selectedPosition < 0) {
                            Toast.makeText(mContext, "Nessuna selezione", Toast.LENGTH_SHORT).show();
                        }
                        // The chosen label decides between removing the page and clearing its
                        // items.
                        String action = (String) lv.getAdapter().getItem(selectedPosition);
                        Log.d(TAG, "onTrashBinClicked: " + action);
                        if (action.equals("Rimuovi pagina"))
                            ZanichelliNoteActivity.this.onTrashBinPageConfirmed();
                        else
                            ZanichelliNoteActivity.this.onTrashBinConfirmed();
                    }
                })
                .setNegativeButton("Annulla", null)
                .setSingleChoiceItems(cs, 0, null);
        builder.create().show();
    }


    public void onDrawShapeClicked(View view) {
        // The shape button only leaves drawing mode, saving any strokes; shapes are added through
        // onAddShapeClick.
        this.doDeactivateDrawableArea();
    }

    public void onDrawArrowClicked(View v) {

        // Activation resets size, type and line type, so the arrow settings below have to come
        // after it.
        this.doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView sv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);


        if (sv != null) {
            sv.setSize(6.0f);
            // Type 4 is the single arrow and type 5 the double arrow, as the analytics mapping
            // records; line type 1 makes it dotted.
            sv.setType(4);
            sv.setLineType(0);
        }

    }

    public void onDrawArrowDoubleClicked(View v) {

        this.doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView sv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);


        if (sv != null) {
            sv.setSize(6.0f);
            // Same setup as the single arrow but with type 5.
            sv.setType(5);
            sv.setLineType(0);
        }
    }


    public void onDrawArrowDottedClicked(View v) {

        this.doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView sv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);


        if (sv != null) {
            sv.setSize(6.0f);
            sv.setType(4);
            // Dotted single arrow: type 4 with line type 1.
            sv.setLineType(1);
        }

    }


    public void onDrawArrowDoubleDottedClicked(View v) {

        this.doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView sv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);


        if (sv != null) {
            sv.setSize(6.0f);
            sv.setType(5);
            sv.setLineType(1);
        }
    }


    /**
     * Uscita da modalità manina
     */
    public void onManinaDoneClicked(View view) {
        // Restores the tool bar and leaves move mode; onManinaClicked flips the mode, so this
        // relies on move mode being on.
        View manina = this.findViewById(R.id.maninabar);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.VISIBLE);
        manina.setVisibility(View.GONE);
        View im = this.findViewById(R.id.manina);
        // Leaving move mode also saves positions and strokes and deselects the active item.
        if (im != null) this.onManinaClicked(im);
    }

    public void onManinaClicked(View v) {
        // disattivo tutti gli altri pulsanti
        untoggleBrothers(v);
        // Each click flips move mode; untoggleBrothers reaches here as well when another tool is
        // chosen.
        mMovingObject = !mMovingObject;

        // Only entering move mode swaps the bars; leaving restores them through
        // onManinaDoneClicked.
        if (mMovingObject) {
            View manina = this.findViewById(R.id.maninabar);
            View toolsbar = this.findViewById(R.id.toolsbar);
            toolsbar.setVisibility(View.GONE);
            manina.setVisibility(View.VISIBLE);
        }

        v.setTag(R.id.imagebutton_toggled, mMovingObject);
        ImageButton btn = (ImageButton) v;
        btn.setImageResource(mMovingObject ? R.drawable.qz2_move : R.drawable.qz2_move);
        // While moving, the page scroll view and the pager stop reacting, so drags move items
        // instead of scrolling or paging.
        this.onStartStopScrolling(mMovingObject);
        SvgDrawableView sv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);

        // Leaving move mode deselects the active item and saves the dragged positions and any
        // stroke changes.
        if (!mMovingObject) {
            if (mTouchedView != null) {
                if (mTouchedView instanceof Resizable)
                    ((Resizable) mTouchedView).setActive(false);
                mTouchedView.invalidate();
                mTouchedView = null;
            }
            this.saveState(); // salvataggio dei trascinamenti
            this.saveTratti(sv);
        }
        // The ink layer learns about move mode too; its own behaviour in that mode is not set
        // here.
        if (sv != null) sv.setTouchMoving(mMovingObject);
        mPager.setStopped(mMovingObject);
    }

    /**
     * Spegne tutti i pulsanti che stanno in linea rispetto a {@code v}
     */
    private void untoggleBrothers(View v) {
        // Walks the siblings of the pressed button and clicks every ImageButton whose toggled tag
        // is Boolean true, so its own handler turns it off.
        ViewGroup vg = (ViewGroup) v.getParent();
        View current;
        for (int i = 0; i < vg.getChildCount(); i++) {
            current = vg.getChildAt(i);
            if (!current.equals(v) && current instanceof ImageButton) {
                ImageButton ib = (ImageButton) current;
                Object tag = ib.getTag(R.id.imagebutton_toggled);
                // Buttons without the tag, or with false, are left alone.
                if (tag != null && tag instanceof Boolean && ((Boolean) tag) == true)
                    ib.performClick();
            }
        }
    }

    public void onAddShapeClick(View v) {
        boolean no_instruction = mPrefs.getBoolean(PREF_HIDE_SHAPE_INFO, false);

        this.untoggleBrothers(v);
        // Shape mode stays on until the shape bar's done button, which addShape clicks after each
        // shape, so every activation adds one shape.
        mAddingItem = true;
        mCurrentItem = K_SHAPE_ITEM;

        View shapesbar = this.findViewById(R.id.shapesbar);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.GONE);
        RadioGroup rg = (RadioGroup) shapesbar.findViewById(R.id.shapeType);
        // Square is preselected each time the bar opens.
        rg.check(R.id.shapeSquare);
        shapesbar.setVisibility(View.VISIBLE);
        if (!no_instruction)
            ZanichelliShapeInfoDialog.newInstance(this).show(getSupportFragmentManager(), "ZanichelliShapeInfoDialog");

    }

    public void onAddShapeDone(View button) {
        mAddingItem = false;
        mCurrentItem = K_NO_ITEM;
        View shapesbar = this.findViewById(R.id.shapesbar);
        shapesbar.setVisibility(View.GONE);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.VISIBLE);
        // Also leaves drawing mode, saving any strokes made meanwhile.
        this.doDeactivateDrawableArea();
    }

    public void onRubberClicked(View v) {
        this.untoggleBrothers(v);
        // Flips eraser mode; untoggleBrothers clicks this button when another tool is picked while
        // it is on.
        mRubbering = !mRubbering; // flip boolean
        ImageButton ib = (ImageButton) v;
        ib.setImageResource(mRubbering ? R.drawable.qz2_eraser : R.drawable.qz2_off_eraser);
        if (mRubbering) {
            // The ink layer is activated with a transparent pen; taps on shapes and images are
            // handled by NoteTouchListener.
            this.doActivateDrawableArea(Color.TRANSPARENT, 255);
            v.setTag(R.id.imagebutton_toggled, true);
        } else {
            this.doDeactivateDrawableArea();
            v.setTag(R.id.imagebutton_toggled, false);
        }
    }


    public void onDrawingPenClicked(View view) {
        this.untoggleBrothers(view);

        View penbar = this.findViewById(R.id.penbar);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.GONE);
        // Color, size and style are reset to black, small and free each time the pen bar opens,
        // matching what doActivateDrawableArea sets.
        RadioGroup rg = (RadioGroup) penbar.findViewById(R.id.radioColor);
        rg.check(R.id.radioBlack);
        rg = (RadioGroup) penbar.findViewById(R.id.radioDimensions);
        rg.check(R.id.radioSmall);
        rg = (RadioGroup) penbar.findViewById(R.id.radioStyle);
        rg.check(R.id.radioFree);
        penbar.setVisibility(View.VISIBLE);
        // Opaque black, so doActivateDrawableArea picks the 3.0 pen size.
        this.doActivateDrawableArea(Color.BLACK, 255);

    }


    public void onDrawingPenDone(View view) {
        View penbar = this.findViewById(R.id.penbar);
        penbar.setVisibility(View.GONE);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.VISIBLE);
        this.doDeactivateDrawableArea();
    }


    public void onDrawingHighlighterClicked(View view) {
        this.untoggleBrothers(view);

        View hlbar = this.findViewById(R.id.highlighterbar);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.GONE);

        RadioGroup rg = (RadioGroup) hlbar.findViewById(R.id.radioColor);
        rg.check(R.id.radioYellow);

        rg = (RadioGroup) hlbar.findViewById(R.id.radioDimensions);
        rg.check(R.id.radioSmall);
        rg = (RadioGroup) hlbar.findViewById(R.id.radioStyle);
        rg.check(R.id.radioFree);
        hlbar.setVisibility(View.VISIBLE);

        // Alpha 35 makes doActivateDrawableArea pick the 6.0 size used for the highlighter's small
        // setting.
        this.doActivateDrawableArea(BooktabApplication.PEN_YELLOW, 35);

    }

    public void onDrawingHighlighterDone(View view) {
        View hlbar = this.findViewById(R.id.highlighterbar);
        hlbar.setVisibility(View.GONE);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.VISIBLE);
        this.doDeactivateDrawableArea();
    }

    public void onChangeHighlightColorClicked(View v) {
        // Every radio handler below acts only on the button being checked and does nothing when
        // the ink layer of the current page is missing.
        SvgDrawableView sdv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);
        if (sdv == null) return;
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            case R.id.radioViolet:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_MAGENTA);
                break;
            case R.id.radioYellow:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_YELLOW);
                break;
            case R.id.radioBlue:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_BLUE);
                break;
            case R.id.radioOrange:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_ORANGE);
                break;
            case R.id.radioGreen:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_GREEN);
                break;
        }
    }

    public void onChangeHighlightSizeClicked(View v) {
        SvgDrawableView sdv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);
        if (sdv == null) return;
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            // Highlighter sizes are twice the pen sizes: 12 and 6 against 6 and 3.
            case R.id.radioLarge:
                if (checked)
                    sdv.setSize(12.0f);
                break;
            case R.id.radioSmall:
                if (checked)
                    sdv.setSize(6.0f);
                break;
        }
    }

    public void onChangeSizeClicked(View v) {
        SvgDrawableView sdv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);
        if (sdv == null) return;
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            // Pen sizes match the 3.0 default that doActivateDrawableArea sets for opaque colours.
            case R.id.radioLarge:
                if (checked)
                    sdv.setSize(6.0f);
                break;
            case R.id.radioSmall:
                if (checked)
                    sdv.setSize(3.0f);
                break;
        }

    }

    /**
     * Cambia forma della pennina
     */
    public void onChangeTypeClicked(View v) {
        SvgDrawableView sdv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);
        if (sdv == null) return;
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            // Free drawing uses type 0; both oblique styles use type 3, solid with line type 0 and
            // dotted with line type 1.
            case R.id.radioFree:
                if (checked) {
                    sdv.setType(0);
                    sdv.setLineType(0);
                }
                break;
            case R.id.radioObliquePlain:
                if (checked) {
                    sdv.setType(3);
                    sdv.setLineType(0);
                }
                break;
            case R.id.radioObliqueDotted:
                if (checked) {
                    sdv.setType(3);
                    sdv.setLineType(1);
                }
                break;
        }

    }

    public void onChangePenColorClicked(View v) {
        boolean checked = ((RadioButton) v).isChecked();
        SvgDrawableView sdv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);
        if (sdv == null) return;

        // Check which radio button was clicked
        switch (v.getId()) {
            // Pen colors are set as opaque values; the alpha was fixed when the drawing area was
            // activated.
            case R.id.radioBlack:
                if (checked)
                    sdv.setColor(Color.BLACK);
                break;
            case R.id.radioGreen:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_GREEN);
                break;
            case R.id.radioRed:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_RED);
                break;
            case R.id.radioBlue:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_BLUE);
                break;
            case R.id.radioYellow:
                if (checked)
                    sdv.setColor(BooktabApplication.PEN_YELLOW);
                break;

        }
    }

    /**
     * Saves positions of a given page after 100 ms; used when leaving a page, where the current
     * index may already have changed by the time it runs.
     */
    private void saveState(final int currentPage) {
        Runnable add = new Runnable() {
            @Override
            public void run() {
                ZanichelliNoteActivity.this.saveStateDelayed(currentPage);
            }
        };
        this.mDelayedRenderer.postDelayed(add, 100);
    }

    /**
     * Saves positions of whatever page is current when the runnable runs.
     */
    private void saveState() {
        Runnable add = new Runnable() {
            @Override
            public void run() {
                ZanichelliNoteActivity.this.saveStateDelayed();
            }
        };
        this.mDelayedRenderer.postDelayed(add, 100);
    }

    /**
     * Resolves the page index at run time, 100 ms after the request.
     */
    private void saveStateDelayed() {
        this.saveStateDelayed(mPager.getCurrentItem());
    }

    /**
     * Salva lo stato dei ridimensionamenti e degli aggiornamenti alle widgets
     */
    private void saveStateDelayed(int pageToSave) {
        // Nothing happens if the page's items layer is no longer in the pager.
        RelativeLayout rl = (RelativeLayout) this.mPager.findViewById(pageToSave + RL_ID_PREFIX);
        if (rl != null) {

            int count = rl.getChildCount();
            View view;
            RelativeLayout.LayoutParams lp;
            boolean touched = false;
            for (int i = 0; i < count; i++) {
                view = rl.getChildAt(i);
                // Only children tagged with their NoteItem are saved; other children are skipped.
                NoteItem ni = (NoteItem) view.getTag();
                if (ni == null) {
                    Log.d(TAG, "Trovato figlio di tipo " + view.getClass().getCanonicalName() + " ma senza UUID");
                    continue;
                }

                try {
                    // Va in NullPointer se il tag non è impostato
                    touched = (boolean) view.getTag(R.id.qplus_item_touched);
                } catch (NullPointerException e) {
                    touched = false;
                }

                // Moved items are queued as updates once, then their flag is cleared so the next
                // save does not queue them again.
                if (touched) {
                    // se ho spostato qualche oggetto lo comunico con la queue
                    if (mStateQueueManager != null) {
                        String type = ni.getType();
                        Log.d(TAG, "Accodo item " + type);
                        mStateQueueManager.queueQPLUS(mCurrentState, ni.getUUID(), "update", "annotation", mVolumeId, mRef, mNoteUUID, type);
                    }
                    view.setTag(R.id.qplus_item_touched, false);
                }
                // Geometry is read from the current layout parameters and stored in PDF units: a
                // view with left margin 240 and width 400 at scale 2 is stored as x 120 and w 200.
                lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                ni.setX(this.getNotScaledLength(lp.leftMargin));
                ni.setY(this.getNotScaledLength(lp.topMargin));
                ni.setW(this.getNotScaledLength(lp.width));
                ni.setH(this.getNotScaledLength(lp.height));
                // The child index becomes the stored z, so stacking changed by bringToFront in
                // move mode is kept.
                ni.setZ(i);

                // Shapes also store their current rotation in "degree" and need a full item
                // update; other items only get their position updated.
                if (ni instanceof NoteItemShape) {
                    NoteItemShape nis = (NoteItemShape) ni;
                    JSONObject jo = nis.getOriginalValue();
                    try {
                        jo.put("degree", view.getRotation());
                    } catch (JSONException e) {
                    }
                    nis.setValue(jo);
                    mQuadernoPlusManager.updateNoteItem(ni);
                } else
                    mQuadernoPlusManager.updateItemPosition(ni);
            }
        }

    }

    /**
     * Mostra la barra di scelta della galleria
     */
    public void onSelectGalleryClick(View v) {
        // Nascondo le normali toolbars
        this.untoggleBrothers(v);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.GONE);
        View gallerybar = this.findViewById(R.id.gallerybar);
        gallerybar.setVisibility(View.VISIBLE);
        BooktabApplication app = (BooktabApplication) this.getApplication();
        ImageThumbsAdapter adapter = new ImageThumbsAdapter(this, app.getLocalImageDataPath());
        // When no local images exist, the in-app gallery button is hidden so only the system
        // picker can be used.
        if (adapter.getCount() == 0) {
            gallerybar = this.findViewById(R.id.gallerybar);
            v = gallerybar.findViewById(R.id.btn_bt_gallery);
            // GONE is used instead of INVISIBLE, as the existing remark says, to leave no gap in
            // the bar.
            v.setVisibility(View.GONE); // non uso INVISIBLE che risulterebbe in un buco nella toolbar
        }
    }

    /**
     * Chiude la barra di scelta della galleria
     */
    public void onCloseSelectGalleryClick(View v) {
        View gallerybar = this.findViewById(R.id.gallerybar);
        gallerybar.setVisibility(View.GONE);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.VISIBLE);
    }

    /**
     * Clicked per immagini scaricate dal gestore risorse
     */
    public void onBooktabGalleryClick(View v) {
        View gallerybar = this.findViewById(R.id.gallerybar);
        gallerybar.setVisibility(View.GONE);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.VISIBLE);

        // Opens the in-app image picker for this volume; its result arrives with K_REQUEST_IMAGE.
        this.startActivityForResult(ImageThumbsActivity.getActionHandler(this, mVolumeId, true), K_REQUEST_IMAGE);
    }

    /**
     * Clicked per immagini comuni, estranee a quelle del gestore risorse
     */
    public void onAndroidGalleryClick(View v) {
        View gallerybar = this.findViewById(R.id.gallerybar);
        gallerybar.setVisibility(View.GONE);
        View toolsbar = this.findViewById(R.id.toolsbar);
        toolsbar.setVisibility(View.VISIBLE);


        // Asks any installed picker for an image; CATEGORY_OPENABLE restricts results to URIs the
        // content resolver can open as a stream, which onActivityResult does.
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        pickPhoto.addCategory(Intent.CATEGORY_OPENABLE);

        this.startActivityForResult(pickPhoto, K_REQUEST_SYSTEM_IMAGE);
    }


    /**
     * Apre l'editor di testo per la view indicata
     */
    public void onStartTextEditor(View v) {
        // Remembered so onActivityResult knows which view to rebuild when the editor returns.
        mCurrentTextView = v;

        NoteItemText _d = (NoteItemText) v.getTag();

        // The editor gets the text item's UUID, the volume and the current page UUID.
        Intent i = new Intent(this.mContext, ZanichelliTextEditorActivity.class);
        i.putExtra("textUUID", _d.getUUID());
        i.putExtra("volumeId", mVolumeId);
        i.putExtra("unitUUID", "Quaderno Plus");
        i.putExtra("pageUUID", this.mNote.getNotePage(this.mPager.getCurrentItem()).getUUID());
        this.startActivityForResult(i, K_REQUEST_EDIT_TEXT);
    }

    private void addOnTouchListener(View view) {
        // The single listener is reused for every item view.
        if (mNoteTouchListener == null) {
            mNoteTouchListener = new NoteTouchListener();
        }
        view.setOnTouchListener(mNoteTouchListener);
    }

    /**
     * Stops or restarts scrolling of the current page's scroll view, if that view exists.
     */
    private void onStartStopScrolling(boolean stopped) {
        ZanichelliScrollView zsv = (ZanichelliScrollView) this.findViewById(this.mPager.getCurrentItem() + SCRL_ID_PREFIX);
        if (zsv != null) {
            zsv.setStopped(stopped);
        }
    }


    @Override
    public void onChange() {
        // Called by the ink layer when strokes change.
        this.mHasPendingChanges = true;
    }


    private class AnimationSliderDownListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation arg0) {
            // The index is captured now, because the delayed runnable runs after the pager may
            // have moved.
            final int currentItem = mPager.getCurrentItem();
            View v = ZanichelliNoteActivity.this.findViewById(currentItem + EXTCNT_ID_PREFIX);
            // The current page is hidden at the end of the slide so it does not flash back before
            // the page change.
            v.setVisibility(View.INVISIBLE);
            Runnable add = new Runnable() {
                @Override
                public void run() {

                    // The next page is shown without the pager's own animation, since the slide
                    // animation already played.
                    mPager.setCurrentItem(currentItem + 1, false);
                    // The container of the page just left is made visible again so it shows
                    // normally when the user returns to it.
                    View v = ZanichelliNoteActivity.this.findViewById(currentItem + EXTCNT_ID_PREFIX);

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }


                    ZanichelliNoteActivity.this.setTitle();
                }
            };
            mDelayedRenderer.postDelayed(add, 100);

        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
            // lasciato vuoto

        }

        @Override
        public void onAnimationStart(Animation arg0) {
            // lasciato vuoto
        }

    }

    /**
     * Handles touches on item views according to the mode flags: in add mode it opens text editors
     * or adds items over text views, in move mode it selects and drags items, and in eraser mode
     * it deletes tapped shapes and images.
     */
    class NoteTouchListener implements View.OnTouchListener {
        /**
         * Offset between the raw touch point and the item's margins at ACTION_DOWN, so the item
         * keeps the same position under the finger while dragged.
         */
        private int _xDelta;
        private int _yDelta;
        /**
         * True when the selected view's own gesture handler took the current gesture; its moves
         * are then forwarded to the view instead of dragging it.
         */
        private boolean mViewConsumer = false;


        @Override
        public boolean onTouch(View view, MotionEvent event) {

            final int action = event.getAction();
            // Masking drops the pointer index, so pointer events from a second finger are
            // recognised.
            final int touchCatch = action & MotionEvent.ACTION_MASK;

            // Add mode: only text views handle touches here; other views return false.
            if (mAddingItem) { // modalita aggiunta oggetti
                // In text mode a tap on an existing text box opens its editor on finger up and
                // turns text mode off; in other add modes the tap adds the chosen item.
                if (view instanceof ResizableTextView) {
                    if (mCurrentItem == K_TEXT_ITEM) {
                        if (touchCatch == MotionEvent.ACTION_DOWN) {
                            return true;
                        }
                        // Clicking the text button turns text mode off before the editor opens.
                        if (touchCatch == MotionEvent.ACTION_UP) {
                            ImageButton ib = (ImageButton) findViewById(R.id.addtext);
                            ib.performClick();
                            // apro l'editor del testo
                            ZanichelliNoteActivity.this.onStartTextEditor(view);
                            return true;
                        }
                    } else {

                        // The touch is converted to items-layer coordinates: a text view with
                        // margins (100, 50) touched at (20, 30) adds the item at (120, 80).
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

                        int w = lp.leftMargin;
                        int h = lp.topMargin;
                        int curr_x = (int) event.getX();
                        int curr_y = (int) event.getY();
                        ZanichelliNoteActivity.this.addItem(w + curr_x, h + curr_y);
                        return true; // consumo il tocco per impedire anteprima all'editing del testo
                    }
                }
                // Returning false lets the touch go on to the items layer's NoteAddItemListener.
                return false;
            } else if (mMovingObject || mTrashingObject || mRubbering) { // modalità trascinamento o eliminazione
                // Only views tagged with a NoteItem react in these modes.
                NoteItem ni = (NoteItem) view.getTag();
                if (ni == null) return false;
                RelativeLayout rl = (RelativeLayout) view.getParent();
                final int currX = (int) event.getRawX();
                final int currY = (int) event.getRawY();
                // Eraser mode: a shape or image is deleted only when ACTION_DOWN and ACTION_UP
                // fall on the same view with no move in between.
                if (ZanichelliNoteActivity.this.mRubbering) {
                    if (touchCatch != MotionEvent.ACTION_DOWN && touchCatch != MotionEvent.ACTION_MOVE && touchCatch != MotionEvent.ACTION_UP)
                        return false;
                    // Text items are never erased here.
                    if (!(view instanceof ShapeView) && !(view instanceof ResizableImageView))
                        return false;
                    // Any move cancels the pending deletion.
                    if (touchCatch == MotionEvent.ACTION_MOVE) {
                        ZanichelliNoteActivity.this.mTouchedView = null;
                        return true;
                    } else if (touchCatch == MotionEvent.ACTION_DOWN) {
                        ZanichelliNoteActivity.this.mTouchedView = view; // next target
                        return true;
                    } else if (view != ZanichelliNoteActivity.this.mTouchedView) { // moved
                        // A finger lifted over a different view than the one pressed deletes
                        // nothing.
                        ZanichelliNoteActivity.this.mTouchedView = null;
                        return true;
                    }
                    // The view is removed from storage and from the layout and the freed area is
                    // redrawn.
                    Log.d(TAG, "Cancello Shape");
                    ni = (NoteItem) view.getTag();
                    if (ni != null) {
                        ZanichelliNoteActivity.this.mQuadernoPlusManager.deleteNotePageItem(ni.getUUID());
                        rl.removeView(view);
                        Rect dirtyRect = new Rect();
                        view.getHitRect(dirtyRect);
                        rl.invalidate(dirtyRect);
                        if (mStateQueueManager != null) {
                            ZanichelliNoteActivity.this.mStateQueueManager.queueQPLUS(mCurrentState, ni.getUUID(), "delete", "annotation", mVolumeId, mRef, mNoteUUID, "");
                        }
                        ZanichelliNoteActivity.this.mHasPendingChanges = true;
                    }
                    return true;
                }


                // Drag handling for move mode.
                switch (touchCatch) {
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        if (mScaling)
                            mScaling = false;

                        // A new gesture must decide again whether the view handles it.
                        mViewConsumer = false;

                        // Trash mode deletes the item only if the finger is lifted on the view
                        // that was selected.
                        if (mTrashingObject) {
                            boolean mine = view == mTouchedView;
                            if (mine) {
                                view.setOnTouchListener(null);
                                ni = (NoteItem) view.getTag();
                                if (ni != null) {
                                    ZanichelliNoteActivity.this.mQuadernoPlusManager.deleteNotePageItem(ni.getUUID());
                                    if (mStateQueueManager != null) {
                                        mStateQueueManager.queueQPLUS(mCurrentState, ni.getUUID(), "delete", "annotation", mVolumeId, mRef, mNoteUUID, "");
                                    }
                                    ZanichelliNoteActivity.this.mHasPendingChanges = true;
                                    Rect dirtyRect = new Rect();
                                    view.getHitRect(dirtyRect);
                                    rl.removeView(view);
                                    rl.invalidate(dirtyRect);

                                }
                            } else {
                                Log.d(TAG, "Non rimuovo la view");
                            }

                            mTouchedView = null;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // A new gesture starts with one finger, so drags are allowed again.
                        mDoubleTouch = false;
                        // Touching another view deselects the previous one; touching the selected
                        // view again gives its own gesture handler the first chance, for example
                        // to resize.
                        if (mTouchedView != null) {
                            if (mTouchedView != view) {
                                // disattivo la view toccata in precedenza
                                if (mTouchedView instanceof Resizable) {
                                    ((Resizable) mTouchedView).setActive(false);
                                    mTouchedView.invalidate();
                                }
                                mTouchedView = null;
                            } else {
                                // The drag offset is updated even when the view takes the gesture.
                                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                _xDelta = currX - lParams.leftMargin;
                                _yDelta = currY - lParams.topMargin;
                                if (view instanceof Resizable) {
                                    mViewConsumer = ((Resizable) view).gestureHandler(event);
                                    if (mViewConsumer) {
                                        return true;
                                    }
                                }
                            }
                        }
                        // Selects the touched view when nothing else is selected, including right
                        // after another view was deselected above.
                        if (mTouchedView == null) {
                            mTouchedView = view;
                            // Moving the view to the end of the parent's children puts it on top;
                            // saveStateDelayed stores this order as z.
                            view.bringToFront();
                            if (mTouchedView instanceof Resizable)
                                ((Resizable) mTouchedView).setActive(true);
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            _xDelta = currX - lParams.leftMargin;
                            _yDelta = currY - lParams.topMargin;
                            // The ink layer is told which view became active.
                            SvgDrawableView sv = (SvgDrawableView) ZanichelliNoteActivity.this
                                    .findViewById(ZanichelliNoteActivity.this.mPager.getCurrentItem() + DRW_ID_PREFIX);
                            if (sv != null) {
                                sv.setChangedActiveView(view);
                            }
                        }
                        break;
                    // A second finger blocks drag moves until the next gesture.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mDoubleTouch = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // In trash mode any move cancels the pending deletion.
                        if (mTrashingObject) {
                            mTouchedView = null;
                            break;
                        }
                        if (mScaling)
                            break;
                        if (mDoubleTouch)
                            break;

                        ZanichelliNoteActivity.this.mHasPendingChanges = true;
                        // Marks the item as moved so saveStateDelayed queues an update for it.
                        view.setTag(R.id.qplus_item_touched, true);
                        // When the view handles the gesture itself, its result ends the event.
                        if (this.mViewConsumer) {
                            // il gesto è gestito dalla view stessa
                            if (view instanceof Resizable)
                                return ((Resizable) view).gestureHandler(event);

                        }
                        // The new margins keep the item inside the items layer.
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        int oldX = lParams.leftMargin;
                        int oldY = lParams.topMargin;
                        // Horizontal clamp: with a layer 800 wide and a view 200 wide, a left edge
                        // of 700 becomes 600 and a negative one becomes 0.
                        oldX = currX - _xDelta;
                        if (oldX < 0)
                            oldX = 0;
                        else if ((oldX + view.getWidth()) > rl.getWidth()) {
                            oldX = rl.getWidth() - view.getWidth();
                        }
                        // Same clamp vertically against the layer height.
                        oldY = currY - _yDelta;
                        if (oldY < 0)
                            oldY = 0;
                        else if ((oldY + view.getHeight()) > rl.getHeight())
                            oldY = rl.getHeight() - view.getHeight();
                        lParams.leftMargin = oldX;
                        lParams.topMargin = oldY;
                        view.setLayoutParams(lParams);
                        // faccio scorrere la scrollview per seguire l'oggetto trascinato
                        final ZanichelliScrollView zsv = (ZanichelliScrollView) ZanichelliNoteActivity.this
                                .findViewById(ZanichelliNoteActivity.this.mPager.getCurrentItem() + SCRL_ID_PREFIX);
                        // The scroll view follows the dragged item so it never leaves the visible
                        // area.
                        if (zsv != null) {
                            int scrollY = zsv.getScrollY();
                            Rect r = new Rect();
                            zsv.getLocalVisibleRect(r);
                            // Bottom of the visible area: with scrollY 100 and a visible height of
                            // 600 it is 700, and an item bottom at 750 scrolls down by 50.
                            int scrollH = scrollY + r.height();
                            int endY = oldY + view.getHeight();

                            // Scrolls down when the item's bottom is below the visible area, or up
                            // by the negative difference when its top is above it.
                            if (scrollH < endY) {
                                int deltaY = endY - scrollH;
                                zsv.scrollBy(0, deltaY);
                            } else if (oldY < scrollY) {
                                int cutY = oldY - scrollY;
                                zsv.scrollBy(0, cutY);
                            }
                        }
                        break;
                }

            } else {
                return false; // modalità normale
            }
            // Move and trash touches are consumed and the view is redrawn.
            view.invalidate();
            return true;

        }
    }

    /**
     * Listens on the items layer of each page: in add mode it adds the selected kind of item at
     * the touched point and consumes every touch, otherwise it lets touches through.
     */
    class NoteAddItemListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Log.d(TAG, "NoteAddItemListener.onTouch: view: " + view.getClass().getCanonicalName());
            // Coordinates are local to the items layer, which are the pixel coordinates addItem
            // expects.
            if (ZanichelliNoteActivity.this.mAddingItem) {
                int curr_x = (int) event.getX();
                int curr_y = (int) event.getY();
                int touchCatch = event.getAction() & MotionEvent.ACTION_MASK;
                // Only ACTION_DOWN adds, so a single tap adds one item.
                if (touchCatch == MotionEvent.ACTION_DOWN) {
                    ZanichelliNoteActivity.this.addItem(curr_x, curr_y);
                    ZanichelliNoteActivity.this.mHasPendingChanges = true;
                }
                // All touches are consumed in add mode so the scroll view and pager do not react
                // to them.
                return true; /* modalita aggiunta oggetti */

            }
            // Outside add mode the touch goes on to scrolling and paging.
            return false; // modalità normale
        }
    }


    /**
     * Attiva l'area di disegno con colore e trasparenza della penna
     */
    private void doActivateDrawableArea(int penColor, int penAlpha) {
        // Sets drawing mode, stops scrolling and paging, and shows the current page's ink layer
        // ready to draw with the given colour and alpha.
        mIsDrawing = true;
        final ZanichelliScrollView zsv = (ZanichelliScrollView) ZanichelliNoteActivity.this
                .findViewById(ZanichelliNoteActivity.this.mPager.getCurrentItem() + SCRL_ID_PREFIX);
        if (zsv != null) {
            // With scrolling stopped, finger moves draw strokes instead of scrolling the page.
            zsv.setStopped(true);
        }
        SvgDrawableView sv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);
        if (sv != null) {
            // Paging is stopped only if the ink layer exists.
            mPager.setStopped(true);
            sv.setVisibility(View.VISIBLE);
            sv.setPenColorAlpha(penColor, penAlpha);
            sv.setTouchActive(true);
            sv.setType(0);
            // Translucent pens, such as the highlighter at alpha 35, get size 6; opaque pens get
            // 3.
            sv.setSize(penAlpha < 255 ? 6.0f : 3.0f);
            sv.setLineType(0);
        }
    }

    /**
     * Esce dall'area di disegno e salva i tratti
     */
    private void doDeactivateDrawableArea() {
        final ZanichelliScrollView zsv = (ZanichelliScrollView) ZanichelliNoteActivity.this
                .findViewById(ZanichelliNoteActivity.this.mPager.getCurrentItem() + SCRL_ID_PREFIX);
        if (zsv != null) {
            zsv.setStopped(false);
        }
        // Strokes are saved before scrolling and paging resume, so they are stored under the page
        // they were drawn on.
        this.saveTratti();
        this.mPager.setStopped(false);
        mIsDrawing = false;
    }

    /**
     * Saves strokes of the current page's ink layer, if that layer exists.
     */
    private void saveTratti() {
        SvgDrawableView sv = (SvgDrawableView) this.findViewById(this.mPager.getCurrentItem() + DRW_ID_PREFIX);
        if (sv != null) this.saveTratti(sv);
    }

    /**
     * Salva i tratti creati, modificati e cancellati nella view di disegno
     */
    private void saveTratti(SvgDrawableView sv) {
        if (sv != null) {
            // Drawing is switched off first so no stroke changes while the lists are read.
            sv.setTouchActive(false);
            ArrayList<Tratto> tratti = sv.getTratti();
            for (Tratto t : tratti) {
                // New strokes become new items of the current page; call this before the page
                // changes, or they would go to the wrong page.
                if (t.isCreated()) {
                    Log.d("BOOKTAB", "SYNC Tratto " + t.getUUID() + " creato");
                    String puuid = this.mNote.getNotePage(this.mPager.getCurrentItem()).getUUID();
                    NoteItemDrawable noteItemDrawable = new NoteItemDrawable(mContext);
                    noteItemDrawable.setNote_uuid(mNoteUUID);
                    noteItemDrawable.setPage_uuid(puuid);
                    noteItemDrawable.setUUID(t.getUUID());
                    // A stroke item has zero position, size and z; the stroke value holds its own
                    // geometry.
                    noteItemDrawable.setX(0);
                    noteItemDrawable.setY(0);
                    noteItemDrawable.setW(0);
                    noteItemDrawable.setH(0);
                    noteItemDrawable.setZ(0);
                    noteItemDrawable.setValue(t);
                    // The analytics event is sent only when the insert reported success.
                    long res = mQuadernoPlusManager.addNoteItem(noteItemDrawable);
                    if (res > -1l) {
                        this.registerTrattiAnalyticsEvent(mVolumeId, puuid, t);
                    }
                    if (mStateQueueManager != null) {
                        this.mStateQueueManager.queueQPLUS(mCurrentState, t.getUUID(), "create", "annotation", mVolumeId, mRef, mNoteUUID, "ink");
                    }
                    mHasPendingChanges = true;
                } else if (t.isTouched()) {
                    // Changed strokes are updated by UUID, with the same zero geometry.
                    Log.d("BOOKTAB", "SYNC Tratto " + t.getUUID() + " modificato");
                    NoteItemDrawable noteItemDrawable = new NoteItemDrawable(mContext);

                    noteItemDrawable.setUUID(t.getUUID());
                    noteItemDrawable.setX(0);
                    noteItemDrawable.setY(0);
                    noteItemDrawable.setW(0);
                    noteItemDrawable.setH(0);
                    noteItemDrawable.setZ(0);
                    noteItemDrawable.setValue(t);
                    mQuadernoPlusManager.updateNoteItem(noteItemDrawable);
                    if (mStateQueueManager != null) {
                        mStateQueueManager.queueQPLUS(mCurrentState, t.getUUID(), "update", "annotation", mVolumeId, mRef, mNoteUUID, "ink");
                    }
                    mHasPendingChanges = true;
                }
            }
            // Each deleted stroke is queued and marks pending changes even if nothing was deleted
            // from storage; only deletions that removed a row are counted.
            ArrayList<String> dTratti = sv.getDeletedTratti();
            int count = 0;
            for (String ts : dTratti) {
                if (mQuadernoPlusManager.deleteNotePageItem(ts) > 0)
                    count++;
                if (this.mStateQueueManager != null) {
                    Log.d("BOOKTAB", "SYNC Tratto " + ts + " cancellato");
                    this.mStateQueueManager.queueQPLUS(mCurrentState, ts, "delete", "annotation", mVolumeId, mRef, mNoteUUID, "ink");
                }
                mHasPendingChanges = true;
            }
            // One eraser event reports how many strokes were deleted from storage in this pass.
            if (count > 0) {
                String page_uuid = this.mNote.getNotePage(this.mPager.getCurrentItem()).getUUID();
                EraserEvent ev = new EraserEvent(mApplication.getSessionId(), mApplication.getInternetHelper().checkConnectivity(), mVolumeId, "Quaderno Plus", page_uuid, count);
                EventListener.getInstance(ZanichelliNoteActivity.this).queue(ev);
            }
        }
    }

    /**
     * The rename dialog's confirm saves the new title.
     */
    @Override
    public void onDialogPostSaveClick(String inputText) {
        this.saveTitle(inputText);
    }

    private void saveTitle(String inputText) {
        // An empty title is replaced with the default untitled text.
        if (inputText.equals("")) {
            inputText = getString(R.string.senza_titolo);
        }
        // A title equal to the current one is neither stored nor queued and sets no pending
        // change.
        if (!mNote.title.equals(inputText)) {
            mQuadernoPlusManager.save(mNote.note_uuid, inputText);
            mNote.title = inputText;
            setTitle();
            mHasPendingChanges = true;
            if (mStateQueueManager != null) {
                // The title is quoted as a JSON string: a title A "B" gives {"title":"A \"B\"" }.
                this.mStateQueueManager.queueQPLUS(mCurrentState, mNoteUUID, "update", "zanichelli_schoolbook", mVolumeId, mRef, mNoteUUID, "{\"title\":" + JSONObject.quote(inputText) + " }");
            }
        }
    }

    /* In caso di tocco su altra view, disattiva quella toccata in precedenza
     * @see it.dordalix.booktab.view.OnResizableViewActionListener#setChangedActiveView(android.view.View)
     */
    @Override
    public void setChangedActiveView(View v) {
        // Another view became active, so the item selected in move mode is deselected.
        Log.d(TAG, "setChangedActiveView: resetto ");
        this.onResetTouchedView();
    }

    /**
     * Resetta la view contenuta in mTouchedView
     */
    private void onResetTouchedView() {

        // Clears the selected item and redraws it without its active state.
        if (mTouchedView != null && mTouchedView instanceof Resizable) {
            ((Resizable) mTouchedView).setActive(false);
            mTouchedView.invalidate();
        }
        this.mTouchedView = null;
    }

    /**
     * Called by an item view to delete itself: the item is removed from storage and from the
     * layout, and its deletion is queued when a state is active.
     */
    @Override
    public void removeItem(View view, Object whatever) {
        RelativeLayout rl = (RelativeLayout) view.getParent();
        String uuid = ((NoteItem) whatever).getUUID();
        // whatever must be the item's NoteItem; its UUID identifies the stored row.
        mQuadernoPlusManager.deleteNotePageItem(uuid);
        if (mStateQueueManager != null) {
            mStateQueueManager.queueQPLUS(mCurrentState, uuid, "delete", "annotation", mVolumeId, mRef, mNoteUUID, "");
        }
        rl.removeView(view);
    }

    /* Tiene traccia dei tentativi di scorrere oltre i bordi della scrollview, usati per il cambio pagina
     * @see it.dordalix.booktab.view.ScrollViewListener#onScrollChanged(it.dordalix.booktab.view.ZanichelliScrollView, int, int, int, int)
     */
    @Override
    public void onScrollChanged(ZanichelliScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        Log.d(TAG, "x: " + x + " y: " + y + " oldx: " + oldx + " oldy: " + oldy);
        View view = scrollView.getChildAt(0);
        Log.d(TAG, "scrollView.getHeight(): " + scrollView.getHeight() +
                " scrollView.getScrollY(): " + scrollView.getScrollY());
        // Bottom edge of the visible area, compared with the content height to detect the bottom.
        int scrollvh = scrollView.getHeight() + scrollView.getScrollY();
        int vh = view.getHeight();
        Log.d(TAG, "v.getHeight(): " + view.getHeight());
        // devo capire se tento di andare oltre i bordi, dove cioè la y è bloccata (ergo, stessa delle old y)
        if ((y == 0 && y == oldy) || scrollvh == vh) {
            // Counts callbacks at the top with no movement, or at the bottom; any scroll in
            // between resets the counter.
            mForceScrolling++;
        } else {
            mForceScrolling = -1;
        }
    }

    @Override
    public void onScrollComplete(ZanichelliScrollView scrollView, int direction, float length) {
        Log.d(TAG, "onScrollComplete: dir: " + direction + " length: " + length);

        int scy = scrollView.getScrollY();
        int h = scrollView.getHeight();
        // A gesture shorter than a third of the scroll view's height never changes page: with a
        // height of 900 it needs a length of at least 300.
        if (h / 3 > length) {
            Log.d(TAG, "Scarto movimento perchè inferiore a un terzo ");
            return; // scarto il movimento
        }
        int scrollh = scy + h;
        View childview = scrollView.getChildAt(0);
        // Mid-page positions ignore the gesture; only the top or the bottom can change page.
        int childh = childview.getHeight();
        // ho controllato che il movimento di scroll minimo sia 1/3 rispetto all'altezza della scrollview
        if (scy > 0 && scrollh < childh) {
            // non mi trovo agli estremi della scrollview, ergo: ignoro la
            // scrollata breve
            Log.d(TAG, "Scarto movimento perchè non sono ai bordi (y=" + scy + " - scrollH=" + scrollh + " childeH=" + childh);
            return;
        }
        // Away from the top, a page change needs at least one edge hit counted by onScrollChanged.
        if (mForceScrolling < 0 && scy > 0) {
            Log.d(TAG, "Scarto movimento perchè " + mForceScrolling + " < 0 e scrollView.getScrollY() = " + scy);
            return;
        }
        int currentPage = this.mPager.getCurrentItem();
        // Direction 1 goes to the next page; any other direction goes to the previous page.
        if (direction == 1) {
            // A forward gesture at the top of a page taller than the view scrolls it instead of
            // changing page.
            if (scy == 0 && scrollh < childh)
                return;
            // la pagina è l'ultima
            if ((currentPage + 1) == mAdapter.getCount())
                return;

            // The scroll view is reset to the top, then the slide-down animation runs; its
            // listener changes page when it ends.
            scrollView.scrollTo(0, 0);
            View mailsable = this.findViewById(this.mPager.getCurrentItem() + EXTCNT_ID_PREFIX);
            // l'animation listener sullo slide down richiama il cambio di pagina
            mailsable.startAnimation(this.mAnimationSlideDown);
        } else {
            // Going back needs the page scrolled to the top, and there must be a previous page.
            if (scy > 0) {
                return;
            }
            if (currentPage == 0) // è la prima
                return;

            scrollView.scrollTo(0, 0);
            // The page changes at once and the slide-up animation plays on the newly shown page's
            // container.
            this.mPager.setCurrentItem(this.mPager.getCurrentItem() - 1, false);
            View mailsable = this.findViewById(this.mPager.getCurrentItem() + EXTCNT_ID_PREFIX);
            mailsable.startAnimation(this.mAnimationSlideUp);
        }
        // Positions of the page being left are saved by index, since the current index has changed
        // or will change.
        this.saveState(currentPage);
    }

    /**
     * Avvia la procedura di invio mail
     */
    private void onSendMail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // The mail form has a recipient field and a message field; an empty recipient sends
        // nothing.
        View mailform = inflater.inflate(R.layout.send_mail_form, null);
        final EditText mRecipient = (EditText) mailform.findViewById(R.id.recipient);
        final EditText mMailText = (EditText) mailform.findViewById(R.id.mailcontent);

        builder.setView(mailform).setNeutralButton("Invia", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                String recipient = mRecipient.getText().toString();
                if (!recipient.equals("")) {
                    doSendMail(recipient, mMailText.getText().toString());
                }

            }
        });
        builder.show();
    }

    /**
     * Invia una mail con lo screenshot della pagina corrente
     */
    private void doSendMail(String recipient, String message) {
        // Builds an HTML body holding a JPEG screenshot of the current page and sends it with the
        // user's account on a background thread.
        StringBuilder body = new StringBuilder(
                "<html>"
                        + "<head><title>Booktab - Zanichelli</title></head><body>");

        // Catturo un'immagine
        File path = this.mApplication.getLocalDataPath();
        // The screenshot has a fixed name in the local data folder and any previous file is
        // deleted first.
        File img = new File(path, "screenshot.jpg");
        if (img.exists()) img.delete();
        try {
            // Captures the page layout built in instantiateItem, with background, logo, items and
            // strokes.
            View v = this.findViewById(this.mPager.getCurrentItem() + MAILRL_ID_PREFIX);
            v.forceLayout();
            Bitmap bmp = ImageUtil.loadBitmapFromView(v);
            OutputStream fout = new FileOutputStream(img);

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.close();
            bmp.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Impossibile creare mail.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The image is referenced by local path and passed through HtmlUtil.embedImg before being
        // added to the body.
        String imageFile = "<p><img src=\"" + img.getAbsolutePath() + "\" /></p>";

        try {
            body.append(HtmlUtil.embedImg(imageFile)).append("</body></html>");

            Runnable mailLauncher = new Runnable() {

                @Override
                public void run() {

                    // The network call runs on its own thread; every outcome goes back through
                    // PageHandler to the main thread.
                    BooktabApiAAHCProvider api = new BooktabApiAAHCProvider(ZanichelliNoteActivity.this.mContext);
                    api.doSendMail(new JSONObjectResponse() {

                        @Override
                        public void done(JSONObject resp) {
                            Log.d(TAG, "RET MAIL:" + resp.toString());
                            // Code "0" means success; a response without a code counts as a
                            // failure.
                            if (resp.has("code")) try {
                                String code = resp.getString("code");
                                if (code.equals("0")) {
                                    mDelayedRenderer.emailSent();
                                } else {
                                    String message = null;
                                    // Known error codes are shown with the text from
                                    // MailErrorManager; any other code gets the generic message.
                                    if (MailErrorManager.getInstance().containsKey(code)) {
                                        message = MailErrorManager.getInstance().get(code);
                                    } else {
                                        if (resp.has("message")) {
                                            message = resp.getString("message");
                                        }
                                        message = "Errore durante l'invio della mail (errore sconosciuto)";
                                    }
                                    mDelayedRenderer.emailFailed(message);
                                }
                            } catch (JSONException e) {
                                mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
                            }
                            else {
                                mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
                            }

                        }
                    }, mAccountManager.getAccount(),
                            recipient, message, body.toString(), new AAHC.ErrorListener() {

                        @Override
                        public void onError(Exception e) {
                            if (e instanceof HttpException) {
                                String response = ((HttpException) e).getBody();
                                if (response != null) Log.e(response);
                                mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
                            } else
                                mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
                        }
                    }
                    );

                }
            };
            // A plain thread, not tied to the activity's lifecycle.
            new Thread(mailLauncher).start();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Impossibile inviare la mail.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDialogPostSaveQuadernoClick(String title, boolean escoAlTermine) {
        // Confirming the save dialog stores the title, clears pending changes and ends the note's
        // new state, so closing later no longer deletes it.
        this.saveTitle(title);
        // The cache is then dropped, the last-update time refreshed and queued operations
        // committed.
        mHasPendingChanges = false;
        if (mNewNote) {
            mNewNote = false;
        }
        mQuadernoPlusManager.clearCache(mNoteUUID);
        mQuadernoPlusManager.updateLastUpdate(mNoteUUID);
        if (mStateQueueManager != null) {
            this.mStateQueueManager.commit(mCurrentState);
        }

        // When the dialog was opened for closing, the activity finishes; otherwise a fresh cache
        // snapshot is taken so a later abort rolls back only to this save.
        if (escoAlTermine) {
            this.saveState();
            finish();
        } else
            mQuadernoPlusManager.saveCache(mNoteUUID);
    }

    @Override
    public void onDialogPostAbortClick(boolean restoreCache) {
        // Discarding deletes a new note outright or restores an existing one from the snapshot,
        // drops the queued operations, and finishes; false does nothing.
        if (restoreCache) {
            if (mNewNote) {
                mQuadernoPlusManager.delete(mNoteUUID);
            } else {
                mQuadernoPlusManager.restoreCache(mNoteUUID);
            }
            mQuadernoPlusManager.clearCache(mNoteUUID);
            // Queued operations are dropped so nothing from the discarded session is synced.
            if (mStateQueueManager != null) this.mStateQueueManager.clearQueue(mCurrentState);
            finish();
        }
    }

    @Override
    public void onDialogPostClick(boolean cancel) {
        // The shape instruction dialog reports "do not show again" here, stored as a preference.
        if (cancel)
            mPrefs.edit().putBoolean(PREF_HIDE_SHAPE_INFO, true).commit();
    }

    @Override
    public void onDialogPostTextClick(boolean cancel) {
        if (cancel)
            mPrefs.edit().putBoolean(PREF_HIDE_TEXT_INFO, true).commit();
    }

    /**
     * Captures the current screen, then opens the feedback dialog on the platform fragment
     * manager.
     */
    private void openUserFeedbackDialog() {
        // The path is kept in a field and in saved state so the send callback can attach it.
        this.mUserFeedbackScreenshotFilePath = this.createCurrentViewScreenshot(); // gli screenshot per il feedback vanno generati prima che sia mostrata la finestra di dialogo
        new UserFeedbackDialog().show(mFragmentManager, "UserFeedbackDialog");
    }

    /**
     * Sends the feedback text with a description of this screen, attaching the screenshot only
     * when the user asked for it.
     */
    @Override
    public void onSendFeedbackButtonClicked(String userFeedback, boolean hasAttatchedScreenshot) {
        JSONObject userCurrentViewInfo = this.buildCurrentViewInfoForFeedback();
        UserFeedback feedback = new UserFeedback(mContext, userCurrentViewInfo, userFeedback);
        if (hasAttatchedScreenshot) {
            feedback.attachScreenshot(mUserFeedbackScreenshotFilePath);
        }
        feedback.send();
    }

    /**
     * Describes the screen for feedback: an empty name, the activity's class name as platform view
     * name, and an empty payload.
     */
    private JSONObject buildCurrentViewInfoForFeedback() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("name", "")
                    .put("platform_specific_view_name", "ZanichelliNoteActivity")
                    .put("payload", new JSONObject());
        } catch (JSONException e) {
            Log.e("Could not generate \"current_view\" object (\"ZanichelliNoteActivity\") for user feedback. Error message: " + e.getMessage());
        }

        return jo;
    }

    private String createCurrentViewScreenshot() {
        // The screenshot has a fixed name in the local data folder and is overwritten each time.
        File img = new File(mApplication.getLocalDataPath(), "user_feedback_screenshot");
        String imgPath = "";

        // Captures the whole content view, toolbar and tool bars included; an empty path is
        // returned when the view or the file write fails.
        View v = this.getWindow().getDecorView().findViewById(android.R.id.content);

        if (v != null) {
            Bitmap bmp = ImageUtil.loadBitmapFromView(v);
            try {
                OutputStream fOut = new FileOutputStream(img);
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                fOut.close();

                imgPath = img.getAbsolutePath();
            } catch (IOException e) {
                Log.e("Could not generate \"user_feedback_screenshot\" file for user feedback. Error message: " + e.getMessage());
            }
        }

        // An empty string means no screenshot is available.
        return imgPath;
    }

    /**
     * Sends an analytics event for a new stroke: arrows (types 4 and 5) become arrow events with a
     * direction, every other type becomes an ink event with the stroke width.
     */
    private void registerTrattiAnalyticsEvent(String volumeId, String pageUuid, Tratto tratto) {
        int type = tratto.getType();
        boolean dotted;
        // Line type 1 is reported as dotted.
        if (tratto.getLinetype() == 1) {
            dotted = true;
        } else {
            dotted = false;
        }
        String color = BooktabColorUtil.trattoColorToRgbaString(tratto);
        // Types 4 and 5 are the arrow tools set by the arrow handlers.
        if (type != 4 && type != 5) {
            InkAnnotationEvent event = new InkAnnotationEvent(mApplication.getSessionId(),
                    mApplication.getInternetHelper().checkConnectivity(), volumeId, "Quaderno Plus", pageUuid, color,
                    tratto.getStroke(), dotted);
            EventListener.getInstance(mContext).queue(event);
        } else {
            // 4 = freccia singola, 5 = freccia doppia
            String direction = type == 4 ? "oneway" : "twoway";
            ArrowAnnotationEvent event = new ArrowAnnotationEvent(mApplication.getSessionId(),
                    mApplication.getInternetHelper().checkConnectivity(), volumeId, "Quaderno Plus", pageUuid, color,
                    direction, dotted);
            EventListener.getInstance(mContext).queue(event);
        }
    }

    private void registerShapeAnalyticsEvent(String volumeId, String pageUuid, int type, float degree) {
        // Shape type 0 is reported as "rect", 1 as "oval", any other as an empty name, with a
        // fixed black colour string.
        String shapeName = type == 0 ? "rect" : type == 1 ? "oval" : "";
        ShapeAnnotationEvent event = new ShapeAnnotationEvent(mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(), volumeId, "Quaderno Plus", pageUuid, shapeName,
                "0,0,0,1.0", degree);
        EventListener.getInstance(mContext).queue(event);
    }

    /**
     * Sends an analytics event for an image added to a page.
     */
    private void registerImageAnalyticsEvent(String volumeId, String pageUuid) {
        ImageAnnotationEvent event = new ImageAnnotationEvent(mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(), volumeId, "Quaderno Plus", pageUuid);
        EventListener.getInstance(mContext).queue(event);
    }

    private void handleShareTeacher() {
    }

    @Override
    public void onDialogPostDeleteClick() {
    }

    @Override
    public void onImagesCompleteRendered(int page) {
    }

    @Override
    public void onRenderingException(RenderingException e) {
    }

}
