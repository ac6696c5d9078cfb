package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.BookMark;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.handler.DownloadResourceFromSheetHandler;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.LinkerManager;
import it.dordalix.booktab.manager.PDFNewManager;
import it.dordalix.booktab.manager.PostitManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.provider.VirtualClassroomProvider;
import it.dordalix.booktab.server.SimpleWebServer;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VirtualClassUtil;
import it.dordalix.booktab.vcr.core.Classroom;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.UnitCommonView;
import it.dordalix.booktab.view.UnitKitabooCachedView;
import it.dordalix.booktab.view.UnitKitabooView;
import it.dordalix.booktab.view.UnitPdfView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UnitNewActivity extends VolumeBaseActivity implements
        PostitDialog.PostitDialogListener, OnStoppableViewActionListener,
        UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener,
        OnVirtualClassChangeListener,
        ResourceMissingInterface,
        NavigationView.OnNavigationItemSelectedListener
{

    public static final int K_RESULT_SEARCH = 66;
    public static final int K_RESULT_DOWNLOADALL_UNIT = 6;
    static final int RESULT_THUMB_PAGE = 3;
    public static final int RESULT_THUMB_PAGE_FOUNDED = 67;
    public static final int RESULT_SHEET_ACTIVITY = 4;

    public static final String PREFS_KEY_LAST_VOLUME = "last_volume_opened";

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
            // Touch coordinates are in scaled view pixels. Dividing by mCurrentScale gives
            // unscaled page units, so a touch at x=300 at scale 1.5 stores page_x=200. The int
            // cast truncates toward zero.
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

            // Same mapping as ShapeTouchListener: view pixels divided by the current scale,
            // truncated to int page coordinates.
            int page_x = (int) (motionEvent.getX() / scale);
            int page_y = (int) (motionEvent.getY() / scale);
            // The cast assumes this listener is only attached to RelativeLayout views. Any other
            // view type throws ClassCastException.
            RelativeLayout rl = (RelativeLayout) view;

            addPostIt(rl, page_x, page_y);
            return true;
        }
    }

    Handler mSlidingHandler = new Handler();

    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("BOOKTAB", "Finito di fare lo slide");
            deleteExtraSidePages();
        }
    };

    /**
     * Handler that runs UnitNewActivity work on the thread that built it. It holds the activity
     * only weakly, so queued messages do not keep a destroyed activity alive, and messages that
     * arrive after the activity is collected are dropped.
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
            // The activity may already be collected by the time a queued message runs; in that
            // case the message is ignored.
            if (target == null)
                return;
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

    private AlertDialog mFetchingLinkWaitingDialog;
    private int etype;

    public static final String PREFS_NAME = "UnitPrefs";
    private SharedPreferences mSharedPreferences;
    public static final int PORT = 19745;

    private DownloadResourceFromSheetHandler mResourceHandler = new DownloadResourceFromSheetHandler(this);
    Messenger mResourceService = null;
    final Messenger mMessenger = new Messenger(mResourceHandler);

    private File mTempDir;
    private File contentHidden;

    private SimpleWebServer mServer;
    private Unit mUnit;
    private UnitBase mUnitBase;
    private String mUnitId;
    private int mPageId = 0;
    private int multiSheetId = 0;
    private int mLinkId = -1;
    private int mPageForLinkId = -1;
    private String mCallbackUnitId;
    private int mCallbackPageId;
    private String mOriginalIsbn;
    private BasePageUtil mPageUtil;
    private int[][] mPagesSizes;

    private Menu mMenu = null;
    boolean mMenuFix = false;
    private int gap;
    private RelativeLayout mDecorView;
    private RelativeLayout rl_container; // RelativeLayout that contains a single page
    private ImageButton mButtonToBeCliked; //use for dim and undim the button

    private int m_goto_pageno = -1;
    private String m_page_btbid = null;
    private String m_link_btbid = null;

    private boolean mFromBooktabLink = false;

    private ArrayList<Integer> mBookmarks = new ArrayList<>();

    // Activity State
    float mCurrentScale = 1.0f;

    // delayed pageId to be rendered
    private PageHandler mDelayedRenderer = new PageHandler(this);
    SparseIntArray sparseArrayPages = new SparseIntArray();

    private PostitManager mPostitManager = new PostitManager(this);
    private InkManager mInkManager = new InkManager(this);
    private ShapeManager mShapeManager = new ShapeManager(this);
    private BookmarkManager mBookMarksManager = new BookmarkManager(this);
    private LinkerManager mLinkersManager = new LinkerManager(this);
    private TextAreaManager mTextAreaManager = new TextAreaManager(this);

    private NoteTouchListener mNoteTouchListener;
    private ShapeTouchListener mShapeTouchListener;
    private ShapeMoverTouchListener mShapeMoverTouchListener;

    private boolean mStartingUp = true;

    private boolean mMovingObject = false;

    //Keep track of page number with the sidemenu show
    private int sideLeftPage = -1;
    private int sideRightPage = -1;

    private boolean mDoubleTouch = false;
    private String mCurrentState = null;

    private StateQueueManager mStateQueueManager = null;
    private boolean mBtbidEnable = false;

    protected ActionMode mActionMode;
    private ActionMode mKitabooTextSelectionActionMode = null;
    private String mLinkMode;
    private String mSheetMode;
    private String mPlusbookIsbn = "";
    private Volume.PlusBook mPlusbook = null;
    private String mVirtualClassId = "";
    private String mVirtualClassCurrentId = "";
    private boolean mReadOnly = false;

    private VirtualClassroomManager mVirtualClassroomManager = null;

    private VirtualClassroomProvider mVirtualClassroomProvider;
    private CloudVirtualClassesHandler mHandler = new CloudVirtualClassesHandler(this);

    private ArrayList<Classroom> mClasses;
    private VirtualClassUtil mCloudUtil;

    private UnitCommonView m_reader = null;
    private UnitKitabooCachedView mUnitKitabooCachedView = null;

    private boolean mSideBySide = false;
    private boolean mFitWidth = true;
    private boolean mFitHeight = false;

    private SvgDrawableView mSvg_view_double = null;
    private RelativeLayout mShape_view_double = null;
    private float mMinScale = -1;


    private float mPDFPageWidth = -1, mPDFPageHeight = -1;
    private boolean isFirstPageEven = false;

    private boolean haveToReloadAdapter = false;

    private String  mUnitBtbid;

    private View mTouchedView;
    private String mCurrentPageTitle;
    private MediaPlayer mMediaPlayer;

    private boolean mDownloaderBound;
    private DownloadingHandlerThread mDht;

    private Chapter mChapter;
    private static final int SHAPE_ID_PREFIX = 55600;
    private static final int DRW_ID_PREFIX = 55400;
    private static final int REL_LINKS_LAYER = 34500;
    private Audio mCurrentAudio = null;
    private boolean mUserSeeking = false;
    private boolean mUpdateSeekBar = false;

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Holds the last position the user dragged to. Progress updates from code leave it
        // unchanged, so a seek only ever goes to a position the user chose.
        private int mCurrentPosition = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                mCurrentPosition = progress;
                ((TextView) findViewById(R.id.ap_tv_current_time)).setText(DateUtils.milliToTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // With no player there is nothing to seek, so the seeking flag stays false.
            if (mMediaPlayer == null)
                return;
            mUserSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The flag is cleared before the null check so it cannot stay stuck true once the
            // player has been released.
            mUserSeeking = false;
            if (mMediaPlayer == null)
                return;
            mMediaPlayer.seekTo(mCurrentPosition);
        }
    };


    UnitResourceManager mUnitResourceManager;
    private ResourceMissingHandler mResourceMissingHandler;

    // Registers with the resource downloader service on connect and unregisters on disconnect
    private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // What 2 and 1 mean is decided by the downloader service. The only rule seen here
                // is that 1 is sent on connect and 2 on disconnect, each with replyTo set to
                // mMessenger so the service can tell which client it is.
                Message msg = Message.obtain(null, 2);
                msg.replyTo = mMessenger;
                // A RemoteException is swallowed here. Clearing mResourceService below therefore
                // happens whether or not the send succeeded.
                mResourceService.send(msg);
            } catch (RemoteException e) {
            }
            mResourceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mResourceService is null until this callback runs. Code that sends to it must cope
            // with the binding not being ready yet.
            mResourceService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            } catch (RemoteException e) {
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only plain Volume books use the downloader service. onDestroy unbinds under the same
        // instanceof test, so the bind and unbind always pair up.
        if (mVolumeBase instanceof Volume) {
            doBindDownloaderService();
        }

        mUnitResourceManager = new UnitResourceManager(this);

        Bundle extras = getIntent().getExtras();
        // Saved state wins over the launch intent. On recreation only the unit, page, callback and
        // booktab-link values are restored; link, sheet and btbid extras are not reread.
        if (savedInstanceState != null) {
            mUnitId = savedInstanceState.getString(EXTRA_UNIT_ID);
            // Page 0 is the default when no page id is stored.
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

            // A link target is tied to the page it was opened from. mPageForLinkId keeps a copy of
            // that page, and a sheet id is read only when a link id is also present.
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

        mApplication.initRadaee(this);

        mSharedPreferences = mContext.getSharedPreferences("classivirtuali", Context.MODE_PRIVATE);

        // The layout must be set before any findViewById call below, otherwise those calls return
        // null.
        setContentView(R.layout.activity_unit_new);

        // Find the toolbar view inside the activity layout
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(mToolbar);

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

        // syncState must run after the toggle is registered so the drawer icon matches the
        // drawer's current open or closed state.
        mDrawer.setDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // setupVolumeUnit must run before mUnitBase is used to build mTempDir below.
        setupVolumeUnit();

        // Remove invalid menu links to toc and automatic indexes
        if(mVolumeBase instanceof KitabooVolume) {
            if (((KitabooVolume) mVolumeBase).getExtraContent().isEmpty())
                navigationView.getMenu().removeItem(R.id.mn_extracontents_ctx);
        }
        else {
            if (mVolume.getToc() == null)
                navigationView.getMenu().removeItem(R.id.mn_toc_ctx);
            if (mVolume.getAutomaticIndexes() == null)
                navigationView.getMenu().removeItem(R.id.mn_extracontents_ctx);
        }

        // The temp folder is unique per ISBN and unit btbid. Wiping it and recreating it on every
        // create means no files are carried over from an earlier session, and onDestroy deletes it
        // again.
        mTempDir = new File(getCacheDir(), mVolumeBase.getIsbn() + "_" + mUnitBase.getBtbid());

        // Delete temp dir
        if (mTempDir.exists())
            FileUtil.deleteDirectory(mTempDir);

        // and recreate it
        mTempDir.mkdirs();

        // Cover
        ImageView iv_toc_cover = (ImageView) findViewById(R.id.iv_toc_cover);
        // The cover view may sit either in the main layout or in the drawer header, depending on
        // the layout variant, so both places are searched.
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

        mSideBySide = getResources().getBoolean(R.bool.side_by_side);
        mFitWidth = getResources().getBoolean(R.bool.fit_width);
        mFitHeight = getResources().getBoolean(R.bool.fit_height);

        Log.d("BOOKTAB", "Values mSideBySide " + mSideBySide + " mFitWidth: " + mFitWidth + " mFitHeight: " + mFitHeight);
        Log.d("BOOKTAB", "Values from dir: " + getResources().getString(R.string.bt_res));

        // Show the back button when coming from another unit or from a booktab link
        if (mCallbackUnitId != null) {
            findViewById(R.id.unitBack).setVisibility(View.VISIBLE);
        }
        if (mFromBooktabLink) {
            findViewById(R.id.unitBack).setVisibility(View.VISIBLE);
        }

        // An empty virtual-class id means personal use with the app's current state. Otherwise the
        // class id becomes the state, and students get a read-only view with the tools hidden.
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
            mBookmarks.add(b.page_id);
        }

        // A download that was showing when the activity was recreated is resumed only if its
        // fragment survived. The new thread is tied to that fragment, and -1 is passed as its
        // first argument.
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

    @Override
    public void onBackPressed() {
        Log.d("onBackPressed");
        ResourceDownloadingFragment rdf = (ResourceDownloadingFragment) getFragmentManager().
                findFragmentByTag("f_resource_downloading");
        // Back is ignored while the resource-downloading fragment is shown, so the user cannot
        // leave in the middle of a download.
        if(rdf == null) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        // The PDF is closed only when the activity is really finishing. A configuration-change
        // restart keeps it open. The temp folder is deleted in both cases.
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

    @Override
    public void finish() {
        // Result code 20 tells the caller to reload its unit grid. If no reload is needed, no
        // result is set at all.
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

}
