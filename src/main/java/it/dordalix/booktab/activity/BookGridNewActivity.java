/*
 * Runs the bookshelf screen: a ViewPager of book-grid tabs, plus a book-activation tab when it is
 * enabled, filtered by subject, search text and sort order. On start it either logs in or requests
 * the book list on a worker thread; parseBooks then matches each server entry with the local
 * volumes, flags books that need an update, deletes volumes the server no longer lists and turns
 * server errors into dialogs. Worker threads hand their results back through BookHandler, which
 * acts only while the activity is visible. Cover downloads are queued through DownloadFilesTask.
 * Grid fragments call back through BookGridInterface for reloads, ordering, opening units and
 * resetting volumes, and the tab, scroll position and order are kept in SharedPreferences across
 * pause and resume.
 */
package it.dordalix.booktab.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.MenuBaseActivity;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.EventManager;
import it.dordalix.booktab.analytic.events.base.StartAppEvent;
import it.dordalix.booktab.analytic.events.base.StopAppEvent;
import it.dordalix.booktab.analytic.events.navigation.FavoriteEvent;
import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.fragments.BookActivationFragment;
import it.dordalix.booktab.fragments.BookgridFragment;
import it.dordalix.booktab.fragments.BooksOrderMenuFragment;
import it.dordalix.booktab.fragments.MenuAccountFragment;
import it.dordalix.booktab.fragments.MessagesFragment;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.OnDownloadListener;
import it.dordalix.booktab.interfaces.OnLoginListener;
import it.dordalix.booktab.manager.EditoriManager;
import it.dordalix.booktab.manager.EncryptionManager;
import it.dordalix.booktab.manager.MessageManager;
import it.dordalix.booktab.manager.MetaInfManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.UpdateManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.manager.VolumeResetManager;
import it.dordalix.booktab.manager.VolumeTapManager;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.provider.VirtualClassroomProvider;
import it.dordalix.booktab.util.BooksActivationUtil;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.VolumeParser;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main bookshelf activity: shows the books grid in tabs, loads the book list from the server and handles the
 * overflow menu.
 */
@SuppressLint("NewApi")
public class BookGridNewActivity extends MenuBaseActivity implements BookGridInterface, MenuFragmentInterface
{

    /**
     * Intent extra carrying the isbn that a search result asks to reset and then download again;
     * onActivityResult reads it when the search returns K_RESULT_AUTO_DOWNLOAD_ISBN.
     */
    public static final String EXTRA_ISBN_TO_AUTO_DOWNLOAD = "isbn_to_auto_download";
    public static final String EXTRA_ORDER_BY_NEWS = "order_by_news";

    /**
     * Request and result codes for startActivityForResult. onActivityResult matches the request
     * code first and the result code second, so a value shared by two names, such as 3 for
     * K_RESULT_UNIT_GRID and K_RESULT_COMPLETE_LOGOUT, is told apart by the branch it arrives in.
     */
    public static final int K_RESULT_EDITOR_DIALOG_RELOAD = 0;
    public static final int K_RESULT_EDITOR_DIALOG = 1;
    public static final int K_RESULT_PREFERENCE_DIALOG = 2;
    public static final int K_RESULT_UNIT_GRID = 3;
    public static final int K_RESULT_COMPLETE_LOGOUT = 3;
    public static final int K_RESULT_SEARCH = 4;
    public static final int K_RESULT_OPEN_UNIT = 4;
    public static final int K_RESULT_OPEN_UNITGRID = 5;
    public static final int K_RESULT_RELOAD = 6;
    public static final int K_RESULT_AUTO_DOWNLOAD_ISBN = 7;
    public static final int K_RESULT_RESET_ISBN_FOR_AUTOMATIC_DOWNLOAD = 8;


    /**
     * Static, so every instance sees the same value: true while the subject filter dialog is open.
     * onSaveInstanceState saves it, and when it is restored as true, setupView reopens the dialog
     * by clicking the filter button.
     */
    public static boolean mDialogFilterIsShowed = false;


    /**
     * Preferences file that holds the server-error flags. ERROR_CHANGEDPASS_SUBKEY marks that
     * books were hidden after a publisher password change, and each publisher gets one boolean
     * stored under ERROR_COD_EDITORE_SUBKEY, an underscore and its id; publisher 7, for example,
     * uses cod_editore_7.
     */
    public final static String ERROR_PREFERENCE_KEY = "error_books_preference";
    public final static String ERROR_CHANGEDPASS_SUBKEY = "changed_pass";
    public final static String ERROR_COD_EDITORE_SUBKEY = "cod_editore";
    /**
     * Maps an order code to the label shown beside the order button and handed to
     * BooksOrderMenuFragment; the LinkedHashMap keeps the insertion order used in onCreate.
     * K_ORDER_DATE_ASC is not among the entries put there.
     */
    private LinkedHashMap<Integer, String> mFilterTitles = new LinkedHashMap<>();
    public static final String EXTRA_TOPICS_SELECTED_SAVE_KEY = "selected_topics";

    /**
     * Sort order codes kept in mCurrentOrder and in LAST_POSITION_ORDER; -1, title ascending, is
     * the default when nothing was saved.
     */
    public final static int K_ORDER_TITLE_ASC = -1;

    public final static int K_ORDER_TITLE_DESC = 0;
    public final static int K_ORDER_AUTHOR_ASC = 1;
    public final static int K_ORDER_AUTHOR_DESC = 2;
    public final static int K_ORDER_DATE_ASC = 3;
    public final static int K_ORDER_DATE_DESC = 4;

    /**
     * Preferences file and keys for the grid state that onPause saves and onResume reads back:
     * first visible item, tab index and order.
     */
    public final static String LAST_POSITION_ON_GRID = "last_position";
    public final static String LAST_POSITION_ON_GRID_SUBKEY = "last_position_key";
    public final static String LAST_GRID_TAB_OPENED = "last_grid_tab";
    public final static String LAST_POSITION_ORDER = "last_position_order";

    /**
     * Label shown on the subject filter button when no topic is selected.
     */
    private static final String K_ALL_TOPICS = "Tutte le materie";

    /**
     * Committed subject filter, mapping a level name to the topics chosen under it. Only the
     * dialog's OK button replaces it, with a copy of the dialog's working map. The dialog removes
     * a level instead of leaving its list empty, so an empty map means no filter.
     */
    private HashMap<String, ArrayList<String>> mTopicsSelected = new HashMap<>();

    /**
     * Set by onLoginOk; getBookList checks it to decide whether an account that is logged in
     * locally must first log in to the API.
     */
    private boolean mLoggedIn = false;
    /**
     * Stops book-list requests from overlapping. getBookList sets it before the worker starts, and
     * it is cleared in parseBooks' finally block or in the request's error listener.
     */
    private boolean mGetBookListIsRunning = false;

    /**
     * Fallback underline colour used when the tab-strip style gives none: black at alpha 0x1A.
     */
    private int underlineColor = 0x1A000000;

    private UpdateManager mUpdateManager;

    private MetaInfManager mMetaInfManager;

    private MyPagerAdapter mPagerAdapter;

    private Button mOrderBooksButton;

    private HashMap<String, ArrayList<String>> mTopics = new HashMap<>();

    private ViewPager mPager;
    /**
     * Index of the selected pager tab. onPageSelected keeps it up to date, and reloads, feedback
     * and the saved grid state all read it.
     */
    private int currentPagePager = 0;


    /**
     * Isbns whose cover download was already requested since the last onResume, which clears the
     * list; downloadCover skips any isbn found here.
     */
    private ArrayList<String> mCoverDownloaded = new ArrayList<>();
    private DownloadFilesTask mDownloadFilesTask;

    /**
     * Application state read from mAppManager. onBookStarred queues favourites changes against it
     * and skips the queue when it is null.
     */
    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager = null;

    /**
     * True while an error dialog from showErorrMessageAlert is open. Later errors are dropped
     * until that dialog's OK button clears it.
     */
    private boolean isShowingErrorMessage = false;
    private SharedPreferences mSharedPref = null;

    private boolean mBookActivationEnabled = false;
    private BookActivationFragment mBookActivationFragment;
    /**
     * Set by onPageSelected so that the next reloadAdapter call also tells the fragment the user
     * switched tab; reloadAdapter clears it.
     */
    private boolean mUserChangedTab = false;

    /**
     * An empty string means nothing is pending. parseBooks reads the value, clears it and taps
     * that isbn once. parseKitabooIsbn updates this isbn's stored version at once, even when the
     * book has downloaded resources.
     */
    private String mIsbnForAutomaticDownload = ""; // isbn to download again automatically once its reset is confirmed

    private boolean fastSlide = true;

    private long startGetList = 0L;

    /**
     * A Handler created while the activity is being built is bound to the looper of the
     * constructing thread, which is the main thread for an activity. Worker threads post through
     * it.
     */
    BookHandler mHandler = new BookHandler(this);

    /**
     * Current sort order code, one of the K_ORDER values. onResume restores it and doOrderBooks
     * changes it.
     */
    private int mCurrentOrder = -1;


    /**
     * A fresh random session id is stored in the application before StartAppEvent is built, so the
     * start event and later events share it. A search intent only applies its query. Otherwise, on
     * a first launch while online, a logged-in account goes through doLogin, which then loads the
     * books, and an anonymous one loads them at once. setupView runs in every case, and messages
     * are fetched only on a first launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String sessionId = UUID.randomUUID().toString();
        this.mApplication.setSessionId(sessionId);

        mBookActivationEnabled = mApplication.isBookActivationEnabled();

        new StartAppEvent(this, sessionId, isOnline());

        setContentView(R.layout.bookgrid_activity);
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // After a rotation this restores whether the subject dialog was open, so that setupView
        // can reopen it.
        if (savedInstanceState != null)
        {
            mDialogFilterIsShowed = savedInstanceState.getBoolean(EXTRA_TOPICS_SELECTED_SAVE_KEY);
        }


        mProgressbar = (ProgressBar) mToolbar.findViewById(R.id.progressbar_indeterminate_booklist);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("");

        // The toolbar spinner starts hidden; getBookList turns it on through mHandler.
        setProgressBar(false, mProgressbar);


        mApplication.initRadaee(this);

        // The singleton is obtained here so that it is bound to this activity before any grid tap;
        // onPause calls destroy on it.
        VolumeTapManager.getInstance(BookGridNewActivity.this); // inizializzo

        mCurrentState = mAppManager.getCurrentState();
        mStateQueueManager = new StateQueueManager(mContext);

        // Two running modes put a label in the title: 0 shows STAGING and 50 shows TEST. Any other
        // value leaves the title alone.
        switch (BooktabApplication.RUNNING_MODE)
        {
        case 0:
            this.setTitle("STAGING");
            break;
        case 50:
            this.setTitle("TEST");
            break;
        }

        mMetaInfManager = new MetaInfManager(this);
        mTopics = mMetaInfManager.getTopics();


        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            doSearch(intent.getStringExtra(SearchManager.QUERY));
        }
        else
        {
            // A restored instance requests nothing here, and neither does an offline device; the
            // grids then show local data until the next refresh.
            if (savedInstanceState == null && isOnline())
            {
                if (mAccountManager.isLogged())
                {
                    doLogin();
                }
                else
                {
                    // For anonymous use the provider gets mCurrentAccount before the list request
                    // is made.
                    mApiProvider.setAccount(mCurrentAccount);
                    getBookList(false);
                }

            }
        }
        setupView();

        // Messages are fetched once per launch, not again after a rotation.
        if (savedInstanceState == null)
        {
            fetchMessages();

        }

        mFilterTitles.put(K_ORDER_TITLE_ASC, getResources().getString(R.string.order_by_title_asc));

        mFilterTitles.put(K_ORDER_TITLE_DESC, getResources().getString(R.string.order_by_title_desc));

        mFilterTitles.put(K_ORDER_AUTHOR_ASC, getResources().getString(R.string.order_by_author_asc));

        mFilterTitles.put(K_ORDER_AUTHOR_DESC, getResources().getString(R.string.order_by_author_desc));

        mFilterTitles.put(K_ORDER_DATE_DESC, getResources().getString(R.string.order_by_date_desc));


    }

    // API.ANALYTIC
    @Override
    protected void onDestroy()
    {
        // Closes the analytics session opened in onCreate by queueing a stop event with the same
        // session id before the activity is torn down.
        StopAppEvent stopAppEvent = new StopAppEvent(mApplication.getSessionId(), isOnline());
        EventListener.getInstance(this).queue(stopAppEvent);
        super.onDestroy();
    }


    /**
     * Saves the grid position first unless the save_last_pos preference, true by default, is
     * turned off. It then stops the cover downloader after the item in progress and tells the
     * application the activity is paused, which BookHandler checks before acting on a message.
     */
    @Override
    protected void onPause()
    {
        if (mSharedPref.getBoolean("save_last_pos", true))
        {
            setLastPositionItemOnGrid();
        }

        if (this.mDownloadFilesTask != null)
        {
            this.mDownloadFilesTask.terminate();
        }

        VolumeTapManager.getInstance(mContext).destroy();

        super.onPause();
        BooktabApplication.activityPaused();
    }

    /**
     * Clears the requested-cover list so that covers can be requested again. When online it checks
     * the device clock against the analytics server, and it restores the saved tab, scroll item
     * and order.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onResume()
    {
        invalidateOptionsMenu();
        mCoverDownloaded.clear();


        final EventManager eventManager = EventManager.getInstance(this);
        if (isOnline())
        {
            eventManager.loadConfig(new EventManager.AnalyticConfigListener() {
                                        @Override
                                        public void OnConfigLoaded(boolean hasBeenUpdated)
                                        {
                                            // Runs only when the config was not refreshed and a
                                            // server timestamp is known. Both times are in
                                            // seconds, and a gap over 3600 seconds, one hour,
                                            // opens a dialog that offers the date settings.
                                            // Example: device 10000 and server 6000 differ by
                                            // 4000, so the dialog appears.
                                            if (!hasBeenUpdated)
                                            {
                                                long serverTimestamp = eventManager.getServerTimestamp();
                                                if (serverTimestamp > 0)
                                                {
                                                    long deviceTimestamp = new Date().getTime() / 1000L;
                                                    Log.d("Time: " + deviceTimestamp + " Server: " + serverTimestamp);
                                                    if (Math.abs(deviceTimestamp - serverTimestamp) > 3600)
                                                    {
                                                        // The date shown is the device's own current time,
                                                        // formatted with DateUtils.SDF_ITALIAN, so the user
                                                        // can compare it with a real clock.
                                                        String serverDate = DateUtils.SDF_ITALIAN.format(new Date());
                                                        String title = "ATTENZIONE";
                                                        String fullStringdialog =
                                                                "Sembra che la data e ora del tablet non sia allineata con il server.\n" +
                                                                        "\n" +
                                                                        "La data e ora rilevata è: " + serverDate +
                                                                        "\n" +
                                                                        "\nSe non è corretta verifica nelle impostazioni.";


                                                        DialogUtil.dialogBuilder(mContext, title, fullStringdialog, "CHIUDI",
                                                                "APRI IMPOSTAZIONI", new DialogUtil.dialogCallback() {
                                                            @Override
                                                            public void onOkPressed()
                                                            {
                                                                BookGridNewActivity.this.startActivity(
                                                                        new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                                            }

                                                            @Override
                                                            public void onNegativePressed()
                                                            {

                                                            }
                                                        }, false, true, null);

                                                    }
                                                }
                                            }
                                            // The analytics sender starts after the clock check,
                                            // whatever its outcome; when offline only the cleaner
                                            // runs.
                                            eventManager.startSender();
                                        }
                                    }
            );
        }
        else
        {
            eventManager.startCleaner();
        }


        if (mSharedPref.getBoolean("save_last_pos", true))
        {
            // When nothing was saved the defaults are {0, 0, -1}: first item, first tab, title
            // ascending. Example: a saved {12, 2, 4} restores item 12, tab 2 and date descending.
            int[] lastPosData = getLastPositionItemOnGrid(); //{firstItem, lastFragmentPos, lastFragmentOrder}
            setFirstItemVisible(lastPosData[0]);
            setCurrentOrder(lastPosData[2]);


            // The tab is moved without animation, and only when it differs from the one already
            // selected.
            if (currentPagePager != lastPosData[1])
            {
                mPager.setCurrentItem(lastPosData[1], false); // lastPosData[1] = lastFragment
            }
        }
        else
        {
            setFirstItemVisible(0);
            setCurrentOrder(-1);
            mPager.setCurrentItem(0, false);
        }


        TextView tv_selected_filter = (TextView) findViewById(R.id.tv_current_books_order);
        // Shows the label of the restored order, looked up in mFilterTitles.
        tv_selected_filter.setText(" " + this.mFilterTitles.get(this.mCurrentOrder));

        super.onResume();
        BooktabApplication.activityResumed();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Serve per capire se ho aperto e chiuso il menu filtri e per ripristinarlo poi dopo la rotazione
        outState.putBoolean(EXTRA_TOPICS_SELECTED_SAVE_KEY, mDialogFilterIsShowed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the Activity with the grid relative to the unit selected.
     *
     * @param volumeId The book's id.
     * @param unitId   The unit to open.
     * @param pageId   The page to open.
     */
    @Override
    public void openUnitsGrid(String volumeId, String unitId, int pageId)
    {
        // The volume's type picks the activity: UnitsGridActivity for a Volume,
        // KitabooUnitsGridActivity for a KitabooVolume. volumeId must therefore name a volume of
        // one of these two types in mBookManager. The result returns under K_RESULT_UNIT_GRID.
        VolumeBase volume = mBookManager.getVolume(volumeId);
        Intent intent = null;

        if (volume instanceof Volume)
        {
            intent = new Intent(BookGridNewActivity.this, UnitsGridActivity.class);
        }
        else if (volume instanceof KitabooVolume)
        {
            intent = new Intent(BookGridNewActivity.this, KitabooUnitsGridActivity.class);

        }

        intent.putExtra("volumeId", volumeId);
        intent.putExtra("extraOpenUnit", unitId);
        intent.putExtra("pageId", pageId);

        startActivityForResult(intent, K_RESULT_UNIT_GRID);

    }

    /**
     * Works like the page-number variant, but the page is identified by its btbid string, which is
     * sent as the pageBtbid extra.
     */
    @Override
    public void openUnitsGrid(String volumeId, String unitId, String page_btbid)
    {
        VolumeBase volume = mBookManager.getVolume(volumeId);
        Intent intent = null;

        if (volume instanceof Volume)
        {
            intent = new Intent(BookGridNewActivity.this, UnitsGridActivity.class);
        }
        else if (volume instanceof KitabooVolume)
        {
            intent = new Intent(BookGridNewActivity.this, KitabooUnitsGridActivity.class);

        }

        intent.putExtra("volumeId", volumeId);
        intent.putExtra("extraOpenUnit", unitId);
        intent.putExtra("pageBtbid", page_btbid);

        startActivityForResult(intent, K_RESULT_UNIT_GRID);
    }


    /**
     * Copies the content of a map.
     *
     * @param original The original map to clone
     * @return The copy of the map
     */
    private HashMap<String, ArrayList<String>> cloneMap(HashMap<String, ArrayList<String>> original)
    {
        // Every list is copied into a new ArrayList, so the dialog can add and remove topics in
        // the copy without touching mTopicsSelected. The strings themselves are shared, since Java
        // strings are immutable.
        HashMap<String, ArrayList<String>> copy = new HashMap<>();
        ArrayList<String> arrayCopy;

        Set<String> keys = original.keySet();
        String[] keyArray = keys.toArray(new String[keys.size()]);
        ArrayList<String> toCopy;
        for (String key : keyArray)
        {
            toCopy = original.get(key);
            arrayCopy = new ArrayList<>();
            for (String value : toCopy)
            {
                arrayCopy.add(value);
            }
            copy.put(key, arrayCopy);
        }

        return copy;
    }

    /**
     * Fetches the messages sending to Booktab's API the date of the newest message received. If there are new messages, they will be displayed.
     */
    private void fetchMessages()
    {
        // Asks the API for messages newer than the stored since value; the reply is handled
        // asynchronously in done.
        final MessageManager manager = MessageManager.getInstance(this);
        BooktabApiAAHCProvider provider = new BooktabApiAAHCProvider(this);
        provider.getMessages(manager.getSince())
                .into(new JSONObjectResponse() {
                    @Override
                    public void done(JSONObject result)
                    {
                        // A reply without a code defaults to "400" and goes to the error branch;
                        // only "200" is processed.
                        String code = result.optString("code", "400"); // Default 400 = Bad request
                        if (code.equals("200"))
                        {
                            MessageManager manager = MessageManager
                                    .getInstance(BookGridNewActivity.this.mContext);
                            long timestamp = result.optLong("timestamp", -1);
                            try
                            {
                                JSONArray messages = result.getJSONArray("messages");

                                Log.d("[MESSAGES] FETCHED " + messages.length() + " MESSAGES");
                                if (messages.length() > 0)
                                {
                                    // The messages panel is refreshed only when addMessages
                                    // reports that the store changed.
                                    if (manager.addMessages(messages))
                                    {
                                        showHideMessages();
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                Log.e(e.getMessage(), e);
                            }
                            // The since marker moves forward only for a positive timestamp, and it
                            // moves even when reading the messages array failed above.
                            if (timestamp > 0)
                            {
                                manager.setSince(timestamp);
                            }
                        }
                        else
                        {
                            Log.d("[MESSAGES] GOT ERROR " + result.optString("message", "undefined"));
                        }
                    }
                });
    }

    /**
     * Sets the User Interface of the activity.<br>
     * Adds a TextView for the selection of the topics filter, with a Dialog listing the topics so the user can
     * filter the books shown. <br>
     * Changes the colour of the underline of the TabStrip and sets up the pager, the tabs and the order button.
     */
    private void setupView()
    {
        // The update manager gets this activity as its cover downloader, so its cover requests
        // come in through downloadCover.
        this.mUpdateManager = new UpdateManager(BookGridNewActivity.this, this.mBookManager);
        this.mUpdateManager.setCoverDownloader(this);

        // The filter button is a plain TextView built in code; it is added to the toolbar further
        // down, after its click handler is set.
        this.buttonSubjectsFilter = new TextView(this.mContext);

        this.buttonSubjectsFilter.setTextColor(Color.WHITE);
        this.buttonSubjectsFilter.setEllipsize(TextUtils.TruncateAt.END);
        this.buttonSubjectsFilter.setSingleLine(true);
        this.buttonSubjectsFilter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);


        getSelectedTopicsAndSetText();

        buttonSubjectsFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Marks the dialog as open so that a rotation reopens it; OK and Cancel both clear
                // the flag.
                mDialogFilterIsShowed = true;

                // The dialog edits a deep copy, so Cancel leaves the committed filter as it was
                // and only OK copies the result back.
                final HashMap<String, ArrayList<String>> topicsSelectedCache =
                        cloneMap(BookGridNewActivity.this.mTopicsSelected);
                // The full level-to-topics map comes from MetaInfManager; the loops below only log
                // it.
                final LinkedHashMap<String, ArrayList<String>> levels =
                        BookGridNewActivity.this.mMetaInfManager.getTopics(); // Mi loggo lista topic completa
                Set<String> topicsLevels = levels.keySet();
                String[] keys = topicsLevels.toArray(new String[topicsLevels.size()]);
                for (String level1 : keys)
                {
                    Log.d("level: " + level1 + ", levels.get(level).size: " + levels.get(level1).size());
                    for (String topic1 : levels.get(level1))
                    {
                        Log.d("level: " + level1 + ", topic: " + topic1);
                    }
                }

                final View view = LayoutInflater.from(BookGridNewActivity.this.mContext)
                        .inflate(R.layout.dialog_filter_subjects, null);


                // show_all_subjects is checked exactly when the working map is empty, and both the
                // topic clicks and its own click keep it that way.
                final AppCompatCheckBox cbAllSubjects = (AppCompatCheckBox) view.findViewById(R.id.show_all_subjects);

                final LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_items_container);


                /////////////////////////
                // per il layout delle checkbox dinamicamente
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 10, 0, 0); // per mettere una distanza tra i livelli
                // Each topic checkbox is tagged level##topic, the same format getSelectedTopics
                // returns, so the show-all handler can find every box with findViewWithTag.
                final String K_SEPARATOR = "##";


                for (final String level : levels.keySet())
                {
                    Log.d("level: " + level);

                    TextView tvLevel = new TextView(BookGridNewActivity.this.mContext);
                    tvLevel.setText(level);
                    tvLevel.setLayoutParams(layoutParams);
                    ll.addView(tvLevel);

                    for (final String topic : levels.get(level))
                    {
                        AppCompatCheckBox cbTopic = new AppCompatCheckBox(BookGridNewActivity.this.mContext);
                        cbTopic.setText(topic);
                        cbTopic.setLayoutParams(layoutParams);
                        cbTopic.setTag(level + K_SEPARATOR + topic);

                        // check
                        if (topicsSelectedCache.size() > 0)
                        {
                            // A box starts checked only if both its level and its topic are in the
                            // working copy.
                            if (topicsSelectedCache.containsKey(level) &&
                                    topicsSelectedCache.get(level).contains(topic))
                            {
                                cbTopic.setChecked(true);
                                Log.d("CHECK SU TOPIC: " + topic);
                            }
                        }

                        cbTopic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                ArrayList<String> temp;
                                // Checking a topic unchecks show-all and appends the topic to its
                                // level's list, creating the list the first time.
                                if (((AppCompatCheckBox) v).isChecked())
                                {
                                    cbAllSubjects.setChecked(false);
                                    if (topicsSelectedCache.containsKey(level))
                                    {
                                        temp = topicsSelectedCache.get(level);
                                    }
                                    else
                                    {
                                        temp = new ArrayList<>();
                                        topicsSelectedCache.put(level, temp);
                                    }
                                    temp.add(topic);
                                }
                                else
                                {
                                    // Unchecking removes the topic. If it was the level's last
                                    // topic, the whole level key is removed, so no empty list is
                                    // left. Example: level A holds [x]; unchecking x drops A, and
                                    // if the map is then empty, show-all is checked again.
                                    temp = topicsSelectedCache.get(level);
                                    if (temp.size() == 1)
                                    {
                                        topicsSelectedCache.remove(level);
                                        Log.d("REMOVING LEVEL: " + topic);
                                    }
                                    else
                                    {
                                        temp.remove(topic);
                                        Log.d("REMOVING TOPIC: " + topic);
                                    }
                                    if (topicsSelectedCache.size() == 0)
                                    {
                                        cbAllSubjects.setChecked(true);
                                    }
                                }
                            }
                        });

                        ll.addView(cbTopic);
                    }
                }

                // nel caso nessun check sia selezionato, di default devo mettere che visualizzo tutte le MAT
                // che corrispondo al caso di nessun TAG
                if (topicsSelectedCache.size() == 0)
                {
                    cbAllSubjects.setChecked(true);
                }


                // l'opzione che fa apparire tutti i libri nel catalogo a prescindere dalle singole materie

                cbAllSubjects.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v)
                    {
                        AppCompatCheckBox cAllSubjects = (AppCompatCheckBox) v;

                        // Checking show-all clears every selection and unchecks each topic box,
                        // found by its tag.
                        if (cAllSubjects.isChecked())
                        {
                            topicsSelectedCache.clear();

                            for (String level : levels.keySet())
                            {
                                for (String topic : levels.get(level))
                                {
                                    AppCompatCheckBox checkOfLoop = (AppCompatCheckBox) view.findViewWithTag(
                                            level + K_SEPARATOR + topic);

                                    checkOfLoop.setChecked(false);
                                }
                            }
                        }
                        else
                        {
                            // A click on show-all while it is checked would untick it, so this
                            // re-checks it. It can only be turned off by checking a topic.
                            cAllSubjects.setChecked(true);
                        }
                    }
                });

                DialogUtil.dialogCallback callback = new DialogUtil.dialogCallback() {
                    @Override
                    public void onOkPressed()
                    {
                        // OK commits a fresh copy of the working map, reloads the visible tab with
                        // the new filter and updates the button label.
                        BookGridNewActivity.this.mTopicsSelected =
                                BookGridNewActivity.this.cloneMap(topicsSelectedCache);

                        reloadAdapter(currentPagePager);
                        getSelectedTopicsAndSetText();
                        mDialogFilterIsShowed = false;
                    }

                    @Override
                    public void onNegativePressed()
                    {
                        // non prendo i selezionati quindi li resetto
                        topicsSelectedCache.clear();
                        mDialogFilterIsShowed = false;
                        Log.d("ANNULLA");
                    }
                };

                DialogUtil.dialogBuilder(BookGridNewActivity.this.mContext, null, null, callback, false, true,
                        view);
            }
        });


        // After a rotation the dialog is reopened by simulating a click, which rebuilds it from
        // mTopicsSelected.
        if (mDialogFilterIsShowed)
        {
            buttonSubjectsFilter.performClick();
        }
        this.mToolbar.addView(this.buttonSubjectsFilter,
                (int) getResources().getDimension(R.dimen.topic_spinner_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Cambia il colore dell'underline del PagerTabStrip (attributo di indice 9 dello styleable)
        TypedArray typedArray = obtainStyledAttributes(null, R.styleable.PagerSlidingTabStrip);
        // Falls back to underlineColor when the style has no colour at that index.
        int underColor = typedArray.getColor(9, underlineColor);

        View underline = findViewById(R.id.underline_view);
        underline.setBackgroundColor(underColor);
        // Fine cambio colore underline underline ---------------------------------------------------
        this.mPager = (ViewPager) findViewById(R.id.bookpager);

        this.mPagerAdapter = new MyPagerAdapter();


        this.mPager.setAdapter(mPagerAdapter);

        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);


        // The tab strip's tag must be set in the layout, because toString is called on it.
        String layoutName = tabs.getTag().toString();

        // Narrower tab padding when the book activation tab is added to the default layout
        if (mBookActivationEnabled && layoutName.equals("default_layout_tab_strip"))
        {

            int PaddingLR = 20;
            tabs.setTabPaddingLeftRight(PaddingLR);

        }
        tabs.setViewPager(this.mPager);


        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The pending isbns are read from BooksActivationUtil once, when this listener is
            // created.
            ArrayList<String> newlyActivatedBooks = BooksActivationUtil.getInstance().getISBNs();

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                Log.d("BOOKTAB", "onPageScrolled " + position);

                // While tab 0 is showing and newly activated books are pending,
                // showNewlyActivatedBooks refetches the list and reloads tab 0. On any other tab
                // the pending isbns are cleared.
                if (mPager.getCurrentItem() == 0 && !newlyActivatedBooks.isEmpty())
                {
                    showNewlyActivatedBooks();
                }

                if (mPager.getCurrentItem() != 0)
                {
                    BooksActivationUtil.getInstance().clearISBNs();
                }

                // Scrolling onto the activation tab resets its form.
                boolean isTabBookActivation = mPagerAdapter.isBookActivationTab(position);
                if (isTabBookActivation && BookGridNewActivity.this.mBookActivationFragment != null)
                {
                    BookGridNewActivity.this.mBookActivationFragment.resetActivationTab();
                }
            }


            @Override
            public void onPageSelected(int position)
            {
                Log.d("BOOKTAB", "ONPAGESELECTED " + position);

                if (mPager.getCurrentItem() == 0 && !newlyActivatedBooks.isEmpty())
                {
                    showNewlyActivatedBooks();
                }

                if (mPager.getCurrentItem() != 0)
                {
                    BooksActivationUtil.getInstance().clearISBNs();
                }

                // Selecting the activation tab also sends its analytics view event before
                // resetting it.
                boolean isTabBookActivation = mPagerAdapter.isBookActivationTab(position);
                if (isTabBookActivation && BookGridNewActivity.this.mBookActivationFragment != null)
                {
                    BookGridNewActivity.this.mBookActivationFragment
                            .sendBookshelfViewEvent(); // Invio evento analytics di visualizzazione schermata "Attiva libro" (analytics)
                    BookGridNewActivity.this.mBookActivationFragment.resetActivationTab();
                }

                // currentPagePager and mUserChangedTab are set before reloadAdapter, so the reload
                // targets the new tab and calls userChangedTab on it once.
                currentPagePager = position;

                mUserChangedTab = true;

                reloadAdapter(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        this.mOrderBooksButton = (Button) findViewById(R.id.order_books_button);
        this.mOrderBooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The order menu replaces the content of rl_ext_shelves through the platform
                // fragment manager; hideFragmentBooksOrderMenu finds it again by its fragmentTag.
                BooksOrderMenuFragment bomf = new BooksOrderMenuFragment();
                bomf.setFilterTitles(mFilterTitles);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.rl_ext_shelves, bomf, BooksOrderMenuFragment.fragmentTag);
                ft.commit();
            }
        });

        // Shows or hides the messages panel using the messages already stored, before
        // fetchMessages has answered.
        showHideMessages();
    }

    /**
     * Shows the messages (if any) on the Messages Fragment
     */
    private void showHideMessages()
    {
        // Adds a MessagesFragment under f_messages when at least one message is stored and none is
        // shown, and removes it when the store is empty. When there are messages and a fragment is
        // already shown, nothing changes.
        Fragment messageFragment = mFragmentManager.findFragmentByTag("f_messages");
        int messagesCount = MessageManager.getInstance(this).getMessages().length();
        Log.d("[MESSAGES] HO " + messagesCount + " messaggi");
        if (messagesCount > 0)
        {
            if (messageFragment == null)
            {
                MessagesFragment messagesFragment = new MessagesFragment();
                // Any exception from committing the add is swallowed, and the panel stays hidden
                // until the next call.
                try {
                    mFragmentManager.beginTransaction().add(R.id.rl_messages, messagesFragment, "f_messages").commit();
                } catch (Exception e) {};
            }
        }
        else if (messageFragment != null)
        {
            mFragmentManager.beginTransaction().remove(messageFragment).commit();
        }

    }

    /**
     * The subject filter button, created in setupView.
     */
    TextView buttonSubjectsFilter = null;


    /**
     * Gets the topics selected and shows them.
     */
    private void getSelectedTopicsAndSetText()
    {
        // Builds the label: K_ALL_TOPICS when nothing is selected, otherwise every selected topic
        // joined with ", ", without level names and in HashMap iteration order. Example: {A:[x,
        // y], B:[z]} may give "x, y, z".
        String selectedTopics = "";
        if (BookGridNewActivity.this.mTopicsSelected.size() < 1)
        {
            selectedTopics = K_ALL_TOPICS;
        }
        else
        {
            HashMap<String, ArrayList<String>> list = BookGridNewActivity.this.mTopicsSelected;
            boolean isFirst = true;
            for (String level : list.keySet())
            {
                for (String topic : list.get(level))
                {
                    selectedTopics += (isFirst ? "" : ", ") + topic;
                    isFirst = false;
                }
            }
        }

        buttonSubjectsFilter.setText(selectedTopics);
    }


    private boolean mIsSearching = false;
    /**
     * Current search text; an empty string means no text filter. It is exposed through
     * getCurrentQuerySearch.
     */
    private String mCurrentSearchFilter = "";

    /**
     * Do the search on the books
     *
     * @param query the text to filter the books with
     */
    private void doSearch(String query)
    {
        // Stores the query and reloads the current tab so that the grid applies it.
        this.mCurrentSearchFilter = query;
        reloadAdapter(this.currentPagePager);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            BookGridNewActivity.this.doSearch(editable.toString());
        }
    };


    /**
     * Setting mLoggedIn first lets getBookList pass its login check instead of starting another
     * login.
     */
    public void onLoginOk(boolean completed)
    {
        this.mLoggedIn = true;
        Log.d("BOOKTAB", "\t\tXXXXXXXXXX\t\t\n onLogin");
        getBookList(false);
    }

    /**
     * Downloads the cover of a volume given it's isbn. A 'Cover' object is created, filled with the isbn and the cover
     * taken from the cover list, and added to the mDownloadFileTask((@see it.dordalix.booktab.activity.BookGridNewActivity.DownloadFilesTask). <br>
     *
     * @param isbn  Isbn of the book
     * @param cover Name of the image
     */
    @Override
    public void downloadCover(final String isbn, final String cover)
    {
        // An empty cover name, or an isbn already requested since the last onResume, ends the
        // call, so each isbn is queued at most once per resume. Example: two calls for isbn A
        // before a pause add one item; after onResume clears the list, A can be queued again.
        if ("".equals(cover))
        {
            return;
        }
        if (mCoverDownloaded.contains(isbn))
        {
            return;
        }

        this.mCoverDownloaded.add(isbn);

        // The task is created on first use and then reused, so its queue and flags carry over
        // between calls.
        if (mDownloadFilesTask == null)
        {
            mDownloadFilesTask = new DownloadFilesTask();
        }

        Runnable downloadCover = new Runnable() {
            @Override
            public void run()
            {
                Cover item = new Cover();
                item.isbn = isbn;
                item.cover = cover;

                mDownloadFilesTask.addItem(item);
            }
        };

        // The item is added on a new thread because addItem may run the whole download loop on the
        // thread that calls it.
        Thread thread = new Thread(downloadCover);
        thread.start();
    }

    @Override
    public void onOpenUnit(String volumeId, String unitId, int pageId)
    {
        openUnitsGrid(volumeId, unitId, pageId);
    }

    @Override
    public void onOpenUnit(String volumeId, String unitId, String page_btbid)
    {
        openUnitsGrid(volumeId, unitId, page_btbid);
    }

    /**
     * Refetches the book list; getBookList ignores the call when the device is offline or a
     * request is already running.
     */
    @Override
    public void doRefresh()
    {
        getBookList(true);

    }

    @Override
    public void lockUnLockGrid(boolean lock, String message)
    {
        View LockView = findViewById(R.id.rl_lock);
        // lock view must always contain one textview for infomessage

        if (lock)
        {
            // rl_lock is shown with a touch listener that returns true, which consumes every
            // touch, so the grid beneath cannot be used until unlocking hides the view and removes
            // the listener.
            LockView.setVisibility(View.VISIBLE);
            TextView infoMessage = (TextView) findViewById(R.id.message);
            infoMessage.setText(message);
            LockView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
        }
        else
        {
            LockView.setVisibility(View.GONE);
            LockView.setOnTouchListener(null);
        }
    }

    @Override
    public String getSessionId()
    {
        return this.mApplication.getSessionId();
    }

    @Override
    public void openUnitsGrid(String volumeId)
    {
        // Opens a volume's unit grid without a target unit. As in the other variants, the volume
        // must be a Volume or a KitabooVolume.
        Log.d("openUnitsGrid volumeId: " + volumeId);

        VolumeBase volume = mBookManager.getVolume(volumeId);
        Intent intent = null;

        if (volume instanceof Volume)
        {

            intent = new Intent(BookGridNewActivity.this, UnitsGridActivity.class);

        }
        else if (volume instanceof KitabooVolume)
        {
            intent = new Intent(BookGridNewActivity.this, KitabooUnitsGridActivity.class);

        }
        intent.putExtra("volumeId", volumeId);

        startActivityForResult(intent, K_RESULT_UNIT_GRID);
    }

    @Override
    public void showNeedUpdateDialog()
    {
        // Modal notice with a single OK button; setCancelable(false) stops the back button from
        // dismissing it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(BookGridNewActivity.this);

        dialog.setMessage("Aggiorna l'applicazione alla versione più recente per accedere a questa opera.")
                .setTitle("Attenzione").setCancelable(false).setNeutralButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                }

                );

        dialog.create().show();
    }


    @Override
    public void reloadAdapter(int position)
    {
        // A position of -1 means the current tab. When no grid fragment matches, for example
        // before the pager has created it, nothing happens and mUserChangedTab stays set for the
        // next reload.
        BookgridFragment fragment =
                getBookgridFragmentByType(position == -1 ? currentPagePager : position);

        if (fragment == null)
        {
            return;
        }
        if (mUserChangedTab)
        {
            mUserChangedTab = false;
            fragment.userChangedTab();
        }
        fragment.reloadAdapter();
    }

    /**
     * Scans the support fragment manager's fragments for a BookgridFragment whose getFragmentType
     * equals type; a type of -1 takes the first grid found. A null entry stops the scan and
     * returns null, even if a match would come later.
     */
    private BookgridFragment getBookgridFragmentByType(int type)
    {
        FragmentManager fm = getSupportFragmentManager();
        List<androidx.fragment.app.Fragment> fragmentList = fm.getFragments();
        if (fragmentList == null)
        {
            return null;
        }

        for (int i = 0; i < fragmentList.size(); i++)
        {
            androidx.fragment.app.Fragment fragment = fragmentList.get(i);
            if (fragment == null)
            {
                Log.d("BOOKTAB", "FRAGMENT NULLO : " + i);
                return null;
            }

            if (fragment instanceof BookgridFragment)
            {
                BookgridFragment bgf = (BookgridFragment) fragment;
                if (bgf.getFragmentType() == type || type == -1)
                {
                    return bgf;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d("onCreateOptionsMenu");

        MenuInflater inflater = getMenuInflater();
        // Logged-in users get book_grid_menu. mn_quaderni_plus is removed when QuadernoPlusManager
        // lists no volumes, mn_mappe is removed when MapManager lists none, and the developer
        // entry is shown only to developers.
        if (mAccountManager.isLogged())
        {
            inflater.inflate(R.menu.book_grid_menu, menu);
            ArrayList<String> isbns = new QuadernoPlusManager(mContext).getVolumes();
            Log.d("BOOKTAB", "Ho " + isbns.size() + " volumi con qplus");
            if (isbns.size() == 0)
            {
                menu.removeItem(R.id.mn_quaderni_plus);
            }
            isbns = new MapManager(mContext).getVolumes();
            Log.d("BOOKTAB", "Ho " + isbns.size() + " volumi con qplus");
            if (isbns.size() == 0)
            {
                menu.removeItem(R.id.mn_mappe);
            }

            if (mApplication.isDeveloper())
            {
                MenuItem developerOption = menu.findItem(R.id.mn_developer);
                developerOption.setVisible(true);
            }

        }
        else
        {
            inflater.inflate(R.menu.book_grid_menu_noaccount, menu);
            // Without an account, the settings entry becomes visible only when RUNNING_MODE is
            // below 100.
            if (BooktabApplication.RUNNING_MODE < 100)
            {
                // Non produzione
                MenuItem item = menu.findItem(R.id.mn_settings);
                item.setVisible(true);
            }
        }

        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d("BOOKTAB", "");

        // Each handled item ends by returning true; any other id goes to MenuBaseActivity.
        switch (item.getItemId())
        {
        case R.id.mn_login:
            doShowLogin();
            break;

        case R.id.mn_about: {
            // Custom view
            LayoutInflater inf = LayoutInflater.from(BookGridNewActivity.this);
            RelativeLayout ly = (RelativeLayout) findViewById(R.id.rl_ext_shelves);
            View view = inf.inflate(R.layout.about, ly, false);

            TextView titleVersion = (TextView) view.findViewById(R.id.booktab_version);
            PackageManager manager = getPackageManager();
            // If the package info cannot be read, the version text keeps its layout default.
            try
            {
                PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
                titleVersion.setText(getString(R.string.booktab_version, info.versionName));
            }
            catch (Exception e)
            {
            }

            TextView titleCopy = (TextView) view.findViewById(R.id.booktab_copyright);
            titleCopy.setText(getString(R.string.booktab_copyright, Calendar.getInstance().get(Calendar.YEAR)));

            AlertDialog aboutDialog = new AlertDialog.Builder(this).setView(view).create();

            TextView titleDialog = new TextView(mContext);
            titleDialog
                    .setTextColor(BookGridNewActivity.this.getResources().getColor(R.color.dialog_about_text_buttons_and_info));
            titleDialog.setText("Informazioni");
            titleDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleDialog.setGravity(Gravity.CENTER_VERTICAL);
            titleDialog.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView logoBooktab = new ImageView(mContext);
            logoBooktab.setPadding(10, 10, 10, 10);

            logoBooktab.setImageResource(R.drawable.logo_headbar_about);

            LinearLayout customTitleLayout = new LinearLayout(mContext);
            customTitleLayout.setOrientation(LinearLayout.HORIZONTAL);

            customTitleLayout
                    .setBackgroundColor(BookGridNewActivity.this.getResources().getColor(R.color.dialog_bottom_up_part));
            customTitleLayout.addView(logoBooktab);
            customTitleLayout.addView(titleDialog);

            aboutDialog.setCustomTitle(customTitleLayout);

            aboutDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Vai al sito", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Uri uri = Uri.parse("http://www.app-homepage.example");

                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });

            aboutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

            aboutDialog.show();

        }
        break;

        case R.id.mn_refresh:
            // A refresh is ignored while a book-list request is still running.
            if (!this.mGetBookListIsRunning)
            {
                getBookList(true);
            }
            else
            {
                Log.d("can't getBookList.  mGetBookListIsRunning = " + mGetBookListIsRunning);
            }
            break;


        case R.id.mn_developer:
            openDeveloperTools();
            break;

        case R.id.mn_search_popup:
            launchSearchActivity();
            break;

        case R.id.mn_segnalibri:
            handleSlideMenu(3);
            break;

        case R.id.mn_cloud:
            handleSlideMenu(4);
            break;

        case R.id.mn_mappe:
            handleSlideMenu(7);
            break;

        case R.id.mn_appunti:
            onNewNoteClick();
            break;

        case R.id.mn_about_onflipbar:
            handleSlideMenu(9);
            break;

        case R.id.mn_settings:
            this.handleSlideMenu(10);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void openDeveloperTools()
    {
        startActivity(new Intent(this, DeveloperToolsActivity.class));
    }

    private void doShowLogin()
    {
        // Starts the login screen and finishes this activity, so leaving login does not return to
        // this instance.
        Intent intent = new Intent(this, LoginNgActivity.class);
        startActivity(intent);
        finish();
    }

    private void doLogin()
    {
        // The API login runs on a new thread, and success calls onLoginOk, which loads the books.
        // Status 403 or 406 with message -20, -21 or -22 shows a credentials dialog, 500 shows the
        // server's message, and other errors show nothing.
        Runnable getBooksAsync = new Runnable() {

            @Override
            public void run()
            {
                BookGridNewActivity.this.mApiProvider.doLogin(mCurrentAccount, new OnLoginListener() {

                    @Override
                    public void onLogin(boolean logged)
                    {
                        onLoginOk(logged);
                    }

                    @Override
                    public void onLoginSuccess(JSONObject logged)
                    {
                    }

                    @Override
                    public void onLoginError(int statusCode, String message)
                    {
                        switch (statusCode)
                        {
                        case 403:
                        case 406:
                            if (message.equals("-20") || message.equals("-21") || message.equals("-22"))
                            {
                                String errorMessage = "Le credenziali inserite non sono più valide.";
                                // Errors go through mHandler so that the dialogs are built on the
                                // main thread, whichever thread calls the listener.
                                BookGridNewActivity.this.mHandler.loginError(errorMessage);
                            }
                            break;

                        case 500:
                            BookGridNewActivity.this.mHandler.showErrorMessage(message, null, false);
                            break;

                        }
                    }
                });
            }
        };
        Thread thread = new Thread(getBooksAsync);

        thread.start();
    }

    /**
     * Non-cancelable dialog whose only button logs the user out.
     */
    private void onLoginError(String errorMessage)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(BookGridNewActivity.this);

        dialog.setMessage(errorMessage).setCancelable(false).setTitle("Attenzione").setPositiveButton("Chiudi",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        BookGridNewActivity.this.doLogout();

                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    @SuppressLint("InflateParams")
    public void onNewNoteClick()
    {
        Intent intent = NoteActivity.getActionHandler(this, null);
        startActivity(intent);
    }


    /**
     * Sends the user back to MainActivity and closes this screen.
     */
    @Override
    protected void doCompleteLogout()
    {
        MainActivity.launchMainActivity(mContext);
        finish();
    }

    @SuppressLint("InflateParams")
    private void doPopoupSearch()
    {
        Log.d("BOOKTAB", "");
        EditText input = new EditText(this);
        input.setText(mCurrentSearchFilter);
        input.setSelection(input.getText().length());
        input.addTextChangedListener(mTextWatcher);

        new AlertDialog.Builder(this).setTitle("Ricerca")
                .setView(input)
                .setNegativeButton("Chiudi", null)
                .show();
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the search screen out of the back stack once the user leaves
     * it; its choice comes back through onActivityResult under K_RESULT_SEARCH.
     */
    private void launchSearchActivity()
    {

        Log.d("launchSearchActivity");
        Intent intent = new Intent(this, SearchActivity.class);

        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, K_RESULT_SEARCH);

    }

    private void doVirtualClassroomLogin()
    {
        Log.d("BOOKTAB", "[CV] doVirtualClassroomLogin");
        Runnable classroomAsync = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    VirtualClassroomProvider provider = new VirtualClassroomProvider(BookGridNewActivity.this.mContext);
                    VirtualClassroomManager manager =
                            new VirtualClassroomManager((BooktabApplication) getApplication(), provider);
                    for (String isbn : manager.getIsbnWithClassroom())
                    {
                        manager.fetchClasses(null, isbn);
                    }
                }
                catch (Exception e)
                {
                    Log.e("BOOKTAB", e.getMessage(), e);
                }
            }
        };
        new Thread(classroomAsync).start();
    }

    private void openPlayMarket()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=it.dordalix.booktab"));
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(mContext,
                    "Impossibile aggiornare automaticamente, aggiorna Booktab manualmente dal Play Store",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached on the main thread through BookHandler after a cover is saved. It skips isbns with
     * no local volume and asks every grid fragment to reload that cover; a null fragment entry
     * ends the loop early.
     */
    private void onNewCover(String isbn)
    {
        if (mBookManager.getVolume(isbn) == null)
        {
            Log.e("BOOKTAB", "volume nullo");
            return;
        }

        List<androidx.fragment.app.Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragmentList.size(); i++)
        {
            androidx.fragment.app.Fragment fragment = fragmentList.get(i);
            if (fragment == null)
            {
                Log.d("BOOKTAB", "FRAGMENT NULLO : " + i);
                return;
            }

            if (fragment instanceof BookgridFragment)
            {
                ((BookgridFragment) fragment).reloadCover(isbn);
            }
        }
    }

    /**
     * Hands worker-thread results to the activity on the handler's thread. It drops a message when
     * the activity has been collected or when BooktabApplication reports it is not visible, so
     * results that arrive while the activity is paused are lost, not deferred.
     */
    static class BookHandler extends Handler
    {
        /**
         * Posto a wrapper del parent per evitare memory leaks
         */
        private final WeakReference<BookGridNewActivity> mTarget;

        /**
         * Message codes. handleMessage acts on PROGRESSBAR_ON, PROGRESSBAR_OFF, GETBOOKS_ENDED,
         * ERRORS, NEW_COVER and LOGIN_ERROR; the other codes have no case there.
         */
        static final int MSG_LOGIN_COMPLETED = 0;
        static final int MSG_LOGIN_FAILED = 1;
        static final int MSG_NEW_VOLUME = 2;
        static final int MSG_NEW_COVER = 3;
        static final int MSG_REMOVE_VOLUME = 4;
        static final int MSG_PROGRESSBAR_ON = 5;
        static final int MSG_PROGRESSBAR_OFF = 6;
        static final int MSG_GETBOOKS_ENDED = 7;
        static final int MSG_LOGIN_ERROR = 8;
        static final int MSG_OPEN_GRID = 9;
        static final int MSG_LOCK_GRID = 10;
        static final int MSG_UNLOCK_GRID = 11;
        static final int MSG_ERRORS = 12;

        BookHandler(BookGridNewActivity caller)
        {
            this.mTarget = new WeakReference<>(caller);
        }

        @Override
        public void handleMessage(Message message)
        {

            // Once the activity has been garbage collected, the message is dropped.
            BookGridNewActivity mActivity = this.mTarget.get();
            if (mActivity == null)
            {
                Log.d("BOOKTAB", "Target è nullo");
                return;
            }

            if (!BooktabApplication.isActivityVisible())
            {
                Log.d("E'stato mandato un messaggio mentre l'mActivity non era visible. MSG: "
                        + message.what);
                return;
            }


            switch (message.what)
            {
            case MSG_PROGRESSBAR_ON:
                mActivity.setProgressBar(true, (ProgressBar) message.obj);
                break;
            case MSG_PROGRESSBAR_OFF:
                mActivity.setProgressBar(false, (ProgressBar) message.obj);
                break;
            case MSG_GETBOOKS_ENDED:
                mActivity.onBooklistComplete();
                break;
            // Error payload as showErrorMessage packs it: the text in obj, and the publisher ids
            // and the logout flag in the data bundle.
            case MSG_ERRORS:
                String errorMessage = (String) message.obj;

                Bundle data = message.getData();

                int[] publishers_error_list = data.getIntArray("publishers_error_list");

                boolean forceLogout = data.getBoolean("force_logout");


                mActivity.showErorrMessageAlert(errorMessage, publishers_error_list, forceLogout);
                break;

            case MSG_NEW_COVER:
                mActivity.onNewCover((String) message.obj);
                break;
            case MSG_LOGIN_ERROR:
                mActivity.onLoginError((String) message.obj);
                break;
            }
        }

        /**
         * Builds a progress message whose obj is the ProgressBar to toggle.
         */
        public void setProgressBar(boolean isRunning, ProgressBar p)
        {
            Message m = new Message();
            m.what = (isRunning) ? BookHandler.MSG_PROGRESSBAR_ON : BookHandler.MSG_PROGRESSBAR_OFF;
            m.obj = p;
            this.sendMessage(m);
        }

        public void setBooklistCompleted()
        {
            this.sendEmptyMessage(BookHandler.MSG_GETBOOKS_ENDED);

        }

        /**
         * Copies the publisher list into an int array so that it fits in a Bundle. A null list
         * stays null, which showErorrMessageAlert reads as no publishers to show. Example: [7, 9]
         * becomes int[]{7, 9}.
         */
        public void showErrorMessage(String toString, ArrayList<Integer> publishers, boolean forceLogout)
        {
            Log.d("SHOWING ERROR MESSAGE (sendMessage) ");
            Log.d("MESSAGE: " + toString);
            Log.d("FORCE LOGOUT: " + forceLogout);

            Message msg = new Message();
            msg.what = BookHandler.MSG_ERRORS;
            msg.obj = toString;


            Bundle data = new Bundle();

            int[] publishers_arrays = null;

            if (publishers != null)
            {
                publishers_arrays = new int[publishers.size()];
                for (int i = 0; i < publishers.size(); i++)
                {
                    publishers_arrays[i] = publishers.get(i);
                }
            }

            data.putIntArray("publishers_error_list", publishers_arrays);

            data.putBoolean("force_logout", forceLogout);

            msg.setData(data);

            this.sendMessage(msg);


        }

        /**
         * Posted from the downloader's onEnd so that the grids reload the cover on the main
         * thread.
         */
        public void newCoverAvailable(String isbn)
        {
            Message m = new Message();
            m.what = BookHandler.MSG_NEW_COVER;
            m.obj = isbn;
            this.sendMessage(m);
        }

        public void loginError(String errorMessage)
        {
            Message m = new Message();
            m.what = BookHandler.MSG_LOGIN_ERROR;
            m.obj = errorMessage;
            this.sendMessage(m);
        }

    }

    /**
     * Builds a BookgridFragment for each entry of BookgridFragment.TITLES, passing the position to
     * newInstance, and adds a BookActivationFragment at the end when activation is enabled.
     * Example: with three titles and activation on, getCount is 4 and position 3 is the activation
     * tab.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter
    {

        public MyPagerAdapter()
        {
            super(getSupportFragmentManager());
        }

        private boolean isBookActivationTab(int position)
        {
            // When activation is enabled, any position at or past TITLES.length is the activation
            // tab.
            return BookGridNewActivity.this.mBookActivationEnabled && position >= BookgridFragment.TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return isBookActivationTab(position)
                    ? getResources().getString(R.string.book_activation_tab_name)
                    : BookgridFragment.TITLES[position];
        }

        @Override
        public int getCount()
        {
            return BookGridNewActivity.this.mBookActivationEnabled
                    ? BookgridFragment.TITLES.length + 1
                    : BookgridFragment.TITLES.length;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int i)
        {
            // Grid fragments receive the topic filter that is current when they are created, and
            // -1 as their last argument.
            return isBookActivationTab(i)
                    ? createBookActivationFragment()
                    : BookgridFragment.newInstance(i, getSelectedTopics(), -1);
        }

        private BookActivationFragment createBookActivationFragment()
        {
            BookActivationFragment bookActivationFragment = new BookActivationFragment();
            bookActivationFragment.setBooktabApiProvider(mApiProvider);
            // The new fragment is kept so that the page listener can reset it and send its view
            // event.
            BookGridNewActivity.this.mBookActivationFragment = bookActivationFragment;
            return bookActivationFragment;
        }
    }

    @Override
    public String getCurrentQuerySearch()
    {
        return this.mCurrentSearchFilter;
    }

    @Override
    public ArrayList<String> getSelectedTopics()
    {
        // Flattens the filter into level##topic strings, or returns null rather than an empty list
        // when no topic is selected. Example: {A:[x]} gives ["A##x"].
        ArrayList<String> selectedTopics;
        if (this.mTopicsSelected.size() > 0)
        {
            selectedTopics = new ArrayList<String>();

            for (String level : this.mTopicsSelected.keySet())
            {
                for (String topic : this.mTopicsSelected.get(level))
                {
                    selectedTopics.add(level + "##" + topic);
                }
            }
        }
        else
        {
            selectedTopics = null;
        }

        return selectedTopics;
    }

    @Override
    public int getCurrentOrder()
    {
        return this.mCurrentOrder;
    }

    @Override
    public int getCurrentFragmentPos()
    {
        return this.currentPagePager;
    }

    public void setCurrentOrder(int position)
    {
        this.mCurrentOrder = position;
    }

    /**
     * Branches on the request code, then on the result code. From the editor dialog,
     * K_RESULT_EDITOR_DIALOG_RELOAD restarts through MainActivity. From preferences,
     * K_RESULT_EDITOR_DIALOG reloads and refetches while K_RESULT_PREFERENCE_DIALOG restarts. From
     * the unit grid, a logout result logs out fully and an open-unit result opens the requested
     * unit. Other combinations do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Bundle bundle;

        //popup editori
        if (requestCode == K_RESULT_EDITOR_DIALOG)
        {

            if (resultCode == K_RESULT_EDITOR_DIALOG_RELOAD)
            {

                finish();
                MainActivity.launchMainActivity(mContext);
            }
        }
        else if (requestCode == K_RESULT_PREFERENCE_DIALOG)
        {
            if (resultCode == K_RESULT_EDITOR_DIALOG)
            {
                reloadAdapter(this.currentPagePager);
                this.getBookList(false);
            }
            else if (resultCode == K_RESULT_PREFERENCE_DIALOG)
            {
                MainActivity.launchMainActivity(this);
                finish();
            }
        }
        else if (requestCode == K_RESULT_UNIT_GRID)
        {
            if (resultCode == K_RESULT_COMPLETE_LOGOUT)
            {
                doCompleteLogout();
            }
            else if (resultCode == K_RESULT_OPEN_UNIT)
            {
                bundle = data.getExtras();
                openUnitsGrid(bundle.getString("volumeId"), bundle.getString("extraOpenUnit"),
                        bundle.getInt("pageId"));

            }
        }
        else if (requestCode == K_RESULT_SEARCH)
        {
            // A search can return an order to open a unit or a volume grid, to reload, to start
            // the reset-and-download of an isbn, or to cancel a pending one.
            if (resultCode == K_RESULT_OPEN_UNIT)
            {
                bundle = data.getExtras();
                openUnitsGrid(bundle.getString("volumeId"), bundle.getString("extraOpenUnit"),
                        bundle.getInt("pageId"));
            }
            else if (resultCode == K_RESULT_OPEN_UNITGRID)
            {
                openUnitsGrid(data.getExtras().getString("volumeId"));
            }
            else if (resultCode == K_RESULT_RELOAD)
            {
                reloadRefresh();
            }
            // riceve result code quando far partire l'azzeramento del volume
            else if (resultCode == K_RESULT_AUTO_DOWNLOAD_ISBN)
            {
                // The isbn is stored before the reset so that parseBooks can start its download
                // once the reset's reload has finished; a canceled reset clears it.
                mIsbnForAutomaticDownload = data.getExtras().getString(EXTRA_ISBN_TO_AUTO_DOWNLOAD);

                onResetAndAutoDownloadVolume(mIsbnForAutomaticDownload);
            }
            // non faccio più partire l'azzeramento del volume
            else if (resultCode == K_RESULT_RESET_ISBN_FOR_AUTOMATIC_DOWNLOAD)
            {
                mIsbnForAutomaticDownload = "";

            }
        }
    }


    @Override
    public void onBookStarred(String isbn, boolean starred)
    {
        // The state is read again on every call. When a current state exists, a create or delete
        // on favourites_books is queued for the isbn; the analytics event is queued in every case.
        mCurrentState = mAppManager.getCurrentState();
        Log.d("onBookStarred pressed - mCurrentState" + mCurrentState);
        if (mCurrentState != null)
        {
            String action = starred ? "create" : "delete";
            mStateQueueManager.queue(mCurrentState, isbn, action, "favourites_books", isbn, "", "");
        }

        //API.ANALYTIC
        FavoriteEvent favEvent = new FavoriteEvent(mApplication.getSessionId(), mApplication.getInternetHelper()
                .checkConnectivity(), isbn, starred);
        EventListener.getInstance(this).queue(favEvent);
    }


    /**
     * Cover queue with a single drain loop. addItem enqueues an item and calls run, which starts
     * the loop only when no loop is active. The loop executes on the caller's thread, because its
     * Thread is run directly and not started. It takes items until remove throws on an empty
     * queue, then resets its flags so that the next addItem starts a new loop.
     */
    private class DownloadFilesTask
    {


        /**
         * running is true while the loop drains. downloaderTerminated is false from the moment run
         * commits to a loop until the loop's finally block.
         */
        private boolean running = false;
        private boolean downloaderTerminated = true;
        private BlockingQueue<Cover> mQueue = new LinkedBlockingQueue<>();

        public void run()
        {

            // A loop that is already active will take the new item, so this call returns at once.
            if (running || !downloaderTerminated)
            {
                return;
            }

            downloaderTerminated = false;
            Runnable runnable = new Runnable() {

                @Override
                public void run()
                {

                    Log.d("DOWNLOADER PARTITO");
                    DownloadFilesTask.this.running = true;

                    try
                    {
                        while (DownloadFilesTask.this.running)
                        {
                            try
                            {
                                // remove throws NoSuchElementException on an empty queue, which
                                // ends the loop.
                                final Cover item = DownloadFilesTask.this.mQueue.remove();
                                Log.d("Downloading " + item.isbn + " -> " + item.cover);
                                // saveFile2 is given the isbn and cover name; its onEnd posts the
                                // isbn to mHandler so that the grids refresh that cover.
                                BookGridNewActivity.this.mBookManager.saveFile2(new OnDownloadListener() {

                                    @Override
                                    public void onError(Exception e)
                                    {
                                        Log.e("Impossibile salvare..", e);
                                    }

                                    @Override
                                    public void onEnd()
                                    {
                                        BookGridNewActivity.this.mHandler.newCoverAvailable(item.isbn);
                                    }

                                    @Override
                                    public void onStart()
                                    {

                                    }
                                }, item.isbn, item.cover);
                            }
                            catch (NoSuchElementException ex)
                            {
                                DownloadFilesTask.this.running = false;
                                Log.e("NoSuchElementException, esco");
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any other failure also ends the loop; the finally block marks the task
                        // terminated either way.
                        DownloadFilesTask.this.running = false;
                    }
                    finally
                    {
                        Log.d("DOWNLOADER FINITO");
                        DownloadFilesTask.this.downloaderTerminated = true;
                    }
                }
            };

            Thread thread = new Thread(runnable);
            thread.run();
        }

        public void addItem(Cover item)
        {
            // An item equal in isbn and cover to one already queued is not added again.
            if (this.mQueue.contains(item))
            {
                return;
            }
            Log.d("Aggiungo cover " + item.isbn);
            this.mQueue.add(item);
            this.run();
        }

        /**
         * Stops the loop after the item in progress; queued items stay for the next run.
         */
        public void terminate()
        {
            this.running = false;
        }

    }

    /**
     * Goes through mHandler so that fragments can report errors from any thread.
     */
    @Override
    public void showErrorDialogMessage(String message, ArrayList<Integer> publishers, boolean forceLogout)
    {
        Log.d();

        mHandler.showErrorMessage(message, publishers, forceLogout);
    }

    /**
     * Index of the first visible grid item, set by the fragments and saved in onPause.
     */
    private int mFirstItemVisible = 0;

    @Override
    public int getFirstItemVisible()
    {
        return this.mFirstItemVisible;
    }

    @Override
    public void setFirstItemVisible(int firstVisibleItem)
    {
        this.mFirstItemVisible = firstVisibleItem;

    }

    public void hideFragmentBooksOrderMenu(View v)
    {
        Fragment f =
                BookGridNewActivity.this.getFragmentManager().findFragmentByTag(BooksOrderMenuFragment.fragmentTag);
        if (f != null)
        {
            mFragmentManager.beginTransaction().remove(f).commit();
        }
    }

    /**
     * Applies a sort order picked in the order menu: updates the label, stores the code, reloads
     * the current tab and then closes the menu. Example: position 4 shows the date-descending
     * label and sets mCurrentOrder to 4.
     */
    public void doOrderBooks(View v, int position)
    {
        String filter = this.mFilterTitles.get(position);
        TextView tv_selected_filter = (TextView) findViewById(R.id.tv_current_books_order);
        tv_selected_filter.setText(" " + filter);

        this.setCurrentOrder(position);
        reloadAdapter(this.currentPagePager);

        hideFragmentBooksOrderMenu(v);
    }

    /**
     * Refetches the list, reloads tab 0 and jumps to it without animation.
     */
    @Override
    public void showNewlyActivatedBooks()
    {
        doRefresh();
        reloadAdapter(0);
        mPager.setCurrentItem(0, false);
    }

    /**
     * Jumps to the first tab, then opens the editor menu for the given publisher.
     */
    @Override
    public void goToFirstTabAndOpenEditorMenu(Editore editore)
    {
        mPager.setCurrentItem(0, false);
        onOpenEditore(editore);
    }

    /**
     * Resets with confirmation through VolumeResetManager; once the reset completes, the list is
     * refetched and the current tab reloaded.
     */
    @Override
    public void onResetVolume(final String isbn)
    {
        VolumeResetManager.onReset(this, isbn, new VolumeResetManager.OnVolumeReset() {
            @Override
            public boolean onResetComplete()
            {
                reloadRefresh();
                return true;
            }

            @Override
            public void onResetCanceled()
            {
            }
        });
    }

    /**
     * Resets without confirmation and keeps annotations. On completion, reloadRefresh fetches the
     * list and parseBooks then taps the isbn held in mIsbnForAutomaticDownload. On cancel that
     * isbn is cleared, so no download starts.
     */
    @Override
    public void onResetAndAutoDownloadVolume(final String isbn)
    {
        VolumeResetManager
                .resetWithoutConfirmationAndKeepAnnotations(this, isbn, new VolumeResetManager.OnVolumeReset() {
                    @Override
                    public boolean onResetComplete()
                    {
                        reloadRefresh();
                        return true;
                    }

                    @Override
                    public void onResetCanceled()
                    {
                        BookGridNewActivity.this.mIsbnForAutomaticDownload = "";

                    }
                });

    }

    /**
     * Starts an asynchronous list fetch and reloads the current tab at once from local data; when
     * the fetch ends, it reloads again through onBooklistComplete.
     */
    private void reloadRefresh()
    {
        getBookList(false);
        BookgridFragment fragment =
                getBookgridFragmentByType(BookGridNewActivity.this.currentPagePager);

        if (fragment != null)
        {
            fragment.reloadAdapter();
        }
    }


    /**
     * Describes the shelf for user feedback as {name, platform_specific_view_name, payload}. The
     * tab name comes from a fixed list by index, or "" when the index is out of range, and
     * number_of_visible_books is -1 when no grid fragment matches the tab. A JSONException is only
     * logged, and whatever was built so far is returned.
     */
    @Override
    protected JSONObject buildCurrentViewInfoForFeedback()
    {
        JSONObject currentViewInfo = new JSONObject();
        JSONObject paylaod = new JSONObject();

        JSONObject activeSubjectFilter = buildSelectedTopicsJSONForFeedback();

        boolean activeBooksSearch = !this.mCurrentSearchFilter.isEmpty();

        String[] pagersTitles = {"all", "downloaded", "favorites", "book_activation"};
        String currentPage = (this.currentPagePager >= 0 && this.currentPagePager < pagersTitles.length)
                ? pagersTitles[this.currentPagePager]
                : "";
        int numberOfVisibleBooks = -1;
        BookgridFragment visibleBookGridFragment = getBookgridFragmentByType(this.currentPagePager);
        if (visibleBookGridFragment != null)
        {
            numberOfVisibleBooks = visibleBookGridFragment.getBookCount();

        }

        JSONObject requestTimes = buildAPIsResponseTimingsJSONForFeedback();


        try
        {
            paylaod.put("current_tab", currentPage)
                    .put("is_book_activation_enabled", this.mBookActivationEnabled)
                    .put("active_subject_filter", activeSubjectFilter)
                    .put("active_books_order", this.mFilterTitles.get(this.mCurrentOrder))
                    .put("book_search_active", activeBooksSearch)
                    .put("number_of_visible_books", numberOfVisibleBooks)
                    .put("request_times", requestTimes);

            currentViewInfo
                    .put("name", "bookshelf_view")
                    .put("platform_specific_view_name", "BookGridNewActivity")
                    .put("payload", paylaod);

        }
        catch (JSONException e)
        {
            Log.e("Could not generate \"current_view\" object (\"bookshelf_view\") for user feedback. Error message: " +
                    e.getMessage());
        }

        return currentViewInfo;

    }

    /**
     * Maps each level to a JSON array of its selected topics. With no filter there is a single
     * entry, whose key and only value are the localised all-subjects label.
     */
    private JSONObject buildSelectedTopicsJSONForFeedback()
    {
        JSONObject selectedTopicsJSONObject = new JSONObject();

        try
        {
            if (this.mTopicsSelected.size() > 0)
            {

                for (String level : this.mTopicsSelected.keySet())
                {
                    JSONArray levelTopics = new JSONArray();
                    for (String topic : this.mTopicsSelected.get(level))
                    {
                        levelTopics.put(topic);
                    }
                    selectedTopicsJSONObject
                            .put(level, levelTopics);

                }
            }
            // Tutti i topic
            else
            {
                String noSubjectSpecified = getResources().getString(R.string.checbox_text_all_subjects);
                JSONArray arr = new JSONArray();
                arr.put(noSubjectSpecified);

                selectedTopicsJSONObject.put(noSubjectSpecified, arr);

            }
        }
        catch (JSONException e)
        {
            Log.e("Could not generate \"active_subject_filter\" object for user feedback. Error message: " +
                    e.getMessage());
        }

        return selectedTopicsJSONObject;
    }

    /**
     * Collects the last recorded response times from the application; the books time is negative
     * when the last book request failed, as getBookList records it.
     */
    private JSONObject buildAPIsResponseTimingsJSONForFeedback()
    {
        JSONObject requestTimes = new JSONObject();
        BooktabApplication app = (BooktabApplication) getApplication();
        try
        {
            requestTimes
                    .put("config", app.getConfigResponseTime())
                    .put("books", app.getBooksResponseTime())
                    .put("metadata", app.getMetadataResponseTime());
        }
        catch (JSONException e)
        {
            Log.e("Could not generate \"request_times\" object for user feedback. Error message: " +
                    e.getMessage());

        }

        return requestTimes;
    }

    /**
     * Queue item for DownloadFilesTask; equals compares both isbn and cover name so that addItem
     * can skip duplicates.
     */
    private class Cover
    {

        public String isbn;
        public String cover;

        @Override
        public boolean equals(Object o)
        {
            Cover other = (Cover) o;

            return (other.isbn.equals(this.isbn) && other.cover.equals(this.cover));
        }


    }

    /**
     * Saves the first visible item, tab and order under LAST_POSITION_ON_GRID. commit writes
     * synchronously, before onPause goes on.
     */
    private void setLastPositionItemOnGrid()
    {
        SharedPreferences settings = mContext.getSharedPreferences(LAST_POSITION_ON_GRID, 0);
        int i = this.getFirstItemVisible();

        settings.edit().putInt(LAST_POSITION_ON_GRID_SUBKEY, i)
                .putInt(LAST_GRID_TAB_OPENED, getCurrentFragmentPos())
                .putInt(LAST_POSITION_ORDER, getCurrentOrder())
                .commit();

    }

    /**
     * Returns {first item, tab, order}, defaulting to {0, 0, -1}.
     */
    private int[] getLastPositionItemOnGrid()
    {
        SharedPreferences settings = mContext.getSharedPreferences(LAST_POSITION_ON_GRID, 0);


        return new int[]{settings.getInt(LAST_POSITION_ON_GRID_SUBKEY, 0),
                settings.getInt(LAST_GRID_TAB_OPENED, 0),
                settings.getInt(LAST_POSITION_ORDER, -1)};
    }

    /**
     * Scrive il flag di errore per cambio password
     *
     * @param value valore del flag
     */
    private void setErrorChangedPasswordBooksPreference(boolean value)
    {
        mContext.getSharedPreferences(ERROR_PREFERENCE_KEY, 0)
                .edit().putBoolean(ERROR_CHANGEDPASS_SUBKEY, value)
                .commit();
    }

    private boolean getErrorChangedPasswordBooks()
    {
        return mContext.getSharedPreferences(ERROR_PREFERENCE_KEY, 0)
                .getBoolean(ERROR_CHANGEDPASS_SUBKEY, false);
    }

    /**
     * Stores one flag per publisher id; publisher 7, for example, uses the key cod_editore_7.
     */
    private void setErrorChangedPasswordPublisherCodePreference(int publisherCode)
    {
        mContext.getSharedPreferences(ERROR_PREFERENCE_KEY, 0)
                .edit().putBoolean(ERROR_COD_EDITORE_SUBKEY + "_" + publisherCode, true)
                .commit();
    }

    private void resetErrorChangedPasswordPublisherCodePreference(int publisherCode)
    {
        mContext.getSharedPreferences(ERROR_PREFERENCE_KEY, 0)
                .edit().putBoolean(ERROR_COD_EDITORE_SUBKEY + "_" + publisherCode, false)
                .commit();
    }

    private boolean getErrorPublisherCodePreference(int publisherCode)
    {
        return mContext.getSharedPreferences(ERROR_PREFERENCE_KEY, 0)
                .getBoolean(ERROR_COD_EDITORE_SUBKEY + "_" + publisherCode, false);
    }

    /**
     * Clears the whole error preferences file: the changed-password flag and every publisher flag.
     */
    private void clearAllErrorPublisher()
    {
        mContext.getSharedPreferences(ERROR_PREFERENCE_KEY, 0)
                .edit().clear().commit();

    }


    private void parseIsbn(JSONObject bookJSON, VolumeBase volume)
    {
        // Dispatches on the format, which defaults to booktab with version 2.0; kitaboo defaults
        // to version 1.0. Any other format is skipped and the volume left as it is. parseBooks
        // still strikes it from its leftover map, so it is not deleted either.
        String isbn = bookJSON.optString("isbn");

        String format = bookJSON.optString("format", "booktab");//specifica il formato (es. booktab, kitaboo, ecc...)
        if (format.equals("booktab"))
        {
            String version = bookJSON.optString("version", "2.0");
            parseBooktabIsbn(isbn, version, volume, bookJSON);
        }
        else if (format.equals("kitaboo"))
        {
            Log.d("KITABOO ISBN: " + isbn);
            String version = bookJSON.optString("version", "1.0");
            parseKitabooIsbn(isbn, version, volume, bookJSON);
        }

    }

    /**
     * Updates or adds a kitaboo book from the book list, flagging it for update when its version or book revision
     * changed.
     *
     * @param isbn   isbn of the book
     * @param volume volume already on the db, or null
     * @param object Json object to parse
     */
    private void parseKitabooIsbn(String isbn, String newVersion, VolumeBase volume, JSONObject object)
    {
        // book_revision defaults to 1.0 when it is absent.
        double newBookRevision = object.optDouble("book_revision", 1.0);

        final boolean wasOnDb = volume != null;

        Log.d("ISBN: " + isbn + " BOOK_REVISION " + newBookRevision);
        // se volume esiste già sul db
        if (wasOnDb)
        {
            Log.d("ISBN " + isbn + " was on db: " + wasOnDb);
            String oldFormat = volume.getFormat();

            // A local volume in another format is converted first: its row gets format kitaboo,
            // the new version and revision 0.0, and removeVolume is called for the isbn. The
            // object returned by the update is then checked below.
            if (!oldFormat.equals("kitaboo"))
            {
                Log.d("BOOKTAB", "UPDATE BOOKTAB BOOK -> KITABOO BOOK" + " - old format was: " + oldFormat);
                // aggiorna formato, versione e book revision
                volume = mBookManager.updateVolumeFormatVersionRevision(isbn,
                        "kitaboo", newVersion, 0.0);


                if (volume == null)
                {
                    // errore di database
                    Log.d("// Rotto tutto.... v == null " + volume);
                    return;
                }

                // e dichiaro il libro da cancellare
                mBookManager.removeVolume(isbn);

            }

            // se il volume è di tipo kitaboo
            if (volume instanceof KitabooVolume)
            {

                KitabooVolume kitabooVolume = (KitabooVolume) volume;

                // Versions are compared as floats, so "1.0" and "1" count as equal while "1.1"
                // differs. A change marks the volume read-only and writes the need-update flag
                // file.
                double OldBookRevision = kitabooVolume.getBookRevision();
                String preSavedVersionSaved = kitabooVolume.getVersion();

                // se la versione è diversa
                if (Float.parseFloat(preSavedVersionSaved) != Float.parseFloat(newVersion))
                {
                    Log.d("Aggiorno versione: da " + preSavedVersionSaved + " a " + newVersion);
                    mBookManager.updateIsReadOnlyValue(isbn, true);

                    createVolumeNeedsUpdateFile(isbn);
                    // se non ci sono risorse scaricate per il volume (o se va riscaricato) aggiorno subito la versione
                    ArrayList<String> downloadedResources = new UnitResourceManager(this)
                            .getDownloadedResources(isbn, null, null);

                    // The stored version moves at once only when nothing of the book has been
                    // downloaded, or when it is the isbn waiting for automatic download.
                    if (isbn.equals(mIsbnForAutomaticDownload) || downloadedResources.isEmpty())
                    {
                        mBookManager.updateVolumeVersion(isbn, newVersion);

                    }

                }
                Log.d("PREV_BOOK_REVISION " + OldBookRevision);
                Log.d("ACTUAL_BOOK_REVISION " + newBookRevision);

                // A negative stored revision is only logged. Otherwise any change updates the
                // stored revision and writes the flag file. Example: a just-converted volume with
                // revision 0.0 and a server revision of 1.0 is flagged, if the returned volume
                // carries that 0.0.
                if (OldBookRevision < 0)
                {
                    Log.e("BOOKTAB",
                            "Previous book_revision of " + isbn + " is null!!");

                }
                else
                {
                    if (newBookRevision != OldBookRevision)
                    {
                        mBookManager.updateVolumeBookRevision(isbn, newBookRevision);
                        Log.d("BOOKTAB",
                                "BOOK REVISION del libro: " + isbn + " CAMBIATO, " +
                                        "LIBRO DA" +
                                        " AGGIORNARE");
                        // genera files indicanti che libro richiede update
                        createVolumeNeedsUpdateFile(isbn);
                    }

                }

            }
        }
        else
        {

            // For a new book, metadata is fetched and loaded through MetaInfManager when it is
            // missing; otherwise the book is added directly. Leftover manifest, table-of-contents
            // and search files stored under this isbn are then deleted.
            if (!hasMetadata(isbn))
            {
                mMetaInfManager.fetchAndLoad(isbn, isbn, "", newVersion, "kitaboo",
                        newBookRevision);
            }
            else
            {
                mBookManager.quickAdd(isbn, "", newVersion, "kitaboo", newBookRevision);
            }

            // rimozione manifest's files eventualmente presenti
            if (mBookManager.isAvailable(isbn, "manifest.log.booktabfile"))
            {
                File nastedManifest = mBookManager.getFile(isbn, "manifest.log.booktabfile");
                nastedManifest.delete();

            }
            if (mBookManager.isAvailable(isbn, ".manifest.log.booktabfile"))
            {
                File nastedManifest = mBookManager.getFile(isbn, ".manifest.log.booktabfile");
                nastedManifest.delete();

            }
            if (mBookManager.isAvailable(isbn, "book_toc.xml"))
            {
                File toc = mBookManager.getFile(isbn, "book_toc.xml");
                toc.delete();


            }
            if (mBookManager.isAvailable(isbn, "toc.xml"))
            {
                File toc = mBookManager.getFile(isbn, "toc.xml");
                toc.delete();


            }
            if (mBookManager.isAvailable(isbn, "search.json"))
            {
                File toc = mBookManager.getFile(isbn, "search.json");
                toc.delete();


            }

        }
    }

    private void parseBooktabIsbn(String isbn, String version, VolumeBase volume, JSONObject isbnJSON)
    {

        // Handles a booktab-format entry. metadataIsbn is where metadata is looked up: the
        // plus-book isbn when one applies, otherwise the isbn itself.
        String metadataIsbn = isbn;
        String isPlusUpdated = "false"; // fino a che non trovo differenza
        final String isUpdated = isbnJSON.optString("updated", "false"); // se aggiornato
        final int encryptionType = isbnJSON.optInt("encryptionType", 0); // valore di default zero

        String plusisbn;
        if (isbnJSON.has("plusbook"))
        {
            plusisbn = isbnJSON.optString("plusbook");
        }
        else
        {
            // Without a plusbook key, version 2.0 means no plus book, and any other version uses
            // the isbn as its own plus book. Example: version 3.0 gives plusisbn equal to isbn,
            // while version 2.0 gives "".
            plusisbn = (version.equals("2.0")) ?
                    "" : isbn;
        }

        // i metadati vanno cercati sul plusbook, se presente
        if (!plusisbn.equals(""))
        {
            metadataIsbn = plusisbn;
        }

        // The migrazione preferences hold one boolean per isbn.
        SharedPreferences migration_pre = mContext.getSharedPreferences("migrazione", 0);

        boolean hasPremium = volume != null;
        boolean migratedBefore = migration_pre.getBoolean(isbn, false);

        // A volume already in the database that was migrated before only gets its encryption type
        // stored under the _tmp_-wrapped key and its old manifest deleted; none of the checks
        // below run.
        if (hasPremium && migratedBefore)
        {
            new EncryptionManager(mContext).setEncryptionType("_tmp_" + isbn + "_tmp_", encryptionType);
            mBookManager.deleteFileFromVolume(isbn, "manifest.log.booktabfile");
            return;

        }
        else
        {
            // Otherwise the encryption type, 0 by default, is stored under the isbn itself.
            EncryptionManager encryptionManager = new EncryptionManager(mContext);
            encryptionManager.setEncryptionType(isbn, encryptionType);

            // For a new volume, stale manifest, plus-manifest and volume.xml files under this isbn
            // are deleted first. Then metadata is fetched, or the volume is added directly with
            // revision -1.0.
            if (!hasPremium)
            {
                // controllo se è presente il vecchio manifest
                if (mBookManager.isAvailable(isbn, "manifest.log.booktabfile"))
                {
                    File oldManifest = mBookManager.getFile(isbn, "manifest.log.booktabfile");
                    oldManifest.delete();
                }
                if (mBookManager.isAvailable(isbn, "plus_manifest.log.booktabfile"))
                {
                    File oldManifest = mBookManager.getFile(isbn, "plus_manifest.log.booktabfile");
                    oldManifest.delete();
                }
                if (mBookManager.isAvailable(isbn, "volume.xml"))
                {
                    File volxml = mBookManager.getFile(isbn, "volume.xml");
                    volxml.delete();
                }

                if (!hasMetadata(metadataIsbn))
                {
                    mMetaInfManager.fetchAndLoad(metadataIsbn, isbn, plusisbn, version, "booktab",
                            -1.0);
                }
                else
                {

                    mBookManager.quickAdd(isbn, plusisbn, version, "booktab",
                            -1.0);
                }
            }
            else
            {
                // For an existing volume, when plusBookIsChanged reports a change, the local
                // table-of-contents file named in the parsed volume.xml is deleted.
                if (mBookManager.plusBookIsChanged(volume, plusisbn, version))
                {
                    Volume localVolume = new VolumeParser(mContext, isbn, true, false).getVolume();

                    if (mBookManager.isAvailable(isbn, localVolume.getToc()))
                    {
                        File toc = mBookManager.getFile(isbn, localVolume.getToc());

                        toc.delete();
                    }
                }
                // updated "true" creates the .man_needupdate and .needupdate marker files in the
                // volume folder. If the isbn has no local volume, the method returns here and
                // skips the plus check below.
                if (isUpdated.equals("true"))
                {

                    File volumeDir = getVolumesBaseDir(isbn);
                    if (volumeDir == null)
                    {
                        return;
                    }
                    File manNeedUpdateFile = new File(volumeDir, ".man_needupdate");
                    File fileTemp = new File(volumeDir, ".needupdate");

                    try
                    {
                        manNeedUpdateFile.createNewFile();
                        fileTemp.createNewFile();

                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }


                }

                // For a distinct plus book, plusUpdated "true" creates .man_plus_needupdate and
                // .needupdate, making the folder first when it is missing.
                if (!"".equals(plusisbn) && !isbn.equals(plusisbn))
                {

                    if (isbnJSON.has("plusUpdated"))
                    {
                        isPlusUpdated = isbnJSON.optString("plusUpdated");

                    }

                    if (isPlusUpdated.equals("true"))
                    {

                        File volumeDir = getVolumesBaseDir(isbn);
                        if (volumeDir == null)
                        {
                            return;
                        }

                        if (!volumeDir.exists())
                        {
                            volumeDir.mkdir();
                        }

                        // flag per controllare se fare il plus o pure il normale
                        File manNeedUpdateFile = new File(volumeDir, ".man_plus_needupdate");

                        File fileTemp = new File(volumeDir, ".needupdate");

                        try
                        {
                            manNeedUpdateFile.createNewFile();
                            fileTemp.createNewFile();

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }

    }

    private boolean hasMetadata(String isbn)
    {
        // Metadata counts as present when findIsbnAndGetCover returns a non-null cover; the
        // database is opened and closed for every check.
        SQLiteDatabase db = mMetaInfManager.getDb();
        String cover = mMetaInfManager.findIsbnAndGetCover(db, isbn);
        mMetaInfManager.closeDb(db);

        return (cover != null);
    }


    private File getVolumesBaseDir(String isbn)
    {
        // Returns null when the isbn has no local volume, and callers then skip creating flag
        // files.
        VolumeBase tempVolume = mBookManager.getVolume(isbn);
        if (tempVolume == null)
        {
            return null;
        }
        return new File(tempVolume.getBasePath());
    }

    public void showErorrMessageAlert(String message, final int[] publishers_error_list, final boolean forceLogout)
    {
        Log.d();

        // Only one error dialog is open at a time: while one is showing, later errors are dropped,
        // and only its OK button clears the guard. OK also logs out when forceLogout is set.
        if (isShowingErrorMessage)
        {
            return;
        }

        isShowingErrorMessage = true;

        DialogUtil.dialogCallback callback = new DialogUtil.dialogCallback() {
            @Override
            public void onOkPressed()
            {
                // nel caso obbliga a chiudere dopo il premi su OK

                if (forceLogout)
                {
                    doLogout();
                }

                isShowingErrorMessage = false;
            }

            @Override
            public void onNegativePressed()
            {

            }
        };

        DialogUtil.dialogBuilder(mContext, this.getResources().getString(R.string.sd_dialog_title_attenzione), message,
                callback,
                true, false);

        // With several affected publishers the slide menu opens on the publisher list, and with
        // one it opens that publisher's entry; an empty or null list opens nothing.
        if (publishers_error_list != null)
        {
            if (publishers_error_list.length > 1)
            {
                Log.d("publishers.length > 1");

                this.handleSlideMenu();
                onOpenEditore();
            }
            else if (publishers_error_list.length == 1)
            {
                Log.d("publishers.length == 1");

                this.handleSlideMenu();
                onOpenEditore(publishers_error_list[0]);
            }
        }
    }

    protected void onBooklistComplete()
    {
        // -1 reloads the current tab, and the account menu, if attached, refreshes its book count.
        reloadAdapter(-1);
        MenuAccountFragment mSlideMenu =
                (MenuAccountFragment) mFragmentManager.findFragmentByTag("f_menu_account");
        if (mSlideMenu != null)
        {
            mSlideMenu.reloadBookCount();
        }
    }

    /**
     * Loads the book list in the background. Offline it returns at once. An account logged in
     * locally but not yet through the API starts doLogin instead, whose success calls back here.
     * While a request is running, the call returns. The spinner is turned on through mHandler, and
     * the request time is stored in the application for feedback.
     */
    private void getBookList(final boolean sync)
    {
        Log.d("BOOKTAB", "getBookList");

        if (!mApplication.getInternetHelper().checkConnectivity())
        {
            Log.d("BOOKTAB", "Chiamato getBookList ma connettività non presente");
            return;
        }

        if (!this.mLoggedIn && this.mAccountManager.isLogged())
        {
            doLogin();
            return;
        }

        // This guard stops two book list requests from running at the same time. The flag is
        // cleared in parseBooks or by the request's error listener.
        if (this.mGetBookListIsRunning)
        {
            return;
        }

        this.mHandler.setProgressBar(true, mProgressbar);


        // The flag is set on the calling thread before the worker starts, so a second call made in
        // the meantime already sees it.
        this.mGetBookListIsRunning = true;
        Runnable getBooksAsync = new Runnable() {
            BooktabApplication booktabApplication;
            long booksRequestStartTime;

            @Override
            public void run()
            {

                BookGridNewActivity.this.startGetList = new Date().getTime();
                Log.d("BOOKTAB", "PRE GETBOOKS\t\t" + BookGridNewActivity.this.startGetList);
                booktabApplication = (BooktabApplication) getApplication();
                booksRequestStartTime = System.currentTimeMillis();
                BookGridNewActivity.this.mApiProvider.getBooks(new JSONObjectResponse() {

                    public void done(JSONObject result)
                    {

                        // The elapsed milliseconds are recorded as a positive time; the error
                        // listener stores the same measure negated.
                        long booksEndRequestTime = System.currentTimeMillis() - booksRequestStartTime;
                        booktabApplication.setBooksResponseTime(booksEndRequestTime);
                        try
                        {
                            Log.d(result.toString(3));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // parseBooks runs on whichever thread delivers the response, and it clears
                        // the running flag when it is done.
                        BookGridNewActivity.this.parseBooks(result);
                    }

                }, new AAHC.ErrorListener() {

                    @Override
                    public void onError(Exception ex)
                    {
                        long booksEndTime = System.currentTimeMillis() - booksRequestStartTime;
                        booktabApplication.setBooksResponseTime(
                                -booksEndTime);  // negative value if request has ended with error

                        // On failure only the flag and the spinner are reset; no message reaches
                        // the user.
                        BookGridNewActivity.this.mGetBookListIsRunning = false;
                        BookGridNewActivity.this.mHandler.setProgressBar(false, BookGridNewActivity.this.mProgressbar);
                        if (ex instanceof HttpException)
                        {
                            HttpException hex = (HttpException) ex;
                            Log.e(hex.getBody());
                        }
                    }
                });
            }
        };
        Thread thread = new Thread(getBooksAsync);
        thread.start();
    }


    /**
     * Reconciles the server list with the local volumes. Each entry with a non-empty isbn is
     * parsed against its local volume, or against null when it is new, and then struck off a map
     * of local volumes. Whatever is left in the map is on the device but not on the server, and is
     * removed. The timestamp is saved and the end is posted to mHandler only when the whole array
     * parsed.
     */
    private void parseBooks(JSONObject parsedJSON)
    {
        // volumi presenti in locale
        Map<String, VolumeBase> allBooks = mBookManager.getAllVolumesByInnerJoin();


        JSONArray jsonArrayErrors = null;

        try
        {
            JSONArray booksArray = parsedJSON.getJSONArray("books");
            // errors is read only after books has parsed. When books is missing, the JSONException
            // skips this line, and the finally block takes the no-error branch.
            jsonArrayErrors = parsedJSON.optJSONArray("errors");
            Log.d("BOOKTAB", "XYXYXYXYXY Ho " + booksArray.length() + " isbn");
            String timestamp = parsedJSON.optString("timestamp");

            for (int i = 0; i < booksArray.length(); i++)
            {
                JSONObject obj = booksArray.getJSONObject(i);

                String isbn = obj.optString("isbn");
                if (isbn == null || "".equals(isbn))
                {
                    continue;
                }
                VolumeBase volumeTemp;
                if (allBooks.containsKey(isbn))
                {
                    volumeTemp = allBooks.get(isbn);
                }
                else
                {
                    volumeTemp = null;
                }
                parseIsbn(obj, volumeTemp);

                // rimuovo isbn dalla lista iniziale
                if (allBooks.containsKey(isbn))
                {
                    allBooks.remove(isbn);
                }

            }

            if (!allBooks.isEmpty())
            {

                Set<String> keySet = allBooks.keySet();

                for (String isbn : keySet)
                {
                    Log.d("BOOKTAB", "Rimuovo volume (elimino da db e da filesystem) libro " + "rimasto: " + isbn);
                    // quindi faccio remove di tutto
                    mBookManager.removeVolume(isbn);

                }

            }

            mAccountManager.setTimestamp(timestamp);

            mHandler.setBooklistCompleted();
        }
        catch (JSONException e)
        {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
        finally
        {
            Log.d("finally? ");
            this.mGetBookListIsRunning = false;
            this.mHandler.setProgressBar(false, this.mProgressbar);
            // Server errors go to parseBooksError. Without errors, a previously set
            // changed-password flag is cleared together with its publisher flags and the hidden
            // volumes are shown again; otherwise all error flags are cleared and the hidden
            // volumes shown.
            if (jsonArrayErrors != null)
            {
                parseBooksError(jsonArrayErrors);
            }
            else
            {
                if (getErrorChangedPasswordBooks())
                {
                    Log.d("ERR -> NON ERR");
                    mBookManager.setErrorHiddenVolumes(0);
                    reloadAdapter(-1);

                    setErrorChangedPasswordBooksPreference(false);

                    EditoriManager editoriManager = new EditoriManager();
                    ArrayList<Editore> editori = editoriManager.getEditori();
                    for (Editore editore : editori)
                    {
                        if (getErrorPublisherCodePreference(editore.getId()))
                        {
                            resetErrorChangedPasswordPublisherCodePreference(editore.getId());
                        }
                    }
                }
                else
                {
                    clearAllErrorPublisher();
                    mBookManager.setErrorHiddenVolumes(0);
                }
            }
        }

        // avvia il download automatico del volume richiesto, una sola volta
        if (!mIsbnForAutomaticDownload.isEmpty())
        {
            // The isbn is read and cleared before the tap, so its download starts only once. This
            // step runs after the finally block, even when the list failed to parse; the tap
            // manager is destroyed and fetched again before onTap.
            String mIsbnToAutoDownload = mIsbnForAutomaticDownload;
            mIsbnForAutomaticDownload = "";

            VolumeTapManager.getInstance(BookGridNewActivity.this).destroy();

            VolumeTapManager.getInstance(BookGridNewActivity.this).onTap(mIsbnToAutoDownload, "kitaboo");

        }
    }

    private void parseBooksError(JSONArray array)
    {
        // Collects every error message, one per line, and handles key -42 entry by entry. When its
        // publisher id is not negative and matches the publisher the account logged in with,
        // logout is forced and the loop ends. Otherwise the publisher is flagged, its volumes
        // hidden and a reload requested. Example: [{-42, 7}, {-42, 9}] with login through 9 gives
        // publishers [7] and forceLogout true.
        Log.d("jsonArrayErrors != null");
        String messageString = "";
        boolean forceLogout = false;
        ArrayList<Integer> publishers = null;
        boolean shouldReloadBooks = false;
        for (int i = 0; i < array.length(); i++)
        {
            try
            {

                JSONObject temp = array.getJSONObject(i);

                messageString += temp.optString("message") + "\n";

                int errorCode = temp.optInt("key");


                Log.d("ERROR CODE: " + errorCode);

                switch (errorCode)
                {
                case -42: // password / passcode dell'editore cambiata
                    int publisherID = temp.optInt("publisherID", -1);

                    if (publisherID >= 0)
                    {

                        if (BookGridNewActivity.this.mAccountManager.getAccount()
                                .getLoggedWith() == publisherID)
                        {
                            forceLogout = true;
                            // Setting i to the length ends the for loop after this iteration, so
                            // the messages of later entries are not added.
                            i = array.length(); // metodo per exit immediato
                        }
                        else
                        {

                            if (publishers == null)
                            {
                                publishers = new ArrayList<Integer>();
                            }
                            publishers.add(publisherID);

                            setErrorChangedPasswordPublisherCodePreference(publisherID);
                            if (!getErrorChangedPasswordBooks())
                            {
                                Log.d("NON ERR -> ERR");
                                setErrorChangedPasswordBooksPreference(true);
                            }
                            mBookManager.setErrorHiddenVolumes(1, publisherID);
                            shouldReloadBooks = true;
                        }
                    }
                    break;
                }


            }
            catch (JSONException e)
            {
                // errore nella lettura del JSON
                Log.e("JSON NON VALIDO: ", e.getMessage());
            }


        }

        if (shouldReloadBooks)
        {
            reloadAdapter(-1);
        }

        // The message is posted even when no entry carried any message text.
        mHandler.showErrorMessage(messageString, publishers, forceLogout);
    }

    /**
     * Creates the KitabooVolume need-update marker in the volume folder, making any missing
     * folders. With no local volume it does nothing, and an IO failure is only logged.
     */
    private void createVolumeNeedsUpdateFile(String isbn) {
        File volumeDir = getVolumesBaseDir(isbn);
        if (volumeDir != null) {
            if(!volumeDir.exists()) {volumeDir.mkdirs();} // with subdirs
            File needUpdateFile = new File(volumeDir, KitabooVolume.getNeedUpdatePath());
            Log.d("FLAG .need_update in path: " + needUpdateFile.getAbsolutePath() + " EXISTS: " + needUpdateFile.exists());
            try {
                if (!needUpdateFile.exists()) { needUpdateFile.createNewFile(); }
                Log.d("Now FLAG .need_update in path EXISTS:" + needUpdateFile.exists());
            } catch (IOException e) {
                Log.d("FALLITA CREAZIONE KitabooVolume.getNeedUpdatePath SU: " + needUpdateFile.getAbsolutePath());
                e.printStackTrace();
            }
        }
    }



    /**
     * Offline, the book opens as it is. Online, the user is asked: Yes stores the isbn for
     * automatic download and resets the volume, while No opens it anyway. A null unitId opens the
     * volume grid instead of a unit.
     */
    @Override
    public void showBookIsReadOnlyMessage(final String isbn, final String unitId, final int pageId)
    {

        if (!isOnline())
        {
            if (unitId != null)
            {
                openUnitsGrid(isbn, unitId, pageId);
            }
            else
            {
                openUnitsGrid(isbn);
            }
        }
        else
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(BookGridNewActivity.this);
            dialog.setMessage(
                    mContext.getResources().getString(R.string.book_format_version_changed_warning_text))
                    .setTitle("Attenzione").setCancelable(false).setPositiveButton("Si",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // attiva download automatico di volume
                            mIsbnForAutomaticDownload = isbn;

                            onResetAndAutoDownloadVolume(isbn);

                        }

                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    if (unitId != null) {
                        openUnitsGrid(isbn, unitId, pageId);
                    } else {
                        openUnitsGrid(isbn);
                    }
                }

            });

            AlertDialog alert = dialog.create();
            alert.show();
        }
    }
}
