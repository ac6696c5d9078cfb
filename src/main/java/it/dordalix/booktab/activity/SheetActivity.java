package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.exercise.InputableExercise;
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
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.PDFSimpleView;
import it.dordalix.booktab.view.StoppableHorizontalScroll;
import it.dordalix.booktab.view.StoppableScrollView;
import it.dordalix.booktab.view.SvgDrawableView;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity implements OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

    private static final int TICKABLE_ID_PREFIX = 11000;

    private static final int SELECTABLE_ID_PREFIX = 10000;

	private static final int DRAGGABLE_ID_PREFIX = 32100;
	private static final int DRAGGABLE_TRGT_ID_PREFIX = 32200;

    private static final int EDIT_ID_PREFIX = 43210;

    public static final int DRW_ID_PREFIX = R.id.drw_id_prefix;
    public static final int DRWOLD_ID_PREFIX = R.id.drw_old_id_prefix;

    public static final int AUDIO_ID_PREFIX = 34000;

    private static final int INPUTABLE_ID_PREFIX = 65432;

    public static final int IMG_ID_PREFIX = 54321;
    public static final int VIDEO_ID_PREFIX = 55700;

    public static final int SHAPE_ID_PREFIX = R.id.shape_id_prefix;

    public static final int RESULT_VIDEO = 1111;
    public static final String EXTRA_VIDEOPLAYING = "VIDEOPLAYING";
    public static final String EXTRA_VIDEOPOSITION = "VIDEOPOSITION";
    public static final String EXTRA_VIDEOSUBTITLE = "VIDEOSUBTITLE";

    public static final String PREFS_NAME = "SheetPrefs";

    private static final String EXTRA_VID = "evid";
    private static final String EXTRA_UID = "euid";
    private static final String EXTRA_PID = "epid";
    private static final String EXTRA_SID = "esid";
    private static final String EXTRA_MSID = "emsid";
    private static final String EXTRA_LINK_BTBID = "linkbtbid";
    private static final String EXTRA_DEEP_MULTISHEET_ID = "deepmsid";

    private String mVolumeId;
    private String mUnitId;
    private int mPageId = 0;
    private int mSheetId = 0;
    private String mSheetBtbid = "";
    private String mUnitBtbid;
    private int mMultiSheetId = 0;
    private String mLinkBtbid = "";
    private boolean mDeeperSheet = false;
    private int mParentMultiSheetId = 0;
    private String mLinkBtbidCheck = null;

    private Activity mContext;
    private BooktabApplication mApplication;
    private FragmentManager mFragmentManager;

    private Bitmap mImage;

    private String mSheetMode;
    private String mLinkMode;

    private Volume mVolume;
    private Unit mUnit;
    private Sheet mSheet;
    private SparseArray<LinkTarget> mSheets;

    private RelativeLayout mRelativeLayout;

    private DisplayMetrics mMetrics;
    private int[][]        mPagesSizes;

    private StoppableScrollView mScrollView;
    private StoppableHorizontalScroll mHScroll;
    private RelativeLayout mRelativeLayoutExternal;
    private ImageView m_image_view;
    private View mTouchedView;
    private SvgDrawableView mDrawingView;
    private HashMap<Img, ArrayList<View>> mImgViews;
    private Typeface mTypeFace;

    private int mImageSizeX = 0;
    private int mImageSizeY = 0;
    private int mZoom = 1000;
    private int mRotation = 0;
    private float mScaleFactor = 1.0f;
    private int mDrawingViewX = -1;
    private int mDrawingViewY = -1;

    private boolean areResultsVisible = false;

    private UnitResourceManager mUnitResourceManager;

    private static final boolean DEBUG_RESULT_DV2 = false;

    private static final int K_MAX_WIDTH  = 1950;
    private static final int K_MAX_HEIGHT = 1950;

    private static final int K_TEXT_MIN_SIZE = 12;

    PageHandler mDelayedRenderer = new PageHandler(this);

    private TextAreaManager mTextAreaManager = new TextAreaManager(this);
    private InkManager mInkManager = new InkManager(this);
    private ShapeManager mShapeManager = new ShapeManager(this);
    private ShapeMoverTouchListener mShapeMoverTouchListener;
    private ShapeTouchListener mShapeTouchListener;

    private boolean mMovingObject = false;
    private boolean mDoubleTouch = false;

    private String mInitialExercisesStatus = "normal";

    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;
    private boolean mBtbidEnable = false;

    private AccountManager mAccountManager;

    private boolean mTickableChanged = false;
    private boolean mHiddenChanged = false;
    private boolean mDraggableChanged = false;
    private boolean mInputableChanged = false;
    private boolean mNoTriggerInputTextChange = false;

    private String mVideoCurrentUrl;

    private WebView mEmbedVideoWebView;
    private VideoPlayerFragment mVideoPlayerFragment;
    private boolean mVideoPlaying;
    private boolean mVideoSubtitle = false;
    private int mVideoPosition = 0;

    public static final String EXTRA_VIDEOURI = "VIDEOURI";

    private String mPlusbookIsbn = "";
    private Volume.PlusBook mPlusbook = null;

    private boolean mAborting = false;

    private PDFSimpleView m_reader = null;
    private Document m_main_doc;

    private String mVirtualClassId = "";
    private boolean mReadOnly = false;

    private boolean restartAlways = true;

    private GestureDetector mFlingDetector;

    private int mMinScaledFlingVelocity;

    class ShapeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touch coordinates are divided by the current scale so shapes are placed in unscaled
            // sheet coordinates, e.g. x 300 at scale 1.5 gives 200.
            int x = (int) (motionEvent.getX() / mScaleFactor);
            int y = (int) (motionEvent.getY() / mScaleFactor);
            addShape(x, y);
            return true;
        }

    }

    private class SlideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return mFlingDetector.onTouchEvent(motionEvent);
        }
    }

    private SlideTouchListener mSlideTouchListener;

    private boolean mUserSeeking = false;
    private boolean mUpdateSeekBar = false;
    private MediaPlayer mMediaPlayer;
    private Audio mCurrentAudio = null;

    /*
    * Listener della seekbar del player audio: aggiorna il tempo corrente e sposta il player al rilascio
    * */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private int mCurrentPosition = 0;
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only user-driven changes update the time label and remember the target; the player
            // seeks once, when the drag ends.
            if (b) {
                mCurrentPosition = i;
                TextView tv_current = (TextView) findViewById(R.id.ap_tv_current_time);
                tv_current.setText(DateUtils.milliToTime(mCurrentPosition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mMediaPlayer == null) return;
            mUserSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking is cleared before the null check so the flag never stays set after the
            // player has been released.
            mUserSeeking = false;
            if (mMediaPlayer == null) return;
            mMediaPlayer.seekTo(mCurrentPosition);
        }
    };

    private View.OnTouchListener mStopScrollViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Log.d("BOOKTAB", "CHILD TOUCH");
            // Stops the parent scroll view from taking the gesture; returning false lets the child
            // still handle the touch.
            mScrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };
    /*
    * METODI DI DOWNLOAD RISORSE
    * */

    private ResourceMissingHandler mResourceMissingHandler;

    private DownloadingHandlerThread mDht;
    private boolean mDownloaderBound;

    private ImageView mOldDrawingView;

    private DownloadResourceFromSheetHandler mResourceHandler = new DownloadResourceFromSheetHandler(this);

    Messenger mResourceService = null;
    final Messenger mMessenger = new Messenger(mResourceHandler);

    private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Message code 2 unregisters this client; a failure is ignored because the connection
            // is already gone.
            try
            {
                // 2: deregistrazione del client
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            }
            catch (RemoteException e) {}
            mResourceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Message code 1 registers mMessenger as the reply target so download updates reach
            // mResourceHandler.
            mResourceService = new Messenger(iBinder);
            try {
                // 1: registrazione del client
                Message msg = Message.obtain(null, 1);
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

    private String getPageId(int page) {
        return getPageId(mUnit.getPages(), page);
    }

    /**
     * Maps a page index to its page id; when the page has no explicit id, the unit's first page
     * number plus the index is used, e.g. first page 5 and index 2 give "7".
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
     * Falls back to a synthetic "urn:volume:unit:index" btbid when the page or its btbid is
     * missing.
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

        doBindDownloaderService();

        mUnitResourceManager = new UnitResourceManager(this);

        Bundle extras = getIntent().getExtras();

        // Saved instance state takes priority over the launch intent. With a link btbid the sheet
        // is a deeper one and the current multisheet id becomes the parent.
        if ( savedInstanceState != null ) {
            mVolumeId = savedInstanceState.getString(EXTRA_VID);
            mUnitId = savedInstanceState.getString(EXTRA_UID);
            mPageId = savedInstanceState.getInt(EXTRA_PID);
            mSheetId = savedInstanceState.getInt(EXTRA_SID);
            mMultiSheetId = savedInstanceState.getInt(EXTRA_MSID, 0);
            if (savedInstanceState.containsKey(EXTRA_LINK_BTBID)) {
                mLinkBtbid = savedInstanceState.getString(EXTRA_LINK_BTBID);
                mDeeperSheet = true;
                mParentMultiSheetId = mMultiSheetId;
                // Only on restore is the deep multisheet id read from its own key; on first launch
                // the multisheet id stays equal to the parent.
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
        mApplication.initRadaee(this);

        mFragmentManager = getFragmentManager();

        setContentView(R.layout.sheet);

        // Set before rendering so that filling inputs with saved values is not reported as a user
        // change.
        mNoTriggerInputTextChange = true;

        // The minimum fling velocity is ten times the system value, so only fast swipes count as
        // slides.
        mMinScaledFlingVelocity = ViewConfiguration.get(this).getScaledMinimumFlingVelocity()*10;

        mAccountManager = new AccountManager(this);

        new VolumeManager(mContext);

        // mVirtualClassId is initialised to "" and, in the code shown, never changes before this
        // check, so the app manager's state is used. In the other branch, students get read-only
        // mode and a hidden toolbar.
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

        startRender();

        // Reattaches a downloading fragment that survived recreation and restarts its download
        // thread; this needs mVolume, so it must come after startRender.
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
     * Handles the close item by finishing the activity; any other item goes to the default
     * handling.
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
     * Builds the legacy key prefix "#volume#unit#page#sheet#multisheet" that the migrator uses to
     * find old entries; the field order must match how they were written.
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
     * Copies this sheet's old-format saved state into the btbid-keyed preferences once per sheet.
     * A per-unit flag file records each migrated sheet btbid, so later calls return early.
     * Read-only mode and units without a btbid are skipped.
     */
    private void migrateUnit() {
        if(mReadOnly) return;
        if ( mUnit.getBtbid() == null ) return;
        mSheetBtbid = mSheet.getBtbid();
        SharedPreferences ssmb = getSharedPreferences("SheetPrefs#sheetmig#"+mVolumeId+"#"+mUnitId, MODE_PRIVATE);
        if ( ssmb.getBoolean(mSheetBtbid, false)) {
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
        // The new data is committed before the sheet is marked as migrated, so a failure between
        // the two repeats the migration rather than losing it.
        newSheetEditor.commit();
        ssmb.edit().putBoolean(mSheetBtbid, true).commit();
    }

    @Override
    protected void onDestroy() {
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
        // When aborting, the media player is not closed and nothing is saved; the download thread
        // is always detached.
        if (!mAborting) {

            /* CHIUDO MEDIAPLAYER */
            if (mMediaPlayer!=null) {
                closeMediaPlayer();
            }

            onSave();
            if (mEmbedVideoWebView!=null)
                mEmbedVideoWebView.onPause();
        }
        if (mDht!=null) mDht.setIsadded(false);
        super.onPause();
    }

    /**
     * Saves every inputable exercise of the sheet in order, carrying the input counter from one
     * exercise to the next so view ids stay aligned.
     */
    private void saveInputables(boolean stateQueue, String keyPrefix, SharedPreferences.Editor editor, SharedPreferences prefs){
        ArrayList<InputableExercise> editExercises = mSheet.getInputableExercises();
        if (editExercises == null) return;
        String exerciseBtbid = null;
        int ninput = 0;
        // The first exercise uses the bare prefix and later ones append "#" plus the index, e.g.
        // prefix, prefix#1, prefix#2. With a null prefix every exercise gets a null key prefix.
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
     * Saves one inputable exercise and returns the next global input index, which the caller
     * passes to the following exercise. Without btbids, values are keyed by prefix, "#inpt#" and
     * index; with btbids, each input is stored as a JSON object under its own btbid.
     */
    private int saveInputable(InputableExercise exercise, boolean stateQueue, String keyPrefix, SharedPreferences.Editor editor, SharedPreferences prefs, int ninput){
        if(exercise != null) {
            ArrayList<Input> inputs = exercise.getInputs();
            // -1: non ancora verificato, 1: esercizio nuovo, 0: esercizio già salvato
            int isNewExercise = -1;
            JSONArray items_array = new JSONArray();
            for ( int i = 0; i < inputs.size(); i++ ) {
                Input input = inputs.get(i);
                // Input fields are looked up by INPUTABLE_ID_PREFIX plus a running index shared
                // across all exercises of the sheet, so the id order must match the order inputs
                // were created; a missing view still advances the counter.
                EditText input_edit = (EditText) findViewById(INPUTABLE_ID_PREFIX + ninput);
                if (input_edit != null) {
                    String text = input_edit.getText().toString();
                    if (!mBtbidEnable) {
                        editor.putString(keyPrefix + "#inpt#" + i, text);
                        editor.putInt(keyPrefix + "#inptc#" + i, input_edit.getTextColors().getDefaultColor());
                    } else {
                        // Only the first input that has a view decides whether the exercise is
                        // new: if its btbid is absent from prefs the queued action is "create",
                        // otherwise "update". This must run before the editor writes that key.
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
                // The counter advances even when no EditText was found, so the next input keeps
                // its matching id; moving this inside the null check would shift every following
                // id.
                ninput++;
            }

            // A state entry is queued only when inputable fields changed; its status comes from
            // the exercise's stored JSON, and "normal" is used when there is none or it has no
            // "status".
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
                    // If no input view was found, isNewExercise stays -1 and the action falls to
                    // "create".
                    mStateQueueManager.queue(mCurrentState, exercise.getBtbid(), ((isNewExercise == 0) ? "update":"create"), "exercise_state", mVolumeId, mUnitBtbid, jState.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        }
        return ninput;
    }

}
