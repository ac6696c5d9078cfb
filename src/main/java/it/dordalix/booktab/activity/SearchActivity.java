/*
 * Runs a search screen: a book grid fragment is filtered by the text typed into a toolbar
 * SearchView, and the grid's callbacks are answered by handing a result back to the calling
 * activity rather than navigating from here. Each change of the query is stored in
 * mCurrentSearchFilter and the fragment is told to reload; the fragment can read the query back
 * through getCurrentQuerySearch. Opening a book, resetting a volume or accepting the format-change
 * prompt sets a numeric result code (4, 6, 7 or 8), often with an Intent naming the target screen,
 * and then finishes, so the caller performs the launch. Analytics search events are throttled by a
 * flag and a delayed Handler callback.
 */
package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.SearchIsbnEvent;
import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.fragments.BookgridFragment;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.interfaces.ErrorDialogInterface;
import it.dordalix.booktab.interfaces.OnDownloadListener;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.manager.VolumeResetManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class SearchActivity extends FragmentActivity implements BookGridInterface, ErrorDialogInterface {

    /**
     * The grid fragment; after recreation it is looked up in the fragment manager so a second copy
     * is not added to the container.
     */
    private BookgridFragment bf;
    /**
     * Starts empty and is restored from saved state in onCreate; the SearchView listener
     * overwrites it on every change.
     */
    private String mCurrentSearchFilter = "";
    private String KEY_SAVE_FILTER = "save_filter";
    /**
     * True while an analytics callback is pending, so further query changes in that window
     * schedule nothing new.
     */
    private boolean mAnalyticsSearchDelayActive = false;
    /**
     * Filled lazily by getSessionId; queueEvent reads it only after its first argument,
     * getSessionId(), has been evaluated and set it.
     */
    BooktabApplication mApplication;
    private VolumeManager mBookManager;
    private String mCurrentState = null;
    private StateQueueManager mStateQueueManager =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // On recreation the framework restores the fragment itself, so it is found by container id
        // instead of being built again.
        if (savedInstanceState != null) {
            mCurrentSearchFilter = savedInstanceState.getString(KEY_SAVE_FILTER);
            bf = ((BookgridFragment)fm.findFragmentById(R.id.fragment_container));
        }
        // Reached on a first launch, or when the lookup finds nothing; the fragment is added under
        // the tag "bookgridfragment".
        if(bf == null){
            bf = BookgridFragment.newInstance(0,null, -1);
            ft.add(R.id.fragment_container,bf,"bookgridfragment");
            ft.commit();
        }

        // The manager resolves volume ids to Volume or KitabooVolume objects for openUnitsGrid and
        // performs cover downloads.
        mBookManager = new VolumeManager(this);
        mBookManager.setBooktabApiProvider(new BooktabApiAAHCProvider(this));
        Toolbar t= (Toolbar) findViewById(R.id.toolbar_searchactivity_included);
        SearchView sv = (SearchView) t.findViewById(R.id.search_view);
        // Shows the search field expanded so typing can start at once.
        sv.setIconified(false);
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("BOOKTAB","onQueryTextSubmit "+query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("BOOKTAB","onQueryTextChange "+newText);
                mCurrentSearchFilter= newText;
                // The grid reloads on every change without delay; only the analytics event below
                // is throttled.
                bf.reloadAdapter(false);

                // Throttle analytics: send at most one search event per delay window
                if(!mAnalyticsSearchDelayActive) {

                    mAnalyticsSearchDelayActive = true;

                    // Example: typing "a", "b", "c" within 1.5 s; "a" sets the flag and schedules
                    // this callback, "b" and "c" find the flag set and skip; after 1500 ms the
                    // flag clears and the current filter "abc" is reported, not "a". queueEvent
                    // then adds its own 1200 ms delay.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mAnalyticsSearchDelayActive = false;

                            // Clearing the field before the delay ends sends no event.
                            if (!mCurrentSearchFilter.isEmpty()) {
                                queueEvent(mCurrentSearchFilter);
                            }
                        }
                    }, 1500);
                }

                // Returning false leaves the SearchView's default handling of the change in place.
                return false;
            }
        });
        sv.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BOOKTAB","");

            }
        });

        // Closing the search view ends the screen without setting a result.
        sv.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    finish();
                    return false;
                }
            });
        }
    @Override
    public String getSessionId() {
        if (mApplication == null)
            mApplication = (BooktabApplication) getApplication();
        return mApplication.getSessionId();
    }

    /**
     * The event carries the session id, the current connectivity state and the query, and is
     * queued with a 1200 ms delay.
     */
    private void queueEvent(String query){
        SearchIsbnEvent event = new SearchIsbnEvent(getSessionId(),
                mApplication.getInternetHelper().checkConnectivity(),query);
        EventListener.getInstance(this).queueDelayed(event,1200);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored so onCreate can restore the query after recreation.
        outState.putString(KEY_SAVE_FILTER, mCurrentSearchFilter);

        super.onSaveInstanceState(outState);
    }

    /**
     * This screen keeps no scroll position: the getter returns 0 and the setter ignores its
     * argument.
     */
    @Override
    public int getFirstItemVisible() {
        return 0;
    }

    @Override
    public void setFirstItemVisible(int pos) {

    }

    /**
     * The target screen class is chosen by the volume's runtime type; result code 4 with a
     * "volumeId" extra tells the caller to open it, and this screen closes.
     */
    @Override
    public void openUnitsGrid(String id) {
        Log.d("openUnitsGrid volumeId: "+id);
        VolumeBase volumeBase = mBookManager.getVolume(id);
        Intent intent= null;
        if(volumeBase instanceof Volume)
            intent= new Intent(SearchActivity.this, UnitsGridActivity.class);
        else if(volumeBase instanceof KitabooVolume)
            intent= new Intent(SearchActivity.this, KitabooUnitsGridActivity.class);
        intent.putExtra("volumeId", id);
        setResult(4, intent);
        finish();
    }

    /**
     * Same routing as the single-argument form, adding the unit id and the page number so the
     * caller can open that unit at that page.
     */
    @Override
    public void openUnitsGrid(String id, String unid, int pageNum) {


        VolumeBase volumeBase = mBookManager.getVolume(id);
        Intent intent= null;
        if(volumeBase instanceof Volume)
            intent= new Intent(SearchActivity.this, UnitsGridActivity.class);
        else if(volumeBase instanceof KitabooVolume)
            intent= new Intent(SearchActivity.this, KitabooUnitsGridActivity.class);
        intent.putExtra("volumeId", id);
        intent.putExtra("extraOpenUnit", unid);
        intent.putExtra("pageId", pageNum);
        setResult(4, intent);
        finish();
    }

    /**
     * Variant that passes an index id under "pageBtbid" instead of a page number.
     */
    @Override
    public void openUnitsGrid(String id, String unid, String indexID) {


        VolumeBase volumeBase = mBookManager.getVolume(id);
        Intent intent= null;
        if(volumeBase instanceof Volume)
            intent= new Intent(SearchActivity.this, UnitsGridActivity.class);
        else if(volumeBase instanceof KitabooVolume)
            intent= new Intent(SearchActivity.this, KitabooUnitsGridActivity.class);
        intent.putExtra("volumeId", id);
        intent.putExtra("extraOpenUnit", unid);
        intent.putExtra("pageBtbid", indexID);
        setResult(4, intent);
        finish();

    }

    /**
     * Non-cancelable prompt: the positive button opens the store listing, the negative one cancels
     * the dialog.
     */
    @Override
    public void showNeedUpdateDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Questo libro richiede una versione di Booktab aggiornata, vuoi aggiornare ora?")
                .setTitle("Attenzione")
                .setCancelable(false)
                .setPositiveButton("S\u00ec",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                openPlayMarket();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        }).create().show();
    }
    private void openPlayMarket (){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Points the store at this app's own package id.
        intent.setData(Uri.parse("market://details?id=it.dordalix.booktab"));
        startActivity(intent);
    }

    /**
     * An empty cover URL is ignored; otherwise saveFile2 runs on a new thread so the calling
     * thread does not wait for the download. Only onEnd reacts, by logging.
     */
    @Override
    public void downloadCover(final String isbn, final String coverUrl) {
        if("".equals(coverUrl)) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                mBookManager.saveFile2(new OnDownloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd() {
                        Log.d("BOOKTAB" , isbn + " cover scaricata");
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                }, isbn, coverUrl);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Locking shows the overlay with the message and swallows its touches so the grid below gets
     * none; unlocking hides it and removes that listener.
     */
    @Override
    public void lockUnLockGrid(boolean lock, String message) {
        View v = findViewById(R.id.rl_lock);
        if(lock){
            v.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.message)).setText(message);
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }else{
            v.setVisibility(View.GONE);
            v.setOnTouchListener(null);
        }
    }

    @Override
    public int getCurrentFragmentPos() {
        return 0;
    }

    @Override
    public void goToFirstTabAndOpenEditorMenu(Editore editore) {

    }

    /**
     * The fragment reads the query through this when it reloads.
     */
    @Override
    public String getCurrentQuerySearch() {
        return mCurrentSearchFilter ;
    }

    @Override
    public int getCurrentOrder() {
        return 0;
    }

    /**
     * Connectivity is checked afresh on each call rather than cached.
     */
    @Override
    public boolean isOnline() {
        return ((BooktabApplication)getApplication()).getInternetHelper().checkConnectivity();
    }

    @Override
    public ArrayList<String> getSelectedTopics() {
        return null;
    }

    @Override
    public void reloadAdapter(int volumeCount) {

    }

    @Override
    public void showNewlyActivatedBooks() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy");

    }

    /**
     * A star toggle is queued as a "create" or "delete" on "favourites_books", keyed by the ISBN,
     * only when mCurrentState is non-null.
     */
    @Override
    public void onBookStarred(String bookIsbn, boolean star) {
        if(mCurrentState != null) {

            mStateQueueManager.queue(mCurrentState, bookIsbn, star ? "create" : "delete", "favourites_books", bookIsbn, "", "");


        }
    }

    /**
     * Only the message is shown, under the resource title; both button callbacks take no action.
     */
    @Override
    public void showErrorDialogMessage(String message, ArrayList<Integer> typeError, boolean gotoBibliotecaFromUnbabled) {
        Log.d("MESSAGE"+message);
        DialogUtil.dialogBuilder(this, getResources().getString(R.string.sd_dialog_title_attenzione), message,
                new DialogUtil.dialogCallback() {

                    @Override
                    public void onOkPressed() {
                    }

                    @Override
                    public void onNegativePressed() {
                    }
                }
                , true, false);
    }

    /**
     * Once the reset manager reports completion, result code 6 closes this screen; on cancellation
     * the screen stays open.
     */
    @Override
    public void onResetVolume(String volumeId) {
        VolumeResetManager.onReset(SearchActivity.this, volumeId, new VolumeResetManager.OnVolumeReset() {
            @Override
            public boolean onResetComplete() {
                setResult(6);
                finish();
                return true;
            }

            @Override
            public void onResetCanceled() {
            }
        });

    }

    /**
     * Reset without asking, keeping annotations: completion returns code 6, cancellation code 8,
     * and both close the screen.
     */
    @Override
    public void onResetAndAutoDownloadVolume(String volumeId) {
        VolumeResetManager.resetWithoutConfirmationAndKeepAnnotations(this, volumeId, new VolumeResetManager.OnVolumeReset() {

            @Override
            public boolean onResetComplete() {
                setResult(6);
                finish();
                return true;
            }

            @Override
            public void onResetCanceled() {
                setResult(8);
                finish();
            }
        });
    }

    @Override
    public void showBookIsReadOnlyMessage(String volumeId, String unitId, int unitPageCurrent) {
        // Offline, no prompt is shown and the book opens directly through openUnitsGrid, which
        // returns code 4.
        if(!isOnline()){
            if(unitId!=null)
                openUnitsGrid(volumeId, unitId, unitPageCurrent);
            else
                openUnitsGrid(volumeId);
            return;
        }
        final String isbn = volumeId;
        // Accepting the prompt returns code 7 with this intent, whose "isbn_to_auto_download"
        // extra lets the caller start the download; declining opens the book as in the offline
        // path.
        Intent intent= new Intent(SearchActivity.this, KitabooUnitsGridActivity.class);
        intent.putExtra("isbn_to_auto_download" ,volumeId);
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.book_format_version_changed_warning_text))
                .setTitle("Attenzione")
                .setCancelable(false)
                .setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                setResult(7, intent);
                                finish();

                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                if(unitId!=null)
                                    openUnitsGrid(isbn, unitId, unitPageCurrent);
                                else
                                    openUnitsGrid(isbn);
                            }
                        }).create().show();

    }
}
