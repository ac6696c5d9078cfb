package it.dordalix.booktab.element;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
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
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.PDFSimpleView;
import it.dordalix.booktab.view.StoppableHorizontalScroll;
import it.dordalix.booktab.view.StoppableScrollView;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener, OnVideoPlayerActionListener,
		ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener  {


	private static final int EDIT_ID_PREFIX = 43210;
	private static final int TICKABLE_ID_PREFIX = 11000;
	private static final int SELECTABLE_ID_PREFIX = 10000;
	private static final int  INPUTABLE_ID_PREFIX = 65432;
	private static final int DRAGGABLE_ID_PREFIX = 32100;
	private static final int DRAGGABLE_TRGT_ID_PREFIX = 32200;
	public static final String PREFS_NAME = "SheetPrefs";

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


	private Sheet mSheet;
    private int mPageId = 0;
    private int mSheetId = 0;
    private String mSheetBtbid = "";
    private int mMultiSheetId = 0;
    private String mLinkBtbid = "";
	private boolean mDeeperSheet = false;
    private int mParentMultiSheetId = 0;
    private HashMap<Img, ArrayList<ImageView>> mImgViews;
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

	private DisplayMetrics mMetrics;
    private Volume mVolume;
    private String mVolumeId;
    private Unit mUnit;
    private String mUnitId;
    private String mUnitBtbid;
    private UnitResourceManager mUnitResourceManager;
    private ResourceMissingHandler mResourceMissingHandler;
    private Bitmap mImage;
    private View mTouchedView;
    private PDFSimpleView m_reader = null;
	private Document m_main_doc = new Document();

    private ShapeMoverTouchListener mShapeMoverTouchListener;
    private SlideTouchListener mSlideTouchListener;
    private GestureDetector mFlingDetector;

    private int[][] mPagesSizes;

	private int mImageSizeX = 0;
	private int mImageSizeY = 0;
	private int mZoom = 1000;
	private int mRotation = 0;
    private int mDrawingViewX = -1;
    private int mDrawingViewY = -1;

    private LinearLayout extLinearLayout;
    private RelativeLayout mRelativeLayout;
    private RelativeLayout mRelativeLayoutExternal;

	private ExerciseListener mExerciseListener;
    private Context mContext;
    private Activity mActivity;
	private ImageView m_image_view;
    private Typeface mTypeFace;
    private SharedPreferences settingsNew;

	private boolean areResultsVisible = false;

	private boolean mMovingObject = false;
	private boolean mDoubleTouch = false;
	private int mMinScaledFlingVelocity;

    private String mInitialExercisesStatus = "normal";

	private BooktabApplication mApplication;
    private AccountManager mAccountManager;

    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;

	private boolean mTickableChanged = false;
	private boolean mHiddenChanged = false;
	private boolean mDraggableChanged = false;
	private boolean mInputableChanged = false;

	private boolean mNoTriggerInputTextChange = false;

    private float mScaleFactor = 1;

	private boolean mVideoPlaying;
	private boolean mVideoSubtitle = false;
	private int mVideoPosition = 0;

	private String mPlusbookIsbn = "";

	private Volume.PlusBook mPlusbook = null;
	private boolean mAborting = false;

	private boolean mBtbidEnable = false;

	private String mVirtualClassId = "";

	private String mSheetMode;
	private String mLinkMode;


    private boolean mReadOnly = false;
    private boolean restartAlways = true;

    private VideoPlayerFragment mVideoPlayerFragment = null;

    private int c = 0;

    private class SlideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return mFlingDetector.onTouchEvent(event);

        }
    }

    static class PageHandler extends Handler {
        private final WeakReference<SheetExercise> mTarget;
        static final int MSG_SPINNER_RESET = 1;

        PageHandler(SheetExercise target) {
            super();
            mTarget = new WeakReference<SheetExercise>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the sheet weakly so pending messages do not keep it alive; p is
            // null once the sheet has been collected.
            final SheetExercise p = mTarget.get();
            Bundle paramBundle = msg.getData();
            switch(msg.what) {
                case MSG_SPINNER_RESET:
                    p.setSpinnerPosition(msg.arg1, msg.arg2, paramBundle.getBoolean("reset", false));
                    break;
            }
        }

        /**
         * Posts a spinner update through the main-thread queue, carrying the id in arg1, the
         * position in arg2 and the reset flag in the bundle.
         */
        public void sendSpinnerPosition(int id, int position, boolean reset) {
            Message m = new Message();
            m.what = MSG_SPINNER_RESET;
            m.arg1=id;
            m.arg2=position;
            Bundle paramBundle = new Bundle();
            paramBundle.putBoolean("reset", reset);
            m.setData(paramBundle);
            sendMessage(m);
        }
    }

    PageHandler mDelayedRenderer;

    private View.OnTouchListener mStopScrollViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
            Log.d("BOOKTAB", "CHILD TOUCH");
            // Stops the outer scroll view from stealing the gesture while a child view is touched;
            // returning false lets the child still handle it.
            mScrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    private DownloadResourceFromSheetHandler mResourceHandler = new DownloadResourceFromSheetHandler(this);
    Messenger mResourceService = null;
    final Messenger mMessenger = new Messenger(mResourceHandler);

    // registers (what 1) and unregisters (what 2) this sheet with the resource downloader service
    private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                Message message = Message.obtain(null, 2);
                message.replyTo = mMessenger;
                mResourceService.send(message);
            } catch (RemoteException e) {
            }
            mResourceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mResourceService = new Messenger(service);
            try {
                Message message = Message.obtain(null, 1);
                message.replyTo = mMessenger;
                mResourceService.send(message);
            } catch (RemoteException e) {
            }
        }
    };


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

        // An empty virtual class id means the app's current state is used; otherwise the class id
        // becomes the state and a student account views it read-only.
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

        // The state queue is only created when there is a state to queue changes for.
        if(mCurrentState != null) {
            mStateQueueManager = new StateQueueManager(mContext);
        }
    }

	@Override
	public View getView(ViewGroup root) {
		// The container is created before rendering because drawPage clears and refills it on
		// every load.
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

    private String getPageId(SparseArray<Page> pages, int id){
        Page actual_page = pages.get(id);
        // A missing page is only logged; the next line still dereferences it and throws on a null
        // page.
        if (actual_page == null) {
            Log.e("BOOKTAB", "Impossibile!! Cerco pagina "+
                    id+" quando ne ho "+pages.size());
        }
        String pageId = actual_page.getPageId();
        if (pageId == null) {
            // Without an explicit page id the id is derived from the unit's first page; for
            // example first page 10 and index 3 give "13".
            pageId = "" + (mUnit.getFirstPage() + id);
        }
        return pageId;
    }

    private String getBtbid(int id){
        Page actual_page = mUnit.getPages().get(id);
        if (actual_page != null && actual_page.getBtbid() != null) {
            return actual_page.getBtbid();
        }
        else {
            // Pages without their own btbid get a synthetic urn built from volume, unit and page
            // index.
            return "urn:" + mVolumeId + ":" + mUnitId + ":" + id;
            }
    }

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
     * Saves the current sheet before resetting the change flags and scale, so edits are stored
     * against the old multisheet id before it is replaced.
     */
    public void changeMultiSheet(int multiSheetId) {
        onSave();
		resetBaseValues();
        mMultiSheetId = multiSheetId;
        loadSheet();
    }

    private void startRender() {
		Log.d("BOOKTAB", "SheetExercise.startRender");

        UnitParser unitParser = new UnitParser(mContext, mVolumeId, mUnitId);
        mUnit = unitParser.getUnit();

        // Without a parsed unit nothing can be drawn, so the exercise closes.
        if (mUnit == null){
            Toast.makeText(mContext, R.string.error_unit_null, Toast.LENGTH_LONG).show();
            mExerciseListener.doFinish();
            return;
        }

        mUnitBtbid = mUnit.getBtbid();
        if (mUnitBtbid != null){
            mBtbidEnable = true;
        }

        VolumeParser volumeParser = new VolumeParser(mContext, mVolumeId);
        mVolume = volumeParser.getVolume();

        mResourceMissingHandler = new ResourceMissingHandler(mContext, (ResourceMissingInterface)mActivity,
                mVolumeId, mVolume.getUnit(mUnitId), mUnit);

		mPlusbookIsbn = mVolume.getPlusbook();
		if(mPlusbookIsbn == null) {
			Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() \u00e8 nullo");
			mPlusbookIsbn = "";
		}

		// Plus resources are handled only when the volume is a plus volume and the plusbook isbn
		// resolves to a plusbook.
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

	private void handlePlusResources() {
		mSheetMode = mVolume.getPlusSheet();
		Log.d("BOOKTAB", "sheetMode: " + mSheetMode);
		mLinkMode = mVolume.getPlusLink();
		Log.d("BOOKTAB", "linkMode: " + mLinkMode);
	}



	@Override
	public void loadSheet() {
        Log.d("BOOKTAB", "loadSheet() " + mMultiSheetId);

        // Image views are reset on every load so a multisheet change does not keep views from the
        // previous sheet.
        mImgViews = new HashMap<>();

        String img = mSheet.getImg();
        if (img != null) {
            String filename = mVolume.getBasePath() + File.separator + mUnitId +
                    File.separator + img;
            File f = new File(filename);
            // A missing image is first looked up in the manifest, trying other extensions, so it
            // can be downloaded; only when no resource matches does the exercise close.
            if(!f.exists()) {

                        VolumeManager volumeManager = new VolumeManager(mContext);
                        Volume.UnitV unitV = mVolume.getUnit(mUnitId);
                        Resource resource = ManifestManager.getResourceByFileGuessingExtension(volumeManager, mVolume, mUnitId, img, mContext);
                        if (resource != null) {
                            // Marks the load as aborted while the missing resource is fetched; the
                            // sheet is expected to be reloaded through the ReloadSheetInterface
                            // once the download finishes.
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

            if (mSheet.isPdf() == true) {
                // A negative result from Open means the PDF could not be opened; unlike the image
                // path the exercise is not finished, it just stops without drawing.
                int err = m_main_doc.Open(filename, null);
                if (err < 0) {
                    Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first page's size is read, so mPagesSizes holds one row and drawPage
                // must be called with page 0.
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
        drawPage(page_id);
	}

    private void drawPage(int p) {
        Log.d("BOOKTAB", "SheetActivity.drawPage");

		extLinearLayout.removeAllViews();

		Point size = getScreenSize();
		int screenX = size.x;
		int screenY = size.y;
        Log.d("BOOKTAB", "screenX: "+screenX+" screenY: "+screenY);
        int iw = 0, ih = 0;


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
		        // With no bitmap and no PDF the sheet falls back to an 800 px width and the
		        // sheet's declared height, or the full screen height when that is zero or
		        // negative.
		        iw = 800;
                ih = mSheet.getHeight();
                if (ih <= 0) {
                    ih = screenY;
                }
            }
        }

        mMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        if (mMetrics.density > 1) {
            // On high-density screens the scale starts at the display density, but the next
            // assignment always overwrites it, so only the width-based scale takes effect.
            mScaleFactor = mMetrics.density;
        }

        Log.d("BOOKTAB", "Original size: " + iw + "x" + ih + " screen: " + screenX + "x" + screenY);

        // la pagina viene scalata sulla larghezza dello schermo
        mScaleFactor = (float)screenX / (float)iw;

        Log.d("BOOKTAB", "largpdf: " + iw + " * mScale: "+ mScaleFactor + " = larghschermo: si anche " + screenX);

        int largpdf = (int)(iw * mScaleFactor);
        int altpdf = (int)(ih * mScaleFactor);

        Log.d("BOOKTAB", largpdf + "x" + altpdf  + " scaleFactor: " + mScaleFactor +" dpi: " + mMetrics.density);

        boolean isLandscape = mContext.getResources().getConfiguration().orientation == 2;
		if (isLandscape) {
            // In landscape the screen axes are swapped so the drawing area is sized as if in
            // portrait, leaving a 60 px margin on each axis.
            mDrawingViewX = screenY - 60;
            mDrawingViewY = screenX - 60;
        }
        else {
            mDrawingViewX = screenX - 60;
            mDrawingViewY = screenY - 60;
        }
        // The drawing area is never smaller than the scaled page, so strokes can always reach
        // every part of it.
        if (mDrawingViewX < largpdf) {
            mDrawingViewX = largpdf;
        }
        if (mDrawingViewY < altpdf) {
            mDrawingViewY = altpdf;
        }

        // LIVELLO 1
		mRelativeLayoutExternal = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams mRelativeLayoutExternal_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mRelativeLayoutExternal.setLayoutParams(mRelativeLayoutExternal_LayoutParams);

        // taglio mRelativeLayoutExternal per contenere il doc PDF
        mRelativeLayout = new RelativeLayout(mContext);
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
        mRelativeLayoutExternal.addView(llImgView);
        // Layers are stacked in add order: page image, the cropped overlay layout, old strokes,
        // the drawing view, then shapes on top.
        mRelativeLayoutExternal.addView(mRelativeLayout);

        // DrawingView
        int drwViewY = (int)(ih * mScaleFactor);
        mDrawingView = new SvgDrawableView(mContext, mScaleFactor);
        // The drawing area width is multiplied by the scale after it was already raised to at
        // least the scaled page width, so on a scale above 1 the overlay is wider than the page;
        // its height uses the scaled page height only.
        mDrawingViewX *= mScaleFactor;
        RelativeLayout.LayoutParams rlp_drw = new RelativeLayout.LayoutParams(mDrawingViewX, drwViewY);
        rlp_drw.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDrawingView.setLayoutParams(rlp_drw);
        mDrawingView.setId(DRW_ID_PREFIX);

        // carico il bitmap della vecchia drawingView (vecchi tratti)
        File image = getDataImage();
        if (image.exists()) {
            mOldDrawingView = new ImageView(mContext);
            mOldDrawingView.setId(DRWOLD_ID_PREFIX);
            mOldDrawingView.setImageBitmap(ImageUtil.getBitmapFromFile(image.getAbsolutePath()));
            mRelativeLayoutExternal.addView(mOldDrawingView);
        }

        // prelevo ed inserisco tratti già salvati
        addTratti(mDrawingView);
        mRelativeLayoutExternal.addView(mDrawingView);

        RelativeLayout mRelativeLayoutShapes = new RelativeLayout(mContext);
        mRelativeLayoutShapes.setId(SHAPE_ID_PREFIX);
        final RelativeLayout.LayoutParams rlpShapes = new RelativeLayout.LayoutParams(mDrawingViewX, drwViewY);
        mRelativeLayoutShapes.setLayoutParams(rlpShapes);

        loadShapes(mRelativeLayoutShapes);

        mRelativeLayoutExternal.addView(mRelativeLayoutShapes);

        // When a horizontal scroller exists the layered page goes inside it so pages wider than
        // the screen can be panned.
        if (mHScroll != null) {
            mHScroll.addView(mRelativeLayoutExternal);
            extLinearLayout.addView(mHScroll);
        }
        else {
            extLinearLayout.addView(mRelativeLayoutExternal);
        }

        onPostDrawPage();
    }

}
