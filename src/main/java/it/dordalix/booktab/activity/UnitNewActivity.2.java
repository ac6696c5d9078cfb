package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.ResourceDownloadingFragment;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.DatabaseManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.util.BTLogger;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.KitabooPageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PageUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.xml.UnitParser;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener,
        OnStoppableViewActionListener, UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener, OnVirtualClassChangeListener,
        ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener {

    protected ActionMode mActionMode;

    private UnitBase mUnitBase;
    private Unit mUnit;
    private Chapter mChapter;
    private String mOriginalIsbn;
    private String mUnitId;

    private int mPageId = 0;
    private int m_goto_pageno = -1;
    private String mCallbackUnitId;
    private int mCallbackPageId;
    private boolean mFromBooktabLink = false;

    private boolean mBtbidEnable = false;
    private String mUnitBtbid;

    private BasePageUtil mPageUtil;

    private String mPlusbookIsbn = "";

    private Volume.PlusBook mPlusbook = null;

    private boolean mReadOnly = false;

    private boolean isFirstPageEven = false;

    private void migrateUnit() {
        boolean isUpdated = false;
        if (mBtbidEnable) {
            SQLiteDatabase mUnitdb = null;
            DatabaseManager databaseManager;
            databaseManager = DatabaseManager.getInstance();
            try {
                mUnitdb = databaseManager.openDatabase();
                Cursor cursorUnit = null;
                try {
                    // A unit whose new identifier already appears in the unit table counts as
                    // migrated, so the migration below runs at most once per identifier.
                    cursorUnit = mUnitdb.query("unit",
                            new String[]{"unit_btbid"}, "unit_btbid = ? ",
                            new String[]{mUnitBtbid}, null, null, null);
                    if (cursorUnit.getCount() > 0) {
                        Log.d("BOOKTAB", "unita gia aggiornata, skippo upgrade");
                        isUpdated = true;
                    }
                    cursorUnit.close();
                } catch (SQLiteException e) {
                    Log.e("BOOKTAB", e.getMessage());
                }

                // Every query from here on matches rows by the old mUnitId. The pagebox rows are
                // rewritten last, and each step has its own try/catch, so one failing step does
                // not stop the rest.
                if (!isUpdated) {
                    Log.d("BOOKTAB", "Aggiorno unità");

                    // aggiorno unit
                    try {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_btbid", mUnitBtbid);
                        // This writes the new identifier into the unit row. That row is what the
                        // check above looks for on later openings.
                        mUnitdb.update("unit", initialValues, "volume_id = ?  AND unit_id = ? ", new String[]{mVolumeId, mUnitId});

                    } catch (SQLiteException e) {
                        Log.e("BOOKTAB", e.getMessage());
                    }

                    // update tratti
                    try {
                        migrateTratti(mUnitdb);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", "Impossibile migrare i tratti:" + e.getMessage(), e);
                    }

                    // update shape
                    try {
                        migrateShapes(mUnitdb);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", "Impossibile migrare le forme:" + e.getMessage(), e);
                    }

                    // update postit
                    try {
                        migratePostit(mUnitdb);
                    } catch (Exception e) {
                        Log.e("BOOKTAB", "Impossibile migrare i postit:" + e.getMessage(), e);
                    }

                    // update pagebox
                    try {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        mUnitdb.update("pagebox", initialValues, "volume_id = ? AND unit_id = ?", new String[]{mVolumeId, mUnitId});
                    } catch (SQLiteException e) {
                        Log.e("BOOKTAB", e.getMessage());
                    }

                }

                if (mUnitdb != null) {
                    try {
                        databaseManager.closeDatabase();
                    } catch (Exception e) {
                    }
                }
            } catch (SQLiteException e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        } else {
            Log.d("BOOKTAB", "Btbid NON abilitato");
        }

    }

    /**
     * Post-its are rewritten to point to the new unit identifier, and their virtual class link is
     * cleared.
     */
    private void migratePostit(SQLiteDatabase db) {
        // foreach postit
        int pageId;
        String postitRef;
        String postitUuid;
        try {
            Cursor cursor = db.query(
                    "postit",
                    new String[]{"_id", "postit_id", "page_id", "page_pdf"},
                    "volume_id = ? AND unit_id = ? AND  page_id >= 0 ",
                    new String[]{mVolumeId, mUnitId},
                    null,
                    null,
                    null
            );

            while (cursor.moveToNext()) {
                postitUuid = cursor.getString(cursor.getColumnIndexOrThrow("postit_id"));
                pageId = cursor.getInt(cursor.getColumnIndexOrThrow("page_id"));

                String pagePdf = cursor.getString(cursor.getColumnIndexOrThrow("page_pdf"));

                // A post-it without a page_pdf is tied to a page index. That index is replaced by
                // the page's btbid and page_id is set to -1. A post-it with a page_pdf keeps its
                // page_id and ref, and only changes unit and virtual class.
                if (pagePdf == null || "".equals(pagePdf)) {
                    // pageId is used as an index into the parsed unit's pages, so this needs the
                    // unit from setupVolumeUnit.
                    postitRef = mUnit.getPages().get(pageId).getBtbid();
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("unit_id", mUnitBtbid);
                    initialValues.put("ref_btbid", postitRef);
                    initialValues.put("page_id", -1);
                    initialValues.put("virtualclass_uuid", "");
                    db.update("postit", initialValues, "postit_id = ?",
                            new String[]{postitUuid});
                } else {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("unit_id", mUnitBtbid);
                    initialValues.put("virtualclass_uuid", "");
                    db.update("postit", initialValues, "postit_id = ?",
                            new String[]{postitUuid});
                }

            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    /**
     * This converts shape refs from the "urn:" form, which stores positions, to btbids taken from
     * the parsed unit.
     */
    private void migrateShapes(SQLiteDatabase db) {
        // foreach shape
        String shapeUuid;
        String shapeRef;
        try {
            Cursor cursor = db.query(
                    "shape",
                    new String[]{"shape_uuid", "ref_btbid"},
                    "volume_id = ? AND unit_id = ? ",
                    new String[]{mVolumeId, mUnitId},
                    null,
                    null,
                    "ref_btbid"
            );

            while (cursor.moveToNext()) {
                shapeUuid = cursor.getString(cursor.getColumnIndexOrThrow("shape_uuid"));
                shapeRef = cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid"));

                // Refs not starting with "urn:", and urn refs with other than 4 or 6 parts, are
                // left as they are, including their unit_id.
                if (shapeRef.startsWith("urn:")) {
                    String[] shapeRefArray = shapeRef.split(":");
                    Log.d("BOOKTAB", "Ho un ref composto da " + shapeRefArray.length);
                    // With 4 parts the last one is the page index. For example, "urn:a:b:5" splits
                    // into 4 parts and resolves to the btbid of page 5.
                    if (shapeRefArray.length == 4) {
                        // estraggo l'id pagina
                        int pageId = Integer.parseInt(shapeRefArray[3]);
                        String newRef = mUnit.getPages().get(pageId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "shape_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + shapeRef + "  a " + newRef);
                        int nupdated = db.update("shape", initialValues, where, new String[]{shapeUuid});

                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");
                    } else if (shapeRefArray.length == 6) {
                        // estraggo l'id pagina, id link, id sheet
                        int pageId = Integer.parseInt(shapeRefArray[3]);
                        int linkId = Integer.parseInt(shapeRefArray[4]);
                        int sheetId = Integer.parseInt(shapeRefArray[5]);

                        String newRef = (mUnit.getPages().get(pageId).getLinks().get(linkId)).getTarget().get(sheetId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "shape_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + shapeRef + "  a " + newRef);
                        int nupdated = db.update("shape", initialValues, where, new String[]{shapeUuid});

                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");
                    }

                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    /**
     * Questa viene eseguito solo se il btbid della unit è stato quà già scaricato ma non migrato
     */
    private void migrateTratti(SQLiteDatabase db) {
        // foreach ink
        String inkUuid;
        String tratteggioRef;
        try {
            Cursor cursor = db.query(
                    "ink",
                    new String[]{"ink_uuid", "ref_btbid"},
                    "volume_id = ? AND unit_id = ? ",
                    new String[]{mVolumeId, mUnitId},
                    null,
                    null,
                    "ref_btbid"
            );
            while (cursor.moveToNext()) {
                inkUuid = cursor.getString(cursor.getColumnIndexOrThrow("ink_uuid"));
                tratteggioRef = cursor.getString(cursor.getColumnIndexOrThrow("ref_btbid"));
                // Refs not starting with "urn:" are never rewritten, so running this twice on the
                // same rows changes nothing more.
                if (tratteggioRef.startsWith("urn:")) {
                    String[] traitRefArray = tratteggioRef.split(":");
                    Log.d("BOOKTAB", "Ho un ref composto da " + traitRefArray.length);
                    if (traitRefArray.length == 4) {
                        // estraggo l'id pagina
                        int pageId = Integer.parseInt(traitRefArray[3]);
                        String newRef = mUnit.getPages().get(pageId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "ink_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + tratteggioRef + "  a " + newRef);
                        int nupdated = db.update("ink", initialValues, where, new String[]{inkUuid});

                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");

                    } else if (traitRefArray.length == 6) {
                        // estraggo l'id pagina, id link, id sheet
                        int pageId = Integer.parseInt(traitRefArray[3]);
                        int linkId = Integer.parseInt(traitRefArray[4]);
                        int sheetId = Integer.parseInt(traitRefArray[5]);

                        String newRef = (mUnit.getPages().get(pageId).getLinks().get(linkId)).getTarget().get(sheetId).getBtbid();

                        // aggiorno i campi unit_id e ref_btbid
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("unit_id", mUnitBtbid);
                        initialValues.put("ref_btbid", newRef);
                        String where = "ink_uuid = ? ";
                        Log.d("BOOKTAB", "Da " + tratteggioRef + "  a " + newRef);
                        int nupdated = db.update("ink", initialValues, where, new String[]{inkUuid});
                        Log.d("BOOKTAB", "Aggiornate " + nupdated + " righe");
                    }

                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e("BOOKTAB", e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // Save the current unit and page so the activity can be recreated
        savedInstanceState.putString("unitId", mUnitId);
        Log.d("BOOKTAB", "Goto page saving " + mPageId);
        savedInstanceState.putInt("pageId", mPageId);

        // The callback page is only saved together with the callback unit, so restoring code can
        // test the unit key alone.
        if (mCallbackUnitId != null) {
            savedInstanceState.putString("callbackUnitId", mCallbackUnitId);
            savedInstanceState.putInt("callbackPageId", mCallbackPageId);
        }

        if (mFromBooktabLink) {
            savedInstanceState.putBoolean("fromBooktabLink", true);
        }

        // Only a flag and the resource type are kept for the downloading fragment, and the
        // fragment is looked up by its tag on restore.
        ResourceDownloadingFragment downloadingFragment = (ResourceDownloadingFragment) getFragmentManager().findFragmentByTag("f_resource_downloading");
        if (downloadingFragment != null) {
            savedInstanceState.putBoolean("downloadingFragment", true);
            savedInstanceState.putString("resourceType", downloadingFragment.getResourceType());
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem i) {

        boolean result = true;

        // The toolbar is reset before any menu action, but never in read-only mode.
        if (!mReadOnly) {
            resetBarraStrumenti();
        }
        switch (i.getItemId()) {
            case R.id.mn_bookmark:
                // In read-only mode bookmarking is replaced by a dialog that cannot be dismissed
                // by cancelling, only with OK.
                if (mReadOnly) {
                    showReadOnly("bookmark");
                } else {
                    onBookmarkClick();
                }
                break;
            case R.id.mn_thumbs:
                showThumbs();
                break;
            // Both menu entries open the same notes view.
            case R.id.mn_quaderno_plus:
            case R.id.mn_appunti:
                doShowAppunti();
                break;
            case R.id.mn_search_text:
                launchSearchActivity();
                break;
            case R.id.mn_classevirtuale:
                mActionMode = startActionMode(new ActionBarCallBack());
                break;
            case R.id.mn_mappe:
                handleSlideMenu(7);
                break;
            default:
                result = super.onOptionsItemSelected(i);
                break;
        }
        return result;
    }

    private void showReadOnly(String functionName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Modalità \"SOLA LETTURA\".\nImpossibile modificare " + functionName).setCancelable(false).setNegativeButton(android.R.string.ok, null);
        alertDialogBuilder.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("BOOKTAB", "onActivityResult >> request code: " + requestCode + " resultCode: " + resultCode);

        // The returned page number is stored for later navigation. It defaults to 0 when the extra
        // is missing.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                Log.d("BOOKTAB", "intent.getIntExtra(EXTRA_PAGE_ID, 0): " + data.getIntExtra("pageId", 0));
                m_goto_pageno = data.getIntExtra("pageId", 0);
            }
        } else if (requestCode == 4) {
            switch (resultCode) {
                // Result 1 is handed on unchanged to this activity's caller, and this activity
                // closes.
                case 1:
                    setResult(1, data);
                    finish();
                    break;

                case 2:

                    Log.d("BOOKTAB", "UnitActivity onActivityResult resultCode K_RESULT_OPEN_UNIT");

                    Bundle mBundle = data.getExtras();
                    if (mBundle != null) {
                        if (mBundle.containsKey("unitId")) {

                            // The volume defaults to the current one when the result carries none,
                            // so a bundle with only a unit id counts as the same volume.
                            String newVolumeId = mBundle.getString("volumeId", mVolumeId);
                            String newUnitId = mBundle.getString("unitId");
                            int newPageId = mBundle.containsKey("pageId") ? mBundle.getInt("pageId") : 0;
                            // -1 means no link popup was requested, and sheet 0 is the default
                            // sheet.
                            int mLinkId = -1;
                            int mSheetId = 0;

                            if (mBundle.containsKey("linkId")) {
                                mLinkId = mBundle.getInt("linkId");
                                Log.d("BOOKTAB", "[OPENPOPUP] ho openpopup " + mLinkId);
                            }

                            if (mBundle.containsKey("sheetId")) {
                                mSheetId = mBundle.getInt("sheetId");
                                Log.d("BOOKTAB", "[OPENPOPUP] ho opensheet da multisheet " + mSheetId);
                            }

                            Log.d("BOOKTAB", "Open unit: " + newVolumeId + " " + newUnitId + " page " + newPageId + " link " + mLinkId);

                            // A different volume or a different unit cannot be shown here. The
                            // result is handed back to the caller, which is expected to open it.
                            if (!newVolumeId.equals(mVolumeId)) {
                                setResult(2, data);
                                finish();
                            } else if (!mUnitId.equals(newUnitId)) {
                                setResult(2, data);
                                finish();
                            } else {
                                Log.d("BOOKTAB", "Aprire uno sheet sulla stessa unit e volume");
                                // Inside the same unit the popup state is set and the page is
                                // moved before the popup is opened, so it shows over the target
                                // page.
                                setOpenPopup(newPageId, mLinkId, mSheetId);
                                mPageId = newPageId;
                                setCurrentPage(mPageId);
                                resetInternalPagerState();
                                performOpenPopup();
                            }
                        }

                    }
                    break;

                default:
                    break;
            }
        }

        if (requestCode == 66) {

            if (resultCode == 2) {
                Bundle mBundle = data.getExtras();
                mBundle.getString("volumeId");
                mBundle.getString("extraOpenUnit");
                mBundle.getInt("pageId");
            }
        }
    }

    private void setupVolumeUnit() {

        Log.d();

        if (mVolumeBase instanceof Volume) {

            // An empty mPlusbookIsbn means no plus book was asked for, and the plus book steps are
            // skipped.
            if (!mPlusbookIsbn.equals("")) {
                if (mVolume.isPlus()) {
                    UnitManager unitManager = new UnitManager(mContext);
                    String localPlusBookIsbn = unitManager.getPlusbook(mVolumeId, mUnitId);
                    // The plus book ISBN is stored only when none is stored for this unit yet, so
                    // an existing value is never overwritten.
                    if (localPlusBookIsbn == null || localPlusBookIsbn.equals("")) {
                        unitManager.setPlusbook(mVolumeId, mUnitId, mPlusbookIsbn);
                    }
                    if (mPlusbook != null) {
                        Log.d("BOOKTAB", "UGA Plusbook: [" + mPlusbookIsbn + "]");
                        handlePlusResources();
                    }
                }
            } else {
                Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() è vuoto");
            }

            /* Recupero l'unità */
            try {
                // The plus book id is passed only when a plus book object exists. Otherwise the
                // parser gets null.
                UnitParser parser = new UnitParser(
                        this,
                        mVolumeId,
                        mUnitId,
                        (mPlusbook != null) ? mPlusbook.getId() : null
                );
                mUnit = parser.getUnit();
                mUnitBase = mUnit;
            } catch (Exception e) {
                Log.e("BOOKTAB", "Errore nel parsing della configurazione della unit: " + e.getMessage(), e);
                BTLogger.postLog(getBooktabApplication(), "Errore nel parsing della configurazione della unit: ", getUnitDetail(), e);

                Crashlytics.log("[UnitNewActivity::setupVolumeUnit()] Caught exception while parsing unit: " + e.getMessage());
                Crashlytics.setString("volume_id", mVolumeId);
                Crashlytics.setString("unit_id", mUnitId);
                Crashlytics.setBool("mUnit_is_null", mUnit == null);
                Crashlytics.setBool("mUnitBase_is_null", mUnitBase == null);
            }

            // A parse failure leaves mUnit null, and the activity then closes with a message
            // instead of going on without a unit.
            if (mUnit == null) {
                Toast.makeText(UnitNewActivity.this, getString(R.string.error_unit_null), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            setResourceMissingHandler();

            // Migration writes to the database, so it is skipped in read-only mode.
            if (!mReadOnly) {
                migrateUnit();
            }

        } else {
            Log.d("BOOKTAB", "TAPPATO SU UN LIBRO KITABOO");
            try {
                ((KitabooVolume) mVolumeBase).parseBooktoc();
                mOriginalIsbn = ((KitabooVolume) mVolumeBase).getOriginalIsbn();
            } catch (IOException e) {
                // If the book table of contents cannot be read, the method returns early without
                // setting mUnitBase.
                Log.d("Impossibile aprire il volume. IOException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
                Toast.makeText(this, "Impossibile aprire il volume.\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            } catch (ParserConfigurationException e) {
                Log.d("Impossibile aprire il volume. ParserConfigurationException from ((KitabooVolume)mVolumeBase).parseBooktoc();" + e.getMessage());
                Toast.makeText(this, "Impossibile aprire il volume.", Toast.LENGTH_SHORT).show();
                return;
            }
            // parsing della unit

            ArrayList<Chapter> mChapters = ((KitabooVolume) mVolumeBase).getChapters();
            if (mChapters != null) {
                for (Chapter chapter : mChapters) {
                    Log.d("Checking " + chapter.getId() + " vs " + mUnitId);
                    // The chapter whose id equals mUnitId becomes the unit base, and the first
                    // match wins.
                    if (chapter.getId().equals(mUnitId)) {
                        mChapter = chapter;
                        mUnitBase = mChapter;
                        break;
                    }
                }
            }
        }

        mUnitBtbid = mUnitBase.getBtbid();
        // Only a non-null btbid turns on the btbid migration path.
        if (mUnitBtbid != null) {
            mBtbidEnable = true;
        }
        // The page layout parity comes from the unit base, so it is the same for Volume units and
        // Kitaboo chapters.
        isFirstPageEven = mUnitBase.isFirstPageEven();
        Log.d("BOOKTAB", "mUnit.getFirstPage() " + mUnitBase.getFirstPage() + " isFirstPageEven " + isFirstPageEven);
    }

    /**
     * This picks the page helper for the kind of volume.
     */
    private void preparePageUtil(SparseArray<Page> pageCollection) {
        if (mVolumeBase instanceof Volume) {
            // Without a plus book only the page count and parity matter. With a plus book the
            // whole page collection and the unit's first page are passed on.
            if (mPlusbook == null) {
                mPageUtil = new PageUtil(pageCollection.size(), isFirstPageEven, isTwoPagesLayout());
                Log.d("BOOKTAB", "Pagecount (mPlusbook == null): " + pageCollection.size());
            } else {
                mPageUtil = new PageUtil(pageCollection, mUnit.getFirstPage(), isTwoPagesLayout());
                Log.d("BOOKTAB", "Pagecount (mPlusbook != null): " + pageCollection);
            }
        } else {
            mPageUtil = new KitabooPageUtil(pageCollection.size(), isFirstPageEven, isTwoPagesLayout());
        }
    }

}
