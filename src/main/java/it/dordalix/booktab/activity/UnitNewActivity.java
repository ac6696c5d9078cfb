/*
 * Shows one unit of a volume, or one chapter of a KitabooVolume, in a reader view and lays
 * interactive and user layers over each displayed page. onCreate reads the unit and page from
 * saved state or extras and parses the unit. onResume then calls startRender, which opens or
 * deciphers the content file and lets doRender set up the reader. The reader calls OnPageDisplayed
 * for each visible page, which keeps one layer per page, with id REL_LINKS_LAYER plus the page
 * index, and scales its strokes, shapes, links, boxes, audio buttons, post-its, linkers and text
 * areas by mCurrentScale. Annotations are saved through manager objects and, when btbids are
 * enabled and a state id is set, queued to StateQueueManager.
 */
package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.AudioPlayEvent;
import it.dordalix.booktab.analytic.events.navigation.BookmarkEvent;
import it.dordalix.booktab.analytic.events.navigation.LinkClickedEvent;
import it.dordalix.booktab.analytic.events.tools.EraserEvent;
import it.dordalix.booktab.analytic.events.userinteraface.CalloutViewEvent;
import it.dordalix.booktab.analytic.events.userinteraface.PageViewEvent;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.dialogs.InteractiveDialog;
import it.dordalix.booktab.downloader.NotEnoughSpaceException;
import it.dordalix.booktab.downloader.ProgressListener;
import it.dordalix.booktab.downloader.UnitDownloader;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.BookMark;
import it.dordalix.booktab.element.Box;
import it.dordalix.booktab.element.BrowserLinkTarget;
import it.dordalix.booktab.element.Callout;
import it.dordalix.booktab.element.DictionaryTarget;
import it.dordalix.booktab.element.ExerciseTarget;
import it.dordalix.booktab.element.ExternalLinkTarget;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Linker;
import it.dordalix.booktab.element.MapTarget;
import it.dordalix.booktab.element.OpenAutomaticIndexTarget;
import it.dordalix.booktab.element.OpenPageTarget;
import it.dordalix.booktab.element.OpenPopupTarget;
import it.dordalix.booktab.element.PDFLinkTarget;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.QtiBaseTarget;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.TextArea;
import it.dordalix.booktab.element.ToggleTarget;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.element.VideoLinkTarget;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.dictionary.Dictionary;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.DictionaryFragment;
import it.dordalix.booktab.fragments.MapsBookFragment;
import it.dordalix.booktab.fragments.MenuCloudFragmentZ;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.handler.DownloadResourceFromSheetHandler;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.interfaces.VirtualClassCloudInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.CloudManager;
import it.dordalix.booktab.manager.DatabaseManager;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.LinkerManager;
import it.dordalix.booktab.manager.PDFNewManager;
import it.dordalix.booktab.manager.PageBoxManager;
import it.dordalix.booktab.manager.PostitManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.provider.VirtualClassroomProvider;
import it.dordalix.booktab.server.SimpleWebServer;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.BooktabUtil;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.HttpUtilException;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.IntentUtil;
import it.dordalix.booktab.util.KitabooPageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.PageUtil;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.util.VersionUtil;
import it.dordalix.booktab.util.VirtualClassUtil;
import it.dordalix.booktab.vcr.activity.VirtualClassAdminActivity;
import it.dordalix.booktab.vcr.core.Classroom;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.TypefaceSpan;
import it.dordalix.booktab.view.UnitCommonView;
import it.dordalix.booktab.view.UnitKitabooCachedView;
import it.dordalix.booktab.view.UnitKitabooView;
import it.dordalix.booktab.view.UnitPdfView;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.zanichelli.activity.ZanichelliNoteActivity;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import javax.xml.parsers.ParserConfigurationException;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Implements the listener interfaces through which the reader view, the post-it dialog, resizable
 * shape views, virtual-class panels, resource download handlers and the navigation drawer call
 * back into the activity. The activity itself holds all the page, tool and player state that these
 * callbacks share.
 */
public class UnitNewActivity extends VolumeBaseActivity implements
        PostitDialog.PostitDialogListener, OnStoppableViewActionListener,
        UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener,
        OnVirtualClassChangeListener,
        ResourceMissingInterface,
        NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Request and result codes. Thumbnails and text search are started with request code 3 and
     * return a page id, and sheet and exercise screens use 4. The methods below compare against
     * the literal values rather than these constants.
     */
    public static final int K_RESULT_SEARCH = 66;
    public static final int K_RESULT_DOWNLOADALL_UNIT = 6;
    static final int RESULT_THUMB_PAGE = 3;
    public static final int RESULT_THUMB_PAGE_FOUNDED = 67;
    public static final int RESULT_SHEET_ACTIVITY = 4;

    /**
     * Key under which putSharedPrefLastVolumeOpened stores the volume id in the UnitPrefs
     * preferences. That method writes the same literal, not this constant, so both must change
     * together.
     */
    public static final String PREFS_KEY_LAST_VOLUME = "last_volume_opened";

    /**
     * Intent extra and saved-state keys. onSaveInstanceState and the result intents write the same
     * literal strings, so renaming a constant means changing those literals too.
     */
    public static final String EXTRA_UNIT_ID = "unitId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_SHEET_ID = "sheetId";
    public static final String EXTRA_LINK_ID = "linkId";
    public static final String EXTRA_PAGE_BTBID = "pageBtbid";
    public static final String EXTRA_LINK_BTBID = "linkBtbid";
    public static final String EXTRA_CALLBACK_UNIT_ID = "callbackUnitId";
    public static final String EXTRA_CALLBACK_PAGE_ID = "callbackPageId";
    public static final String EXTRA_FROM_BOOKTAB_LINK = "fromBooktabLink";
    public static final String EXTRA_DOWNLOADING_FRAGMENT_SHOWN = "downloadingFragment";
    public static final String EXTRA_DOWNLOADING_FRAGMENT_RESOURCE_TYPE = "resourceType";

    private static String PDF = "pdf";

    // Adds a shape where the page is touched
    class ShapeTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The scale is read at touch time, so the shape is stored in unscaled page units. For
            // example, a touch at x 300 while mCurrentScale is 1.5 gives page x 200.
            float scale = mCurrentScale;
            int page_x = (int) (motionEvent.getX() / scale);
            int page_y = (int) (motionEvent.getY() / scale);

            addShape(page_x, page_y);
            return true;
        }
    }


    // Adds a post-it where the page is touched
    class NoteTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            float scale = mCurrentScale;

            int page_x = (int) (motionEvent.getX() / scale);
            int page_y = (int) (motionEvent.getY() / scale);
            // The cast holds because onNoteClicked sets this listener only on page layers. That
            // same layer receives the new post-it button, and its id tells addPostIt which page
            // was touched.
            RelativeLayout rl = (RelativeLayout) view;

            addPostIt(rl, page_x, page_y);
            return true;
        }
    }

    /**
     * Main-thread handler used only to debounce the side-page cleanup that delayedSlideRunnable
     * schedules.
     */
    Handler mSlidingHandler = new Handler();

    /**
     * Runs once the reader has stopped reporting page displays for the debounce interval, then
     * removes the layers of pages that are no longer part of the current slide.
     */
    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("BOOKTAB", "Finito di fare lo slide");
            deleteExtraSidePages();
        }
    };

    /**
     * Brings audio-progress ticks and resource-download notices to the main thread. The weak
     * reference lets a finished activity be collected while messages are still pending; messages
     * that arrive after that are dropped.
     */
    static class PageHandler extends Handler {
        private static final int MSG_CURRENT_STATE = 1;
        private static final int MSG_RESOURCE_DOWNLOADED = 2;

        private final WeakReference<UnitNewActivity> mTarget;

        PageHandler(UnitNewActivity target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            UnitNewActivity target = mTarget.get();
            if (target == null)
                return;
            // MSG_CURRENT_STATE arrives about every 300 ms from the player thread.
            // MSG_RESOURCE_DOWNLOADED comes from the thread that fetches linker resources.
            switch (msg.what){
                case MSG_CURRENT_STATE:
                    target.setCurrentState();
                    break;
                case MSG_RESOURCE_DOWNLOADED:
                    target.showResourceDownloaded();
                    break;
            }
        }

        void sendGetCurrentState(){
            this.sendEmptyMessage(MSG_CURRENT_STATE);
        }

        void sendResourceDownloaded(){
            this.sendEmptyMessage(MSG_RESOURCE_DOWNLOADED);
        }
    }

    /**
     * Waiting dialog shown while an autologging URL is fetched. It is created on first use and
     * reused for later links.
     */
    private AlertDialog mFetchingLinkWaitingDialog;
    //for native pdf decipher
    private int etype;

    /**
     * Same name as the preferences file that putSharedPrefLastVolumeOpened writes. Per-unit
     * annotated settings use this name followed by the volume id, # and the unit id.
     */
    public static final String PREFS_NAME = "UnitPrefs";
    /**
     * Preferences file named classivirtuali, opened in onCreate and handed to VirtualClassUtil
     * when the virtual-class bar opens.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Port of the SimpleWebServer that onResume starts for KitabooVolume books.
     */
    public static final int PORT = 19745;

    /**
     * Replies from the resource downloader service land in this handler, because mMessenger wraps
     * it and is sent as replyTo on register and unregister. mResourceService stays null until
     * onServiceConnected runs.
     */
    private DownloadResourceFromSheetHandler mResourceHandler = new DownloadResourceFromSheetHandler(this);
    Messenger mResourceService = null;
    final Messenger mMessenger = new Messenger(mResourceHandler);

    /**
     * Per-unit cache folder named isbn_btbid under the cache dir. onCreate wipes and recreates it,
     * onDestroy deletes it, and getTempDir hands it to the reader.
     */
    private File mTempDir;
    /**
     * File the PDF reader opens: the annotated file when the annotated switch is on, otherwise the
     * unit's content-hidden path. onDestroy passes it, with etype, to closePDF.
     */
    private File contentHidden;

    private SimpleWebServer mServer;
    /**
     * Set only for Volume books. mUnitBase points to it or, for KitabooVolume books, to the
     * matching chapter, and page lookups go through mUnitBase.
     */
    private Unit mUnit;
    private UnitBase mUnitBase;
    private String mUnitId;
    //Memorizza ultima pagina selezionata dal container
    private int mPageId = 0;
    /**
     * Popup to open automatically. mPageForLinkId and mLinkId name the page and the link's
     * position in that page's link list, with -1 meaning none; multiSheetId is passed on to the
     * sheet or exercise screen.
     */
    private int multiSheetId = 0;
    private int mLinkId = -1;
    private int mPageForLinkId = -1;
    /**
     * Unit and page that the back button returns to. A null unit id means there is no back target.
     */
    private String mCallbackUnitId;
    private int mCallbackPageId;
    /**
     * Original isbn read from the KitabooVolume book toc and handed to the local web server.
     */
    private String mOriginalIsbn;
    /**
     * Built lazily by preparePageUtil. It maps page indexes to slides and to the page shown beside
     * each one in two-page layout.
     */
    private BasePageUtil mPageUtil;
    /**
     * Holds a single row: the width and height of the first PDF page. The width is the horizontal
     * offset for the second page's strokes and shapes and the right edge for linkers and text
     * areas.
     */
    private int[][] mPagesSizes;

    private Menu mMenu = null;
    /**
     * Set when setPageTitle runs before the menu exists. onCreateOptionsMenu then repeats the
     * title update so the bookmark icon matches the page.
     */
    boolean mMenuFix = false;
    /**
     * How many pages on each side of the displayed page keep their layers in OnPageDisplayed. It
     * is 2 in side-by-side layout when the page has a side page, and 1 otherwise.
     */
    private int gap;
    private RelativeLayout mDecorView;
    private RelativeLayout rl_container; // RelativeLayout that contains a single page
    // Fields
    private ImageButton mButtonToBeCliked; //use for dim and undim the button

    /**
     * Pending navigation targets consumed by startRender and displayPage: a page index, and a page
     * btbid or xhtml source.
     */
    private int m_goto_pageno = -1;
    private String m_page_btbid = null;
    /**
     * Link btbid passed in the intent. addLinks clicks the link with this btbid as soon as its
     * button is added.
     */
    private String m_link_btbid = null;

    /**
     * True when the activity was opened from an internal link. The back button is then shown and
     * simply finishes the activity.
     */
    private boolean mFromBooktabLink = false;

    /**
     * Indexes of the bookmarked pages of this unit in the current virtual class. They are loaded
     * in onCreate and kept in step with BookmarkManager by addBookmark and delBookmark.
     */
    private ArrayList<Integer> mBookmarks = new ArrayList<>();

    // Activity State
    float mCurrentScale = 1.0f;

    // delayed pageId to be rendered
    private PageHandler mDelayedRenderer = new PageHandler(this);
    /**
     * Page indexes whose layers OnPageDisplayed currently keeps. Only the keys matter; a page
     * removed from here also has its layer removed from the container.
     */
    SparseIntArray sparseArrayPages = new SparseIntArray();

    /**
     * Managers that persist post-its, strokes, shapes, bookmarks, linkers and text areas, each
     * created with this activity as its context.
     */
    private PostitManager mPostitManager = new PostitManager(this);
    // ----------------------------- Drawings ----------------------------------//
    // Drawable layer
    private InkManager mInkManager = new InkManager(this);
    private ShapeManager mShapeManager = new ShapeManager(this);
    private BookmarkManager mBookMarksManager = new BookmarkManager(this);
    private LinkerManager mLinkersManager = new LinkerManager(this);
    private TextAreaManager mTextAreaManager = new TextAreaManager(this);

    private NoteTouchListener mNoteTouchListener;
    private ShapeTouchListener mShapeTouchListener;
    private ShapeMoverTouchListener mShapeMoverTouchListener;

    /**
     * Guards startUp so that hiding the loading bar, the first page jump and the pending popup
     * happen once per activity.
     */
    private boolean mStartingUp = true;

    /**
     * True if the user has enabled the function to move catched element
     */
    private boolean mMovingObject = false;

    //Keep track of page number with the sidemenu show
    private int sideLeftPage = -1;
    /**
     * While sideLeftPage or sideRightPage is negative, ShapeMoverTouchListener keeps a dragged
     * view inside its layer on that side.
     */
    private int sideRightPage = -1;

    /**
     * Set when a second finger goes down and cleared on the next ACTION_DOWN. While it is set,
     * ShapeMoverTouchListener ignores moves, so a pinch does not drag shapes.
     */
    private boolean mDoubleTouch = false;
    /**
     * Id under which annotation changes are queued for sync: the public virtual class id when one
     * is active, otherwise the app manager's current state. When it is null, nothing is queued.
     */
    private String mCurrentState = null;

    private StateQueueManager mStateQueueManager = null;
    /**
     * True when the unit has a btbid. It enables migration of old records, linkers, text areas,
     * toggle state sync and most sync queuing.
     */
    private boolean mBtbidEnable = false;

    protected ActionMode mActionMode;
    private ActionMode mKitabooTextSelectionActionMode = null;
    /**
     * Plusbook display modes read from the volume. The value hidden makes addLinks skip links and
     * sheets of other plusbooks instead of showing a landing button.
     */
    private String mLinkMode;
    //plusmode
    private String mSheetMode;
    /**
     * Empty when no public virtual class is active; otherwise annotations are read and queued
     * under this id.
     */
    private String mVirtualClassId = "";
    /**
     * mVirtualClassCurrentId is the class picked in the virtual-class bar. mReadOnly blocks edits
     * for students while a class is public.
     */
    private String mVirtualClassCurrentId = "";
    private boolean mReadOnly = false;

    /**
     * Created each time the virtual-class bar opens, together with the provider and
     * VirtualClassUtil below.
     */
    private VirtualClassroomManager mVirtualClassroomManager = null;

    private VirtualClassroomProvider mVirtualClassroomProvider;
    /**
     * Receives virtual-class state messages and the render request posted after background
     * deciphering. It is also passed to setBlurredCover.
     */
    private CloudVirtualClassesHandler mHandler = new CloudVirtualClassesHandler(this);

    /**
     * Classes of this volume listed in the virtual-class bar. ActionBarCallBack indexes into this
     * list with currentCVIndex.
     */
    private ArrayList<Classroom> mClasses;
    private VirtualClassUtil mCloudUtil;

    /**
     * PDF or web-based reader, chosen in onCreate by volume type. The cached view is a hidden
     * second view that preloads the following pages for KitabooVolume books.
     */
    private UnitCommonView m_reader = null;
    private UnitKitabooCachedView mUnitKitabooCachedView = null;

    /**
     * Layout flags read from resources. doRender forces mSideBySide off when the first page is
     * wider than it is tall.
     */
    private boolean mSideBySide = false;
    private boolean mFitWidth = true;
    private boolean mFitHeight = false;

    /**
     * Views spanning both pages of a two-page slide while a drawing, shape or move tool is active.
     * Each tool method uses them instead of the per-page views when they are set.
     */
    private SvgDrawableView mSvg_view_double = null;
    private RelativeLayout mShape_view_double = null;
    // mMinScale is the initial value of Zoom Level
    private float mMinScale = -1;


    /**
     * Size of the first page at scale 1. It is captured together with mMinScale on the first page
     * display and used to size the page layers.
     */
    private float mPDFPageWidth = -1, mPDFPageHeight = -1;
    private boolean isFirstPageEven = false;

    /**
     * Set once a download request has been sent to the service. finish then returns result 20 so
     * the caller reloads its list.
     */
    private boolean haveToReloadAdapter = false;

    /**
     * Btbid of the unit or chapter. When it is null, mBtbidEnable stays false.
     */
    private String  mUnitBtbid;

    /**
     * Resizable view currently active for moving or resizing. It is reset when another view
     * becomes active or move mode ends.
     */
    private View mTouchedView;
    /**
     * Last title built by setPageTitle, reported in the feedback payload.
     */
    private String mCurrentPageTitle;
    private MediaPlayer mMediaPlayer;

    /**
     * True between binding and unbinding the downloader service, so onDestroy unbinds only a
     * connection that is bound.
     */
    private boolean mDownloaderBound;
    /**
     * Download watcher, either restored after recreation or created for the downloading fragment.
     * onPause clears its added flag.
     */
    private DownloadingHandlerThread mDht;

    /**
     * Chapter of a KitabooVolume book whose id matches mUnitId, or null.
     */
    private Chapter mChapter;
    /**
     * Id bases. Each page layer is REL_LINKS_LAYER plus the page index, its drawing view
     * DRW_ID_PREFIX plus the index, and its shape container SHAPE_ID_PREFIX plus the index, so
     * page 3 uses 34503, 55403 and 55603.
     */
    private static final int SHAPE_ID_PREFIX = 55600;
    private static final int DRW_ID_PREFIX = 55400;
    private static final int REL_LINKS_LAYER = 34500;
    /**
     * Audio the player bar is bound to. Clicking the same audio again leaves playback alone.
     */
    private Audio mCurrentAudio = null;
    /**
     * mUserSeeking stops progress ticks from moving the seek bar under the user's finger, and
     * mUpdateSeekBar keeps the progress thread looping.
     */
    private boolean mUserSeeking = false;
    private boolean mUpdateSeekBar = false;

    /**
     * Records the position chosen by dragging and shows it as a time. The player seeks only on
     * release, after mUserSeeking has been cleared.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private int mCurrentPosition = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the stored position, so progress set by setCurrentState is
            // never replayed as a seek.
            if (fromUser) {
                mCurrentPosition = progress;
                ((TextView) findViewById(R.id.ap_tv_current_time)).setText(DateUtils.milliToTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mMediaPlayer == null)
                return;
            mUserSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mUserSeeking = false;
            if (mMediaPlayer == null)
                return;
            mMediaPlayer.seekTo(mCurrentPosition);
        }
    };


    /**
     * Records download progress states for resources. It is created in onCreate and again on
     * demand if it is missing.
     */
    UnitResourceManager mUnitResourceManager;
    /**
     * Created lazily by setResourceMissingHandler. Link and audio buttons hand it manifest
     * resources whose files are not on the device.
     */
    private ResourceMissingHandler mResourceMissingHandler;

    // Registers with the resource downloader service on connect and unregisters on disconnect
    private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // MSG_REGISTER_CLIENT is sent on connect and MSG_UNREGISTER_CLIENT on disconnect,
                // each with replyTo set to mMessenger so the service can tell which client it is.
                Message msg = Message.obtain(null, ResourceDownloaderService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            } catch (RemoteException e) {
            }
            // Cleared so this messenger is not reused after the disconnect.
            mResourceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder so messages can be sent to the service.
            mResourceService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, ResourceDownloaderService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            } catch (RemoteException e) {
            }
        }
    };


    /**
     * super.onCreate runs first because mVolumeBase is tested right after it, so the base activity
     * must have set it by then. The steps that follow are: read ids, set up the layout and drawer,
     * parse the unit, prepare the temp folder, create the reader and set the sync state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only Volume books use the downloader service; onDestroy unbinds under the same test.
        if (mVolumeBase instanceof Volume) {
            doBindDownloaderService();
        }

        mUnitResourceManager = new UnitResourceManager(this);

        Bundle extras = getIntent().getExtras();
        // Saved state wins over the extras, so a recreated activity returns to the page it was on
        // rather than the page it was opened with.
        if (savedInstanceState != null) {
            mUnitId = savedInstanceState.getString(EXTRA_UNIT_ID);
            mPageId = savedInstanceState.getInt(EXTRA_PAGE_ID, 0);

            if (savedInstanceState.containsKey(EXTRA_CALLBACK_UNIT_ID)) {
                mCallbackUnitId = savedInstanceState.getString(EXTRA_CALLBACK_UNIT_ID);
                mCallbackPageId = savedInstanceState.getInt(EXTRA_CALLBACK_PAGE_ID, 0);
            }

            if (savedInstanceState.containsKey(EXTRA_FROM_BOOKTAB_LINK)) {
                mFromBooktabLink = savedInstanceState.getBoolean(EXTRA_FROM_BOOKTAB_LINK);
            }
        } else if (extras != null) {
            mUnitId = extras.getString(EXTRA_UNIT_ID);

            Log.d("BOOKTAB", "XYXYXY UnitId: " + mUnitId);

            mPageId = extras.getInt(EXTRA_PAGE_ID, 0);

            // A link id makes the opening page the page whose link must open. addLinks compares
            // each link's position with mLinkId while it builds that page.
            if (extras.containsKey(EXTRA_LINK_ID)){
                mLinkId = extras.getInt(EXTRA_LINK_ID);
                mPageForLinkId = mPageId;
                Log.d("BOOKTAB", "[OPENPOPUP] Ho un link da aprire: " + mPageForLinkId + "," + mLinkId);
                if (extras.containsKey(EXTRA_SHEET_ID)){
                    multiSheetId = extras.getInt(EXTRA_SHEET_ID);
                    Log.d("BOOKTAB", "[OPENPOPUP] Ho un multisheet: " + mPageForLinkId + "," + multiSheetId);
                }
            }

            if (extras.containsKey(EXTRA_LINK_BTBID)){
                m_link_btbid = extras.getString(EXTRA_LINK_BTBID);
            }

            if (extras.containsKey(EXTRA_PAGE_BTBID)){
                m_page_btbid = extras.getString(EXTRA_PAGE_BTBID);
            }

            if (extras.containsKey(EXTRA_CALLBACK_UNIT_ID)) {
                mCallbackUnitId = extras.getString(EXTRA_CALLBACK_UNIT_ID);
                mCallbackPageId = extras.getInt(EXTRA_CALLBACK_PAGE_ID, 0);
            }

            if (extras.containsKey(EXTRA_FROM_BOOKTAB_LINK)) {
                mFromBooktabLink = extras.getBoolean(EXTRA_FROM_BOOKTAB_LINK);
            }
        }

        // The PDF library is initialized before the reader views are created further down.
        mApplication.initRadaee(this);

        mSharedPreferences = mContext.getSharedPreferences("classivirtuali", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_unit_new);

        // Find the toolbar view inside the activity layout
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(mToolbar);

        // Decor view that hosts the dictionary overlay added by createDictionary and removed by
        // removeFragment.
        mDecorView = (RelativeLayout) findViewById(R.id.layout_parent);

		/*
		 * NAVIGATION DRAWER
		 *
		 */
        // Set title on Header of navigation view, if present
        TextView textNavigation = (TextView) findViewById(R.id.navigationTextTitle);
        if(textNavigation != null)  textNavigation.setText(mVolume.getTitle());

        // Find our drawer view
        DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        mDrawer.setDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Parses the unit or finds the chapter, and sets mUnitBase and mBtbidEnable, which the
        // rest of onCreate relies on.
        setupVolumeUnit();

        // Remove invalid menu links to toc and automatic indexes
        if(mVolumeBase instanceof KitabooVolume) {
            // Drawer entries are removed when the book has nothing to show for them: extra
            // contents for KitabooVolume books, and the toc and automatic indexes for Volume
            // books.
            if (((KitabooVolume) mVolumeBase).getExtraContent().isEmpty())
                navigationView.getMenu().removeItem(R.id.mn_extracontents_ctx);
        }
        else {
            if (mVolume.getToc() == null)
                navigationView.getMenu().removeItem(R.id.mn_toc_ctx);
            if (mVolume.getAutomaticIndexes() == null)
                navigationView.getMenu().removeItem(R.id.mn_extracontents_ctx);
        }

        // The folder name joins the isbn and the unit btbid; for example, isbn 123 and btbid u1
        // give 123_u1. Deleting the folder first drops files left from an earlier session.
        mTempDir = new File(getCacheDir(), mVolumeBase.getIsbn() + "_" + mUnitBase.getBtbid());

        // Delete temp dir
        if (mTempDir.exists())
            FileUtil.deleteDirectory(mTempDir);

        // and recreate it
        mTempDir.mkdirs();

        // Cover
        ImageView iv_toc_cover = (ImageView) findViewById(R.id.iv_toc_cover);
        // The cover view may be in the layout or in the drawer header, so the header is searched
        // when the layout lookup fails.
        if (iv_toc_cover == null) {
            View hView = navigationView.getHeaderView(0); // get header view
            if (hView != null) {
                iv_toc_cover = (ImageView) hView.findViewById(R.id.iv_toc_cover);
            }
        }
        if (iv_toc_cover != null)
            mVolumeBase.setBlurredCover(iv_toc_cover, mHandler);

        rl_container = (RelativeLayout) findViewById(R.id.rl_container);

        // Inflate our view depending on Volume Type
        RelativeLayout rl_view = (RelativeLayout) findViewById(R.id.rl_view);

        // Create an instance of UnitCommonView depending on Volume type
        if (mVolumeBase instanceof KitabooVolume) {
            // KitabooVolume books get a web-based reader and an invisible cached view. The cached
            // view is added first, so the reader added later lies above it; other books get the
            // PDF reader.
            m_reader = new UnitKitabooView(this);
            mUnitKitabooCachedView = new UnitKitabooCachedView(this);
            // don't show it yet
            mUnitKitabooCachedView.setVisibility(View.INVISIBLE);
            rl_view.addView(mUnitKitabooCachedView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            m_reader = new UnitPdfView(this);
        }

        // Add the reader to layout
        rl_view.addView((View) m_reader, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // These flags come from resource qualifiers, so they can differ between screens.
        mSideBySide = getResources().getBoolean(R.bool.side_by_side);
        mFitWidth = getResources().getBoolean(R.bool.fit_width);
        mFitHeight = getResources().getBoolean(R.bool.fit_height);

        Log.d("BOOKTAB", "Values mSideBySide " + mSideBySide + " mFitWidth: " + mFitWidth + " mFitHeight: " + mFitHeight);
        Log.d("BOOKTAB", "Values from dir: " + getResources().getString(R.string.bt_res));

        // Show the back button when coming from another unit or from a booktab link
        if (mCallbackUnitId != null) {
            // Either a callback unit or an internal link makes the back button visible.
            findViewById(R.id.unitBack).setVisibility(View.VISIBLE);
        }
        if (mFromBooktabLink) {
            findViewById(R.id.unitBack).setVisibility(View.VISIBLE);
        }

        // Without a virtual class, changes are queued under the app's current state. Inside a
        // virtual class they are queued under the class id, and students get read-only mode with
        // the tools bar hidden.
        if (mVirtualClassId.equals("")) {
            mCurrentState = mAppManager.getCurrentState();
        } else {
            mCurrentState = mVirtualClassId;
            if (mCurrentAccount.getRole().equals("student")) {
                mReadOnly = true;
                findViewById(R.id.toolsbar).setVisibility(View.INVISIBLE);
            }
        }

        if (mCurrentState != null)
            Log.d("BOOKTAB", "Stato attivo: " + mCurrentState);

        mStateQueueManager = new StateQueueManager(mContext);

        // Retrieve my bookmarks
        for (BookMark b : mBookMarksManager.getBookMarks(mVirtualClassId, mVolumeId, mUnitId, null)) {
            // Only page ids are kept in memory; BookmarkManager filters by virtual class, volume
            // and unit.
            mBookmarks.add(b.page_id);
        }

        // After recreation while a download dialog was showing, the fragment is found again and a
        // new DownloadingHandlerThread is attached to it with the saved resource type.
        if(savedInstanceState != null){
            if(savedInstanceState.containsKey(EXTRA_DOWNLOADING_FRAGMENT_SHOWN)){
                String type = savedInstanceState.getString(EXTRA_DOWNLOADING_FRAGMENT_RESOURCE_TYPE);

                ResourceDownloadingFragment rdf = (ResourceDownloadingFragment) getFragmentManager().
                        findFragmentByTag("f_resource_downloading");
                if(rdf != null) {
                    rdf.setResourceType(type);

                    mDht = new DownloadingHandlerThread();
                    mDht.setIsadded(true);
                    mDht.downloadingThread(-1, type, mVolumeId, mVolume.getUnit(mUnitId),
                            mUnitResourceManager,
                            rdf, null);
                }
            }
        }
    }

    /**
     * While the resource-downloading fragment is present, back does nothing, so the download
     * dialog cannot be dismissed with back.
     */
    @Override
    public void onBackPressed() {
        Log.d("onBackPressed");
        ResourceDownloadingFragment rdf = (ResourceDownloadingFragment) getFragmentManager().
                findFragmentByTag("f_resource_downloading");
        if(rdf == null) {
            super.onBackPressed();
        }
    }


    /**
     * The document is closed only when the activity is finishing, not on a configuration change.
     * The temp folder is removed in either case.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            if (m_reader != null) m_reader.doPDFClose();

            if (mUnit != null && contentHidden != null) {
                PDFNewManager.getInstance().closePDF(contentHidden, etype);
            }
        }

        if (mTempDir != null)
            FileUtil.deleteDirectory(mTempDir);

        if (mVolumeBase instanceof Volume) {
            doUnbindDownloaderService();
        }

        super.onDestroy();
    }

    /**
     * Result 20 tells the caller to reload its adapter after a download was started here;
     * otherwise no result is set.
     */
    @Override
    public void finish() {
        if (ishaveToReloadAdapter()){
            Log.d("BOOKTAB", " finish() haveToReloadAdapter true - deve far fare il reload a unitsgrid");
            Intent returnIntent = new Intent();
            int resultCode = 20;
            setResult(resultCode, returnIntent);
        }else{
            Log.d("BOOKTAB", " finish() haveToReloadAdapter false - deve esserci un unit\u00e0 in download su unitsgrid");
        }
        super.finish();
    }

    public boolean ishaveToReloadAdapter() {
        return haveToReloadAdapter;
    }

    public void sethaveToReloadAdapter(boolean haveToReloadAdapter) {
        this.haveToReloadAdapter = haveToReloadAdapter;
    }

    /**
     * Moves this unit's stored data from unit-id keys to btbid keys, once. If the unit table
     * already has a row with this btbid, nothing is done. Otherwise the btbid is written to the
     * unit row, then the ink, shape, post-it and pagebox rows are rewritten, each in its own try
     * so one failing table does not stop the others.
     */
    private void migrateUnit() {
        boolean isUpdated = false;
        if (mBtbidEnable) {
            SQLiteDatabase mUnitdb = null;
            DatabaseManager databaseManager;
            databaseManager = DatabaseManager.getInstance();
            try {
                mUnitdb = databaseManager.openDatabase();
                Cursor cursorUnit = null;
                try {
                    cursorUnit = mUnitdb.query("unit",
                            new String[]{"unit_btbid"}, "unit_btbid = ? ",
                            new String[]{mUnitBtbid}, null, null, null);
                    // A row with this btbid means an earlier run has already migrated the unit.
                    if (cursorUnit.getCount() > 0) {
                        Log.d("BOOKTAB", "unita gia aggiornata, skippo upgrade");
                        isUpdated = true;
                    }
                    cursorUnit.close();
                } catch (SQLiteException e) {
                    Log.e("BOOKTAB", e.getMessage());
                }

                if (!isUpdated) {
                    Log.d("BOOKTAB", "Aggiorno unità");

                    // aggiorno unit
                    try {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_btbid", mUnitBtbid);
                        // Rows are matched on the old volume and unit id, which the table updates
                        // below still use as keys.
                        mUnitdb.update("unit", initialValues, "volume_id = ?  AND unit_id = ? ", new String[]{mVolumeId, mUnitId});

                    } catch (SQLiteException e) {
                        Log.e("BOOKTAB", e.getMessage());
                    }

                    // update tratti
                    try {
                        migrateTratti(mUnitdb);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", "Impossibile migrare i tratti:" + e.getMessage(), e);
                    }

                    // update shape
                    try {
                        migrateShapes(mUnitdb);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", "Impossibile migrare le forme:" + e.getMessage(), e);
                    }

                    // update postit
                    try {
                        migratePostit(mUnitdb);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", "Impossibile migrare i postit:" + e.getMessage(), e);
                    }

                    // update pagebox
                    try {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        mUnitdb.update("pagebox", initialValues, "volume_id = ? AND unit_id = ?", new String[]{mVolumeId, mUnitId});
                    } catch (SQLiteException e) {
                        Log.e("BOOKTAB", e.getMessage());
                    }

                }

                // The database is closed through the manager whether or not the migration ran.
                if (mUnitdb != null) {
                    try {
                        databaseManager.closeDatabase();
                    } catch (Exception e) {
                    }
                }
            } catch (SQLiteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        } else {
            Log.d("BOOKTAB", "Btbid NON abilitato");
        }

    }

    /**
     * Only rows with page_id 0 or more are read, because migrated rows get page_id -1.
     */
    private void migratePostit(SQLiteDatabase db) {
        // foreach postit
        int pageId;
        String postitRef;
        String postitUuid;
        try {
            Cursor cursor = db.query(
                    "postit",
                    new String[]{"_id", "postit_id", "page_id", "page_pdf"},
                    "volume_id = ? AND unit_id = ? AND  page_id >= 0 ",
                    new String[]{mVolumeId, mUnitId},
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                postitUuid = cursor.getString(cursor.getColumnIndexOrThrow("postit_id"));
                pageId = cursor.getInt(cursor.getColumnIndexOrThrow("page_id"));

                String pagePdf = cursor.getString(cursor.getColumnIndexOrThrow("page_pdf"));

                // Post-its on the page itself, with no page_pdf, switch to the page btbid as
                // reference and get page_id -1. Post-its on a linked PDF keep their page data and
                // only get the unit btbid. Both clear virtualclass_uuid.
                if (pagePdf == null || "".equals(pagePdf)) {
                    postitRef = mUnit.getPages().get(pageId).getBtbid();
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("unit_id", mUnitBtbid);
                    initialValues.put("ref_btbid", postitRef);
                    initialValues.put("page_id", -1);
                    initialValues.put("virtualclass_uuid", "");
                    db.update("postit", initialValues, "postit_id = ?",
                            new String[]{postitUuid});
                } else {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("unit_id", mUnitBtbid);
                    initialValues.put("virtualclass_uuid", "");
                    db.update("postit", initialValues, "postit_id = ?",
                            new String[]{postitUuid});
                }

            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    /**
     * Rewrites shape references built from page indexes into page or sheet btbids, keyed by
     * shape_uuid.
     */
    private void migrateShapes(SQLiteDatabase db) {
        // foreach shape
        String shapeUuid;
        String shapeRef;
        try {
            Cursor cursor = db.query(
                    "shape",
                    new String[]{"shape_uuid", "ref_btbid"},
                    "volume_id = ? AND unit_id = ? ",
                    new String[]{mVolumeId, mUnitId},
                    null,
                    null,
                    "ref_btbid"
            );

            while (cursor.moveToNext()) {
                shapeUuid = cursor.getString(cursor.getColumnIndexOrThrow("shape_uuid"));
                shapeRef = cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid"));

                // A reference of the form urn:volume:unit:page splits into 4 parts; for example,
                // urn:V:U:3 gives page 3. Six parts add a link index and a sheet index, resolved
                // through that page's link targets. Any other reference is left unchanged.
                if (shapeRef.startsWith("urn:")) {
                    String[] shapeRefArray = shapeRef.split(":");
                    Log.d("BOOKTAB", "Ho un ref composto da " + shapeRefArray.length);
                    if (shapeRefArray.length == 4) {
                        // estraggo l'id pagina
                        int pageId = Integer.parseInt(shapeRefArray[3]);
                        String newRef = mUnit.getPages().get(pageId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "shape_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + shapeRef + "  a " + newRef);
                        int nupdated = db.update("shape", initialValues, where, new String[]{shapeUuid});

                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");
                    } else if (shapeRefArray.length == 6) {
                        // estraggo l'id pagina, id link, id sheet
                        int pageId = Integer.parseInt(shapeRefArray[3]);
                        int linkId = Integer.parseInt(shapeRefArray[4]);
                        int sheetId = Integer.parseInt(shapeRefArray[5]);

                        String newRef = (mUnit.getPages().get(pageId).getLinks().get(linkId)).getTarget().get(sheetId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "shape_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + shapeRef + "  a " + newRef);
                        int nupdated = db.update("shape", initialValues, where, new String[]{shapeUuid});

                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");
                    }

                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    /**
     * Questa viene eseguito solo se il btbid della unit è stato quà già scaricato ma non migrato
     */
    private void migrateTratti(SQLiteDatabase db) {
        // foreach ink
        String inkUuid;
        String tratteggioRef;
        try {
            Cursor cursor = db.query(
                    "ink",
                    new String[]{"ink_uuid", "ref_btbid"},
                    "volume_id = ? AND unit_id = ? ",
                    new String[]{mVolumeId, mUnitId},
                    null,
                    null,
                    "ref_btbid"
            );
            while (cursor.moveToNext()) {
                inkUuid = cursor.getString(cursor.getColumnIndexOrThrow("ink_uuid"));
                tratteggioRef = cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid"));
                // Same reference forms as migrateShapes. Four parts give the page index; six parts
                // give a page, a link and a sheet whose target btbid replaces the reference.
                if (tratteggioRef.startsWith("urn:")) {
                    String[] traitRefArray = tratteggioRef.split(":");
                    Log.d("BOOKTAB", "Ho un ref composto da " + traitRefArray.length);
                    if (traitRefArray.length == 4) {
                        // estraggo l'id pagina
                        int pageId = Integer.parseInt(traitRefArray[3]);
                        String newRef = mUnit.getPages().get(pageId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "ink_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + tratteggioRef + "  a " + newRef);
                        int nupdated = db.update("ink", initialValues, where, new String[]{inkUuid});

                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");

                    } else if (traitRefArray.length == 6) {
                        // estraggo l'id pagina, id link, id sheet
                        int pageId = Integer.parseInt(traitRefArray[3]);
                        int linkId = Integer.parseInt(traitRefArray[4]);
                        int sheetId = Integer.parseInt(traitRefArray[5]);

                        String newRef = (mUnit.getPages().get(pageId).getLinks().get(linkId)).getTarget().get(sheetId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "ink_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + tratteggioRef + "  a " + newRef);
                        int nupdated = db.update("ink", initialValues, where, new String[]{inkUuid});
                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");
                    }

                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    /**
     * Keys are written as literals equal to the EXTRA_ constants that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // Save the current unit and page so the activity can be recreated
        savedInstanceState.putString("unitId", mUnitId);
        Log.d("BOOKTAB", "Goto page saving " + mPageId);
        savedInstanceState.putInt("pageId", mPageId);

        if (mCallbackUnitId != null) {
            savedInstanceState.putString("callbackUnitId", mCallbackUnitId);
            savedInstanceState.putInt("callbackPageId", mCallbackPageId);
        }

        if (mFromBooktabLink) {
            savedInstanceState.putBoolean("fromBooktabLink", true);
        }

        // While the download dialog is showing, its resource type is saved so onCreate can attach
        // a new watcher to it.
        ResourceDownloadingFragment downloadingFragment = (ResourceDownloadingFragment) getFragmentManager().findFragmentByTag("f_resource_downloading");
        if (downloadingFragment != null) {
            savedInstanceState.putBoolean("downloadingFragment", true);
            savedInstanceState.putString("resourceType", downloadingFragment.getResourceType());
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem i) {

        boolean result = true;

        // Open tool bars are closed before any menu action, except in read-only mode, where the
        // tools are hidden anyway.
        if (!mReadOnly) {
            resetBarraStrumenti();
        }
        switch (i.getItemId()) {
            case R.id.mn_bookmark:
                if (mReadOnly) {
                    showReadOnly("bookmark");
                } else {
                    onBookmarkClick();
                }
                break;
            case R.id.mn_thumbs:
                showThumbs();
                break;
            case R.id.mn_quaderno_plus:
            case R.id.mn_appunti:
                doShowAppunti();
                break;
            case R.id.mn_search_text:
                launchSearchActivity();
                break;
            case R.id.mn_classevirtuale:
                // The class bar works on the book's classes, as the classes panel does.
                mVirtualClassroomProvider = new VirtualClassroomProvider(mContext);
                mVirtualClassroomManager = new VirtualClassroomManager(mApplication, mVirtualClassroomProvider);
                mCloudUtil = new VirtualClassUtil(mVirtualClassroomManager, mStateQueueManager, mVirtualClassroomProvider, mHandler, mSharedPreferences);
                mClasses = mVirtualClassroomManager.getClassrooms(mVolumeId);
                // ActionBarCallBack reads mClasses and mCloudUtil, so both are set before the
                // action mode starts.
                mActionMode = startActionMode(new ActionBarCallBack());
                break;
            case R.id.mn_mappe:
                handleSlideMenu(7);
                break;
            default:
                result = super.onOptionsItemSelected(i);
                break;
        }
        return result;
    }

    /**
     * Modal notice naming the function that read-only mode blocks.
     */
    private void showReadOnly(String functionName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Modalità \"SOLA LETTURA\".\nImpossibile modificare " + functionName).setCancelable(false).setNegativeButton(android.R.string.ok, null);
        alertDialogBuilder.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("BOOKTAB", "onActivityResult >> request code: " + requestCode + " resultCode: " + resultCode);

        // Thumbnails and text search return a page id. It is stored in m_goto_pageno and applied
        // by startRender from onResume, which runs after this callback.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                Log.d("BOOKTAB", "intent.getIntExtra(EXTRA_PAGE_ID, 0): " + data.getIntExtra("pageId", 0));
                m_goto_pageno = data.getIntExtra("pageId", 0);
            }
        } else if (requestCode == 4) {
            // Sheet and exercise screens. Result 1 is passed straight to the caller; result 2
            // opens a unit and stays here only when the volume and unit match.
            switch (resultCode) {
                case 1:
                    setResult(1, data);
                    finish();
                    break;

                case 2:

                    Log.d("BOOKTAB", "UnitActivity onActivityResult resultCode K_RESULT_OPEN_UNIT");

                    Bundle mBundle = data.getExtras();
                    if (mBundle != null) {
                        if (mBundle.containsKey("unitId")) {

                            String newVolumeId = mBundle.getString("volumeId", mVolumeId);
                            String newUnitId = mBundle.getString("unitId");
                            int newPageId = mBundle.containsKey("pageId") ? mBundle.getInt("pageId") : 0;
                            int mLinkId = -1;
                            int mSheetId = 0;

                            if (mBundle.containsKey("linkId")) {
                                mLinkId = mBundle.getInt("linkId");
                                Log.d("BOOKTAB", "[OPENPOPUP] ho openpopup " + mLinkId);
                            }

                            if (mBundle.containsKey("sheetId")) {
                                mSheetId = mBundle.getInt("sheetId");
                                Log.d("BOOKTAB", "[OPENPOPUP] ho opensheet da multisheet " + mSheetId);
                            }

                            Log.d("BOOKTAB", "Open unit: " + newVolumeId + " " + newUnitId + " page " + newPageId + " link " + mLinkId);

                            // A different volume or unit is handed up with result 2 and the same
                            // data, so the caller opens it.
                            if (!newVolumeId.equals(mVolumeId)) {
                                setResult(2, data);
                                finish();
                            } else if (!mUnitId.equals(newUnitId)) {
                                setResult(2, data);
                                finish();
                            } else {
                                // Same unit: the popup target is set, the reader jumps to the
                                // page, and performOpenPopup clicks the link once its page layer
                                // has been built.
                                Log.d("BOOKTAB", "Aprire uno sheet sulla stessa unit e volume");
                                setOpenPopup(newPageId, mLinkId, mSheetId);
                                mPageId = newPageId;
                                setCurrentPage(mPageId);
                                resetInternalPagerState();
                                performOpenPopup();
                            }
                        }

                    }
                    break;

                default:
                    break;
            }
        }

        if (requestCode == 66) {

            if (resultCode == 2) {
                Bundle mBundle = data.getExtras();
                mBundle.getString("volumeId");
                mBundle.getString("extraOpenUnit");
                mBundle.getInt("pageId");
            }
        }
    }

    /**
     * For Volume books, records the plusbook, parses the unit and migrates old records. For
     * KitabooVolume books, parses the book toc and picks the chapter with the same id. Both paths
     * then set mUnitBtbid, mBtbidEnable and isFirstPageEven from mUnitBase.
     */
    private void setupVolumeUnit() {

        Log.d();

        if (mVolumeBase instanceof Volume) {

            if (!mPlusbookIsbn.equals("")) {
                if (mVolume.isPlus()) {
                    UnitManager unitManager = new UnitManager(mContext);
                    String localPlusBookIsbn = unitManager.getPlusbook(mVolumeId, mUnitId);
                    // The plusbook isbn is stored for this unit only when none is stored yet, so
                    // an existing choice is kept.
                    if (localPlusBookIsbn == null || localPlusBookIsbn.equals("")) {
                        unitManager.setPlusbook(mVolumeId, mUnitId, mPlusbookIsbn);
                    }
                    if (mPlusbook != null) {
                        Log.d("BOOKTAB", "UGA Plusbook: [" + mPlusbookIsbn + "]");
                        handlePlusResources();
                    }
                }
            } else {
                Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() è vuoto");
            }

            /* Recupero l'unità */
            try {
                // The plusbook id, when there is one, is passed to the parser so the unit is read
                // for that plusbook.
                UnitParser parser = new UnitParser(
                        this,
                        mVolumeId,
                        mUnitId,
                        (mPlusbook != null) ? mPlusbook.getId() : null
                );
                mUnit = parser.getUnit();
                mUnitBase = mUnit;
            } catch (Exception e) {
                Log.e("BOOKTAB", "Errore nel parsing della configurazione della unit: " + e.getMessage(), e);
                BTLogger.postLog(getBooktabApplication(), "Errore nel parsing della configurazione della unit: ", getUnitDetail(), e);

                // Crash report keys record which volume and unit failed and whether the unit
                // fields stayed null.
                Crashlytics.log("[UnitNewActivity::setupVolumeUnit()] Caught exception while parsing unit: " + e.getMessage());
                Crashlytics.setString("volume_id", mVolumeId);
                Crashlytics.setString("unit_id", mUnitId);
                Crashlytics.setBool("mUnit_is_null", mUnit == null);
                Crashlytics.setBool("mUnitBase_is_null", mUnitBase == null);
            }

            // Without a parsed unit nothing can be rendered, so the activity reports the error and
            // finishes.
            if (mUnit == null) {
                Toast.makeText(UnitNewActivity.this, getString(R.string.error_unit_null), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            setResourceMissingHandler();

            if (!mReadOnly) {
                migrateUnit();
            }

        } else {
            Log.d("BOOKTAB", "TAPPATO SU UN LIBRO KITABOO");
            try {
                ((KitabooVolume) mVolumeBase).parseBooktoc();
                mOriginalIsbn = ((KitabooVolume) mVolumeBase).getOriginalIsbn();
            } catch (IOException e) {
                Log.d("Impossibile aprire il volume. IOException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
                Toast.makeText(this, "Impossibile aprire il volume.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            } catch (ParserConfigurationException e) {
                Log.d("Impossibile aprire il volume. ParserConfigurationException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
                Toast.makeText(this, "Impossibile aprire il volume.", Toast.LENGTH_SHORT).show();
                return;
            }
            // parsing della unit

            ArrayList<Chapter> mChapters = ((KitabooVolume) mVolumeBase).getChapters();
            // Chapters are matched by id, and mUnitBase is set only on a match.
            if (mChapters != null) {
                for (Chapter chapter : mChapters) {
                    Log.d("Checking " + chapter.getId() + " vs " + mUnitId);
                    if (chapter.getId().equals(mUnitId)) {
                        mChapter = chapter;
                        mUnitBase = mChapter;
                        break;
                    }
                }
            }
        }

        // A non-null btbid is enough to enable btbid features here; isBtbidEnable checks the
        // volume's first unit instead.
        mUnitBtbid = mUnitBase.getBtbid();
        if (mUnitBtbid != null) {
            mBtbidEnable = true;
        }
        isFirstPageEven = mUnitBase.isFirstPageEven();
        Log.d("BOOKTAB", "mUnit.getFirstPage() " + mUnitBase.getFirstPage() + " isFirstPageEven " + isFirstPageEven);
    }

    /**
     * Volume books without a plusbook, and KitabooVolume books, build the page util from the page
     * count. With a plusbook it gets the page collection itself and the unit's first page number.
     */
    private void preparePageUtil(SparseArray<Page> pageCollection) {
        if (mVolumeBase instanceof Volume) {
            if (mPlusbook == null) {
                mPageUtil = new PageUtil(pageCollection.size(), isFirstPageEven, isTwoPagesLayout());
                Log.d("BOOKTAB", "Pagecount (mPlusbook == null): " + pageCollection.size());
            } else {
                mPageUtil = new PageUtil(pageCollection, mUnit.getFirstPage(), isTwoPagesLayout());
                Log.d("BOOKTAB", "Pagecount (mPlusbook != null): " + pageCollection);
            }
        } else {
            mPageUtil = new KitabooPageUtil(pageCollection.size(), isFirstPageEven, isTwoPagesLayout());
        }
    }


    /**
     * Called from onResume and setNextPage. It resolves a pending page btbid or xhtml source to a
     * page key and applies a pending page index. It then either moves an already open reader or
     * picks the content file and starts rendering.
     */
    private void startRender() {
        Log.d("BOOKTAB", " startRender");
        SparseArray<Page> pages = null;
        if (mUnitBase != null) {
            pages = mUnitBase.getPages();
            if (mPageUtil == null) {
                preparePageUtil(pages);
            }
        }
        if (m_page_btbid != null) {
            // A value containing .xhtml after its first character is a chapter page source; it is
            // turned into the page uuid before page btbids are compared. Any other value is
            // compared as a btbid directly.
            if (m_page_btbid.indexOf(".xhtml") > 0) {
                String btbid = mChapter.getPageBySrc(m_page_btbid).getUuid();
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page p = pages.get(key);
                    if (p.getBtbid().equals(btbid)) {
                        m_goto_pageno = key;
                        m_page_btbid = null;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page p = pages.get(key);
                    if (p.getBtbid().equals(m_page_btbid)) {
                        m_goto_pageno = key;
                        m_page_btbid = null;
                        break;
                    }
                }
            }
        }
        // The target is consumed so a later resume does not jump again.
        if (m_goto_pageno >= 0) {
            setCurrentSlide(m_goto_pageno);
            m_goto_pageno = -1;
        }

        //PDF already rendered, just move to correct page
        if (m_reader.isReady()) {
            // After the first render, a resume only needs to move the reader to mPageId.
            m_reader.gotoPDFPage(mPageId);
            return;
        }

        if (mUnit == null && mChapter == null)
            return;
        contentHidden = null;

        // The annotated mode is 0 when the book is not annotated, 1 when it is, and 2 when the
        // per-unit preference is also on. The preference defaults to on.
        if (mVolumeBase instanceof KitabooVolume) {
            int mAnnotated = 0;
            if (((KitabooVolume) mVolumeBase).isAnnotated()) {
                mAnnotated = 1;
                ToggleButton button = findViewById(R.id.bt_unitSwitchAnnotation);
                if (getSharedPrefsIsAnnotated()) {
                    mAnnotated = 2;
                    button.setChecked(true);
                }
                button.setVisibility(View.VISIBLE);
            }
            UnitKitabooView r = (UnitKitabooView) m_reader;

            r.setVolume(mVolumeBase);
            r.setChapter(mChapter);
            r.setAnnotatedMode(mAnnotated);
            mUnitKitabooCachedView.setAnnotatedMode(mAnnotated);
            mUnitKitabooCachedView.setChapter(mChapter);

            doRender(false);
        }
        //BaseVolume
        else {
            try {
                // Versions equal to or after 3.1 with an annotated PDF show the switch. When the
                // preference is on, the annotated file replaces the content-hidden one.
                if (VersionUtil.isEqualOrNext(mVolume.getVersion(), "3.1") && mUnit.isPdfAnnotated()) {
                    ToggleButton button = findViewById(R.id.bt_unitSwitchAnnotation);

                    if (getSharedPrefsIsAnnotated()) {
                        contentHidden = mUnit.getAnnotatedFileContent();
                        button.setChecked(true);
                    }
                    button.setVisibility(View.VISIBLE);
                }

                if (contentHidden == null)
                    contentHidden = mUnit.getContentHiddenFullPath();
                Log.d("BOOKTAB", "contentHidden: " + contentHidden);

            } catch (IOException e) {
                Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The encryption type is looked up by volume id and unit id joined with #$#. Type 1 is
            // deciphered on a background thread; other types are rendered here.
            etype = new EncryptionManager(mContext).getEncryptionType(mVolumeId + "#$#" + mUnitId);
            Log.d("BOOKTAB", "UNITACTIVITY -> PDF - ENCRYPTION TYPE: " + etype);

            if (etype == 1) {
                doBackgroundDecipher();
            } else {
                doRender(false);
            }
        }

    }

    /**
     * Opens an encrypted document off the main thread. For a null document it shows an error and
     * finishes on the UI thread; otherwise it gives the document to the PDF reader.
     */
    private void doBackgroundDecipher() {
        Runnable decipher = new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = PDFNewManager.getInstance().openPdf(UnitNewActivity.this.contentHidden, 1);
                    if (doc == null) {
                        // The Toast and finish run on the UI thread; no render message is sent.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        });
                        return;
                    }
                    if (m_reader instanceof UnitPdfView)
                        ((UnitPdfView) m_reader).setDoc(doc);
                } catch (IOException e) {
                    //TODO HANDLE ERROR
                    Log.e("BOOKTAB", "Impossibile aprire il pdf, errore sulla decifratura" + e.getMessage());
                    e.printStackTrace();
                }
                // Every path that does not return early posts MSG_DO_RENDER, so doRender runs on
                // the main thread with whatever the reader holds.
                mHandler.sendDoRender();
            }
        };
        Thread t = new Thread(decipher);
        t.start();
    }

    /**
     * The annotated choice is stored per unit in a preferences file named UnitPrefs followed by
     * the volume id, # and the unit id, for example UnitPrefsV1#U2. commit writes it
     * synchronously.
     */
    private void putSharedPrefsAnnotated(Boolean isAnnotated) {
        String plusPrefsName = "UnitPrefs" + mVolumeId + "#" + mUnitId;
        SharedPreferences plusPrefs = getSharedPreferences(plusPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = plusPrefs.edit();
        editor.putBoolean("isAnnotated", isAnnotated);
        editor.commit();
    }

    /**
     * Stores the volume as the last one opened in UnitPrefs and the current page as the unit's
     * last page, so the book reopens here.
     */
    private void putSharedPrefLastVolumeOpened() {
        String plusPrefsName = "UnitPrefs";
        SharedPreferences plusPrefs = getSharedPreferences(plusPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = plusPrefs.edit();
        editor.putString("last_volume_opened", mVolumeId);
        editor.commit();
        mBookManager.updateLastPage(mVolumeId, mUnitId, mPageId);
    }

    /**
     * Defaults to true, so annotated content is shown until the user switches it off.
     */
    private boolean getSharedPrefsIsAnnotated() {
        String plusPrefsName = "UnitPrefs" + mVolumeId + "#" + mUnitId;
        SharedPreferences plusPrefs = getSharedPreferences(plusPrefsName, Context.MODE_PRIVATE);
        return plusPrefs.getBoolean("isAnnotated", true);
    }

    /**
     * Builds an object with isbn and unitid keys. A JSON error is ignored and the object is
     * returned as far as it was filled.
     */
    private static JSONObject getJsonWithPath(String isbnTokenPath, String filePath) {
        JSONObject result = new JSONObject();
        try {
            result.put("isbn", isbnTokenPath).put("unitid", filePath);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Opens the file if needed, checks that it has pages, sets up the reader and page util, finds
     * a slide for mPageId, then sets the title and finishes start-up. It is called directly by
     * startRender, or through mHandler after deciphering.
     */
    private void doRender(boolean flag) {
        if (!m_reader.isReady()) {
            m_reader.openFile(contentHidden);
        }

        int count_pdf_page = m_reader.GetPageCount();
        // A document with no pages is treated as unreadable.
        if (count_pdf_page <= 0) {
            Log.d("BOOKTAB", "m_doc.GetPageCount() = " + count_pdf_page);
            Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        float width0 = m_reader.GetPageWidth(0);
        float height0 = m_reader.GetPageHeight(0);

        // A first page wider than it is tall, such as 842 by 595, is shown alone even where
        // two-page layout is configured.
        if (width0 / height0 > 1) {
            mSideBySide = false;
            Log.d("RATIO > 1 *** MSIDEBYSIDE FORZATO A FALSE");
        }

        SparseArray<Page> pages = mUnitBase.getPages();
        if (mPageUtil == null)
            preparePageUtil(pages);

        // The reader needs to know whether the first page stands alone, which is the reverse of
        // isFirstPageEven.
        boolean oddDivPage = !mUnitBase.isFirstPageEven();
        m_reader.init(this, this, mSideBySide, mFitWidth, mFitHeight, oddDivPage, mPageId, mPageUtil);

        int page_count = pages.size();

        // Only the first page's size is kept; later code treats every page as having its width.
        mPagesSizes = new int[1][2];
        mPagesSizes[0][0] = (int) width0;
        mPagesSizes[0][1] = (int) height0;

        Log.d("BOOKTAB", "Il pdf ha " + count_pdf_page + " la unit ne ha " + page_count);

        int slide = -1;
        // Moves mPageId forward until the page util has a slide for it. For example, if page 5 has
        // no slide and page 6 does, rendering starts at page 6.
        while (slide < 0) {
            slide = mPageUtil.getSlideForPage(mPageId);
            if (slide < 0) mPageId += 1;
        }

        ArrayList<Integer> pageList = mPageUtil.getPagesForSlide(slide);

        setPageTitle(pageList);

        // The reader starts at page 0, so only other pages need a jump.
        if (mPageId > 0)
            m_reader.gotoPDFPage(mPageId);

        startUp();
    }

    /**
     * Waits 400 ms so the page layer, and with it the target link button, can be built before
     * doOpenPopup looks for the button.
     */
    public void performOpenPopup() {
        Runnable openPopup = new Runnable() {
            @Override
            public void run() {
                doOpenPopup();
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(openPopup, 400);
    }

    /**
     * Clicks the remembered link button after another 800 ms, then clears mLinkId and the button
     * so the popup opens only once.
     */
    public void doOpenPopup() {
        if (mButtonToBeCliked != null) {
            Log.d("BOOKTAB", "[OPENPOPUP] clicco sul bottone");
            Runnable runnClick = new Runnable() {
                @Override
                public void run() {
                    mButtonToBeCliked.performClick();
                    mLinkId = -1;
                    mButtonToBeCliked = null;
                }
            };
            Handler h = new Handler();
            h.postDelayed(runnClick, 800);
        } else {
            Log.d("BOOKTAB", "[OPENPOPUP] bottone nullo");
        }
    }

    /**
     * Runs once per activity. It hides the loading bar, moves to mPageId and, when a link must
     * open, either waits for its button or clicks it now.
     */
    private void startUp() {

        if (!mStartingUp) return;
        findViewById(R.id.pb_loading).setVisibility(View.GONE);
        setCurrentPage(mPageId);

        mStartingUp = false;
        if (mLinkId >= 0) {
            Log.d("BOOKTAB", "[OPENPOPUP] Ho un link da aprire");
            if (mButtonToBeCliked == null) {
                Log.d("BOOKTAB", "[OPENPOPUP] aspetto per cliccare sul bottone");
                performOpenPopup();
            } else {
                doOpenPopup();
            }

        }
    }

    /**
     * Reads the plusbook link and sheet modes used by addLinks.
     */
    private void handlePlusResources() {
        mSheetMode = mVolume.getPlusSheet();
        Log.d("BOOKTAB", "sheetMode: " + mSheetMode);
        mLinkMode = mVolume.getPlusLink();
        Log.d("BOOKTAB", "linkMode: " + mLinkMode);
    }

    /**
     * Inflates the menu and shows either the notes item or the plus notebook item. It adds a
     * dictionary chooser when the volume has several dictionaries and a direct item when it has
     * one. Logged-out users lose the flip bar and feedback entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.unit_menu, menu);
        mMenu = menu;
        //TODO refactor
        if (mVolume == null) {
            if (mVolumeBase instanceof KitabooVolume) {
                mMenu.findItem(R.id.mn_quaderno_plus).setVisible(true);
            }
        } else {
            if (!mVolume.isQuadernoPlus()) {
                mMenu.findItem(R.id.mn_appunti).setVisible(true);
            } else {
                mMenu.findItem(R.id.mn_quaderno_plus).setVisible(true);
            }
            // Repeats a title update that ran before the menu existed, so the bookmark icon is
            // correct.
            if (mMenuFix) setPageTitle(mPageUtil.getPagesForSlide(mPageUtil.getSlideForPage(mPageId)));
            ArrayList<Dictionary> dictionaries = mVolume.getDictionaries();
            if (dictionaries == null) {
            } else if (dictionaries.size() > 1) {
                menu.findItem(R.id.mn_dictionaries).setVisible(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final ArrayList<Dictionary> dictionaries = mVolume.getDictionaries();
                        String[] dictionariesName = new String[dictionaries.size()];
                        for (int i=0;i<dictionaries.size();i++)
                            dictionariesName[i] = dictionaries.get(i).getName();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Seleziona glossario").setItems(dictionariesName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                openDictionary(dictionaries.get(which).getId());
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return true;
                    }
                });
            } else {
                final String dictionary_id = dictionaries.get(0).getId();
                menu.findItem(R.id.mn_dictionary).setVisible(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openDictionary(dictionary_id);
                        return false;
                    }
                });
            }
        }




        // The flip bar and feedback dialog are offered only to logged-in users.
        if (!mAccountManager.isLogged()) {
            mMenu.removeItem(R.id.mn_flipbar);
            mMenu.removeItem(R.id.mn_open_user_feedback_dialog);
        }
        return true;
    }

    /**
     * The search is told the annotated file is in use only when the book has one and the
     * preference is on. KitabooVolume books search through the slide menu; others start
     * SearchTextActivity with request code 3, so the chosen page comes back through
     * onActivityResult.
     */
    private void launchSearchActivity() {
        boolean isAnnotated;
        if (mVolumeBase instanceof KitabooVolume) {
            if (((KitabooVolume) mVolumeBase).isAnnotated())
                isAnnotated = true;
            else
                isAnnotated = false;
        } else {
            isAnnotated = mUnit.isPdfAnnotated();
        }
        if (isAnnotated && !getSharedPrefsIsAnnotated()) {
            isAnnotated = false;
        }
        if (mVolumeBase instanceof KitabooVolume) {
            handleSlideMenu(13, mVolumeId, mUnitBase.getUnitId(), "kitaboo");
        } else
            startActivityForResult(SearchTextActivity.getActionHandler(this, mVolumeId, mUnitId, mPageId, isAnnotated), 3);
    }

    /**
     * Titles the virtual-class item with the selected class name, and colors its icon green when
     * the volume's virtual class is active and red otherwise.
     */
    private void setVirtualClassMenuItem() {
        if (mMenu != null) {

            VirtualClassroomManager mVirtualClassManager = new VirtualClassroomManager(mApplication);
            boolean isActive = mBookManager.isVirtualClassActive(mVolumeId);
            mMenu.findItem(R.id.mn_classevirtuale).setTitle(

                    mVirtualClassManager.getClassroomFromIsbn(
                            mVolumeId,
                            mVirtualClassCurrentId
                    ).getName()
            ).setIcon(
                    (isActive) ? R.drawable.qz2_color_green : R.drawable.qz2_color_red);
        }
    }

    /**
     * Asks for confirmation before closing while the dictionary service is downloading; otherwise
     * closes at once. onPause calls it with a null view.
     */
    public void closeDictionary(View v) {
        DictionaryFragment fragment = (DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary");
        if (fragment != null) {
            if (fragment.isServiceDownloading()) {
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_stop_download_glossary).setCancelable(false).setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFragment();
                    }
                }).setNegativeButton("No", null).create();
                dialog.show();
            } else {
                removeFragment();
            }
        }
    }

    /**
     * Removes both the dictionary fragment and the container view that createDictionary added to
     * the decor view.
     */
    private void removeFragment() {
        mFragmentManager.beginTransaction().remove(((DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary"))).commit();
        mDecorView.removeView(mDecorView.findViewById(R.id.rl_external_dictionary));
    }

    /**
     * Inflates a container into the decor view first, because the fragment goes into its
     * rl_dictionary_fragment child.
     */
    private void createDictionary(String dictionary_id) {
        RelativeLayout rl = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dictionary_layout, null);
        mDecorView.addView(rl);

        DictionaryFragment fragment = new DictionaryFragment();
        fragment.setParams(mVolumeId, mPlusbookIsbn, dictionary_id);

        FragmentTransaction new_transaction = mFragmentManager.beginTransaction();
        new_transaction.replace(R.id.rl_dictionary_fragment, fragment, "f_dictionary");
        new_transaction.commit();
    }

    /**
     * Opening the dictionary already shown does nothing. Switching to another one replaces it,
     * after confirmation if the current one is downloading.
     */
    private void openDictionary(final String dictionary_id) {
        final DictionaryFragment fragment = (DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary");
        if (fragment != null) {
            if (fragment.getDictionaryId().equals(dictionary_id)) return;
            if (fragment.isServiceDownloading()) {
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_stop_download_glossary).setCancelable(false).setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFragment();
                        createDictionary(dictionary_id);
                    }
                }).setNegativeButton("No", null).create();
                dialog.show();
            } else {
                removeFragment();
                createDictionary(dictionary_id);
            }
        } else {
            createDictionary(dictionary_id);
        }
    }

    private void showResourceDownloaded() {
        Toast.makeText(mContext, "Risorsa scaricata correttamente.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the cached view preload the pages after this one and updates the slide. When the user
     * reaches the callback page inside this unit, it hides the back button and clears the
     * callback, but never during start-up.
     */
    @Override
    public void OnPageChanged(int pageno) {
        if (mUnitKitabooCachedView != null)
            mUnitKitabooCachedView.loadNextPages(pageno);
        Log.d("BOOKTAB", " PAGEno: " + pageno + " mPageId: " + mPageId);
        if (setCurrentSlide(pageno)) {
            Log.d("BOOKTAB", "setCurrentSlide ha settato mPageId: " + mPageId);
            if (mCallbackUnitId != null) {
                if (mStartingUp) return;

                if (mCallbackUnitId.equals(mUnitId) && pageno == mCallbackPageId) {
                    findViewById(R.id.unitBack).setVisibility(View.INVISIBLE);
                    mCallbackPageId = -1;
                    mCallbackUnitId = null;

                }

            }
        } else {
            Log.d("BOOKTAB", "setCurrentSlide false " + mPageId);

        }
    }


    /**
     * Normalizes the selected text and offers to copy it or send it to a map. Each run of
     * whitespace becomes one space; for example, a, newline, newline, space, b gives "a b". The
     * two numeric character codes tested are replaced by the characters the code appends. An empty
     * selection just restarts selection mode.
     */
    @Override
    public void OnSelectEnd(String text) {
        Log.d();
        if (text == null || "".equals(text)) {
            m_reader.PDFSetSelect();
            return;
        }
        char[] c = text.toCharArray();
        StringBuffer b = new StringBuffer();
        boolean addedspace = false;
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\n' || c[i] == '\r' || c[i] == '\t' || c[i] == ' ') {
                if (!addedspace) {
                    b.append(' ');
                    addedspace = true;
                }
            } else if (c[i] == 146) {
                b.append('’');
            } else if (c[i] == 150) {
                b.append('-');
            } else {
                b.append(c[i]);
                addedspace = false;
            }
        }
        final String textSelectedByUser = b.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.select_text_menu, null, false);
        // Canceling the dialog leaves selection mode, as both buttons do.
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                endSelectMode();
            }
        };
        final AlertDialog dialog = builder.setOnCancelListener(listener).setView(layout).show();
        (layout.findViewById(R.id.btn_copy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("text", textSelectedByUser);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "Testo copiato", Toast.LENGTH_SHORT).show();
                }
                endSelectMode();
                dialog.dismiss();
            }
        });
        (layout.findViewById(R.id.btn_send_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endSelectMode();
                dialog.dismiss();
                openStandardOrInteractiveMapFragment(textSelectedByUser);

            }
        });
    }

    @Override
    public void OnLongPress() {
        // Selection mode is entered only on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        } else
            return;
        m_reader.PDFSetSelect();
    }

    /**
     * Removes the layer of the page beside mPageId so that it is built again from storage on its
     * next display.
     */
    private void doInvalidateVirtualPage() {
        int vp = mPageUtil.getVirtualSidePage( mPageId );
        if( vp < 0 ) return;
        RelativeLayout rl_page = rl_container.findViewById( REL_LINKS_LAYER + vp );
        if( rl_page != null )
            rl_container.removeView( rl_page );
    }

    /**
     * Plain display callback; it forwards with shestcache false, so neighbouring pages within gap
     * keep their layers.
     */
    @Override
    public void OnPageDisplayed(Canvas canvas, int pageno, int xpos, int ypos, int width, int height, float scale)
    {
        OnPageDisplayed(canvas,pageno,xpos,ypos,width,height,scale,false);
    }


    /**
     * Called by the reader for every displayed page. It schedules the side-page cleanup, records
     * the page as live and drops the layers of pages no longer needed. It captures the base scale
     * and page size once, then creates or resizes this page's layer and places it at the reader's
     * offsets.
     */
    @Override
    public void OnPageDisplayed(Canvas canvas, int pageno, int xpos, int ypos, int width, int height, float scale,boolean shestcache)
    {

        // Each call postpones the cleanup, so it runs only after 100 ms without a page display.
        delayedSlideRunnable(100);

        m_reader.GetPageCount();
        if( sparseArrayPages.get(pageno,-1) == -1 )
        {
            sparseArrayPages.append(pageno,0);
            Log.d("BOOKTAB","Aggiungo "+pageno);
        }

        // With shestcache true, only this page and, in side-by-side layout, its side page keep
        // their layers; every other tracked page is removed.
        if(shestcache==true)
        {
            int vp = mPageUtil.getVirtualSidePage( pageno );

            for(int i=sparseArrayPages.size()-1;i>=0;i--)
            {
                int a = sparseArrayPages.keyAt(i);
                if(a!=pageno)
                {
                    if(!mSideBySide || a!=vp) {
                    sparseArrayPages.delete(a);
                    RelativeLayout rl_page = rl_container.findViewById( REL_LINKS_LAYER + a );
                    if( rl_page != null )
                        rl_container.removeView( rl_page );
                    }
                }
            }
        }
        else {

            // Otherwise the pages within gap of this one survive. For page 10 with gap 1, pages 9
            // to 11 stay, and pages 8 and 12 lose their layers.
            gap = mSideBySide ? 2 : 1;
            if( mPageUtil.getVirtualSidePage( pageno ) < 0 ) {
                gap=1;
            }

            for (int i = sparseArrayPages.size() - 1; i >= 0; i--) {
                int a = sparseArrayPages.keyAt(i);
                if (a < pageno-gap || a > pageno+gap ) {
                    sparseArrayPages.delete(a);
                    RelativeLayout rl_page = rl_container.findViewById( REL_LINKS_LAYER + a );
                    if( rl_page != null )
                        rl_container.removeView( rl_page );
                }
            }

        }

        // mMinScale is -1 until the first display, so these values are read from the reader only
        // once.
        if(mMinScale<0)
        {
            mMinScale=m_reader.getMinScale();
            mPDFPageWidth=m_reader.GetPageWidth(0);
            Log.d("BOOKTAB"," AAAHAHAAHHAHAAH mPDFPageWidth : "+mPDFPageWidth);
            mPDFPageHeight=m_reader.GetPageHeight(0);
        }

        mCurrentScale = scale;
        RelativeLayout rl_page = (RelativeLayout)rl_container.findViewById(REL_LINKS_LAYER+pageno);
        // A new layer starts at the page size at base scale, and its links layer is built at the
        // current scale.
        if(rl_page==null) {
            rl_page = new RelativeLayout(this);
            rl_page.setId(REL_LINKS_LAYER + pageno);
            rl_page.setTag(R.id.tag_links_layer, pageno);
            // For example, a 600 by 800 page at base scale 1.0 gets a 600 by 800 layer.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(mPDFPageWidth*mMinScale), (int)(mPDFPageHeight*mMinScale));
            rlp.leftMargin = width-xpos;
            rlp.topMargin = height-ypos;
            renderLinksLayer(rl_page, pageno, mCurrentScale, true);
            rl_container.addView(rl_page,rlp);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_page.getLayoutParams();

            // When zoomed in, the layer grows to the page size at this scale, so width 600 at
            // scale 1.5 becomes 900, and its content is rebuilt. At or below base scale it shrinks
            // back to base size, once.
            if(scale>mMinScale) {
                if (params.width != (int) (mPDFPageWidth * scale)) {

                    params.width = (int) (mPDFPageWidth * scale);
                    params.height = (int) (mPDFPageHeight * scale);
                    renderLinksLayer(rl_page, pageno, scale, false);
                }
            }
            else {

                if (params.width > (int) (mPDFPageWidth * mMinScale)) {

                    params.width = (int) (mPDFPageWidth * mMinScale);
                    params.height = (int) (mPDFPageHeight * mMinScale);
                    renderLinksLayer(rl_page, pageno, scale, false);
                }

            }

        // The margins follow the reader's offsets on every call, so the layer moves with the page.
        params.leftMargin = width-xpos;
        params.topMargin = height-ypos;
        rl_page.setLayoutParams(params);
        rl_container.invalidate();


    }

    /**
     * Removes every RelativeLayout child of the container except the current page, its virtual
     * side page and the merged side-by-side shape layer. This runs after sliding has settled.
     */
    private void deleteExtraSidePages()
    {
       // Children are walked from the end so removeViewAt does not shift the ones still to visit.
       // The merged shape layer and the two pages of the current slide are kept.
       int vp = mPageUtil.getVirtualSidePage( mPageId );

        for(int i=rl_container.getChildCount()-1;i>=0;i--) {

            View view = rl_container.getChildAt(i);
            if (view instanceof RelativeLayout) {

                RelativeLayout rl_page = (RelativeLayout) view;
                if(rl_page == mShape_view_double || rl_page.getId()==REL_LINKS_LAYER+vp ||rl_page.getId()==REL_LINKS_LAYER+mPageId )
                    continue;

                Log.d("BOOKTAB", "Rimuovo pag: " + (rl_page.getId() - REL_LINKS_LAYER));

                rl_container.removeViewAt(i);
            }
        }
    }
    /**
     * Debounces bursts of page displays: each call cancels the pending cleanup and posts it again.
     * Three displays 40 ms apart with interval 100 therefore give one cleanup, 100 ms after the
     * last display.
     */
    private void delayedSlideRunnable(int interval) {

        // Remove the pending callback (if any)
        mSlidingHandler.removeCallbacks(mSlideRunnable);

        // (re)schedule the cleanup of the side pages
            mSlidingHandler.postDelayed(mSlideRunnable, interval);
    }
    /**
     * Fills a page layer. On first layout a drawing view is created, kept in the layer's tag and
     * loaded with strokes. Later calls rescale the kept view, empty the layer and add the view
     * back. A new shape container and all page objects are then added at this scale.
     */
    private void renderLinksLayer( RelativeLayout rl_page, int pageno, float scale, boolean isFirstLayout)
    {
        Log.d("SCALE RENDERLINKSLAYER: " + scale);
        if(isFirstLayout) {
            SvgDrawableView m_drawView = new SvgDrawableView(this, scale);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            m_drawView.setId(DRW_ID_PREFIX + pageno);


            // The tag keeps the drawing view, with its strokes, alive across the removeAllViews in
            // later calls.
            rl_page.setTag(R.id.tag_svgdrawable_recicle, m_drawView);
            rl_page.addView(m_drawView, params);
            loadTratti(m_drawView,pageno);

        }
        else
        {
            SvgDrawableView m_drawView = (SvgDrawableView) rl_page.getTag(R.id.tag_svgdrawable_recicle);
            m_drawView.setScale(scale);

                rl_page.removeAllViews();
                rl_page.addView(m_drawView);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The shape container is recreated every time because the layer was emptied; loadShapes
        // positions the shapes using mCurrentScale.
        RelativeLayout rl_ShapeContainer = new RelativeLayout(this);
        rl_ShapeContainer.setId(SHAPE_ID_PREFIX + pageno);
        rl_page.addView(rl_ShapeContainer, layoutParams);

        loadShapes(rl_ShapeContainer, pageno);

        showPageObjects(rl_page,pageno,isFirstLayout);
    }


    private boolean isTwoPagesLayout() {
        return mSideBySide;
    }

    /**
     * Moves the reader only; mPageId changes through setCurrentSlide.
     */
    public void setCurrentPage(int index) {
         m_reader.gotoPDFPage(index);
    }

    /**
     * Sets a target page and runs startRender, which applies it.
     */
    public void setNextPage(int pno) {
        m_goto_pageno = pno;
        startRender();
    }

    /**
     * Empties the layer of the given page and adds its page objects again through showPageObjects,
     * which does not add a drawing view or a shape container.
     */
    public void reloadCurrentPage( int pageno)
    {
        RelativeLayout rl_page = findViewById(REL_LINKS_LAYER+pageno);
        if( rl_page != null ) {
            rl_page.removeAllViews();
            showPageObjects(rl_page, pageno, true);
        }

    }

    /**
     * Works out which pages the slide for index shows and its first page, which becomes mPageId;
     * returns false when that is already mPageId. It then updates the title and, with btbids
     * enabled, queues a page view event for mPageId and, side by side, for the next page.
     */
    private boolean setCurrentSlide( int index) {
        ArrayList<Integer> pages = new ArrayList<>();
        int vp = index;
        if( mSideBySide ) {
			// In side-by-side layout the side page decides the order. Index 5 with side page 4
			// shows 4 and 5 and sets mPageId to 4; with side page 6 it shows 5 and 6 and sets 5;
			// with no side page it shows only 5.
			vp = mPageUtil.getVirtualSidePage( index );
            Log.d( "BOOKTAB", "virtualsidepage: " + vp );
			if( vp < 0 ) {
				pages.add( index );
				vp = index;
			}
			else if( vp < index ) {
				pages.add( vp );
				pages.add( index );
			}
			else {
				pages.add( index );
				pages.add( vp );
				vp = index;
			}
        }
        else {
            pages.add( index );
            vp = index;
        }

        // No change means no title update and no duplicate page view event.
        if( vp == mPageId ) return false;

        mPageId = vp;

        Log.d( "BOOKTAB", "page selected " + index + " pageId is " + mPageId );
        setPageTitle( pages );

        if( isBtbidEnable() ) {
            PageViewEvent pageViewEvent1 = new PageViewEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, getBtbid( mPageId ));
            EventListener.getInstance(this).queue(pageViewEvent1);
            if( mSideBySide ) {
                String btbid = getBtbid( mPageId + 1 );
                if( btbid != null ) {
                    PageViewEvent pageViewEvent2 = new PageViewEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, btbid);
                    EventListener.getInstance(this).queue(pageViewEvent2);
                }
            }
        }
        return true;
    }

    /**
     * Builds the title from one or two page labels, such as "12 - 13", and prefixes the volume
     * title. The bookmark item is marked when either shown page is bookmarked. If the menu does
     * not exist yet, mMenuFix is set so onCreateOptionsMenu repeats this.
     */
    private void setPageTitle(ArrayList<Integer> pages) {
        String title = "";
        boolean fav = false;
        if (pages == null || pages.size() < 1) {
            Log.e("BOOKTAB","setPageTitle ha ricevuto pages nullo o vuoto.. non so in che pagina sono");
        }
        else {
            SparseArray<Page> upages = mUnitBase.getPages();
            if (pages.size() == 1) {
                int p1 = pages.get(0);
                title = getPageId(upages, p1);
                if (mBookmarks.contains(pages.get(0)) ) {
                    fav = true;
                }
            } else {
                int p1 = pages.get(0);
                int p2 = pages.get(1);
                Log.d("BOOKTAB","pages contiene: "+p1+" "+p2);
                String title1 = getPageId(upages,p1);
                String title2 = getPageId(upages,p2);
                title = title1+" - "+title2;
                if (mBookmarks.contains(pages.get(0)) || mBookmarks.contains(pages.get(1))) {
                    fav = true;
                }
            }
        }
        mCurrentPageTitle = title;
        if( mVolumeBase != null ) setTitle( mVolumeBase.getTitle() + " | " + title );
        else {
            Log.e("BOOKTAB","mVolume è nullo..");
            setTitle( title );
        }
        if(mMenu!=null){
            MenuItem item = mMenu.findItem(R.id.mn_bookmark);
            if (fav) {
                item.setIcon(R.drawable.bookmark_added_white);
                item.setTitle(R.string.menu_segnalibro_on);
            } else {
                item.setIcon(R.drawable.bookmark_white);
                item.setTitle(R.string.menu_segnalibro_off);
            }
            if(mMenuFix)
                mMenuFix=false;
        }else mMenuFix=true;
    }

    private String getPageId( int index) {
        return getPageId( mUnitBase.getPages(), index );
    }

    /**
     * With an extra-language typeface, the title is spanned and set on the toolbar directly;
     * otherwise the default title path is used.
     */
    @Override
    public void setTitle( CharSequence title) {
        Typeface typeFaceExtra=mVolumeBase.getExtraLanguageTypeFace();
        if(typeFaceExtra != null){
            SpannableString spannableString = new SpannableString(title);
            TypefaceSpan typefaceSpan = new TypefaceSpan(this,mVolume.getExtraLanguage(), typeFaceExtra);
            spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mToolbar.setTitle(spannableString);
        }else  super.setTitle(title);
    }

    /**
     * Returns the page's own label or, when it has none, the first page number plus the index;
     * first page 12 and index 3 give "15". Returns null for an unknown index.
     */
    private String getPageId( SparseArray<Page> pages, int index) {
        Page page = pages.get(index);
        if( page == null ) {
            Log.e( "BOOKTAB", "Impossibile!! Cerco pagina " + index + " quando ne ho " + pages.size() );
            return null;
        }
        String title = page.getPageId();
        if( title == null ) title = "" + (mUnit.getFirstPage() + index);
        return title;
    }

    /**
     * Loads the page's strokes and, when it has a side page, that page's strokes shifted by the
     * first page's width. The shift is to the right for a following page and to the left for a
     * preceding one, for example +600 or -600.
     */
    private void loadTratti( SvgDrawableView a_view, int a_index) {
        ArrayList<Tratto> tratti = mInkManager.getTratti( mVirtualClassId, mVolumeId, getBtbid( a_index ) );
        a_view.setTratti( tratti );

        int vp = mPageUtil.getVirtualSidePage( a_index );
        if( vp < 0 ) return;

        ArrayList<Tratto> tratti2 = mInkManager.getTratti( mVirtualClassId, mVolumeId, getBtbid( vp ) );
        if( vp > a_index ) {
            a_view.setTrattiSecondPage( mPagesSizes[0][0], tratti2 );
        }
        else {
            a_view.setTrattiSecondPage( -mPagesSizes[0][0], tratti2 );
        }
    }

    /**
     * Clears the container and adds this page's shapes, then the side page's shapes offset by the
     * scaled page width. Width 600 at scale 1.5 gives 900, made negative when the side page comes
     * first.
     */
    private void loadShapes( RelativeLayout a_PageShapeContainer, int a_index) {
        a_PageShapeContainer.removeAllViews();
        ArrayList<Shape> shapes = mShapeManager.getShapes( mVirtualClassId, mVolumeId, getBtbid( a_index ) );
        int vp = mPageUtil.getVirtualSidePage( a_index );
        for( Shape shape : shapes ) {
            addShape( a_PageShapeContainer, shape,0 );
        }
        if( vp < 0 ) return;
        shapes = mShapeManager.getShapes( mVirtualClassId, mVolumeId, getBtbid( vp ) );
        int offset = (int)(mPagesSizes[0][0]*mCurrentScale);
        if( vp < a_index ) offset = -offset;

        for( Shape shape : shapes ) {
            addShape( a_PageShapeContainer, shape, offset );
        }
    }

    /**
     *
     * showPageObjects
     * @param a_pageViewContainer page layout container view
     * @param a_pageIndex page index
     * @param addOnly true when the page layer has just been created or emptied
     */
    private void showPageObjects( RelativeLayout a_pageViewContainer, int a_pageIndex, boolean addOnly) {
        // KitabooVolume books show only post-its. Volume pages get boxes, links, audio buttons and
        // post-its, plus linkers and text areas when btbids are enabled.
        if( !(mVolumeBase instanceof Volume) ) {
            addPostIts( a_pageViewContainer, a_pageIndex );
            return;
        }

        // Without a parsed unit there is nothing else to show.
        if( mUnit == null ) return;

        Page page = (Page)mUnit.getPages().get(a_pageIndex);
        addBoxes( a_pageViewContainer, page.getBoxes(),page, a_pageIndex );
        addLinks( a_pageViewContainer, page, a_pageIndex);
        addAudioButtons( a_pageViewContainer,page,a_pageIndex);
        addPostIts( a_pageViewContainer, a_pageIndex );
        if( mBtbidEnable ) {
            addLinkers( a_pageViewContainer, a_pageIndex );
            addTextAreas( a_pageViewContainer, a_pageIndex );
        }

    }

    /**
     * Only invalidates the container; existing layers are not rebuilt.
     */
    private void reloadCurrentPage() {
        Log.d( "BOOKTAB", "reloadCurrentPage" );
       rl_container.invalidate();
    }

    /**
     * Adds one button per audio on the page, skipping audios tied to another plusbook; i counts
     * only the buttons added.
     */
    private void addAudioButtons(RelativeLayout a_layout, Page page, final int a_index) {
        String basePath = mUnit.getUnitBasePath()+ File.separator;
        String icon_pause = (String)mUnit.getIcons().get("pause");
        if( icon_pause != null ) icon_pause = basePath + icon_pause;
        String icon_play = (String)mUnit.getIcons().get( "play" );
        if( icon_play != null ) icon_play = basePath + icon_play;
        String icon_stop = (String)mUnit.getIcons().get( "stop" );
        if( icon_stop != null ) icon_stop = basePath + icon_stop;

        ArrayList<Audio> audios = page.getAudios();
        if( audios != null ) {
            int i = 0;
            for( final Audio audio : audios ) {
        			if( mPlusbook != null ) {
        				String pbid = audio.getPlusbook();
        				if( pbid != null && !PlusBookUtil.isElementValid( pbid, mPlusbook.getId() ) ) continue;
        			}
                    addAudioButton(a_layout,audio,a_index,i,icon_play,icon_pause,icon_stop);
        			i++;
            }
        }
    }

    /**
     * Adds each image of a callout at the callout's width.
     */
    private void addCalloutImages( RelativeLayout a_container, Callout callout) {
        ArrayList<Img> imgs = callout.getImages();
        if( imgs.size() > 0 ) {
            for (Img img : imgs) {
                String uri = img.getUri();
                addImageFromUnitAsset( a_container, callout.getWidth(), uri, img.isPdf() );
            }
        }
    }


    /**
     * Aggiunge i box nella pagina
     *
     * @param pageLayout layout xml corrente nel quale aggiungere i bottoni
     * @param boxes      arrayList di box da aggiungere
     */
    private void addBoxes(RelativeLayout pageLayout, ArrayList<Box> boxes, Page page, int zorder) {
        // primo ciclo per leggere da 1 a N elementi box e metterli nei button
        if (boxes.size() > 0) {

            // Each box becomes a TextView sized and placed by the box in page units times the
            // scale, colored, given its visibility, and wired to the box's action.
            for (Box box : boxes) {

                int x = box.getX();
                int y = box.getY();
                int w = box.getW();
                int h = box.getH();

                // Box coordinates are in page units; for example, x 100 at scale 1.5 gives a left
                // margin of 150.
                int xr = (int) (x * mCurrentScale);
                int yr = (int) (y * mCurrentScale);
                int wr = (int) (w * mCurrentScale);
                int hr = (int) (h * mCurrentScale);

                Log.d("BOOKTAB", "\nPARAMETRI BOX:\n ");
                Log.d("BOOKTAB", "x: " + x);
                Log.d("BOOKTAB", "y: " + y);
                Log.d("BOOKTAB", "w: " + w);
                Log.d("BOOKTAB", "h: " + h);

                Log.d("BOOKTAB", "\nPARAMETRI BOX SCALATI:\n ");
                Log.d("BOOKTAB", "mCurrentScale: " + mCurrentScale + "\n");
                Log.d("BOOKTAB", "xr: " + xr);
                Log.d("BOOKTAB", "yr: " + yr);
                Log.d("BOOKTAB", "weight larghezza wr: " + wr);
                Log.d("BOOKTAB", "height altezza hr: " + hr);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wr, hr);
                lp.leftMargin = xr;
                lp.topMargin = yr;


                final TextView box_button = new TextView(mContext);
                // passo il box al tag del button
                box_button.setTag(R.id.TAG_BOX, box);

                // A color that cannot be parsed falls back to white, and no color means
                // transparent. An alpha below 1 is applied in both cases.
                String boxcolor = box.getColor();
                if (boxcolor != null && !boxcolor.equals("")) {
                    String realcolor = StringUtil.parseColor(boxcolor);
                    try {
                        box_button.setBackgroundColor(Color.parseColor(realcolor));
                        float alpha = box.getAlpha();
                        if (alpha < 1f) {
                            box_button.setAlpha(alpha);
                        }
                    } catch (Exception e) {
                        Log.e("BOOKTAB", e.getMessage());
                        box_button.setBackgroundColor(Color.WHITE);
                    }
                } else {
                    box_button.setBackgroundColor(Color.TRANSPARENT);
                    float alpha = box.getAlpha();
                    if (alpha < 1f) {
                        box_button.setAlpha(alpha);
                    }
                }

                // Callout boxes come with a null page, so they keep the default visibility and get
                // no page tag.
                if (page != null) {
                    PageBoxManager mPageBoxManager = new PageBoxManager(mContext);
                    // faccio controllo VISIBILE per boxes
                    if (mUnitBase.getBtbid() == null) {
                        // Without a unit btbid, the stored state decides. A value below 0 means
                        // nothing is stored, so the manifest flag is used; 0 hides the box and
                        // anything else shows it. With a btbid, only the manifest flag counts.
                        int vis = mPageBoxManager.visibile(mVolumeId, mUnitId, page.getId(), box.getId());
                        if (vis < 0) {
                            // da manifest
                            box_button.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);
                        } else if (vis == 0) {
                            box_button.setVisibility(View.GONE);
                        } else {
                            box_button.setVisibility(View.VISIBLE);
                        }
                    } else {
                        box_button.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);
                    }

                    // Plain tag page#box, for example 3#7 for box 7 on page 3; the box object
                    // stays under its own tag key.
                    box_button.setTag(zorder + "#" + box.getId());
                    Log.d("BOOKTAB", "Added box " + (zorder + "#" + box.getId()));
                }

                pageLayout.addView(box_button, lp);


                final String boxBtbid = box.getBtbid();

                // A box acts on the first thing it has, in this order: video, browser link, open
                // page, open popup, automatic index, and finally its first target used as a PDF
                // link.
                box_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d("BOOKTAB", "Cliccato sul button box");
                        if (boxBtbid != null) {
                            queueClickEvent(boxBtbid, "box");
                        }
                        Box box = (Box) v.getTag(R.id.TAG_BOX);

                        Video video = box.getVideo();

                        if (video != null) {
                            Intent playerIntent = VideoPlayerActivity.getActionHandler(
                                    mContext,
                                    mVolumeId,
                                    video.getBtbid(),
                                    getLinkPath(video.getUri()),
                                    video.getStartAt(),
                                    video.getStopAt(),
                                    video.getSubtitles());
                            mContext.startActivity(playerIntent);
                        } else {
                            String web = box.getBrowser();
                            if (web != null) {
                                Log.d("BOOKTAB", "Box di tipo link per browser");
                                try {
                                    Uri uri = Uri.parse(web);
                                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                } catch (Exception ex) {
                                    Log.e("BOOKTAB", "Errore aprendo [" + web + "] : " + ex.getMessage());
                                    Toast.makeText(mContext, "Impossibile aprire l'URL richiesto", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String openpage = box.getOpenpage();
                                if (openpage != null) {
                                    Log.d("BOOKTAB", "Box di tipo link per openpage");
                                    // Passes whether a second page is currently shown.
                                    BooktabUtil.openPage(mContext, mUnit, openpage, false, mPageId, isSecondPageShown());
                                } else {
                                    String page = box.getOpenpopup();
                                    if (page != null) {
                                        Log.d("BOOKTAB", "[OPENPOPUP] Box di tipo link per openpopup");
                                        BooktabUtil.openPage(mContext, mUnit, page, true, mPageId, isSecondPageShown());
                                    } else {
                                        String index = box.getOpenAutomaticIndex();
                                        if (index != null) {
                                            Intent intent = new Intent(mContext, AutomaticIndexesActivity.class);
                                            intent.putExtra("volumeId", mVolumeId);
                                            intent.putExtra("resourceType", index);
                                            startActivity(intent);
                                        } else {
                                            SparseArray<LinkTarget> targets = box.getTarget();
                                            if(targets != null) {
                                                Log.d("BOOKTAB", "cliccato box che contiene target");
                                                PDFLinkTarget pdfLinkTarget = (PDFLinkTarget)targets.get(0);
                                                pdfLinkTarget.doAction(v);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private void addAudioButton(RelativeLayout mPage, Audio audio, int xx, int yy, String playerAudio, String audioClick, String back) {
        addAudioButton(mPage, audio, xx, yy, playerAudio, audioClick, back, false);
    }

    /**
     * aggiunge un bottone audio alla pagina
     *
     * @param pageLayout layout a cui applicare la modifica
     * @param audio      audio associato al bottone
     * @param addMargin  se vero sposta il bottone di 15 verso l'alto
     */
    private void addAudioButton(RelativeLayout pageLayout, Audio audio, final int zorder, final int zorderSub,
                                final String text1, final String text2, final String text3, boolean addMargin) {

        // setParams with initial scale
        int pstart = audio.getX();
        int pfinish = audio.getY();
        Log.d("addAudioButton x: " + pstart + " y: " + pfinish);
        // The margin raises the button by 15 page units, clamped at the top; for example, y 10
        // becomes 0.
        if (addMargin) pfinish -= 15;
        if (pfinish < 0) pfinish = 0;

        // Buttons are 36 page units square, which is 54 pixels at scale 1.5.
        int width = (int) (36 * mCurrentScale);
        int height = (int) (36 * mCurrentScale);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = (int) (pstart * mCurrentScale);
        lp.topMargin = (int) (pfinish * mCurrentScale);


        final ImageButton audio_button = new ImageButton(this);
        audio_button.setTag(audio);


        // The icon is the built-in play image, resized to the button size.
        Bitmap original_audio_icon = BitmapFactory.decodeResource(getResources(), R.drawable.player_play);

        Bitmap audio_icon = ImageUtil.resizeBitmap(original_audio_icon, width, height);

        audio_button.setBackgroundColor(Color.TRANSPARENT);
        audio_button.setImageBitmap(audio_icon);

        pageLayout.addView(audio_button, lp);


        audio_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Audio audio = (Audio) v.getTag();

                // facciamo il player
                if (mCurrentAudio == null || !audio.getUri().equals(mCurrentAudio.getUri())) {

                    // Only a new audio restarts the player; the previous player is stopped and
                    // released first.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }

                    // A missing local file is handed to the resource handler when the manifest
                    // lists it; otherwise an error is shown. Nothing plays in either case.
                    File afile = new File(getLinkPath(audio.getUri()));
                    if (!afile.exists()) {
                        // verifico se la risorsa presente nel manifest
                        Resource resource = ManifestManager.getResourceByFile(
                                mUnitBase.getBtbidReal() + "/" + audio.getUri(),
                                new VolumeManager(mContext),
                                mVolume,
                                mUnitId);
                        if (resource != null) {
                            mResourceMissingHandler.manageResource(resource, false, v);
                        } else {
                            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
                        }
                        return;
                    }


                    findViewById(R.id.bar_audioplayer).setVisibility(View.VISIBLE);

                    Uri uri = Uri.fromFile(afile);
                    // create returns null for a file it cannot play, so the bar is hidden again.
                    mMediaPlayer = MediaPlayer.create(mContext, uri);
                    // il file puo' non essere riproducibile
                    if (mMediaPlayer == null) {
                        findViewById(R.id.bar_audioplayer).setVisibility(View.GONE);
                        Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ((ImageButton) findViewById(R.id.ap_btn_play)).setImageResource(R.drawable.ic_av_play);
                        }
                    });

                    // The seek bar range is the track length in milliseconds.
                    int albumDuration = mMediaPlayer.getDuration();
                    SeekBar player_seek_bar = (SeekBar) findViewById(R.id.ap_player_seek_bar);
                    player_seek_bar.setMax(albumDuration);
                    player_seek_bar.setEnabled(true);
                    player_seek_bar.setOnSeekBarChangeListener(seekBarListener);

                    // stampo tempo corrente nella textview
                    ((TextView) findViewById(R.id.ap_tv_current_time)).setText(R.string.tv_zerozero);
                    // stampo duration nella textview
                    ((TextView) findViewById(R.id.ap_tv_lenght)).setText(DateUtils.milliToTime(albumDuration));

                    mCurrentAudio = audio;

                    // Starting through the play/pause handler also starts the progress thread.
                    onPlayPauseAudioPlayerBar(findViewById(R.id.ap_btn_play));

                    new AudioPlayEvent(mApplication.getSessionId(),
                            mApplication.getInternetHelper().checkConnectivity(),
                            mVolumeId,
                            audio.getBtbid());
                }
            }
        });
    }


    /**
     * Regole di chiusura player audio
     */
    private void closeMediaPlayer() {

        // Stops and releases the player. The finally block hides the bar and clears both fields
        // even if stop throws.
        if (mMediaPlayer == null) {
            return;
        }
        try {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        } catch (Exception ex) {

        } finally {
            findViewById(R.id.bar_audioplayer).setVisibility(View.GONE);
            mMediaPlayer = null;
            mCurrentAudio = null;
        }
    }

    /**
     * Runs on the main thread through PageHandler. It shows the elapsed time and moves the seek
     * bar unless the user is dragging it.
     */
    private void setCurrentState() {
        if (mMediaPlayer == null) {
            return;
        }

        try {
            int mCurrentPosition = mMediaPlayer.getCurrentPosition();
            // stampo tempo corrente nella textview
            ((TextView) findViewById(R.id.ap_tv_current_time)).setText(DateUtils.milliToTime(mCurrentPosition));
            // se non draggo la seekbar aggiorno il progress della seekbar
            if (!mUserSeeking) {
                ((SeekBar) findViewById(R.id.ap_player_seek_bar)).setProgress(mCurrentPosition);
            }
        } catch (IllegalStateException ex) {
            Log.e("BOOKTAB", ex.getMessage(), ex);
        }
    }

    /**
     * Posts a progress tick every 300 ms while the player is playing. The thread ends on pause,
     * stop or release, and always clears mUpdateSeekBar when it exits.
     */
    private void startThreadPlayer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mUpdateSeekBar = true;
                try {
                    while (mUpdateSeekBar && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mDelayedRenderer.sendGetCurrentState();
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                            Log.e("BOOKTAB", "sleep failure");
                        }
                    }
                    Log.d("BOOKTAB", "startThreadPlayer esco");
                } catch (IllegalStateException ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                } finally {
                    mUpdateSeekBar = false;
                }
            }
        }).start();
    }

    public void onCloseAudioPlayerBar(View view) {
        closeMediaPlayer();
    }

    /**
     * Toggles play and pause and swaps the icon. Each resume starts a new progress thread, because
     * the previous one ended on pause.
     */
    public void onPlayPauseAudioPlayerBar(View view) {
        if (mMediaPlayer == null) {
            return;
        }
        ImageButton button = (ImageButton) view;
        if (mMediaPlayer.isPlaying()) {
            button.setImageResource(R.drawable.ic_av_play);
            mMediaPlayer.pause();
        } else {
            button.setImageResource(R.drawable.ic_av_pause);
            mMediaPlayer.start();
            startThreadPlayer();
        }
    }

    /**
     * Pauses and returns to the start, then refreshes the time and seek bar at once.
     */
    public void onStopAudioPlayerBar(View view) {
        if (mMediaPlayer == null) {
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            ((ImageButton) findViewById(R.id.ap_btn_play)).setImageResource(R.drawable.ic_av_play);
        }
        mMediaPlayer.pause();
        mMediaPlayer.seekTo(0);
        setCurrentState();
    }

    /**
     * Stores the page, link position and sheet for the next popup; performOpenPopup opens it.
     */
    public void setOpenPopup(int openPageId, int linkId, int multiSheetId) {
        Log.d("BOOKTAB", "setOpenPopup");
        mPageForLinkId = openPageId;
        mLinkId = linkId;
        this.multiSheetId = multiSheetId;
    }

    /**
     * Queues a link-click analytics event carrying the current page btbid and the clicked
     * element's btbid and type.
     */
    private void queueClickEvent(String btbid, String type) {
        LinkClickedEvent loggedEvent = new LinkClickedEvent(mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),
                mVolumeId,
                "booktab",
                mVolume.getVersion(),
                mUnitBtbid,
                getBtbid(mPageId),
                btbid,
                type);
        EventListener.getInstance(this).queue(loggedEvent);
    }

	/**
	 * Adds one button per link on the page. counter is the link's position in the page's list and
	 * advances for skipped links too, so it matches mLinkId and the sheet ids passed to exercise
	 * screens. Each link type gets its own click action; links of other plusbooks get a landing
	 * button or are skipped.
	 */
	private void addLinks(RelativeLayout rl, Page page, int pageID){
		final ArrayList<Link> links = page.getLinks();
		final float scale = mCurrentScale;
		Log.d("BOOKTAB", "SCALE: " + scale);
		if (links != null){
			// Plusbook
			boolean plusbook_to_show = false;
			Iterator<Link> i = links.iterator();
			int counter = 0;
			while (i.hasNext()) {
				Link current_link = i.next();
				String plusbook_link = null;
				// Plusbook filter. A link tied to another plusbook is skipped in hidden mode;
				// otherwise it opens the landing page of the first plusbook listed, so "A,B" gives
				// A.
				if (mPlusbook != null) {
					plusbook_link = current_link.getPlusbook();
					if (plusbook_link != null) {
						if (!PlusBookUtil.isElementValid(plusbook_link, mPlusbook.getId())) {
							if (mLinkMode.equals("hidden")) {
								counter++;
								continue;
							}
							plusbook_to_show = false;
							plusbook_link = plusbook_link.split(",")[0];
						}
						else
						{
							plusbook_to_show = true;
							plusbook_link = "";
						}
					}
					else {
						plusbook_to_show = true;
						plusbook_link = "";
					}
				}
				else {
					plusbook_to_show = true;
					plusbook_link = "";
				}

				// Se c'e' da aprire automaticamente un link della pagina...
				boolean mustOpen = false;
				// The link at position mLinkId on page mPageForLinkId is remembered for
				// doOpenPopup. mPageForLinkId is reset so the match happens only once.
				if (mPageForLinkId >= 0)
				{
					Log.d("BOOKTAB", "Ho un link da aprire");
					if (pageID == mPageForLinkId){
						Log.d("BOOKTAB", "Questa è la pagina per il link");
						if(counter == mLinkId) {
							Log.d("BOOKTAB", "Questo è il link da aprire");
							mustOpen = true;
							mPageForLinkId = -1;
						}
					}
				}

				// Se e' il link passato come parametro uso il flag per aprirlo automaticamente
				boolean autoOpen = false;
				// A link whose btbid matches m_link_btbid is clicked as soon as it is added.
				if (m_link_btbid != null && m_link_btbid.equals(current_link.getBtbid())){
					findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);
					autoOpen = true;
				}
				int x = current_link.getX();
				int y = current_link.getY();
				float xf = x * scale;
				float yf = y * scale;

				// Icona
				String scItemId = current_link.getIcon();
				ImageButton btn3 = new ImageButton(mContext);
				Bitmap bmp1 = null;
				RelativeLayout.LayoutParams layoutParams3 = null;
				// Without an icon, the link is a black box of the link's box size, with the link's
				// alpha.
				if (scItemId == null){
					// Nessuna icona -> uso il box
					int[] box = current_link.getBox();
					btn3.setAlpha(current_link.getAlpha());
					btn3.setBackgroundColor(Color.BLACK);
					layoutParams3 = new RelativeLayout.LayoutParams((int)(box[0] * scale), (int)(box[1] * scale));
				}
				else{
					// Usa l'icona
					String icon = (String) mUnit.getIcons().get(scItemId);
					// Unknown icon names and unreadable icon files skip the link but still advance
					// counter.
					if (icon == null){
						Log.e("BOOKTAB", " ^^^^^^ Riferimento all'icona " + scItemId + " inesistente! ^^^^^^^^^^ ");
						counter++;
						continue;
					}
					bmp1 = ImageUtil.getBitmapFromFile(mUnit.getUnitBasePath() + File.separator + icon);
					if (bmp1 == null){
						Log.d("Non ho trovato icona " + icon);
						counter++;
						continue;
					}
					// Icons are shown at half their pixel size times the scale. An 80 by 40 image
					// at scale 1.5 becomes 60 by 30, with scale factors of 0.75, and is resized
					// with a matrix; when both factors are 1 the bitmap is used as is.
					int imgHeight = bmp1.getHeight();
					int imgWidth = bmp1.getWidth();
					// DIMENSIONE 1/2
					int w = (int) ((imgWidth / 2) * scale);
					int h = (int) ((imgHeight / 2) * scale);
					layoutParams3 = new RelativeLayout.LayoutParams(w, h);
					// Memorizza fattore di scala da applicare all'immagine
					float scaleWidth = ((float) w) / imgWidth;
					float scaleHeight = ((float) h) / imgHeight;
					if (scaleWidth == 1 && scaleHeight == 1) {
						btn3.setImageBitmap(bmp1);
						btn3.setBackgroundColor(Color.TRANSPARENT);
					} else {
						try {
							// Applica la scalatura
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleHeight);
							Bitmap resizedBitmap = Bitmap.createBitmap(bmp1, 0, 0, imgWidth, imgHeight, matrix, true);
							// The original bitmap is recycled once the resized copy exists.
							bmp1.recycle();
							// Visualizza
							btn3.setImageBitmap(resizedBitmap);
							btn3.setBackgroundColor(Color.TRANSPARENT);
						} catch (IllegalArgumentException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (RuntimeException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (Exception e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
				final String linkBtbid = current_link.getBtbid();
				if(plusbook_to_show) {
					final SparseArray<LinkTarget> target = current_link.getTarget();
					// Sheet (4) o qti (9)
					if (current_link.getType() == 4 || current_link.getType() == 9) {
						// Determino il tipo del link
						String evsendtype = "";
						if(current_link.getType() == 4) evsendtype = "sheet";
						else if(current_link.getType() == 9) evsendtype = "qti";
						// Verifica plusbook
						String sheet_plusbook = "";
						// A single exercise target may belong to another plusbook. In hidden sheet
						// mode it is then skipped; otherwise a landing button is shown instead.
						boolean plusbook_to_show2 = true;
						ExerciseTarget exercise = (ExerciseTarget) target.get(target.keyAt(0));
						if (target.size() == 1) {
							String plusbook_link2 = null;
							if (exercise != null) {
								plusbook_link2 = exercise.getPlusbook();
							}
							if (plusbook_link2 != null) {
								Log.d("BOOKTAB", "Trovato plusbook per sheet: " + plusbook_link2);
								if (mPlusbook != null) {
									if (!PlusBookUtil.isElementValid(plusbook_link2, mPlusbook.getId())) {
										if (mSheetMode.equals("hidden")) {
											Log.d("BOOKTAB", "Skippo link non mio e linkmode hidden");
											counter++;
											continue;
										}
										plusbook_to_show2 = false;
										sheet_plusbook = plusbook_link2.split(",")[0];
									}
								}
							}
						}
						if(plusbook_to_show2){
							// Ascolto per click
							final int sheetID = counter;
							// The link's position is passed as the sheet id to the sheet and
							// exercise screens, which answer through request code 4.
							final String finalType = evsendtype;
							btn3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Evento per il click di un link (qti o hotpotatoes)
									if (linkBtbid != null){
										queueClickEvent(linkBtbid, finalType);
									}
									Intent intent;
									if(exercise instanceof Sheet){
										intent = SheetActivity.getActionHandler(mContext, mVolumeId, mUnitId, page.getId(), sheetID, multiSheetId);
									}
									else {
										String exerciseHref = null;
										// Legge l'attributo href del tag link del manifest cioe' proprio l'href del file htm
										Node exerciseNode = ((QtiBaseTarget) exercise).getNode();
										Node hrefNode = exerciseNode.getAttributes().getNamedItem("href");
										if (hrefNode != null){
											exerciseHref = hrefNode.getNodeValue();
										}
										if(mUnit.isObfuscated()) {
											exerciseHref = mUnit.getEntryFileMap(exerciseHref);
										}
										if(exerciseHref == null) {
											Log.e("BOOKTAB", "Non trovo tag href e/o entry in filesmap");
											Toast.makeText(mContext, "Impossibile aprire il qti.", Toast.LENGTH_LONG).show();
											return;
										}
										String exercisePath = mUnit.getUnitBasePath() + File.separator + exerciseHref;
										File exerciseHtmFile = new File(exercisePath);
										if (!exerciseHtmFile.exists()){
											// Risorsa mancante
											VolumeManager vobj = new VolumeManager(mContext);
											Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + exerciseHref, vobj, mVolume, mUnitId);
											if (resource != null){
												mResourceMissingHandler.manageResource(resource, false, v);
											}
											else{
												Toast.makeText(mContext, "Impossibile caricare il qti.", Toast.LENGTH_LONG).show();
											}
											return;
										}
										intent = ExerciseActivity.getActionHandler(mContext, mVolumeId, mUnitId, page.getId(), sheetID, multiSheetId);
									}
									startActivityForResult(intent, 4);
								}
							});
						}
						else
						{
							final String finalType = evsendtype;
							Volume.PlusBook plusbookObj = mVolume.getPlusBook(sheet_plusbook);
							btn3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (linkBtbid != null){
										queueClickEvent(linkBtbid, finalType);
									}
									Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbookObj.getDefaultSheet());
									startActivity(intent);
								}
							});
						}
					}
					else if (current_link.getType() == 1) {
						// Ascolto per click (Media)
						final VideoLinkTarget urllinkt = (VideoLinkTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "video");
								}
								File exerciseHtmFile = new File(urllinkt.getLinkPath());
								// Remote videos play directly; a local video whose file is missing
								// goes to the resource handler.
								if (!StringUtil.isURL(urllinkt.getUri()) && !exerciseHtmFile.exists()){
									Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + urllinkt.getUri(), mBookManager, mVolume, mUnitId);
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
									}
									return;
								}
								urllinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 3) {
						// Ascolto per click (Browser)
						final BrowserLinkTarget urllinkt = (BrowserLinkTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "browser");
								}
								String linkPath = urllinkt.getLinkPath();
								// I link locali devono esistere sul dispositivo
								if (!linkPath.startsWith("http://") && !linkPath.startsWith("https://")) {
									// Only local paths are checked; http and https links open as
									// given.
									if (!new File(linkPath).exists()){
										Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + urllinkt.getUri(), mBookManager, mVolume, mUnitId);
										if (resource != null){
											mResourceMissingHandler.manageResource(resource, false, v);
										}
										else{
											Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
										}
										return;
									}
								}
								urllinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 12) {
						// Ascolto per click (Map)
						final MapTarget maplink = (MapTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "map");
								}
								File mapFile = new File(maplink.getLinkPath());
								if (!mapFile.exists()){
									Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + maplink.getHref(), mBookManager, mVolume, mUnitId);
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Toast.makeText(mContext, "Impossibile trovare il file mappa.", Toast.LENGTH_LONG).show();
									}
									return;
								}
								// The map opens with the current page btbid and label as its
								// source.
								String unitid = mUnitId;
								String reftag = maplink.getBtbid();
								String absolutePath = mapFile.getAbsolutePath();
								Intent intent = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, unitid, getBtbid(mPageId), getPageId(mPageId), reftag, absolutePath);
								startActivity(intent);
							}
						});
					}
					else if (current_link.getType() == 13) {
						// Ascolto per click
						final DictionaryTarget dictionarylink = (DictionaryTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "opendictionary");
								}
								openDictionary(dictionarylink.getGlossaryId());
							}
						});
					}
					else if (current_link.getType() == 15) {
						// Ascolto per click
						final OpenAutomaticIndexTarget automaticIndexlink = (OpenAutomaticIndexTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								automaticIndexlink.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 5) {
						// Ascolto per click
						final OpenPageTarget urllinkt = (OpenPageTarget) target.get(0);
						// The target is given its source page before any click.
						urllinkt.setSourcePage(pageID);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "openpage");
								}
								urllinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 11) {
						// Ascolto per click
						final OpenPopupTarget openPopupTarget = (OpenPopupTarget) target.get(0);
						openPopupTarget.setSourcePage(pageID);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "openpopup");
								}
								openPopupTarget.doAction(v);
							}

						});
					}

					else if (current_link.getType() == 6) {
						// Ascolto per click
						Log.d("BOOKTAB", "link.getType() == Link.PDF");
						final PDFLinkTarget pdflinkt = (PDFLinkTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.d("BOOKTAB", "link.getType() == Link.PDF");
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "pdf");
								}
								String pdfTarget = pdflinkt.getTarget();
								String pdfPath = mUnit.getUnitBasePath() + File.separator + pdfTarget;
								File f = new File(pdfPath);
								if (!f.exists()){
									Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + pdflinkt.getTarget(), mBookManager, mVolume, mUnitId);
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Toast.makeText(mContext, "Impossibile aprire il link.", Toast.LENGTH_LONG).show();
									}
									return;
								}
								pdflinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 7) {
						// Ascolto per click
						final ToggleTarget toggleLink = (ToggleTarget) target.get(0);
						// Recupero lo stato del toggle
						if (mBtbidEnable && mCurrentState != null){
							// With btbids enabled and a state id set, the toggle gets the queue
							// manager so its changes are synced.
							toggleLink.setQueueManager(mCurrentState, mStateQueueManager);
						}
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "toggle");
								}
								toggleLink.doAction(v);
							}
						});

						// Apre automaticamente il toggle se risulta visibile
						String nodeBtbid = mUnitBase.getBtbid();
						// A toggle whose stored state is 1 is opened automatically by clicking it
						// after it is added.
						if (nodeBtbid != null) {
							PageBoxManager pbm = new PageBoxManager(mContext);
							int vis = pbm.visibile(mVolumeId, nodeBtbid, toggleLink.getBtbid());
							if (vis == 1) {
								autoOpen = true;
							}
						}
					}
					else if (current_link.getType() == 8) {
						// Ascolto per click
						final Callout calloutlink = (Callout) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "callout");
								}
								// The callout image is looked up with any extension. When no file
								// is found, the resource handler fetches it; if the manifest does
								// not list it, the activity reports the error and finishes.
								String img = calloutlink.getImg();
								Resource resource = null;
								if (img != null){
									resource = ManifestManager.getResourceByFileGuessingExtension(mBookManager, mVolume, mUnitId, img, mContext);
								}
								if (img != null && FileUtil.guessImg(mUnit.getUnitBasePath() + File.separator + img).equals("")) {
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Log.e("BOOKTAB", "impossibile trovare il file " + img);
										Toast.makeText(getApplicationContext(), R.string.error_open_image_callout, Toast.LENGTH_LONG).show();
										finish();
									}
									return;
								}
								addCallout(rl, v, calloutlink);
							}
						});
					}
					else if (current_link.getType() == 14) {
						final ExternalLinkTarget externalLinkTarget = (ExternalLinkTarget) target.get(0);
						Log.d("BOOKTAB", "trovato EXTERNAL_LINK " + externalLinkTarget.getLinkPath());
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.d("BOOKTAB", "cliccato EXTERNAL_LINK");
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "external_link");
								}
								externalLinkTarget.doAction(v);
							}
						});
					}
					else {
						// Unknown link types show a notice with the type number.
						Log.d("LINK SCONOSCIUTO " + current_link.getType());
						final int itype = current_link.getType();
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "unknown_type");
								}
								AlertDialog.Builder utypetalk = new AlertDialog.Builder(mContext);
								utypetalk.setTitle("ATTENZIONE");
								utypetalk.setMessage("Contenuto non disponibile in questa versione. (" + itype + ")");
								utypetalk.setCancelable(true);
								utypetalk.setNegativeButton("OK", null);
								utypetalk.create().show();
							}
						});
					}
				}
				else {
					// Link tied to another plusbook: it opens that plusbook's landing sheet.
					final Volume.PlusBook plusbook_link_obj = mVolume.getPlusBook(plusbook_link);
					btn3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (linkBtbid != null){
								queueClickEvent(linkBtbid, "unknown_type");
							}
							Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbook_link_obj.getDefaultSheet());
							startActivity(intent);
						}
					});
				}

				// The position is the link's page coordinates times the scale.
				layoutParams3.leftMargin = (int) xf;
				layoutParams3.topMargin = (int) yf;
				// A failed add is only logged, and the loop goes on with the next link.
				try {
					rl.addView(btn3, layoutParams3);
				}
				catch(IllegalArgumentException e){
					Log.e("BOOKTAB", e.getMessage(), e);
				}
				catch(RuntimeException e){
					Log.e("BOOKTAB", e.getMessage(), e);
				}
				catch(Exception e){
					Log.e("BOOKTAB", e.getMessage(), e);
				}
				// Auto click
				if (autoOpen){
					// Auto clicks run only after the button has been added to the layer.
					btn3.performClick();
				}
				// The button is kept for doOpenPopup, which clicks it after its delay.
				if(mustOpen){
					Log.d("BOOKTAB", "[OPENPOPUP] setto mButtonToBeCliked: ");
					mButtonToBeCliked = btn3;
				}

				counter++;
			}
		}
	}

    /**
     * Builds a callout balloon next to the link view: a vertical container holding the content and
     * an arrow, placed above or below and left or right of the link's center as space allows, with
     * a close button. The callout's images, audio buttons and boxes go into the grey content
     * layout, and a view event is queued.
     */
    private void addCallout(final RelativeLayout rl, View view, final Callout callout) {

        Log.d("BOOKTAB", "[CALLOUT] aggiungo callout: ");

        final LinearLayout ll_container = new LinearLayout(mContext);
        ll_container.setOrientation(LinearLayout.VERTICAL);

        final RelativeLayout layout2 = new RelativeLayout(mContext);
        layout2.setBackgroundColor(mContext.getResources().getColor(R.color.grey_ballon_padding));

        // Padding is 5 page units; at scale 1.5 that gives 7 pixels after truncation.
        final int padding = 5; // padding callout
        int scaledpadding = (int) (padding * mCurrentScale);
        Log.d("scaledpadding: "+ scaledpadding);
        layout2.setPadding(0, scaledpadding, scaledpadding, scaledpadding);

        int contentheight = callout.getHeight();


        if (callout.getImg() != null) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene un immagine ");
            addimgCallout(layout2, callout);
        }

        TextView mButtonCloseCallout = new TextView(mContext);
        mButtonCloseCallout.setBackgroundResource(R.drawable.qz2_close_callout);
        mButtonCloseCallout.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams closeparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mButtonCloseCallout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ll_container.isShown()) {
                    rl.removeView(ll_container);
                }

            }
        });


        if (callout.getImages().size() > 0) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene delle immagini ");
            addCalloutImages(layout2, callout);
        }

        if (callout.getAudios().size() > 0) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene degli audio ");
            addAudioCalloutButtons(layout2, callout, scaledpadding);

        }


        if (callout.getBoxes().size() > 0) {
            Log.d("BOOKTAB", "[CALLOUT] il callout contiene dei BOX ");
            addBoxes(layout2, callout.getBoxes(), null, 0);
        }

        float calloutscaledwidth = callout.getWidth() * mCurrentScale;
        float calloutscaledheight = (contentheight) * mCurrentScale;

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view.getLayoutParams();

        // The position has the form vertical_horizontal, such as top_right; any other form falls
        // back to top and right.
        String[] calloutposition = callout.getPosition().split("_");
        if (calloutposition.length != 2) {
            Log.w("BOOKTAB", "Position callout non valido");
            calloutposition = new String[]{"top", "right"};
        }

        // top: the balloon is drawn above the link
        boolean top = false;
        // Any vertical value except bottom prefers above, used only when the link's top margin
        // leaves room for the callout height. For bottom, the balloon moves above only when the
        // space below is not larger than its height. For example, link top 100 and callout height
        // 200 put it below.
        if (!calloutposition[0].equals("bottom")) {
            if (params2.topMargin < calloutscaledheight) {
                Log.d("BOOKTAB", "Spazio non sufficiente sopra il link, callout riposizionato sotto");
            } else {
                top = true;
            }
        } else {
            top = !(rl.getHeight() - params2.topMargin > calloutscaledheight);
        }

        // right: the balloon is drawn to the right of the link
        boolean right = true;
        // Right is kept while the callout fits between the link and the layer's right edge. Left
        // is used only when the space to the left of the link is larger than the callout width.
        if (calloutposition[1].equals("right")) {
            right = !(calloutscaledwidth > rl.getWidth() - params2.leftMargin);
        } else {
            if (params2.leftMargin > calloutscaledwidth) {
                right = false;
                Log.d("BOOKTAB", "Posizionamento a sinistra");
            } else {
                right = true;
            }
        }


        Log.d("BOOKTAB", "\nDIMENSIONI CALLOUT:\n");
        Log.d("BOOKTAB", "calloutscaledheight: " + calloutscaledheight);
        Log.d("BOOKTAB", "callout.getHeight(): " + callout.getHeight());
        Log.d("BOOKTAB", "calloutscaledwidth: " + calloutscaledwidth);
        Log.d("BOOKTAB", "callout.getwidth(): " + callout.getWidth());
        Log.d("BOOKTAB", "callout.getContentHeight()" + callout.getContentHeight());

        // Arrow size, 26 page units times the scale; the outer view adds it to the callout height.
        final int _40px = (int) (26 * mCurrentScale);

        final RelativeLayout layout = new RelativeLayout(mContext);

        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams((int) calloutscaledwidth, (int) calloutscaledheight);
        RelativeLayout.LayoutParams viewparams = new RelativeLayout.LayoutParams((int) calloutscaledwidth, (int) calloutscaledheight +_40px);

        // Above: the arrow's bottom meets the link's center, so link top 400, link height 40,
        // callout height 200 and arrow 26 give a top margin of 194. Below: the arrow starts at the
        // link's center.
        if (top) {
            viewparams.topMargin = params2.topMargin + view.getHeight() / 2 - (int) calloutscaledheight - _40px;
        } else {
            viewparams.topMargin = (params2.topMargin + view.getHeight() / 2);
        }

        // Right: the balloon starts at the link's horizontal center. Left: it ends there.
        if (right) {
            viewparams.leftMargin = params2.leftMargin + view.getWidth() / 2;
        } else {
            viewparams.leftMargin = params2.leftMargin + view.getWidth() / 2 - (int) calloutscaledwidth;
        }

        Log.d("BOOKTAB", "viewparams.topMargin: " + params2.topMargin + "viewparams.leftMargin: " + params2.leftMargin);
        Log.d("BOOKTAB", "layoutparams.topMargin: " + viewparams.topMargin + "layoutparams.leftMargin: " + viewparams.leftMargin);

        RelativeLayout.LayoutParams layoutparams2 = new RelativeLayout.LayoutParams((int) calloutscaledwidth, (int) calloutscaledheight);


        Log.d("BOOKTAB", "callout.getContentHeight()" + callout.getContentHeight());
        // Content taller than the callout scrolls inside a ScrollView of the callout's height.
        if (callout.getContentHeight() > callout.getHeight()) {

            ScrollView v = new ScrollView(mContext);
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            v.addView(layout2, layoutparams2);

            layout.addView(v,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) calloutscaledheight));

        } else {
            layout.addView(layout2, layoutparams2);
        }

        // The arrow is added after the content for a balloon above the link and before it for one
        // below, so it sits on the side facing the link.
        if (top) {
            ll_container.addView(layout, layoutparams);
            adjustBaloonArrow(top, right, ll_container, _40px);
        } else {
            adjustBaloonArrow(top, right, ll_container, _40px);
            ll_container.addView(layout, layoutparams);
        }

        // Added last so the close button stays on top of the content.
        layout.addView(mButtonCloseCallout, closeparams);

        rl.addView(ll_container, viewparams);

        // Send Open-Calllout event
        CalloutViewEvent calloutViewEvent = new CalloutViewEvent(mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),
                mVolumeId,
                mUnitBtbid,
                this.getBtbid(mPageId),
                callout.getBtbid());
        EventListener.getInstance(this).queue(calloutViewEvent);

    }

    /**
     * Picks the arrow drawable for each of the four placements. It aligns the arrow left for
     * balloons placed to the right and right for balloons placed to the left.
     */
    private void adjustBaloonArrow(boolean top, boolean right,
                                   LinearLayout ll_container, int _40px) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_40px, _40px);
        View v = new View(mContext);
        if (top && right) {
            v.setBackgroundResource(R.drawable.pinna_top_right);

            params.gravity = Gravity.LEFT;
        } else if (top && !right) {
            v.setBackgroundResource(R.drawable.pinna_top_left);
            params.gravity = Gravity.RIGHT;
        } else if (!top && right) {
            v.setBackgroundResource(R.drawable.pinna_bottom_right);
            params.gravity = Gravity.LEFT;
        } else if (!top && !right) {
            v.setBackgroundResource(R.drawable.pinna_bottom_left);
            params.gravity = Gravity.RIGHT;
        }
        ll_container.addView(v, params);
    }

    /**
     * Audio buttons inside callouts are raised by 15 units; the icon paths are built from the
     * unit's icons.
     */
    private void addAudioCalloutButtons(RelativeLayout layout, Callout callout, int padding) {
        String sep = File.separator;
        Log.d("BOOKTAB", "addAudioCalloutButtons");

        // Path delle icone common ai podcast.
        String iconsPath = mUnit.getUnitBasePath() + sep;
        // Aggiungo i bottoni dai controlli
        String pauseButton = mUnit.getIcons().get("pause");
        if (pauseButton != null)
            pauseButton = iconsPath + pauseButton;
        String playButton = mUnit.getIcons().get("play");
        if (playButton != null)
            playButton = iconsPath + playButton;
        String stopButton = mUnit.getIcons().get("stop");
        if (stopButton != null)
            stopButton = iconsPath + stopButton;

        ArrayList<Audio> audios = callout.getAudios();
        if (audios != null) {
            for (Audio audio : audios) {
                addAudioButton(layout, audio, 0, 0, playButton, pauseButton, stopButton, true);
            }
        }
    }

    // ----------------------------- Callout --------------------------------//
    //reading callout image from unit dir and resizing it, rendering it first if pdf
    private void addimgCallout(RelativeLayout layout, Callout callout) {
        addImageFromUnitAsset(layout, callout.getWidth(), callout.getImg(), callout.isPdf());
    }

    // ----------------------------- LOAD IMAGE FROM UNIT ASSETS --------------------------------//
    private void addImageFromUnitAsset(RelativeLayout layout, int width, String assetFile, boolean ispdf) {
        // Adds an image from the unit folder at the given width. A missing file goes to the
        // resource handler without a callback view, or shows an error. A PDF has its first page
        // rendered to a bitmap at the scaled page size. Other images keep their aspect ratio: 400
        // by 300 at width 200 and scale 1.5 becomes 300 by 225.
        String sep = File.separator;
        String imageFile = mUnit.getUnitBasePath() + sep + assetFile;
        File f = new File(imageFile);
        if (!f.exists()) {
            // Verifico se il file è presente nella lista delle risorse.
            String resourceId = mUnitBase.getBtbidReal() + "/" + assetFile;
            VolumeManager volumeManager = new VolumeManager(mContext);
            Resource resource = ManifestManager.getResourceByFile(resourceId, volumeManager, mVolume, mUnitId);
            if (resource != null) {
                mResourceMissingHandler.manageResource(resource, false, null);
            } else {
                Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (ispdf) {
            Log.d("BOOKTAB", "E' un file pdf da aggiungere al callout");
            ImageView iw = new ImageView(this);
            Document doc = new Document();
            doc.Open(imageFile, null);
            // The document uses a cache file in the library's temp folder and is closed as soon as
            // the bitmap exists.
            doc.SetCache(Global.tmp_path + "/temp.dat");
            final float pdfwidht = doc.GetPageWidth(0);
            final float pdfHeight = doc.GetPageHeight(0); //si puo fare inoltre bitmap.getheight()
            Log.d("BOOKTAB", " doc.GetPageWidth(0) " + pdfwidht);
            Log.d("BOOKTAB", " doc.GetPageHeight(0) " + pdfHeight);
            int pdfscaledwidth = (int) (pdfwidht * mCurrentScale);
            int pdfscaledHeight = (int) (pdfHeight * mCurrentScale);
            Log.d("BOOKTAB", " doc.GetPageWidth(0) scalato : " + pdfscaledwidth);
            Log.d("BOOKTAB", " doc.GetPageHeight(0) scalato : " + pdfscaledHeight);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            Bitmap bitmap = PDFutil.createPageBitmap(0, doc, pdfscaledwidth, pdfscaledHeight, false);
            doc.Close();
            Log.d("BOOKTAB", "bitmap.getWidth() " + bitmap.getWidth());
            Log.d("BOOKTAB", "bitmap.getHeight() " + bitmap.getHeight());
            iw.setImageBitmap(bitmap);
            iw.setScaleType(ImageView.ScaleType.FIT_XY);
            iw.setBackgroundColor(Color.BLUE);
            layout.addView(iw, params);

        } else {
            ImageView iw = new ImageView(this);
            Log.d("BOOKTAB", "NON è un file pdf da aggiungere al callout imageFile: " + imageFile);
            Bitmap bmp = ImageUtil.getBitmapFromFile(imageFile);
            int scaledwidth = (int) (width * mCurrentScale);
            int scaledheight = (bmp.getHeight() * scaledwidth) / bmp.getWidth();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    scaledwidth,
                    scaledheight);
            Log.d("BOOKTAB",
                    "CALLOUT: bmp: " + bmp.getWidth() + "," + bmp.getHeight() + " -> " + scaledwidth + "," + scaledheight);

            // Resizing happens only when the target width differs from the bitmap width.
            if (scaledwidth != bmp.getWidth()) {
                bmp = ImageUtil.resizeBitmap(bmp, scaledwidth, scaledheight);
                iw.setImageBitmap(bmp);
            } else {
                iw.setImageBitmap(bmp);
            }

            layout.addView(iw, params);
        }
    }



    /**
     * Overload that adds a page's boxes as plain colored views without click actions. It uses the
     * same visibility rules and page#box tags as the main addBoxes.
     */
    private void addBoxes(RelativeLayout layout2, Page page, int pageId) {

        Log.d("BOOKTAB", "addBoxes in page");


        ArrayList<Box> boxes = page.getBoxes();

        PageBoxManager boxManager = new PageBoxManager(mContext);

        float mCurrentScale = this.mCurrentScale;

        if (boxes != null) {

            for (Box box : boxes) {

                int x = box.getX();
                int y = box.getY();
                int w = box.getW();
                int h = box.getH();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * mCurrentScale), (int) (h * mCurrentScale));
                params.leftMargin = (int) (x * mCurrentScale);
                params.topMargin = (int) (y * mCurrentScale);


                TextView boxView = new TextView(mContext);
                boxView.setBackgroundColor(Color.parseColor(StringUtil.parseColor(box.getColor())));
                boxView.setAlpha(box.getAlpha());

                if (mUnitBase.getBtbid() == null) // libro principale, controllo il db
                {
                    int boxVisibile = boxManager.visibile(mVolumeId, mUnitId, page.getId(), box.getId());
                    if (boxVisibile < 0) // nessuno stato salvato
                        boxView.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);
                    else if (boxVisibile == 0)
                        boxView.setVisibility(View.GONE);
                    else //= 1
                        boxView.setVisibility(View.VISIBLE);
                } else//schede FV/LAB
                    boxView.setVisibility(box.isVisible() ? View.VISIBLE : View.GONE);

                String boxIdAndPageId = pageId + "#" + box.getId(); // concateno
                boxView.setTag(boxIdAndPageId);
                Log.d("BOOKTAB", "Added box " + pageId + "#" + box.getId());
                layout2.addView(boxView, params);

            }

        }
    }

    /**
     * URLs are returned unchanged; other hrefs are joined to the unit folder, so media/a.mp3
     * becomes the unit path plus /media/a.mp3.
     */
    public String getLinkPath(String href) {
        String contentPath;
        if (!StringUtil.isURL(href)) // se e' un url salva tale stringa as-is
        {
            contentPath = mUnitBase.getUnitBasePath() + File.separator + href;
        } else {
            return href;
        }
        return contentPath;
    }

// ----------------------------- Drawable layer --------------------------------//

    /**
     * Inizia disegno a mano libera : Casistica libro principale
     *
     * @param view pulsante penna
     */
    public void onDrawingPenClicked(View view) {
        for (int i = 0; i < sparseArrayPages.size(); i++) {
            Log.d("BOOKTAB", "sparseArrayPages.keyAt i: " + i + " value: " + sparseArrayPages.keyAt(i));
        }

        Log.d("BOOKTAB", "gap : " + gap);

        // Starts free-hand drawing. It closes other toggled tools, swaps the tools bar for the pen
        // bar, preselects black, small and free style, and activates the drawing area with black
        // at full alpha.
        untoggleBrothers(view);

        View penbar = findViewById(R.id.penbar);

        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        // Inizializzo le scelte di configurazione della penna

        RadioGroup g;

        g = penbar.findViewById(R.id.radioColor);
        g.check(R.id.radioBlack);

        g = penbar.findViewById(R.id.radioDimensions);
        g.check(R.id.radioSmall);

        g = penbar.findViewById(R.id.radioStyle);
        g.check(R.id.radioFree);

        penbar.setVisibility(View.VISIBLE);

        doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView drawingArea = findViewById(DRW_ID_PREFIX + mPageId);
        if (drawingArea != null) {
            drawingArea.setLineType(0);
        }
    }

    /**
     * Closing the pen bar saves strokes through doDeactivateDrawableArea and unlocks scrolling.
     */
    public void onDrawingPenDone(View view) {
        findViewById(R.id.penbar).setVisibility(View.GONE);
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        doDeactivateDrawableArea();
    }

    /**
     * The eraser is the drawing area with a transparent pen.
     */
    public void onDrawingEraserClicked(View view) {
        untoggleBrothers(view);

        View eraserbar = findViewById(R.id.eraserbar);

        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        eraserbar.setVisibility(View.VISIBLE);
        doActivateDrawableArea(Color.TRANSPARENT, 255);

    }

    public void onDrawingEraserDone(View view) {
        findViewById(R.id.eraserbar).setVisibility(View.GONE);
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        doDeactivateDrawableArea();
    }

    /**
     * Asks for confirmation before clearing all drawings, shapes and post-its of the page or pages
     * shown.
     */
    public void onDrawingBinClicked(View view) {
        untoggleBrothers(view);
        new AlertDialog.Builder(this)
                .setMessage("Vuoi cancellare tutte le annotazioni grafiche su questa pagina?")
                .setCancelable(false)
                .setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onDrawingBinConfirmed(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Clears strokes, shapes and, when asked, post-its of the pages shown. Delete entries are
     * queued first, because the managers are asked for the codes before the rows go; then storage
     * and views are cleared. The single-page paths also drop the side page's layer.
     */
    private void onDrawingBinConfirmed(boolean eliminaPostit) {
        // Clear first and second page drawings
        if (isTwoPagesLayout()) {
            if (isSecondPageShown()) {
                String leftPageBtbid = getBtbid(mPageId);
                String rightPageBtbid = getBtbid(mPageId + 1);
                if (mBtbidEnable && mCurrentState != null) {
                    for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, leftPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                    }
                    for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, rightPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                    }
                    for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, leftPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                    }
                    for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, rightPageBtbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                    }
                }
                // Both pages are cleared together so the mirrored second-page strokes in each view
                // are cleared as well.
                deleteDoubleDrawable(mPageId);
                mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, leftPageBtbid);
                mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, rightPageBtbid);
                if (eliminaPostit) {
                    deletePostits(mPageId);
                    deletePostits(mPageId + 1);
                }
                RelativeLayout rightContentView = findViewById(SHAPE_ID_PREFIX + mPageId + 1);
                if (rightContentView != null) {
                    rightContentView.removeAllViews();
                }
            } else {
                String btbid = getBtbid(mPageId);
                if (mBtbidEnable && mCurrentState != null) {
                    for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, btbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                    }
                    for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, btbid)) {
                        if (!mReadOnly)
                            mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                    }
                }
                deleteDrawable(mPageId);
                mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
                if (eliminaPostit) {
                    deletePostits(mPageId);
                }
                doInvalidateVirtualPage();
            }
        } else {
            String btbid = getBtbid(mPageId);
            if (mBtbidEnable && mCurrentState != null) {
                for (String code : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, btbid)) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                }
                for (String code : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, btbid)) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mCurrentState, code, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
                }
            }
            deleteDrawable(mPageId);
            mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
            if (eliminaPostit) {
                deletePostits(mPageId);
            }
            doInvalidateVirtualPage();
        }
        // The current page's shape container is emptied in every case.
        RelativeLayout contentView = findViewById(SHAPE_ID_PREFIX + mPageId);
        if (contentView != null) {
            contentView.removeAllViews();
        }
    }    
    
    private void deletePostits(int page) {
        // Post-it layouts use the id 34500 + page
        RelativeLayout rl = (RelativeLayout)findViewById(REL_LINKS_LAYER + page);
        int pageNumber = -1;
        // Same keys as addPostIt: with a unit btbid, the unit btbid and the page btbid, the page
        // number staying -1; otherwise the unit id and the numeric page index.
        if (mUnitBase.getBtbid() == null)
            pageNumber = page;
        // The lookup keys match addPostIt, so the post-its created on this page are found.
        String pageNumber_str = getBtbid(page);
        ArrayList<Postit> postitArrayList = mPostitManager.getPostitListMod(mVolumeId, mUnitBase.getBtbid() == null ? mUnitId : mUnitBase.getBtbid(), pageNumber_str, pageNumber, "", mVirtualClassId);
        if (postitArrayList.size() > 0) {
            for (Postit pi : postitArrayList) {
                String hash = pi.hash;

                // Deletes are queued under the virtual class when one is active, otherwise under
                // the current state. Then the row and the button, found by its hash tag, are
                // removed.
                if (!mVirtualClassId.equals("")) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mVirtualClassId, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
                } else if (mBtbidEnable && mCurrentState != null) {
                    if (!mReadOnly)
                        mStateQueueManager.queue(mCurrentState, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
                }
                
                mPostitManager.delete(hash);
                rl.removeView(rl.findViewWithTag(hash));
            }
        }
    }
    
    /**
     * Deletes both pages' strokes, then reloads each drawing view with both lists, the other page
     * offset by the page width to the right or to the left.
     */
    private void deleteDoubleDrawable(int page) {
        int nextPage = page + 1;
        mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(page));
        mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(nextPage));
        
        ArrayList<Tratto> tratti = mInkManager.getTratti(mVirtualClassId, mVolumeId, getBtbid(page));
        ArrayList<Tratto> tratti2 = mInkManager.getTratti(mVirtualClassId, mVolumeId, getBtbid(nextPage));
        // Drawing views use the id 55400 + page
        SvgDrawableView svg = (SvgDrawableView)findViewById(DRW_ID_PREFIX + page);
        svg.setTratti(tratti);
        svg.setTrattiSecondPage(mPagesSizes[0][0], tratti2);
        SvgDrawableView svg2 = (SvgDrawableView)findViewById(DRW_ID_PREFIX + nextPage);
        if (svg2 != null) {
            svg2.setTratti(tratti2);
            svg2.setTrattiSecondPage(mPagesSizes[0][0] * -1, tratti);
        }
    }

    /**
     * Deletes the page's strokes and reloads its drawing view from storage.
     */
    private void deleteDrawable(int page) {
        mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, getBtbid(page));
        SvgDrawableView svg = (SvgDrawableView)findViewById(DRW_ID_PREFIX + page);
        svg.setTratti(mInkManager.getTratti(mVirtualClassId, mVolumeId, getBtbid(page)));
    }

    /**
     * Highlighter: yellow at alpha 90, which makes doActivateDrawableArea choose size 6.
     */
    public void onDrawingHighlighterClicked(View clickedButton) {
        untoggleBrothers(clickedButton);

        View v = findViewById(R.id.highlighterbar);
        findViewById(R.id.toolsbar).setVisibility(View.GONE);

        RadioGroup rg = (RadioGroup)v.findViewById(R.id.radioColor);
        rg.check(R.id.radioYellow);
        rg = (RadioGroup)v.findViewById(R.id.radioDimensions);
        rg.check(R.id.radioSmall);

        rg = (RadioGroup)v.findViewById(R.id.radioStyle);
        rg.check(R.id.radioFree);

        v.setVisibility(View.VISIBLE);
        doActivateDrawableArea(BooktabApplication.PEN_YELLOW, 90);
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId);
        if (svgView != null) {
            svgView.setLineType(0);
        }
    }
    
    public void onDrawingHighlighterDone(View clickedButton) {
        View v = findViewById(R.id.highlighterbar);
        v.setVisibility(View.GONE);

        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);

        doDeactivateDrawableArea();
    }
    
    /**
     * Settings go to the merged two-page view when one is active, otherwise to the current page's
     * view.
     */
    public void onChangePenColorClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangePenColorClicked(clickedButton, (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId));
        } else {
            setChangePenColorClicked(clickedButton, mSvg_view_double);
        }
    }
    
    /**
     * Only a newly checked button changes the color; when the view is missing, the click is
     * ignored.
     */
    private void setChangePenColorClicked(View clickedButton, SvgDrawableView svgView) {
        boolean checked = ((RadioButton) clickedButton).isChecked();

        if (svgView == null) {
            return;
        }
        
        switch(clickedButton.getId()) {
        case R.id.radioBlack:
            if (checked) svgView.setColor(Color.BLACK);
            break;
        case R.id.radioGreen:
            if (checked) svgView.setColor(BooktabApplication.PEN_GREEN);
            break;
        case R.id.radioRed:
            if (checked) svgView.setColor(BooktabApplication.PEN_RED);
            break;
        case R.id.radioBlue:
            if (checked) svgView.setColor(BooktabApplication.PEN_BLUE);
            break;
        case R.id.radioYellow:
            if (checked) svgView.setColor(BooktabApplication.PEN_YELLOW);
            break;
        }
    }
    
    public void onChangeHighlightColorClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangeHighlightColorClicked(clickedButton, (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId));
        } else {
            setChangeHighlightColorClicked(clickedButton, mSvg_view_double);
        }
    }       

    public void setChangeHighlightColorClicked(View clickedButton, SvgDrawableView svgView) {
        boolean checked = ((RadioButton) clickedButton).isChecked();

        if (svgView == null) {
            return;
        }
        
        switch(clickedButton.getId()) {
        case R.id.radioViolet:
            if (checked) svgView.setColor(BooktabApplication.PEN_MAGENTA);
            break;
        case R.id.radioGreen:
            if (checked) svgView.setColor(BooktabApplication.PEN_GREEN);
            break;
        case R.id.radioOrange:
            if (checked) svgView.setColor(BooktabApplication.PEN_ORANGE);
            break;
        case R.id.radioBlue:
            if (checked) svgView.setColor(BooktabApplication.PEN_BLUE);
            break;
        case R.id.radioYellow:
            if (checked) svgView.setColor(BooktabApplication.PEN_YELLOW);
            break;
        }
    }
    
    public void onChangeSizeClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangeSizeClicked(clickedButton, (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId));
        } else {
            setChangeSizeClicked(clickedButton, mSvg_view_double);
        }
    }
    
    /**
     * Pen sizes: small is 3, large is 6.
     */
    private void setChangeSizeClicked(View clickedButton, SvgDrawableView svgView) {
        boolean checked = ((RadioButton) clickedButton).isChecked();

        if (svgView == null) {
            return;
        }
        
        switch(clickedButton.getId()) {
        case R.id.radioSmall:
            if (checked) svgView.setSize(3f);
            break;
        case R.id.radioLarge:
            if (checked) svgView.setSize(6f);
            break;
        }
    }
    
    /**
     * Saves the current page's strokes and shapes before the activity leaves the foreground. It
     * also closes the player and dictionary, marks the download watcher as detached and records
     * this unit and page as the last opened.
     */
    @Override
    protected void onPause() {      
        saveDrawableArea();
        saveShapes();
        if(mMediaPlayer!=null) {
            closeMediaPlayer();
        }
        // closeDictionary is called without a view and any error is ignored; a fragment still
        // present is removed just below.
        try{
        	closeDictionary(null);
        } catch (Exception e) {};
        
        
        DictionaryFragment dictionaryFragment = (DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary");
        if (dictionaryFragment != null) {			
            removeFragment();
        }
        
        if (mDht!=null)
        	mDht.setIsadded(false);
        
        putSharedPrefLastVolumeOpened();

        super.onPause();
    }
    
    /**
     * Unlocks scrolling and resets zoom and scroll before a jump.
     */
    private void resetInternalPagerState() {
        m_reader.setScrollLocked(false);
        m_reader.resetScaleScroll();
    }
    
    /**
     * Within the same unit, the back button returns to the stored page and clears the callback.
     * For another unit, result 2 with the unit and page asks the caller to open it. Opened from an
     * internal link, it just finishes.
     */
    public void onUnitBackClicked(View view) {
        if (mCallbackUnitId != null) {
            if (mCallbackUnitId.equals(mUnitId)) {
                resetInternalPagerState();
                setCurrentPage(mCallbackPageId);
                mCallbackUnitId = null;
                mCallbackPageId = -1;
                findViewById(R.id.unitBack).setVisibility(View.INVISIBLE);            
            } else {
                Intent intent = new Intent();
                intent.putExtra("unitId", mCallbackUnitId);
                intent.putExtra("pageId", mCallbackPageId);
                setResult(2, intent);
                finish();
            }
        } else if (mFromBooktabLink){
            finish();
        }
    }

    /**
     * Flips the per-unit annotated preference. Volume books restart this activity on the same page
     * so startRender opens the other file; KitabooVolume books reload the page in mode 2 or 1.
     */
    public void onUnitSwitchAnnotation(View view) {
        boolean isAnnotated = getSharedPrefsIsAnnotated();
        isAnnotated = !isAnnotated;
        putSharedPrefsAnnotated(isAnnotated);
        if (mVolumeBase instanceof Volume) {
            Intent intent = getActionHandler(mContext, mVolumeId, mUnitId, mPageId);
            finish();
            startActivity(intent);
        } else {
            UnitKitabooView kitabooView = (UnitKitabooView) m_reader;
            kitabooView.setVolume(mVolumeBase);
            kitabooView.setChapter(mChapter);
            kitabooView.setAnnotatedMode(isAnnotated ? 2 : 1);
            kitabooView.reloadPage();
        }
    }

    /**
     * Remembers this unit and the given page as the back target before an internal jump, and shows
     * the back button.
     */
    public void setInternalOpenPage(int pageId) {
        resetInternalPagerState();
        mCallbackUnitId = mUnitId;
        mCallbackPageId = pageId;
        findViewById(R.id.unitBack).setVisibility(View.VISIBLE);
    }

    public void onChangeTypeClicked(View clickedButton) {
        if (mSvg_view_double == null) {
            setChangeTypeClicked(clickedButton, (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId));
        } else {
            setChangeTypeClicked(clickedButton, mSvg_view_double);
        }
    }
    
    /**
     * Free style is type 0 with a solid line; oblique plain is type 3 solid; oblique dotted is
     * type 3 with line type 1.
     */
    private void setChangeTypeClicked(View clickedButton, SvgDrawableView svgView) {
        if (svgView == null) {
            return;
        }
        boolean checked = ((RadioButton) clickedButton).isChecked();

        switch(clickedButton.getId()) {
        case R.id.radioFree:
            if (checked) {
                svgView.setType(0);
                svgView.setLineType(0);
            }
            break;
        case R.id.radioObliquePlain:
            if (checked) {
                svgView.setType(3);
                svgView.setLineType(0);
            }
            break;
        case R.id.radioObliqueDotted:
            if (checked) {
                svgView.setType(3);
                svgView.setLineType(1);
            }
            break;
        }
    }
    
    /**
     * Starts shape placement. On a two-page slide the two shape containers are first merged into
     * one layer; square is preselected, and touches on the layer then create shapes.
     */
    public void onAddShapeClick(View v) {
        untoggleBrothers(v);
        
        View shapes_view = findViewById(R.id.shapesbar);
        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        if (mPageUtil.getVirtualSidePage(mPageId) >= 0 && mSideBySide) {
            doActivateDoubleShape();
        }
        RadioGroup rg = (RadioGroup)shapes_view.findViewById(R.id.shapeType);
        rg.check(R.id.shapeSquare);
        shapes_view.setVisibility(View.VISIBLE);
        attachShapeListener(true);
    }

    /**
     * Leaves shape mode: saves and deactivates drawing, detaches the touch listener and splits a
     * merged layer back into pages.
     */
    public void onAddShapeDone(View clickedButton) {
        View v = findViewById(R.id.shapesbar);
        v.setVisibility(View.GONE);
        
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        
        doDeactivateDrawableArea();
        attachShapeListener(false);
        doDeactivateDoubleShape();
    }
    
    /**
     * Removes the merged layer and reloads each page's container from storage, so shapes added or
     * moved in the merged layer show on their pages.
     */
    private void doDeactivateDoubleShape() {
        if (mShape_view_double != null) {
            rl_container.removeView(mShape_view_double);
            mShape_view_double = null;
            // Shape layouts use the id 55600 + page
            RelativeLayout leftView = (RelativeLayout) rl_container.findViewById(SHAPE_ID_PREFIX+mPageId);
            loadShapes(leftView, mPageId);
            leftView.setVisibility(View.VISIBLE);
            RelativeLayout rightView = (RelativeLayout) rl_container.findViewById(SHAPE_ID_PREFIX+mPageId+1);
            loadShapes(rightView, mPageId+1);
            rightView.setVisibility(View.VISIBLE);
        }
    }

    public void onDrawShapeClicked(View v) {
        doDeactivateDrawableArea();
        attachShapeListener(true);
    }
    
    /**
     * Attaches or detaches ShapeTouchListener on the merged layer if there is one, otherwise on
     * the current page's shape container.
     */
    private void attachShapeListener(boolean isAttached) {
        View view = mShape_view_double != null ? mShape_view_double : rl_container.findViewById(SHAPE_ID_PREFIX+mPageId);
        if (view == null) {
            Log.e("ZOOM", "view per pagina "+mPageId + " nullo");
            return;
        }
        if (isAttached) {
            if (mShapeTouchListener == null) {
                mShapeTouchListener = new ShapeTouchListener();
            }
            view.setOnTouchListener(mShapeTouchListener);
        } else {
            view.setOnTouchListener(null);
        }
    }

    /**
     * Maps the checked shape type to 0 for square and 1 for circle; with no type checked, nothing
     * is added.
     */
    private void addShape(int x, int y) {
        RadioGroup rg = (RadioGroup)findViewById(R.id.shapeType);
        
        switch(rg.getCheckedRadioButtonId()){
            case R.id.shapeSquare:
                addShape(x, y, 0);
                break;
            case R.id.shapeCircle:
                addShape(x, y, 1);
                break;
        }
    }
    
    /**
     * Creates a 150 by 150 shape at page coordinates and saves it under the current page btbid and
     * the unit btbid or unit id. It adds the shape's view, performs a click on the shapes bar's
     * done button, switches to move mode with the new shape active, and queues a create when
     * syncing.
     */
    private void addShape(int x, int y, int type) {
        // The stored width and height are unscaled page units, like x and y; the layout below
        // multiplies them by the scale, as the shape loader does.
        int h = 150;
        int w = 150;
        UUID uuid = UUID.randomUUID();
        
        String btbid = getBtbid(mPageId);
        Shape s = new Shape();
        s.setBTBID(btbid);
        s.setUUID(uuid.toString());
        s.setX(x);
        s.setY(y);
        s.setW(w);
        s.setH(h);
        s.setRotation(0);
        s.setType(type);            
        
        String unitBtbid = mUnitBase.getBtbid();
        if (unitBtbid == null)
            unitBtbid = mUnitId;
        mShapeManager.save(mVirtualClassId, btbid, mVolumeId, unitBtbid, s);
        
        // The view goes into the current page's container at the scaled size; 150 units at scale
        // 1.5 give 225 pixels.
        RelativeLayout layout = (RelativeLayout) rl_container.findViewById(SHAPE_ID_PREFIX+mPageId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(w * mCurrentScale), (int)(h * mCurrentScale));
        params.topMargin = (int) (y*mCurrentScale);
        params.leftMargin = (int) (x*mCurrentScale);
          
        ShapeView shape = new ShapeView(this);
        shape.setShape(s.getType());
        shape.setRotation(s.getRotation());
        shape.setTag(s);
        // Offset 0 marks the shape as belonging to this page.
        shape.setTag(R.id.shape_starting_offset, 0);
        shape.setOnChangeActiveViewListener(this);
        
        layout.addView(shape, params);
        LinearLayout layout_shapes = (LinearLayout) findViewById(R.id.shapesbar);
        if (layout_shapes != null) {
            Button btn_done = (Button)layout_shapes.findViewById(R.id.btn_done);
            btn_done.performClick();
        }
        View bt_manina = findViewById(R.id.manina);
        if (bt_manina != null) {
            onManinaClicked(bt_manina);
            shape.setActive(true);
            mTouchedView = shape;
        }
        if (mBtbidEnable) {
           if (mCurrentState != null && mStateQueueManager != null) {
               Log.d("BOOKTAB", "SYNC shape "+ uuid.toString() +" creato");
               if (!mReadOnly)
                   mStateQueueManager.queue(mCurrentState, uuid.toString(), "create", "annotation", mVolumeId, mUnitBtbid, "shape");
           }
        }
    }
    
    /**
     * Adds a stored shape's view with its size and position scaled. offset shifts it for a side
     * page and is kept in a tag.
     */
    private void addShape(RelativeLayout layout, Shape s, int offset) {
        ShapeView shape = new ShapeView(this);
        shape.setShape(s.getType());
        shape.setRotation(s.getRotation());
        shape.setOnChangeActiveViewListener(this);
        shape.setTag(s);
        shape.setTag(R.id.shape_starting_offset, offset);
        
        int w = (int) (s.getW() * mCurrentScale);
        int h = (int) (s.getH() * mCurrentScale);
        
        int x = (int) (s.getX() * mCurrentScale);
        int y = (int) (s.getY() * mCurrentScale);
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.topMargin = y;
        params.leftMargin = x + offset;
        
        layout.addView(shape, params);
    }

    /**
     * Called through OnResizableViewActionListener. It removes the view and, for a shape, deletes
     * its record and queues a delete.
     */
    @Override
    public void removeItem(View v, Object object) {
        RelativeLayout layout = (RelativeLayout)v.getParent();
        layout.removeView(v);
        
        if (object!=null && object instanceof Shape) {
            Shape s = (Shape)object;
            String uuid = s.getUUID();
            mShapeManager.delete(uuid);
            if (mBtbidEnable) {
               if (mCurrentState != null && mStateQueueManager != null) {
                   Log.d("BOOKTAB", "SYNC shape "+ uuid +" cancellato");
                   if (!mReadOnly)
                       mStateQueueManager.queue(mCurrentState, uuid, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
               }
            }            
        } else if (object == null) {
            Log.e("BOOKTAB", "removeItem chiamato ma item è nullo ");
        }
    }
    
    /**
     * Arrow tools: type 4 is a single arrow and type 5 a double one, and line type 1 makes them
     * dotted. All are black at size 6, and the shape listener is detached first.
     */
    public void onDrawArrowClicked(View v) {
        attachShapeListener(false);
        doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId);
        if (svgView != null) {
            svgView.setSize(6f);
            svgView.setType(4);
            svgView.setLineType(0);
        } else {
            Log.d("BOOKTAB", "SvgDrawableView per "+ mPageId + " è nullo!!!");
        }
    }
    
    public void onDrawArrowDoubleClicked(View v) {
        attachShapeListener(false);
        doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId);
        if (svgView != null) {
            svgView.setSize(6f);
            svgView.setType(5);
            svgView.setLineType(0);
        } else {
            Log.d("BOOKTAB", "SvgDrawableView per "+ mPageId + " è nullo!!!");
        }
    }
    
    public void onDrawArrowDottedClicked(View v) {
        attachShapeListener(false);
        doActivateDrawableArea(Color.BLACK, 255);
        SvgDrawableView svgView = mSvg_view_double != null ? mSvg_view_double : (SvgDrawableView)findViewById(DRW_ID_PREFIX + mPageId);
        if (svgView != null) {
            svgView.setSize(6f);
            svgView.setType(4);
            svgView.setLineType(1);
        }
    }

    public void onDrawArrowDoubleDottedClicked(View v) {

        this.attachShapeListener(false);

        this.doActivateDrawableArea(Color.BLACK, 255);

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + DRW_ID_PREFIX);
        }

        if (svg_view != null) {
            svg_view.setSize(6);
            svg_view.setType(5);
            svg_view.setLineType(1);
        }
    }

    /**
     * Locks scrolling and enables drawing on the merged view for a two-page slide, or on the
     * page's own view. Full alpha gives size 3 pens; translucent highlighters get size 6.
     */
    private void doActivateDrawableArea(int color, int alpha) {
        this.changeStopScrollStatus(true);

        SvgDrawableView svg_view = null;

        int sidePage = mPageUtil.getVirtualSidePage(mPageId);

        Log.d("BOOKTAB", "mPageId " + mPageId + " sidepage: " + sidePage);

        if (sidePage >= 0 && mSideBySide) {
            this.doActivateDoubleSvg();
            svg_view = mSvg_view_double;
        } else {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + DRW_ID_PREFIX);
        }

        if (svg_view != null) {
            svg_view.setPenColorAlpha(color, alpha);
            svg_view.setTouchActive(true);
            svg_view.setType(0);

            if (alpha < 255) {
                svg_view.setSize(6);
            } else {
                svg_view.setSize(3);
            }
        }
    }

    /**
     * Highlighter sizes: small is 6, large is 12.
     */
    public void onChangeHighlightSizeClicked(View view) {

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + DRW_ID_PREFIX);
        }

        if (svg_view == null) {
            return; // drawable view not found
        }

        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.radioSmall:
                if (checked) {
                    svg_view.setSize(6);
                }
                break;
            case R.id.radioLarge:
                if (checked) {
                    svg_view.setSize(12);
                }
                break;
        }
    }

    /**
     * Closes move mode through onManinaClicked and shows the tools bar.
     */
    public void onManinaDoneClicked(View view) {
        View maninabar = this.findViewById(R.id.maninabar);
        this.findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);

        maninabar.setVisibility(View.GONE);

        View maninaButton = this.findViewById(R.id.manina);

        if (maninaButton != null) {
            this.onManinaClicked(maninaButton);
        }
    }

    /**
     * Toggles move mode. Turning it on swaps the bars and merges two-page layers, and the state is
     * stored in the button tag so untoggleBrothers can switch it off. Turning it off deactivates
     * the active view, saves strokes and shapes and splits merged layers. Shape views gain or lose
     * ShapeMoverTouchListener, and scrolling is locked while move mode is on.
     */
    public void onManinaClicked(View view) {

        this.untoggleBrothers(view);

        this.mMovingObject = !this.mMovingObject;

        if (mMovingObject) {
            // Inverti bar tools
            View maninabar = this.findViewById(R.id.maninabar);
            this.findViewById(R.id.toolsbar).setVisibility(View.GONE);
            maninabar.setVisibility(View.VISIBLE);

            if (this.mPageUtil.getVirtualSidePage(mPageId) >= 0 && mSideBySide) {
                this.doActivateDoubleSvg();
                this.doActivateDoubleShape();
            }
        }

        view.setTag(R.id.imagebutton_toggled, mMovingObject);

        ImageButton b = (ImageButton) view;

        b.setImageResource(R.drawable.qz2_move);

        this.changeStopScrollStatus(mMovingObject);

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + DRW_ID_PREFIX);
        }

        // Strokes and shapes are saved before the merged layers are split, so no move is lost.
        if (!mMovingObject) {
            // Disattivati i post-it attivi
            if (mTouchedView != null) {
                if (mTouchedView instanceof Resizable) {
                    ((Resizable) mTouchedView).setActive(false);
                }
                mTouchedView.invalidate();
                mTouchedView = null;
            }
            this.doDeactivateDrawableArea();
            this.saveShapes();
        }

        if (svg_view != null) {
            svg_view.setTouchMoving(mMovingObject);
        }

        if (mShapeMoverTouchListener == null) {
            mShapeMoverTouchListener = new ShapeMoverTouchListener();
        }

        RelativeLayout shapesLayer = mShape_view_double;

        if (shapesLayer == null) {
            shapesLayer = rl_container.findViewById(mPageId + SHAPE_ID_PREFIX);
        }

        if (shapesLayer != null) {
            for (int i = 0; i < shapesLayer.getChildCount(); i++) {
                View child = shapesLayer.getChildAt(i);
                if (child instanceof ShapeView) {
                    if (mMovingObject) {
                        child.setOnTouchListener(mShapeMoverTouchListener);
                    } else {
                        child.setOnTouchListener(null);
                    }
                }
            }
        }

        if (!mMovingObject) {
            this.doDeactivateDoubleShape();
        }

        m_reader.setScrollLocked(this.mMovingObject);
    }

    /**
     * Saves the touched shapes of the merged layer or current container. Positions are converted
     * back to page units, so a left margin of 300 at scale 1.5 gives 200; z is the child order and
     * rotation comes from the view. An update is queued when syncing, and only then is the touched
     * flag cleared.
     */
    private void saveShapes()
    {
        RelativeLayout shapesLayer = mShape_view_double;

        if (shapesLayer == null) {
            shapesLayer = rl_container.findViewById(mPageId + SHAPE_ID_PREFIX);
        }

        if(shapesLayer != null)
        {
            for (int i = 0; i < shapesLayer.getChildCount(); i++) {
                View child = shapesLayer.getChildAt(i);

                if(child instanceof ShapeView)
                {
                    ShapeView shape = (ShapeView) child;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();

                    Shape shape_model = (Shape) child.getTag();

                    if(shape_model == null) {
                        Log.d("BOOKTAB", "Trovato figlio di tipo " + child.getClass().getCanonicalName() + " ma senza UUID");
                        continue;
                    }

                    if (!shape.isTouched()) {
                        Log.d("BOOKTAB", "ShapeView non toccata");
                        continue;
                    }

                    shape_model.setX(this.getNotScaledLength(lp.leftMargin));
                    shape_model.setBTBID(getBtbid(mPageId));
                    shape_model.setY(this.getNotScaledLength(lp.topMargin));
                    shape_model.setW(this.getNotScaledLength(lp.width));
                    shape_model.setH(this.getNotScaledLength(lp.height));
                    shape_model.setZ(i);
                    shape_model.setRotation(child.getRotation());

                    mShapeManager.save(shape_model);

                    if (mBtbidEnable) {
                        if (mCurrentState != null && mStateQueueManager != null) {
                            Log.d("BOOKTAB", "SYNC shape " + shape_model.getUUID() + " modificato");
                            if (!mReadOnly) {
                                mStateQueueManager.queue(mCurrentState, shape_model.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "shape");
                            }

                            shape.setTouched(false);
                        }
                    }
                }
            }
        }
        else
        {
            Log.e("BOOKTAB", "shapesLayer di pag " + mPageId + " nulla");
        }
    }

    /**
     * Truncates to whole page units.
     */
    private int getNotScaledLength(float length) {
        return (int) (length / mCurrentScale);
    }

    /**
     * Clicks every sibling image button whose toggled tag is true, so its own handler switches it
     * off before another tool starts.
     */
    private void untoggleBrothers(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            if (!child.equals(view)) {
                if (child instanceof ImageButton) {
                    ImageButton ib = (ImageButton) child;

                    Object objPressed = ib.getTag(R.id.imagebutton_toggled);
                    boolean pressed = false;

                    if (objPressed != null) {
                        if (objPressed instanceof Boolean) {
                            pressed = ((boolean) objPressed);

                            if (pressed) {
                                ib.performClick();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * KitabooVolume books need the local web server, started with the book folder, the original
     * isbn and the version as a float, which is 0 if it cannot be parsed. startRender then
     * renders, or moves the reader.
     */
    protected void onResume() {
        super.onResume();

        if (mVolumeBase instanceof KitabooVolume) {

            float version = 0;

            try {
                version = Float.parseFloat(mVolumeBase.getVersion());
            } catch (NumberFormatException ne) {
                Log.e("Could not convert volume version from string to float. Error message: " + ne.getMessage());
            }

            mServer = SimpleWebServer.getInstance(PORT, new File(mBookManager.getBookPath(mVolumeId)), mOriginalIsbn, version, this.mContext);
            mServer.start();
        }

        this.startRender();
    }

    @Override
    public void setChangedActiveView(View changedView) {
        this.onResetTouchedView();
    }

    /**
     * Deactivates the current resizable view, if there is one, and forgets it.
     */
    private void onResetTouchedView()
    {
        if (mTouchedView != null) {
            if (mTouchedView instanceof Resizable) {
                ((Resizable) mTouchedView).setActive(false);
                mTouchedView.invalidate();
            }
        }

        mTouchedView = null;
    }

    /**
     * Merges two drawing views. A new view spans both page layers, for example 600 plus 600 gives
     * 1200 wide at the left layer's position. It holds the left strokes and the right strokes
     * shifted by the page width, while the two page views are hidden.
     */
    private void doActivateDoubleSvg() {
        Log.d("BOOKTAB", "mPageId: " + mPageId);
        RelativeLayout rlv = (RelativeLayout) rl_container.findViewById(mPageId + REL_LINKS_LAYER);
        if (rlv == null) return;

        RelativeLayout rlv_side = (RelativeLayout) rl_container.findViewById(mPageId + REL_LINKS_LAYER + 1);

        int width = 0, height = 0, top = 0, left = 0;

        if (rlv_side != null) {

            RelativeLayout.LayoutParams rlv_main_lp = (RelativeLayout.LayoutParams) rlv.getLayoutParams();

            RelativeLayout.LayoutParams rlv_side_lp = (RelativeLayout.LayoutParams) rlv_side.getLayoutParams();

            width = rlv_main_lp.width + rlv_side_lp.width;
            height = rlv_main_lp.height;
            top = rlv_main_lp.topMargin;
            left = rlv_main_lp.leftMargin;

            Log.d("BOOKTAB", "current left: " + rlv_main_lp.leftMargin + "\tcurrent width: " + rlv_main_lp.width + "\tpos: " + (rlv_main_lp.leftMargin + rlv_main_lp.width) + "\tside left: " + rlv_side_lp.leftMargin + " ");
        }

        SvgDrawableView svg_view_l = (SvgDrawableView) rl_container.findViewById(mPageId + DRW_ID_PREFIX);
        SvgDrawableView svg_view_r = (SvgDrawableView) rl_container.findViewById(mPageId + DRW_ID_PREFIX + 1);

        Log.d("BOOKTAB", "svg.getScale() " + svg_view_l.getScale() + " mCurrentScale: " + mCurrentScale);

        mSvg_view_double = new SvgDrawableView(this, svg_view_l.getScale());

        mSvg_view_double.setTratti(svg_view_l.getTratti());
        mSvg_view_double.setTrattiSecondPage(mPagesSizes[0][0], svg_view_r.getTratti());

        svg_view_l.setVisibility(View.GONE);
        svg_view_r.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

        lp.leftMargin = left;
        lp.topMargin = top;

        rl_container.addView(mSvg_view_double, lp);
    }

    /**
     * Merges the two shape containers into one layer spanning both pages. loadShapes fills it with
     * both pages' shapes, the second page's shapes offset by the page width.
     */
    private void doActivateDoubleShape() {
        RelativeLayout rlv = (RelativeLayout) rl_container.findViewById(mPageId + REL_LINKS_LAYER);
        if (rlv == null) return;

        RelativeLayout rlv_side = (RelativeLayout) rl_container.findViewById(mPageId + REL_LINKS_LAYER + 1);

        int width = 0, height = 0, top = 0, left = 0;

        if (rlv_side != null) {

            RelativeLayout.LayoutParams rlv_main_lp = (RelativeLayout.LayoutParams) rlv.getLayoutParams();

            RelativeLayout.LayoutParams rlv_side_lp = (RelativeLayout.LayoutParams) rlv_side.getLayoutParams();

            width = rlv_main_lp.width + rlv_side_lp.width;
            height = rlv_main_lp.height;
            top = rlv_main_lp.topMargin;
            left = rlv_main_lp.leftMargin;

            Log.d("BOOKTAB", "current left: " + rlv_main_lp.leftMargin + "\tcurrent width: " + rlv_main_lp.width + "\tpos: " + (rlv_main_lp.leftMargin + rlv_main_lp.width) + "\tside left: " + rlv_side_lp.leftMargin + " ");
        }

        RelativeLayout shapesLayerL = rl_container.findViewById(mPageId + SHAPE_ID_PREFIX);
        RelativeLayout shapesLayerR = rl_container.findViewById(mPageId + SHAPE_ID_PREFIX + 1);

        mShape_view_double = new RelativeLayout(this);

        shapesLayerL.setVisibility(View.GONE);
        shapesLayerR.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

        lp.leftMargin = left;
        lp.topMargin = top;

        this.loadShapes(mShape_view_double, mPageId);

        rl_container.addView(mShape_view_double, lp);
    }

    /**
     * Saves strokes first, then unlocks scrolling. With a merged view, both page views get its
     * strokes back, each with the other page mirrored by the page width, and the merged view is
     * removed.
     */
    private void doDeactivateDrawableArea() {

        saveDrawableArea();

        this.changeStopScrollStatus(false);

        if (mSvg_view_double == null) {
            SvgDrawableView svg_view = (SvgDrawableView) this.findViewById(mPageId + DRW_ID_PREFIX);

            if (svg_view == null) {
                return; // disattivare cosa??
            }
            svg_view.setTouchActive(false);
        } else {
            SvgDrawableView svg_view_l = (SvgDrawableView) rl_container.findViewById(mPageId + DRW_ID_PREFIX);
            SvgDrawableView svg_view_r = (SvgDrawableView) rl_container.findViewById(mPageId + DRW_ID_PREFIX + 1);

            ArrayList<Tratto> tratti_L = mSvg_view_double.getTratti();
            ArrayList<Tratto> tratti_R = mSvg_view_double.getTrattiSecondPage();

            svg_view_l.setTratti(tratti_L);
            svg_view_l.setTrattiSecondPage(mPagesSizes[0][0], tratti_R);
            svg_view_r.setTratti(tratti_R);
            svg_view_r.setTrattiSecondPage(mPagesSizes[0][0] * -1, tratti_L);

            rl_container.removeView(mSvg_view_double);

            mSvg_view_double = null;

            svg_view_l.setVisibility(View.VISIBLE);
            svg_view_r.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locks or unlocks reader scrolling while tools use the touches.
     */
    public void changeStopScrollStatus(boolean status) {
        m_reader.setScrollLocked(status);
    }

    /**
     * Saves the strokes of the merged or current view with the current page btbid and the unit
     * btbid, or the unit id when the unit has none. Each created or touched stroke queues a create
     * or update under the virtual class or current state. Erased strokes are deleted and queued,
     * and an eraser event counts them.
     */
    private void saveDrawableArea() {

        SvgDrawableView svg_view = mSvg_view_double;

        if (svg_view == null) {
            svg_view = (SvgDrawableView) this.findViewById(mPageId + DRW_ID_PREFIX);
        }

        if (svg_view != null) {
            String pageBTBID = mUnitBase.getBtbid();

            if (pageBTBID == null) {
                pageBTBID = mUnitId;
            }

            String bookId = getBtbid(mPageId);

            ArrayList<Tratto> trattiLeft = svg_view.getTratti();

            for (Tratto tratto : trattiLeft) {
                mInkManager.save(this.mVirtualClassId, bookId, mVolumeId, pageBTBID, tratto);

                if (mBtbidEnable) {
                    if (!this.mVirtualClassId.equals("")) {
                        // Classe virtuale
                        if (this.mStateQueueManager != null) {
                            if (tratto.isCreated()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            } else if (tratto.isTouched()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            }
                        }
                    } else {
                        // Bookinfo
                        if (mCurrentState != null && this.mStateQueueManager != null) {
                            if (tratto.isCreated()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            } else if (tratto.isTouched()) {
                                Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                if (!mReadOnly) {
                                    this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                }
                            }
                        }
                    }
                }
            }

            // Right-hand strokes exist only in two-page layout with a second page shown; they are
            // retagged with the next page's btbid.
            if (isTwoPagesLayout() && isSecondPageShown()) {
                String pageBTBIDRight = this.getBtbid(mPageId + 1);

                ArrayList<Tratto> trattiRight = svg_view.getTrattiSecondPage();

                for (Tratto tratto : trattiRight) {
                    tratto.setBTBID(pageBTBIDRight);
                    mInkManager.save(this.mVirtualClassId, pageBTBIDRight, mVolumeId, pageBTBID, tratto);

                    if (mBtbidEnable) {
                        if (!this.mVirtualClassId.equals("")) {
                            // Classe virtuale
                            if (this.mStateQueueManager != null) {
                                if (tratto.isCreated()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                } else if (tratto.isTouched()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mVirtualClassId, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                }
                            }
                        } else {
                            // Bookinfo
                            if (mCurrentState != null && this.mStateQueueManager != null) {
                                if (tratto.isCreated()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                } else if (tratto.isTouched()) {
                                    Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
                                    if (!mReadOnly) {
                                        this.mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Ora eliminiamo i tratti (se ce ne sono da eliminare)
            int deletedTrattiNumber = 0;

            ArrayList<String> deletedTratti = svg_view.getDeletedTratti();

            for (String deletedTratto : deletedTratti) {
                boolean deleted = mInkManager.delete(deletedTratto);

                if (deleted) {
                    deletedTrattiNumber++;
                }

                if (mBtbidEnable) {
                    if (!this.mVirtualClassId.equals("")) {
                        // Classe virtuale
                        if (this.mStateQueueManager != null) {
                            if (!mReadOnly) {
                                this.mStateQueueManager.queue(mVirtualClassId, deletedTratto, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                            }
                        }
                    } else {
                        // Bookinfo
                        if (mCurrentState != null && this.mStateQueueManager != null) {
                            Log.d("BOOKTAB", "SYNC Tratto " + deletedTratto + " cancellato");
                            if (!mReadOnly) {
                                this.mStateQueueManager.queue(mCurrentState, deletedTratto, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
                            }
                        }
                    }
                }
            }

            // solo se ne ho cancellato almeno uno:
            if (deletedTrattiNumber > 0) {
                // The eraser event is queued only when at least one stroke row was actually
                // deleted.
                EraserEvent ev = new EraserEvent(
                        mApplication.getSessionId(),
                        mApplication.getInternetHelper().checkConnectivity(),
                        mVolumeId,
                        this.mUnitBtbid,
                        this.getBtbid(mPageId),
                        deletedTrattiNumber
                );
                EventListener.getInstance(this).queue(ev);
            }
        }
    }

    /**
     * Returns the page's btbid, or builds urn:volume:unit:page when it has none, for example
     * urn:V:U:3; the migration methods split exactly this form. A negative position throws.
     */
    private String getBtbid(int pagePosition) {
        if (pagePosition < 0) throw new RuntimeException("WTF? " + pagePosition);
        String btbid;

        Page page = mUnitBase.getPages().get(pagePosition);
        if (page == null || page.getBtbid() == null) {
            btbid = "urn:" + mVolumeId + ":" + mUnitId + ":" + pagePosition;
        } else {
            btbid = page.getBtbid();
        }
        Log.d("BOOKTAB", "Page " + pagePosition + " => " + btbid);
        return btbid;
    }

    /**
     * Toggles the bookmark of mPageId and updates the icon. With btbids enabled, it queues an
     * analytics event and, for Volume books, a bookmark create or delete keyed by the page btbid.
     */
    private void onBookmarkClick() {
        boolean added = false;
        boolean exists = mBookmarks.contains(mPageId);
        Log.d("BOOKTAB", "Pagina " + mPageId + " " + exists);
        if (exists) {
            delBookmark(mPageId);
        } else {
            addBookmark(mPageId);
            added = true;
        }

        MenuItem bookmarkItem = mMenu.findItem(R.id.mn_bookmark);
        if (added) {
            bookmarkItem.setIcon(R.drawable.bookmark_added_white);
        } else {
            bookmarkItem.setIcon(R.drawable.bookmark_white);
        }

        if (mBtbidEnable) {
            BookmarkEvent event = new BookmarkEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, getBtbid(mPageId), added);
            EventListener.getInstance(this).queue(event);

            if (mCurrentState != null) {
                if (mVolumeBase instanceof Volume) {
                    Page page = mUnit.getPages().get(mPageId);
                    if (!mReadOnly) {
                        mStateQueueManager.queue(mCurrentState, page.getBtbid(), added ? "create" : "delete", "bookmark", mVolumeId, mUnitBtbid, page.getBtbid());
                    }
                } else if (mVolumeBase instanceof KitabooVolume) {
                    // no state is queued for Kitaboo volumes
                }
            }
        }

    }

    /**
     * Thumbnails return a page through request code 3. The annotated flag needs both an annotated
     * unit and the preference to be on.
     */
    private void showThumbs() {
        startActivityForResult(MiniatureActivity.getActionHandler(this, mVolumeId, mUnitId, mPageId, mUnitBase.isPdfAnnotated() && getSharedPrefsIsAnnotated()), 3);
    }

    /**
     * indexOf gives the position and remove(int) removes by it, so the page number is never taken
     * as an index. The page must be bookmarked, which onBookmarkClick checks before calling.
     */
    private void delBookmark(int pageId) {
        int index = mBookmarks.indexOf(pageId);
        mBookmarks.remove(index);
        mBookMarksManager.delete(mVirtualClassId, mVolumeId, mUnitId, pageId);
    }

    /**
     * Adds the bookmark in memory and in storage, with an empty label.
     */
    private void addBookmark(int pageId) {
        mBookmarks.add(pageId);
        mBookMarksManager.create(mVirtualClassId, mVolumeId, mUnitId, "", pageId);
    }

    private boolean isSecondPageShown() {
        return isSecondPageShown(mPageId);
    }

    /**
     * True only in side-by-side layout when the page has a side page.
     */
    private boolean isSecondPageShown(int pageId) {
        int pagesToShow = mSideBySide ? 2 : 1;
        if (mPageUtil.getVirtualSidePage(pageId) < 0) pagesToShow = 1;
        return pagesToShow > 1;
    }

    /**
     * Post-it mode: touches on the current page layers, on both when two pages are shown, create
     * post-its.
     */
    public void onNoteClicked(View v) {
        untoggleBrothers(v);
        if (mNoteTouchListener == null) {
            mNoteTouchListener = new NoteTouchListener();
        }

        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        findViewById(R.id.notebar).setVisibility(View.VISIBLE);
        // page layouts have the id 34500 + page index
        RelativeLayout rlPage1 = (RelativeLayout) findViewById(REL_LINKS_LAYER + mPageId);
        if (rlPage1 != null) rlPage1.setOnTouchListener(mNoteTouchListener);
        if (isTwoPagesLayout() && isSecondPageShown()) {
            RelativeLayout rlPage2 = (RelativeLayout) findViewById(REL_LINKS_LAYER + mPageId + 1);
            if (rlPage2 != null) rlPage2.setOnTouchListener(mNoteTouchListener);
        }
    }

    /**
     * Creates a post-it at page coordinates. The page index is the layer id minus REL_LINKS_LAYER,
     * so 34503 gives 3. With a unit btbid the record uses it and page number -1; otherwise the
     * unit id and the index. After queuing, the button is added, post-it mode ends and the editor
     * opens.
     */
    private void addPostIt(RelativeLayout rl, int x, int y) {
        String pagar = "";
        int pagePosition = rl.getId() - REL_LINKS_LAYER;
        int pageNumber;
        String pagina = mUnitBase.getBtbid();
        if (pagina == null) {
            pagina = mUnitId;
            pageNumber = pagePosition;
        } else {
            pageNumber = -1;
        }
        String pages = getBtbid(pagePosition);
        String hash = mPostitManager.create(mVolumeId, pagina, pages, pageNumber, pagar, x, y, mVirtualClassId);

        if (!mVirtualClassId.equals("")) {
            if (!mReadOnly) {
                mStateQueueManager.queue(mVirtualClassId, hash, "create", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        } else if (mBtbidEnable) {
            if (mCurrentState != null && !mReadOnly) {
                mStateQueueManager.queue(mCurrentState, hash, "create", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        }

        addPostIt(hash, rl, x, y);
        onNoteDone(null);
        openPostIt(hash);
    }

    /**
     * Adds the text areas stored for this page btbid in this unit and virtual class.
     */
    private void addTextAreas(RelativeLayout rl, int pagePosition) {
        String pages = getBtbid(pagePosition);
        ArrayList<TextArea> textAreas = mTextAreaManager.getTextAreas(mVolumeId, mUnitBtbid, pages, mVirtualClassId);
        for (TextArea ta : textAreas) {
            addTextArea(rl, ta);
        }
    }

    private void addTextArea(RelativeLayout rl, final TextArea ta) {
        Log.d("BOOKTAB", "[TEXTAREA] aggiungo textarea: " + ta.getId());

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textArea = li.inflate(R.layout.text_area_inflating, null, false);

        // positions past the first page width are shifted back onto the page
        int x = ta.getX();
        int y = ta.getY();
        // For example, x 700 on a 600-wide page becomes 100.
        if (x > mPagesSizes[0][0]) {
            int diff = x - mPagesSizes[0][0];
            Log.w("BOOKTAB", "[TEXTAREA] ATTENZIONE: posizione textarea troppo a DX, ricalcolo: " + x + " >> " + diff);
            x = diff;
        }

        // The icon is 30 units square and the area uses its stored size, both scaled.
        float iconWidth = 30 * mCurrentScale;
        float iconHeight = 30 * mCurrentScale;
        float maxWidth = ta.getW() * mCurrentScale;
        float maxHeight = ta.getH() * mCurrentScale;

        RelativeLayout.LayoutParams mpta = new RelativeLayout.LayoutParams((int) maxWidth, (int) maxHeight);
        mpta.topMargin = (int) (y * mCurrentScale);
        mpta.leftMargin = (int) (x * mCurrentScale);

        RelativeLayout.LayoutParams mpicon = new RelativeLayout.LayoutParams((int) iconWidth, (int) iconHeight);
        mpicon.topMargin = (int) (y * mCurrentScale);
        mpicon.leftMargin = (int) (x * mCurrentScale);

        final ImageView icon = new ImageView(mContext);
        Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.qz2_on_textarea);
        Bitmap resized = ImageUtil.resizeBitmap(ibOrig, iconWidth, iconHeight);
        icon.setImageBitmap(resized);
        icon.setVisibility(View.GONE);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textArea.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
            }
        });

        textArea.findViewById(R.id.bt_minimize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textArea.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
            }
        });

        TextView txt = (TextView) textArea.findViewById(R.id.tv_textarea);
        String content = ta.getContent();
        // A head element after the first character is cut out before parsing as HTML; 7 is the
        // length of </head>.
        int head = content.indexOf("<head");
        if (head > 0) {
            int end_head = content.indexOf("</head>", head);
            content = content.substring(0, head) + content.substring(end_head + 7);
        }
        txt.setText(Html.fromHtml(content, null, null));

        ScrollView sv = (ScrollView) textArea.findViewById(R.id.sv_textarea);
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        rl.addView(textArea, mpta);
        rl.addView(icon, mpicon);

        Log.d("MINIMIZED: " + ta.isMinimized());
        // A minimized area starts as its icon; the icon and the minimize button swap the two
        // views.
        if (ta.isMinimized()) {
            textArea.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
        }
    }

    private void addLinkers(RelativeLayout rl, int pagePosition) {
        String pages = getBtbid(pagePosition);
        ArrayList<Linker> linkers = mLinkersManager.getLinkers(mVolumeId, mUnitBtbid, pages, mVirtualClassId);
        for (Linker l : linkers) {
            addLinker(rl, l);
        }
    }

    /**
     * Adds a linker icon. http links open the browser; others open the local resource file with an
     * app for its mime type, or start a download when online.
     */
    private void addLinker(RelativeLayout rl, final Linker linker) {
        Log.d("BOOKTAB", "[LINKER] aggiungo linker: " + linker.toString());

        ImageView icon = new ImageView(mContext);
        float iconWidth = 30 * mCurrentScale;
        float iconHeight = 30 * mCurrentScale;

        if (linker.getHref().startsWith("http")) {
            Log.d("BOOKTAB", "[LINKER] aggiungo linker di tipo URL.");
            Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.ic_linker_browser);
            Bitmap resized = ImageUtil.resizeBitmap(ibOrig, iconWidth, iconHeight);
            icon.setImageBitmap(resized);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uriUrl = Uri.parse(linker.getHref());
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                }
            });
        } else {
            Log.d("BOOKTAB", "[LINKER] aggiungo linker di tipo file.");
            Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.ic_linker_external);
            Bitmap resized = ImageUtil.resizeBitmap(ibOrig, iconWidth, iconHeight);
            icon.setImageBitmap(resized);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File dir = mApplication.getLocalResourceDataPath();
                    File file = new File(dir, linker.getResourceId());
                    if (file.exists()) {
                        IntentUtil.openExternalApp(mContext, file, MimeTypeMap.getSingleton().getExtensionFromMimeType(linker.getMimeType()));
                    } else {
                        if (mApplication.getInternetHelper().checkConnectivity()) {
                            Toast.makeText(mContext, "Risorsa attualmente non disponibile, scaricamento in corso", Toast.LENGTH_SHORT).show();
                            getResource(linker.getResourceId());
                        } else {
                            Toast.makeText(mContext, "Risorsa attualmente non disponibile. Riprovare quando c'\u00e8 connettivit\u00e0.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }


        // positions past the first page width are shifted back onto the page
        int x = linker.getX();
        int y = linker.getY();
        // Same right-edge shift as for text areas.
        if (x > mPagesSizes[0][0]) {
            int diff = x - mPagesSizes[0][0];
            Log.w("BOOKTAB", "[LINKER] ATTENZIONE: posizione linker troppo a DX, ricalcolo: " + x + " >> " + diff);
            x = diff;
        }


        RelativeLayout.LayoutParams mpicon = new RelativeLayout.LayoutParams((int) iconWidth, (int) iconHeight);
        mpicon.topMargin = (int) (y * mCurrentScale);
        mpicon.leftMargin = (int) (x * mCurrentScale);

        rl.addView(icon, mpicon);
    }

    /**
     * Logs in and fetches a linker resource into the local resource folder on a background thread,
     * then tells the main thread through PageHandler. HTTP errors are only printed.
     */
    private void getResource(String resId) {
        final String rid = resId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudProvider cp = new CloudProvider(mContext);
                CloudManager cm = new CloudManager(mApplication, cp);
                AccountManager am = new AccountManager(mContext);
                Account acct = am.getAccount();
                try {
                    cm.doLogin(acct);
                    File dir = mApplication.getLocalResourceDataPath();
                    File file = new File(dir, rid);
                    cm.putResource(rid, file);

                    mDelayedRenderer.sendResourceDownloaded();
                } catch (HttpUtilException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uses the same keys as addPostIt to load this page's post-its.
     */
    private void addPostIts(RelativeLayout rl, int pagePosition) {
        String pages = getBtbid(pagePosition);
        String pagar = "";
        int pageNumber = -1;
        String pagina = mUnitBase.getBtbid();
        if (pagina == null) {
            pagina = mUnitId;
            pageNumber = pagePosition;
        }
        ArrayList<Postit> postits = mPostitManager.getPostitListMod(mVolumeId, pagina, pages, pageNumber, pagar, mVirtualClassId);
        if (postits.size() > 0) {
            for (Postit pi : postits) {
                addPostIt(pi.hash, rl, pi.x, pi.y);
            }
        }
    }

    /**
     * Adds a post-it button tagged with its hash, 30 units square at page coordinates. The hash
     * tag is how deletePostits and onDialogPostDeleteClick find it later.
     */
    private void addPostIt(String hash, RelativeLayout rl, int x, int y) {
        ImageButton b = new ImageButton(this);
        b.setTag(hash);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String hash = (String) v.getTag();
                openPostIt(hash);
            }
        });

        float size = 30 * mCurrentScale;
        RelativeLayout.LayoutParams mpp = new RelativeLayout.LayoutParams((int) size, (int) size);
        mpp.topMargin = (int) (y * mCurrentScale);
        mpp.leftMargin = (int) (x * mCurrentScale);


        Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.notes_yellow);
        Bitmap resized = ImageUtil.resizeBitmap(ibOrig, size, size);
        b.setImageBitmap(resized);

        rl.addView(b, mpp);
    }

    /**
     * Opens the editor dialog, read-only when mReadOnly is set; an unknown hash does nothing.
     */
    private void openPostIt(String hash) {
        Postit postit = mPostitManager.getPostit(hash);
        if (postit == null) return;

        PostitDialog pd = PostitDialog.newInstance(this, postit, mReadOnly);
        pd.show(getFragmentManager(), "PostitDialog");
    }

    /**
     * Ends post-it mode by removing the touch listener from the page layers.
     */
    public void onNoteDone(View v) {
        findViewById(R.id.notebar).setVisibility(View.GONE);
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        RelativeLayout rlPage1 = (RelativeLayout) findViewById(REL_LINKS_LAYER + mPageId);
        if (rlPage1 != null) rlPage1.setOnTouchListener(null);
        if (isTwoPagesLayout() && isSecondPageShown()) {
            RelativeLayout rlPage2 = (RelativeLayout) findViewById(REL_LINKS_LAYER + mPageId + 1);
            if (rlPage2 != null) rlPage2.setOnTouchListener(null);
        }
    }

    /**
     * Captures the rl_ext_pdf view into screenshot.jpg at quality 95, replacing any earlier file,
     * and opens the screenshot screen with the page btbid.
     */
    public void onCropClicked(View v) {
        File imageFile;
        File imageDir = mApplication.getLocalDataPath();
        imageFile = new File(imageDir, "screenshot.jpg");
        if (imageFile.exists()) {
            imageFile.delete();
        }

        try {
            int pageIndex = mPageId;
            View contentView = findViewById(R.id.rl_ext_pdf);
            if (contentView != null) {
                contentView.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
                contentView.setDrawingCacheEnabled(false);
                OutputStream stream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                stream.close();
                bitmap.recycle();
                startActivity(ScreenshotActivity.getActionHandler(this, imageFile.getAbsolutePath(), mVolumeId, mUnitBtbid, getBtbid(mPageId)));
            } else {
                Toast.makeText(this, "ATTENZIONE: Non riesco a creare lo screenshot", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "ATTENZIONE: Non riesco a creare lo screenshot", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When isQuadernoPlus is true, opens the notes screen for the current page with its label and
     * btbid; otherwise opens NoteActivity for the volume.
     */
    private void doShowAppunti() {
        Intent intent = mVolumeBase.isQuadernoPlus()
                ? ZanichelliNoteActivity.getActionHandler(this, mVolumeId, mUnitBtbid, getPageId(mPageId), getBtbid(mPageId))
                : NoteActivity.getActionHandler(this, mVolumeId);
        startActivity(intent);
    }

    /**
     * Saves the text only when it changed, then queues an update under the virtual class or the
     * current state.
     */
    @Override
    public void onDialogPostSaveClick(String hash, String newPostText) {
        if (mReadOnly) return;

        String oldText = mPostitManager.getPostit(hash).text;
        if (!oldText.equals(newPostText)) {
            mPostitManager.save(hash, newPostText);

            if (!mVirtualClassId.equals("")) {
                if (!mReadOnly) {
                    mStateQueueManager.queue(mVirtualClassId, hash, "update", "annotation", mVolumeId, mUnitBtbid, "note");
                }
            } else if (mBtbidEnable) {
                if (mCurrentState != null && !mReadOnly) {
                    mStateQueueManager.queue(mCurrentState, hash, "update", "annotation", mVolumeId, mUnitBtbid, "note");
                }
            }
        }

    }

    /**
     * Deletes the record, removes the button from the first page layer or, side by side, from the
     * second, and queues a delete.
     */
    @Override
    public void onDialogPostDeleteClick(String hash) {
        if (mReadOnly) return;

        mPostitManager.delete(hash);
        RelativeLayout rlPage1 = (RelativeLayout) rl_container.findViewById(REL_LINKS_LAYER + mPageId);
        View ib = rlPage1.findViewWithTag(hash);
        if (ib != null) {
            rlPage1.removeView(ib);
        } else {
            if (mSideBySide) {
                RelativeLayout rlPage2 = (RelativeLayout) rl_container.findViewById(REL_LINKS_LAYER + mPageId + 1);
                ib = rlPage2.findViewWithTag(hash);
                if (ib != null) {
                    rlPage2.removeView(ib);
                } else {
                    Log.e("BOOKTAB", "Non trovo postit " + hash);
                }
            } else {
                Log.e("BOOKTAB", "Non trovo postit " + hash);
            }

        }

        if (!mVirtualClassId.equals("")) {
            if (!mReadOnly) {
                mStateQueueManager.queue(mVirtualClassId, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        } else if (mBtbidEnable) {
            if (mCurrentState != null && !mReadOnly) {
                mStateQueueManager.queue(mCurrentState, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        }
    }

    /**
     * Clicks the done button of each tool bar that is shown, so every tool ends through its own
     * done handler.
     */
    private void resetBarraStrumenti()
    {
        LinearLayout ll = (LinearLayout)findViewById(R.id.shapesbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.penbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.highlighterbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.eraserbar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.notebar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
        ll = (LinearLayout)findViewById(R.id.maninabar);
        if (ll != null && ll.isShown()) {
            ((Button)ll.findViewById(R.id.btn_done)).performClick();
        }
    }

    /**
     * Adds the cloud menu fragment, locked, if it is not already present.
     */
    @Override
    public boolean onOpenCloud() {
        Log.d("FLIPBAR", "onOpenCloud");
        if (mFragmentManager.findFragmentByTag("f_cloud") == null) {
            MenuCloudFragmentZ f = new MenuCloudFragmentZ();
            f.setLocked(true);
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.vgsubmenu, f, "f_cloud");
            ft.commit();
        }

        return true;
    }

    /**
     * Result 3 tells the caller that a logout happened.
     */
    @Override
    protected void doCompleteLogout() {
        setResult(3);
        finish();
    }

    @Override
    public void onOpenUnit(String volumeId, String unitId, int unitPageID) {

        if (volumeId.equals(mVolumeId) && unitId.equals(mUnitId)) {
            // Before the reader view exists, only mPageId is recorded, so the later page display
            // can pick it up. With the reader, the slide (mPageId and the page title) is set
            // first, as displayPage does, then the reader moves there.
            if(null != m_reader){
                m_reader.resetScaleScroll();
                setCurrentSlide(unitPageID);
                setCurrentPage(mPageId);
                handleSlideMenu();
            } else {
                mPageId = unitPageID;
            }
        }
        else
        {
            // Another unit or volume: result 4 with the volume, unit and page lets the caller open
            // it.
            Intent data = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("volumeId", volumeId);
            bundle.putString("extraOpenUnit", unitId);

            bundle.putString("unitId", unitId);

            bundle.putInt("pageId", unitPageID);
            data.putExtras(bundle);

            int resultCode = 4;

            this.setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Resolves a page btbid, or for KitabooVolume books a page source turned into a uuid, to its
     * key and opens that page; an unmatched id does nothing. For another unit, starts a new
     * activity with the value as the pageBtbid extra.
     */
    @Override
    public void onOpenUnit(String volumeId, String unitId, String unitPageId) {

        if (volumeId.equals(mVolumeId) && unitId.equals(mUnitId)) {
            SparseArray<Page> pages = mUnitBase.getPages();
            String pageBtbId = unitPageId;
            if (mVolumeBase instanceof KitabooVolume) {
                it.dordalix.booktab.element.kitaboo.Page page1 = mChapter.getPageBySrc(unitPageId);
                pageBtbId = page1.getUuid();
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page page = pages.get(key);
                    if (page.getBtbid().equals(pageBtbId)) {
                        onOpenUnit(volumeId, unitId, key);
                        return;
                    }
                }
            } else {
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page page = pages.get(key);
                    if (page.getBtbid().equals(pageBtbId)) {
                        onOpenUnit(volumeId, unitId, key);
                        return;
                    }
                }
            }
        } else {
            Intent i = new Intent(UnitNewActivity.this, UnitNewActivity.class);
            i.putExtra("volumeId", volumeId);
            i.putExtra("unitId", unitId);
            i.putExtra("pageBtbid", unitPageId);
            startActivity(i);
        }
    }

    /**
     * Picking a class only records it; annotations go back under the app's current state, as
     * mVirtualClassId is cleared.
     */
    @Override
    public void onChangeVirtualclass(String virtualclassVolumeId, String virtualclassId) {
        if (virtualclassVolumeId.equals(mVolumeId)) {
            mVirtualClassCurrentId = virtualclassId;
            mVirtualClassId = "";
            mCurrentState = mAppManager.getCurrentState();
            setVirtualClassMenuItem();
        }
    }

    /**
     * The class admin screen needs a connection, otherwise a warning is shown.
     */
    private void openAdminClasses() {
        if (!mApplication.getInternetHelper().checkConnectivity()) {
            showOfflineWarning();
        } else {
            startActivityForResult(VirtualClassAdminActivity.getActionHandler(mContext, mVolumeId), 1001);
        }
    }

    private void showOfflineWarning() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("ATTENZIONE")
                .setMessage(R.string.vcr_need_online)
                .setNegativeButton(R.string.ok, null)
                .create();
        alertDialog.show();
    }

    /**
     * When public, the class becomes the state id, and students go read-only with the tools
     * hidden. When not public, the app state returns and students get the tools back. The menu
     * item is updated and the container invalidated.
     */
    @Override
    public void onChangeVirtualclassPublicState(String virtualclassVolumeId, String virtualclassId, boolean isPublic) {
        if (virtualclassVolumeId.equals(mVolumeId)) {
            if (isPublic) {
                if(mCurrentAccount.getRole().equals("student")){
                    hideToolbar();
                    mReadOnly = true;
                }
                mVirtualClassId = virtualclassId;
                mCurrentState = mVirtualClassId;
            } else {
                mVirtualClassId = "";
                mCurrentState = mAppManager.getCurrentState();
                if(mCurrentAccount.getRole().equals("student")){
                    mReadOnly = false;
                    findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
                }
            }
            mVirtualClassCurrentId = virtualclassId;
            setVirtualClassMenuItem();
            reloadCurrentPage();
        }
    }

    /**
     * Closes the first tool bar found open, checking shapes, pen, highlighter, eraser, notes and
     * move in that order, then hides the tools bar.
     */
    private void hideToolbar(){
        View v = findViewById(R.id.shapesbar);
        if (v.isShown()) {
            onAddShapeDone(null);
        } else {
            v = findViewById(R.id.penbar);
            if (v.isShown()) {
                onDrawingPenDone(null);
            } else {
                v = findViewById(R.id.highlighterbar);
                if (v.isShown()) {
                    onDrawingHighlighterDone(null);
                } else {
                    v = findViewById(R.id.eraserbar);
                    if (v.isShown()) {
                        onDrawingEraserDone(null);
                    } else {
                        v = findViewById(R.id.notebar);
                        if (v.isShown()) {
                            onNoteDone(null);
                        } else {
                            v = findViewById(R.id.maninabar);
                            if (v.isShown()) {
                                onManinaDoneClicked(null);
                            }
                        }
                    }
                }
            }
        }
        findViewById(R.id.toolsbar).setVisibility(View.INVISIBLE);
    }

    private void statePushing() {
        Toast.makeText(mContext, "Sto pushando il tuo stato", Toast.LENGTH_SHORT).show();
    }

    /**
     * After push, share and pull, the action mode is started again so its menu reflects the new
     * state.
     */
    private void statePushed() {
        Toast.makeText(mContext, "Stato pushato sulla classe", Toast.LENGTH_SHORT).show();
        mActionMode = startActionMode(new ActionBarCallBack());
    }

    private void stateSharing() {
        Toast.makeText(mContext, "Sto condividendo lo stato con la classe", Toast.LENGTH_SHORT).show();
    }

    private void stateShared() {
        Toast.makeText(mContext, "Stato condiviso con la classe", Toast.LENGTH_SHORT).show();
        mActionMode = startActionMode(new ActionBarCallBack());
    }

    private void statePulling() {
        Toast.makeText(mContext, "Sto pullando lo stato della classe", Toast.LENGTH_SHORT).show();
    }

    private void statePulled() {
        Toast.makeText(mContext, "Stato pullato per la classe", Toast.LENGTH_SHORT).show();
        mActionMode = startActionMode(new ActionBarCallBack());
    }

    private void stateFailed() {
        Toast.makeText(mContext, "Fallito ripristino stato.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isMediaPlayerPlaying() {
        if(null != mMediaPlayer){
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void terminateMediaPlayer() {
        if(null != mMediaPlayer){
            closeMediaPlayer();
        }
    }

    /**
     * Binds through the application context; mDownloaderBound records the binding so unbinding
     * happens only once.
     */
    protected void doBindDownloaderService() {
        Log.tagFiltering("");
        getApplicationContext().bindService(new Intent(this, ResourceDownloaderService.class), mResourceDownloaderConnection, Context.BIND_AUTO_CREATE);
        mDownloaderBound = true;
    }

    protected void doUnbindDownloaderService() {
        Log.tagFiltering("");
        if (mDownloaderBound) {
            getApplicationContext().unbindService(mResourceDownloaderConnection);
            mDownloaderBound = false;
        }
    }

    /**
     * The path used depends on the volume type. A Volume sends MSG_START_DOWNLOAD to the
     * downloader service; any other type goes through the Kitaboo downloader.
     */
    public void startDownloadResource(Volume.UnitV unit, Resource res) {
        Log.tagFiltering("..............startDownloadResource..........UNITNEWACTIVITY.......");
        Log.tagFiltering("..............unit....... " + unit.getId() + " resource " + res.getLabel());
        if (mUnitResourceManager == null) {
            mUnitResourceManager = new UnitResourceManager(this);
        }

        Message msg = new Message();
        // For Volume books the request goes to the service. After sending, the caller is flagged
        // to reload and the resource state is set to 25; a RemoteException is only logged.
        if (mVolumeBase instanceof Volume) {
            msg.what = ResourceDownloaderService.MSG_START_DOWNLOAD;
            Bundle bundle = new Bundle();
            bundle.putString("volumeId", mVolumeId);
            bundle.putString("volumePlus", mPlusbookIsbn);
            bundle.putString("unitId", unit.getId());
            bundle.putString("unitBtbid", unit.getBtbid());
            bundle.putString("resourceType", res.getType());
            bundle.putString("resourceLabel", res.getLabel());
            msg.setData(bundle);

            Log.d("BOOKTAB", "unit.getId()" + unit.getId());

            try {
                mResourceService.send(msg);
                haveToReloadAdapter = true;
                mUnitResourceManager.updateResourceState(mVolumeId, unit.getId(), unit.getBtbid(), res.getType(), 25);
            } catch (RemoteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
        else {
            startDownloadKitabooResource(unit, res);
        }
    }

    /**
     * Downloads through UnitDownloader with an empty caption and the unit title; progress goes to
     * the downloading fragment.
     */
    public void startDownloadKitabooResource(Volume.UnitV unit, Resource res) {
        UnitDownloader downloader = UnitDownloader.getInstance(mContext, mApplication.getSessionId());
        downloader.downloadResource(
                mVolumeId,
                unit.getId(),
                unit.getBtbid(),
                "",
                unit.getTitle(),
                "kitaboo",
                res.getType(),
                getProgessListener(res));
    }

    /**
     * Chapter variant: passes the chapter caption and title, so the unit must be a Chapter.
     */
    public void startDownloadKitabooResource(UnitBase unit, Resource res) {
        UnitDownloader downloader = UnitDownloader.getInstance(mContext, mApplication.getSessionId());
        Chapter chapter = (Chapter) unit;
        downloader.downloadResource(
                mVolumeId,
                unit.getUnitId(),
                unit.getBtbid(),
                chapter.getChapterCaption(),
                chapter.getTitle(),
                "kitaboo",
                res.getType(),
                getProgessListener(res));
    }

    /**
     * Uses the given fragment or looks it up; with no fragment, the progress value is dropped.
     */
    private void onResourceProgressDownload(ResourceDownloadingFragment frg, int num) {
        if(frg == null)
            frg = getResourceDownloadingFragment();

        if(frg != null)
            frg.setProgressBarValue("", num);
    }

    private ResourceDownloadingFragment getResourceDownloadingFragment() {
        ResourceDownloadingFragment frg =
                (ResourceDownloadingFragment)mFragmentManager.findFragmentByTag("f_resource_downloading");

        return frg;
    }

    /**
     * Listener that reports to the downloading fragment, looked up once and then cached. End and
     * error run on the main looper; a not-enough-space error shows a dialog, any other error a
     * toast.
     */
    public ProgressListener getProgessListener(final Resource res) {
        ProgressListener ret = new ProgressListener() {

            private ResourceDownloadingFragment frg;

            @Override
            public void onStart() {
                Log.d("MAZ PROGRESS start");
            }

            @Override
            public void onEnd() {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        onResourceDownloaded(res.getLabel());
                        if (frg == null) {
                            frg = (ResourceDownloadingFragment) mFragmentManager
                                    .findFragmentByTag("f_resource_downloading");
                        }
                        frg.onDownloadEnded(null);
                    }
                });
            }

            @Override
            public void onProgress(int num) {
                if (frg == null) {
                    frg = (ResourceDownloadingFragment) mFragmentManager
                            .findFragmentByTag("f_resource_downloading");
                }
                onResourceProgressDownload(frg, num);
            }

                @Override
                public void onError(final Exception e) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            if (frg == null) {
                                frg = (ResourceDownloadingFragment) mFragmentManager
                                        .findFragmentByTag("f_resource_downloading");
                            }
                            frg.onDownloadFailed();
                            if (e instanceof NotEnoughSpaceException) {
                                DialogUtil.dialogBuilder(mContext, "ATTENZIONE",
                                        e.getMessage(), new DialogUtil.dialogCallback() {
                                            @Override
                                            public void onNegativePressed() {
                                            }

                                            @Override
                                            public void onOkPressed() {
                                            }
                                        }, true, true);

                            } else {
                                onResourceDownloadFailed(e.getMessage());
                                Log.e("MAZ PROGRESS exception " + e.getMessage(),
                                        e);
                            }
                        }
                    });
                }
        };

        return ret;
    }

    /**
     * Variant taking a UnitBase. KitabooVolume books use UnitDownloader; others send
     * MSG_START_DOWNLOAD with the unit id and real btbid, which are empty when unit is null.
     */
    @Override
    public void startDownloadResource(UnitBase unit, Resource res) {
        Log.tagFiltering("..............startDownloadResource..........UNITNEWACTIVITY.......");

        String unitId = "";
        String unitBtbid = "";
        if (unit != null) {
            Log.tagFiltering(".......ho unitBase");
            unitId = unit.getUnitId();
            unitBtbid = unit.getBtbidReal();
        } else {
            Log.e("MANCANO PARAMETRI INFO UNITA CHAPTER O UNIT");
        }

        if (mUnitResourceManager == null) {
            mUnitResourceManager = new UnitResourceManager(this);
        }

        if(mVolumeBase instanceof KitabooVolume) {
            startDownloadKitabooResource(unit, res);
        }
        else {
            Message msg = new Message();
            msg.what = ResourceDownloaderService.MSG_START_DOWNLOAD;
            Bundle bundle = new Bundle();
            bundle.putString("volumeId", mVolumeId);
            bundle.putString("volumePlus", mPlusbookIsbn);
            bundle.putString("unitId", unitId);
            bundle.putString("unitBtbid", unitBtbid);
            bundle.putString("resourceType", res.getType());
            bundle.putString("resourceLabel", res.getLabel());
            msg.setData(bundle);

            Log.d("BOOKTAB", "unit.getUnitId()" + unitId);

            try {
                mResourceService.send(msg);
                haveToReloadAdapter = true;
                mUnitResourceManager.updateResourceState(mVolumeId, unitId, unitBtbid, res.getType(), 25);
            } catch (RemoteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
    }

    /**
     * Duration 0 is the short toast length.
     */
    @Override
    public void onResourceDownloaded(String resourceName) {
        Toast.makeText(UnitNewActivity.this, "Risorsa " + resourceName + " scaricata correttamente", 0).show();
    }

    @Override
    public void onResourceDownloadFailed(String resourceName) {
        Toast.makeText(UnitNewActivity.this, "Errore scaricamento risorsa: " + resourceName, 0).show();
    }

    @Override
    public Unit getUnit() {
        return mUnit;
    }

    /**
     * Adds the downloading fragment over the layout and, for Volume books, a thread that watches
     * the unit's resource state.
     */
    @Override
    public void showFragmentDownloading(String resourceType, View callBackView) {
        Log.d("MAZ showFragmentDownloading " + resourceType + " view null? " +
                (callBackView == null));
        ResourceDownloadingFragment frg = new ResourceDownloadingFragment();

        frg.setResourceType(resourceType);
        frg.setCallbackView(callBackView);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.layout_parent, frg, "f_resource_downloading")
                .show(frg).commit();
        if (mVolume instanceof Volume) {
            mDht = new DownloadingHandlerThread();
            mDht.downloadingThread(-1, resourceType, mVolumeId, mUnitBase.getUnitId(), mUnitBase.getBtbidReal(), mUnitResourceManager, frg, callBackView);
            mDht.setIsadded(true);
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public String getVolumeId() {
        return mVolumeId;
    }

    @Override
    public Volume getVolume() {
        return mVolume;
    }

    /**
     * Volume books count as btbid-enabled when their first unit has a non-empty btbid;
     * KitabooVolume books always do.
     */
    @Override
    public boolean isBtbidEnable() {
        if (mVolumeBase instanceof Volume) {
            Volume.UnitV unit = mVolume.getUnits().get(mVolume.getUnits().keyAt(0));
            if (unit != null)
                return (unit.getBtbid() == null || unit.getBtbid().equals("")) ? false : true;
        } else if (mVolumeBase instanceof KitabooVolume) {
            return true;
        }
        return false;
    }

    /**
     * Intent that opens a unit at a page; used here to restart after switching the annotated mode.
     */
    public static Intent getActionHandler(Context context, String volumeId, String unitId, int pageId) {
        Intent intent = new Intent(context, UnitNewActivity.class);
        intent.putExtra("volumeId", volumeId);
        intent.putExtra("unitId", unitId);
        intent.putExtra("pageId", pageId);
        return intent;
    }

    /**
     * Detail attached to parse error logs: isbn, plusbook and unit id.
     */
    private JSONObject getUnitDetail() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("isbn", mVolumeId).
                    put("plusbook", mPlusbookIsbn).
                    put("unit_id", mUnitId);
        } catch (JSONException e) {
        }
        return ret;
    }

    private void showInteractiveDialog(String category) {
        InteractiveDialog iDialog = InteractiveDialog.newInstance(this, category);
        iDialog.show(getFragmentManager(), "InteractiveDialogFragment");
    }

    /**
     * Clears the selection, re-enters selection mode and shows the toolbar again.
     */
    private void endSelectMode() {
        Log.d();
        m_reader.PDFClearSelect(); // Remove any existing selection
        m_reader.PDFSetSelect();
        mToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Drawer items open the left slide menu or the extra contents for the book type, and the
     * drawer closes after any item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.mn_mappe_ctx) {
            handleSlideMenuLeft(8);
        } else if (id == R.id.mn_toc_ctx) {
            handleSlideMenuLeft(12);
        } else if (id == R.id.mn_extracontents_ctx) {
            if(mVolumeBase instanceof KitabooVolume){
                onKitabooExtraContentsClick();
            }
            else{
                onAutomaticIndexesClick();
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows the maps fragment for the selected text: a new fragment on first use; otherwise the
     * existing one gets the nodes and reloads.
     */
    public boolean onOpenMapsDetailFragment(ArrayList<String> nodes) {

        Fragment f = mFragmentManager.findFragmentByTag("f_book_maps");
        if (f == null) {
            Log.d("FLIPBAR", "onOpenVolumeMaps MAPSFRAGMENT new");
            MapsBookFragment mapsFragment = new MapsBookFragment();
            //it sets the list of nodes to show in the mapFragment
            mapsFragment.setNodesFromTextSelection(nodes);
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.replace(R.id.vgsubmenu_left, mapsFragment, "f_book_maps");
            ft.commit();
        } else {
            Log.d("FLIPBAR", "onOpenMaps MAPSFRAGMENT existing");
            if(f instanceof MapsBookFragment){
                ((MapsBookFragment)f).setNodesFromTextSelection(nodes);
            }
            ((ReloadableFragment) f).reload();
        }

        return true;
    }

    @Override
    protected void openResource(unit portlet, resourceBase resource) {
        resource.openResource(mContext, mMenuFragmentInterface, mVolumeId, portlet.getId(), portlet.getBtbid(), findViewById(R.id.ll_toc_audio_player), getFragmentManager());
    }

    /**
     * Plays an audio from the resource panel. The same audio keeps playing, URLs are streamed and
     * local files must exist; the bar is then set up as for the page audio buttons.
     */
    @Override
    public void onPlayAudio(Audio audio) {
        if (mCurrentAudio != null && audio.getUri().equals(mCurrentAudio.getUri())) {
            // continue play audio
            return;
        }
        if (null != mMediaPlayer) {
            //mCurrentAudio contains the audio that is currently playing
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }


        String audioUri = audio.getUri();
        Uri uri = null;

        if (StringUtil.isURL(audioUri)){
            uri = Uri.parse(audioUri);
        } else {
            String localUri;
            localUri = getLinkPath(audio.getUri());
            File audioFile =
                    new File(localUri);
            if (!audioFile.exists()) {
                Log.d("BOOKTAB", "File audio: " + audioFile.getAbsolutePath());
                Toast.makeText(mContext, "File audio non trovato.", Toast.LENGTH_LONG).show();
                return;
            }
            uri = Uri.fromFile(audioFile);
        }

        View vBarPlayer = findViewById(R.id.bar_audioplayer);
        vBarPlayer.setVisibility(View.VISIBLE);
        Log.d("BOOKTAB", "Audio uri: " +  uri.toString());

        try {
            mMediaPlayer = MediaPlayer.create(mContext, uri);
        } catch (Exception e) {
            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            return;
        }

        if (null == mMediaPlayer) {
            Log.e("BOOKTAB", "Impossibile creare media player");
            return;
        }
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageButton btnPlay = (ImageButton) findViewById(R.id.ap_btn_play);
                btnPlay.setImageResource(R.drawable.ic_av_play);
            }
        });
        int totalTime = mMediaPlayer.getDuration();

        SeekBar playerSeekBar = (SeekBar) findViewById(R.id.ap_player_seek_bar);
        playerSeekBar.setMax(totalTime);
        playerSeekBar.setEnabled(true);
        playerSeekBar.setOnSeekBarChangeListener(seekBarListener);

        TextView curTime = (TextView) findViewById(R.id.ap_tv_current_time);
        curTime.setText(R.string.tv_zerozero);
        TextView tvTime = (TextView) findViewById(R.id.ap_tv_lenght);

        tvTime.setText(DateUtils.milliToTime(totalTime));
        mCurrentAudio = audio;
        onPlayPauseAudioPlayerBar(findViewById(R.id.ap_btn_play));
        new AudioPlayEvent(mApplication.getSessionId(), mApplication.getInternetHelper().checkConnectivity(), mVolumeId, audio.getBtbid());
    }

    /**
     * Maps a sequence number to its position in the current or named chapter's page list; returns
     * -1 when the book, chapter or page is unknown.
     */
    @Override
    public int getPageChapterIndexFromPageNumber(int pageNumber, String chapterId) {

        if (mVolumeBase==null || mChapter==null) return -1;

        it.dordalix.booktab.element.kitaboo.Page page = ((KitabooVolume)mVolumeBase).getPageBySequenceNumber(pageNumber, null);

        if (page==null) return -1;

        if (mChapter.getId().equals(chapterId)) {
            Log.d("Getting chapter index for page " + page.getFolioNumber() + " of " + mChapter.getTitle());
            return mChapter.getKitabooPages().indexOf(page);
        } else {
            Chapter chapter = ((KitabooVolume)mVolumeBase).getChapterById(chapterId);

            if (chapter==null) return -1;
            Log.d("Getting chapter index for page " + page.getFolioNumber() + " of " + chapter.getTitle());
            return chapter.getKitabooPages().indexOf(page);
        }
    }

    /**
     * Shows a page index, or the page whose btbid matches m_page_btbid, then moves the reader.
     */
    @Override
    public void displayPage(int pageNo) {
        m_goto_pageno = pageNo;
        SparseArray<Page> mPageList = null;
        if (null != mUnitBase) {
            mPageList = mUnitBase.getPages();
            if (mPageUtil == null) preparePageUtil(mPageList);
        }

        int size = mPageList.size();
        for (int i=0;i<size;i++) {
            int key = mPageList.keyAt(i);
            Page p = mPageList.get(key);
            if (p.getBtbid().equals(m_page_btbid)) {
                m_goto_pageno = key;
                m_page_btbid = null;
                break;
            }
        }
        if (m_goto_pageno >= 0) {
            setCurrentSlide(m_goto_pageno);
            m_goto_pageno = -1;
        }
        m_reader.gotoPDFPage(mPageId);
    }

    /**
     * Result 4 asks the caller to open another unit at the given page.
     */
    @Override
    public void openAnotherUnit(String unitId, int pageNumber) {

        Intent result = new Intent();
        result.putExtra("volumeId", mVolumeId);
        result.putExtra("unitId", unitId);
        result.putExtra("pageId", pageNumber);
        setResult(4, result);
        finish();
    }

    @Override
    public void onOpenURL(String url) {
        Log.d("BOOKTAB", "URL: " + url);
        startActivity(BrowserActivity.getActionHandler(mContext, url));
    }

    @Override
    public void onScormExerciseURL(String url, String material_id, String oer_rid, String version) {
        startActivity(ScormExerciseActivity.getActionHandler(mContext, url, material_id, oer_rid, version));
    }

    /**
     * When online, fetches a signed-in version of the URL and opens it, or opens the original URL
     * if the request fails; the waiting dialog is dismissed either way.
     */
    @Override
    public void onOpenAutologgingURL(String url) {
        if (mApplication.getInternetHelper().checkConnectivity()) {
            if (mFetchingLinkWaitingDialog == null) {
                mFetchingLinkWaitingDialog = new AlertDialog.Builder(mContext)
                        .setView(new ProgressBar(mContext))
                        .setCancelable(false)
                        .create();
                mFetchingLinkWaitingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            mFetchingLinkWaitingDialog.show();
            BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(mContext);
            provider.getAutologgingUrl(
                    url,
                    new JSONObjectResponse() {
                        @Override
                        public void done(JSONObject result) {
                            String url = "";

                            try {
                                // optString returns an empty string when the url key is missing.
                                url = result.optString("url");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (mFetchingLinkWaitingDialog != null) {
                                mFetchingLinkWaitingDialog.dismiss();
                            }

                            Intent browserIntent = BrowserActivity.getActionHandler(mContext, url);
                            startActivity(browserIntent);
                        }
                    },
                    new AAHC.ErrorListener() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("Error getting autologging URL. Opening original: " + url);

                            if (mFetchingLinkWaitingDialog != null) {
                                mFetchingLinkWaitingDialog.dismiss();
                            }

                            Intent browserIntent = BrowserActivity.getActionHandler(mContext, url);
                            startActivity(browserIntent);
                        }
                    }
            );
        } else {
            Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onOpenImage(String imageUrl) {
        Log.d("BOOKTAB", "IMAGE URI: " +  imageUrl);
        Intent browserIntent = ImageViewer.getActionHandler(mContext, imageUrl);
        startActivity(browserIntent);
    }

    @Override
    public void onPlayVideo(String title, String videoSource) {
        Intent videoPlayerIntent = VideoPlayerNewActivity.getActionHandler(mContext,mVolumeId, title, videoSource);
        startActivity(videoPlayerIntent);

    }

    @Override
    public File getTempDir() {
        return mTempDir;
    }

    @Override
    public void onOpenDocument(String url) {
        IntentUtil.openExternalApp(mContext, url);
    }


    @Override
    public void onOpenMap(String url, String title) {
        String btbid = getBtbid(mPageId);
        String pageId = getPageId(mPageId);

        Intent mapsIntent = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, mUnitId, btbid, pageId, title, url);
        startActivity(mapsIntent);
    }

    /**
     * The volume and unit default to the current ones.
     */
    @Override
    public void onOpenPdf(String volumeId, String unitId, String btbId, String pageNumber, String pathPDF) {
        Log.d("BOOKTAB", "onOpenPdf pathPDF: " + pathPDF);
        String volId = (null != volumeId) ? volumeId : mVolumeId;
        String uid = (null != unitId) ? unitId : mUnitId;
        Intent pdfIntent = PDFZoomViewActivity.getActivityHandler(mContext, volId, uid, btbId, pageNumber, pathPDF);
        mContext.startActivity(pdfIntent);
    }

    //Give download options for missing kitaboo resource
    @Override
    public void onDownloadMissingKitabooResource(final String aResourceType, String aResourceName, final View view, Chapter chapter) {
        Log.tagFiltering("");
        // Wraps the type and name in a Resource and hands it to the missing-resource handler
        // together with the chapter.
        Resource r=new Resource();
        r.setLabel(aResourceName);
        r.setType(aResourceType);
        setResourceMissingHandler();
        mResourceMissingHandler.onResourceMissing(r, false, null, chapter);
    }

    /**
     * Result 5 with the resource type and chapter index asks the caller to download all resources.
     */
    @Override
    public void jumpBackTodownloadAllResources(int aChapIndex, String aResource) {
        Log.d("JUMPING BACK WITH INTENT CHAPTERINDEX: "+aChapIndex);
        Log.d("resourceNeeded: " + aResource);

        Intent intent=new Intent();
        Bundle b=new Bundle();
        b.putString("resourceType", aResource);
        b.putInt("chapterIndex", aChapIndex);
        intent.putExtras(b);
        setResult(5, intent);
        finish();
    }

    /**
     * Created once; Volume books pass their unit entry, other books null.
     */
    private void setResourceMissingHandler() {
        if (mResourceMissingHandler == null) {
            if (mVolumeBase instanceof Volume) {
                mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, mVolume.getUnit(mUnitId), mUnitBase);
            } else {
                mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, null, mUnitBase);
            }
        }
    }

    /**
     * Payload describing the current page for feedback. A version that is not a number stops the
     * chain, leaving the returned object empty.
     */
    @Override
    protected JSONObject buildCurrentViewInfoForFeedback() {

        JSONObject obj = new JSONObject();
        JSONObject payload = new JSONObject();

        String chapterTitle = getCurrentChapterTitle();
        String viewMode = mSideBySide ? "double" : "single";
        // Zoom counts as active above the base scale.
        boolean isZoomActive = mCurrentScale > mMinScale;
        boolean isServerLocalActive = mServer != null && mServer.isRunning();

        try {
            payload
                    .put("book_isbn", mVolumeBase.getIsbn())
                    .put("book_title", mVolumeBase.getTitle())
                    .put("book_format", mVolumeBase.getFormat())
                    .put("book_version", Double.parseDouble(mVolumeBase.getVersion()))
                    .put("chapter_title", chapterTitle)
                    .put("page", mCurrentPageTitle)
                    .put("page_view_mode", viewMode)
                    .put("is_zoom_active", isZoomActive)
                    .put("currently_selected_tool", "")
                    .put("is_internal_server_active", isServerLocalActive);

            obj.put("name", "page_view")
                    .put("platform_specific_view_name", "UnitNewActivity")
                    .put("payload", payload);
        } catch (JSONException | NumberFormatException e) {
            Log.e("Could not generate \"current_view\" object (\"page_view\") for user feedback. Error message: " + e.getMessage());
        }

        return obj;
    }

    /**
     * Unit title or chapter title, trimmed; empty on error.
     */
    private String getCurrentChapterTitle() {
        String chapTitle = "";
        try {
            if (mVolumeBase instanceof Volume) {
                chapTitle = mVolume.getUnit(mUnitId).getTitle();
            } else if (mVolumeBase instanceof KitabooVolume &&  mChapter != null) {
                    chapTitle = mChapter.getTitle();
            }
        } catch (Exception e) {
            Log.e("Error while trying to et current chapter title. Error message: " + e.getMessage());
        }

       return chapTitle.trim();
    }

    // Replaces the default text selection menu with the kitaboo one
    @Override
    public void onActionModeStarted(ActionMode mode) {

        if (mVolumeBase instanceof KitabooVolume) {
            // The mode is kept so the copy and map actions can finish it after they run.
            mKitabooTextSelectionActionMode = mode;

            final Menu menu = mode.getMenu();
            menu.clear();

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.kitaboo_text_selection_menu, menu);

            MenuItem copyItem = menu.findItem(R.id.copy_selected_kitaboo_text);
            copyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    copySelectedKitabooText(item);
                    return false;
                }
            });

            MenuItem mapItem = menu.findItem(R.id.send_selected_kitaboo_text_to_map);
            mapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    sendSelectedKitabooTextToMap(item);
                    return false;
                }
            });
        }

        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mKitabooTextSelectionActionMode = null;
        super.onActionModeFinished(mode);
    }

    private void completeKitabooTextSelectionActionMode() {
        if (mKitabooTextSelectionActionMode != null) {
            mKitabooTextSelectionActionMode.finish();
        }
    }

    /**
     * Reads the selection from the web view asynchronously, ends selection mode and copies the
     * converted text.
     */
    public void copySelectedKitabooText(MenuItem item){
        if (m_reader instanceof UnitKitabooView) {
            ((UnitKitabooView) m_reader).getSelectedText(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    completeKitabooTextSelectionActionMode();
                    value = StringUtil.convertKitabooTextSelection(value);

                    // Gets a handle to the clipboard service.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // Set the clipboard's primary clip.
                        ClipData clip = ClipData.newPlainText("text", value);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mContext, "Testo copiato", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Ends selection mode and sends the converted text to the map or the interactive dialog.
     */
    public void sendSelectedKitabooTextToMap(MenuItem item){
        if (m_reader instanceof UnitKitabooView) {
            ((UnitKitabooView) m_reader).getSelectedText(new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    value = StringUtil.convertKitabooTextSelection(value);
                    completeKitabooTextSelectionActionMode();
                    openStandardOrInteractiveMapFragment(value);
                }
            });
        }
    }

    /**
     * With the besmode preference on, the text goes to the interactive dialog; otherwise the left
     * menu opens the maps fragment with it.
     */
    private void openStandardOrInteractiveMapFragment(String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean besMode = sp.getBoolean("besmode", false);

        if (besMode) {
            showInteractiveDialog(value);
        } else {
            ArrayList<String> txt = new ArrayList<String>();
            txt.add(value);
            handleSlideMenuLeft();
            onOpenMapsDetailFragment(txt);
        }
    }

    @Override
    public void OnSelecting() {}

    @Override
    public void launchLocalServer() {}

    @Override
    public void onDownloadMissingResource(String resourceType, String resourceName, View view, unit portlet) {}

    /**
     * Drags shapes in move mode using raw screen coordinates, so the deltas do not shift as the
     * view moves. A touch on the active resizable view goes to its gesture handler first; a touch
     * on another view deactivates the active one, and a view touched with none active becomes
     * active.
     */
    class ShapeMoverTouchListener implements View.OnTouchListener {
        private int _startX;
        private int _startY;

        private boolean mViewConsumer = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int act = event.getAction() & MotionEvent.ACTION_MASK;
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int deltaXLeft, deltaYLeft;

            // The bounds come from the parent layer's size.
            RelativeLayout pageLayout = (RelativeLayout) view.getParent();
            if (pageLayout == null) {
                Log.e("BOOKTAB", "Il parent della view toccata è nulla!?");
                return false;
            }
            int mScreenWidth = pageLayout.getWidth();
            int mScreenHeight = pageLayout.getHeight();
            switch (act) {
                case MotionEvent.ACTION_DOWN: {
                    mDoubleTouch = false;
                    // Touching another view deactivates the current one; touching the active one
                    // lets its gesture handler claim the gesture, for example for resizing.
                    if (mTouchedView != null) {
                        if (mTouchedView != view) //button pressed but nothing to do with the current view
                        {
                            if (mTouchedView instanceof Resizable) {
                                Resizable rt = (Resizable) mTouchedView;
                                rt.setActive(false);
                                mTouchedView.invalidate();

                            }
                            mTouchedView = null;

                        } else {
                            _startX = x;
                            _startY = y;
                            if (view instanceof Resizable) {
                                Resizable rt = (Resizable) view;
                                mViewConsumer = rt.gestureHandler(event);
                                if (mViewConsumer) {
                                    return true;
                                }

                            }
                        }
                    }
                    // The touched view becomes active and is brought to the front, and the page's
                    // drawing view is told which view is now active.
                    if (mTouchedView == null) {
                        if (view instanceof Resizable) {
                            mTouchedView = view;
                            view.bringToFront();
                            Resizable rt = (Resizable) view;
                            rt.setActive(true);
                            _startX = x;
                            _startY = y;
                            // the page's SVG drawing view has id page id + 55400
                            SvgDrawableView svgView = findViewById(mPageId + DRW_ID_PREFIX);
                            if (svgView != null)
                                svgView.setChangedActiveView(view);
                        }
                    }

                }
                break;
                case MotionEvent.ACTION_UP: {
                    mViewConsumer = false;
                }
                break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mDoubleTouch = true;
                }
                break;
                case MotionEvent.ACTION_POINTER_UP:
                    mViewConsumer = false;
                    break;
                case MotionEvent.ACTION_MOVE:   //enable drags
                {
                    // Single-finger move: a claimed gesture stays with the view; otherwise the
                    // shape is marked touched for saveShapes and dragged.
                    if (mDoubleTouch == false)
                    {
                        if (mViewConsumer == true && view instanceof Resizable) {
                            Resizable rt = (Resizable) view;
                            return rt.gestureHandler(event);
                        } else {
                            if (view instanceof ShapeView) {
                                ShapeView st = (ShapeView) view;
                                st.setTouched(true);
                            }
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            int newX = layoutParams.leftMargin;
                            int newY = layoutParams.topMargin;
                            // The delta is start minus current, so a drag from raw x 500 to 520
                            // gives -20 and moves a left margin of 100 to 120.
                            deltaXLeft = (_startX - x);
                            deltaYLeft = (_startY - y);

                            newX = newX - deltaXLeft;
                            // Each axis moves only while the view stays inside the layer. The
                            // start point advances only on accepted moves, so a blocked drag
                            // resumes from where it stopped.
                            if ((sideLeftPage >= 0 || (newX >= 0))
                                    && (sideRightPage >= 0 || (newX + view.getWidth()) <= mScreenWidth)) {
                                layoutParams.leftMargin = newX;
                                _startX = x;
                            }
                            newY = newY - deltaYLeft;
                            if ((newY >= 0) && (newY + view.getHeight()) <= mScreenHeight) {
                                layoutParams.topMargin = newY;
                                _startY = y;
                            }
                            view.setLayoutParams(layoutParams);
                        }
                    }


                }
                break;
            }
            view.invalidate();
            return true;
        }
    }

    /**
     * Runs virtual-class cloud callbacks and the post-decipher render on the main thread. Save,
     * restore, login, fetch and progress messages are accepted and ignored; push, share, pull and
     * failure messages show toasts.
     */
    static class CloudVirtualClassesHandler extends Handler implements VirtualClassCloudInterface {

        private static final int MSG_SHOW_STATES = 0;
        private static final int MSG_ERROR_LOGIN = 1;
        private static final int MSG_STATE_SAVED = 2;
        private static final int MSG_CHANGE_PROGRESSBAR_SHOW = 3;
        private static final int MSG_CHANGE_PROGRESSBAR_HIDE = 4;
        private static final int MSG_STATE_DELETED = 5;
        private static final int MSG_STATE_RESTORED = 6;
        private static final int MSG_STATE_RESTORE_FAILED = 7;
        private static final int MSG_LOGGED_IN = 8;
        private static final int MSG_STATE_SAVE_FAILED = 9;
        private static final int MSG_STATE_RESTORE_STARTED = 10;
        private static final int MSG_STATE_SAVE_STARTED = 11;
        private static final int MSG_FETCHING_STATES = 12;
        private static final int MSG_STATE_DELETE_STARTED = 13;
        private static final int MSG_FETCH_STATE_ERROR = 14;
        private static final int MSG_NOT_ENOUGH_SPACE = 15;

        private static final int MSG_STATE_PUSHED = 17;
        private static final int MSG_STATE_PUSHING = 16;
        private static final int MSG_STATE_SHARED = 18;
        private static final int MSG_STATE_SHARING = 19;
        private static final int MSG_STATE_PULLED = 20;
        private static final int MSG_STATE_PULLING = 21;
        private static final int MSG_STATE_FAILED = 22;

        private static final int MSG_DO_RENDER = 100;

        private final WeakReference<UnitNewActivity> mTarget;

        CloudVirtualClassesHandler(UnitNewActivity target) {
            mTarget = new WeakReference<UnitNewActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            UnitNewActivity target = mTarget.get();
            if (target == null)
                return;
            switch (msg.what) {
                case MSG_SHOW_STATES:
                case MSG_ERROR_LOGIN:
                case MSG_STATE_SAVED:
                case MSG_CHANGE_PROGRESSBAR_SHOW:
                case MSG_CHANGE_PROGRESSBAR_HIDE:
                case MSG_STATE_DELETED:
                case MSG_STATE_RESTORED:
                case MSG_STATE_RESTORE_FAILED:
                case MSG_LOGGED_IN:
                case MSG_STATE_SAVE_FAILED:
                case MSG_STATE_RESTORE_STARTED:
                case MSG_STATE_SAVE_STARTED:
                case MSG_FETCHING_STATES:
                case MSG_STATE_DELETE_STARTED:
                case MSG_FETCH_STATE_ERROR:
                    break;
                case MSG_DO_RENDER:
                    target.doRender(true);
                    break;
                case MSG_STATE_PUSHING:
                    target.statePushing();
                    break;
                case MSG_STATE_PUSHED:
                    target.statePushed();
                    break;
                case MSG_STATE_SHARING:
                    target.stateSharing();
                    break;
                case MSG_STATE_SHARED:
                    target.stateShared();
                    break;
                case MSG_STATE_PULLING:
                    target.statePulling();
                    break;
                case MSG_STATE_PULLED:
                    target.statePulled();
                    break;
                case MSG_STATE_FAILED:
                    target.stateFailed();
                    break;


            }
        }


        void sendDoRender() {
            sendEmptyMessage(MSG_DO_RENDER);
        }

        void sendLoggedIn() {
            sendEmptyMessage(MSG_LOGGED_IN);
        }

        void sendFetchingStates() {
            sendEmptyMessage(MSG_FETCHING_STATES);
        }

        void sendShowSaves() {
            sendEmptyMessage(MSG_SHOW_STATES);
        }

        void sendFetchSaveFailed() {
            sendEmptyMessage(MSG_FETCH_STATE_ERROR);
        }

        void sendErrorLogin() {
            sendEmptyMessage(MSG_ERROR_LOGIN);
        }

        void sendStateSaved() {
            sendEmptyMessage(MSG_STATE_SAVED);
        }

        void sendStateSaveFailed() {
            sendEmptyMessage(MSG_STATE_SAVE_FAILED);

        }

        void sendStateDeleted() {
            sendEmptyMessage(MSG_STATE_DELETED);
        }

        void sendRestoredOK() {
            sendEmptyMessage(MSG_STATE_RESTORED);
        }

        void sendRestoredFailed() {
            sendEmptyMessage(MSG_STATE_RESTORE_FAILED);
        }

        void sendNotEnoughSpace() {
            sendEmptyMessage(MSG_NOT_ENOUGH_SPACE);
        }

        void sendChangeProgessBarVisibility(boolean visible) {
            if (visible)
                sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_SHOW);
            else
                sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_HIDE);
        }

        void sendRestoreStarted() {
            sendEmptyMessage(MSG_STATE_RESTORE_STARTED);
        }

        void sendSaveStarted() {
            sendEmptyMessage(MSG_STATE_SAVE_STARTED);
        }

        void sendStateDeleteStarted() {
            sendEmptyMessage(MSG_STATE_DELETE_STARTED);
        }

        @Override
        public void sendStatePushing() {
            Log.d("BOOKTAB", "handler sendStatePushing");
            sendEmptyMessage(MSG_STATE_PUSHING);
        }

        @Override
        public void sendStatePushed() {
            Log.d("BOOKTAB", "handler sendStatePushed");
            sendEmptyMessage(MSG_STATE_PUSHED);
        }

        @Override
        public void sendStateSharing() {
            Log.d("BOOKTAB", "handler sendStateSharing");
            sendEmptyMessage(MSG_STATE_SHARING);
        }

        @Override
        public void sendStateShared() {
            Log.d("BOOKTAB", "handler sendstateshared");
            sendEmptyMessage(MSG_STATE_SHARED);
        }

        @Override
        public void sendStatePulled() {
            Log.d("BOOKTAB", "handler sendStatePulled");
            sendEmptyMessage(MSG_STATE_PULLED);
        }

        @Override
        public void sendStatePulling() {
            Log.d("BOOKTAB", "handler sendStatePulling");
            sendEmptyMessage(MSG_STATE_PULLING);
        }

        @Override
        public void sendStateFailed() {
            Log.d("BOOKTAB", "handler sendStateFailed");
            sendEmptyMessage(MSG_STATE_FAILED);
        }
    }//END OF HANDLER


    /**
     * Contextual bar for virtual classes: a spinner of the volume's classes, a public switch, and
     * push, pull and share items shown only when they apply.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        int currentCVIndex = 0;
        ArrayList<String> itemUidList;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            if (mActionMode == null)
                Log.d("BOOKTAB", "mActionMode è nullo");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.unit_menu_cab, menu);
            final ArrayList<String> itemList = new ArrayList<>();
            itemUidList = new ArrayList<>();
            MenuItem item;

            // All three actions start hidden and are shown only when the checks below pass.
            item = menu.findItem(R.id.mn_classevirtuale_pull);
            item.setVisible(false);
            item = menu.findItem(R.id.mn_classevirtuale_push);
            item.setVisible(false);
            item = menu.findItem(R.id.mn_classevirtuale_share);
            item.setVisible(false);
            int count = 0;
            for (Classroom classroom : mClasses) {
                Log.d("BOOKTAB", "CAB CLASSROOM " + classroom.getName());
                itemList.add(classroom.getName());
                itemUidList.add(classroom.getId());
                if (mVirtualClassCurrentId.equals(classroom.getId())) {
                    currentCVIndex = count;
                }
                count++;
            }
            Log.d("BOOKTAB", "CAB CLASSROOM currentCVIndex: " + currentCVIndex);
            if (mClasses.size() > 0) {
                Log.d("BOOKTAB", "CAB CLASSROOM currentClassroom: " + mClasses.get(currentCVIndex).getName());
                // Push shows when changes are queued for the selected class, pull when needPull
                // says so, and share for teachers when the class was updated after it was
                // published.
                if (mStateQueueManager.hasQueue(mClasses.get(currentCVIndex).getId())) { //puoi pushare
                    Log.d("BOOKTAB", "\nclassroom.getName: " + mClasses.get(currentCVIndex).getName() + "puoi pushare");
                    item = menu.findItem(R.id.mn_classevirtuale_push);
                    item.setVisible(true);

                }

                if (mClasses.get(currentCVIndex).getCreated() != null && mClasses.get(currentCVIndex).getUpdated() != null) { //performed update
                    if (mCloudUtil.needPull(mClasses.get(currentCVIndex), mCurrentAccount.getRole().equals("teacher"))) {
                        Log.d("BOOKTAB", "\nclassroom.getName: " + mClasses.get(currentCVIndex).getName() + "qualcuno ha fatto modifiche, compare pull");
                        item = menu.findItem(R.id.mn_classevirtuale_pull);
                        item.setVisible(true);
                    }
                }
                if (mCurrentAccount.getRole().equals("teacher")) {
                    if (mClasses.get(currentCVIndex).getPublished() != null
                            && mClasses.get(currentCVIndex).getUpdated() != null
                            && mClasses.get(currentCVIndex).getUpdated().after(mClasses.get(currentCVIndex).getPublished())) {
                        Log.d("BOOKTAB", "\nclassroom.getName: " + mClasses.get(currentCVIndex).getName() + "comparirà condividi stato pubblico");
                        item = menu.findItem(R.id.mn_classevirtuale_share);
                        item.setVisible(true);
                    }
                }
                // Create an ArrayAdapter using a simple spinner layout and the class names
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, android.R.id.text1, itemList);

                // Drop down layout style - list view with radio button
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                MenuItem spinnerMenuItem = menu.findItem(R.id.mn_classevirtuale_spinner);
                spinnerMenuItem.setActionView(R.layout.cab_spinner);
                LinearLayout testLayout = (LinearLayout) spinnerMenuItem.getActionView();
                Spinner spinnerClasses = testLayout.findViewById(R.id.spinner);
                spinnerClasses.setAdapter(dataAdapter);
                spinnerClasses.setSelection(currentCVIndex);
                final Switch switchVirtualState = (Switch) testLayout.findViewById(R.id.switch_public_state);

                // An inactive class hides all three actions.
                if (isVirtualClassActive(mVolumeId, mVirtualClassCurrentId)) {
                    switchVirtualState.setChecked(true);


                } else {
                    switchVirtualState.setChecked(false);
                    item = menu.findItem(R.id.mn_classevirtuale_pull);
                    item.setVisible(false);
                    item = menu.findItem(R.id.mn_classevirtuale_push);
                    item.setVisible(false);
                    item = menu.findItem(R.id.mn_classevirtuale_share);
                    item.setVisible(false);
                }

                spinnerClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                        currentCVIndex = index;
                        // Selecting a different class switches to it and sets the switch from that
                        // class's active state.
                        if (!itemUidList.get(index).equals(mVirtualClassCurrentId)) {
                            Toast.makeText(getBaseContext(), "Hai selezionato : " + itemList.get(index), Toast.LENGTH_SHORT).show();
                            setVirtualClassId(mVolumeId, itemUidList.get(index));
                            if (isVirtualClassActive(mVolumeId, itemUidList.get(index)))
                                switchVirtualState.setChecked(true);
                            else
                                switchVirtualState.setChecked(false);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                switchVirtualState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        changeVirtualStatePublic(mVolumeId, mVirtualClassCurrentId, Boolean.toString(b)); //notifica al modello

                        // Turning public on restarts the action mode to rebuild the menu; turning
                        // it off hides the actions.
                        if (b) {
                            mActionMode = startActionMode(new ActionBarCallBack());
                        } else {
                            MenuItem item = menu.findItem(R.id.mn_classevirtuale_pull);
                            item.setVisible(false);
                            item = menu.findItem(R.id.mn_classevirtuale_push);
                            item.setVisible(false);
                            item = menu.findItem(R.id.mn_classevirtuale_share);
                            item.setVisible(false);
                        }
                    }
                });
            } else {
                Log.d("BOOKTAB", "CAB CLASSROOM mClasses.size() = 0: ");

            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mn_classevirtuale_pull:
                    if (mCloudUtil.needPull(mClasses.get(currentCVIndex), mCurrentAccount.getRole().equals("teacher")))
                        mCloudUtil.pullClasse(mClasses.get(currentCVIndex));
                    break;
                case R.id.mn_classevirtuale_push:
                    // Push first pulls when the class has remote changes, otherwise pushes
                    // directly.
                    if (mCloudUtil.needPull(mClasses.get(currentCVIndex), mCurrentAccount.getRole().equals("teacher")))
                        mCloudUtil.pullAndPushClasse(mClasses.get(currentCVIndex));
                    else
                        mCloudUtil.pushClasse(mClasses.get(currentCVIndex));

                    break;
                case R.id.mn_classevirtuale_share:
                    mCloudUtil.convidiviClasse(mClasses.get(currentCVIndex));
                    break;
                // Opening the admin screen also ends the bar.
                case R.id.mn_classevirtuale_manage:
                    openAdminClasses();
                    mode.finish();
                    break;
                default:
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;


        }
    }

}
