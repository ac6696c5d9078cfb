package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Checkbox;
import it.dordalix.booktab.element.DraggableItem;
import it.dordalix.booktab.element.Img;
import it.dordalix.booktab.element.Label;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Target;
import it.dordalix.booktab.element.TickableItem;
import it.dordalix.booktab.element.Trigger;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.exercise.HiddenExercise;
import it.dordalix.booktab.exercise.TickableExercise;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.tool.TickBoxManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.FontUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

public class SheetActivity extends Activity implements
		OnResizableViewActionListener, OnVideoPlayerActionListener,
		ResourceMissingInterface, ReloadSheetInterface,
		PDFReader.PDFReaderListener, MenuFragmentInterface {
	
	private float mScaleFactor = 1.0f;
	private String mInitialExercisesStatus = "normal";
	
	private boolean mBtbidEnable = false;
	private boolean mTickableChanged = false;
	
	private RelativeLayout mRelativeLayout;
	private Typeface mTypeFace;
	private Volume mVolume;
	private String mVolumeId;
	private String mUnitId;
	private Unit mUnit;
	private Sheet mSheet;
	private Activity mContext;
	private boolean mReadOnly = false;
	
	
	private final class ItemDraggableListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
						view);
				// The view itself is the drag's local state, and it is hidden while it is dragged.
				view.startDrag(ClipData.newPlainText("", ""), shadowBuilder, view, 0);
				view.setVisibility(View.INVISIBLE);
				return true;
			} else {
				return false;
			}
		}
	}
	
	private void addDraggableExerciseVersionOne(DraggableExercise draggableExercise, String prefix, SharedPreferences sp){
		Log.d("BOOKTAB", "addDraggableExerciseVersionOne");
		ArrayList<DraggableItem> draggableItems = draggableExercise.getItems();

		// Mappa contenente id del target e layout associato
		HashMap<String, ViewGroup> targetLayouts = new HashMap<String, ViewGroup>();

		for (int i = 0; i < draggableItems.size(); i++) {
			DraggableItem draggableItem = draggableItems.get(i);
			
			Target target = draggableItem.getTarget();
			if (target != null) {
				int x = (int) (target.getX() * mScaleFactor);
				int y = (int) (target.getY() * mScaleFactor);
				int w = (int) (target.getW() * mScaleFactor);
				int h = (int) (target.getH() * mScaleFactor);
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
						w, h);
				lparam.leftMargin = x;
				lparam.topMargin = y;

				boolean useFlowLayout = false;

				// A FlowLayout is used when an item has more than one label or image, so several
				// dropped pieces can wrap inside one target.
				if (draggableItem.getLabels().size() > 1
						|| draggableItem.getImgs().size() > 1)
					useFlowLayout = true;

				ViewGroup dragItemLayout;

				if (useFlowLayout) {
					dragItemLayout = new FlowLayout(mContext);
					((FlowLayout) dragItemLayout).setMarginOut(10);
				} else {
					dragItemLayout = new LinearLayout(mContext);
					((LinearLayout) dragItemLayout)
							.setOrientation(LinearLayout.VERTICAL);
					((LinearLayout) dragItemLayout).setGravity(Gravity.CENTER);
				}

				// Target layouts take ids 32200 + item index, and the legacy "#drg#" preference
				// stores that id, so a saved value such as 32203 means the target of item 3. Item
				// views use 32100 + a running count, so the two ranges overlap once there are 100
				// or more item views.
				dragItemLayout.setId(32200 + i);
				dragItemLayout.setTag("DRG" + i);
				if (mBtbidEnable) {
					dragItemLayout.setTag(R.id.btbid, target.getBtbid());
					// In btbid mode targets are looked up by the target's btbid rather than by
					// view id. A duplicate btbid keeps only the last layout.
					targetLayouts.put(target.getBtbid(), dragItemLayout);

					Log.d("BOOKTAB", "Aggiungo DRG" + i + " target_id " + target.getBtbid());
				}
				dragItemLayout.setOnDragListener(new MyDragListener(draggableExercise, useFlowLayout));
				mRelativeLayout.addView(dragItemLayout, lparam);
			}
		}


		// The exercise-level status is kept in a field and read later by other code. A missing
		// entry or bad JSON leaves the previous value unchanged.
		String stringStatus = sp.getString(draggableExercise.getBtbid(), null);
    if (stringStatus != null)
      try {
        mInitialExercisesStatus = (new JSONObject(stringStatus)).optString("status", "normal");
        Log.d("BOOKTAB", "draggableExercise " + mInitialExercisesStatus);
      }
      catch (JSONException e) { }

		// itemCount runs across all labels and then all images of every item. It keys the legacy
		// "#drg#"/"#drgc#" preferences and the item view ids, so changing the order of items,
		// labels or images in the content breaks saved placements.
		int itemCount = 0;
		for (int i = 0; i < draggableItems.size(); i++) {
			DraggableItem draggableItem = draggableItems.get(i);
			
			
			ArrayList<Label> labels = draggableItem.getLabels();
			if (labels != null) {
				for (int j = 0; j < labels.size(); j++) {
					Label l = labels.get(j);
					TextView textView = new TextView(mContext);
					if (mTypeFace != null) {
						textView.setTypeface(mTypeFace);
					}
					textView.setText(l.getText());
					textView.setTag("DRG" + i);
					textView.setId(32100 + itemCount);

					int x = (int) (l.getX() * mScaleFactor);
					int y = (int) (l.getY() * mScaleFactor);


					// Font size precedence: the label's Android size, then the exercise size, then
					// the volume default, then the label's generic size. If none is above 0, the
					// TextView's current size is kept.
					float fSize = textView.getTextSize();
					if (l.getAndroidFontSize() > 0) {
						fSize = l.getAndroidFontSize();
					} else if (draggableExercise.getFontSize() > 0) {
						fSize = draggableExercise.getFontSize();
					} else if (mVolume.getDraggableFontSize() > 0) {
						fSize = mVolume.getDraggableFontSize();
					} else if (l.getFontSize() > 0) {
						fSize = l.getFontSize();
					}
					setTextEditFontSize(textView, fSize);

					// The original position is kept in tags so the item can be put back where it
					// started.
					textView.setTag(R.id.original_x_pos, new Integer(x));
					textView.setTag(R.id.original_y_pos, new Integer(y));
					if (!mReadOnly) {
						// In sola lettura non permetto il trascinamento
						textView.setOnTouchListener(new ItemDraggableListener());
					}
					int parent = -1;
					String targetId = "";

          if (!mBtbidEnable) {
            parent = sp.getInt(prefix + "#drg#" + itemCount, -1);
          } else {
            stringStatus = sp.getString(draggableItem.getBtbid(), null);
            Log.d("BOOKTAB", "draggable: " + stringStatus);
            if (stringStatus != null)
              try {
                targetId = (new JSONObject(stringStatus)).optString("target", "");
                // Any non-empty saved target marks the item as already placed. The 0 only flags
                // this, and the layout is then looked up by targetId.
                if (!targetId.equals(""))
                  parent = 0;
              }
              catch (JSONException e) { }
          }


					RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// An item with no saved placement goes at its scaled original spot, with the
					// colour from the content. A placed item takes the colour saved with its
					// placement (legacy mode), or black when none was saved.
					if (parent < 0) {
						String cString = l.getColor();
						if (cString != null && !"".equals(cString)) {
							textView.setTextColor(Color
									.parseColor(StringUtil.parseColor(cString)));
						}
						lparam.leftMargin = x;
						lparam.topMargin = y;
						mRelativeLayout.addView(textView, lparam);
					} else {
						// Metto la label dentro il DragItemLayout (ViewGroup)
						ViewGroup parentView;

            if (!mBtbidEnable) {
              int c = sp.getInt(prefix + "#drgc#" + itemCount, Color.BLACK);
              textView.setTextColor(c);

              parentView = (ViewGroup) mRelativeLayout.findViewById(parent);
            }
            else {
              parentView = targetLayouts.get(targetId);
            }


						// If a saved parent no longer exists the label is logged and left off the
						// sheet entirely.
						if (parentView == null) {
							Log.e("BOOKTAB", "La label " + itemCount
											+ " ha un parent " + parent
											+ " che non trovo.."
							);
						} else {
							parentView.addView(textView, lparam);
						}
					}
					itemCount++;
				}
			}
			
			ArrayList<Img> imgs = draggableItem.getImgs();
			if (imgs != null) {
				for (int j = 0; j < imgs.size(); j++) {
					Img imgItem = imgs.get(j);
					String uri = imgItem.getUri();
					if (uri.equals("")) {
						BTLogger.postLog(
								mContext,
								"E' stato parsato un draggable con un estensione non riconosciuta",
                getErrorDetail(uri),
                null);
						// An empty image uri stops the whole method, so no later items of this
						// exercise are built.
						return;
					}
					String path = mUnit.getUnitBasePath() + File.separator
							+ uri;
					ImageView image = new ImageView(mContext);
					image.setTag("DRG" + i);
					image.setId(32100 + itemCount);
					if (!mReadOnly) {
						image.setOnTouchListener(new ItemDraggableListener());
					}
					int x = (int) (imgItem.getX() * mScaleFactor);
					int y = (int) (imgItem.getY() * mScaleFactor);
					int h;
					int w;
					if (imgItem.isPdf()) {
						image.setScaleType(ImageView.ScaleType.FIT_XY);
						Document doc = new Document();
						// A PDF that fails to open also aborts the rest of the exercise. Its width
						// and height come from page 0 scaled, for example 200 x 1.5 = 300 px.
						if (doc.Open(path, null) < 0) {
							Toast.makeText(this, R.string.error_open_pdf,
									Toast.LENGTH_LONG).show();
							return;
						}
						w = (int) (doc.GetPageWidth(0) * mScaleFactor);
						h = (int) (doc.GetPageHeight(0) * mScaleFactor);
						image.setImageBitmap(PDFutil.createPageBitmap(0, doc, w, 0, true));
					} else {
						Bitmap img = ImageUtil.getBitmapFromFile(path);
						int o_w = img.getWidth();
						int o_h = img.getHeight();
						w = (int) (o_w * mScaleFactor);
						h = (int) (o_h * mScaleFactor);

						// Se la dimensione non cambia, non fare il resize, per
						// favore
						if (w != o_w) {
							Bitmap bm = ImageUtil.resizeBitmap(img, w, h);
							image.setImageBitmap(bm);
						} else {
							image.setImageBitmap(img);
						}
					}
					
					
					
					image.setTag(R.id.original_x_pos, new Integer(x));
					image.setTag(R.id.original_y_pos, new Integer(y));
					image.setTag(R.id.original_w_pos, new Integer(w));
					image.setTag(R.id.original_h_pos, new Integer(h));

					int parentId = -1;
					String targetId = "";
          if (!mBtbidEnable) {
            parentId = sp.getInt(prefix + "#drg#" + itemCount, -1);
          } else {
            stringStatus = sp.getString(draggableItem.getBtbid(), null);
            if (stringStatus != null)
              try {
                targetId = (new JSONObject(stringStatus)).optString("target", "");
                if (!targetId.equals(""))
                  parentId = 0;
              }
              catch (JSONException e) { }
          }


					RelativeLayout.LayoutParams lparm = new RelativeLayout.LayoutParams(
							w, h);
					if (parentId < 0) {
						lparm.leftMargin = x;
						lparm.topMargin = y;
						mRelativeLayout.addView(image, lparm);
					} else {
						ViewGroup parentView;

            if (!mBtbidEnable) {
              parentView = (ViewGroup) mRelativeLayout.findViewById(parentId);
              if (parentView == null) {
                Log.e("BOOKTAB", "L'immagine " + itemCount
                                + " ha un parent " + parentId
                                + " che non trovo..");
              }
            } else {
              parentView = targetLayouts.get(targetId);
              if (parentView == null) {
                Log.e("BOOKTAB", "L'immagine " + itemCount
                      + " ha un target " + targetId
                      + " che non trovo..");
              }
            }

						if (parentView != null)
							parentView.addView(image, lparm);
					}

					itemCount++;
				}
			}
		}
	}

  /**
   * Returns null when btbid storage is off, so callers must check it before writing.
   */
  private SharedPreferences.Editor getEditorNew() {
    if (!mBtbidEnable)
      return null;

    return this.getSharedPreferences(
        "SheetPrefs#new#"
            + mVolumeId
            + "#"
            + mUnitId,
        Context.MODE_PRIVATE).edit();
  }
	
	private void addTickableExercise(String prefix, SharedPreferences sp) {
		ArrayList<TickableExercise> tickableExercises = mSheet.getTickableExercises();
		if (tickableExercises == null) {
			return;
		}
		for (int i = 0; i < tickableExercises.size(); i++) {
			TickableExercise te = tickableExercises.get(i);
			if (te == null) continue;

			// stato iniziale dell'esercizio
      final String exercise_btbid = te.getBtbid();
      if (mBtbidEnable) {
        final String content = sp.getString(exercise_btbid, null);
        if (content != null)
          try {
            mInitialExercisesStatus = (new JSONObject(content)).optString("status", "normal");
            Log.d("BOOKTAB", "TickableExercise " + exercise_btbid + " " + mInitialExercisesStatus);
          } catch (JSONException e) {
          }
      }

			ArrayList<TickableItem> ti = te.getItems();
			if (ti == null) continue;
			TickBoxManager tbm = new TickBoxManager();
			tbm.setFeedback(te.isFeedback());

			for (int j = 0; j < ti.size(); j++) {
        // Positional id for the legacy (non-btbid) keys: items.size()*i + j, e.g. 3 items per
        // exercise gives exercise 2, item 1 the id 7. It stays unique only while every exercise
        // has the same number of items, and the same value, plus 11000, becomes the view id.
        int ID = ti.size()*i+j;
				TickableItem tickItem = ti.get(j);
				Checkbox c = tickItem.getCheckbox();

        String b_id = c.getBtbid();

				TickBox tb = new TickBox(mContext);
				tb.setBackgroundResource(R.drawable.traccia_nera);
				
				String label = c.getLabel();
				
				if (label != null && !"".equals(label)) {
					if (mTypeFace != null) tb.setTypeface(mTypeFace);
					
					float fontSize = tb.getTextSize();
					Log.d("BOOKTAB", "label: " + label + 
							" mScaleFactor: " + mScaleFactor + 
							" fontSize: " + fontSize + "px -> " +
							FontUtils.pixelsToSp(mContext, fontSize));
					tb.setText(label);
					
					if (mScaleFactor < 1) {
						float fr = fontSize * mScaleFactor;
						Log.d("BOOKTAB", "font: " + fontSize + " fr: " + fr);
						
						tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, fr);
					} else if (mScaleFactor == 1 && fontSize > 16) {
						tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
					}
				}

				final TickBox vcb = tb;
				tb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleTickBox((TickBox) v);
						mInitialExercisesStatus = "normal";
            Log.d("BOOKTAB", "Exercise cambio stato => normal");
            SharedPreferences.Editor ed = getEditorNew();
            if (ed != null) {
              // A click resets the whole exercise to "normal" in the btbid store, so a later load
              // restores each box from its own saved entry.
              ed.putString(exercise_btbid, "{\"exercise_btbid\":\"" + exercise_btbid + "\"," +
                  "\"type\": \"exercise_status\", \"status\": \"normal\"}");
              ed.commit();
            }
						mTickableChanged = true;
					}
				});

        if (!mReadOnly) {
          // Outside read-only mode this replaces the listener set just above with an identical
          // one, since a view keeps only one click listener. The box stays clickable either way.
          tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              toggleTickBox((TickBox) v);
              mInitialExercisesStatus = "normal";
              Log.d("BOOKTAB", "Exercise cambio stato => normal");
              SharedPreferences.Editor ed = getEditorNew();
              if (ed != null) {
                ed.putString(exercise_btbid, "{\"exercise_btbid\":\"" + exercise_btbid + "\"," +
                    "\"type\": \"exercise_status\", \"status\": \"normal\"}");
                ed.commit();
              }
              mTickableChanged = true;
            }
          });
        }

        boolean checked = false;
        int color = R.drawable.traccia_nera;

        // A "solved" status read from the exercise entry skips any restore, so every box starts
        // unchecked with the plain background. The status carries over from earlier exercises
        // unless this exercise's entry sets it again.
        if (!mInitialExercisesStatus.equals("solved")) {
          if (!mBtbidEnable) {
            checked = sp.getBoolean(prefix + "#tckbl#" + ID, false);
            color = sp.getInt(prefix + "#tckblc#" + ID, R.drawable.traccia_nera);
          } else {
            final String content = sp.getString(b_id, null);
            if (content != null) {
              Log.d("BOOKTAB", "tickable " + b_id + " : " + content);
              try {
                JSONObject co = new JSONObject(content);
                // If the entry exists but has no "checked" field, the box counts as checked. Only
                // a checked box takes the stored "color", which falls back to the ticked drawable.
                checked = co.optBoolean("checked", true);
                if (checked) {
                  color = co.optInt("color", R.drawable.spunta_traccia_nera);
                } else {
                  color = R.drawable.traccia_nera;
                }
              } catch (JSONException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
              }
            }
          }
        }

        // The saved colour is a drawable resource id. If it no longer resolves, the plain
        // background is used instead of failing.
        try {
          tb.setBackgroundResource(color);
        } catch (Resources.NotFoundException e) {
          tb.setBackgroundResource(R.drawable.traccia_nera);
        }
        tb.setChecked(checked);

				String check_group = c.getGroup();
				if (check_group != null && !"".equals(check_group)) {
                    tbm.addTickBox(check_group, tb);
				    tb.setOnCheckedChangeListener(tbm);
                } else if (te.isFeedback()) {
					// Feedback exercises without an explicit group share this single fixed group
					// key inside the exercise's own manager.
					tbm.addTickBox("#X#X#X#", tb);
					tb.setOnCheckedChangeListener(tbm);
				}
				
				// The view id is offset by 11000 from the preference index, so the index 7 becomes
				// the view id 11007. The offset is added after the "#tckbl#" and "#tckblc#" keys
				// are read, so those keys use the unshifted value.
				ID += 11000;
				tb.setId(ID);
				tb.setTag(R.id.check_box_correct_answer, Boolean.valueOf(c.isCorrect()));
				
				int x = (int) (c.getX() * mScaleFactor);
				int y = (int) (c.getY() * mScaleFactor);
				
				int w = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (c.getWidth() > 0) {
					w = (int) (c.getWidth() * mScaleFactor);
				}
				int h = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (c.getHeight() > 0) {
					h = (int) (c.getHeight() * mScaleFactor);
				}
				RelativeLayout.LayoutParams lparam_button = new RelativeLayout.LayoutParams(
						w, h);
				lparam_button.leftMargin = x-(0);
				lparam_button.topMargin = y-(0);
				mRelativeLayout.addView(tb, lparam_button);

				// Aggiungo il pulsantino trasparente sopra la tick
				// che ne inoltra il click alla tickbox
				if (!mReadOnly) {
					Trigger t = tickItem.getTrigger();

					if (t != null) {
						lparam_button = new RelativeLayout.LayoutParams(
								(int) (t.getWidth() * mScaleFactor),
								(int) (t.getHeight() * mScaleFactor));
						lparam_button.leftMargin = (int) (t.getX() * mScaleFactor);
						lparam_button.topMargin = (int) (t.getY() * mScaleFactor);
						final Button button = new Button(mContext);

						button.setBackgroundColor(Color.TRANSPARENT);

						mRelativeLayout.addView(button, lparam_button);

						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								vcb.performClick();
							}
						});
					}
				}
			}
		}
	}


	private void addHiddenExercises(String sheetPrefix, SharedPreferences prefs) {
		ArrayList<HiddenExercise> hidden = mSheet.getHiddenExercises();
		if (hidden == null) return;
		for (int i = 0; i < hidden.size(); i++) {
			HiddenExercise he = hidden.get(i);
			addHiddenExercise(sheetPrefix, prefs, he, i);
		}
	}
}
