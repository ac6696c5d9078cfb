/*
 * Shows the user's books as a grid for one of three tabs chosen by a filter type (0 main shelf, 1
 * downloaded, 2 favourites, matching the TITLES indices) and opens a volume when a card is tapped.
 * reloadAdapter loads volumes from VolumeManager on a background thread, filters them by the
 * host's search text, moves activated and last-opened books to the front and stores the result in
 * mVolumes. That thread then posts messages to ReloadHandler, which does the UI work on its own
 * thread: showing or hiding the empty message, scrolling, and handing mVolumes to the adapter. The
 * host activity must implement BookGridInterface; it supplies the query, topics, order and saved
 * scroll position, and receives update-dialog requests.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.activity.SearchActivity;
import it.dordalix.booktab.adapter.BookViewHolder;
import it.dordalix.booktab.adapter.BooksNewAdapter;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.FavoriteSelectedEvent;
import it.dordalix.booktab.analytic.events.userinteraface.BookshelfViewEvent;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.interfaces.OnPageSelectedListener;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manager.VolumeTapManager;
import it.dordalix.booktab.util.BooksActivationUtil;
import it.dordalix.booktab.util.Log;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lifecycle order matters here: onAttach sets the listener, onCreate the context and filters, and
 * onCreateView the grid and adapter. reloadAdapter quietly returns until the context and adapter
 * exist.
 */
public class BookgridFragment extends Fragment implements OnPageSelectedListener {

    /**
     * Display titles, indexed by mFilterType.
     */
    public static final String[] TITLES = { "La mia libreria", "Scaricati", "Preferiti"};
    
    /**
     * Codes indexed by mFilterType and sent in the bookshelf view event, so mFilterType must be 0,
     * 1 or 2 when that event is built.
     */
    public static final String[] TITLES_CODE = { "main", "downloaded", "preferred"};

    /**
     * Argument bundle keys, written by newInstance and read back in onCreate.
     */
    private static final String FILTER_TYPE = "filterType";

    private static final String FILTER_TOPIC = "filterTopic";

    private static final String FILTER_ORDER = "filterOrder";

    /**
     * Created in onCreateView; reloadAdapter returns early while it is still null.
     */
    private BooksNewAdapter mBooksAdapter;
    
    /**
     * The host activity, set in onCreate and used for preferences, toasts, VolumeManager and
     * analytics.
     */
    private Context mContext;

    private GridView mGrid;

    /**
     * The host activity, cast in onAttach and set to null in onDetach, so code on the loading
     * thread checks it before use.
     */
    private BookGridInterface mListener;

    // Filtri passati come argomenti al fragment
    private int mFilterOrder;
    private String mFilterTopic;
    /**
     * 0 is the main shelf, 1 downloaded books and 2 favourites. It picks the VolumeManager flags,
     * the empty message, the analytics code and whether the scroll position is tracked.
     */
    private int mFilterType;

    private int mOldPosition = 0;
    private int mNewPosition = 0;
    private int mDragStartedPosition = 0;
    private boolean someThingIsChanged = false;

    /**
     * Written by the loading thread and passed to the adapter on the handler thread. On the
     * unfiltered main shelf it may contain null placeholders that pad the first row.
     */
    ArrayList<VolumeBase> mVolumes = new ArrayList<VolumeBase>();

    /**
     * True from the start of a reload until the handler delivers its result.
     */
    private boolean mLoadingMore = false;
    /**
     * Becomes false once a fetch returns fewer than 50 volumes.
     */
    private boolean hasmorevolumes = true;
    
    /**
     * The latest loading thread; while it is alive, reload requests from other threads are
     * dropped.
     */
    private Thread manageVolumesThread = null;
        
    /**
     * Tap guard: it is set on a tap and cleared 1000 ms later, so taps inside that second are
     * ignored.
     */
    private boolean mOpeningVolume = false;

    /**
     * Set in onResume and, like mUserChangedTab, cleared once a finished load has sent the
     * bookshelf view event.
     */
    private boolean mFragmentIsResuming = false;

    private boolean mUserChangedTab = false;

    private LinearLayout mEmptyMessageLayout;

    /**
     * Number of null placeholders added to mVolumes; it is subtracted from the count reported in
     * the bookshelf view event.
     */
    private int mInvisibleVolumesToInsert = 0;

    /**
     * Set by setUserVisibleHint and cleared on detach; the bookshelf view event is only sent while
     * it is true.
     */
    private boolean mVisibleToUser = false;

    /**
     * Cards per row, computed from the screen width in onCreateView and also used to size the
     * first-row padding.
     */
    private int mColumns;

    /**
     * Private preferences from which the ISBN of the last opened volume is read.
     */
    SharedPreferences mSharedPreferences;
    
    /**
     * Packs the type, topic list and order into the arguments bundle, so they survive when the
     * fragment is recreated.
     */
    public static BookgridFragment newInstance(final int pFilterType, final ArrayList<String> pFilterTopic, final int pFilterOrder) {
        BookgridFragment fragment = new BookgridFragment();
        Bundle args = new Bundle();
        args.putInt(FILTER_TYPE, pFilterType);
        args.putStringArrayList(FILTER_TOPIC, pFilterTopic);
        args.putInt(FILTER_ORDER, pFilterOrder);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, needed when the framework recreates the fragment; its state
     * comes from the arguments.
     */
    public BookgridFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFilterType = getArguments().getInt(FILTER_TYPE);
            mFilterOrder = getArguments().getInt(FILTER_ORDER);
            mFilterTopic = getArguments().getString(FILTER_TOPIC);
        }
        // The activity doubles as the context; it is available here because onAttach has already
        // run.
        mContext = getActivity();
        mSharedPreferences = mContext.getSharedPreferences("UnitPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookgrid, container, false);
        mGrid = (GridView) view.findViewById(R.id.dgv_books);

        mEmptyMessageLayout = (LinearLayout) view.findViewById(R.id.ll_empty_message);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float extensionWidth = getActivity().getResources().getDimension(R.dimen.bookgrid_card_ext_width);
        getActivity().getResources().getDimension(R.dimen.bookgrid_card_height);
        getActivity().getResources().getDimension(R.dimen.bookgrid_card_width_rp);

        // Screen width divided by one card's width, truncated: 1080 px over a 300 px card gives
        // 3.6, so 3 columns.
        mColumns = (int)((float)outMetrics.widthPixels / extensionWidth);

        mGrid.setNumColumns(mColumns);

        // The adapter starts empty; reloadAdapter fills it later through setVolumeAndNotifyData.
        mBooksAdapter = new BooksNewAdapter(getActivity(), new ArrayList<VolumeBase>(), mColumns, outMetrics.density);
        mGrid.setAdapter(mBooksAdapter);

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOpeningVolume) {
                    // Non facciamo altro perché il volume si sta già aprendo
                    return;
                }
                // The flag is set before the availability checks, so even a rejected tap blocks
                // further taps for the next second.
                mOpeningVolume = true;

                // This handler runs on the thread handling the click and resets the guard after
                // 1000 ms.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        mOpeningVolume = false;
                    }
                };

                handler.postDelayed(runnable, 1000);
                // The card view's tag holds its BookViewHolder. If there is none, or the holder is
                // marked for removal, a toast is shown and nothing opens.
                BookViewHolder holder = (BookViewHolder)view.getTag();
                if(holder == null){
                    Toast.makeText(mContext, "Il Volume non è più disponibile", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(holder.toRemove) {
                    Toast.makeText(mContext, "Il Volume non è disponibile", Toast.LENGTH_SHORT).show();
                    return;
                }
                String isbn = holder.bookId;

                // A volume that needs a newer app than the installed version code opens the update
                // dialog instead.
                if(holder.volume instanceof Volume){
                    int bookTabVersion = BooktabApplication.getBooktabVersionCode(mContext);
                    if(((Volume) holder.volume).getMinBooktab() > bookTabVersion) {
                        mListener.showNeedUpdateDialog();
                        return;
                    }
                } else if(holder.volume instanceof KitabooVolume){
                    // Kitaboo versions are parsed as numbers and anything above 3.0 needs an
                    // update: "3.1" is refused, while "3" or "3.0" opens.
                    float version = Float.parseFloat(((KitabooVolume) holder.volume).getVersion());
                    if (version > 3.f) {
                        mListener.showNeedUpdateDialog();
                        return;
                    }
                }

                Log.d("BOOKTAB", "Trying to open " + isbn);

                // Taps on the favourites tab are also queued as a FavoriteSelectedEvent carrying
                // the session id, connectivity and ISBN.
                if (mFilterType == 2) {
                    BooktabApplication application = (BooktabApplication)getActivity().getApplication();
                    FavoriteSelectedEvent event = new FavoriteSelectedEvent(application.getSessionId(), application.getInternetHelper().checkConnectivity(), isbn);

                    EventListener eventListener = EventListener.getInstance(mContext);
                    eventListener.queue(event);
                }

                // Hands the ISBN and format to VolumeTapManager, then clears the activated ISBN
                // list, so the next reload no longer pins those books to the top.
                VolumeTapManager.getInstance(mContext).onTap(isbn, holder.volume.getFormat());
                BooksActivationUtil.getInstance().clearISBNs();
            }
        });

        // Tracks the scroll position only on the main shelf. onScroll records the first visible
        // index, and when scrolling stops that index goes to the listener; reloadAdapter later
        // restores it from there.
        mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            // This field is shadowed by onScroll's parameter, hence this.firstVisibleItem there.
            int firstVisibleItem = 0;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mFilterType != 0)
                    return;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    Log.d("prima pagina visibile: " + firstVisibleItem);
                    mListener.setFirstItemVisible(firstVisibleItem);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mFilterType != 0)
                    return;
                this.firstVisibleItem = firstVisibleItem;

            }
        });
        return view;
    }

    /**
     * Refreshes the adapter only if a card for the ISBN is currently attached to the grid;
     * off-screen books wait until their views are rebuilt. One match is enough, since
     * notifyDataSetChanged rebinds every visible card.
     */
    public void reloadCover(String pIsbn){
        if(mGrid == null)
            return;
        int childCount = mGrid.getChildCount();
        for(int i = 0; i < childCount; i++){
            View child = mGrid.getChildAt(i);
            Object tag = child.getTag();
            if(tag == null || !(tag instanceof BookViewHolder))
                continue;
            BookViewHolder holder = (BookViewHolder)tag;
            if( holder != null && holder.bookId != null && holder.bookId.equals(pIsbn)){
                mBooksAdapter.notifyDataSetChanged();
                return;
            }
        }

    }

    /**
     * Only records visibility; after loading, reloadAdapter reads it to decide whether to send the
     * bookshelf view event.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("BGF setUserVisibleHint " + isVisibleToUser);
        mVisibleToUser = isVisibleToUser;

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("BGF mFilterType: " + mFilterType + " mVisibleToUser: " + mVisibleToUser);
        // Marks the resume, so the load started next can report the bookshelf view once it
        // finishes.
        mFragmentIsResuming = true;
        reloadAdapter();
    }

    public int getBookCount(){
        // Reflects the adapter, which changes only when a finished load reaches the handler, so it
        // may lag behind a reload in progress.
        return  mBooksAdapter.getCount();
    }

    /**
     * Fails fast with a clearer message when the host activity does not implement
     * BookGridInterface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (BookGridInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BookGridInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, a load that has not yet started returns at once, and the
        // later listener checks skip the scroll restore and the query recheck.
        mListener = null;
        mVisibleToUser = false;
    }

    @Override
    public void onPageSelected() {
    }

    public int getFragmentType() {
        return mFilterType;
    }    

    /**
     * Full reload that replaces the list instead of appending to it.
     */
    public void reloadAdapter() {
        reloadAdapter(false);
    }

    /**
     * Loads volumes off the main thread and reports the result through mReloadHandler. With
     * isLoadMore true, the next page is fetched from offset mVolumes.size() and appended;
     * otherwise the list is replaced from offset 0.
     */
    public void reloadAdapter(final boolean isLoadMore) {
        // Drops the request while another load is running. The running thread itself may pass,
        // which lets it restart itself when the query changed during the load.
        if (manageVolumesThread != null && manageVolumesThread != Thread.currentThread() && manageVolumesThread.isAlive()) {
            Log.d("LANCIATO NUOVO THREAD RELOADADAPTER MENTRE IL PRIMO NON AVEVA FINITO");
            return;
        }

        Log.d("BOOKTAB", "RELOADING fragmenttype: " + mFilterType + " append: " + isLoadMore);
        // mContext and mBooksAdapter exist only after onCreate and onCreateView, so earlier calls
        // do nothing.
        if(mContext == null) {
            Log.d("BOOKTAB", "mContext is null, esco.");
            return;
        }
        if (mBooksAdapter == null){
            Log.e("BOOKTAB", "ReloadAdapter chiamato con booksadapter nullo, sono il fragment: " + mFilterType);
            return;
        }
        mLoadingMore = true;
        
        Runnable runContentManageVolumes = new Runnable() {
            @Override
            public void run() {
                // The host may have detached before this thread ran.
                if (mListener == null) {
                    return;
                }
                    ArrayList<String> filterTopic = mListener.getSelectedTopics();
                    String filter = mListener.getCurrentQuerySearch();
                    String query = filter;
                    String lastOpenedVolumeIsbn = mSharedPreferences.getString("last_volume_opened", "");

                    int order = mListener.getCurrentOrder();

                    if (filterTopic != null ) {
                        for (String s : filterTopic)
                            Log.d("BOOKTAB", "topic: " + s);
                    }
                    Log.d("BOOKTAB", "filter: " + filter);
                    Log.d("BOOKTAB", "order: " + order);

                    FragmentActivity activity = getActivity();
                    // In search, an empty query shows an empty grid without asking VolumeManager.
                    // This early return also skips the query recheck and the view event below.
                    if(activity instanceof SearchActivity) {
                        mVolumes = new ArrayList<VolumeBase>();
                        if (filter.equals("")) {
                            mReloadHandler.notifyReloadAdapterCompleted();
                            return;
                        }
                    }

                    VolumeManager volumeManager = new VolumeManager(mContext);
                    if (isLoadMore) {
                        // The first boolean is true for the downloaded tab and the second for
                        // favourites. A page of 50 or more means more may follow: 50 sets
                        // hasmorevolumes, 49 clears it.
                        ArrayList<VolumeBase> newVolumes = volumeManager.getVolumes(mFilterType == 1, mFilterType == 2, filterTopic, order, mVolumes.size(), -1);
                        if (newVolumes.size() < 50)
                            hasmorevolumes = false;
                        else
                            hasmorevolumes = true;
                        mVolumes.addAll(newVolumes);
                    } else {
                        mVolumes = volumeManager.getVolumes(mFilterType == 1, mFilterType == 2, filterTopic, order, 0, -1);
                        if (mVolumes.size() < 50)
                            hasmorevolumes = false;
                        else
                            hasmorevolumes = true;
                    }

                    Log.d("hasmorevolumes: " + hasmorevolumes);
                    if (!filter.equals("")) {
                        Log.d("mVolumes.size() " + mVolumes.size());
                        Log.d("parola cercata SEARCH: " + filter);
                        // The query and the volume text get the same normalisation. Lowercasing
                        // uses Italian rules, NFD splits accented letters into a base letter plus
                        // a mark, curly apostrophes become straight ones and the non-ASCII marks
                        // are dropped, so "Perché" becomes "perche".
                        filter = filter.toLowerCase(Locale.ITALIAN);
                        filter = Normalizer.normalize(filter, Normalizer.Form.NFD);
                        filter = filter.replaceAll("’", "'");
                        filter = filter.replaceAll("[^\\p{ASCII}]", "");

                        Log.d("SEARCH parola cercata normalizzata: " + filter);
                        // Walks backwards so that removing index i does not shift entries not yet
                        // visited.
                        for (int i = mVolumes.size() - 1; i >= 0; i--) {
                            VolumeBase volume = mVolumes.get(i);                            
                            try {
                                String plusbook = null;
                                if(volume instanceof Volume)
                                    plusbook = ((Volume)volume).getPlusbook();
                                
                                // Falls back to the ISBN when there is no plusbook code, so the
                                // query can also match that code.
                                if(plusbook == null || "".equals(plusbook))
                                    plusbook = volume.getIsbn();
                                
                                // The fields are joined without separators, so a query may match
                                // across the end of the title and the start of the author.
                                String compare = volume.getTitle() + volume.getAuthor() + volume.getPublisher();

                                compare = compare.toLowerCase(Locale.ITALIAN);
                                compare = Normalizer.normalize(compare, Normalizer.Form.NFD);
                                compare = compare.replaceAll("’", "'");
                                // The code is appended after normalising, so it is matched as
                                // stored.
                                compare = compare.replaceAll("[^\\p{ASCII}]", "") + plusbook;
                                
                                if (!compare.contains(filter)) {
                                    if(volume == null)                                    
                                        Log.e("BOOKTAB", "STO CERCANDO DI RIMUOVERE UN VOLUME NULLO: mVolumes.size() " + mVolumes.size() + " i: " + i);
                                    mVolumes.remove(i);
                                }
                            } catch (Exception e) {
                                // A volume that throws during matching is logged and kept in the
                                // list.
                                Log.e("BOOKTAB", "Errore " + e.getMessage() + " applicando il filtro sul volume " + volume.getIsbn(), e);
                            }
                        }
                    }
                    // For an empty result, the message is shown only on the downloaded or
                    // favourites tab of BookGridNewActivity; displayLayout then picks its text and
                    // image.
                    if (mEmptyMessageLayout !=null && mVolumes.size() == 0) {
                        if (activity instanceof BookGridNewActivity && mFilterType != 0){
                            mReloadHandler.setVisibilityEmptyMessage(true);
                            mReloadHandler.displayLayout(0);
                        }
                    }
                    Log.d("BOOKTAB", "Quanti volumi visualizzo? " + mVolumes.size());
                    if(mVolumes.size() > 0){
                        // Activated ISBNs are pinned first only on the unfiltered main shelf,
                        // meaning no query and no topic selection.
                        ArrayList<String> isbns = BooksActivationUtil.getInstance().getISBNs();
                        int iInsert = 0;
                        if(!isbns.isEmpty() && mFilterType == 0 && filter.equals("") && filterTopic == null){
                            // Li sposto in cima alla lista
                            // Moves every activated ISBN to the front, keeping their order, with
                            // iInsert as the next free slot; it stops once as many as there are
                            // ISBNs have been placed. An item moved to an index at or below i is
                            // not visited again.
                            for(int i=0; i<mVolumes.size(); i++) {
                                VolumeBase bookvolume = mVolumes.get(i);
                                if(isbns.contains(bookvolume.getIsbn())){
                                    // Rimuovo e reinserisco in cima incrementando il cursore
                                    mVolumes.remove(bookvolume);
                                    mVolumes.add(iInsert, bookvolume);
                                    iInsert++;
                                }
                                // Una volta sistemati gli activated
                                if(iInsert >= isbns.size())
                                    break;

                            }
                        }

                        // Filtri attivi?
                        if (mFilterType == 0 && filter.equals("") && filterTopic == null) {
                            // Non ci sono filtri, per cui posso riordinare
                                for (int i = 0; i < mVolumes.size(); i++) {
                                    VolumeBase bookVolume = mVolumes.get(i);
                                    // When the last opened ISBN is found, it moves to index 0,
                                    // ahead of any pinned books, and the search stops.
                                    if (bookVolume.getIsbn().equals(lastOpenedVolumeIsbn)) {
                                        mVolumes.remove(bookVolume);
                                        mVolumes.add(0, bookVolume);
                                        // Padding is added only when a real volume follows at
                                        // index 1.
                                        if (mVolumes.size() > 1 && mVolumes.get(1) != null) {
                                            // Pads the first row with nulls after the last opened
                                            // and pinned books, so the rest starts on a new row.
                                            // With 4 columns and 1 pinned book, 2 nulls go in at
                                            // index 2, giving [last, pinned, null, null, ...].
                                            int placeholders = (mColumns - 1) - iInsert;
                                            mInvisibleVolumesToInsert = placeholders;
                                            while (placeholders > 0) {
                                                mVolumes.add(iInsert + 1, null);
                                                placeholders--;
                                            }
                                        }
                                        break;
                                    }
                                }
                        } else {
                            // Elimino gli elementi vuoti
                            for (int i=mVolumes.size()-1; i>=0; i--){
                                // Filtered lists drop null entries so that no blank cells appear.
                                VolumeBase volume = mVolumes.get(i);
                                if (volume == null){
                                    mVolumes.remove(i);
                                }
                            }
                            
                        }
                        
                        Log.d("BOOKTAB", "NASCONDO EMPTY MESSAGE ");
                        // Sent only when volumes exist; an empty result leaves the message as set
                        // above.
                        mReloadHandler.setVisibilityEmptyMessage(false);
                        
                        if(mFilterType == 0 && mListener != null){

                            // Restores the main shelf's scroll position saved by the scroll
                            // listener; a position of 0 needs no scroll.
                            int firstItemVisible = mListener.getFirstItemVisible();
                            if(firstItemVisible > 0){     
                                Log.d("STO mandando il messaggio tramite handler per scrollare al firstVisibleItem: " + firstItemVisible);
                                mReloadHandler.setVisibleItem(firstItemVisible);
                            }
                        }
                    }
                    // Reached on every path except the early returns. The handler then gives
                    // mVolumes to the adapter after any visibility or scroll messages sent
                    // earlier, since a handler delivers messages in order.
                    mReloadHandler.notifyReloadAdapterCompleted();

                // The query was captured as typed at the start of the run (filter is normalised
                // since); if the listener's query differs now, a character was typed during the
                // load, so reload with the new text.
                if(mListener != null && !query.equals(mListener.getCurrentQuerySearch())){
                    Log.d("INSERITO NUOVO CARATTERE, RILANCIO RELOAD ADAPTER DAL PRECEDENTE THREAD");
                    // Called from this thread, so the guard lets it through and a fresh thread
                    // starts.
                    reloadAdapter();
                }

                // Ho bisogno che i volumi siano stati caricati e sulla base di quelli traccio i dati
                if((mFragmentIsResuming || mUserChangedTab) && mVisibleToUser){
                    mFragmentIsResuming = false;
                    mUserChangedTab = false;
                    sendBookshelfViewEvent();
                }
            }
        };

        manageVolumesThread = new Thread(runContentManageVolumes);
        manageVolumesThread.start();
    }

    // Questa funzione viene allertata se l'utente si e' spostato sul fragment
    // o se il fragment e' in resume
    
    public void sendBookshelfViewEvent(){
        // mFilterType indexes TITLES_CODE, and the reported count excludes the null placeholders.
        BooktabApplication application = (BooktabApplication)mContext.getApplicationContext();
        BookshelfViewEvent event = new BookshelfViewEvent(application.getSessionId(), application.getInternetHelper().checkConnectivity(), TITLES_CODE[mFilterType], mVolumes.size() - mInvisibleVolumesToInsert);
        EventListener.getInstance(mContext).queue(event);
    }
    
    /**
     * Carries results from the loading thread to the thread whose looper it was created on, in the
     * order they were sent; it does no loading itself.
     */
    static class ReloadHandler extends Handler {
        static final int MSG_RELOAD_COMPLETED = 0;
        static final int MSG_VISIBILITY_ON = 1;
        static final int MSG_VISIBILITY_OFF = 2;
        static final int MSG_DISPLAY_LAYOUT = 3;
        static final int MSG_SCROLL_GRID = 4;


        /**
         * Held weakly, so pending messages do not keep the fragment reachable; a message that
         * arrives after the fragment was collected is dropped.
         */
        private final WeakReference<BookgridFragment> mTarget;

        ReloadHandler(BookgridFragment pFragment) {
            mTarget = new WeakReference<BookgridFragment>(pFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BookgridFragment fragment = mTarget.get();
            if(fragment == null){
                Log.d("BOOKTAB", "Target è nullo");
                return;
            }

            switch (msg.what){
                case MSG_RELOAD_COMPLETED:
                    fragment.setVolumeAndNotifyData();
                    break;
                case MSG_VISIBILITY_ON:
                    fragment.setVisibilityToLayout(true);
                    break;
                case MSG_VISIBILITY_OFF:
                    fragment.setVisibilityToLayout(false);
                    break;
                case MSG_DISPLAY_LAYOUT:
                    fragment.displayLayout(0);
                    break;
                case MSG_SCROLL_GRID:
                    // The position was boxed into msg.obj by setVisibleItem.
                    fragment.scrollGrid((Integer)msg.obj);
                    break;
                default:
                    break;
            }

        }

        public void notifyReloadAdapterCompleted() {
            this.sendEmptyMessage(MSG_RELOAD_COMPLETED);
        }
        public void setVisibilityEmptyMessage(boolean isVisible) {
            Message msg = new Message();
            msg.what = isVisible ? MSG_VISIBILITY_ON : MSG_VISIBILITY_OFF;
            this.sendMessage(msg);
        }

        public void setVisibleItem(int item) {
            Message msg = new Message();
            msg.what = MSG_SCROLL_GRID;
            msg.obj = item;
            this.sendMessage(msg);
        }

        /**
         * The argument is not sent; the fragment receives displayLayout(0) and chooses by
         * mFilterType.
         */
        public void displayLayout(int what){
            this.sendEmptyMessage(MSG_DISPLAY_LAYOUT);
        }
    }
    
    /**
     * Created along with the fragment, so it uses the looper of the thread that constructed the
     * fragment.
     */
    ReloadHandler mReloadHandler = new ReloadHandler(this);

    public void setVisibilityToLayout(boolean visible) {
        // GONE also frees the layout's space, instead of only hiding it.
        mEmptyMessageLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void displayLayout(int fragType) {
        ImageView imgView = (ImageView) mEmptyMessageLayout.findViewById(R.id.iv_empty_message);
        TextView txtView = (TextView) mEmptyMessageLayout.findViewById(R.id.tv_empty_message);
        // Switches on mFilterType, not on the argument; type 0 keeps the layout's inflated
        // contents.
        switch (mFilterType) {
            case 1:
                txtView.setText("Qui troverai i libri che hai scaricato");
                imgView.setImageResource(R.drawable.download_empty_screen);
                break;
            case 2:
                txtView.setText("Aggiungi libri ai preferiti toccando il pulsante stella");
                imgView.setImageResource(R.drawable.favorite_empty_screen);
                break;

            default:
                break;
        }

    }

    /**
     * Runs on the handler's thread: it hands the list built by the loading thread to the adapter
     * and ends the loading state.
     */
    public void setVolumeAndNotifyData(){
        // Change now the content of the adapter 
        mBooksAdapter.set(mVolumes);
        if(mLoadingMore)
            mLoadingMore = false;
    }

    private void scrollGrid(int item){
        // Ignores positions past the new list, for example a saved index of 120 after a load of 80
        // volumes.
        if(item < mVolumes.size())
            mGrid.setSelection(item);
    }

    /**
     * Writes positions 0 through i inclusive as the stored order for the current tab, taking each
     * volume from the adapter: i = 2 writes orders 0, 1 and 2.
     */
    private void saveOrder(int i) {

        VolumeManager volumeManager = new VolumeManager(mContext);
        for (int t = 0; t <= i; t++) {
            VolumeBase volume = (VolumeBase) mBooksAdapter.getItem(t);

            volumeManager.setOrder(volume.getIsbn(), mFilterType, t);
        }
    }

    public void userChangedTab() {
        // The next finished load sends a bookshelf view event if the fragment is visible at that
        // time.
        mUserChangedTab = true;
    }

}
