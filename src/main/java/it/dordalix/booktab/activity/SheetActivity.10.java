package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.OptionAdapter;
import it.dordalix.booktab.element.Checkbox;
import it.dordalix.booktab.element.DraggableElement;
import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.TickableItem;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.TickBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Classe utilizzata per la visualizzazione dei fogli esercizi, con tutta la
 * gestione di immagini, risposte corrette, verifica del foglio, etc...
 */
public class SheetActivity extends Activity implements
        OnResizableViewActionListener, OnVideoPlayerActionListener,
        ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

    //contiene i riferimenti alle viste mostrate sopra ogni img del foglio esercizio;
    //si usa l'hashmap per fare in modo che alla pressione del btn showResults vengano mostrati/nascosti a turno
    private HashMap<Img, ArrayList<View>> mImgViews;
    private Sheet mSheet;
    private RelativeLayout mRelativeLayout;
    private Unit mUnit;
    private int mImageSizeX = 0;
    private int mImageSizeY = 0;
    private float mScaleFactor = 1;
    private boolean areResultsVisible = false;
    private Activity mContext;

    PageHandler mDelayedRenderer = new PageHandler(this);

    /**
     * Mostra il risultato dell'esercizio nascosto, se questo non c'è ancora -->
     * lo aggiunge mettendolo sopra all'img applicabile.
     */
    private void showHiddenResult(Img img, boolean mostradiretto) {
        // Views already created for this Img are toggled on each call; the image is loaded and
        // added only when the list is empty, so one press shows the result and the next hides it.
        ArrayList<View> views = mImgViews.get(img);
        if (views == null)
            views = new ArrayList<View>();
        if (views.size() > 0) {
            for (View v : views) {
                if (v.getVisibility() == View.VISIBLE) {
                    v.setVisibility(View.INVISIBLE);
                    Log.d("BOOKTAB", "showHiddenResult - Nascondo risultati");
                } else {
                    v.setVisibility(View.VISIBLE);
                    Log.d("BOOKTAB", "showHiddenResult - Mostro risultati");
                }
            }
        } else {
            try {
                // When mostradiretto is true the calling thread blocks for 100 ms before loading;
                // an interrupt is swallowed and loading goes on.
                if (mostradiretto) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {

            }
            Log.d("BOOKTAB", "showHiddenResult carico immagine");
            String filename = img.getUri();
            // An empty uri marks an Img whose extension was not recognized; the error is logged
            // and nothing is added or stored in mImgViews, so the next call tries again.
            if (filename.equals("")) {
                BTLogger.postLog(mContext, "E' stato parsato hidden con un Img con estensione non riconosciuta",
                        getErrorDetail(filename), null);
                return;
            }

            ImageView iv = new ImageView(this.mContext);
            String src = this.mUnit.getUnitBasePath() + File.separator + filename;
            if (img.isPdf()) {

                // Only the first page of the PDF is rendered, at its own width and height in
                // document units, not multiplied by mScaleFactor.
                Document pdfDoc = new Document();
                int ret = pdfDoc.Open(src, null);
                // A negative return from Open means the document could not be opened; a toast is
                // shown and the method returns before the view is stored, so a later call retries.
                if (ret < 0) {
                    Toast.makeText(this, R.string.error_open_pdf,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                int pageWidth = (int) pdfDoc.GetPageWidth(0);
                int pageHeight = (int) pdfDoc.GetPageHeight(0);
                iv.setImageBitmap(PDFutil.createPageBitmap(
                        0, pdfDoc, pageWidth, 0, true));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        pageWidth, pageHeight);
                iv.setLayoutParams(layoutParams);
                views.add(iv);
            } else {
                iv.setImageBitmap(ImageUtil.getBitmapFromFile(src));
                views.add(iv);
            }
            // The list is stored before the view is attached, so every later call takes the toggle
            // branch.
            mImgViews.put(img, views);

            RelativeLayout.LayoutParams iparams = null;
            // Coordinates from the sheet are multiplied by mScaleFactor to match the scaled page;
            // with a factor of 1.5, x = 100 gives a left margin of 150.
            int x_pos = (int) (img.getX() * mScaleFactor);
            int y_pos = (int) (img.getY() * mScaleFactor);
            // If either scaled coordinate is zero or less, the view is not positioned and instead
            // takes the full page size mImageSizeX by mImageSizeY from the top left corner.
            if (x_pos > 0 && y_pos > 0) {
                iparams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                iparams.leftMargin = x_pos;
                iparams.topMargin = y_pos;
            } else {
                iparams = new RelativeLayout.LayoutParams(mImageSizeX,
                        mImageSizeY);
            }
            mRelativeLayout.addView(iv, iparams);
        }
    }

    /**
     * Riporta alla posizione originale le label/img draggabili messe su un target sbagliato.
     */
    private void verifyResultDraggableVersionTwo(DraggableExercise draggableE) {

        for (Target t : draggableE.getTargets()) {
            // Target containers have view ids 32200 plus the target id; a target with no view on
            // screen is skipped.
            ViewGroup vg = (ViewGroup) findViewById(32200
                    + t.getId());
            if (vg == null)
                continue;

            // Children are walked from last to first because wrong ones are removed inside the
            // loop; walking forward would skip the child that slides into the freed index.
            for (int i = vg.getChildCount(); i > 0; i--) {
                View v = vg.getChildAt(i - 1);

                // Items without a DraggableElement tag are not draggable pieces and stay where
                // they are.
                DraggableElement item = (DraggableElement) v.getTag();
                if (item == null)
                    continue;

                Integer targetdent;
                boolean istarget = false;
                // The piece stays only if this target's id is among the targets the element
                // accepts; an element with an empty target list is always sent back.
                for (Iterator<Integer> j = item.getTargets().iterator(); j
                        .hasNext(); ) {
                    targetdent = (Integer) j.next();
                    if (t.getId() == targetdent.intValue())
                        istarget = true;
                }

                if (!istarget) {
                    v.setVisibility(View.INVISIBLE);
                    // The view must be removed from the target before it is added to
                    // mRelativeLayout, because a view cannot have two parents.
                    vg.removeView(v);

                    // These tags hold the position the piece had before it was dragged; a piece
                    // without them fails on the Integer unboxing.
                    int origleft = (Integer) v.getTag(R.id.original_x_pos);
                    int origtop = (Integer) v.getTag(R.id.original_y_pos);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = origleft;
                    params.topMargin = origtop;

                    v.setVisibility(View.VISIBLE);
                    mRelativeLayout.addView(v, params);
                }
            }
        }
    }

    private void verifyResultDraggableVersionOne(DraggableExercise draggableE) {

        ArrayList<DraggableItem> itens = draggableE.getItems();
        for (int i = 0; i < itens.size(); i++) {
            DraggableItem item = itens.get(i);
            if (item.getTarget() == null)
                continue;

            // In version one the container id is 32200 plus the item's index in the list, not a
            // target id, so the item order must match the order used when the views were built.
            ViewGroup vg = (ViewGroup) findViewById(32200
                    + i);
            if (vg == null)
                continue;

            // In version one a piece is correct when its String tag equals the container's String
            // tag; a child whose tag is null fails on equals.
            String targetId = (String) vg.getTag();
            for (int j = vg.getChildCount(); j > 0; j--) {
                View v = vg.getChildAt(j - 1);
                String dragId = (String) v.getTag();
                if (!dragId.equals(targetId)) {
                    v.setVisibility(View.INVISIBLE);
                    vg.removeView(v);

                    int origleft = (Integer) v.getTag(R.id.original_x_pos);
                    int origtop = (Integer) v.getTag(R.id.original_y_pos);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = origleft;
                    params.topMargin = origtop;

                    v.setVisibility(View.VISIBLE);
                    mRelativeLayout.addView(v, params);
                }
            }
        }
    }
    private void verifySelectableResult(SelectableExercise selectableE, int index, SharedPreferences.Editor editor){
        if(selectableE != null){
            ArrayList selects = selectableE.getSelects();
            if(selects != null){
                for(int ii = 0; ii < selects.size(); ii++){
                    // Spinner ids are 10000 + index * selects.size() + ii, assuming every
                    // selectable exercise has the same number of selects; with 3 selects, exercise
                    // 1 select 2 is id 10005. A missing spinner fails on getAdapter.
                    Spinner sp = (Spinner) findViewById(10000 + (index*selects.size()) + ii);
                    OptionAdapter opAdpt = (OptionAdapter) sp.getAdapter();

                    final int spId = sp.getId();
                    final int itempos = sp.getSelectedItemPosition();

                    // Position 0 is the empty choice, so spinners with nothing chosen are left
                    // untouched.
                    if(itempos != 0){
                        opAdpt.setIsShowingCorrect(false);
                        opAdpt.setIsVerifing(true);
                        opAdpt.setResetToNormal(false);
                        // The spinner is set back to 0 with the adapter in verify mode so it
                        // redraws, and the real choice is applied again later from a background
                        // thread.
                        sp.setSelection(0);
                        opAdpt.setResetToNormal(false);

                        // riporta la selezione dopo un breve ritardo, in modalità verifica
                        Runnable sbloccaverifylater = new Runnable() {
                            @Override
                            public void run () {
                                try {
                                    // The 100 ms wait lets the reset to position 0 be handled
                                    // first; the choice is then sent back through
                                    // mDelayedRenderer, which is built with this activity, rather
                                    // than touching the Spinner from this worker thread.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {

                                }
                                mDelayedRenderer.sendSpinnerPosition(spId, itempos, false);
                            }
                        };
                        new Thread(sbloccaverifylater).start();
                    }


                }
            }
            // The "verified" status is saved as a JSON string keyed by the exercise btbid, even
            // when nothing was chosen.
            if(editor != null){
                editor.putString(selectableE.getBtbid(),
                        "{\"exercise_btbid\":\""
                                + selectableE.getBtbid()
                                + "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
            }
        }
    }
    /**
     * Verifica le risposte di tutti gli esercizi del foglio, colora i campi
     * verificati e salva per ogni esercizio lo stato "verified".
     */
    private void verifyResult() {
        // The editor may be null; answers are still checked and colored, but no status is saved.
        SharedPreferences.Editor editor = getEditorNew();

        //VERIFICA TUTTI I CAMPI RIEMPIBILI DELL'ESERCIZIO
        ArrayList<InputableExercise> inputableE = mSheet
                .getInputableExercises();
        if (inputableE != null) { //se presenti..
            // EditText ids run in one sequence 65432, 65433, ... across all inputable exercises,
            // in the same order the inputs were created.
            int inputableExerciseId = 0;

            for (int index = 0; index < inputableE.size(); index++) {
                InputableExercise exercise = inputableE.get(index);
                if (exercise == null)
                    continue;
                ArrayList<Input> inputs = exercise.getInputs();
                for (int j = 0; j < inputs.size(); j++) {

                    EditText editInput = (EditText) findViewById(65432
                                    + inputableExerciseId);
                    // The counter moves on before the null and empty checks so that later ids stay
                    // lined up with their inputs.
                    inputableExerciseId++;
                    if (editInput == null)
                        continue;
                    String textInput = editInput.getText().toString();
                    // An empty field is neither colored nor checked.
                    if (textInput.equals(""))
                        continue;

                    Input input = inputs.get(j);

                    boolean isTrueAnswer = input.isSolution(textInput);

                    editInput.setTextColor(isTrueAnswer ? BooktabApplication.GREEN : BooktabApplication.RED);

                    Log.d("BOOKTAB", "verified inputable: " + isTrueAnswer);
                }

                if (editor != null) {
                    editor.putString(exercise.getBtbid(),
                            "{\"exercise_btbid\":\""
                                    + exercise.getBtbid()
                                    + "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
                }
            }
        }

        // Only versions 1 and 2 are checked; any other version is left as it is.
        DraggableExercise draggableE = mSheet.getDraggableExercise();
        if (draggableE != null) {
            if (draggableE.getVersion() == 1) {
                verifyResultDraggableVersionOne(draggableE);
            } else if (draggableE.getVersion() == 2) {
                verifyResultDraggableVersionTwo(draggableE);
            }
        }

        ArrayList<TickableExercise> tickableEs = this.mSheet.getTickableExercises();
        if (tickableEs != null) {
            int idx = 0;
            for (int ii = 0; ii < tickableEs.size(); ii++) {
                TickableExercise te = tickableEs.get(ii);
                if (te == null)
                    continue;
                ArrayList<TickableItem> tis = te.getItems();
                if (tis != null) {
                    for (int yy = 0; yy < tis.size(); yy++) {
                        // TickBox ids are 11000 + items in this exercise * exercise index + item
                        // index; this only lines up when all tickable exercises have the same
                        // number of items.
                        idx = tis.size() * ii + yy;
                        TickableItem ti = tis.get(yy);
                        Checkbox cb = ti.getCheckbox();
                        TickBox tb = (TickBox) findViewById(11000
                                + idx);

                        if (tb == null)
                            continue;

                        // Only checked boxes are marked verified; unchecked ones just go back to
                        // the neutral black look.
                        if (tb.isChecked()) {
                            if (cb.isCorrect()) {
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
                if (editor != null) {
                    editor.putString(te.getBtbid(),
                            "{\"exercise_btbid\":\""
                                    + te.getBtbid()
                                    + "\",\"type\": \"exercise_status\", \"status\": \"verified\"}");
                }
            }
        }
        ArrayList<SelectableExercise> selectableE = mSheet.getSelectableExercises();

        if(selectableE != null){
            for(int ii = 0; ii < selectableE.size(); ii++){
                SelectableExercise exercise = selectableE.get(ii);
                verifySelectableResult(exercise, ii, editor);

            }
        }

        // All statuses collected above are written in one synchronous commit.
        if (editor != null)
            editor.commit();
    }

    /**
     * Resetta il risultato dell'esercizio nascosto.
     *
     * @param persist se true salva lo stato "normal" dell'esercizio
     */
    private void resetHiddenResult(HiddenExercise exercise, SharedPreferences.Editor editor, boolean persist) {
        if (exercise == null)
            return;

        // With persist true the editor must not be null; resetResult makes sure of this before
        // calling.
        if (persist) {
            editor.putString(exercise.getBtbid(), "{\"exercise_btbid\":\""
                    + exercise.getBtbid()
                    + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
        }
        // Only the status and the changed flag are reset here; the overlay views are hidden by the
        // caller.
        mHiddenChanged = true;
    }

    /**
     * keepInputs keeps typed text and ticks, while hidden results, draggable pieces and selects
     * are always reset. persist saves the "normal" status for each exercise.
     */
    private void resetResult(boolean keepInputs, boolean persist) {
        SharedPreferences.Editor editor = getEditorNew();
        // Without an editor the statuses cannot be saved, so persist is turned off rather than
        // failing on a null editor.
        if (persist && editor == null)
            persist = false;

        //ARRAY TUTTI GLI EXS "NASCONDI"
        ArrayList<HiddenExercise> hideE = mSheet.getHiddenExercises();
        if (hideE != null) {
            for (int ii = 0; ii < hideE.size(); ii++) {
                HiddenExercise exercise = hideE.get(ii);
                resetHiddenResult(exercise, editor, persist);
            }
        }

        //tutti i risultati in tutti gli img
        for (Img i : mImgViews.keySet()) { //cerca fra tutti gli mImgViews
            // The views stay in mImgViews, only hidden, so the next showHiddenResult call toggles
            // them back to visible.
            for (View v : mImgViews.get(i)) {
                v.setVisibility(View.INVISIBLE);

                // On API 21 the view is also set to GONE so it no longer takes up layout space.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    // su API 21 la vista viene anche tolta dal layout
                    v.setVisibility(View.GONE);
                }
            }
        }

        if (!keepInputs) {

            ArrayList<InputableExercise> inputableEs = mSheet
                    .getInputableExercises();
            int inputableExerciseId = 0;
            if (inputableEs != null) {
                for (int i = 0; i < inputableEs.size(); i++) {
                    InputableExercise ie = inputableEs.get(i);
                    if (ie == null)
                        continue;
                    ArrayList<Input> inputs = ie.getInputs();
                    for (int j = 0; j < inputs.size(); j++) {

                        EditText editInput = (EditText) findViewById(65432
                                + inputableExerciseId);

                        if (editInput != null) {
                            editInput.setText("");
                            editInput.setTextColor(Color.BLACK);
                        }

                        // The id counter moves on even when the view is missing, to stay in line
                        // with the numbering used in verifyResult.
                        inputableExerciseId++;
                    }
                    if (persist) {
                        editor.putString(ie.getBtbid(),
                                "{\"exercise_btbid\":\"" + ie.getBtbid()
                                        + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                    }
                    mInputableChanged = true;
                }
            }
        }

        // Draggable pieces go back to their start position even when keepInputs is true.
        resetDraggable();

        if (!keepInputs) {
            ArrayList<TickableExercise> tickableEs = mSheet
                    .getTickableExercises();
            if (tickableEs != null) {
                for (int ii = 0; ii < tickableEs.size(); ii++) {
                    TickableExercise te = tickableEs.get(ii);
                    if (te == null)
                        continue;
                    ArrayList tis = te.getItems();
                    if (tis != null) {
                        for (int yy = 0; yy < tis.size(); yy++) {
                            // This must match the TickBox id rule used in verifyResult.
                            int idx = tis.size() * ii + yy;

                            TickBox tb = (TickBox) findViewById(11000
                                    + idx);

                            if (tb == null)
                                continue;
                            tb.setTextColor(Color.BLACK);
                            tb.setBackgroundResource(R.drawable.traccia_nera);
                            tb.setChecked(false);
                            tb.setCorrect(false);
                            tb.setShown(false);
                            tb.setVerified(false);
                        }
                    }
                    if (persist) {
                        Log.d("BOOKTAB", "Stato "+te.getBtbid()+" normal");
                        editor.putString(te.getBtbid(),
                                "{\"exercise_btbid\":\"" + te.getBtbid()
                                        + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                    }
                    mTickableChanged = true;
                }
            }
        }

        ArrayList<SelectableExercise> selectableEs = mSheet.getSelectableExercises();
        if(selectableEs != null)if(selectableEs != null){
            for(int selectableExercise = 0; selectableExercise < selectableEs.size(); selectableExercise++){
                SelectableExercise se = selectableEs.get(selectableExercise);
                if(se != null){
                    ArrayList sis = se.getSelects();
                    if(sis != null){
                        for(int i = 0; i < sis.size(); i++){
                            // This must match the spinner id rule in verifySelectableResult; with
                            // 3 selects, exercise 2 select 1 is id 10007.
                            Spinner sp = (Spinner) findViewById(10000 + ( i + (selectableExercise*sis.size()) ) );
                            OptionAdapter optadapt = (OptionAdapter) sp.getAdapter();
                            optadapt.setIsVerifing(false);
                            optadapt.setIsShowingCorrect(false);
                            optadapt.setResetToNormal(false);
                            sp.setSelection(0);
                        }
                    }

                    if(persist){
                        editor.putString(se.getBtbid(),
                                "{\"exercise_btbid\":\"" + se.getBtbid()
                                        + "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                    }
                }
            }
        }
        // Results are marked hidden so the next show starts from the hidden state.
        areResultsVisible = false;
        if (editor != null)
            editor.commit();
    }

    /**
     * Resetta il draggable riportando le viste alla loro posizione originaria.
     */
    private void resetDraggable() {

        DraggableExercise draggableE = mSheet.getDraggableExercise();
        if (draggableE == null)
            return;
        Log.d("BOOKTAB", "resetDraggable "+draggableE.getVersion());

        if (draggableE.getVersion() == 1) {
            resetDraggableVersionOne(draggableE);
        } else if (draggableE.getVersion() == 2) {
            resetDraggableVersionTwo(draggableE);
        }
        mDraggableChanged = true;
    }

    /**
     * Resetta il draggable in versione due.
     */
    private void resetDraggableVersionTwo(DraggableExercise draggableE) {
        ArrayList<Target> targets = draggableE.getTargets();

        for (Target t : targets) {

            ViewGroup vg = (ViewGroup) findViewById(32200
                    + t.getId());

            if (vg == null)
                continue;

            if (vg.getChildCount() > 0) {
                // Only the first child of each target is hidden and its padding cleared; the
                // pieces are taken out of the targets in the steps below.
                View temp = vg.getChildAt(0);

                temp.setPadding(0, 0, 0, 0);
                temp.setVisibility(View.INVISIBLE);
            }
        }

        // riporta tutte le label alla posizione originale
        ArrayList<Label> labels = draggableE.getLabels();
        // Label and image views share one id sequence starting at 32100: labels come first, then
        // images continue from where the labels stopped.
        int i = 0;
        if (labels != null) {

            for (int l = 0; l < labels.size(); l++) {

                TextView label = (TextView) findViewById(32100
                        + i);
                // A missing label is skipped without moving i forward, so all the labels after it
                // are looked up with one id lower.
                if (label == null)
                    continue;

                Label item = labels.get(l);

                ViewGroup vg = (ViewGroup) label.getParent();
                vg.removeView(label);

                String color = item.getColor();

                if (color != null && !"".equals(color)) {
                    // An empty or null label color falls back to black.
                    label.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                } else {
                    label.setTextColor(Color.BLACK);
                }

                // Labels go back to their sheet coordinates times mScaleFactor, not to the saved
                // original_x_pos and original_y_pos tags that images use.
                int labelX = (int) (item.getX() * mScaleFactor);
                int labelY = (int) (item.getY() * mScaleFactor);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = labelX;
                params.topMargin = labelY;

                label.setVisibility(View.VISIBLE);
                mRelativeLayout.addView(label, params);

                ++i;
            }
        }

        // IMG
        ArrayList<Img> imgs = draggableE.getImgs();
        if (imgs != null) {
            // i moves on once per image, continuing from the last label id; the image ids must
            // follow the labels directly.
            for (int img = 0; img < imgs.size(); i++, img++) {

                ImageView current = (ImageView) findViewById(32100
                        + i);

                ViewGroup vg = (ViewGroup) current.getParent();
                current.setVisibility(View.INVISIBLE);
                vg.removeView(current);
                int origleft = (Integer) current.getTag(R.id.original_x_pos);
                int origtop = (Integer) current.getTag(R.id.original_y_pos);
                // Images also get their original width and height back, since dragging them could
                // change their size.
                int origwidth = (Integer) current.getTag(R.id.original_w_pos);
                int origheight = (Integer) current.getTag(R.id.original_h_pos);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        origwidth, origheight);
                params.leftMargin = origleft;
                params.topMargin = origtop;

                mRelativeLayout.addView(current, params);
                current.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resetta il draggable in versione uno.
     */
    private void resetDraggableVersionOne(DraggableExercise draggableE) {

        ArrayList<DraggableItem> itens = draggableE.getItems();

        for (int i = 0; i < itens.size(); i++) {
            DraggableItem item = itens.get(i);
            if (item.getTarget() == null)
                continue;

            ViewGroup vg = (ViewGroup) findViewById(32200
                    + i);
            if (vg == null)
                continue;

            if (vg.getChildCount() > 0) {
                View v = vg.getChildAt(0);
                v.setPadding(0, 0, 0, 0);
                v.setVisibility(View.INVISIBLE);
            }
        }

        // In version one, j numbers the labels and then the images of every item in turn, in one
        // sequence starting at 32100 that spans all items.
        int j = 0;
        for (int i = 0; i < itens.size(); i++) {
            DraggableItem item = itens.get(i);

            // riporta tutte le label alla posizione originale
            ArrayList<Label> labels = item.getLabels();
            if (labels != null) {

                for (int l = 0; l < labels.size(); l++) {
                    TextView label = (TextView) findViewById(32100
                            + j);
                    if (label == null)
                        continue;

                    Label lab = labels.get(l);

                    ViewGroup vg = (ViewGroup) label.getParent();
                    vg.removeView(label);

                    String color = lab.getColor();
                    if (color != null && !"".equals(color)) {
                        label.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                    } else {
                        label.setTextColor(Color.BLACK);
                    }
                    Log.d("BOOKTAB", "DRAGGABLE v1 LABEL reset fontsize: " + label.getTextSize());
                    int labelX = (int) (lab.getX() * mScaleFactor);
                    int labelY = (int) (lab.getY() * mScaleFactor);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = labelX;
                    params.topMargin = labelY;

                    label.setVisibility(View.VISIBLE);
                    mRelativeLayout.addView(label, params);

                    ++j;
                }
            }

            // IMG
            ArrayList<Img> imgs = item.getImgs();
            if (imgs != null) {
                for (int img = 0; img < imgs.size(); j++, img++) {

                    ImageView current = (ImageView) findViewById(32100
                            + j);

                    // A missing image is skipped, but j has already moved on in the loop header,
                    // unlike the label loop above.
                    if (current == null)
                        continue;

                    ViewGroup vg = (ViewGroup) current.getParent();
                    current.setVisibility(View.INVISIBLE);
                    vg.removeView(current);
                    int origleft = (Integer) current
                            .getTag(R.id.original_x_pos);
                    int origtop = (Integer) current
                            .getTag(R.id.original_y_pos);
                    int origwidth = (Integer) current
                            .getTag(R.id.original_w_pos);
                    int origheight = (Integer) current
                            .getTag(R.id.original_h_pos);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            origwidth, origheight);
                    params.leftMargin = origleft;
                    params.topMargin = origtop;

                    mRelativeLayout.addView(current, params);
                    current.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * These flags are set when the matching exercise type has been reset.
     */
    private boolean mTickableChanged = false;
    private boolean mHiddenChanged = false;
    private boolean mDraggableChanged = false;
    private boolean mInputableChanged= false;
    /**
     * Builds the Intent that opens this activity, with the four values passed as extras under the
     * keys evid, euid, epid and esid.
     */
    public static Intent getActionHandler(Context c, String evid, String euid, int epid, int esid) {
        Intent i = new Intent(c, SheetActivity.class);
        i.putExtra("evid", evid);
        i.putExtra("euid", euid);
        i.putExtra("epid", epid);
        i.putExtra("esid", esid);
        return i;
    }
}
