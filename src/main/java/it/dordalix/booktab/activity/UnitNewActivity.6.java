package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.element.BrowserLinkTarget;
import it.dordalix.booktab.element.Callout;
import it.dordalix.booktab.element.DictionaryTarget;
import it.dordalix.booktab.element.ExerciseTarget;
import it.dordalix.booktab.element.ExternalLinkTarget;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.MapTarget;
import it.dordalix.booktab.element.OpenAutomaticIndexTarget;
import it.dordalix.booktab.element.OpenPageTarget;
import it.dordalix.booktab.element.OpenPopupTarget;
import it.dordalix.booktab.element.PDFLinkTarget;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.QtiBaseTarget;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.ToggleTarget;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.VideoLinkTarget;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.PageBoxManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import org.w3c.dom.Node;

public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener,
		OnStoppableViewActionListener, UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener,
		OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener{

	// Fields
	private ImageButton mButtonToBeCliked;
	private String mLinkMode;
	private ResourceMissingHandler mResourceMissingHandler;
	private String mSheetMode;
	private Unit mUnit;
	private UnitBase mUnitBase;
	private String mUnitId;
	private int mPageId = 0;
	private int multiSheetId = 0;
	private int mLinkId = -1;
	private int mPageForLinkId = -1;
	private String m_link_btbid = null;
	float mCurrentScale = 1.0F;
	private String mCurrentState = null;
	private StateQueueManager mStateQueueManager = null;
	private boolean mBtbidEnable = false;
	private Volume.PlusBook mPlusbook = null;

	/**
	 * Adds one button per link of the page to rl, placed and sized by mCurrentScale, and wires
	 * each click to its link type. Links that fail the plusbook check either disappear (hidden
	 * mode) or send the user to the landing page of the owning plusbook.
	 */
	private void addLinks(RelativeLayout rl, Page page, int pageID){
		final ArrayList<Link> links = page.getLinks();
		// The scale is read once, so every button on this page uses the same factor even if
		// mCurrentScale changes while the loop runs.
		final float scale = mCurrentScale;
		Log.d("BOOKTAB", "SCALE: " + scale);
		if (links != null){
			// Plusbook
			boolean plusbook_to_show = false;
			Iterator<Link> i = links.iterator();
			// counter is the position of the link in page.getLinks(). It is compared with mLinkId
			// and passed on as sheetID, so skipped links still increment it to keep later
			// positions aligned with the list.
			int counter = 0;
			while (i.hasNext()) {
				Link current_link = i.next();
				String plusbook_link = null;
				// Without an active plusbook every link is shown normally. With one, a link that
				// carries a plusbook attribute not valid for the active id is either skipped or
				// redirected.
				if (mPlusbook != null) {
					plusbook_link = current_link.getPlusbook();
					if (plusbook_link != null) {
						if (!PlusBookUtil.isElementValid(plusbook_link, mPlusbook.getId())) {
							// In "hidden" link mode a link belonging to another plusbook gets no
							// button at all.
							if (mLinkMode.equals("hidden")) {
								counter++;
								continue;
							}
							plusbook_to_show = false;
							// The attribute may list several ids separated by commas; only the
							// first is used to pick the landing plusbook for the redirect.
							plusbook_link = plusbook_link.split(",")[0];
						}
						else
						{
							plusbook_to_show = true;
							// An empty plusbook_link means no redirect; it is only looked up when
							// plusbook_to_show is false.
							plusbook_link = "";
						}
					}
					else {
						plusbook_to_show = true;
						plusbook_link = "";
					}
				}
				else {
					plusbook_to_show = true;
					plusbook_link = "";
				}

				// Se c'e' da aprire automaticamente un link della pagina...
				boolean mustOpen = false;
				// mPageForLinkId of -1 means no link is waiting to be opened. It is reset as soon
				// as the match is found, so the pending link is taken at most once.
				if (mPageForLinkId >= 0)
				{
					Log.d("BOOKTAB", "Ho un link da aprire");
					if (pageID == mPageForLinkId){
						Log.d("BOOKTAB", "Questa è la pagina per il link");
						if(counter == mLinkId) {
							Log.d("BOOKTAB", "Questo è il link da aprire");
							mustOpen = true;
							mPageForLinkId = -1;
						}
					}
				}

				// Se e' il link passato come parametro uso il flag per aprirlo automaticamente
				boolean autoOpen = false;
				// The link named by m_link_btbid is clicked automatically after its button is
				// added, and the drawer layout is made visible for it.
				if (m_link_btbid != null && m_link_btbid.equals(current_link.getBtbid())){
					findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);
					autoOpen = true;
				}
				int x = current_link.getX();
				int y = current_link.getY();
				// Link coordinates are in unscaled page units. For example, x = 100 at scale 1.5
				// gives a left margin of 150 px.
				float xf = x * scale;
				float yf = y * scale;

				// Icona
				String scItemId = current_link.getIcon();
				ImageButton btn3 = new ImageButton(mContext);
				Bitmap bmp1 = null;
				RelativeLayout.LayoutParams layoutParams3 = null;
				// Links without an icon become a black box of the link's alpha, sized from box[0]
				// (width) and box[1] (height) times the scale.
				if (scItemId == null){
					// Nessuna icona -> uso il box
					int[] box = current_link.getBox();
					btn3.setAlpha(current_link.getAlpha());
					btn3.setBackgroundColor(Color.BLACK);
					layoutParams3 = new RelativeLayout.LayoutParams((int)(box[0] * scale), (int)(box[1] * scale));
				}
				else{
					// Usa l'icona
					String icon = (String) mUnit.getIcons().get(scItemId);
					if (icon == null){
						Log.e("BOOKTAB", " ^^^^^^ Riferimento all'icona " + scItemId + " inesistente! ^^^^^^^^^^ ");
						counter++;
						// An icon id missing from the unit's icon table skips the link, and the
						// position counter still advances.
						continue;
					}
					bmp1 = ImageUtil.getBitmapFromFile(mUnit.getUnitBasePath() + File.separator + icon);
					if (bmp1 == null){
						Log.d("Non ho trovato icona " + icon);
						continue;
					}
					int imgHeight = bmp1.getHeight();
					int imgWidth = bmp1.getWidth();
					// DIMENSIONE 1/2
					int w = (int) ((imgWidth / 2) * scale);
					int h = (int) ((imgHeight / 2) * scale);
					layoutParams3 = new RelativeLayout.LayoutParams(w, h);
					// Memorizza fattore di scala da applicare all'immagine
					float scaleWidth = ((float) w) / imgWidth;
					float scaleHeight = ((float) h) / imgHeight;
					if (scaleWidth == 1 && scaleHeight == 1) {
						btn3.setImageBitmap(bmp1);
						btn3.setBackgroundColor(Color.TRANSPARENT);
					} else {
						try {
							// Applica la scalatura
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleHeight);
							// The filtered copy replaces the source bitmap, which is recycled
							// right after to free its pixel memory. bmp1 must not be used past
							// this point.
							Bitmap resizedBitmap = Bitmap.createBitmap(bmp1, 0, 0, imgWidth, imgHeight, matrix, true);
							bmp1.recycle();
							// Visualizza
							btn3.setImageBitmap(resizedBitmap);
							btn3.setBackgroundColor(Color.TRANSPARENT);
						} catch (IllegalArgumentException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (RuntimeException e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						} catch (Exception e) {
							Log.e("BOOKTAB", e.getMessage(), e);
						}
					}
				}
				final String linkBtbid = current_link.getBtbid();
				if(plusbook_to_show) {
					final SparseArray<LinkTarget> target = current_link.getTarget();
					// Sheet (4) o qti (9)
					if (current_link.getType() == 4 || current_link.getType() == 9) {
						// Determino il tipo del link
						String evsendtype = "";
						if(current_link.getType() == 4) evsendtype = "sheet";
						else if(current_link.getType() == 9) evsendtype = "qti";
						// Verifica plusbook
						String sheet_plusbook = "";
						boolean plusbook_to_show2 = true;
						ExerciseTarget exercise = (ExerciseTarget) target.get(target.keyAt(0));
						// The exercise-level plusbook check runs only when the link has exactly
						// one target.
						if (target.size() == 1) {
							String plusbook_link2 = null;
							if (exercise != null) {
								plusbook_link2 = exercise.getPlusbook();
							}
							if (plusbook_link2 != null) {
								Log.d("BOOKTAB", "Trovato plusbook per sheet: " + plusbook_link2);
								if (mPlusbook != null) {
									if (!PlusBookUtil.isElementValid(plusbook_link2, mPlusbook.getId())) {
										// mSheetMode plays for exercises the role that mLinkMode
										// plays for links: "hidden" drops the button.
										if (mSheetMode.equals("hidden")) {
											Log.d("BOOKTAB", "Skippo link non mio e linkmode hidden");
											continue;
										}
										plusbook_to_show2 = false;
										sheet_plusbook = plusbook_link2.split(",")[0];
									}
								}
							}
						}
						if(plusbook_to_show2){
							// Ascolto per click
							final int sheetID = counter;
							final String finalType = evsendtype;
							btn3.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Evento per il click di un link (qti o hotpotatoes)
									if (linkBtbid != null){
										queueClickEvent(linkBtbid, finalType);
									}
									Intent intent;
									// Sheet targets open SheetActivity directly. Other exercise
									// targets need their htm file to exist on disk before
									// ExerciseActivity is started.
									if(exercise instanceof Sheet){
										intent = SheetActivity.getActionHandler(mContext, mVolumeId, mUnitId, page.getId(), sheetID, multiSheetId);
									}
									else {
										String exerciseHref = null;
										// Legge l'attributo href del tag link del manifest cioe' proprio l'href del file htm
										Node exerciseNode = ((QtiBaseTarget) exercise).getNode();
										Node hrefNode = exerciseNode.getAttributes().getNamedItem("href");
										if (hrefNode != null){
											exerciseHref = hrefNode.getNodeValue();
										}
										if(mUnit.isObfuscated()) {
											exerciseHref = mUnit.getEntryFileMap(exerciseHref);
										}
										if(exerciseHref == null) {
											Log.e("BOOKTAB", "Non trovo tag href e/o entry in filesmap");
											Toast.makeText(mContext, "Impossibile aprire il qti.", Toast.LENGTH_LONG).show();
											return;
										}
										String exercisePath = mUnit.getUnitBasePath() + File.separator + exerciseHref;
										File exerciseHtmFile = new File(exercisePath);
										// A missing file is handed to mResourceMissingHandler when
										// the manifest knows the resource, so it can be fetched.
										// Otherwise the user only gets a toast.
										if (!exerciseHtmFile.exists()){
											// Risorsa mancante
											VolumeManager vobj = new VolumeManager(mContext);
											Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + exerciseHref, vobj, mVolume, mUnitId);
											if (resource != null){
												mResourceMissingHandler.manageResource(resource, false, v);
											}
											else{
												Toast.makeText(mContext, "Impossibile caricare il qti.", Toast.LENGTH_LONG).show();
											}
											return;
										}
										intent = ExerciseActivity.getActionHandler(mContext, mVolumeId, mUnitId, page.getId(), sheetID, multiSheetId);
									}
									// Request code 4 identifies the exercise result in
									// onActivityResult.
									startActivityForResult(intent, 4);
								}
							});
						}
						else
						{
							final String finalType = evsendtype;
							Volume.PlusBook plusbookObj = mVolume.getPlusBook(sheet_plusbook);
							btn3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (linkBtbid != null){
										queueClickEvent(linkBtbid, finalType);
									}
									Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbookObj.getDefaultSheet());
									startActivity(intent);
								}
							});
						}
					}
					else if (current_link.getType() == 1) {
						// Ascolto per click (Media)
						final VideoLinkTarget urllinkt = (VideoLinkTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "video");
								}
								File exerciseHtmFile = new File(urllinkt.getLinkPath());
								if (!exerciseHtmFile.exists()){
									Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + urllinkt.getUri(), mBookManager, mVolume, mUnitId);
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
									}
									return;
								}
								urllinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 3) {
						// Ascolto per click (Browser)
						final BrowserLinkTarget urllinkt = (BrowserLinkTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "browser");
								}
								String linkPath = urllinkt.getLinkPath();
								// I link locali devono esistere sul dispositivo
								if (!linkPath.startsWith("http://") && !linkPath.startsWith("https://")) {
									if (!new File(linkPath).exists()){
										Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + urllinkt.getUri(), mBookManager, mVolume, mUnitId);
										if (resource != null){
											mResourceMissingHandler.manageResource(resource, false, v);
										}
										else{
											Toast.makeText(mContext, "Impossibile riprodurre il file video.", Toast.LENGTH_LONG).show();
										}
										return;
									}
								}
								urllinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 12) {
						// Ascolto per click (Map)
						final MapTarget maplink = (MapTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "map");
								}
								File mapFile = new File(maplink.getLinkPath());
								if (!mapFile.exists()){
									Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + maplink.getHref(), mBookManager, mVolume, mUnitId);
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Toast.makeText(mContext, "Impossibile trovare il file mappa.", Toast.LENGTH_LONG).show();
									}
									return;
								}
								String unitid = mUnitId;
								String reftag = maplink.getBtbid();
								String absolutePath = mapFile.getAbsolutePath();
								// The map opens with the current page (mPageId), not with pageID
								// of the page being built.
								Intent intent = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, unitid, getBtbid(mPageId), getPageId(mPageId), reftag, absolutePath);
								startActivity(intent);
							}
						});
					}
					else if (current_link.getType() == 13) {
						// Ascolto per click
						final DictionaryTarget dictionarylink = (DictionaryTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "opendictionary");
								}
								openDictionary(dictionarylink.getGlossaryId());
							}
						});
					}
					else if (current_link.getType() == 15) {
						// Ascolto per click
						final OpenAutomaticIndexTarget automaticIndexlink = (OpenAutomaticIndexTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								automaticIndexlink.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 5) {
						// Ascolto per click
						final OpenPageTarget urllinkt = (OpenPageTarget) target.get(0);
						// The source page is stored on the target so the open-page action knows
						// where it was triggered from.
						urllinkt.setSourcePage(pageID);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "openpage");
								}
								urllinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 11) {
						// Ascolto per click
						final OpenPopupTarget openPopupTarget = (OpenPopupTarget) target.get(0);
						openPopupTarget.setSourcePage(pageID);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "openpopup");
								}
								openPopupTarget.doAction(v);
							}

						});
					}

					else if (current_link.getType() == 6) {
						// Ascolto per click
						Log.d("BOOKTAB", "link.getType() == Link.PDF");
						final PDFLinkTarget pdflinkt = (PDFLinkTarget) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.d("BOOKTAB", "link.getType() == Link.PDF");
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "pdf");
								}
								String pdfTarget = pdflinkt.getTarget();
								String pdfPath = mUnit.getUnitBasePath() + File.separator + pdfTarget;
								File f = new File(pdfPath);
								if (!f.exists()){
									Resource resource = ManifestManager.getResourceByFile(mUnitBase.getBtbidReal() + "/" + pdflinkt.getTarget(), mBookManager, mVolume, mUnitId);
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Toast.makeText(mContext, "Impossibile aprire il link.", Toast.LENGTH_LONG).show();
									}
									return;
								}
								pdflinkt.doAction(v);
							}
						});
					}
					else if (current_link.getType() == 7) {
						// Ascolto per click
						final ToggleTarget toggleLink = (ToggleTarget) target.get(0);
						// Recupero lo stato del toggle
						if (mBtbidEnable && mCurrentState != null){
							toggleLink.setQueueManager(mCurrentState, mStateQueueManager);
						}
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "toggle");
								}
								toggleLink.doAction(v);
							}
						});

						// Apre automaticamente il toggle se risulta visibile
						String nodeBtbid = mUnitBase.getBtbid();
						if (nodeBtbid != null) {
							PageBoxManager pbm = new PageBoxManager(mContext);
							int vis = pbm.visibile(mVolumeId, nodeBtbid, toggleLink.getBtbid());
							// A stored visibility of 1 for this toggle reopens it automatically
							// after the button is added.
							if (vis == 1) {
								autoOpen = true;
							}
						}
					}
					else if (current_link.getType() == 8) {
						// Ascolto per click
						final Callout calloutlink = (Callout) target.get(0);
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "callout");
								}
								String img = calloutlink.getImg();
								Resource resource = null;
								if (img != null){
									resource = ManifestManager.getResourceByFileGuessingExtension(mBookManager, mVolume, mUnitId, img, mContext);
								}
								// A guessImg result of "" is taken as no image file found for img
								// under the unit path. In that case the resource is fetched if the
								// manifest knows it; otherwise the activity is closed.
								if (img != null && FileUtil.guessImg(mUnit.getUnitBasePath() + File.separator + img).equals("")) {
									if (resource != null){
										mResourceMissingHandler.manageResource(resource, false, v);
									}
									else{
										Log.e("BOOKTAB", "impossibile trovare il file " + img);
										Toast.makeText(getApplicationContext(), R.string.error_open_image_callout, Toast.LENGTH_LONG).show();
										finish();
									}
									return;
								}
								addCallout(rl, v, calloutlink);
							}
						});
					}
					else if (current_link.getType() == 14) {
						final ExternalLinkTarget externalLinkTarget = (ExternalLinkTarget) target.get(0);
						Log.d("BOOKTAB", "trovato EXTERNAL_LINK " + externalLinkTarget.getLinkPath());
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Log.d("BOOKTAB", "cliccato EXTERNAL_LINK");
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "external_link");
								}
								externalLinkTarget.doAction(v);
							}
						});
					}
					else {
						// Unknown link types still get a button, which shows a notice with the
						// numeric type instead of doing nothing.
						Log.d("LINK SCONOSCIUTO " + current_link.getType());
						final int itype = current_link.getType();
						btn3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (linkBtbid != null){
									queueClickEvent(linkBtbid, "unknown_type");
								}
								AlertDialog.Builder utypetalk = new AlertDialog.Builder(mContext);
								utypetalk.setTitle("ATTENZIONE");
								utypetalk.setMessage("Contenuto non disponibile in questa versione. (" + itype + ")");
								utypetalk.setCancelable(true);
								utypetalk.setNegativeButton("OK", null);
								utypetalk.create().show();
							}
						});
					}
				}
				else {
					// Redirected links, which are not valid for the active plusbook, open the
					// default sheet of the plusbook named by the first id in their attribute.
					final Volume.PlusBook plusbook_link_obj = mVolume.getPlusBook(plusbook_link);
					btn3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (linkBtbid != null){
								queueClickEvent(linkBtbid, "unknown_type");
							}
							Intent intent = PlusBookLandingActivity.getActionHandler(mContext, mVolumeId, plusbook_link_obj.getDefaultSheet());
							startActivity(intent);
						}
					});
				}

				// Margins place the button's top-left corner at the scaled link coordinates inside
				// rl.
				layoutParams3.leftMargin = (int) xf;
				layoutParams3.topMargin = (int) yf;
				try {
					rl.addView(btn3, layoutParams3);
				}
				catch(IllegalArgumentException e){
					Log.e("BOOKTAB", e.getMessage(), e);
				}
				catch(RuntimeException e){
					Log.e("BOOKTAB", e.getMessage(), e);
				}
				catch(Exception e){
					Log.e("BOOKTAB", e.getMessage(), e);
				}
				// Auto click
				if (autoOpen){
					btn3.performClick();
				}
				// The pending link is not clicked here; the button is kept in mButtonToBeCliked to
				// be clicked later.
				if(mustOpen){
					Log.d("BOOKTAB", "[OPENPOPUP] setto mButtonToBeCliked: ");
					mButtonToBeCliked = btn3;
				}

				counter++;
			}
		}
	}

}
