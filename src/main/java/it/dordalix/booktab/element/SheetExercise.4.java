package it.dordalix.booktab.element;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BrowserActivity;
import it.dordalix.booktab.activity.MapsActivity;
import it.dordalix.booktab.activity.PlusBookLandingActivity;
import it.dordalix.booktab.activity.SheetActivity;
import it.dordalix.booktab.fragments.VideoPlayerFragment;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.ExerciseInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

// Manages the interactive elements of a sheet: links, text inputs, audio buttons and videos.
public class SheetExercise implements ExerciseInterface, OnResizableViewActionListener, OnVideoPlayerActionListener, ResourceMissingInterface,
		ReloadSheetInterface, PDFReader.PDFReaderListener {
	private BooktabApplication mApplication;
	private Activity mActivity;
	private Volume mVolume;
	private int mPageId = 0;
	private int mSheetId = 0;
	private String mSheetBtbid = "";
	private int mMultiSheetId = 0;
	private String mVolumeId;
	private Context mContext;
	private Sheet mSheet;
	private Unit mUnit;
	private boolean mVideoPlaying;
	private RelativeLayout mRelativeLayout;

	private WebView mEmbedVideoWebView;
	private boolean mVideoSubtitle = false;
	private Typeface mTypeFace;
	private boolean mReadOnly = false;
	private String mLinkMode;
	private String mSheetMode;
	private float mScaleFactor = 1.0F;
	// Plusbooks!
	private Volume.PlusBook mPlusbook = null;
	private boolean mBtbidEnable = false;
	private int mVideoPosition = 0;
	private String mUnitId;
	private ResourceMissingHandler mResourceMissingHandler;
	private VideoPlayerFragment mVideoPlayerFragment = null;

	/**
	 * Builds one ImageButton per visible link, positioned by the link's scaled x/y. The button
	 * opens a sheet, a map or another plusbook's landing page.
	 */
	private void addLinks() {
		ArrayList<Link> links = mSheet.getLinks();
		if (links.size() > 0) {
			// Sheet coordinates are in sheet units and are multiplied by this factor to get
			// pixels.
			float min_screen_dimension = mScaleFactor;
			for (Link l : links) {
				int lx = l.getX();
				int ly = l.getY();
				float ox = lx * min_screen_dimension;
				float oy = ly * min_screen_dimension;
				ImageButton link_view;

				String sourceLinkPlusbook = "";
				boolean isMyLink = true;
				String link_btbid = l.getBtbid();

				Log.d("BOOKTAB", "POPUP sheet: " + mSheetBtbid + " link: " + l.getBtbid());

				// Se sono su un plusbook gestisco i link se sono del mio
				// plusbook
				if (mPlusbook != null) {
					boolean MY_SHEET_LINK = true;
					sourceLinkPlusbook = l.getPlusbook();
					if (sourceLinkPlusbook != null) {
						// Controllo visibilità
						MY_SHEET_LINK = PlusBookUtil.isElementValid(sourceLinkPlusbook, mPlusbook.getId());
					}
					if (!MY_SHEET_LINK) {
						// Links of other plusbooks are skipped in "hidden" mode. In other modes
						// they are shown with the "write" icon and open that plusbook.
						if (mLinkMode.equals("hidden")) {
							Log.d("BOOKTAB", "Skippo link non mio e linkmode hidden");
							continue;
						} else {
							// Only the first plusbook in the comma-separated list is used as the
							// landing target.
							sourceLinkPlusbook = sourceLinkPlusbook.split(",")[0];
							isMyLink = false;
						}
					} else {
						// An empty name marks the link as belonging to the current plusbook.
						sourceLinkPlusbook = "";
					}
				} else {
					// non sono su un plusbook allora imposto il mio
					sourceLinkPlusbook = "";
				}

				String icon_id;

				if (isMyLink) {
					icon_id = l.getIcon();
				} else {
					// I link degli altri sono sempre associati a write
					icon_id = "write";
				}

				Log.d("BOOKTAB", "POPUP icon " + icon_id);

				link_view = new ImageButton(mContext);
				android.widget.RelativeLayout.LayoutParams oParams;
				// imposta icona
				if (icon_id == null) {
					// il link non ha l'icona: sfondo nero con la trasparenza del link
					int[] idim = l.getBox();
					link_view.setBackgroundColor(Color.BLACK);

					Log.d("BOOKTAB", "Link alpha: " + l.getAlpha());
					link_view.setAlpha(l.getAlpha());
					int obx = (int) (idim[0] * min_screen_dimension);
					int oby = (int) (idim[1] * min_screen_dimension);
					oParams = new android.widget.RelativeLayout.LayoutParams(obx, oby);
				} else {
					int osize_w = 0;
					int osize_h = 0;
					String linkIconFile = mUnit.getIcons().get(icon_id);
					// An icon name missing from the unit's icon map drops this link entirely.
					if (linkIconFile == null) {
						Log.e("BOOKTAB", " ^^^^^^ Riferimento all'icona " + icon_id + " inesistente! ^^^^^^^^^^ ");
						// TODO: Manage warning message.
						continue;
					}
					String linkIconFilePath = mUnit.getUnitBasePath() + File.separator + linkIconFile;
					Bitmap iconImage = ImageUtil.getBitmapFromFile(linkIconFilePath);
					int orig_h = iconImage.getHeight();
					int orig_w = iconImage.getWidth();
					// The icon is drawn at half its pixel size, then scaled. The halving is
					// integer division, so an odd size loses a pixel first: 101 px at scale 1.5
					// gives 50 * 1.5 = 75.
					osize_w = (int) (orig_w / 2 * min_screen_dimension);
					osize_h = (int) (orig_h / 2 * min_screen_dimension);

					oParams = new android.widget.RelativeLayout.LayoutParams(osize_w, osize_h);

					float scaleWidth = ((float) osize_w) / orig_w;
					float scaleHeight = ((float) osize_h) / orig_h;

					// Both ratios are exactly 1 only when half the source size times the scale
					// gives back the source size. For example, an even-sized icon at scale 2.0 is
					// used as is, with no resized copy.
					if (scaleWidth == 1 && scaleHeight == 1) {
						// Bitmap non scalata
						link_view.setImageBitmap(iconImage);
						link_view.setBackgroundColor(Color.TRANSPARENT);
					} else {
						try {
							// Matrice di scalatura
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleHeight);
							Bitmap resizedBitmap = Bitmap.createBitmap(iconImage, 0, 0, orig_w, orig_h, matrix, true);
							// Elimino bitmap precedente dalla memoria
							iconImage.recycle();
							// Associo img
							link_view.setImageBitmap(resizedBitmap);
							link_view.setBackgroundColor(Color.TRANSPARENT);
						} catch (IllegalArgumentException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (RuntimeException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (Exception e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
				if (isMyLink) {
					final SparseArray<LinkTarget> value = l.getTarget();
					// tipo 4: link a una sheet
					if (l.getType() == 4) {
						// A sheet link (type 4) takes its target from the first entry of the
						// sparse array, whatever its key.
						Sheet sheet = (Sheet) value.get(value.keyAt(0));
						boolean MY_SHEET = true;
						String sourceSheetPlusbook = null;
						if (sheet != null) {
							sourceSheetPlusbook = sheet.getPlusbook();
							if (sourceSheetPlusbook != null) {
								Log.d("BOOKTAB", "Trovato plusbook per sheet: " + sourceSheetPlusbook);
								// E' una sheet di qualche plusbook, devo quindi
								// verificarne la visibilita tramite label del
								// mio plusbook.
								MY_SHEET = PlusBookUtil.isElementValid(sourceSheetPlusbook, mPlusbook.getId());
							}
						}

						String plusbookSourceName = "";
						if (sourceSheetPlusbook != null) {
							if (!MY_SHEET) {
								// This check uses the sheet mode, not the link mode, to decide
								// whether a link to another plusbook's sheet is hidden.
								if (mSheetMode.equals("hidden")) {
									Log.d("BOOKTAB", "Skippo link non mio e linkmode hidden");
									continue;
								} else {
									plusbookSourceName = sourceSheetPlusbook.split(",")[0];
								}
							}
						}

						if (MY_SHEET) {
							// Una normale sheet di un plusbook
							link_view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// The click handler reads the page and sheet fields at click
									// time, not at build time.
									Log.d("BOOKTAB", "POPUP apro popup da " + mVolumeId + "," + mUnitId + "," + mPageId + "," + mSheetId + "," + mMultiSheetId + " TARGET: " + link_btbid);
									Intent intent = SheetActivity.getActionHandler(mContext, mVolumeId, mUnitId, mPageId, mSheetId, mMultiSheetId, link_btbid);
									mContext.startActivity(intent);
								}
							});
						} else {
							final Volume.PlusBook plusbook = mVolume.getPlusBook(plusbookSourceName);
							// e' la sheet di un altro plusbook apro il plusbook
							// altro
							link_view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbook.getDefaultSheet());
									mActivity.startActivity(intent);
								}
							});
						}

					// tipo 12: link a una mappa
					} else if (l.getType() == 12) {
						// A map link (type 12) reads the target stored under key 0, not the first
						// entry.
						final MapTarget maplink = (MapTarget) value.get(0);
						link_view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The map file is checked when clicked, not when the link is
								// built. A missing file goes to the resource handler if the
								// manifest knows it, otherwise a toast is shown.
								File fileMapPrimitive = new File(maplink.getLinkPath());
								if (!fileMapPrimitive.exists()) {
									VolumeManager volumeManager = new VolumeManager(mContext);
									String resourceId = mUnit.getBtbidReal() + "/" + maplink.getHref();
									Resource r = ManifestManager.getResourceByFile(resourceId, volumeManager, mVolume, mUnitId);
									if (r != null) {
										mResourceMissingHandler.manageResource(r, false, v);
									} else {
										// Errore nell'apertura della mappa
										Toast.makeText(mContext, "Impossibile trovare il file mappa.", Toast.LENGTH_LONG).show();
									}
								} else {
									String mapid = maplink.getBtbid();
									Intent mapIntent = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, mUnitId, getBtbid(mPageId), getPageId(mPageId), mapid, fileMapPrimitive.getAbsolutePath());
									mContext.startActivity(mapIntent);
								}
							}
						});
					}
				} else {
					// Link di un altro plusbook.
					final Volume.PlusBook plusbook = mVolume.getPlusBook(sourceLinkPlusbook);
					// Gestisco il link perchè punta ad un plusbook
					link_view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbook.getDefaultSheet());
							mActivity.startActivity(intent);
						}
					});
				}

				oParams.leftMargin = (int) ox;
				oParams.topMargin = (int) oy;

				try {
					Log.d("BOOKTAB", "Aggiungo LINK " + l.getBtbid());
					mRelativeLayout.addView(link_view, oParams);
				} catch (IllegalArgumentException e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				} catch (RuntimeException e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				} catch (Exception e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Creates one EditText per input, sized and placed from sheet units, and restores its saved
	 * text from the preferences. Read-only mode disables editing.
	 */
	private void addInputs(String oEditTextTag, SharedPreferences pref) {
		int count = 0;
		ArrayList<Input> inputArray = mSheet.getInputs();
		for (Input i : inputArray) {
			String btbid = i.getBtbid();

			EditText textInput = new EditText(mContext);

			if (mReadOnly) {
				textInput.setEnabled(false);
			}

			if (mTypeFace != null) {
				textInput.setTypeface(mTypeFace);
			}

			// Ids run 43210, 43211, … in input order, so each EditText on the sheet gets a
			// distinct id.
			textInput.setId(43210 + count);
			textInput.setSingleLine(false);

			int border_thickness = i.getBorderThickness();
			if (border_thickness > 0) {
				// bordato
				textInput.setBackgroundResource(R.drawable.rounded_edittext_states);
			} else {
				String background = i.getBackgroundColor();
				if (background != null && !"".equals(background)) {
					// non bordato con background
					textInput.setBackgroundResource(R.drawable.plain_lightgrey_edittext_states);
				} else {
					// non bordato
					textInput.setBackgroundResource(R.drawable.plain_edittext_states);
				}
			}

			int text_size_dp = 12;
			// With no width given, the field wraps its content. With no height given, it is 25
			// units scaled.
			int default_textview_width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			int default_textview_height = (int) (25 * mScaleFactor);

			int i_w = i.getW();
			int wt;
			if (i_w > 0) {
				wt = (int) (i_w * mScaleFactor);
			} else {
				wt = default_textview_width;
			}

			int i_h = i.getH();
			int ht;
			if (i_h > 0) {
				ht = (int) (i_h * mScaleFactor);

				// Text size in pixels is the box height minus 8, at least 12. For example, ht 30
				// gives 22 and ht 15 gives 12.
				float iTextSize = (float) (ht - 8);
				if (iTextSize < text_size_dp) {
					iTextSize = text_size_dp;
				}

				// The result is then capped at the EditText's default size, so a tall box never
				// enlarges the text beyond it.
				float current_size = textInput.getTextSize();
				if (current_size < iTextSize) {
					iTextSize = current_size;
				}

				textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, iTextSize);
				textInput.setPadding(2, 2, 2, 2);
			} else {
				// imposto la grandezza di default
				ht = (int) (default_textview_height);
			}
			int ox_int = (int) (i.getX() * mScaleFactor);
			int oy_int = (int) (i.getY() * mScaleFactor);
			RelativeLayout.LayoutParams mLayoutText = new RelativeLayout.LayoutParams(wt, ht);
			mLayoutText.leftMargin = ox_int;
			mLayoutText.topMargin = oy_int;
			// valore salvato nelle preferences
			String tValue = "";

			// Without btbids the saved text is keyed by tag plus position, e.g. "tag#et#2" for the
			// third input. Reordering the inputs therefore moves saved answers to other fields.
			if (!mBtbidEnable) {
				tValue = pref.getString(oEditTextTag + "#et#" + count, "");
			} else {
				// With btbids the value is a JSON object stored under the input's btbid, and its
				// "text" field is read. A parse error leaves the field empty.
				String jsondata = pref.getString(btbid, null);
				if (jsondata != null) {
					try {
						JSONObject resp = new JSONObject(jsondata);
						tValue = resp.optString("text");
					} catch (JSONException e) {

					}
				}
			}

			// An empty saved value leaves the EditText untouched rather than setting "".
			if (!tValue.equals("")) {
				textInput.setText(tValue);
			}
			mRelativeLayout.addView(textInput, mLayoutText);
			count++;
		}
	}

	/**
	 * Resolves the play, pause and stop icon paths once, then adds a button for each audio visible
	 * on the current plusbook. A missing icon stays null.
	 */
	private void addAudios() {
		ArrayList<Audio> mAudios = mSheet.getAudios();
		if (mAudios.size() > 0) {
			int count = 0;
			String unitPath = mUnit.getUnitBasePath() + File.separator;
			String pause_icon = mUnit.getIcons().get("pause");
			if (pause_icon != null) {
				pause_icon = unitPath + pause_icon;
			}

			String play_icon = mUnit.getIcons().get("play");
			if (play_icon != null) {
				play_icon = unitPath + play_icon;
			}

			String stop_icon = mUnit.getIcons().get("stop");
			if (stop_icon != null) {
				stop_icon = unitPath + stop_icon;
			}

			for (Audio a : mAudios) {
				if (mPlusbook != null) {
					// Verifico che l'audio sia visibile al plusbook
					String plusbook = a.getPlusbook();
					if (plusbook != null && !PlusBookUtil.isElementValid(plusbook, mPlusbook.getId())) {
						continue;
					}
				}

				addAudioButton(a, count, play_icon, pause_icon, stop_icon);
				// count advances only for audios shown on this plusbook, so button indices stay
				// contiguous after hidden ones are skipped.
				count++;
			}
		}
	}

	private void addVideos() {
		ArrayList<Video> videoArray = mSheet.getVideos();
		if (videoArray != null) {
			for (Video v : videoArray) {
				addVideo(v);
			}
		}
	}

	/**
	 * Adds a video in one of three forms. A local file plays in a fragment. An embed is shown in a
	 * WebView when online. When offline, the alt text is shown, linking to altlink if one is set.
	 */
	private void addVideo(Video v) {
		Toast.makeText(mContext, "ADD VIDEO DI SHEETEXERCISE.", Toast.LENGTH_LONG).show();
		if (v != null) {
			Log.d("BOOKTAB", "video.getEmbed() " + v.getEmbed() + "video.getUri()" + v.getUri());

			String path = getLinkPath(v.getUri());
			File videofile = new File(path);

			// controllo se il file esiste
			if (!videofile.exists()) {
				// se il file non esiste cerco la risorsa video nel manifest
				Log.e("BOOKTAB", "Il file video non esiste " + videofile.getAbsolutePath());
				VolumeManager volumeManager = new VolumeManager(mContext);
				String resourceId = mUnit.getBtbidReal() + "/" + v.getUri();
				Resource r = ManifestManager.getResourceByFile(resourceId, volumeManager, mVolume, mUnitId);
				Log.d("BOOKTAB", "Video resource: " + resourceId);
				// File still not downloaded
				if (r != null) {
					mResourceMissingHandler.manageResource(r, false, null);
				} else {
					Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
				}
			} else {
				// Se il file video alla fine esiste
				int x = v.getX();
				int y = v.getY();
				int w = v.getW();
				int h = v.getH();
				boolean centered = v.isCentered();

				float moltiplyBy = mScaleFactor;
				int ox_int = (int) (x * moltiplyBy);
				int oy_int = (int) (y * moltiplyBy);
				// A width of 0 means no size was declared, so the real size is read from the file.
				// If prepare fails, w and h stay 0.
				if (w == 0) {
					MediaPlayer player;
					try {
						player = new MediaPlayer();
						player.setDataSource(path);
						player.prepare();
						w = player.getVideoWidth();
						h = player.getVideoHeight();
						Log.d("BOOKTAB", "w: " + w);
						Log.d("BOOKTAB", "h: " + h);
						player.release();
					} catch (IOException e) {
						Log.d("BOOKTAB", e.getMessage());
					}
				}
				// w ed h del video
				int wr = (int) (w * moltiplyBy);
				int hr = (int) (h * moltiplyBy);
				// The video is shrunk to the layout width, keeping its aspect ratio. The height is
				// computed before wr is overwritten: wr 1200 and hr 600 in an 800-wide layout give
				// hr 400 and wr 800. A width of 0 (layout not yet measured) skips this step.
				if (mRelativeLayout.getWidth() > 0 && wr > mRelativeLayout.getWidth()) {
					hr = hr * mRelativeLayout.getWidth() / wr;
					wr = mRelativeLayout.getWidth();
					Log.d("BOOKTAB", "wr > mRelativeLayout.getWidth()  hr: " + hr + " wr: " + wr);
				}

				RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(wr, hr);
				vParams.leftMargin = ox_int;
				vParams.topMargin = oy_int;
				if (centered) {
					vParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// A centered video with no y offset gets a top margin of 20 units scaled by
					// the sheet factor.
					if (oy_int == 0)
						vParams.topMargin = (int) (20 * moltiplyBy);
				}

				Log.d("BOOKTAB", "DIMENSIONI PARENT LARGHEZZA" + mRelativeLayout.getWidth() + " ALTEZZA: " + mRelativeLayout.getHeight() + " altezza rel wr:" + wr);
				Log.d("BOOKTAB", "LARGHEZZA VIDEO: " + w);
				Log.d("BOOKTAB", "ALTEZZA VIDEO: " + h);
				Log.d("BOOKTAB", "X VIDEO: " + x);
				Log.d("BOOKTAB", "Y VIDEO: " + y);
				Log.d("BOOKTAB", "VIDEO CENTRATO: " + centered);
				// A null uri means the video is an embed.
				if (v.getUri() != null) {
					RelativeLayout rly = new RelativeLayout(mContext);
					// The container is added to the layout before the fragment transaction,
					// because the transaction looks up its container by this id.
					rly.setId(R.id.sheet_relative_layout_video_id);
					mRelativeLayout.addView(rly, vParams);
					FragmentManager fragmentManager = mActivity.getFragmentManager();
					mVideoPlayerFragment = new VideoPlayerFragment();
					// commit() runs asynchronously. The position, subtitle and play calls that
					// follow act on the fragment object before it is attached.
					fragmentManager.beginTransaction().add(R.id.sheet_relative_layout_video_id, mVideoPlayerFragment, "videoplayer").commit();
					mVideoPlayerFragment.setCurrentPosition(mVideoPosition);
					mVideoPlayerFragment.setSubtitleActive(mVideoSubtitle);
					if (mVideoPlaying) {
						Log.d("BOOKTAB", "SheetActivity chiamo startPlay " + mVideoPosition);
						mVideoPlayerFragment.startPlay();
					}
				} else if (mApplication.getInternetHelper().checkConnectivity()) {
					Log.d("BOOKTAB", "ANDROID VERSION " + Build.VERSION.RELEASE);
					if (Build.VERSION.SDK_INT < 19) {
						// Prima della 4.4 aggiungo sopra il video un link per aprirlo esternamente
						vParams.topMargin = 0;
						// Below API 19 a bar of height tf sits above the iframe, and the iframe
						// keeps the total height. With hr 330 and tf 30, the iframe is 300 high
						// and wr * 300 / 330 wide.
						int tf = (int) (30 * mScaleFactor);
						int iframe_height = hr - tf;
						int iframe_width = wr * iframe_height / (iframe_height + tf);

						vParams = new RelativeLayout.LayoutParams(iframe_width, iframe_height);
						vParams.leftMargin = ox_int;
						vParams.topMargin = 0;
						// The iframe is placed below the link bar through the bar's id, so the bar
						// must be added to the same RelativeLayout.
						vParams.addRule(RelativeLayout.BELOW, R.id.tv_link_workaround_bug_video);

						TextView textLink = new TextView(mContext);
						textLink.setId(R.id.tv_link_workaround_bug_video);
						textLink.setText("Se non visualizzi correttamente il video clicca quì");
						textLink.setBackgroundColor(Color.BLUE);
						textLink.setTextColor(Color.WHITE);
						textLink.setGravity(Gravity.CENTER);

						RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(iframe_width, tf);
						textParams.topMargin = oy_int;
						textParams.leftMargin = ox_int;

						String embed = v.getEmbed();
						String srcStr = "src";
						// The URL starts two characters after "src", skipping the '=' and the
						// opening quote, and ends at the next double quote.
						int init = embed.indexOf(srcStr) + srcStr.length() + 2;
						int end = embed.indexOf("\"", init + 1);
						String url = embed.substring(init, end);

						Log.d("BOOKTAB", "url video " + url);

						final String tmpUrl = url;
						textLink.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tmpUrl)));

							}
						});
						mRelativeLayout.addView(textLink, textParams);
					}

					mEmbedVideoWebView = new WebView(mContext);
					mEmbedVideoWebView.setWebChromeClient(new WebChromeClient());
					mEmbedVideoWebView.setBackgroundColor(Color.BLUE);
					WebSettings webSettings = mEmbedVideoWebView.getSettings();
					webSettings.setJavaScriptEnabled(true);

					// The viewport initial-scale is the inverse of the sheet scale. At scale 2.0
					// it is 0.5, so the embed is not scaled twice.
					String embed_content = "<html><head><meta name=\"viewport\" content=\"initial-scale=" + 1 / mScaleFactor + "\" /></head>" + "<body style=\"margin: 0; padding: 0;\">"
							+ v.getEmbed() + "</body></html>";
					Log.d("BOOKTAB", embed_content);
					mEmbedVideoWebView.loadData(embed_content, "text/html", "UTF-8");
					mRelativeLayout.addView(mEmbedVideoWebView, vParams);
				} else {
					Log.w("BOOKTAB", "EmbedVideo ma OFFLINE");

					TextView wTAlt = new TextView(mContext);

					wTAlt.setBackgroundColor(Color.WHITE);
					wTAlt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					wTAlt.setGravity(Gravity.CENTER);
					wTAlt.setText(v.getAlt());
					final String altlink = v.getAltlink();
					if (altlink != null && !"".equals(altlink)) {
						wTAlt.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = BrowserActivity.getActionHandler(mContext, altlink);
								mActivity.startActivity(i);
							}
						});
					}
					mRelativeLayout.addView(wTAlt, vParams);
				}
			}
		}
	}

}
