/*
 * Binds a list of volumes to a grid of book cards. Each card is inflated once from book_card, with
 * its child views cached in a BookViewHolder kept as the view's tag, and getView rebinds that
 * holder for whichever position the recycled card now shows. Binding sets title and author, loads
 * the cover from disk or asks the host to download it, and shows star and delete controls only for
 * ready volumes. It also adds ribbons and a border for newly activated or last opened books when
 * the whole collection is shown unfiltered. Clicks go to the host Context, which must implement
 * BookGridInterface, and set swaps in a new list.
 */
package it.dordalix.booktab.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.PinSelectedEvent;
import it.dordalix.booktab.drawable.FastBitmapDrawable;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.AndroidUtil;
import it.dordalix.booktab.util.BooksActivationUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;

public class BooksNewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Shown in order; entries may be null, which getView renders as an invisible placeholder card.
     */
    private ArrayList<VolumeBase> mVolumes;
    private VolumeManager mVolumeManager;
    private BookGridInterface mBookGridInterface;
    /**
     * Screen density passed to getCover so a volume can pick the cover file that fits it.
     */
    private float mDensity;
    /**
     * Decoded once and shared by every card that has no usable cover file.
     */
    private final FastBitmapDrawable mDefaultCover;
    /**
     * ISBNs fetched once at construction; cards whose ISBN is in this list can get the newly
     * activated ribbon.
     */
    private ArrayList<String> mNewlyActivatedBooks;

    /**
     * The context is cast to BookGridInterface here, so a context that does not implement it fails
     * with a ClassCastException at construction.
     */
    public BooksNewAdapter(Context context, ArrayList<VolumeBase> vobs, int currentFragmentPos, float density) {
        this.mContext = context;
        this.mVolumes = vobs;
        this.mBookGridInterface = (BookGridInterface) context;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mVolumeManager = new VolumeManager(context);
        this.mDensity = density;
        this.mDefaultCover = new FastBitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_cover));
        this.mNewlyActivatedBooks = BooksActivationUtil.getInstance().getISBNs();
    }

    @Override
    public int getCount() {
        return mVolumes.size();
    }

    @Override
    public Object getItem(int position) {
        return mVolumes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }


    /**
     * Rebinds a card for the given position. Every visual state is set or reset on each call,
     * because a recycled view still carries whatever the previous book left on it.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // REUSE/OVERWRITE
        final BookViewHolder holder;

        // Inflated with the parent for layout params but not attached, since the AdapterView adds
        // it itself; findViewById runs only here, on first inflation.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.book_card, parent, false);
            holder = new BookViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.iv_cover);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.author = (TextView) view.findViewById(R.id.authors);
            holder.starred = (ImageView) view.findViewById(R.id.starred);
            holder.delete_volume_button = (ImageView) view.findViewById(R.id.delete_volume);
            holder.last_viewed_or_opened = (ImageView) view.findViewById(R.id.last_viewed_or_opened);
            holder.last_viewed_book_ribbon = (ImageView) view.findViewById(R.id.last_viewed_book_ribbon);
            holder.newly_activated_book_ribbon = (ImageView) view.findViewById(R.id.newly_activated_book_ribbon);
            view.setTag(holder);
        } else {
            holder = (BookViewHolder) view.getTag();
        }

        final VolumeBase volume = (VolumeBase) getItem(position);

        // A null entry keeps its grid slot but is hidden; the holder keeps its previous binding.
        if(volume == null) {
            view.setVisibility(View.INVISIBLE);
            return view;
        }
        // Needed because a recycled card may have been hidden for a null entry.
        view.setVisibility(View.VISIBLE);
        Log.d("BOOKTAB", "Adapter get Volume "+volume.getIsbn() + " version " + volume.getMinBooktab());
        // Both fields are read by click listeners at click time, so they must point at the volume
        // now shown.
        holder.bookId = volume.getIsbn();
        holder.volume = volume;
        holder.title.setText(volume.getTitle());

        holder.author.setText(volume.getAuthor());

        // Ready volumes get full cover opacity and active star and delete controls. Other volumes
        // are dimmed to a quarter, and both controls are hidden with their listeners removed, so a
        // recycled card never triggers actions for a book it showed before.
        if (volume.isReady()) {
            ((ImageView) view.findViewById(R.id.iv_cover)).setAlpha(1.0f);
            holder.delete_volume_button.setVisibility(View.VISIBLE);
            holder.delete_volume_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBookGridInterface.onResetVolume(volume.getIsbn());
                }
            });

            holder.starred.setVisibility(View.VISIBLE);
            holder.starred.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles from the stored state rather than the icon: it writes "1" or "0",
                    // swaps the icon and tells the host. When the host is on fragment 2, its
                    // adapter is reloaded so the grid reflects the change.
                    if (!mVolumeManager.isStarred(holder.bookId)) {
                        holder.starred.setImageResource(R.drawable.favorite_orange);
                        mVolumeManager.setStarred(holder.bookId, "1");
                        mBookGridInterface.onBookStarred(holder.bookId, true);
                    } else {
                        holder.starred.setImageResource(R.drawable.favorite_lightgray);
                        mVolumeManager.setStarred(holder.bookId, "0");
                        mBookGridInterface.onBookStarred(holder.bookId, false);
                    }
                    Log.d("BOOKTAB", "RELOADING mBookGridInterface.getCurrentFragmentPos "+mBookGridInterface.getCurrentFragmentPos());
                    if (mBookGridInterface.getCurrentFragmentPos() == 2) {
                        Log.d("BOOKTAB", "RELOADING mBookGridInterface.getCurrentFragmentPos == 2");
                        mBookGridInterface.reloadAdapter(2);
                    }
                }
            });
            // Icon set on every bind so it matches this book, not the one the recycled card
            // showed.
            if (mVolumeManager.isStarred(holder.bookId))
                holder.starred.setImageResource(R.drawable.favorite_orange);
            else
                holder.starred.setImageResource(R.drawable.favorite_lightgray);
        } else {
            ((ImageView) view.findViewById(R.id.iv_cover)).setAlpha(.25f);
            holder.delete_volume_button.setVisibility(View.INVISIBLE);
            holder.delete_volume_button.setOnClickListener(null);
            holder.starred.setVisibility(View.INVISIBLE);
            holder.starred.setOnClickListener(null);
        }


        FastBitmapDrawable thumb;

        // Three cases. A non-empty cover other than coverz/default.png whose file exists is
        // decoded, falling back to the default if decoding returns null. Such a cover whose file
        // is missing is requested from the host while the default shows. Anything else shows the
        // default. For example, base path /data/b1 and cover c.png give /data/b1/c.png.
        String cover = volume.getCover(mDensity);
        if (cover != null && !"".equals(cover) && !"coverz/default.png".equals(cover)) {

            String volumeCoverPath = volume.getBasePath() + File.separator + cover;
            if ((new File(volumeCoverPath)).exists() == true) {
                Bitmap bm = ImageUtil.getBitmapFromFile(volumeCoverPath);
                if (bm != null) {
                    thumb = new FastBitmapDrawable(bm);
                }
                else thumb = mDefaultCover;

            } else {
                Log.d("BOOKTAB", "Non trovo: " + volumeCoverPath);
                String bookId = volume.getIsbn();

                // Requested again on every bind until the file is on disk.
                this.mBookGridInterface.downloadCover(bookId, cover);
                thumb = mDefaultCover;
            }
        } else {
            if (holder.bookId != null) {
                Log.d("BOOKTAB", "per isbn: " + holder.bookId);
            }
            thumb = mDefaultCover;
            if (holder.bookId != null) {
                Log.d("BOOKTAB", "CONTROLLA Provo ad aggiornare il record nel db");
            }
        }
        holder.cover.setImageDrawable(thumb);

        // Tags the cover view with its ISBN under R.id.volume_id, so the ISBN can be read back
        // from the view alone.
        holder.cover.setTag(R.id.volume_id, volume.getIsbn());

        // Clears ribbons, border and cover padding left by an earlier binding before the checks
        // below may add them again.
        holder.last_viewed_book_ribbon.setVisibility(View.GONE);
        holder.newly_activated_book_ribbon.setVisibility(View.GONE);
        view.findViewById(R.id.card_view_linear_layout).setBackgroundResource(0);
        view.findViewById(R.id.iv_cover).setPadding(0,0,0,0);


        int currentFragmentPos = mBookGridInterface.getCurrentFragmentPos();
        String currentQuerySearch = mBookGridInterface.getCurrentQuerySearch();
        ArrayList<String> currentSelectedTopics = mBookGridInterface.getSelectedTopics();
        // Inset applied on the left, top and bottom of the cover, with the right edge left at 0,
        // whenever the border is drawn.
        int threepx = (int)AndroidUtil.pxFromDp(mContext, 3);

        if (!mNewlyActivatedBooks.isEmpty()) {
            // All four must hold: the ISBN is newly activated, fragment 0 is current, the search
            // text is empty and no topic list is selected (null).
            if (mNewlyActivatedBooks.contains(holder.bookId) && currentFragmentPos == 0 && currentQuerySearch.equals("") && currentSelectedTopics == null) { //if is showing all the collection (fragment 0) with no search keywords entered
                holder.newly_activated_book_ribbon.setVisibility(View.VISIBLE);
                view.findViewById(R.id.card_view_linear_layout).setBackgroundResource(R.drawable.last_viewed_book_card_border);
                view.findViewById(R.id.iv_cover).setPadding(threepx, threepx, 0, threepx);
            }
        }

        if (volume.isOpened()) {
            holder.last_viewed_or_opened.setVisibility(View.VISIBLE);
            // The last opened ISBN comes from the UnitPrefs preferences. Only that book gets the
            // orange marker, and it also gets the ribbon under the same unfiltered-collection
            // condition as above.
            SharedPreferences sharedPref = mContext.getSharedPreferences("UnitPrefs",Context.MODE_PRIVATE);
            String last_volume_opened_isbn = sharedPref.getString("last_volume_opened", "");
            if (last_volume_opened_isbn.equals(holder.bookId)) {
                holder.last_viewed_or_opened.setImageResource(R.drawable.marker_orange);
                if (currentFragmentPos == 0 && currentQuerySearch.equals("") && currentSelectedTopics == null) { //if is showing all the collection (fragment 0) with no search keywords entered
                    holder.last_viewed_book_ribbon.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.card_view_linear_layout).setBackgroundResource(R.drawable.last_viewed_book_card_border);
                    view.findViewById(R.id.iv_cover).setPadding(threepx,threepx,0,threepx);
                    // The ribbon keeps this listener after later binds, but it is GONE then and
                    // receives no clicks.
                    holder.last_viewed_book_ribbon.setOnClickListener(createOpenLastViewedPageClickListener(holder));
                }
            }
            else holder.last_viewed_or_opened.setImageResource(R.drawable.marker_lightgray);
            holder.last_viewed_or_opened.setOnClickListener(createOpenLastViewedPageClickListener(holder));
        }
        else holder.last_viewed_or_opened.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Takes the caller's list as is and invalidates, so observers drop the current views and
     * rebuild from the new list.
     */
    public void set(ArrayList<VolumeBase> volumes) {
        Log.d("MAZ chiamato BooksNewAdapter.set con " + volumes.size() + " ora ne ho  " + mVolumes.size());
        mVolumes = volumes;
        notifyDataSetInvalidated();
    }

    /**
     * Reads holder.volume at click time, so the click acts on whatever volume the card shows then.
     * A Volume needs an update when its minimum app version code exceeds the installed one, and a
     * KitabooVolume when its version parsed as a float exceeds 3 (for example "3.1" yes, "3" no);
     * other types never do. Otherwise a read-only book shows a message with its last unit and
     * page, and any other book logs a pin event, opens the units grid there and clears the
     * activation ISBNs.
     */
    private View.OnClickListener createOpenLastViewedPageClickListener(final BookViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean needUpdate = false;
                if (holder.volume instanceof Volume){
                    int bkVer = BooktabApplication.getBooktabVersionCode(mContext);
                    needUpdate = (holder.volume.getMinBooktab() > bkVer)?true:false;
                } else if (holder.volume instanceof KitabooVolume) {
                    // parseFloat throws NumberFormatException for text that is not a number.
                    float bkVer = Float.parseFloat(holder.volume.getVersion());
                    needUpdate = (bkVer>3f)?true:false;
                }

                if (needUpdate)
                    mBookGridInterface.showNeedUpdateDialog();
                else {
                    if (holder.volume.isReadOnly()){
                        mBookGridInterface.showBookIsReadOnlyMessage(holder.volume.getIsbn(), holder.volume.getLastunitopened(), holder.volume.getLastpageopened());
                    }
                    else {
                        PinSelectedEvent pinSelectedEvent = new PinSelectedEvent(null, mBookGridInterface.isOnline(), holder.volume.getIsbn());
                        EventListener.getInstance(mContext).queue(pinSelectedEvent);
                        mBookGridInterface.openUnitsGrid(holder.volume.getIsbn(), holder.volume.getLastunitopened(), holder.volume.getLastpageopened());

                        BooksActivationUtil.getInstance().clearISBNs();
                    }
                }
            }
        };
    }
}
