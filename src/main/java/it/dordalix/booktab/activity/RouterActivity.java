/*
 * Routes an incoming link URI to the right screen. onCreate sends the user to the main activity
 * when there is no URI or when parsing throws. parse reads the path segments as ISBN, unit target
 * and page, checks the volume is in the library, resolves the unit by order or by id and the page
 * by index or btbid. openUnit then picks a check by volume version: config.xml and update need for
 * "2.0", and the base resource state otherwise. Most routes start another activity and finish this
 * one; dialog routes wait for a button, and the in-download toast leaves the router open.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.util.List;

public class RouterActivity extends Activity {
    /**
     * Gates only the debug logs; error logs are always written.
     */
    private static final boolean RDEBUG = true;
    private Context mContext;
    /**
     * Created lazily in openUnit, and only for volumes whose version is not "2.0".
     */
    private UnitResourceManager mUnitResourceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.router);
        mContext = this;

        // getData is null when the activity is launched without a link.
        Uri uri = getIntent().getData();
        if (uri == null) {
            Log.e("BOOKTAB", "Router: Uri is null");
            startBooktab();
        } else {
            if (RDEBUG)
                Log.d("BOOKTAB", "Router: " + uri);
            // Any exception from parse, such as a target pair without '=' or a non-numeric order,
            // falls back to the main activity.
            try {
                parse(uri);
            } catch (Exception ex) {
                Log.e("BOOKTAB", "Ops... fallito parsing", ex);
                startBooktab();
            }
        }
    }

    /**
     * Interpreta l'uri: il primo segmento del path è l'isbn del volume,
     * il secondo contiene il target della unit (a=... o t=..., nella forma order:n o id:xxx),
     * il terzo la pagina (idx=n oppure btbid).
     * 
     * @param uri
     */
    private void parse(Uri uri) {
        VolumeManager volumeManager = new VolumeManager(this);

        // Segments come back decoded. The fromBooktab or fromWeb query parameters set
        // isExternalFile, which is passed down the open methods.
        List<String> parts = uri.getPathSegments();
        // true if the link comes from booktab or from the web
        boolean isExternalFile = uri.getQueryParameter("fromBooktab") != null
                || uri.getQueryParameter("fromWeb") != null;

        String pISBN = null, pUnit = null, pPage = null;
        // The first segment becomes the ISBN and the second the unit target, and any later segment
        // overwrites pPage, so the last one wins. For example, /12345/a=order:3/idx=12 gives ISBN
        // "12345", unit "order:3" and page "idx=12".
        for (String pStr : parts) {
            if (RDEBUG)
                Log.d("BOOKTAB", "Router:parts: " + pStr);

            if (pISBN == null)
                pISBN = pStr;
            else if (pUnit == null) {
                // The second segment is split on '&' and then '='; the last "a" or "t" key wins,
                // and a pair without '=' throws on tmpT[1].
                String[] pUnitUrl = pStr.split("&");
                for (int i = 0; i < pUnitUrl.length; i++) {
                    String[] tmpT = pUnitUrl[i].split("=");
                    if (RDEBUG)
                        Log.d("BOOKTAB", "Router:target: " + tmpT[0] + " = " + tmpT[1]);

                    if (tmpT[0].equals("a"))
                        pUnit = tmpT[1];
                    else if (tmpT[0].equals("t"))
                        pUnit = tmpT[1];
                }
                // Without a target the loop stops, so later segments are ignored and the link
                // opens the units grid.
                if (pUnit == null) {
                    Log.e("BOOKTAB", "Router:target: Ho un part per unit ma non ho target per me.");
                    break;
                }
            } else {
                pPage = pStr;
            }
        }

        // A URI with no path segments opens the main app.
        if (pISBN == null) {
            if (RDEBUG)
                Log.d("BOOKTAB", "Router:action: Non ho un libro, apro la app.");
            startBooktab();
        } else {
            // The dialog cannot be cancelled, so the router stays open until Prosegui starts the
            // main activity.
            if (!volumeManager.getVolumes(true).contains(pISBN)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("ATTENZIONE")
                        .setMessage("L'opera non \u00e8 presente nella tua libreria.")
                        .setCancelable(false)
                        .setPositiveButton("Prosegui", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                RouterActivity.this.startBooktab();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            if (pUnit == null) {
                // porto alla lista capitoli
                if (RDEBUG)
                    Log.d("BOOKTAB", "Router:action: Non ho una unit, apro isbn: " + pISBN);
                startUnitsGridActivity(pISBN);
            } else {
                if (RDEBUG)
                    Log.d("BOOKTAB", "Router:action: ho una unit: " + pUnit);
                String id = "";
                Volume volume = new VolumeParser(mContext, pISBN).getVolume();
                // "order:n" looks the unit up by position n; any other prefix, such as "id:xxx",
                // treats the part after ':' as the unit id. A target with no ':' throws.
                String[] unitUrl = pUnit.split(":");
                Volume.UnitV unit = null;
                if (unitUrl[0].equals("order")) {
                    if (RDEBUG)
                        Log.d("BOOKTAB", "Router:action: cerco unit per order " + unitUrl[1]);
                    int order = Integer.parseInt(unitUrl[1]);
                    unit = volume.getUnitByPos(order);
                    if (unit != null)
                        id = unit.getId();
                } else {
                    id = unitUrl[1];
                    if (RDEBUG)
                        Log.d("BOOKTAB", "Router:action: cerco unit per id " + id);
                    unit = volume.getUnit(id);
                }

                // An unresolved unit falls back to the volume's units grid.
                if (unit == null) {
                    Log.e("BOOKTAB", "Router: impossibile caricare unit");
                    startUnitsGridActivity(pISBN);
                } else {
                    // porto al capitolo richiesto
                    if (pPage == null) {
                        if (RDEBUG)
                            Log.d("BOOKTAB", "Router:action: isbn: " + pISBN + " unit:" + id);
                        openUnit(volume, pISBN, id, -1, null, isExternalFile);
                    } else {
                        if (RDEBUG)
                            Log.d("BOOKTAB", "Router:action: ho una page: " + pPage);
                        // The page part is split on '='; unitPage[1] is the index or btbid value.
                        String[] unitPage = pPage.split("=");
                        int pageId = 0;
                        UnitParser up = new UnitParser(mContext, pISBN, id);
                        Unit unitObj = up.getUnit();
                        // When the unit cannot be parsed, the raw page value is passed on as pPage
                        // with pageId -1. It reaches the grid as pageBtbid on the download path,
                        // even when the link used idx.
                        if (unitObj == null) {
                            Log.d("BOOKTAB", "Unit non scaricata?");
                            openUnit(volume, pISBN, id, -1, unitPage[1], isExternalFile);
                        } else {
                            // Dal link con idx uso l'id della Page
                            SparseArray<Page> pages = unitObj.getPages();
                            // With idx the number is used as pageId directly; otherwise pages are
                            // scanned for a matching btbid. No match leaves pageId at 0, which the
                            // start methods omit because they only pass values above 0.
                            if (unitPage[0].equals("idx")) {
                                pageId = Integer.parseInt(unitPage[1]);
                            } else {
                                for (int i = 0; i < pages.size(); i++) {
                                    Page page = pages.get(pages.keyAt(i));
                                    String btbid = page.getBtbid();
                                    if (btbid.equals(unitPage[1])) {
                                        pageId = page.getId();
                                        break;
                                    }
                                }
                            }
                            if (RDEBUG)
                                Log.d("BOOKTAB", "Router:action: isbn: " + pISBN + " unit:" + id + " page:" + pPage);
                            openUnit(volume, pISBN, id, pageId, null, isExternalFile);
                        }
                    }
                }
            }
        }
    }

    private void openUnit(Volume volume, String pISBN, String id, int pageId, String pPage, boolean isExternalFile) {
        // Only the exact string "2.0" takes the config.xml route.
        if (volume.getVersion().equals("2.0")) {
            openUnitV2(volume, pISBN, id, pageId, pPage, isExternalFile);
        } else {
            Volume.UnitV unitV = volume.getUnit(id);
            if (mUnitResourceManager == null)
                mUnitResourceManager = new UnitResourceManager(this);
            // Values of 100 or more open the unit, and 0 prompts for a download. Any other value
            // below 100, for example 45, only shows a toast, and the router stays open.
            int iState = mUnitResourceManager.getResourceStateNew(pISBN, id, unitV.getBtbid(), "base");
            if (RDEBUG)
                Log.d("BOOKTAB", "Stato resource base: " + iState);
            if (iState < 100) {
                if (iState == 0) {
                    if (RDEBUG)
                        Log.d("BOOKTAB", "Non esiste chiedo se vuole scaricarlo");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Attenzione")
                            .setMessage("Il collegamento porta a un capitolo che non hai scaricato. Vuoi farlo adesso?")
                            .setCancelable(false)
                            .setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    startUnitsGridActivityForDownload(pISBN, id, pageId, pPage, isExternalFile);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startUnitsGridActivity(pISBN);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Toast.makeText(mContext, "Il collegamento porta a un capitolo in download.", Toast.LENGTH_LONG).show();
                }
            } else {
                startUnitActivity(pISBN, id, pageId, isExternalFile);
            }

        }
    }

    private void openUnitV2(Volume volume, String pISBN, String id, int pageId, String pPage, boolean isExternalFile) {
        // The unit counts as present when basePath/id/config.xml exists.
        String configFilePath = volume.getBasePath() + File.separator + id + File.separator + "config.xml";
        File configFile = new File(configFilePath);
        if (configFile.exists()) {
            UnitManager unitManager = new UnitManager(this);
            // When an update is available, Sì downloads it through the grid and No opens the
            // version already on the device.
            if (unitManager.isNeedUpdate(pISBN, id)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Attenzione")
                        .setMessage("Vuoi scaricare la nuova versione di questo capitolo?")
                        .setCancelable(false)
                        .setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                startUnitsGridActivityForDownload(pISBN, id, pageId, pPage, isExternalFile);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startUnitActivity(pISBN, id, pageId, isExternalFile);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                startUnitActivity(pISBN, id, pageId, isExternalFile);
            }
        } else {
            // A missing config gets the same download prompt as the older format: Sì goes to the
            // grid with the unit and page, and No goes to the grid alone.
            if (RDEBUG)
                Log.d("BOOKTAB", "Non esiste chiedo se vuole scaricarlo");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Attenzione")
                    .setMessage("Il collegamento porta a un capitolo che non hai scaricato. Vuoi farlo adesso?")
                    .setCancelable(false)
                    .setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            startUnitsGridActivityForDownload(pISBN, id, pageId, pPage, isExternalFile);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startUnitsGridActivity(pISBN);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Apre la activity principale e chiude il router.
     */
    private void startBooktab() {
        MainActivity.launchMainActivity(this);
        finish();
    }

    /**
     * Opens the units grid for the volume and closes the router.
     */
    private void startUnitsGridActivity(String volumeId) {
        Intent intent = new Intent(this, UnitsGridActivity.class);
        intent.putExtra("volumeId", volumeId);
        startActivity(intent);
        finish();
    }

    /**
     * pageId is added only when it is above 0, so -1 and 0 are left out, and pageBtbid only when
     * it is non-null.
     */
    private void startUnitsGridActivityForDownload(String pISBN, String id, int pageId, String pPage, boolean isExternalFile) {
        Intent intent = new Intent(this, UnitsGridActivity.class);
        intent.putExtra("volumeId", pISBN);
        intent.putExtra("unitId", id);
        if (pageId > 0)
            intent.putExtra("pageId", pageId);
        if (pPage != null)
            intent.putExtra("pageBtbid", pPage);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the unit reader, adding pageId only when it is above 0, and then finishes the router.
     */
    private void startUnitActivity(String pISBN, String id, int pageId, boolean isExternalFile) {
        Intent intent = new Intent(this, UnitNewActivity.class);
        intent.putExtra("volumeId", pISBN);
        intent.putExtra("unitId", id);
        if (pageId > 0)
            intent.putExtra("pageId", pageId);
        startActivity(intent);
        finish();
    }
}
