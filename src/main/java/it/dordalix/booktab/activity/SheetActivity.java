/*
 * Shows one exercise sheet. It loads the sheet's background image or PDF page, scales it to the
 * screen, and overlays exercise widgets, links, boxes, media, strokes and shapes at coordinates
 * multiplied by mScaleFactor. Control runs onCreate → startRender (parse unit and volume, pick the
 * sheet set) → loadSheet → drawPage (layers and scale) → onPostDrawPage (restore and add widgets);
 * onPause and changeMultiSheet call onSave. Widgets are found again by id = prefix constant +
 * running index, so the add, save, show, verify and reset methods must walk exercises in the same
 * order. Answers are stored as JSON per element btbid when the unit has a btbid, otherwise under
 * positional keys.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.AudioPlayEvent;
import it.dordalix.booktab.analytic.events.navigation.LinkClickedEvent;
import it.dordalix.booktab.analytic.events.userinteraface.SheetViewEvent;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Box;
import it.dordalix.booktab.element.Checkbox;
import it.dordalix.booktab.element.DictionaryTarget;
import it.dordalix.booktab.element.DraggableElement;
import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.ExerciseTarget;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.Item;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.MapTarget;
import it.dordalix.booktab.element.OpenAutomaticIndexTarget;
import it.dordalix.booktab.element.Option;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.QtiTarget;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Select;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.TextArea;
import it.dordalix.booktab.element.TickableItem;
import it.dordalix.booktab.element.Trigger;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.fragments.DictionaryFragment;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.handler.DownloadResourceFromSheetHandler;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.lib.SheetMigrator;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.MailErrorManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.tool.TickBoxManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.BooktabUtil;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.FontUtils;
import it.dordalix.booktab.util.HtmlUtil;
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
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.JSONObjectResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilizzata per la visualizzazione dei fogli esercizi, con tutta la
 * gestione di immagini, risposte corrette, verifica del foglio, etc...
 */
@SuppressWarnings("deprecation")
public class SheetActivity extends Activity implements OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

    /**
     * Tick boxes get id 11000 + items.size() * exerciseIndex + itemIndex. addTickableExercise,
     * onSave, showResults, verifyResult and resetResult all rebuild the id with this formula.
     * Example: exercise 1 with 3 items, item 2 → 11000 + 5 = 11005.
     */
    private static final int TICKABLE_ID_PREFIX = 11000;

    /**
     * Spinners get id 10000 + selects.size() * exerciseIndex + selectIndex, rebuilt the same way
     * wherever a spinner is looked up. Example: exercise 2 with 4 selects, select 1 → 10009.
     */
    private static final int SELECTABLE_ID_PREFIX = 10000;

	/**
	 * Draggable labels and images get 32100 + a running index that counts the labels first and
	 * then the images (item by item in version one). Target containers get 32200 + the target id
	 * in version two, or + the item index in version one.
	 */
	private static final int DRAGGABLE_ID_PREFIX = 32100;
	private static final int DRAGGABLE_TRGT_ID_PREFIX = 32200;

    /**
     * Plain sheet inputs from mSheet.getInputs() get 43210 + their list position; onSave finds
     * them again with the same sum.
     */
    private static final int EDIT_ID_PREFIX = 43210;

    /**
     * The drawing layers use generated resource ids instead of a numeric prefix; the stroke view
     * and the old-drawing image are looked up by these ids.
     */
    public static final int DRW_ID_PREFIX = R.id.drw_id_prefix;
    public static final int DRWOLD_ID_PREFIX = R.id.drw_old_id_prefix;

    public static final int AUDIO_ID_PREFIX = 34000;

    /**
     * Inputs of inputable exercises get 65432 + a counter that runs across all inputable exercises
     * in order. The first input of the second exercise therefore follows the last input of the
     * first.
     */
    private static final int INPUTABLE_ID_PREFIX = 65432;

    /**
     * The background view gets IMG_ID_PREFIX + page index, and drawPage is only called with 0.
     * Video holders get VIDEO_ID_PREFIX + the video's position in mSheet.getVideos().
     */
    public static final int IMG_ID_PREFIX = 54321;
    public static final int VIDEO_ID_PREFIX = 55700;

    public static final int SHAPE_ID_PREFIX = R.id.shape_id_prefix;

    /**
     * Request code matched in onActivityResult; the extras there are read with literal strings
     * equal to these EXTRA_VIDEO keys.
     */
    public static final int RESULT_VIDEO = 1111;
    public static final String EXTRA_VIDEOPLAYING = "VIDEOPLAYING";
    public static final String EXTRA_VIDEOPOSITION = "VIDEOPOSITION";
    public static final String EXTRA_VIDEOSUBTITLE = "VIDEOSUBTITLE";

    /**
     * Base of the preference file names. Old positional answers live in SheetPrefs<volume>#<unit>,
     * JSON answers in SheetPrefs#new#<volume>#<unit>, and migration markers in
     * SheetPrefs#sheetmig#<volume>#<unit>.
     */
    public static final String PREFS_NAME = "SheetPrefs";

    /**
     * Keys for the launch intent and the saved instance state. getActionHandler and
     * onSaveInstanceState write the same strings as literals, so both sides must stay in step.
     */
    private static final String EXTRA_VID = "evid";
    private static final String EXTRA_UID = "euid";
    private static final String EXTRA_PID = "epid";
    private static final String EXTRA_SID = "esid";
    private static final String EXTRA_MSID = "emsid";
    private static final String EXTRA_LINK_BTBID = "linkbtbid";
    private static final String EXTRA_DEEP_MULTISHEET_ID = "deepmsid";

    /**
     * Volume and unit ids are strings. mPageId indexes mUnit.getPages(), and mSheetId indexes that
     * page's links, whose target holds the sheets.
     */
    private String mVolumeId;
    private String mUnitId;
    private int mPageId = 0;
    private int mSheetId = 0;
    private String mSheetBtbid = "";
    private String mUnitBtbid;
    /**
     * Key of the shown sheet inside mSheets. loadSheet calls mSheets.get with it and falls back to
     * the first key when it is absent.
     */
    private int mMultiSheetId = 0;
    /**
     * Set only when launched with a link btbid. The sheet set then comes from that link, searched
     * under parent sheet mParentMultiSheetId, instead of from the page link.
     */
    private String mLinkBtbid = "";
    private boolean mDeeperSheet = false;
    private int mParentMultiSheetId = 0;
    /**
     * Null until startRender has re-parsed the unit for the page link's btbid. The second pass of
     * startRender sees it set and skips both parses.
     */
    private String mLinkBtbidCheck = null;

    private Activity mContext;
    private BooktabApplication mApplication;
    //dictionary
    private FragmentManager mFragmentManager;

    /**
     * Background bitmap for image sheets; PDF sheets take their page size from mPagesSizes
     * instead.
     */
    private Bitmap mImage;

    /**
     * Plusbook display modes read from the volume, compared with "landing" and "hidden". Both stay
     * null unless mPlusbook is found.
     */
    private String mSheetMode = null;
    private String mLinkMode;

    private Volume mVolume;
    private Unit mUnit;
    private Sheet mSheet;
    /**
     * Sheets that share one page link, keyed by multi-sheet id. More than one entry turns on swipe
     * navigation and the bullet bar.
     */
    private SparseArray<LinkTarget> mSheets;

    /**
     * Page-sized layer holding the exercise widgets. Every child is placed with margins equal to
     * sheet coordinates times mScaleFactor, and saved drag positions are measured against this
     * layer.
     */
    private RelativeLayout mRelativeLayout;

    private DisplayMetrics mMetrics;
    /**
     * Single row {width, height} of the first page of the open PDF, read by drawPage for PDF
     * sheets.
     */
    private int[][]        mPagesSizes;

    private StoppableScrollView mScrollView;
    private StoppableHorizontalScroll mHScroll;
    /**
     * Outer white layer sized mDrawingViewX × mDrawingViewY. It stacks the background,
     * mRelativeLayout, the old drawing, the stroke view and the shape layer, and it also hosts
     * text areas.
     */
    private RelativeLayout mRelativeLayoutExternal;
    private ImageView m_image_view;
    private View mTouchedView;
    private SvgDrawableView mDrawingView;
    //contiene i riferimenti alle viste mostrate sopra ogni img del foglio esercizio;
    //si usa l'hashmap per fare in modo che alla pressione del btn showResults vengano mostrati/nascosti a turno
    private HashMap<Img, ArrayList<View>> mImgViews;
    private Typeface mTypeFace;

    /**
     * Scaled page size from drawPage; hidden-result images with no position are laid out at this
     * size.
     */
    private int mImageSizeX = 0;
    private int mImageSizeY = 0;
    private int mZoom = 1000;
    private int mRotation = 0;
    /**
     * Pixels per sheet unit. drawPage sets it from the display density and the screen width.
     * Positions from the sheet are multiplied by it, and saved shape positions are divided by it
     * again. Example: density 2 and a sheet 1000 wide with no declared width on a 1200 px screen
     * gives 1.2.
     */
    private float mScaleFactor = 1.0f;
    /**
     * Size of the outer layer: the screen size less 60 px on each axis, swapped in landscape, but
     * never smaller than the scaled page.
     */
    private int mDrawingViewX = -1;
    private int mDrawingViewY = -1;

    /**
     * While true, showResults returns at once. resetResult and resetBaseValues clear it.
     */
    private boolean areResultsVisible = false;

    /* DOWNLOAD RISORSE */
    private UnitResourceManager mUnitResourceManager;

    private static final boolean DEBUG_RESULT_DV2 = false;

    private static final int K_MAX_WIDTH  = 1950;
    private static final int K_MAX_HEIGHT = 1950;

    private static final int K_TEXT_MIN_SIZE = 12;

    /**
     * Handler created together with the activity, so it runs on the main thread. Background
     * threads use it to move spinners, report mail results and refresh the audio time.
     */
    PageHandler mDelayedRenderer = new PageHandler(this);

    private TextAreaManager mTextAreaManager = new TextAreaManager(this);
    private InkManager mInkManager = new InkManager(this);
    private ShapeManager mShapeManager = new ShapeManager(this);
    /**
     * Both listeners are created lazily: the mover listener by onManinaClicked, the placement
     * listener by attachShapeListener.
     */
    private ShapeMoverTouchListener mShapeMoverTouchListener;
    private ShapeTouchListener mShapeTouchListener;

    /**
     * mMovingObject is flipped by onManinaClicked and means shapes are being moved. mDoubleTouch
     * is set by a second finger and stops ACTION_MOVE from dragging until the next ACTION_DOWN.
     */
    private boolean mMovingObject = false;
    private boolean mDoubleTouch = false;

    /**
     * Last exercise status read from storage. Each add method for exercises overwrites it, so the
     * last one read decides whether onPostDrawPage replays showResults ("solved") or verifyResult
     * ("verified"). User edits set it back to "normal".
     */
    private String mInitialExercisesStatus = "normal";

    /**
     * Sync state id: the app's current state, or the virtual class id when that is non-empty. When
     * it is null, no StateQueueManager is created and nothing is queued.
     */
    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;
    /**
     * True when the unit has a btbid. Answers are then stored as JSON under element btbids in the
     * new preference file, and text areas and links are shown.
     */
    private boolean mBtbidEnable = false;

    private AccountManager mAccountManager;

    /**
     * Per-type change flags. onSave queues a state for tick, hidden, drag and inputable exercises
     * only when the matching flag is set, and resetBaseValues clears the flags for each sheet.
     */
    private boolean mTickableChanged = false;
    private boolean mHiddenChanged = false;
    private boolean mDraggableChanged = false;
    private boolean mInputableChanged = false;
    /**
     * While true, the text watchers of inputable fields ignore changes, so text set by restoring
     * or by showResults is not taken as a user edit. delayEnableTriggerInputTextChange clears it
     * one second later.
     */
    private boolean mNoTriggerInputTextChange = false;

    private String mVideoCurrentUrl;

    private WebView mEmbedVideoWebView;
    private VideoPlayerFragment mVideoPlayerFragment;
    private boolean mVideoPlaying = false;
    //video
    private boolean mVideoSubtitle = false;
    private int mVideoPosition = 0;

    public static final String EXTRA_VIDEOURI = "VIDEOURI";

    /**
     * ISBN of the volume's plusbook, or "" when there is none. mPlusbook is set only when the
     * volume is plus and the ISBN resolves, and every plusbook filter checks mPlusbook for null
     * first.
     */
    private String mPlusbookIsbn = "";
    private Volume.PlusBook mPlusbook = null;

    /**
     * Set when control passes to another activity or to a resource download. onPause then skips
     * closing the audio and saving.
     */
    private boolean mAborting = false;

    //PDF Readers
    private PDFSimpleView m_reader = null;
    /**
     * PDF opened for the background; it is closed before another document is opened into this
     * field.
     */
    private Document m_main_doc;

    /**
     * Compared with "" in onCreate; a non-empty id becomes the sync state and makes a student
     * account read-only. It is also the first key argument of the ink, shape and text-area
     * managers.
     */
    private String mVirtualClassId = "";
    /**
     * Turns off editing of inputs, tick triggers, drag listeners, drawing, and preference
     * migration.
     */
    private boolean mReadOnly = false;

    /**
     * With true, an audio button always restarts playback, even for the audio already loaded. With
     * false, clicking the same audio leaves it as it is.
     */
    private boolean restartAlways = true;

    private GestureDetector mFlingDetector;

    /**
     * Ten times the system minimum fling velocity, so only fast horizontal swipes change the
     * sheet.
     */
    private int mMinScaledFlingVelocity;

	/**
	 * Placement listener on the shape layer. It turns a touch into sheet units by dividing by
	 * mScaleFactor and adds a shape of the selected type there. Example: scale 2, touch at
	 * (300,100) → sheet (150,50).
	 */
	class ShapeTouchListener implements View.OnTouchListener 
    {
	
		@Override
	    public boolean onTouch(View view, MotionEvent event) 
	    {
			
			float scaleFactor = mScaleFactor;

        	int x = (int) ((event.getX())/scaleFactor);
        	int y = (int) ((event.getY())/scaleFactor);

    		SheetActivity.this.addShape (x, y);
    		
	        // Consumes the event so the layers below do not also react to it.
	        return true;
	        
		}
		
    }

    /**
     * Installed on the scroll view only when the sheet set has more than one sheet. Returning the
     * detector's result leaves ordinary touches to scrolling.
     */
    private class SlideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return mFlingDetector.onTouchEvent(event);
        }
    }

    private SlideTouchListener mSlideTouchListener;

    /**
     * mUserSeeking keeps the polling refresh from moving the thumb while the user drags it.
     * mUpdateSeekBar keeps the polling thread alive. mCurrentAudio is the loaded audio and is null
     * after closeMediaPlayer.
     */
    private boolean mUserSeeking = false;
    private boolean mUpdateSeekBar = false;
    private MediaPlayer mMediaPlayer;
    private Audio mCurrentAudio = null;

    /*
    * Listener della seekbar del player audio: aggiorna il tempo corrente e sposta il player al rilascio
    * */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Last position chosen by dragging; it is applied only when the drag ends.
        private int mCurrentPosition = 0;
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only user drags update the time label; progress set by setCurrentState arrives with
            // the flag false.
            if (b) {
                mCurrentPosition = i;
                TextView tv_current = (TextView) findViewById(R.id.ap_tv_current_time);
                tv_current.setText(DateUtils.milliToTime(mCurrentPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Without a player, the drag is not marked as seeking.
            if (mMediaPlayer == null) return;
            mUserSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared before the null check so the polling refresh resumes even if the player has
            // gone.
            mUserSeeking = false;
            if (mMediaPlayer == null) return;
            mMediaPlayer.seekTo(mCurrentPosition);
        }
    };

    /**
     * Given to scrollable or editable children. It stops the outer scroll view from taking their
     * gestures and returns false so the child still handles the touch.
     */
    private View.OnTouchListener mStopScrollViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("BOOKTAB", "CHILD TOUCH");
            mScrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };
    /*
    * METODI DI DOWNLOAD RISORSE
    * */
    private ResourceMissingHandler mResourceMissingHandler;

    //animazione download all'avvio della risorsa
    private DownloadingHandlerThread mDht;
    // service di download
    private boolean mDownloaderBound;

    /**
     * Image of the legacy drawing file from getDataImage, shown under the stroke view when that
     * file exists; null otherwise.
     */
    private ImageView mOldDrawingView;

    /**
     * Receives replies from the download service; mMessenger wraps it and is sent as replyTo when
     * registering.
     */
    private DownloadResourceFromSheetHandler mResourceHandler = new DownloadResourceFromSheetHandler(this);

    /**
     * Null until onServiceConnected; startDownloadResource sends through it.
     */
    Messenger mResourceService = null;
    final Messenger mMessenger = new Messenger(mResourceHandler);

    /**
     * Registers mMessenger with the download service on connect and unregisters it on disconnect.
     * A RemoteException on either send is ignored.
     */
    private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try
            {
                // 2: deregistrazione del client
                Message msg = Message.obtain(null, ResourceDownloaderService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            }
            catch (RemoteException e) {}
            mResourceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mResourceService = new Messenger(iBinder);
            try {
                // 1: registrazione del client
                Message msg = Message.obtain(null, ResourceDownloaderService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            } catch (RemoteException e) {}
        }
    };

    public int getSheet() {
        return mSheetId;
    }

    public int getPage() {
        return mPageId;
    }

    /**
     * Reads the pages of mUnit as parsed at the time of the call.
     */
    private String getPageId(int page) {
        return getPageId(mUnit.getPages(), page);
    }

    /**
     * Returns the page's own id, or the unit's first page number plus the index when the page has
     * none. Example: first page 10, index 3 → "13".
     */
    private String getPageId(SparseArray<Page> p, int page) {
        Page pg = p.get(page);
        if (pg == null) {
            Log.e("BOOKTAB", "Impossibile!! Cerco pagina " + page + " quando ne ho " + p.size());
        }
        String pageId = pg.getPageId();
        if (pageId == null) {
            pageId = (mUnit.getFirstPage() + page) + "";
        }
        return pageId;
    }

    /**
     * Page btbid, or a synthetic "urn:<volume>:<unit>:<index>" when the page or its btbid is
     * missing. It keys analytics events and map links.
     */
    private String getBtbid(int page) {
        Page pg = mUnit.getPages().get(page);
        String btbid;
        if(pg == null || pg.getBtbid() == null) {
            btbid = "urn:" + mVolumeId + ":" + mUnitId + ":" + page;
        } else {
            btbid = pg.getBtbid();
        }

        return btbid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BOOKTAB", "SheetActivity.onCreate");

        // Binding happens before anything can request a download; onDestroy unbinds.
        doBindDownloaderService();

        mUnitResourceManager = new UnitResourceManager(this);

        Bundle extras = getIntent().getExtras();

        // Saved state wins over the launch extras, so a recreated activity returns to the sheet
        // that was on screen.
        if ( savedInstanceState != null ) {
            mVolumeId = savedInstanceState.getString(EXTRA_VID);
            mUnitId = savedInstanceState.getString(EXTRA_UID);
            mPageId = savedInstanceState.getInt(EXTRA_PID);
            mSheetId = savedInstanceState.getInt(EXTRA_SID);
            mMultiSheetId = savedInstanceState.getInt(EXTRA_MSID, 0);
            // onSaveInstanceState stores a deep sheet's parent id under "emsid" and its own id
            // under "deepmsid"; both are moved back to their fields here.
            if (savedInstanceState.containsKey(EXTRA_LINK_BTBID)) {
                mLinkBtbid = savedInstanceState.getString(EXTRA_LINK_BTBID);
                mDeeperSheet = true;
                mParentMultiSheetId = mMultiSheetId;
                mMultiSheetId = savedInstanceState.getInt(EXTRA_DEEP_MULTISHEET_ID);
            }
        } else if ( extras != null) {
            mVolumeId = extras.getString(EXTRA_VID);
            mUnitId = extras.getString(EXTRA_UID);
            mPageId = extras.getInt(EXTRA_PID);
            mSheetId = extras.getInt(EXTRA_SID);
            mMultiSheetId = extras.getInt(EXTRA_MSID, 0);
            if (extras.containsKey(EXTRA_LINK_BTBID)) {
                mLinkBtbid = extras.getString(EXTRA_LINK_BTBID);
                mDeeperSheet = true;
                mParentMultiSheetId = mMultiSheetId;
                Log.d("BOOKTAB", "[DEEPLINK] Ho un link target: " + mLinkBtbid + " (e arrivo da "+mParentMultiSheetId+")");
            }
        }

        mContext = this;

        mApplication = (BooktabApplication) getApplication();
        // The PDF library is initialised before any Document is opened.
        mApplication.initRadaee(this);

        mFragmentManager = getFragmentManager();

        setContentView(R.layout.sheet);

        // Inputs are filled from storage during startRender; this stops their watchers from
        // treating that as an edit.
        mNoTriggerInputTextChange = true;

        mMinScaledFlingVelocity = ViewConfiguration.get(this).getScaledMinimumFlingVelocity()*10;

        mAccountManager = new AccountManager(this);

        new VolumeManager(mContext);

        // Without a virtual class, the app's current state is the sync state. With one, the class
        // id is used, and students get a read-only sheet with the tool bar hidden.
        if ( mVirtualClassId.equals("")) {
            mCurrentState = new AppManager((BooktabApplication) getApplication()).getCurrentState();
        } else {
            mCurrentState = mVirtualClassId;
            if (mAccountManager.getAccount().getRole().equals("student")) {
                mReadOnly = true;
                findViewById(R.id.toolsbar).setVisibility(View.INVISIBLE);
            }
        }

        if ( mCurrentState != null ) {
            mStateQueueManager = new StateQueueManager(mContext);
        }

        // Parses, picks and draws the sheet. It may finish the activity or start a download and
        // return early.
        startRender();

        // A download fragment that survived recreation gets its resource type back and a new
        // animation thread. This relies on startRender having set mVolume.
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("downloadingFragment")) {
            String rt = savedInstanceState.getString("resourceType");
            Log.d("BOOKTAB", "savedInstanceState resourceType: " + rt);
            android.app.FragmentManager fragmentManager = getFragmentManager();
            ResourceDownloadingFragment rdf = (ResourceDownloadingFragment) fragmentManager.findFragmentByTag("f_resource_downloading");
            Log.d("BOOKTAB", "savedInstanceState rdf: " + rdf);
            if (rdf != null) {
                rdf.setResourceType(rt);
                mDht = new DownloadingHandlerThread();
                mDht.setIsadded(true);

                mDht.downloadingThread(-1, rt, mVolumeId, mVolume.getUnit(mUnitId), mUnitResourceManager, rdf, null);
            }
        }

    }

    public boolean isOnline() {
        return mApplication.getInternetHelper().checkConnectivity();
    }


    /**
     * Copies the volume's plusbook sheet mode and link mode; called only when mPlusbook was found.
     */
    private void handlePlusResources() {
        mSheetMode = mVolume.getPlusSheet();
        Log.d("BOOKTAB", "sheetMode: "+mSheetMode);
        mLinkMode = mVolume.getPlusLink();
        Log.d("BOOKTAB", "linkMode: "+mLinkMode);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sheet_menu, menu);
        return true;
    }

    /**
     * Only the close item is handled here; other items go to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.mn_close:
                finish();
                break;

            default:
                return super.onMenuItemSelected(featureId, item);
        }

        return true;
    }

    /**
     * Key prefix of the old positional format. Example: volume V, unit U, page 2, sheet 0,
     * multi-sheet 1 → "#V#U#2#0#1".
     */
    private String getSheetPrefPrefixOld() {
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(mVolumeId);
        sb.append("#");
        sb.append(mUnitId);
        sb.append("#");
        sb.append(mPageId);
        sb.append("#");
        sb.append(mSheetId);
        sb.append("#");
        sb.append(mMultiSheetId);
        return sb.toString();
    }

    /**
     * Copies this sheet's old positional answers once into the JSON file, and the marker file
     * records each migrated sheet btbid. The new file is committed before the marker, so if the
     * process stops in between, the sheet is migrated again next time.
     */
    private void migrateUnit() {
        // Read-only views and units without a btbid are never migrated.
        if(mReadOnly) return;
        if ( mUnit.getBtbid() == null ) return;
        // Also sets mSheetBtbid, which the JSON states written later refer to.
        mSheetBtbid = mSheet.getBtbid();
        SharedPreferences migratedSheets = getSharedPreferences("SheetPrefs#sheetmig#"+mVolumeId+"#"+mUnitId, MODE_PRIVATE);
        if ( migratedSheets.getBoolean(mSheetBtbid, false)) {
            Log.d("BOOKTAB", "Sheet "+mSheetBtbid+" già migrato");
            return;
        }

        SharedPreferences oldPrefs = getSharedPreferences(PREFS_NAME+mVolumeId+"#"+mUnitId, MODE_PRIVATE);

        Log.d("BOOKTAB", "Inizio migrazione sheet");

        SharedPreferences.Editor newSheetEditor = getSharedPreferences("SheetPrefs#new#"+mVolumeId+"#"+mUnitId, MODE_PRIVATE).edit();
        SheetMigrator migrator = new SheetMigrator(mSheet, getSheetPrefPrefixOld(), oldPrefs, newSheetEditor);
        migrator.migrateInputs();
        migrator.migrateHiddens();
        migrator.migrateTickable();
        migrator.migrateSelectable();
        migrator.migrateInputable();
        migrator.migrateDraggable();
        newSheetEditor.commit();
        migratedSheets.edit().putBoolean(mSheetBtbid, true).commit();
    }

    @Override
    protected void onDestroy() {
        // Pairs with doBindDownloaderService in onCreate.
        doUnbindDownloaderService();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        /*
        * Se c'è un webview video lo riprendo
        * */
        if (mEmbedVideoWebView!=null) {
            mEmbedVideoWebView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Skipped when the sheet was handed over (mAborting), so a sheet passed to another
        // activity or to a download is not saved again here.
        if (!mAborting) {

            /* CHIUDO MEDIAPLAYER */
            if (mMediaPlayer!=null) {
                // Audio stops whenever the activity leaves the screen.
                closeMediaPlayer();
            }

            // All answers, strokes and shapes are written here.
            onSave();
            if (mEmbedVideoWebView!=null)
                mEmbedVideoWebView.onPause();
        }
        // Tells the download animation thread that its fragment is no longer attached.
        if (mDht!=null) mDht.setIsadded(false);
        super.onPause();
    }

    /**
     * With keyPrefix null (JSON mode), the per-exercise key stays null and saveInputable stores by
     * input btbid. Otherwise exercise 0 uses the prefix and exercise i uses prefix + "#" + i.
     * ninput is carried from exercise to exercise so the EditText ids line up with
     * addInputableExercise.
     */
    private void saveInputables(boolean stateQueue, String keyPrefix, SharedPreferences.Editor editor, SharedPreferences prefs){
        ArrayList<InputableExercise> editExercises = mSheet.getInputableExercises();
        if (editExercises == null) return;
        String exerciseBtbid = null;
        int ninput = 0;
        for ( int i = 0; i < editExercises.size(); i++ ) {
            if (keyPrefix!=null) {
                if ( i > 0 ) {
                    exerciseBtbid = keyPrefix + "#" + i;
                } else {
                    exerciseBtbid = keyPrefix;
                }
            }

            InputableExercise exercise = editExercises.get(i);
            ninput = saveInputable(exercise, stateQueue, exerciseBtbid, editor, prefs, ninput);
        }
    }

    /**
     * Writes each input's text and colour. For a student whose inputs changed, it also queues one
     * state for the exercise. It returns the next id counter.
     */
    private int saveInputable(InputableExercise exercise, boolean stateQueue, String keyPrefix, SharedPreferences.Editor editor, SharedPreferences prefs, int ninput){
        if(exercise != null) {
            ArrayList<Input> inputs = exercise.getInputs();
            // -1: non ancora verificato, 1: esercizio nuovo, 0: esercizio già salvato
            int isNewExercise = -1;
            // Collected only for the queued state.
            JSONArray items_array = new JSONArray();
            for ( int i = 0; i < inputs.size(); i++ ) {
                Input input = inputs.get(i);
                // ninput is the counter shared by all inputable exercises, not the index inside
                // this one.
                EditText input_edit = (EditText) findViewById(INPUTABLE_ID_PREFIX + ninput);
                if (input_edit != null) {
                    String text = input_edit.getText().toString();
                    // The old format stores text and colour under positional keys; the JSON format
                    // stores one object per input btbid.
                    if (!mBtbidEnable) {
                        editor.putString(keyPrefix + "#inpt#" + i, text);
                        editor.putInt(keyPrefix + "#inptc#" + i, input_edit.getTextColors().getDefaultColor());
                    } else {
                        // The queued action follows from whether this input already had a stored
                        // entry before this save: none gives "create", one gives "update".
                        if (isNewExercise < 0)
                            isNewExercise = !prefs.contains(input.getBtbid()) ? 1 : 0; // la verifica si fa solo sul primo input trovato
                        try {
                            JSONObject jInputData = new JSONObject();
                            jInputData.put("exercise_btbid", exercise.getBtbid()).put("sheet_id", mSheetBtbid).put("type", "input").put("text", text).put("color", input_edit.getTextColors().getDefaultColor());
                            editor.putString(input.getBtbid(), jInputData.toString());
                            if(stateQueue) {
                                JSONObject jItem = new JSONObject();
                                jItem.put("item", input.getBtbid()).put("text", text);
                                items_array.put(jItem);
                            }
                        } catch (JSONException e) {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }
                }
                // Advances even when the view is missing, so later ids stay aligned.
                ninput++;
            }

            // The queued status is copied from the exercise's stored status entry and defaults to
            // "normal".
            if(stateQueue && mInputableChanged) {
                try {
                    String json = prefs.getString(exercise.getBtbid(), null);
                    String status = json != null ? new JSONObject(json).optString("status", "normal") : "normal";
                    JSONObject jEditData = new JSONObject();
                    JSONObject jState = new JSONObject();
                    JSONArray jReply = new JSONArray();
                    jEditData.put("exercise_id", exercise.getBtbid()).put("exercise_type", "input").put("exercise_items", items_array);
                    jReply.put(jEditData);
                    jState.put("sheet_id", mSheetBtbid).put("status", status).put("exercises", jReply);
                    mStateQueueManager.queue(mCurrentState, exercise.getBtbid(), ((isNewExercise == 0) ? "update":"create"), "exercise_state", mVolumeId, mUnitBtbid, jState.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        }
        return ninput;
    }
	
	/**
	 * Saves every spinner of one selectable exercise: its position plus the verify and
	 * show-correct flags. The view id uses selects.size() * i + ii, matching
	 * addSelectableExercise. For a student it also queues the exercise state, as "create" when the
	 * first select had no stored entry.
	 */
	private void onSaveSelectable(SelectableExercise selectableExercise, String oldPrefSheetName, int i, 
			SharedPreferences newSheetState, SharedPreferences.Editor oldSheetStateEditor, SharedPreferences.Editor newSheetStateEditor, boolean mStudent){
		if(selectableExercise == null)return;
		ArrayList<Select> selects = selectableExercise.getSelects();
		Select select;
		Spinner spinner = null;
		boolean selectableNew = true;
		JSONArray item_states = new JSONArray();
		if(selects!=null){
			for(int ii=0;ii<selects.size();ii++){
				select = selects.get(ii);
				String select_item_id = select.getBtbid();
				// only the first item decides whether the state is new
				if(ii == 0) selectableNew = !newSheetState.contains(select_item_id);
				// Example: third exercise (i = 2) with 3 selects, select 1 → 10000 + 7.
				spinner = (Spinner) findViewById(selects.size()*i+ii+SELECTABLE_ID_PREFIX);
				OptionAdapter optionAdapter = (OptionAdapter) spinner.getAdapter();
				int position = spinner.getSelectedItemPosition();
				if(!mBtbidEnable){
					oldSheetStateEditor.putInt(oldPrefSheetName+"#slctb#"+ii, position)
					.putBoolean(oldPrefSheetName+"#slctbv#"+ii, optionAdapter.isVerifing())
					.putBoolean(oldPrefSheetName+"#slctbs#"+ii, optionAdapter.isShowingCorrect());
				}else{
					try {
						JSONObject state = new JSONObject();
						state.put("exercise_btbid", selectableExercise.getBtbid())
						.put("sheet_id", mSheetBtbid)
						.put("type", "select")
						.put("curPos", position)
						.put("isV", optionAdapter.isVerifing())
						.put("isS", optionAdapter.isShowingCorrect());
						newSheetStateEditor.putString(select_item_id, state.toString());
						// The queued item carries the option value at the chosen position, not the
						// index.
						Option option = (Option) optionAdapter.getItem(position);
						JSONObject item_state = new JSONObject();
						item_state.put("item", select_item_id)
								  .put("selection", option.getValue());
						item_states.put(item_state);
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}
			}
		}
		
		// Queued on every save for a student; selects have no change flag.
		if(mStudent){
			try {
				String status = "normal";
				String currentState = newSheetState.getString(selectableExercise.getBtbid(), null);
				if(currentState!=null){
					JSONObject jsonCurrentState = new JSONObject(currentState);
					status = jsonCurrentState.optString("status", "normal");
				}
				JSONObject exercise = new JSONObject();
				JSONObject exercis_state = new JSONObject();
				JSONArray exercises = new JSONArray();
				exercise.put("exercise_id", selectableExercise.getBtbid())
				.put("exercise_type", "select")
				.put("exercise_items", item_states);
				exercises.put(exercise);
				exercis_state.put("sheet_id", mSheetBtbid)
						     .put("status", status)
						     .put("exercises", exercises);
				mStateQueueManager.queue(mCurrentState, selectableExercise.getBtbid(),
						selectableNew ? "create" : "update", "exercise_state", 
						mVolumeId, mUnitBtbid, exercis_state.toString());

			} catch (JSONException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
	}
	/**
	 * Writes drawing strokes and shapes first, then every exercise type into the old-format editor
	 * or the JSON editor, and commits both at the end. student means JSON mode with a sync state,
	 * which is the condition for queueing.
	 */
	private void onSave(){

		if(mReadOnly){
			Log.d("BOOKTAB", "Skippo onSave perchè readonly");
		}
		
		// Savo l'area di disegno
		saveDrawableArea();

		// Savo gli shape
		saveShapes();

		SharedPreferences.Editor editor;

		// Old positional file and its editor; committed at the end of this method.
		SharedPreferences sp = getSharedPreferences("SheetPrefs" + mVolumeId + "#" + mUnitId, MODE_PRIVATE);
		editor = sp.edit();

		// JSON file and its editor, also committed at the end.
		SharedPreferences newSheetState = getSharedPreferences("SheetPrefs#new#" + mVolumeId + "#" + mUnitId, MODE_PRIVATE);
		SharedPreferences.Editor newSheetStateEditor = newSheetState.edit();

		// Inizio i salvataggi delle exercise inputable
		String oldPrefSheetName = getSheetPrefPrefixOld();
		
		// Queueing needs both JSON mode and a sync state.
		boolean student = mBtbidEnable && mCurrentState!=null;
		EditText et;
		ArrayList<Input> inputs= mSheet.getInputs();
		// Plain inputs: JSON mode stores {"type":"input","text"} under the input btbid, and the
		// old format stores the text under prefix#et#i.
		for (int i = 0; i < inputs.size(); i++) {
			et = (EditText) findViewById(EDIT_ID_PREFIX + i);
			if (et != null) {
				String key_et = oldPrefSheetName + "#et#" + i;
				String val_et = et.getText().toString();
				if(mBtbidEnable){
					String input_btbid = inputs.get(i).getBtbid();
					try {
						JSONObject val_et_new = new JSONObject();
						val_et_new.put("type", "input").put("text", val_et);
						newSheetStateEditor.putString(input_btbid, val_et_new.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}else{
					editor.putString(key_et, val_et);
				}
			}
		}

		// JSON mode passes a null prefix so keys are element btbids; the old format passes the
		// sheet prefix and the old editor.
		if (mBtbidEnable) {
			saveInputables(student, null, newSheetStateEditor, newSheetState);
		} else {
			saveInputables(student, oldPrefSheetName, editor, sp);
		}
		
		// Inizio i salvataggi delle exercise hidden
		ArrayList<HiddenExercise> hiddenExercises = mSheet.getHiddenExercises();
		// Hidden exercises: each revealed image has overlay views in mImgViews, and their
		// visibility is stored per item.
		if (hiddenExercises != null) {
			for (int i = 0; i < hiddenExercises.size(); i++) {
				HiddenExercise hiddenExercise = hiddenExercises.get(i);
				if(hiddenExercise == null) 
					continue;

				ArrayList<Item> items = hiddenExercise.getItems();
				boolean hiddenNew = true;
				boolean firstItem = true;
				JSONArray item_states = new JSONArray();
				for (Item item : items) {

					String hidden_item_id = item.getBtbid();
					// only the first item decides whether the state is new
					if(firstItem){
						hiddenNew = !newSheetState.contains(hidden_item_id);
						firstItem = false;
					}

					String key_et;

					ArrayList<Img> imgs = item.getImgs();
					if(imgs == null)
						continue;

					for (Img img : imgs) {
						ArrayList<View> imgViews = mImgViews.get(img);
						// Images never revealed have no views, so nothing is stored for them.
						if(imgViews == null)continue;

						for (View view : imgViews) {
							// Old key: prefix#img#<img> for exercise 0 and prefix#img#<i>#<img>
							// for the others, where <img> is the Img's string form.
							if(!mBtbidEnable){
								key_et = oldPrefSheetName + "#img#"
										+ (i == 0 ? "" : (i + "#"))+ img.toString();
								editor.putBoolean(key_et, view.isShown());
							}else{
								try {
									JSONObject hidden_item_state = new JSONObject();
									hidden_item_state.put("exercise_btbid", hiddenExercise.getBtbid())
													 .put("sheet_id", mSheetBtbid)
													 .put("type", "hidden")
													 .put("visible", view.isShown());
									newSheetStateEditor.putString(hidden_item_id, hidden_item_state.toString());
									
									if(student){
										JSONObject hidden_state = new JSONObject();
										// The queued item reports hidden as the opposite of the
										// stored visible flag.
										hidden_state.put("item", hidden_item_id)
												    .put("hidden", !view.isShown());
										item_states.put(hidden_state);
									}
								} catch (JSONException e) {
									Log.e("BOOKTAB", e.getMessage(), e);
								}
								
							}
						}
					}
				}

				// Queued only when a trigger, showResults or a reset changed a hidden exercise.
				if(student && mHiddenChanged){

					try {
						String status = "normal";
						String currentState = newSheetState.getString(hiddenExercise.getBtbid(), null);
						if(currentState!=null){
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						}

						JSONObject exercise = new JSONObject();
						JSONObject exercis_state = new JSONObject();
						JSONArray exercises = new JSONArray();
						exercise.put("exercise_id", hiddenExercise.getBtbid())
						.put("exercise_type", "hidden")
						.put("exercise_items", item_states);
						exercises.put(exercise);
						exercis_state.put("sheet_id", mSheetBtbid)
								     .put("status", status)
								     .put("exercises", exercises);
						mStateQueueManager.queue(mCurrentState, hiddenExercise.getBtbid(),
								hiddenNew ? "create" : "update", "exercise_state", 
								mVolumeId, mUnitBtbid, exercis_state.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}
			}
		}

		// draggable exercises
		DraggableExercise draggableExercise = mSheet.getDraggableExercise();
		if (draggableExercise != null) {
			if (draggableExercise.getVersion() == 1) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionOne(draggableExercise, oldPrefSheetName, editor, false, null);
				}else{
					String status = "normal";
					String currentState = newSheetState.getString(draggableExercise.getBtbid(), null);
					if(currentState!=null){
						try {
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						} catch (JSONException e) {
						}
					}
					saveStatusDraggableVersionOne(draggableExercise, oldPrefSheetName, newSheetStateEditor, true, status);
				}
			} else if (draggableExercise.getVersion() == 2) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionTwo(draggableExercise, oldPrefSheetName, editor, false, null);
				}else{
					String status = "normal";
					String currentState = newSheetState.getString(draggableExercise.getBtbid(), null);
					if(currentState!=null){
						try {
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						} catch (JSONException e) {
						}
					}
					// The prefix is not read on the JSON path, which keys by element btbid.
					saveStatusDraggableVersionTwo(draggableExercise, "", newSheetStateEditor, true, status);
				}
			}
		}

		// esercizi  tickable
		ArrayList<TickableExercise> tickableExercises = mSheet.getTickableExercises();
		if(tickableExercises!=null){
			for(int i=0;i<tickableExercises.size();i++){
				TickableExercise tickableExercise = tickableExercises.get(i);
				if(tickableExercise == null) 
					continue;

				ArrayList<TickableItem> ti = tickableExercise.getItems();
				JSONArray item_states = new JSONArray();

				boolean tickableNew = true;
				if(ti!=null){
					for (int j = 0; j < ti.size(); j++) {
						// Same id formula as addTickableExercise. Example: i = 1, 4 items, j = 2 →
						// 6.
						int n = ti.size()*i+j;
						String checkbox_item_id = ti.get(j).getCheckbox().getBtbid();
						// only the first item decides whether the state is new
						if(j == 0)tickableNew = !newSheetState.contains(checkbox_item_id);


						TickBox tb = (TickBox) findViewById(TICKABLE_ID_PREFIX + n);
						if (tb != null) {
							boolean isChecked;
							int colorResId;
							if (tb.isChecked()) {
								isChecked = true;
								colorResId = tb.getBackgroundResource();
							} else {
								isChecked = false;
								colorResId = R.drawable.traccia_nera;
							}
							if(!mBtbidEnable){
								editor.putBoolean(oldPrefSheetName + "#tckbl#" + n, isChecked)
								.putInt(oldPrefSheetName + "#tckblc#" + n, colorResId);
							}else{
								try {
									JSONObject checkbox_item_state = new JSONObject();
									checkbox_item_state.put("exercise_btbid", tickableExercise.getBtbid())
													   .put("sheet_id", mSheetBtbid)
													   .put("type", "tick")
													   .put("checked", isChecked)
													   .put("color", colorResId);
									newSheetStateEditor.putString(checkbox_item_id, checkbox_item_state.toString());
									
									if(student){
										JSONObject tick_state = new JSONObject();
										tick_state.put("item", checkbox_item_id)
												    .put("checked", isChecked);
										item_states.put(tick_state);
									}
								} catch (JSONException e) {
									Log.e("BOOKTAB", e.getMessage(), e);
								}
								
							}
								
						}
					}
				}

				// Queued only after a tick changed or a show or reset touched the exercise.
				if(student && mTickableChanged){

					try {
						String status = "normal";
						String currentState = newSheetState.getString(tickableExercise.getBtbid(), null);
						if(currentState!=null){
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						}
						JSONObject exercise = new JSONObject();
						JSONObject exercis_state = new JSONObject();
						JSONArray exercises = new JSONArray();
						exercise.put("exercise_id", tickableExercise.getBtbid())
								.put("exercise_type", "tick")
								.put("exercise_items", item_states);
						exercises.put(exercise);
						exercis_state.put("sheet_id", mSheetBtbid)
								     .put("status", status)
								     .put("exercises", exercises);
						mStateQueueManager.queue(mCurrentState, tickableExercise.getBtbid(), tickableNew ? "create" : "update", 
								"exercise_state", mVolumeId, mUnitBtbid, exercis_state.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}
			}
		}

		// Selects are handled exercise by exercise in onSaveSelectable.
		ArrayList<SelectableExercise> selectableExercises = mSheet.getSelectableExercises();
		if(selectableExercises!=null){
			for(int i=0;i<selectableExercises.size();i++){
				SelectableExercise selectableExercise = selectableExercises.get(i);
				onSaveSelectable(selectableExercise, oldPrefSheetName, i, newSheetState,
						editor, newSheetStateEditor, student);
			}
		}

		// Nothing reaches storage until these commits; commit writes synchronously.
		mInkManager.close();
		editor.commit();
		newSheetStateEditor.commit();
	}
	
	/**
	 * Saves the labels, then the images, of a version-two drag exercise, with idx running on from
	 * labels into images as in addDraggableExerciseVersionTwo. The old format stores the parent
	 * view id, plus the colour for labels. The JSON format stores the target btbid and the window
	 * offset from mRelativeLayout times mScaleFactor for elements inside a target, and removes the
	 * entry of elements left on the page.
	 */
	private void saveStatusDraggableVersionTwo(DraggableExercise draggableExercise, String oldPrefSheetName, SharedPreferences.Editor editor, 
			boolean newItems, String exerciseStatus){
		boolean student = mBtbidEnable && mCurrentState!=null;
		JSONArray item_states = new JSONArray();
		ArrayList<Label> labels = draggableExercise.getLabels();
		// labels and images share one sequence of view ids
		int idx = 0;
		if (labels != null) {

			TextView textView;
			int textViewId;
			for (int i = 0; i < labels.size(); i++, idx++) {

				Label label = labels.get(i);
				textViewId = idx + DRAGGABLE_ID_PREFIX;
				textView = (TextView) findViewById(textViewId);
				if (textView != null) {
					ViewGroup parent = (ViewGroup) textView.getParent();
					if(!newItems){
						editor.putInt(oldPrefSheetName + "#drg#" + idx, parent.getId())
						.putInt(oldPrefSheetName + "#drgc#" + idx, textView.getTextColors().getDefaultColor());
					}else {
						// The page layer has no Target tag, so null means the element is not in
						// any target.
						Target target = (Target) parent.getTag();
						if (target == null) {
							editor.remove(label.getBtbid());
						} else {
							String targetBtbid = (String) parent.getTag(R.id.btbid);
							int[] location1 = new int[2];
							textView.getLocationInWindow(location1);

							int[] location2 = new int[2];
							mRelativeLayout.getLocationInWindow(location2);

							Log.d("BOOKTAB","Coordinate textview\t\tx:" + location1[0] + " y:" + location1[1]);
							Log.d("BOOKTAB","Coordinate mRelativeLayout\t\tx:" + location2[0] + " y:" + location2[1]);

							// Example: view at window x 460, layer at x 60, scale 1.5 → 600.
							int rel_x= (int) ((float)(location1[0]-location2[0])*mScaleFactor);
							int rel_y= (int) ((float)(location1[1]-location2[1])*mScaleFactor);

							Log.d("BOOKTAB","Coordinate relative\t\tx:" + rel_x + " y:" + rel_y);
							try {
								JSONObject drag_item_state = new JSONObject();
								drag_item_state.put("exercise_btbid", draggableExercise.getBtbid())
									   		   .put("sheet_id", mSheetBtbid)
									   		   .put("type", "drag")
									   		   .put("position", rel_x+","+rel_y)
									   		   .put("target", targetBtbid);
								Log.d("BOOKTAB", label.getBtbid()+" "+drag_item_state.toString());
								editor.putString(label.getBtbid(), drag_item_state.toString());
								JSONObject item_state = new JSONObject();
								item_state.put("item", label.getBtbid())
									   .put("target", targetBtbid)
									   .put("position", rel_x+","+rel_y);
								item_states.put(item_state);
							} catch (JSONException e) {
								Log.e("BOOKTAB", e.getMessage(), e);
							}
						}
					}
				}
			}
		}

		ArrayList<Img> imgs = draggableExercise.getImgs();
		if (imgs != null) {

			ImageView imageView;
			int textViewId;
			for (int i = 0; i < imgs.size(); i++, idx++) {

				Img img = imgs.get(i);
				textViewId = idx + DRAGGABLE_ID_PREFIX;
				imageView = (ImageView) findViewById(textViewId);
				if (imageView != null) {
					ViewGroup parent = (ViewGroup) imageView.getParent();
					if(!newItems){
						editor.putInt(oldPrefSheetName + "#drg#" + idx, parent.getId());
					}else{
						Target target = (Target) parent.getTag();
						if (target == null) {
							editor.remove(img.getBtbid());
						} else {
							String targetBtbid = (String) parent.getTag(R.id.btbid);
							int[] location1 = new int[2];
							imageView.getLocationInWindow(location1);

							int[] location2 = new int[2];
							mRelativeLayout.getLocationInWindow(location2);

							Log.d("BOOKTAB","Coordinate textview\t\tx:" + location1[0] + " y:" + location1[1]);
							Log.d("BOOKTAB","Coordinate mRelativeLayout\t\tx:" + location2[0] + " y:" + location2[1]);

							int rel_x= (int) ((float)(location1[0]-location2[0])*mScaleFactor);
							int rel_y= (int) ((float)(location1[1]-location2[1])*mScaleFactor);

							Log.d("BOOKTAB","Coordinate relative\t\tx:" + rel_x + " y:" + rel_y);
							try {
								JSONObject drag_item_state = new JSONObject();
								drag_item_state.put("exercise_btbid", draggableExercise.getBtbid())
									   		   .put("sheet_id", mSheetBtbid)
									   		   .put("type", "drag")
									   		   .put("position", rel_x+","+rel_y)
									   		   .put("target", targetBtbid);
								Log.d("BOOKTAB", img.getBtbid()+" "+drag_item_state.toString());
							    editor.putString(img.getBtbid(), drag_item_state.toString());
							    JSONObject item_state = new JSONObject();
							    item_state.put("item", img.getBtbid())
								   		 .put("target", targetBtbid)
								   		 .put("pos", rel_x+","+rel_y);
							    item_states.put(item_state);
							} catch (JSONException e) {
								Log.e("BOOKTAB", e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		// Always queued as "create", whatever was stored before.
		if(student && mDraggableChanged){

			try {
				JSONObject exercise = new JSONObject();
				JSONObject exercis_state = new JSONObject();
				JSONArray exercises = new JSONArray();
				exercise.put("exercise_id", draggableExercise.getBtbid())
						.put("exercise_type", "drag")
						.put("exercise_items", item_states);
				exercises.put(exercise);
				exercis_state.put("sheet_id", mSheetBtbid)
						     .put("status", exerciseStatus)
						     .put("exercises", exercises);
				mStateQueueManager.queue(mCurrentState, draggableExercise.getBtbid(), "create", 
						"exercise_state", mVolumeId, mUnitBtbid, exercis_state.toString());
			} catch (JSONException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
    }

    /**
     * Turns fast horizontal swipes into sheet changes. The horizontal speed must exceed
     * mMinScaledFlingVelocity and the vertical speed must stay under twice that. A leftward fling
     * (negative velocity) goes to the next id, a rightward one to the previous.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener 
    {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			if  (Math.abs(velocityX) > mMinScaledFlingVelocity 
				&&
				 Math.abs(velocityY) < mMinScaledFlingVelocity *2
				)
			{
	    		boolean next = false;
	    		
	    		if (velocityX < 0)
	    		{
	    			next = true;
	    		}
				
	    		// There is no previous sheet before id 0.
	    		if (mMultiSheetId == 0 && !next) 
	    		{
	    			return false;
	    		
	    		}
	    		
	    		// The next id is taken only while mMultiSheetId + 1 < mSheets.size(), so ids are
	    		// treated as 0..size-1. Example: 3 sheets, on id 2, a leftward fling changes
	    		// nothing.
	    		if (!next 
	    				|| 
	    				(next && 
	    					(
	    					  mMultiSheetId+1 < mSheets.size()
	    					)
	    				)
	    		  )
	    		{
		    		// Example: on id 1, a rightward fling opens id 0.
		    		int position = (next) ? mMultiSheetId + 1 : mMultiSheetId - 1;
		    		
		    		changeMultiSheet(position);
			    	return true;
	
	    		}
			}
			return false;
		}
    }

    /**
     * Version-one counterpart of saveStatusDraggableVersionTwo: walks each item's labels, then its
     * images, with one index. deleteAll true selects the JSON path, keyed by the item btbid.
     * deleteAll false writes positional parent ids, plus label colours, under suffix.
     */
    private void saveStatusDraggableVersionOne(DraggableExercise draggableExercise, String suffix, SharedPreferences.Editor mDataEditor, boolean deleteAll, String statusActual) {
        ArrayList<DraggableItem> itemsDrag = draggableExercise.getItems();
        boolean enableSaveExerciseState = mBtbidEnable && mCurrentState != null;
        JSONArray answers = new JSONArray();
        // draggable views have consecutive ids starting at 32100
        int index = 0;
        String exerciseId = draggableExercise.getBtbid();
        for (int j = 0; j < itemsDrag.size(); j++) {
            DraggableItem draggableItem = itemsDrag.get(j);
            ArrayList<Label> labels = draggableItem.getLabels();
            for (int k = 0; k < labels.size(); k++, index++) {
                TextView tv = (TextView) findViewById(DRAGGABLE_ID_PREFIX + index);
                if (tv != null) {
                    ViewGroup parent = (ViewGroup) tv.getParent();
                    // Target containers carry the tag "DRG" + item index and the page layer has no
                    // tag, so null means not placed.
                    String parentTag = (String) parent.getTag();
                    if (parentTag == null) {
                        if (deleteAll) {
                            mDataEditor.remove(draggableItem.getBtbid());
                        }
                    } else {
                        if (deleteAll) {
                            String target_id = (String) parent.getTag(R.id.btbid);

                            int[] textview = new int[2];
                            tv.getLocationInWindow(textview);

                            int[] relativeL = new int[2];
                            mRelativeLayout.getLocationInWindow(relativeL);
                            Log.d("BOOKTAB", "Coordinate textview\t\tx:" + textview[0] + " y:" + textview[1]);
                            Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + relativeL[0] + " y:" + relativeL[1]);
                            // Offset from mRelativeLayout in window pixels, multiplied by
                            // mScaleFactor.
                            int xR = (int) ((textview[0] - relativeL[0]) * mScaleFactor);
                            int yR = (int) ((textview[1] - relativeL[1]) * mScaleFactor);
                            Log.d("BOOKTAB", "Coordinate relative\t\tx:" + xR + " y:" + yR);

                            try {
                                JSONObject answer = new JSONObject();
                                answer.put("exercise_btbid", draggableExercise.getBtbid()).put("sheet_id", mSheetBtbid).put("type", "drag").put("position", xR + "," + yR).put("target", target_id);
                                Log.d("BOOKTAB", draggableItem.getBtbid() + " " + answer.toString());
                                mDataEditor.putString(draggableItem.getBtbid(), answer.toString());

                                JSONObject item = new JSONObject();
                                item.put("item", draggableItem.getBtbid()).put("target", target_id).put("position", xR + "," + yR);
                                answers.put(item);
                            } catch (JSONException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            }
                        }
                    }
                    if (!deleteAll) {
                        mDataEditor.putInt(suffix + "#drg#" + index, parent.getId())
                                .putInt(suffix + "#drgc#" + index, tv.getTextColors().getDefaultColor());
                    }
                }
            }
            ArrayList<Img> imgs = draggableItem.getImgs();
            for (int k = 0; k < imgs.size(); k++, index++) {
                ImageView iv = (ImageView) findViewById(DRAGGABLE_ID_PREFIX + index);
                if (iv != null) {
                    ViewGroup parent = (ViewGroup) iv.getParent();
                    String parentTag = (String) parent.getTag();
                    if (parentTag == null) {
                        if (deleteAll) {
                            mDataEditor.remove(draggableItem.getBtbid());
                        }
                    } else {
                        if (deleteAll) {
                            String target_id = (String) parent.getTag(R.id.btbid);

                            int[] textview = new int[2];
                            iv.getLocationInWindow(textview);

                            int[] relativeL = new int[2];
                            mRelativeLayout.getLocationInWindow(relativeL);
                            Log.d("BOOKTAB", "Coordinate ImageView\t\tx:" + textview[0] + " y:" + textview[1]);
                            Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + relativeL[0] + " y:" + relativeL[1]);
                            int xR = (int) ((textview[0] - relativeL[0]) * mScaleFactor);
                            int yR = (int) ((textview[1] - relativeL[1]) * mScaleFactor);
                            Log.d("BOOKTAB", "Coordinate relative\t\tx:" + xR + " y:" + yR);
                            try {
                                JSONObject answer = new JSONObject();
                                answer.put("exercise_btbid", draggableExercise.getBtbid()).put("sheet_id", mSheetBtbid).put("type", "drag").put("position", xR + "," + yR).put("target", target_id);
                                mDataEditor.putString(draggableItem.getBtbid(), answer.toString());

                                JSONObject item = new JSONObject();
                                item.put("item", draggableItem.getBtbid()).put("target", target_id).put("position", xR + "," + yR);
                                answers.put(item);
                            } catch (JSONException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            }
                        }
                    }
                    if (!deleteAll) {
                        mDataEditor.putInt(suffix + "#drg#" + index, parent.getId());
                    }
                }
            }
        }
        if (enableSaveExerciseState && mDraggableChanged) {
            try {
                JSONObject statusSend = new JSONObject();
                JSONObject exercise = new JSONObject();
                JSONArray exercises = new JSONArray();
                exercise.put("exercise_id", exerciseId).put("exercise_type", "drag").put("exercise_items", answers);
                exercises.put(exercise);
                statusSend.put("sheet_id", mSheetBtbid).put("status", statusActual).put("exercises", exercises);
                mStateQueueManager.queue(mCurrentState, exerciseId, "create", "exercise_state", mVolumeId, mUnitBtbid, statusSend.toString());
            } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        }
    }

	/**
	 * Runs in two passes for units with a btbid. The first parses the unit, records the page
	 * link's btbid in mLinkBtbidCheck, re-parses the unit for that link and calls itself; the
	 * second pass skips both parses. It then loads the volume, the plusbook data, the sheet set,
	 * the multi-sheet bar and the sheet.
	 */
	private void startRender() {
        Log.d("BOOKTAB", "SheetActivity.startRender");
        ResourceDownloadingFragment rf = (ResourceDownloadingFragment) getFragmentManager().findFragmentByTag("f_resource_downloading");
        Log.d("BOOKTAB", "savedInstanceState rdf: " + rf);
        if (rf != null)
            Log.d("BOOKTAB", "savedInstanceState rdf rdf!=null: " + rf);
		// A unit that cannot be parsed ends the activity with a message.
		if (mLinkBtbidCheck == null) {
            UnitParser unitParser = new UnitParser(this, mVolumeId, mUnitId);
            mUnit = unitParser.getUnit();
            if (mUnit == null) {
                Toast.makeText(this, R.string.error_unit_null, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        mUnitBtbid = mUnit.getBtbid();
        // A unit btbid switches every load and save to the JSON format.
        if (mUnitBtbid != null) {
            mBtbidEnable = true;
        }
        VolumeParser volumeParser = new VolumeParser(mContext, mVolumeId);
        mVolume = volumeParser.getVolume();

		// Handler for missing resources. It takes the volume's unit entry, so it is created after
		// the volume is parsed.
		mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, mVolume.getUnit(mUnitId), mUnit);

        mPlusbookIsbn = mVolume.getPlusbook();
		// Normalised to "" so the checks below and the download bundle never see null.
		if (mPlusbookIsbn == null) {
			Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() \u00e8 nullo");
			mPlusbookIsbn = "";
		}
        if (!mPlusbookIsbn.equals("") && mVolume.isPlus()) {
            mPlusbook = mVolume.getPlusBookByIsbn(mPlusbookIsbn);
            if (mPlusbook != null) {
                Log.d("BOOKTAB", "UGA Plusbook: [" + mPlusbookIsbn + "]");
				handlePlusResources();
            }
        }

        mTypeFace = mVolume.getExtraLanguageTypeFace();

        mScrollView = (StoppableScrollView) findViewById(R.id.sheet_scrollview);

        Page page = (Page) mUnit.getPages().get(mPageId);
        if (mUnit.getBtbid() != null && mLinkBtbidCheck == null) {
            Link link = (Link) page.getLinks().get(mSheetId);
            mLinkBtbidCheck = link.getBtbid();
            UnitParser unitParser = new UnitParser(this, mVolumeId, mUnitId, true, mLinkBtbidCheck);
            mUnit = unitParser.getUnit();
            // render again with the unit parsed for the link
            startRender();
            return;
        }

        // Popup sheets: the parent sheet is found under the page link, and setSheet searches its
        // links depth-first for mLinkBtbid.
        if (mDeeperSheet) {
            Sheet s = (Sheet) ((Link) page.getLinks().get(mSheetId)).getTarget().get(mParentMultiSheetId);
            ArrayList<Link> links = s.getLinks();
            Log.d("BOOKTAB", "POPUP sheet " + s.getBtbid() + links.size() + " links");
            for (Link l : links) {
                Boolean result = setSheet(l, mLinkBtbid);
                if (result) {
                    break;
                }
            }
            // No matching link was found, so the popup cannot open.
            if (mSheets == null) {
                Log.d("BOOKTAB", "Shit, mSheets \u00e8 nullo....");
                Toast.makeText(mContext, "Impossibile aprire il popup", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            Link link = (Link) page.getLinks().get(mSheetId);
            mSheets = link.getTarget();
            Log.d("\tTESTMULTISHEET: " + page.getBtbid() + " " + link.getBtbid() + " - " + mSheets.size());
        }
        // Several sheets: enables swipe navigation on the scroll view and shows the bullet bar.
        if (mSheets.size() > 1) {
            mFlingDetector = new GestureDetector(mContext, new FlingListener());
            mSlideTouchListener = new SlideTouchListener();
            mScrollView.setOnTouchListener(mSlideTouchListener);
            findViewById(R.id.multisheetbarcnt).setVisibility(View.VISIBLE);
            addMultiSheetBar();
        }
        loadSheet();
    }

    /**
     * Depth-first search from link l for the link whose btbid is mLinkBtbid. When it is found, its
     * target becomes mSheets and true is returned. Every target is read as a Sheet, and its own
     * links are searched in turn.
     */
    private boolean setSheet(Link l, String mLinkBtbid) {
        if (l.getBtbid().equals(mLinkBtbid)) {
            Log.d("BOOKTAB", "POPUP SHEET TROVATO LINK");
            mSheets = l.getTarget();
            return true;
        } else {
            SparseArray<LinkTarget> target = l.getTarget();
            Log.d("BOOKTAB", "POPUP SHEET link " + l.getBtbid() + " ha " + target.size() + " target");
            for (int j = 0; j < target.size(); j++) {
                Sheet s = (Sheet) target.get(target.keyAt(j));
                ArrayList<Link> links = s.getLinks();
                Log.d("BOOKTAB", "POPUP SHEET sheet " + s.getBtbid() + links.size() + " links");
                for (Link l2 : links) {
                    Log.d("BOOKTAB", "POPUP SHEET cerco " + mLinkBtbid + " trovato " + l2.getBtbid());
                    if (l2.getBtbid().equals(mLinkBtbid)) {
                        mSheets = l2.getTarget();
                        Log.d("BOOKTAB", "POPUP SHEET TROVATO LINK");
                        return true;
                    } else {
                        boolean result = setSheet(l2, mLinkBtbid);
                        if (result) {
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    @Override
    public void loadSheet() {
        // Loads sheet mMultiSheetId of mSheets. QTI targets go to ExerciseActivity. A sheet of
        // another plusbook in landing mode shows that plusbook's default sheet. A missing
        // background file is downloaded. Otherwise the background is opened, the solution, reset,
        // verify and send buttons are wired, and drawPage builds the page.
        Log.d("BOOKTAB", "loadSheet() " + mMultiSheetId);

        // Overlay views of hidden results belong to the previous sheet; a new map keeps them from
        // being toggled or saved here.
        mImgViews = new HashMap<>();

        ExerciseTarget target = (ExerciseTarget) mSheets.get(mMultiSheetId);
        if (target instanceof QtiTarget) {
            Intent intent = ExerciseActivity.getActionHandler(SheetActivity.this, mVolumeId, mUnitId, mPageId, mSheetId, mMultiSheetId);
            startActivity(intent);
            // handed over: nothing of this activity to save on pause
            mAborting = true;
            finish();
            return;
        }

        mSheet = (Sheet) mSheets.get(mMultiSheetId);
        if (mSheet == null) {
			Log.e("BOOKTAB", "Richiesto sheet " + mMultiSheetId + " non esistente!!!");
            // Falls back to the first sheet of the set.
            mMultiSheetId = mSheets.keyAt(0);
            mSheet = (Sheet) mSheets.get(mMultiSheetId);
        }

        mSheetBtbid = mSheet.getBtbid();
        if (mPlusbook != null && mSheets.size() > 1) {
            String plusbook = mSheet.getPlusbook();
            // A sheet not valid for the current plusbook, in landing mode, is replaced by the
            // default sheet of the first plusbook in its comma-separated attribute. Tools are
            // hidden and the buttons below are not wired.
            if (plusbook != null && !PlusBookUtil.isElementValid(plusbook, mPlusbook.getId()) && mSheetMode.equals("landing")) {
				String[] plusbooks = plusbook.split(",");
				Volume.PlusBook sheetPlusbook = mVolume.getPlusBook(plusbooks[0]);
				String sheetImg = sheetPlusbook.getDefaultSheet();
				if (sheetImg != null) {
					sheetImg = mVolume.getBasePath() + File.separator + sheetImg;
					sheetImg = FileUtil.guessImg(sheetImg);
					if (sheetImg.endsWith(".pdf")) {
						if (m_main_doc != null) {
							m_main_doc.Close();
						}
						m_main_doc = new Document();
						if (m_main_doc.Open(sheetImg, null) < 0) {
							Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						mPagesSizes = new int[][]{
								{(int) m_main_doc.GetPageWidth(0), (int) m_main_doc.GetPageHeight(0)}
						};
					} else {
						mImage = ImageUtil.getBitmapFromFile(sheetImg);
						if (mImage == null) {
								Log.e("BOOKTAB", "impossibile aprire il file " + sheetImg);
								Toast.makeText(this, R.string.error_open_image, Toast.LENGTH_LONG).show();
								finish();
								return;
						}
					}
				}

                View ll = findViewById(R.id.toolsbar);
                if (ll.isShown()) {
                    ll.setVisibility(View.GONE);
                }

				drawPage(0);
				return;
            }
            // Tools come back for sheets of the current plusbook.
            View ll = findViewById(R.id.toolsbar);
            if (!ll.isShown()) {
                ll.setVisibility(View.VISIBLE);
            }
        }

        // The view event is sent only for sheets with a btbid.
        if (mSheetBtbid != null) {
            SheetViewEvent event = new SheetViewEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, getBtbid(mPageId), mSheetBtbid);
            EventListener.getInstance(this).queue(event);
        }
        String sheetImg = mSheet.getImg();
		if (sheetImg != null) {
			// Background path: <volume base>/<unit id>/<image>.
			String imgPath = mVolume.getBasePath() + File.separator + mUnitId + File.separator + sheetImg;
			Log.d("BOOKTAB", " XYXYXYX sheetImg: " + imgPath);

			File img = new File(imgPath);
			// A missing background is looked up in the manifest. When found, it is downloaded and
			// the activity is marked as aborting so onPause does not save; when not, the activity
			// ends.
			if (!img.exists()) {
				VolumeManager vm = new VolumeManager(mContext);
				Volume.UnitV unit = mVolume.getUnit(mUnitId);
				Resource r = ManifestManager.getResourceByFileGuessingExtension(vm, mVolume, mUnitId, sheetImg, mContext);
				if (r == null) {
					Log.e("BOOKTAB", "impossibile trovare il file " + unit.getBtbid() + File.separator + sheetImg);
					Toast.makeText(this, R.string.error_open_image, Toast.LENGTH_LONG).show();
					finish();
					return;
				} else {
					mAborting = true;
					mResourceMissingHandler.manageResource(r, true, null);
					return;
				}
			} else {
				if (mSheet.isPdf()) {
                    if(m_main_doc  != null) {
                        m_main_doc.Close();
                    }
                    m_main_doc = new Document();
					if (m_main_doc.Open(imgPath, null) < 0) {
						Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					mPagesSizes = new int[][]{
							{(int) m_main_doc.GetPageWidth(0), (int) m_main_doc.GetPageHeight(0)}
					};
				} else {
					mImage = ImageUtil.getBitmapFromFile(imgPath);
					if (mImage == null) {
							Log.e("BOOKTAB", "impossibile aprire il file " + imgPath);
							Toast.makeText(this, R.string.error_open_image, Toast.LENGTH_LONG).show();
							finish();
							return;
					}
				}
			}
		}


        ImageButton sendpdf = (ImageButton) findViewById(R.id.sendpdf);
        Button showResuts = (Button) findViewById(R.id.show_result);
        Button showReset = (Button) findViewById(R.id.reset);
        Button showVerify = (Button) findViewById(R.id.show_verify);

        // Each button is shown only if the sheet declares it. The solution button calls
        // showResults(true) and reset calls resetResult(false, true).
        if (!mSheet.isHasSolution()) {
            showResuts.setVisibility(View.GONE);
        } else {
            showResuts.setVisibility(View.VISIBLE);
            showResuts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showResults(true);
                }
            });
        }
        if (!mSheet.isHasReset()) {
            showReset.setVisibility(View.GONE);
        } else {
            showReset.setVisibility(View.VISIBLE);
            showReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetResult(false, true);
                }
            });
        }
        if (!mSheet.isHasVerify()) {
            showVerify.setVisibility(View.GONE);
        } else {
            showVerify.setVisibility(View.VISIBLE);
            showVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verifyResult();
                }
            });
        }
        if (!mSheet.isSendPDF()) {
            sendpdf.setVisibility(View.GONE);
        } else {
            sendpdf.setVisibility(View.VISIBLE);
        }
		// Sheets without a background image still get a page, sized in drawPage.
		drawPage(0);
    }

    /**
     * Rebuilds one bullet per sheet: the current sheet is lit and not clickable, the others open
     * their sheet. In plusbook "hidden" mode, sheets of other plusbooks get no bullet.
     */
    private void addMultiSheetBar() {
        LinearLayout bar = (LinearLayout) findViewById(R.id.multisheetbar);
        bar.removeAllViews();

        for (int i = 0; i < mSheets.size(); i++) {

            final ExerciseTarget multiSheet = (ExerciseTarget) mSheets.get(mSheets.keyAt(i));
            if (mPlusbook != null && mSheetMode.equals("hidden")) {
                String plusbook = multiSheet.getPlusbook();
                if (plusbook != null && !PlusBookUtil.isElementValid(plusbook, mPlusbook.getId())) {
                    continue;
                }
            }

            // The bullet uses the sheet's order as its id, both for highlighting and for
            // changeMultiSheet.
            final int sheetId = multiSheet.getOrder();

            ImageButton imb = new ImageButton(SheetActivity.this);
            if (sheetId == mMultiSheetId) {
                imb.setImageResource(R.drawable.dark_bullet_on);
            } else {
                imb.setImageResource(R.drawable.dark_bullet_off);
                imb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeMultiSheet(sheetId);
                    }
                });
            }
            imb.setBackgroundColor(Color.TRANSPARENT);

            bar.addView(imb);
        }
    }

    /**
     * Clears per-sheet state before another sheet loads: change flags, the results flag and the
     * scale. drawPage overwrites mScaleFactor from density only when density > 1, so without this
     * reset a density-1 screen would start from the previous sheet's scale.
     */
    private void resetBaseValues() {
        this.mTickableChanged = false;
        this.mHiddenChanged = false;
        this.mDraggableChanged = false;
        this.mInputableChanged = false;
        this.mNoTriggerInputTextChange =false;

        this.areResultsVisible = false;
        this.mScaleFactor = 1;
    }

    /**
     * Saves the current sheet first, then removes its video fragments (tag "videoplayer" + video
     * btbid), resets per-sheet state and loads sheet mid.
     */
    public void changeMultiSheet(int mid) {
        onSave();

        ArrayList<Video> videos = this.mSheet.getVideos();
        if (videos != null) {

            FragmentManager fm = this.getFragmentManager();
            for (int i = 0; i < videos.size(); ++i) {
                Video v = videos.get(i);
                Fragment f = fm.findFragmentByTag("videoplayer" + v.getBtbid());
                Log.d("videoplayer" + v.getBtbid() + " is fragment: " + (f != null));

                if (f != null) {
                    fm.beginTransaction().remove(f).commit();
                }

            }
        }

        resetBaseValues();
        mMultiSheetId = mid;
        addMultiSheetBar();
        loadSheet();

    }


    /**
     * Display.getSize is not available before HONEYCOMB_MR2, so the deprecated width and height
     * getters are used there.
     */
    private Point getScreenSize() {
        Display display  = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            return getScreenSizePreHONEYCOMB_MR2(display);
        }
        else {
            display.getSize(size);
        }
        return size;
    }

    private Point getScreenSizePreHONEYCOMB_MR2(Display display) {
        Point size = new Point();
        size.set(display.getWidth(), display.getHeight());
        return size;
    }


    /**
     * Builds the page. It computes the page size and mScaleFactor, then creates the outer layer,
     * the background view, mRelativeLayout, the old drawing image, the stroke view and the shape
     * layer; later children draw on top. Everything is wrapped in a horizontal scroll when the
     * declared sheet width does not fit.
     */
    private void drawPage(int i){
        Log.d("BOOKTAB", "SheetActivity.drawPage");

        boolean portrait=true;
        LinearLayout mSheetContainer = (LinearLayout) findViewById(R.id.ext_sheet_container);
        int screenX, screenY;
        mSheetContainer.removeAllViews();
        Point size = getScreenSize();
        screenX = size.x;
        screenY = size.y;
        Log.d("BOOKTAB", "screenX: " + screenX + " screenY: " + screenY);
        int pageX,pageY;
        // PDF sheets take the first page size and image sheets the bitmap size. Sheets with
        // neither use width 800 and the declared height, or the screen height when no height is
        // declared.
        if( mSheet.isPdf() ){
            pageX  = mPagesSizes[i][0];
            pageY = mPagesSizes[i][1];
        } else {
            if( mImage != null ) {
                pageX = mImage.getWidth();
                pageY = mImage.getHeight();
            } else {
                pageX = 800;
                pageY = mSheet.getHeight();
                if (pageY <= 0) {
                    pageY = screenY;
                }
            }
        }
        mMetrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // On high-density screens the scale starts from the display density; otherwise the current
        // value is kept.
        if(mMetrics.density>1.0f) {
            mScaleFactor=mMetrics.density;
        }
        Log.d("BOOKTAB", "Original size: " + pageX + "x" + pageY + " screen: " + screenX + "x" + screenY + " mSheet.getWidth() " + mSheet.getWidth()  );
        mHScroll = null;
        // A declared sheet width keeps the density scale and adds horizontal scrolling when width
        // × scale exceeds the screen.
        if(mSheet.getWidth()>0) {
            Log.d("mSheet.getWidth > 0");
            if (screenX < (mSheet.getWidth()*mScaleFactor)) {
                mHScroll = new StoppableHorizontalScroll(this);
            }
            pageX = (int) (pageX*mScaleFactor);
            pageY = (int) (pageY*mScaleFactor);
        } else {
            Log.d("mSheet.getWidth < 0");
            // Otherwise the page is fitted to the screen width. Example: page 1000, scale 2,
            // screen 1200 → 2000 > 1200, so the scale becomes 1.2 and the page 1200 wide.
            if( screenX < (pageX*mScaleFactor)) {
                Log.d("screenX < pageX*mScaleFactor");

                mScaleFactor= (float) screenX / (float) pageX ;
                pageX = (int) (pageX*mScaleFactor);
                pageY = (int) (pageY*mScaleFactor);

                Log.d("BOOKTAB", "Scalo: " + mScaleFactor );
            } else {
                Log.d("BOOKTAB", "NON SCALO: " + mScaleFactor );
                // The page fits, so it is enlarged by the density scale, e.g. 500 × 2 → 1000 on a
                // 1200 px screen.
                if(mScaleFactor>1.0) {
                    float originalX = pageX;
                    float originalY = pageY;
                    pageX = (int) (originalX * mScaleFactor);
                    pageY = (int) (originalY * mScaleFactor);
                    if (screenX < pageX) {
                        mScaleFactor = (float) screenX / originalX;
                        pageX = (int) (originalX * mScaleFactor);
                        pageY = (int) (originalY * mScaleFactor);
                    }
                }

            }
        }


        Log.d("BOOKTAB", pageX + "x" + pageY + " scaleFactor: " + mScaleFactor + " dpi: " + mMetrics.density );

        int orientation = this.getResources().getConfiguration().orientation;
        // 2 is Configuration.ORIENTATION_LANDSCAPE.
        if (orientation==2){
            portrait=false;
        }



        // in landscape the drawing area takes the swapped screen sizes
        if (!portrait) {
            screenY -= 60;
            mDrawingViewX = screenY;
            screenX -= 60;
            mDrawingViewY = screenX;
        } else {
            screenX -= 60;
            mDrawingViewX = screenX;
            screenY -= 60;
            mDrawingViewY = screenY;

        }

        // The outer layer is never smaller than the scaled page.
        if (mDrawingViewX < pageX) {
            mDrawingViewX = pageX;
        }
        if (mDrawingViewY < pageY) {
            mDrawingViewY = pageY;
        }


        mRelativeLayoutExternal = new RelativeLayout(mContext);
        mRelativeLayoutExternal.setBackgroundColor(Color.WHITE);
        mRelativeLayoutExternal.setLayoutParams(new RelativeLayout.LayoutParams(mDrawingViewX, mDrawingViewY));


        mRelativeLayout = new RelativeLayout(mContext);
        // mRelativeLayout has exactly the scaled page size, which the widget coordinates refer to.
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(pageX,	pageY);
        mRelativeLayout.setLayoutParams(rlparams);

        // The background sits in a full-width vertical LinearLayout centred horizontally.
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, pageY);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(llparams);

        mImageSizeX=pageX;
        mImageSizeY=pageY;

        // PDF backgrounds are drawn by PDFSimpleView, images by an ImageView holding the bitmap.
        if( mSheet.isPdf() ) {
            m_image_view = null;

            m_reader = new PDFSimpleView(mContext);

            m_reader.init(m_main_doc, 0, pageX, pageY);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageX, pageY);
            m_reader.setLayoutParams(lp);
            m_reader.setId(i + IMG_ID_PREFIX);
            linearLayout.addView(m_reader);

        } else {
            m_reader = null;
            m_image_view = new ImageView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageX, pageY);
            m_image_view.setLayoutParams(lp);
            m_image_view.setId(i + IMG_ID_PREFIX);
            m_image_view.setImageBitmap(mImage);
            linearLayout.addView(m_image_view);
        }


        mRelativeLayoutExternal.addView(linearLayout);
        mRelativeLayoutExternal.addView(mRelativeLayout);
        int dViewY = mDrawingViewY;

        mDrawingView =  new SvgDrawableView(mContext, mScaleFactor);
        // The stroke view and the shape layer are mDrawingViewX wide and a fixed 1950 px high.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(mDrawingViewX, 1950);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDrawingView.setLayoutParams(relativeLayoutParams);
        mDrawingView.setId(R.id.drw_id_prefix);

        //drawings old
        File file = getDataImage();
        // An old drawing file for this sheet is shown as a plain image under the stroke view.
        if(file.exists()) {
            mOldDrawingView = new ImageView(this);
            mOldDrawingView.setId(R.id.drw_old_id_prefix);
            mOldDrawingView.setImageBitmap(ImageUtil.getBitmapFromFile(file.getAbsolutePath()));
            mRelativeLayoutExternal.addView(mOldDrawingView);
        }

        // Strokes stored for this sheet are loaded before the view is attached.
        addTratti(mDrawingView);
        mRelativeLayoutExternal.addView(mDrawingView);

        RelativeLayout shapeView = new RelativeLayout(this);
        shapeView.setId(R.id.shape_id_prefix);
        RelativeLayout.LayoutParams relativeLayoutParams2 = new RelativeLayout.LayoutParams(mDrawingViewX, 1950);
        shapeView.setLayoutParams(relativeLayoutParams2);
        loadShapes(shapeView);
        mRelativeLayoutExternal.addView(shapeView);

        // Without a horizontal scroll, the outer layer goes straight into the container.
        if (mHScroll == null) {
            mSheetContainer.addView(mRelativeLayoutExternal);
        } else {
            mHScroll.addView(mRelativeLayoutExternal);
            mSheetContainer.addView(mHScroll);
        }

        onPostDrawPage();
    }

    /**
     * Migrates old answers first, so the JSON file is complete before it is read. It then adds
     * images and boxes, then the exercises from the store that matches the format, and finally
     * audio and video. JSON mode passes "" as prefix because its keys are btbids. In JSON mode a
     * stored "solved" or "verified" status is replayed.
     */
    private void onPostDrawPage(){
        migrateUnit();
        SharedPreferences prefs = getSharedPreferences("SheetPrefs" + mVolumeId + "#" +mUnitId, MODE_PRIVATE);
        String prefix = getSheetPrefPrefixOld();
        final String sheetPrefName = "SheetPrefs#new#" + mVolumeId + "#" +mUnitId;
        SharedPreferences preferences = getSharedPreferences(sheetPrefName, MODE_PRIVATE);
        addImages();
        addBoxes();
        DraggableExercise draggableExercise;
        // Text areas and links are shown only in JSON mode.
        if(mBtbidEnable){
            addTextAreas();
            addLinks();
            addInputs("", preferences);
            addHiddenExercises("", preferences);
            addTickableExercise("", preferences);
            addSelectableExercises("", preferences);
            addInputableExercises("", preferences);
            draggableExercise = mSheet.getDraggableExercise();
            if(draggableExercise != null){
                int version = draggableExercise.getVersion();
                Log.d("BOOKTAB", "draggableExercise v." + version );
                switch (version) {
                    case 1:
                        addDraggableExerciseVersionOne(draggableExercise, "", preferences);
                        break;
                    case 2:
                        addDraggableExerciseVersionTwo(draggableExercise, "", preferences);
                        break;
                    default:
                        Log.d("BOOKTAB", "Versione DraggableExercise non gestita: " + version);
                        break;
                }
            }
            Log.d("BOOKTAB", "mInitialExercisesStatus = " + mInitialExercisesStatus);

            if(mInitialExercisesStatus.equals("solved")){
                // false keeps the replay from writing "solved" again; verifyResult below has no
                // such switch and stores "verified" again.
                showResults(false);
            } else if(mInitialExercisesStatus.equals("verified")){

                verifyResult();
            }
        }else{
            addInputs(prefix, prefs);
            addHiddenExercises(prefix, prefs);
            addTickableExercise(prefix, prefs);
            addSelectableExercises(prefix, prefs);
            addInputableExercises(prefix, prefs);
            draggableExercise = mSheet.getDraggableExercise();
            if(draggableExercise != null){
                int version = draggableExercise.getVersion();
                Log.d("BOOKTAB", "draggableExercise v." + version );
                switch (version) {
                    case 1:
                        addDraggableExerciseVersionOne(draggableExercise, prefix, prefs);
                        break;
                    case 2:
                        addDraggableExerciseVersionTwo(draggableExercise, prefix, prefs);
                        break;
                    default:
                        Log.d("BOOKTAB", "Versione DraggableExercise non gestita: " + version);
                        break;
                }
            }
        }

        addAudios();
        addVideos();
        // Watchers have been blocked since onCreate; they become active one second after the page
        // is built.
        delayEnableTriggerInputTextChange();
    }

    /**
     * Clears mNoTriggerInputTextChange after 1000 ms. The Handler is created on the main thread by
     * its callers, so runOnUiThread runs the inner runnable at once.
     */
    private void delayEnableTriggerInputTextChange() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        mNoTriggerInputTextChange = false;
                    }
                });
            }
        }, 1000);
    }


    /**
     * Adds the sheet's static images at scaled positions. PDF images are rendered from page 0.
     * Bitmaps are shrunk when mScaleFactor < 1 and left at natural size otherwise. Centered images
     * fill the layer inside a LinearLayout with centre gravity, ignoring x and y.
     */
    private void addImages() {
        ArrayList<Img> imgs = mSheet.getImgs();

        for(Img img: imgs){
            int x = (int) (img.getX() * mScaleFactor);
            int y = (int) (img.getY() * mScaleFactor);

            String uri = img.getUri();

            // An empty URI is reported with the volume and unit and ends this method.
            if(uri.equals("")){
                BTLogger.postLog(mContext,"E' stata parsata un immagine dello sheet con estensione non riconosciuta", getErrorDetail(uri),null);
                return;
            }

            String imageFile =  FileUtil.guessImg(mUnit.getUnitBasePath() + File.separator + uri) ;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = x;
            params.topMargin = y;

            ImageView imageView = new ImageView(this);
            if(imageFile.endsWith(".pdf")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Document  m_pdfDoc = new Document();
                if(m_pdfDoc.Open(imageFile,null) < 0)
                {
                    Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                    return;
                }
                Bitmap bitmap = PDFutil.createPageBitmap(0, m_pdfDoc, (int)m_pdfDoc.GetPageWidth(0));

                imageView.setImageBitmap(bitmap);

                Log.d("BOOKTAB", "imageFile: " + imageFile + " img.isCentered(): " + img.isCentered() );
                if(img.isCentered()) {
                    LinearLayout centeredLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams clparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    centeredLayout.setGravity(Gravity.CENTER);
                    centeredLayout.addView(imageView, clparams);
                    RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    mRelativeLayout.addView(centeredLayout, cparams);
                } else {
                    mRelativeLayout.addView(imageView, params);
                }


            } else {

                Bitmap bmp = ImageUtil.getBitmapFromFile(imageFile);

                // Example: a 200 × 100 bitmap at scale 0.75 → 150 × 75.
                if (mScaleFactor < 1) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    w = (int) (((float) w) * mScaleFactor);
                    h = (int) (((float) h) * mScaleFactor);
                    bmp = ImageUtil.resizeBitmap(bmp, w, h);
                    imageView.setImageBitmap(bmp);
                } else {
                    imageView.setImageBitmap(bmp);
                }
                if(img.isCentered()) {
                    LinearLayout centeredLayout = new LinearLayout(this);
                    LinearLayout.LayoutParams clparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    centeredLayout.setGravity(Gravity.CENTER);
                    centeredLayout.addView(imageView, clparams);
                    RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    mRelativeLayout.addView(centeredLayout, cparams);
                } else {
                    mRelativeLayout.addView(imageView, params);
                }
            }
        }


    }


    /**
     * Adds the sheet's plain text inputs with ids 43210 + index and restores their text. The old
     * format reads prefix#et#<index>; JSON mode reads the "text" field stored under the input
     * btbid.
     */
    private void addInputs(String prefix, SharedPreferences prefs){
        ArrayList<Input> inputs = mSheet.getInputs();


        int btbidIndex = 0;
        for(Input input : inputs){

            String btbid = input.getBtbid();
            EditText textEdit = new EditText(mContext);
            if (mReadOnly) {
                textEdit.setEnabled(false);
            }
            if(mTypeFace!=null){
                textEdit.setTypeface(mTypeFace);
            }
            textEdit.setId(btbidIndex + EDIT_ID_PREFIX);
            textEdit.setSingleLine(false);
            // A border gives rounded states. Without one, a background colour gives light grey
            // states, otherwise plain states.
            if (input.getBorderThickness() > 0) {
                textEdit.setBackgroundResource(R.drawable.rounded_edittext_states);
            } else {
                String backgroundColor = input.getBackgroundColor();
                if (backgroundColor != null && !"".equals(backgroundColor)) {
                    textEdit.setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
                } else {
                    textEdit.setBackgroundResource(R.drawable.plain_edittext_states);
                }
            }

            // A missing width wraps content; a missing height becomes 25 sheet units.
            int w = input.getW();
            if (w > 0) {
                w = (int) (w * mScaleFactor);
            } else {
                w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            int h = input.getH();
            if (h > 0) {
                h = (int) (h * mScaleFactor);
                // The text size is the scaled height minus 8 px, at least 12 px, but never larger
                // than the default size. Example: height 20 at scale 1.5 → 30 px box and 22 px
                // text, unless the default is smaller.
                float textSize = h - 8;
                if (textSize < 12) {
                    textSize = 12;
                }
                float currenttextSize = textEdit.getTextSize();
                if (currenttextSize < textSize) {
                    textSize = currenttextSize;
                }
                textEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textEdit.setPadding(2, 2, 2, 2);
            } else {
                h = (int) (25 * mScaleFactor);
            }
            int x = (int) (input.getX() * mScaleFactor);
            int y = (int) (input.getY() * mScaleFactor);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            String text = "";
            if(!mBtbidEnable){
                text = prefs.getString(prefix + "#et#" + btbidIndex, "");
            }else{
                String textPrefs = prefs.getString(btbid, null);
                if (textPrefs != null) {
                    try {
                        text = new JSONObject(textPrefs).optString("text");
                    } catch (JSONException e) {}
                }
            }

            // Empty text leaves the field untouched.
            if(!text.equals("")){
                textEdit.setText(text);
            }

            mRelativeLayout.addView(textEdit, params);
            ++btbidIndex;
        }
    }

    /**
     * Adds a play button for every audio valid for the current plusbook; the counter counts only
     * the buttons added.
     */
    private void addAudios() {
        ArrayList<Audio> audios = mSheet.getAudios();
        if(audios.size() > 0){
            String unitBasePath = mUnit.getUnitBasePath() + File.separator;
            //PAUSE
            String pausePath = mUnit.getIcons().get("pause");

            if(pausePath != null ){
                pausePath = unitBasePath + pausePath;
            }
            //PLAY
            String playPath = mUnit.getIcons().get("play");

            if(playPath != null){
                playPath = unitBasePath + playPath;
            }

            //STOP
            String stopPath = mUnit.getIcons().get("stop");
            if(stopPath != null ){
                stopPath = unitBasePath + stopPath;
            }

            int audioIndexCounter = 0;
            for(Audio audio : audios){
                if (mPlusbook!=null) {
                    String pbAttribute = audio.getPlusbook();
                    if (pbAttribute != null && !PlusBookUtil.isElementValid(pbAttribute, mPlusbook.getId())) {
                        continue;
                    }
                }

                addAudioButton(audio, audioIndexCounter, playPath, pausePath, stopPath);
                ++audioIndexCounter;
            }
        }
    }


    /**
     * Pauses the previous player when a video with another URI becomes current, so one plays at a
     * time. A null player just clears the reference.
     */
    @Override
    public void setCurrentVideoPlayer(VideoPlayerFragment videoPlayer) {
        if(videoPlayer != null) {
            if (this.mVideoPlayerFragment != null && !this.mVideoPlayerFragment.getUri().equals(videoPlayer.getUri())) {
                this.mVideoPlayerFragment.pause();
            }
        }
        this.mVideoPlayerFragment = videoPlayer;
    }

    /**
     * Writes the same keys that onCreate reads. A deep sheet stores its parent id under "emsid"
     * and its own id under "deepmsid". A visible download fragment is flagged together with its
     * resource type.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putString("evid", this.mVolumeId);
        outState.putString("euid", this.mUnitId);
        outState.putInt("epid", this.mPageId);
        outState.putInt("esid", this.mSheetId);

        if (mDeeperSheet) {
            outState.putString("linkbtbid", mLinkBtbid);
            outState.putInt("emsid", this.mParentMultiSheetId);
            outState.putInt("deepmsid", this.mMultiSheetId);
        } else {
            outState.putInt("emsid", this.mMultiSheetId);
        }

        FragmentManager fm = this.getFragmentManager();
        ResourceDownloadingFragment rdf = (ResourceDownloadingFragment) fm.findFragmentByTag("f_resource_downloading");

        Log.d("BOOKTAB", "_onSaveInstanceState rdf" + rdf);

        if(rdf!=null){
            outState.putBoolean("downloadingFragment", true);
            Log.d("BOOKTAB", "_onSaveInstanceState rdf.getResourceType() " + rdf.getResourceType());
            outState.putString("resourceType", rdf.getResourceType());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the videos 500 ms after the page is built. addVideo caps a video to mRelativeLayout's
     * width only once that width is non-zero.
     */
    private void addVideos() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ArrayList<Video> videos = mSheet.getVideos();

                if(videos != null){
                    Log.d("BOOKTAB", "Ho " + videos.size() + " videos");
                    int counter = 0;
                    for(Video video : videos){
                        addVideo(video, counter);
                        counter++;
                    }
                }
            }
        },500);
    }

    /**
     * Places one video. A missing local file is downloaded or reported, a zero width is read from
     * the file with a MediaPlayer, and the size is scaled and capped to the layer width. A video
     * with a URI gets a VideoPlayerFragment in a grey holder with id VIDEO_ID_PREFIX + index.
     * Otherwise the embed HTML goes into a WebView when online, or the alt text is shown when
     * offline.
     */
    private void addVideo(Video video, int nImageText) {
        if (video == null) {
            Log.e("BOOKTAB", "Chiamato addVideo con video nullo...");
            return;
        }
        Log.d("BOOKTAB", "video.getEmbed() " + video.getEmbed() + " video.getUri() " + video.getUri());
        // Relative URIs are resolved against the unit folder.
        String pathRed = getLinkPath(video.getUri());

        File videoTeStFileRef = new File(pathRed);

        if (!videoTeStFileRef.exists()) {
            Log.e("BOOKTAB", "Il file video non esiste " + videoTeStFileRef.getAbsolutePath());
            VolumeManager volumeManager = new VolumeManager(mContext);
            Resource resource = ManifestManager.getResourceByFile(mUnit.getBtbidReal() + "/" + video.getUri(), volumeManager, mVolume, mUnitId);
            Log.d("BOOKTAB", "Video resource: " + mUnit.getBtbidReal() + "/" + video.getUri());
            if (resource != null) {
                mResourceMissingHandler.manageResource(resource, true, null);
            } else {
                Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
            }
            return;
        } else {

            int x = video.getX();
            int y = video.getY();

            int w = video.getW();
            int h = video.getH();

            boolean isCentered = video.isCentered();
            int xr = (int) (x * mScaleFactor);
            int yr = (int) (y * mScaleFactor);

            // A declared width of 0 means the natural size of the video file is used.
            if (w == 0) {
                try {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(pathRed);
                    mediaPlayer.prepare();
                    w = mediaPlayer.getVideoWidth();
                    h = mediaPlayer.getVideoHeight();
                    Log.d("BOOKTAB", "video w: " + w);
                    Log.d("BOOKTAB", "video h: " + h);
                    mediaPlayer.release();
                } catch (IOException e) {
                    Log.d("BOOKTAB", e.getMessage());
                }
            }

            int wr = (int) (w * mScaleFactor);
            int hr = (int) (h * mScaleFactor);

            // Keeps the aspect ratio. Example: 1600 × 900 on a 1200 px wide layer → 1200 × 675.
            if (mRelativeLayout.getWidth() > 0 && wr > mRelativeLayout.getWidth()) {
                //ridimensionare
                hr = ((hr * mRelativeLayout.getWidth()) / wr);
                wr = mRelativeLayout.getWidth();
                Log.d("BOOKTAB", "wr > mRelativeLayout.getWidth() " + " hr: " + hr + " wr: " + wr);
            }

            RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(wr, hr);
            prms.leftMargin = xr;
            prms.topMargin = yr;
            // Centered videos ignore x; with y at 0 they get a top margin of 20 sheet units.
            if (isCentered) {
                prms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                if (yr == 0) {
                    prms.topMargin = (int) (mScaleFactor * 20);
                }
            }
            Log.d("BOOKTAB", "DIMENSIONI PARENT LARGHEZZA: " + mRelativeLayout.getWidth() + " ALTEZZA: " + mRelativeLayout.getHeight() + " altezza rel wr:" + wr);
            Log.d("BOOKTAB", "LARGHEZZA VIDEO: " + w);
            Log.d("BOOKTAB", "ALTEZZA VIDEO: " + h);
            Log.d("BOOKTAB", "X VIDEO: " + x);
            Log.d("BOOKTAB", "Y VIDEO: " + y);
            Log.d("BOOKTAB", "VIDEO CENTRATO: " + isCentered);

            if (video.getUri() != null) {
                RelativeLayout videoHolder = new RelativeLayout(mContext);
                videoHolder.setBackgroundColor(Color.GRAY);
                int id = VIDEO_ID_PREFIX + nImageText;
                videoHolder.setId(id);
                mRelativeLayout.addView(videoHolder, prms);/* Add Child in Parent's Layout */
                FragmentManager fragmentManager = this.getFragmentManager();
                // An existing fragment in this holder is replaced by a fresh one with the same
                // arguments.
                VideoPlayerFragment videoPlayerFragment = (VideoPlayerFragment) fragmentManager.findFragmentById(id);

                Bundle bundle = new Bundle();
                bundle.putString("volumeId", mVolumeId);
                // The size class comes from the unscaled width: under 400 is "small".
                bundle.putString("size", (w < 400 ? "small" : "large"));
                bundle.putString("videoUrl", video.getUri());

                if (videoPlayerFragment == null) {
                    Log.d("BOOKTAB", "videoPlayerFragment == null , creo: ID: videoplayer" + video.getBtbid());
                    videoPlayerFragment = new VideoPlayerFragment();
                    videoPlayerFragment.setArguments(bundle);
                    videoPlayerFragment.setVideo(video);
                    fragmentManager.beginTransaction()
                            .add(id, videoPlayerFragment, "videoplayer" + video.getBtbid())
                            .commit();
                } else {
                    VideoPlayerFragment newVideoPlayerFragment = new VideoPlayerFragment();
                    newVideoPlayerFragment.setArguments(bundle);
                    newVideoPlayerFragment.setVideo(video);
                    fragmentManager.beginTransaction()
                            .remove(videoPlayerFragment)
                            .add(id, newVideoPlayerFragment, "videoplayer" + video.getBtbid())
                            .commit();
                }
            } else {
                if (mApplication.getInternetHelper().checkConnectivity()) {
                    Log.d("BOOKTAB", "ANDROID VERSION " + android.os.Build.VERSION.RELEASE + "");
                    // Below API 19, the embed is shortened by a 30-unit bar above it that opens
                    // the embed's src URL outside the app, and the width shrinks to keep the
                    // ratio. Example: hr 300, scale 1.5 → bar 45, video 255 high.
                    if (android.os.Build.VERSION.SDK_INT < 19) {
                        prms.topMargin = 0;
                        int topLayout = (int) (mScaleFactor * 30);

                        int heightW = hr - topLayout;
                        int widthW = (heightW * wr) / hr;
                        prms = new RelativeLayout.LayoutParams(widthW, heightW);
                        prms.leftMargin = xr;
                        prms.topMargin = 0;
                        prms.addRule(RelativeLayout.BELOW, R.id.tv_link_workaround_bug_video);


                        TextView tvLink = new TextView(this);
                        tvLink.setId(R.id.tv_link_workaround_bug_video);
                        tvLink.setText("Se non visualizzi correttamente il video clicca qu\u00ec");
                        tvLink.setBackgroundColor(Color.BLUE);
                        tvLink.setTextColor(Color.WHITE);
                        tvLink.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams prmsLink = new RelativeLayout.LayoutParams(widthW, topLayout);
                        prmsLink.topMargin = yr;
                        prmsLink.leftMargin = xr;
                        String embed = video.getEmbed();
                        int start = embed.indexOf("src");
                        // Takes the text from 5 characters after "src" up to the next double
                        // quote, which expects the form src="…".
                        final String url = embed.substring(start + 5, embed.indexOf("\"", start + 6));
                        Log.d("BOOKTAB", "url video " + url);
                        tvLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        });

                        mRelativeLayout.addView(tvLink, prmsLink);
                    }

                    mEmbedVideoWebView = new WebView(mContext);

                    mEmbedVideoWebView.setWebChromeClient(new WebChromeClient());
                    mEmbedVideoWebView.setBackgroundColor(Color.BLUE);
                    WebSettings webSettings = mEmbedVideoWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);

                    // The viewport's initial scale is the inverse of mScaleFactor, e.g. 0.5 at
                    // scale 2.
                    float scale = 1f / mScaleFactor;

                    String data = "<html><head><meta name=\"viewport\" content=\"initial-scale=" + scale + "\" /></head>" +
                            "<body style=\"margin: 0; padding: 0;\">" + video.getEmbed() +
                            "</body></html>";
                    Log.d("BOOKTAB", data);
                    mEmbedVideoWebView.loadData(data, "text/html", "UTF-8");

                    mRelativeLayout.addView(mEmbedVideoWebView, prms);/* Add Child in Parent's Layout */
                } else {
                    Log.w("BOOKTAB", "EmbedVideo ma OFFLINE");
                    TextView textView = new TextView(mContext);
                    textView.setBackgroundColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(video.getAlt());
                    final String altlink = video.getAltlink();
                    // Only a non-empty alternative link makes the text clickable.
                    if (altlink != null && !"".equals(altlink)) {
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = BrowserActivity.getActionHandler(mContext, altlink);
                                startActivity(intent);
                            }
                        });
                    }
                    mRelativeLayout.addView(textView, prms);
                }

            }
        }
    }

    /**
     * Adds a 36 × 36 (scaled) play button tagged with its audio. A click plays the file, or starts
     * a download through the manifest when the file is missing.
     */
    private void addAudioButton(Audio audio, int nPlayerPlugin, String repeat, String autoplay, String loop) {
        int x = audio.getX();
        int y = audio.getY();

        int xr = (int) (x * mScaleFactor);
        int yr = (int) (y * mScaleFactor);

        int wr = (int) (36 * mScaleFactor);
        int hr = (int) (36 * mScaleFactor);


        RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(wr, hr);
        prms.leftMargin = xr;
        prms.topMargin = yr;

        ImageButton mButton = new ImageButton(this);
        mButton.setBackgroundColor(Color.TRANSPARENT);
        mButton.setTag(audio);
        Bitmap bPlay = BitmapFactory.decodeResource(getResources(), R.drawable.player_play);
        Bitmap bPlayScaled = ImageUtil.resizeBitmap(bPlay, wr, hr);
        mButton.setBackgroundColor(Color.TRANSPARENT);
        mButton.setImageBitmap(bPlayScaled);
        mRelativeLayout.addView(mButton, prms);/* Add Child in Parent's Layout */
        mButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Audio audioToPlay = (Audio) v.getTag();
                String pathRed = getLinkPath(audioToPlay.getUri());
                File audioFileRef = new File(pathRed);

                if (!audioFileRef.exists()) {
                    VolumeManager volumeManager = new VolumeManager(mContext);
                    Resource resource = ManifestManager.getResourceByFile(mUnit.getBtbidReal() + "/" + audioToPlay.getUri(), volumeManager, mVolume, mUnitId);
                    if (resource != null) {
                        mResourceMissingHandler.manageResource(resource, false, null);
                    } else {
                        Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    findViewById(R.id.bar_audioplayer).setVisibility(android.view.View.VISIBLE);
                    // With restartAlways true every click restarts playback; otherwise only a
                    // different audio starts.
                    if (restartAlways) {
                        startPlay(audioToPlay);
                    } else {
                        if (mCurrentAudio == null || !audioToPlay.getUri().equals(mCurrentAudio.getUri())) {
                            startPlay(audioToPlay);
                        }
                    }
                }

            }
        });
    }

    /**
     * Releases any previous player, creates one for the file, sets the seek bar maximum to the
     * duration in ms and shows the total time. Playback then starts through
     * onPlayPauseAudioPlayerBar, which also starts the polling thread.
     */
    private void startPlay(Audio audioToPlay) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        String pathRed = getLinkPath(audioToPlay.getUri());
        File audioToPlayFile = new File(pathRed);

        if (!audioToPlayFile.exists()) {
            closeMediaPlayer();
            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            return;
        }

        Uri myUri = Uri.fromFile(audioToPlayFile);
        mMediaPlayer = MediaPlayer.create(mContext, myUri);
        // create() returns null when the file cannot be played
        if (mMediaPlayer == null) {
            closeMediaPlayer();
            Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
            return;
        }
        // At the end only the play icon is reset; the player stays loaded.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ImageButton imagePlay = (ImageButton) findViewById(R.id.ap_btn_play);
                imagePlay.setImageResource(R.drawable.ic_av_play);
            }
        });
        int endTime = mMediaPlayer.getDuration();

        SeekBar mSeekBar = (SeekBar) findViewById(R.id.ap_player_seek_bar);

        mSeekBar.setMax(endTime);
        mSeekBar.setEnabled(true);
        mSeekBar.setOnSeekBarChangeListener(seekBarListener);

        TextView tvFirst = (TextView) findViewById(R.id.ap_tv_current_time);
        tvFirst.setText(R.string.tv_zerozero);

        TextView tvLast = (TextView) findViewById(R.id.ap_tv_lenght);
        tvLast.setText(DateUtils.milliToTime(endTime));
        mCurrentAudio = audioToPlay;
        // The player is new and not playing, so this call starts it.
        onPlayPauseAudioPlayerBar(findViewById(R.id.ap_btn_play));

        new AudioPlayEvent(
                mApplication.getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),
                mVolumeId,
                audioToPlay.getBtbid());
    }

    /**
     * Stops and releases the player. The finally block hides the bar and clears both fields even
     * when stop throws, e.g. IllegalStateException on a player in the wrong state.
     */
    private void closeMediaPlayer() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            findViewById(R.id.bar_audioplayer).setVisibility(android.view.View.GONE);
            mMediaPlayer = null;
            mCurrentAudio = null;
        }
    }

    /**
     * Refreshes the time label and, unless the user is dragging, the seek bar. It runs on the main
     * thread through PageHandler.
     */
    private void setCurrentState() {
        try {
            if (mMediaPlayer == null) {
                return;
            }
            int mCurrentPosition = mMediaPlayer.getCurrentPosition();
            TextView tvTime = (TextView) findViewById(R.id.ap_tv_current_time);
            tvTime.setText(DateUtils.milliToTime(mCurrentPosition));
            if (!mUserSeeking) {
                SeekBar mSeekBar = (SeekBar) findViewById(R.id.ap_player_seek_bar);
                mSeekBar.setProgress(mCurrentPosition);
            }
        } catch (IllegalStateException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
    }

    /**
     * Polls every 300 ms while the player plays, asking PageHandler to refresh the UI on the main
     * thread. It stops when playback pauses or ends, when the player is gone, or when
     * mUpdateSeekBar is cleared.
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
                        } catch (InterruptedException e) {
                            Log.e("BOOKTAB", "sleep failure");
                        }
                    }
                    Log.d("BOOKTAB", "startThreadPlayer esco");
                } catch (IllegalStateException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                } finally {
                    mUpdateSeekBar = false;
                }
            }
        }).start();


    }

    public void onCloseAudioPlayerBar(View v) {
        closeMediaPlayer();
    }

    /**
     * Toggles between pause and play and swaps the icon; starting also spawns a new polling
     * thread.
     */
    public void onPlayPauseAudioPlayerBar(View v) {
        if (mMediaPlayer == null) {
            return;
        }
        ImageButton button = (ImageButton) v;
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
     * Rewinds to the start and pauses. The polling thread ends because the player no longer plays,
     * so the display is refreshed once here.
     */
    public void onStopAudioPlayerBar(View v) {
        if (mMediaPlayer == null) {
            return;
        }
        if (mMediaPlayer.isPlaying()) {
            ImageButton buttonPlay = (ImageButton) findViewById(R.id.ap_btn_play);
            buttonPlay.setImageResource(R.drawable.ic_av_play);
        }
        mMediaPlayer.pause();
        mMediaPlayer.seekTo(0);
        setCurrentState();
    }

    /**
     * Text areas are stored per sheet btbid (or its synthetic urn), the same key used for strokes
     * and shapes.
     */
    private void addTextAreas() {
        final String page = getBtbid();
        for (TextArea textArea : mTextAreaManager.getTextAreas(mVolumeId, mUnitBtbid, page, mVirtualClassId)) {
            addTextArea(textArea);
        }

    }

    /**
     * Inflates a text area panel at its scaled rectangle in the outer layer, plus a 40 × 40 icon
     * at the same corner. Minimising hides the panel and shows the icon; clicking the icon does
     * the reverse. The stored minimised state decides which one is visible first.
     */
    private void addTextArea(final TextArea textarea) {

        Log.d("BOOKTAB", "[TEXTAREA] aggiungo textarea: " + textarea.toString());
        Log.d("BOOKTAB", "[TEXTAREA] mScaleFactor: " + mScaleFactor);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final View textareav = inflater.inflate(R.layout.text_area_inflating, null, false);


        int x = textarea.getX();
        int y = textarea.getY();
        float w = textarea.getW();
        float h = textarea.getH();

        Log.w("BOOKTAB", "[TEXTAREA] x: " + x + " textarea.getW(): " + textarea.getW() + " mImageSizeX " + mImageSizeX);
        Log.w("BOOKTAB", "[TEXTAREA] y: " + y + " textarea.getY(): " + textarea.getY() + " mImageSizeX ");

        float wIcon = 40 * mScaleFactor;
        float hIcon = 40 * mScaleFactor;

        float wr = w * mScaleFactor;
        float hr = h * mScaleFactor;
        RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams((int) wr, (int) hr);
        prms.topMargin = (int) (y * mScaleFactor);
        prms.leftMargin = (int) (x * mScaleFactor);
        Log.d("BOOKTAB", "[TEXTAREA] x scalato e castato: " + prms.leftMargin);
        Log.d("BOOKTAB", "[TEXTAREA] y scalato e castato: " + prms.topMargin);
        Log.d("BOOKTAB", "[TEXTAREA] wr scalato : " + wr);
        Log.d("BOOKTAB", "[TEXTAREA] hr scalato : " + hr);

        RelativeLayout.LayoutParams prmsIcon = new RelativeLayout.LayoutParams((int) wIcon, (int) hIcon);
        prmsIcon.topMargin = (int) (y * mScaleFactor);
        prmsIcon.leftMargin = (int) (x * mScaleFactor);
        final ImageView iv = new ImageView(mContext);
        Bitmap bIcon = BitmapFactory.decodeResource(getResources(), R.drawable.qz2_on_textarea);
        Bitmap bIconScaled = ImageUtil.resizeBitmap(bIcon, wIcon, hIcon);
        iv.setImageBitmap(bIconScaled);
        iv.setVisibility(View.GONE);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textareav.setVisibility(View.VISIBLE);
                iv.setVisibility(View.GONE);
            }
        });

        View btMinimize = textareav.findViewById(R.id.bt_minimize);
        btMinimize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textareav.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
            }
        });


        TextView tv = (TextView) textareav.findViewById(R.id.tv_textarea);

        tv.setText(Html.fromHtml(textarea.getContent(), null, null));


        ScrollView scroll = (ScrollView) textareav.findViewById(R.id.sv_textarea);
        // Lets the panel scroll without the sheet scrolling.
        scroll.setOnTouchListener(mStopScrollViewTouchListener);

        mRelativeLayoutExternal.addView(textareav, prms);/* Add Child in Parent's Layout */
        mRelativeLayoutExternal.addView(iv, prmsIcon);/* Add Child in Parent's Layout */

        if (textarea.isMinimized()) {
            textareav.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a button per sheet link. A link of another plusbook is skipped in "hidden" link mode;
     * otherwise it shows the "write" icon and opens the landing sheet of the first plusbook
     * listed. For own links the type decides: 4 opens the popup sheet, 12 a map, 13 the
     * dictionary, 15 an automatic index; other types show a notice. Each click queues a link
     * event.
     */
    private void addLinks() {
        ArrayList<Link> links = mSheet.getLinks();
        if (links.size() > 0) { // se sono presenti dei link

            // fattore di scala tra il canvas e il device
            float canvasSize = mScaleFactor;

            for (Link link : links) {

                String link_btbid = link.getBtbid();
                Log.d("BOOKTAB", "POPUP sheet: " + mSheetBtbid + " link: " + link.getBtbid());
                int[] box = link.getBox();
                int x = link.getX();
                int y = link.getY();
                float tmpx = x * canvasSize;
                float tmpy = y * canvasSize;
                RelativeLayout.LayoutParams params;

                boolean mine = true;
                String plusbook = "";
                if (mPlusbook != null) {
                    plusbook = link.getPlusbook();
                    if ((plusbook != null) && !PlusBookUtil.isElementValid(plusbook, mPlusbook.getId())) {
                        mine = false;
                        if (mLinkMode.equals("hidden")) {
                            Log.d("BOOKTAB","Skippo link non mio e linkmode hidden");
                            continue;
                        }else{
                            //prendo il primo plusbook
                            String[] plusbookAnomaly = plusbook.split(",");
                            plusbook = plusbookAnomaly[0];
                        }
                    }
                }
                // A link of the current plusbook needs no landing plusbook.
                if (mine) {
                    plusbook = "";
                }

                ImageButton element = new ImageButton(mContext);

                String icon;
                if (!mine) {
                    icon = "write";
                } else {
                    icon = link.getIcon();
                }
                Log.d("BOOKTAB", "POPUP icon " + icon);

                // Without an icon, the link is a black box of the declared size with the link's
                // alpha.
                if (icon == null) {
                    // Solo se l'icona è nulla, allora considero lato e
                    // opacita'.
                    float opacity = -1f;
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (box[0] * canvasSize), (int) (box[1] * canvasSize));
                    params = p;

                    element.setBackgroundColor(Color.BLACK);

                    opacity = link.getAlpha();
                    Log.d("BOOKTAB","Link alpha: " + opacity);
                    element.setAlpha(opacity);
                } else {
                    // An icon name missing from the unit's icon table skips the link.
                    String iconName = (String) mUnit.getIcons().get(icon);
                    if (iconName == null) {
                        Log.e("BOOKTAB", " ^^^^^^ Riferimento all'icona " + icon + " inesistente! ^^^^^^^^^^ ");
                        continue;
                    } else {
                        String completeIconPath = mUnit.getUnitBasePath() + File.separator + iconName;
                        Bitmap bitmapIcon = ImageUtil.getBitmapFromFile(completeIconPath);

                        // calcolo larghezza e altezza dell'icona in pixel
                        int iconHeight = bitmapIcon.getHeight();
                        int iconWidth = bitmapIcon.getWidth();

                        // Riduco icona al 50% e applico il fattore di scala
                        int scaledWidth = (int) (iconWidth / 2 * canvasSize);
                        int scaledHeight = (int) (iconHeight / 2 * canvasSize);

                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
                        params = p;
                        float scaleWidth = (float) scaledWidth / iconWidth;
                        float scaleHeight = (float) scaledHeight / iconHeight;

                        // The bitmap is rescaled only when the display size differs, and the
                        // source bitmap is recycled afterwards.
                        if ((scaleWidth != 1) || (scaleHeight != 1)) {
                            try {
                                // create a matrix for the manipulation
                                Matrix matrix = new Matrix();
                                // resize the bit map
                                matrix.postScale(scaleWidth, scaleHeight);
                                // recreate the new Bitmap
                                Bitmap resizedBitmap = Bitmap.createBitmap(bitmapIcon, 0, 0, iconWidth, iconHeight, matrix, true);
                                bitmapIcon.recycle();
                                element.setImageBitmap(resizedBitmap);
                                element.setBackgroundColor(Color.TRANSPARENT);
                            } catch (IllegalArgumentException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            } catch (RuntimeException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            } catch (Exception e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            }
                        } else {
                            element.setImageBitmap(bitmapIcon);
                            element.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }

                SparseArray<LinkTarget> target;
                String linkBtbid = link.getBtbid();

                if (mine) {
                    target = link.getTarget();

                    // Type 4: the first target sheet's plusbook is checked against the sheet mode,
                    // in the same way the link's own plusbook was checked above.
                    if (link.getType() == 4) {

                        Sheet sheet = (Sheet) target.get(target.keyAt(0));
                        String targetPlusbook = null;
                        if (sheet != null) {
                            targetPlusbook = sheet.getPlusbook();
                        }
                        if (targetPlusbook != null && mPlusbook != null) {
                            Log.d("BOOKTAB","Trovato plusbook per sheet: " + targetPlusbook);
                            mine = true;
                            if ((targetPlusbook != null) && !PlusBookUtil.isElementValid(targetPlusbook, mPlusbook.getId())) {
                                mine = false;
                                if (mSheetMode.equals("hidden")) {
                                    Log.d("BOOKTAB","Skippo link non mio e linkmode hidden");
                                    continue;
                                }else{
                                    //prendo il primo plusbook
                                    String[] plusbookAnomaly = targetPlusbook.split(",");
                                    targetPlusbook = plusbookAnomaly[0];
                                }
                            }
                            if (mine) {
                                targetPlusbook = "";
                            }

                        }

                        if (mine) {
                            element.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (linkBtbid != null) {
                                        queueLinkEvent(linkBtbid,"sheet");
                                    }

                                    Log.d("BOOKTAB","POPUP apro popup da " + mVolumeId + "," + mUnitId
                                            + "," + mPageId + "," + mSheetId + "," + mMultiSheetId + " TARGET: "+link_btbid);

                                    // Opens this activity again with the link btbid, so the new
                                    // instance resolves the popup sheets through setSheet.
                                    Intent i = SheetActivity.getActionHandler(mContext, mVolumeId, mUnitId, mPageId, mSheetId, mMultiSheetId, link_btbid);

                                    startActivity(i);
                                }
                            });
                        } else {
                            Volume.PlusBook pb = mVolume.getPlusBook(targetPlusbook);
                            element.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (linkBtbid != null) {
                                        queueLinkEvent(linkBtbid,"sheet");
                                    }

                                    Intent i = PlusBookLandingActivity.getActionHandler(mContext,mVolumeId,pb.getDefaultSheet());
                                    startActivity(i);
                                }
                            });
                        }

                    } else if (link.getType() == 12) {

                        final MapTarget maplink = (MapTarget) target.get(0);

                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"map");
                                }

                                File f = new File(maplink.getLinkPath());

                                // A missing map file is looked up in the manifest and downloaded;
                                // otherwise MapsActivity opens it.
                                if (!f.exists()) {

                                    VolumeManager vm = new VolumeManager(mContext);
                                    Resource r = ManifestManager.getResourceByFile(mUnit.getBtbidReal() + "/" + maplink.getHref(), vm, mVolume, mUnitId);

                                    if (r != null) {

                                        mResourceMissingHandler.manageResource(r, false, v);
                                    } else {

                                        Toast.makeText(mContext, "Impossibile trovare il file mappa.", Toast.LENGTH_LONG).show();
                                    }

                                } else {

                                    Intent i = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, mUnitId, getBtbid(mPageId), getPageId(mPageId),
                                            maplink.getBtbid(), f.getAbsolutePath());
                                    startActivity(i);
                                }
                            }
                        });

                    } else if (link.getType() == 13) {
                        final DictionaryTarget dictionarylink = (DictionaryTarget) target.get(0);

                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"opendictionary");
                                }

                                openDictionary(dictionarylink.getGlossaryId());
                            }
                        });
                    } else if (link.getType() == 15) {
                        final OpenAutomaticIndexTarget automaticIndexTargetlink = (OpenAutomaticIndexTarget) target.get(0);

                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"openAutomaticIndex");
                                }

                                automaticIndexTargetlink.doAction(v);
                            }
                        });
                    } else {
                        Log.w("BOOKTAB", "LINK SCONOSCIUTO " + link.getType());
                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"unknown_type");
                                }
                                builder.setTitle("ATTENZIONE").setMessage("Contenuto non disponibile in questa versione").setCancelable(true).setNegativeButton(
                                        "OK",
                                        null
                                ).create()
                                .show();
                            }
                        });
                    }
                } else {

                    Volume.PlusBook pb = mVolume.getPlusBook(plusbook);
                    element.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (linkBtbid != null) {
                                queueLinkEvent(linkBtbid,"unknown_type");
                            }

                            Intent i = PlusBookLandingActivity.getActionHandler(mContext,mVolumeId,pb.getDefaultSheet());
                            startActivity(i);
                        }
                    });
                }

                params.leftMargin = (int) tmpx;
                params.topMargin = (int) tmpy;

                try {
                    Log.d("BOOKTAB", "Aggiungo LINK " + link.getBtbid());

                    mRelativeLayout.addView(element, params);
                }
                catch (IllegalArgumentException ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                } catch (RuntimeException ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                } catch (Exception ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Queues a link-clicked analytics event for this volume, unit and page, with the given element
     * btbid and type label.
     */
    private void queueLinkEvent(String elementBtbid, String linkType){
        LinkClickedEvent lce =
                new LinkClickedEvent(mApplication.getSessionId(),
                        mApplication.getInternetHelper().checkConnectivity(),
                        mVolumeId,
                        "booktab",
                        mVolume.getVersion(),
                        mUnitBtbid,
                        getBtbid(mPageId),
                        elementBtbid,linkType);
        EventListener.getInstance(this).queue(lce);
    }

    /*
     * Aggiunge le box dello sheet come aree sensibili e gestisce il click
     * su ciascuna di esse.
     */
    private void addBoxes() {

        // Adds a clickable area per box, scaled, with its colour and alpha. A click queues a box
        // event. Opensheet, openpopup and automatic index each end the click when present; a video
        // and then a browser URL are handled after them.
        ArrayList<Box> boxes = mSheet.getBoxes();
        if (boxes.size() > 0) { // se sono presenti delle aree
            // sensibili...

            for (final Box box : boxes) { // allora per ognuna di
                // esse...

                int x = box.getX();
                int y = box.getY();
                int w = box.getW();
                int h = box.getH();

                Log.d("BOOKTAB", "Added box at x: " + x + " y: " + y);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * mScaleFactor), (int) (h * mScaleFactor));
                params.leftMargin = (int) (x * mScaleFactor);
                params.topMargin = (int) (y * mScaleFactor);

                TextView element = new TextView(mContext);
                element.setTag(box);
                String color = box.getColor();

                // An unparsable colour falls back to white; alpha is applied only below 1.
                if ((color != null) && !color.equals("")) {
                    color = StringUtil.parseColor(color);
                    float alpha;
                    try {
                        element.setBackgroundColor(Color.parseColor(color));
                        alpha = box.getAlpha();
                        if (alpha < 1f) {
                            element.setAlpha(alpha);
                        }
                    }  catch (Exception e) {
                        Log.e("BOOKTAB", e.getMessage());
                        element.setBackgroundColor(Color.WHITE);
                    }

                } else {
                    float alpha;

                    element.setBackgroundColor(Color.TRANSPARENT);

                    alpha = box.getAlpha();

                    if (alpha < 1f) {
                        element.setAlpha(alpha);
                    }
                }

                mRelativeLayout.addView(element, params);

                String boxBtbid = box.getBtbid();
                element.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("BOOKTAB", "cliccato box su sheetactivity");

                        if (boxBtbid != null) {
                            queueLinkEvent(boxBtbid,"box");
                        }

                        Box savedBox = (Box) v.getTag();

                        int sheetsNum = savedBox.getOpensheet();

                        // A non-negative opensheet switches to that sheet of the set.
                        if (sheetsNum >= 0) {// is a link
                            changeMultiSheet(sheetsNum);
                            return;
                        }

                        String openPopup = savedBox.getOpenpopup();

                        if (openPopup != null) {
                            Log.d("BOOKTAB", "[OPENPOPUP] Box di tipo link per openpopup dentro uno sheet: " + openPopup);

                            if (mUnitResourceManager == null) {

                                mUnitResourceManager = new UnitResourceManager(getApplicationContext());
                            }

                            BooktabUtil.openPage(mContext, mUnit, openPopup, true, mPageId);

                            return;
                        }

                        String openAutomaticIndex = savedBox.getOpenAutomaticIndex();
                        if (openAutomaticIndex != null) {
                            Intent automaticIndexIntent = new Intent(mContext, AutomaticIndexesActivity.class);
                            automaticIndexIntent.putExtra("volumeId", mVolumeId);
                            automaticIndexIntent.putExtra("resourceType", openAutomaticIndex);
                            startActivity(automaticIndexIntent);
                            return;
                        }

                        Video video = savedBox.getVideo();
                        if (video != null) { // is a video
                            // player

                            String videoPath = mVolume.getBasePath() + File.separator + mUnitId
                                    + File.separator + video.getUri();

                            File f = new File(videoPath);
                            // Missing video: it is downloaded when the manifest knows it;
                            // otherwise the activity ends with a message.
                            if (!f.exists()) {

                                VolumeManager vm = new VolumeManager(mContext);
                                Volume.UnitV u = mVolume.getUnit(mUnitId);
                                Resource r = ManifestManager.getResourceByFileGuessingExtension(vm, mVolume, mUnitId, video.getUri(), mContext);

                                if (r != null) {

                                    // mAborting is not cleared again, so later onPause calls also
                                    // skip saving.
                                    mAborting = true;

                                    mResourceMissingHandler.manageResource(r, false, null);
                                    return;
                                } else {

                                    Log.e("BOOKTAB", "impossibile trovare il file " + u.getBtbid() + File.separator + video.getUri());
                                    Toast.makeText(mContext, R.string.error_open_image, Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                            } else {
                                Intent i = VideoPlayerActivity.getActionHandler(mContext, mVolumeId, video.getBtbid(), getLinkPath(video.getUri()), video.getStartAt(),
                                        video.getStopAt(), video.getSubtitles());
                                mContext.startActivity(i);
                            }
                        }

                        String browserUrl = savedBox.getBrowser();
                        if (browserUrl != null) { // si tratta di una pagina
                            // web, allora
                            // configuro l'avvio
                            // dell'activity
                            String webapp = savedBox.getWebapp();

                            // Web URLs open outside the app. Relative ones are resolved in the
                            // unit folder and opened in BrowserActivity, or in
                            // BrowserKaraokeActivity when webapp is "karaoke" in any letter case.
                            if (browserUrl.startsWith("http://") || browserUrl.startsWith("https://")) {
                                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(browserUrl));
                                startActivity(i);
                            } else {
                                String browserPath = mVolume.getBasePath() + File.separator + mUnitId
                                        + File.separator + browserUrl;

                                File f = new File(browserPath);
                                if (!f.exists()) {

                                    VolumeManager vm = new VolumeManager(mContext);
                                    Volume.UnitV u = mVolume.getUnit(mUnitId);
                                    Resource r = ManifestManager.getResourceByFileGuessingExtension(vm, mVolume, mUnitId, browserUrl, mContext);

                                    if (r != null) {

                                        mAborting = true;

                                        mResourceMissingHandler.manageResource(r, false, v);
                                    } else {

                                        Log.e("BOOKTAB", "impossibile trovare il file " + u.getBtbid() + File.separator + browserUrl);
                                        Toast.makeText(mContext, R.string.error_open_image, Toast.LENGTH_LONG).show();
                                        finish();
                                        return;
                                    }
                                } else {
                                    Uri uri = Uri.fromFile(f);

                                    Intent javascriptIt = null;
                                    if (webapp != null) {

                                        if (webapp.toLowerCase(Locale.ENGLISH).equals("karaoke")) {

                                            javascriptIt = BrowserKaraokeActivity.getActionHandler(mContext, uri.toString());

                                        }
                                    }

                                    if (javascriptIt == null) {
                                        javascriptIt = BrowserActivity.getActionHandler(mContext, uri.toString());
                                    }
                                    mContext.startActivity(javascriptIt);
                                }
                            }
                        }
                    }
                });

            }
        }

    }

    /**
     * The id counter starts at 0 and runs across all inputable exercises, matching saveInputables,
     * showResults, verifyResult and resetResult.
     */
    private void addInputableExercises(String pageBtbid, SharedPreferences sharedPref) {

        ArrayList<InputableExercise> inputableExercises = mSheet.getInputableExercises();

        if (inputableExercises != null) {

            int parentId = 0;

            for (InputableExercise inputableExercise : inputableExercises) {

                parentId = addInputableExercise(inputableExercise, pageBtbid, sharedPref, parentId);
            }
        }
    }

    /**
     * Adds the inputs of one exercise with ids INPUTABLE_ID_PREFIX + ind, restores their text and
     * colour, and returns the next ind. Inputs of an exercise with a btbid get a watcher. Once
     * watching is enabled, it marks the exercise changed, stores status "normal" and turns the
     * text black.
     */
    private int addInputableExercise(InputableExercise ie,
                                     String preferenceKey,
                                     SharedPreferences prefs,
                                     int ind) {
        if (ie == null)
            return ind;

        int w, h, x, y;

        String exercise_btbid = ie.getBtbid();
        String exerciseState = "";
        if (mBtbidEnable) {
            // The stored exercise status, or "" when absent or unreadable. It is copied to
            // mInitialExercisesStatus at the end, overwriting earlier values.
            String exerciseStateJson = prefs.getString(ie.getBtbid(), null);
            if (exerciseStateJson != null) {
                try {
                    JSONObject exerciseStateJSONObj = new JSONObject(exerciseStateJson);
                    exerciseState = exerciseStateJSONObj.optString("status", "normal");
                } catch (JSONException e) {
                    exerciseState = "";
                }
            }
        }

        ArrayList<Input> inputs = ie.getInputs();
        for (Input input : inputs) {
            EditText et;

            String inputableBtbid = input.getBtbid();

            et = new EditText(mContext);
            // Android's own view-state saving is turned off for these fields; their text comes
            // from preferences.
            et.setSaveEnabled(false);
            et.setOnTouchListener(mStopScrollViewTouchListener);
            if (mTypeFace != null) {
                et.setTypeface(mTypeFace);
            }

            if (mReadOnly) {
                et.setEnabled(false);
            }

            et.setSingleLine(false);
            et.setMinLines(1);
            et.setGravity(Gravity.TOP | Gravity.LEFT);

            et.setId(INPUTABLE_ID_PREFIX + ind);
            Log.d("AGGIUNTO INPUTABLE ID: " + (INPUTABLE_ID_PREFIX + ind));

            int border = input.getBorderThickness();
            if (border > 0)
                et.setBackgroundResource(R.drawable.rounded_edittext_states);
            else {
                String backgroundColor = input.getBackgroundColor();
                if (backgroundColor != null && !"".equals(backgroundColor))
                    et
                            .setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
                else
                    et.setBackgroundResource(R.drawable.plain_edittext_states);
            }

            w = (int) (input.getW() * mScaleFactor);
            h = input.getH();

            // The input's own font size overrides the volume's; below 1, the fallback sizing
            // applies.
            int ifs = mVolume.getInputFontSize();
            int fs = input.getFontSize();
            if (fs > 0)
                ifs = fs;

            int padding = (int) (2 * mScaleFactor);

            if (ifs < 1) {
                // Fallback table start style
                float to_size = 19;
                // Fallback for heights up to 25: the text is the height minus 3 × padding, at
                // least 12 and at most the default size, then scaled together with the height.
                // Example: h 20 at scale 1 → padding 2, 14 px text, 20 px box. Heights above 25
                // get 19 × scale text.
                if (h > 0) {
                    if (h <= 25) {
                        to_size = h - (3 * padding);
                        if (to_size < 12)
                            to_size = 12;
                        float font_size = et.getTextSize();
                        if (font_size < to_size)
                            to_size = font_size;
                    }

                    h *= mScaleFactor;
                    to_size *= mScaleFactor;

                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, to_size);
                    et.setPadding(padding, padding, padding, padding);

                } else {
                    // No height: 19-unit text and a 25-unit box.
                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19
                                                               * mScaleFactor);
                    et.setPadding(padding, padding, padding, padding);

                    h = (int) (25 * mScaleFactor);
                }
                // Fallback table end style
            } else { // Set text size and padding based on inputable fontsize
                // Explicit font size: scaled, with a minimum of 12. A negative height becomes 25
                // units.
                setTextEditFontSize(et, ifs);
                et.setPadding(padding, padding, padding, padding);

                if (h < 0)
                    h = (int) (25 * mScaleFactor);
                else
                    h *= mScaleFactor;
            }

            x = (int) (input.getX() * mScaleFactor);
            y = (int) (input.getY() * mScaleFactor);

            Log.d("BOOKTAB", "Input x: " + x + " y: " + y + " h: " + h + " w:" + w);
            Log.d("BOOKTAB", "TextFont size: " + et.getTextSize());

            LayoutParams params = new LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;

            // The old format reads prefix#inpt#<ind>; a saved colour defaults to opaque black.
            if (!mBtbidEnable) {
                String savedText = prefs.getString(preferenceKey + "#inpt#" + ind, "");
                if (!savedText.equals("")) {
                    et.setText(savedText);

                    // Carico il colore
                    int color = prefs.getInt(preferenceKey + "#inptc#" + ind, 0xFF000000);
                    et.setTextColor(color);
                }
            } else {
                String userInputableJson = prefs.getString(inputableBtbid, null);
                if (userInputableJson != null) {
                    try {
                        JSONObject userInputableJSONObj = new JSONObject(userInputableJson);
                        String text = userInputableJSONObj.optString("text");
                        et.setText(text);
                        if (!text.equals("")) {
                            int color = userInputableJSONObj.optInt("color", 0xFF000000);
                            et.setTextColor(color);
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            if (exercise_btbid != null) {
                et.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Changes are ignored while fields are being filled by code.
                        if (mNoTriggerInputTextChange) return;

                        mInputableChanged = true;
                        mInitialExercisesStatus = "normal";
                        Log.d("BOOKTAB", "Inputable Exercise cambio stato => normal");
                        SharedPreferences.Editor prefsEdit = getEditorNew();
                        if (prefsEdit != null) {
                            prefsEdit.putString(exercise_btbid, "{\"exercise_btbid\":\"" +
                                                                exercise_btbid +
                                                                "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                            prefsEdit.commit();
                        }
                        // Clears any green, red or blue left by verification or solutions.
                        et.setTextColor(0xFF000000);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }
                });

            }

            mRelativeLayout.addView(et, params);
            ind++;
        }


        mInitialExercisesStatus = exerciseState;

        return ind;
    }

    /**
     * Floors the size at 12, multiplies it by mScaleFactor and truncates to whole pixels. Example:
     * 10 at scale 1.5 → 12 → 18 px.
     */
    private void setTextEditFontSize(TextView t, float desidered_size) {
        if (desidered_size < 12) {
            Log.w("BOOKTAB", "ATTENZIONE--- Textsize, impostate < di K_TEXT_MIN_SIZE: " + desidered_size);
            desidered_size = 12;
        }

        int to_size = (int) (desidered_size * mScaleFactor);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, to_size);
    }

    /**
     * Builds a version-two drag exercise. Each target gets a container with id 32200 + target id,
     * tagged with the Target. Labels and images then get ids 32100 + a shared index, and each one
     * is placed either at its home position or inside the target it was saved in.
     */
    private void addDraggableExerciseVersionTwo(DraggableExercise draggableExercise,
                                                String preferenceKey,
                                                SharedPreferences prefs) {
        Log.d("BOOKTAB", "addDraggableExerciseVersionTwo");

        //Setto l'OnDragListener solo se non sono in modalita read Only
        if (!mReadOnly)
            mRelativeLayout.setOnDragListener(new MyDragListener(true));

        String exerciseState = "";
        // Target containers by btbid, filled only in JSON mode, used to put saved elements back.
        HashMap<String, ViewGroup> mTargetsWithBtbid = new HashMap<String, ViewGroup>();
        if (mBtbidEnable) {
            String exerciseStateJson = prefs.getString(draggableExercise.getBtbid(), null);
            if (exerciseStateJson != null) {
                Log.d("exerciseState: " + exerciseStateJson);
                try {
                    JSONObject exerciseStateJSONObj = new JSONObject(exerciseStateJson);
                    exerciseState = exerciseStateJSONObj.optString("status", "normal");
                } catch (JSONException e) {
                    exerciseState = "";
                }
            }
        }

        ArrayList<Target> targets = draggableExercise.getTargets();
        if (targets != null) {
            for (Target target : targets) {
                int left = (int) (target.getX() * mScaleFactor);
                int top = (int) (target.getY() * mScaleFactor);

                int targetWidth = (int) (target.getW() * mScaleFactor);
                int targetHeight = (int) (target.getH() * mScaleFactor);

                LayoutParams targetParams = new LayoutParams(targetWidth, targetHeight);
                targetParams.leftMargin = left;
                targetParams.topMargin = top;
                targetParams.width = targetWidth;
                targetParams.height = targetHeight;

                ViewGroup targetLayout;
                // Targets that take several elements flow them; single targets centre their one
                // element.
                if (target.isMultiple()) {
                    targetLayout = new FlowLayout(mContext);
                    ((FlowLayout) targetLayout).setMarginOut(10);
                } else {
                    targetLayout = new LinearLayout(mContext);
                    ((LinearLayout) targetLayout).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) targetLayout).setGravity(Gravity.CENTER);
                }

                targetLayout.setId(DRAGGABLE_TRGT_ID_PREFIX + target.getId());
                targetLayout.setTag(target);

                if (mBtbidEnable) {
                    Log.d("BOOKTAB", "AGGIUNTO TARGET " + target.getBtbid());
                    targetLayout.setTag(R.id.btbid, target.getBtbid());
                    mTargetsWithBtbid.put(target.getBtbid(), targetLayout);
                }

                targetLayout.setOnDragListener(new MyDragListener(draggableExercise, target));

                mRelativeLayout.addView(targetLayout, targetParams);
            }
        }

        int ind = 0;
        ArrayList<Label> labels = draggableExercise.getLabels();
        if (labels != null) {

            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);

                TextView t = new TextView(mContext);
                if (mTypeFace != null)
                    t.setTypeface(mTypeFace);
                t.setText(label.getText());

                t.setTag(label);
                t.setId(DRAGGABLE_ID_PREFIX + ind);

                Log.d("BOOKTAB", "Label '" + label.getText() + "' id " + ind + " fontSize: " + label.getFontSize());

                int left = (int) (label.getX() * mScaleFactor);
                int top = (int) (label.getY() * mScaleFactor);

                float fontSize = t.getTextSize();
                // Font size priority: the label's Android size, the exercise size, the volume
                // draggable size, the label size, else the current size. Each goes through
                // setTextEditFontSize, which scales it.
                if (label.getAndroidFontSize() > 0) {
                    setTextEditFontSize(t, label.getAndroidFontSize());
                } else if(draggableExercise.getFontSize()>0){
                    fontSize = draggableExercise.getFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da draggableExercise: " + fontSize);
                    setTextEditFontSize(t, fontSize);
                }else if(mVolume.getDraggableFontSize()>0){
                    fontSize = mVolume.getDraggableFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da volume: " + fontSize);
                    setTextEditFontSize(t, fontSize);
                }else if(label.getFontSize()>0){
                    fontSize = label.getFontSize();
                    Log.d("BOOKTAB", "Load fontSize da label: " + fontSize);
                    setTextEditFontSize(t, fontSize);
                }else{
                    setTextEditFontSize(t, fontSize);
                }

                // Home position in pixels, used by verify, reset and drops on the page layer.
                t.setTag(R.id.original_x_pos, left);
                t.setTag(R.id.original_y_pos, top);

                if (!mReadOnly)
                    t.setOnTouchListener(new ItemDraggableListener());

                int target;
                String btbidStr = "";
                if (!mBtbidEnable) {
                    // The old format stores the parent view's id. A label left on the page was
                    // saved with the page layer's id, which is never set, so View.NO_ID (-1) reads
                    // back as not placed.
                    target = prefs.getInt(preferenceKey + "#drg#" + ind, -1);
                } else {
                    target = -1;
                    String userInputableJson = prefs.getString(label.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + userInputableJson);
                    if (userInputableJson != null) {
                        try {
                            JSONObject userInputableJSONObj = new JSONObject(userInputableJson);
                            btbidStr = userInputableJSONObj.optString("target", "");
                            if (!btbidStr.equals("")) {
                                // 0 only marks the element as placed; the container is found
                                // through btbidStr below.
                                target = 0;
                            }
                        } catch (JSONException e) {
                            target = -1;
                        }
                    }
                }

                if (target < 0) {

                    String color = label.getColor();
                    if (color != null && !"".equals(color)) {

                        String newColor = StringUtil.parseColor(color);

                        t.setTextColor(Color.parseColor(newColor));
                    }

                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.leftMargin = left;
                    params.topMargin = top;

                    mRelativeLayout.addView(t, params);
                } else {
                    ViewGroup v;
                    if (!mBtbidEnable) {
                        v = (ViewGroup) mRelativeLayout.findViewById(target);
                        int color = prefs.getInt(preferenceKey + "#drgc#" + ind,
                                                 0xFF000000);
                        t.setTextColor(color);
                    } else {

                        String color = label.getColor();
                        if (color != null && !"".equals(color)) {

                            String newColor = StringUtil.parseColor(color);

                            t.setTextColor(Color.parseColor(newColor));
                        }

                        v = mTargetsWithBtbid.get(btbidStr);
                    }

                    // A saved parent that no longer exists leaves the label out of the layout.
                    if (v == null) {
                        Log.e("BOOKTAB", "La label " + ind + " ha un parent " + target + " che non trovo..");
                    } else {
                        LayoutParams targetParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        v.addView(t, targetParams);
                    }
                }
                ind++;
            }
        }


        ArrayList<Img> imgs = draggableExercise.getImgs();
        if (imgs != null) {
            for (int i = 0; i < imgs.size(); i++) {
                Img img = imgs.get(i);
                String url = img.getUri();

                // An image with an empty URI is reported and ends this method, before later images
                // and the status update.
                if (url.equals("")) {
                    BTLogger.postLog(mContext, "E' stato parsato un draggable con un estensione non riconosciuta",
                                     getErrorDetail(url), null);
                    return;
                }
                url = mUnit.getUnitBasePath() + File.separator + url;

                ImageView iv = new ImageView(mContext);
                iv.setTag(img);
                iv.setId(DRAGGABLE_ID_PREFIX + ind);

                if (!mReadOnly)
                    iv.setOnTouchListener(new ItemDraggableListener());

                int source_width, source_height;
                // PDF images are rendered from page 0 at the scaled width; bitmaps are resized
                // only when scaling changes the width.
                if (img.isPdf()) {

                    iv.setScaleType(ImageView.ScaleType.FIT_XY);

                    Document doc = new Document();
                    if (doc.Open(url, null) < 0) {
                        Toast.makeText(SheetActivity.this, R.string.error_open_pdf,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    float pageSourWidth = doc.GetPageWidth(0);
                    source_width = (int) (pageSourWidth * mScaleFactor);

                    float pageSourceHeight = doc.GetPageHeight(0);
                    source_height = (int) (pageSourceHeight * mScaleFactor);

                    Bitmap bitmap = PDFutil.createPageBitmap(0, doc, source_width, 0, true);

                    iv.setImageBitmap(bitmap);

                } else {
                    Bitmap bitmap = ImageUtil.getBitmapFromFile(url);

                    source_width = bitmap.getWidth();
                    source_height = bitmap.getHeight();

                    source_width *= mScaleFactor;
                    source_height *= mScaleFactor;

                    //Ridimensiono le bitmap
                    if (source_width != bitmap.getWidth()) {
                        bitmap = ImageUtil.resizeBitmap(bitmap, source_width, source_height);
                        iv.setImageBitmap(bitmap);
                    } else {
                        iv.setImageBitmap(bitmap);
                    }
                }

                int left = (int) (img.getX() * mScaleFactor);
                int top = (int) (img.getY() * mScaleFactor);

                iv.setTag(R.id.original_x_pos, left);
                iv.setTag(R.id.original_y_pos, top);
                // The saved size lets an image keep its size when it returns to the page layer.
                iv.setTag(R.id.original_w_pos, source_width);
                iv.setTag(R.id.original_h_pos, source_height);

                int target;
                String btbidStr = "";
                if (!mBtbidEnable) {
                    target = prefs.getInt(preferenceKey + "#drg#" + ind, -1);
                } else {
                    target = -1;
                    String userInputableJson = prefs.getString(img.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + userInputableJson);
                    if (userInputableJson != null) {
                        try {
                            JSONObject userInputableJSONObj = new JSONObject(userInputableJson);
                            btbidStr = userInputableJSONObj.optString("target", "");
                            if (!btbidStr.equals("")) {
                                target = 0;
                            }
                        } catch (JSONException e) {
                            target = -1;
                        }
                    }
                }

                LayoutParams params = new LayoutParams(source_width, source_height);
                params.leftMargin = left;
                params.topMargin = top;

                if (target < 0) {
                    mRelativeLayout.addView(iv, params);
                } else {
                    ViewGroup v;
                    if (!mBtbidEnable) {
                        v = (ViewGroup) mRelativeLayout.findViewById(target);
                    } else {
                        v = mTargetsWithBtbid.get(btbidStr);
                    }

                    if (v == null) {
                        Log.e("BOOKTAB", "La label " + ind + " ha un parent " + target + " che non trovo..");
                    } else {
                        v.addView(iv, params);
                    }
                }
                ind++;
            }
        }

        // Only a stored status replaces mInitialExercisesStatus.
        if (!exerciseState.equals("")) {
            mInitialExercisesStatus = exerciseState;
        }
    }

	/**
	 * Starts a drag on touch-down with the view itself as local state and hides the view;
	 * MyDragListener shows it again when the drop is refused.
	 */
	private final class ItemDraggableListener implements View.OnTouchListener 
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
		    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		        ClipData data = ClipData.newPlainText("", "");

		        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
		        view.startDrag(data, shadowBuilder, view, 0);
		        view.setVisibility(View.INVISIBLE);
		        return true;
		    } else {
		        return false;
		    }
		}

	}

    /**
     * Error detail for log posts: the volume, the unit and the offending path.
     */
    private JSONObject getErrorDetail(String path) {
        JSONObject errorDetail = new JSONObject();
        try {
            errorDetail.put("volumeid", mVolumeId);
            errorDetail.put("unitid", mUnitId);
            errorDetail.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorDetail;
    }
	
	/**
	 * Builds a version-one drag exercise. Each item with a target gets a container with id 32200 +
	 * item index and tag "DRG" + index, and its labels and images get the same tag, so equal tags
	 * mean a correct placement. Elements get ids 32100 + a counter across all items and are placed
	 * at home or in their saved container.
	 */
	private void addDraggableExerciseVersionOne(DraggableExercise draggableExercise, String prefix, SharedPreferences sp){
		Log.d("BOOKTAB", "addDraggableExerciseVersionOne");
		ArrayList<DraggableItem> draggableItems = draggableExercise.getItems();

		// Mappa contenente id del target e layout associato
		HashMap<String, ViewGroup> targetLayouts = new HashMap<String, ViewGroup>();

		for (int i = 0; i < draggableItems.size(); i++) {
			DraggableItem draggableItem = draggableItems.get(i);
			
			Target target = draggableItem.getTarget();
			if (target != null) {
				int x = (int) (target.getX() * mScaleFactor);
				int y = (int) (target.getY() * mScaleFactor);
				int w = (int) (target.getW() * mScaleFactor);
				int h = (int) (target.getH() * mScaleFactor);
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
						w, h);
				lparam.leftMargin = x;
				lparam.topMargin = y;

				boolean useFlowLayout = false;

				// Items with more than one label or image use a flowing container.
				if (draggableItem.getLabels().size() > 1
						|| draggableItem.getImgs().size() > 1)
					useFlowLayout = true;

				ViewGroup dragItemLayout;

				if (useFlowLayout) {
					dragItemLayout = new FlowLayout(mContext);
					((FlowLayout) dragItemLayout).setMarginOut(10);
				} else {
					dragItemLayout = new LinearLayout(mContext);
					((LinearLayout) dragItemLayout)
							.setOrientation(LinearLayout.VERTICAL);
					((LinearLayout) dragItemLayout).setGravity(Gravity.CENTER);
				}

				dragItemLayout.setId(DRAGGABLE_TRGT_ID_PREFIX + i);
				dragItemLayout.setTag("DRG" + i);
				if (mBtbidEnable) {
					dragItemLayout.setTag(R.id.btbid, target.getBtbid());
					targetLayouts.put(target.getBtbid(), dragItemLayout);

					Log.d("BOOKTAB", "Aggiungo DRG" + i + " target_id " + target.getBtbid());
				}
				// The listener is told whether the container takes several elements.
				dragItemLayout.setOnDragListener(new MyDragListener(draggableExercise, useFlowLayout));
				mRelativeLayout.addView(dragItemLayout, lparam);
			}
		}


		// The stored exercise status, if any, becomes mInitialExercisesStatus.
		String stringStatus = sp.getString(draggableExercise.getBtbid(), null);
    if (stringStatus != null)
      try {
        mInitialExercisesStatus = (new JSONObject(stringStatus)).optString("status", "normal");
        Log.d("BOOKTAB", "draggableExercise " + mInitialExercisesStatus);
      }
      catch (JSONException e) { }

		int itemCount = 0;
		for (int i = 0; i < draggableItems.size(); i++) {
			DraggableItem draggableItem = draggableItems.get(i);
			
			
			ArrayList<Label> labels = draggableItem.getLabels();
			if (labels != null) {
				for (int j = 0; j < labels.size(); j++) {
					Label l = labels.get(j);
					TextView textView = new TextView(mContext);
					if (mTypeFace != null) {
						textView.setTypeface(mTypeFace);
					}
					textView.setText(l.getText());
					textView.setTag("DRG" + i);
					textView.setId(DRAGGABLE_ID_PREFIX + itemCount);

					int x = (int) (l.getX() * mScaleFactor);
					int y = (int) (l.getY() * mScaleFactor);


					// Same font size priority as version two, but only the chosen size is passed
					// to setTextEditFontSize.
					float fSize = textView.getTextSize();
					if (l.getAndroidFontSize() > 0) {
						fSize = l.getAndroidFontSize();
					} else if (draggableExercise.getFontSize() > 0) {
						fSize = draggableExercise.getFontSize();
					} else if (mVolume.getDraggableFontSize() > 0) {
						fSize = mVolume.getDraggableFontSize();
					} else if (l.getFontSize() > 0) {
						fSize = l.getFontSize();
					}
					setTextEditFontSize(textView, fSize);

					textView.setTag(R.id.original_x_pos, new Integer(x));
					textView.setTag(R.id.original_y_pos, new Integer(y));
					if (!mReadOnly) {
						// In sola lettura non permetto il trascinamento
						textView.setOnTouchListener(new ItemDraggableListener());
					}
					int parent = -1;
					String targetId = "";

          if (!mBtbidEnable) {
            parent = sp.getInt(prefix + "#drg#" + itemCount, -1);
          } else {
            // JSON mode keeps one entry per item btbid, holding the target the item was dropped
            // on.
            stringStatus = sp.getString(draggableItem.getBtbid(), null);
            Log.d("BOOKTAB", "draggable: " + stringStatus);
            if (stringStatus != null)
              try {
                targetId = (new JSONObject(stringStatus)).optString("target", "");
                if (!targetId.equals(""))
                  parent = 0;
              }
              catch (JSONException e) { }
          }


					RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					if (parent < 0) {
						String cString = l.getColor();
						if (cString != null && !"".equals(cString)) {
							textView.setTextColor(Color
									.parseColor(StringUtil.parseColor(cString)));
						}
						lparam.leftMargin = x;
						lparam.topMargin = y;
						mRelativeLayout.addView(textView, lparam);
					} else {
						// Metto la label dentro il DragItemLayout (ViewGroup)
						ViewGroup parentView;

            if (!mBtbidEnable) {
              // Old format: the colour defaults to black, and the parent is found by its saved id.
              int c = sp.getInt(prefix + "#drgc#" + itemCount, Color.BLACK);
              textView.setTextColor(c);

              parentView = (ViewGroup) mRelativeLayout.findViewById(parent);
            }
            else {
              parentView = targetLayouts.get(targetId);
            }


						if (parentView == null) {
							Log.e("BOOKTAB", "La label " + itemCount
											+ " ha un parent " + parent
											+ " che non trovo.."
							);
						} else {
							parentView.addView(textView, lparam);
						}
					}
					itemCount++;
				}
			}
			
			ArrayList<Img> imgs = draggableItem.getImgs();
			if (imgs != null) {
				for (int j = 0; j < imgs.size(); j++) {
					Img imgItem = imgs.get(j);
					String uri = imgItem.getUri();
					if (uri.equals("")) {
						BTLogger.postLog(
								mContext,
								"E' stato parsato un draggable con un estensione non riconosciuta",
                getErrorDetail(uri),
                null);
						return;
					}
					String path = mUnit.getUnitBasePath() + File.separator
							+ uri;
					ImageView image = new ImageView(mContext);
					image.setTag("DRG" + i);
					image.setId(DRAGGABLE_ID_PREFIX + itemCount);
					if (!mReadOnly) {
						image.setOnTouchListener(new ItemDraggableListener());
					}
					int x = (int) (imgItem.getX() * mScaleFactor);
					int y = (int) (imgItem.getY() * mScaleFactor);
					int h;
					int w;
					if (imgItem.isPdf()) {
						image.setScaleType(ImageView.ScaleType.FIT_XY);
						Document doc = new Document();
						if (doc.Open(path, null) < 0) {
							Toast.makeText(this, R.string.error_open_pdf,
									Toast.LENGTH_LONG).show();
							return;
						}
						w = (int) (doc.GetPageWidth(0) * mScaleFactor);
						h = (int) (doc.GetPageHeight(0) * mScaleFactor);
						image.setImageBitmap(PDFutil.createPageBitmap(0, doc, w, 0, true));
					} else {
						Bitmap img = ImageUtil.getBitmapFromFile(path);
						int o_w = img.getWidth();
						int o_h = img.getHeight();
						w = (int) (o_w * mScaleFactor);
						h = (int) (o_h * mScaleFactor);

						// Se la dimensione non cambia, non fare il resize, per
						// favore
						if (w != o_w) {
							Bitmap bm = ImageUtil.resizeBitmap(img, w, h);
							image.setImageBitmap(bm);
						} else {
							image.setImageBitmap(img);
						}
					}
					
					
					
					image.setTag(R.id.original_x_pos, new Integer(x));
					image.setTag(R.id.original_y_pos, new Integer(y));
					image.setTag(R.id.original_w_pos, new Integer(w));
					image.setTag(R.id.original_h_pos, new Integer(h));

					int parentId = -1;
					String targetId = "";
          if (!mBtbidEnable) {
            parentId = sp.getInt(prefix + "#drg#" + itemCount, -1);
          } else {
            stringStatus = sp.getString(draggableItem.getBtbid(), null);
            if (stringStatus != null)
              try {
                targetId = (new JSONObject(stringStatus)).optString("target", "");
                if (!targetId.equals(""))
                  parentId = 0;
              }
              catch (JSONException e) { }
          }


					RelativeLayout.LayoutParams lparm = new RelativeLayout.LayoutParams(
							w, h);
					if (parentId < 0) {
						lparm.leftMargin = x;
						lparm.topMargin = y;
						mRelativeLayout.addView(image, lparm);
					} else {
						ViewGroup parentView;

            if (!mBtbidEnable) {
              parentView = (ViewGroup) mRelativeLayout.findViewById(parentId);
              if (parentView == null) {
                Log.e("BOOKTAB", "L'immagine " + itemCount
                                + " ha un parent " + parentId
                                + " che non trovo..");
              }
            } else {
              parentView = targetLayouts.get(targetId);
              if (parentView == null) {
                Log.e("BOOKTAB", "L'immagine " + itemCount
                      + " ha un target " + targetId
                      + " che non trovo..");
              }
            }

						if (parentView != null)
							parentView.addView(image, lparm);
					}

					itemCount++;
				}
			}
		}
	}

  /**
   * Editor for the JSON file, or null in the old format, which makes every status write that
   * checks it a no-op.
   */
  private SharedPreferences.Editor getEditorNew() {
    if (!mBtbidEnable)
      return null;

    return this.getSharedPreferences(
        "SheetPrefs#new#"
            + mVolumeId
            + "#"
            + mUnitId,
        Context.MODE_PRIVATE).edit();
  }
	
	/**
	 * Adds every tick box with its saved state, a TickBoxManager per exercise for grouped or
	 * feedback boxes, and an optional transparent trigger that clicks the box. Saved checks are
	 * not restored while the current status is "solved", since showResults then sets the boxes.
	 */
	private void addTickableExercise(String prefix, SharedPreferences sp) {
		ArrayList<TickableExercise> tickableExercises = mSheet.getTickableExercises();
		if (tickableExercises == null) {
			return;
		}
		for (int i = 0; i < tickableExercises.size(); i++) {
			TickableExercise te = tickableExercises.get(i);
			if (te == null) continue;

			// stato iniziale dell'esercizio
      final String exercise_btbid = te.getBtbid();
      // The exercise's stored status replaces mInitialExercisesStatus.
      if (mBtbidEnable) {
        final String content = sp.getString(exercise_btbid, null);
        if (content != null)
          try {
            mInitialExercisesStatus = (new JSONObject(content)).optString("status", "normal");
            Log.d("BOOKTAB", "TickableExercise " + exercise_btbid + " " + mInitialExercisesStatus);
          } catch (JSONException e) {
          }
      }

			ArrayList<TickableItem> ti = te.getItems();
			if (ti == null) continue;
			TickBoxManager tbm = new TickBoxManager();
			tbm.setFeedback(te.isFeedback());

			for (int j = 0; j < ti.size(); j++) {
        // Example: exercise i = 2 with 3 items, item j = 1 → 7, which becomes id 11007 below.
        int ID = ti.size()*i+j;
				TickableItem tickItem = ti.get(j);
				Checkbox c = tickItem.getCheckbox();

        String b_id = c.getBtbid();

				TickBox tb = new TickBox(mContext);
				tb.setBackgroundResource(R.drawable.traccia_nera);
				
				String label = c.getLabel();
				
				if (label != null && !"".equals(label)) {
					if (mTypeFace != null) tb.setTypeface(mTypeFace);
					
					float fontSize = tb.getTextSize();
					Log.d("BOOKTAB", "label: " + label + 
							" mScaleFactor: " + mScaleFactor + 
							" fontSize: " + fontSize + "px -> " +
							FontUtils.pixelsToSp(mContext, fontSize));
					tb.setText(label);
					
					// Text shrinks with scales below 1; at exactly 1, text larger than 16 px is
					// capped at 16 px.
					if (mScaleFactor < 1) {
						float fr = fontSize * mScaleFactor;
						Log.d("BOOKTAB", "font: " + fontSize + " fr: " + fr);
						
						tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, fr);
					} else if (mScaleFactor == 1 && fontSize > 16) {
						tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
					}
				}

				final TickBox vcb = tb;
				tb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleTickBox((TickBox) v);
						mInitialExercisesStatus = "normal";
            Log.d("BOOKTAB", "Exercise cambio stato => normal");
            SharedPreferences.Editor ed = getEditorNew();
            if (ed != null) {
              ed.putString(exercise_btbid, "{\"exercise_btbid\":\"" + exercise_btbid + "\"," +
                  "\"type\": \"exercise_status\", \"status\": \"normal\"}");
              ed.commit();
            }
						mTickableChanged = true;
					}
				});

        if (!mReadOnly) {
          tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              toggleTickBox((TickBox) v);
              mInitialExercisesStatus = "normal";
              Log.d("BOOKTAB", "Exercise cambio stato => normal");
              SharedPreferences.Editor ed = getEditorNew();
              if (ed != null) {
                ed.putString(exercise_btbid, "{\"exercise_btbid\":\"" + exercise_btbid + "\"," +
                    "\"type\": \"exercise_status\", \"status\": \"normal\"}");
                ed.commit();
              }
              mTickableChanged = true;
            }
          });
        }

        // Defaults: unchecked with the plain background.
        boolean checked = false;
        int color = R.drawable.traccia_nera;

        if (!mInitialExercisesStatus.equals("solved")) {
          if (!mBtbidEnable) {
            checked = sp.getBoolean(prefix + "#tckbl#" + ID, false);
            color = sp.getInt(prefix + "#tckblc#" + ID, R.drawable.traccia_nera);
          } else {
            final String content = sp.getString(b_id, null);
            if (content != null) {
              Log.d("BOOKTAB", "tickable " + b_id + " : " + content);
              try {
                JSONObject co = new JSONObject(content);
                // A stored entry without "checked" counts as checked, and a checked box defaults
                // to the tick background.
                checked = co.optBoolean("checked", true);
                if (checked) {
                  color = co.optInt("color", R.drawable.spunta_traccia_nera);
                } else {
                  color = R.drawable.traccia_nera;
                }
              } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
              }
            }
          }
        }

        // A stored drawable id that no longer resolves falls back to the plain background.
        try {
          tb.setBackgroundResource(color);
        } catch (Resources.NotFoundException e) {
          tb.setBackgroundResource(R.drawable.traccia_nera);
        }
        tb.setChecked(checked);

				// Boxes of one group share the manager as listener; feedback exercises put all
				// ungrouped boxes into one fixed group.
				String check_group = c.getGroup();
				if (check_group != null && !"".equals(check_group)) {
                    tbm.addTickBox(check_group, tb);
				    tb.setOnCheckedChangeListener(tbm);
                } else if (te.isFeedback()) {
					tbm.addTickBox("#X#X#X#", tb);
					tb.setOnCheckedChangeListener(tbm);
				}
				
				ID += TICKABLE_ID_PREFIX;
				tb.setId(ID);
				// The correct-answer flag travels on the view for later checks.
				tb.setTag(R.id.check_box_correct_answer, Boolean.valueOf(c.isCorrect()));
				
				int x = (int) (c.getX() * mScaleFactor);
				int y = (int) (c.getY() * mScaleFactor);
				
				int w = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (c.getWidth() > 0) {
					w = (int) (c.getWidth() * mScaleFactor);
				}
				int h = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (c.getHeight() > 0) {
					h = (int) (c.getHeight() * mScaleFactor);
				}
				RelativeLayout.LayoutParams lparam_button = new RelativeLayout.LayoutParams(
						w, h);
				lparam_button.leftMargin = x-(0);
				lparam_button.topMargin = y-(0);
				mRelativeLayout.addView(tb, lparam_button);

				// Aggiungo il pulsantino trasparente sopra la tick
				// che ne inoltra il click alla tickbox
				if (!mReadOnly) {
					// The trigger area forwards its click to the tick box, so the box's own
					// listener runs.
					Trigger t = tickItem.getTrigger();

					if (t != null) {
						lparam_button = new RelativeLayout.LayoutParams(
								(int) (t.getWidth() * mScaleFactor),
								(int) (t.getHeight() * mScaleFactor));
						lparam_button.leftMargin = (int) (t.getX() * mScaleFactor);
						lparam_button.topMargin = (int) (t.getY() * mScaleFactor);
						final Button button = new Button(mContext);

						button.setBackgroundColor(Color.TRANSPARENT);

						mRelativeLayout.addView(button, lparam_button);

						button.setOnClickListener(new View.OnClickListener() {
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


	/**
	 * The exercise index is passed on because the old key format includes it.
	 */
	private void addHiddenExercises(String sheetPrefix, SharedPreferences prefs) {
		ArrayList<HiddenExercise> hidden = mSheet.getHiddenExercises();
		if (hidden == null) return;
		for (int i = 0; i < hidden.size(); i++) {
			HiddenExercise he = hidden.get(i);
			addHiddenExercise(sheetPrefix, prefs, he, i);
		}
	}

    /**
     * Adds a transparent trigger per item, unless read-only. It toggles the item's images through
     * showHiddenResult, marks the exercise changed and stores status "normal"; items without
     * images show a wrong-answer toast instead. Images saved as visible are revealed at once.
     */
    private void addHiddenExercise(String prefix, SharedPreferences prefs, HiddenExercise exercise, int id) {
        if (exercise != null) {
            ArrayList<Item> items = exercise.getItems();
            final String exercise_btbid = exercise.getBtbid();
            for (Item i : items) {
                final String itemBtbid = i.getBtbid();
                if(!mReadOnly) {
                    Trigger t = i.getTrigger();
                    if (t != null) {
                        int posX = (int) (t.getX() * mScaleFactor);
                        int posY = (int) (t.getY() * mScaleFactor);
                        int triggerWidth = (int) (t.getWidth() * mScaleFactor);
                        int triggerHeight = (int) (t.getHeight() * mScaleFactor);
                        ImageButton trigger = new ImageButton(mContext);
                        RelativeLayout.LayoutParams trigger_params = new RelativeLayout.LayoutParams(triggerWidth, triggerHeight);
                        trigger_params.leftMargin = posX;
                        trigger_params.topMargin = posY;

                        trigger.setBackgroundColor(Color.TRANSPARENT);
                        mRelativeLayout.addView(trigger, trigger_params);

                        final ArrayList<Img> imgs = i.getImgs();
                        trigger.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (imgs != null && imgs.size() != 0) {
                                    for (Img j : imgs) {
                                        showHiddenResult(j, false);
                                    }
                                    mHiddenChanged = true;
                                    mInitialExercisesStatus = "normal";
                                    Log.d("BOOKTAB", "Exercise hidden cambio stato => normal");
                                    SharedPreferences.Editor editor = getEditorNew();
                                    if (editor != null) {
                                        editor.putString(exercise_btbid, "{\"exercise_btbid\":\""+exercise_btbid+"\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                                        editor.commit();
                                    }
                                } else {
                                    Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }

                ArrayList<Img> imgs = i.getImgs();
                if (imgs != null) {
                    for (Img img : imgs) {
                        boolean mustShow = false;
                        if (!mBtbidEnable) {
                            // Old key: prefix#img#<img> for exercise 0 and prefix#img#<id>#<img>
                            // otherwise, matching onSave.
                            mustShow = prefs.getBoolean(prefix + "#img#" + (id == 0 ? "" : id + "#") + img.toString(), false);
                        } else {
                            String status = prefs.getString(exercise.getBtbid(), null);
                            if (status != null) {
                                try {
                                    mInitialExercisesStatus = (new JSONObject(status)).optString("status", "normal");
                                    Log.d("BOOKTAB", "HiddenExercise " + mInitialExercisesStatus);
                                } catch (JSONException e) {
                                }
                            }
                            status = prefs.getString(itemBtbid, null);
                            if (status != null) {
                                try {
                                    mustShow = (new JSONObject(status)).optBoolean("visible", false);
                                } catch (JSONException e) {
                                }
                            }
                        }

                        // Revealing creates the overlay, so the first call for an image always
                        // shows it.
                        if (mustShow) {
                            showHiddenResult(img, true);
                        }
                    }
                }
            }
        }
    }

    private void addSelectableExercises(String prefix, SharedPreferences prefs) {
        ArrayList<SelectableExercise> exercises = mSheet.getSelectableExercises();
        if (exercises != null) {
            for (int i = 0; i < exercises.size(); i++) {
                addSelectableExercise(exercises.get(i), i, prefix, prefs);
            }
        }
    }

    /**
     * Adds a spinner per select with id 10000 + selects.size() * id + j. It restores the position
     * and the verify and show flags, and attaches one SelectableFeedback shared by the exercise.
     */
    private void addSelectableExercise(SelectableExercise exercise, int id, String prefix, SharedPreferences prefs) {
        if (exercise == null) {
            return;
        }
        String exercise_btbid = exercise.getBtbid();
        ArrayList<Select> selects = exercise.getSelects();
        if (selects != null) {
            SelectableFeedback selectFeedback = new SelectableFeedback(exercise.isFeedback(), exercise_btbid);
            for (int j = 0; j < selects.size(); j++) {
                Select select = selects.get(j);
                String btbid = select.getBtbid();
                Spinner spinner;

                // From KitKat on, the spinner is inflated from a layout; before that it is a bare
                // Spinner without padding.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    spinner = (Spinner) getLayoutInflater().inflate(R.layout.selectable, mRelativeLayout, false);
                } else {
                    spinner = new Spinner(mContext);
                    spinner.setPadding(0, 0, 0, 0);
                }

                spinner.setId(selects.size() * id + j + SELECTABLE_ID_PREFIX);
                if(mReadOnly){
                    spinner.setClickable(false);
                }

                OptionAdapter adapter = new OptionAdapter(mContext, select.getOptions());
                if (mTypeFace != null) {
                    adapter.setTypeFace(mTypeFace);
                }

                int selected = 0;
                boolean isV = false, isS = false;

                if (!mBtbidEnable) {
                    isV = prefs.getBoolean(prefix + "#slctbv#" + j, false);
                    isS = prefs.getBoolean(prefix + "#slctbs#" + j, false);
                    selected = prefs.getInt(prefix + "#slctb#" + j, selected);
                } else {
                    String status = prefs.getString(exercise.getBtbid(), null);
                    if (status != null) {
                        try {
                            mInitialExercisesStatus = (new JSONObject(status)).optString("status", "normal");
                        } catch (JSONException e) {
                        }
                    }

                    status = prefs.getString(btbid, null);
                    if (status != null) {
                        try {
                            JSONObject jObj = new JSONObject(status);
                            isV = jObj.optBoolean("isV", false);
                            isS = jObj.optBoolean("isS", false);
                            selected = jObj.optInt("curPos", selected);
                        } catch (JSONException e) {
                            selected = 0;
                        }
                    }
                }

                adapter.setCurrentPosition(selected);
                adapter.setIsShowingCorrect(isS);
                adapter.setIsVerifing(isV);

                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(selectFeedback);
                // Disarmed so the selection set just below is not taken as a user change;
                // SelectableFeedback re-arms the flag on that callback.
                adapter.setResetToNormal(false);
                spinner.setSelection(selected);

                // aggiunta dello spinner al layout tramite le RelativeLayout.LayoutParams
                int posX = (int) (select.getX() * mScaleFactor);
                int posY = (int) (select.getY() * mScaleFactor);
                int w = select.getW();
                int h = select.getH();
                // Missing sizes wrap content.
                w = (w > 0) ? (int) (w * mScaleFactor) : RelativeLayout.LayoutParams.WRAP_CONTENT;
                h = (h > 0) ? (int) (h * mScaleFactor) : RelativeLayout.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams fixedParams = new RelativeLayout.LayoutParams(w, h);
                fixedParams.leftMargin = posX;
                fixedParams.topMargin = posY;
                TextView tv0 = new TextView(mContext);
                tv0.setBackgroundColor(Color.RED);
                mRelativeLayout.addView(spinner, fixedParams);
            }
        }
    }

    /**
     * Flips the checked state and swaps between the plain and tick backgrounds to match.
     */
    private void toggleTickBox(TickBox tickbox) {
        if (tickbox.isChecked()) {
            tickbox.setBackgroundResource(R.drawable.traccia_nera);
            tickbox.setChecked(false);
        } else {
            tickbox.setBackgroundResource(R.drawable.spunta_traccia_nera);
            tickbox.setChecked(true);
        }
    }

    private void onEmailSent() {
        Toast.makeText(this, "Mail inviata correttamente!", Toast.LENGTH_SHORT).show();
    }

    private void onEmailError(String result) {
        new AlertDialog.Builder(this).setMessage(result).setCancelable(true).setTitle("Invio non riuscito").setPositiveButton("Chiudi", null).create().show();
    }

    /**
     * Runs on the main thread from PageHandler. It disarms the reset-to-normal write and selects
     * the position; isVerifing is only logged.
     */
    private void setSpinnerPosition(int spinnerId, int position, boolean isVerifing){
        Log.d("BOOKTAB", "Set spinner position!");
        Spinner spin = (Spinner)findViewById(spinnerId);
        if(spin!=null){
            OptionAdapter adapter = (OptionAdapter)spin.getAdapter();
            adapter.setResetToNormal(false);
            spin.setSelection(position);
            Log.d("BOOKTAB", "setSpinnerPosition "+isVerifing+" <<<");
        }
    }


    /**
     * Calls showHiddenResult for each image. showResults hides all overlays first through
     * resetResult, so this toggle makes them visible. With edit, the exercise is marked changed
     * and "solved" is stored.
     */
    private void showHiddenResults(HiddenExercise exercise, SharedPreferences.Editor editor, boolean edit) {
        if (exercise != null) {
            ArrayList<Item> items = exercise.getItems();
            for (Item i : items) {
                ArrayList<Img> imgs = i.getImgs();
                if (imgs != null) {
                    for (Img img : imgs) {
                        showHiddenResult(img, true);
                    }
                }
            }
            if(edit){
                mHiddenChanged = true;
                if (editor != null) {
                    editor.putString(exercise.getBtbid(), "{\"exercise_btbid\":\""+exercise.getBtbid()+"\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
                }
            }
        }
    }

    /**
     * Shows every solution. resetResult(true, false) first hides overlays and returns drags and
     * selects while keeping inputs and ticks. Then hidden images, inputs, ticks, drag elements and
     * selects show their answers. edit true (the button) writes "solved" and sets change flags;
     * false (replay on load) skips the status writes.
     */
    private void showResults(boolean edit) {
        if(areResultsVisible)
            return;
        resetResult(true, false);
        areResultsVisible = true;
        SelectableExercise selectableExercise = null;
        InputableExercise inputableExercise = null;
        TickableExercise tickableExercise = null;
        DraggableExercise draggableExercise = null;

        SharedPreferences.Editor editor = getEditorNew();

        ArrayList<HiddenExercise> hiddenExercises = mSheet.getHiddenExercises();
        if (hiddenExercises != null) {
            for (int i = 0; i < hiddenExercises.size(); i++) {
                showHiddenResults(hiddenExercises.get(i), editor, edit);
            }
        }

        ArrayList<InputableExercise> inputableExercises = mSheet.getInputableExercises();
        if (inputableExercises != null) {
            EditText et0 = null;
            int absCounter = 0;
            for (int j = 0; j < inputableExercises.size(); j++) {
                inputableExercise = inputableExercises.get(j);
                if (inputableExercise != null) {
                    mNoTriggerInputTextChange = true; //Blocco la scrittura del flag mentre inserisco le risposte.
                    ArrayList<Input> inputs = inputableExercise.getInputs();
                    for (int i = 0; i < inputs.size(); i++) {
                        Input in = inputs.get(i);
                        et0 = (EditText) findViewById(INPUTABLE_ID_PREFIX + absCounter);
                        if (et0 != null) {
                            String text = et0.getText().toString();
                            String correctInputAnswer = in.getFirstSolution();
                            if (correctInputAnswer != null) {
                                //Setto il testo, poi cambio il colore del testo
                                et0.setText(correctInputAnswer);
                                // Blue marks a supplied answer; green is used only for exercises
                                // without a btbid when the user had already typed something.
                                int color;
                                if (inputableExercise.getBtbid() == null) {
                                    if (text.equals("")) {
                                        color = BooktabApplication.BLUE;
                                    } else {
                                        color = BooktabApplication.GREEN;
                                    }
                                } else {
                                    color = BooktabApplication.BLUE;
                                }
                                et0.setTextColor(color);
                            }
                        }
                        absCounter++;
                    }
                    // The watchers become active again one second later.
                    delayEnableTriggerInputTextChange();
                    if(edit){
                        mInputableChanged = true;
                        if (editor != null) {
                            editor.putString(inputableExercise.getBtbid(), "{\"exercise_btbid\":\"" + inputableExercise.getBtbid() + "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
                        }
                    }
                }

            }
        }

        ArrayList<TickableExercise> tickableExercises = mSheet.getTickableExercises();
        if (tickableExercises != null) {
            TickBox tb0 = null;
            for (int j = 0; j < tickableExercises.size(); j++) {
                tickableExercise = tickableExercises.get(j);
                if (tickableExercise != null) {
                    ArrayList<TickableItem> tis = tickableExercise.getItems();
                    if (tis != null) {
                        for (int i = 0; i < tis.size(); i++) {
                            int absCounter = j * tis.size() + i;
                            Checkbox checkbox = tis.get(i).getCheckbox();
                            tb0 = (TickBox) findViewById(absCounter + TICKABLE_ID_PREFIX);
                            if (tb0 != null) {
                                // Correct boxes end checked: green if the user had ticked them,
                                // blue and shown if not. Wrong boxes end unchecked and black.
                                if (checkbox.isCorrect()) {
                                    if (tb0.isChecked()) {
                                        tb0.setBackgroundResource(R.drawable.spunta_traccia_verde);
                                        tb0.setTextColor(BooktabApplication.GREEN);
                                        tb0.setShown(false);
                                    } else {
                                        tb0.setShown(true);
                                        tb0.setBackgroundResource(R.drawable.spunta_traccia_blu);
                                        tb0.setTextColor(BooktabApplication.BLUE);
                                    }
                                    tb0.setChecked(true); //forzatura
                                } else {
                                    tb0.setChecked(false); //forzatura
                                    tb0.setBackgroundResource(R.drawable.traccia_nera);
                                    tb0.setTextColor(Color.BLACK);
                                }
                                tb0.setCorrect(checkbox.isCorrect());
                            }
                        }
                        if(edit){
                            mTickableChanged = true;
                        }
                    }
                    if (editor != null && edit) {
                        editor.putString(tickableExercise.getBtbid(), "{\"exercise_btbid\":\"" + tickableExercise.getBtbid() + "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
                    }
                }
            }
        }

        draggableExercise = mSheet.getDraggableExercise();
        if (draggableExercise != null) {
            if (draggableExercise.getVersion() == 1) {
                showResultDraggableVersionOne(draggableExercise);
            } else if (draggableExercise.getVersion() == 2) {
                showResultDraggableVersionTwo(draggableExercise);
            }
            if(edit){
                mDraggableChanged = true;
            }
        }

        ArrayList<SelectableExercise> selectableExercises = mSheet.getSelectableExercises();
        if (selectableExercises != null) {
            for (int j = 0; j < selectableExercises.size(); j++) {
                selectableExercise = selectableExercises.get(j);
                showSelectableResults(selectableExercise, j, editor, edit);
            }
        }

        if (editor != null && edit) {
            editor.commit();
        }
    }

    /**
     * Sets each spinner of the exercise to its correct option in show-correct mode. When the user
     * already had the correct option, the spinner goes to 0 and a thread sends the correct
     * position back through PageHandler after 100 ms, so the spinner gets a new selection rather
     * than the same one.
     */
    private void showSelectableResults(SelectableExercise selectableExercise, int index, SharedPreferences.Editor editor, boolean edit) {
        if (selectableExercise != null) {
            ArrayList<Select> selects = selectableExercise.getSelects();
            if (selects != null) {
                Spinner spinner;
                for (int i = 0; i < selects.size(); i++) {
                    spinner = (Spinner) findViewById(selects.size() * index + i + SELECTABLE_ID_PREFIX);
                    OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
                    //Se sceglie correttamente resetta la posizione con animazione, altrimenti no.
                    int position = adapter.getCurrentPosition();
                    int spinnerId = spinner.getId();
                    int correct = adapter.getCorrectPosition();
                    adapter.setIsVerifing(false);
                    adapter.setIsShowingCorrect(true);
                    if (position == correct) {
                        adapter.setResetToNormal(false);
                        spinner.setSelection(0);
                        final int correctPos = correct;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() { //Esegue l'animazione di setSelection solo dopo un po' di tempo.
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                                mDelayedRenderer.sendSpinnerPosition(spinnerId, correctPos, false);
                            }
                        };
                        new Thread(r).start();
                    } else {
                        adapter.setResetToNormal(false);
                        spinner.setSelection(correct);
                    }
                }
            }
            if (editor != null && edit) {
                editor.putString(selectableExercise.getBtbid(), "{\"exercise_btbid\":\"" + selectableExercise.getBtbid() + "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
            }
        }
    }

    /**
     * Moves each label, then each image, into the first of its listed targets that accepts it: a
     * multiple target always, a single one while it holds at most one child. j counts the views
     * found and runs on from labels into images.
     */
    private void showResultDraggableVersionTwo(DraggableExercise exercise) {
        //Spostamento in fondo alle label
        ArrayList<Label> labels = exercise.getLabels();
        int i = 0;
        int j = 0;
        if (labels != null) {
            ViewGroup containerLayout = null;
            ArrayList<Integer> targets = null;
            View labelView = null;
            Label label = null;
            Target target = null;
            for (i = 0; i < labels.size(); i++) {
                labelView = (View) findViewById(DRAGGABLE_ID_PREFIX + j);
                if (labelView != null) {
                    label = (Label) labelView.getTag();
                    targets = label.getTargets();
                    if (targets != null && targets.size() >= 1) {
                        for (Integer in : targets) {
                            containerLayout = (ViewGroup) findViewById(DRAGGABLE_TRGT_ID_PREFIX + in);
                            if (containerLayout != null) {
                                target = (Target) containerLayout.getTag();
                                if (target.isMultiple() || (!target.isMultiple() && containerLayout.getChildCount() <= 1)) {
                                    //Tolgo la vecchia label al contenitore originale.
                                    ((ViewGroup) labelView.getParent()).removeView(labelView);
                                    //metto la nuova label al contenitore finale.
                                    containerLayout.addView(labelView);
                                    break;
                                }
                            } else {
                                Log.e("BOOKTAB", "Hum.. layout per target " + targets.get(0) + " nullo... WTF?!?!?");
                            }
                        }
                    }
                    j++;
                } else {
                    Log.e("BOOKTAB", "Non trovo textview con id " + DRAGGABLE_ID_PREFIX + j);
                }
            }
        }

        //Spostamento in fondo alle img
        ArrayList<Img> images = exercise.getImgs();
        if (images != null) {

            ViewGroup containerLayout = null;
            ArrayList<Integer> targets = null;
            View imageView = null;
            Img image = null;
            Target target = null;
            for (i = 0; i < images.size(); i++) {
                imageView = (View) findViewById(DRAGGABLE_ID_PREFIX + j);
                if (imageView != null) {
                    image = (Img) imageView.getTag();
                    targets = image.getTargets();
                    if (targets != null && targets.size() >= 1) {
                        for (Integer in : targets) {
                            containerLayout = (ViewGroup) findViewById(DRAGGABLE_TRGT_ID_PREFIX + in);
                            if (containerLayout != null) {
                                target = (Target) containerLayout.getTag();
                                if (target.isMultiple() || (!target.isMultiple() && containerLayout.getChildCount() <= 1)) {
                                    //Tolgo la vecchia label al contenitore originale.
                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                    //metto la nuova label al contenitore finale.
                                    containerLayout.addView(imageView);
                                    break;
                                }
                            }
                        }
                    }
                    j++;
                } else {
                    Log.e("BOOKTAB", "Non trovo image con id " + DRAGGABLE_ID_PREFIX + j);
                }
            }
        }
    }

    /**
     * Moves every element of each item with a target into that item's container (id 32200 + item
     * index); elements of items without a target only advance the counter.
     */
    private void showResultDraggableVersionOne(DraggableExercise exercise) {
        DraggableItem item = null;
        ArrayList<DraggableItem> items = exercise.getItems();
        int absCounter = 0;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            boolean targetIsNull = item.getTarget()==null;
            ViewGroup targetLayout = (ViewGroup) findViewById(DRAGGABLE_TRGT_ID_PREFIX + i);
            if(targetIsNull || targetLayout!=null) {
                ArrayList<Label> labels = item.getLabels();
                if (labels != null) {
                    for (int j = 0; j < labels.size(); j++) {
                        if (!targetIsNull) {
                            View v = (View) findViewById(DRAGGABLE_ID_PREFIX + absCounter);
                            ((ViewGroup) v.getParent()).removeView(v);
                            targetLayout.addView(v);
                        }
                        absCounter++;
                    }
                }
                ArrayList<Img> imgs = item.getImgs();
                if (imgs != null) {
                    for (int j = 0; j < imgs.size(); j++) {
                        if (!targetIsNull) {
                            View v = (View) findViewById(DRAGGABLE_ID_PREFIX + absCounter);
                            if (v != null) {
                                ((ViewGroup) v.getParent()).removeView(v);
                                targetLayout.addView(v);
                            }
                        }
                        absCounter++;
                    }
                }
            }
        }
    }

    /**
     * Mostra il risultato dell'esercizio nascosto, se questo non c'è ancora -->
     * lo aggiunge mettendolo sopra all'img applicabile.
     */
    private void showHiddenResult(Img img, boolean mostradiretto) {
        // Existing overlays are toggled; otherwise one is created and shown.
        ArrayList<View> views = mImgViews.get(img);
        if (views == null)
            views = new ArrayList<View>();
        if (views.size() > 0) {
            for (View v : views) {
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.INVISIBLE);
                    Log.d("BOOKTAB", "showHiddenResult - Nascondo risultati");
                } else {
                    v.setVisibility(View.VISIBLE);
                    Log.d("BOOKTAB", "showHiddenResult - Mostro risultati");
                }
            }
        } else {
            try {
                // The 100 ms pause runs on the calling thread, which is the main thread for every
                // caller here.
                if (mostradiretto) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {

            }
            Log.d("BOOKTAB", "showHiddenResult carico immagine");
            String filename = img.getUri();
            // An image with an empty URI is reported and nothing is added.
            if (filename.equals("")) {
                BTLogger.postLog(mContext, "E' stato parsato hidden con un Img con estensione non riconosciuta",
                        getErrorDetail(filename), null);
                return;
            }

            ImageView iv = new ImageView(this.mContext);
            String src = this.mUnit.getUnitBasePath() + File.separator + filename;
            if (img.isPdf()) {

                Document pdfDoc = new Document();
                int ret = pdfDoc.Open(src, null);
                if (ret < 0) {
                    Toast.makeText(this, R.string.error_open_pdf,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                int pageWidth = (int) pdfDoc.GetPageWidth(0);
                int pageHeight = (int) pdfDoc.GetPageHeight(0);
                iv.setImageBitmap(PDFutil.createPageBitmap(
                        0, pdfDoc, pageWidth, 0, true));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        pageWidth, pageHeight);
                iv.setLayoutParams(layoutParams);
                views.add(iv);
            } else {
                iv.setImageBitmap(ImageUtil.getBitmapFromFile(src));
                views.add(iv);
            }
            mImgViews.put(img, views);

            RelativeLayout.LayoutParams iparams = null;
            int x_pos = (int) (img.getX() * mScaleFactor);
            int y_pos = (int) (img.getY() * mScaleFactor);
            // With both coordinates positive, the image sits there at natural size; otherwise it
            // covers the whole scaled page. Example: (0, 120) → full-page overlay.
            if (x_pos > 0 && y_pos > 0) {
                iparams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                iparams.leftMargin = x_pos;
                iparams.topMargin = y_pos;
            } else {
                iparams = new RelativeLayout.LayoutParams(mImageSizeX,
                        mImageSizeY);
            }
            mRelativeLayout.addView(iv, iparams);
        }
    }

    /**
     * Riporta alla posizione originale le label/img draggabili messe su un target sbagliato.
     */
    private void verifyResultDraggableVersionTwo(DraggableExercise draggableE) {

        // For each target, elements whose own target list lacks this target go back to their home
        // position in the page layer. Children are walked from the end because removals shift the
        // indices below.
        for (Target t : draggableE.getTargets()) {
            ViewGroup vg = (ViewGroup) findViewById(DRAGGABLE_TRGT_ID_PREFIX
                    + t.getId());
            if (vg == null)
                continue;

            for (int i = vg.getChildCount(); i > 0; i--) {
                View v = vg.getChildAt(i - 1);

                DraggableElement item = (DraggableElement) v.getTag();
                if (item == null)
                    continue;

                Integer targetdent;
                boolean istarget = false;
                for (Iterator<Integer> j = item.getTargets().iterator(); j
                        .hasNext(); ) {
                    targetdent = (Integer) j.next();
                    if (t.getId() == targetdent.intValue())
                        istarget = true;
                }

                if (!istarget) {
                    v.setVisibility(View.INVISIBLE);
                    vg.removeView(v);

                    int origleft = (Integer) v.getTag(R.id.original_x_pos);
                    int origtop = (Integer) v.getTag(R.id.original_y_pos);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = origleft;
                    params.topMargin = origtop;

                    v.setVisibility(View.VISIBLE);
                    mRelativeLayout.addView(v, params);
                }
            }
        }
    }

    /**
     * Version one: an element whose "DRG" tag differs from its container's tag goes back home;
     * items without a target are skipped.
     */
    private void verifyResultDraggableVersionOne(DraggableExercise draggableE) {

        ArrayList<DraggableItem> itens = draggableE.getItems();
        for (int i = 0; i < itens.size(); i++) {
            DraggableItem item = itens.get(i);
            if (item.getTarget() == null)
                continue;

            ViewGroup vg = (ViewGroup) findViewById(DRAGGABLE_TRGT_ID_PREFIX
                    + i);
            if (vg == null)
                continue;

            String targetId = (String) vg.getTag();
            for (int j = vg.getChildCount(); j > 0; j--) {
                View v = vg.getChildAt(j - 1);
                String dragId = (String) v.getTag();
                if (!dragId.equals(targetId)) {
                    v.setVisibility(View.INVISIBLE);
                    vg.removeView(v);

                    int origleft = (Integer) v.getTag(R.id.original_x_pos);
                    int origtop = (Integer) v.getTag(R.id.original_y_pos);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = origleft;
                    params.topMargin = origtop;

                    v.setVisibility(View.VISIBLE);
                    mRelativeLayout.addView(v, params);
                }
            }
        }
    }
    /**
     * A select with a non-zero choice is put in verify mode and set to 0, and 100 ms later it is
     * set back to its choice through PageHandler, so the choice reappears with verification. The
     * exercise status becomes "verified".
     */
    private void verifySelectableResult(SelectableExercise selectableE, int index, SharedPreferences.Editor editor){
        if(selectableE != null){
            ArrayList selects = selectableE.getSelects();
            if(selects != null){
                for(int ii = 0; ii < selects.size(); ii++){
                    Spinner sp = (Spinner) findViewById(SELECTABLE_ID_PREFIX + (index*selects.size()) + ii);
                    OptionAdapter opAdpt = (OptionAdapter) sp.getAdapter();

                    final int spId = sp.getId();
                    final int itempos = sp.getSelectedItemPosition();

                    if(itempos != 0){
                        opAdpt.setIsShowingCorrect(false);
                        opAdpt.setIsVerifing(true);
                        opAdpt.setResetToNormal(false);
                        sp.setSelection(0);
                        opAdpt.setResetToNormal(false);

                        // riporta la selezione dopo un breve ritardo, in modalità verifica
                        Runnable sbloccaverifylater = new Runnable() {
                            @Override
                            public void run () {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {

                                }
                                mDelayedRenderer.sendSpinnerPosition(spId, itempos, false);
                            }
                        };
                        new Thread(sbloccaverifylater).start();
                    }


                }
            }
            if(editor != null){
                editor.putString(selectableE.getBtbid(),
                        "{\"exercise_btbid\":\""
                                + selectableE.getBtbid()
                                + "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
            }
        }
    }
    /**
     * Verifica le risposte di tutti gli esercizi del foglio, colora i campi
     * verificati e salva per ogni esercizio lo stato "verified".
     */
    private void verifyResult() {
        // Colours answers. Filled inputs turn green or red by input.isSolution, wrong drag
        // elements go home, ticked boxes turn green or red, and selects enter verify mode.
        // Inputable, tick and select exercises get status "verified" in JSON mode, committed once
        // at the end.
        SharedPreferences.Editor editor = getEditorNew();

        //VERIFICA TUTTI I CAMPI RIEMPIBILI DELL'ESERCIZIO
        ArrayList<InputableExercise> inputableE = mSheet
                .getInputableExercises();
        if (inputableE != null) { //se presenti..
            int inputableExerciseId = 0;

            for (int index = 0; index < inputableE.size(); index++) {
                InputableExercise exercise = inputableE.get(index);
                if (exercise == null)
                    continue;
                ArrayList<Input> inputs = exercise.getInputs();
                for (int j = 0; j < inputs.size(); j++) {

                    EditText editInput = (EditText) findViewById(INPUTABLE_ID_PREFIX
                                    + inputableExerciseId);
                    // Advances before the null and empty checks, so ids stay aligned.
                    inputableExerciseId++;
                    if (editInput == null)
                        continue;
                    String textInput = editInput.getText().toString();
                    // Empty fields keep their colour.
                    if (textInput.equals(""))
                        continue;

                    Input input = inputs.get(j);

                    boolean isTrueAnswer = input.isSolution(textInput);

                    editInput.setTextColor(isTrueAnswer ? BooktabApplication.GREEN : BooktabApplication.RED);

                    Log.d("BOOKTAB", "verified inputable: " + isTrueAnswer);
                }

                if (editor != null) {
                    editor.putString(exercise.getBtbid(),
                            "{\"exercise_btbid\":\""
                                    + exercise.getBtbid()
                                    + "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
                }
            }
        }

        DraggableExercise draggableE = mSheet.getDraggableExercise();
        if (draggableE != null) {
            if (draggableE.getVersion() == 1) {
                verifyResultDraggableVersionOne(draggableE);
            } else if (draggableE.getVersion() == 2) {
                verifyResultDraggableVersionTwo(draggableE);
            }
        }

        ArrayList<TickableExercise> tickableEs = this.mSheet.getTickableExercises();
        if (tickableEs != null) {
            int idx = 0;
            for (int ii = 0; ii < tickableEs.size(); ii++) {
                TickableExercise te = tickableEs.get(ii);
                if (te == null)
                    continue;
                ArrayList<TickableItem> tis = te.getItems();
                if (tis != null) {
                    for (int yy = 0; yy < tis.size(); yy++) {
                        idx = tis.size() * ii + yy;
                        TickableItem ti = tis.get(yy);
                        Checkbox cb = ti.getCheckbox();
                        TickBox tb = (TickBox) findViewById(TICKABLE_ID_PREFIX
                                + idx);

                        if (tb == null)
                            continue;

                        if (tb.isChecked()) {
                            if (cb.isCorrect()) {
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
                if (editor != null) {
                    editor.putString(te.getBtbid(),
                            "{\"exercise_btbid\":\""
                                    + te.getBtbid()
                                    + "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
                }
            }
        }
        ArrayList<SelectableExercise> selectableE = mSheet.getSelectableExercises();

        if(selectableE != null){
            for(int ii = 0; ii < selectableE.size(); ii++){
                SelectableExercise exercise = selectableE.get(ii);
                verifySelectableResult(exercise, ii, editor);

            }
        }

        if (editor != null)
            editor.commit();
    }

    /**
     * Resetta il risultato dell'esercizio nascosto.
     *
     * @param persist se true salva lo stato "normal" dell'esercizio
     */
    private void resetHiddenResult(HiddenExercise exercise, SharedPreferences.Editor editor, boolean persist) {
        // Only stores status "normal" and marks the exercise changed; resetResult hides the
        // overlays.
        if (exercise == null)
            return;

        if (persist) {
            editor.putString(exercise.getBtbid(), "{\"exercise_btbid\":\""
                    + exercise.getBtbid()
                    + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
        }
        mHiddenChanged = true;
    }

    /**
     * Returns the sheet to unanswered. Overlays are hidden, drags go home, and selects go to 0
     * with their flags cleared; with keepInputs false, inputs are emptied and ticks cleared too.
     * persist writes "normal" for each reset exercise. The exercises touched are marked changed
     * whether or not persist is set.
     */
    private void resetResult(boolean keepInputs, boolean persist) {
        SharedPreferences.Editor editor = getEditorNew();
        // There is no JSON editor in the old format, so nothing can be persisted.
        if (persist && editor == null)
            persist = false;

        //ARRAY TUTTI GLI EXS "NASCONDI"
        ArrayList<HiddenExercise> hideE = mSheet.getHiddenExercises();
        if (hideE != null) {
            for (int ii = 0; ii < hideE.size(); ii++) {
                HiddenExercise exercise = hideE.get(ii);
                resetHiddenResult(exercise, editor, persist);
            }
        }

        //tutti i risultati in tutti gli img
        for (Img i : mImgViews.keySet()) { //cerca fra tutti gli mImgViews
            for (View v : mImgViews.get(i)) {
                v.setVisibility(View.INVISIBLE);

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    // su API 21 la vista viene anche tolta dal layout
                    v.setVisibility(View.GONE);
                }
            }
        }

        if (!keepInputs) {

            ArrayList<InputableExercise> inputableEs = mSheet
                    .getInputableExercises();
            int inputableExerciseId = 0;
            if (inputableEs != null) {
                for (int i = 0; i < inputableEs.size(); i++) {
                    InputableExercise ie = inputableEs.get(i);
                    if (ie == null)
                        continue;
                    ArrayList<Input> inputs = ie.getInputs();
                    for (int j = 0; j < inputs.size(); j++) {

                        EditText editInput = (EditText) findViewById(INPUTABLE_ID_PREFIX
                                + inputableExerciseId);

                        if (editInput != null) {
                            editInput.setText("");
                            editInput.setTextColor(Color.BLACK);
                        }

                        inputableExerciseId++;
                    }
                    if (persist) {
                        editor.putString(ie.getBtbid(),
                                "{\"exercise_btbid\":\"" + ie.getBtbid()
                                        + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                    }
                    mInputableChanged = true;
                }
            }
        }

        // Drags are reset even when keepInputs is true.
        resetDraggable();

        if (!keepInputs) {
            ArrayList<TickableExercise> tickableEs = mSheet
                    .getTickableExercises();
            if (tickableEs != null) {
                for (int ii = 0; ii < tickableEs.size(); ii++) {
                    TickableExercise te = tickableEs.get(ii);
                    if (te == null)
                        continue;
                    ArrayList tis = te.getItems();
                    if (tis != null) {
                        for (int yy = 0; yy < tis.size(); yy++) {
                            int idx = tis.size() * ii + yy;

                            TickBox tb = (TickBox) findViewById(TICKABLE_ID_PREFIX
                                    + idx);

                            if (tb == null)
                                continue;
                            tb.setTextColor(Color.BLACK);
                            tb.setBackgroundResource(R.drawable.traccia_nera);
                            tb.setChecked(false);
                            tb.setCorrect(false);
                            tb.setShown(false);
                            tb.setVerified(false);
                        }
                    }
                    if (persist) {
                        Log.d("BOOKTAB", "Stato "+te.getBtbid()+" normal");
                        editor.putString(te.getBtbid(),
                                "{\"exercise_btbid\":\"" + te.getBtbid()
                                        + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                    }
                    mTickableChanged = true;
                }
            }
        }

        ArrayList<SelectableExercise> selectableEs = mSheet.getSelectableExercises();
        if(selectableEs != null)if(selectableEs != null){
            for(int selectableExercise = 0; selectableExercise < selectableEs.size(); selectableExercise++){
                SelectableExercise se = selectableEs.get(selectableExercise);
                if(se != null){
                    ArrayList sis = se.getSelects();
                    if(sis != null){
                        for(int i = 0; i < sis.size(); i++){
                            // Spinners are looked up with the same id formula as
                            // addSelectableExercise.
                            Spinner sp = (Spinner) findViewById(SELECTABLE_ID_PREFIX + ( i + (selectableExercise*sis.size()) ) );
                            OptionAdapter optadapt = (OptionAdapter) sp.getAdapter();
                            optadapt.setIsVerifing(false);
                            optadapt.setIsShowingCorrect(false);
                            optadapt.setResetToNormal(false);
                            sp.setSelection(0);
                        }
                    }

                    if(persist){
                        editor.putString(se.getBtbid(),
                                "{\"exercise_btbid\":\"" + se.getBtbid()
                                        + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                    }
                }
            }
        }
        areResultsVisible = false;
        if (editor != null)
            editor.commit();
    }

    /**
     * Resetta il draggable riportando le viste alla loro posizione originaria.
     */
    private void resetDraggable() {

        // Dispatches on the version and marks drags changed, so the next save queues them when
        // syncing.
        DraggableExercise draggableE = mSheet.getDraggableExercise();
        if (draggableE == null)
            return;
        Log.d("BOOKTAB", "resetDraggable "+draggableE.getVersion());

        if (draggableE.getVersion() == 1) {
            resetDraggableVersionOne(draggableE);
        } else if (draggableE.getVersion() == 2) {
            resetDraggableVersionTwo(draggableE);
        }
        mDraggableChanged = true;
    }

    /**
     * Resetta il draggable in versione due.
     */
    private void resetDraggableVersionTwo(DraggableExercise draggableE) {
        // First hides the first element in each target. Then every label, with its declared colour
        // or black, and every image, with its saved size, moves back to its home position and is
        // shown again. i runs on from labels into images.
        ArrayList<Target> targets = draggableE.getTargets();

        for (Target t : targets) {

            ViewGroup vg = (ViewGroup) findViewById(DRAGGABLE_TRGT_ID_PREFIX
                    + t.getId());

            if (vg == null)
                continue;

            if (vg.getChildCount() > 0) {
                View temp = vg.getChildAt(0);

                temp.setPadding(0, 0, 0, 0);
                temp.setVisibility(View.INVISIBLE);
            }
        }

        // riporta tutte le label alla posizione originale
        ArrayList<Label> labels = draggableE.getLabels();
        int i = 0;
        if (labels != null) {

            for (int l = 0; l < labels.size(); l++) {

                TextView label = (TextView) findViewById(DRAGGABLE_ID_PREFIX
                        + i);
                if (label == null)
                    continue;

                Label item = labels.get(l);

                ViewGroup vg = (ViewGroup) label.getParent();
                vg.removeView(label);

                String color = item.getColor();

                if (color != null && !"".equals(color)) {
                    label.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                } else {
                    label.setTextColor(Color.BLACK);
                }

                int labelX = (int) (item.getX() * mScaleFactor);
                int labelY = (int) (item.getY() * mScaleFactor);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = labelX;
                params.topMargin = labelY;

                label.setVisibility(View.VISIBLE);
                mRelativeLayout.addView(label, params);

                ++i;
            }
        }

        // IMG
        ArrayList<Img> imgs = draggableE.getImgs();
        if (imgs != null) {
            for (int img = 0; img < imgs.size(); i++, img++) {

                ImageView current = (ImageView) findViewById(DRAGGABLE_ID_PREFIX
                        + i);

                ViewGroup vg = (ViewGroup) current.getParent();
                current.setVisibility(View.INVISIBLE);
                vg.removeView(current);
                int origleft = (Integer) current.getTag(R.id.original_x_pos);
                int origtop = (Integer) current.getTag(R.id.original_y_pos);
                int origwidth = (Integer) current.getTag(R.id.original_w_pos);
                int origheight = (Integer) current.getTag(R.id.original_h_pos);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        origwidth, origheight);
                params.leftMargin = origleft;
                params.topMargin = origtop;

                mRelativeLayout.addView(current, params);
                current.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resetta il draggable in versione uno.
     */
    private void resetDraggableVersionOne(DraggableExercise draggableE) {

        // Same as version two but item by item: first elements in targets are hidden, then each
        // item's labels and images go home, with j running across all items.
        ArrayList<DraggableItem> itens = draggableE.getItems();

        for (int i = 0; i < itens.size(); i++) {
            DraggableItem item = itens.get(i);
            if (item.getTarget() == null)
                continue;

            ViewGroup vg = (ViewGroup) findViewById(DRAGGABLE_TRGT_ID_PREFIX
                    + i);
            if (vg == null)
                continue;

            if (vg.getChildCount() > 0) {
                View v = vg.getChildAt(0);
                v.setPadding(0, 0, 0, 0);
                v.setVisibility(View.INVISIBLE);
            }
        }

        int j = 0;
        for (int i = 0; i < itens.size(); i++) {
            DraggableItem item = itens.get(i);

            // riporta tutte le label alla posizione originale
            ArrayList<Label> labels = item.getLabels();
            if (labels != null) {

                for (int l = 0; l < labels.size(); l++) {
                    TextView label = (TextView) findViewById(DRAGGABLE_ID_PREFIX
                            + j);
                    if (label == null)
                        continue;

                    Label lab = labels.get(l);

                    ViewGroup vg = (ViewGroup) label.getParent();
                    vg.removeView(label);

                    String color = lab.getColor();
                    if (color != null && !"".equals(color)) {
                        label.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                    } else {
                        label.setTextColor(Color.BLACK);
                    }
                    Log.d("BOOKTAB", "DRAGGABLE v1 LABEL reset fontsize: " + label.getTextSize());
                    int labelX = (int) (lab.getX() * mScaleFactor);
                    int labelY = (int) (lab.getY() * mScaleFactor);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = labelX;
                    params.topMargin = labelY;

                    label.setVisibility(View.VISIBLE);
                    mRelativeLayout.addView(label, params);

                    ++j;
                }
            }

            // IMG
            ArrayList<Img> imgs = item.getImgs();
            if (imgs != null) {
                for (int img = 0; img < imgs.size(); j++, img++) {

                    ImageView current = (ImageView) findViewById(DRAGGABLE_ID_PREFIX
                            + j);

                    if (current == null)
                        continue;

                    ViewGroup vg = (ViewGroup) current.getParent();
                    current.setVisibility(View.INVISIBLE);
                    vg.removeView(current);
                    int origleft = (Integer) current
                            .getTag(R.id.original_x_pos);
                    int origtop = (Integer) current
                            .getTag(R.id.original_y_pos);
                    int origwidth = (Integer) current
                            .getTag(R.id.original_w_pos);
                    int origheight = (Integer) current
                            .getTag(R.id.original_h_pos);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            origwidth, origheight);
                    params.leftMargin = origleft;
                    params.topMargin = origtop;

                    mRelativeLayout.addView(current, params);
                    current.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Intent for a sheet by volume, unit, page index and link index; onCreate defaults the
     * multi-sheet id to 0.
     */
    public static Intent getActionHandler(Context c, String evid, String euid, int epid, int esid) {
        Intent i = new Intent(c, SheetActivity.class);
        i.putExtra("evid", evid);
        i.putExtra("euid", euid);
        i.putExtra("epid", epid);
        i.putExtra("esid", esid);
        return i;
    }
	
	/**
	 * Adds the link btbid, so the new activity opens as a popup sheet under multi-sheet
	 * multisheetNumber.
	 */
	public static Intent getActionHandler(Context context, String volumeId, String unitId, int pagenum, int sheetNumber, int multisheetNumber, String linkBTBID) {
    	Intent nAction = new Intent(context, SheetActivity.class);
    	
    	nAction.putExtra("evid", volumeId);
    	nAction.putExtra("euid", unitId);
    	nAction.putExtra("epid", pagenum);
    	nAction.putExtra("esid", sheetNumber);
    	nAction.putExtra("linkbtbid", linkBTBID);
    	nAction.putExtra("emsid", multisheetNumber);

		
    	return nAction;
	}
	
	/**
	 * Intent that opens a given sheet of a multi-sheet set directly.
	 */
	public static Intent getActionHandler(Context context, String volumeId, String unitId, int pagenum, int sheetNumber,int multisheetNumber) {
    	Intent nAction = new Intent(context, SheetActivity.class);
    	
    	nAction.putExtra("evid", volumeId);
    	nAction.putExtra("euid", unitId);
    	nAction.putExtra("epid", pagenum);
    	nAction.putExtra("esid", sheetNumber);
    	nAction.putExtra("emsid", multisheetNumber);
    	return nAction;
	}
	
	/**
	 * Legacy drawing image path <local data>/<volume>/<unit>/<page>_<sheet>_<multi>.png, e.g.
	 * 2_0_1.png. The folder is created if missing.
	 */
	private File getDataImage() {
		String path = mApplication.getLocalDataPath().getAbsolutePath() + File.separator + mVolumeId + File.separator + mUnitId;
		File ret = new File(path);
		if (!ret.exists())
			ret.mkdirs();
		
		path = path + File.separator + "" + mPageId + "_" + mSheetId + "_" + mMultiSheetId + ".png";
		return new File(path); 
	}

	
	/**
	 * Switches off other toggled tools, shows the pen bar preset to black, small and free, and
	 * enables drawing with an opaque black pen.
	 */
	public void onDrawingPenClicked(View v) {
		this.untoggleBrothers(v);
		View penBar = findViewById(R.id.penbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) penBar.findViewById(R.id.radioColor)).check(R.id.radioBlack);
		((RadioGroup) penBar.findViewById(R.id.radioDimensions)).check(R.id.radioSmall);
		((RadioGroup) penBar.findViewById(R.id.radioStyle)).check(R.id.radioFree);
		
		penBar.setVisibility(View.VISIBLE);

		doActivateDrawableArea(Color.BLACK, 0xff);
	}
	
	/**
	 * Hides the bar and disables drawing; doDeactivateDrawableArea saves the strokes.
	 */
	public void onDrawingPenDone(View v) {
		findViewById(R.id.penbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
	}
	
	/**
	 * With an old drawing image present, the eraser first asks to delete all annotations.
	 * Confirming clears them and enters eraser mode; declining leaves it off.
	 */
	public void onDrawingEraserClicked(View v) {
		this.untoggleBrothers(v);
		if (mOldDrawingView != null) {
			new AlertDialog.Builder(SheetActivity.this).setMessage(R.string.msg_delete_old_tratti)
			.setCancelable(false).setPositiveButton("Sì",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onDrawingBinConfirmed();
							onDrawingEraserClickedOk();
						}
					}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).create().show();
		} else {
			onDrawingEraserClickedOk();
		}
	}

	/**
	 * The eraser draws with a transparent colour.
	 */
	public void onDrawingEraserClickedOk() {
		View penBar = findViewById(R.id.eraserbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		
		penBar.setVisibility(View.VISIBLE);

		doActivateDrawableArea(Color.TRANSPARENT, 0xff);
	}

	public void onDrawingEraserDone(View v) {
		findViewById(R.id.eraserbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
	}
	
	public void onSendPdfClicked(View v) {
		this.untoggleBrothers(v);
		onSendMail();
	}

	
	/**
	 * Asks before deleting every annotation on the sheet.
	 */
	public void onDrawingBinClicked(View v) {
		this.untoggleBrothers(v);
		
		new AlertDialog.Builder(this).setMessage("Vuoi cancellare tutte le annotazioni grafiche su questa pagina?")
		.setCancelable(false).setPositiveButton("Sì",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onDrawingBinConfirmed();
					}
				}).setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create().show();
	}

	
	private void onDrawingBinConfirmed() {
		deleteDrawable();
	}
	
	/**
	 * Removes the old drawing file and view, and queues a delete for each stroke and shape (when
	 * syncing) before deleting them locally. It then reloads the now empty strokes and clears the
	 * shape layer.
	 */
	private void deleteDrawable() {
		String btbid;
		if (mOldDrawingView != null) {
			mOldDrawingView.setVisibility(View.GONE);
			getDataImage().delete();
			((ViewGroup)(mOldDrawingView.getParent())).removeView(mOldDrawingView);
			mOldDrawingView = null;
		}
		btbid=this.getBtbid();
		if ( mBtbidEnable && mCurrentState!=null ) {
			for ( String i : mInkManager.getTrattiListByRef(mVirtualClassId, mVolumeId, btbid)) {
				mStateQueueManager.queue(mCurrentState, i, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
			}
			for ( String todel : mShapeManager.getShapesListByRef(mVirtualClassId, mVolumeId, btbid))
				mStateQueueManager.queue(mCurrentState, todel, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
		}
		mInkManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
		addTratti(mDrawingView);
		
		mShapeManager.deleteByBtBid(mVirtualClassId, mVolumeId, btbid);
		RelativeLayout shapeIdPrefix = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		if (shapeIdPrefix != null)
			shapeIdPrefix.removeAllViews();
	}
	
	/**
	 * Highlighter: yellow pen at alpha 90, which doActivateDrawableArea gives size 6.
	 */
	public void onDrawingHighlighterClicked(View v) {
		View penBar = findViewById(R.id.highlighterbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) penBar.findViewById(R.id.radioColor)).check(R.id.radioYellow);
		((RadioGroup) penBar.findViewById(R.id.radioDimensions)).check(R.id.radioSmall);
		((RadioGroup) penBar.findViewById(R.id.radioStyle)).check(R.id.radioFree);
		
		penBar.setVisibility(View.VISIBLE);
		
		doActivateDrawableArea(BooktabApplication.PEN_YELLOW, 90);
	}
	
	public void onDrawingHighlighterDone(View v) {
		findViewById(R.id.highlighterbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
	}

	public void onChangePenColorClicked(View v) {
		setChangePenColorClicked(v, R.id.drw_id_prefix);
	}

	/**
	 * Sets the pen colour from the radio button; only a checked button changes it.
	 */
	private void setChangePenColorClicked(View v, int drwId) {
        boolean checked = ((RadioButton) v).isChecked();
        
        
        switch(v.getId()) {
            case R.id.radioBlack:
                if (checked)
                	mDrawingView.setColor(0xff000000);
                    break;
            case R.id.radioRed:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_RED);
                    break;
            case R.id.radioBlue:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_BLUE);
                    break;
            case R.id.radioGreen:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_GREEN);
                    break;
            case R.id.radioYellow:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_YELLOW);
                   break;
        }
	}
	
	/**
	 * Highlighter sizes are 6 and 12, twice the pen sizes in setChangeSizeClicked.
	 */
	public void onChangeHighlightSizeClicked(View v) {
		SvgDrawableView drawingView = (SvgDrawableView) findViewById(R.id.drw_id_prefix);
		if (drawingView == null)
			return;
		
        boolean checked = ((RadioButton) v).isChecked();
        
        switch (v.getId()) {
            case R.id.radioSmall: 
                if (checked)
                    drawingView.setSize(6f);
                    break;
            case R.id.radioLarge:
                if (checked)
                    drawingView.setSize(12f);
                    break;
        }
	}

	public void onChangeHighlightColorClicked(View v) {
		setChangeHighlightColorClicked(v, R.id.drw_id_prefix);
	}
	
	public void setChangeHighlightColorClicked(View v, int drwId) {
        boolean checked = ((RadioButton) v).isChecked();
        
        
        switch(v.getId()) {
            case R.id.radioYellow:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_YELLOW);
                    break;
            case R.id.radioBlue:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_BLUE);
                    break;
            case R.id.radioGreen:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_GREEN);
                    break;
            case R.id.radioViolet:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_MAGENTA);
                   break;
            case R.id.radioOrange:
                if (checked)
                	mDrawingView.setColor(BooktabApplication.PEN_ORANGE);
                   break;
        }
	}
	
	public void onChangeSizeClicked(View v) {
		setChangeSizeClicked(v, R.id.drw_id_prefix);
	}
	
	public void onChangeTypeClicked(View v) {
		setChangeTypeClicked(v, R.id.drw_id_prefix);
	}

	/**
	 * radioFree selects type 0; the oblique buttons select type 3 with line type 0 (plain) or 1
	 * (dotted).
	 */
	private void setChangeTypeClicked(View v, int drwId) {
		boolean checked = ((RadioButton) v).isChecked();
		switch (v.getId()) {
		case R.id.radioFree:
			if (checked) {
				mDrawingView.setType(0);
				mDrawingView.setLineType(0);
			}
			break;
		case R.id.radioObliquePlain:
			if (checked) {
				mDrawingView.setType(3);
				mDrawingView.setLineType(0);
			}
			break;
		case R.id.radioObliqueDotted:
			if (checked) {
				mDrawingView.setType(3);
				mDrawingView.setLineType(1);
			}
			break;
		}
	}
	
	private void setChangeSizeClicked(View v, int drwId) {
        boolean checked = ((RadioButton) v).isChecked();
        
        switch (v.getId()) {
            case R.id.radioSmall: 
                if (checked)
                	mDrawingView.setSize(3f);
                    break;
            case R.id.radioLarge:
                if (checked)
                	mDrawingView.setSize(6f);
                    break;
        }
	}

	
	/**
	 * Refused in read-only mode. It stops both scroll views and removes the swipe listener, so
	 * strokes are not taken as scrolling or sheet changes. It then sets the colour, alpha, free
	 * type and size (6 for translucent pens, 3 for opaque ones) and brings the stroke view to the
	 * front.
	 */
	private void doActivateDrawableArea(int color, int alpha) {
		if (mReadOnly) {
			Log.e("BOOKTAB", "Sono in readonly ed è stato chiamato doActivateDrawableArea");
			return;
		}
		
    	if (mSheets.size() > 0)
    		mScrollView.setOnTouchListener(null);
		mScrollView.setStopped(true);
		if (mHScroll != null)
			mHScroll.setStopped(true);
		
		mDrawingView.setPenColorAlpha(color, alpha);
		mDrawingView.setTouchActive(true);
		mDrawingView.setType(0);
		if (alpha < 0xff)
			mDrawingView.setSize(6f);
		else
			mDrawingView.setSize(3f);
		mDrawingView.setLineType(0);
		mDrawingView.bringToFront();
	}
	
	/**
	 * Saves the strokes, then gives touches back to scrolling and, for multi-sheets, to swiping.
	 */
	private void doDeactivateDrawableArea() {
		saveDrawableArea();
		
		mDrawingView.setTouchActive(false);
    	mScrollView.setStopped(false);
		if (mHScroll != null)
			mHScroll.setStopped(false);
    	if (mSheets.size() > 0)
    		mScrollView.setOnTouchListener(mSlideTouchListener);
	}
	
	/**
	 * Loads the strokes stored for this sheet's btbid into the view.
	 */
	private void addTratti(SvgDrawableView drw) {
		String btbid;
		btbid=this.getBtbid();
		
		drw.setTratti(mInkManager.getTratti(mVirtualClassId, mVolumeId, btbid) );
	}
	
	private void loadShapes(RelativeLayout parent) {
		String btbid;
		btbid=this.getBtbid();
		for (Shape shape : mShapeManager.getShapes(mVirtualClassId, mVolumeId, btbid)) {
			addShape(parent, shape);
		}
	}
	
	/**
	 * Adds a saved shape as a view scaled from sheet units and tagged with its Shape.
	 */
	private void addShape(RelativeLayout parent, Shape shape) {
		ShapeView shapeView = new ShapeView(this);
		shapeView.setShape(shape.getType());
		shapeView.setRotation(shape.getRotation());
		shapeView.setOnChangeActiveViewListener(this);
		shapeView.setTag(shape);
		
		int width = (int)(shape.getW() * mScaleFactor);
		int height = (int)(shape.getH() * mScaleFactor);
		int x = (int)(shape.getX() * mScaleFactor);
		int y = (int)(shape.getY() * mScaleFactor);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.topMargin = y;
		params.leftMargin = x;
		
		parent.addView(shapeView, params);
	}

	/**
	 * Saves every stroke of the view and deletes the removed ones. When syncing, new strokes are
	 * queued as "create", changed ones as "update" and deleted ones as "delete". A unit without a
	 * btbid uses its id as the summary key.
	 */
	private void saveDrawableArea() {
		if (mReadOnly)
			return;

		// q deve essere questo btbidUnit?
		String btbidUnit=mUnit.getBtbid();
		if (btbidUnit==null)
			btbidUnit=mUnitId;
		
		if ( mDrawingView==null )
			return;
		
		for (Tratto tratto : mDrawingView.getTratti()) {
			mInkManager.save(mVirtualClassId, this.getBtbid(), mVolumeId, btbidUnit , tratto);
			if ( mBtbidEnable && mCurrentState !=null )
				if (mStateQueueManager!=null) {
					if ( tratto.isCreated() )			{
						Log.d("BOOKTAB","SYNC Tratto "+tratto.getUUID()+" creato");
						mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "create", "annotation", mVolumeId, mUnitBtbid, "ink");
					}
					else if (tratto.isTouched() ) 		{
						Log.d("BOOKTAB","SYNC Tratto "+tratto.getUUID()+" modificato");
						mStateQueueManager.queue(mCurrentState, tratto.getUUID(), "update", "annotation", mVolumeId, mUnitBtbid, "ink");
					}
				}
		}
		for (String uuid : mDrawingView.getDeletedTratti()) {
			mInkManager.delete(uuid);
			if ( mBtbidEnable && mCurrentState !=null )
				if (mStateQueueManager!=null) {
					Log.d("BOOKTAB","SYNC Tratto "+uuid+" cancellato");
					mStateQueueManager.queue(mCurrentState, uuid, "delete", "annotation", mVolumeId, mUnitBtbid, "ink");
				}
		}
		
	}
	
    /**
     * Sheet btbid, or "urn:<volume>:<unit>:<page>:<sheet>:<multi>" when there is none, e.g.
     * urn:V:U:2:0:1. Strokes, shapes and text areas are stored under it.
     */
    private String getBtbid() {
    	if ( mSheet.getBtbid()!=null )
    		return mSheet.getBtbid();
    	else {
    		Log.d("BOOKTAB","btbid dell sheet nullo");
    		return "urn:"+mVolumeId+":"+mUnitId+":"+mPageId+":"+mSheetId+":"+mMultiSheetId;
    	}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity; onPause still saves.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Resolves relative paths against the unit folder; URLs and paths already starting with it are
     * returned as given. Example: "audio/a.mp3" → "<unit base>/audio/a.mp3".
     */
    @Override
    public String getLinkPath(String destsheet) {
    	if (!StringUtil.isURL(destsheet)) {
    		String basePath = mUnit.getUnitBasePath();
    		if (destsheet.startsWith(basePath)) {
    			Log.e("BOOKTAB", "getLinkPath chiamato con già il path...");
    		} else
    			destsheet = basePath + File.separator + destsheet; 
    	}
    	
    	return destsheet;
    }
	
    /**
     * Mostra il dialog per l'invio della mail.
     */
	private void onSendMail() {
        // Asks for a recipient and a text; an empty recipient sends nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        View view = inflater.inflate(R.layout.send_mail_form, null);
        final EditText mRecipient = (EditText) view.findViewById(R.id.recipient);
        final EditText mMailText = (EditText) view.findViewById(R.id.mailcontent);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
               .setNeutralButton("Invia", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   String recipient = mRecipient.getText().toString();
                	   if (!recipient.equals(""))
                		   doSendMail(recipient, mMailText.getText().toString());
                   }
               }).show();
	}
	
    /**
     * Captures the sheet container as a JPEG (quality 95) in the local data folder, embeds it in
     * an HTML body and sends it from a background thread. Results come back through PageHandler:
     * code "0" means sent, a known code shows its mapped message, and anything else shows a
     * generic error.
     */
    private void doSendMail(final String destinatario, final String testoMail) {
    	StringBuilder html = new StringBuilder();
    	html.append("<html>" +
				"<head>" +
				"<title>Booktab</title>" +
				"</head>" +
				"<body>");

    	File path = mApplication.getLocalDataPath();
    	File file = new File(path, "screenshot.jpg");
    	if (file.exists())
    		file.delete();
    	
    	FileOutputStream out;
    	try {
    		LinearLayout view = (LinearLayout) findViewById(R.id.ext_sheet_container);
    		// Marks the view for layout on the next pass before it is drawn into a bitmap.
    		view.forceLayout();

	    	Bitmap bm = ImageUtil.loadBitmapFromView(view);

			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			bm.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Impossibile creare mail.", Toast.LENGTH_SHORT).show();
			return;
		}
    	
		String imgPath = file.getAbsolutePath();
		String bodyImg = "" +
				"<p><img src=\"" + imgPath + "\" /></p>";

		try {
			html.append(HtmlUtil.embedImg(bodyImg));
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(SheetActivity.this, "Impossibile inviare la mail.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		html.append("</body></html>");
		final StringBuilder html2 = html;
		
    	Runnable r = new Runnable() {
    		public void run() {
    			
    			BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(mContext);
    			provider.doSendMail(new JSONObjectResponse() {
					
					@Override
					public void done(JSONObject obj) {
						if (obj.has("code")) {
							try {
								String code = obj.getString("code");
								if (code.equals("0")) {
									mDelayedRenderer.emailSent();
								} else {
									String errorMessage = "";
									MailErrorManager errMngr = MailErrorManager.getInstance();
									if (errMngr.containsKey(code))
										errorMessage = errMngr.get(code);
									else {
										if (obj.has("message"))
											obj.getString("message");
										errorMessage = "Errore durante l'invio della mail (errore sconosciuto)";
									}
										
									mDelayedRenderer.emailFailed(errorMessage);
								}
							} catch (JSONException e) {
								mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
							}
						} else {
							mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
						}
					}
				}, mAccountManager.getAccount(), destinatario, testoMail, html2.toString(), new AAHC.ErrorListener() {
					
					@Override
					public void onError(Exception e) {
						if (e instanceof HttpException && ((HttpException) e).getBody() != null)
							mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
						else
							mDelayedRenderer.emailFailed("Errore durante l'invio della mail (errore sconosciuto)");
					}
				});
    		}
    	};
    	
    	new Thread(r).start();
    }
    
    /**
     * Shows the shape bar preset to square and listens for a touch on the shape layer to place the
     * shape.
     */
    public void onAddShapeClick(View v) {
    	this.untoggleBrothers(v);
    	
    	View shapeTypeBar = findViewById(R.id.shapesbar);
		findViewById(R.id.toolsbar).setVisibility(View.GONE);
		((RadioGroup) shapeTypeBar.findViewById(R.id.shapeType)).check(R.id.shapeSquare);
		
		shapeTypeBar.setVisibility(View.VISIBLE);
		
		attachShapeListener(true);
    }
    
    /**
     * Leaves shape mode: drawing is turned off and the placement listener removed.
     */
    public void onAddShapeDone(View v) {
		findViewById(R.id.shapesbar).setVisibility(View.GONE);
		findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
		
		doDeactivateDrawableArea();
		attachShapeListener(false);
    }
    

	public void onDrawShapeClicked(View v) {
		doDeactivateDrawableArea();
		attachShapeListener(true);
	}

	/**
	 * onDrawArrowClicked uses type 4 and onDrawArrowDoubleClicked type 5; their dotted variants
	 * use line type 1. All four use size 6.
	 */
	public void onDrawArrowClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 0xff);
		SvgDrawableView drawingView = (SvgDrawableView) findViewById(R.id.drw_id_prefix);
		if (drawingView != null) {
			drawingView.setSize(6f);
			drawingView.setType(4);
			drawingView.setLineType(0);
		}
	}

	
	/**
	 * true puts the placement listener on the shape layer; false removes it.
	 */
	private void attachShapeListener(boolean u) {
		int id = R.id.shape_id_prefix;
		
		View shapeLayer = findViewById(id);
		if(shapeLayer == null) {
			Log.e("BOOKTAB", "shapeLayer per sheet  nullo");
			return;
		}
		if(u) {
			if(mShapeTouchListener == null) {
				mShapeTouchListener = new ShapeTouchListener();
			}
			shapeLayer.setOnTouchListener(mShapeTouchListener);
		} else {
			shapeLayer.setOnTouchListener(null);
		}
	}
	
	public void onDrawArrowDoubleClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		int id = R.id.drw_id_prefix;
		SvgDrawableView drawableArea = (SvgDrawableView) findViewById(id);
		
		if(drawableArea != null) {
			drawableArea.setSize(6.0f);
			drawableArea.setType(5);
			drawableArea.setLineType(0);
		}
	}
	
	public void onDrawArrowDottedClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		int id = R.id.drw_id_prefix;
		SvgDrawableView drawableArea = (SvgDrawableView) findViewById(id);
		
		if(drawableArea != null) {
			drawableArea.setSize(6.0f);
			drawableArea.setType(4);
			drawableArea.setLineType(1);
		}
	}
	
	public void onDrawArrowDoubleDottedClicked(View v) {
		attachShapeListener(false);
		doActivateDrawableArea(Color.BLACK, 255);
		int id = R.id.drw_id_prefix;
		SvgDrawableView drawableArea = (SvgDrawableView) findViewById(id);
		
		if(drawableArea != null) {
			drawableArea.setSize(6.0f);
			drawableArea.setType(5);
			drawableArea.setLineType(1);
		}
	}
	
	/**
	 * Square gives type 0 and circle type 1; with neither selected, nothing is added.
	 */
	private void addShape(int x, int y) {
		RadioGroup group = (RadioGroup) findViewById(R.id.shapeType);
		int selectedId = group.getCheckedRadioButtonId();
		switch(selectedId) {
		case R.id.shapeSquare:
			addShape(x, y, 0);
			break;
		case R.id.shapeCircle:
			addShape(x, y, 1);
			break;
		}
		
	}

	/**
	 * Side of a new shape in sheet units; its view is this size times mScaleFactor.
	 */
	private static final int shapeDim = 150;
	
	/**
	 * Questo metodo crea un oggetto shape sulla base dei dati forniti come parametri.
	 * Crea anche una vista per la shape e la aggiunge al layout
	 * 
	 * @param x
	 * @param y
	 * @param shapeType
	 */
	private void addShape(int x, int y, int shapeType) {

		// Id
		UUID uuid = UUID.randomUUID();
		
		// BTBID PER STATE QUEUE MANAGER
		String btbid = getBtbid();

		// Save su database
		// Metadati sulla shape
		Shape shape = new Shape();
		// The shape is stored unscaled under the sheet btbid and a new UUID, while its view is
		// scaled. Example: at scale 2 the view is 300 px, placed at twice x and y.
		shape.setBTBID(btbid);
		shape.setUUID(uuid.toString());
		shape.setX(x);
		shape.setY(y);
		shape.setW(shapeDim);
		shape.setH(shapeDim);
		shape.setRotation(0f);
		shape.setType(shapeType);
		
		// summary
		String summaryId = mUnit.getBtbid();
		if(summaryId == null) {
			summaryId = mUnitId;
		}
		// The summary key is the unit btbid, or the unit id when there is none.
		mShapeManager.save(mVirtualClassId, btbid, mVolumeId, summaryId, shape);
		
		// Crea la view in base al tipo di shape
		
		RelativeLayout shapesLayer = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		int width = (int) (shapeDim * mScaleFactor);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
		params.topMargin = (int) (y * mScaleFactor);
		params.leftMargin = (int) (x * mScaleFactor);
		
		ShapeView shapeView = new ShapeView(this);
		shapeView.setShape(shape.getType());
		shapeView.setRotation(shape.getRotation());
		shapeView.setTag(shape);
		shapeView.setTag(R.id.shape_starting_offset, 0);
		shapeView.setOnChangeActiveViewListener(this);
		
		shapesLayer.addView(shapeView, params);
		
		// Così come avviene con il manina-done anche in questo caso clicco sul pulsante done della barra delle shape
		LinearLayout ll = (LinearLayout) findViewById(R.id.shapesbar);
		// Clicking done leaves shape mode; move mode is then entered with the new shape active, so
		// it can be dragged at once.
		if(ll != null) {
			Button bt = (Button) ll.findViewById(R.id.btn_done);
			bt.performClick();
		}
		View v = findViewById(R.id.manina);
		if(v != null) {
			this.onManinaClicked(v);
			shapeView.setActive(true);
			mTouchedView = shapeView;
		}
		// The creation is queued only when syncing.
		if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {				
			Log.d("BOOKTAB","SYNC shape " + uuid.toString() + " creato");
			mStateQueueManager.queue(mCurrentState,uuid.toString(),"create","annotation",mVolumeId,mUnitBtbid,"shape");
		}
	}
	
	/**
	 * Stops or frees scrolling and swiping together.
	 */
	private void changeStopScrollStatus(boolean status) {
		if(status) {
			mScrollView.setStopped(true);
			if(mSheets.size() > 0) {
				mScrollView.setOnTouchListener(null);
			}
		} else {
			mScrollView.setStopped(false);
			if(mSheets.size() > 0) {
				mScrollView.setOnTouchListener(mSlideTouchListener);
			}
		}
	
	}
	

	/**
	 * Closes the move bar and turns move mode off through onManinaClicked.
	 */
	public void onManinaDoneClicked(View v) {
		View barra = findViewById(R.id.maninabar);
		View toolbar = findViewById(R.id.toolsbar);
		toolbar.setVisibility(View.VISIBLE);
		barra.setVisibility(View.GONE);
		View manina = findViewById(R.id.manina);
		
		if(manina != null) {
			onManinaClicked(manina);
		}
	}
	
	/**
	 * Toggles move mode. On entry, the move bar replaces the tool bar, scrolling stops and each
	 * shape view gets the mover listener. On exit, the active shape is deactivated and shapes and
	 * strokes are saved.
	 */
	public void onManinaClicked(View v) {
		untoggleBrothers(v);
		mMovingObject = !mMovingObject;
		if(mMovingObject) {
			View barra = findViewById(R.id.maninabar);
			View toolbar = findViewById(R.id.toolsbar);
			toolbar.setVisibility(View.GONE);
			barra.setVisibility(View.VISIBLE);
		}
		// untoggleBrothers reads this tag to switch the tool off.
		v.setTag(R.id.imagebutton_toggled, mMovingObject);
		ImageButton ib = (ImageButton) v;
		if(mMovingObject) {
			ib.setImageResource(R.drawable.qz2_move);
		} else {
			ib.setImageResource(R.drawable.qz2_move);
		}
		
		// Se la manina è stoppata devo anche stoppare lo scrollview
		changeStopScrollStatus(mMovingObject);
		
		SvgDrawableView drawArea = (SvgDrawableView) findViewById(R.id.drw_id_prefix);
		if(mMovingObject == false) {
			if(mTouchedView != null) {
				if(mTouchedView instanceof Resizable) {
					((Resizable)mTouchedView).setActive(false);
				}
				mTouchedView.invalidate();
				mTouchedView = null;
			}
			
			saveShapes();
			// Salvo le infografiche della SvgDrawableView
			saveDrawableArea();
		}
		if(drawArea != null) {
			drawArea.setTouchMoving(mMovingObject);
		}
		
		if(mShapeMoverTouchListener == null) {
			mShapeMoverTouchListener = new ShapeMoverTouchListener();
		}
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		for(int i = 0; i < rl.getChildCount(); i++) {
			View child = rl.getChildAt(i);
			if(child instanceof ShapeView) {
				if(mMovingObject) {
					child.setOnTouchListener(mShapeMoverTouchListener);
				} else {
					child.setOnTouchListener(null);
				}
			}
		}
	
	}
	
	/**
	 * Clicks every sibling image button whose toggled tag is true, so that button's own handler
	 * switches it off.
	 */
	private void untoggleBrothers(View v) {
		ViewGroup vg = (ViewGroup) v.getParent();
		int count = vg.getChildCount();
		for(int i = 0; i < count; i++) {
			View child = vg.getChildAt(i);
			if(!child.equals(v)) {
				if(child instanceof ImageButton) {
					ImageButton ib = (ImageButton) child;
					Object t = ib.getTag(R.id.imagebutton_toggled);
					if(t != null && t instanceof Boolean) {
						if((Boolean)t == true) {
							ib.performClick();
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Deactivates and redraws the active resizable view, then forgets it.
	 */
	private void onResetTouchedView() {
		if(mTouchedView != null) {
			if(mTouchedView instanceof Resizable) {
				((Resizable)mTouchedView).setActive(false);
				mTouchedView.invalidate();
			}
		}
		mTouchedView = null;
	}
	

	@Override
	public void setChangedActiveView(View v) {
		onResetTouchedView();
	}

	/**
	 * Removes the view; for a shape, it also deletes the shape from storage and queues the
	 * deletion when syncing.
	 */
	@Override
	public void removeItem(View v, Object object) {
		RelativeLayout parent = (RelativeLayout)v.getParent();
		parent.removeView(v);
		if(object != null) {
			if(object instanceof Shape) {
				String uuid = ((Shape)object).getUUID();
				mShapeManager.delete(uuid);
				if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
					Log.d("BOOKTAB","SYNC shape " + uuid + " cancellato");
					mStateQueueManager.queue(mCurrentState,uuid,"delete","annotation",mVolumeId,mUnitBtbid,"shape");
				}
			}
		} else {
			Log.e("BOOKTAB", "removeItem chiamato ma item è nullo ");
		}
	}
	
	
	private void saveShapes() {
		// Saving runs at once, while the shapes layer on screen still belongs to this sheet.
		saveShapesDelayed();
	}
	
	/**
	 * Saves only shapes moved or changed since load: position and size converted back to sheet
	 * units, rotation, and z as the child index. Example: leftMargin 300 at scale 2 → x 150. When
	 * syncing, an "update" is queued.
	 */
	private void saveShapesDelayed() {
		RelativeLayout shapesLayer = (RelativeLayout) findViewById(R.id.shape_id_prefix);
		if(shapesLayer == null) {
			Log.e("BOOKTAB", "shapesLayer di sheet nulla");
		} else {
			int count = shapesLayer.getChildCount();
			int i = 0;
			while(i < count) {
				View child = shapesLayer.getChildAt(i);
				if(child instanceof ShapeView) {
					ShapeView v = (ShapeView)shapesLayer.getChildAt(i);
					RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) child.getLayoutParams();
					Shape object = (Shape) child.getTag();
					if(object == null) {
						Log.d("BOOKTAB", "Trovato figlio di tipo " + child.getClass().getCanonicalName() + " ma senza UUID");
					} else {
						if(v.isTouched()) {
							object.setX(getNotScaledLength(ps.leftMargin));
							object.setBTBID(getBtbid());
							object.setY(getNotScaledLength(ps.topMargin));
							object.setW(getNotScaledLength(ps.width));
							object.setH(getNotScaledLength(ps.height));
							object.setZ(i);
							object.setRotation(child.getRotation());
							mShapeManager.save(object);
							if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
								Log.d("BOOKTAB","SYNC shape " + object.getUUID() + " modificato");
								mStateQueueManager.queue(mCurrentState,object.getUUID(),"update","annotation",mVolumeId,mUnitBtbid,"shape");
							}
						} else {
							Log.d("BOOKTAB","ShapeView non toccata");
						}
					}
				}
				i++;
			}
		}
	}

	/**
	 * Questo method gestisce le notifiche dal video player
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Video activity results restore the fragment's position, playing state and subtitle
		// state; without a fragment, they are kept in fields.
		if(requestCode == RESULT_VIDEO) {
			switch(resultCode) {
			case Activity.RESULT_OK:
				Bundle extras = data.getBundleExtra("videoState");
				boolean videoPlaying = extras.getBoolean("VIDEOPLAYING");
				boolean videoSubtitle = extras.getBoolean("VIDEOSUBTITLE");
				int videoPosition = extras.getInt("VIDEOPOSITION");
				if(mVideoPlayerFragment != null) {
					Log.d("BOOKTAB","onActivityResult video: " + videoPosition + " " + videoPlaying + " " + videoSubtitle);
					mVideoPlayerFragment.resumeCurrentState(videoPosition, videoPlaying, videoSubtitle);
				} else {
					Log.d("BOOKTAB","onActivityResult SENZA  mVideoPlayerFragment: " + videoPosition + " " + videoPlaying + " " + videoSubtitle);
					mVideoPosition = videoPosition;
					mVideoSubtitle = videoSubtitle;
					mVideoPlaying = videoPlaying;
				} 
				break;
			}
		}
	}
	/**
	 * Divides by mScaleFactor and truncates.
	 */
	private int getNotScaledLength(float len) {
		return (int)(len / mScaleFactor);
	}

	/**
	 * Questo method segnala il cambio dallo stato fullscreen al suo opposto (e
	 * viceversa)
	 * 
	 * @param status
	 */
	@Override
	public void setFullscreen(boolean status) {
		
		// The current fragment is removed; going fullscreen adds a full-page layer and re-adds the
		// fragment into the sheet container.
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().remove(mVideoPlayerFragment).commit();
		if(status) {
			// Aggiungere una view al layout che occupi tutta la pagina
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			RelativeLayout relativeLayout = new RelativeLayout(mContext);
			relativeLayout.setId(R.id.sheet_relative_layout_video_id);
			mRelativeLayout.addView(relativeLayout, lp);

			// poi aggiungerci il framelayout
			fm.beginTransaction().add(R.id.ext_sheet_container, mVideoPlayerFragment, "videoplayer")
					.commit();
		}
	}

	protected void doBindDownloaderService()
	{
		// Binds through the application context; the flag lets onDestroy unbind only while it is
		// set.
		getApplicationContext().bindService(new Intent(this, ResourceDownloaderService.class), mResourceDownloaderConnection,Context.BIND_AUTO_CREATE);
		mDownloaderBound = true;
	} 

	protected void doUnbindDownloaderService()
	{
		if ( mDownloaderBound )
		{
			getApplicationContext().unbindService(mResourceDownloaderConnection);
			mDownloaderBound = false;
		}
	}

	@Override
	public Unit getUnit() {
		return mUnit;
	}
	
	/* Avvio download risorsa */
	@Override
	public void startDownloadResource(UnitBase unitBase, Resource res)
	{
		// Sends a start-download message to the service with the volume, the plusbook ISBN, the
		// unit ids and the resource type and label, then updates the resource state to 25. A null
		// unitBase leaves the unit ids empty.
		String unitId = "", unitBtbid = "";
		// ho unit o chapter?

		if (unitBase!=null)
		{
			Log.tagFiltering(".......ho unitBase");
			unitId = unitBase.getUnitId();
			unitBtbid = unitBase.getBtbidReal();
		}
		else
			Log.e("MANCANO PARAMETRI INFO UNITA CHAPTER O UNIT");

		if ( mUnitResourceManager==null )
			mUnitResourceManager = new UnitResourceManager(SheetActivity.this);

		// download della risorsa
		Message msg = new Message();                                  
		msg.what = ResourceDownloaderService.MSG_START_DOWNLOAD;          

		Bundle b = new Bundle();
		b.putString("volumeId", mVolumeId);
		b.putString("volumePlus", this.mPlusbookIsbn);
		b.putString("unitId", unitId);
		b.putString("unitBtbid", unitBtbid);
		b.putString("resourceType", res.getType());
		b.putString("resourceLabel", res.getLabel());
        
		msg.setData(b);

		Log.d("BOOKTAB","unit.getUnitId()"+unitId);
		try                                                           
		{                                                             
			mResourceService.send(msg);
			mUnitResourceManager.updateResourceState(mVolumeId, unitId, unitBtbid,res.getType(), 25);
		}                                                             
		catch (RemoteException e)                                     
		{                                                             
			Log.e("BOOKTAB",e.getMessage(),e);
		}
	}
	@Override
	public void onResourceDownloaded(String resLabel) {

		Toast.makeText(this, "Risorsa " + resLabel + " scaricata correttamente", Toast.LENGTH_SHORT).show();
	
	}

	@Override
	public void onResourceDownloadFailed(String resLabel) {

		Toast.makeText(this, "Errore scaricamento risorsa: " + resLabel, Toast.LENGTH_SHORT).show();
	
	}

	@Override
	public void finishActivity() {
		finish();
	}

	/**
	 * Adds the download animation fragment under the tag that onCreate and onSaveInstanceState
	 * look for, and starts its thread.
	 */
	@Override
	public void showFragmentDownloading(String resType,View v) {
		//animazione download all'avvio della risorsa
		ResourceDownloadingFragment fragment = new ResourceDownloadingFragment();
		fragment.setResourceType(resType);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.sheet_content, fragment, "f_resource_downloading");
		ft.show(fragment);
		ft.commit();

		mDht = new DownloadingHandlerThread();
		mDht.downloadingThread(-1, resType, mVolumeId, mVolume.getUnit(mUnitId),mUnitResourceManager, fragment, v);
		mDht.setIsadded(true);
	}
	
	//dictionary
	private void openDictionary(final String dictionary_id)
	{
		// If the same dictionary is already open, nothing happens. Another open dictionary is
		// replaced at once, or after confirmation when it is still downloading.
		Fragment check_fragment = mFragmentManager.findFragmentByTag("f_dictionary");
		if (check_fragment!=null)
		{
			if (((DictionaryFragment)check_fragment).getDictionaryId().equals(dictionary_id))
			{				
				return;
			}
			{
				if (((DictionaryFragment)check_fragment).isServiceDownloading())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SheetActivity.this);
					builder
						.setMessage(R.string.msg_stop_download_glossary)
						.setCancelable(false)
						.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								removeFragment();
								createDictionary(dictionary_id);
							}
						}
						)
						.setNegativeButton("No",null);
				
					AlertDialog diag = builder.create();
					diag.show();
				}
				else
				{
					removeFragment();
					createDictionary(dictionary_id);
				}
			}
		}
		else
		{
			createDictionary(dictionary_id);
		}
	}
	
	private void removeFragment()
	{
		// Removes the fragment and the inflated dictionary container together.
		Fragment f = mFragmentManager.findFragmentByTag("f_dictionary");
		mFragmentManager.beginTransaction().remove(f).commit();
		
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.sheet_content);
		rl.removeView(rl.findViewById(R.id.rl_external_dictionary));
	}

	private void createDictionary(String dictionary_id)
	{
		// Inflates the dictionary container into the sheet and puts a DictionaryFragment for this
		// volume, plusbook and glossary into it.
		RelativeLayout contentSheet = (RelativeLayout)findViewById(R.id.sheet_content);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout inflatedRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.dictionary_layout, null);
		
		contentSheet.addView(inflatedRelativeLayout);
		
		DictionaryFragment dictionaryFragment = new DictionaryFragment();
		dictionaryFragment.setParams(mVolumeId, this.mPlusbookIsbn, dictionary_id);
		FragmentTransaction trans = mFragmentManager.beginTransaction();
		trans.replace(R.id.rl_dictionary_fragment, dictionaryFragment, "f_dictionary");
		trans.commit();
	}

	
	public void closeDictionary(View view)
	{
		// Closing while the dictionary is downloading asks for confirmation first.
		DictionaryFragment df = (DictionaryFragment)mFragmentManager.findFragmentByTag("f_dictionary");
		if (df!=null)
		{
			if (df.isServiceDownloading())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SheetActivity.this);
				builder
					.setMessage(R.string.msg_stop_download_glossary)
					.setCancelable(false)
					.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							removeFragment();
						}
					}
					)
					.setNegativeButton("No",null);
					
				AlertDialog diag = builder.create();
				diag.show();
			}
			else
			{
				removeFragment();
			}
		}
	}

	@Override
	public boolean isBtbidEnable() {
		// True only when a sheet is loaded and that sheet has no btbid; it does not read
		// mBtbidEnable.
		if( mSheet != null && mSheet.getBtbid() == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * PDF reader callbacks; none of them does anything here.
	 */
	@Override
	public void OnPageChanged(int pageNumber) {
		
	}

	@Override
	public void OnPageDisplayed(Canvas canvas, int posX, int posY,
			int pageWidth, int pageHeight, int pageNumber, float zoomLevel) {
		
	}

	@Override
	public void OnSelecting() {
		
	}

	@Override
	public void OnSelectEnd(String text) {
		
	}

	@Override
	public void OnLongPress() {
		
	}

	@Override
	public void doChangeProgessBarVisibility(boolean status) {
		
	}

	/**
	 * Menu-fragment callbacks; they do nothing and return false or null.
	 */
	@Override
	public boolean onOpenAppunti() {
		return false;
	}

	@Override
	public void handleSlideMenu() {
		
	}

	@Override
	public boolean onOpenAbout() {
		return false;
	}

	@Override
	public void doLock() {
		
	}

	@Override
	public boolean onLogout() {
		return false;
	}

	@Override
	public void doCloseFlipbar(int position) {
		
	}

	@Override
	public boolean onOpenAccount() {
		return false;
	}

	@Override
	public boolean onOpenCloud() {
		return false;
	}

	@Override
	public void doRefresh() {
		
	}

	@Override
	public AccountManager getAccountManager() {
		return null;
	}

	@Override
	public String getVolumeId() {
		return null;

	}

	@Override
	public Volume getVolume() {
		return null;
	}

	@Override
	public void handleSlideMenuLeft() {
		
	}

	@Override
	public void doCloseFlipbarLeft(int position) {
		
	}

	@Override
	public boolean onOpenClassiVirtuali() {
		return false;
	}


	@Override
	public boolean onCloseFragment(boolean withAnimation) {
		return false;
	}

	@Override
	public boolean onCloseFragmentLeft(boolean withAnimation) {
		return false;
	}

	@Override
	public boolean isMediaPlayerPlaying() {
		return false;
	}

	@Override
	public boolean isVirtualClassActive(String virtualClassId, String myuserId) {
		return false;
	}
	
	@Override
	public BooktabApiAAHCProvider getBooktabApiProvider() {
		return null;
	}

	@Override
	public BooktabApplication getBooktabApplication() {
		return null;
	}

	@Override
	public void changeVirtualStatePublic(String btbId, String badgeColor,String text) {
		
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		
	}

	/**
	 * Moves shapes in move mode. ACTION_DOWN on a new view deactivates the previous one and
	 * activates this one; on the active view, the Resizable may claim the gesture, and later moves
	 * then go to its gestureHandler. ACTION_MOVE drags by the raw finger delta, clamped per axis
	 * to the parent. A second finger stops dragging until the next down.
	 */
	class ShapeMoverTouchListener implements View.OnTouchListener 
    {

	    @Override
	    public boolean onTouch(View view, MotionEvent event) 
	    {
	        RelativeLayout pv = (RelativeLayout)view.getParent();
	        
	        if (pv == null)
	        {
	        	Log.e("BOOKTAB", "Il parent della view toccata è nulla!?");
	        	return false;
	        }

	        switch (event.getAction() & android.view.MotionEvent.ACTION_MASK)
	        {

	        case android.view.MotionEvent.ACTION_DOWN:

	            mDoubleTouch = false;

	            if (mTouchedView != null) 
	            {
	            	
	                if (mTouchedView != view) 
	                {

	                	if (mTouchedView instanceof Resizable)
	                    {
	                        ((Resizable)mTouchedView).setActive(false);	                    	
	                        mTouchedView.invalidate();
	                    }
	                	
	                	mTouchedView = null;

	                }
	                else
	                {
	                	// Start point for the next move delta.
	                	_startX = (int) event.getRawX();
	                    _startY = (int) event.getRawY();
	                	if (view instanceof Resizable)
		                {
	    	                mViewConsumer = ((Resizable)view).gestureHandler(event);
	    	                if (mViewConsumer)
	    	                {
	    	                    return true;
	    	                }	                	
		                }
	                }
	            }

	            // When the user touch a view
	            if (mTouchedView == null)
	            {
	            	if (view instanceof Resizable)
	            	{
		                mTouchedView = view;
		                
		                mTouchedView.bringToFront();
		                
		                ((Resizable)(mTouchedView)).setActive(true);

	                    _startX = (int) event.getRawX();
	                    _startY = (int) event.getRawY();
	                    
    					SvgDrawableView drawView = (SvgDrawableView) SheetActivity.this.findViewById(R.id.drw_id_prefix);

						if (drawView !=  null){
	                        drawView.setChangedActiveView(view);
                        } 
	            	}
	            }
	            break;

	        case android.view.MotionEvent.ACTION_UP:
	        	
	            mViewConsumer = false;
	            break;
	            
	        case android.view.MotionEvent.ACTION_MOVE:

	            if (mDoubleTouch) break;

        		if (mViewConsumer  && view instanceof Resizable)
        		{
                    return ((Resizable)view).gestureHandler(event);
        		}

	        	// Marks the shape so saveShapesDelayed stores it.
	        	if (view instanceof ShapeView)
	        	{
	        		  ((ShapeView)view).setTouched(true);
	        	}
	        	
	            // Delta since the last accepted point, positive when the finger moved left or up.
	            // Example: start 500, now 480 → x 20, so a leftMargin of 100 becomes 80.
	            int     x = _startX - (int) event.getRawX();
	            int     y = _startY - (int) event.getRawY();
	            
	            if (view instanceof View) 
	            {
	                RelativeLayout.LayoutParams    params = (RelativeLayout.LayoutParams)view.getLayoutParams();
	                
	                int l = params.leftMargin;
	                int t = params.topMargin;
	                
	                int w = pv.getWidth();
	                int h = pv.getHeight(); 
	                
	                // An axis moves only if the view stays inside the parent; otherwise its start
	                // point is kept, so the delta on that axis keeps growing.
	                if (  (l-x) >= 0 
	                   && (l-x + view.getWidth() <= w)
	                   ) 
	                {
	                	l = l-x;

	                    _startX = (int) event.getRawX();
	                } 
	                if (  (t-y) >= 0 
	                   && (t-y + view.getHeight() <= h)
	                   ) 
	                {
	                	t = t-y;
	                	
	                    _startY = (int) event.getRawY();
	                }
	                params.leftMargin = l;
	                params.topMargin  = t;
	                
	                view.setLayoutParams(params);
	            }
	            break;
	        case android.view.MotionEvent.ACTION_POINTER_DOWN:
	            mDoubleTouch = true;
	            break;

	        case android.view.MotionEvent.ACTION_POINTER_UP:
	            mViewConsumer = false;
	            break;
	        }

	        // Every event is consumed.
	        view.invalidate();
	        return true;
	    }

	    /**
	     * Raw start point of the drag, and whether the Resizable owns the gesture.
	     */
	    private int     _startX;
	    private int     _startY;
	    private boolean mViewConsumer = false;
    }
	
	/**
	 * Spinner listener shared by one exercise. Each selection stores the position on the adapter,
	 * and with feedback a wrong option shows a toast and resets to 0. The reset-to-normal flag is
	 * one-shot: a programmatic selection arrives disarmed and only re-arms it, and the next
	 * selection writes status "normal".
	 */
	private class SelectableFeedback 
	implements AdapterView.OnItemSelectedListener 
	{
		private boolean mFeedback = false;
		private String mExerciseBtbid = null;
		
		public SelectableFeedback(boolean feedback, String exercise_btbid)
		{
			mFeedback = feedback;
			mExerciseBtbid = exercise_btbid;
		}
		
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	    {
	    	
	    	// Read-only sheets ignore selections.
	    	if (mReadOnly) return;
	    	
	    	Spinner spinner = (Spinner) parent;
	    	
			OptionAdapter adapter = (OptionAdapter)spinner.getAdapter();
			
			adapter.setCurrentPosition(position);
	    	
	    	if (mFeedback)
	    	{

	    		Option option = (Option) adapter.getItem(position);
	    		
	    		if (!option.isCorrect()) 

	    		{
	    			Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
	    			spinner.setSelection(0);
	    		} 
	    	}

	    	if (mExerciseBtbid != null)
	    	{
		    	if (adapter.isResetToNormal())
		    	{
		    		SharedPreferences.Editor editor = getEditorNew();
			    	
			    	if (editor != null)
		        	{
	    				editor.putString
		        		(
		        			mExerciseBtbid,		        			
		        				"{\"exercise_btbid\":\""+mExerciseBtbid+"\",\"type\": \"exercise_status\", \"status\": \"normal\"}"
	                		);
		    		
	    				editor.commit();
		    		}
		    	}
		    	else
		    	{
		    		adapter.setResetToNormal(true);
		    	}
	    	}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) 
	    {}
	    
	    	
	}	
	
	/**
	 * Drop handling, used three ways: a target container in version two, an item container in
	 * version one, and the page layer (catchAll), which sends dropped elements home.
	 */
	class MyDragListener implements View.OnDragListener
	{

		private boolean feedback;
		private boolean multiple;
		private DraggableExercise draggableExercise;
		private boolean catchAll = false;
		
		public MyDragListener(
								DraggableExercise draggableExercise, 
								Target target
							 )
		{
			
			this.draggableExercise = draggableExercise;
			this.feedback = this.draggableExercise.isFeedback();
			this.multiple = target.isMultiple();
			

		}
		
		public MyDragListener(
								DraggableExercise draggableExercise, 
								boolean multiple
							 )
		{
			
			this.draggableExercise = draggableExercise;
			this.feedback = this.draggableExercise.isFeedback();
			this.multiple = multiple;
			

		}
		
		/**
		 * @param catchAll puts any dropped element back at its original position in the sheet
		 */
		public MyDragListener(boolean catchAll)
		{
			
			// Used for the page layer; catch-all drops do not need the exercise.
			this.catchAll = catchAll;

		}


		@Override
		public boolean onDrag(final View v, DragEvent event) 
		{
			int action = event.getAction();
			
			final View view = (View) event.getLocalState();
			
			switch (action) 
			{
			
				// A single container that already holds a child returns false and gets no further
				// events for this drag, so it cannot receive the drop.
				case DragEvent.ACTION_DRAG_STARTED:

					Log.d("BOOKTAB", "onDrag"+v.getClass().getCanonicalName());
					
					if (v instanceof LinearLayout) 
					{
						LinearLayout l = (LinearLayout)v;
						
						if (!multiple)
						{
							if (l.getChildCount() > 0)
							{
								return false;
							}
						}


					}

					if (v instanceof FlowLayout) 
					{
						FlowLayout l = (FlowLayout)v;
						if (!multiple)
						{
							if (l.getChildCount() > 0)
							{
								return false;
							}
						}
					}					

					break;
					
				case DragEvent.ACTION_DROP:
					

					// Drops on the page send the element back to its home position, at its saved
					// size for images. An element whose parent is a RelativeLayout, as the page
					// layer is, refuses the drop.
					if (catchAll)
					{
						DraggableElement element = (DraggableElement)view.getTag();
						
						if (element == null) return false;
						
						// Prima dobbiamo rimuovere la view dal suo eventuale padre
						ViewGroup parentView = (ViewGroup) view.getParent();
						
						if (parentView instanceof RelativeLayout)
						{
							// Se è nella view di base allora non deve essere movibile
							return false;
						}
						parentView.removeView(view);

						int leftMargin = (int) (element.getX()*mScaleFactor);
						int topMargin  = (int) (element.getY()*mScaleFactor);

						int w =  LinearLayout.LayoutParams.WRAP_CONTENT;
						int h =  LinearLayout.LayoutParams.WRAP_CONTENT;

						RelativeLayout.LayoutParams layoutParams;

						// questo lo facciamo per recuperare le misure della immagine 
						if (view instanceof ImageView)
						{
							int ow = (Integer) view.getTag(R.id.original_w_pos);
							int oh = (Integer) view.getTag(R.id.original_h_pos);

							w = ow;
							h = oh;
							
							layoutParams = new RelativeLayout.LayoutParams(w,h);
						}
						else
						{
							layoutParams = new RelativeLayout.LayoutParams(w,h);
						}
					
						layoutParams.leftMargin = leftMargin;
						layoutParams.topMargin  = topMargin;

						mRelativeLayout.addView(view,layoutParams);

						view.setVisibility(View.VISIBLE);

						mDraggableChanged = true;

						return true;

					}

					// abbiamo dei controli aggiuntivi se c'è feedback
					if(this.feedback) 
					{
						
						if (this.draggableExercise.getVersion() == 1) 
						{
								if( !( (String)(view.getTag()) ).equals( 
										( (String)v.getTag() )
									)
								) 
								{
									Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
									return false;
								} 
								else 
								{
									mDraggableChanged = true;
									
								}
						} 
						else 
						{
							if ( this.draggableExercise.getVersion() == 2) 
							{
		
								Target currentTarget = (Target)v.getTag();

								DraggableElement element = (DraggableElement)view.getTag();
								
								boolean targetFit = false;
								
								for (Integer target : element.getTargets())
								{
									if (currentTarget.getId() == target.intValue())
									{
										targetFit = true;
										break;
									}
								}
									
								if(!targetFit) 
								{
									Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
									return false;
								} 
								else 
								{
									mDraggableChanged = true;
									
								}
							}
						}
					}

					// Prima dobbiamo rimuovere la view dal suo eventuale padre
					ViewGroup parentView = (ViewGroup) view.getParent();
					// Accepted drops move the view into the container with wrap-content size.
					parentView.removeView(view);

					view.setVisibility(View.VISIBLE);
					
					final ViewGroup viewTargetParent = (ViewGroup) v;

					viewTargetParent.addView(view, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));					
					
					viewTargetParent.invalidate();

					mDraggableChanged = true;
					
					break;
				
				case DragEvent.ACTION_DRAG_ENDED:

					// A drop that was not accepted shows the dragged view again
					if (!event.getResult() && !view.isShown()) 
					{
						view.post
						(
								new Runnable() 
								{
									@Override
									public void run() 
									{
										view.setVisibility(View.VISIBLE);									
									}
								}		
						);
					}

				
				default:
					break;
			}
			
			return true;

		}
		
	}	
	
	
    /**
     * Static handler that holds the activity weakly, so queued messages do not keep a finished
     * activity reachable. Each message calls one activity method on the main thread.
     */
    static class PageHandler extends Handler 
    {
        static final int	MSG_SPINNER_RESET	= 1;
        static final int	MSG_EMAIL_SENT      = 2;
        static final int	MSG_EMAIL_FAILED    = 3;
        
        static final int    MSG_CURRENT_STATE   = 4;
        private final WeakReference<SheetActivity> mTarget;

        PageHandler(SheetActivity target) 
        {
            mTarget = new WeakReference<SheetActivity>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SheetActivity    target = mTarget.get();
            Bundle          data = msg.getData();
            
            // The activity may already have been collected
            if (target == null) return;
            
            switch (msg.what)
            {
            case MSG_SPINNER_RESET:
            	
            	if (data.getBoolean("reset", false))
            	{
                	target.setSpinnerPosition(msg.arg1, msg.arg2, true);
            	}
            	else
            	{
                	target.setSpinnerPosition(msg.arg1, msg.arg2, false);            		
            	}
            	break;

            case MSG_EMAIL_SENT:

            	target.onEmailSent();
            	break;

            case MSG_EMAIL_FAILED:

            	target.onEmailError((String) msg.obj);
            	break;

            case MSG_CURRENT_STATE:

            	target.setCurrentState();
            	break;

            default:
                break;
            }
        }

        /**
         * arg1 carries the spinner's view id and arg2 the position, as setSpinnerPosition reads
         * them.
         */
        public void sendSpinnerPosition(int position_0, int position_1, boolean reset)
        {
            Message   msg   = new Message();
            
            msg.what = MSG_SPINNER_RESET;
            
            msg.arg1 = position_0;
            msg.arg2 = position_1;

            Bundle data = new Bundle();
            data.putBoolean("reset", reset);
            
            msg.setData(data);
            
            sendMessage(msg);
            
        }        
        
        /**
         * Reports a successful send to onEmailSent.
         */
        public void emailSent()
        {
            Message   msg   = new Message();
            
            msg.what = MSG_EMAIL_SENT;
            
            sendMessage(msg);
        	
        }

        /**
         * Passes the error text in obj to onEmailError.
         */
        public void emailFailed(String message)
        {
            Message   msg   = new Message();
            
            msg.what = MSG_EMAIL_FAILED;
            
            msg.obj = message;
            
            sendMessage(msg);
        	
        }

        /**
         * Asks the activity to refresh the audio time and seek bar.
         */
        void sendGetCurrentState() 
        {
            Message   msg   = new Message();
            
            msg.what = MSG_CURRENT_STATE;
            
            sendMessage(msg);
        	
        }
    }

	/**
	 * More menu-fragment callbacks with no effect here.
	 */
	@Override
	public boolean onOpenQuadernoPlus() {
		return false;
	}

	@Override
	public boolean onOpenVolumesMaps(){
		return false;
	}
	@Override
	public boolean onOpenMaps() {
		return false;
	}

	@Override
	public boolean onOpenSegnalibri() {
		return false;
	}

	@Override
	public boolean onOpenSettings() {
		return false;
	}

	@Override
	public boolean onOpenFragment(Fragment fragment, String tag) {
		return false;
	}

	@Override
	public void setVirtualClassId(String mClassToken, String name) {
		
	}

	@Override
	public void onOpenUnit(String id, String cover, String title) {
		
	}

	@Override
	public void onOpenUnit(String id, String cover, int session) {
		
	}

	@Override
	public void terminateMediaPlayer() {
		
	}

}
