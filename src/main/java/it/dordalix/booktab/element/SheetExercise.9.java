package it.dordalix.booktab.element;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.SvgDrawableView;
import it.dordalix.booktab.view.TickBox;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener,
        OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener {

    private String mSheetBtbid = "";
    private InkManager mInkManager;
    private Context mContext;
	private String mUnitId;
	private String mVolumeId;
	private Unit mUnit;
	private Sheet mSheet;
	private LinearLayout extLinearLayout;
	private SvgDrawableView mDrawingView;
	private HashMap<Img, ArrayList<ImageView>> mImgViews;

    // SYNCING WITH WEB APPLICATION DB
    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;
    private String mUnitBtbid;
    private boolean mTickableChanged = false;
    private boolean mHiddenChanged = false;
    private boolean mInputableChanged = false;
    private boolean mBtbidEnable = false;
	private String mVirtualClassId = "";
    private boolean mReadOnly = false;

	/**
	 * Saves the sheet's ink, shapes and exercise answers to shared preferences. With btbid enabled
	 * and a current state present, it also queues each exercise's state for syncing with the web
	 * application.
	 */
	private void onSave() {
		
		if(mReadOnly){
			Log.d("BOOKTAB", "Skippo onSave perchè readonly");
		}
		
		saveDrawableArea();
		
	    saveShapes();
		
		// There are two stores per volume and unit: the old one keyed by prefix and index, and the
		// new one keyed by btbid.
		SharedPreferences sheetPref = mContext.getSharedPreferences("SheetPrefs" + mVolumeId + "#" + mUnitId, 0);
		SharedPreferences.Editor sheetEditor = sheetPref.edit();
		
		SharedPreferences sheetNewPref = mContext.getSharedPreferences("SheetPrefs#new#" + mVolumeId + "#" + mUnitId, 0);
		SharedPreferences.Editor sheetNewEditor = sheetNewPref.edit();
		
		String prefix = getSheetPrefPrefixOld();
		String k;
		String uuid;

        // Controllo se è necessario sincronizzare le risposte con il web
		boolean enableRemoteSync = (mBtbidEnable && mCurrentState != null);

		// INPUT
		ArrayList<Input> inputs = mSheet.getInputs();
		
		for (int i = 0; i < inputs.size(); i++) {
			// Input fields are found by view id 43210 plus their index, so these ids must match
			// the ones given when the views were built. A missing view is skipped, and nothing is
			// written for that index.
			EditText et = (EditText) extLinearLayout.findViewById(43210 + i);
			
			if (et != null) {
				String s = et.getText().toString();
                k = prefix + "#et#" + i;
				
				// In btbid mode each entry is a JSON string keyed by its own id in the "new"
				// preferences. Otherwise plain values go under prefix-and-index keys in the old
				// preferences.
				if(mBtbidEnable){
					uuid = inputs.get(i).getBtbid();
					
					try {
						JSONObject obj = new JSONObject();
						
						obj.put("type", "input")
						  .put("text", s);
						
						sheetNewEditor.putString(uuid, obj.toString());
					} catch (JSONException e) {
						Log.e("BOOKTAB", e.getMessage(), e);
					}
				}else{
					sheetEditor.putString(k, s);	
				}
				
			}
		}
		
		// INPUTABLE
		
		InputableExercise inputableExercise = mSheet.getInputableExercise();
		
		if (inputableExercise != null) {
			ArrayList<Input> inpts = inputableExercise.getInputs();
			boolean considerInputsAsNew = true;
			boolean inputsChecked = false;
			JSONArray jsInputsArray = new JSONArray(); //** per sincronizzazione con il web
			
			for (int i = 0; i < inpts.size(); i++) {
				Input input = inpts.get(i);
				// Inputable fields use the base id 65432 plus the index; the text colour is saved
				// along with the text.
				EditText et = (EditText) extLinearLayout.findViewById(65432 + i);
				
				if (et != null) {
					String s = et.getText().toString();
					
					if(!mBtbidEnable){
						sheetEditor.putString(prefix + "#inpt#" + i, s)
								   .putInt(prefix + "#inptc#" + i, et.getTextColors().getDefaultColor());
					}else{
						// Controllo che non esista già un item (decide solo il primo)
						if(!inputsChecked){
							// Only the first input decides whether the whole exercise is sent as
							// "create" or "update": if its id is already stored under the new
							// preferences, the exercise counts as known. This check must run
							// before line 151 writes that id, or every save would look like an
							// update.
							considerInputsAsNew = !sheetNewPref.contains(input.getBtbid());
							inputsChecked = true;
						}
						
						// ** per sincronizzazione con il web
						try {
							JSONObject obj = new JSONObject();

							obj.put("exercise_btbid", inputableExercise.getBtbid())
                                    .put("sheet_id", mSheetBtbid)
									.put("type", "input")
							 		.put("text", s)
							 		.put("color", et.getTextColors().getDefaultColor());
							
							sheetNewEditor.putString(input.getBtbid(), obj.toString());

                            // Sincronizzo le risposte con quelle del web.
                            if (enableRemoteSync) {
                                JSONObject item = new JSONObject();
                                item.put("item", input.getBtbid())
                                        .put("text", s);

                                jsInputsArray.put(item);
                            }
						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
			}
			
            // Sincronizzo lo stato con il web
            if (enableRemoteSync && mInputableChanged) {
                try {
                    // Estraggo il valore di "status" da quello precedentemente impostato
                    String oldState  = sheetNewPref.getString(inputableExercise.getBtbid(), null);
                    String status    = "normal";
                    if (oldState != null){
                        status = new JSONObject(oldState).optString("status", "normal");
                    }

                    JSONObject creationPayload = new JSONObject();
                    JSONArray stateExercises = new JSONArray();
                    JSONObject exercise = new JSONObject();

                    exercise.put("exercise_id", inputableExercise.getBtbid())
                            .put("exercise_type", "input")
                            .put("exercise_items", jsInputsArray);
                    stateExercises.put(exercise);

                    creationPayload.put("sheet_id", mSheetBtbid)
                            .put("status", status)
                            .put("exercises", stateExercises);

                    // Accodo lo stato alla coda
                    mStateQueueManager.queue(mCurrentState, inputableExercise.getBtbid(),
                            considerInputsAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                            creationPayload.toString());

                    Log.d("BOOKTAB", "SheetExercise.onSave ACCODATO STATO queueState && mInputableChanged true exerciseState json: " + creationPayload);
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            } else {
                Log.d("BOOKTAB", "SheetExercise.onSave non accodo stato queueState:  " + enableRemoteSync + " mInputableChanged: " + mInputableChanged);
            }
		}

		// HIDDEN
		ArrayList<HiddenExercise> hidden_exs 		 = mSheet.getHiddenExercises();
		boolean 				  considerHiddenAsNew;
		boolean 				  hiddenChecked;
		
		if (hidden_exs != null) {
			for (int i = 0; i < hidden_exs.size(); i++) {
				HiddenExercise hidden = hidden_exs.get(i);

				if (hidden != null) {
					JSONArray jsHiddenArray = new JSONArray(); // Per la sincronizzazione con il web
					considerHiddenAsNew 	= true;
					hiddenChecked 			= false;
					
					for (Item item : hidden.getItems()) {
						uuid = item.getBtbid();
						
						// Decide solo il primo item
						if(!hiddenChecked){
							// As with inputs, the first item's id alone picks "create" versus
							// "update" for this hidden exercise, and it is read before line 247
							// stores it.
							considerHiddenAsNew = !sheetNewPref.contains(uuid);
							hiddenChecked = true;
						}
						
						ArrayList<Img> imgs = item.getImgs();
						
						if (imgs != null) {
							for (Img img : imgs) {
								ArrayList<ImageView> imgViews = mImgViews.get(img);
								
								if (imgViews != null) {
									// Each view of an image writes under the same key, so when an
									// image has several views the last one's visibility is what is
									// kept.
									for (ImageView imgView : imgViews) {
										if(!mBtbidEnable){
											sheetEditor.putBoolean(prefix + "#img#" + img.toString(), imgView.isShown());
										}else{
											try {
												JSONObject obj = new JSONObject();
												
												obj.put("exercise_btbid", hidden.getBtbid())
                                                    .put("sheet_id", mSheetBtbid)
												    .put("type", "hidden")
												    .put("visible", imgView.isShown());
												
												sheetNewEditor.putString(uuid, obj.toString());

                                                // Accodo l'item alla coda del web
                                                if (enableRemoteSync) {
                                                    JSONObject stateItem = new JSONObject();
                                                    stateItem.put("item", uuid)
                                                            .put("hidden", !imgView.isShown());

                                                    jsHiddenArray.put(stateItem);
                                                }
											} catch (JSONException e) {
												Log.e("BOOKTAB", e.getMessage(), e);
											}
										}
									}
								}
							}
						}
					}

                    // Sincronizzo lo stato con il web
                    if (enableRemoteSync && mHiddenChanged) {
                        try {
                            // Estraggo il valore di "status" da quello precedentemente impostato
                            String oldState  = sheetNewPref.getString(hidden.getBtbid(), null);
                            String status    = "normal";
                            if (oldState != null){
                                status = new JSONObject(oldState).optString("status", "normal");
                            }

                            JSONObject creationPayload = new JSONObject();
                            JSONArray stateExercises = new JSONArray();
                            JSONObject exercise = new JSONObject();

                            exercise.put("exercise_id", hidden.getBtbid())
                                    .put("exercise_type", "hidden")
                                    .put("exercise_items", jsHiddenArray);
                            stateExercises.put(exercise);

                            creationPayload.put("sheet_id", mSheetBtbid)
                                           .put("status", status)
                                           .put("exercises", stateExercises);

                            // Accodo lo stato alla coda
                            mStateQueueManager.queue(mCurrentState, hidden.getBtbid(),
                                    considerHiddenAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                                    creationPayload.toString());

                        } catch (JSONException e) {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }
				}
			}
		}
		
		// DRAGGABLE
		DraggableExercise draggable = mSheet.getDraggableExercise();
		
		if (draggable != null) {
			if (draggable.getVersion() == 1) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionOne(draggable, prefix, sheetEditor, false, null);
				}else{
					String oldState  = sheetNewPref.getString(draggable.getBtbid(), null);
					String status    = "normal";
					
					if (oldState != null){
						try {
							// A record that can't be read leaves the status at "normal" instead of
							// stopping the save.
							status = new JSONObject(oldState).optString("status", "normal");
						} catch (JSONException e) {
							// stato non leggibile: resta "normal"
						}
					}
					
					saveStatusDraggableVersionOne(draggable, prefix, sheetNewEditor, true, status);
				}
			} else if (draggable.getVersion() == 2) {
				if(!mBtbidEnable){
					saveStatusDraggableVersionTwo(draggable,  prefix, sheetEditor, false, null);
				}else{
					String oldState  = sheetNewPref.getString(draggable.getBtbid(), null);
					String status    = "normal";
					
					if (oldState != null){
						try {
							status = new JSONObject(oldState).optString("status", "normal");
						} catch (JSONException e) {
							// stato non leggibile: resta "normal"
						}
					}
					// In this branch the prefix is empty, unlike the version one call, because
					// entries here are stored by id in the new preferences.
					saveStatusDraggableVersionTwo(draggable, "",  sheetNewEditor, true, status);
				}				
			}
		}
		
		// TICKABLE
		TickableExercise tickable = mSheet.getTickableExercise();
		boolean considerTickAsNew = true;
		boolean tickChecked = false;
		
		if (tickable != null) {
			JSONArray ticksArray = new JSONArray(); // Per la sincronizzazione col web
			ArrayList<TickableItem> items = tickable.getItems();
			
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {					
					TickableItem item = items.get(i);
					uuid = item.getCheckbox().getBtbid();
					
					// Decide solo il primo item
					if(!tickChecked){
						// The first checkbox id alone picks "create" versus "update" for the tick
						// exercise; it is checked before line 389 writes the id.
						considerTickAsNew = !sheetNewPref.contains(uuid);
						tickChecked = true;
					}
					
					// Checkboxes use the base id 11000 plus the index. An unchecked box always
					// stores the default drawable R.drawable.traccia_nera as its colour, whatever
					// its background.
					TickBox cb = (TickBox) extLinearLayout.findViewById(11000 + i);
					
					if (cb != null) {
						boolean isChecked = false;
						int backgroundColor = R.drawable.traccia_nera;
						
						if (cb.isChecked()) {
							isChecked = true;							
							
							backgroundColor = cb.getBackgroundResource();
						}
						
						if (!mBtbidEnable) {
							sheetEditor.putBoolean(prefix + "#tckbl#" + i, isChecked)
									   .putInt(prefix + "#tckblc#" + i, backgroundColor);
						} else {
							try {
								// Salvo lo stato in locale
								JSONObject obj = new JSONObject();

								obj.put("exercise_btbid", tickable.getBtbid())
								   .put("sheet_id", mSheetBtbid)
								   .put("type", "tick")
                                   .put("checked", isChecked)
                                   .put("color", backgroundColor);
								
								sheetNewEditor.putString(uuid, obj.toString());

                                // Accodo l'item alla coda del web
                                if (enableRemoteSync) {
                                    JSONObject stateItem = new JSONObject();
                                    stateItem.put("item", uuid)
                                             .put("checked", isChecked);
                                    ticksArray.put(stateItem);
                                }
							} catch (JSONException e) {
								Log.e("BOOKTAB", e.getMessage(), e);
							}
						}
					}
				}
			}

            // Sincronizzo lo stato con il web
            if (enableRemoteSync && mTickableChanged) {
                try {
					// Estraggo il valore di "status" da quello precedentemente impostato
                    String oldState  = sheetNewPref.getString(tickable.getBtbid(), null);
                    String status    = "normal";
                    if (oldState != null){
                        status = new JSONObject(oldState).optString("status", "normal");
                    }

                    JSONObject creationPayload = new JSONObject();
                    JSONArray stateExercises = new JSONArray();
                    JSONObject exercise = new JSONObject();

                    exercise.put("exercise_id", tickable.getBtbid())
                            .put("exercise_type", "tick")
                            .put("exercise_items", ticksArray);
                    stateExercises.put(exercise);

                    creationPayload.put("sheet_id", mSheetBtbid)
                            .put("status", status)
                            .put("exercises", stateExercises);

                    // Accodo lo stato alla coda
                    mStateQueueManager.queue(mCurrentState, tickable.getBtbid(),
                            considerTickAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                            creationPayload.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
		}
		
		// SELECTABLE
		SelectableExercise selectable = mSheet.getSelectableExercise();
		boolean considerSelectableAsNew = true;
		boolean selectableChecked = false;
		if (selectable != null) {
			JSONArray selectionsArray = new JSONArray();

			ArrayList<Select> selects = selectable.getSelects();
			if (selects != null) {
				for (int i = 0; i < selects.size(); i++) {					
					Select select = selects.get(i);
					uuid = select.getBtbid();
					
					// Decide solo il primo item
					if(!selectableChecked){
						// The first select id alone picks "create" versus "update"; it is checked
						// before line 478 writes it.
						considerSelectableAsNew = !sheetNewPref.contains(uuid);
						selectableChecked = true;
					}
					
					// Spinners use the base id 10000 plus the index.
					Spinner sp = (Spinner) extLinearLayout.findViewById(10000 + i);
					
					OptionAdapter optAdapter = (OptionAdapter) sp.getAdapter();
					int curPos               = sp.getSelectedItemPosition();
					
					if(!mBtbidEnable){
						sheetEditor.putInt(prefix + "#slctb#" + i, curPos)
								   .putBoolean(prefix + "#slctbv#" + i, optAdapter.isVerifing())
								   .putBoolean(prefix + "#slctbs#" + i, optAdapter.isShowingCorrect());
					}else{						
						try {
							JSONObject obj = new JSONObject();
							
							obj.put("exercise_btbid", selectable.getBtbid())
							   .put("sheet_id", mSheetBtbid)
							   .put("type", "select")
							   .put("curPos", curPos)
							   .put("isV", optAdapter.isVerifing())
							   .put("isS", optAdapter.isShowingCorrect());
							
							sheetNewEditor.putString(uuid, obj.toString());

                            // Accodo l'item alla coda del web
                            Option option = (Option) optAdapter.getItem(curPos);
                            JSONObject stateItem = new JSONObject();
                            stateItem.put("item", uuid)
                                    .put("selection", option.getValue());

                            selectionsArray.put(stateItem);
						} catch (JSONException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
			}

            // Sincronizzo lo stato con il web
            if (enableRemoteSync) {
                try {
                    // Estraggo il valore di "status" da quello precedentemente impostato
                    String oldState  = sheetNewPref.getString(selectable.getBtbid(), null);
                    String status    = "normal";
                    if (oldState != null) {
                        status = new JSONObject(oldState).optString("status", "normal");
                    }

                    JSONObject creationPayload = new JSONObject();
                    JSONArray stateExercises = new JSONArray();
                    JSONObject exercise = new JSONObject();

                    exercise.put("exercise_id", selectable.getBtbid())
                            .put("exercise_type", "select")
                            .put("exercise_items", selectionsArray);
                    stateExercises.put(exercise);

                    creationPayload.put("sheet_id", mSheetBtbid)
                            .put("status", status)
                            .put("exercises", stateExercises);

                    // Accodo lo stato alla coda
                    mStateQueueManager.queue(mCurrentState, selectable.getBtbid(),
                            considerSelectableAsNew ? "create" : "update", "exercise_state", mVolumeId, mUnitBtbid,
                            creationPayload.toString());
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
		}
		
		// The ink manager is closed only after saveDrawableArea has saved or deleted every stroke
		// through it.
		mInkManager.close();
		
		// Both editors are committed at the end, so nothing written above is stored until this
		// point.
		sheetEditor.commit();
		sheetNewEditor.commit();
	}
	
	/**
	 * Saves the drawn strokes through the ink manager and deletes the removed ones. In read-only
	 * mode it returns without touching any stroke.
	 */
	private void saveDrawableArea() {
		if(mReadOnly){
			return;
		}
		
		Unit unit = mUnit;
		
		String uuidUnit = unit.getBtbid();
		
		// When the unit has no btbid, the unit id is used in its place.
		if(uuidUnit == null){
			uuidUnit = mUnitId;
		}
		
		ArrayList<Tratto> tratti = mDrawingView.getTratti();
		
		for (Tratto tratto : tratti) {			
			mInkManager.save(mVirtualClassId, getBtbid(), mVolumeId, uuidUnit, tratto);
			
			// Accodo e memorizzo lo stato
			if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null){
				
				// A created stroke is queued as "create" even if it was also touched; a stroke
				// that is neither created nor touched is saved but not queued.
				if(tratto.isCreated()){
					Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " creato");
					mStateQueueManager.queue(mCurrentState, tratto.getUUID(),
									 "create",
									 "annotation",
                                     mVolumeId, mUnitBtbid, "ink");
				}else if(tratto.isTouched()){
					Log.d("BOOKTAB", "SYNC Tratto " + tratto.getUUID() + " modificato");
					mStateQueueManager.queue(mCurrentState, tratto.getUUID(),
							 "update",
							 "annotation",
                             mVolumeId, mUnitBtbid, "ink");
				}
			}
		}
		
		ArrayList<String> strokesDeleted = mDrawingView.getDeletedTratti();
		
		for (String strokeDeleted : strokesDeleted) {
			// Deleted strokes are given by id only, and each is removed locally before its delete
			// is queued.
			mInkManager.delete(strokeDeleted);
			
			// Accodo e memorizzo lo stato
			if(mBtbidEnable && mCurrentState != null && mStateQueueManager != null){
				Log.d("BOOKTAB", "SYNC Tratto " + strokeDeleted + " cancellato");
				mStateQueueManager.queue(mCurrentState, strokeDeleted,
								 "delete",
								 "annotation",
                                 mVolumeId, mUnitBtbid, "ink");
			}
		}
	}
}
