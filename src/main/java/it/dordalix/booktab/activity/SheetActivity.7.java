package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Input;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.FlowLayout;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity implements
        OnResizableViewActionListener, OnVideoPlayerActionListener,
        ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

    private Activity mContext;

    private RelativeLayout mRelativeLayout;

    private float mScaleFactor = 1.f;

    private Unit mUnit;

    private Volume mVolume;

    private Typeface mTypeFace;

    private String mUnitId;

    private String mVolumeId;

    private String mInitialExercisesStatus = "normal";

    private boolean mBtbidEnable = false;

    private boolean mInputableChanged = false;

    private boolean mNoTriggerInputTextChange = false;

    private boolean mReadOnly = false;

    private View.OnTouchListener mStopScrollViewTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("BOOKTAB", "CHILD TOUCH");
            // Stops the enclosing scroll view from taking over the gesture, so text selection in a
            // field is not turned into a scroll. Returning false still lets the field get the
            // touch.
            mScrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Adds one EditText per input of the exercise onto the sheet layout and returns the next free
     * index. Each field takes its id and its saved-value keys from that index, so callers must
     * pass the running index across exercises.
     */
    private int addInputableExercise(InputableExercise ie,
                                     String preferenceKey,
                                     SharedPreferences prefs,
                                     int ind) {
        // A null exercise adds nothing and leaves the running index unchanged.
        if (ie == null)
            return ind;

        int w, h, x, y;

        String exercise_btbid = ie.getBtbid();
        String exerciseState = "";
        // In btbid mode the saved exercise status is read up front. After the fields are added it
        // becomes mInitialExercisesStatus. JSON that cannot be parsed counts as no status.
        if (mBtbidEnable) {
            String exerciseStateJson = prefs.getString(ie.getBtbid(), null);
            if (exerciseStateJson != null) {
                try {
                    JSONObject exerciseStateJSONObj = new JSONObject(exerciseStateJson);
                    exerciseState = exerciseStateJSONObj.optString("status", "normal");
                } catch (JSONException e) {
                    exerciseState = "";
                }
            }
        }

        ArrayList<Input> inputs = ie.getInputs();
        for (Input input : inputs) {
            EditText et;

            String inputableBtbid = input.getBtbid();

            et = new EditText(mContext);
            // Field content is restored from the preferences below, not from the view's saved
            // state. Turning off Android's own state restore keeps the two from conflicting.
            et.setSaveEnabled(false);
            et.setOnTouchListener(mStopScrollViewTouchListener);
            if (mTypeFace != null) {
                et.setTypeface(mTypeFace);
            }

            if (mReadOnly) {
                et.setEnabled(false);
            }

            et.setSingleLine(false);
            et.setMinLines(1);
            et.setGravity(Gravity.TOP | Gravity.LEFT);

            // The id is the fixed base plus the running index, so ids stay unique across every
            // inputable exercise on the sheet. For example, the third field overall (ind 2) gets
            // id 65434.
            et.setId(65432 + ind);
            Log.d("AGGIUNTO INPUTABLE ID: " + (65432 + ind));

            int border = input.getBorderThickness();
            if (border > 0)
                et.setBackgroundResource(R.drawable.rounded_edittext_states);
            else {
                String backgroundColor = input.getBackgroundColor();
                if (backgroundColor != null && !"".equals(backgroundColor))
                    et
                            .setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
                else
                    et.setBackgroundResource(R.drawable.plain_edittext_states);
            }

            // The width is always scaled. The height stays in unscaled units until one of the
            // branches below has used it to choose a font size.
            w = (int) (input.getW() * mScaleFactor);
            h = input.getH();

            // The font size set on the input overrides the volume default. If both are below 1,
            // the fallback sizing table is used.
            int ifs = mVolume.getInputFontSize();
            int fs = input.getFontSize();
            if (fs > 0)
                ifs = fs;

            int padding = (int) (2 * mScaleFactor);

            // Fallback: the text size comes from the field height. A field with h <= 25 gets h
            // minus three paddings, at least 12, and never larger than the EditText's current
            // size. Worked example at scale 1.5 with h = 20: padding = 3, so 20 - 9 = 11, which is
            // raised to 12; if the default is larger, 12 * 1.5 = 18 px and h = 30.
            if (ifs < 1) {
                // Fallback table start style
                float to_size = 19;
                // A height of zero or less means no height was given, so a 25-unit field with
                // 19-unit text is used.
                if (h > 0) {
                    if (h <= 25) {
                        to_size = h - (3 * padding);
                        if (to_size < 12)
                            to_size = 12;
                        float font_size = et.getTextSize();
                        if (font_size < to_size)
                            to_size = font_size;
                    }

                    h *= mScaleFactor;
                    to_size *= mScaleFactor;

                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, to_size);
                    et.setPadding(padding, padding, padding, padding);

                } else {
                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19
                                                               * mScaleFactor);
                    et.setPadding(padding, padding, padding, padding);

                    h = (int) (25 * mScaleFactor);
                }
                // Fallback table end style
            } else { // Set text size and padding based on inputable fontsize
                setTextEditFontSize(et, ifs);
                et.setPadding(padding, padding, padding, padding);

                // A negative height falls back to 25 units. A height of zero is scaled and kept at
                // zero.
                if (h < 0)
                    h = (int) (25 * mScaleFactor);
                else
                    h *= mScaleFactor;
            }

            x = (int) (input.getX() * mScaleFactor);
            y = (int) (input.getY() * mScaleFactor);

            Log.d("BOOKTAB", "Input x: " + x + " y: " + y + " h: " + h + " w:" + w);
            Log.d("BOOKTAB", "TextFont size: " + et.getTextSize());

            LayoutParams params = new LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;

            // Without btbid, text and color are stored under preferenceKey plus "#inpt#" or
            // "#inptc#" and the running index. With btbid they are stored as JSON under the
            // input's own btbid.
            if (!mBtbidEnable) {
                String savedText = prefs.getString(preferenceKey + "#inpt#" + ind, "");
                // The color is only restored when there is saved text. Empty fields keep the
                // drawable's default text color.
                if (!savedText.equals("")) {
                    et.setText(savedText);

                    // Carico il colore
                    int color = prefs.getInt(preferenceKey + "#inptc#" + ind, 0xFF000000);
                    et.setTextColor(color);
                }
            } else {
                String userInputableJson = prefs.getString(inputableBtbid, null);
                if (userInputableJson != null) {
                    try {
                        JSONObject userInputableJSONObj = new JSONObject(userInputableJson);
                        String text = userInputableJSONObj.optString("text");
                        et.setText(text);
                        if (!text.equals("")) {
                            int color = userInputableJSONObj.optInt("color", 0xFF000000);
                            et.setTextColor(color);
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            // Only exercises that have a btbid get a listener. Editing such a field resets the
            // exercise status to "normal" and sets the text back to black, so any earlier coloring
            // is cleared.
            if (exercise_btbid != null) {
                et.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        // This flag lets code set field text without counting it as a user change.
                        if (mNoTriggerInputTextChange) return;

                        mInputableChanged = true;
                        mInitialExercisesStatus = "normal";
                        Log.d("BOOKTAB", "Inputable Exercise cambio stato => normal");
                        SharedPreferences.Editor prefsEdit = getEditorNew();
                        if (prefsEdit != null) {
                            prefsEdit.putString(exercise_btbid, "{\"exercise_btbid\":\"" +
                                                                exercise_btbid +
                                                                "\",\"type\": \"exercise_status\", \"status\": \"normal\"}");
                            prefsEdit.commit();
                        }
                        et.setTextColor(0xFF000000);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }
                });

            }

            mRelativeLayout.addView(et, params);
            ind++;
        }


        // The status read at the top is always written here, even when it is empty. This differs
        // from the draggable path, which only writes a non-empty status.
        mInitialExercisesStatus = exerciseState;

        return ind;
    }

    /**
     * Sizes below 12 are raised to 12 before scaling. The result is cut to whole pixels: 13 at
     * scale 1.5 gives 19 px.
     */
    private void setTextEditFontSize(TextView t, float desidered_size) {
        if (desidered_size < 12) {
            Log.w("BOOKTAB", "ATTENZIONE--- Textsize, impostate < di K_TEXT_MIN_SIZE: " + desidered_size);
            desidered_size = 12;
        }

        int to_size = (int) (desidered_size * mScaleFactor);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, to_size);
    }

    /**
     * Builds the drop targets first, then the labels and images, which may be placed straight into
     * a saved target. Targets must already be in the layout before the saved placement is looked
     * up.
     */
    private void addDraggableExerciseVersionTwo(DraggableExercise draggableExercise,
                                                String preferenceKey,
                                                SharedPreferences prefs) {
        Log.d("BOOKTAB", "addDraggableExerciseVersionTwo");

        //Setto l'OnDragListener solo se non sono in modalita read Only
        if (!mReadOnly)
            mRelativeLayout.setOnDragListener(new MyDragListener(true));

        String exerciseState = "";
        HashMap<String, ViewGroup> mTargetsWithBtbid = new HashMap<String, ViewGroup>();
        if (mBtbidEnable) {
            String exerciseStateJson = prefs.getString(draggableExercise.getBtbid(), null);
            if (exerciseStateJson != null) {
                Log.d("exerciseState: " + exerciseStateJson);
                try {
                    JSONObject exerciseStateJSONObj = new JSONObject(exerciseStateJson);
                    exerciseState = exerciseStateJSONObj.optString("status", "normal");
                } catch (JSONException e) {
                    exerciseState = "";
                }
            }
        }

        ArrayList<Target> targets = draggableExercise.getTargets();
        if (targets != null) {
            for (Target target : targets) {
                int left = (int) (target.getX() * mScaleFactor);
                int top = (int) (target.getY() * mScaleFactor);

                int targetWidth = (int) (target.getW() * mScaleFactor);
                int targetHeight = (int) (target.getH() * mScaleFactor);

                LayoutParams targetParams = new LayoutParams(targetWidth, targetHeight);
                targetParams.leftMargin = left;
                targetParams.topMargin = top;
                targetParams.width = targetWidth;
                targetParams.height = targetHeight;

                ViewGroup targetLayout;
                if (target.isMultiple()) {
                    targetLayout = new FlowLayout(mContext);
                    ((FlowLayout) targetLayout).setMarginOut(10);
                } else {
                    targetLayout = new LinearLayout(mContext);
                    ((LinearLayout) targetLayout).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) targetLayout).setGravity(Gravity.CENTER);
                }

                // The target view id is 32200 plus the target id. Without btbid, this same id is
                // what gets saved as a label's placement and later found with findViewById.
                targetLayout.setId(32200 + target.getId());
                targetLayout.setTag(target);

                if (mBtbidEnable) {
                    Log.d("BOOKTAB", "AGGIUNTO TARGET " + target.getBtbid());
                    targetLayout.setTag(R.id.btbid, target.getBtbid());
                    // In btbid mode targets are found by btbid through this map, not by view id.
                    mTargetsWithBtbid.put(target.getBtbid(), targetLayout);
                }

                targetLayout.setOnDragListener(new MyDragListener(draggableExercise, target));

                mRelativeLayout.addView(targetLayout, targetParams);
            }
        }

        // One index is shared by labels and then images. It sets their view ids (32100 + ind) and
        // their "#drg#" and "#drgc#" keys, so reordering labels or images moves the saved
        // placements.
        int ind = 0;
        ArrayList<Label> labels = draggableExercise.getLabels();
        if (labels != null) {

            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);

                TextView t = new TextView(mContext);
                if (mTypeFace != null)
                    t.setTypeface(mTypeFace);
                t.setText(label.getText());

                t.setTag(label);
                t.setId(32100 + ind);

                Log.d("BOOKTAB", "Label '" + label.getText() + "' id " + ind + " fontSize: " + label.getFontSize());

                int left = (int) (label.getX() * mScaleFactor);
                int top = (int) (label.getY() * mScaleFactor);

                // Font size priority: the label's Android size, then the exercise, then the
                // volume, then the label's own size. If none is set, the TextView's current pixel
                // size is used, which goes through the minimum of 12 and is scaled again.
                float fontSize = t.getTextSize();
                if (label.getAndroidFontSize() > 0) {
                    setTextEditFontSize(t, label.getAndroidFontSize());
                } else if(draggableExercise.getFontSize()>0){
                    fontSize = draggableExercise.getFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da draggableExercise: " + fontSize);
                    setTextEditFontSize(t, fontSize);
                }else if(mVolume.getDraggableFontSize()>0){
                    fontSize = mVolume.getDraggableFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da volume: " + fontSize);
                    setTextEditFontSize(t, fontSize);
                }else if(label.getFontSize()>0){
                    fontSize = label.getFontSize();
                    Log.d("BOOKTAB", "Load fontSize da label: " + fontSize);
                    setTextEditFontSize(t, fontSize);
                }else{
                    setTextEditFontSize(t, fontSize);
                }

                // The unscaled-to-scaled start position is kept on the view so a dropped item can
                // be put back where it started.
                t.setTag(R.id.original_x_pos, left);
                t.setTag(R.id.original_y_pos, top);

                if (!mReadOnly)
                    t.setOnTouchListener(new ItemDraggableListener());

                // Without btbid, the saved value is a target view id, with -1 meaning not placed.
                // In btbid mode the 0 here is only a "placed" marker; the actual target is
                // btbidStr.
                int target;
                String btbidStr = "";
                if (!mBtbidEnable) {
                    target = prefs.getInt(preferenceKey + "#drg#" + ind, -1);
                } else {
                    target = -1;
                    String userInputableJson = prefs.getString(label.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + userInputableJson);
                    if (userInputableJson != null) {
                        try {
                            JSONObject userInputableJSONObj = new JSONObject(userInputableJson);
                            btbidStr = userInputableJSONObj.optString("target", "");
                            if (!btbidStr.equals("")) {
                                target = 0;
                            }
                        } catch (JSONException e) {
                            target = -1;
                        }
                    }
                }

                // Unplaced items sit at their own position on the sheet. Placed items are added to
                // the target with wrap-content size and no margins.
                if (target < 0) {

                    String color = label.getColor();
                    if (color != null && !"".equals(color)) {

                        String newColor = StringUtil.parseColor(color);

                        t.setTextColor(Color.parseColor(newColor));
                    }

                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.leftMargin = left;
                    params.topMargin = top;

                    mRelativeLayout.addView(t, params);
                } else {
                    ViewGroup v;
                    if (!mBtbidEnable) {
                        v = (ViewGroup) mRelativeLayout.findViewById(target);
                        int color = prefs.getInt(preferenceKey + "#drgc#" + ind,
                                                 0xFF000000);
                        t.setTextColor(color);
                    } else {

                        String color = label.getColor();
                        if (color != null && !"".equals(color)) {

                            String newColor = StringUtil.parseColor(color);

                            t.setTextColor(Color.parseColor(newColor));
                        }

                        v = mTargetsWithBtbid.get(btbidStr);
                    }

                    // If the saved target no longer exists, the item is logged and not added to
                    // any layout.
                    if (v == null) {
                        Log.e("BOOKTAB", "La label " + ind + " ha un parent " + target + " che non trovo..");
                    } else {
                        LayoutParams targetParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        v.addView(t, targetParams);
                    }
                }
                ind++;
            }
        }


        ArrayList<Img> imgs = draggableExercise.getImgs();
        if (imgs != null) {
            for (int i = 0; i < imgs.size(); i++) {
                Img img = imgs.get(i);
                String url = img.getUri();

                // An empty URI stops the whole method. The remaining images are not added, and a
                // non-empty exercise status is not applied.
                if (url.equals("")) {
                    BTLogger.postLog(mContext, "E' stato parsato un draggable con un estensione non riconosciuta",
                                     getErrorDetail(url), null);
                    return;
                }
                url = mUnit.getUnitBasePath() + File.separator + url;

                ImageView iv = new ImageView(mContext);
                iv.setTag(img);
                iv.setId(32100 + ind);

                if (!mReadOnly)
                    iv.setOnTouchListener(new ItemDraggableListener());

                int source_width, source_height;
                if (img.isPdf()) {

                    iv.setScaleType(ImageView.ScaleType.FIT_XY);

                    Document doc = new Document();
                    // A PDF that cannot be opened also ends the method after showing a toast.
                    if (doc.Open(url, null) < 0) {
                        Toast.makeText(SheetActivity.this, R.string.error_open_pdf,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only page 0 is used. Its size in page units, scaled, becomes the view size.
                    float pageSourWidth = doc.GetPageWidth(0);
                    source_width = (int) (pageSourWidth * mScaleFactor);

                    float pageSourceHeight = doc.GetPageHeight(0);
                    source_height = (int) (pageSourceHeight * mScaleFactor);

                    Bitmap bitmap = PDFutil.createPageBitmap(0, doc, source_width, 0, true);

                    iv.setImageBitmap(bitmap);

                } else {
                    Bitmap bitmap = ImageUtil.getBitmapFromFile(url);

                    source_width = bitmap.getWidth();
                    source_height = bitmap.getHeight();

                    // Bitmap sizes are scaled and cut to int. The bitmap is only resized when the
                    // scaled width differs from the original.
                    source_width *= mScaleFactor;
                    source_height *= mScaleFactor;

                    //Ridimensiono le bitmap
                    if (source_width != bitmap.getWidth()) {
                        bitmap = ImageUtil.resizeBitmap(bitmap, source_width, source_height);
                        iv.setImageBitmap(bitmap);
                    } else {
                        iv.setImageBitmap(bitmap);
                    }
                }

                int left = (int) (img.getX() * mScaleFactor);
                int top = (int) (img.getY() * mScaleFactor);

                iv.setTag(R.id.original_x_pos, left);
                iv.setTag(R.id.original_y_pos, top);
                // The scaled size is stored alongside the start position so the original size can
                // be restored.
                iv.setTag(R.id.original_w_pos, source_width);
                iv.setTag(R.id.original_h_pos, source_height);

                int target;
                String btbidStr = "";
                if (!mBtbidEnable) {
                    target = prefs.getInt(preferenceKey + "#drg#" + ind, -1);
                } else {
                    target = -1;
                    String userInputableJson = prefs.getString(img.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + userInputableJson);
                    if (userInputableJson != null) {
                        try {
                            JSONObject userInputableJSONObj = new JSONObject(userInputableJson);
                            btbidStr = userInputableJSONObj.optString("target", "");
                            if (!btbidStr.equals("")) {
                                target = 0;
                            }
                        } catch (JSONException e) {
                            target = -1;
                        }
                    }
                }

                LayoutParams params = new LayoutParams(source_width, source_height);
                params.leftMargin = left;
                params.topMargin = top;

                if (target < 0) {
                    mRelativeLayout.addView(iv, params);
                } else {
                    ViewGroup v;
                    if (!mBtbidEnable) {
                        v = (ViewGroup) mRelativeLayout.findViewById(target);
                    } else {
                        v = mTargetsWithBtbid.get(btbidStr);
                    }

                    if (v == null) {
                        Log.e("BOOKTAB", "La label " + ind + " ha un parent " + target + " che non trovo..");
                    } else {
                        v.addView(iv, params);
                    }
                }
                ind++;
            }
        }

        // An empty status leaves any value set by an earlier exercise unchanged.
        if (!exerciseState.equals("")) {
            mInitialExercisesStatus = exerciseState;
        }
    }

    private final class ItemDraggableListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The view itself is passed as the drag's local state, so drop listeners can get it
            // back. It is hidden while only its shadow is shown.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, shadowBuilder, v, 0);
                v.setVisibility(View.INVISIBLE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Any JSONException while building this object is only printed, and the partly filled object
     * is still returned.
     */
    private JSONObject getErrorDetail(String path) {
        JSONObject errorDetail = new JSONObject();
        try {
            errorDetail.put("volumeid", mVolumeId);
            errorDetail.put("unitid", mUnitId);
            errorDetail.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorDetail;
    }
}
