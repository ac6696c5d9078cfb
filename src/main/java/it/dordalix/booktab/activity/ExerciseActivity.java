/*
 * Shows the exercise attached to one link on a unit page, and lets the user switch between the
 * link's targets. onCreate reads the volume, unit, page, link and target ids from saved state or
 * from the Intent. startRender then parses the unit and volume and resolves the link's targets,
 * either directly or by a depth-first search through nested sheet links. changeMultiSheet passes
 * plain Sheet targets on to SheetActivity; QTI targets become a QtiExercise whose view and
 * capabilities drive the container, toolbar and bullet bar. Alongside this, the activity talks to
 * a bound downloader service through Messengers, plays audio with a seek bar refreshed from a
 * polling thread, and mails a screenshot of the exercise from a worker thread. Background results
 * reach the UI only through PageHandler.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.SheetViewEvent;
import it.dordalix.booktab.element.Audio;
import it.dordalix.booktab.element.ExerciseTarget;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.QtiBaseTarget;
import it.dordalix.booktab.element.QtiTarget;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.SheetExercise;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.qti.QtiExercise;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.handler.DownloadResourceFromSheetHandler;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.MailErrorManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.HtmlUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExerciseActivity: visualizza gli esercizi associati ai link di una pagina
 */

public class ExerciseActivity extends Activity implements ExerciseListener,
		ResourceMissingInterface {

	/**
	 * Parsed unit for mUnitId; when the unit carries a btbid, it is replaced by a second parse
	 * restricted to the requested link's btbid.
	 */
	private Unit mUnit;
	/**
	 * Targets of the selected link, keyed by multisheet id; changeMultiSheet looks targets up by
	 * key, not by position.
	 */
	private SparseArray<LinkTarget> mSheets;
	/**
	 * Entry of mSheets currently shown; chosen in changeMultiSheet.
	 */
	private LinkTarget mCurrentTarget;
	/**
	 * Exercise built for mCurrentTarget; the toolbar listeners and onPause call into whatever this
	 * field holds at that moment.
	 */
	private ExerciseInterface mCurrentExercise;

	/**
	 * Plus link mode of the volume, read only when a matching plus book is found.
	 */
	private String mLinkMode;
	/** conterrà il valore dell'attributo sheetMode per il plusbook */
	private String mSheetMode;
	/**
	 * Parsed in startRender on each pass; its unit entry is handed to ResourceMissingHandler and
	 * DownloadingHandlerThread.
	 */
	private Volume mVolume;
	/**
	 * These keys are shared by getActionHandler and onSaveInstanceState, so both restore paths in
	 * onCreate read the same names.
	 */
	private static final String EXTRA_VID = "evid";
	private static final String EXTRA_UID = "euid";
	private static final String EXTRA_PID = "epid";
	private static final String EXTRA_SID = "esid";
	/**
	 * In the deep case EXTRA_MSID holds the parent sheet's id, while the nested target's id
	 * travels under EXTRA_DEEP_MULTISHEET_ID.
	 */
	private static final String EXTRA_MSID = "emsid";
	private static final String EXTRA_DEEP_MULTISHEET_ID = "deepmsid";
	private static final String EXTRA_LINK_BTBID = "linkbtbid";
	private String mVolumeId;
	private String mUnitId;
	private String mUnitBtbid;
	/**
	 * mPageId is the key of the page in the unit, and mSheetId is the index of the link on that
	 * page.
	 */
	private int mPageId = 0;
	private int mSheetId = 0;
	private String mSheetBtbid = "";
	/**
	 * Key into mSheets of the target to show; it changes whenever the user taps another bullet.
	 */
	private int mMultiSheetId = 0;

	private String mLinkBtbid = "";

	/**
	 * True when the activity was opened for a link nested inside a sheet; mParentMultiSheetId then
	 * names that sheet among the page link's targets, and mLinkBtbid names the nested link.
	 */
	private boolean mDeeperSheet = false;
	private int mParentMultiSheetId = 0;
	/**
	 * Never null after startRender; an empty string means no plus book applies.
	 */
	private String mPlusbookIsbn = "";
	/**
	 * Non-null only when the volume is plus and has a plus book for mPlusbookIsbn;
	 * addMultiSheetBar filters targets only in that case.
	 */
	private Volume.PlusBook mPlusbook = null;
	private boolean mBtbidEnable = false;
	/**
	 * Current application state; a StateQueueManager is created only when this is non-null.
	 */
	private String mCurrentState = null;
	private StateQueueManager mStateQueueManager = null;
	private String mVirtualClassId = "";
	private boolean mReadOnly = false;
	private ResourceMissingHandler mResourceMissingHandler;
	private Context mContext;
	private BooktabApplication mApplication;
	private AccountManager mAccountManager;
	/**
	 * Null on the first startRender pass. It is set to the link's btbid just before the recursive
	 * second pass, which therefore skips both the plain parse and the reparse.
	 */
	private String mLinkBtbidCheck = null;

	private UnitResourceManager mUnitResourceManager;
	private DownloadingHandlerThread mDht;
	/**
	 * Receives the downloader service's replies; mMessenger wraps it and is sent as replyTo on
	 * register and unregister.
	 */
	private DownloadResourceFromSheetHandler mResourceHandler = new DownloadResourceFromSheetHandler(this);
	/**
	 * Null until onServiceConnected and again after a disconnect, because binding completes
	 * asynchronously.
	 */
	Messenger mResourceService = null;
	final Messenger mMessenger = new Messenger(mResourceHandler);
	/**
	 * Guards doUnbindDownloaderService so that it unbinds at most once per bind.
	 */
	private boolean mDownloaderBound;
	
	private MediaPlayer mMediaPlayer;
	
	/**
	 * Set by startPlay once a player exists; closeMediaPlayer clears it.
	 */
	private Audio mCurrentAudio = null;
	
	/**
	 * True while the user drags the seek bar, so that setCurrentState leaves the thumb under the
	 * finger.
	 */
	private boolean mUserSeeking = false;
	
	/**
	 * Loop flag for the polling thread; the finally block clears it whenever the thread exits.
	 */
	private boolean mUpdateSeekBar = false;
	
	/**
	 * Created on the activity's thread, so messages posted by the polling and mail threads are
	 * handled there and may touch views.
	 */
	PageHandler mDelayedRenderer = new PageHandler(this);

	/**
	 * Seek bar listener
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// Last progress the user dragged to; the player is moved to it only when the drag ends.
		private int mCurrentPosition = 0;

		// Android calls the following method every time the value is changed.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags update the label here; during programmatic updates setCurrentState
			// has already written the label itself.
			if (fromUser) {
				mCurrentPosition = progress;
				TextView tvCurrent = (TextView) getViewById(R.id.ap_tv_current_time);
				String current = DateUtils.milliToTime(progress);
				tvCurrent.setText(current);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Without a player the drag is not flagged, and the release then returns early.
			if (mMediaPlayer == null) {
				return;
			}
			mUserSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The flag is cleared before the null check, so polling can move the thumb again even
			// if the player has gone.
			mUserSeeking = false;
			if (mMediaPlayer == null) {
				return;
			}
			// A single seekTo happens on release, not on every progress step, for example one seek
			// to 42000 ms after a drag through many values.
			mMediaPlayer.seekTo(mCurrentPosition);
		}
	};
	
	/**
	 * Records the last toolbar action: reset sets it to untouched, verify to verified and reveal
	 * to solved.
	 */
	private int mExerciseStatus = EXERCISE_UNTOUCHED;
	private static final int EXERCISE_UNTOUCHED = 0;
	private static final int EXERCISE_VERIFIED = 20;
	private static final int EXERCISE_SOLVED = 30;
	
    /*
	 * Serve per verificare la presenza della connessione
	 * 
	 * @return boolean
	 */
	public boolean isOnline() {
		// Delegates to the application's internet helper; the result is used as the online flag in
		// SheetViewEvent.
		return mApplication.getInternetHelper().checkConnectivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BOOKTAB", "ExerciseActivity onCreate");

		// Binding is asynchronous, so mResourceService stays null until onServiceConnected runs.
		doBindDownloaderService();
		
		Bundle b = getIntent().getExtras();
		// Saved state takes precedence over the extras, so a recreated activity returns to the
		// target the user switched to rather than the one first launched.
		if (savedInstanceState != null) {
			mVolumeId = savedInstanceState.getString(EXTRA_VID);
			mUnitId = savedInstanceState.getString(EXTRA_UID);
			mPageId = savedInstanceState.getInt(EXTRA_PID);
			mSheetId = savedInstanceState.getInt(EXTRA_SID);
			mMultiSheetId = savedInstanceState.getInt(EXTRA_MSID, 0);
			// The deep case is restored as onSaveInstanceState wrote it: EXTRA_MSID becomes the
			// parent id and EXTRA_DEEP_MULTISHEET_ID the nested target id.
			if (savedInstanceState.containsKey(EXTRA_LINK_BTBID)) {
				mLinkBtbid = savedInstanceState.getString(EXTRA_LINK_BTBID);
				mDeeperSheet = true;
				mParentMultiSheetId = mMultiSheetId;
				mMultiSheetId = savedInstanceState.getInt(EXTRA_DEEP_MULTISHEET_ID);
			}
		} else if (b != null) {
			mVolumeId = b.getString(EXTRA_VID);
			mUnitId = b.getString(EXTRA_UID);
			mPageId = b.getInt(EXTRA_PID);
			mSheetId = b.getInt(EXTRA_SID);
			mMultiSheetId = b.getInt(EXTRA_MSID, 0);
			// From an Intent, the nested lookup reuses the parent id; for example EXTRA_MSID 2
			// sets parent 2 and asks for key 2 among the nested targets, and changeMultiSheet
			// falls back to the first key if 2 is absent.
			if (b.containsKey(EXTRA_LINK_BTBID)) {
				mLinkBtbid = b.getString(EXTRA_LINK_BTBID);
				mDeeperSheet = true;
				mParentMultiSheetId = mMultiSheetId;
				Log.d("BOOKTAB", "[DEEPLINK] Ho un link target: "
						+ mLinkBtbid + " (e arrivo da " + mParentMultiSheetId
						+ ")");
			}
		}

		mContext = this;
		mApplication = (BooktabApplication) getApplication();
		// The layout must exist before startRender, because changeMultiSheet and the toolbar code
		// look up views by id.
		setContentView(R.layout.sheet);

		mAccountManager = new AccountManager(this);
		new VolumeManager(mContext);
		
		if (mVirtualClassId.equals("")) {
			mCurrentState = new AppManager(
					((BooktabApplication) this.getApplication()))
					.getCurrentState();
		} else {
			mCurrentState = mVirtualClassId;
			String role = mAccountManager.getAccount().getRole();
			if (role.equals("student")) {
				mReadOnly = true;
				View v = (View) findViewById(R.id.toolsbar);
				v.setVisibility(View.INVISIBLE);
			}
		}
		// A StateQueueManager is created only when a current state was found.
		if (mCurrentState != null) {
			mStateQueueManager = new StateQueueManager(mContext);
		}

		// May finish the activity before anything is shown, when the unit, nested link or exercise
		// view cannot be resolved.
		startRender();
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds before the superclass teardown; a call without a prior bind does nothing.
		doUnbindDownloaderService();
		super.onDestroy();
	}

	/**
	 * Mirrors the restore logic in onCreate; for example, with parent 1 and nested target 3 it
	 * saves EXTRA_MSID 1 and EXTRA_DEEP_MULTISHEET_ID 3, which are read back into
	 * mParentMultiSheetId 1 and mMultiSheetId 3.
	 */
	protected void onSaveInstanceState(Bundle out) {
		out.putString(EXTRA_VID, mVolumeId);
		out.putString(EXTRA_UID, mUnitId);
		out.putInt(EXTRA_PID, mPageId);
		out.putInt(EXTRA_SID, mSheetId);
		if (mDeeperSheet) {
			out.putString(EXTRA_LINK_BTBID, mLinkBtbid);
			out.putInt(EXTRA_MSID, mParentMultiSheetId);
			out.putInt(EXTRA_DEEP_MULTISHEET_ID, mMultiSheetId);
		} else {
			out.putInt(EXTRA_MSID, mMultiSheetId);
		}
		
		// The downloading fragment is found by the same tag that showFragmentDownloading uses to
		// add it; only its presence and resource type are saved.
		FragmentManager fm = getFragmentManager();
        ResourceDownloadingFragment rdf = (ResourceDownloadingFragment) fm.findFragmentByTag("f_resource_downloading");
        Log.d("BOOKTAB", "_onSaveInstanceState rdf" + rdf);
        if (rdf != null) {
        	out.putBoolean("downloadingFragment", true);
			
			Log.d("BOOKTAB", "_onSaveInstanceState rdf.getResourceType() " + rdf.getResourceType());
			out.putString("resourceType", rdf.getResourceType());
        }
		
		super.onSaveInstanceState(out);
	}

	@Override
	protected void onPause() {

		// Releasing the player on pause also hides the audio bar and clears mCurrentAudio.
		if (mMediaPlayer != null)
			closeMediaPlayer();

		// The exercise persists its own state on every pause.
		if (mCurrentExercise != null) {
			mCurrentExercise.saveState();
		}

		String btbid = "";
		if (mCurrentTarget instanceof Sheet) {
			btbid = ((Sheet) mCurrentTarget).getBtbid();
		} else if (mCurrentTarget instanceof QtiTarget) {
			btbid = ((QtiExercise) mCurrentExercise).getBtbid();
		}

		super.onPause();
	}

	/**
	 * Runs only after mPlusbook has resolved; the sheet mode decides whether addMultiSheetBar
	 * hides targets of other plus books.
	 */
	private void handlePlusResources() {
		mSheetMode = mVolume.getPlusSheet();
		Log.d("BOOKTAB", "sheetMode: " + mSheetMode);
		mLinkMode = mVolume.getPlusLink();
		Log.d("BOOKTAB", "linkMode: " + mLinkMode);
		
	}

	/**
	 * Runs at most twice. The first pass parses the unit; if the unit has a btbid, it stores the
	 * link's btbid in mLinkBtbidCheck, reparses and recurses. The second pass skips straight to
	 * the volume and target resolution.
	 */
	private void startRender() {
		if (mLinkBtbidCheck == null) {
			UnitParser up = new UnitParser(this, mVolumeId, mUnitId);
			mUnit = up.getUnit();

			// Without a unit nothing can be rendered, so the user sees an error and the activity
			// closes.
			if (mUnit == null) {
				Toast.makeText(this, R.string.error_unit_null, Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}

		}

		mUnitBtbid = mUnit.getBtbid();
		// Any non-null unit btbid enables btbid mode.
		if (mUnitBtbid != null) {
			mBtbidEnable = true;
		}

	
		VolumeParser vp = new VolumeParser(mContext, mVolumeId);
		mVolume = vp.getVolume();
		mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, mVolume.getUnit(mUnitId),
				mUnit);

		mPlusbookIsbn = mVolume.getPlusbook();
		if (mPlusbookIsbn == null) {
			Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() è nullo");
			mPlusbookIsbn = "";
		}

		// Plus handling needs both a non-empty ISBN and a volume flagged as plus; otherwise
		// mPlusbook and mSheetMode stay null.
		if (!"".equals(mPlusbookIsbn) && mVolume.isPlus()) {
			mPlusbook = mVolume.getPlusBookByIsbn(mPlusbookIsbn);

			if (mPlusbook != null) {
				Log.d("BOOKTAB", "UGA Plusbook: [" + mPlusbookIsbn + "]");
				handlePlusResources();
			}
		}

		// mPageId is used as the key into the unit's pages; a missing page makes the following
		// link lookups fail.
		Page page = (Page) mUnit.getPages().get(mPageId);

		// unità con btbid: si riparsa l'unità per il solo link richiesto
		if (mUnit.getBtbid() != null && mLinkBtbidCheck == null) {
			Link l = (Link) page.getLinks().get(mSheetId);
			mLinkBtbidCheck = l.getBtbid();
			UnitParser up = new UnitParser(this, mVolumeId, mUnitId, true,
					mLinkBtbidCheck);
			mUnit = up.getUnit();
			startRender();
			return;
		}

		// In the deep case the parent sheet is target mParentMultiSheetId of the page link, and
		// its links are searched depth-first until setSheet finds mLinkBtbid.
		if (mDeeperSheet) {
			Link link = (Link) page.getLinks().get(mSheetId);
			SparseArray<LinkTarget> targets = link.getTarget();
			Sheet sheet = (Sheet) targets.get(mParentMultiSheetId);
			String scheet_path = sheet.getImg();
			ArrayList<Link> links = sheet.getLinks();
			Log.d("BOOKTAB", "POPUP sheet " + sheet.getBtbid() + links.size()
					+ " links");
			for (Link l : links) {
				if (setSheet(l, mLinkBtbid))
					break;
			}
			// Reaching this point with mSheets still null means that no nested link matched
			// mLinkBtbid.
			if (mSheets == null) {
				Log.d("BOOKTAB", "Shit, mSheets è nullo....");
				Toast.makeText(mContext, "Impossibile aprire il popup",
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else {
			// In the normal case the page link's own targets are shown directly.
			Link link = (Link) page.getLinks().get(mSheetId);
			mSheets = link.getTarget();
			Log.d("\tTESTMULTISHEET: " + page.getBtbid() + " "
					+ link.getBtbid() + " - " + mSheets.size());
		}

		// The bar container is made visible only for more than one target; changeMultiSheet
		// rebuilds the bullets on every switch anyway.
		if (mSheets.size() > 1) {
			findViewById(R.id.multisheetbarcnt).setVisibility(View.VISIBLE);
			addMultiSheetBar();
		}
		changeMultiSheet(mMultiSheetId);

	}

	/**
	 * Switches to the target keyed i, builds its exercise, replaces the container content, resets
	 * the toolbar and bullets, and queues a view event.
	 */
	private void changeMultiSheet(int i) {
		mMultiSheetId = i;
		Log.d("BOOKTAB", "changeMultiSheet() " + mMultiSheetId);

		// Falls back to the first key when the requested one is missing; for example, with keys
		// {0, 1} a request for 5 shows target 0.
		mCurrentTarget = mSheets.get(mMultiSheetId);
		if (mCurrentTarget == null) {
			Log.e("BOOKTAB", "Richiesto sheet " + mMultiSheetId
					+ " non esistente!!!");
			mMultiSheetId = mSheets.keyAt(0);
			mCurrentTarget = mSheets.get(mMultiSheetId);
		}

		// Plain sheets are rendered by SheetActivity with the same id chain, and this activity
		// closes.
		if (mCurrentTarget instanceof Sheet) {

			Intent intent = SheetActivity.getActionHandler(this, mVolumeId,
					mUnitId, mPageId, mSheetId, mMultiSheetId);
			startActivity(intent);
			finish();
			return;

		} else if (mCurrentTarget instanceof QtiBaseTarget) {
			// QTI targets get a fresh QtiExercise on every switch, and it inherits the target's
			// send-PDF flag.
			mCurrentExercise = new QtiExercise();
			((QtiExercise) mCurrentExercise)
					.setSendPDF(((QtiBaseTarget) mCurrentTarget).isSendPDF());
		}

		// Context and listener are set before init and getView, so the exercise can call back into
		// this activity while it builds.
		mCurrentExercise.setContext(this);
		mCurrentExercise.setExerciseListener(this);

		mCurrentExercise.init(mVolumeId, mUnitId, mPageId, mSheetId,
				i, mCurrentTarget);
		LinearLayout container = null;

		// Only the container that matches the exercise type stays visible; the other is hidden.
		if (mCurrentExercise instanceof QtiExercise) {
			container = (LinearLayout) findViewById(R.id.ext_qti_container);
			findViewById(R.id.ext_sheet_container).setVisibility(View.GONE);
		} else if (mCurrentExercise instanceof SheetExercise) {
			container = (LinearLayout) findViewById(R.id.ext_sheet_container);
			findViewById(R.id.ext_qti_container).setVisibility(View.GONE);
		}

		// Clearing the container means a switch replaces the previous exercise's view instead of
		// stacking a second one below it.
		container.removeAllViews();
		container.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		View exerciseView = mCurrentExercise.getView(container);

		// A null view means the exercise could not be built, so the activity closes with a
		// message.
		if (exerciseView == null) {
			Toast.makeText(this, "Impossibile visualizzare l'esercizio",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		container.addView(exerciseView, lp);

		// Toolbar buttons are rebound for the new exercise before the bullets are redrawn to light
		// the new current target.
		resetToolBar();

		addMultiSheetBar();

		
		if (mSheetBtbid != null) {
			// Each switch queues a view event with the session, connectivity, volume, unit, page
			// btbid and sheet btbid.
			SheetViewEvent event = new SheetViewEvent(
					mApplication.getSessionId(), isOnline(), mVolumeId,
					mUnitBtbid, this.getBtbid(mPageId), mSheetBtbid);
			EventListener.getInstance(this).queue(event);                
		}
	}

	/**
	 * Returns the page's btbid, or a synthetic URN built from the ids; for example volume v1, unit
	 * u2 and page 3 give urn:v1:u2:3.
	 */
	private String getBtbid(int pid) {
		Page p = (Page) mUnit.getPages().get(pid);
		if (p != null && p.getBtbid() != null) {
			return p.getBtbid();
		}

		return "urn:" + mVolumeId + ":" + mUnitId + ":" + pid;
	}

	private void resetToolBar() {
		// i comandi della toolbar vanno resettati a ogni navigazione nei
		// multitarget
		if (mCurrentExercise instanceof QtiExercise) {
			// The tools strip is hidden for QTI exercises and shown for sheet exercises.
			this.findViewById(R.id.ll_strumenti).setVisibility(View.GONE);
		} else if (mCurrentExercise instanceof SheetExercise) {
			this.findViewById(R.id.ll_strumenti).setVisibility(View.VISIBLE);
		}
		ImageButton sendPdf = (ImageButton) findViewById(R.id.sendpdf);
		Button reveal = (Button) findViewById(R.id.show_result);
		Button reset = (Button) findViewById(R.id.reset);
		Button verify = (Button) findViewById(R.id.show_verify);

		// Each button is shown only if the exercise reports the capability, and its listener also
		// records the resulting status.
		if (!mCurrentExercise.isHasSolution()) {
			reveal.setVisibility(View.GONE);
		} else {
			reveal.setVisibility(View.VISIBLE);
			reveal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCurrentExercise.resolv();
					mExerciseStatus = EXERCISE_SOLVED;
				}
			});
		}

		if (!mCurrentExercise.isHasReset()) {
			reset.setVisibility(View.GONE);
		} else {
			reset.setVisibility(View.VISIBLE);
			reset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCurrentExercise.reset();
					mExerciseStatus = EXERCISE_UNTOUCHED;
				}
			});
		}

		if (!mCurrentExercise.isHasVerify()) {
			verify.setVisibility(View.GONE);
		} else {
			verify.setVisibility(View.VISIBLE);
			verify.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCurrentExercise.verify();
					mExerciseStatus = EXERCISE_VERIFIED;
				}
			});
		}

		// Visibility follows the send-PDF flag that changeMultiSheet copied from the target.
		if (!mCurrentExercise.isSendPDF()) {
			sendPdf.setVisibility(View.GONE);
		} else {
			sendPdf.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws one bullet per visible target; the current target's bullet is lit and not clickable,
	 * and every other bullet switches to its target.
	 */
	private void addMultiSheetBar() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.multisheetbar);
		ll.removeAllViews();
		for (int i = 0; i < mSheets.size(); i++) {
			ExerciseTarget s = (ExerciseTarget) mSheets.get(mSheets.keyAt(i));
			if (mPlusbook != null) {
				// Targets are filtered only when a plus book is active and in hidden mode; a
				// target tagged with a plus book id that is not valid for this plus book is
				// skipped, while untagged targets always stay.
				if (mSheetMode.equals("hidden")) {
					String pbId = s.getPlusbook();
					if (pbId != null
							&& !PlusBookUtil.isElementValid(pbId,
									mPlusbook.getId()))
						continue;
				}
			}
			
			// The bullet compares and switches by the target's order, which changeMultiSheet then
			// uses as the key into mSheets; if no key equals it, the first target is shown.
			final int sheetId = s.getOrder();

			ImageButton ib = new ImageButton(this);
			if (sheetId == mMultiSheetId) {
				ib.setImageResource(R.drawable.dark_bullet_on);
			} else {
				ib.setImageResource(R.drawable.dark_bullet_off);
				ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeMultiSheet(sheetId);
					}
				});
			}
			ib.setBackgroundColor(Color.TRANSPARENT);
			ll.addView(ib);
		}
	}

	/**
	 * Depth-first search for the link whose btbid equals btbid, starting with link itself and then
	 * each link of each of its targets, recursively; every target is cast to Sheet. The first
	 * match stores that link's targets in mSheets and returns true.
	 */
	private boolean setSheet(Link link, String btbid) {
		if (link.getBtbid().equals(btbid)) {
			Log.d("BOOKTAB", "POPUP SHEET TROVATO LINK");
			mSheets = link.getTarget();
			return true;
		}

		SparseArray<LinkTarget> sheets = link.getTarget();
		Log.d("BOOKTAB", "POPUP SHEET link " + link.getBtbid() + " ha "
				+ sheets.size() + " target");

		for (int i = 0; i < sheets.size(); i++) {
			Sheet s = (Sheet) sheets.get(sheets.keyAt(i));
			ArrayList<Link> ll = s.getLinks();
			Log.d("BOOKTAB", "POPUP SHEET sheet " + s.getBtbid() + ll.size()
					+ " links");
			for (Link l : ll) {
				Log.d("BOOKTAB", "POPUP SHEET cerco " + btbid + " trovato "
						+ l.getBtbid());
				if (l.getBtbid().equals(btbid)) {
					mSheets = l.getTarget();
					Log.d("BOOKTAB", "POPUP SHEET TROVATO LINK");
					return true;
				}
				if (setSheet(l, btbid))
					return true;
			}
		}

		return false;
	}

	/**
	 * Builds a non-deep launch Intent; the deep-link extra is not set here, so onCreate takes the
	 * normal path.
	 */
	public static Intent getActionHandler(Context context, String volId,
			String uId, int pId, int sId, int msId) {
		Intent intent = new Intent(context, ExerciseActivity.class);
		intent.putExtra(ExerciseActivity.EXTRA_VID, volId);
		intent.putExtra(ExerciseActivity.EXTRA_UID, uId);
		intent.putExtra(ExerciseActivity.EXTRA_PID, pId);
		intent.putExtra(ExerciseActivity.EXTRA_SID, sId);
		intent.putExtra(ExerciseActivity.EXTRA_MSID, msId);
		return intent;
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * The callbacks below let the exercise reach the activity's views, fragment manager and unit,
	 * or close the activity.
	 */
	@Override
	public void doFinish() {
		finish();
	}

	@Override
	public View getViewById(int id) {
		return findViewById(id);
	}


	@Override
	public Activity getActivity() {
		return this;
	}


	@Override
	public FragmentManager getFragmentManagerInterface() {
		return getFragmentManager();
	}


	@Override
	public Unit getUnit() {
		return mUnit;
	}

	/**
	 * Asks the downloader service to fetch the resource. A null unitInfo sends empty unit id and
	 * btbid; the resource state is updated only after the message was sent, and a RemoteException
	 * is only logged.
	 */
	@Override
	public void startDownloadResource(UnitBase unitInfo, Resource resource) {
		
	    String unitId;
	    String unitBtbid;
	    if (unitInfo != null) {
	    	Log.tagFiltering(".......ho unitBase");
	    	unitId = unitInfo.getUnitId();
	    	unitBtbid = unitInfo.getBtbidReal();
	    } else {
            unitId = "";
            unitBtbid = "";
	    	Log.e("MANCANO PARAMETRI INFO UNITA CHAPTER O UNIT");
	    }
	    
	    // Created lazily on the first download and then reused, including by
	    // showFragmentDownloading.
	    if (mUnitResourceManager == null) 
	        mUnitResourceManager = new UnitResourceManager(this);

	    
	    Message msg = new Message();
	    msg.what = ResourceDownloaderService.MSG_START_DOWNLOAD;
	    Bundle parameters = new Bundle();
	    parameters.putString("volumeId", mVolumeId);
	    parameters.putString("volumePlus", mPlusbookIsbn);
	    parameters.putString("unitId", unitId);
	    parameters.putString("unitBtbid", unitBtbid);
	    parameters.putString("resourceType", resource.getType());
	    parameters.putString("resourceLabel", resource.getLabel());	
	    msg.setData(parameters);
	    
	    Log.d("BOOKTAB", "unit.getUnitId()" + unitId);
	    
	    try {

	        mResourceService.send(msg);
	        mUnitResourceManager.updateResourceState(mVolumeId, unitId, unitBtbid, resource.getType(), 25);
	    } catch (RemoteException e) {
	        Log.e("BOOKTAB", e.getMessage(),e);
	    }
	}

	@Override
	public void onResourceDownloaded(String resourceName) {
		Toast.makeText(this, "Risorsa " + resourceName + " scaricata correttamente", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onResourceDownloadFailed(String resourceName) {
		Toast.makeText(this, "Errore scaricamento risorsa: " + resourceName, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void finishActivity() {
	    finish();
	}

	@Override
    public void showFragmentDownloading(String resourceType, View view) {
	    
	    // The fragment is added under the tag that onSaveInstanceState searches for, and the
	    // downloading thread gets it together with the unit and resource manager.
	    ResourceDownloadingFragment resourceDownloadingFragment = new ResourceDownloadingFragment();
        resourceDownloadingFragment.setResourceType(resourceType);
        
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
        .add(R.id.sheet_content,resourceDownloadingFragment,"f_resource_downloading")
        .show(resourceDownloadingFragment).commit();
                    
        mDht = new DownloadingHandlerThread();
		mDht.downloadingThread(-1, resourceType, mVolumeId, mVolume.getUnit(mUnitId), mUnitResourceManager,resourceDownloadingFragment, view);

		mDht.setIsadded(true); 
		
      }

	
	
	/**
	 * metodo a cui seek bar delega lo stato di aggiornamento del tempo presente
	 * la seek bar è aggiornato con un'altro thread
	 * 
	 */
	private void setCurrentState() {

		// Runs on the activity's thread through MSG_CURRENT_STATE or from the stop button. The
		// label is always refreshed, the thumb only when the user is not dragging, and an
		// IllegalStateException from a player in the wrong state is logged.
		if (mMediaPlayer == null) {
			return;
		}
		
		try {
			int currentPosition = mMediaPlayer.getCurrentPosition();

			TextView tvCurrent = (TextView) findViewById(R.id.ap_tv_current_time);
			String current = DateUtils.milliToTime(currentPosition);
			tvCurrent.setText(current);

			if (!mUserSeeking) {
				SeekBar aux = (SeekBar) findViewById(R.id.ap_player_seek_bar);
				aux.setProgress(currentPosition);
			}
			
		} catch (IllegalStateException e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}
	}
	 
	@Override
	public Audio getCurrentAudio() {
		return mCurrentAudio;
	}

	
	/**
	 * metodo per il recupero del path assoluto
	 * @param path
	 * @return il path assoluto, oppure l'URL invariato
	 */
	public String getLinkPath(String path){
		
		// Relative paths are joined to the unit base path; for example base /u and path a.mp3 give
		// /u/a.mp3. A path that already starts with the base, and any URL, are returned unchanged.
		if(!StringUtil.isURL(path) ){
			String base_path = mUnit.getUnitBasePath();
			if( path.startsWith(base_path)){
				Log.e("BOOKTAB", "getLinkPath chiamato con già il path...");
			}else{
				path = base_path + File.separator + path;
			}
		}
		
		return path;
	}
	
	/** AUDIOPLAYER **/
	@Override
	public void startPlay(Audio audio) {

		// Any previous player is stopped and released first, so only one plays at a time.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		String path = audio.getUri();
		path = getLinkPath(path);
		
		File audioFile = new File(path);
		// A missing file or a failed create both close the player state, which hides the audio
		// bar, before the message is shown.
		if(!audioFile.exists()){
			
			closeMediaPlayer();
			Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
			return;
		}
		
		
		Uri audioLocalUri = Uri.fromFile(audioFile);

		// MediaPlayer.create returns null when the URI cannot be opened or prepared.
		mMediaPlayer = MediaPlayer.create(mContext, audioLocalUri);
		if (mMediaPlayer == null) {
			closeMediaPlayer();
			Toast.makeText(mContext, "Impossibile riprodurre il file audio.", Toast.LENGTH_LONG).show();
			return;
		}
		// On completion only the icon is reset; the polling loop ends on its own because isPlaying
		// turns false.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				ImageButton aux = (ImageButton) getViewById(R.id.ap_btn_play);
				aux.setImageResource(R.drawable.ic_av_play);
			}
		});
		
	

		int duration = mMediaPlayer.getDuration();

		SeekBar seekBar = (SeekBar) getViewById(R.id.ap_player_seek_bar);
		// Duration and progress are both in milliseconds, so the seek bar positions map directly
		// to seekTo.
		seekBar.setMax(duration);
		seekBar.setEnabled(true);
		seekBar.setOnSeekBarChangeListener(seekBarListener);

		((TextView) getViewById(R.id.ap_tv_current_time))
				.setText(R.string.tv_zerozero);
		((TextView) getViewById(R.id.ap_tv_lenght)).setText(DateUtils
				.milliToTime(duration));
		
		// The audio is recorded before toggling; the toggle then starts playback, because a fresh
		// player is not playing.
		mCurrentAudio =  audio;
		onPlayPauseAudioPlayerBar(getViewById(R.id.ap_btn_play));
		
	}

	public void onCloseAudioPlayerBar(View v) {
		closeMediaPlayer();
	}
	
	/**
	 * metodo da chiamare per gestire il player audio:
	 * alterna riproduzione e pausa del media player
	 */
	public void onPlayPauseAudioPlayerBar(View v) {
		if (mMediaPlayer == null) {
			return;
		}

		ImageButton ib = (ImageButton) v;
		// Pausing lets the polling loop end; each start spawns a new polling thread.
		if (mMediaPlayer.isPlaying()) {
			ib.setImageResource(R.drawable.ic_av_play);
			mMediaPlayer.pause();
		} else {
			ib.setImageResource(R.drawable.ic_av_pause);
			mMediaPlayer.start();
			startThreadPlayer();
		}

	}
	

	/**
	 * Every 300 ms the thread posts MSG_CURRENT_STATE to the handler. It stops once the flag is
	 * cleared, the player is gone or playback is paused or finished, and an IllegalStateException
	 * from a released player ends the loop.
	 */
	private void startThreadPlayer() {
		
		new Thread(new Runnable() {
			
			public void run() {
			
				mUpdateSeekBar = true;
				
				try {
					while (mUpdateSeekBar && mMediaPlayer != null
							&& mMediaPlayer.isPlaying()) {
							
						mDelayedRenderer.sendGetCurrentState();
						try{
							Thread.sleep(300);
						}catch (InterruptedException e) {
							Log.e("BOOKTAB", "sleep failure");
						}
						
					}
					Log.d("BOOKTAB", "startThreadPlayer esco");
				} catch (IllegalStateException e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				}finally {
					mUpdateSeekBar = false;
				}
			}
		}).start();
		
	}

	/**
	 * metodo che si occupa di stoppare e rilasciare il media player
	 */
	private void closeMediaPlayer(){
		
		// The finally block always hides the bar and drops the player and audio references, even
		// when stop or release throws.
		try {
			if(mMediaPlayer != null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
		} catch (Exception e) {
			Log.e("BOOKTAB", e.getMessage(), e);
		}finally{
			getViewById(R.id.bar_audioplayer).setVisibility(View.GONE);
			mMediaPlayer = null;
			mCurrentAudio = null;
		}
	}
	
	public void onSendPdfClicked(View v) {
		onSendMail();
	}
	private void onSendMail() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.send_mail_form, null);
		final EditText mRecipient = (EditText) view.findViewById(R.id.recipient);
		final EditText mMailText = (EditText) view.findViewById(R.id.mailcontent);
		builder.setView(view)
				.setNeutralButton("Invia", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String destinatario = mRecipient.getText().toString();
						// An empty recipient closes the dialog without sending.
						if (!destinatario.equals(""))
							doSendMail(destinatario, mMailText.getText().toString());
					}
				}).show();
	}

	
	/**
	 * Captures the visible exercise container as a JPEG, wraps it in an HTML body, and sends it
	 * through the API on a worker thread. The outcome reaches the UI only through
	 * mDelayedRenderer, since the callbacks do not run on the activity's thread.
	 */
	private void doSendMail(final String destinatario, final String nota) {
		final StringBuilder sb_html = new StringBuilder();
		sb_html.append("<html><head><title>Booktab</title></head><body>");
		
		File l_path = mApplication.getLocalDataPath();
		File screenshot = new File(l_path, "screenshot.jpg");

		// Any previous screenshot is deleted before the new capture is written to the same file.
		if (screenshot.exists()) {
			screenshot.delete();
		}
		
		try {

			// create bitmap screen capture
			LinearLayout parent = null;
			if (mCurrentExercise instanceof QtiExercise) {
				parent = (LinearLayout) findViewById(R.id.ext_qti_container);
			} else if (mCurrentExercise instanceof SheetExercise) {
				parent = (LinearLayout) findViewById(R.id.ext_sheet_container);
			}

			// The container must match the current exercise type; the bitmap is compressed at JPEG
			// quality 95 and recycled once it is written.
			parent.forceLayout();
			Bitmap bitmap = ImageUtil.loadBitmapFromView(parent);

			OutputStream fout = new FileOutputStream(screenshot);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fout);
			fout.close();
			bitmap.recycle();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Impossibile creare mail.", Toast.LENGTH_SHORT).show();
			return;
		}

		// The img tag points at the local file, and HtmlUtil.embedImg processes this fragment; an
		// IOException from it aborts the send.
		String screen = "<p><img src=\"" + screenshot.getAbsolutePath()
				+ "\" /></p>";
		
		try {
			sb_html.append(HtmlUtil.embedImg(screen))
				.append("</body></html>");
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
						BooktabApiAAHCProvider bapi = new BooktabApiAAHCProvider(mContext);
						bapi.doSendMail(new JSONObjectResponse() {
							@Override
							public void done(JSONObject resp) {
								Log.d("BOOKTAB", "RET MAIL:" + resp.toString());
								// A response without a code counts as an unknown failure.
								if (!resp.has("code")) {
									mDelayedRenderer.emailFailed("Errore durante l\'invio della mail (errore sconosciuto)");
									return;
								}

								try {
									String code = resp.getString("code");
									// Code "0" means success; any other code maps to a
									// MailErrorManager message when one is known, and otherwise to
									// the generic text.
									if (code.equals("0")) {
										// is ok
										mDelayedRenderer.emailSent();
									} else {
										String msg;
										MailErrorManager errorManager = MailErrorManager.getInstance();
										if (errorManager.containsKey(code)) {
											msg = errorManager.get(code);
										} else {
											String mailErrorMsg = "Errore durante l\'invio della mail (errore sconosciuto)";
											if (resp.has("message")) {
												resp.getString("message");
											}
											msg = mailErrorMsg;
										}
										mDelayedRenderer.emailFailed(msg);
									}
								} catch (JSONException e) {
									mDelayedRenderer.emailFailed("Errore durante l\'invio della mail (errore sconosciuto)");
								}
							}

						}, mAccountManager.getAccount(), destinatario,
								nota, sb_html.toString(),
								new AAHC.ErrorListener() {
									@Override
									public void onError(Exception e) {
										if (e instanceof HttpException
												&& ((HttpException) e).getBody() != null) {
											mDelayedRenderer.emailFailed("Errore durante l\'invio della mail (errore sconosciuto)");
										} else {
											mDelayedRenderer.emailFailed("Errore durante l\'invio della mail (errore sconosciuto)");
										}
									}
								});
					}
				};
				new Thread(runnable).start();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "Impossibile inviare la mail.", Toast.LENGTH_SHORT).show();
					return;
				}
	}

	/**
	 * Pauses and rewinds to 0, then refreshes the label and thumb once, because polling stops when
	 * the player stops playing.
	 */
	public void onStopAudioPlayerBar(View v) {
		if (mMediaPlayer == null) {
			return;
		}

		if (mMediaPlayer.isPlaying()) {
			ImageButton ib = (ImageButton) findViewById(R.id.ap_btn_play);
			ib.setImageResource(R.drawable.ic_av_play);
		}
		mMediaPlayer.pause();
		mMediaPlayer.seekTo(0);

		setCurrentState();
	}

	/**
	 * The handler is static and holds the activity weakly, so queued messages do not keep a
	 * destroyed activity alive; once the activity is collected, messages are dropped.
	 */
	static class PageHandler extends Handler {
		static final int MSG_EMAIL_SENT = 2;
		static final int MSG_EMAIL_FAILED = 3;
		static final int MSG_CURRENT_STATE = 4;
		private final WeakReference<ExerciseActivity> mTarget;

		PageHandler(ExerciseActivity va) {
			mTarget = new WeakReference<ExerciseActivity>(va);
		}

		@Override
		public void handleMessage(Message msg) {
			ExerciseActivity target = mTarget.get();
			if (target == null) {
				return;
			}
			Bundle b = msg.getData();
			switch (msg.what) {
			case MSG_EMAIL_SENT:
				target.onEmailSent();
				break;
			case MSG_EMAIL_FAILED:
				// The failure text travels in msg.obj, as emailFailed puts it there.
				target.onEmailError((String) msg.obj);
				break;
			case MSG_CURRENT_STATE:
				target.setCurrentState();
				break;
			}
		}

		public void emailSent() {
			sendEmptyMessage(MSG_EMAIL_SENT);
		}

		public void emailFailed(String msg) {
			Message m = new Message();
			m.what = MSG_EMAIL_FAILED;
			m.obj = msg;
			sendMessage(m);
		}

		void sendGetCurrentState() {
			sendEmptyMessage(MSG_CURRENT_STATE);
		}
	}

	private void onEmailSent() {
		Toast.makeText(this, "Mail inviata correttamente!", Toast.LENGTH_SHORT)
				.show();
	}

	private void onEmailError(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setCancelable(true)
				.setTitle("Invio non riuscito").setPositiveButton("Chiudi", null)
				.create().show();
	}
    
    protected void doBindDownloaderService() {
        // Binding through the application context means unbinding must use the same context, as
        // doUnbindDownloaderService does.
        getApplicationContext().bindService(new Intent(this, ResourceDownloaderService.class), mResourceDownloaderConnection, Context.BIND_AUTO_CREATE);
        mDownloaderBound = true;
    }
	
    protected void doUnbindDownloaderService() {
        if(mDownloaderBound) {
            getApplicationContext().unbindService(mResourceDownloaderConnection);
            mDownloaderBound = false;
        }
    }
    
    private ServiceConnection mResourceDownloaderConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Tells the service to drop this client, with mMessenger as the identifying replyTo,
            // before the reference is cleared.
            try {
                // deregistrazione del client
                Message msg = Message.obtain(null, ResourceDownloaderService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service has crashed.
            }
            mResourceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder and registers mMessenger as replyTo, so the service's replies reach
            // mResourceHandler.
            mResourceService = new Messenger(service);
            try {
                // registrazione del client
                Message msg = Message.obtain(null, ResourceDownloaderService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mResourceService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }
    };
    
}
