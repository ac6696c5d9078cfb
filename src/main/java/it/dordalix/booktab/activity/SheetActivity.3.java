package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.userinteraface.SheetViewEvent;
import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.ExerciseTarget;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.QtiTarget;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.StoppableScrollView;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity implements OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

	private Activity mContext;
    private BooktabApplication mApplication;
    private String mSheetMode = null;
    private int mPageId = 0;
    private String mVolumeId, mUnitId;
    private Volume mVolume;
    private int mSheetId = 0;
    private String mSheetBtbid = "";
    private String mUnitBtbid;
    private int mMultiSheetId = 0;
    private String mLinkBtbid = "";
    private boolean mDeeperSheet = false;
    private int mParentMultiSheetId = 0;
	private ResourceMissingHandler mResourceMissingHandler;

    private String mLinkBtbidCheck = null;

    private Bitmap mImage;
    
    private float mScaleFactor = 1.0f;

    private SparseArray<LinkTarget> mSheets;

    private GestureDetector mFlingDetector;
    private SlideTouchListener mSlideTouchListener;

    private StoppableScrollView mScrollView;

    private RelativeLayout mRelativeLayout;

    private Sheet mSheet;

    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;
    private boolean mBtbidEnable = false;

    private boolean mDraggableChanged = false;

    private String mPlusbookIsbn = "";
    private Volume.PlusBook mPlusbook = null;
	private Typeface mTypeFace;
	private Unit mUnit;

    private boolean mAborting = false;

    private Document m_main_doc;
	private int[][] mPagesSizes;
    private HashMap<Img, ArrayList<View>> mImgViews;


	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;
            // Only mostly horizontal flings count: horizontal speed above the minimum and vertical
            // speed under twice that minimum.
            if (Math.abs(velocityX) > mMinScaledFlingVelocity && Math.abs(velocityY) < mMinScaledFlingVelocity * 2) {
                // A negative X velocity is a right-to-left swipe, which moves to the next sheet.
                boolean swipeNext = velocityX < 0;

                if (mMultiSheetId == 0 && !swipeNext) { 
                    return false;
                }

                // No wrap-around at either end: the first sheet ignores a backward swipe and the
                // last one a forward swipe. This compares the id with the sheet count, so it
                // assumes sheet ids run 0..size-1.
                if (swipeNext && mMultiSheetId + 1 >= mSheets.size()) {
                    return false;
                }

                int nextSheetId = swipeNext ? mMultiSheetId + 1 : mMultiSheetId - 1;
                changeMultiSheet(nextSheetId);

                result = true;
            }
            return result;
        }

    }

    private class SlideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every touch on the scroll view goes through the fling detector; its return value
            // decides whether the scroll view still gets the event.
            return mFlingDetector.onTouchEvent(event);
        }
    }

    /**
     * Writes the drag state of one exercise to the editor. With deleteAll true it stores each
     * placed item's answer JSON under the item btbid and removes items whose parent has no tag;
     * with deleteAll false it stores only the parent id (and for labels the text color) under
     * suffix-keyed entries. Nothing is committed here, which is left to the owner of the editor.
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
            // Each label and then each image of every draggable item takes the next view id; with
            // 2 items of 3 labels and 1 image, the ids run 32100..32107, so both loops must keep
            // the same order and the same index to match the ids assigned when the views were
            // built.
            for (int k = 0; k < labels.size(); k++, index++) {
                TextView tv = (TextView) findViewById(32100 + index);
                if (tv != null) {
                    ViewGroup parent = (ViewGroup) tv.getParent();
                    String parentTag = (String) parent.getTag();
                    // A parent with no tag is treated as a slot that is not a drop target, so any
                    // earlier answer for this item is dropped.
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
                            // Window coordinates minus the layout origin give an offset inside the
                            // sheet, scaled back by mScaleFactor; a label at window x 350 over a
                            // layout at 50 with factor 2.0 is stored as x 600.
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
                ImageView iv = (ImageView) findViewById(32100 + index);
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
        // The server state is queued only when the unit has a btbid, a state key is set and a drag
        // happened; every item of the exercise goes into one "drag" entry of one exercise.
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
	 * Builds the sheet from the intent fields. When the unit has a btbid it runs twice: the first
	 * pass finds the link btbid, reparses the unit for that link and calls itself again;
	 * mLinkBtbidCheck being set stops a third pass and skips the first unit parse.
	 */
	private void startRender() {
        Log.d("BOOKTAB", "SheetActivity.startRender");
        ResourceDownloadingFragment rf = (ResourceDownloadingFragment) getFragmentManager().findFragmentByTag("f_resource_downloading");
        Log.d("BOOKTAB", "savedInstanceState rdf: " + rf);
        if (rf != null)
            Log.d("BOOKTAB", "savedInstanceState rdf rdf!=null: " + rf);
		if (mLinkBtbidCheck == null) {
            UnitParser unitParser = new UnitParser(this, mVolumeId, mUnitId);
            mUnit = unitParser.getUnit();
            if (mUnit == null) {
                Toast.makeText(this, R.string.error_unit_null, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // On the second pass mUnit is the link-specific unit set before recursing, not the one
        // parsed above.
        mUnitBtbid = mUnit.getBtbid();
        if (mUnitBtbid != null) {
            mBtbidEnable = true;
        }
        VolumeParser volumeParser = new VolumeParser(mContext, mVolumeId);
        mVolume = volumeParser.getVolume();

		mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, mVolume.getUnit(mUnitId), mUnit);

        mPlusbookIsbn = mVolume.getPlusbook();
		// An absent plus book isbn becomes "" so the equals check below cannot throw.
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

        // A deeper (popup) sheet is found by searching the links of the parent multi-sheet for
        // mLinkBtbid at any depth; if none matches, mSheets stays null and the activity closes.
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
        // Swipe handling and the bullet bar are only set up when there is more than one sheet to
        // move between.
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
     * Depth-first search for a link with the given btbid, starting at l and going through the
     * links of every sheet it targets. On a match mSheets is set to that link's targets and true
     * is returned; mSheets is left untouched when nothing matches. Each target is cast to Sheet,
     * so every target on the path must be one.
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
        Log.d("BOOKTAB", "loadSheet() " + mMultiSheetId);

        // Image views are tracked per sheet, so the map is rebuilt on each load.
        mImgViews = new HashMap<>();

        ExerciseTarget target = (ExerciseTarget) mSheets.get(mMultiSheetId);
        if (target instanceof QtiTarget) {
            Intent intent = ExerciseActivity.getActionHandler(SheetActivity.this, mVolumeId, mUnitId, mPageId, mSheetId, mMultiSheetId);
            startActivity(intent);
            finish();
            return;
        }

        mSheet = (Sheet) mSheets.get(mMultiSheetId);
        if (mSheet == null) {
			Log.e("BOOKTAB", "Richiesto sheet " + mMultiSheetId + " non esistente!!!");
            mMultiSheetId = mSheets.keyAt(0);
            mSheet = (Sheet) mSheets.get(mMultiSheetId);
        }

        mSheetBtbid = mSheet.getBtbid();
        if (mPlusbook != null && mSheets.size() > 1) {
            String plusbook = mSheet.getPlusbook();
            // In landing mode, a sheet not valid for the current plus book shows the default sheet
            // of its first listed plus book in place of its own content, with the tools bar
            // hidden, and the normal loading below is skipped.
            if (plusbook != null && !PlusBookUtil.isElementValid(plusbook, mPlusbook.getId()) && mSheetMode.equals("landing")) {
				String[] plusbooks = plusbook.split(",");
				Volume.PlusBook sheetPlusbook = mVolume.getPlusBook(plusbooks[0]);
				String sheetImg = sheetPlusbook.getDefaultSheet();
				if (sheetImg != null) {
					sheetImg = mVolume.getBasePath() + File.separator + sheetImg;
					sheetImg = FileUtil.guessImg(sheetImg);
					if (sheetImg.endsWith(".pdf")) {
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
            View ll = findViewById(R.id.toolsbar);
            if (!ll.isShown()) {
                ll.setVisibility(View.VISIBLE);
            }
        }

        if (mSheetBtbid != null) {
            SheetViewEvent event = new SheetViewEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, getBtbid(mPageId), mSheetBtbid);
            EventListener.getInstance(this).queue(event);
        }
        String sheetImg = mSheet.getImg();
		if (sheetImg != null) {
			String imgPath = mVolume.getBasePath() + File.separator + mUnitId + File.separator + sheetImg;
			Log.d("BOOKTAB", " XYXYXYX sheetImg: " + imgPath);

			File img = new File(imgPath);
			// A missing image is looked up in the manifest; if found, mAborting is set and the
			// download handler takes over before anything is drawn. With no manifest entry the
			// activity closes.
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
                    // The previous PDF document is closed before a new one is opened, so only one
                    // is held at a time.
                    if(m_main_doc  != null) {
                        m_main_doc.Close();
                    }
                    m_main_doc = new Document();
					if (m_main_doc.Open(imgPath, null) < 0) {
						Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					// Only the first page size is kept; a sheet is drawn as a single page.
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

        // Each action button is hidden or shown, and given its listener, from the sheet flags on
        // every load, since the same layout is reused when the sheet changes.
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
		drawPage(0);
    }

    /**
     * Rebuilds the bullets from scratch, one per sheet. In hidden mode, sheets not valid for the
     * current plus book get no bullet. The current sheet, matched by its order, gets the "on"
     * bullet and no click listener.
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

            // The bullet uses the target's order as its sheet id, which is the value
            // changeMultiSheet expects.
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

}
