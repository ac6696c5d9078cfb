/*
 * Builds one interactive exercise sheet and keeps its state. It parses the unit and volume and
 * loads the sheet background, either a bitmap or the first page of a PDF, scaled to the screen
 * width. On top of it, in a fixed order, it stacks saved drawings, shapes, text areas, images,
 * boxes, links, free inputs and five exercise kinds: hidden, tickable, selectable, inputable and
 * draggable. Saved answers come from SharedPreferences, as index keys under a sheet prefix for
 * units without a btbid and as JSON values keyed by btbid otherwise. onSave writes the answers
 * back and queues sync payloads when a sync state exists. reset, resolv and verify find the
 * exercise views again by id prefix plus index, so the ids set while building must match those
 * lookups.
 */
package it.dordalix.booktab.element;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BrowserActivity;
import it.dordalix.booktab.activity.MapsActivity;
import it.dordalix.booktab.activity.PlusBookLandingActivity;
import it.dordalix.booktab.activity.SheetActivity;
import it.dordalix.booktab.activity.VideoPlayerActivity;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.handler.DownloadResourceFromSheetHandler;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.tool.TickBoxManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.BooktabUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.FontUtils;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.FlowLayout;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.PDFSimpleView;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.StoppableHorizontalScroll;
import it.dordalix.booktab.view.StoppableScrollView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.TickBox;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Manages the interactive elements of a sheet: links, text inputs, audio buttons and videos.
@SuppressWarnings("ResultOfMethodCallIgnored")
public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener, OnVideoPlayerActionListener,
		ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener  {


	/**
	 * View ids are a prefix plus a running index. For example the third inputable EditText gets
	 * 65432 + 2 = 65434. showResults, verifyResult, resetResult and onSave look views up with the
	 * same arithmetic, so a prefix change must be made both where views are built and where they
	 * are looked up.
	 */
	private static final int EDIT_ID_PREFIX = 43210;
	private static final int TICKABLE_ID_PREFIX = 11000;
	private static final int SELECTABLE_ID_PREFIX = 10000;
	private static final int  INPUTABLE_ID_PREFIX = 65432;
	/**
	 * One counter runs over the labels and then the images of a draggable exercise. Builders,
	 * resets, verifiers and savers must walk labels before images in the same order, or the ids
	 * point at the wrong views.
	 */
	private static final int DRAGGABLE_ID_PREFIX = 32100;
	/**
	 * Draggable target containers get this prefix plus the model target id in version two, and
	 * plus the item index in version one.
	 */
	private static final int DRAGGABLE_TRGT_ID_PREFIX = 32200;
	/**
	 * Base of the preference file names. The code builds the names from the literal "SheetPrefs"
	 * plus volume and unit, and inserts "#new#" for units that have a btbid.
	 */
	public static final String PREFS_NAME = "SheetPrefs";

	/**
	 * The background view gets this prefix plus the page index. The drawing layer, the
	 * previous-drawing image and the shapes layer use fixed ids, so the host can find them with
	 * getViewById.
	 */
	public static final int IMG_ID_PREFIX = 54321;
	public static final int DRW_ID_PREFIX = 55400;
	public static final int DRWOLD_ID_PREFIX = 55500; 
	public static final int AUDIO_ID_PREFIX = 34000; 
	public static final int SHAPE_ID_PREFIX = 55600;

    private static final boolean DEBUG_RESULT_DV2 = false;
	private static final String EXTRA_SID = "esid";
	private static final String EXTRA_PID = "epid";
	private static final String EXTRA_MSID = "emsid";

    private static final String EXTRA_VID = "evid";

	private static final String EXTRA_DEEP_MULTISHEET_ID = "deepmsid";
	private static final String EXTRA_LINK_BTBID = "linkbtbid";

	public static final String EXTRA_VIDEOPLAYING = "VIDEOPLAYING";
	public static final String EXTRA_VIDEOSUBTITLE = "VIDEOSUBTITLE";
	public static final String EXTRA_VIDEOPOSITION = "VIDEOPOSITION";

	private static final String EXTRA_UID = "euid";
	public static final int RESULT_VIDEO = 1111;

	private static final int K_TEXT_MIN_SIZE = 12;
	private static final int K_MAX_WIDTH = 1950;
	private static final int K_MAX_HEIGHT = 1950;


	/**
	 * Sheet model cast from the LinkTarget given to init. Every builder and result method reads
	 * its exercises from here.
	 */
	private Sheet mSheet;
    /**
     * Page, sheet and multisheet ids feed the old preference prefix, the drawing PNG name and the
     * fallback btbid. They start at 0; here only mMultiSheetId is reassigned, in changeMultiSheet.
     */
    private int mPageId = 0;
    private int mSheetId = 0;
    private String mSheetBtbid = "";
    private int mMultiSheetId = 0;
    private String mLinkBtbid = "";
	private boolean mDeeperSheet = false;
    private int mParentMultiSheetId = 0;
    /**
     * Maps a hidden-exercise image model to the ImageViews built for it. loadSheet recreates it,
     * showHiddenResult fills it lazily, resetResult hides what it holds, and onSave reads
     * visibility from it.
     */
    private HashMap<Img, ArrayList<ImageView>> mImgViews;
	/**
	 * Persistent stores for text areas, ink strokes and shapes. init builds them from mContext, so
	 * setContext must run before init.
	 */
	private TextAreaManager mTextAreaManager;
	private InkManager mInkManager;
    private ShapeManager mShapeManager;


	private ImageView mImageView;
    private ImageView mImageViewBottom;
    private ImageView mOldDrawingView;
    private SvgDrawableView mDrawingView;
    private StoppableScrollView mScrollView;
    private StoppableHorizontalScroll mHScroll;
    private WebView mEmbedVideoWebView;

    private DownloadingHandlerThread mDht;
    private boolean mDownloaderBound;

	/**
	 * Filled in drawPage. addInputableExercise compares mScaleFactor with its density, so the page
	 * must be drawn before inputs are added.
	 */
	private DisplayMetrics mMetrics;
    private Volume mVolume;
    private String mVolumeId;
    private Unit mUnit;
    private String mUnitId;
    private String mUnitBtbid;
    private UnitResourceManager mUnitResourceManager;
    private ResourceMissingHandler mResourceMissingHandler;
    /**
     * Decoded background for non-PDF sheets. It stays null when the sheet has no img, and drawPage
     * then uses a fallback size.
     */
    private Bitmap mImage;
    /**
     * Resizable view currently active for moving or resizing, or null.
     */
    private View mTouchedView = null;
    private PDFSimpleView m_reader = null;
	private Document m_main_doc = new Document();

    private ShapeMoverTouchListener mShapeMoverTouchListener;
    private SlideTouchListener mSlideTouchListener;
    private GestureDetector mFlingDetector;

    /**
     * Page sizes in PDF units. Only row 0 is filled, from the document's first page, and drawPage
     * indexes it by page number.
     */
    private int[][] mPagesSizes;

	/**
	 * Background size on screen after scaling. showHiddenResult also uses it as the full-page size
	 * for hidden images placed at the origin.
	 */
	private int mImageSizeX = 0;
	private int mImageSizeY = 0;
	private int mZoom = 1000;
	private int mRotation = 0;
    /**
     * Size of the drawing overlay, computed in drawPage from screen and page size. -1 until then.
     */
    private int mDrawingViewX = -1;
    private int mDrawingViewY = -1;

    /**
     * Root returned by getView. onSave and the verifiers search views under it with findViewById.
     */
    private LinearLayout extLinearLayout;
    /**
     * Page-wide layer whose width equals the scaled page, so model coordinates times mScaleFactor
     * become its margins. Exercise views, boxes, links and media go here.
     */
    private RelativeLayout mRelativeLayout;
    /**
     * Outer stack holding background, page layer, previous drawing, drawing view, shapes layer and
     * text areas. Children added later draw above earlier ones.
     */
    private RelativeLayout mRelativeLayoutExternal;

	/**
	 * Host of the sheet. It supplies the activity, view lookup by id, audio playback and doFinish.
	 * It must be set before init.
	 */
	private ExerciseListener mExerciseListener = null;
    private Context mContext;
    private Activity mActivity;
	private ImageView m_image_view;
    private Typeface mTypeFace;
    /**
     * Preference file for the btbid scheme, opened lazily by getEditorNew and kept.
     */
    private SharedPreferences settingsNew;

	/**
	 * Makes showResults run once until resetResult clears it again.
	 */
	private boolean areResultsVisible = false;

	private boolean mMovingObject = false;
	/**
	 * Set when a second pointer goes down on a shape. It stops single-finger moves until the next
	 * ACTION_DOWN.
	 */
	private boolean mDoubleTouch = false;
	private int mMinScaledFlingVelocity;

    /**
     * Last exercise status read from preferences while building. Later add methods overwrite
     * earlier ones, and onPostDrawPage replays "solved" or "verified" from the value left at the
     * end.
     */
    private String mInitialExercisesStatus = "normal";

	private BooktabApplication mApplication;
    private AccountManager mAccountManager;

    // SYNCING WITH WEB APPLICATION DB
    private String mCurrentState = null;
    /**
     * Created in init when mCurrentState is not null. Sync queueing also checks mCurrentState, so
     * the two stay in step.
     */
    private StateQueueManager mStateQueueManager = null;

	/**
	 * Set when the user or a reset or solve changes an exercise kind. onSave sends the sync
	 * payload for inputable, hidden, tickable and draggable exercises when the matching flag is
	 * true. resetBaseValues clears them.
	 */
	private boolean mTickableChanged = false;
	private boolean mHiddenChanged = false;
	// Variabili validatore
	private boolean mDraggableChanged = false;
	private boolean mInputableChanged = false;

	/**
	 * True while the code itself sets EditText text, so the inputable TextWatcher does not mark
	 * the exercise as changed.
	 */
	private boolean mNoTriggerInputTextChange = false;

    /**
     * Screen width over page width, set in drawPage. Model coordinates and sizes are multiplied by
     * it. A page 800 wide on a 1200 px screen gives 1.5, so a model x of 100 becomes a margin of
     * 150.
     */
    private float mScaleFactor = 1;

	/**
	 * Video state handed to the VideoPlayerFragment in addVideo: start position, subtitles, and
	 * whether to start playing at once.
	 */
	private boolean mVideoPlaying;
	private boolean mVideoSubtitle = false;
	private int mVideoPosition = 0;

	/**
	 * ISBN of the plusbook. It is "" when the volume has none, and it is sent with download
	 * requests.
	 */
	private String mPlusbookIsbn = "";

	// Plusbooks!
	private Volume.PlusBook mPlusbook = null;
	/**
	 * Set to true before a missing resource is handed to the download handler instead of drawing
	 * the sheet.
	 */
	private boolean mAborting = false;

	/**
	 * True when the unit has a btbid. It switches reading and writing between the JSON-by-btbid
	 * scheme and the old prefix-and-index scheme.
	 */
	private boolean mBtbidEnable = false;

	/**
	 * An empty string means no virtual class. Otherwise it replaces the app state as sync target,
	 * makes students read-only, and scopes ink and shape queries.
	 */
	private String mVirtualClassId = "";

	/**
	 * Plusbook display modes. "hidden" skips sheets or links that belong to another plusbook. They
	 * stay null unless a plusbook was found in startRender.
	 */
	private String mSheetMode;
	private String mLinkMode;


    /**
     * When true, inputs are disabled, spinners are not clickable, triggers and drag listeners are
     * not attached, and onSave skips saving.
     */
    private boolean mReadOnly = false;
    /**
     * With true, each tap on an audio button restarts playback. With false, playback starts only
     * when the tapped uri differs from the current audio.
     */
    private boolean restartAlways = true;

    private VideoPlayerFragment mVideoPlayerFragment = null;

    private int c = 0;

    /**
     * Forwards touch events to the fling detector
     */
    private class SlideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mFlingDetector.onTouchEvent(event);
        }
    }

    /**
     * Carries delayed spinner selections from worker threads back to the thread that built it,
     * which is init's thread. It holds the sheet through a WeakReference, so a pending message
     * does not keep a finished sheet reachable.
     */
    static class PageHandler extends Handler {
        static final int MSG_SPINNER_RESET = 1;
        private final WeakReference<SheetExercise> mTarget;

        PageHandler(SheetExercise service) {
            mTarget = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            SheetExercise service = mTarget.get();
            // The bundle carries the "reset" flag that sendSpinnerPosition packs.
            Bundle data = msg.getData();

            switch(msg.what) {
                case MSG_SPINNER_RESET:
                    // The sheet may already have been collected
                    if (service != null) {
                        service.setSpinnerPosition(msg.arg1, msg.arg2, data.getBoolean("reset",false));
                    }
                    break;
            }
        }

        /**
         * Packs the spinner view id into arg1, the position into arg2 and the flag into the
         * bundle. The message runs setSpinnerPosition on the handler's thread.
         */
        public void sendSpinnerPosition(int idx, int position, boolean reset) {
            Message m = new Message();
            m.what = PageHandler.MSG_SPINNER_RESET;
            m.arg1 = idx;
            m.arg2 = position;
            Bundle b = new Bundle();
            b.putBoolean("reset", reset);
            m.setData(b);
            sendMessage(m);
        }
    }

    /**
     * Created in init. The result methods' worker threads post through it, so init must run before
     * reset, resolv or verify.
     */
    PageHandler mDelayedRenderer;

    /**
     * Stops the scroll view from intercepting touches on the child views
     */
    private View.OnTouchListener mStopScrollViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("BOOKTAB", "CHILD TOUCH");
            // Stops the outer scroll view from stealing the gesture. Returning false still lets
            // the child handle the touch itself.
            mScrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Receives replies from the downloader service. mMessenger wraps it and is sent as replyTo, so
     * the service knows where to answer.
     */
    private DownloadResourceFromSheetHandler mResourceHandler = new DownloadResourceFromSheetHandler(this);
    Messenger mResourceService = null;
    final Messenger mMessenger = new Messenger(mResourceHandler);

    // registers (what 1) and unregisters (what 2) this sheet with the resource downloader service
    private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // Tells the service to drop this client. A failed send is ignored, and the
                // reference is cleared afterwards in any case.
                Message message = Message.obtain(null, ResourceDownloaderService.MSG_UNREGISTER_CLIENT);
                message.replyTo = mMessenger;
                mResourceService.send(message);
            } catch (RemoteException e) {
            }
            mResourceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder and registers mMessenger, so download progress comes back to
            // mResourceHandler.
            mResourceService = new Messenger(service);
            try {
                Message message = Message.obtain(null, ResourceDownloaderService.MSG_REGISTER_CLIENT);
                message.replyTo = mMessenger;
                mResourceService.send(message);
            } catch (RemoteException e) {
            }
        }
    };


    /**
     * Only volume_id, unit_id and link_target are kept here. link_target is cast to Sheet, so any
     * other LinkTarget throws ClassCastException. It uses mContext and mExerciseListener, so
     * setContext and setExerciseListener must run before it.
     */
    @Override
    public void init(String volume_id, String unit_id, int sheet_id, int page_id, int multisheet_id,
                     LinkTarget link_target) {
        Log.d("BOOKTAB", "SheetExercise init");

        mSheet = (Sheet) link_target;

        mSheetBtbid = mSheet.getBtbid();

        mVolumeId = volume_id;
        mUnitId = unit_id;

        mDelayedRenderer = new PageHandler(this);

        mTextAreaManager = new TextAreaManager(mContext);
        mInkManager = new InkManager(mContext);
        mShapeManager = new ShapeManager(mContext);

        mActivity = mExerciseListener.getActivity();
        mApplication = (BooktabApplication) mActivity.getApplication();

        mAccountManager = new AccountManager(mContext);

        VolumeManager volumeManager = new VolumeManager(mContext);

        // With no virtual class, the app's current state is the sync target. Inside a virtual
        // class, its id is the target, and an account with role "student" becomes read-only.
        if(mVirtualClassId.equals("")) {
            AppManager appManager = new AppManager((BooktabApplication) mActivity.getApplication());
            mCurrentState = appManager.getCurrentState();
        }
        else {
            mCurrentState = mVirtualClassId;

            if (mAccountManager.getAccount().getRole().equals("student"))
            {
                mReadOnly = true;
            }
        }

        // A queue manager exists only when there is something to sync to. Without it, onSave
        // stores answers locally only.
        if(mCurrentState != null) {
            mStateQueueManager = new StateQueueManager(mContext);
        }
    }

	/**
	 * Builds a fresh root on each call and renders synchronously into it. If the unit cannot be
	 * parsed, the host is finished and the empty root is returned.
	 */
	@Override
	public View getView(ViewGroup root) {
		extLinearLayout = new LinearLayout(mContext);
		extLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		startRender();
		return extLinearLayout;
	}


    public int getSheet() {
        return mSheetId;
    }

    public int getPage() {
        return mPageId;
    }

    private String getPageId(int id) {
        return getPageId(mUnit.getPages(), id);
    }

    /**
     * Falls back to the unit's first page number plus the index when the page has no id. With
     * first page 12 and index 3 the result is "15".
     */
    private String getPageId(SparseArray<Page> pages, int id){
        Page actual_page = pages.get(id);
        if (actual_page == null) {
            Log.e("BOOKTAB", "Impossibile!! Cerco pagina "+
                    id+" quando ne ho "+pages.size());
        }
        String pageId = actual_page.getPageId();
        if (pageId == null) {
            pageId = "" + (mUnit.getFirstPage() + id);
        }
        return pageId;
    }

    /**
     * Returns the page's btbid, or a synthetic "urn:<volume>:<unit>:<index>" when the page or its
     * btbid is missing.
     */
    private String getBtbid(int id){
        Page actual_page = mUnit.getPages().get(id);
        if (actual_page != null && actual_page.getBtbid() != null) {
            return actual_page.getBtbid();
        }
        else {
            return "urn:" + mVolumeId + ":" + mUnitId + ":" + id;
            }
    }

    /**
     * Clears the change flags, result visibility and scale before another multisheet is drawn.
     * drawPage then computes the scale again.
     */
    private void resetBaseValues() {
		mTickableChanged = false;
		mHiddenChanged = false;
		mDraggableChanged = false;
		mInputableChanged = false;
		mNoTriggerInputTextChange = false;
        areResultsVisible = false;
        mScaleFactor = 1;
    }

    /**
     * Saves first, because onSave reads answers from the views currently on screen, which
     * loadSheet replaces. The sheet model stays the same; the new multisheet id changes the
     * preference prefix, the fallback btbid and the drawing file name.
     */
    public void changeMultiSheet(int multiSheetId) {
        onSave();
		resetBaseValues();
        mMultiSheetId = multiSheetId;
        loadSheet();
    }

    /**
     * Parses the unit and volume, works out plusbook settings and the typeface, finds the scroll
     * view and then loads the sheet. A missing unit ends the screen before anything is drawn.
     */
    private void startRender() {
		Log.d("BOOKTAB", "SheetExercise.startRender");

        UnitParser unitParser = new UnitParser(mContext, mVolumeId, mUnitId);
        mUnit = unitParser.getUnit();

        if (mUnit == null){
            Toast.makeText(mContext, R.string.error_unit_null, Toast.LENGTH_LONG).show();
            mExerciseListener.doFinish();
            return;
        }

        mUnitBtbid = mUnit.getBtbid();
        // A unit btbid switches the whole sheet to the JSON-by-btbid preference scheme.
        if (mUnitBtbid != null){
            mBtbidEnable = true;
        }

        VolumeParser volumeParser = new VolumeParser(mContext, mVolumeId);
        mVolume = volumeParser.getVolume();

        // The host activity is cast to ResourceMissingInterface, so it must implement it.
        mResourceMissingHandler = new ResourceMissingHandler(mContext, (ResourceMissingInterface)mActivity,
                mVolumeId, mVolume.getUnit(mUnitId), mUnit);

		mPlusbookIsbn = mVolume.getPlusbook();
		if(mPlusbookIsbn == null) {
			Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() \u00e8 nullo");
			mPlusbookIsbn = "";
		}

		// A plusbook is used when the volume is marked plus and its ISBN matches one of its
		// plusbooks. Otherwise mPlusbook stays null and links and audios are not filtered.
		if (!mPlusbookIsbn.equals("") && mVolume.isPlus()) {
			mPlusbook = mVolume.getPlusBookByIsbn(mPlusbookIsbn);

			if (mPlusbook != null){
				Log.d("BOOKTAB", "UGA Plusbook: [" + mPlusbookIsbn + "]");

				handlePlusResources();
			}
		}

        mTypeFace = mVolume.getExtraLanguageTypeFace();

        mScrollView = (StoppableScrollView) mExerciseListener.getViewById(R.id.sheet_scrollview);

		loadSheet();
    }

	/**
	 * Reads the sheet and link modes. It is called from startRender when a plusbook is found.
	 */
	private void handlePlusResources() {
		mSheetMode = mVolume.getPlusSheet();
		Log.d("BOOKTAB", "sheetMode: " + mSheetMode);
		mLinkMode = mVolume.getPlusLink();
		Log.d("BOOKTAB", "linkMode: " + mLinkMode);
	}



	@Override
	public void loadSheet() {
        Log.d("BOOKTAB", "loadSheet() " + mMultiSheetId);

        // A fresh map, so hidden images of a previous multisheet are not reused.
        mImgViews = new HashMap<>();

        String img = mSheet.getImg();
        if (img != null) {
            String filename = mVolume.getBasePath() + File.separator + mUnitId +
                    File.separator + img;
            File f = new File(filename);
            // The manifest lookup guesses the file extension. A found resource stops loading here,
            // and the download handler takes over.
            if(!f.exists()) {

                        VolumeManager volumeManager = new VolumeManager(mContext);
                        Volume.UnitV unitV = mVolume.getUnit(mUnitId);
                        Resource resource = ManifestManager.getResourceByFileGuessingExtension(volumeManager, mVolume, mUnitId, img, mContext);
                        if (resource != null) {
                            mAborting = true;
                            mResourceMissingHandler.manageResource(resource, true, null);
                            return;
                        } else {
                            Log.e("BOOKTAB", "impossibile trovare il file " +
                                    unitV.getBtbid() + File.separator + img);
                            Toast.makeText(mContext, R.string.error_open_image, Toast.LENGTH_LONG).show();
                            mExerciseListener.doFinish();
                            return;
                        }
            }

            // A PDF that fails to open shows a toast and returns without drawing and without
            // finishing the screen.
            if (mSheet.isPdf() == true) {
                int err = m_main_doc.Open(filename, null);
                if (err < 0) {
                    Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                    return;
                }
                // Stores the first page's size as the sole row; drawPage reads row p.
                mPagesSizes = new int[][]{ {(int) m_main_doc.GetPageWidth(0), (int) m_main_doc.GetPageHeight(0)} };
            } else {
                mImage = ImageUtil.getBitmapFromFile(filename);
                if (mImage == null) {
                    Log.e("BOOKTAB", "impossibile aprire il file " + filename);
                    Toast.makeText(mActivity, R.string.error_open_image, Toast.LENGTH_LONG).show();
                    mExerciseListener.doFinish();
                    return;
                }
            }
        }
        int page_id = 0;
        // drawPage is called with page 0 here.
        drawPage(page_id);
	}

    /**
     * Clears the root, computes the scale from screen and page width and builds the stacked
     * layers. Then onPostDrawPage adds the exercise views on top.
     */
    private void drawPage(int p) {
        Log.d("BOOKTAB", "SheetActivity.drawPage");

		extLinearLayout.removeAllViews();

		Point size = getScreenSize();
		int screenX = size.x;
		int screenY = size.y;
        Log.d("BOOKTAB", "screenX: "+screenX+" screenY: "+screenY);
        int iw = 0, ih = 0;


        // Page size comes from the PDF's first page, from the bitmap, or, without an image, a
        // width of 800 and the sheet height. A height of 0 or less falls back to the screen
        // height.
        if (mSheet.isPdf()) {
            iw = mPagesSizes[p][0];
            ih = mPagesSizes[p][1];
        }
        else {
	        if (mImage != null) {
		        iw = mImage.getWidth();
		        ih = mImage.getHeight();
	        }
	        else {
		        iw = 800;
                ih = mSheet.getHeight();
                if (ih <= 0) {
                    ih = screenY;
                }
            }
        }

        // mMetrics is kept for addInputableExercise, which compares its density with mScaleFactor.
        // The density put into mScaleFactor here is replaced on the next step by screen width over
        // page width.
        mMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        if (mMetrics.density > 1) {
            mScaleFactor = mMetrics.density;
        }

        Log.d("BOOKTAB", "Original size: " + iw + "x" + ih + " screen: " + screenX + "x" + screenY);

        // la pagina viene scalata sulla larghezza dello schermo
        mScaleFactor = (float)screenX / (float)iw;

        Log.d("BOOKTAB", "largpdf: " + iw + " * mScale: "+ mScaleFactor + " = larghschermo: si anche " + screenX);

        // Scaled page size. With iw=800, ih=1100 and screenX=1200 the factor is 1.5, giving
        // 1200x1650.
        int largpdf = (int)(iw * mScaleFactor);
        int altpdf = (int)(ih * mScaleFactor);

        Log.d("BOOKTAB", largpdf + "x" + altpdf  + " scaleFactor: " + mScaleFactor +" dpi: " + mMetrics.density);

        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. In landscape the screen sides are
        // swapped before the 60 px margin is taken off.
        boolean isLandscape = mContext.getResources().getConfiguration().orientation == 2;
		if (isLandscape) {
            mDrawingViewX = screenY - 60;
            mDrawingViewY = screenX - 60;
        }
        else {
            mDrawingViewX = screenX - 60;
            mDrawingViewY = screenY - 60;
        }
        // The drawing area is raised to at least the scaled page, so strokes can cover the whole
        // page.
        if (mDrawingViewX < largpdf) {
            mDrawingViewX = largpdf;
        }
        if (mDrawingViewY < altpdf) {
            mDrawingViewY = altpdf;
        }

        // LIVELLO 1
		mRelativeLayoutExternal = new RelativeLayout(mContext);
		// The outer stack wraps its content. Its size comes from the largest layer, mostly the
		// drawing overlay.
		RelativeLayout.LayoutParams mRelativeLayoutExternal_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mRelativeLayoutExternal.setLayoutParams(mRelativeLayoutExternal_LayoutParams);

        // taglio mRelativeLayoutExternal per contenere il doc PDF
        mRelativeLayout = new RelativeLayout(mContext);
        // The page layer is exactly the scaled page width, so margins computed from model
        // coordinates line up with the background.
        RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(largpdf, LinearLayout.LayoutParams.WRAP_CONTENT);
        mRelativeLayout.setLayoutParams(rl_lp);

        // LIVELLO 2
        LinearLayout llImgView = new LinearLayout(mContext);
        llImgView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp_img = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp_img.gravity = Gravity.CENTER_HORIZONTAL;
        llImgView.setLayoutParams(llp_img);

        // Immagine (bitmap o pdf)
        mImageSizeX = largpdf;
        mImageSizeY = altpdf;
        // A PDF background is shown by a PDFSimpleView of document page 0 at the scaled size;
        // otherwise an ImageView shows the bitmap. Only one of m_reader and m_image_view is
        // non-null afterwards.
        if(mSheet.isPdf()) {
            m_image_view = null;
            m_reader = new PDFSimpleView(mContext);
            m_reader.init(m_main_doc, 0, mImageSizeX, mImageSizeY);
            LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(mImageSizeX, mImageSizeY);
            m_reader.setLayoutParams(layout_params);
            m_reader.setId(IMG_ID_PREFIX + p);
            llImgView.addView(m_reader);
        } else {
            m_reader = null;
            m_image_view = new ImageView(mContext);
            LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(mImageSizeX, mImageSizeY);
            m_image_view.setLayoutParams(ll_lp);
            m_image_view.setId(IMG_ID_PREFIX + p);
            m_image_view.setImageBitmap(mImage);
            llImgView.addView(m_image_view);
        }
        // Order of addView is the drawing order: background first, then the page layer, so
        // exercise views sit above the image.
        mRelativeLayoutExternal.addView(llImgView);
        mRelativeLayoutExternal.addView(mRelativeLayout);

        // DrawingView
        int drwViewY = (int)(ih * mScaleFactor);
        // Overlay height is the scaled page height. The width comes from mDrawingViewX as adjusted
        // below.
        mDrawingView = new SvgDrawableView(mContext, mScaleFactor);
        // On a scale above 1 the drawing area width is multiplied by the scale after it was
        // already raised to at least the scaled page width, so the overlay is wider than the page;
        // its height uses the scaled page height only.
        if (mScaleFactor > 1) {
            mDrawingViewX *= mScaleFactor;
        }
        RelativeLayout.LayoutParams rlp_drw = new RelativeLayout.LayoutParams(mDrawingViewX, drwViewY);
        rlp_drw.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDrawingView.setLayoutParams(rlp_drw);
        mDrawingView.setId(DRW_ID_PREFIX);

        // carico il bitmap della vecchia drawingView (vecchi tratti)
        File image = getDataImage();
        // A PNG from a previous drawing format is shown under the new strokes when it exists for
        // this page, sheet and multisheet.
        if (image.exists()) {
            mOldDrawingView = new ImageView(mContext);
            mOldDrawingView.setId(DRWOLD_ID_PREFIX);
            mOldDrawingView.setImageBitmap(ImageUtil.getBitmapFromFile(image.getAbsolutePath()));
            mRelativeLayoutExternal.addView(mOldDrawingView);
        }

        // prelevo ed inserisco tratti già salvati
        addTratti(mDrawingView);
        // Saved strokes are loaded into the view before it is attached, so it draws them at once.
        mRelativeLayoutExternal.addView(mDrawingView);

        // Shapes layer, the same size as the drawing overlay. saveShapesDelayed finds it by
        // SHAPE_ID_PREFIX.
        RelativeLayout mRelativeLayoutShapes = new RelativeLayout(mContext);
        mRelativeLayoutShapes.setId(SHAPE_ID_PREFIX);
        final RelativeLayout.LayoutParams rlpShapes = new RelativeLayout.LayoutParams(mDrawingViewX, drwViewY);
        mRelativeLayoutShapes.setLayoutParams(rlpShapes);

        loadShapes(mRelativeLayoutShapes);

        mRelativeLayoutExternal.addView(mRelativeLayoutShapes);

        // When a horizontal scroller is set, the stack is placed inside it so wide pages can
        // scroll.
        if (mHScroll != null) {
            mHScroll.addView(mRelativeLayoutExternal);
            extLinearLayout.addView(mHScroll);
        }
        else {
            extLinearLayout.addView(mRelativeLayoutExternal);
        }

        onPostDrawPage();
    }

	/**
	 * Preferences are scoped per volume and unit, so each unit keeps its own exercise states,
	 * keyed by exercise btbid, or by the sheet prefix for units without btbid.
	 */
	private void onPostDrawPage() {
		Context activityContext = this.mContext;
		// The btbid scheme uses an empty prefix, because its keys are btbids. The old scheme uses
		// a prefix such as "#v1#u2#0#0#1" followed by a kind tag and an index.
		String prefKey = this.mBtbidEnable ? "" : getSheetPrefPrefixOld();
		SharedPreferences sharedPref = activityContext.getSharedPreferences(
				this.mBtbidEnable ? "SheetPrefs#new#" + this.mVolumeId + "#" + this.mUnitId
						: "SheetPrefs" + this.mVolumeId + "#" + this.mUnitId,
				Context.MODE_PRIVATE);

		// Static content first, then the exercises that read saved state. Later views draw above
		// earlier ones in mRelativeLayout, so interactive views end up above boxes and links.
		addImages();
		addBoxes();
		addTextAreas();
		addLinks();
		addInputs(prefKey, sharedPref);
		addHiddenExercises(prefKey, sharedPref);
		addTickableExercise(prefKey, sharedPref);
		addSelectableExercise(prefKey, sharedPref);
		addInputableExercise(prefKey, sharedPref);
		// The draggable layout and state format depend on the version; a version other than 1 or 2
		// is logged and skipped.
		DraggableExercise dragExercise = this.mSheet.getDraggableExercise();
		if (dragExercise != null) {
			int version = dragExercise.getVersion();
			Log.d("BOOKTAB", "draggableExercise v." + version);
			switch (version) {
			case 1:
				addDraggableExerciseVersionOne(dragExercise, prefKey, sharedPref);
				break;
			case 2:
				addDraggableExerciseVersionTwo(dragExercise, prefKey, sharedPref);
				break;
			default:
				Log.d("BOOKTAB",
						"Versione DraggableExercise non gestita: " + version);
			}
		}

		Log.d("BOOKTAB", "mInitialExercisesStatus = "
				+ this.mInitialExercisesStatus);

		// Replays the stored status after 300 ms, once the views are in place. showResults(false)
		// does not write preferences, while verifyResult writes "verified" again.
		if (this.mInitialExercisesStatus.equals("solved")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showResults(false);
				}
			}, 300);
		} else if (this.mInitialExercisesStatus.equals("verified")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					verifyResult();
				}
			}, 300);
		}

		// Audio buttons and videos are added last and sit above the exercise views.
		addAudios();
		addVideos();
	}

	/**
	 * Each image of each item goes through showHiddenResult, which toggles views already built.
	 * showResults hides them all first through resetResult, so the toggle makes them visible. With
	 * saveToPref the "solved" status is put into edit; the caller commits.
	 */
	private void showHiddenResults(HiddenExercise hiddenExercise,
			SharedPreferences.Editor edit, boolean saveToPref) {
		if (hiddenExercise != null) {
			for (Item item : hiddenExercise.getItems()) {
				ArrayList<Img> imgs = item.getImgs();
				if (imgs != null) {
					for (Img img : imgs) {
						showHiddenResult(img, true);
					}
				}
			}

			if (saveToPref) {
				this.mHiddenChanged = true;
				if (edit != null)
					edit.putString(hiddenExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ hiddenExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}
		}
	}

	/**
	 * Resets visuals while keeping typed answers and ticks, then shows the solution for each
	 * exercise kind. With saveToPref, "solved" statuses are written and the change flags set, so
	 * onSave syncs them.
	 */
	private void showResults(boolean saveToPref) {
		if (this.areResultsVisible) {
			return;
		}

		resetResult(true, false);

		this.areResultsVisible = true;

		SharedPreferences.Editor edit = getEditorNew();

		ArrayList<HiddenExercise> hiddenExercises = this.mSheet
				.getHiddenExercises();
		if (hiddenExercises != null) {
			for (int j = 0; j < hiddenExercises.size(); j++) {
				showHiddenResults(hiddenExercises.get(j), edit, saveToPref);
			}
		}

		InputableExercise inputableExercise = this.mSheet
				.getInputableExercise();
		if (inputableExercise != null) {
			// Suppresses the TextWatcher, which would otherwise mark the exercise "normal" as soon
			// as the solution text is set.
			this.mNoTriggerInputTextChange = true;
			ArrayList<Input> inputs = inputableExercise.getInputs();

			for (int j = 0; j < inputs.size(); j++) {
				EditText editText = (EditText) this.mExerciseListener
						.getViewById(INPUTABLE_ID_PREFIX + j);
				if (editText != null) {
					String longAnswer = editText.getText().toString();

					String solution = inputs.get(j)
							.getFirstSolution();
					// For an exercise with a btbid the solution is blue. For one without, the
					// solution is green when the user had typed something and blue when the field
					// was empty. The typed text is replaced either way.
					if (solution != null) {
						editText.setText(solution);
						int color = BooktabApplication.BLUE;
						if (inputableExercise.getBtbid() == null) {
							if (longAnswer.equals(""))
								color = BooktabApplication.BLUE;
							else {
								color = BooktabApplication.GREEN;
							}
						}
						editText.setTextColor(color);
					}
				}
			}
			this.mNoTriggerInputTextChange = false;
			if (saveToPref) {
				this.mInputableChanged = true;
				if (edit != null)
					edit.putString(inputableExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ inputableExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}

		}

		// A correct box the user ticked turns green. A correct box left empty turns blue, gets
		// ticked and is marked shown. A wrong box is unticked and black. After this, the correct
		// boxes are ticked and the others are not.
		TickableExercise tickableExercise = this.mSheet.getTickableExercise();
		if (tickableExercise != null) {
			ArrayList<TickableItem> items = tickableExercise.getItems();
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					Checkbox checkbox = items.get(i)
							.getCheckbox();

					TickBox tb = (TickBox) this.mExerciseListener.getViewById(i + TICKABLE_ID_PREFIX);
					if (tb != null) {
						if (checkbox.isCorrect()) {
							if (tb.isChecked()) {
								tb.setBackgroundResource(R.drawable.spunta_traccia_verde);
								tb.setTextColor(BooktabApplication.GREEN);
								tb.setShown(false);
							} else {
								tb.setShown(true);
								tb.setBackgroundResource(R.drawable.spunta_traccia_blu);
								tb.setTextColor(BooktabApplication.BLUE);
							}
							tb.setChecked(true);
						} else {
							tb.setChecked(false);
							tb.setBackgroundResource(R.drawable.traccia_nera);
							tb.setTextColor(Color.BLACK);
						}
						tb.setCorrect(checkbox.isCorrect());
					}
				}
				// The flag is set when the items list exists; the status string is written below
				// even when it does not.
				if (saveToPref) {
					this.mTickableChanged = true;
				}
			}
			if (saveToPref && edit != null) {
				edit.putString(tickableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ tickableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}
		}

		DraggableExercise draggableExercise = this.mSheet
				.getDraggableExercise();

		// Draggables are moved onto their targets by the version-specific helper.
		if (draggableExercise != null) {
			if (draggableExercise.getVersion() == 1)
				showResultDraggableVersionOne(draggableExercise);
			else if (draggableExercise.getVersion() == 2) {
				showResultDraggableVersionTwo(draggableExercise);
			}
			if (saveToPref) {
				this.mDraggableChanged = true;
			}
		}

		SelectableExercise selectableExercise = this.mSheet
				.getSelectableExercise();
		// Selects the correct option. A spinner already on it is moved to 0 and back later, so the
		// adapter draws it in its showing-correct state.
		if (selectableExercise != null) {
			ArrayList<Select> selects = selectableExercise.getSelects();
			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {

					Spinner spinner = (Spinner) this.mExerciseListener
							.getViewById(i + SELECTABLE_ID_PREFIX);
					final OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
					final int currentPosition = adapter.getCurrentPosition();
					final int spinnerId = spinner.getId();
					final int correctPos = adapter.getCorrectPosition();

					adapter.setIsVerifing(false);
					adapter.setIsShowingCorrect(true);
					if (currentPosition != correctPos) {
						adapter.setResetToNormal(false);
						spinner.setSelection(correctPos);

					} else {
						// Already on the correct option: reset to 0 and reselect it later
						// so the adapter redraws it as correct
						adapter.setResetToNormal(false);
						spinner.setSelection(0);
						// The 100 ms wait runs on a new thread, not the UI thread. The handler
						// then sets the position on the thread that owns the views.
						Runnable postSpinner = new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// Empty on purpose
								}
								mDelayedRenderer.sendSpinnerPosition(spinnerId,
										correctPos, false);
							}
						};
						new Thread(postSpinner).start();
					}
				}
			}
			if (saveToPref && edit != null) {
				edit.putString(selectableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ selectableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}
		}

		// A single commit covers every status put above. With the old scheme edit is null and
		// nothing is stored.
		if (saveToPref && edit != null) {
			edit.commit();
		}
	}

	/**
	 * Walks labels and then images in id order and moves each into the first of its targets that
	 * can take it: a multiple target, or one with at most one child. currentIdLabel advances only
	 * when a view is found.
	 */
	private void showResultDraggableVersionTwo(DraggableExercise draggable) {
		int currentIdLabel = 0;
		ArrayList<Label> labels = draggable.getLabels();
		if (labels != null) {
			for (int i = 0; i < labels.size(); i++) {
				View labelView = this.mExerciseListener
						.getViewById(DRAGGABLE_ID_PREFIX + currentIdLabel);
				if (labelView == null) {
					Log.e("BOOKTAB",
							"Non trovo textview con id 32100" + currentIdLabel);
				} else {
					Label label = (Label) labelView.getTag();
					ArrayList<Integer> targets = label.getTargets();

					if (targets != null && targets.size() >= 1) {
						for (Integer targetIdObj : targets) {
							int targetId = targetIdObj.intValue();

							ViewGroup targetView = (ViewGroup) this.mExerciseListener
									.getViewById(DRAGGABLE_TRGT_ID_PREFIX + targetId);
							Target target = null;
							if (targetView != null) {
								target = (Target) targetView.getTag();
							} else {
								Log.e("BOOKTAB",
										"Hum.. layout per target "
												+ targets.get(0) + " nullo... WTF?!?!?");
							}

							// The view is detached from its current parent first, because a view
							// can have only one parent.
							if ((targetView != null && (target.isMultiple() || targetView
									.getChildCount() <= 1))) {

								((ViewGroup) labelView.getParent())
										.removeView(labelView);
								targetView.addView(labelView);
								break;
							}
						}

					}

					currentIdLabel++;
				}
			}
		}

		ArrayList<Img> imgs = draggable.getImgs();
		if (imgs != null) {
			for (int j = 0; j < imgs.size(); j++) {
				View imgView = this.mExerciseListener.getViewById(DRAGGABLE_ID_PREFIX + currentIdLabel);

				if (imgView == null) {
					Log.e("BOOKTAB",
							"Non trovo image con id 32100" + currentIdLabel);
				} else {
					Img img = (Img) imgView.getTag();

					ArrayList<Integer> targets = img.getTargets();
					if (targets != null && targets.size() >= 1) {
						for (Integer targetId : targets) {
							ViewGroup targetView = (ViewGroup) this.mExerciseListener
									.getViewById(DRAGGABLE_TRGT_ID_PREFIX + targetId.intValue());
							if (targetView == null)
								continue;
							Target target = (Target) targetView.getTag();
							if ((!target.isMultiple())
									&& (targetView.getChildCount() > 1))
								continue;
							((ViewGroup) imgView.getParent())
									.removeView(imgView);
							targetView.addView(imgView);
							break;
						}

					}

					currentIdLabel++;
				}
			}
		}
	}

	/**
	 * Item i owns the target view with id prefix + i. Labels and images of items without a target
	 * keep their place but still advance the shared counter. An item whose target view is missing
	 * is skipped before its labels are counted.
	 */
	private void showResultDraggableVersionOne(DraggableExercise dragxercise) {
		ArrayList<DraggableItem> items = dragxercise.getItems();
		int currentIdLabel = 0;
		for (int i = 0; i < items.size(); i++) {
			DraggableItem item = items.get(i);

			boolean noTarget = item.getTarget() == null;
			ViewGroup targetView = (ViewGroup) this.mExerciseListener
					.getViewById(DRAGGABLE_TRGT_ID_PREFIX + i);

			if ((!noTarget) && (targetView == null)) {
				continue;
			}

			ArrayList<Label> labels = item.getLabels();
			if (labels != null) {
				for (int j = 0; j < labels.size(); j++) {
					if (!(noTarget)) {
						View labelView = this.mExerciseListener
								.getViewById(DRAGGABLE_ID_PREFIX + currentIdLabel);
						((ViewGroup) labelView.getParent())
								.removeView(labelView);
						targetView.addView(labelView);
					}
					currentIdLabel++;
				}
			}

			ArrayList<Img> imgs = item.getImgs();

			if (imgs != null) {
				for (int j = 0; j < imgs.size(); j++) {
					if (!(noTarget)) {
						View imgView = this.mExerciseListener.getViewById(DRAGGABLE_ID_PREFIX + currentIdLabel);
						if (imgView != null) {
							((ViewGroup) imgView.getParent()).removeView(imgView);
							targetView.addView(imgView);
						}
					}

					currentIdLabel++;
				}
			}
		}
	}

	/**
	 * Colours typed inputs green or red, sends wrong draggables back, marks ticked boxes right or
	 * wrong, and re-renders spinners in verifying mode. It writes "verified" statuses and commits
	 * once at the end.
	 */
	private void verifyResult() {
		SharedPreferences.Editor edit = getEditorNew();

		InputableExercise inputableExercise = this.mSheet
				.getInputableExercise();

		if (inputableExercise != null) {
			ArrayList<Input> inputs = inputableExercise.getInputs();

			for (int j = 0; j < inputs.size(); j++) {
				EditText editText = (EditText) this.mExerciseListener
						.getViewById(INPUTABLE_ID_PREFIX + j);
				if (editText != null) {
					String longAnswer = editText.getText().toString();

					// Empty inputs keep their colour, so the learner sees only the answers that
					// were given.
					if (!(longAnswer.equals(""))) {
						int color = (inputs.get(j)).isSolution(longAnswer) ? BooktabApplication.GREEN
								: BooktabApplication.RED;
						editText.setTextColor(color);
					}
				}
			}

			if (edit != null)
				edit.putString(inputableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ inputableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
		}

		DraggableExercise draggableExercise = this.mSheet
				.getDraggableExercise();

		if (draggableExercise != null) {
			if (draggableExercise.getVersion() == 1)
				verifyResultDraggableVersionOne(draggableExercise);
			else if (draggableExercise.getVersion() == 2) {
				verifyResultDraggableVersionTwo(draggableExercise);
			}
		}

		TickableExercise tickableExercise = this.mSheet.getTickableExercise();
		if (tickableExercise != null) {
			ArrayList<TickableItem> items = tickableExercise.getItems();

			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					Checkbox checkbox = items.get(i)
							.getCheckbox();

					TickBox tb = (TickBox) this.mExerciseListener.getViewById(i + TICKABLE_ID_PREFIX);
					if (tb != null) {
						// Ticked boxes get a green or red mark and are flagged verified. Unticked
						// boxes go back to the black outline.
						if (tb.isChecked()) {
							if (checkbox.isCorrect()) {
								tb.setCorrect(true);
								tb.setBackgroundResource(R.drawable.spunta_traccia_verde);
								tb.setTextColor(BooktabApplication.GREEN);
							} else {
								tb.setCorrect(false);
								tb.setBackgroundResource(R.drawable.spunta_traccia_rossa);
								tb.setTextColor(BooktabApplication.RED);
							}
							tb.setVerified(true);
						} else {
							tb.setBackgroundResource(R.drawable.traccia_nera);
							tb.setTextColor(Color.BLACK);
						}
					}
				}
			}
			if (edit != null)
				edit.putString(tickableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ tickableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
		}

		SelectableExercise selectableExercise = this.mSheet
				.getSelectableExercise();
		if (selectableExercise != null) {
			ArrayList<Select> selects = selectableExercise.getSelects();
			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {
					Spinner spinner = (Spinner) this.mExerciseListener
							.getViewById(i + SELECTABLE_ID_PREFIX);

					if (spinner != null) {
						final OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
						final int spinnerId = spinner.getId();
						// A spinner at position 0 is left as is. Others go to 0 and, after 100 ms,
						// back to the same position through the handler, so the adapter redraws in
						// verifying mode.
						final int currentPos = spinner.getSelectedItemPosition();
						if (currentPos != 0) {
							adapter.setIsShowingCorrect(false);
							adapter.setIsVerifing(true);
							adapter.setResetToNormal(false);
							spinner.setSelection(0);
							adapter.setResetToNormal(false);
							Runnable postSpinner = new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										// Empty on purpose
									}
									mDelayedRenderer.sendSpinnerPosition(
											spinnerId, currentPos, false);
								}
							};
							new Thread(postSpinner).start();
						}
					}
				}
			}

			if (edit != null) {
				edit.putString(selectableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ selectableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
			}
		}

		if (edit != null)
			edit.commit();
	}

	/**
	 * Writes the "normal" status when asked. The images themselves are hidden by resetResult
	 * through mImgViews.
	 */
	private void resetHiddenResult(HiddenExercise hiddenExercise,
			SharedPreferences.Editor edit, boolean saveToPref) {
		if (hiddenExercise != null) {
			if (saveToPref) {
				edit.putString(hiddenExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ hiddenExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
			}

			this.mHiddenChanged = true;
		}
	}

	/**
	 * With bKeepLongAnswers true, typed inputs and ticks stay; hidden images, draggables and
	 * spinners are reset in either case. With saveToPref, "normal" statuses are written and
	 * committed.
	 */
	private void resetResult(boolean bKeepLongAnswers, boolean saveToPref) {
		SharedPreferences.Editor edit = getEditorNew();

		// Without an editor, the old scheme, saving is turned off. resetHiddenResult and the puts
		// below would otherwise be handed a null editor.
		if ((saveToPref) && (edit == null)) {
			saveToPref = false;
		}

		ArrayList<HiddenExercise> hiddenExercises = this.mSheet
				.getHiddenExercises();
		if (hiddenExercises != null) {
			for (int i = 0; i < hiddenExercises.size(); i++) {
				resetHiddenResult(hiddenExercises.get(i), edit, saveToPref);
			}
		}

		// Hides every hidden-exercise image built so far. The views are kept, so a later
		// showHiddenResult only toggles them.
		for (Img img : this.mImgViews.keySet()) {
			ArrayList<ImageView> imgviews = this.mImgViews.get(img);
			for (ImageView imgView : imgviews) {
				imgView.setVisibility(View.INVISIBLE);
			}
		}

		if (!(bKeepLongAnswers)) {
			InputableExercise inputableExercise = this.mSheet
					.getInputableExercise();
			if (inputableExercise != null) {
				ArrayList<Input> inputs = inputableExercise.getInputs();
				for (int j = 0; j < inputs.size(); j++) {
					EditText editText = (EditText) this.mExerciseListener
							.getViewById(INPUTABLE_ID_PREFIX + j);
					if (editText != null) {
						editText.setText("");
						editText.setTextColor(Color.BLACK);
					}

				}

				if (saveToPref) {
					edit.putString(inputableExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ inputableExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
				}

				this.mInputableChanged = true;
			}
		}

		// Draggables are reset even when answers are kept, so showResults can place them from
		// their start positions.
		resetDraggable();

		if (!(bKeepLongAnswers)) {
			TickableExercise tickableExercise = this.mSheet
					.getTickableExercise();
			if (tickableExercise != null) {
				ArrayList<TickableItem> items = tickableExercise.getItems();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						TickBox tb = (TickBox) this.mExerciseListener
								.getViewById(i + TICKABLE_ID_PREFIX);
						if (tb != null) {
							tb.setTextColor(Color.BLACK);
							tb.setBackgroundResource(R.drawable.traccia_nera);
							tb.setChecked(false);
							tb.setCorrect(false);
							tb.setShown(false);
							tb.setVerified(false);
						}
					}
				}

				if (saveToPref) {
					Log.d("BOOKTAB",
							"Stato " + tickableExercise.getBtbid() + " normal");
					edit.putString(tickableExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ tickableExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
				}

				this.mTickableChanged = true;
			}
		}

		SelectableExercise selectableExercise = this.mSheet
				.getSelectableExercise();

		if (selectableExercise != null) {
			ArrayList<Select> selects = selectableExercise.getSelects();

			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {
					Spinner spinner = (Spinner) this.mExerciseListener
							.getViewById(i + SELECTABLE_ID_PREFIX);
					if (spinner != null) {
						final OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
						adapter.setIsVerifing(false);
						adapter.setIsShowingCorrect(false);
						// resetToNormal before the selection lets the adapter drop the verifying
						// and showing-correct look as it redraws position 0.
						adapter.setResetToNormal(true);
						spinner.setSelection(0);
					}
				}

			}
			if (saveToPref) {
				edit.putString(selectableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ selectableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
			}
		}

		// Lets showResults run again after a reset.
		this.areResultsVisible = false;

		if (edit != null)
			edit.commit();
	}

	/**
	 * Dispatches on the draggable version and marks the draggable exercise changed, so onSave
	 * syncs it.
	 */
	private void resetDraggable() {
		DraggableExercise draggableExercise = this.mSheet
				.getDraggableExercise();
		if (draggableExercise != null) {
			Log.d("BOOKTAB", "resetDraggable " + draggableExercise.getVersion());
			if (draggableExercise.getVersion() == 1)
				resetDraggableVersionOne(draggableExercise);
			else if (draggableExercise.getVersion() == 2) {
				resetDraggableVersionTwo(draggableExercise);
			}
			this.mDraggableChanged = true;
		}
	}

	private void resetDraggableVersionTwo(DraggableExercise draggableExercise) {
		
		// rimetto i target a visibility "invisible"
		for (Target target : draggableExercise.getTargets()) {
			// Hides and clears padding on the first child of each version-two target before the
			// labels and images are moved out.
			ViewGroup wrapper = (ViewGroup) mExerciseListener.getViewById(target.getId()+DRAGGABLE_TRGT_ID_PREFIX);
			if (wrapper != null) {
				if (wrapper.getChildCount() > 0) {
					View imgView = wrapper.getChildAt(0);
					imgView.setPadding(0, 0, 0, 0);
					imgView.setVisibility(View.INVISIBLE);
				}
			}
		}

		ArrayList<Label> theLabels = draggableExercise.getLabels();
		int id = 0;
		if (theLabels != null) {
			for (int i = 0; i < theLabels.size(); i++) {

				// id di partenza per draggable drag item view e' 32100, va da li in avanti
				TextView labelTextView = (TextView) mExerciseListener.getViewById(id+DRAGGABLE_ID_PREFIX);
				if (labelTextView != null) {

					Label label = theLabels.get(i);

					ViewGroup labelContainer = (ViewGroup) labelTextView.getParent();
					labelContainer.removeView(labelTextView);

					String color = label.getColor();
					if ((color != null) && (!"".equals(color))) {
						labelTextView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
					} else {
						labelTextView.setTextColor(Color.BLACK);
					}

					int x = (int) (label.getX() * mScaleFactor);
					int y = (int) (label.getY() * mScaleFactor);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = x;
					params.topMargin = y;

					labelTextView.setVisibility(View.VISIBLE);
					
					mRelativeLayout.addView(labelTextView, params);

					id++;

				}
			}
		}

		ArrayList<Img> theImgs = draggableExercise.getImgs();
		if (theImgs != null) {
			for (int i = 0; i < theImgs.size(); i++) {
				
				// id di partenza per draggable drag item view e' 32100, va da li in avanti
				ImageView imageView = (ImageView) mExerciseListener.getViewById(id+DRAGGABLE_ID_PREFIX);
				ViewGroup imgContainer = (ViewGroup) imageView.getParent();
				imageView.setVisibility(View.INVISIBLE);
				imgContainer.removeView(imageView);

				// The tags hold Integers set by the builders; the cast unboxes them.
				int x = (int) imageView.getTag(R.id.original_x_pos);
				int y = (int) imageView.getTag(R.id.original_y_pos);
				int w = (int) imageView.getTag(R.id.original_w_pos);
				int h = (int) imageView.getTag(R.id.original_h_pos);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;
				mRelativeLayout.addView(imageView, params);
				imageView.setVisibility(View.VISIBLE);

				id++;
			}
		}
		
	}

	/**
	 * Same as the version-two reset, but targets are found by item index and labels and images are
	 * walked per item in build order.
	 */
	private void resetDraggableVersionOne(DraggableExercise draggableExercise) {

		ArrayList<DraggableItem> theItems = draggableExercise.getItems();

		// rimetto i target a visibility "invisible"
		for (int i = 0; i < theItems.size(); i++) {

			DraggableItem draggableItem = theItems.get(i);
			if (draggableItem.getTarget() != null) {
				ViewGroup wrapper = (ViewGroup) mExerciseListener.getViewById(i+DRAGGABLE_TRGT_ID_PREFIX);
				if (wrapper != null) {
					if (wrapper.getChildCount() > 0) {
						View imgView = wrapper.getChildAt(0);
						imgView.setPadding(0, 0, 0, 0);
						imgView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		int id = 0;  // in ogni draggableItem puo esserci piu' di una label! l'id serve per handling univoco per poterle rigenerare
		for (int i = 0; i < theItems.size(); i++) {


			DraggableItem draggableItem = theItems.get(i);
			
			// labels
			ArrayList<Label> theLabels = draggableItem.getLabels();
			if (theLabels != null) {
				for (int n = 0; n < theLabels.size(); n++) {

					// id di partenza per draggable drag item view e' 32100, va da li in avanti
					TextView labelTextView = (TextView) mExerciseListener.getViewById(id+DRAGGABLE_ID_PREFIX);
					if (labelTextView != null) {

						Label label = theLabels.get(n);

						ViewGroup labelContainer = (ViewGroup) labelTextView.getParent();
						labelContainer.removeView(labelTextView);

						String color = label.getColor();
						if ((color != null) && (!"".equals(color))) {
							labelTextView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
						} else {
							labelTextView.setTextColor(Color.BLACK);
						}
						Log.d("BOOKTAB", "DRAGGABLE v1 LABEL reset fontsize: "+ labelTextView.getTextSize());

						int x = (int) (label.getX() * mScaleFactor);
						int y = (int) (label.getY() * mScaleFactor);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.leftMargin = x;
						params.topMargin = y;

						labelTextView.setVisibility(View.VISIBLE);

						mRelativeLayout.addView(labelTextView, params);

						id++;
					}
				}
			}

			// images
			ArrayList<Img> theImgs = draggableItem.getImgs();
			if (theImgs != null) {
				for (int n = 0; n < theImgs.size(); n++) {

					// id di partenza per draggable drag item view e' 32100, va da li in avanti
					ImageView imageView = (ImageView) mExerciseListener.getViewById(id+DRAGGABLE_ID_PREFIX);
					if (imageView != null) {

						ViewGroup imgContainer = (ViewGroup) imageView.getParent();

						imageView.setVisibility(View.INVISIBLE);
						imgContainer.removeView(imageView);

						int x = (int) imageView.getTag(R.id.original_x_pos);
						int y = (int) imageView.getTag(R.id.original_y_pos);
						int w = (int) imageView.getTag(R.id.original_w_pos);
						int h = (int) imageView.getTag(R.id.original_h_pos);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
						params.leftMargin = x;
						params.topMargin = y;

						mRelativeLayout.addView(imageView, params);
						imageView.setVisibility(View.VISIBLE);
					}
					
					id++;					
				}
				
				
			}
		}
	}

	/**
	 * Places each sheet image at its scaled position. PDF images show their first page, and raster
	 * images are shrunk when the scale is below 1. Centered images ignore x and y and are centered
	 * in the page layer. A PDF that fails to open ends the method, so later images are not added.
	 */
	private void addImages() {

		ArrayList<Img> theImgs = mSheet.getImgs();
		for (Img img : theImgs) {

			int x = img.getX();
			int y = img.getY();

			float targetScaleFactor = mScaleFactor;

			int finalX = (int)(x * targetScaleFactor);
			int finalY = (int)(y * targetScaleFactor);

			String link = img.getUri();
			String imagePath = mUnit.getUnitBasePath() + File.separator + link;
			// The path goes through FileUtil.guessImg before the extension check, so the file
			// actually found decides between PDF and bitmap.
			imagePath = FileUtil.guessImg(imagePath);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = finalX;
			params.topMargin = finalY;

			ImageView sheetObject = new ImageView(mContext);

			if (imagePath.endsWith(".pdf")) {

				sheetObject.setScaleType(ImageView.ScaleType.FIT_XY);

				Document doc = new Document();
				int res = doc.Open(imagePath, null);
				if (res < 0) {
					Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
					return;
				}

				Bitmap bitImp = PDFutil.createPageBitmap(0, doc, (int) doc.GetPageWidth(0), 0, true);

				sheetObject.setImageBitmap(bitImp);

				// A centered image is wrapped in a full-size LinearLayout with centre gravity, so
				// its position comes from the gravity instead of the margins.
				if (img.isCentered() == true) {

					LinearLayout imageLayout = new LinearLayout(mContext);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					imageLayout.setGravity(Gravity.CENTER);
					imageLayout.addView(sheetObject, params2);

					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					mRelativeLayout.addView(imageLayout, params3);

				} else {
					mRelativeLayout.addView(sheetObject, params);
				}


			} else {
				Bitmap myBitmap = ImageUtil.getBitmapFromFile(imagePath);

				// ridimensiona l'immagine solo se il fattore di scala la riduce
				if (mScaleFactor < 1) {
					int w = myBitmap.getWidth();
					int h = myBitmap.getHeight();
					float targetWidth = w * targetScaleFactor;
					float targetHeight = h * targetScaleFactor;
					// With a scale of 0.75, a 400x200 bitmap is shown at 300x150. At 1 or more the
					// bitmap is shown as decoded.
					sheetObject.setImageBitmap(ImageUtil.resizeBitmap(myBitmap, (int) targetWidth, (int) targetHeight));
				} else {
					sheetObject.setImageBitmap(myBitmap);
				}

				if (img.isCentered() == true) {

					LinearLayout imageLayout = new LinearLayout(mContext);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					imageLayout.setGravity(Gravity.CENTER);
					imageLayout.addView(sheetObject, params2);

					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

					mRelativeLayout.addView(imageLayout, params3);

				} else {
					mRelativeLayout.addView(sheetObject, params);
				}
			}
		}
	}

	/**
	 * Each box becomes a Button over its scaled rectangle, optionally coloured and translucent. On
	 * click: an opensheet of 0 or more switches multisheet; otherwise an openpopup opens a page;
	 * otherwise a video and an external URL are opened when present.
	 */
	private void addBoxes() {

		ArrayList<Box> theBoxes = mSheet.getBoxes();
		if (theBoxes.size() > 0) {

			for (Box box : theBoxes) {

				int x = box.getX();
				int y = box.getY();
				int w = box.getW();
				int h = box.getH();

				Log.d("BOOKTAB", "Added box at x: "+x+" y: "+y);

				// posizione e dimensioni del box scalate con mScaleFactor
				w = (int) (w * mScaleFactor);
				h = (int) (h * mScaleFactor);

				x = (int) (x * mScaleFactor);
				y = (int) (y * mScaleFactor);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;

				Button box_btn = new Button(mContext);
				box_btn.setTag(box);

				String box_color = box.getColor();

				if ((box_color != null) && !box_color.equals("")) {

					box_color = StringUtil.parseColor(box_color);

					try {
						// A colour that cannot be parsed is logged, and the box becomes white
						// instead.
						box_btn.setBackgroundColor(Color.parseColor(box_color));

						float alpha = box.getAlpha();
						if (alpha < 1f) {
							box_btn.setAlpha(alpha);
						}

					} catch (Exception e) {
						Log.e("BOOKTAB", e.getMessage());
						int defaultColor = Color.WHITE;
						box_btn.setBackgroundColor(defaultColor);
					}
				} else {

					// A box without a colour is fully transparent, so it acts as an invisible
					// hotspot over the page.
					box_btn.setBackgroundColor(0x00000000);

					float alpha = box.getAlpha();
					if (alpha < 1f) {
						box_btn.setAlpha(alpha);
					}
				}

				mRelativeLayout.addView(box_btn, params);

				box_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.d("BOOKTAB", "cliccato box su sheetactivity");

						Box box = (Box) v.getTag();

						int opensheet = box.getOpensheet();
						// A negative opensheet means the box does not switch sheets.
						if (opensheet >= 0) {

							changeMultiSheet(opensheet);

						} else {

							String openpopup = box.getOpenpopup();
							if (openpopup != null) {

								Log.d("BOOKTAB", "[OPENPOPUP] Box di tipo link per openpopup dentro uno sheet: " + openpopup);

								if (mUnitResourceManager == null) {
									mUnitResourceManager = new UnitResourceManager(mContext.getApplicationContext());
								}

								BooktabUtil.openPage(mContext, mUnit, openpopup, true, mPageId);

							} else {

								Video video = box.getVideo();
								if (video != null) {
									String mediaUri = mVolume.getBasePath() + File.separator + mUnitId + File.separator + video.getUri();
									File mediaFile = new File(mediaUri);
									// A missing video that the manifest knows starts a download
									// and ends the click handler. An unknown one ends the screen.
									if (mediaFile.exists() == false) {

										VolumeManager volumeManager = new VolumeManager(mContext);
										Volume.UnitV theUnit = mVolume.getUnit(mUnitId);

										Resource resource = ManifestManager.getResourceByFileGuessingExtension(volumeManager, mVolume, mUnitId, video.getUri(), mContext);
										if (resource != null) {

											// va tentato download, sospendo sheet
											mAborting = true;
											mResourceMissingHandler.manageResource(resource, false, null);
											return;
										} else {

											Log.e("BOOKTAB", "impossibile trovare il file " + theUnit.getBtbid() + File.separator + video.getUri());
											Toast.makeText(mContext, R.string.error_open_image, Toast.LENGTH_LONG).show();
											mExerciseListener.doFinish();
											return;
										}
									}

									Intent intent = VideoPlayerActivity.getActionHandler(mContext, mVolumeId, video.getBtbid(), getLinkPath(video.getUri()), video.getStartAt(), video.getStopAt(), video.getSubtitles());
									mContext.startActivity(intent);
								}

								// apertura url esterno
								String browser = box.getBrowser();
								if (browser != null) {
									try {
										Uri uri = Uri.parse(browser);
										mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
									} catch (Exception e) {
										Log.e("BOOKTAB", "Errore aprendo [" + browser + "] : " + e.getMessage());
										Toast.makeText(mContext, "Impossibile aprire l'URL richiesto", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Places a button for each link at its scaled position. Plusbook links that belong elsewhere
	 * are skipped or redirected to that plusbook's landing page. The look comes from a named icon,
	 * or a black translucent rectangle when there is none. Type 4 opens a sheet, and type 12 opens
	 * a map.
	 */
	private void addLinks() {
		ArrayList<Link> links = mSheet.getLinks();
		if (links.size() > 0) {
			float min_screen_dimension = mScaleFactor;
			for (Link l : links) {
				int lx = l.getX();
				int ly = l.getY();
				float ox = lx * min_screen_dimension;
				float oy = ly * min_screen_dimension;
				ImageButton link_view;

				String sourceLinkPlusbook = "";
				boolean isMyLink = true;
				String link_btbid = l.getBtbid();

				Log.d("BOOKTAB", "POPUP sheet: " + mSheetBtbid + " link: " + l.getBtbid());

				// Se sono su un plusbook gestisco i link se sono del mio
				// plusbook
				if (mPlusbook != null) {
					// PlusBookUtil.isElementValid decides whether the link belongs to the current
					// plusbook. A foreign link is dropped in "hidden" mode; otherwise the first
					// comma-separated entry names the owning plusbook.
					boolean MY_SHEET_LINK = true;
					sourceLinkPlusbook = l.getPlusbook();
					if (sourceLinkPlusbook != null) {
						// Controllo visibilità
						MY_SHEET_LINK = PlusBookUtil.isElementValid(sourceLinkPlusbook, mPlusbook.getId());
					}
					if (!MY_SHEET_LINK) {
						if (mLinkMode.equals("hidden")) {
							Log.d("BOOKTAB", "Skippo link non mio e linkmode hidden");
							continue;
						} else {
							sourceLinkPlusbook = sourceLinkPlusbook.split(",")[0];
							isMyLink = false;
						}
					} else {
						sourceLinkPlusbook = "";
					}
				} else {
					// non sono su un plusbook allora imposto il mio
					sourceLinkPlusbook = "";
				}

				String icon_id;

				if (isMyLink) {
					icon_id = l.getIcon();
				} else {
					// I link degli altri sono sempre associati a write
					icon_id = "write";
				}

				Log.d("BOOKTAB", "POPUP icon " + icon_id);

				link_view = new ImageButton(mContext);
				android.widget.RelativeLayout.LayoutParams oParams;
				// imposta icona
				if (icon_id == null) {
					// il link non ha l'icona: sfondo nero con la trasparenza del link
					int[] idim = l.getBox();
					link_view.setBackgroundColor(Color.BLACK);

					Log.d("BOOKTAB", "Link alpha: " + l.getAlpha());
					link_view.setAlpha(l.getAlpha());
					int obx = (int) (idim[0] * min_screen_dimension);
					int oby = (int) (idim[1] * min_screen_dimension);
					oParams = new android.widget.RelativeLayout.LayoutParams(obx, oby);
				} else {
					int osize_w = 0;
					int osize_h = 0;
					String linkIconFile = mUnit.getIcons().get(icon_id);
					// A link whose icon name is not in the unit's icon map is skipped.
					if (linkIconFile == null) {
						Log.e("BOOKTAB", " ^^^^^^ Riferimento all'icona " + icon_id + " inesistente! ^^^^^^^^^^ ");
						// TODO: Manage warning message.
						continue;
					}
					String linkIconFilePath = mUnit.getUnitBasePath() + File.separator + linkIconFile;
					Bitmap iconImage = ImageUtil.getBitmapFromFile(linkIconFilePath);
					int orig_h = iconImage.getHeight();
					int orig_w = iconImage.getWidth();
					// Icons are shown at half their pixel size, times the page scale. The integer
					// halving comes first: an 81x60 icon at 1.5 gives 40*1.5=60 and 30*1.5=45.
					osize_w = (int) (orig_w / 2 * min_screen_dimension);
					osize_h = (int) (orig_h / 2 * min_screen_dimension);

					oParams = new android.widget.RelativeLayout.LayoutParams(osize_w, osize_h);

					float scaleWidth = ((float) osize_w) / orig_w;
					float scaleHeight = ((float) osize_h) / orig_h;

					// At an exact factor of 1 the bitmap is used as decoded. Otherwise a scaled
					// copy is made and the original is recycled, because it is not used again.
					if (scaleWidth == 1 && scaleHeight == 1) {
						// Bitmap non scalata
						link_view.setImageBitmap(iconImage);
						link_view.setBackgroundColor(Color.TRANSPARENT);
					} else {
						try {
							// Matrice di scalatura
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleHeight);
							Bitmap resizedBitmap = Bitmap.createBitmap(iconImage, 0, 0, orig_w, orig_h, matrix, true);
							// Elimino bitmap precedente dalla memoria
							iconImage.recycle();
							// Associo img
							link_view.setImageBitmap(resizedBitmap);
							link_view.setBackgroundColor(Color.TRANSPARENT);
						} catch (IllegalArgumentException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (RuntimeException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (Exception e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
				// Links of the current plusbook get a listener by type. Type 4 uses the first
				// entry of the target array, and type 12 the entry under key 0. Other types get no
				// click action.
				if (isMyLink) {
					final SparseArray<LinkTarget> value = l.getTarget();
					// tipo 4: link a una sheet
					if (l.getType() == 4) {
						Sheet sheet = (Sheet) value.get(value.keyAt(0));
						boolean MY_SHEET = true;
						String sourceSheetPlusbook = null;
						if (sheet != null) {
							sourceSheetPlusbook = sheet.getPlusbook();
							// A target sheet that belongs to some plusbook is checked against the
							// current plusbook, like the link itself.
							if (sourceSheetPlusbook != null && mPlusbook != null) {
								Log.d("BOOKTAB", "Trovato plusbook per sheet: " + sourceSheetPlusbook);
								// E' una sheet di qualche plusbook, devo quindi
								// verificarne la visibilita tramite label del
								// mio plusbook.
								MY_SHEET = PlusBookUtil.isElementValid(sourceSheetPlusbook, mPlusbook.getId());
							}
						}

						String plusbookSourceName = "";
						if (sourceSheetPlusbook != null) {
							if (!MY_SHEET) {
								if (mSheetMode.equals("hidden")) {
									Log.d("BOOKTAB", "Skippo link non mio e linkmode hidden");
									continue;
								} else {
									plusbookSourceName = sourceSheetPlusbook.split(",")[0];
								}
							}
						}

						if (MY_SHEET) {
							// Una normale sheet di un plusbook
							link_view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Log.d("BOOKTAB", "POPUP apro popup da " + mVolumeId + "," + mUnitId + "," + mPageId + "," + mSheetId + "," + mMultiSheetId + " TARGET: " + link_btbid);
									// Opens the linked sheet in a new SheetActivity, passing the
									// current ids and the link btbid.
									Intent intent = SheetActivity.getActionHandler(mContext, mVolumeId, mUnitId, mPageId, mSheetId, mMultiSheetId, link_btbid);
									mContext.startActivity(intent);
								}
							});
						} else {
							final Volume.PlusBook plusbook = mVolume.getPlusBook(plusbookSourceName);
							// e' la sheet di un altro plusbook apro il plusbook
							// altro
							link_view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbook.getDefaultSheet());
									mActivity.startActivity(intent);
								}
							});
						}

					// tipo 12: link a una mappa
					} else if (l.getType() == 12) {
						final MapTarget maplink = (MapTarget) value.get(0);
						link_view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// An existing local map file opens in MapsActivity. Otherwise the
								// map is looked up in the manifest as <unit real btbid>/<href> and
								// handed to the download handler with the tapped view.
								File fileMapPrimitive = new File(maplink.getLinkPath());
								if (!fileMapPrimitive.exists()) {
									VolumeManager volumeManager = new VolumeManager(mContext);
									String resourceId = mUnit.getBtbidReal() + "/" + maplink.getHref();
									Resource r = ManifestManager.getResourceByFile(resourceId, volumeManager, mVolume, mUnitId);
									if (r != null) {
										mResourceMissingHandler.manageResource(r, false, v);
									} else {
										// Errore nell'apertura della mappa
										Toast.makeText(mContext, "Impossibile trovare il file mappa.", Toast.LENGTH_LONG).show();
									}
								} else {
									String mapid = maplink.getBtbid();
									Intent mapIntent = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, mUnitId, getBtbid(mPageId), getPageId(mPageId), mapid, fileMapPrimitive.getAbsolutePath());
									mContext.startActivity(mapIntent);
								}
							}
						});
					}
				} else {
					// Link di un altro plusbook.
					final Volume.PlusBook plusbook = mVolume.getPlusBook(sourceLinkPlusbook);
					// Gestisco il link perchè punta ad un plusbook
					link_view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbook.getDefaultSheet());
							mActivity.startActivity(intent);
						}
					});
				}

				// Margins are set after the layout params were chosen in one of the icon branches
				// above.
				oParams.leftMargin = (int) ox;
				oParams.topMargin = (int) oy;

				try {
					Log.d("BOOKTAB", "Aggiungo LINK " + l.getBtbid());
					mRelativeLayout.addView(link_view, oParams);
				} catch (IllegalArgumentException e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				} catch (RuntimeException e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				} catch (Exception e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Free inputs that do not belong to an exercise. Their ids are EDIT_ID_PREFIX + count,
	 * matching onSave. Saved text is restored from "<prefix>#et#<n>" in the old scheme, or from
	 * the "text" field of the JSON stored under the input btbid.
	 */
	private void addInputs(String oEditTextTag, SharedPreferences pref) {
		int count = 0;
		ArrayList<Input> inputArray = mSheet.getInputs();
		for (Input i : inputArray) {
			String btbid = i.getBtbid();

			EditText textInput = new EditText(mContext);

			if (mReadOnly) {
				textInput.setEnabled(false);
			}

			if (mTypeFace != null) {
				textInput.setTypeface(mTypeFace);
			}

			textInput.setId(EDIT_ID_PREFIX + count);
			textInput.setSingleLine(false);

			int border_thickness = i.getBorderThickness();
			if (border_thickness > 0) {
				// bordato
				textInput.setBackgroundResource(R.drawable.rounded_edittext_states);
			} else {
				String background = i.getBackgroundColor();
				if (background != null && !"".equals(background)) {
					// non bordato con background
					textInput.setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
				} else {
					// non bordato
					textInput.setBackgroundResource(R.drawable.plain_edittext_states);
				}
			}

			int text_size_dp = 12;
			// Without a size, an input wraps its width and is 25 units high, scaled.
			int default_textview_width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			int default_textview_height = (int) (25 * mScaleFactor);

			int i_w = i.getW();
			int wt;
			if (i_w > 0) {
				wt = (int) (i_w * mScaleFactor);
			} else {
				wt = default_textview_width;
			}

			int i_h = i.getH();
			int ht;
			if (i_h > 0) {
				ht = (int) (i_h * mScaleFactor);

				// Text size is the scaled height minus 8 px, at least 12, but not above the
				// EditText's default size. A height of 20 at 1.5 gives 30 px, so 22 px unless the
				// default is smaller.
				float iTextSize = (float) (ht - 8);
				if (iTextSize < text_size_dp) {
					iTextSize = text_size_dp;
				}

				float current_size = textInput.getTextSize();
				if (current_size < iTextSize) {
					iTextSize = current_size;
				}

				textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
				textInput.setPadding(2, 2, 2, 2);
			} else {
				// imposto la grandezza di default
				ht = default_textview_height;
			}
			int ox_int = (int) (i.getX() * mScaleFactor);
			int oy_int = (int) (i.getY() * mScaleFactor);
			RelativeLayout.LayoutParams mLayoutText = new RelativeLayout.LayoutParams(wt, ht);
			mLayoutText.leftMargin = ox_int;
			mLayoutText.topMargin = oy_int;
			// valore salvato nelle preferences
			String tValue = "";

			if (!mBtbidEnable) {
				tValue = pref.getString(oEditTextTag + "#et#" + count, "");
			} else {
				String jsondata = pref.getString(btbid, null);
				if (jsondata != null) {
					try {
						JSONObject resp = new JSONObject(jsondata);
						tValue = resp.optString("text");
					} catch (JSONException e) {

					}
				}
			}

			// An empty saved value leaves the field empty instead of calling setText.
			if (!tValue.equals("")) {
				textInput.setText(tValue);
			}
			mRelativeLayout.addView(textInput, mLayoutText);
			count++;
		}
	}

	/**
	 * Adds an audio button for each audio visible to the current plusbook. The index counts only
	 * the buttons actually added.
	 */
	private void addAudios() {
		ArrayList<Audio> mAudios = mSheet.getAudios();
		if (mAudios.size() > 0) {
			int count = 0;
			String unitPath = mUnit.getUnitBasePath() + File.separator;
			String pause_icon = mUnit.getIcons().get("pause");
			if (pause_icon != null) {
				pause_icon = unitPath + pause_icon;
			}

			String play_icon = mUnit.getIcons().get("play");
			if (play_icon != null) {
				play_icon = unitPath + play_icon;
			}

			String stop_icon = mUnit.getIcons().get("stop");
			if (stop_icon != null) {
				stop_icon = unitPath + stop_icon;
			}

			for (Audio a : mAudios) {
				if (mPlusbook != null) {
					// Verifico che l'audio sia visibile al plusbook
					String plusbook = a.getPlusbook();
					if (plusbook != null && !PlusBookUtil.isElementValid(plusbook, mPlusbook.getId())) {
						continue;
					}
				}

				addAudioButton(a, count, play_icon, pause_icon, stop_icon);
				count++;
			}
		}
	}

	private void addVideos() {
		ArrayList<Video> videoArray = mSheet.getVideos();
		if (videoArray != null) {
			for (Video v : videoArray) {
				addVideo(v);
			}
		}
	}

	/**
	 * Shows a sheet video. A missing file is sent to the download handler when the manifest knows
	 * it. An existing file gets the player fragment, or, for an embed, a WebView when online or an
	 * alternative text when offline.
	 */
	private void addVideo(Video v) {
		Toast.makeText(mContext, "ADD VIDEO DI SHEETEXERCISE.", Toast.LENGTH_LONG).show();
		if (v != null) {
			Log.d("BOOKTAB", "video.getEmbed() " + v.getEmbed() + "video.getUri()" + v.getUri());

			String path = getLinkPath(v.getUri());
			File videofile = new File(path);

			// controllo se il file esiste
			if (!videofile.exists()) {
				// se il file non esiste cerco la risorsa video nel manifest
				Log.e("BOOKTAB", "Il file video non esiste " + videofile.getAbsolutePath());
				VolumeManager volumeManager = new VolumeManager(mContext);
				String resourceId = mUnit.getBtbidReal() + "/" + v.getUri();
				Resource r = ManifestManager.getResourceByFile(resourceId, volumeManager, mVolume, mUnitId);
				Log.d("BOOKTAB", "Video resource: " + resourceId);
				// File still not downloaded
				if (r != null) {
					mResourceMissingHandler.manageResource(r, false, null);
				} else {
					Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
				}
			} else {
				// Se il file video alla fine esiste
				int x = v.getX();
				int y = v.getY();
				int w = v.getW();
				int h = v.getH();
				boolean centered = v.isCentered();

				float moltiplyBy = mScaleFactor;
				int ox_int = (int) (x * moltiplyBy);
				int oy_int = (int) (y * moltiplyBy);
				// A width of 0 means the model gave no size, so MediaPlayer reads it from the
				// file. If preparing fails, w and h stay as given.
				if (w == 0) {
					MediaPlayer player;
					try {
						player = new MediaPlayer();
						player.setDataSource(path);
						player.prepare();
						w = player.getVideoWidth();
						h = player.getVideoHeight();
						Log.d("BOOKTAB", "w: " + w);
						Log.d("BOOKTAB", "h: " + h);
						player.release();
					} catch (IOException e) {
						Log.d("BOOKTAB", e.getMessage());
					}
				}
				// w ed h del video
				int wr = (int) (w * moltiplyBy);
				int hr = (int) (h * moltiplyBy);
				// getWidth() is 0 until the page layer has been measured, so the cap applies only
				// after layout. When it applies, the aspect ratio is kept: 1500x900 in a 1200 wide
				// layer becomes 1200x720.
				if (mRelativeLayout.getWidth() > 0 && wr > mRelativeLayout.getWidth()) {
					hr = hr * mRelativeLayout.getWidth() / wr;
					wr = mRelativeLayout.getWidth();
					Log.d("BOOKTAB", "wr > mRelativeLayout.getWidth()  hr: " + hr + " wr: " + wr);
				}

				RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(wr, hr);
				vParams.leftMargin = ox_int;
				vParams.topMargin = oy_int;
				// A centered video ignores its x. With y at 0 it gets a top margin of 20 units,
				// scaled.
				if (centered) {
					vParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					if (oy_int == 0)
						vParams.topMargin = (int) (20 * moltiplyBy);
				}

				Log.d("BOOKTAB", "DIMENSIONI PARENT LARGHEZZA" + mRelativeLayout.getWidth() + " ALTEZZA: " + mRelativeLayout.getHeight() + " altezza rel wr:" + wr);
				Log.d("BOOKTAB", "LARGHEZZA VIDEO: " + w);
				Log.d("BOOKTAB", "ALTEZZA VIDEO: " + h);
				Log.d("BOOKTAB", "X VIDEO: " + x);
				Log.d("BOOKTAB", "Y VIDEO: " + y);
				Log.d("BOOKTAB", "VIDEO CENTRATO: " + centered);
				if (v.getUri() != null) {
					RelativeLayout rly = new RelativeLayout(mContext);
					rly.setId(R.id.sheet_relative_layout_video_id);
					// The fragment goes into a new container with a fixed id. The transaction
					// commit is asynchronous, and the stored position, subtitle state and playing
					// flag are applied to the fragment right away.
					mRelativeLayout.addView(rly, vParams);
					FragmentManager fragmentManager = mActivity.getFragmentManager();
					mVideoPlayerFragment = new VideoPlayerFragment();
					fragmentManager.beginTransaction().add(R.id.sheet_relative_layout_video_id, mVideoPlayerFragment, "videoplayer").commit();
					mVideoPlayerFragment.setCurrentPosition(mVideoPosition);
					mVideoPlayerFragment.setSubtitleActive(mVideoSubtitle);
					if (mVideoPlaying) {
						Log.d("BOOKTAB", "SheetActivity chiamo startPlay " + mVideoPosition);
						mVideoPlayerFragment.startPlay();
					}
				} else if (mApplication.getInternetHelper().checkConnectivity()) {
					Log.d("BOOKTAB", "ANDROID VERSION " + Build.VERSION.RELEASE);
					// Below API 19, a text link is placed above a shorter iframe so the video can
					// be opened in an external app.
					if (Build.VERSION.SDK_INT < 19) {
						// Prima della 4.4 aggiungo sopra il video un link per aprirlo esternamente
						vParams.topMargin = 0;
						int tf = (int) (30 * mScaleFactor);
						int iframe_height = hr - tf;
						// The iframe keeps the aspect ratio after the link height is taken off:
						// wr=600, hr=400 and tf=45 give a height of 355 and a width of
						// 600*355/400=532.
						int iframe_width = wr * iframe_height / (iframe_height + tf);

						vParams = new RelativeLayout.LayoutParams(iframe_width, iframe_height);
						vParams.leftMargin = ox_int;
						vParams.topMargin = 0;
						vParams.addRule(RelativeLayout.BELOW, R.id.tv_link_workaround_bug_video);

						TextView textLink = new TextView(mContext);
						textLink.setId(R.id.tv_link_workaround_bug_video);
						textLink.setText("Se non visualizzi correttamente il video clicca quì");
						textLink.setBackgroundColor(Color.BLUE);
						textLink.setTextColor(Color.WHITE);
						textLink.setGravity(Gravity.CENTER);

						RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(iframe_width, tf);
						textParams.topMargin = oy_int;
						textParams.leftMargin = ox_int;

						String embed = v.getEmbed();
						String srcStr = "src";
						// The URL starts two characters after "src", skipping the equals sign and
						// the opening quote, and ends at the next quote. For src="abc" it yields
						// abc.
						int init = embed.indexOf(srcStr) + srcStr.length() + 2;
						int end = embed.indexOf("\"", init + 1);
						String url = embed.substring(init, end);

						Log.d("BOOKTAB", "url video " + url);

						final String tmpUrl = url;
						textLink.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tmpUrl)));

							}
						});
						mRelativeLayout.addView(textLink, textParams);
					}

					mEmbedVideoWebView = new WebView(mContext);
					mEmbedVideoWebView.setWebChromeClient(new WebChromeClient());
					mEmbedVideoWebView.setBackgroundColor(Color.BLUE);
					WebSettings webSettings = mEmbedVideoWebView.getSettings();
					webSettings.setJavaScriptEnabled(true);

					// The viewport scale is the inverse of the page scale, 1/1.5 = 0.666..., so
					// the embed keeps its model size in the scaled layout.
					String embed_content = "<html><head><meta name=\"viewport\" content=\"initial-scale=" + 1 / mScaleFactor + "\" /></head>" + "<body style=\"margin: 0; padding: 0;\">"
							+ v.getEmbed() + "</body></html>";
					Log.d("BOOKTAB", embed_content);
					mEmbedVideoWebView.loadData(embed_content, "text/html", "UTF-8");
					mRelativeLayout.addView(mEmbedVideoWebView, vParams);
				} else {
					Log.w("BOOKTAB", "EmbedVideo ma OFFLINE");

					// Offline, an embedded video is replaced by its alternative text. When an
					// alternative link exists, tapping the text opens it in BrowserActivity.
					TextView wTAlt = new TextView(mContext);

					wTAlt.setBackgroundColor(Color.WHITE);
					wTAlt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					wTAlt.setGravity(Gravity.CENTER);
					wTAlt.setText(v.getAlt());
					final String altlink = v.getAltlink();
					if (altlink != null && !"".equals(altlink)) {
						wTAlt.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = BrowserActivity.getActionHandler(mContext, altlink);
								mActivity.startActivity(i);
							}
						});
					}
					mRelativeLayout.addView(wTAlt, vParams);
				}
			}
		}
	}

	/**
	 * A 36x36 unit button, scaled, with the bundled play icon, at the audio's scaled position. The
	 * audio is kept in the tag, so the click handler knows what to play.
	 */
	private void addAudioButton(Audio audio, int index, String audioUrl,
			String audioType, String audioView) {

		int x = audio.getX();
		int y = audio.getY();

		final int wb = (int) (36 * mScaleFactor);
		final int hb = (int) (36 * mScaleFactor);
		LayoutParams lp = new LayoutParams(wb, hb);
		int sx = (int) (x * mScaleFactor);
		int sy = (int) (y * mScaleFactor);
		lp.leftMargin = sx;
		lp.topMargin = sy;
		ImageButton bt = new ImageButton(mContext);
		bt.setBackgroundColor(Color.TRANSPARENT);
		bt.setTag(audio);
		bt.setImageBitmap(ImageUtil.resizeBitmap(
				BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.player_play), wb, hb));

		bt.setBackgroundColor(Color.TRANSPARENT);

		mRelativeLayout.addView(bt, lp);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				Audio audio = (Audio) v.getTag();

				File file = new File(getLinkPath(audio.getUri()));
				// A file that is not local is looked up in the manifest as <unit real btbid>/<uri>
				// and downloaded. Otherwise the audio bar is shown and playback starts.
				if (!file.exists()) {
					String btbid = mUnit.getBtbidReal() + "/" + audio.getUri();
					VolumeManager volumeManager = new VolumeManager(mContext);

					Resource res = ManifestManager.getResourceByFile(btbid,
							volumeManager, mVolume, mUnitId);

					if (res != null) {
						mResourceMissingHandler.manageResource(res,
								false, null);

					} else {
						Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();

					}

				} else {
					mExerciseListener.getViewById(R.id.bar_audioplayer)
					.setVisibility(View.VISIBLE);

					if (restartAlways) {
						mExerciseListener.startPlay(audio);
					} else {

						Audio aCurrentAudio = mExerciseListener
								.getCurrentAudio();
						if (aCurrentAudio == null
								|| (!audio.getUri().equals(
										aCurrentAudio.getUri()))) {

							mExerciseListener.startPlay(audio);
						}
					}
				}

			}
		};

		bt.setOnClickListener(listener);
	}
	
	/**
	 * Prefix of the old preference keys, for example "#v1#u2#0#0#1" for volume v1, unit u2, page
	 * 0, sheet 0, multisheet 1.
	 */
	private String getSheetPrefPrefixOld() {
		return "#" + mVolumeId + "#" + mUnitId + "#" + mPageId
				+ "#" + mSheetId + "#" + mMultiSheetId;
	}
	
	
	/**
	 * Loads the saved shapes for this sheet's btbid, scoped by virtual class and volume, into the
	 * shapes layer.
	 */
	private void loadShapes(RelativeLayout canvas) {
		ArrayList<Shape> shapes = mShapeManager.getShapes(mVirtualClassId, mVolumeId, getBtbid());
		for (Shape shape : shapes) {
			addShape(canvas, shape);
		}
	}

	/**
	 * Stores the model in the tag, so removeItem and saveShapesDelayed can read it back. The sheet
	 * is set as listener for active-view changes.
	 */
	private void addShape(RelativeLayout canvas, Shape shape) {
		ShapeView sv = new ShapeView(mContext);	    
		sv.setShape(shape.getType());
		sv.setRotation(shape.getRotation());
		sv.setOnChangeActiveViewListener(this);		
		sv.setTag(shape);
		
		int sw = (int) (shape.getW() * mScaleFactor);
		int sh = (int) (shape.getH() * mScaleFactor);
		int sx = (int) (shape.getX() * mScaleFactor);
		int sy = (int) (shape.getY() * mScaleFactor);

		LayoutParams lpt = new LayoutParams(sw, sh);
		lpt.topMargin = sy;
		lpt.leftMargin = sx;

		canvas.addView(sv, lpt);	

	}

	private Point getScreenSizePreHONEYCOMB_MR2(Display display) {
		Point size = new Point();
		size.set(display.getWidth(), display.getHeight());
		return size;
	}
	
	/**
	 * Before HONEYCOMB_MR2, the deprecated getWidth and getHeight are used, because
	 * Display.getSize is not available there.
	 */
	private Point getScreenSize() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
	        return getScreenSizePreHONEYCOMB_MR2(display);
	    }	    
	    display.getSize(size);
	    return size;
	}

	/**
	 * Runs on the handler's thread. The spinner is found by id under the root. resetToNormal is
	 * cleared first, so the adapter keeps its verifying or showing-correct look. The flag is only
	 * logged.
	 */
	private void setSpinnerPosition(int id, int index, boolean callOnItemSelected) {
		Spinner sp = (Spinner) extLinearLayout.findViewById(id);
		if (sp !=  null) {
			OptionAdapter oa = (OptionAdapter) sp.getAdapter();
			oa.setResetToNormal(false);
			sp.setSelection(index);
			Log.d("BOOKTAB", "setSpinnerPosition " + callOnItemSelected + " <<<");
		}

	}

	private void onEmailSent() {
		Toast.makeText(mContext, "Mail inviata correttamente!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a cancelable dialog with the error text and a single close button.
	 */
	private void onEmailError(String string) {
		AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
		adb.setMessage(string).setCancelable(true).setTitle("Invio non riuscito");
		adb.setPositiveButton("Chiudi", null);
		adb.create().show();
	}

	@Override
	public boolean reset() {
		resetResult(false, true);
		return true;
	}

	@Override
	public boolean resolv() {
		showResults(true);
		return true;
	}

	@Override
	public boolean verify() {
		verifyResult();
		return true;
	}

	@Override
	public void setContext(Context context) {
		mContext = context;		
	}

	@Override
	public boolean isHasSolution() {
		return mSheet.isHasSolution();
	}

	@Override
	public boolean isHasVerify() {
		return mSheet.isHasVerify();
	}

	@Override
	public boolean isHasReset() {
		return mSheet.isHasReset();
	}
	
	@Override
	public boolean isSendPDF() {
		return mSheet.isSendPDF();
	}

	@Override
	public void saveState() {
		onSave();
	}

	@Override
	public void setExerciseListener(ExerciseListener exerciseListener) {
		mExerciseListener = exerciseListener;
	}

	@Override
	public void showFragmentDownloading(String res, View parent) {
		ResourceDownloadingFragment fd = new ResourceDownloadingFragment();
		fd.setResourceType(res);

		FragmentManager fm = mActivity.getFragmentManager();
		FragmentTransaction ftd = fm.beginTransaction();

		ftd.add(R.id.sheet_content, fd, "f_resource_downloading").show(fd)
		.commit();
		mDht = new DownloadingHandlerThread();

		if (mUnitResourceManager == null) {
			mUnitResourceManager = new UnitResourceManager(
					mContext.getApplicationContext());
		}

		mDht.downloadingThread(-1, res, mVolumeId, mVolume.getUnit(mUnitId),
				mUnitResourceManager, fd, parent);
		mDht.setIsadded(true);

	}

	@Override
	public Unit getUnit() {
		return mUnit;
	}

	@Override
	public void removeItem(View view, Object tag) {
		((RelativeLayout) view.getParent()).removeView(view);
		if (tag != null && tag instanceof Shape) {
			String uuid = ((Shape)tag).getUUID();
			mShapeManager.delete(uuid);
			if (mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
				Log.d("BOOKTAB", "SYNC shape " + uuid +" cancellato");
				mStateQueueManager.queue(mCurrentState, uuid, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
			}
		} else if (tag == null) {
			Log.e("BOOKTAB", "removeItem chiamato ma item \u00e8 nullo ");
		} 
		
	}

	/**
	 * Strokes are fetched by virtual class, volume and sheet btbid, the same key saveDrawableArea
	 * stores under.
	 */
	private void addTratti(SvgDrawableView sp) {
		sp.setTratti(mInkManager.getTratti(mVirtualClassId, mVolumeId,  getBtbid()));
	}
	
	@Override
	public void onResourceDownloaded(String filenameDownloaded) {
		Toast.makeText(mContext, "Risorsa " + filenameDownloaded + " scaricata correttamente", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setFullscreen(boolean isFullscreen) {
		FragmentManager fm = mActivity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The video fragment is always removed first and then added again (into a fresh full-size
		// layout in fullscreen), so it is never attached twice.
		ft.remove(mVideoPlayerFragment).commit();
		// Fullscreen adds a match-parent container with the video id to the page layer, but puts
		// the fragment into ext_sheet_container. Leaving fullscreen adds it back into the
		// container with the video id.
		if (isFullscreen) {
			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setId(R.id.sheet_relative_layout_video_id);
			
			mRelativeLayout.addView(rl, lp);
			ft = fm.beginTransaction();
			ft.add(R.id.ext_sheet_container, mVideoPlayerFragment, "videoplayer").commit();
		} else {
			ft = fm.beginTransaction();
			ft.add(R.id.sheet_relative_layout_video_id, mVideoPlayerFragment, "videoplayer").commit();
		}
	}

	@Override
	public void onResourceDownloadFailed(String filenameFailed) {
		Toast.makeText(mContext, "Errore scaricamento risorsa: " + filenameFailed, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void startDownloadResource(UnitBase unit, Resource resource) {
		
		
		if (mUnitResourceManager == null) {
			mUnitResourceManager = new UnitResourceManager(mContext);
		}

		Message msg = new Message();
		msg.what = ResourceDownloaderService.MSG_START_DOWNLOAD;
		Bundle data = new Bundle();
		data.putString("volumeId", mVolumeId);
		data.putString("volumePlus", mPlusbookIsbn);
		data.putString("unitId", unit.getUnitId());
		data.putString("unitBtbid", unit.getBtbidReal());
		data.putString("resourceLabel", resource.getLabel());
		data.putString("resourceType", resource.getType());

		msg.setData(data);

		Log.d("BOOKTAB", "unit.getUnitId()" +unit.getUnitId());
		try {
			mResourceService.send(msg);
			mUnitResourceManager.updateResourceState(
					mVolumeId,
					unit.getUnitId(), 
					unit.getBtbid(),
					resource.getType(),
					25
					);
		} catch (RemoteException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		} 
	}
	
	@Override  
	public String getLinkPath(String url) {
		if (!StringUtil.isURL(url)) {
			String basePath = mUnit.getUnitBasePath();
			if (!url.startsWith(basePath)) {
				url = basePath + File.separator + url;
			} else {
				Log.e("BOOKTAB", "getLinkPath chiamato con gi\u00e0 il path...");
			}
			
		}
		return url;
	}

	@Override
	public void finishActivity() {
		mExerciseListener.doFinish();

	}
	
	/**
	 * Builds localData/<volume>/<unit>/<page>_<sheet>_<multisheet>.png, for example "0_0_2.png",
	 * and creates the folders as a side effect.
	 */
	private File getDataImage() {
		String path = mApplication.getLocalDataPath().getAbsolutePath() + File.separator + mVolumeId
				+ File.separator + mUnitId;
		File pathFile = new File(path);
		if (!pathFile.exists()) 
			pathFile.mkdirs();
		
		File imageFile = new File(path, mPageId + "_" + mSheetId + "_" + mMultiSheetId + ".png");
		return imageFile;
	}

	
	/**
	 * Text areas are fetched by volume, unit btbid and sheet btbid. mUnitBtbid is null when the
	 * unit has no btbid.
	 */
	private void addTextAreas() {
		String keyre = getBtbid();
		ArrayList<TextArea> textAreas = mTextAreaManager.getTextAreas(mVolumeId, mUnitBtbid, keyre);
		for (TextArea textArea : textAreas) {
			addTextArea(textArea);
		}
	}

	/**
	 * Inflates a text area panel at its scaled rectangle, with a 40x40 unit icon at the same
	 * origin. Minimizing hides the panel and shows the icon; tapping the icon reverses this. The
	 * content is rendered as HTML. It goes into the outer stack, above the shapes layer, and sets
	 * the stack's background to black.
	 */
	private void addTextArea(TextArea textarea) {
		Log.d("BOOKTAB", "[TEXTAREA] aggiungo textarea: " + textarea.toString());
		Log.d("BOOKTAB", "[TEXTAREA] mScaleFactor: " + mScaleFactor);

		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textareav = inflater.inflate(R.layout.text_area_inflating, null, false);		

		int x = textarea.getX();
		int y = textarea.getY();
		float wr = textarea.getW() * mScaleFactor;
		float hr = textarea.getH() * mScaleFactor;
		Log.w("BOOKTAB", "[TEXTAREA] x: " + x + " textarea.getW(): " + textarea.getW() + " mImageSizeX " + mImageSizeX);
		Log.w("BOOKTAB", "[TEXTAREA] y: " + y + " textarea.getY(): " + textarea.getY() + " mImageSizeX " );

		
		float wbt = 40 * mScaleFactor;
		float hbt = 40 * mScaleFactor;

		LayoutParams lpt = new LayoutParams((int)wr, (int)hr);
		lpt.topMargin = (int) (y * mScaleFactor);
		lpt.leftMargin = (int) (x * mScaleFactor);
		Log.d("BOOKTAB", "[TEXTAREA] x scalato e castato: " + lpt.leftMargin);
		Log.d("BOOKTAB", "[TEXTAREA] y scalato e castato: " + lpt.topMargin);
		Log.d("BOOKTAB", "[TEXTAREA] wr scalato : " + wr);
		Log.d("BOOKTAB", "[TEXTAREA] hr scalato : " + hr);

		LayoutParams lpx = new LayoutParams((int)wbt, (int)hbt);
		lpx.topMargin = (int) (y * mScaleFactor);
		lpx.leftMargin = (int) (x * mScaleFactor);

		ImageView ivx = new ImageView(mContext);
		
		ivx.setImageBitmap(ImageUtil.resizeBitmap(
				BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.qz2_on_textarea), wbt, hbt));
		ivx.setVisibility(View.GONE);
		
		final ImageView iv = ivx;
		// Tapping the icon expands the text area again
		ivx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				textareav.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
			} 
			
		});
		
		// Minimizing hides the text area and shows the icon in its place
		View bt = textareav.findViewById(R.id.bt_minimize);
		bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				textareav.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}
		});

		TextView v = (TextView) textareav.findViewById(R.id.tv_textarea);
		v.setText(Html.fromHtml(textarea.getContent(), null, null));
		
		ScrollView sc = (ScrollView) textareav.findViewById(R.id.sv_textarea);
		// Touches inside the area's scroll view are kept from the sheet scroll view, so the text
		// itself can scroll.
		sc.setOnTouchListener(mStopScrollViewTouchListener);
		
		mRelativeLayoutExternal.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
		
		mRelativeLayoutExternal.addView(textareav, lpt);
		mRelativeLayoutExternal.addView(ivx, lpx);

	}
  
  /**
   * Adds a spinner with an OptionAdapter for each select, restoring the chosen position and the
   * verifying and showing-correct flags. Ids are SELECTABLE_ID_PREFIX + index, matching the result
   * methods and onSave. Spinners sit 5 px up and left of their scaled position.
   */
  private void addSelectableExercise(String p_preferenceName, SharedPreferences settings){
    SelectableExercise selectableExercise = mSheet.getSelectableExercise();
    
    if(selectableExercise!=null){
      String sheetBtbid = selectableExercise.getBtbid();
      
      ArrayList<Select> selects = selectableExercise.getSelects();        
      if(selects!=null){
        
        SelectableFeedback sf = new SelectableFeedback(selectableExercise.isFeedback(), sheetBtbid);

        for(int s=0;s<selects.size();s++){
          
          Select select = selects.get(s);
          boolean isVerifing = false;
          boolean isShowingCorrect = false;
          int currentPositionId = 0;
          
          String selBtbid = select.getBtbid();
          
          Spinner spinner = new Spinner(mContext);
          
          spinner.setId(s + SELECTABLE_ID_PREFIX);
          if(mReadOnly){
            spinner.setClickable(false);
          }

          OptionAdapter adapter = new OptionAdapter(mContext, select.getOptions());
          
          if(mTypeFace!=null){
            adapter.setTypeFace(mTypeFace);
          }
          // Old scheme keys: "#slctbv#" for verifying, "#slctbs#" for showing correct and
          // "#slctb#" for the position, each followed by the select index.
          if(!mBtbidEnable){
            isVerifing = settings.getBoolean(p_preferenceName + "#slctbv#" + s,false);
            isShowingCorrect = settings.getBoolean(p_preferenceName + "#slctbs#" + s,false);
            currentPositionId = settings.getInt(p_preferenceName + "#slctb#" +s,0);
          }else{

            // The exercise status is read inside the loop, so it is read again for each select,
            // with the same result.
            String sheetJsonS = settings.getString(selectableExercise.getBtbid(), null);
            if(sheetJsonS != null){
              try {
                JSONObject jsonSheetObject = new JSONObject(sheetJsonS);
                mInitialExercisesStatus = jsonSheetObject.optString("status","normal");
              } catch (JSONException e) {
              }              
            }
            
            // Per-select JSON under the select btbid: "isV", "isS" and "curPos", written by
            // onSave.
            String textF = settings.getString(selBtbid, null);
            if(textF != null){
              JSONObject jsonObject;      
              try {
                jsonObject = new JSONObject(textF);
                isVerifing = jsonObject.optBoolean("isV", false);
                isShowingCorrect = jsonObject.optBoolean("isS", false);
                currentPositionId = jsonObject.optInt("curPos", 0);
              } catch (JSONException e) {
              }
            }
            
          }

          // The adapter state is set before setAdapter and setSelection, so the restored position
          // is drawn with the restored look.
          adapter.setCurrentPosition(currentPositionId);
          adapter.setIsShowingCorrect(isShowingCorrect);
          adapter.setIsVerifing(isVerifing);
          spinner.setAdapter(adapter);
          spinner.setOnItemSelectedListener(sf);
          adapter.setResetToNormal(false);
          spinner.setSelection(currentPositionId);

          int slots_x = (int) (( select.getX() * mScaleFactor ) - 5); 
          int slots_y = (int) ( ( select.getY() * mScaleFactor ) - 5 );

          int divX = select.getW();
          int divY = select.getH();

          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          params.leftMargin = slots_x ;
          params.topMargin = slots_y;

          mRelativeLayout.addView(spinner,params);
          
        }
      }
    }   
  }
  
  /**
   * Returns an editor on the "#new#" preference file when the unit has a btbid, and null
   * otherwise, so callers check for null before writing.
   */
  private SharedPreferences.Editor getEditorNew(){
    SharedPreferences.Editor editorNew = null;
    
    if (mBtbidEnable){
      if(settingsNew == null){
        settingsNew = mContext.getSharedPreferences("SheetPrefs#new#"+mVolumeId+"#"+mUnitId, Context.MODE_PRIVATE);
      }
      editorNew = settingsNew.edit();
    }
    return editorNew;
  }


	/**
	 * Records each selection in the adapter. In feedback mode, a wrong option shows a toast and
	 * the spinner goes back to position 0.
	 */
	private class SelectableFeedback implements AdapterView.OnItemSelectedListener {

		private boolean mFeedback = false;
		private String mExerciseBtbid = null;

		public SelectableFeedback(boolean feedback, String exerciseBtbid) {
			mFeedback = feedback;
			mExerciseBtbid = exerciseBtbid;

		}


		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Read-only sheets keep the adapter's position unchanged on selection.
			if (mReadOnly) {
				return;
			}

			Spinner spinner = (Spinner) parent;
			OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
			adapter.setCurrentPosition(position);

			if (mFeedback && !((Option) adapter.getItem(position)).isCorrect()) {
				Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT)
						.show();
				spinner.setSelection(0);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}
  
  /**
   * Adds a TickBox for each item, restoring ticked state and background. Grouped boxes are
   * registered with a TickBoxManager. A transparent trigger area forwards taps to its box. Ids are
   * TICKABLE_ID_PREFIX + index, and a saved status of the exercise updates
   * mInitialExercisesStatus.
   */
  private void addTickableExercise(String p_preferenceNameIndex, SharedPreferences settings){
    TickableExercise tickableExercise = mSheet.getTickableExercise();
    if(tickableExercise!=null){
      String sheetBtbid = tickableExercise.getBtbid();
      
      if(mBtbidEnable) {
        String sheetJsonS = settings.getString(sheetBtbid, null);
        if(sheetJsonS != null){
          try {
            JSONObject jsonSheetObject = new JSONObject(sheetJsonS);
            mInitialExercisesStatus = jsonSheetObject.optString("status","normal");
            Log.d("BOOKTAB", "TickableExercise "+sheetBtbid+" "+mInitialExercisesStatus);
          } catch (JSONException e) {
          }              
        }
      }
      
      ArrayList<TickableItem> items = tickableExercise.getItems();
      if(items!=null){
        TickBoxManager tbm = new TickBoxManager();
        tbm.setFeedback(tickableExercise.isFeedback());

        int slots_x;
        int slots_y;
        float textSize;
        boolean checked;
        int checkedInt;

        for(int i=0;i<items.size();i++){
          checked = false;
          checkedInt = R.drawable.traccia_nera;
          TickableItem tickableItem = items.get(i);
          Checkbox checkBox = tickableItem.getCheckbox();
          final TickBox vcb = new TickBox(mContext);
          vcb.setBackgroundResource(R.drawable.traccia_nera);


          String stringLabel = checkBox.getLabel();

          if( stringLabel != null && !"".equals(stringLabel)){
            if(mTypeFace!=null){
              vcb.setTypeface(mTypeFace);
            }

            textSize = vcb.getTextSize();
            Log.d("BOOKTAB","label: "+ stringLabel + " mScaleFactor: "+mScaleFactor+" fontSize: "+ textSize +
                "px -> " +FontUtils.pixelsToSp(mContext, textSize));

            vcb.setText(stringLabel);

            // Below a scale of 1 the label text shrinks proportionally: 24 px at 0.75 becomes 18
            // px. At exactly 1, sizes above 16 px are capped at 16. Above 1 the size is left as
            // is.
            if(mScaleFactor < 1.0f) {
              float fr = textSize * mScaleFactor;              
              
              Log.d("BOOKTAB", "font: "+textSize+" fr: "+fr);
              vcb.setTextSize(TypedValue.COMPLEX_UNIT_PX, fr);
            }else
            if(mScaleFactor == 1.0f && textSize > 16.0f) {
              vcb.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f);
            }
          }
        
          // Toggles the box and writes status "normal", because a changed answer is no longer
          // solved or verified.
          vcb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              if(mReadOnly){
                return;
              }
              toggleTickBox((TickBox)v);
              mInitialExercisesStatus = "normal";
              Log.d("BOOKTAB", "Exercise cambio stato => "+mInitialExercisesStatus);
              SharedPreferences.Editor editorNew = getEditorNew();
              if(editorNew != null){
                editorNew.putString(sheetBtbid, "{\"exercise_btbid\":\"" + sheetBtbid + "\",\"type\": \"exercise_status\", " +
                        "\"status\": \""+mInitialExercisesStatus+"\"}");
                editorNew.commit();
              }
              mTickableChanged = true;
            }
            
          });

          // When not read-only, this listener replaces the one set above. In read-only mode the
          // earlier listener stays and returns before toggling.
          if(!mReadOnly){
            vcb.setOnClickListener(new View.OnClickListener() {
              
              @Override
              public void onClick(View v) {
                toggleTickBox((TickBox)v);
                mInitialExercisesStatus = "normal";
                Log.d("BOOKTAB", "Exercise cambio stato => "+mInitialExercisesStatus);
                SharedPreferences.Editor editorNew = getEditorNew();
                if(editorNew != null){
                  editorNew.putString(sheetBtbid, "{\"exercise_btbid\":\"" + sheetBtbid + "\",\"type\": \"exercise_status\", " +
                          "\"status\": \""+mInitialExercisesStatus+"\"}");
                  editorNew.commit();
                }
                mTickableChanged = true;
              }
            });
          }
          
          // Old scheme keys: "#tckbl#" for ticked and "#tckblc#" for the background drawable id.
          // In the JSON scheme, "checked" defaults to true when the key is absent, and the stored
          // colour is read only for ticked boxes.
          if(!mBtbidEnable){
            checked = settings.getBoolean(p_preferenceNameIndex+"#tckbl#" + i, false);
            checkedInt = settings.getInt(p_preferenceNameIndex+"#tckblc#" + i, R.drawable.traccia_nera);
          }else{
            String labelBtbid = checkBox.getBtbid();
            String textF = settings.getString(labelBtbid, null);

            if(textF != null){
              Log.d("BOOKTAB", "tickable " + checkBox.getBtbid() + " : "+ textF);
              JSONObject jsonObject;      
              try {
                jsonObject = new JSONObject(textF);
                checked = jsonObject.optBoolean("checked", true);
                if(checked){
                  checkedInt = jsonObject.optInt("color", R.drawable.spunta_traccia_nera);
                }
              } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
              }              
            }
          }

          // The stored value is a drawable resource id. One that does not resolve falls back to
          // the unticked outline.
          try{
            vcb.setBackgroundResource(checkedInt);
          }catch(Resources.NotFoundException e){
            vcb.setBackgroundResource(R.drawable.traccia_nera);
          }

          vcb.setChecked(checked);

          // Boxes in a named group are registered under that group with the manager. Ungrouped
          // boxes of a feedback exercise share one fixed group key. Other boxes get no
          // checked-change listener.
          String tickableGroup = checkBox.getGroup();
          if(tickableGroup != null && !"".equals(tickableGroup)){
            tbm.addTickBox(tickableGroup, vcb);
            vcb.setOnCheckedChangeListener(tbm);
          } else if (tickableExercise.isFeedback()){
            tbm.addTickBox("#X#X#X#", vcb);
            vcb.setOnCheckedChangeListener(tbm);
          }

          vcb.setId(i + TICKABLE_ID_PREFIX);
          vcb.setTag(R.id.check_box_correct_answer, Boolean.valueOf(checkBox.isCorrect()));

          slots_x = (int) ( checkBox.getX() * mScaleFactor ); 
          slots_y = (int) ( checkBox.getY() * mScaleFactor );

          int divX = checkBox.getWidth();
          int divY = checkBox.getHeight();

          // Width and height are scaled when the model gives them, and wrap content otherwise.
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              divX > 0 ?
                  (int)(divX * mScaleFactor) : 
              ViewGroup.LayoutParams.WRAP_CONTENT,
              divY > 0 ?
                  (int)(divY * mScaleFactor) :
              ViewGroup.LayoutParams.WRAP_CONTENT);
          
          params.leftMargin = slots_x - 0;
          params.topMargin = slots_y - 0;

          mRelativeLayout.addView(vcb,params);
          
          if(!mReadOnly){
            
            // The trigger is a transparent button that calls performClick on its box, so tapping
            // the trigger is the same as tapping the box.
            Trigger trigger = tickableItem.getTrigger();
            if(trigger!=null){
              slots_x = (int) ( trigger.getX() * mScaleFactor );
              slots_y = (int) ( trigger.getY() * mScaleFactor );
              divX = (int) (trigger.getWidth() * mScaleFactor);
              divY = (int) (trigger.getHeight() * mScaleFactor);
              
              Button v = new Button(mContext);

              params = new RelativeLayout.LayoutParams(divX, divY);  
              params.leftMargin = slots_x;
              params.topMargin = slots_y;

              v.setBackgroundColor(0);

              mRelativeLayout.addView(v,params);
              
              // l'area trigger inoltra il click alla tickbox
              v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  vcb.performClick();
                }
              });
            }
          }
        }
      }
    }
  }

  private void addHiddenExercises(String p_preferenceNameIndex, SharedPreferences settings){
    ArrayList<HiddenExercise> hiddenExercises = mSheet.getHiddenExercises();
    if(hiddenExercises!=null){
      for(int i=0;i<hiddenExercises.size();i++){
        addHiddenExercise(p_preferenceNameIndex, settings, hiddenExercises.get(i), i);
      }
    }
  }
  
  /**
   * For each item, a transparent trigger button toggles the item's images. Saved visibility is
   * restored from "#img#<img>" in the old scheme, or from "visible" in the JSON under the item
   * btbid.
   */
  private void addHiddenExercise(String p_preferenceNameIndex, SharedPreferences settings, HiddenExercise hiddenExercise, int i){
    if(hiddenExercise!=null){

      ArrayList<Item> items = hiddenExercise.getItems();
      String sheetBtbid = hiddenExercise.getBtbid();
      for(Item item : items){

        boolean visible = false;
        String itemBtbid = item.getBtbid();
        if(!mReadOnly){

          Trigger trigger = item.getTrigger();
          if(trigger!=null){
            int slots_x = (int) ( trigger.getX() * mScaleFactor );
            int slots_y = (int) ( trigger.getY() * mScaleFactor );

            int divX = (int) (trigger.getWidth() * mScaleFactor);
            int divY = (int) (trigger.getHeight() * mScaleFactor);

            ImageButton v = new ImageButton(mContext);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(divX, divY);  
            params.leftMargin = slots_x;
            params.topMargin = slots_y;

            v.setBackgroundColor(0);

            mRelativeLayout.addView(v,params);


            final ArrayList<Img> imgs = item.getImgs();

            v.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                // An item without images counts as a wrong tap and shows the wrong-answer toast.
                if(imgs != null && imgs.size() != 0){

                  for(Img img : imgs){
                    // showHiddenResult toggles, so a second tap hides the images again.
                    showHiddenResult(img, false);
                  }
                  mHiddenChanged = true;
                  mInitialExercisesStatus = "normal";
                  Log.d("BOOKTAB", "Exercise hidden cambio stato => "+mInitialExercisesStatus);
                  SharedPreferences.Editor editorNew = getEditorNew();
                  if(editorNew != null){
                    editorNew.putString(sheetBtbid, "{\"exercise_btbid\":\"" + sheetBtbid + "\",\"type\": \"exercise_status\", " +
                            "\"status\": \""+mInitialExercisesStatus+"\"}");
                    editorNew.commit();
                  }
                }else{
                  Toast.makeText(mContext, R.string.error_wrong_answer, 
                      Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
        }
        ArrayList<Img> hiddenItems = item.getImgs();
        if(hiddenItems!=null){

          Iterator<Img> it = hiddenItems.iterator();
          Img img;

          while(it.hasNext()){
            img = it.next();
            if(!mBtbidEnable){
              visible = settings.getBoolean(p_preferenceNameIndex + "#img#" + img.toString(), false);
            }else{
              
              // The exercise status is read again for each image, with the same result each time.
              String sheetJsonS = settings.getString(hiddenExercise.getBtbid(), null);
              if(sheetJsonS != null){
                try {
                  JSONObject jsonSheetObject = new JSONObject(sheetJsonS);
                  mInitialExercisesStatus = jsonSheetObject.optString("status","normal");
                  Log.d("BOOKTAB", "HiddenExercise "+mInitialExercisesStatus);
                } catch (JSONException e) {
                }              
              }
              
              String textF = settings.getString(itemBtbid, null);
              if(textF != null){
                JSONObject jsonObject;      
                try {
                  jsonObject = new JSONObject(textF);
                  visible = jsonObject.optBoolean("visible", false);
                } catch (JSONException e) {
                }              
              }
            }
            // Restored images are built and shown. Images with no saved visibility are built when
            // first revealed.
            if(visible){
              showHiddenResult(img, true);
            }
          }
        }
      }
    }
  }

  /**
   * Toggles the views already built for img. On the first call it builds the view from the PDF's
   * first page or from the bitmap, caches it in mImgViews and adds it to the page layer. An empty
   * uri is reported to BTLogger and nothing is shown.
   */
  private void showHiddenResult(Img img, boolean _srlock) {

    ArrayList<ImageView> das = mImgViews.get(img);
    
    if (das == null) {
      das = new ArrayList<ImageView>();
    }

    if (das.size() > 0) {

      // immagini gia' caricate: ne inverto solo la visibilita'
      for (ImageView da : das) {

        if (da.getVisibility() == View.VISIBLE) {
          da.setVisibility(View.INVISIBLE);
          Log.d("BOOKTAB", "showHiddenResult - Nascondo risultati");
        } else {
          da.setVisibility(View.VISIBLE);
          Log.d("BOOKTAB", "showHiddenResult - Mostro risultati");
        }
      }
    } else {
      // With _srlock true, the calling thread waits 100 ms before loading.
      if(_srlock){
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {}
      }
      Log.d("BOOKTAB", "showHiddenResult carico immagine");
      ImageView iv;
      
      String uri = img.getUri();
      if(uri.equals("")){
        BTLogger.postLog(mContext, "E' stato parsato hidden con un Img con estensione non riconosciuta", getErrorDetail(uri), null);
        return;
      }
      iv = new ImageView(mContext);

      String currentPath = mUnit.getUnitBasePath()+File.separator+img.getUri();

      if (img.isPdf()) {

        Document doc = new Document();

        if (doc.Open(currentPath, null) < 0) {

          Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
          return;
        }

        int pageWidth = (int)(doc.GetPageWidth(0));
        int pageHeight = (int)(doc.GetPageHeight(0));
        
        Bitmap bMap = PDFutil.createPageBitmap(0, doc, pageWidth, 0, true);

        // The rendered page goes through createTransparentBitmapFromBitmap before display, and the
        // opaque render is recycled.
        Bitmap transparentBMap = ImageUtil
            .createTransparentBitmapFromBitmap(bMap, -1);
        bMap.recycle();

        iv.setImageBitmap(transparentBMap);
        iv.setLayoutParams(new LinearLayout.LayoutParams( pageWidth,
            pageHeight ));

        das.add(iv);
      } else {
        // appiccico img
        Bitmap bmp = ImageUtil.getBitmapFromFile(currentPath);
        iv.setImageBitmap(bmp);
        das.add(iv);
      }
      
      mImgViews.put(img, das);
      

      int slots_x = (int) ( img.getX() * mScaleFactor );
      int slots_y = (int) ( img.getY() * mScaleFactor );

      int divX = mImageSizeX;
      int divY = mImageSizeY;
        
      RelativeLayout.LayoutParams params;
      
      // Positive x and y place the image at its scaled position at its own size. Otherwise it is
      // laid out at the full background size from the origin. x=0, y=50 takes the full-size
      // branch.
      if(slots_x > 0 && slots_y > 0){
        params = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = slots_x;
        params.topMargin = slots_y;
      }else{
        params = new RelativeLayout.LayoutParams(divX, divY);
      }

      mRelativeLayout.addView(iv,params);
    }
  }

    
    /*
     * Riporta alla posizione originale i draggable posati su un target
     * che non e' tra quelli corretti per loro.
     */
  private void verifyResultDraggableVersionTwo(DraggableExercise draggableExercise){
    // Children are walked from the last index down, because removing a child shifts the indices of
    // those after it. A child whose target list lacks this target goes back to its original
    // position at wrap-content size.
    ArrayList<Target> targets = draggableExercise.getTargets();
    for(Target target : targets){
      ViewGroup v2 = (ViewGroup) extLinearLayout.findViewById(DRAGGABLE_TRGT_ID_PREFIX + target.getId() );
      
      if(v2!=null){
        for(int lcnt = v2.getChildCount(); lcnt > 0; lcnt-- ){
          View vch = v2.getChildAt(lcnt - 1);
            
            DraggableElement de = (DraggableElement) vch.getTag();
            
            if(de == null) continue;
            boolean found = false;
            ArrayList<Integer> targetsTag = de.getTargets();
            for(Integer i : targetsTag){
              if(target.getId() == i){
                found = true;
              }
            }
            if(!found){
              vch.setVisibility(View.INVISIBLE);
              v2.removeView(vch);
              int xPos  = ((Integer)vch.getTag(R.id.original_x_pos)).intValue();
              int yPos  = ((Integer)vch.getTag(R.id.original_y_pos)).intValue();
              
              RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
              pa.leftMargin = xPos;
              pa.topMargin = yPos;
              vch.setVisibility(View.VISIBLE);
              mRelativeLayout.addView(vch,pa);
              
            }            
        }
      }
    }
    
  }

  /**
   * Payload for BTLogger with volume, unit and the offending path. A JSONException is printed, and
   * the partial object is returned.
   */
  private JSONObject getErrorDetail(String uri){
    JSONObject data = new JSONObject();
    try {
      data.put("volumeid", mVolumeId);
      data.put("unitid", mUnitId);
      data.put("path", uri);
    } catch (JSONException e) {        
      e.printStackTrace();
    }
    
    return data;
  }
    
    /*
     * Riporta alla posizione originale i draggable il cui tag non coincide
     * con quello del contenitore in cui sono stati posati.
     */
  private void verifyResultDraggableVersionOne(DraggableExercise draggableExercise){
    
    // Version-one targets carry the tag "DRG"+i of their item, and so do its labels and images. A
    // child with a different tag is returned to its starting position.
    ArrayList<DraggableItem> dItems = draggableExercise.getItems();
    
    for(int i=0; i <dItems.size(); i++){
      Target target = dItems.get(i).getTarget();
      if(target == null) continue;
      ViewGroup v = null;
      String theDraggableImgSrc = "";
      

        v = (ViewGroup) extLinearLayout.findViewById(DRAGGABLE_TRGT_ID_PREFIX + i );
        if (v == null){
          continue;
        }
        else{
          theDraggableImgSrc = (String) v.getTag();
        }
        


          for(int lcnt = v.getChildCount(); lcnt > 0; lcnt-- ){
            View vch = v.getChildAt(lcnt - 1);
            String theSingleImgSrc = (String) vch.getTag();
            
            if(!theSingleImgSrc.equals(theDraggableImgSrc)){
              vch.setVisibility(View.INVISIBLE);
              v.removeView(vch);
              int xPos  = ((Integer)vch.getTag(R.id.original_x_pos)).intValue();
              int yPos  = ((Integer)vch.getTag(R.id.original_y_pos)).intValue();
              
              RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT);
              pa.leftMargin = xPos;
              pa.topMargin = yPos;
              vch.setVisibility(View.VISIBLE);
              mRelativeLayout.addView(vch,pa);
              
          }
        }
      
    }
    
  }


    /**
     * On ACTION_DOWN it starts a platform drag with the view as local state and hides the view.
     * MyDragListener reads the local state on drop and makes the view visible again if the drop
     * fails.
     */
    private final class ItemDraggableListener implements View.OnTouchListener {
	    @Override
	    public boolean onTouch(View view, MotionEvent motionEvent) {
		    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			    ClipData dragData = ClipData.newPlainText("", "");
			    //Instantiates the drag shadow builder.
			    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
			    //Starts the drag
			    view.startDrag(dragData,  // the data to be dragged
					    myShadow,  // the drag shadow builder
					    view,      // the dragged view as local state
					    0          // flags (not currently used, set to 0)
			    );
			    view.setVisibility(View.INVISIBLE);
			    return true;
		    } else {
			    return false;
		    }
	    }
    }

    /**
     * Switches checked state and the matching background together; onSave stores that background
     * id as the colour.
     */
    private void toggleTickBox(TickBox tickBoxView) {
        if (tickBoxView.isChecked()) {
            tickBoxView.setBackgroundResource(R.drawable.traccia_nera);
            tickBoxView.setChecked(false);
        } else {
            tickBoxView.setBackgroundResource(R.drawable.spunta_traccia_nera);
            tickBoxView.setChecked(true);
        }
    }

    /**
     * Adds the input fields of the inputable exercise to the sheet
     *
     * @param exKey The current exercise key
     * @param prefs Shared preference
     */
    private void addInputableExercise(String exKey, SharedPreferences prefs) {
        InputableExercise inputableExercise = mSheet.getInputableExercise();
        if (inputableExercise != null) {
            String exerciseBtbid = inputableExercise.getBtbid();
            String status = "";
            // Suppressed during building, so restoring saved text does not reset the status.
            // Turned back on after the loop.
            mNoTriggerInputTextChange = true;
            // Get status
            if (mBtbidEnable) {
                String json = prefs.getString(inputableExercise.getBtbid(), null);
                if (json != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        status = jsonObject.optString("status", "normal");
                    } catch (JSONException ignored) {
                    }
                }

            }
            List<Input> inputs = inputableExercise.getInputs();
            int k = 0;
            for (Input input : inputs) {
                String inputBtbid = input.getBtbid();
                RelativeLayout.LayoutParams params;
                EditText editText = new EditText(mContext);
                editText.setOnTouchListener(mStopScrollViewTouchListener);
                if (mTypeFace != null) {
                    editText.setTypeface(mTypeFace);
                }

                if (mReadOnly) {
                    editText.setEnabled(false);
                }

                editText.setSingleLine(false);
                editText.setMinLines(1);
                editText.setGravity(Gravity.TOP | Gravity.LEFT);
                editText.setId(INPUTABLE_ID_PREFIX + k);
                // Background depends on border thickness and background colour
                if (input.getBorderThickness() > 0) {
                    editText.setBackgroundResource(R.drawable.rounded_edittext_states);
                } else {
                    String backgroundColor = input.getBackgroundColor();
                    if (backgroundColor != null && !"".equals(backgroundColor)) {
                        editText.setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
                    } else {
                        editText.setBackgroundResource(R.drawable.plain_edittext_states);
                    }
                }

                // Width is scaled here. The height stays in model units until the font branch
                // below decides it.
                int inputW = (int) (input.getW() * mScaleFactor);
                int inputH = input.getH();

                int padding;
                // The input's own font size wins over the volume default. A value below 1 means no
                // size was given, and the size is derived from the input height.
                int fontSize = mVolume.getInputFontSize();
                int inputFontSize = input.getFontSize();
                if (inputFontSize > 0) {
                    fontSize = inputFontSize;
                }

                if (fontSize < 1) {
                    float textSize;
                    //Calculate padding i.e 2 units, scaled
                    padding = (int) (2 * mScaleFactor);

                    // Heights from 1 to 25 shrink the font to the height minus three paddings, at
                    // least 12 and not above the default. At 1.5: padding 3, height 20 gives 11,
                    // raised to 12; then 18 px text in a 30 px field.
                    if (inputH > 0 && inputH <= 25) {
                        // H <= 25 riduco font
                        textSize = inputH - (padding * 3);
                        if (textSize < 12) {
                            textSize = 12;
                        }
                        float textSizeOriginal = editText.getTextSize();
                        if (textSizeOriginal < textSize) {
                            textSize = textSizeOriginal;
                        }
                    } else {
                        // Taller or unsized inputs get 19 units of text. An unsized input gets a
                        // height of 25 before scaling.
                        textSize = 19f;
                        if (inputH <= 0) {
                            inputH = 25;
                        }
                    }
                    inputH = (int) (inputH * mScaleFactor);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * mScaleFactor);
                    editText.setPadding(padding, padding, padding, padding);
                } else {
                    Log.d("BOOKTAB", "fontSize: " + fontSize + " mScaleFactor: " + mScaleFactor);
                    // With an explicit size, both branches raise it to at least 12 and multiply by
                    // the scale. The second branch truncates to whole pixels: 10 at 1.5 becomes
                    // 18.
                    if (mScaleFactor == mMetrics.density) {
                        Log.d("BOOKTAB", "mScaleFactor == mMetrics.density");
                        if (fontSize < 12) {
                            fontSize = 12;
                        }
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * mScaleFactor);
                    } else {
                        Log.d("BOOKTAB", "mScaleFactor != mMetrics.density");
                        if (fontSize < 12) {
                            Log.w("BOOKTAB", "ATTENZIONE--- Textsize, impostate < di K_TEXT_MIN_SIZE: " + fontSize);
                            fontSize = 12;
                        }
                        int fontVal = (int) (fontSize * mScaleFactor);
                        Log.w("BOOKTAB", "Reimposto dimensione fonte: " + fontVal);
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontVal);
                    }
                    padding = 2;
                    editText.setPadding(padding, padding, padding, padding);
                    // A negative height becomes 25 units, scaled. A height of exactly 0 stays 0
                    // after scaling.
                    if (inputH < 0) {
                        inputH = (int) (25 * mScaleFactor);
                    } else {
                        inputH = (int) (inputH * mScaleFactor);
                    }
                }

                int x = (int) (input.getX() * mScaleFactor);
                int y = (int) (input.getY() * mScaleFactor);


                Log.d("BOOKTAB", "Input x: " + x + " y: " + y + " h: " + inputH + " w:" + inputW);
                Log.d("BOOKTAB", "TextFont size: " + editText.getTextSize());

                params = new RelativeLayout.LayoutParams(inputW, inputH);
                params.leftMargin = x;
                params.topMargin = y;
                // Old scheme: text from "#inpt#<k>" and colour from "#inptc#<k>". JSON scheme:
                // "text" is always applied, and "color" only when the text is not empty.
                if (!mBtbidEnable) {
                    String originalKey = exKey + "#inpt#" + k;
                    String text = prefs.getString(originalKey, "");
                    if (!text.equals("")) {
                        editText.setText(text);
                        int color = prefs.getInt(exKey + "#inptc#" + k, Color.BLACK);
                        editText.setTextColor(color);
                    }

                } else {
                    String json = prefs.getString(inputBtbid, null);
                    Log.d("BOOKTAB", "inputable: " + json);
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            String text = jsonObject.optString("text");
                            editText.setText(text);
                            if (!text.equals("")) {
                                int color = jsonObject.optInt("color", Color.BLACK);
                                editText.setTextColor(color);
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }
                // The watcher is attached when the exercise has a btbid. A user edit marks it
                // changed, stores status "normal" and turns the text black, dropping any verify
                // colour.
                if (exerciseBtbid != null) {
                    final EditText et = editText;
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (mNoTriggerInputTextChange) {
                                return;
                            }
                            mInputableChanged = true;
                            mInitialExercisesStatus = "normal";
                            Log.d("BOOKTAB", "Inputable Exercise cambio stato => normal");
                            SharedPreferences.Editor editor = getEditorNew();
                            if (editor != null) {
                                String json = "{" + "\"exercise_btbid\":" + "\"" + exerciseBtbid + "\"," +
                                        "\"type\": \"" + "exercise_status" + "\", " + "\"status\": \"" + "normal" + "\"" +
                                        "}";
                                editor.putString(exerciseBtbid, json);
                                editor.commit();
                            }

                            et.setTextColor(Color.BLACK);
                        }
                    });
                }


                mRelativeLayout.addView(editText, params);
                k++;
            }
            // Set after the loop in any case: "" when nothing was saved or the unit has no btbid.
            // This overrides a status read by an earlier exercise.
            mInitialExercisesStatus = status;
            mNoTriggerInputTextChange = false;
        }
    }

    /**
     * Creates the targets, then the labels, then the images, each with drag listeners unless
     * read-only. The page layer gets a catch-all listener that returns items dropped outside
     * targets. Saved placements put items straight into their target.
     */
    private void addDraggableExerciseVersionTwo(DraggableExercise draggableExercise, String exKey, SharedPreferences prefs) {
        Log.d("BOOKTAB", "addDraggableExerciseVersionTwo");
        if (!mReadOnly) {
            mRelativeLayout.setOnDragListener(new MyDragListener(true));
        }
        Map<String, ViewGroup> btbidToTarget = new HashMap<>();
        ArrayList<Target> targets = draggableExercise.getTargets();
        if (targets != null) {
            for (Target target : targets) {
                int x = (int) (target.getX() * mScaleFactor);
                int y = (int) (target.getY() * mScaleFactor);
                int w = (int) (target.getW() * mScaleFactor);
                int h = (int) (target.getH() * mScaleFactor);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                params.leftMargin = x;
                params.topMargin = y;

                ViewGroup viewGroup;
                // Multiple targets are FlowLayouts, so several items can sit in them. Single
                // targets are centred vertical LinearLayouts.
                if (target.isMultiple()) {
                    viewGroup = new FlowLayout(mContext);
                    ((FlowLayout) viewGroup).setMarginOut(10);
                } else {
                    viewGroup = new LinearLayout(mContext);
                    ((LinearLayout) viewGroup).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) viewGroup).setGravity(Gravity.CENTER);
                }


                int targetId;
                targetId = target.getId() + DRAGGABLE_TRGT_ID_PREFIX;
                viewGroup.setId(targetId);
                viewGroup.setTag(target);
                if (mBtbidEnable) {
                    Log.d("BOOKTAB", "AGGIUNTO TARGET " + target.getBtbid());
                    // The btbid tag is what saveStatusDraggableVersionTwo stores as target. The
                    // map resolves it back to the container on restore.
                    viewGroup.setTag(R.id.btbid, target.getBtbid());
                    btbidToTarget.put(target.getBtbid(), viewGroup);
                }


                viewGroup.setOnDragListener(new MyDragListener(draggableExercise, target));
                mRelativeLayout.addView(viewGroup, params);
            }
        }

        ArrayList<Label> labels = draggableExercise.getLabels();
        int k = 0;
        if (labels != null) {
            int labelId;
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                TextView textView = new TextView(mContext);
                if (mTypeFace != null) {
                    textView.setTypeface(mTypeFace);
                }

                textView.setText(label.getText());
                textView.setTag(label);
                labelId = k + DRAGGABLE_ID_PREFIX;
                textView.setId(labelId);
                Log.d("BOOKTAB", "Label '" + label.getText() + "' id " + k + " fontSize: " + label.getFontSize());
                int x = (int) (label.getX() * mScaleFactor);
                int y = (int) (label.getY() * mScaleFactor);
                float originalFontSize = textView.getTextSize();
                // Font size precedence: label Android size, exercise size, volume size, label
                // size, default. Below scale 1 the chosen size is scaled down: 20 at 0.8 becomes
                // 16 px. Otherwise it is used as pixels.
                if(label.getAndroidFontSize() > 0){
                    float fontSize = label.getAndroidFontSize();
                    Log.d("BOOKTAB", "Load fontSize da label AndroidFontSize: " + fontSize);
                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else if(draggableExercise.getFontSize() > 0){
                    float fontSize = draggableExercise.getFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da draggableExercise: " + fontSize);

                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else if(mVolume.getDraggableFontSize() > 0){
                    float fontSize = mVolume.getDraggableFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da volume: " + fontSize);

                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else if (label.getFontSize() > 0) {
                    float fontSize = label.getFontSize();
                    Log.d("BOOKTAB", "Load fontSize da label: " + fontSize);
                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else  {
                    if(mScaleFactor < 1){
                        float finalFontSize = originalFontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + originalFontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    }
                }
                // The scaled start position is kept in tags for resets and verifiers that send the
                // label back.
                textView.setTag(R.id.original_x_pos, x);
                textView.setTag(R.id.original_y_pos, y);

                if (!mReadOnly) {
                    textView.setOnTouchListener(new ItemDraggableListener());
                }
                int parent = -1;
                String targetBtbid = "";
                // The old scheme stores the parent view id. The JSON scheme stores the target
                // btbid, and parent 0 only marks "placed".
                if (!mBtbidEnable) {
                    String originalKey = exKey + "#drg#" + i;
                    parent = prefs.getInt(originalKey, -1);
                } else {
                    String json = prefs.getString(label.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + json);
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            targetBtbid = jsonObject.optString("target", "");
                            if (!targetBtbid.equals("")) {
                                parent = 0;
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }
                // An unplaced label gets its model colour and start position. A placed one goes
                // into its target, and is logged if the target cannot be found.
                if (parent < 0) {
                    String color = label.getColor();
                    if (color != null && !"".equals(color)) {
                        textView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = x;
                    params.topMargin = y;
                    mRelativeLayout.addView(textView, params);
                } else {
                    ViewGroup viewGroup = null;
                    String color = null;
                    if (!mBtbidEnable) {
                        String originalKeyColor = exKey + "#drgc#" + i;
                        int savedColor = prefs.getInt(originalKeyColor, Color.BLACK);
                        textView.setTextColor(savedColor);
                        viewGroup = (ViewGroup) mRelativeLayout.findViewById(parent);
                    } else {
                        color = label.getColor();
                        if (color != null && !"".equals(color)) {
                            textView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                        }
                        viewGroup = btbidToTarget.get(targetBtbid);
                    }


                    if (viewGroup == null) {
                        Log.e("BOOKTAB", "La label " + k + " ha un parent " + parent + " che non trovo..");
                    } else {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        viewGroup.addView(textView, layoutParams);
                    }
                }
                k++;
            }
        }


        ArrayList<Img> imgs = draggableExercise.getImgs();
        if (imgs != null) {
            int labelId;
            for (int i = 0; i < imgs.size(); i++) {

                Img img = imgs.get(i);
                String originalKey;
                String name = img.getUri();
                String path = mUnit.getUnitBasePath() + File.separator + name;
                ImageView imageView = new ImageView(mContext);
                imageView.setTag(img);

                // k continues from the labels, so the first image id follows the last label id,
                // the order the save and reset code expects.
                labelId = k + DRAGGABLE_ID_PREFIX;
                imageView.setId(labelId);
                if (!mReadOnly) {
                    imageView.setOnTouchListener(new ItemDraggableListener());
                }

                int w;
                int h;
                if (img.isPdf()) {
                    //Setta bitmap da pdf
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Renders the first page of the PDF
                    Document document = new Document();
                    int res = document.Open(path, null);
                    if (res < 0) {
                        Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                        // A PDF that fails to open ends the method, so the remaining images are
                        // not added.
                        return;
                    }
                    float originalPdfWidth = document.GetPageWidth(0);
                    w = (int) (originalPdfWidth * mScaleFactor);
                    float originalPdfHeight = document.GetPageHeight(0);
                    h = (int) (originalPdfHeight * mScaleFactor);
                    Bitmap pdfBitmap = PDFutil.createPageBitmap(0, document, w, 0, true);
                    int transparent = -1;
                    Bitmap bitmap = ImageUtil.createTransparentBitmapFromBitmap(pdfBitmap, transparent);
                    pdfBitmap.recycle();

                    imageView.setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = ImageUtil.getBitmapFromFile(path);
                    w = bitmap.getWidth();
                    h = bitmap.getHeight();
                    w = (int) (w * mScaleFactor);
                    h = (int) (h * mScaleFactor);

                    // The bitmap is resized when scaling changes its width; at scale 1 the decoded
                    // bitmap is used.
                    if (w != bitmap.getWidth()) {
                        Bitmap resized = ImageUtil.resizeBitmap(bitmap, w, h);
                        imageView.setImageBitmap(resized);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }


                int x = (int) (img.getX() * mScaleFactor);
                int y = (int) (img.getY() * mScaleFactor);


                // Position and size tags let resets and the catch-all drop listener restore the
                // image at its built size.
                imageView.setTag(R.id.original_x_pos, x);
                imageView.setTag(R.id.original_y_pos, y);
                imageView.setTag(R.id.original_w_pos, w);
                imageView.setTag(R.id.original_h_pos, h);
                int parent = -1;
                String targetBtbid = "";
                if (!mBtbidEnable) {
                    originalKey = exKey + "#drg#" + k;
                    parent = prefs.getInt(originalKey, -1);
                } else {
                    String json = prefs.getString(img.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + json);
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            targetBtbid = jsonObject.optString("target", "");
                            if (!targetBtbid.equals("")) {
                                parent = 0;
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                params.leftMargin = x;
                params.topMargin = y;
                if (parent < 0) {
                    mRelativeLayout.addView(imageView, params);
                } else {
                    ViewGroup viewGroup = null;
                    if (!mBtbidEnable) {
                        viewGroup = (ViewGroup) mRelativeLayout.findViewById(parent);
                    } else {
                        viewGroup = btbidToTarget.get(targetBtbid);
                    }

                    if (viewGroup == null) {
                        Log.e("BOOKTAB", "La label " + k + " ha un parent " + parent + " che non trovo..");
                    } else {
                        viewGroup.addView(imageView, params);
                    }
                }

                k++;
            }
        }

    }

    @Override
    public void setChangedActiveView(View view) {
        onResetTouchedView();
    }

    /**
     * Deactivates and redraws the previous Resizable before forgetting it.
     */
    private void onResetTouchedView() {
        if (mTouchedView!=null) {
            if (mTouchedView instanceof Resizable) {
                ((Resizable) mTouchedView).setActive(false);
                mTouchedView.invalidate();
            }
        }
        mTouchedView = null;
    }

	/**
	 * Builds one target for each item that has a target model, then that item's labels and images.
	 * Ids run item by item with one shared counter j, and placements are restored from
	 * preferences.
	 */
	private void addDraggableExerciseVersionOne(DraggableExercise de, String baseKeyName,
                                                SharedPreferences sharedPref) {
		Log.d("BOOKTAB","addDraggableExerciseVersionOne");
		ArrayList<DraggableItem> diL = de.getItems();
		HashMap<String,ViewGroup> targetsMap = new HashMap<>();
		Target currentTarget;
		for (int i = 0; i < diL.size(); i++) {
			DraggableItem currentItem = diL.get(i);
			// Sistema ourPosition...
			currentTarget = currentItem.getTarget();
			if (currentTarget == null) {
				continue;
			}
			int ourPositionX = (int) (currentTarget.getX() * mScaleFactor);
			int ourPositionY = (int) (currentTarget.getY() * mScaleFactor);
			int ourPositionW = (int) (currentTarget.getW() * mScaleFactor);
			int ourPositionH = (int) (currentTarget.getH() * mScaleFactor);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ourPositionW, ourPositionH);
			params.leftMargin = ourPositionX;
			params.topMargin = ourPositionY;
			ViewGroup mvg;
			// A target becomes a FlowLayout when its item has more than one label or image, so all
			// of them fit.
			boolean isMultiline = currentItem.getLabels().size() > 1 || currentItem.getImgs().size() > 1;
			if (isMultiline) {
				mvg = new FlowLayout(mContext);
				((FlowLayout) mvg).setMarginOut(10);
			} else {
				mvg = new LinearLayout(mContext);
				((LinearLayout) mvg).setOrientation(LinearLayout.VERTICAL);
				((LinearLayout) mvg).setGravity(Gravity.CENTER);
			}
			mvg.setId(DRAGGABLE_TRGT_ID_PREFIX + i);
			// The tag "DRG"+i pairs the target with its item's labels and images for feedback and
			// verification.
			mvg.setTag("DRG" + i);
			if (mBtbidEnable) {
				mvg.setTag(R.id.btbid, currentTarget.getBtbid());
				targetsMap.put(currentTarget.getBtbid(), mvg);
				Log.d("BOOKTAB","Aggiungo DRG"+i+" target_id "+currentTarget.getBtbid());
			}
			mvg.setOnDragListener(new MyDragListener(de,isMultiline));
			mRelativeLayout.addView(mvg, params);
		}

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Stato iniziale dell'esercizio
        String status = sharedPref.getString(de.getBtbid(), null);
        // The exercise status is read from the JSON file whatever the scheme; the prefix scheme
        // file does not hold it.
        if (status != null) {
            try {
				JSONObject obj = new JSONObject(status);
				this.mInitialExercisesStatus = obj.optString("status", "normal");
                Log.d("BOOKTAB", "draggableExercise " + this.mInitialExercisesStatus);
			} catch (JSONException ignored) {}
        }
		int j = 0;
		for (int i=0; i<diL.size(); i++) {
			DraggableItem currentItem = diL.get(i);
			ArrayList<Label> lL = currentItem.getLabels();
			if (lL != null) {
				for (int k = 0; k < lL.size(); k++) {
					Label label = lL.get(k);
					TextView tw = new TextView(mContext);
					if (mTypeFace != null){
						tw.setTypeface(mTypeFace);
					}
					tw.setText(label.getText());
					tw.setTag("DRG" + i);
					tw.setId(DRAGGABLE_ID_PREFIX+j);
					int ourPositionX = (int) (label.getX() * mScaleFactor);
					int ourPositionY = (int) (label.getY() * mScaleFactor);
					float defaultFontSize = tw.getTextSize();
					// Same precedence as version two. Here sizes at scale 1 or more are read as
					// dp, so 16 becomes 24 px at density 1.5.
					if (label.getAndroidFontSize() > 0) {
						final float fs = label.getAndroidFontSize();
						Log.d("BOOKTAB", "Load fontSize da label AndroidFontSize: " + fs);
						if (mScaleFactor < 1) {
                            float rfs = fs * mScaleFactor;
                            Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
                        } else
							tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
					}
					else
					if (de.getFontSize() > 0) {
						final float fs = de.getFontSize();
						Log.d("BOOKTAB", "Load DraggableFontSize da draggableExercise: " + fs);
						if (mScaleFactor < 1) {
                            float rfs = fs * mScaleFactor;
                            Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
                        } else
							tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
					}
					else
                    if (mVolume.getDraggableFontSize() > 0) {
                        final float fs = mVolume.getDraggableFontSize();
                        Log.d("BOOKTAB", "Load DraggableFontSize da volume: " + (fs));
                        if (mScaleFactor < 1) {
                            float rfs = fs * mScaleFactor;
                            Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
                        } else
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
                    } else
					if (label.getFontSize() > 0) {
						final float fs = label.getFontSize();
						Log.d("BOOKTAB", "Load fontSize da label: " + fs);
						if (mScaleFactor < 1) {
							float rfs = fs * mScaleFactor;
							Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
							tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
						} else
							tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
					} else {
                        if (mScaleFactor < 1) {
							float fs = defaultFontSize * mScaleFactor;
							Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + defaultFontSize + " >> " + fs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
						}
                    }
					tw.setTag(R.id.original_x_pos,ourPositionX);
					tw.setTag(R.id.original_y_pos, ourPositionY);
					if (!mReadOnly)
						tw.setOnTouchListener(new ItemDraggableListener());
					int idLabelPlace = -1; // -1 not placed, >= 0 placed in a target
                    String strTarget="";
					if (!mBtbidEnable) {
						idLabelPlace = sharedPref.getInt(baseKeyName + "#drg#" + j,-1);
                    }
					else {
						// The saved target is stored under the item btbid, so the labels and
						// images of one item share it.
						String label_status = sharedPref.getString(currentItem.getBtbid(), null);
                        Log.d("BOOKTAB","draggable: "+label_status);
						if (label_status != null) {
							try {
                                JSONObject obj = new JSONObject(label_status);
                                strTarget = obj.optString("target", "");
                                if (!strTarget.equals("")) {
                                    idLabelPlace = 0;
                                }
                            } catch (JSONException ignored) {}
                        }
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (idLabelPlace < 0) { // Metto label da sola..
						String ourColor = label.getColor();
						if (ourColor != null && !"".equals(ourColor))
							tw.setTextColor(Color.parseColor(StringUtil.parseColor(ourColor)));
						params.leftMargin = ourPositionX;
						params.topMargin = ourPositionY;
						mRelativeLayout.addView(tw, params);
					} else { // Se ho un parent..
						ViewGroup v;
						if (!mBtbidEnable) {
							// The old scheme restores the saved text colour, defaulting to opaque
							// black.
							tw.setTextColor(sharedPref.getInt(baseKeyName + "#drgc#" + j, 0xff000000));
                        	v = (ViewGroup) mRelativeLayout.findViewById(idLabelPlace);
						}
						else {
                            v = targetsMap.get(strTarget);
						}
						if (v == null) {
							Log.e("BOOKTAB","La label "+j+" ha un parent "+idLabelPlace+" che non trovo..");
						} else {
							v.addView(tw, params);
						}
					}
					j++;
				}
			}
			ArrayList<Img> iL = currentItem.getImgs();
			if (iL != null) {
				for (int k = 0; k < iL.size(); k++) {
					Img img = iL.get(k);
					String imgName = img.getUri();
					// An image with an empty uri is reported to BTLogger and ends the method, so
					// the items after it are not built.
					if (imgName.equals("")) {
						BTLogger.postLog(mContext, "E' stato parsato un draggable con un estensione non riconosciuta", getErrorDetail(imgName), null);
						return;
					}
					String fileName = mUnit.getUnitBasePath() + File.separator + imgName;
					ImageView targetImg = new ImageView(mContext);
					int width;
					int height;
					targetImg.setTag("DRG" + i);
					targetImg.setId(DRAGGABLE_ID_PREFIX + j);
					if (!mReadOnly)
					    targetImg.setOnTouchListener(new ItemDraggableListener());

					if (img.isPdf()) {
						targetImg.setScaleType(ImageView.ScaleType.FIT_XY);

						Document doc = new Document();
						int errorCode = doc.Open(fileName, null);
						if (errorCode < 0) {
							Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
							return;
						}

						width = (int) (doc.GetPageWidth(0) * mScaleFactor);
						height = (int) (doc.GetPageHeight(0) * mScaleFactor);
						Bitmap b = PDFutil.createPageBitmap(0, doc, width, 0, true);
                        // The PDF render is turned into a bitmap with white made transparent, and
                        // the opaque render is recycled.
                        Bitmap sheetBitmap = ImageUtil.createTransparentBitmapFromBitmap(b,Color.WHITE);
                        b.recycle();
                        targetImg.setImageBitmap(sheetBitmap);
					} else {
						Bitmap originalBM = ImageUtil.getBitmapFromFile(fileName);
						width = originalBM.getWidth();
						height = originalBM.getHeight();
						width = (int) (width * mScaleFactor);
						height = (int) (height * mScaleFactor);
						if (width != originalBM.getWidth()) {
							targetImg.setImageBitmap(ImageUtil.resizeBitmap(originalBM, width, height));
						} else {
							targetImg.setImageBitmap(originalBM);
						}
					}

					int ourPositionX = (int) (img.getX() * mScaleFactor);
					int ourPositionY = (int) (img.getY() * mScaleFactor);
					targetImg.setTag(R.id.original_x_pos, ourPositionX);
					targetImg.setTag(R.id.original_y_pos, ourPositionY);
					targetImg.setTag(R.id.original_w_pos, width);
					targetImg.setTag(R.id.original_h_pos, height);
                    String strTarget="";
					int idLabelPlace = -1;
					if (!mBtbidEnable)
					    idLabelPlace =	sharedPref.getInt(baseKeyName + "#drg#" + j,-1);
					else {
						String label_status = sharedPref.getString(currentItem.getBtbid(), null);
						if (label_status != null) {
							try {
								JSONObject obj = new JSONObject(label_status);
								strTarget = obj.optString("target", "");
								if (!strTarget.equals("")) {
									idLabelPlace = 0;
								}
							} catch (JSONException ignored) {}
						}
					}
					ViewGroup placer = null;
					// A placed image goes into its target at its scaled size without margins; an
					// unplaced one sits at its start position.
					if (idLabelPlace >= 0) {
						// Se ho un parent..
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

						if (!mBtbidEnable) {
							placer =	(ViewGroup) mRelativeLayout.findViewById(idLabelPlace);
							if (placer == null) {
								Log.e("BOOKTAB","L'immagine "+j+" ha un parent "+idLabelPlace+" che non trovo..");
							}
                        } else {
                            placer = targetsMap.get(strTarget);
                            if (placer == null) {
                                Log.e("BOOKTAB","L'immagine "+j+" ha un target "+strTarget+" che non trovo..");
                            }
						}
						if (placer != null)
							placer.addView(targetImg, params);
					} else {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
						params.leftMargin = ourPositionX;
						params.topMargin = ourPositionY;
						mRelativeLayout.addView(targetImg, params);
					}
					j++;
				}
			}
		}
		///////////////////////////////////////////////////////////////////////////////////////////////
    }

	/**
	 * Key for ink, shapes and text areas: the sheet btbid, or
	 * "urn:<volume>:<unit>:<page>:<sheet>:<multisheet>", for example "urn:v1:u2:0:0:1".
	 */
	private String getBtbid() {
		if (mSheet.getBtbid()!=null)
			return mSheet.getBtbid();
		else {
			Log.d("BOOKTAB","btbid dell sheet nullo");
			return "urn:"+mVolumeId+":"+mUnitId+":"+mPageId+":"+mSheetId+":"+mMultiSheetId;
		}
	}

	private void saveShapes() {
		// Saving runs at once, while the shapes layer on screen still belongs to this sheet.
		saveShapesDelayed();
	}

	/**
	 * Turns a pixel length back into model units by dividing by the scale: 150 px at 1.5 is 100.
	 */
	private int getNotScaledLength(float lengthInPixels) {
		return (int) (lengthInPixels / mScaleFactor);
	}

	/**
	 * For each ShapeView the user touched, writes the unscaled margins and size, the stacking
	 * index as z and the rotation back to its model, saves it, and queues an update when syncing.
	 * Untouched or untagged shapes are skipped.
	 */
	private void saveShapesDelayed() {
		// 55600 is the id of the shapes layer
		RelativeLayout shapesLayer = (RelativeLayout) mExerciseListener.getViewById(SHAPE_ID_PREFIX);
		if (shapesLayer==null) {
			Log.e("BOOKTAB","shapesLayer di sheet nulla");
			return;
		}
		View shapeViewChild;
		RelativeLayout.LayoutParams rllp;
		Shape currentShape;
		int i = 0;
		while (i < shapesLayer.getChildCount()) {
			shapeViewChild = shapesLayer.getChildAt(i);

			if (shapeViewChild instanceof ShapeView) {
				ShapeView sv = (ShapeView) shapeViewChild;
				rllp = (RelativeLayout.LayoutParams) shapeViewChild.getLayoutParams();
				currentShape = (Shape) shapeViewChild.getTag();
				if (currentShape == null) {
					Log.d("BOOKTAB", "Trovato figlio di tipo "+shapeViewChild.getClass().getCanonicalName()+
							" ma senza UUID");
					i++;
					continue;
				}

				if (!sv.isTouched()) {
					Log.d("BOOKTAB", "ShapeView non toccata");
					i++;
					continue;
				}

				currentShape.setX(getNotScaledLength(rllp.leftMargin));
				currentShape.setBTBID(getBtbid());
				currentShape.setY(getNotScaledLength(rllp.topMargin));
				currentShape.setW(getNotScaledLength(rllp.width));
				currentShape.setH(getNotScaledLength(rllp.height));
				currentShape.setZ(i);
				currentShape.setRotation(shapeViewChild.getRotation());

				mShapeManager.save(currentShape);
				if (mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
					Log.d("BOOKTAB","SYNC shape "+currentShape.getUUID()+" modificato");
					mStateQueueManager.queue(mCurrentState,
							currentShape.getUUID(),
							"update",
							"annotation",
							mVolumeId,
							mUnitBtbid,
							"shape");
				}
			}
			i++;
		}
	}

	/**
	 * Binds through the application context with BIND_AUTO_CREATE and records the binding, so
	 * unbind runs only after a bind.
	 */
	protected void doBindDownloaderService() {
		mContext.getApplicationContext().bindService(new Intent(mActivity,
				ResourceDownloaderService.class), mResourceDownloaderConnection, Context.BIND_AUTO_CREATE);
		mDownloaderBound = true;
	}

	protected void doUnbindDownloaderService() {
		if (mDownloaderBound) {
			// Detach our existing connection.
			mContext.getApplicationContext().unbindService(mResourceDownloaderConnection);
			mDownloaderBound = false;
		}
	}

	/**
	 * Saves drawings and shapes, then each exercise kind from the views on screen into both
	 * preference files. When syncing, it queues JSON payloads. Nothing is saved for read-only
	 * sheets or before a page was drawn.
	 */
	private void onSave() {
		
		if(mReadOnly){
			Log.d("BOOKTAB", "Skippo onSave perchè readonly");
			return;
		}
		
		if (mDrawingView == null) {
			return;
		}
		
		saveDrawableArea();
		
	    saveShapes();
		
		// Mode 0 is Context.MODE_PRIVATE. Both files are opened; each answer goes to one of them,
		// depending on the scheme.
		SharedPreferences sheetPref = mContext.getSharedPreferences("SheetPrefs" + mVolumeId + "#" + mUnitId, 0);
		SharedPreferences.Editor sheetEditor = sheetPref.edit();
		
		SharedPreferences sheetNewPref = mContext.getSharedPreferences("SheetPrefs#new#" + mVolumeId + "#" + mUnitId, 0);
		SharedPreferences.Editor sheetNewEditor = sheetNewPref.edit();
		
		String prefix = getSheetPrefPrefixOld();
		String k;
		String uuid;

        // Controllo se è necessario sincronizzare le risposte con il web
		boolean enableRemoteSync = (mBtbidEnable && mCurrentState != null);

		// INPUT
		ArrayList<Input> inputs = mSheet.getInputs();
		
		// Free inputs are found by EDIT_ID_PREFIX + i, the ids set in addInputs.
		for (int i = 0; i < inputs.size(); i++) {
			EditText et = (EditText) extLinearLayout.findViewById(EDIT_ID_PREFIX + i);
			
			if (et != null) {
				String s = et.getText().toString();
                k = prefix + "#et#" + i;
				
				if(mBtbidEnable){
					uuid = inputs.get(i).getBtbid();
					
					try {
						JSONObject obj = new JSONObject();
						
						obj.put("type", "input")
						  .put("text", s);
						
						sheetNewEditor.putString(uuid, obj.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}else{
					sheetEditor.putString(k, s);	
				}
				
			}
		}
		
		// INPUTABLE
		
		InputableExercise inputableExercise = mSheet.getInputableExercise();
		
		if (inputableExercise != null) {
			ArrayList<Input> inpts = inputableExercise.getInputs();
			// "create" or "update" is decided by whether the first input btbid already exists in
			// the file. The editor has not committed yet, so contains reflects the previous save.
			boolean considerInputsAsNew = true;
			boolean inputsChecked = false;
			JSONArray jsInputsArray = new JSONArray(); //** per sincronizzazione con il web
			
			for (int i = 0; i < inpts.size(); i++) {
				Input input = inpts.get(i);
				EditText et = (EditText) extLinearLayout.findViewById(INPUTABLE_ID_PREFIX + i);
				
				if (et != null) {
					String s = et.getText().toString();
					
					if(!mBtbidEnable){
						// The old scheme stores the text and its current colour, so verify colours
						// survive a reload.
						sheetEditor.putString(prefix + "#inpt#" + i, s)
								   .putInt(prefix + "#inptc#" + i, et.getTextColors().getDefaultColor());
					}else{
						// Controllo che non esista già un item (decide solo il primo)
						if(!inputsChecked){
							considerInputsAsNew = !sheetNewPref.contains(input.getBtbid());
							inputsChecked = true;
						}
						
						// ** per sincronizzazione con il web
						try {
							JSONObject obj = new JSONObject();

							obj.put("exercise_btbid", inputableExercise.getBtbid())
                                    .put("sheet_id", mSheetBtbid)
									.put("type", "input")
							 		.put("text", s)
							 		.put("color", et.getTextColors().getDefaultColor());
							
							sheetNewEditor.putString(input.getBtbid(), obj.toString());

                            // Sincronizzo le risposte con quelle del web.
                            if (enableRemoteSync) {
                                JSONObject item = new JSONObject();
                                item.put("item", input.getBtbid())
                                        .put("text", s);

                                jsInputsArray.put(item);
                            }
						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
			}
			
            // Sincronizzo lo stato con il web
            if (enableRemoteSync && mInputableChanged) {
                try {
                    // Estraggo il valore di "status" da quello precedentemente impostato
                    String oldState  = sheetNewPref.getString(inputableExercise.getBtbid(), null);
                    String status    = "normal";
                    if (oldState != null){
                        status = new JSONObject(oldState).optString("status", "normal");
                    }

                    // Payload shape:
                    // {"sheet_id","status","exercises":[{"exercise_id","exercise_type":"input","exercise_items":[{"item","text"}]}]}.
                    // The status is taken from the previously stored exercise status.
                    JSONObject creationPayload = new JSONObject();
                    JSONArray stateExercises = new JSONArray();
                    JSONObject exercise = new JSONObject();

                    exercise.put("exercise_id", inputableExercise.getBtbid())
                            .put("exercise_type", "input")
                            .put("exercise_items", jsInputsArray);
                    stateExercises.put(exercise);

                    creationPayload.put("sheet_id", mSheetBtbid)
                            .put("status", status)
                            .put("exercises", stateExercises);

                    // Accodo lo stato alla coda
                    mStateQueueManager.queue(mCurrentState, inputableExercise.getBtbid(),
                            considerInputsAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                            creationPayload.toString());

                    Log.d("BOOKTAB", "SheetExercise.onSave ACCODATO STATO queueState && mInputableChanged true exerciseState json: " + creationPayload);
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            } else {
                Log.d("BOOKTAB", "SheetExercise.onSave non accodo stato queueState:  " + enableRemoteSync + " mInputableChanged: " + mInputableChanged);
            }
		}

		// HIDDEN
		ArrayList<HiddenExercise> hidden_exs 		 = mSheet.getHiddenExercises();
		boolean 				  considerHiddenAsNew;
		boolean 				  hiddenChecked;
		
		// For each hidden exercise, the first item's btbid decides create or update, as for
		// inputs.
		if (hidden_exs != null) {
			for (int i = 0; i < hidden_exs.size(); i++) {
				HiddenExercise hidden = hidden_exs.get(i);

				if (hidden != null) {
					JSONArray jsHiddenArray = new JSONArray(); // Per la sincronizzazione con il web
					considerHiddenAsNew 	= true;
					hiddenChecked 			= false;
					
					for (Item item : hidden.getItems()) {
						uuid = item.getBtbid();
						
						// Decide solo il primo item
						if(!hiddenChecked){
							considerHiddenAsNew = !sheetNewPref.contains(uuid);
							hiddenChecked = true;
						}
						
						ArrayList<Img> imgs = item.getImgs();
						
						if (imgs != null) {
							for (Img img : imgs) {
								ArrayList<ImageView> imgViews = mImgViews.get(img);
								
								if (imgViews != null) {
									for (ImageView imgView : imgViews) {
										if(!mBtbidEnable){
											// isShown is false when the view or an ancestor is not
											// visible, so the saved value follows what is actually
											// displayed.
											sheetEditor.putBoolean(prefix + "#img#" + img.toString(), imgView.isShown());
										}else{
											try {
												JSONObject obj = new JSONObject();
												
												obj.put("exercise_btbid", hidden.getBtbid())
                                                    .put("sheet_id", mSheetBtbid)
												    .put("type", "hidden")
												    .put("visible", imgView.isShown());
												
												sheetNewEditor.putString(uuid, obj.toString());

                                                // Accodo l'item alla coda del web
                                                if (enableRemoteSync) {
                                                    JSONObject stateItem = new JSONObject();
                                                    stateItem.put("item", uuid)
                                                            .put("hidden", !imgView.isShown());

                                                    jsHiddenArray.put(stateItem);
                                                }
											} catch (JSONException e) {
												Log.e("BOOKTAB", e.getMessage(), e);
											}
										}
									}
								}
							}
						}
					}

                    // Sincronizzo lo stato con il web
                    if (enableRemoteSync && mHiddenChanged) {
                        try {
                            // Estraggo il valore di "status" da quello precedentemente impostato
                            String oldState  = sheetNewPref.getString(hidden.getBtbid(), null);
                            String status    = "normal";
                            if (oldState != null){
                                status = new JSONObject(oldState).optString("status", "normal");
                            }

                            JSONObject creationPayload = new JSONObject();
                            JSONArray stateExercises = new JSONArray();
                            JSONObject exercise = new JSONObject();

                            exercise.put("exercise_id", hidden.getBtbid())
                                    .put("exercise_type", "hidden")
                                    .put("exercise_items", jsHiddenArray);
                            stateExercises.put(exercise);

                            creationPayload.put("sheet_id", mSheetBtbid)
                                           .put("status", status)
                                           .put("exercises", stateExercises);

                            // Accodo lo stato alla coda
                            mStateQueueManager.queue(mCurrentState, hidden.getBtbid(),
                                    considerHiddenAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                                    creationPayload.toString());

                        } catch (JSONException e) {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }
				}
			}
		}
		
		// DRAGGABLE
		DraggableExercise draggable = mSheet.getDraggableExercise();
		
		if (draggable != null) {
			// Version one uses the sheet prefix in the old scheme. Version two passes an empty
			// prefix in the JSON scheme, where only btbid keys are written.
			if (draggable.getVersion() == 1) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionOne(draggable, prefix, sheetEditor, false, null);
				}else{
					String oldState  = sheetNewPref.getString(draggable.getBtbid(), null);
					String status    = "normal";
					
					if (oldState != null){
						try {
							status = new JSONObject(oldState).optString("status", "normal");
						} catch (JSONException e) {
							// stato non leggibile: resta "normal"
						}
					}
					
					saveStatusDraggableVersionOne(draggable, prefix, sheetNewEditor, true, status);
				}
			} else if (draggable.getVersion() == 2) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionTwo(draggable,  prefix, sheetEditor, false, null);
				}else{
					String oldState  = sheetNewPref.getString(draggable.getBtbid(), null);
					String status    = "normal";
					
					if (oldState != null){
						try {
							status = new JSONObject(oldState).optString("status", "normal");
						} catch (JSONException e) {
							// stato non leggibile: resta "normal"
						}
					}
					saveStatusDraggableVersionTwo(draggable, "",  sheetNewEditor, true, status);
				}				
			}
		}
		
		// TICKABLE
		TickableExercise tickable = mSheet.getTickableExercise();
		boolean considerTickAsNew = true;
		boolean tickChecked = false;
		
		if (tickable != null) {
			JSONArray ticksArray = new JSONArray(); // Per la sincronizzazione col web
			ArrayList<TickableItem> items = tickable.getItems();
			
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {					
					TickableItem item = items.get(i);
					uuid = item.getCheckbox().getBtbid();
					
					// Decide solo il primo item
					if(!tickChecked){
						considerTickAsNew = !sheetNewPref.contains(uuid);
						tickChecked = true;
					}
					
					// Ticks are read from the views by TICKABLE_ID_PREFIX + i. Ticked boxes store
					// their background drawable id, and unticked ones the black outline.
					TickBox cb = (TickBox) extLinearLayout.findViewById(TICKABLE_ID_PREFIX + i);
					
					if (cb != null) {
						boolean isChecked = false;
						int backgroundColor = R.drawable.traccia_nera;
						
						if (cb.isChecked()) {
							isChecked = true;							
							
							backgroundColor = cb.getBackgroundResource();
						}
						
						if (!mBtbidEnable) {
							sheetEditor.putBoolean(prefix + "#tckbl#" + i, isChecked)
									   .putInt(prefix + "#tckblc#" + i, backgroundColor);
						} else {
							try {
								// Salvo lo stato in locale
								JSONObject obj = new JSONObject();

								obj.put("exercise_btbid", tickable.getBtbid())
								   .put("sheet_id", mSheetBtbid)
								   .put("type", "tick")
                                   .put("checked", isChecked)
                                   .put("color", backgroundColor);
								
								sheetNewEditor.putString(uuid, obj.toString());

                                // Accodo l'item alla coda del web
                                if (enableRemoteSync) {
                                    JSONObject stateItem = new JSONObject();
                                    stateItem.put("item", uuid)
                                             .put("checked", isChecked);
                                    ticksArray.put(stateItem);
                                }
							} catch (JSONException e) {
								Log.e("BOOKTAB", e.getMessage(), e);
							}
						}
					}
				}
			}

            // Sincronizzo lo stato con il web
            if (enableRemoteSync && mTickableChanged) {
                try {
					// Estraggo il valore di "status" da quello precedentemente impostato
                    String oldState  = sheetNewPref.getString(tickable.getBtbid(), null);
                    String status    = "normal";
                    if (oldState != null){
                        status = new JSONObject(oldState).optString("status", "normal");
                    }

                    JSONObject creationPayload = new JSONObject();
                    JSONArray stateExercises = new JSONArray();
                    JSONObject exercise = new JSONObject();

                    exercise.put("exercise_id", tickable.getBtbid())
                            .put("exercise_type", "tick")
                            .put("exercise_items", ticksArray);
                    stateExercises.put(exercise);

                    creationPayload.put("sheet_id", mSheetBtbid)
                            .put("status", status)
                            .put("exercises", stateExercises);

                    // Accodo lo stato alla coda
                    mStateQueueManager.queue(mCurrentState, tickable.getBtbid(),
                            considerTickAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                            creationPayload.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
		}
		
		// SELECTABLE
		SelectableExercise selectable = mSheet.getSelectableExercise();
		boolean considerSelectableAsNew = true;
		boolean selectableChecked = false;
		// Selectable state is queued whenever syncing is on, without a changed flag.
		if (selectable != null) {
			JSONArray selectionsArray = new JSONArray();

			ArrayList<Select> selects = selectable.getSelects();
			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {					
					Select select = selects.get(i);
					uuid = select.getBtbid();
					
					// Decide solo il primo item
					if(!selectableChecked){
						considerSelectableAsNew = !sheetNewPref.contains(uuid);
						selectableChecked = true;
					}
					
					Spinner sp = (Spinner) extLinearLayout.findViewById(SELECTABLE_ID_PREFIX + i);
					
					OptionAdapter optAdapter = (OptionAdapter) sp.getAdapter();
					int curPos               = sp.getSelectedItemPosition();
					
					if(!mBtbidEnable){
						sheetEditor.putInt(prefix + "#slctb#" + i, curPos)
								   .putBoolean(prefix + "#slctbv#" + i, optAdapter.isVerifing())
								   .putBoolean(prefix + "#slctbs#" + i, optAdapter.isShowingCorrect());
					}else{						
						try {
							JSONObject obj = new JSONObject();
							
							obj.put("exercise_btbid", selectable.getBtbid())
							   .put("sheet_id", mSheetBtbid)
							   .put("type", "select")
							   .put("curPos", curPos)
							   .put("isV", optAdapter.isVerifing())
							   .put("isS", optAdapter.isShowingCorrect());
							
							sheetNewEditor.putString(uuid, obj.toString());

                            // Accodo l'item alla coda del web
                            Option option = (Option) optAdapter.getItem(curPos);
                            JSONObject stateItem = new JSONObject();
                            stateItem.put("item", uuid)
                                    .put("selection", option.getValue());

                            selectionsArray.put(stateItem);
						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
			}

            // Sincronizzo lo stato con il web
            if (enableRemoteSync) {
                try {
                    // Estraggo il valore di "status" da quello precedentemente impostato
                    String oldState  = sheetNewPref.getString(selectable.getBtbid(), null);
                    String status    = "normal";
                    if (oldState != null) {
                        status = new JSONObject(oldState).optString("status", "normal");
                    }

                    JSONObject creationPayload = new JSONObject();
                    JSONArray stateExercises = new JSONArray();
                    JSONObject exercise = new JSONObject();

                    exercise.put("exercise_id", selectable.getBtbid())
                            .put("exercise_type", "select")
                            .put("exercise_items", selectionsArray);
                    stateExercises.put(exercise);

                    creationPayload.put("sheet_id", mSheetBtbid)
                            .put("status", status)
                            .put("exercises", stateExercises);

                    // Accodo lo stato alla coda
                    mStateQueueManager.queue(mCurrentState, selectable.getBtbid(),
                            considerSelectableAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                            creationPayload.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
		}
		
		// The ink manager is closed after the strokes were saved, before the preference commits.
		mInkManager.close();
		
		sheetEditor.commit();
		sheetNewEditor.commit();
	}
	
	/**
	 * Saves each stroke of the drawing view under the sheet btbid, falling back to the unit id
	 * when the unit has no btbid. When syncing, created strokes are queued as "create", touched
	 * ones as "update" and deleted ones as "delete".
	 */
	private void saveDrawableArea() {
		if(mReadOnly){
			return;
		}
		
		Unit unit = mUnit;
		
		String uuidUnit = unit.getBtbid();
		
		if(uuidUnit == null){
			uuidUnit = mUnitId;
		}
		
		ArrayList<Tratto> tratti = mDrawingView.getTratti();
		
		for (Tratto tratto : tratti) {			
			mInkManager.save(mVirtualClassId, getBtbid(), mVolumeId, uuidUnit, tratto);
			
			// Accodo e memorizzo lo stato
			if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null){
				
				if(tratto.isCreated()){
					Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
					mStateQueueManager.queue(mCurrentState, tratto.getUUID(),
									 "create",
									 "annotation",
                                     mVolumeId, mUnitBtbid, "ink");
				}else if(tratto.isTouched()){
					Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
					mStateQueueManager.queue(mCurrentState, tratto.getUUID(),
							 "update",
							 "annotation",
                             mVolumeId, mUnitBtbid, "ink");
				}
			}
		}
		
		ArrayList<String> strokesDeleted = mDrawingView.getDeletedTratti();
		
		for (String strokeDeleted : strokesDeleted) {
			mInkManager.delete(strokeDeleted);
			
			// Accodo e memorizzo lo stato
			if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null){
				Log.d("BOOKTAB", "SYNC Tratto " + strokeDeleted + " cancellato");
				mStateQueueManager.queue(mCurrentState, strokeDeleted,
								 "delete",
								 "annotation",
                                 mVolumeId, mUnitBtbid, "ink");
			}
		}
	}


	/**
	 * Left empty: this sheet is set up through the other init overload.
	 */
	@Override
	public void init(String volumeId, String unitId, String activityId, String jsonModel, String state) {

	}

	@Override
	public void OnSelectEnd(String word) {

	}

	@Override
	public void OnSelecting() {

	}

	@Override
	public void OnLongPress() {

	}

	/**
	 * PDF reader callbacks are left empty here.
	 */
	@Override
	public void OnPageDisplayed(Canvas canvas, int viewWidth, int viewHeight, int pageWidth,
			int pageHeight, int pageIndex, float mx) {

	}

	@Override
	public void OnPageChanged(int pageIndex) {

	}


	/**
	 * Moves a Resizable view within its parent by finger motion. The first touch activates the
	 * view. A touch on the active view goes to its own gesture handler first, and a second finger
	 * stops moving.
	 */
	class ShapeMoverTouchListener implements View.OnTouchListener {

		private boolean mViewConsumer = false;

		private int _startX;
		private int _startY;

		@Override
		public boolean onTouch(View view, MotionEvent motion) {
			final int action = motion.getAction();

			final int actionCode = action & MotionEvent.ACTION_MASK;

			final int X = (int) motion.getRawX();
			final int Y = (int) motion.getRawY();

			final RelativeLayout mBackground = (RelativeLayout) view.getParent();
			if (mBackground == null) {
				Log.e("BOOKTAB", "Il parent della view toccata \u00e8 nulla!?");

				return false;
			}

			final int parentWidth = mBackground.getWidth();
			final int parentHeight = mBackground.getHeight();
			switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
				mDoubleTouch = false;
				// A touch on a different view deactivates the old one, so the new view can become
				// active below.
				if (mTouchedView != null) {
					if (mTouchedView != view) {
						if (mTouchedView instanceof Resizable) {
							((Resizable) mTouchedView).setActive(false);
							mTouchedView.invalidate();

						}

						mTouchedView = null;
					}
					else {
						_startX = X;
						_startY = Y;
						if (view instanceof Resizable) {
							// A touch on the active view is offered to it first; when it consumes
							// the gesture, the following moves go to it as well.
							mViewConsumer = ((Resizable) view).gestureHandler(motion);
							if (mViewConsumer) {
								return true;
							}

						}
					}

				}

				if (mTouchedView == null) {
					if (view instanceof Resizable) {
						mTouchedView = view;
						view.bringToFront();
						((Resizable) view).setActive(true);

					} else {
						break;
					}
					_startX = X;
					_startY = Y;

					// The drawing layer is told which view is active.
					SvgDrawableView sw = (SvgDrawableView) mExerciseListener
							.getViewById(DRW_ID_PREFIX);

					if (sw != null) {
						sw.setChangedActiveView(view);

					}

				}

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mDoubleTouch = true;

				break;
			case MotionEvent.ACTION_POINTER_UP:
				mViewConsumer = false;
				break;
			case MotionEvent.ACTION_UP:
				mViewConsumer = false;
				break;


			case MotionEvent.ACTION_MOVE:

				if (!mDoubleTouch) {

					if (mViewConsumer) {
						if (view instanceof Resizable) {
							return ((Resizable) view).gestureHandler(motion);
						}

					}

					if (view instanceof ShapeView) {
						((ShapeView) view).setTouched(true);
					}
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();

					int x, y;
					x = layoutParams.leftMargin;
					y = layoutParams.topMargin;

					// The offset is added to the margins. A margin of 100 with a start at 500 and
					// the finger now at 520 gives 120. A step that would leave the parent is
					// rejected for that axis, and the start stays, so the offset keeps adding up
					// until the view fits.
					int dx = _startX - X;
					int dy = _startY - Y;

					// move only while the view stays inside its parent
					int nuovoX = x - dx;
					if (nuovoX >= 0 && (nuovoX + view.getWidth() <= parentWidth)) {
						x = nuovoX;
						_startX = X;
					}

					int nuovoY = y - dy;
					if (nuovoY >= 0 && (nuovoY + view.getHeight() <= parentHeight)) {
						y = nuovoY;
						_startY = Y;
					}

					layoutParams.leftMargin = x;
					layoutParams.topMargin = y;
					view.setLayoutParams(layoutParams);

				}
				break;
			}


			view.invalidate();
			return true;
		}

	}

	@Override
	public void setCurrentVideoPlayer(VideoPlayerFragment currentVideoPlayer) {

	}


	@Override
	public void setHasSolution(boolean hasSolution) {

	}

	@Override
	public void setHasVerify(boolean hasVerify) {

	}

	@Override
	public void setHasReset(boolean hasReset) {

	}

	@Override
	public void setSendPDF(boolean sendPDF) {

	}


	/**
	 * Walks labels and then images in id order. JSON scheme: an item not in a Target has its key
	 * removed; a placed one stores target btbid and position and adds a sync item. Old scheme:
	 * stores parent id and label colour. Queues a "create" state when syncing and changed.
	 */
	private void saveStatusDraggableVersionTwo(DraggableExercise draggable, String index,
			SharedPreferences.Editor editor, boolean reportEnable, String explorerPath) {
		boolean state = mBtbidEnable && mCurrentState != null;
		TextView tv;
		Label label;
		ImageView imgView = null;
		Img img;
		ViewGroup parent;

		// ---- Version Two

		// Struttura dati per Exercise State.

		int idLabel = 0;
		JSONArray json_exercise_items = new JSONArray();

		ArrayList<Label> labelsItem0 = draggable.getLabels();
		// Document drag Labels
		if (labelsItem0 != null) {
			for (int j = 0; j < labelsItem0.size(); j++, idLabel++) {
				label = labelsItem0.get(j);
				tv = (TextView) extLinearLayout.findViewById(DRAGGABLE_ID_PREFIX + idLabel);
				if (tv != null) {
					parent = (ViewGroup) tv.getParent();
					if (reportEnable) {

						// Views on the page layer have a parent without a Target tag, so their
						// saved placement is removed and they restore at the start position.
						if ((Target) parent.getTag() == null) {
							// case no drop after a drop
							editor.remove(label.getBtbid());
							continue;

						} // end if.
						String target = (String) parent.getTag(R.id.btbid);

						int[] xylab = new int[2];
						tv.getLocationInWindow(xylab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate textview\t\tx:" + xylab[0] + " y:" + xylab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						// Position is the offset from the page layer in window pixels, multiplied
						// by the scale, formatted "x,y".
						int x = (int) ((xylab[0] - xylayout[0]) * mScaleFactor);
						int y = (int) ((xylab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + x + " y:" + y);


						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", x + "," + y).put("target", target);


							Log.d("BOOKTAB", label.getBtbid() + " " + json.toString());


							editor.putString(label.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", label.getBtbid())
									.put("target", target).put("position", x + "," + y);

							json_exercise_items.put(draggable_json);

						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}

					}
					else {

						// mRelativeLayout gets no id here, so an unplaced item stores View.NO_ID
						// (-1), which the restore code reads as not placed.
						editor.putInt(index + "#drg#" + idLabel, parent.getId()).putInt(
								index + "#drgc#" + idLabel, tv.getTextColors().getDefaultColor());

					}

				}
			}
		}// End Document drag Labels

		// Document drag Imgs
		ArrayList<Img> imgsItem0 = draggable.getImgs();
		if (imgsItem0 != null) {
			for (int j = 0; j < imgsItem0.size(); j++, idLabel++) {
				img = imgsItem0.get(j);
				imgView = (ImageView) extLinearLayout.findViewById(DRAGGABLE_ID_PREFIX + idLabel);
				if (imgView != null) {
					parent = (ViewGroup) imgView.getParent();

					if (reportEnable) {
						if ((Target) parent.getTag() == null) {
							// case no drop after a drop
							editor.remove(img.getBtbid());
							continue;
						}
						String target = (String) parent.getTag(R.id.btbid);

						int[] ximglab = new int[2];
						imgView.getLocationInWindow(ximglab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate textview\t\tx:" + ximglab[0] + " y:" + ximglab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						int xImg = (int) ((ximglab[0] - xylayout[0]) * mScaleFactor);
						int yImg = (int) ((ximglab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + xImg + " y:" + yImg);



						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", xImg + "," + yImg).put("target", target);

							Log.d("BOOKTAB", img.getBtbid() + " " + json.toString());


							editor.putString(img.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", img.getBtbid())
									.put("target", target).put("pos", xImg + "," + yImg);

							json_exercise_items.put(draggable_json);

						} catch (JSONException ex) {
							Log.e("BOOKTAB", ex.getMessage(), ex);
						}

					}
					else {
						editor.putInt(index + "#drg#" + idLabel, parent.getId());
					}

				}
			}
		}// end Document drag Imgs

		// The status written into the payload is the explorerPath argument, which onSave passes as
		// the previous exercise status.
		if (state && mDraggableChanged) {
			try {

				JSONObject json_exercize_answers = new JSONObject();
				JSONObject state_json = new JSONObject();
				JSONArray json_exercise_answers = new JSONArray();

				json_exercize_answers.put("exercise_id", draggable.getBtbid()).put(
						"exercise_type", "drag").put("exercise_items", json_exercise_items);
				json_exercise_answers.put(json_exercize_answers);
				state_json.put("sheet_id", mSheetBtbid).put("status", explorerPath).put(
						"exercises", json_exercise_answers);

				mStateQueueManager.queue(mCurrentState, draggable.getBtbid(), "create",
						"exercise_state", mVolumeId, mUnitBtbid, state_json.toString());
			} catch (JSONException ex) {
				Log.e("BOOKTAB", ex.getMessage(), ex);
			}
		}

	}



	/**
	 * Same as version two with version-one targets, whose tag is the string "DRG"+i. Keys are the
	 * item btbid, so for an item with several labels or images the value written last stays.
	 */
	private void saveStatusDraggableVersionOne(DraggableExercise draggable, String index,
			SharedPreferences.Editor editor, boolean reportEnable, String explorerPath) {
		ArrayList<DraggableItem> items = draggable.getItems();
		boolean state = mBtbidEnable && mCurrentState != null;
		TextView tv;
		ImageView imgView;
		ViewGroup parent;
		int cont = 0, i = 0;

		// Struttura dati per Exercise State.
		JSONArray json_exercise_items = new JSONArray();

		for (DraggableItem itm : items) {
			ArrayList<Label> labels = itm.getLabels();
			for (int j = 0; j < labels.size(); j++, cont++) {
				tv = (TextView) extLinearLayout.findViewById(DRAGGABLE_ID_PREFIX + cont);
				if (tv != null) {
					parent = (ViewGroup) tv.getParent();

					if ((String) parent.getTag() == null) {
						if (reportEnable) {
							editor.remove(itm.getBtbid());
						}
					}
					else if (reportEnable) {

						String target = (String) parent.getTag(R.id.btbid);

						int[] xylab = new int[2];
						tv.getLocationInWindow(xylab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate textview\t\tx:" + xylab[0] + " y:" + xylab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						int x = (int) ((xylab[0] - xylayout[0]) * mScaleFactor);
						int y = (int) ((xylab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + x + " y:" + y);


						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", x + "," + y).put("target", target);


							Log.d("BOOKTAB", itm.getBtbid() + " " + json.toString());


							editor.putString(itm.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", itm.getBtbid())
									.put("target", target).put("position", x + "," + y);

							json_exercise_items.put(draggable_json);

						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}


					}
					// The old scheme stores the parent id for each view, placed or not; restore
					// reads -1 as not placed.
					if (!reportEnable) {
						editor.putInt(index + "#drg#" + cont, parent.getId()).putInt(
								index + "#drgc#" + cont, tv.getTextColors().getDefaultColor());

					}

				}
			}

			ArrayList<Img> imgs = itm.getImgs();
			for (i = 0; i < imgs.size(); i++, cont++) {
				imgView = (ImageView) extLinearLayout.findViewById(DRAGGABLE_ID_PREFIX + cont);
				if (imgView != null) {
					parent = (ViewGroup) imgView.getParent();

					if ((String) parent.getTag() == null) {
						if (reportEnable) {
							editor.remove(itm.getBtbid());
						}
					}
					else if (reportEnable) {
						String target = (String) parent.getTag(R.id.btbid);

						int[] ximglab = new int[2];
						imgView.getLocationInWindow(ximglab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate ImageView\t\tx:" + ximglab[0] + " y:" + ximglab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						int x = (int) ((ximglab[0] - xylayout[0]) * mScaleFactor);
						int y = (int) ((ximglab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + x + " y:" + y);


						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", x + "," + y).put("target", target);


							editor.putString(itm.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", itm.getBtbid())
									.put("target", target).put("position", x + "," + y);

							json_exercise_items.put(draggable_json);

						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}


					}

					if (!reportEnable) {
						editor.putInt(index + "#drg#" + cont, parent.getId());
					}
				}
			}

		}


		if (state && mDraggableChanged) {
			try {

				JSONObject json_exercize_answers = new JSONObject();
				JSONObject state_json = new JSONObject();
				JSONArray json_exercise_answers = new JSONArray();

				json_exercize_answers.put("exercise_id", draggable.getBtbid()).put(
						"exercise_type", "drag").put("exercise_items", json_exercise_items);
				json_exercise_answers.put(json_exercize_answers);
				state_json.put("sheet_id", mSheetBtbid).put("status", explorerPath).put(
						"exercises", json_exercise_answers);

				mStateQueueManager.queue(mCurrentState, draggable.getBtbid(), "create",
						"exercise_state", mVolumeId, mUnitBtbid, state_json.toString());
			} catch (JSONException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
	}

    /**
     * Drag listener in three forms: catch-all for the page layer, per target in version two, and
     * with a multiple flag in version one. It refuses drags on full single targets, checks answers
     * in feedback mode, and moves dropped views into their new parent.
     */
    @SuppressWarnings("deprecation")
    class MyDragListener implements View.OnDragListener {

        private boolean catchAll = false;
        private DraggableExercise draggableExercise;

        private boolean feedback;
        private boolean multiple;

        /**
         * Catch-all form: no exercise is set, and the drop branch checks catchAll first.
         */
        public MyDragListener(boolean all) {
            catchAll = all;
        }
        public  MyDragListener(DraggableExercise exercise, Target target) {
            this.draggableExercise = exercise;

            feedback = draggableExercise.isFeedback();
            multiple = target.isMultiple();
        }
        public MyDragListener(DraggableExercise exercise, boolean multiple) {
            this.draggableExercise = exercise;

            feedback = draggableExercise.isFeedback();
            this.multiple = multiple;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();

            final View view = (View) event.getLocalState();
            switch(action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.d("BOOKTAB", "onDrag" + v.getClass().getCanonicalName());

                    if (v instanceof LinearLayout) {
                        LinearLayout layout = (LinearLayout) v;
                        // Returning false on ACTION_DRAG_STARTED makes the platform send no more
                        // events of this drag to a single target that already holds an item.
                        // Otherwise the case falls through to the break.
                        if(!multiple) {
                            if(layout.getChildCount() > 0) {
                                return false;
                            }
                        }
                    }
                    if (v instanceof FlowLayout) {
                        FlowLayout layout = (FlowLayout) v;

                        if(!multiple) {
                            if(layout.getChildCount() > 0) {
                                return false;
                            }
                        }
                    }
                case DragEvent.ACTION_DRAG_EXITED :
                    break;
                case DragEvent.ACTION_DROP:
                    // A drop on the page layer returns an item from a target to its model position
                    // at its built size. An item already on the page layer refuses the drop.
                    if(catchAll) {
                        DraggableElement draggableElement = (DraggableElement) view.getTag();
                        if(draggableElement != null) {
                            ViewGroup fromParent = (ViewGroup) view.getParent();
                            if(fromParent instanceof RelativeLayout) {
                                return false;
                            }
                            fromParent.removeView(view);

                            int x = (int) (draggableElement.getX() * mScaleFactor);
                            int y = (int) (draggableElement.getY() * mScaleFactor);
                            RelativeLayout.LayoutParams params;

                            if (view instanceof ImageView) {
                                int w = (int) view.getTag(R.id.original_w_pos);
                                int h = (int) view.getTag(R.id.original_h_pos);

                                params = new RelativeLayout.LayoutParams(w, h);
                            } else {
                                params = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                            }

                            params.leftMargin = x;
                            params.topMargin = y;
                            // Add the new element to the Screen
                            mRelativeLayout.addView(view, params);
                            // Make the item Visible
                            view.setVisibility(View.VISIBLE);
                            mDraggableChanged = true;

                        } else {
                            return false;
                        }
                    } else {
                        // In feedback mode a wrong drop shows a toast and is refused. Version one
                        // compares the "DRG" tags; version two looks for this target's id in the
                        // item's targets.
                        if(feedback) {
                            if(draggableExercise.getVersion() == 1) {
                                if (!((String) view.getTag()).equals((String) v.getTag())) {
                                    Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();

                                    return false;
                                } else {
                                    mDraggableChanged = true;
                                }
                            } else if(draggableExercise.getVersion() == 2) {
                                Target target = (Target) v.getTag();

                                boolean find = false;
                                DraggableElement draggableElement = (DraggableElement) view.getTag();
                                for(Integer targetId: draggableElement.getTargets()) {
                                    if(target.getId() == targetId.intValue()) {
                                        find = true;
                                        break;
                                    }
                                }
                                if(!find) {
                                    Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();

                                    return false;
                                } else {
                                    mDraggableChanged = true;
                                }
                            }
                        }

                        // Dropped, reassign Item to ViewGroup
                        ViewGroup fromParent = (ViewGroup) view.getParent();
                        fromParent.removeView(view);
                        ViewGroup container = (ViewGroup) v;
                        container.addView(view);
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // A failed drop leaves the dragged view hidden, so it is made visible again by
                    // posting to the view's queue, after the drag event is handled.
                    if(!event.getResult() && !view.isShown()) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                default:
                    break;
            }
            return true;
        }
    }

}
