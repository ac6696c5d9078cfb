package it.dordalix.booktab.element;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import it.dordalix.booktab.R;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.FlowLayout;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener,
        OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface,
		PDFReader.PDFReaderListener {
	private Context mContext;
	private RelativeLayout mRelativeLayout;
	private ExerciseListener mExerciseListener;
	private Sheet mSheet;
	private int mPageId = 0;
	private int mSheetId = 0;
	private int mMultiSheetId = 0;
	private Unit mUnit;
	private String mUnitId;
	private String mUnitBtbid;
	private String mVolumeId;
	PageHandler mDelayedRenderer;
	private Volume mVolume;
	private Activity mActivity;
    private ShapeManager mShapeManager;
	private boolean mDownloaderBound;

	private float mScaleFactor = 1.0f;

	private Typeface mTypeFace;
	private View mTouchedView;

	private String mInitialExercisesStatus = "normal";
	private String mCurrentState = null;
	private StateQueueManager mStateQueueManager = null;
	private boolean mBtbidEnable = false;
	private boolean mReadOnly = false;

    @Override
    public void setChangedActiveView(View view) {
        onResetTouchedView();
    }

    private void onResetTouchedView() {
        if (mTouchedView!=null) {
            if (mTouchedView instanceof Resizable) {
                ((Resizable) mTouchedView).setActive(false);
                mTouchedView.invalidate();
            }
        }
        mTouchedView = null;
    }


    private final class ItemDraggableListener implements View.OnTouchListener {
	    @Override
	    public boolean onTouch(View view, MotionEvent motionEvent) {
		    // Only ACTION_DOWN starts a drag and is consumed; every other event returns false so
		    // it can be handled elsewhere.
		    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			    ClipData dragData = ClipData.newPlainText("", "");
			    //Instantiates the drag shadow builder.
			    View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
			    //Starts the drag
			    view.startDrag(dragData,  // the data to be dragged
					    myShadow,  // the drag shadow builder
					    view,      // the dragged view as local state
					    0          // flags (not currently used, set to 0)
			    );
			    view.setVisibility(View.INVISIBLE);
			    return true;
		    } else {
			    return false;
		    }
	    }
    }

	private void addDraggableExerciseVersionOne(DraggableExercise de, String baseKeyName,
                                                SharedPreferences sharedPref) {
		Log.d("BOOKTAB","addDraggableExerciseVersionOne");
		ArrayList<DraggableItem> diL = de.getItems();
		HashMap<String,ViewGroup> targetsMap = new HashMap<>();
		Target currentTarget;
		for (int i = 0; i < diL.size(); i++) {
			DraggableItem currentItem = diL.get(i);
			// Sistema ourPosition...
			currentTarget = currentItem.getTarget();
			if (currentTarget == null) {
				continue;
			}
			// Target geometry is stored unscaled and multiplied by mScaleFactor here;
			// saveShapesDelayed divides by the same factor. For example, x = 200 at scale 0.5 is
			// placed at 100 px.
			int ourPositionX = (int) (currentTarget.getX() * mScaleFactor);
			int ourPositionY = (int) (currentTarget.getY() * mScaleFactor);
			int ourPositionW = (int) (currentTarget.getW() * mScaleFactor);
			int ourPositionH = (int) (currentTarget.getH() * mScaleFactor);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ourPositionW, ourPositionH);
			params.leftMargin = ourPositionX;
			params.topMargin = ourPositionY;
			ViewGroup mvg;
			// A target that may hold more than one label or image uses a FlowLayout so dropped
			// children wrap; a single-item target centers its child in a vertical LinearLayout.
			boolean isMultiline = currentItem.getLabels().size() > 1 || currentItem.getImgs().size() > 1;
			if (isMultiline) {
				mvg = new FlowLayout(mContext);
				((FlowLayout) mvg).setMarginOut(10);
			} else {
				mvg = new LinearLayout(mContext);
				((LinearLayout) mvg).setOrientation(LinearLayout.VERTICAL);
				((LinearLayout) mvg).setGravity(Gravity.CENTER);
			}
			// Target containers take ids from 32200 up and draggable items from 32100 up. The
			// non-btbid saved state stores these ids, so findViewById(idLabelPlace) below depends
			// on this numbering staying the same, and more than 100 items would run into the
			// container range.
			mvg.setId(32200 + i);
			mvg.setTag("DRG" + i);
			if (mBtbidEnable) {
				mvg.setTag(R.id.btbid, currentTarget.getBtbid());
				targetsMap.put(currentTarget.getBtbid(), mvg);
				Log.d("BOOKTAB","Aggiungo DRG"+i+" target_id "+currentTarget.getBtbid());
			}
			mvg.setOnDragListener(new MyDragListener(de,isMultiline));
			mRelativeLayout.addView(mvg, params);
		}

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Stato iniziale dell'esercizio
        String status = sharedPref.getString(de.getBtbid(), null);
        if (status != null) {
            try {
				JSONObject obj = new JSONObject(status);
				this.mInitialExercisesStatus = obj.optString("status", "normal");
                Log.d("BOOKTAB", "draggableExercise " + this.mInitialExercisesStatus);
			} catch (JSONException ignored) {}
        }
		// j counts labels and images together across all items, so it gives each draggable view
		// its id (32100 + j) and its "#drg#" preference key. Changing the order of labels before
		// images would shift every saved key.
		int j = 0;
		for (int i=0; i<diL.size(); i++) {
			DraggableItem currentItem = diL.get(i);
			ArrayList<Label> lL = currentItem.getLabels();
			if (lL != null) {
				for (int k = 0; k < lL.size(); k++) {
					Label label = lL.get(k);
					TextView tw = new TextView(mContext);
					if (mTypeFace != null){
						tw.setTypeface(mTypeFace);
					}
					tw.setText(label.getText());
					tw.setTag("DRG" + i);
					tw.setId(32100+j);
					int ourPositionX = (int) (label.getX() * mScaleFactor);
					int ourPositionY = (int) (label.getY() * mScaleFactor);
					float defaultFontSize = tw.getTextSize();
					// Font size priority: the label's Android size, then the exercise size, then
					// the volume's draggable size, then the label's generic size, and otherwise
					// the TextView default, which is only shrunk when scale < 1.
					if (label.getAndroidFontSize() > 0) {
						final float fs = label.getAndroidFontSize();
						Log.d("BOOKTAB", "Load fontSize da label AndroidFontSize: " + fs);
						// Below scale 1 the size is scaled and set in raw pixels, so 20 at scale
						// 0.75 becomes 15 px. At scale 1 or more it is set unscaled in dip, so the
						// text is not enlarged.
						if (mScaleFactor < 1) {
                            float rfs = fs * mScaleFactor;
                            Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
                        } else
							tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
					}
					else
					if (de.getFontSize() > 0) {
						final float fs = de.getFontSize();
						Log.d("BOOKTAB", "Load DraggableFontSize da draggableExercise: " + fs);
						if (mScaleFactor < 1) {
                            float rfs = fs * mScaleFactor;
                            Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
                        } else
							tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
					}
					else
                    if (mVolume.getDraggableFontSize() > 0) {
                        final float fs = mVolume.getDraggableFontSize();
                        Log.d("BOOKTAB", "Load DraggableFontSize da volume: " + (fs));
                        if (mScaleFactor < 1) {
                            float rfs = fs * mScaleFactor;
                            Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
                        } else
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
                    } else
					if (label.getFontSize() > 0) {
						final float fs = label.getFontSize();
						Log.d("BOOKTAB", "Load fontSize da label: " + fs);
						if (mScaleFactor < 1) {
							float rfs = fs * mScaleFactor;
							Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + fs + " >> " + rfs);
							tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, rfs);
						} else
							tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
					} else {
                        if (mScaleFactor < 1) {
							float fs = defaultFontSize * mScaleFactor;
							Log.d("BOOKTAB", "DRAGGABLE v1 LABEL Resize " + defaultFontSize + " >> " + fs);
                            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
						}
                    }
					tw.setTag(R.id.original_x_pos,ourPositionX);
					tw.setTag(R.id.original_y_pos, ourPositionY);
					if (!mReadOnly)
						tw.setOnTouchListener(new ItemDraggableListener());
					// In btbid mode any non-empty saved "target" just sets this to 0 to mark it as
					// placed; the actual container is then looked up by target btbid in
					// targetsMap, not by id.
					int idLabelPlace = -1; // -1 not placed, >= 0 placed in a target
                    String strTarget="";
					if (!mBtbidEnable) {
						idLabelPlace = sharedPref.getInt(baseKeyName + "#drg#" + j,-1);
                    }
					else {
						String label_status = sharedPref.getString(currentItem.getBtbid(), null);
                        Log.d("BOOKTAB","draggable: "+label_status);
						if (label_status != null) {
							try {
                                JSONObject obj = new JSONObject(label_status);
                                strTarget = obj.optString("target", "");
                                if (!strTarget.equals("")) {
                                    idLabelPlace = 0;
                                }
                            } catch (JSONException ignored) {}
                        }
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (idLabelPlace < 0) { // Metto label da sola..
						String ourColor = label.getColor();
						if (ourColor != null && !"".equals(ourColor))
							tw.setTextColor(Color.parseColor(StringUtil.parseColor(ourColor)));
						params.leftMargin = ourPositionX;
						params.topMargin = ourPositionY;
						mRelativeLayout.addView(tw, params);
					} else { // Se ho un parent..
						ViewGroup v;
						if (!mBtbidEnable) {
							// The saved text color only applies to labels placed through the
							// legacy id scheme; it defaults to opaque black.
							tw.setTextColor(sharedPref.getInt(baseKeyName + "#drgc#" + j, 0xff000000));
                        	v = (ViewGroup) mRelativeLayout.findViewById(idLabelPlace);
						}
						else {
                            v = targetsMap.get(strTarget);
						}
						// If the saved parent no longer exists, the label is logged and not added
						// to any layout.
						if (v == null) {
							Log.e("BOOKTAB","La label "+j+" ha un parent "+idLabelPlace+" che non trovo..");
						} else {
							v.addView(tw, params);
						}
					}
					j++;
				}
			}
			ArrayList<Img> iL = currentItem.getImgs();
			if (iL != null) {
				for (int k = 0; k < iL.size(); k++) {
					Img img = iL.get(k);
					String imgName = img.getUri();
					// An empty image uri stops the whole method, so images and labels after it are
					// not built.
					if (imgName.equals("")) {
						BTLogger.postLog(mContext, "E' stato parsato un draggable con un estensione non riconosciuta", getErrorDetail(imgName), null);
						return;
					}
					String fileName = mUnit.getUnitBasePath() + File.separator + imgName;
					ImageView targetImg = new ImageView(mContext);
					int width;
					int height;
					targetImg.setTag("DRG" + i);
					targetImg.setId(32100 + j);
					if (!mReadOnly)
					    targetImg.setOnTouchListener(new ItemDraggableListener());

					if (img.isPdf()) {
						targetImg.setScaleType(ImageView.ScaleType.FIT_XY);

						Document doc = new Document();
						int errorCode = doc.Open(fileName, null);
						// If the PDF fails to open, the user sees a toast and every remaining item
						// is skipped.
						if (errorCode < 0) {
							Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
							return;
						}

						width = (int) (doc.GetPageWidth(0) * mScaleFactor);
						height = (int) (doc.GetPageHeight(0) * mScaleFactor);
						// The page is rendered at the scaled width, and white is then made
						// transparent so only the drawn content shows over the sheet.
						Bitmap b = PDFutil.createPageBitmap(0, doc, width, 0, true);
                        Bitmap sheetBitmap = ImageUtil.createTransparentBitmapFromBitmap(b,Color.WHITE);
                        // The intermediate bitmap is recycled after the transparent copy has been
                        // made from it.
                        b.recycle();
                        targetImg.setImageBitmap(sheetBitmap);
					} else {
						Bitmap originalBM = ImageUtil.getBitmapFromFile(fileName);
						width = originalBM.getWidth();
						height = originalBM.getHeight();
						width = (int) (width * mScaleFactor);
						height = (int) (height * mScaleFactor);
						// Resizing only happens when the width changes; at scale 1 the decoded
						// bitmap is used as it is.
						if (width != originalBM.getWidth()) {
							targetImg.setImageBitmap(ImageUtil.resizeBitmap(originalBM, width, height));
						} else {
							targetImg.setImageBitmap(originalBM);
						}
					}

					int ourPositionX = (int) (img.getX() * mScaleFactor);
					int ourPositionY = (int) (img.getY() * mScaleFactor);
					targetImg.setTag(R.id.original_x_pos, ourPositionX);
					targetImg.setTag(R.id.original_y_pos, ourPositionY);
					// Original position and size are kept as tags so a dragged view can be
					// restored or re-laid out later.
					targetImg.setTag(R.id.original_w_pos, width);
					targetImg.setTag(R.id.original_h_pos, height);
                    String strTarget="";
					int idLabelPlace = -1;
					if (!mBtbidEnable)
					    idLabelPlace =	sharedPref.getInt(baseKeyName + "#drg#" + j,-1);
					else {
						String label_status = sharedPref.getString(currentItem.getBtbid(), null);
						if (label_status != null) {
							try {
								JSONObject obj = new JSONObject(label_status);
								strTarget = obj.optString("target", "");
								if (!strTarget.equals("")) {
									idLabelPlace = 0;
								}
							} catch (JSONException ignored) {}
						}
					}
					ViewGroup placer = null;
					if (idLabelPlace >= 0) {
						// Se ho un parent..
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

						if (!mBtbidEnable) {
							placer =	(ViewGroup) mRelativeLayout.findViewById(idLabelPlace);
							if (placer == null) {
								Log.e("BOOKTAB","L'immagine "+j+" ha un parent "+idLabelPlace+" che non trovo..");
							}
                        } else {
                            placer = targetsMap.get(strTarget);
                            if (placer == null) {
                                Log.e("BOOKTAB","L'immagine "+j+" ha un target "+strTarget+" che non trovo..");
                            }
						}
						if (placer != null)
							placer.addView(targetImg, params);
					} else {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
						params.leftMargin = ourPositionX;
						params.topMargin = ourPositionY;
						mRelativeLayout.addView(targetImg, params);
					}
					j++;
				}
			}
		}
		///////////////////////////////////////////////////////////////////////////////////////////////
    }

	private String getBtbid() {
		if (mSheet.getBtbid()!=null)
			return mSheet.getBtbid();
		else {
			Log.d("BOOKTAB","btbid dell sheet nullo");
			// When the sheet has no btbid of its own, this builds a fallback URN from volume,
			// unit, page, sheet and multi-sheet ids.
			return "urn:"+mVolumeId+":"+mUnitId+":"+mPageId+":"+mSheetId+":"+mMultiSheetId;
		}
	}

	private void saveShapes() {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				saveShapesDelayed();
			}
		};
		// Saving is deferred by 100 ms on mDelayedRenderer, presumably so that layout params
		// reflect the finished move or resize when they are read.
		mDelayedRenderer.postDelayed(action, 100);
	}

	/**
	 * This reverses the display scaling so stored shapes are independent of the zoom: 150 px at
	 * scale 1.5 gives 100. mScaleFactor must not be 0.
	 */
	private int getNotScaledLength(float lengthInPixels) {
		return (int) (lengthInPixels / mScaleFactor);
	}

	private void saveShapesDelayed() {
		// 55600 is the id of the shapes layer
		RelativeLayout shapesLayer = (RelativeLayout) mExerciseListener.getViewById(55600);
		if (shapesLayer==null) {
			Log.e("BOOKTAB","shapesLayer di sheet nulla");
			return;
		}
		View shapeViewChild;
		RelativeLayout.LayoutParams rllp;
		Shape currentShape;
		int i = 0;
		// A manual index is used because children without a Shape tag, and untouched ShapeViews,
		// are skipped with continue and still need i++.
		while (i < shapesLayer.getChildCount()) {
			shapeViewChild = shapesLayer.getChildAt(i);

			if (shapeViewChild instanceof ShapeView) {
				ShapeView sv = (ShapeView) shapeViewChild;
				rllp = (RelativeLayout.LayoutParams) shapeViewChild.getLayoutParams();
				currentShape = (Shape) shapeViewChild.getTag();
				if (currentShape == null) {
					Log.d("BOOKTAB", "Trovato figlio di tipo "+shapeViewChild.getClass().getCanonicalName()+
							" ma senza UUID");
					i++;
					continue;
				}

				if (!sv.isTouched()) {
					Log.d("BOOKTAB", "ShapeView non toccata");
					i++;
					continue;
				}

				currentShape.setX(getNotScaledLength(rllp.leftMargin));
				currentShape.setBTBID(getBtbid());
				currentShape.setY(getNotScaledLength(rllp.topMargin));
				currentShape.setW(getNotScaledLength(rllp.width));
				currentShape.setH(getNotScaledLength(rllp.height));
				// The z order is the child index in the shapes layer, so reordering children
				// changes the saved stacking.
				currentShape.setZ(i);
				currentShape.setRotation(shapeViewChild.getRotation());

				mShapeManager.save(currentShape);
				// Shape changes are queued for sync only in btbid mode and only when a current
				// state and queue manager exist.
				if (mBtbidEnable && mCurrentState != null && mStateQueueManager != null) {
					Log.d("BOOKTAB","SYNC shape "+currentShape.getUUID()+" modificato");
					mStateQueueManager.queue(mCurrentState,
							currentShape.getUUID(),
							"update",
							"annotation",
							mVolumeId,
							mUnitBtbid,
							"shape");
				}
			}
			i++;
		}
	}

	protected void doBindDownloaderService() {
		mContext.getApplicationContext().bindService(new Intent(mActivity,
				ResourceDownloaderService.class), mResourceDownloaderConnection, Context.BIND_AUTO_CREATE);
		// The flag tracks that bindService was requested, so unbind is only attempted once per
		// bind.
		mDownloaderBound = true;
	}

	protected void doUnbindDownloaderService() {
		if (mDownloaderBound) {
			// Detach our existing connection.
			mContext.getApplicationContext().unbindService(mResourceDownloaderConnection);
			mDownloaderBound = false;
		}
	}

}
