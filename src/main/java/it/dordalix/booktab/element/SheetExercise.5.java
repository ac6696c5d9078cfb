package it.dordalix.booktab.element;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;

import java.io.File;
import java.util.ArrayList;

public class SheetExercise implements ExerciseInterface,
		OnResizableViewActionListener, OnVideoPlayerActionListener,
		ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener {

	private Context mContext;
	private UnitResourceManager mUnitResourceManager;
	private BooktabApplication mApplication;
	private String mVolumeId;
	private String mUnitId;
	private Unit mUnit;
	private int mPageId = 0;
	private int mSheetId = 0;
	private int mMultiSheetId = 0;
	private float mScaleFactor = 1f;

	private String mPlusbookIsbn = "";

	private String mVirtualClassId = "";

	private VideoPlayerFragment mVideoPlayerFragment = null;

	private ExerciseListener mExerciseListener;
	
	private Sheet mSheet;

	private int mImageSizeX = 0;

	private Volume mVolume;

	private RelativeLayout mRelativeLayout;

	private LinearLayout extLinearLayout;

	private ResourceMissingHandler mResourceMissingHandler;

	private DownloadingHandlerThread mDht;
	
	private String mUnitBtbid;

	private ShapeManager mShapeManager;
	
	private InkManager mInkManager;

	private TextAreaManager mTextAreaManager;

	private RelativeLayout mRelativeLayoutExternal;

	private void addAudioButton(Audio audio, int index, String audioUrl,
			String audioType, String audioView) {

		int x = audio.getX();
		int y = audio.getY();

		// The play button is a fixed 36 units square, scaled like its position, so at a scale of
		// 1.5 it is 54 pixels wide and high.
		final int wb = (int) (36 * mScaleFactor);
		final int hb = (int) (36 * mScaleFactor);
		LayoutParams lp = new LayoutParams(wb, hb);
		// Sheet coordinates are in unscaled image units, and margins are truncated to int after
		// scaling: x = 101 at a scale of 0.5 gives a left margin of 50.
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

				// A file missing from local storage is resolved through the manifest and handed to
				// the missing-resource handler; only when no resource matches does the user get a
				// toast.
				File file = new File(getLinkPath(audio.getUri()));
				if (!file.exists()) {
					// The manifest lookup key is the unit's real btbid, a slash, then the audio
					// uri as written in the sheet.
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

					// When restartAlways is true every tap restarts playback; otherwise a tap on
					// the audio that is already current is ignored, and only a different uri or no
					// current audio starts play.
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

	private boolean restartAlways = true;
	private Activity mActivity;
	private boolean mBtbidEnable = false;
	
	private String mCurrentState = null;
	
	private StateQueueManager mStateQueueManager = null;
	
	/**
	 * The prefix joins volume, unit, page, sheet and multi-sheet ids, each preceded by a hash, for
	 * example #v#u#3#1#0.
	 */
	private String getSheetPrefPrefixOld() {
		return "#" + mVolumeId + "#" + mUnitId + "#" + mPageId
				+ "#" + mSheetId + "#" + mMultiSheetId;
	}
	
	
	private void loadShapes(RelativeLayout canvas) {
		ArrayList<Shape> shapes = mShapeManager.getShapes(mVirtualClassId, mVolumeId, getBtbid());
		for (Shape shape : shapes) {
			addShape(canvas, shape);
		}
	}

	private void addShape(RelativeLayout canvas, Shape shape) {
		ShapeView sv = new ShapeView(mContext);	    
		sv.setShape(shape.getType());
		sv.setRotation(shape.getRotation());
		sv.setOnChangeActiveViewListener(this);		
		sv.setTag(shape);
		
		// Shape size and position are all scaled by the same factor and truncated to int, so
		// proportions follow the sheet image.
		int sw = (int) (shape.getW() * mScaleFactor);
		int sh = (int) (shape.getH() * mScaleFactor);
		int sx = (int) (shape.getX() * mScaleFactor);
		int sy = (int) (shape.getY() * mScaleFactor);

		LayoutParams lpt = new LayoutParams(sw, sh);
		lpt.topMargin = sy;
		lpt.leftMargin = sx;

		canvas.addView(sv, lpt);	

	}

	/**
	 * Older platforms lack Display.getSize, so width and height are read separately.
	 */
	private Point getScreenSizePreHONEYCOMB_MR2(Display display) {
		Point size = new Point();
		size.set(display.getWidth(), display.getHeight());
		return size;
	}
	
	private Point getScreenSize() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
	    // Below HONEYCOMB_MR2 the legacy width and height getters are used instead of getSize.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
	        return getScreenSizePreHONEYCOMB_MR2(display);
	    }	    
	    display.getSize(size);
	    return size;
	}

	private void setSpinnerPosition(int id, int index, boolean callOnItemSelected) {
		Spinner sp = (Spinner) extLinearLayout.findViewById(id);
		// Spinners not found in the outer layout are skipped without error.
		if (sp !=  null) {
			OptionAdapter oa = (OptionAdapter) sp.getAdapter();
			// Reset-to-normal is switched off before the selection changes, so the adapter keeps
			// the selected option's look.
			oa.setResetToNormal(false);
			sp.setSelection(index);
			Log.d("BOOKTAB", "setSpinnerPosition " + callOnItemSelected + " <<<");
		}

	}

	private void onEmailSent() {
		Toast.makeText(mContext, "Mail inviata correttamente!", Toast.LENGTH_SHORT).show();
	}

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
		// A new downloading thread replaces any previous one on every call.
		mDht = new DownloadingHandlerThread();

		// The manager is built lazily from the application context and reused on later calls.
		if (mUnitResourceManager == null) {
			mUnitResourceManager = new UnitResourceManager(
					mContext.getApplicationContext());
		}

		// The first argument is -1 and the unit is looked up from the volume by mUnitId, not taken
		// from mUnit.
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
		// Only shapes are removed from the shape store; the view itself has already been detached
		// from its parent whatever the tag is.
		if (tag != null && tag instanceof Shape) {
			String uuid = ((Shape)tag).getUUID();
			mShapeManager.delete(uuid);
			// The deletion is queued for sync only when btbid sync is enabled and a current state
			// and a queue manager exist; otherwise it stays local.
			if (mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
				Log.d("BOOKTAB", "SYNC shape " + uuid +" cancellato");
				mStateQueueManager.queue(mCurrentState, uuid, "delete", "annotation", mVolumeId, mUnitBtbid, "shape");
			}
		} else if (tag == null) {
			Log.e("BOOKTAB", "removeItem chiamato ma item \u00e8 nullo ");
		} 
		
	}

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
		// The video fragment is always removed first; in fullscreen it is added again into a fresh
		// full-size layout, so it is never attached twice.
		ft.remove(mVideoPlayerFragment).commit();
		if (isFullscreen) {
			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			RelativeLayout rl = new RelativeLayout(mContext);
			rl.setId(R.id.sheet_relative_layout_video_id);
			
			mRelativeLayout.addView(rl, lp);
			// A new transaction is needed because the previous one has already been committed.
			ft = fm.beginTransaction();
			ft.add(R.id.ext_sheet_container, mVideoPlayerFragment, "videoplayer").commit();
		}
	}

	@Override
	public void onResourceDownloadFailed(String filenameFailed) {
		Toast.makeText(mContext, "Errore scaricamento risorsa: " + filenameFailed, Toast.LENGTH_SHORT).show();
	}

	Messenger mResourceService = null;
	
	@Override
	public void startDownloadResource(UnitBase unit, Resource resource) {
		
		
		if (mUnitResourceManager == null) {
			mUnitResourceManager = new UnitResourceManager(mContext);
		}

		// Message code 4 is sent to the resource service with the volume, plus-book isbn, unit ids
		// and resource label and type.
		Message msg = new Message();
		msg.what = 4;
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
			// The resource state is set to 25 only after the send succeeds; a RemoteException
			// skips the update and is only logged.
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
		// URLs are returned as they are; relative paths get the unit base path prepended unless
		// they already start with it, so calling twice does not double the prefix.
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
	 * The directory is created on demand, and the image name joins page, sheet and multi-sheet
	 * ids, for example 3_1_0.png.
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

	
	private void addTextAreas() {
		String keyre = getBtbid();
		ArrayList<TextArea> textAreas = mTextAreaManager.getTextAreas(mVolumeId, mUnitBtbid, keyre);
		for (TextArea textArea : textAreas) {
			addTextArea(textArea);
		}
	}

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

		
		// The icon is 40 units square before scaling, so at a scale of 2 it is 80 pixels.
		float wbt = 40 * mScaleFactor;
		float hbt = 40 * mScaleFactor;

		// The text area box and its minimize icon share the same scaled top-left corner, so the
		// icon sits where the collapsed area was.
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
		// The icon starts hidden; it and the text area view are swapped by the two click listeners
		// below, so exactly one of them is shown at a time.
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
		// Without this listener, the outer scroll view would take vertical drags and the inner
		// text could not be scrolled.
		sc.setOnTouchListener(mStopScrollViewTouchListener);
		
		mRelativeLayoutExternal.setBackgroundColor(mContext.getResources().getColor(android.R.color.black));
		
		mRelativeLayoutExternal.addView(textareav, lpt);
		mRelativeLayoutExternal.addView(ivx, lpx);

	}
	
	// Keeps the outer scroll view from intercepting touches meant for a text area
	private View.OnTouchListener mStopScrollViewTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d("BOOKTAB", "CHILD TOUCH");
			// Returning false lets the inner scroll view still handle the event after the parent
			// has been told not to intercept it.
			mScrollView.requestDisallowInterceptTouchEvent(true);
			return false;
		}  
	};



}
