/*
 * Shows a grid of page thumbnails for one unit of a volume and hands the tapped page index back to
 * the caller as the activity result. onCreate reads the ids from saved state or from the launch
 * intent. setUnit then resolves the unit: the XML unit parser for a Volume, the parsed table of
 * contents for a KitabooVolume. Kitaboo chapters get their adapter and are rendered at once. For a
 * Volume the PDF is opened and a background thread writes any missing thumbnail files, then posts
 * to CreateThumbsHandler, which shows the grid on the main thread.
 */
package it.dordalix.booktab.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.adapter.KitabooMiniatureAdapter;
import it.dordalix.booktab.adapter.MiniatureAdapter;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.ThumbnailsViewEvent;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.UserFeedback;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.PDFNewManager;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.JsonUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.xml.UnitParser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mVolumeBase, mPlusbook, mApplication, mAccountManager and mUserFeedbackScreenshotFilePath
 * from VolumeBaseActivity; onCreate expects mVolumeBase to be set once super.onCreate returns and
 * finishes otherwise.
 */
public class MiniatureActivity extends VolumeBaseActivity {
	
	/**
	 * These keys serve the launch intent, the saved instance state and the result intent;
	 * EXTRA_PAGE_ID carries the starting page in and the chosen grid position out.
	 */
	public static final String EXTRA_VOLUME_ID = "volumeId";
	public static final String EXTRA_UNIT_ID = "unitId";
	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_ANNOTATED_ACTIVE = "annotatedactive";
	/**
	 * Never set by getActionHandler, so onCreate reads it only when the key is present.
	 */
	private static final String EXTRA_USER_FEEDBACK_SCREENSHOT_PATH = "userFeedbackScreenshotPath";
	
	private Context mContext;
	private String mVolumeId;
	private String  mUnitId;
	/**
	 * Stays empty in this class and is passed unchanged to both adapter types.
	 */
	private String mVirtualClassId = "";
	private UnitBase mUnit;
	private int mPageId = 0;
	private boolean mAnnotatedActive = false;
	/**
	 * Assigned by initBooktabUnit or initKitabooChapter; renderMiniatureGrid attaches whatever is
	 * here, so it must be set before the grid is rendered.
	 */
	private BaseAdapter adapter;
	
	/**
	 * Built during field initialisation on the UI thread, so it takes the main looper and lets the
	 * thumbnail thread trigger view changes safely on the main thread.
	 */
	private CreateThumbsHandler createThumbsHandler = new CreateThumbsHandler(this);

	private Toolbar mToolbar;
	
	static class CreateThumbsHandler extends Handler{
		/**
		 * A weak reference keeps a queued message from holding on to a finished activity;
		 * handleMessage drops the message once the activity has been collected.
		 */
		private final WeakReference<MiniatureActivity> mTarget;
		
		static final int MSG_CREATING_BITMAPS_ENDED = 0;
		static final int MSG_SHOW_PROGRESS = 1;
		private static final int MSG_CURRENT_STATE = 2;
		private static final int MSG_RESOURCE_DOWNLOADED = 3;
		
		CreateThumbsHandler(MiniatureActivity target){
			mTarget = new WeakReference<MiniatureActivity>(target);
		}
		
		@Override
	     public void handleMessage(Message msg) {
			MiniatureActivity target = mTarget.get();
			if(target == null){
				return;
			}
			
	         // Only codes 0 and 1 do anything; any other code passes through the switch with no
	         // effect.
	         switch (msg.what){
	         case MSG_CREATING_BITMAPS_ENDED:
	         {
	         	target.renderMiniatureGrid();
		         break;
	         }
	         
	         case MSG_SHOW_PROGRESS:
	         {
	        	 target.showProgressBar();
		         break;
	         }
	         
	         
	         }

	     }
		
		/**
		 * The new Message keeps what at its default of 0, which equals MSG_CREATING_BITMAPS_ENDED,
		 * so this also renders the grid; handleMessage never reads arg1.
		 */
		public void doRender(int resId){
			Message msg = new Message();
			msg.arg1 = resId;
			sendMessage(msg);
		}
		
		void showProgress() {
	         sendEmptyMessage(MSG_SHOW_PROGRESS);
		}
		
		void creatingBimapsEnded() {
	        sendEmptyMessage(MSG_CREATING_BITMAPS_ENDED);
		}
		
		void sendGetCurrentState(){
			sendEmptyMessage(MSG_CURRENT_STATE);
		}
		
		void sendResourceDownloaded(){
			sendEmptyMessage(MSG_RESOURCE_DOWNLOADED);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_miniature_grid);
		
		// Add Toolbar
		mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		mContext = this;
		
		Bundle extras = getIntent().getExtras();
		
		// Saved state takes priority over extras, so after rotation the values written by
		// onSaveInstanceState win; with neither present the ids stay null.
		if (savedInstanceState != null) { // On screen rotate
			Log.d("BOOKTAB", "onCreate con savedInstanceState");
			mVolumeId = savedInstanceState.getString(EXTRA_VOLUME_ID);
			mUnitId = savedInstanceState.getString(EXTRA_UNIT_ID);
			mPageId = savedInstanceState.getInt(EXTRA_PAGE_ID, 0);
			mAnnotatedActive = savedInstanceState.getBoolean(EXTRA_ANNOTATED_ACTIVE);

			if(savedInstanceState.containsKey(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH) ){
				mUserFeedbackScreenshotFilePath =  savedInstanceState.getString(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH);
			}
		} else if (extras != null) { // Creation from normal intent
			Log.d("BOOKTAB", "onCreate con extras");
			mVolumeId = extras.getString(EXTRA_VOLUME_ID);
			mUnitId = extras.getString(EXTRA_UNIT_ID);
			mPageId = extras.getInt(EXTRA_PAGE_ID, 0);
			mAnnotatedActive = extras.getBoolean(EXTRA_ANNOTATED_ACTIVE);

			if(extras.containsKey(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH) ){
				mUserFeedbackScreenshotFilePath =  extras.getString(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH);
			}

		}

		Log.d("BOOKTAB", "mAnnotatedActive " + mAnnotatedActive);

		if (mVolumeBase == null) {
			Toast.makeText(this, "Attenzione,  si è verificato un errore con l'unità corrente. Riprova tra qualche istante", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		// setKitabooUnit returns true even when no chapter id matches mUnitId, leaving mUnit null,
		// hence the second check.
		if (!setUnit() || mUnit == null) {
			Toast.makeText(this, "Attenzione,  si è verificato un errore con l'unità corrente.", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		
		setTitle(mVolumeBase.getTitle());
		
		 // Other volume types cannot reach this point, because setUnit returned false for them and
		 // onCreate already finished.
		 if(mVolumeBase instanceof Volume){
			 initBooktabUnit();
		 }else if (mVolumeBase instanceof KitabooVolume){
			 initKitabooChapter();
		 }
		 
		 // Send event to analytics
		 ThumbnailsViewEvent event = new ThumbnailsViewEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnit.getBtbid());
		 EventListener.getInstance(this).queue(event);
	}
	
	private void initKitabooChapter(){
		adapter = new KitabooMiniatureAdapter(this, mVirtualClassId, mVolumeBase, (Chapter)mUnit, null);
		renderMiniatureGrid();
	}

	private void initBooktabUnit(){
		// This local narrows the field to Unit; onCreate calls this method only when mVolumeBase
		// is a Volume, which is the case setBooktabUnit fills.
		Unit mUnit = (Unit)this.mUnit;
		
		File contentHidden;
		try {
			contentHidden = mUnit.getContentHiddenFullPath();
			// The annotated copy is used only when the unit has one and the caller asked for it;
			// otherwise the hidden content file is opened.
			if(mUnit.isPdfAnnotated() && mAnnotatedActive) {
				contentHidden = mUnit.getAnnotatedFileContent();
			}
		} catch (IOException e) {
			Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
			return;
		}

		Log.d("BOOKTAB", "contentHidden: " + contentHidden);

		EncryptionManager encryptionManager = new EncryptionManager(this);
		// The encryption type is looked up by the volume id and unit id joined with "#$#", and
		// openPdf uses it to read the file.
		int encryptionType = encryptionManager.getEncryptionType(mVolumeId + "#$#" + mUnitId);


		final Document m_doc;

		Document m_doc1;
		try {
			m_doc1 = PDFNewManager.getInstance().openPdf(contentHidden, encryptionType);
			// A null document is treated like an open failure: show an error and close the screen.
			if (m_doc1 == null) {
				Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
				this.finish();
				return;
			}
		}catch (IOException e) {
			// The remote log and the Crashlytics keys record the volume and unit ids, so a report
			// points to the exact unit that failed.
			BTLogger.postLog(mContext, "Impossibile aprire il pdf, errore sulla decifratura", JsonUtil.getJsonWithPath(mVolumeId, mUnitId), e);
			Log.e("BOOKTAB", "Impossibile aprire il pdf e.message, errore sulla decifratura" + e.getMessage());
			Crashlytics.log("[MiniatureActivity::initBooktabUnit()] Cannot open PDF file: " + e.getMessage());
			Crashlytics.setString("volume_id", mVolumeId);
			Crashlytics.setString("unit_id", mUnitId);
			e.printStackTrace();
			// The IOException path finishes the activity like the null result, so m_doc is never
			// null when passed to the adapter and to checkThumb.
			Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		m_doc = m_doc1;
		// The adapter and checkThumb share the same open Document.
		adapter =  new MiniatureAdapter(this, m_doc, mVirtualClassId, mVolumeBase, (Unit)this.mUnit, mAnnotatedActive, null);
		
		// The grid is not attached here; it appears only when checkThumb's thread posts
		// MSG_CREATING_BITMAPS_ENDED.
		checkThumb(m_doc);
	}
	
	private void renderMiniatureGrid(){	
		// Hides the progress view and reveals the grid in one step, so neither is shown without
		// the other.
		findViewById(R.id.progress_creating_bitmaps).setVisibility(View.GONE);
		GridView gv = (GridView)findViewById(R.id.gv_miniature);
		gv.setVisibility(View.VISIBLE);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Intent intent = new Intent();
					intent.putExtra(EXTRA_PAGE_ID, arg2);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
	}
	
	private void showProgressBar(){
		findViewById(R.id.progress_creating_bitmaps).setVisibility(View.VISIBLE);
	}
	
	/**
	 *  Verifica l'esistenza dei thumbnails delle pagine, nel caso creali in background
	 */
	private void checkThumb(final Document m_doc){
		Runnable updateThumbRunnable = new Runnable(){
			@Override
			public void run() {
				// Walks pages 0 to GetPageCount()-1 and renders only pages whose thumbnail file is
				// missing, so a reopened unit reuses the files already on disk.
				for( int pageN=0 ; pageN<m_doc.GetPageCount() ; ++pageN ){
					// The thumbnail file depends on mAnnotatedActive, so annotated and plain
					// thumbnails are stored as separate files.
					File thumb = ((Unit)mUnit).getThumbFile(pageN, mAnnotatedActive);
					if( !thumb.exists() ){
						// The target width is the miniature_width dimension converted to whole
						// pixels; a null bitmap is skipped and that page is left without a file.
						Bitmap bmp = PDFutil.createPageBitmap(pageN, m_doc, (int) getResources().getDimension(R.dimen.miniature_width));
	
						if( bmp != null )
							ImageUtil.createFileFromBitmap(bmp, thumb);
					}
				} // for pages
				// Posted once the loop ends, whether or not every bitmap was written; the handler
				// then runs renderMiniatureGrid on the main thread.
				createThumbsHandler.creatingBimapsEnded();
			}// run method
		};// Runnable
		
		// Page rendering and file writing run off the main thread, so the UI stays responsive
		// while thumbnails are created.
		Thread thread = new Thread(updateThumbRunnable);
		thread.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onCreate reads back on rotation.
		outState.putString(EXTRA_VOLUME_ID, mVolumeId);
		outState.putString(EXTRA_UNIT_ID, mUnitId);
		outState.putInt(EXTRA_PAGE_ID, mPageId);
		outState.putBoolean(EXTRA_ANNOTATED_ACTIVE, mAnnotatedActive);
		outState.putString(EXTRA_USER_FEEDBACK_SCREENSHOT_PATH, mUserFeedbackScreenshotFilePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.unit_thumb_menu, menu);
		// The feedback entry is offered only to logged-in users.
		if (!mAccountManager.isLogged()) {
			menu.removeItem(R.id.mn_open_user_feedback_dialog);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Finishes without calling setResult, so the caller receives the default cancelled result.
		case android.R.id.home:
			finish();
			return true;

		case R.id.mn_page:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Picks the unit loader by the concrete volume type; any other type yields false, and onCreate
	 * then closes the screen.
	 */
	private boolean setUnit() {
		boolean result;
		if(mVolumeBase instanceof Volume){
			result = setBooktabUnit();
		}else if (mVolumeBase instanceof KitabooVolume){
			result = setKitabooUnit();
		}else {
			result = false;
		}
		return result;
	}

	private boolean setKitabooUnit() {
		// The table of contents must be parsed before getChapters can return the chapter list.
		try {
			((KitabooVolume)mVolumeBase).parseBooktoc();
		} catch (IOException e) {
			Log.d("Impossibile aprire il volume. IOException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
			Toast.makeText(this, "Impossibile aprire il volume.\n"+e.getMessage(), Toast.LENGTH_SHORT).show();
			return false;
		} catch (ParserConfigurationException e) {
			Log.d("Impossibile aprire il volume. ParserConfigurationException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
			Toast.makeText(this, "Impossibile aprire il volume.", Toast.LENGTH_SHORT).show();
			return false;
		}
		ArrayList<Chapter>chapters = ((KitabooVolume)mVolumeBase).getChapters();
		// A null list or a missing id leaves mUnit unchanged but still returns true; onCreate's
		// null check covers that case.
		if(chapters != null){
			for(Chapter chapter: chapters){
				Log.d("Checking " +chapter.getId()+ " vs " + mUnitId);
				if(chapter.getId().equals(mUnitId)){
					mUnit = chapter;
					break;
				}
			}
		}
		return true;
	}

	private boolean setBooktabUnit() {
		boolean result;
		((BooktabApplication) this.getApplication()).initRadaee(this);
		try {
			// Passes the plusbook id when one is set, otherwise null.
			UnitParser unitParser = new UnitParser(this, mVolumeId, mUnitId, mPlusbook != null ? mPlusbook.getId() : null);
			mUnit = unitParser.getUnit();

			result = true;
		} catch (Exception e) {
			Log.e("BOOKTAB", "Errore nel parsing della configurazione della unit: " + e.getMessage());
			result = false;
		}

		return result;
	}

	/**
	 * Builds the launch intent; the caller should read EXTRA_PAGE_ID from the result when it gets
	 * RESULT_OK.
	 */
	public static Intent getActionHandler(Context context, String volumeId, String unitId, int pageId, boolean isAnnotatedActive) {
		Intent intent = new Intent(context, MiniatureActivity.class);
		intent.putExtra(EXTRA_VOLUME_ID, volumeId);
		intent.putExtra(EXTRA_UNIT_ID, unitId);
		intent.putExtra(EXTRA_PAGE_ID, pageId);
		intent.putExtra(EXTRA_ANNOTATED_ACTIVE, isAnnotatedActive);

		return intent;
	}

	/**
	 * Invia un feedback utente
	 * @param messageFromUser messaggio dell'utente
	 * @param addImageCripture aggiunge lo screenshot
	 */
	@Override
	public void onSendFeedbackButtonClicked(String messageFromUser, boolean addImageCripture)  {
		JSONObject currentViewInfo = buildCurrentViewInfoForFeedback();
		UserFeedback fb = new UserFeedback(mContext, currentViewInfo , messageFromUser);

		// The screenshot path comes from the launch intent or saved state and is attached only
		// when the user asks for it.
		if(addImageCripture)
			fb.attachScreenshot(mUserFeedbackScreenshotFilePath);
		fb.send();
	}

	/**
	 * Ritorna infirmazioni sul view attuale utilizzati per l'invio di un feedback utente
	 */
	@Override
	protected JSONObject buildCurrentViewInfoForFeedback() {
		// The screen name and payload are left empty, so only platform_specific_view_name
		// identifies this screen in the feedback.
		String screen_name = "";
		String platform_specific_view_name = "MiniatureActivity";
		JSONObject payload = new JSONObject();  //E' vuoto

		JSONObject current_view_info = new JSONObject();

		try {
			current_view_info.put("name", screen_name).
					put("platform_specific_view_name", platform_specific_view_name).
					put("payload", payload);

		} catch (JSONException e) {
			// If put fails, the object is returned holding only the fields added before the error.
			Log.e("Could not generate \"current_view\" object (\"MiniatureActivity\") for user feedback. Error message: " + e.getMessage());
		}

		return current_view_info;
	}

	/**
	 * This screen has no downloading, unit-opening, resource or logout behaviour, so these
	 * base-class hooks do nothing.
	 */
	@Override
	public void showFragmentDownloading(String sender, View renderView){

	}

	@Override
	public void onOpenUnit(String volumeId, String uid, String parentUid) {
		
	}

	@Override
	public void onOpenUnit(String volumeId, String parentId, int orphanPageLabel) {
		
	}

	@Override
	protected void openResource(unit unit, resourceBase resource) {
		
	}

	@Override
	protected void doCompleteLogout() {
		
	}
	
}
