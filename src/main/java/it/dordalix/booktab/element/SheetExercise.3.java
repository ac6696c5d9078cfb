package it.dordalix.booktab.element;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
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
import it.dordalix.booktab.activity.VideoPlayerActivity;
import it.dordalix.booktab.exercise.DraggableExercise;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ExerciseListener;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.BooktabUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PDFutil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;

import java.io.File;
import java.util.ArrayList;

public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener {

	private Context mContext;
	private String mVolumeId;
	private RelativeLayout mRelativeLayout;
	private Volume mVolume;
	private String mUnitId;
	private ResourceMissingHandler mResourceMissingHandler;
	private Sheet mSheet;
	private ExerciseListener mExerciseListener;
	private Unit mUnit;
	private UnitResourceManager mUnitResourceManager;
	private int mPageId = 0;
	private boolean mAborting = false;
	private float mScaleFactor = 1;

	/**
	 * Puts a version-two draggable exercise back to its starting layout. It empties the targets,
	 * then moves every label and image back to its origin.
	 */
	private void resetDraggableVersionTwo(DraggableExercise draggableExercise) {
		
		// rimetto i target a visibility "invisible"
		for (Target target : draggableExercise.getTargets()) {
			// In version two the target wrapper id is 32200 plus the target's own id, not its
			// position in the list.
			ViewGroup wrapper = (ViewGroup) mExerciseListener.getViewById(target.getId()+32200);
			if (wrapper != null) {
				if (wrapper.getChildCount() > 0) {
					View imgView = wrapper.getChildAt(0);
					imgView.setPadding(0, 0, 0, 0);
					imgView.setVisibility(View.INVISIBLE);
				}
			}
		}

		ArrayList<Label> theLabels = draggableExercise.getLabels();
		int id = 0;
		if (theLabels != null) {
			for (int i = 0; i < theLabels.size(); i++) {

				// id di partenza per draggable drag item view e' 32100, va da li in avanti
				TextView labelTextView = (TextView) mExerciseListener.getViewById(id+32100);
				if (labelTextView != null) {

					Label label = theLabels.get(i);

					// A view that still has a parent cannot be added to another layout, so it is
					// detached first and then added again at its starting point on
					// mRelativeLayout.
					ViewGroup labelContainer = (ViewGroup) labelTextView.getParent();
					labelContainer.removeView(labelTextView);

					String color = label.getColor();
					if ((color != null) && (!"".equals(color))) {
						// Color.parseColor throws IllegalArgumentException on a string it does not
						// accept. Nothing catches it here, unlike in addBoxes.
						labelTextView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
					} else {
						labelTextView.setTextColor(Color.BLACK);
					}

					// Label coordinates are stored unscaled. For example, x = 200 with
					// mScaleFactor 0.75 gives a margin of 150 pixels. The cast truncates toward
					// zero.
					int x = (int) (label.getX() * mScaleFactor);
					int y = (int) (label.getY() * mScaleFactor);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = x;
					params.topMargin = y;

					labelTextView.setVisibility(View.VISIBLE);
					
					mRelativeLayout.addView(labelTextView, params);

					id++;

				}
			}
		}

		ArrayList<Img> theImgs = draggableExercise.getImgs();
		if (theImgs != null) {
			for (int i = 0; i < theImgs.size(); i++) {
				
				// id di partenza per draggable drag item view e' 32100, va da li in avanti
				ImageView imageView = (ImageView) mExerciseListener.getViewById(id+32100);
				ViewGroup imgContainer = (ViewGroup) imageView.getParent();
				imageView.setVisibility(View.INVISIBLE);
				imgContainer.removeView(imageView);

				// These tags hold the position and size that were saved when the image was placed.
				// They are already in screen pixels, so they are not multiplied by mScaleFactor
				// again. If a tag is missing, unboxing null throws.
				int x = (int) imageView.getTag(R.id.original_x_pos);
				int y = (int) imageView.getTag(R.id.original_y_pos);
				int w = (int) imageView.getTag(R.id.original_w_pos);
				int h = (int) imageView.getTag(R.id.original_h_pos);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;
				mRelativeLayout.addView(imageView, params);
				imageView.setVisibility(View.VISIBLE);

				id++;
			}
		}
		
	}

	/**
	 * Version-one reset. Labels and images belong to each DraggableItem rather than to the
	 * exercise.
	 */
	private void resetDraggableVersionOne(DraggableExercise draggableExercise) {

		ArrayList<DraggableItem> theItems = draggableExercise.getItems();

		// rimetto i target a visibility "invisible"
		for (int i = 0; i < theItems.size(); i++) {

			DraggableItem draggableItem = theItems.get(i);
			if (draggableItem.getTarget() != null) {
				// Here the target wrapper id is 32200 plus the position of the item in the list.
				// Items without a target leave their number unused, so the ids are not contiguous.
				ViewGroup wrapper = (ViewGroup) mExerciseListener.getViewById(i+32200);
				if (wrapper != null) {
					if (wrapper.getChildCount() > 0) {
						View imgView = wrapper.getChildAt(0);
						imgView.setPadding(0, 0, 0, 0);
						imgView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		// Versions one and two both number the drag views from 32100 in document order: every
		// label of an item, then every image, then the next item. The counter must advance in
		// exactly that order, or a view gets the data of another item.
		int id = 0;  // in ogni draggableItem puo esserci piu' di una label! l'id serve per handling univoco per poterle rigenerare
		for (int i = 0; i < theItems.size(); i++) {


			DraggableItem draggableItem = theItems.get(i);
			
			// labels
			ArrayList<Label> theLabels = draggableItem.getLabels();
			if (theLabels != null) {
				for (int n = 0; n < theLabels.size(); n++) {

					// id di partenza per draggable drag item view e' 32100, va da li in avanti
					TextView labelTextView = (TextView) mExerciseListener.getViewById(id+32100);
					if (labelTextView != null) {

						Label label = theLabels.get(n);

						ViewGroup labelContainer = (ViewGroup) labelTextView.getParent();
						labelContainer.removeView(labelTextView);

						String color = label.getColor();
						if ((color != null) && (!"".equals(color))) {
							labelTextView.setTextColor(Color.parseColor(StringUtil.parseColor(color)));
						} else {
							labelTextView.setTextColor(Color.BLACK);
						}
						Log.d("BOOKTAB", "DRAGGABLE v1 LABEL reset fontsize: "+ labelTextView.getTextSize());

						int x = (int) (label.getX() * mScaleFactor);
						int y = (int) (label.getY() * mScaleFactor);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.leftMargin = x;
						params.topMargin = y;

						labelTextView.setVisibility(View.VISIBLE);

						mRelativeLayout.addView(labelTextView, params);

						id++;
					}
				}
			}

			// images
			ArrayList<Img> theImgs = draggableItem.getImgs();
			if (theImgs != null) {
				for (int n = 0; n < theImgs.size(); n++) {

					// id di partenza per draggable drag item view e' 32100, va da li in avanti
					ImageView imageView = (ImageView) mExerciseListener.getViewById(id+32100);
					if (imageView != null) {

						ViewGroup imgContainer = (ViewGroup) imageView.getParent();

						imageView.setVisibility(View.INVISIBLE);
						imgContainer.removeView(imageView);

						int x = (int) imageView.getTag(R.id.original_x_pos);
						int y = (int) imageView.getTag(R.id.original_y_pos);
						int w = (int) imageView.getTag(R.id.original_w_pos);
						int h = (int) imageView.getTag(R.id.original_h_pos);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
						params.leftMargin = x;
						params.topMargin = y;

						mRelativeLayout.addView(imageView, params);
						imageView.setVisibility(View.VISIBLE);
					}
					
					// The counter advances even when the image view is missing, so later images
					// keep their numbers. The label loop above advances only on a hit, so one
					// missing label shifts every id after it.
					id++;					
				}
				
				
			}
		}
	}

	/**
	 * Adds the sheet's images. A path ending in .pdf is drawn from its first page. Any other path
	 * is loaded as a bitmap.
	 */
	private void addImages() {

		ArrayList<Img> theImgs = mSheet.getImgs();
		for (Img img : theImgs) {

			int x = img.getX();
			int y = img.getY();

			float targetScaleFactor = mScaleFactor;

			int finalX = (int)(x * targetScaleFactor);
			int finalY = (int)(y * targetScaleFactor);

			String link = img.getUri();
			String imagePath = mUnit.getUnitBasePath() + File.separator + link;
			imagePath = FileUtil.guessImg(imagePath);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = finalX;
			params.topMargin = finalY;

			ImageView sheetObject = new ImageView(mContext);

			// FileUtil.guessImg may change the path, so this extension test sees the path it
			// returns, not the raw uri.
			if (imagePath.endsWith(".pdf")) {

				sheetObject.setScaleType(ImageView.ScaleType.FIT_XY);

				Document doc = new Document();
				int res = doc.Open(imagePath, null);
				if (res < 0) {
					Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
					// If one PDF fails to open, the method returns, so images later in the list
					// are not added either.
					return;
				}

				Bitmap bitImp = PDFutil.createPageBitmap(0, doc, (int) doc.GetPageWidth(0), 0, true);

				sheetObject.setImageBitmap(bitImp);

				// A centered image fills the whole layout inside a centering wrapper, so its x and
				// y are ignored.
				if (img.isCentered() == true) {

					LinearLayout imageLayout = new LinearLayout(mContext);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					imageLayout.setGravity(Gravity.CENTER);
					imageLayout.addView(sheetObject, params2);

					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					mRelativeLayout.addView(imageLayout, params3);

				} else {
					mRelativeLayout.addView(sheetObject, params);
				}


			} else {
				Bitmap myBitmap = ImageUtil.getBitmapFromFile(imagePath);

				// ridimensiona l'immagine solo se il fattore di scala la riduce
				if (mScaleFactor < 1) {
					// If getBitmapFromFile returns null, this throws.
					int w = myBitmap.getWidth();
					int h = myBitmap.getHeight();
					float targetWidth = w * targetScaleFactor;
					float targetHeight = h * targetScaleFactor;
					sheetObject.setImageBitmap(ImageUtil.resizeBitmap(myBitmap, (int) targetWidth, (int) targetHeight));
				} else {
					sheetObject.setImageBitmap(myBitmap);
				}

				if (img.isCentered() == true) {

					LinearLayout imageLayout = new LinearLayout(mContext);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					imageLayout.setGravity(Gravity.CENTER);
					imageLayout.addView(sheetObject, params2);

					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

					mRelativeLayout.addView(imageLayout, params3);

				} else {
					mRelativeLayout.addView(sheetObject, params);
				}
			}
		}
	}

	/**
	 * Adds one Button per box, placed and sized by mScaleFactor. The Box is kept as the tag so the
	 * click handler can read it back.
	 */
	private void addBoxes() {

		ArrayList<Box> theBoxes = mSheet.getBoxes();
		if (theBoxes.size() > 0) {

			for (Box box : theBoxes) {

				int x = box.getX();
				int y = box.getY();
				int w = box.getW();
				int h = box.getH();

				Log.d("BOOKTAB", "Added box at x: "+x+" y: "+y);

				// posizione e dimensioni del box scalate con mScaleFactor
				w = (int) (w * mScaleFactor);
				h = (int) (h * mScaleFactor);

				x = (int) (x * mScaleFactor);
				y = (int) (y * mScaleFactor);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;

				Button box_btn = new Button(mContext);
				box_btn.setTag(box);

				String box_color = box.getColor();

				if ((box_color != null) && !box_color.equals("")) {

					box_color = StringUtil.parseColor(box_color);

					try {
						box_btn.setBackgroundColor(Color.parseColor(box_color));

						float alpha = box.getAlpha();
						// Alpha is applied only below 1, so values of 1 or more leave the default
						// opacity.
						if (alpha < 1f) {
							box_btn.setAlpha(alpha);
						}

					} catch (Exception e) {
						Log.e("BOOKTAB", e.getMessage());
						int defaultColor = Color.WHITE;
						box_btn.setBackgroundColor(defaultColor);
					}
				} else {

					// A box with no color is fully transparent, so it still responds to clicks but
					// draws only its alpha.
					box_btn.setBackgroundColor(0x00000000);

					float alpha = box.getAlpha();
					if (alpha < 1f) {
						box_btn.setAlpha(alpha);
					}
				}

				mRelativeLayout.addView(box_btn, params);

				box_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.d("BOOKTAB", "cliccato box su sheetactivity");

						Box box = (Box) v.getTag();

						// The actions are checked in order: opensheet, then popup, then video.
						// Opensheet wins when it is 0 or more; a negative value means the box
						// opens no sheet.
						int opensheet = box.getOpensheet();
						if (opensheet >= 0) {

							changeMultiSheet(opensheet);

						} else {

							String openpopup = box.getOpenpopup();
							if (openpopup != null) {

								Log.d("BOOKTAB", "[OPENPOPUP] Box di tipo link per openpopup dentro uno sheet: " + openpopup);

								if (mUnitResourceManager == null) {
									mUnitResourceManager = new UnitResourceManager(mContext.getApplicationContext());
								}

								BooktabUtil.openPage(mContext, mUnit, openpopup, true, mPageId);

							} else {

								Video video = box.getVideo();
								if (video != null) {
									// The video path is built from the volume base path and the
									// unit id, not from mUnit.getUnitBasePath().
									String mediaUri = mVolume.getBasePath() + File.separator + mUnitId + File.separator + video.getUri();
									File mediaFile = new File(mediaUri);
									if (mediaFile.exists() == false) {

										VolumeManager volumeManager = new VolumeManager(mContext);
										Volume.UnitV theUnit = mVolume.getUnit(mUnitId);

										Resource resource = ManifestManager.getResourceByFileGuessingExtension(volumeManager, mVolume, mUnitId, video.getUri(), mContext);
										if (resource != null) {

											// va tentato download, sospendo sheet
											mAborting = true;
											mResourceMissingHandler.manageResource(resource, false, null);
											return;
										} else {

											// theUnit is not checked for null before getBtbid().
											Log.e("BOOKTAB", "impossibile trovare il file " + theUnit.getBtbid() + File.separator + video.getUri());
											Toast.makeText(mContext, R.string.error_open_image, Toast.LENGTH_LONG).show();
											mExerciseListener.doFinish();
											return;
										}
									}

									Intent intent = VideoPlayerActivity.getActionHandler(mContext, mVolumeId, video.getBtbid(), getLinkPath(video.getUri()), video.getStartAt(), video.getStopAt(), video.getSubtitles());
									mContext.startActivity(intent);
								}

								// apertura url esterno
								String browser = box.getBrowser();
								if (browser != null) {
									try {
										Uri uri = Uri.parse(browser);
										mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
									} catch (Exception e) {
										Log.e("BOOKTAB", "Errore aprendo [" + browser + "] : " + e.getMessage());
										Toast.makeText(mContext, "Impossibile aprire l'URL richiesto", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
				});
			}
		}
	}
}
