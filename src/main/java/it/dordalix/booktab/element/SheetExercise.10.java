package it.dordalix.booktab.element;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener,
		OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener {

	private Context mContext;
	private RelativeLayout mRelativeLayout;
	private LinearLayout extLinearLayout;

	private View mTouchedView = null;

	private String mSheetBtbid = "";
	private String mVolumeId;
	private String mUnitBtbid;

	private float mScaleFactor = 1.0f;

	private boolean mDoubleTouch = false;
	private String mCurrentState = null;

	private StateQueueManager mStateQueueManager = null;
	private ExerciseListener mExerciseListener = null;

	private boolean mDraggableChanged = false;
	private boolean mBtbidEnable = false;
	private boolean mReadOnly = false;


	@Override
	public void init(String volumeId, String unitId, String activityId, String jsonModel, String state) {

	}

	@Override
	public void OnSelectEnd(String word) {

	}

	@Override
	public void OnSelecting() {

	}

	@Override
	public void OnLongPress() {

	}

	@Override
	public void OnPageDisplayed(Canvas canvas, int viewWidth, int viewHeight, int pageWidth,
			int pageHeight, int pageIndex, float mx) {

	}

	@Override
	public void OnPageChanged(int pageIndex) {

	}


	/**
	 * Drags Resizable views inside their parent by changing their margins. Only one view is active
	 * at a time, and it is kept in mTouchedView.
	 */
	class ShapeMoverTouchListener implements View.OnTouchListener {

		private boolean mViewConsumer = false;

		private int _startX;
		private int _startY;

		@Override
		public boolean onTouch(View view, MotionEvent motion) {
			// Masking strips the pointer index, so the second finger's ACTION_POINTER_DOWN and
			// ACTION_POINTER_UP match their cases below.
			final int action = motion.getAction();

			final int actionCode = action & MotionEvent.ACTION_MASK;

			// Raw screen coordinates are used so the drag delta does not shift when the view
			// itself moves under the finger.
			final int X = (int) motion.getRawX();
			final int Y = (int) motion.getRawY();

			final RelativeLayout mBackground = (RelativeLayout) view.getParent();
			if (mBackground == null) {
				Log.e("BOOKTAB", "Il parent della view toccata \u00e8 nulla!?");

				return false;
			}

			final int parentWidth = mBackground.getWidth();
			final int parentHeight = mBackground.getHeight();
			switch (actionCode) {
			case MotionEvent.ACTION_DOWN:
				// Any earlier multi-touch is forgotten on a new first finger. While mDoubleTouch
				// is set, every ACTION_MOVE is ignored.
				mDoubleTouch = false;
				if (mTouchedView != null) {
					// Touching a different view deactivates the previous one. mTouchedView then
					// becomes null, so the block below activates the new view in the same event.
					if (mTouchedView != view) {
						if (mTouchedView instanceof Resizable) {
							((Resizable) mTouchedView).setActive(false);
							mTouchedView.invalidate();

						}

						mTouchedView = null;
					}
					else {
						_startX = X;
						_startY = Y;
						if (view instanceof Resizable) {
							// On the view that is already active, the Resizable may claim the
							// gesture. If it does, the following moves are forwarded to it until
							// the finger lifts.
							mViewConsumer = ((Resizable) view).gestureHandler(motion);
							if (mViewConsumer) {
								return true;
							}

						}
					}

				}

				if (mTouchedView == null) {
					// A view that is not Resizable is never activated. The event still reaches
					// invalidate() and is reported as consumed.
					if (view instanceof Resizable) {
						mTouchedView = view;
						// bringToFront keeps the active view above its siblings while it is
						// dragged.
						view.bringToFront();
						((Resizable) view).setActive(true);

					} else {
						break;
					}
					_startX = X;
					_startY = Y;

					// The view with id 55400 is told which view is now active, if it exists.
					SvgDrawableView sw = (SvgDrawableView) mExerciseListener
							.getViewById(55400);

					if (sw != null) {
						sw.setChangedActiveView(view);

					}

				}

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mDoubleTouch = true;

				break;
			case MotionEvent.ACTION_POINTER_UP:
				mViewConsumer = false;
				break;
			case MotionEvent.ACTION_UP:
				mViewConsumer = false;
				break;


			case MotionEvent.ACTION_MOVE:

				if (!mDoubleTouch) {

					if (mViewConsumer) {
						if (view instanceof Resizable) {
							return ((Resizable) view).gestureHandler(motion);
						}

					}

					if (view instanceof ShapeView) {
						((ShapeView) view).setTouched(true);
					}
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
							.getLayoutParams();

					int x, y;
					x = layoutParams.leftMargin;
					y = layoutParams.topMargin;

					// The delta is measured from the last accepted position, not from the first
					// touch.
					int dx = _startX - X;
					int dy = _startY - Y;

					// move only while the view stays inside its parent
					int nuovoX = x - dx;
					if (nuovoX >= 0 && (nuovoX + view.getWidth() <= parentWidth)) {
						x = nuovoX;
						_startX = X;
					}

					int nuovoY = y - dy;
					if (nuovoY >= 0 && (nuovoY + view.getHeight() <= parentHeight)) {
						y = nuovoY;
						_startY = Y;
					}

					layoutParams.leftMargin = x;
					layoutParams.topMargin = y;
					view.setLayoutParams(layoutParams);

				}
				break;
			}


			view.invalidate();
			return true;
		}

	}

	@Override
	public void setCurrentVideoPlayer(VideoPlayerFragment currentVideoPlayer) {

	}


	/**
	 * When feedback is on, a wrong choice in a spinner shows a toast and is put back to entry 0.
	 * In read-only mode the listener does nothing, not even record the position.
	 */
	private class SelectableFeedback implements AdapterView.OnItemSelectedListener {

		private boolean mFeedback = false;
		private String mExerciseBtbid = null;

		public SelectableFeedback(boolean feedback, String exerciseBtbid) {
			mFeedback = feedback;
			mExerciseBtbid = exerciseBtbid;

		}


		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (mReadOnly) {
				return;
			}

			Spinner spinner = (Spinner) parent;
			OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
			// The adapter is told the position before the check, so it still sees a wrong pick
			// until the reset below.
			adapter.setCurrentPosition(position);

			if (mFeedback && !((Option) adapter.getItem(position)).isCorrect()) {
				Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT)
						.show();
				// setSelection(0) fires this listener again for position 0.
				spinner.setSelection(0);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}


	@Override
	public void setHasSolution(boolean hasSolution) {

	}

	@Override
	public void setHasVerify(boolean hasVerify) {

	}

	@Override
	public void setHasReset(boolean hasReset) {

	}

	@Override
	public void setSendPDF(boolean sendPDF) {

	}


	/**
	 * Saves the drag labels and images of a draggable exercise, one view at a time. With
	 * reportEnable, each placed item is written as JSON under its own btbid and collected for the
	 * state message. Without it, only the parent id and text colour are stored under index-based
	 * keys.
	 */
	private void saveStatusDraggableVersionTwo(DraggableExercise draggable, String index,
			SharedPreferences.Editor editor, boolean reportEnable, String explorerPath) {
		boolean state = mBtbidEnable && mCurrentState != null;
		TextView tv;
		Label label;
		ImageView imgView = null;
		Img img;
		ViewGroup parent;

		// ---- Version Two

		// Struttura dati per Exercise State.

		int idLabel = 0;
		// Per-item entries gathered here form the exercise_items of the queued state.
		JSONArray json_exercise_items = new JSONArray();

		ArrayList<Label> labelsItem0 = draggable.getLabels();
		// Document drag Labels
		if (labelsItem0 != null) {
			// idLabel runs on through labels and then images, because views are looked up by 32100
			// plus a running number. With 3 labels, the views are 32100 to 32102 and the first
			// image is 32103. A continue still moves idLabel on, because the increment is in the
			// loop header.
			for (int j = 0; j < labelsItem0.size(); j++, idLabel++) {
				label = labelsItem0.get(j);
				tv = (TextView) extLinearLayout.findViewById(32100 + idLabel);
				if (tv != null) {
					parent = (ViewGroup) tv.getParent();
					if (reportEnable) {

						// A parent without a Target tag means the item is not on a drop target.
						// Its stored entry is removed and nothing is reported for it.
						if ((Target) parent.getTag() == null) {
							// case no drop after a drop
							editor.remove(label.getBtbid());
							continue;

						} // end if.
						String target = (String) parent.getTag(R.id.btbid);

						int[] xylab = new int[2];
						tv.getLocationInWindow(xylab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate textview\t\tx:" + xylab[0] + " y:" + xylab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						// The window offset from the sheet layout is multiplied by mScaleFactor
						// and truncated. For example, an offset of 150 px with a factor of 2.0 is
						// stored as 300.
						int x = (int) ((xylab[0] - xylayout[0]) * mScaleFactor);
						int y = (int) ((xylab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + x + " y:" + y);


						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", x + "," + y).put("target", target);


							Log.d("BOOKTAB", label.getBtbid() + " " + json.toString());


							editor.putString(label.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", label.getBtbid())
									.put("target", target).put("position", x + "," + y);

							json_exercise_items.put(draggable_json);

						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}

					}
					else {

						// These keys are index#drg#n for the parent id and index#drgc#n for the
						// colour. Images below store only the parent id.
						editor.putInt(index + "#drg#" + idLabel, parent.getId()).putInt(
								index + "#drgc#" + idLabel, tv.getTextColors().getDefaultColor());

					}

				}
			}
		}// End Document drag Labels

		// Document drag Imgs
		ArrayList<Img> imgsItem0 = draggable.getImgs();
		if (imgsItem0 != null) {
			for (int j = 0; j < imgsItem0.size(); j++, idLabel++) {
				img = imgsItem0.get(j);
				imgView = (ImageView) extLinearLayout.findViewById(32100 + idLabel);
				if (imgView != null) {
					parent = (ViewGroup) imgView.getParent();

					if (reportEnable) {
						if ((Target) parent.getTag() == null) {
							// case no drop after a drop
							editor.remove(img.getBtbid());
							continue;
						}
						String target = (String) parent.getTag(R.id.btbid);

						int[] ximglab = new int[2];
						imgView.getLocationInWindow(ximglab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate textview\t\tx:" + ximglab[0] + " y:" + ximglab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						int xImg = (int) ((ximglab[0] - xylayout[0]) * mScaleFactor);
						int yImg = (int) ((ximglab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + xImg + " y:" + yImg);



						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", xImg + "," + yImg).put("target", target);

							Log.d("BOOKTAB", img.getBtbid() + " " + json.toString());


							editor.putString(img.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", img.getBtbid())
									.put("target", target).put("pos", xImg + "," + yImg);

							json_exercise_items.put(draggable_json);

						} catch (JSONException ex) {
							Log.e("BOOKTAB", ex.getMessage(), ex);
						}

					}
					else {
						editor.putInt(index + "#drg#" + idLabel, parent.getId());
					}

				}
			}
		}// end Document drag Imgs

		// The state is queued only when btbid handling is on, a current state exists and a drag
		// has changed something. Otherwise the JSON built above is used only for the preferences.
		if (state && mDraggableChanged) {
			try {

				JSONObject json_exercize_answers = new JSONObject();
				JSONObject state_json = new JSONObject();
				JSONArray json_exercise_answers = new JSONArray();

				json_exercize_answers.put("exercise_id", draggable.getBtbid()).put(
						"exercise_type", "drag").put("exercise_items", json_exercise_items);
				json_exercise_answers.put(json_exercize_answers);
				state_json.put("sheet_id", mSheetBtbid).put("status", explorerPath).put(
						"exercises", json_exercise_answers);

				mStateQueueManager.queue(mCurrentState, draggable.getBtbid(), "create",
						"exercise_state", mVolumeId, mUnitBtbid, state_json.toString());
			} catch (JSONException ex) {
				Log.e("BOOKTAB", ex.getMessage(), ex);
			}
		}

	}



	/**
	 * Same as the version-two save, but for exercises that split their contents into
	 * DraggableItems. Every label and image is stored and reported under its item's btbid.
	 */
	private void saveStatusDraggableVersionOne(DraggableExercise draggable, String index,
			SharedPreferences.Editor editor, boolean reportEnable, String explorerPath) {
		ArrayList<DraggableItem> items = draggable.getItems();
		boolean state = mBtbidEnable && mCurrentState != null;
		TextView tv;
		ImageView imgView;
		ViewGroup parent;
		int cont = 0, i = 0;

		// Struttura dati per Exercise State.
		JSONArray json_exercise_items = new JSONArray();

		for (DraggableItem itm : items) {
			ArrayList<Label> labels = itm.getLabels();
			// cont runs across all items, labels first and then images within each item. This
			// matches the 32100-based view ids in the same order.
			for (int j = 0; j < labels.size(); j++, cont++) {
				tv = (TextView) extLinearLayout.findViewById(32100 + cont);
				if (tv != null) {
					parent = (ViewGroup) tv.getParent();

					// Here the parent tag is read as a String. A null tag counts as not dropped,
					// and with reportEnable the item's entry is removed.
					if ((String) parent.getTag() == null) {
						if (reportEnable) {
							editor.remove(itm.getBtbid());
						}
					}
					else if (reportEnable) {

						String target = (String) parent.getTag(R.id.btbid);

						int[] xylab = new int[2];
						tv.getLocationInWindow(xylab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate textview\t\tx:" + xylab[0] + " y:" + xylab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						int x = (int) ((xylab[0] - xylayout[0]) * mScaleFactor);
						int y = (int) ((xylab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + x + " y:" + y);


						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", x + "," + y).put("target", target);


							Log.d("BOOKTAB", itm.getBtbid() + " " + json.toString());


							editor.putString(itm.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", itm.getBtbid())
									.put("target", target).put("position", x + "," + y);

							json_exercise_items.put(draggable_json);

						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}


					}
					// This is checked apart from the tag, so with reporting off the parent id is
					// stored even for items that are not dropped.
					if (!reportEnable) {
						editor.putInt(index + "#drg#" + cont, parent.getId()).putInt(
								index + "#drgc#" + cont, tv.getTextColors().getDefaultColor());

					}

				}
			}

			ArrayList<Img> imgs = itm.getImgs();
			for (i = 0; i < imgs.size(); i++, cont++) {
				imgView = (ImageView) extLinearLayout.findViewById(32100 + cont);
				if (imgView != null) {
					parent = (ViewGroup) imgView.getParent();

					if ((String) parent.getTag() == null) {
						if (reportEnable) {
							editor.remove(itm.getBtbid());
						}
					}
					else if (reportEnable) {
						String target = (String) parent.getTag(R.id.btbid);

						int[] ximglab = new int[2];
						imgView.getLocationInWindow(ximglab);

						int[] xylayout = new int[2];
						mRelativeLayout.getLocationInWindow(xylayout);
						Log.d("BOOKTAB", "Coordinate ImageView\t\tx:" + ximglab[0] + " y:" + ximglab[1]);
						Log.d("BOOKTAB", "Coordinate mRelativeLayout\t\tx:" + xylayout[0] + " y:"
								+ xylayout[1]);
						int x = (int) ((ximglab[0] - xylayout[0]) * mScaleFactor);
						int y = (int) ((ximglab[1] - xylayout[1]) * mScaleFactor);
						Log.d("BOOKTAB", "Coordinate relative\t\tx:" + x + " y:" + y);


						try {

							JSONObject json = new JSONObject();

							json.put("exercise_btbid", draggable.getBtbid())
									.put("sheet_id", mSheetBtbid).put("type", "drag")
									.put("position", x + "," + y).put("target", target);


							editor.putString(itm.getBtbid(), json.toString());


							JSONObject draggable_json = new JSONObject();


							draggable_json.put("item", itm.getBtbid())
									.put("target", target).put("position", x + "," + y);

							json_exercise_items.put(draggable_json);

						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}


					}

					if (!reportEnable) {
						editor.putInt(index + "#drg#" + cont, parent.getId());
					}
				}
			}

		}


		if (state && mDraggableChanged) {
			try {

				JSONObject json_exercize_answers = new JSONObject();
				JSONObject state_json = new JSONObject();
				JSONArray json_exercise_answers = new JSONArray();

				json_exercize_answers.put("exercise_id", draggable.getBtbid()).put(
						"exercise_type", "drag").put("exercise_items", json_exercise_items);
				json_exercise_answers.put(json_exercize_answers);
				state_json.put("sheet_id", mSheetBtbid).put("status", explorerPath).put(
						"exercises", json_exercise_answers);

				mStateQueueManager.queue(mCurrentState, draggable.getBtbid(), "create",
						"exercise_state", mVolumeId, mUnitBtbid, state_json.toString());
			} catch (JSONException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
	}

}
