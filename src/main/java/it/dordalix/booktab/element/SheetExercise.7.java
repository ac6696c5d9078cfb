package it.dordalix.booktab.element;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import it.dordalix.booktab.R;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.FlowLayout;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.TickBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sheet view for one exercise page: places input fields, drop targets, labels and images on
 * mRelativeLayout at positions scaled by mScaleFactor, and restores their saved state from
 * SharedPreferences.
 */
public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener {
    private RelativeLayout mRelativeLayout;
    private Sheet mSheet;
    private Typeface mTypeFace;
    private Unit mUnit;
    private Volume mVolume;
    private Context mContext;
    private float mScaleFactor = 1.0f;
    private DisplayMetrics mMetrics;
    /**
     * Status restored for the inputable exercise; reset to "normal" as soon as the user edits any
     * input.
     */
    private String mInitialExercisesStatus = "normal";
    private boolean mInputableChanged = false;
    /**
     * While true, text watchers ignore changes, so restoring saved text does not count as a user
     * edit.
     */
    private boolean mNoTriggerInputTextChange = false;
    /**
     * Selects the storage scheme: false keys values by exercise key plus index, true stores JSON
     * under each element's btbid.
     */
    private boolean mBtbidEnable = false;
    private boolean mReadOnly = false;

    /**
     * Stops the scroll view from intercepting touches on the child views
     */
    private View.OnTouchListener mStopScrollViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d("BOOKTAB", "CHILD TOUCH");
            // Returning false keeps the touch delivered to the child, so it still gets focus and
            // the cursor while the scroll view stops stealing the gesture.
            mScrollView.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Starts a drag on touch-down and hides the original view; the dragged view is passed as local
     * state so the drop listener can move it.
     */
    private final class ItemDraggableListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Empty clip data, since the drop handler uses the local-state view, not the clip.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, view, 0);
                view.setVisibility(View.INVISIBLE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Flips the checked state and swaps the background so the drawable always matches it.
     */
    private void toggleTickBox(TickBox tickBoxView) {
        if (tickBoxView.isChecked()) {
            tickBoxView.setBackgroundResource(R.drawable.traccia_nera);
            tickBoxView.setChecked(false);
        } else {
            tickBoxView.setBackgroundResource(R.drawable.spunta_traccia_nera);
            tickBoxView.setChecked(true);
        }
    }

    /**
     * Adds the input fields of the inputable exercise to the sheet
     *
     * @param exKey The current exercise key
     * @param prefs Shared preference
     */
    private void addInputableExercise(String exKey, SharedPreferences prefs) {
        InputableExercise inputableExercise = mSheet.getInputableExercise();
        if (inputableExercise != null) {
            String exerciseBtbid = inputableExercise.getBtbid();
            String status = "";
            // Set before any setText below so restored values do not mark the exercise as changed;
            // cleared only after all inputs are added.
            mNoTriggerInputTextChange = true;
            // Get status
            if (mBtbidEnable) {
                String json = prefs.getString(inputableExercise.getBtbid(), null);
                if (json != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A malformed stored JSON leaves the status empty rather than failing the
                        // sheet.
                        status = jsonObject.optString("status", "normal");
                    } catch (JSONException ignored) {
                    }
                }

            }
            List<Input> inputs = inputableExercise.getInputs();
            int k = 0;
            for (Input input : inputs) {
                String inputBtbid = input.getBtbid();
                RelativeLayout.LayoutParams params;
                EditText editText = new EditText(mContext);
                editText.setOnTouchListener(mStopScrollViewTouchListener);
                if (mTypeFace != null) {
                    editText.setTypeface(mTypeFace);
                }

                if (mReadOnly) {
                    editText.setEnabled(false);
                }

                editText.setSingleLine(false);
                editText.setMinLines(1);
                editText.setGravity(Gravity.TOP | Gravity.LEFT);
                // Ids are 65432 plus the input index, so the k-th input is found by id in the same
                // order as the "#inpt#" keys.
                editText.setId(65432 + k);
                // Background depends on border thickness and background colour
                if (input.getBorderThickness() > 0) {
                    editText.setBackgroundResource(R.drawable.rounded_edittext_states);
                } else {
                    String backgroundColor = input.getBackgroundColor();
                    if (backgroundColor != null && !"".equals(backgroundColor)) {
                        editText.setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
                    } else {
                        editText.setBackgroundResource(R.drawable.plain_edittext_states);
                    }
                }

                // Width is always scaled here; height is scaled later only after the defaults
                // below are applied to the unscaled value.
                int inputW = (int) (input.getW() * mScaleFactor);
                int inputH = input.getH();

                int padding;
                int fontSize = mVolume.getInputFontSize();
                int inputFontSize = input.getFontSize();
                // A per-input font size overrides the volume default; either value below 1 means
                // auto-size from the field height.
                if (inputFontSize > 0) {
                    fontSize = inputFontSize;
                }

                if (fontSize < 1) {
                    float textSize;
                    //Calculate padding i.e 2 units, scaled
                    padding = (int) (2 * mScaleFactor);

                    // Small fields shrink the text to fit: e.g. h 20 at scale 1 gives padding 2,
                    // text 20 - 6 = 14; the result is floored at 12 but never larger than the
                    // EditText's default size.
                    if (inputH > 0 && inputH <= 25) {
                        // H <= 25 riduco font
                        textSize = inputH - (padding * 3);
                        if (textSize < 12) {
                            textSize = 12;
                        }
                        float textSizeOriginal = editText.getTextSize();
                        if (textSizeOriginal < textSize) {
                            textSize = textSizeOriginal;
                        }
                    } else {
                        textSize = 19f;
                        // A zero or negative height falls back to 25 units before scaling.
                        if (inputH <= 0) {
                            inputH = 25;
                        }
                    }
                    inputH = (int) (inputH * mScaleFactor);
                    // textSize is in unscaled units here, so it is multiplied by the scale factor
                    // once.
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * mScaleFactor);
                    editText.setPadding(padding, padding, padding, padding);
                } else {
                    Log.d("BOOKTAB", "fontSize: " + fontSize + " mScaleFactor: " + mScaleFactor);
                    // Both branches clamp to a minimum of 12 and scale by mScaleFactor; the second
                    // truncates to whole pixels.
                    if (mScaleFactor == mMetrics.density) {
                        Log.d("BOOKTAB", "mScaleFactor == mMetrics.density");
                        if (fontSize < 12) {
                            fontSize = 12;
                        }
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * mScaleFactor);
                    } else {
                        Log.d("BOOKTAB", "mScaleFactor != mMetrics.density");
                        if (fontSize < 12) {
                            Log.w("BOOKTAB", "ATTENZIONE--- Textsize, impostate < di K_TEXT_MIN_SIZE: " + fontSize);
                            fontSize = 12;
                        }
                        int fontVal = (int) (fontSize * mScaleFactor);
                        Log.w("BOOKTAB", "Reimposto dimensione fonte: " + fontVal);
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontVal);
                    }
                    padding = 2;
                    editText.setPadding(padding, padding, padding, padding);
                    // Only a negative height uses the 25-unit default here; a height of 0 stays 0
                    // after scaling.
                    if (inputH < 0) {
                        inputH = (int) (25 * mScaleFactor);
                    } else {
                        inputH = (int) (inputH * mScaleFactor);
                    }
                }

                int x = (int) (input.getX() * mScaleFactor);
                int y = (int) (input.getY() * mScaleFactor);


                Log.d("BOOKTAB", "Input x: " + x + " y: " + y + " h: " + inputH + " w:" + inputW);
                Log.d("BOOKTAB", "TextFont size: " + editText.getTextSize());

                params = new RelativeLayout.LayoutParams(inputW, inputH);
                params.leftMargin = x;
                params.topMargin = y;
                // Legacy scheme: text under "exKey#inpt#k" and colour under "exKey#inptc#k"; the
                // colour is applied only when text was saved.
                if (!mBtbidEnable) {
                    String originalKey = exKey + "#inpt#" + k;
                    String text = prefs.getString(originalKey, "");
                    if (!text.equals("")) {
                        editText.setText(text);
                        int color = prefs.getInt(exKey + "#inptc#" + k, Color.BLACK);
                        editText.setTextColor(color);
                    }

                } else {
                    // Btbid scheme: JSON with "text" and "color" under the input's btbid; a
                    // missing "text" gives an empty field.
                    String json = prefs.getString(inputBtbid, null);
                    Log.d("BOOKTAB", "inputable: " + json);
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            String text = jsonObject.optString("text");
                            editText.setText(text);
                            if (!text.equals("")) {
                                int color = jsonObject.optInt("color", Color.BLACK);
                                editText.setTextColor(color);
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }
                // Without an exercise btbid there is no key to write the status to, so edits are
                // not tracked.
                if (exerciseBtbid != null) {
                    final EditText et = editText;
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Skips changes made during restoration.
                            if (mNoTriggerInputTextChange) {
                                return;
                            }
                            mInputableChanged = true;
                            mInitialExercisesStatus = "normal";
                            Log.d("BOOKTAB", "Inputable Exercise cambio stato => normal");
                            SharedPreferences.Editor editor = getEditorNew();
                            if (editor != null) {
                                // Any user edit resets the stored exercise status to "normal"; the
                                // JSON is built by hand, so a btbid containing quotes would break
                                // it.
                                String json = "{" + "\"exercise_btbid\":" + "\"" + exerciseBtbid + "\"," +
                                        "\"type\": \"" + "exercise_status" + "\", " + "\"status\": \"" + "normal" + "\"" +
                                        "}";
                                editor.putString(exerciseBtbid, json);
                                editor.commit();
                            }

                            // Restored text may carry a result colour; edited text returns to
                            // black.
                            et.setTextColor(Color.BLACK);
                        }
                    });
                }


                mRelativeLayout.addView(editText, params);
                k++;
            }
            mInitialExercisesStatus = status;
            mNoTriggerInputTextChange = false;
        }
    }

    /**
     * Builds a drag-and-drop exercise: targets first so saved labels and images can be placed
     * inside them, then labels, then images.
     */
    private void addDraggableExerciseVersionTwo(DraggableExercise draggableExercise, String exKey, SharedPreferences prefs) {
        Log.d("BOOKTAB", "addDraggableExerciseVersionTwo");
        if (!mReadOnly) {
            // The sheet itself is a drop area so items can be dropped back outside any target.
            mRelativeLayout.setOnDragListener(new MyDragListener(true));
        }
        // Filled only in btbid mode; maps a saved "target" value to its container.
        Map<String, ViewGroup> btbidToTarget = new HashMap<>();
        ArrayList<Target> targets = draggableExercise.getTargets();
        if (targets != null) {
            for (Target target : targets) {
                int x = (int) (target.getX() * mScaleFactor);
                int y = (int) (target.getY() * mScaleFactor);
                int w = (int) (target.getW() * mScaleFactor);
                int h = (int) (target.getH() * mScaleFactor);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                params.leftMargin = x;
                params.topMargin = y;

                ViewGroup viewGroup;
                // Multi-answer targets wrap several items in a FlowLayout; single targets centre
                // one item vertically.
                if (target.isMultiple()) {
                    viewGroup = new FlowLayout(mContext);
                    ((FlowLayout) viewGroup).setMarginOut(10);
                } else {
                    viewGroup = new LinearLayout(mContext);
                    ((LinearLayout) viewGroup).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) viewGroup).setGravity(Gravity.CENTER);
                }


                int targetId;
                // Target ids are offset by 32200; the legacy scheme stores this id as the item's
                // parent and looks it up with findViewById.
                targetId = target.getId() + 32200;
                viewGroup.setId(targetId);
                viewGroup.setTag(target);
                if (mBtbidEnable) {
                    Log.d("BOOKTAB", "AGGIUNTO TARGET " + target.getBtbid());
                    viewGroup.setTag(R.id.btbid, target.getBtbid());
                    btbidToTarget.put(target.getBtbid(), viewGroup);
                }


                viewGroup.setOnDragListener(new MyDragListener(draggableExercise, target));
                mRelativeLayout.addView(viewGroup, params);
            }
        }

        ArrayList<Label> labels = draggableExercise.getLabels();
        // k numbers labels and images together so their ids (32100 + k) stay unique; labels take
        // the first values.
        int k = 0;
        if (labels != null) {
            int labelId;
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                TextView textView = new TextView(mContext);
                if (mTypeFace != null) {
                    textView.setTypeface(mTypeFace);
                }

                textView.setText(label.getText());
                textView.setTag(label);
                labelId = k + 32100;
                textView.setId(labelId);
                Log.d("BOOKTAB", "Label '" + label.getText() + "' id " + k + " fontSize: " + label.getFontSize());
                int x = (int) (label.getX() * mScaleFactor);
                int y = (int) (label.getY() * mScaleFactor);
                float originalFontSize = textView.getTextSize();
                // Font size precedence: label Android size, exercise size, volume size, label
                // size, then the TextView default. Each is shrunk only when mScaleFactor < 1,
                // never enlarged.
                if(label.getAndroidFontSize() > 0){
                    float fontSize = label.getAndroidFontSize();
                    Log.d("BOOKTAB", "Load fontSize da label AndroidFontSize: " + fontSize);
                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else if(draggableExercise.getFontSize() > 0){
                    float fontSize = draggableExercise.getFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da draggableExercise: " + fontSize);

                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else if(mVolume.getDraggableFontSize() > 0){
                    float fontSize = mVolume.getDraggableFontSize();
                    Log.d("BOOKTAB", "Load DraggableFontSize da volume: " + fontSize);

                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else if (label.getFontSize() > 0) {
                    float fontSize = label.getFontSize();
                    Log.d("BOOKTAB", "Load fontSize da label: " + fontSize);
                    if(mScaleFactor < 1){
                        float finalFontSize = fontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + fontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }
                } else  {
                    if(mScaleFactor < 1){
                        float finalFontSize = originalFontSize * mScaleFactor;
                        Log.d("BOOKTAB", "DRAGGABLE v2 LABEL Resize " + originalFontSize + " >> " + finalFontSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalFontSize);
                    }
                }
                // Scaled start position kept so the drag logic can return the label to its origin.
                textView.setTag(R.id.original_x_pos, x);
                textView.setTag(R.id.original_y_pos, y);

                if (!mReadOnly) {
                    textView.setOnTouchListener(new ItemDraggableListener());
                }
                int parent = -1;
                String targetBtbid = "";
                if (!mBtbidEnable) {
                    String originalKey = exKey + "#drg#" + i;
                    // Legacy scheme keys labels by the label index i, which equals k here because
                    // labels are numbered first.
                    parent = prefs.getInt(originalKey, -1);
                } else {
                    String json = prefs.getString(label.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + json);
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            targetBtbid = jsonObject.optString("target", "");
                            if (!targetBtbid.equals("")) {
                                // In btbid mode parent is only a flag; the container comes from
                                // btbidToTarget.
                                parent = 0;
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }
                if (parent < 0) {
                    String color = label.getColor();
                    if (color != null && !"".equals(color)) {
                        // Colour applies only to labels left at their start position in legacy
                        // mode; placed labels use the saved colour instead.
                        textView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = x;
                    params.topMargin = y;
                    mRelativeLayout.addView(textView, params);
                } else {
                    ViewGroup viewGroup = null;
                    String color = null;
                    if (!mBtbidEnable) {
                        String originalKeyColor = exKey + "#drgc#" + i;
                        int savedColor = prefs.getInt(originalKeyColor, Color.BLACK);
                        textView.setTextColor(savedColor);
                        viewGroup = (ViewGroup) mRelativeLayout.findViewById(parent);
                    } else {
                        color = label.getColor();
                        if (color != null && !"".equals(color)) {
                            textView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
                        }
                        viewGroup = btbidToTarget.get(targetBtbid);
                    }


                    // A saved parent that no longer exists leaves the label out of the view
                    // entirely.
                    if (viewGroup == null) {
                        Log.e("BOOKTAB", "La label " + k + " ha un parent " + parent + " che non trovo..");
                    } else {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        viewGroup.addView(textView, layoutParams);
                    }
                }
                k++;
            }
        }


        ArrayList<Img> imgs = draggableExercise.getImgs();
        if (imgs != null) {
            // Images continue the shared counter, so the first image id follows the last label id.
            int labelId;
            for (int i = 0; i < imgs.size(); i++) {

                Img img = imgs.get(i);
                String originalKey;
                String name = img.getUri();
                String path = mUnit.getUnitBasePath() + File.separator + name;
                ImageView imageView = new ImageView(mContext);
                imageView.setTag(img);

                labelId = k + 32100;
                imageView.setId(labelId);
                if (!mReadOnly) {
                    imageView.setOnTouchListener(new ItemDraggableListener());
                }

                int w;
                int h;
                if (img.isPdf()) {
                    //Setta bitmap da pdf
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Renders the first page of the PDF
                    Document document = new Document();
                    int res = document.Open(path, null);
                    if (res < 0) {
                        Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                        // A PDF that fails to open aborts the whole method, so remaining images
                        // are not added.
                        return;
                    }
                    float originalPdfWidth = document.GetPageWidth(0);
                    w = (int) (originalPdfWidth * mScaleFactor);
                    float originalPdfHeight = document.GetPageHeight(0);
                    h = (int) (originalPdfHeight * mScaleFactor);
                    // The page is rendered at the scaled width; the transparency pass then
                    // replaces the source bitmap, which is recycled.
                    Bitmap pdfBitmap = PDFutil.createPageBitmap(0, document, w, 0, true);
                    int transparent = -1;
                    Bitmap bitmap = ImageUtil.createTransparentBitmapFromBitmap(pdfBitmap, transparent);
                    pdfBitmap.recycle();

                    imageView.setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = ImageUtil.getBitmapFromFile(path);
                    w = bitmap.getWidth();
                    h = bitmap.getHeight();
                    w = (int) (w * mScaleFactor);
                    h = (int) (h * mScaleFactor);

                    // Resizes only when scaling changed the width, avoiding a copy at scale 1.
                    if (w != bitmap.getWidth()) {
                        Bitmap resized = ImageUtil.resizeBitmap(bitmap, w, h);
                        imageView.setImageBitmap(resized);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }


                int x = (int) (img.getX() * mScaleFactor);
                int y = (int) (img.getY() * mScaleFactor);


                imageView.setTag(R.id.original_x_pos, x);
                imageView.setTag(R.id.original_y_pos, y);
                imageView.setTag(R.id.original_w_pos, w);
                imageView.setTag(R.id.original_h_pos, h);
                int parent = -1;
                String targetBtbid = "";
                if (!mBtbidEnable) {
                    // Legacy keys for images use k, not i, so their index continues after the
                    // labels.
                    originalKey = exKey + "#drg#" + k;
                    parent = prefs.getInt(originalKey, -1);
                } else {
                    String json = prefs.getString(img.getBtbid(), null);
                    Log.d("BOOKTAB", "draggable: " + json);
                    if (json != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            targetBtbid = jsonObject.optString("target", "");
                            if (!targetBtbid.equals("")) {
                                parent = 0;
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                params.leftMargin = x;
                params.topMargin = y;
                if (parent < 0) {
                    mRelativeLayout.addView(imageView, params);
                } else {
                    ViewGroup viewGroup = null;
                    if (!mBtbidEnable) {
                        viewGroup = (ViewGroup) mRelativeLayout.findViewById(parent);
                    } else {
                        viewGroup = btbidToTarget.get(targetBtbid);
                    }

                    if (viewGroup == null) {
                        Log.e("BOOKTAB", "La label " + k + " ha un parent " + parent + " che non trovo..");
                    } else {
                        // Inside a target the image keeps its scaled size and margins from its
                        // start position.
                        viewGroup.addView(imageView, params);
                    }
                }

                k++;
            }
        }

    }

}
