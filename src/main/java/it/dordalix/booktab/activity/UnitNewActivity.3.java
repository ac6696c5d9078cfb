package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.material.navigation.NavigationView;
import com.radaee.pdf.Document;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.dictionary.Dictionary;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.DictionaryFragment;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.PDFNewManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VersionUtil;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.UnitCommonView;
import it.dordalix.booktab.view.UnitKitabooCachedView;
import it.dordalix.booktab.view.UnitKitabooView;
import it.dordalix.booktab.view.UnitPdfView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitNewActivity extends VolumeBaseActivity implements
        PostitDialog.PostitDialogListener, OnStoppableViewActionListener,
        UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener,
        OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener {

    private CloudVirtualClassesHandler mHandler = new CloudVirtualClassesHandler(this);
    private String mVirtualClassCurrentId = "";
    private Chapter mChapter;
    private UnitKitabooCachedView mUnitKitabooCachedView = null;

    private Menu mMenu;

    private String mPlusbookIsbn = "";

    private RelativeLayout mDecorView;

    //Memorizza ultima pagina selezionata dal container
    private int mPageId = 0;
    private Unit mUnit;
    private UnitBase mUnitBase;
    private String mUnitId;

    private UnitCommonView m_reader = null;
    private BasePageUtil mPageUtil;

    private boolean mStartingUp = true;

    private int mCallbackPageId;
    private String mCallbackUnitId;

    private int mLinkId = -1;

    private int m_goto_pageno = -1;
    private String m_page_btbid = null;

    //plusmode
    private String mSheetMode;
    private String mLinkMode;

    private int[][] mPagesSizes;
    private boolean mSideBySide = false;
    private boolean mFitWidth = true;
    private boolean mFitHeight = false;

    //for native pdf decipher
    private int etype;
    private File contentHidden;

    private ImageButton mButtonToBeCliked;

    boolean mMenuFix = false;


    private void startRender() {
        Log.d("BOOKTAB", " startRender");
        SparseArray<Page> pages = null;
        if (mUnitBase != null) {
            pages = mUnitBase.getPages();
            if (mPageUtil == null) {
                preparePageUtil(pages);
            }
        }
        if (m_page_btbid != null) {
            // Only a source containing ".xhtml" after its first character is mapped through the
            // chapter to a page uuid; any other value is compared directly against each page's
            // btbid. In both branches m_page_btbid is cleared only when a page matches, so an
            // unmatched id is tried again on the next render.
            if (m_page_btbid.indexOf(".xhtml") > 0) {
                String btbid = mChapter.getPageBySrc(m_page_btbid).getUuid();
                // pages is non-null here only when mUnitBase was set; a btbid lookup with no unit
                // base fails on this line.
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page p = pages.get(key);
                    if (p.getBtbid().equals(btbid)) {
                        m_goto_pageno = key;
                        m_page_btbid = null;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < pages.size(); i++) {
                    int key = pages.keyAt(i);
                    Page p = pages.get(key);
                    if (p.getBtbid().equals(m_page_btbid)) {
                        m_goto_pageno = key;
                        m_page_btbid = null;
                        break;
                    }
                }
            }
        }
        // A pending jump consumes m_goto_pageno and resets it to -1, so it is applied once even if
        // startRender runs again.
        if (m_goto_pageno >= 0) {
            setCurrentSlide(m_goto_pageno);
            m_goto_pageno = -1;
        }

        //PDF already rendered, just move to correct page
        if (m_reader.isReady()) {
            m_reader.gotoPDFPage(mPageId);
            return;
        }

        if (mUnit == null && mChapter == null)
            return;
        contentHidden = null;

        // Kitaboo volumes pass 0 when the volume has no annotated version, 1 when one exists but
        // the saved preference turns it off, and 2 when the annotated version is both present and
        // switched on.
        if (mVolumeBase instanceof KitabooVolume) {
            int mAnnotated = 0;
            if (((KitabooVolume) mVolumeBase).isAnnotated()) {
                mAnnotated = 1;
                ToggleButton button = findViewById(R.id.bt_unitSwitchAnnotation);
                if (getSharedPrefsIsAnnotated()) {
                    mAnnotated = 2;
                    button.setChecked(true);
                }
                button.setVisibility(View.VISIBLE);
            }
            UnitKitabooView r = (UnitKitabooView) m_reader;

            r.setVolume(mVolumeBase);
            r.setChapter(mChapter);
            r.setAnnotatedMode(mAnnotated);
            mUnitKitabooCachedView.setAnnotatedMode(mAnnotated);
            mUnitKitabooCachedView.setChapter(mChapter);

            doRender(false);
        }
        //BaseVolume
        else {
            try {
                // The annotated file is used only for volume version 3.1 or later with an
                // annotated PDF and the preference on; otherwise contentHidden stays null and
                // falls back to the plain hidden content below.
                if (VersionUtil.isEqualOrNext(mVolume.getVersion(), "3.1") && mUnit.isPdfAnnotated()) {
                    ToggleButton button = findViewById(R.id.bt_unitSwitchAnnotation);

                    if (getSharedPrefsIsAnnotated()) {
                        contentHidden = mUnit.getAnnotatedFileContent();
                        button.setChecked(true);
                    }
                    button.setVisibility(View.VISIBLE);
                }

                if (contentHidden == null)
                    contentHidden = mUnit.getContentHiddenFullPath();
                Log.d("BOOKTAB", "contentHidden: " + contentHidden);

            } catch (IOException e) {
                Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The encryption type is looked up per unit by the key volumeId + "#$#" + unitId. Type
            // 1 means the document is opened on a worker thread before rendering; any other value
            // renders straight away on this thread.
            etype = new EncryptionManager(mContext).getEncryptionType(mVolumeId + "#$#" + mUnitId);
            Log.d("BOOKTAB", "UNITACTIVITY -> PDF - ENCRYPTION TYPE: " + etype);

            if (etype == 1) {
                doBackgroundDecipher();
            } else {
                doRender(false);
            }
        }

    }

    private void doBackgroundDecipher() {
        // This runs off the UI thread, so rendering is handed back through mHandler rather than
        // called directly. sendDoRender is reached even after an IOException, so doRender must
        // cope with a reader that has no document.
        Runnable decipher = new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = PDFNewManager.getInstance().openPdf(UnitNewActivity.this.contentHidden, 1);
                    if (doc == null) {
                        // This Toast and finish are called from the worker thread. After finish
                        // the runnable returns early, so no render message is sent.
                        Toast.makeText(mContext, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    if (m_reader instanceof UnitPdfView)
                        ((UnitPdfView) m_reader).setDoc(doc);
                } catch (IOException e) {
                    //TODO HANDLE ERROR
                    Log.e("BOOKTAB", "Impossibile aprire il pdf, errore sulla decifratura" + e.getMessage());
                    e.printStackTrace();
                }
                mHandler.sendDoRender();
            }
        };
        Thread t = new Thread(decipher);
        t.start();
    }

    private void putSharedPrefsAnnotated(Boolean isAnnotated) {
        // Preferences are stored per unit, in a file named "UnitPrefs" + volumeId + "#" + unitId.
        // This must stay identical to the name read in getSharedPrefsIsAnnotated.
        String plusPrefsName = "UnitPrefs" + mVolumeId + "#" + mUnitId;
        SharedPreferences plusPrefs = getSharedPreferences(plusPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = plusPrefs.edit();
        editor.putBoolean("isAnnotated", isAnnotated);
        // commit writes synchronously, so the value is on disk before any immediate re-read.
        editor.commit();
    }

    private void putSharedPrefLastVolumeOpened() {
        String plusPrefsName = "UnitPrefs";
        SharedPreferences plusPrefs = getSharedPreferences(plusPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = plusPrefs.edit();
        editor.putString("last_volume_opened", mVolumeId);
        editor.commit();
        mBookManager.updateLastPage(mVolumeId, mUnitId, mPageId);
    }

    private boolean getSharedPrefsIsAnnotated() {
        String plusPrefsName = "UnitPrefs" + mVolumeId + "#" + mUnitId;
        SharedPreferences plusPrefs = getSharedPreferences(plusPrefsName, Context.MODE_PRIVATE);
        // When the preference has never been stored, the annotated version counts as selected.
        return plusPrefs.getBoolean("isAnnotated", true);
    }

    /**
     * This builds {"isbn": isbnTokenPath, "unitid": filePath}. A JSONException is swallowed, so
     * the caller may receive a partially filled object.
     */
    private static JSONObject getJsonWithPath(String isbnTokenPath, String filePath) {
        JSONObject result = new JSONObject();
        try {
            result.put("isbn", isbnTokenPath).put("unitid", filePath);
        } catch (JSONException e) {
        }
        return result;
    }

    private void doRender(boolean flag) {
        // openFile is skipped when a document is already loaded, for example one set by the
        // background decipher.
        if (!m_reader.isReady()) {
            File file = contentHidden;
            m_reader.openFile(file);
        }

        int count_pdf_page = m_reader.GetPageCount();
        // Zero or negative pages means the file could not be read; the activity closes instead of
        // rendering.
        if (count_pdf_page <= 0) {
            Log.d("BOOKTAB", "m_doc.GetPageCount() = " + count_pdf_page);
            Toast.makeText(this, R.string.error_open_pdf, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        float width0 = m_reader.GetPageWidth(0);
        float height0 = m_reader.GetPageHeight(0);

        // A landscape first page, where width / height > 1 (for example 842 / 595 ≈ 1.41),
        // disables side-by-side mode whatever was requested.
        if (width0 / height0 > 1) {
            mSideBySide = false;
            Log.d("RATIO > 1 *** MSIDEBYSIDE FORZATO A FALSE");
        }

        SparseArray<Page> pages = mUnitBase.getPages();
        if (mPageUtil == null)
            preparePageUtil(pages);

        // When the unit's first page is not even, the reader is told to pair spreads from the odd
        // side.
        boolean oddDivPage = !mUnitBase.isFirstPageEven();
        m_reader.init(this, this, mSideBySide, mFitWidth, mFitHeight, oddDivPage, mPageId, mPageUtil);

        int page_count = pages.size();

        // Only page 0's size is recorded, truncated to int, and it stands for every page.
        mPagesSizes = new int[1][2];
        mPagesSizes[0][0] = (int) width0;
        mPagesSizes[0][1] = (int) height0;

        Log.d("BOOKTAB", "Il pdf ha " + count_pdf_page + " la unit ne ha " + page_count);

        int slide = -1;
        // This advances mPageId until some slide contains it. If getSlideForPage never returns a
        // value of 0 or more, the loop does not end.
        while (slide < 0) {
            slide = mPageUtil.getSlideForPage(mPageId);
            if (slide < 0) mPageId += 1;
        }

        ArrayList<Integer> pageList = mPageUtil.getPagesForSlide(slide);

        setPageTitle(pageList);

        // Page 0 is where the reader starts by default, so an explicit goto is needed only for
        // later pages.
        if (mPageId > 0)
            m_reader.gotoPDFPage(mPageId);

        startUp();
    }

    public void performOpenPopup() {
        Runnable openPopup = new Runnable() {
            @Override
            public void run() {
                doOpenPopup();
            }
        };
        Handler handler = new Handler();
        // The popup is opened after 400 ms, and doOpenPopup then waits a further 800 ms before
        // clicking. The link button is expected to exist by that time.
        handler.postDelayed(openPopup, 400);
    }

    public void doOpenPopup() {
        if (mButtonToBeCliked != null) {
            Log.d("BOOKTAB", "[OPENPOPUP] clicco sul bottone");
            Runnable runnClick = new Runnable() {
                @Override
                public void run() {
                    mButtonToBeCliked.performClick();
                    // mLinkId and the button are cleared after the click, so the same link is not
                    // opened twice.
                    mLinkId = -1;
                    mButtonToBeCliked = null;
                }
            };
            Handler h = new Handler();
            h.postDelayed(runnClick, 800);
        } else {
            Log.d("BOOKTAB", "[OPENPOPUP] bottone nullo");
        }
    }

    private void startUp() {

        // startUp runs only once per activity. The loader is hidden and any pending link popup is
        // opened on the first successful render.
        if (!mStartingUp) return;
        findViewById(R.id.pb_loading).setVisibility(View.GONE);
        setCurrentPage(mPageId);

        mStartingUp = false;
        if (mLinkId >= 0) {
            Log.d("BOOKTAB", "[OPENPOPUP] Ho un link da aprire");
            if (mButtonToBeCliked == null) {
                Log.d("BOOKTAB", "[OPENPOPUP] aspetto per cliccare sul bottone");
                performOpenPopup();
            } else {
                doOpenPopup();
            }

        }
    }

    private void handlePlusResources() {
        mSheetMode = mVolume.getPlusSheet();
        Log.d("BOOKTAB", "sheetMode: " + mSheetMode);
        mLinkMode = mVolume.getPlusLink();
        Log.d("BOOKTAB", "linkMode: " + mLinkMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.unit_menu, menu);
        mMenu = menu;
        //TODO refactor
        if (mVolume == null) {
            if (mVolumeBase instanceof KitabooVolume) {
                mMenu.findItem(R.id.mn_quaderno_plus).setVisible(true);
            }
        } else {
            if (!mVolume.isQuadernoPlus()) {
                mMenu.findItem(R.id.mn_appunti).setVisible(true);
            } else {
                mMenu.findItem(R.id.mn_quaderno_plus).setVisible(true);
            }
            // Here mPageId is passed where a slide index is expected.
            if (mMenuFix) setPageTitle(mPageUtil.getPagesForSlide(mPageId));
            ArrayList<Dictionary> dictionaries = mVolume.getDictionaries();
            // With no dictionaries, no dictionary menu item is shown. With exactly one, it opens
            // directly. With more than one, the user picks from a list.
            if (dictionaries == null) {
            } else if (dictionaries.size() > 1) {
                menu.findItem(R.id.mn_dictionaries).setVisible(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final ArrayList<Dictionary> dictionaries = mVolume.getDictionaries();
                        String[] dictionariesName = new String[dictionaries.size()];
                        for (int i=0;i<dictionaries.size();i++)
                            dictionariesName[i] = dictionaries.get(i).getName();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Seleziona glossario").setItems(dictionariesName, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                openDictionary(dictionaries.get(which).getId());
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return true;
                    }
                });
            } else {
                final String dictionary_id = dictionaries.get(0).getId();
                menu.findItem(R.id.mn_dictionary).setVisible(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openDictionary(dictionary_id);
                        return false;
                    }
                });
            }
        }




        // Logged-out users never see the flipbar or feedback entries.
        if (!mAccountManager.isLogged()) {
            mMenu.removeItem(R.id.mn_flipbar);
            mMenu.removeItem(R.id.mn_open_user_feedback_dialog);
        }
        return true;
    }

    private void launchSearchActivity() {
        boolean isAnnotated;
        if (mVolumeBase instanceof KitabooVolume) {
            if (((KitabooVolume) mVolumeBase).isAnnotated())
                isAnnotated = true;
            else
                isAnnotated = false;
        } else {
            isAnnotated = mUnit.isPdfAnnotated();
        }
        // The search covers the annotated text only if the annotated version exists and is also
        // the one currently selected.
        if (isAnnotated && !getSharedPrefsIsAnnotated()) {
            isAnnotated = false;
        }
        // Kitaboo search goes through slide menu action 13. PDF search returns its result with
        // request code 3.
        if (mVolumeBase instanceof KitabooVolume) {
            handleSlideMenu(13, mVolumeId, mUnitBase.getUnitId(), "kitaboo");
        } else
            startActivityForResult(SearchTextActivity.getActionHandler(this, mVolumeId, mUnitId, mPageId, isAnnotated), 3);
    }

    private void setVirtualClassMenuItem() {
        if (mMenu != null) {

            VirtualClassroomManager mVirtualClassManager = new VirtualClassroomManager(mApplication);
            boolean isActive = mBookManager.isVirtualClassActive(mVolumeId);
            mMenu.findItem(R.id.mn_classevirtuale).setTitle(

                    mVirtualClassManager.getClassroomFromIsbn(
                            mVolumeId,
                            mVirtualClassCurrentId
                    ).getName()
            ).setIcon(
                    (isActive) ? R.drawable.qz2_color_green : R.drawable.qz2_color_red);
        }
    }

    public void closeDictionary(View v) {
        DictionaryFragment fragment = (DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary");
        if (fragment != null) {
            if (fragment.isServiceDownloading()) {
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_stop_download_glossary).setCancelable(false).setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFragment();
                    }
                }).setNegativeButton("No", null).create();
                dialog.show();
            } else {
                removeFragment();
            }
        }
    }

    private void removeFragment() {
        // The fragment's transaction and the host layout view are removed together, so the
        // dictionary overlay is never left half present.
        mFragmentManager.beginTransaction().remove(((DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary"))).commit();
        mDecorView.removeView(mDecorView.findViewById(R.id.rl_external_dictionary));
    }

    private void createDictionary(String dictionary_id) {
        // The dictionary container is added to the decor view before the fragment replaces into
        // R.id.rl_dictionary_fragment, because that id lives inside this inflated layout.
        RelativeLayout rl = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dictionary_layout, null);
        mDecorView.addView(rl);

        DictionaryFragment fragment = new DictionaryFragment();
        fragment.setParams(mVolumeId, mPlusbookIsbn, dictionary_id);

        FragmentTransaction new_transaction = mFragmentManager.beginTransaction();
        new_transaction.replace(R.id.rl_dictionary_fragment, fragment, "f_dictionary");
        new_transaction.commit();
    }

    private void openDictionary(final String dictionary_id) {
        final DictionaryFragment fragment = (DictionaryFragment) mFragmentManager.findFragmentByTag("f_dictionary");
        if (fragment != null) {
            // Asking for the dictionary that is already open does nothing. Switching dictionaries
            // while a download is running first asks for confirmation, since removing the fragment
            // stops the download.
            if (fragment.getDictionaryId().equals(dictionary_id)) return;
            if (fragment.isServiceDownloading()) {
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_stop_download_glossary).setCancelable(false).setPositiveButton("Sì", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFragment();
                        createDictionary(dictionary_id);
                    }
                }).setNegativeButton("No", null).create();
                dialog.show();
            } else {
                removeFragment();
                createDictionary(dictionary_id);
            }
        } else {
            createDictionary(dictionary_id);
        }
    }

    private void showResourceDownloaded() {
        Toast.makeText(mContext, "Risorsa scaricata correttamente.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnPageChanged(int pageno) {
        // The cached view is given the new page so it can load the pages that follow, before the
        // slide is updated.
        if (mUnitKitabooCachedView != null)
            mUnitKitabooCachedView.loadNextPages(pageno);
        Log.d("BOOKTAB", " PAGEno: " + pageno + " mPageId: " + mPageId);
        if (setCurrentSlide(pageno)) {
            Log.d("BOOKTAB", "setCurrentSlide ha settato mPageId: " + mPageId);
            if (mCallbackUnitId != null) {
                // During startup the back button is left as it is, so the callback target stays
                // pending.
                if (mStartingUp) return;

                // Reaching the page that the back button points to hides the button and clears the
                // callback.
                if (mCallbackUnitId.equals(mUnitId) && pageno == mCallbackPageId) {
                    findViewById(R.id.unitBack).setVisibility(View.INVISIBLE);
                    mCallbackPageId = -1;
                    mCallbackUnitId = null;

                }

            }
        } else {
            Log.d("BOOKTAB", "setCurrentSlide false " + mPageId);

        }
    }


    @Override
    public void OnSelectEnd(String text) {
        Log.d();
        // An empty selection only resets selection mode, with no menu shown.
        if (text == null || "".equals(text)) {
            m_reader.PDFSetSelect();
            return;
        }
        char[] c = text.toCharArray();
        StringBuffer b = new StringBuffer();
        boolean addedspace = false;
        // A run of newlines, tabs and spaces collapses to a single space, so "a\n\t b" becomes "a
        // b". Characters 146 and 150 are replaced with an apostrophe and a hyphen; these two do
        // not reset the space run.
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\n' || c[i] == '\r' || c[i] == '\t' || c[i] == ' ') {
                if (!addedspace) {
                    b.append(' ');
                    addedspace = true;
                }
            } else if (c[i] == 146) {
                b.append('’');
            } else if (c[i] == 150) {
                b.append('-');
            } else {
                b.append(c[i]);
                addedspace = false;
            }
        }
        final String textSelectedByUser = b.toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.select_text_menu, null, false);
        DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                endSelectMode();
            }
        };
        // The menu dialog is shown before the button listeners are attached, because the listeners
        // need the dialog reference to dismiss it.
        final AlertDialog dialog = builder.setOnCancelListener(listener).setView(layout).show();
        (layout.findViewById(R.id.btn_copy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("text", textSelectedByUser);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "Testo copiato", Toast.LENGTH_SHORT).show();
                }
                endSelectMode();
                dialog.dismiss();
            }
        });
        (layout.findViewById(R.id.btn_send_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endSelectMode();
                dialog.dismiss();
                openStandardOrInteractiveMapFragment(textSelectedByUser);

            }
        });
    }

    @Override
    public void OnLongPress() {
        // Text selection on long press is enabled only on KitKat and later; on older versions the
        // long press is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        } else
            return;
        m_reader.PDFSetSelect();
    }
}
