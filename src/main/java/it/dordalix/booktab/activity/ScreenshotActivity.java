/*
 * Shows a screenshot image file in a croppable view and lets the user save the cropped part as a
 * JPEG with a random UUID name in the application's local image folder. Callers launch it with the
 * intent from getActionHandler, and onCreate reads the same extra keys back. onSaveInstanceState
 * writes those keys so a recreated instance restores them from saved state instead. Each crop is
 * also registered with CropManager and as an analytics event, and it is queued as a state change
 * when an application state is active. The activity deletes the screenshot file in onDestroy.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.tools.ClipAnnotationEvent;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CropManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.ImageCroppableView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class ScreenshotActivity extends Activity {

	// ================================================== EXTRAS
    /**
     * Extra key for passing the screenshot path
     */
    private final static String EXTRA_SS_PATH = "ssPath";
    /**
     * Extra key for passing the original orientation of the screen before the screen shot
     */
    private final static String EXTRA_ORIENTATION = "orientation";
    /**
     * The volume, unit and page ids travel both as intent extras and in saved state. The volume id
     * also tags saved crops and picks the thumbnails shown.
     */
    private final static String EXTRA_VOLUME_ID = "volume_id";
    private final static String EXTRA_UNIT_BTBID = "unit_btbid";
    private final static String EXTRA_PAGE_BTBID = "page_btbid";

	// ================================================== OTHER VARS
	private int mOriginalOrientation;
	private String mScreenshotFile;
	private ImageCroppableView mScreenshot;

	// CROP & STATE VARS
	private String mVolumeId = null;
	private String mUnitBtbid = null;
	private String mPageBtbid = null;
	private String mCurrentState = null;
	private StateQueueManager mStateQueueManager = null;
	private CropManager mCropManager = null;

	// ================================================== METHODS
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screenshot);

		// The orientation is captured on every creation so it can be compared with the value saved
		// before recreation.
		mOriginalOrientation = getResources().getConfiguration().orientation;

		Bundle extras = getIntent().getExtras();

		// Saved state takes precedence over the intent extras, so after recreation the values come
		// from onSaveInstanceState.
		if (savedInstanceState != null) {

			mScreenshotFile = savedInstanceState.getString(EXTRA_SS_PATH);

			// A saved portrait value read while now in landscape means the screen rotated, so the
			// activity closes. mScreenshotFile is already set by then, so onDestroy still deletes
			// the file.
			if (savedInstanceState.getInt(EXTRA_ORIENTATION) != mOriginalOrientation) {

				finish();

				return;
			}

			// CROP
			mVolumeId = savedInstanceState.getString(EXTRA_VOLUME_ID);
			mUnitBtbid = savedInstanceState.getString(EXTRA_UNIT_BTBID);
			mPageBtbid = savedInstanceState.getString(EXTRA_PAGE_BTBID);

		} else if (extras != null) {

			mScreenshotFile = extras.getString(EXTRA_SS_PATH);

			// CROP
			mVolumeId = extras.getString(EXTRA_VOLUME_ID);
			mUnitBtbid = extras.getString(EXTRA_UNIT_BTBID);
			mPageBtbid = extras.getString(EXTRA_PAGE_BTBID);
		}

		// Without a path there is nothing to crop. Finishing here leaves mScreenshot null, so
		// onDestroy skips freeBitmap.
		if (mScreenshotFile == null || "".equals(mScreenshotFile)) {

			finish();

			return;
		}

		// CROP
		if (mVolumeId == null || "".equals(mVolumeId))
			mVolumeId = "demo0";

		mScreenshot = findViewById(R.id.img_screenshot);
		mScreenshot.setImageBitmap(ImageUtil.getBitmapFromFile(mScreenshotFile));

		setTitle(getString(R.string.app_name) + " - Ritaglia Immagine");

		// CROP
        mCropManager = new CropManager(this);

		// STATE
		mCurrentState = new AppManager((BooktabApplication) getApplication()).getCurrentState();
		// The StateQueueManager exists only when a state is active, and doCrop checks
		// mCurrentState before using it.
		if (mCurrentState != null) {
			Log.d("BOOKTAB", "Stato attivo: " + mCurrentState);
			mStateQueueManager = new StateQueueManager(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.screenshot_menu, menu);

		return true;
    }

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
			case R.id.mn_close:
				finish();
				return true;

			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * fileTitle is the screenshot path. The launched activity deletes that file when it is
	 * destroyed.
	 */
	public static Intent getActionHandler(Context context, String fileTitle, String volumeId, String unitBtbid, String pageBtbid) {

		Intent instance = new Intent(context, ScreenshotActivity.class);

		instance.putExtra(EXTRA_SS_PATH, fileTitle);

		// CROP
		instance.putExtra(EXTRA_VOLUME_ID, volumeId);
		instance.putExtra(EXTRA_UNIT_BTBID, unitBtbid);
		instance.putExtra(EXTRA_PAGE_BTBID, pageBtbid);

		return instance;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_SS_PATH, mScreenshotFile);
		outState.putInt(EXTRA_ORIENTATION, mOriginalOrientation);

		// CROP
		outState.putString(EXTRA_VOLUME_ID, mVolumeId);
		outState.putString(EXTRA_UNIT_BTBID, mUnitBtbid);
		outState.putString(EXTRA_PAGE_BTBID, mPageBtbid);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {

        // This runs on every destroy, so the screenshot file lives only as long as this activity.
        // Crops are written to separate files and are not affected.
        if (mScreenshotFile != null && !"".equals(mScreenshotFile)) {
            File ssFile = new File(mScreenshotFile);
            if (ssFile.exists()) {
                ssFile.delete();
            }
        }

		if (mScreenshot != null)
			mScreenshot.freeBitmap();

		super.onDestroy();
    }

	public void onCrop(View v){
		doCrop();
	}

	public void onShowImages(View v){
		startActivity(ImageThumbsActivity.getActionHandler(this, mVolumeId, false));
	}

	/**
	 * Each call writes a new file, because the UUID name never reuses an earlier crop. The
	 * metadata record, analytics event and state entry all use that same name.
	 */
	private void doCrop() {
		Bitmap cropBitmap = null;
		File localFolder = null;
		File cropFile = null;
        OutputStream outStream = null;
		String cropFileName = null;

		// OTTENGO BITMAP DALL'IMMAGINE RITAGLIATA
		cropBitmap = mScreenshot.crop();
		// OTTENGO CARTELLA IN CUI SALVARE
		localFolder = ((BooktabApplication)getApplication()).getLocalImageDataPath();
		// CREO NOME DEL FILE = NOME UNIVOCO
		cropFileName = UUID.randomUUID().toString();
		// CREO IL FILE GRAFICO VERO E PROPRIO
		cropFile = new File(localFolder, cropFileName);

		Log.d("SALVANDO CROP SU: " + cropFile.getAbsolutePath());

		try {

            outStream = new FileOutputStream(cropFile);
            // JPEG at quality 95; the crop record below is created only if opening the stream did
            // not throw.
            cropBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream);

			// CROP
			mCropManager.create(cropFileName, mVolumeId, cropBitmap.getWidth(), cropBitmap.getHeight(), "");
			Toast.makeText(this, "Immagine salvata correttamente", Toast.LENGTH_SHORT).show();
	
			// The analytics event is sent only after the bitmap is written and recorded, so failed
			// saves produce no event.
			registerAnalyticsEvent();

			// STATE
			if (mCurrentState != null)
				mStateQueueManager.queue(mCurrentState, cropFileName, "create", "crop", "", "", "");

		} catch (IOException ioe) {
            // On an IOException no crop record or state entry is made, though the file may already
            // have been created empty.
            Log.e("BOOKTAB", "Fallito salvataggio immagine croppata...", ioe);

			Toast.makeText(this, "ATTENZIONE: fallito salvataggio immagine croppata", Toast.LENGTH_SHORT).show();
		} finally{
            // Closing is attempted on both paths. A failure to close is ignored because the save
            // outcome was already reported.
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ie) {}
		}

        // The bitmap is recycled only after its width and height were read for the crop record,
        // and it is not used again.
        cropBitmap.recycle();
	}
	
	/**
	 * Method that registers the ClipAnnotation experience event.
	 */
	private void registerAnalyticsEvent()
	{
		// get the application
		BooktabApplication app = (BooktabApplication)getApplication();
		
		// create a new event
		ClipAnnotationEvent event = new ClipAnnotationEvent(
		        app.getSessionId(), app.getInternetHelper().checkConnectivity(), mVolumeId, mUnitBtbid, mPageBtbid);
		
		// queue the event
		EventListener.getInstance(this).queue(event);
	}


}
