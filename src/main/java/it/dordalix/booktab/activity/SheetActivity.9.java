package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.element.Checkbox;
import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.Item;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Select;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.TickableItem;
import it.dordalix.booktab.element.Trigger;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.TickBox;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity implements OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

    private Activity mContext;
    private RelativeLayout mRelativeLayout;
    private Sheet mSheet;
    private Typeface mTypeFace;
    private float mScaleFactor = 1.f;
    private boolean areResultsVisible = false;
    PageHandler mDelayedRenderer = new PageHandler(this);
    private String mInitialExercisesStatus = "normal";
    private boolean mBtbidEnable = false;
    private boolean mTickableChanged=false, mHiddenChanged=false, mDraggableChanged=false, mInputableChanged=false;
    private boolean mNoTriggerInputTextChange = false;
    private boolean mReadOnly = false;

    /**
     * Builds the click triggers for a hidden exercise and restores which images were already
     * revealed. In read-only mode no triggers are added, but saved state is still applied.
     */
    private void addHiddenExercise(String prefix, SharedPreferences prefs, HiddenExercise exercise, int id) {
        if (exercise != null) {
            ArrayList<Item> items = exercise.getItems();
            final String exercise_btbid = exercise.getBtbid();
            for (Item i : items) {
                final String itemBtbid = i.getBtbid();
                if(!mReadOnly) {
                    Trigger t = i.getTrigger();
                    if (t != null) {
                        int posX = (int) (t.getX() * mScaleFactor);
                        int posY = (int) (t.getY() * mScaleFactor);
                        int triggerWidth = (int) (t.getWidth() * mScaleFactor);
                        int triggerHeight = (int) (t.getHeight() * mScaleFactor);
                        ImageButton trigger = new ImageButton(mContext);
                        RelativeLayout.LayoutParams trigger_params = new RelativeLayout.LayoutParams(triggerWidth, triggerHeight);
                        trigger_params.leftMargin = posX;
                        trigger_params.topMargin = posY;

                        trigger.setBackgroundColor(Color.TRANSPARENT);
                        mRelativeLayout.addView(trigger, trigger_params);

                        final ArrayList<Img> imgs = i.getImgs();
                        trigger.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A trigger with images reveals them and stores the exercise
                                // status as "normal". A trigger with no images counts as a wrong
                                // answer and only shows a toast; nothing is saved.
                                if (imgs != null && imgs.size() != 0) {
                                    for (Img j : imgs) {
                                        showHiddenResult(j, false);
                                    }
                                    mHiddenChanged = true;
                                    mInitialExercisesStatus = "normal";
                                    Log.d("BOOKTAB", "Exercise hidden cambio stato => normal");
                                    SharedPreferences.Editor editor = getEditorNew();
                                    if (editor != null) {
                                        editor.putString(exercise_btbid, "{\"exercise_btbid\":\""+exercise_btbid+"\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                                        editor.commit();
                                    }
                                } else {
                                    Toast.makeText(mContext, R.string.error_wrong_answer, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }

                // Without btbids, the visibility of each image is a boolean under prefix + "#img#"
                // + id + "#" + img. The id part is left out for id 0. For example, prefix "p" and
                // id 2 give "p#img#2#" followed by img.toString(). With btbids, the item's JSON
                // "visible" field is used, defaulting to false.
                ArrayList<Img> imgs = i.getImgs();
                if (imgs != null) {
                    for (Img img : imgs) {
                        boolean mustShow = false;
                        if (!mBtbidEnable) {
                            mustShow = prefs.getBoolean(prefix + "#img#" + (id == 0 ? "" : id + "#") + img.toString(), false);
                        } else {
                            String status = prefs.getString(exercise.getBtbid(), null);
                            if (status != null) {
                                try {
                                    // Each exercise read overwrites mInitialExercisesStatus, so
                                    // the last exercise loaded decides its value. Malformed JSON
                                    // leaves the previous value in place.
                                    mInitialExercisesStatus = (new JSONObject(status)).optString("status", "normal");
                                    Log.d("BOOKTAB", "HiddenExercise " + mInitialExercisesStatus);
                                } catch (JSONException e) {
                                }
                            }
                            status = prefs.getString(itemBtbid, null);
                            if (status != null) {
                                try {
                                    mustShow = (new JSONObject(status)).optBoolean("visible", false);
                                } catch (JSONException e) {
                                }
                            }
                        }

                        if (mustShow) {
                            showHiddenResult(img, true);
                        }
                    }
                }
            }
        }
    }

    private void addSelectableExercises(String prefix, SharedPreferences prefs) {
        ArrayList<SelectableExercise> exercises = mSheet.getSelectableExercises();
        if (exercises != null) {
            for (int i = 0; i < exercises.size(); i++) {
                addSelectableExercise(exercises.get(i), i, prefix, prefs);
            }
        }
    }

    /**
     * Creates one spinner per select and restores its saved position and its verifying and
     * showing-correct flags. A null exercise or select list adds nothing.
     */
    private void addSelectableExercise(SelectableExercise exercise, int id, String prefix, SharedPreferences prefs) {
        if (exercise == null) {
            return;
        }
        String exercise_btbid = exercise.getBtbid();
        ArrayList<Select> selects = exercise.getSelects();
        if (selects != null) {
            SelectableFeedback selectFeedback = new SelectableFeedback(exercise.isFeedback(), exercise_btbid);
            for (int j = 0; j < selects.size(); j++) {
                Select select = selects.get(j);
                String btbid = select.getBtbid();
                Spinner spinner;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    spinner = (Spinner) getLayoutInflater().inflate(R.layout.selectable, mRelativeLayout, false);
                } else {
                    spinner = new Spinner(mContext);
                    spinner.setPadding(0, 0, 0, 0);
                }

                // Spinner id is 10000 + selects.size() * id + j. For example, exercise 1 with 3
                // selects and j = 2 gives 10005. showSelectableResults relies on this same
                // formula.
                spinner.setId(selects.size() * id + j + 10000);
                if(mReadOnly){
                    spinner.setClickable(false);
                }

                OptionAdapter adapter = new OptionAdapter(mContext, select.getOptions());
                if (mTypeFace != null) {
                    adapter.setTypeFace(mTypeFace);
                }

                int selected = 0;
                boolean isV = false, isS = false;

                // Without btbids, the saved keys contain only the select index j and the prefix,
                // not the exercise index.
                if (!mBtbidEnable) {
                    isV = prefs.getBoolean(prefix + "#slctbv#" + j, false);
                    isS = prefs.getBoolean(prefix + "#slctbs#" + j, false);
                    selected = prefs.getInt(prefix + "#slctb#" + j, selected);
                } else {
                    String status = prefs.getString(exercise.getBtbid(), null);
                    if (status != null) {
                        try {
                            mInitialExercisesStatus = (new JSONObject(status)).optString("status", "normal");
                        } catch (JSONException e) {
                        }
                    }

                    status = prefs.getString(btbid, null);
                    if (status != null) {
                        try {
                            JSONObject jObj = new JSONObject(status);
                            isV = jObj.optBoolean("isV", false);
                            isS = jObj.optBoolean("isS", false);
                            selected = jObj.optInt("curPos", selected);
                        } catch (JSONException e) {
                            // Unreadable saved JSON falls back to the first option.
                            selected = 0;
                        }
                    }
                }

                adapter.setCurrentPosition(selected);
                adapter.setIsShowingCorrect(isS);
                adapter.setIsVerifing(isV);

                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(selectFeedback);
                // setResetToNormal(false) is called before setSelection so that restoring the
                // position does not reset the adapter's state. setSpinnerPosition and the result
                // code use the same order.
                adapter.setResetToNormal(false);
                spinner.setSelection(selected);

                // aggiunta dello spinner al layout tramite le RelativeLayout.LayoutParams
                int posX = (int) (select.getX() * mScaleFactor);
                int posY = (int) (select.getY() * mScaleFactor);
                int w = select.getW();
                int h = select.getH();
                // A width or height of zero or less from the data means WRAP_CONTENT; otherwise it
                // is scaled like the position.
                w = (w > 0) ? (int) (w * mScaleFactor) : RelativeLayout.LayoutParams.WRAP_CONTENT;
                h = (h > 0) ? (int) (h * mScaleFactor) : RelativeLayout.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams fixedParams = new RelativeLayout.LayoutParams(w, h);
                fixedParams.leftMargin = posX;
                fixedParams.topMargin = posY;
                TextView tv0 = new TextView(mContext);
                tv0.setBackgroundColor(Color.RED);
                mRelativeLayout.addView(spinner, fixedParams);
            }
        }
    }

    /**
     * Flips both the checked flag and its matching drawable, so the two never disagree.
     */
    private void toggleTickBox(TickBox tickbox) {
        if (tickbox.isChecked()) {
            tickbox.setBackgroundResource(R.drawable.traccia_nera);
            tickbox.setChecked(false);
        } else {
            tickbox.setBackgroundResource(R.drawable.spunta_traccia_nera);
            tickbox.setChecked(true);
        }
    }

    private void onEmailSent() {
        Toast.makeText(this, "Mail inviata correttamente!", Toast.LENGTH_SHORT).show();
    }

    private void onEmailError(String result) {
        new AlertDialog.Builder(this).setMessage(result).setCancelable(true).setTitle("Invio non riuscito").setPositiveButton("Chiudi", null).create().show();
    }

    private void setSpinnerPosition(int spinnerId, int position, boolean isVerifing){
        Log.d("BOOKTAB", "Set spinner position!");
        Spinner spin = (Spinner)findViewById(spinnerId);
        if(spin!=null){
            OptionAdapter adapter = (OptionAdapter)spin.getAdapter();
            adapter.setResetToNormal(false);
            spin.setSelection(position);
            Log.d("BOOKTAB", "setSpinnerPosition "+isVerifing+" <<<");
        }
    }


    /**
     * Always reveals every image. It writes the "solved" status only when edit is true, and it
     * leaves the commit to the caller.
     */
    private void showHiddenResults(HiddenExercise exercise, SharedPreferences.Editor editor, boolean edit) {
        if (exercise != null) {
            ArrayList<Item> items = exercise.getItems();
            for (Item i : items) {
                ArrayList<Img> imgs = i.getImgs();
                if (imgs != null) {
                    for (Img img : imgs) {
                        showHiddenResult(img, true);
                    }
                }
            }
            if(edit){
                mHiddenChanged = true;
                if (editor != null) {
                    editor.putString(exercise.getBtbid(), "{\"exercise_btbid\":\""+exercise.getBtbid()+"\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
                }
            }
        }
    }

    /**
     * Reveals every exercise's solution at once. The areResultsVisible guard makes a second call a
     * no-op until something clears the flag. resetResult runs first so the solution is drawn over
     * a normal state. When edit is true, each exercise is stored as "solved" through a single
     * editor. That editor is committed only once, at the end of this method; the helpers it calls
     * only put values.
     */
    private void showResults(boolean edit) {
        if(areResultsVisible)
            return;
        resetResult(true, false);
        areResultsVisible = true;
        SelectableExercise selectableExercise = null;
        InputableExercise inputableExercise = null;
        TickableExercise tickableExercise = null;
        DraggableExercise draggableExercise = null;

        SharedPreferences.Editor editor = getEditorNew();

        ArrayList<HiddenExercise> hiddenExercises = mSheet.getHiddenExercises();
        if (hiddenExercises != null) {
            for (int i = 0; i < hiddenExercises.size(); i++) {
                showHiddenResults(hiddenExercises.get(i), editor, edit);
            }
        }

        ArrayList<InputableExercise> inputableExercises = mSheet.getInputableExercises();
        if (inputableExercises != null) {
            EditText et0 = null;
            int absCounter = 0;
            for (int j = 0; j < inputableExercises.size(); j++) {
                inputableExercise = inputableExercises.get(j);
                if (inputableExercise != null) {
                    // While this is true, the answers written into the fields below are not
                    // recorded as user edits. delayEnableTriggerInputTextChange re-enables
                    // recording after the loop, not immediately, so that text-change events fired
                    // by setText do not set the flag.
                    mNoTriggerInputTextChange = true; //Blocco la scrittura del flag mentre inserisco le risposte.
                    ArrayList<Input> inputs = inputableExercise.getInputs();
                    for (int i = 0; i < inputs.size(); i++) {
                        Input in = inputs.get(i);
                        // Input fields are found by the id 65432 plus a counter that runs across
                        // all inputable exercises in order. The counter still advances when a
                        // field is missing or has no solution, so later ids stay aligned. For
                        // example, with exercises of 2 and 3 inputs, the second exercise's first
                        // field is 65434.
                        et0 = (EditText) findViewById(65432 + absCounter);
                        if (et0 != null) {
                            String text = et0.getText().toString();
                            String correctInputAnswer = in.getFirstSolution();
                            if (correctInputAnswer != null) {
                                //Setto il testo, poi cambio il colore del testo
                                et0.setText(correctInputAnswer);
                                int color;
                                // Without a btbid, a blank field shows the solution in blue and a
                                // filled one in green. With a btbid, the solution is always shown
                                // in blue.
                                if (inputableExercise.getBtbid() == null) {
                                    if (text.equals("")) {
                                        color = BooktabApplication.BLUE;
                                    } else {
                                        color = BooktabApplication.GREEN;
                                    }
                                } else {
                                    color = BooktabApplication.BLUE;
                                }
                                et0.setTextColor(color);
                            }
                        }
                        absCounter++;
                    }
                    delayEnableTriggerInputTextChange();
                    if(edit){
                        mInputableChanged = true;
                        if (editor != null) {
                            editor.putString(inputableExercise.getBtbid(), "{\"exercise_btbid\":\"" + inputableExercise.getBtbid() + "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
                        }
                    }
                }

            }
        }

        ArrayList<TickableExercise> tickableExercises = mSheet.getTickableExercises();
        if (tickableExercises != null) {
            TickBox tb0 = null;
            for (int j = 0; j < tickableExercises.size(); j++) {
                tickableExercise = tickableExercises.get(j);
                if (tickableExercise != null) {
                    ArrayList<TickableItem> tis = tickableExercise.getItems();
                    if (tis != null) {
                        for (int i = 0; i < tis.size(); i++) {
                            // Tickboxes use the id 11000 + j * tis.size() + i. The size of the
                            // current exercise's list is the stride, so the ids match the layout
                            // only when every tickable exercise has the same number of items. For
                            // example, j=1, i=2 with 4 items gives 11006.
                            int absCounter = j * tis.size() + i;
                            Checkbox checkbox = tis.get(i).getCheckbox();
                            tb0 = (TickBox) findViewById(absCounter + 11000);
                            if (tb0 != null) {
                                // A correct box the user checked turns green and is not marked
                                // shown. A correct box the user missed turns blue and is marked
                                // shown. Both end up checked. A wrong box is forced unchecked and
                                // black.
                                if (checkbox.isCorrect()) {
                                    if (tb0.isChecked()) {
                                        tb0.setBackgroundResource(R.drawable.spunta_traccia_verde);
                                        tb0.setTextColor(BooktabApplication.GREEN);
                                        tb0.setShown(false);
                                    } else {
                                        tb0.setShown(true);
                                        tb0.setBackgroundResource(R.drawable.spunta_traccia_blu);
                                        tb0.setTextColor(BooktabApplication.BLUE);
                                    }
                                    tb0.setChecked(true); //forzatura
                                } else {
                                    tb0.setChecked(false); //forzatura
                                    tb0.setBackgroundResource(R.drawable.traccia_nera);
                                    tb0.setTextColor(Color.BLACK);
                                }
                                tb0.setCorrect(checkbox.isCorrect());
                            }
                        }
                        if(edit){
                            mTickableChanged = true;
                        }
                    }
                    if (editor != null && edit) {
                        editor.putString(tickableExercise.getBtbid(), "{\"exercise_btbid\":\"" + tickableExercise.getBtbid() + "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
                    }
                }
            }
        }

        // Only draggable versions 1 and 2 are laid out; any other version is only flagged as
        // changed.
        draggableExercise = mSheet.getDraggableExercise();
        if (draggableExercise != null) {
            if (draggableExercise.getVersion() == 1) {
                showResultDraggableVersionOne(draggableExercise);
            } else if (draggableExercise.getVersion() == 2) {
                showResultDraggableVersionTwo(draggableExercise);
            }
            if(edit){
                mDraggableChanged = true;
            }
        }

        ArrayList<SelectableExercise> selectableExercises = mSheet.getSelectableExercises();
        if (selectableExercises != null) {
            for (int j = 0; j < selectableExercises.size(); j++) {
                selectableExercise = selectableExercises.get(j);
                showSelectableResults(selectableExercise, j, editor, edit);
            }
        }

        if (editor != null && edit) {
            editor.commit();
        }
    }

    private void showSelectableResults(SelectableExercise selectableExercise, int index, SharedPreferences.Editor editor, boolean edit) {
        if (selectableExercise != null) {
            ArrayList<Select> selects = selectableExercise.getSelects();
            if (selects != null) {
                Spinner spinner;
                for (int i = 0; i < selects.size(); i++) {
                    // Spinner ids must follow the same formula as in addSelectableExercise: 10000
                    // + selects.size() * index + i. Here findViewById is assumed to succeed.
                    spinner = (Spinner) findViewById(selects.size() * index + i + 10000);
                    OptionAdapter adapter = (OptionAdapter) spinner.getAdapter();
                    //Se sceglie correttamente resetta la posizione con animazione, altrimenti no.
                    int position = adapter.getCurrentPosition();
                    int spinnerId = spinner.getId();
                    int correct = adapter.getCorrectPosition();
                    adapter.setIsVerifing(false);
                    adapter.setIsShowingCorrect(true);
                    // Setting a spinner to the position it already has would not change its
                    // selection. So a correct answer is first moved to 0, and the background
                    // thread posts the correct position back through mDelayedRenderer after 100
                    // ms. That way the change is visible. A wrong answer jumps straight to the
                    // correct position.
                    if (position == correct) {
                        adapter.setResetToNormal(false);
                        spinner.setSelection(0);
                        final int correctPos = correct;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() { //Esegue l'animazione di setSelection solo dopo un po' di tempo.
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                                mDelayedRenderer.sendSpinnerPosition(spinnerId, correctPos, false);
                            }
                        };
                        new Thread(r).start();
                    } else {
                        adapter.setResetToNormal(false);
                        spinner.setSelection(correct);
                    }
                }
            }
            if (editor != null && edit) {
                editor.putString(selectableExercise.getBtbid(), "{\"exercise_btbid\":\"" + selectableExercise.getBtbid() + "\",\"type\": \"exercise_status\", \"status\": \"solved\"}");
            }
        }
    }

    private void showResultDraggableVersionTwo(DraggableExercise exercise) {
        //Spostamento in fondo alle label
        ArrayList<Label> labels = exercise.getLabels();
        int i = 0;
        int j = 0;
        if (labels != null) {
            ViewGroup containerLayout = null;
            ArrayList<Integer> targets = null;
            View labelView = null;
            Label label = null;
            Target target = null;
            for (i = 0; i < labels.size(); i++) {
                // j numbers the draggable views across both loops and advances only when a view is
                // found. The images therefore continue from where the labels stopped. For example,
                // 3 labels found means the first image is looked up at 32100 + 3 = 32103.
                labelView = (View) findViewById(32100 + j);
                if (labelView != null) {
                    label = (Label) labelView.getTag();
                    targets = label.getTargets();
                    if (targets != null && targets.size() >= 1) {
                        for (Integer in : targets) {
                            // Target containers use the id 32200 plus the target number stored on
                            // the label or image.
                            containerLayout = (ViewGroup) findViewById(32200 + in);
                            if (containerLayout != null) {
                                target = (Target) containerLayout.getTag();
                                // A label goes into the first listed target container that accepts
                                // it. A container accepts it if it is multiple, or if it holds at
                                // most one child. The break stops after the first move, so a label
                                // is placed once.
                                if (target.isMultiple() || (!target.isMultiple() && containerLayout.getChildCount() <= 1)) {
                                    //Tolgo la vecchia label al contenitore originale.
                                    ((ViewGroup) labelView.getParent()).removeView(labelView);
                                    //metto la nuova label al contenitore finale.
                                    containerLayout.addView(labelView);
                                    break;
                                }
                            } else {
                                Log.e("BOOKTAB", "Hum.. layout per target " + targets.get(0) + " nullo... WTF?!?!?");
                            }
                        }
                    }
                    j++;
                } else {
                    Log.e("BOOKTAB", "Non trovo textview con id " + 32100 + j);
                }
            }
        }

        //Spostamento in fondo alle img
        ArrayList<Img> images = exercise.getImgs();
        if (images != null) {

            ViewGroup containerLayout = null;
            ArrayList<Integer> targets = null;
            View imageView = null;
            Img image = null;
            Target target = null;
            for (i = 0; i < images.size(); i++) {
                imageView = (View) findViewById(32100 + j);
                if (imageView != null) {
                    image = (Img) imageView.getTag();
                    targets = image.getTargets();
                    if (targets != null && targets.size() >= 1) {
                        for (Integer in : targets) {
                            containerLayout = (ViewGroup) findViewById(32200 + in);
                            if (containerLayout != null) {
                                target = (Target) containerLayout.getTag();
                                if (target.isMultiple() || (!target.isMultiple() && containerLayout.getChildCount() <= 1)) {
                                    //Tolgo la vecchia label al contenitore originale.
                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                    //metto la nuova label al contenitore finale.
                                    containerLayout.addView(imageView);
                                    break;
                                }
                            }
                        }
                    }
                    j++;
                } else {
                    Log.e("BOOKTAB", "Non trovo image con id " + 32100 + j);
                }
            }
        }
    }

    private void showResultDraggableVersionOne(DraggableExercise exercise) {
        DraggableItem item = null;
        ArrayList<DraggableItem> items = exercise.getItems();
        int absCounter = 0;
        // In version one, absCounter runs through the labels and then the images of every item, in
        // order. It advances even for items with no target, so the view ids 32100 + absCounter
        // stay aligned with later items. The target container for item i is 32200 + i.
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            boolean targetIsNull = item.getTarget()==null;
            ViewGroup targetLayout = (ViewGroup) findViewById(32200 + i);
            // An item whose target exists in the data but whose container view is missing is
            // skipped entirely, and its views are not counted in absCounter.
            if(targetIsNull || targetLayout!=null) {
                ArrayList<Label> labels = item.getLabels();
                if (labels != null) {
                    for (int j = 0; j < labels.size(); j++) {
                        if (!targetIsNull) {
                            View v = (View) findViewById(32100 + absCounter);
                            ((ViewGroup) v.getParent()).removeView(v);
                            targetLayout.addView(v);
                        }
                        absCounter++;
                    }
                }
                ArrayList<Img> imgs = item.getImgs();
                if (imgs != null) {
                    for (int j = 0; j < imgs.size(); j++) {
                        if (!targetIsNull) {
                            View v = (View) findViewById(32100 + absCounter);
                            if (v != null) {
                                ((ViewGroup) v.getParent()).removeView(v);
                                targetLayout.addView(v);
                            }
                        }
                        absCounter++;
                    }
                }
            }
        }
    }
}
