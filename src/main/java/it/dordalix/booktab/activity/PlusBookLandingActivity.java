/*
 * Shows the first page of one PDF belonging to a volume. onCreate reads the volume id and the PDF
 * path relative to the volume from the intent extras, or from the saved state bundle when there
 * are no extras. It then initialises the PDF library through the application, sets the layout and
 * calls startRender. startRender parses the volume, opens the document and records the size of
 * page 0, and drawPage fits that size to the screen width and builds the view tree around a
 * PDFSimpleView. A Handler holding only a weak reference lets queued messages set spinner
 * positions on the activity, and getActionHandler builds the intent that starts it.
 */
package it.dordalix.booktab.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.PDFSimpleView;
import it.dordalix.booktab.view.StoppableHorizontalScroll;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 
 * Activity che mostra la prima pagina di un pdf del volume.
 * Si appoggia per il rendering su {@link PDFSimpleView}.
 * 
 * 
 */
public class PlusBookLandingActivity extends FragmentActivity {

	/**
	 * Log tag used by every debug message in this activity.
	 */
	public static final String TAG = "BOOKTAB";

    /**
     * Bitmap drawn instead of the PDF when ispdf is false; its width and height then give the page
     * size in drawPage.
     */
    private Bitmap              mImage;

    /**
     * Extra keys shared by getActionHandler, which writes them, and onCreate, which reads them;
     * both sides must use the same keys or the activity starts with null ids.
     */
    private static final String EXTRA_VID = "evid";
    private static final String EXTRA_PDF  = "epdf";
    /**
     * Id of the volume, used by VolumeParser in startRender to load mVolume and its base path.
     */
    private String mVolumeId ;
    private Volume mVolume;
    private Unit mUnit;
    private int mZoom = 1000;
    private int mRotation = 0;
    private Context     mContext;
    /**
     * One {width, height} row per page, in whole PDF units; startRender fills only row 0, so
     * drawPage can index only page 0 while ispdf is true.
     */
    private int[][]     mPagesSizes;

    private ImageView mImageView;

    private static final int K_MAX_WIDTH = 1950;
    private static final int K_MAX_HEIGHT = 1950;
   
    /**
     * Radaee document opened in startRender and handed to the PDFSimpleView built in drawPage.
     */
    private Document        m_doc;
    /**
     * Path of the PDF relative to the volume base path; when it is null, startRender opens no
     * document.
     */
    private String          mPdfUrl;

    /**
     * Handler per i messaggi dello spinner
     */
    PageHandler mDelayedRenderer = new PageHandler(this);

    /**
     * Handler per i messaggi diretti all'activity
     */
    static class PageHandler extends Handler {
        /**
         * Codes carried in msg.what; handleMessage dispatches only MSG_SPINNER_RESET, so the
         * e-mail messages are queued but reach no case.
         */
        static final int MSG_SPINNER_RESET = 1;
        static final int MSG_EMAIL_SENT = 2;
        static final int MSG_EMAIL_FAILED = 3;

        /**
         * The weak reference keeps a pending message from holding a finished activity in memory.
         */
        private final WeakReference<PlusBookLandingActivity> mTarget;

        PageHandler(PlusBookLandingActivity volume) {
            mTarget = new WeakReference<PlusBookLandingActivity>(volume);
        }

        @Override
        public void handleMessage(Message msg) {
            PlusBookLandingActivity page = mTarget.get();
            // Once the activity has been collected, queued messages are dropped without effect.
            if (page == null) {
                return;
            }
            // The data bundle carries only the reset flag, which reads as false when it is absent.
            Bundle data = msg.getData();
            switch (msg.what) {
            case MSG_SPINNER_RESET:
                page.setSpinnerPosition(msg.arg1, msg.arg2, data.getBoolean("reset", false));
            }
        }

        /**
         * Packs the spinner view id into arg1, the index into arg2 and the reset flag into a
         * bundle; the message is queued, so setSpinnerPosition runs later on the looper thread the
         * handler was created on, not inside this call.
         */
        public void sendSpinnerPosition(int id, int position, boolean reset) {
            Message msg = new Message();
            msg.what = MSG_SPINNER_RESET;
            msg.arg1 = id;
            msg.arg2 = position;

            Bundle data = new Bundle();
            data.putBoolean("reset", reset);
            msg.setData(data);

            sendMessage(msg);
        }

        public void emailSent() {
            sendEmptyMessage(MSG_EMAIL_SENT);
        }

        /**
         * The error text travels in msg.obj.
         */
        public void emailFailed(String error) {
            Message msg = new Message();
            msg.what = MSG_EMAIL_FAILED;
            msg.obj = error;
            sendMessage(msg);
        }
    };

    /**
     * Ciclo di vita di Android
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read volume id and pdf path
        Bundle extras = getIntent().getExtras();



        // Extras take priority over saved state; when both are null, mVolumeId and mPdfUrl stay
        // null and startRender opens no document.
        if (extras != null) {
        	mVolumeId = extras.getString(EXTRA_VID);
        	mPdfUrl = extras.getString(EXTRA_PDF);
        } else if (savedInstanceState != null) {
        	mVolumeId = savedInstanceState.getString(EXTRA_VID);
        	mPdfUrl = savedInstanceState.getString(EXTRA_PDF);
        }

        // The PDF library is initialised here, before startRender creates the Document.
        BooktabApplication mApplication = (BooktabApplication) getApplication();
        // init pdf library
        mApplication.initRadaee(this);


        // Kept as the context for the VolumeParser and for every view built in drawPage.
        mContext = this;


        // The layout must be set before startRender, because drawPage looks up ext_sheet_container
        // in it.
        setContentView(R.layout.plusbook_landing);

        startRender();
    }



	/**
     * Crea menu in alto
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.plusbook_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The close item finishes the activity and returns true; any other item goes to the
        // superclass.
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
     * Ciclo di vita di Android
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

/**
 * View that renders the PDF page; it is created anew on each drawPage call. ispdf selects between
 * this view and a plain ImageView of mImage, and startRender sets it to true.
 */
private PDFSimpleView m_reader = null;
private boolean ispdf = true;

    /**
     * Apre il pdf come {@link Document} e disegna la prima pagina
     */
    private void startRender() {


    	// The volume is parsed first because its base path is the root the relative PDF path is
    	// joined to.
    	VolumeParser parser = new VolumeParser(mContext, mVolumeId);
        mVolume = parser.getVolume();

        if (mPdfUrl != null){
            // The full path is basePath + separator + mPdfUrl, passed through FileUtil.guessImg
            // before it is opened.
            String filePath =  FileUtil.guessImg(mVolume.getBasePath() + File.separator + mPdfUrl);


		ispdf = true;

        this.m_doc = new Document();
        // A negative result from Open counts as failure: a toast is shown, the activity finishes,
        // and the early return keeps drawPage from running.
        if( this.m_doc.Open(filePath, null) < 0)
        {
        	Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
        	this.finish();
        	return;
        }

        // GetPageWidth and GetPageHeight return floats, and both are truncated to int here.
        this.mPagesSizes = new int[][]{{(int)this.m_doc.GetPageWidth(0), (int)this.m_doc.GetPageHeight(0)}};

        }

		drawPage(0);

}

    /**
     * Before HONEYCOMB_MR2 the size comes from the older getWidth and getHeight calls; from that
     * level on it comes from getSize. Either way the result is in pixels.
     */
    private Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            int width = display.getWidth();
            int height = display.getHeight();
            size.set(width, height);
        }else {
            display.getSize(size);
        }
        return size;
    }

    private RelativeLayout mRelativeLayoutExternal;
    private RelativeLayout mRelativeLayout;
    /**
     * Drawing area in pixels; both fields stay -1 until drawPage runs.
     */
    private int mDrawingViewX = -1;
    private int mDrawingViewY = -1;
    /**
     * When non-null, drawPage wraps the page container in this scroll view before adding it to the
     * layout.
     */
    private StoppableHorizontalScroll mHScroll;
    /**
     * Screen width divided by page width; it is set only when the page is wider than the screen
     * and otherwise keeps its last value, which starts at 1.
     */
    private float mScaleFactor = 1;
    
    /**
     * Builds the view tree for page num and appends it to ext_sheet_container. Each call adds a
     * new tree and removes none of the previous ones.
     */
    private void drawPage(int num) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ext_sheet_container);
        Point size = getScreenSize();

        int screenX = size.x;
        int screenY = size.y;
        Log.d(TAG, "screenX: " + screenX + " screenY: " + screenY);

        // Dimension of the view
        int sizeX = 800;
        int sizeY = 800;
        // PDF pages take their size from mPagesSizes, and bitmaps from mImage; the 800×800 default
        // remains only when there is no bitmap.
        if (ispdf) {
	        sizeX = mPagesSizes[num][0];
	        sizeY = mPagesSizes[num][1];
        } else {
        	if (mImage != null) {
        		sizeX = mImage.getWidth();
        		sizeY = mImage.getHeight();
        	}
        }

        // Set scaled dimension
        if (screenX < sizeX) {
        	// Only the width is fitted, with the aspect ratio kept. For example, on a 1080 px
        	// screen a 1190×1684 page gives a factor of about 0.9076, so the page becomes about
        	// 1080 wide and (int)(0.9076×1684) = 1528 high, which may still exceed the screen
        	// height.
        	mScaleFactor = (float) screenX / (float) sizeX;
        	sizeX = (int)(mScaleFactor * sizeX);
        	sizeY = (int)(mScaleFactor * sizeY);

			Log.d(TAG, "Scalo: " + mScaleFactor);
        } else {
			Log.d(TAG, "NON SCALO: " + mScaleFactor);
        }

        // The drawing area is the screen minus 60 px on each axis; when the configuration reports
        // landscape, the flag named portrait is true and the axes are swapped.
        int orientation = getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_LANDSCAPE;
        int pad = 60;
        if (portrait) {
            mDrawingViewX = screenY - pad;
            mDrawingViewY = screenX - pad;
        } else {
            mDrawingViewX = screenX - pad;
            mDrawingViewY = screenY - pad;
        }

        // Reset dim of view
        if (mDrawingViewX < sizeX) mDrawingViewX = sizeX;
        // Each drawing-area field is raised so that it is never smaller than the scaled page.
        if (mDrawingViewY < sizeY) mDrawingViewY = sizeY;

        
        // The outer layout holds the page container first and an empty RelativeLayout of the same
        // size second; because it is added later, the empty layout draws on top of the page.
        mRelativeLayoutExternal = new RelativeLayout(mContext);
        mRelativeLayoutExternal.setLayoutParams(new RelativeLayout.LayoutParams(sizeX, sizeY));
        mRelativeLayout = new RelativeLayout(mContext);
        mRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(sizeX, sizeY));
        LinearLayout linLay = new LinearLayout(mContext);
        // An orientation of 1 is LinearLayout.VERTICAL; the container spans the full width at page
        // height, with its gravity set to CENTER_HORIZONTAL.
        linLay.setOrientation(1);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sizeY);
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        linLay.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(sizeX, sizeY);

        if (ispdf) {
			m_reader = new PDFSimpleView(mContext);
			// The reader is bound to the open document at page 0 with the scaled size, so it
			// renders at the same dimensions as its layout params.
			m_reader.init(m_doc, 0, sizeX, sizeY);
			m_reader.setLayoutParams(params2);
	        linLay.addView(m_reader);
        } else {
	        ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(params2);
	        imageView.setImageBitmap(mImage);
	        linLay.addView(imageView);
        }

        mRelativeLayoutExternal.addView(linLay);
        mRelativeLayoutExternal.addView(mRelativeLayout);
        if (mHScroll == null)
            ll.addView(mRelativeLayoutExternal);
        else {
            mHScroll.addView(mRelativeLayoutExternal);
            ll.addView(mHScroll);
        }
    }

    /**
     * Imposta lo spinner indicato su uno specifico indice
     * 
     * @param left
     *            id dello spinner da settare
     * @param position
     *            valore corrente dello spinner
     */
    private void setSpinnerPosition(final int left, final int position, final boolean reset) {
        // Does nothing when no spinner with that id is in the layout. The adapter must be an
        // OptionAdapter, because the cast fails otherwise. setResetToNormal(false) is applied
        // before the selection changes, and the reset argument is only logged.
        final Spinner sp = (Spinner) findViewById(left);
        if (sp == null)
            return;

        ((OptionAdapter) sp.getAdapter()).setResetToNormal(false);
        sp.setSelection(position);

        Log.d(TAG, "setSpinnerPosition " + reset + " <<<");
    }

    /**
     * crea un Intent
     * 
     * @param context
     * @param volumeId
     * @param pdf
     * @return Intent per aprire questa activity
     */
    public static Intent getActionHandler(Context context, String volumeId, String pdf) {
        // Writes the two extras that onCreate reads back under the same keys.
        Intent resultIntent = new Intent(context, PlusBookLandingActivity.class);
        resultIntent.putExtra(EXTRA_VID, volumeId);
        resultIntent.putExtra(EXTRA_PDF, pdf);
        return resultIntent;
    }

    /**
     * Restituisce il path del link: se non è un URL lo costruisce a partire dal path base di mUnit.
     * 
     * @param relPath
     * @return
     */
    public String getLinkPath(String relPath) {
    	// URLs are returned unchanged; any other path is joined to the base path of mUnit with the
    	// platform file separator.
    	if (!StringUtil.isURL(relPath))
    		return mUnit.getUnitBasePath() + File.separator + relPath;
    	else
    		return relPath;
    }
}
