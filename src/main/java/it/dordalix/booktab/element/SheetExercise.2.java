package it.dordalix.booktab.element;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.TickBox;
import java.util.ArrayList;
import java.util.HashMap;

public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener,
		OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface,
		PDFReader.PDFReaderListener {

	PageHandler mDelayedRenderer;
	private HashMap<Img, ArrayList<ImageView>> mImgViews;
	private Sheet mSheet;
	private String mVolumeId;
	private String mUnitId;
	private Context mContext;

	private boolean areResultsVisible = false;
	private ExerciseListener mExerciseListener;
	private String mInitialExercisesStatus = "normal";

	private boolean mTickableChanged = false;
	private boolean mHiddenChanged = false;
	private boolean mDraggableChanged = false;
	private boolean mInputableChanged = false;
	private boolean mNoTriggerInputTextChange = false;

	/**
	 * Preferences are scoped per volume and unit, so each unit keeps its own exercise states,
	 * keyed by exercise btbid.
	 */
	private void onPostDrawPage() {
		Context activityContext = this.mContext;
		SharedPreferences sharedPref = activityContext.getSharedPreferences(
				"SheetPrefs#new#" + this.mVolumeId + "#" + this.mUnitId,
				Context.MODE_PRIVATE);

		addImages();
		addBoxes();
		addTextAreas();
		addLinks();
		addInputs("", sharedPref);
		addHiddenExercises("", sharedPref);
		addTickableExercise("", sharedPref);
		addSelectableExercise("", sharedPref);
		addInputableExercise("", sharedPref);
		DraggableExercise dragExercise = this.mSheet.getDraggableExercise();
		if (dragExercise != null) {
			int version = dragExercise.getVersion();
			Log.d("BOOKTAB", "draggableExercise v." + version);
			switch (version) {
			case 1:
				addDraggableExerciseVersionOne(dragExercise, "", sharedPref);
				break;
			case 2:
				addDraggableExerciseVersionTwo(dragExercise, "", sharedPref);
				break;
			default:
				Log.d("BOOKTAB",
						"Versione DraggableExercise non gestita: " + version);
			}
		}

		Log.d("BOOKTAB", "mInitialExercisesStatus = "
				+ this.mInitialExercisesStatus);

		// Restores a saved state after the views exist. showResults gets false so that restoring
		// "solved" does not write the status back. The 300 ms delay leaves time for the views
		// added above to be in place before they are looked up by id.
		if (this.mInitialExercisesStatus.equals("solved")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showResults(false);
				}
			}, 300);
		} else if (this.mInitialExercisesStatus.equals("verified")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					verifyResult();
				}
			}, 300);
		}

		addTextAreas();
		addAudios();
		addVideos();
	}

	/**
	 * Makes every image of every hidden item visible. When saving, it also stores the "solved"
	 * status JSON under the exercise btbid.
	 */
	private void showHiddenResults(HiddenExercise hiddenExercise,
			SharedPreferences.Editor edit, boolean saveToPref) {
		if (hiddenExercise != null) {
			for (Item item : hiddenExercise.getItems()) {
				ArrayList<Img> imgs = item.getImgs();
				if (imgs != null) {
					for (Img img : imgs) {
						showHiddenResult(img, true);
					}
				}
			}

			if (saveToPref) {
				this.mHiddenChanged = true;
				if (edit != null)
					edit.putString(hiddenExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ hiddenExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}
		}
	}

	private void showResults(boolean saveToPref) {
		// Showing results twice would redo the spinner and draggable moves, so repeated calls do
		// nothing until a reset.
		if (this.areResultsVisible) {
			return;
		}

		// Clears the previous feedback but keeps typed answers and ticks, which are needed below
		// to colour answers the user already had right. Nothing is saved here. resetResult sets
		// areResultsVisible to false, so it must run before the flag is set to true.
		resetResult(true, false);

		this.areResultsVisible = true;

		SharedPreferences.Editor edit = getEditorNew();

		ArrayList<HiddenExercise> hiddenExercises = this.mSheet
				.getHiddenExercises();
		if (hiddenExercises != null) {
			for (int j = 0; j < hiddenExercises.size(); j++) {
				showHiddenResults(hiddenExercises.get(j), edit, saveToPref);
			}
		}

		InputableExercise inputableExercise = this.mSheet
				.getInputableExercise();
		if (inputableExercise != null) {
			// This flag is raised only while solutions are written into the fields with setText,
			// and lowered right after the loop. Keep any early exit from leaving it set.
			this.mNoTriggerInputTextChange = true;
			ArrayList<Input> inputs = inputableExercise.getInputs();

			for (int j = 0; j < inputs.size(); j++) {
				// Input fields are found by the id 65432 plus their index in the exercise, so the
				// order of getInputs must match the order the fields were created in.
				EditText editText = (EditText) this.mExerciseListener
						.getViewById(65432 + j);
				if (editText != null) {
					String longAnswer = editText.getText().toString();

					String solution = inputs.get(j)
							.getFirstSolution();
					if (solution != null) {
						editText.setText(solution);
						// Solutions are blue by default. Only when the exercise has no btbid is a
						// field that already held text marked green. An empty field stays blue.
						int color = BooktabApplication.BLUE;
						if (inputableExercise.getBtbid() == null) {
							if (longAnswer.equals(""))
								color = BooktabApplication.BLUE;
							else {
								color = BooktabApplication.GREEN;
							}
						}
						editText.setTextColor(color);
					}
				}
			}
			this.mNoTriggerInputTextChange = false;
			if (saveToPref) {
				this.mInputableChanged = true;
				if (edit != null)
					edit.putString(inputableExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ inputableExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}

		}

		TickableExercise tickableExercise = this.mSheet.getTickableExercise();
		if (tickableExercise != null) {
			ArrayList<TickableItem> items = tickableExercise.getItems();
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					Checkbox checkbox = items.get(i)
							.getCheckbox();

					// Tick boxes use ids from 11000 plus the item index. A correct box the user
					// ticked turns green. A correct box left empty is ticked and flagged as shown
					// in blue. A wrong box is always unticked and black.
					TickBox tb = (TickBox) this.mExerciseListener.getViewById(i + 11000);
					if (tb != null) {
						if (checkbox.isCorrect()) {
							if (tb.isChecked()) {
								tb.setBackgroundResource(R.drawable.spunta_traccia_verde);
								tb.setTextColor(BooktabApplication.GREEN);
								tb.setShown(false);
							} else {
								tb.setShown(true);
								tb.setBackgroundResource(R.drawable.spunta_traccia_blu);
								tb.setTextColor(BooktabApplication.BLUE);
							}
							tb.setChecked(true);
						} else {
							tb.setChecked(false);
							tb.setBackgroundResource(R.drawable.traccia_nera);
							tb.setTextColor(Color.BLACK);
						}
						tb.setCorrect(checkbox.isCorrect());
					}
				}
				if (saveToPref) {
					this.mTickableChanged = true;
				}
			}
			if (saveToPref && edit != null) {
				edit.putString(tickableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ tickableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}
		}

		DraggableExercise draggableExercise = this.mSheet
				.getDraggableExercise();

		if (draggableExercise != null) {
			if (draggableExercise.getVersion() == 1)
				showResultDraggableVersionOne(draggableExercise);
			else if (draggableExercise.getVersion() == 2) {
				showResultDraggableVersionTwo(draggableExercise);
			}
			if (saveToPref) {
				this.mDraggableChanged = true;
			}
		}

		SelectableExercise selectableExercise = this.mSheet
				.getSelectableExercise();
		if (selectableExercise != null) {
			ArrayList<Select> selects = selectableExercise.getSelects();
			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {

					Spinner spinner = (Spinner) this.mExerciseListener
							.getViewById(i + 10000);
					// Spinners use ids from 10000 plus the select index. The adapter flags must be
					// set before setSelection so the redraw picks up the correct-answer style.
					final OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
					final int currentPosition = adapter.getCurrentPosition();
					final int spinnerId = spinner.getId();
					final int correctPos = adapter.getCorrectPosition();

					adapter.setIsVerifing(false);
					adapter.setIsShowingCorrect(true);
					if (currentPosition != correctPos) {
						adapter.setResetToNormal(false);
						spinner.setSelection(correctPos);

					} else {
						// Already on the correct option: reset to 0 and reselect it later
						// so the adapter redraws it as correct
						adapter.setResetToNormal(false);
						spinner.setSelection(0);
						// The spinner is already on the right option, so it is first moved to 0.
						// The correct position is sent back through mDelayedRenderer from a worker
						// thread after about 100 ms, which forces a second selection change so the
						// option is redrawn as correct.
						Runnable postSpinner = new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// Empty on purpose
								}
								mDelayedRenderer.sendSpinnerPosition(spinnerId,
										correctPos, false);
							}
						};
						new Thread(postSpinner).start();
					}
				}
			}
			if (saveToPref && edit != null) {
				edit.putString(selectableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ selectableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
			}
		}

		// Status strings are only committed when saveToPref is true. Otherwise the editor is left
		// unused.
		if (saveToPref && edit != null) {
			edit.commit();
		}
	}

	/**
	 * Labels and then images share one id sequence starting at 32100. Targets use 32200 plus the
	 * target id from the tag. Each draggable goes into the first of its targets that accepts it:
	 * one marked multiple, or one holding at most one child.
	 */
	private void showResultDraggableVersionTwo(DraggableExercise draggable) {
		int currentIdLabel = 0;
		ArrayList<Label> labels = draggable.getLabels();
		if (labels != null) {
			for (int i = 0; i < labels.size(); i++) {
				View labelView = this.mExerciseListener
						.getViewById(32100 + currentIdLabel);
				if (labelView == null) {
					Log.e("BOOKTAB",
							"Non trovo textview con id 32100" + currentIdLabel);
				} else {
					Label label = (Label) labelView.getTag();
					ArrayList<Integer> targets = label.getTargets();

					if (targets != null && targets.size() >= 1) {
						for (Integer targetIdObj : targets) {
							int targetId = targetIdObj.intValue();

							ViewGroup targetView = (ViewGroup) this.mExerciseListener
									.getViewById(32200 + targetId);
							Target target = null;
							if (targetView != null) {
								target = (Target) targetView.getTag();
							} else {
								Log.e("BOOKTAB",
										"Hum.. layout per target "
												+ targets.get(0) + " nullo... WTF?!?!?");
							}

							// target is only read when targetView is non-null, so the
							// short-circuit order here matters.
							if ((targetView != null && (target.isMultiple() || targetView
									.getChildCount() <= 1))) {

								((ViewGroup) labelView.getParent())
										.removeView(labelView);
								targetView.addView(labelView);
								break;
							}
						}

					}

					currentIdLabel++;
				}
			}
		}

		ArrayList<Img> imgs = draggable.getImgs();
		if (imgs != null) {
			for (int j = 0; j < imgs.size(); j++) {
				View imgView = this.mExerciseListener.getViewById(32100 + currentIdLabel);

				if (imgView == null) {
					Log.e("BOOKTAB",
							"Non trovo image con id 32100" + currentIdLabel);
				} else {
					Img img = (Img) imgView.getTag();

					ArrayList<Integer> targets = img.getTargets();
					if (targets != null && targets.size() >= 1) {
						for (Integer targetId : targets) {
							ViewGroup targetView = (ViewGroup) this.mExerciseListener
									.getViewById(32200 + targetId.intValue());
							if (targetView == null)
								continue;
							Target target = (Target) targetView.getTag();
							if ((!target.isMultiple())
									&& (targetView.getChildCount() > 1))
								continue;
							((ViewGroup) imgView.getParent())
									.removeView(imgView);
							targetView.addView(imgView);
							break;
						}

					}

					currentIdLabel++;
				}
			}
		}
	}

	/**
	 * In version one, target views are matched by item index (32200 + i). The label and image
	 * counter advances even for items without a target, so later ids stay aligned with the
	 * creation order.
	 */
	private void showResultDraggableVersionOne(DraggableExercise dragxercise) {
		ArrayList<DraggableItem> items = dragxercise.getItems();
		int currentIdLabel = 0;
		for (int i = 0; i < items.size(); i++) {
			DraggableItem item = items.get(i);

			boolean noTarget = item.getTarget() == null;
			ViewGroup targetView = (ViewGroup) this.mExerciseListener
					.getViewById(32200 + i);

			// An item that has a target but whose target view is missing is skipped entirely.
			if ((!noTarget) && (targetView == null)) {
				continue;
			}

			ArrayList<Label> labels = item.getLabels();
			if (labels != null) {
				for (int j = 0; j < labels.size(); j++) {
					if (!(noTarget)) {
						View labelView = this.mExerciseListener
								.getViewById(32100 + currentIdLabel);
						((ViewGroup) labelView.getParent())
								.removeView(labelView);
						targetView.addView(labelView);
					}
					currentIdLabel++;
				}
			}

			ArrayList<Img> imgs = item.getImgs();

			if (imgs != null) {
				for (int j = 0; j < imgs.size(); j++) {
					if (!(noTarget)) {
						View imgView = this.mExerciseListener.getViewById(32100 + currentIdLabel);
						if (imgView != null) {
							((ViewGroup) imgView.getParent()).removeView(imgView);
							targetView.addView(imgView);
						}
					}

					currentIdLabel++;
				}
			}
		}
	}

	/**
	 * Colours only what the user answered: non-empty inputs, ticked boxes and spinners off
	 * position 0. The status is always stored as "verified", with no saveToPref switch.
	 */
	private void verifyResult() {
		SharedPreferences.Editor edit = getEditorNew();

		InputableExercise inputableExercise = this.mSheet
				.getInputableExercise();

		if (inputableExercise != null) {
			ArrayList<Input> inputs = inputableExercise.getInputs();

			for (int j = 0; j < inputs.size(); j++) {
				EditText editText = (EditText) this.mExerciseListener
						.getViewById(65432 + j);
				if (editText != null) {
					String longAnswer = editText.getText().toString();

					// Empty fields keep their colour; only typed answers are checked against the
					// solutions.
					if (!(longAnswer.equals(""))) {
						int color = (inputs.get(j)).isSolution(longAnswer) ? BooktabApplication.GREEN
								: BooktabApplication.RED;
						editText.setTextColor(color);
					}
				}
			}

			if (edit != null)
				edit.putString(inputableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ inputableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
		}

		DraggableExercise draggableExercise = this.mSheet
				.getDraggableExercise();

		if (draggableExercise != null) {
			if (draggableExercise.getVersion() == 1)
				verifyResultDraggableVersionOne(draggableExercise);
			else if (draggableExercise.getVersion() == 2) {
				verifyResultDraggableVersionTwo(draggableExercise);
			}
		}

		TickableExercise tickableExercise = this.mSheet.getTickableExercise();
		if (tickableExercise != null) {
			ArrayList<TickableItem> items = tickableExercise.getItems();

			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					Checkbox checkbox = items.get(i)
							.getCheckbox();

					TickBox tb = (TickBox) this.mExerciseListener.getViewById(i + 11000);
					if (tb != null) {
						if (tb.isChecked()) {
							if (checkbox.isCorrect()) {
								tb.setCorrect(true);
								tb.setBackgroundResource(R.drawable.spunta_traccia_verde);
								tb.setTextColor(BooktabApplication.GREEN);
							} else {
								tb.setCorrect(false);
								tb.setBackgroundResource(R.drawable.spunta_traccia_rossa);
								tb.setTextColor(BooktabApplication.RED);
							}
							tb.setVerified(true);
						} else {
							tb.setBackgroundResource(R.drawable.traccia_nera);
							tb.setTextColor(Color.BLACK);
						}
					}
				}
			}
			if (edit != null)
				edit.putString(tickableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ tickableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
		}

		SelectableExercise selectableExercise = this.mSheet
				.getSelectableExercise();
		if (selectableExercise != null) {
			ArrayList<Select> selects = selectableExercise.getSelects();
			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {
					Spinner spinner = (Spinner) this.mExerciseListener
							.getViewById(i + 10000);

					if (spinner != null) {
						final OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
						final int spinnerId = spinner.getId();
						// Position 0 is treated as no choice, so those spinners are left alone.
						// The others are moved to 0 and the user's own position is sent back after
						// a delay, so the adapter redraws it with the verify colouring.
						final int currentPos = spinner.getSelectedItemPosition();
						if (currentPos != 0) {
							adapter.setIsShowingCorrect(false);
							adapter.setIsVerifing(true);
							adapter.setResetToNormal(false);
							spinner.setSelection(0);
							adapter.setResetToNormal(false);
							Runnable postSpinner = new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										// Empty on purpose
									}
									mDelayedRenderer.sendSpinnerPosition(
											spinnerId, currentPos, false);
								}
							};
							new Thread(postSpinner).start();
						}
					}
				}
			}

			if (edit != null) {
				edit.putString(selectableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ selectableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
			}
		}

		if (edit != null)
			edit.commit();
	}

	private void resetHiddenResult(HiddenExercise hiddenExercise,
			SharedPreferences.Editor edit, boolean saveToPref) {
		if (hiddenExercise != null) {
			if (saveToPref) {
				edit.putString(hiddenExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ hiddenExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
			}

			this.mHiddenChanged = true;
		}
	}

	/**
	 * bKeepLongAnswers keeps typed inputs and tick boxes. Hidden images, draggables and spinners
	 * are always reset.
	 */
	private void resetResult(boolean bKeepLongAnswers, boolean saveToPref) {
		SharedPreferences.Editor edit = getEditorNew();

		// Without an editor nothing can be stored, so saving is turned off to keep the putString
		// calls below from running on a null editor.
		if ((saveToPref) && (edit == null)) {
			saveToPref = false;
		}

		ArrayList<HiddenExercise> hiddenExercises = this.mSheet
				.getHiddenExercises();
		if (hiddenExercises != null) {
			for (int i = 0; i < hiddenExercises.size(); i++) {
				resetHiddenResult(hiddenExercises.get(i), edit, saveToPref);
			}
		}

		// Every image tracked in mImgViews is hidden again, whether or not it belonged to a hidden
		// exercise.
		for (Img img : this.mImgViews.keySet()) {
			ArrayList<ImageView> imgviews = this.mImgViews.get(img);
			for (ImageView imgView : imgviews) {
				imgView.setVisibility(View.INVISIBLE);
			}
		}

		if (!(bKeepLongAnswers)) {
			InputableExercise inputableExercise = this.mSheet
					.getInputableExercise();
			if (inputableExercise != null) {
				ArrayList<Input> inputs = inputableExercise.getInputs();
				for (int j = 0; j < inputs.size(); j++) {
					EditText editText = (EditText) this.mExerciseListener
							.getViewById(65432 + j);
					if (editText != null) {
						editText.setText("");
						editText.setTextColor(Color.BLACK);
					}

				}

				if (saveToPref) {
					edit.putString(inputableExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ inputableExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
				}

				this.mInputableChanged = true;
			}
		}

		resetDraggable();

		if (!(bKeepLongAnswers)) {
			TickableExercise tickableExercise = this.mSheet
					.getTickableExercise();
			if (tickableExercise != null) {
				ArrayList<TickableItem> items = tickableExercise.getItems();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						TickBox tb = (TickBox) this.mExerciseListener
								.getViewById(i + 11000);
						if (tb != null) {
							tb.setTextColor(Color.BLACK);
							tb.setBackgroundResource(R.drawable.traccia_nera);
							tb.setChecked(false);
							tb.setCorrect(false);
							tb.setShown(false);
							tb.setVerified(false);
						}
					}
				}

				if (saveToPref) {
					Log.d("BOOKTAB",
							"Stato " + tickableExercise.getBtbid() + " normal");
					edit.putString(tickableExercise.getBtbid(),
							"{\"exercise_btbid\":\""
									+ tickableExercise.getBtbid()
									+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
				}

				this.mTickableChanged = true;
			}
		}

		SelectableExercise selectableExercise = this.mSheet
				.getSelectableExercise();

		if (selectableExercise != null) {
			ArrayList<Select> selects = selectableExercise.getSelects();

			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {
					Spinner spinner = (Spinner) this.mExerciseListener
							.getViewById(i + 10000);
					if (spinner != null) {
						final OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
						adapter.setIsVerifing(false);
						adapter.setIsShowingCorrect(false);
						// setResetToNormal(true) before selecting 0 lets the adapter drop the
						// correct or verify styling on redraw.
						adapter.setResetToNormal(true);
						spinner.setSelection(0);
					}
				}

			}
			if (saveToPref) {
				edit.putString(selectableExercise.getBtbid(),
						"{\"exercise_btbid\":\""
								+ selectableExercise.getBtbid()
								+ "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
			}
		}

		this.areResultsVisible = false;

		if (edit != null)
			edit.commit();
	}

	/**
	 * Draggables are moved back by the version-specific routine. Versions other than 1 and 2 are
	 * not moved but are still marked as changed.
	 */
	private void resetDraggable() {
		DraggableExercise draggableExercise = this.mSheet
				.getDraggableExercise();
		if (draggableExercise != null) {
			Log.d("BOOKTAB", "resetDraggable " + draggableExercise.getVersion());
			if (draggableExercise.getVersion() == 1)
				resetDraggableVersionOne(draggableExercise);
			else if (draggableExercise.getVersion() == 2) {
				resetDraggableVersionTwo(draggableExercise);
			}
			this.mDraggableChanged = true;
		}
	}

}
