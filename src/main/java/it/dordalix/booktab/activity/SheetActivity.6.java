package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.LinkClickedEvent;
import it.dordalix.booktab.element.Box;
import it.dordalix.booktab.element.DictionaryTarget;
import it.dordalix.booktab.element.Link;
import it.dordalix.booktab.element.LinkTarget;
import it.dordalix.booktab.element.MapTarget;
import it.dordalix.booktab.element.OpenAutomaticIndexTarget;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Sheet;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Video;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.exercise.InputableExercise;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.BooktabUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PlusBookUtil;
import it.dordalix.booktab.util.StringUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnVideoPlayerActionListener;
import it.dordalix.booktab.view.PDFReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SheetActivity extends Activity implements OnResizableViewActionListener, OnVideoPlayerActionListener,
ResourceMissingInterface, ReloadSheetInterface, PDFReader.PDFReaderListener, MenuFragmentInterface {

    private BooktabApplication mApplication;

    private RelativeLayout mRelativeLayout;

    private Activity mContext;

    private int mPageId = 0, mSheetId = 0;
    private String mVolumeId;
    private String mSheetBtbid = "";
    private String mUnitId;
    private String mUnitBtbid;
    private String mLinkMode;
    private UnitResourceManager mUnitResourceManager;
    private ResourceMissingHandler mResourceMissingHandler;
    private int mMultiSheetId = 0;
    private Sheet mSheet;
    private Unit mUnit;
    private Volume mVolume;
    private float mScaleFactor = 1.0f;
    private Volume.PlusBook mPlusbook = null;
    private String mSheetMode;
    private boolean mAborting = false;

    private void addLinks() {
        ArrayList<Link> links = mSheet.getLinks();
        if (links.size() > 0) { // se sono presenti dei link

            // fattore di scala tra il canvas e il device
            float canvasSize = mScaleFactor;

            for (Link link : links) {

                String link_btbid = link.getBtbid();
                Log.d("BOOKTAB", "POPUP sheet: " + mSheetBtbid + " link: " + link.getBtbid());
                int[] box = link.getBox();
                int x = link.getX();
                int y = link.getY();
                float tmpx = x * canvasSize;
                float tmpy = y * canvasSize;
                RelativeLayout.LayoutParams params;

                // A link counts as foreign when it names plusbooks and PlusBookUtil rejects them
                // for the open plusbook. Without an open plusbook every link is treated as this
                // volume's own.
                boolean mine = true;
                String plusbook = "";
                if (mPlusbook != null) {
                    plusbook = link.getPlusbook();
                    if ((plusbook != null) && !PlusBookUtil.isElementValid(plusbook, mPlusbook.getId())) {
                        mine = false;
                        // With link mode "hidden" foreign links get no button at all; otherwise
                        // they stay visible and lead to the landing screen of a plusbook.
                        if (mLinkMode.equals("hidden")) {
                            Log.d("BOOKTAB","Skippo link non mio e linkmode hidden");
                            continue;
                        }else{
                            //prendo il primo plusbook
                            String[] plusbookAnomaly = plusbook.split(",");
                            // A link may list several plusbooks separated by commas; only the
                            // first one is used to pick the landing target.
                            plusbook = plusbookAnomaly[0];
                        }
                    }
                }
                // For links that belong to the open plusbook the name is cleared, so every later
                // check relies on the mine flag alone.
                if (mine) {
                    plusbook = "";
                }

                ImageButton element = new ImageButton(mContext);

                String icon;
                // Foreign links always show the "write" icon, whatever icon the link itself
                // declares.
                if (!mine) {
                    icon = "write";
                } else {
                    icon = link.getIcon();
                }
                Log.d("BOOKTAB", "POPUP icon " + icon);

                // Without an icon the link becomes a black rectangle sized from its box, with the
                // link alpha making it more or less see-through.
                if (icon == null) {
                    // Solo se l'icona è nulla, allora considero lato e
                    // opacita'.
                    float opacity = -1f;
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (box[0] * canvasSize), (int) (box[1] * canvasSize));
                    params = p;

                    element.setBackgroundColor(Color.BLACK);

                    opacity = link.getAlpha();
                    Log.d("BOOKTAB","Link alpha: " + opacity);
                    element.setAlpha(opacity);
                } else {
                    String iconName = (String) mUnit.getIcons().get(icon);
                    // An icon key the unit does not define skips this link entirely, so no button
                    // is added for it.
                    if (iconName == null) {
                        Log.e("BOOKTAB", " ^^^^^^ Riferimento all'icona " + icon + " inesistente! ^^^^^^^^^^ ");
                        continue;
                    } else {
                        String completeIconPath = mUnit.getUnitBasePath() + File.separator + iconName;
                        Bitmap bitmapIcon = ImageUtil.getBitmapFromFile(completeIconPath);

                        // calcolo larghezza e altezza dell'icona in pixel
                        int iconHeight = bitmapIcon.getHeight();
                        int iconWidth = bitmapIcon.getWidth();

                        // Riduco icona al 50% e applico il fattore di scala
                        int scaledWidth = (int) (iconWidth / 2 * canvasSize);
                        int scaledHeight = (int) (iconHeight / 2 * canvasSize);

                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
                        params = p;
                        // The scale ratios come from the already rounded target size, so the
                        // resized bitmap matches the layout params exactly; in the example above
                        // they are 75/101 and 45/60.
                        float scaleWidth = (float) scaledWidth / iconWidth;
                        float scaleHeight = (float) scaledHeight / iconHeight;

                        // The matrix path runs only when the size actually changes, because
                        // Bitmap.createBitmap may hand back the source bitmap itself when no
                        // scaling is needed, and the source is recycled right after.
                        if ((scaleWidth != 1) || (scaleHeight != 1)) {
                            try {
                                // create a matrix for the manipulation
                                Matrix matrix = new Matrix();
                                // resize the bit map
                                matrix.postScale(scaleWidth, scaleHeight);
                                // recreate the new Bitmap
                                Bitmap resizedBitmap = Bitmap.createBitmap(bitmapIcon, 0, 0, iconWidth, iconHeight, matrix, true);
                                // The source bitmap is freed once the resized copy exists; only
                                // the resized bitmap is shown by the button.
                                bitmapIcon.recycle();
                                element.setImageBitmap(resizedBitmap);
                                element.setBackgroundColor(Color.TRANSPARENT);
                            } catch (IllegalArgumentException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            } catch (RuntimeException e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            } catch (Exception e) {
                                Log.e("BOOKTAB", e.getMessage(), e);
                            }
                        } else {
                            element.setImageBitmap(bitmapIcon);
                            element.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }

                SparseArray<LinkTarget> target;
                String linkBtbid = link.getBtbid();

                if (mine) {
                    target = link.getTarget();

                    // Type 4 links open another sheet. The plusbook of the target sheet is checked
                    // the same way as the link's own, so a sheet that belongs to another plusbook
                    // leads to that plusbook's landing screen instead.
                    if (link.getType() == 4) {

                        // The target sheet is taken from the first key of the sparse array,
                        // whatever that key is.
                        Sheet sheet = (Sheet) target.get(target.keyAt(0));
                        String targetPlusbook = null;
                        if (sheet != null) {
                            targetPlusbook = sheet.getPlusbook();
                        }
                        if (targetPlusbook != null) {
                            Log.d("BOOKTAB","Trovato plusbook per sheet: " + targetPlusbook);
                            mine = true;
                            if ((targetPlusbook != null) && !PlusBookUtil.isElementValid(targetPlusbook, mPlusbook.getId())) {
                                mine = false;
                                // This check reads the sheet mode, not the link mode used above.
                                if (mSheetMode.equals("hidden")) {
                                    Log.d("BOOKTAB","Skippo link non mio e linkmode hidden");
                                    continue;
                                }else{
                                    //prendo il primo plusbook
                                    String[] plusbookAnomaly = targetPlusbook.split(",");
                                    targetPlusbook = plusbookAnomaly[0];
                                }
                            }
                            if (mine) {
                                targetPlusbook = "";
                            }

                        }

                        if (mine) {
                            element.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (linkBtbid != null) {
                                        queueLinkEvent(linkBtbid,"sheet");
                                    }

                                    Log.d("BOOKTAB","POPUP apro popup da " + mVolumeId + "," + mUnitId
                                            + "," + mPageId + "," + mSheetId + "," + mMultiSheetId + " TARGET: "+link_btbid);

                                    // The new sheet activity gets the current volume, unit, page,
                                    // sheet and multi-sheet ids along with the target link btbid.
                                    Intent i = SheetActivity.getActionHandler(mContext, mVolumeId, mUnitId, mPageId, mSheetId, mMultiSheetId, link_btbid);

                                    startActivity(i);
                                }
                            });
                        } else {
                            Volume.PlusBook pb = mVolume.getPlusBook(targetPlusbook);
                            element.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (linkBtbid != null) {
                                        queueLinkEvent(linkBtbid,"sheet");
                                    }

                                    Intent i = PlusBookLandingActivity.getActionHandler(mContext,mVolumeId,pb.getDefaultSheet());
                                    startActivity(i);
                                }
                            });
                        }

                    } else if (link.getType() == 12) {

                        // Type 12, 13 and 15 targets are read under key 0, unlike type 4 which
                        // uses the first key present.
                        final MapTarget maplink = (MapTarget) target.get(0);

                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"map");
                                }

                                // A map file that is not on disk is looked up in the manifest
                                // under the unit's real btbid, so the resource handler can fetch
                                // it; the map screen opens only when the file exists.
                                File f = new File(maplink.getLinkPath());

                                if (!f.exists()) {

                                    VolumeManager vm = new VolumeManager(mContext);
                                    Resource r = ManifestManager.getResourceByFile(mUnit.getBtbidReal() + "/" + maplink.getHref(), vm, mVolume, mUnitId);

                                    if (r != null) {

                                        mResourceMissingHandler.manageResource(r, false, v);
                                    } else {

                                        Toast.makeText(mContext, "Impossibile trovare il file mappa.", Toast.LENGTH_LONG).show();
                                    }

                                } else {

                                    Intent i = MapsActivity.getActionHandlerForSourceMap(mContext, mVolumeId, mUnitId, getBtbid(mPageId), getPageId(mPageId),
                                            maplink.getBtbid(), f.getAbsolutePath());
                                    startActivity(i);
                                }
                            }
                        });

                    } else if (link.getType() == 13) {
                        final DictionaryTarget dictionarylink = (DictionaryTarget) target.get(0);

                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"opendictionary");
                                }

                                openDictionary(dictionarylink.getGlossaryId());
                            }
                        });
                    } else if (link.getType() == 15) {
                        final OpenAutomaticIndexTarget automaticIndexTargetlink = (OpenAutomaticIndexTarget) target.get(0);

                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"openAutomaticIndex");
                                }

                                automaticIndexTargetlink.doAction(v);
                            }
                        });
                    } else {
                        // Any other link type still gets a button, and tapping it shows a dialog
                        // saying the content is unavailable in this version.
                        Log.w("BOOKTAB", "LINK SCONOSCIUTO " + link.getType());
                        element.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                if (linkBtbid != null) {
                                    queueLinkEvent(linkBtbid,"unknown_type");
                                }
                                builder.setTitle("ATTENZIONE").setMessage("Contenuto non disponibile in questa versione").setCancelable(true).setNegativeButton(
                                        "OK",
                                        null
                                ).create()
                                .show();
                            }
                        });
                    }
                } else {

                    // Foreign links always lead to the default sheet of the plusbook chosen above,
                    // and are logged with the "unknown_type" kind.
                    Volume.PlusBook pb = mVolume.getPlusBook(plusbook);
                    element.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (linkBtbid != null) {
                                queueLinkEvent(linkBtbid,"unknown_type");
                            }

                            Intent i = PlusBookLandingActivity.getActionHandler(mContext,mVolumeId,pb.getDefaultSheet());
                            startActivity(i);
                        }
                    });
                }

                // Margins are set after the branches because every branch that reaches here has
                // assigned params; the position is the link x and y times the canvas scale,
                // truncated to whole pixels.
                params.leftMargin = (int) tmpx;
                params.topMargin = (int) tmpy;

                // A failure to add one view is logged and the loop goes on with the next link.
                try {
                    Log.d("BOOKTAB", "Aggiungo LINK " + link.getBtbid());

                    mRelativeLayout.addView(element, params);
                }
                catch (IllegalArgumentException ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                } catch (RuntimeException ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                } catch (Exception ex) {
                    Log.e("BOOKTAB", ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Queues a link click analytics event carrying the session, the connectivity state, the volume
     * and its version, the unit, the current page btbid and the clicked element.
     */
    private void queueLinkEvent(String elementBtbid, String linkType){
        LinkClickedEvent lce =
                new LinkClickedEvent(mApplication.getSessionId(),
                        mApplication.getInternetHelper().checkConnectivity(),
                        mVolumeId,
                        "booktab",
                        mVolume.getVersion(),
                        mUnitBtbid,
                        getBtbid(mPageId),
                        elementBtbid,linkType);
        EventListener.getInstance(this).queue(lce);
    }

    /*
     * Aggiunge le box dello sheet come aree sensibili e gestisce il click
     * su ciascuna di esse.
     */
    private void addBoxes() {

        ArrayList<Box> boxes = mSheet.getBoxes();
        if (boxes.size() > 0) { // se sono presenti delle aree
            // sensibili...

            for (final Box box : boxes) { // allora per ognuna di
                // esse...

                int x = box.getX();
                int y = box.getY();
                int w = box.getW();
                int h = box.getH();

                Log.d("BOOKTAB", "Added box at x: " + x + " y: " + y);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * mScaleFactor), (int) (h * mScaleFactor));
                params.leftMargin = (int) (x * mScaleFactor);
                params.topMargin = (int) (y * mScaleFactor);

                TextView element = new TextView(mContext);
                // The box is stored as the view tag so the click listener reads it back from the
                // tapped view.
                element.setTag(box);
                String color = box.getColor();

                // A colour that cannot be parsed falls back to opaque white, and the box alpha is
                // then not applied.
                if ((color != null) && !color.equals("")) {
                    color = StringUtil.parseColor(color);
                    float alpha;
                    try {
                        element.setBackgroundColor(Color.parseColor(color));
                        alpha = box.getAlpha();
                        // Alpha is applied only when below 1, so a value of 1 or more leaves the
                        // view fully opaque.
                        if (alpha < 1f) {
                            element.setAlpha(alpha);
                        }
                    }  catch (Exception e) {
                        Log.e("BOOKTAB", e.getMessage());
                        element.setBackgroundColor(Color.WHITE);
                    }

                } else {
                    float alpha;

                    element.setBackgroundColor(Color.TRANSPARENT);

                    alpha = box.getAlpha();

                    if (alpha < 1f) {
                        element.setAlpha(alpha);
                    }
                }

                mRelativeLayout.addView(element, params);

                String boxBtbid = box.getBtbid();
                element.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("BOOKTAB", "cliccato box su sheetactivity");

                        if (boxBtbid != null) {
                            queueLinkEvent(boxBtbid,"box");
                        }

                        Box savedBox = (Box) v.getTag();

                        // The actions are tried in a fixed order: open sheet, open popup,
                        // automatic index, video, browser. The first three return at once, so a
                        // box with a non-negative open sheet index never reaches the others.
                        int sheetsNum = savedBox.getOpensheet();

                        if (sheetsNum >= 0) {// is a link
                            changeMultiSheet(sheetsNum);
                            return;
                        }

                        String openPopup = savedBox.getOpenpopup();

                        if (openPopup != null) {
                            Log.d("BOOKTAB", "[OPENPOPUP] Box di tipo link per openpopup dentro uno sheet: " + openPopup);

                            if (mUnitResourceManager == null) {

                                mUnitResourceManager = new UnitResourceManager(getApplicationContext());
                            }

                            // The popup is opened as a page of the current unit, passing the
                            // current page id.
                            BooktabUtil.openPage(mContext, mUnit, openPopup, true, mPageId);

                            return;
                        }

                        String openAutomaticIndex = savedBox.getOpenAutomaticIndex();
                        if (openAutomaticIndex != null) {
                            Intent automaticIndexIntent = new Intent(mContext, AutomaticIndexesActivity.class);
                            automaticIndexIntent.putExtra("volumeId", mVolumeId);
                            automaticIndexIntent.putExtra("resourceType", openAutomaticIndex);
                            startActivity(automaticIndexIntent);
                            return;
                        }

                        Video video = savedBox.getVideo();
                        if (video != null) { // is a video
                            // player

                            String videoPath = mVolume.getBasePath() + File.separator + mUnitId
                                    + File.separator + video.getUri();

                            File f = new File(videoPath);
                            // A missing video is looked up in the manifest with its extension
                            // guessed. When found, the activity is flagged as aborting and the
                            // resource handler takes over; when not found, an error is shown and
                            // the activity finishes.
                            if (!f.exists()) {

                                VolumeManager vm = new VolumeManager(mContext);
                                Volume.UnitV u = mVolume.getUnit(mUnitId);
                                Resource r = ManifestManager.getResourceByFileGuessingExtension(vm, mVolume, mUnitId, video.getUri(), mContext);

                                if (r != null) {

                                    mAborting = true;

                                    mResourceMissingHandler.manageResource(r, false, null);
                                    return;
                                } else {

                                    Log.e("BOOKTAB", "impossibile trovare il file " + u.getBtbid() + File.separator + video.getUri());
                                    Toast.makeText(mContext, R.string.error_open_image, Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                            } else {
                                Intent i = VideoPlayerActivity.getActionHandler(mContext, mVolumeId, video.getBtbid(), getLinkPath(video.getUri()), video.getStartAt(),
                                        video.getStopAt(), video.getSubtitles());
                                mContext.startActivity(i);
                            }
                        }

                        // A box with a video that exists on disk can still go on to open its
                        // browser target after the video player starts.
                        String browserUrl = savedBox.getBrowser();
                        if (browserUrl != null) { // si tratta di una pagina
                            // web, allora
                            // configuro l'avvio
                            // dell'activity
                            String webapp = savedBox.getWebapp();

                            // Only absolute http and https addresses go to an external viewer;
                            // every other value is taken as a path inside the unit folder.
                            if (browserUrl.startsWith("http://") || browserUrl.startsWith("https://")) {
                                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(browserUrl));
                                startActivity(i);
                            } else {
                                String browserPath = mVolume.getBasePath() + File.separator + mUnitId
                                        + File.separator + browserUrl;

                                File f = new File(browserPath);
                                if (!f.exists()) {

                                    VolumeManager vm = new VolumeManager(mContext);
                                    Volume.UnitV u = mVolume.getUnit(mUnitId);
                                    Resource r = ManifestManager.getResourceByFileGuessingExtension(vm, mVolume, mUnitId, browserUrl, mContext);

                                    if (r != null) {

                                        // Unlike the video branch, a browser file found in the
                                        // manifest passes the tapped view to the resource handler
                                        // and does not return here, which makes no difference
                                        // because nothing follows.
                                        mAborting = true;

                                        mResourceMissingHandler.manageResource(r, false, v);
                                    } else {

                                        Log.e("BOOKTAB", "impossibile trovare il file " + u.getBtbid() + File.separator + browserUrl);
                                        Toast.makeText(mContext, R.string.error_open_image, Toast.LENGTH_LONG).show();
                                        finish();
                                        return;
                                    }
                                } else {
                                    Uri uri = Uri.fromFile(f);

                                    Intent javascriptIt = null;
                                    if (webapp != null) {

                                        // Only the "karaoke" webapp, compared without regard to
                                        // case, gets its own browser; any other value or none uses
                                        // the plain browser.
                                        if (webapp.toLowerCase(Locale.ENGLISH).equals("karaoke")) {

                                            javascriptIt = BrowserKaraokeActivity.getActionHandler(mContext, uri.toString());

                                        }
                                    }

                                    if (javascriptIt == null) {
                                        javascriptIt = BrowserActivity.getActionHandler(mContext, uri.toString());
                                    }
                                    mContext.startActivity(javascriptIt);
                                }
                            }
                        }
                    }
                });

            }
        }

    }

    /**
     * Adds the sheet's inputable exercises in list order. Each call gets the id returned by the
     * one before it, starting from 0, so the order of the list matters; a null list adds nothing.
     */
    private void addInputableExercises(String pageBtbid, SharedPreferences sharedPref) {

        ArrayList<InputableExercise> inputableExercises = mSheet.getInputableExercises();

        if (inputableExercises != null) {

            int parentId = 0;

            for (InputableExercise inputableExercise : inputableExercises) {

                parentId = addInputableExercise(inputableExercise, pageBtbid, sharedPref, parentId);
            }
        }
    }
}
