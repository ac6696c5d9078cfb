/*
 * Converts a sheet's saved answers from old position-based preference keys into one JSON string
 * per element, stored under that element's btbid. Each old key is the sheet prefix, a tag such as
 * "#et#" or "#drg#", and the element's position, so "p#inpt#2" holds the third input of an
 * inputable exercise on sheet "p". Values are read from `settings` and written through the
 * caller's editor, which may belong to a different preferences file. Old keys are then removed
 * through a second editor on `settings`. Each public method handles one element kind and can be
 * called on its own. Draggable exercises are dispatched by their version number.
 */
package it.dordalix.booktab.lib;

import android.content.SharedPreferences;
import android.graphics.Color;

import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Select;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.TickableItem;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.exercise.SelectableExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("TryWithIdenticalCatches")
public class SheetMigrator {

    /**
     * Sheet whose element lists give both the positions used in the old keys and the btbids used
     * as new keys.
     */
    private Sheet mSheet;
    private String sheetPrefix;
    /**
     * Preferences holding the old position-based keys; only read here, never written directly.
     */
    private SharedPreferences settings;
    /**
     * Caller-supplied editor that receives the new JSON entries; these methods commit it, but the
     * caller owns it.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * Editor on `settings`, used only to delete old keys once they have been migrated.
     */
    private SharedPreferences.Editor mEditorOldSettings;

    /**
     * `sts` must be non-null, because an editor is taken from it immediately.
     */
    public SheetMigrator(Sheet sheet, String sheetPrefix, SharedPreferences sts, SharedPreferences.Editor editor) {
        mSheet = sheet;
        this.sheetPrefix = sheetPrefix;
        this.settings = sts;
        this.mEditor = editor;
        mEditorOldSettings = this.settings.edit();
    }

    public void migrateHiddens() {

    }

    /**
     * Migrates every sheet input that has a btbid to {"type":"input","text":...}, reading the old
     * text at position `it`. An input with no saved text still gets an entry, with an empty
     * string. The new entries are not committed until the loop ends, but each removal of an old
     * key is committed at once.
     */
    public void migrateInputs() {
        int it = 0;

        ArrayList<Input> inputs = mSheet.getInputs();

        for (Input input : inputs) {
            String _btbid = input.getBtbid();
            // Inputs without a btbid have no key to be stored under, so they are logged and
            // skipped.
            if (_btbid == null || "".equals(_btbid)) {
                Log.e("BOOKTAB", "btbid di questo input nullo...");
                continue;
            }
            String oldText = settings.getString(sheetPrefix + "#et#" + it, "");
            try {
                JSONObject jInput = new JSONObject();
                jInput.put("type", "input")
                        .put("text", oldText);
                mEditor.putString(_btbid, jInput.toString());
                // remove old settings
                mEditorOldSettings.remove(sheetPrefix + "#et#" + it).commit();
            } catch (JSONException e)
            {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
            it++;
        }
        // The new entries are committed together, after the loop.
        mEditor.commit();
    }

    /**
     * Migrates tickable items whose "#tckbl#" key exists, writing {"exercise_btbid", "sheet_id",
     * "type":"tick", "checked"}. Items with no saved state are left alone. The loop index is the
     * item's position, so item 2 reads "prefix#tckbl#2".
     */
    public void migrateTickable() {
        TickableExercise tickableExercise = mSheet.getTickableExercise();

        if (tickableExercise != null) {
            ArrayList<TickableItem> items = tickableExercise.getItems();
            if (items != null) {
                for (int it = 0; it < items.size(); it++) {
                    TickableItem item = items.get(it);
                    // The new entry is keyed by the item's checkbox btbid, not by the item itself.
                    String _btbid = item.getCheckbox().getBtbid();
                    if (settings.contains(sheetPrefix + "#tckbl#" + it)) {
                        boolean checked = settings.getBoolean(sheetPrefix + "#tckbl#" + it, false);

                        try {
                            JSONObject jObj = new JSONObject();
                            jObj.put("exercise_btbid", tickableExercise.getBtbid())
                                    .put("sheet_id", mSheet.getBtbid())
                                    .put("type", "tick")
                                    .put("checked", checked);
                            mEditor.putString(_btbid, jObj.toString()).commit();
                            // The paired "#tckblc#" key is deleted as well, although its value is
                            // never read or carried over.
                            mEditorOldSettings
                                    .remove(sheetPrefix + "#tckbl#" + it)
                                    .remove(sheetPrefix + "#tckblc#" + it)
                                    .commit();
                        } catch (JSONException e)
                        {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Migrates selects whose "#slctb#" key exists, writing the stored int as "curPos" and the
     * "#slctbv#" and "#slctbs#" flags as "isV" and "isS". A flag that was never saved is written
     * as false.
     */
    public void migrateSelectable() {
        SelectableExercise selectableExercise = mSheet.getSelectableExercise();
        if (selectableExercise != null) {
            ArrayList<Select> selects = selectableExercise.getSelects();

            if (selects != null) {
                int it = 0;

                for (Select select : selects) {

                    // The presence of the position key decides whether a select is migrated, so a
                    // select with only flags saved is skipped.
                    if (settings.contains(sheetPrefix + "#slctb#" + it)) {
                        String _btbid = select.getBtbid();

                        boolean isV = settings.getBoolean(sheetPrefix + "#slctbv#" + it, false);
                        boolean isS = settings.getBoolean(sheetPrefix + "#slctbs#" + it, false);
                        int curPos = settings.getInt(sheetPrefix + "#slctb#" + it, 0);

                        try {

                            JSONObject jObj = new JSONObject();
                            jObj.put("exercise_btbid", selectableExercise.getBtbid())
                                    .put("type", "select")
                                    .put("curPos", curPos)
                                    .put("isV", isV)
                                    .put("isS", isS);
                            mEditor.putString(_btbid, jObj.toString()).commit();
                            mEditorOldSettings
                                    .remove(sheetPrefix + "#slctbv#" + it)
                                    .remove(sheetPrefix + "#slctbs#" + it)
                                    .remove(sheetPrefix + "#slctb#" + it)
                                    .commit();
                        } catch (JSONException e)
                        {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }

                    // The counter advances for every select, migrated or not, so `it` always
                    // matches the select's list index.
                    it++;
                }
            }
        }
    }

    /**
     * Migrates inputs of the inputable exercise whose "#inpt#" key exists, storing their text and
     * their colour. The counter advances for every input, so it keeps pace with list positions.
     */
    public void migrateInputable() {
        InputableExercise inputableExercise = mSheet.getInputableExercise();
        if (inputableExercise != null) {
            ArrayList<Input> inputs = inputableExercise.getInputs();
            int it = 0;
            for (Input input : inputs) {

                if (settings.contains(sheetPrefix + "#inpt#" + it)) {

                    String _btbid = input.getBtbid();
                    String text = settings.getString(sheetPrefix + "#inpt#" + it, "");
                    // A missing colour defaults to Color.BLACK.
                    int color = settings.getInt(sheetPrefix + "#inptc#" + it, Color.BLACK);

                    try {
                        JSONObject jObj = new JSONObject();
                        jObj.put("exercise_btbid", inputableExercise.getBtbid())
                                .put("type", "input")
                                .put("text", text)
                                .put("color", color);

                        mEditor.putString(_btbid, jObj.toString()).commit();
                        mEditorOldSettings
                                .remove(sheetPrefix + "#inpt#" + it)
                                .remove(sheetPrefix + "#inptc#" + it)
                                .commit();
                    }catch (JSONException e)
                    {
                        Log.e("BOOKTAB", e.getMessage(), e);
                    }
                }
                it++;
            }
        }
    }

    /**
     * Only versions 1 and 2 are migrated; any other version is logged and its old keys are kept.
     */
    public void migrateDraggable() {
        DraggableExercise draggableExercise = mSheet.getDraggableExercise();
        if (draggableExercise != null) {

            int version = draggableExercise.getVersion();

            switch (version) {
                case 1:
                    migrateDraggableVersionOne(draggableExercise);
                    break;
                case 2:
                    migrateDraggableVersionTwo(draggableExercise);
                    break;
                default:
                    Log.d("BOOKTAB", "Versione DraggableExercise non gestita: " + version);
            }
        }
    }

    /**
     * Version 1 keeps one target and its labels and images inside each item. Each old "#drg#"
     * value is a parent tag that is turned into a target btbid through `targetList`.
     */
    private void migrateDraggableVersionOne(DraggableExercise draggableExercise) {
        Log.d("BOOKTAB", "Migrazione draggableExercise v.1");

        HashMap<Integer, String> targetList = new HashMap<>();

        ArrayList<DraggableItem> items = draggableExercise.getItems();
        if (items == null) {
            Log.w("Il draggable exercise non contiene items");
            return;
        }

        // Build target list
        for (int i = 0; i < items.size(); i++) {
            DraggableItem item = items.get(i);
            Target target = item.getTarget();
            if (target == null)
                continue;

            // The key is 32200 plus the item index, the same form as a stored parent tag. For
            // example, item 3's target gets key 32203, and a saved tag of 32203 resolves to that
            // target's btbid.
            targetList.put(32200 + i, target.getBtbid());
        }

        // One running counter numbers every draggable element across all items, labels before
        // images within each item. For example, item 0 with two labels and one image uses 0, 1 and
        // 2, and item 1's first label uses 3.
        int count = 0;
        for (int it = 0; it < items.size(); it++) {
            DraggableItem item = items.get(it);
            ArrayList<Label> labels = item.getLabels();
            if (labels != null) {
                for (int i = 0; i < labels.size(); i++) {
                    // A value of -1 means nothing was saved for this position, so no entry is
                    // written and no key is removed.
                    int parentTag = settings.getInt(sheetPrefix+"#drg#"+count, -1);
                    Log.d("BOOKTAB", "Parent tag: " + parentTag);
                    if (parentTag >= 0) {
                        String target_btbid = targetList.get(parentTag);
                        Log.d("BOOKTAB","Parent target_btbid: " + target_btbid);

                        if (target_btbid != null) {
                            try {
                                JSONObject jObj = new JSONObject();
                                jObj.put("exercise_btbid", draggableExercise.getBtbid())
                                        .put("sheet_id", mSheet.getBtbid())
                                        .put("type", "drag")
                                        .put("target", target_btbid);
                                Log.d("BOOKTAB",item.getBtbid() + " " + jObj.toString());

                                // The entry is keyed by the item's btbid, so labels and images of
                                // the same item write the same key and the last one placed
                                // remains.
                                mEditor.putString(item.getBtbid(), jObj.toString()).commit();
                            } catch (JSONException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            }
                        }
                        // The old key is removed even when the tag matches no target, so an
                        // unresolvable placement is dropped rather than kept.
                        mEditorOldSettings.remove(sheetPrefix + "#drg#" + count).commit();
                    }
                    count++;
                }
            }
            ArrayList<Img> imgs = item.getImgs();
            if (imgs != null) {
                for (int i = 0; i < imgs.size(); i++) {
                    // Images continue the same count that the labels of this item started.
                    int parentTag = settings.getInt(sheetPrefix+"#drg#"+count, -1);
                    Log.d("BOOKTAB", "Parent tag: " + parentTag);
                    if (parentTag >= 0) {
                        String target_btbid = targetList.get(parentTag);
                        Log.d("BOOKTAB","Parent target_btbid: " + target_btbid);


                        if (target_btbid != null) {
                            try {
                                JSONObject jObj = new JSONObject();
                                jObj.put("exercise_btbid", draggableExercise.getBtbid())
                                        .put("sheet_id", mSheet.getBtbid())
                                        .put("type", "drag")
                                        .put("target", target_btbid);
                                Log.d("BOOKTAB",item.getBtbid() + " " + jObj.toString());

                                // As with labels, this is keyed by the enclosing item's btbid.
                                mEditor.putString(item.getBtbid(), jObj.toString()).commit();
                            } catch (JSONException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            }
                        }
                        mEditorOldSettings.remove(sheetPrefix + "#drg#" + count).commit();
                    }
                    count++;
                }
            }
        }
    }

    /**
     * Version 2 keeps targets, labels and images as flat lists on the exercise. Each label and
     * image is saved under its own btbid.
     */
    private void migrateDraggableVersionTwo(DraggableExercise draggableExercise) {
        Log.d("BOOKTAB", "Migrazione draggableExercise v.2");

        HashMap<Integer, String> targetList = new HashMap<>();

        ArrayList<Target> targets = draggableExercise.getTargets();
        if (targets != null) {
            for (int it = 0; it < targets.size(); it++) {

                Target target = targets.get(it);
                // A null target is skipped but still uses up its index, so later targets keep the
                // key 32200 plus their list position.
                if (target == null)
                    continue;
                targetList.put(32200 + it, target.getBtbid());
            }
        }

        // Labels take positions 0 to n-1, and images continue from n with the same counter.
        int count = 0;
        ArrayList<Label> labels = draggableExercise.getLabels();
        if (labels != null) {
            for (int it = 0; it < labels.size(); it++) {
                Label label = labels.get(it);

                int parentTag = settings.getInt(sheetPrefix+"#drg#"+count, -1);
                Log.d("BOOKTAB", "Parent tag: " + parentTag);
                if (parentTag >= 0) {
                    String target_btbid = targetList.get(parentTag);
                    Log.d("BOOKTAB","Parent target_btbid: " + target_btbid);


                    if (target_btbid != null) {
                        try {
                            JSONObject jObj = new JSONObject();
                            jObj.put("exercise_btbid", draggableExercise.getBtbid())
                                    .put("sheet_id", mSheet.getBtbid())
                                    .put("type", "drag")
                                    .put("target", target_btbid);
                            Log.d("BOOKTAB",label.getBtbid() + " " + jObj.toString());
                            mEditor.putString(label.getBtbid(), jObj.toString()).commit();
                        } catch (JSONException e) {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }
                    // The old key is removed whether or not a target was found.
                    mEditorOldSettings.remove(sheetPrefix + "#drg#" + count).commit();
                }
                count++;
            }
        }

        ArrayList<Img> imgs = draggableExercise.getImgs();
        if (imgs != null) {
            for (int it = 0; it < imgs.size(); it++) {
                Img img = imgs.get(it);
                // For example, with three labels, the first image reads "prefix#drg#3".
                int parentTag = settings.getInt(sheetPrefix+"#drg#"+count, -1);
                Log.d("BOOKTAB", "Parent tag: " + parentTag);
                if (parentTag >= 0) {
                    String target_btbid = targetList.get(parentTag);
                    Log.d("BOOKTAB","Parent target_btbid: " + target_btbid);


                    if (target_btbid != null) {
                        try {
                            JSONObject jObj = new JSONObject();
                            jObj.put("exercise_btbid", draggableExercise.getBtbid())
                                    .put("sheet_id", mSheet.getBtbid())
                                    .put("type", "drag")
                                    .put("target", target_btbid);
                            Log.d("BOOKTAB",img.getBtbid() + " " + jObj.toString());

                            mEditor.putString(img.getBtbid(), jObj.toString()).commit();
                        } catch (JSONException e) {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }
                    }
                    mEditorOldSettings.remove(sheetPrefix + "#drg#" + count).commit();
                }
                count++;
            }
        }
    }
}
