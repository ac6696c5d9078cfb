package it.dordalix.booktab.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.BookmarkEvent;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Linker;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.TextArea;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.CloudManager;
import it.dordalix.booktab.manager.LinkerManager;
import it.dordalix.booktab.manager.PostitManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.TextAreaManager;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.BasePageUtil;
import it.dordalix.booktab.util.HttpUtilException;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.IntentUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.zanichelli.activity.ZanichelliNoteActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Reader screen for one unit of a volume. It renders page overlays (post-its, text areas,
 * linkers), handles bookmarks and screenshots, and queues every change for sync.
 */
public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener, OnStoppableViewActionListener,
        UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener, OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener {

    private Menu mMenu;
    private NoteTouchListener mNoteTouchListener;
    /**
     * Index of the current page within the unit. When two pages are shown side by side, the second
     * one is mPageId + 1.
     */
    private int mPageId = 0;
    private PostitManager mPostitManager = new PostitManager(this);
    private LinkerManager mLinkersManager = new LinkerManager(this);
    private BookmarkManager mBookMarksManager = new BookmarkManager(this);
    private String mUnitId, mUnitBtbid;
    private Unit mUnit;
    private UnitBase mUnitBase;
    private ArrayList<Integer> mBookmarks = new ArrayList<Integer>();
    private int[][] mPagesSizes;
    /**
     * Zoom factor between stored page coordinates and on-screen pixels. Stored positions are
     * unscaled and are multiplied by this when drawn.
     */
    float mCurrentScale = 1.0f;
    private BasePageUtil mPageUtil;
    private PageHandler mDelayedRenderer = new PageHandler(this);
    private RelativeLayout rl_container;
    private TextAreaManager mTextAreaManager = new TextAreaManager(this);
    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;
    private boolean mBtbidEnable = false;

    /**
     * Active only while note mode is on. A tap on a page layout creates a post-it at that point.
     */
    class NoteTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            // Divides by the scale so the stored coordinates stay unscaled. At scale 2.0 a tap at
            // x=400 is stored as 200 and drawn again at 200 * 2.0 = 400.
            int x = (int) (event.getX() / mCurrentScale);
            int y = (int) (event.getY() / mCurrentScale);
            RelativeLayout rl = (RelativeLayout) v;
            addPostIt(rl, x, y);
            return true;
        }
    }

    private String mVirtualClassId = "";
    private boolean mReadOnly = false;
    private boolean mSideBySide = false;

    /**
     * Returns the page's btbid, or builds a fallback id when the page has none. For volume "v1",
     * unit "u2" and page 3 the fallback is "urn:v1:u2:3".
     */
    private String getBtbid(int pagePosition) {
        // A negative position has no page, so it fails here instead of producing an invalid urn.
        if (pagePosition < 0) throw new RuntimeException("WTF? " + pagePosition);
        String btbid;

        Page page = mUnitBase.getPages().get(pagePosition);
        if (page == null || page.getBtbid() == null) {
            btbid = "urn:" + mVolumeId + ":" + mUnitId + ":" + pagePosition;
        } else {
            btbid = page.getBtbid();
        }
        Log.d("BOOKTAB", "Page " + pagePosition + " => " + btbid);
        return btbid;
    }

    /**
     * Toggles the bookmark on the current page and sets the menu icon to match the new state.
     */
    private void onBookmarkClick() {
        boolean added = false;
        boolean exists = mBookmarks.contains(mPageId);
        Log.d("BOOKTAB", "Pagina " + mPageId + " " + exists);
        if (exists) {
            delBookmark(mPageId);
        } else {
            addBookmark(mPageId);
            added = true;
        }

        MenuItem bookmarkItem = mMenu.findItem(R.id.mn_bookmark);
        if (added) {
            bookmarkItem.setIcon(R.drawable.bookmark_added_white);
        } else {
            bookmarkItem.setIcon(R.drawable.bookmark_white);
        }

        // Analytics and state sync run only when btbids are enabled. The state entry is also
        // skipped in read-only mode and for any volume type other than Volume.
        if (mBtbidEnable) {
            BookmarkEvent event = new BookmarkEvent(mApplication.getSessionId(), isOnline(), mVolumeId, mUnitBtbid, getBtbid(mPageId), added);
            EventListener.getInstance(this).queue(event);

            if (mCurrentState != null) {
                if (mVolumeBase instanceof Volume) {
                    Page page = mUnit.getPages().get(mPageId);
                    if (!mReadOnly) {
                        // The page btbid is passed both as the item id and as the target.
                        mStateQueueManager.queue(mCurrentState, page.getBtbid(), added ? "create" : "delete", "bookmark", mVolumeId, mUnitBtbid, page.getBtbid());
                    }
                } else if (mVolumeBase instanceof KitabooVolume) {
                    // no state is queued for Kitaboo volumes
                }
            }
        }

    }

    private void showThumbs() {
        // Request code 3 identifies the thumbnail picker's result.
        startActivityForResult(MiniatureActivity.getActionHandler(this, mVolumeId, mUnitId, mPageId, mUnitBase.isPdfAnnotated() && getSharedPrefsIsAnnotated()), 3);
    }

    /**
     * Precondition: pageId is already in mBookmarks. indexOf would return -1 otherwise, and
     * remove(-1) throws.
     */
    private void delBookmark(int pageId) {
        int index = mBookmarks.indexOf(pageId);
        // The int overload removes by position, not by value. This is why the index is looked up
        // first.
        mBookmarks.remove(index);
        mBookMarksManager.delete(mVirtualClassId, mVolumeId, mUnitId, pageId);
    }

    private void addBookmark(int pageId) {
        mBookmarks.add(pageId);
        // Bookmarks are created with an empty label.
        mBookMarksManager.create(mVirtualClassId, mVolumeId, mUnitId, "", pageId);
    }

    private boolean isSecondPageShown() {
        return isSecondPageShown(mPageId);
    }

    /**
     * Two pages are shown only in side-by-side mode and only when the page has a virtual side
     * page. A negative side page means single-page display.
     */
    private boolean isSecondPageShown(int pageId) {
        int pagesToShow = mSideBySide ? 2 : 1;
        if (mPageUtil.getVirtualSidePage(pageId) < 0) pagesToShow = 1;
        return pagesToShow > 1;
    }

    /**
     * Enters note mode. The tool bar is swapped for the note bar, and every visible page layout
     * gets the tap listener. onNoteDone reverses all of this.
     */
    public void onNoteClicked(View v) {
        untoggleBrothers(v);
        if (mNoteTouchListener == null) {
            mNoteTouchListener = new NoteTouchListener();
        }

        findViewById(R.id.toolsbar).setVisibility(View.GONE);
        findViewById(R.id.notebar).setVisibility(View.VISIBLE);
        // page layouts have the id 34500 + page index
        RelativeLayout rlPage1 = (RelativeLayout) findViewById(34500 + mPageId);
        if (rlPage1 != null) rlPage1.setOnTouchListener(mNoteTouchListener);
        if (isTwoPagesLayout() && isSecondPageShown()) {
            RelativeLayout rlPage2 = (RelativeLayout) findViewById(34500 + mPageId + 1);
            if (rlPage2 != null) rlPage2.setOnTouchListener(mNoteTouchListener);
        }
    }

    /**
     * Creates a post-it at unscaled page coordinates, queues it for sync, draws it, leaves note
     * mode and opens its editor.
     */
    private void addPostIt(RelativeLayout rl, int x, int y) {
        String pagar = "";
        // Recovers the page index from the layout id. For example, id 34502 is page 2.
        int pagePosition = rl.getId() - 34500;
        int pageNumber;
        String pagina = mUnitBase.getBtbid();
        // When the unit has no btbid, post-its are keyed by unit id and page index. Otherwise the
        // page number is -1 and only the page btbid identifies the page. addPostIts uses the same
        // rule to read them back.
        if (pagina == null) {
            pagina = mUnitId;
            pageNumber = pagePosition;
        } else {
            pageNumber = -1;
        }
        String pages = getBtbid(pagePosition);
        String hash = mPostitManager.create(mVolumeId, pagina, pages, pageNumber, pagar, x, y, mVirtualClassId);

        // A virtual class takes precedence: changes go to its queue, and the current state is used
        // only when there is no class.
        if (!mVirtualClassId.equals("")) {
            if (!mReadOnly) {
                mStateQueueManager.queue(mVirtualClassId, hash, "create", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        } else if (mBtbidEnable) {
            if (mCurrentState != null && !mReadOnly) {
                mStateQueueManager.queue(mCurrentState, hash, "create", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        }

        addPostIt(hash, rl, x, y);
        // Leaves note mode so that a single tap adds only one post-it.
        onNoteDone(null);
        openPostIt(hash);
    }

    private void addTextAreas(RelativeLayout rl, int pagePosition) {
        String pages = getBtbid(pagePosition);
        ArrayList<TextArea> textAreas = mTextAreaManager.getTextAreas(mVolumeId, mUnitBtbid, pages, mVirtualClassId);
        for (TextArea ta : textAreas) {
            addTextArea(rl, ta);
        }
    }

    private void addTextArea(RelativeLayout rl, final TextArea ta) {
        Log.d("BOOKTAB", "[TEXTAREA] aggiungo textarea: " + ta.getId());

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View textArea = li.inflate(R.layout.text_area_inflating, null, false);

        // positions past the first page width are shifted back onto the page
        int x = ta.getX();
        int y = ta.getY();
        if (x > mPagesSizes[0][0]) {
            int diff = x - mPagesSizes[0][0];
            Log.w("BOOKTAB", "[TEXTAREA] ATTENZIONE: posizione textarea troppo a DX, ricalcolo: " + x + " >> " + diff);
            x = diff;
        }

        // The icon is 30 units scaled with the page, so at scale 1.5 it is 45 px.
        float iconWidth = 30 * mCurrentScale;
        float iconHeight = 30 * mCurrentScale;
        float maxWidth = ta.getW() * mCurrentScale;
        float maxHeight = ta.getH() * mCurrentScale;

        RelativeLayout.LayoutParams mpta = new RelativeLayout.LayoutParams((int) maxWidth, (int) maxHeight);
        mpta.topMargin = (int) (y * mCurrentScale);
        mpta.leftMargin = (int) (x * mCurrentScale);

        RelativeLayout.LayoutParams mpicon = new RelativeLayout.LayoutParams((int) iconWidth, (int) iconHeight);
        mpicon.topMargin = (int) (y * mCurrentScale);
        mpicon.leftMargin = (int) (x * mCurrentScale);

        final ImageView icon = new ImageView(mContext);
        Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.qz2_on_textarea);
        Bitmap resized = ImageUtil.resizeBitmap(ibOrig, iconWidth, iconHeight);
        icon.setImageBitmap(resized);
        // The icon starts hidden. It is shown in place of the text area when the text area is
        // minimized.
        icon.setVisibility(View.GONE);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textArea.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
            }
        });

        textArea.findViewById(R.id.bt_minimize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textArea.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
            }
        });

        TextView txt = (TextView) textArea.findViewById(R.id.tv_textarea);
        String content = ta.getContent();
        // Removes the <head>…</head> block before HTML rendering. 7 is the length of "</head>".
        // The block is removed only when "<head" is found after position 0.
        int head = content.indexOf("<head");
        if (head > 0) {
            int end_head = content.indexOf("</head>", head);
            content = content.substring(0, head) + content.substring(end_head + 7);
        }
        txt.setText(Html.fromHtml(content, null, null));

        ScrollView sv = (ScrollView) textArea.findViewById(R.id.sv_textarea);
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        rl.addView(textArea, mpta);
        rl.addView(icon, mpicon);

        Log.d("MINIMIZED: " + ta.isMinimized());
        // Minimized text areas start collapsed to their icon.
        if (ta.isMinimized()) {
            textArea.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
        }
    }

    private void addLinkers(RelativeLayout rl, int pagePosition) {
        String pages = getBtbid(pagePosition);
        ArrayList<Linker> linkers = mLinkersManager.getLinkers(mVolumeId, mUnitBtbid, pages, mVirtualClassId);
        for (Linker l : linkers) {
            addLinker(rl, l);
        }
    }

    private void addLinker(RelativeLayout rl, final Linker linker) {
        Log.d("BOOKTAB", "[LINKER] aggiungo linker: " + linker.toString());

        ImageView icon = new ImageView(mContext);
        float iconWidth = 30 * mCurrentScale;
        float iconHeight = 30 * mCurrentScale;

        // Any href starting with "http" (including https) opens in the browser. Everything else is
        // treated as a downloadable local resource.
        if (linker.getHref().startsWith("http")) {
            Log.d("BOOKTAB", "[LINKER] aggiungo linker di tipo URL.");
            Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.ic_linker_browser);
            Bitmap resized = ImageUtil.resizeBitmap(ibOrig, iconWidth, iconHeight);
            icon.setImageBitmap(resized);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uriUrl = Uri.parse(linker.getHref());
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                }
            });
        } else {
            Log.d("BOOKTAB", "[LINKER] aggiungo linker di tipo file.");
            Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.ic_linker_external);
            Bitmap resized = ImageUtil.resizeBitmap(ibOrig, iconWidth, iconHeight);
            icon.setImageBitmap(resized);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File dir = mApplication.getLocalResourceDataPath();
                    File file = new File(dir, linker.getResourceId());
                    // A missing file is downloaded only when online. The user has to tap again
                    // once the download finishes.
                    if (file.exists()) {
                        IntentUtil.openExternalApp(mContext, file, linker.getMimeType());
                    } else {
                        if (mApplication.getInternetHelper().checkConnectivity()) {
                            Toast.makeText(mContext, "Risorsa attualmente non disponibile, scaricamento in corso", Toast.LENGTH_SHORT).show();
                            getResource(linker.getResourceId());
                        } else {
                            Toast.makeText(mContext, "Risorsa attualmente non disponibile. Riprovare quando c'\u00e8 connettivit\u00e0.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }


        // positions past the first page width are shifted back onto the page
        int x = linker.getX();
        int y = linker.getY();
        if (x > mPagesSizes[0][0]) {
            int diff = x - mPagesSizes[0][0];
            Log.w("BOOKTAB", "[LINKER] ATTENZIONE: posizione linker troppo a DX, ricalcolo: " + x + " >> " + diff);
            x = diff;
        }


        RelativeLayout.LayoutParams mpicon = new RelativeLayout.LayoutParams((int) iconWidth, (int) iconHeight);
        mpicon.topMargin = (int) (y * mCurrentScale);
        mpicon.leftMargin = (int) (x * mCurrentScale);

        rl.addView(icon, mpicon);
    }

    /**
     * Downloads on a background thread to keep network calls off the UI thread. Completion is
     * reported through mDelayedRenderer. On an HttpUtilException only the stack trace is printed
     * and no notification is sent.
     */
    private void getResource(String resId) {
        final String rid = resId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                CloudProvider cp = new CloudProvider(mContext);
                CloudManager cm = new CloudManager(mApplication, cp);
                AccountManager am = new AccountManager(mContext);
                Account acct = am.getAccount();
                try {
                    cm.doLogin(acct);
                    File dir = mApplication.getLocalResourceDataPath();
                    File file = new File(dir, rid);
                    cm.putResource(rid, file);

                    mDelayedRenderer.sendResourceDownloaded();
                } catch (HttpUtilException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads post-its using the same page keying rule as addPostIt.
     */
    private void addPostIts(RelativeLayout rl, int pagePosition) {
        String pages = getBtbid(pagePosition);
        String pagar = "";
        int pageNumber = -1;
        String pagina = mUnitBase.getBtbid();
        if (pagina == null) {
            pagina = mUnitId;
            pageNumber = pagePosition;
        }
        ArrayList<Postit> postits = mPostitManager.getPostitListMod(mVolumeId, pagina, pages, pageNumber, pagar, mVirtualClassId);
        if (postits.size() > 0) {
            for (Postit pi : postits) {
                addPostIt(pi.hash, rl, pi.x, pi.y);
            }
        }
    }

    /**
     * The hash is stored as the view tag. The click handler and the delete handler both find the
     * post-it through it.
     */
    private void addPostIt(String hash, RelativeLayout rl, int x, int y) {
        ImageButton b = new ImageButton(this);
        b.setTag(hash);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String hash = (String) v.getTag();
                openPostIt(hash);
            }
        });

        float size = 30 * mCurrentScale;
        RelativeLayout.LayoutParams mpp = new RelativeLayout.LayoutParams((int) size, (int) size);
        mpp.topMargin = (int) (y * mCurrentScale);
        mpp.leftMargin = (int) (x * mCurrentScale);


        Bitmap ibOrig = BitmapFactory.decodeResource(getResources(), R.drawable.notes_yellow);
        Bitmap resized = ImageUtil.resizeBitmap(ibOrig, size, size);
        b.setImageBitmap(resized);

        rl.addView(b, mpp);
    }

    private void openPostIt(String hash) {
        Postit postit = mPostitManager.getPostit(hash);
        // The dialog opens only for a post-it that is still stored.
        if (postit == null) return;

        PostitDialog pd = PostitDialog.newInstance(this, postit, mReadOnly);
        pd.show(getFragmentManager(), "PostitDialog");
    }

    /**
     * Leaves note mode and removes the tap listeners, so further taps no longer create post-its.
     */
    public void onNoteDone(View v) {
        findViewById(R.id.notebar).setVisibility(View.GONE);
        findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        RelativeLayout rlPage1 = (RelativeLayout) findViewById(34500 + mPageId);
        if (rlPage1 != null) rlPage1.setOnTouchListener(null);
        if (isTwoPagesLayout() && isSecondPageShown()) {
            RelativeLayout rlPage2 = (RelativeLayout) findViewById(34500 + mPageId + 1);
            if (rlPage2 != null) rlPage2.setOnTouchListener(null);
        }
    }

    /**
     * Captures the page area to a JPEG at quality 95 and opens it in ScreenshotActivity. The
     * previous file with the same name is deleted first.
     */
    public void onCropClicked(View v) {
        File imageFile;
        File imageDir = mApplication.getLocalDataPath();
        imageFile = new File(imageDir, "screenshot.jpg");
        if (imageFile.exists()) {
            imageFile.delete();
        }

        try {
            int pageIndex = mPageId;
            View contentView = findViewById(R.id.rl_ext_pdf);
            if (contentView != null) {
                contentView.setDrawingCacheEnabled(true);
                // The bitmap is copied before the drawing cache is disabled, because disabling it
                // can release the cached bitmap.
                Bitmap bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
                contentView.setDrawingCacheEnabled(false);
                OutputStream stream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                stream.close();
                bitmap.recycle();
                startActivity(ScreenshotActivity.getActionHandler(this, imageFile.getAbsolutePath(), mVolumeId, mUnitBtbid, getBtbid(mPageId)));
            } else {
                Toast.makeText(this, "ATTENZIONE: Non riesco a creare lo screenshot", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "ATTENZIONE: Non riesco a creare lo screenshot", Toast.LENGTH_SHORT).show();
        }
    }

    private void doShowAppunti() {
        Intent intent = mVolumeBase.isQuadernoPlus()
                ? ZanichelliNoteActivity.getActionHandler(this, mVolumeId, mUnitBtbid, getPageId(mPageId), getBtbid(mPageId))
                : NoteActivity.getActionHandler(this, mVolumeId);
        startActivity(intent);
    }

    @Override
    public void onDialogPostSaveClick(String hash, String newPostText) {
        // In read-only mode post-its are never changed, saved or queued.
        if (mReadOnly) return;

        String oldText = mPostitManager.getPostit(hash).text;
        // Nothing is saved or queued when the text is unchanged.
        if (!oldText.equals(newPostText)) {
            mPostitManager.save(hash, newPostText);

            if (!mVirtualClassId.equals("")) {
                if (!mReadOnly) {
                    mStateQueueManager.queue(mVirtualClassId, hash, "update", "annotation", mVolumeId, mUnitBtbid, "note");
                }
            } else if (mBtbidEnable) {
                if (mCurrentState != null && !mReadOnly) {
                    mStateQueueManager.queue(mCurrentState, hash, "update", "annotation", mVolumeId, mUnitBtbid, "note");
                }
            }
        }

    }

    @Override
    public void onDialogPostDeleteClick(String hash) {
        if (mReadOnly) return;

        mPostitManager.delete(hash);
        // The post-it view is searched on the current page first. In side-by-side mode the second
        // page is searched next.
        RelativeLayout rlPage1 = (RelativeLayout) rl_container.findViewById(34500 + mPageId);
        View ib = rlPage1.findViewWithTag(hash);
        if (ib != null) {
            rlPage1.removeView(ib);
        } else {
            if (mSideBySide) {
                RelativeLayout rlPage2 = (RelativeLayout) rl_container.findViewById(34500 + mPageId + 1);
                ib = rlPage2.findViewWithTag(hash);
                if (ib != null) {
                    rlPage2.removeView(ib);
                } else {
                    Log.e("BOOKTAB", "Non trovo postit " + hash);
                }
            } else {
                Log.e("BOOKTAB", "Non trovo postit " + hash);
            }

        }

        if (!mVirtualClassId.equals("")) {
            if (!mReadOnly) {
                mStateQueueManager.queue(mVirtualClassId, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        } else if (mBtbidEnable) {
            if (mCurrentState != null && !mReadOnly) {
                mStateQueueManager.queue(mCurrentState, hash, "delete", "annotation", mVolumeId, mUnitBtbid, "note");
            }
        }
    }
}
