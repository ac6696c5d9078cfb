package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.Item;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Option;
import it.dordalix.booktab.element.Select;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.TickableItem;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.TickBox;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity 
	implements OnResizableViewActionListener, OnVideoPlayerActionListener, 
		ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface{
	
	private RelativeLayout mRelativeLayout;
	private Sheet mSheet;
	private String mSheetBtbid = "";
	private float mScaleFactor = 1;
	private String mVolumeId;
	private String mUnitId;
	private String mUnitBtbid;
	private HashMap<Img,ArrayList<View>> mImgViews;
	private InkManager mInkManager = new InkManager(this);
	private String mCurrentState;
	private StateQueueManager mStateQueueManager;
	private boolean mBtbidEnable;
	private boolean mTickableChanged;
	private boolean mHiddenChanged;
	private boolean mDraggableChanged;
	private boolean mReadOnly;
	
	/**
	 * Saves one selectable exercise, the i-th on the sheet, into either the legacy per-sheet prefs
	 * or the btbid-keyed prefs, and in student mode queues an exercise_state "create" or "update"
	 * for the server.
	 */
	private void onSaveSelectable(SelectableExercise selectableExercise, String oldPrefSheetName, int i, 
			SharedPreferences newSheetState, SharedPreferences.Editor oldSheetStateEditor, SharedPreferences.Editor newSheetStateEditor, boolean mStudent){
		if(selectableExercise == null)return;
		ArrayList<Select> selects = selectableExercise.getSelects();
		Select select;
		Spinner spinner = null;
		boolean selectableNew = true;
		JSONArray item_states = new JSONArray();
		if(selects!=null){
			for(int ii=0;ii<selects.size();ii++){
				select = selects.get(ii);
				String select_item_id = select.getBtbid();
				// only the first item decides whether the state is new
				if(ii == 0) selectableNew = !newSheetState.contains(select_item_id);
				// Spinner ids are laid out per exercise: exercise i with n selects uses ids 10000
				// + n*i .. 10000 + n*i + n-1. This assumes every selectable exercise has the same
				// number of selects; e.g. with 3 selects, exercise 2 item 1 is id 10007.
				spinner = (Spinner) findViewById(selects.size()*i+ii+10000);
				OptionAdapter optionAdapter = (OptionAdapter) spinner.getAdapter();
				int position = spinner.getSelectedItemPosition();
				if(!mBtbidEnable){
					// Legacy mode stores the selected position plus the verify and show-correct
					// flags under keys indexed only by the select's position ii, not by exercise,
					// so each later exercise overwrites the earlier one's keys.
					oldSheetStateEditor.putInt(oldPrefSheetName+"#slctb#"+ii, position)
					.putBoolean(oldPrefSheetName+"#slctbv#"+ii, optionAdapter.isVerifing())
					.putBoolean(oldPrefSheetName+"#slctbs#"+ii, optionAdapter.isShowingCorrect());
				}else{
					try {
						JSONObject state = new JSONObject();
						state.put("exercise_btbid", selectableExercise.getBtbid())
						.put("sheet_id", mSheetBtbid)
						.put("type", "select")
						.put("curPos", position)
						.put("isV", optionAdapter.isVerifing())
						.put("isS", optionAdapter.isShowingCorrect());
						newSheetStateEditor.putString(select_item_id, state.toString());
						// The chosen Option is read back from the adapter at the spinner position,
						// so the value sent is the option's value, not its index.
						Option option = (Option) optionAdapter.getItem(position);
						JSONObject item_state = new JSONObject();
						item_state.put("item", select_item_id)
								  .put("selection", option.getValue());
						item_states.put(item_state);
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}
			}
		}
		
		// The server update is queued for every selectable exercise in student mode, even when
		// nothing changed, unlike the hidden, tickable and draggable paths, which check their
		// changed flags.
		if(mStudent){
			try {
				String status = "normal";
				// The existing status is kept when the exercise already has a stored JSON entry;
				// "normal" is used when there is none or it lacks "status". A malformed entry
				// throws and skips queueing for this exercise.
				String currentState = newSheetState.getString(selectableExercise.getBtbid(), null);
				if(currentState!=null){
					JSONObject jsonCurrentState = new JSONObject(currentState);
					status = jsonCurrentState.optString("status", "normal");
				}
				JSONObject exercise = new JSONObject();
				JSONObject exercis_state = new JSONObject();
				JSONArray exercises = new JSONArray();
				exercise.put("exercise_id", selectableExercise.getBtbid())
				.put("exercise_type", "select")
				.put("exercise_items", item_states);
				exercises.put(exercise);
				exercis_state.put("sheet_id", mSheetBtbid)
						     .put("status", status)
						     .put("exercises", exercises);
				mStateQueueManager.queue(mCurrentState, selectableExercise.getBtbid(),
						selectableNew ? "create" : "update", "exercise_state", 
						mVolumeId, mUnitBtbid, exercis_state.toString());

			} catch (JSONException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
	}
	/**
	 * Saves the whole sheet state: drawing area, shapes, inputs, hidden, draggable, tickable and
	 * selectable exercises. All writes go through two editors that are committed only at the end,
	 * so nothing reaches the prefs if an exception escapes before then.
	 */
	private void onSave(){

		// This only logs; the save still runs in read-only mode.
		if(mReadOnly){
			Log.d("BOOKTAB", "Skippo onSave perchè readonly");
		}
		
		// Savo l'area di disegno
		saveDrawableArea();

		// Savo gli shape
		saveShapes();

		SharedPreferences.Editor editor;

		// Legacy store, keyed by volume and unit id; used when btbid support is off.
		SharedPreferences sp = getSharedPreferences("SheetPrefs" + mVolumeId + "#" + mUnitId, MODE_PRIVATE);
		editor = sp.edit();

		// btbid store for the same unit, with one JSON string per item btbid. Its contents also
		// decide whether queued server updates are "create" or "update".
		SharedPreferences newSheetState = getSharedPreferences("SheetPrefs#new#" + mVolumeId + "#" + mUnitId, MODE_PRIVATE);
		SharedPreferences.Editor newSheetStateEditor = newSheetState.edit();

		// Inizio i salvataggi delle exercise inputable
		String oldPrefSheetName = getSheetPrefPrefixOld();
		
		// Student mode means btbid keys are on and a current state token exists; only then are
		// server updates queued.
		boolean student = mBtbidEnable && mCurrentState!=null;
		EditText et;
		ArrayList<Input> inputs= mSheet.getInputs();
		for (int i = 0; i < inputs.size(); i++) {
			// Input EditTexts use ids 43210 + index; an index with no view is skipped, and its
			// stored value is left untouched.
			et = (EditText) findViewById(43210 + i);
			if (et != null) {
				String key_et = oldPrefSheetName + "#et#" + i;
				String val_et = et.getText().toString();
				if(mBtbidEnable){
					String input_btbid = inputs.get(i).getBtbid();
					try {
						JSONObject val_et_new = new JSONObject();
						val_et_new.put("type", "input").put("text", val_et);
						newSheetStateEditor.putString(input_btbid, val_et_new.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}else{
					editor.putString(key_et, val_et);
				}
			}
		}

		// The btbid path passes a null prefix, so saveInputables must not build prefixed keys from
		// it.
		if (mBtbidEnable) {
			saveInputables(student, null, newSheetStateEditor, newSheetState);
		} else {
			saveInputables(student, oldPrefSheetName, editor, sp);
		}
		
		// Inizio i salvataggi delle exercise hidden
		ArrayList<HiddenExercise> hiddenExercises = mSheet.getHiddenExercises();
		if (hiddenExercises != null) {
			for (int i = 0; i < hiddenExercises.size(); i++) {
				HiddenExercise hiddenExercise = hiddenExercises.get(i);
				if(hiddenExercise == null) 
					continue;

				ArrayList<Item> items = hiddenExercise.getItems();
				boolean hiddenNew = true;
				boolean firstItem = true;
				JSONArray item_states = new JSONArray();
				for (Item item : items) {

					String hidden_item_id = item.getBtbid();
					// only the first item decides whether the state is new
					if(firstItem){
						// hiddenNew is computed from the prefs before any put, and the puts are
						// not committed until the end of onSave, so it reflects the state before
						// this save.
						hiddenNew = !newSheetState.contains(hidden_item_id);
						firstItem = false;
					}

					String key_et;

					ArrayList<Img> imgs = item.getImgs();
					if(imgs == null)
						continue;

					for (Img img : imgs) {
						ArrayList<View> imgViews = mImgViews.get(img);
						if(imgViews == null)continue;

						for (View view : imgViews) {
							if(!mBtbidEnable){
								// The first hidden exercise keeps the plain key with no index;
								// later ones insert "i#", so keys from the single-exercise layout
								// stay readable.
								key_et = oldPrefSheetName + "#img#"
										+ (i == 0 ? "" : (i + "#"))+ img.toString();
								editor.putBoolean(key_et, view.isShown());
							}else{
								try {
									JSONObject hidden_item_state = new JSONObject();
									hidden_item_state.put("exercise_btbid", hiddenExercise.getBtbid())
													 .put("sheet_id", mSheetBtbid)
													 .put("type", "hidden")
													 .put("visible", view.isShown());
									// Every view of every image in the item writes to the same
									// item key, so the last view visited decides the stored
									// visibility.
									newSheetStateEditor.putString(hidden_item_id, hidden_item_state.toString());
									
									if(student){
										JSONObject hidden_state = new JSONObject();
										hidden_state.put("item", hidden_item_id)
												    .put("hidden", !view.isShown());
										item_states.put(hidden_state);
									}
								} catch (JSONException e) {
									Log.e("BOOKTAB", e.getMessage(), e);
								}
								
							}
						}
					}
				}

				if(student && mHiddenChanged){

					try {
						String status = "normal";
						String currentState = newSheetState.getString(hiddenExercise.getBtbid(), null);
						if(currentState!=null){
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						}

						JSONObject exercise = new JSONObject();
						JSONObject exercis_state = new JSONObject();
						JSONArray exercises = new JSONArray();
						exercise.put("exercise_id", hiddenExercise.getBtbid())
						.put("exercise_type", "hidden")
						.put("exercise_items", item_states);
						exercises.put(exercise);
						exercis_state.put("sheet_id", mSheetBtbid)
								     .put("status", status)
								     .put("exercises", exercises);
						mStateQueueManager.queue(mCurrentState, hiddenExercise.getBtbid(),
								hiddenNew ? "create" : "update", "exercise_state", 
								mVolumeId, mUnitBtbid, exercis_state.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}
			}
		}

		// draggable exercises
		DraggableExercise draggableExercise = mSheet.getDraggableExercise();
		if (draggableExercise != null) {
			if (draggableExercise.getVersion() == 1) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionOne(draggableExercise, oldPrefSheetName, editor, false, null);
				}else{
					String status = "normal";
					String currentState = newSheetState.getString(draggableExercise.getBtbid(), null);
					if(currentState!=null){
						try {
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						} catch (JSONException e) {
						}
					}
					// The stored status is passed on because the draggable save queues its own
					// server update and cannot read it itself.
					saveStatusDraggableVersionOne(draggableExercise, oldPrefSheetName, newSheetStateEditor, true, status);
				}
			} else if (draggableExercise.getVersion() == 2) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionTwo(draggableExercise, oldPrefSheetName, editor, false, null);
				}else{
					String status = "normal";
					String currentState = newSheetState.getString(draggableExercise.getBtbid(), null);
					if(currentState!=null){
						try {
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						} catch (JSONException e) {
						}
					}
					// Version two in btbid mode keys by label or image btbid, so no legacy prefix
					// is needed.
					saveStatusDraggableVersionTwo(draggableExercise, "", newSheetStateEditor, true, status);
				}
			}
		}

		// esercizi  tickable
		ArrayList<TickableExercise> tickableExercises = mSheet.getTickableExercises();
		if(tickableExercises!=null){
			for(int i=0;i<tickableExercises.size();i++){
				TickableExercise tickableExercise = tickableExercises.get(i);
				if(tickableExercise == null) 
					continue;

				ArrayList<TickableItem> ti = tickableExercise.getItems();
				JSONArray item_states = new JSONArray();

				boolean tickableNew = true;
				if(ti!=null){
					for (int j = 0; j < ti.size(); j++) {
						// TickBox ids are 11000 + size*i + j, which again assumes every tickable
						// exercise has the same item count.
						int n = ti.size()*i+j;
						String checkbox_item_id = ti.get(j).getCheckbox().getBtbid();
						// only the first item decides whether the state is new
						if(j == 0)tickableNew = !newSheetState.contains(checkbox_item_id);


						TickBox tb = (TickBox) findViewById(11000 + n);
						if (tb != null) {
							boolean isChecked;
							int colorResId;
							if (tb.isChecked()) {
								isChecked = true;
								colorResId = tb.getBackgroundResource();
							} else {
								isChecked = false;
								// An unchecked box always stores the default black trace drawable,
								// whatever background it showed.
								colorResId = R.drawable.traccia_nera;
							}
							if(!mBtbidEnable){
								editor.putBoolean(oldPrefSheetName + "#tckbl#" + n, isChecked)
								.putInt(oldPrefSheetName + "#tckblc#" + n, colorResId);
							}else{
								try {
									JSONObject checkbox_item_state = new JSONObject();
									checkbox_item_state.put("exercise_btbid", tickableExercise.getBtbid())
													   .put("sheet_id", mSheetBtbid)
													   .put("type", "tick")
													   .put("checked", isChecked)
													   .put("color", colorResId);
									newSheetStateEditor.putString(checkbox_item_id, checkbox_item_state.toString());
									
									if(student){
										JSONObject tick_state = new JSONObject();
										tick_state.put("item", checkbox_item_id)
												    .put("checked", isChecked);
										item_states.put(tick_state);
									}
								} catch (JSONException e) {
									Log.e("BOOKTAB", e.getMessage(), e);
								}
								
							}
								
						}
					}
				}

				if(student && mTickableChanged){

					try {
						String status = "normal";
						String currentState = newSheetState.getString(tickableExercise.getBtbid(), null);
						if(currentState!=null){
							JSONObject jsonCurrentState = new JSONObject(currentState);
							status = jsonCurrentState.optString("status", "normal");
						}
						JSONObject exercise = new JSONObject();
						JSONObject exercis_state = new JSONObject();
						JSONArray exercises = new JSONArray();
						exercise.put("exercise_id", tickableExercise.getBtbid())
								.put("exercise_type", "tick")
								.put("exercise_items", item_states);
						exercises.put(exercise);
						exercis_state.put("sheet_id", mSheetBtbid)
								     .put("status", status)
								     .put("exercises", exercises);
						mStateQueueManager.queue(mCurrentState, tickableExercise.getBtbid(), tickableNew ? "create" : "update", 
								"exercise_state", mVolumeId, mUnitBtbid, exercis_state.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}
			}
		}

		ArrayList<SelectableExercise> selectableExercises = mSheet.getSelectableExercises();
		if(selectableExercises!=null){
			for(int i=0;i<selectableExercises.size();i++){
				SelectableExercise selectableExercise = selectableExercises.get(i);
				onSaveSelectable(selectableExercise, oldPrefSheetName, i, newSheetState,
						editor, newSheetStateEditor, student);
			}
		}

		// The ink manager is closed before the prefs are committed, so the drawing must already
		// have been saved by saveDrawableArea above.
		mInkManager.close();
		editor.commit();
		newSheetStateEditor.commit();
	}
	
	/**
	 * Saves version-two draggable items. Labels come first, then images, in one index sequence
	 * whose view ids are 32100 + idx. In legacy mode it stores the parent container id; in btbid
	 * mode it stores the target and the position relative to the sheet layout.
	 */
	private void saveStatusDraggableVersionTwo(DraggableExercise draggableExercise, String oldPrefSheetName, SharedPreferences.Editor editor, 
			boolean newItems, String exerciseStatus){
		boolean student = mBtbidEnable && mCurrentState!=null;
		JSONArray item_states = new JSONArray();
		ArrayList<Label> labels = draggableExercise.getLabels();
		// labels and images share one sequence of view ids
		int idx = 0;
		if (labels != null) {

			TextView textView;
			int textViewId;
			for (int i = 0; i < labels.size(); i++, idx++) {

				Label label = labels.get(i);
				textViewId = idx + 32100;
				textView = (TextView) findViewById(textViewId);
				if (textView != null) {
					ViewGroup parent = (ViewGroup) textView.getParent();
					if(!newItems){
						editor.putInt(oldPrefSheetName + "#drg#" + idx, parent.getId())
						.putInt(oldPrefSheetName + "#drgc#" + idx, textView.getTextColors().getDefaultColor());
					}else {
						Target target = (Target) parent.getTag();
						// An item resting in a parent with no Target tag is treated as not placed,
						// so any earlier btbid entry for it is removed.
						if (target == null) {
							editor.remove(label.getBtbid());
						} else {
							String targetBtbid = (String) parent.getTag(R.id.btbid);
							int[] location1 = new int[2];
							textView.getLocationInWindow(location1);

							int[] location2 = new int[2];
							mRelativeLayout.getLocationInWindow(location2);

							Log.d("BOOKTAB","Coordinate textview\t\tx:" + location1[0] + " y:" + location1[1]);
							Log.d("BOOKTAB","Coordinate mRelativeLayout\t\tx:" + location2[0] + " y:" + location2[1]);

							// The position is the window offset from the sheet layout, multiplied
							// by mScaleFactor. For example, a 200 px offset at scale 1.5 is stored
							// as 300.
							int rel_x= (int) ((float)(location1[0]-location2[0])*mScaleFactor);
							int rel_y= (int) ((float)(location1[1]-location2[1])*mScaleFactor);

							Log.d("BOOKTAB","Coordinate relative\t\tx:" + rel_x + " y:" + rel_y);
							try {
								JSONObject drag_item_state = new JSONObject();
								drag_item_state.put("exercise_btbid", draggableExercise.getBtbid())
									   		   .put("sheet_id", mSheetBtbid)
									   		   .put("type", "drag")
									   		   .put("position", rel_x+","+rel_y)
									   		   .put("target", targetBtbid);
								Log.d("BOOKTAB", label.getBtbid()+" "+drag_item_state.toString());
								editor.putString(label.getBtbid(), drag_item_state.toString());
								JSONObject item_state = new JSONObject();
								item_state.put("item", label.getBtbid())
									   .put("target", targetBtbid)
									   .put("position", rel_x+","+rel_y);
								item_states.put(item_state);
							} catch (JSONException e) {
								Log.e("BOOKTAB", e.getMessage(), e);
							}
						}
					}
				}
			}
		}

		ArrayList<Img> imgs = draggableExercise.getImgs();
		if (imgs != null) {

			ImageView imageView;
			int textViewId;
			for (int i = 0; i < imgs.size(); i++, idx++) {

				Img img = imgs.get(i);
				textViewId = idx + 32100;
				imageView = (ImageView) findViewById(textViewId);
				if (imageView != null) {
					ViewGroup parent = (ViewGroup) imageView.getParent();
					if(!newItems){
						editor.putInt(oldPrefSheetName + "#drg#" + idx, parent.getId());
					}else{
						Target target = (Target) parent.getTag();
						if (target == null) {
							editor.remove(img.getBtbid());
						} else {
							String targetBtbid = (String) parent.getTag(R.id.btbid);
							int[] location1 = new int[2];
							imageView.getLocationInWindow(location1);

							int[] location2 = new int[2];
							mRelativeLayout.getLocationInWindow(location2);

							Log.d("BOOKTAB","Coordinate textview\t\tx:" + location1[0] + " y:" + location1[1]);
							Log.d("BOOKTAB","Coordinate mRelativeLayout\t\tx:" + location2[0] + " y:" + location2[1]);

							int rel_x= (int) ((float)(location1[0]-location2[0])*mScaleFactor);
							int rel_y= (int) ((float)(location1[1]-location2[1])*mScaleFactor);

							Log.d("BOOKTAB","Coordinate relative\t\tx:" + rel_x + " y:" + rel_y);
							try {
								JSONObject drag_item_state = new JSONObject();
								drag_item_state.put("exercise_btbid", draggableExercise.getBtbid())
									   		   .put("sheet_id", mSheetBtbid)
									   		   .put("type", "drag")
									   		   .put("position", rel_x+","+rel_y)
									   		   .put("target", targetBtbid);
								Log.d("BOOKTAB", img.getBtbid()+" "+drag_item_state.toString());
							    editor.putString(img.getBtbid(), drag_item_state.toString());
							    JSONObject item_state = new JSONObject();
							    item_state.put("item", img.getBtbid())
								   		 .put("target", targetBtbid)
								   		 .put("pos", rel_x+","+rel_y);
							    item_states.put(item_state);
							} catch (JSONException e) {
								Log.e("BOOKTAB", e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		if(student && mDraggableChanged){

			try {
				JSONObject exercise = new JSONObject();
				JSONObject exercis_state = new JSONObject();
				JSONArray exercises = new JSONArray();
				exercise.put("exercise_id", draggableExercise.getBtbid())
						.put("exercise_type", "drag")
						.put("exercise_items", item_states);
				exercises.put(exercise);
				exercis_state.put("sheet_id", mSheetBtbid)
						     .put("status", exerciseStatus)
						     .put("exercises", exercises);
				// The draggable update is always queued as "create", never "update".
				mStateQueueManager.queue(mCurrentState, draggableExercise.getBtbid(), "create", 
						"exercise_state", mVolumeId, mUnitBtbid, exercis_state.toString());
			} catch (JSONException e) {
				Log.e("BOOKTAB", e.getMessage(), e);
			}
		}
    }
    
}
