/*
 * Shows one row for each volume that has bookmarks, with its cover and title, and tapping a row
 * asks the host activity to open a SegnalibriFragment for that volume. onAttach binds the activity
 * callback and registers a Signal listener, onCreate prepares the bookmark manager and a
 * placeholder cover, onCreateView inflates the root view, and onStart clears and refills the list.
 * Signal events run the same clear-and-fill through reloadSegnalibriList until onDetach
 * unregisters the listener. Rows are always built from mRootView and mInflater, so onCreateView
 * must have run before any load.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.drawable.FastBitmapDrawable;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.lib.Signal;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Menu Segnalibri
 */
public class MenuSegnalibriFragment extends Fragment
{

    public final static String FRAGMENT_TAG_NAME = "f_menu_segnalibri";

    private View           mRootView;
    private MenuFragmentInterface mCallback;
    private BookmarkManager mBookMarksManager;
    private Context         mContext;
    /**
     * Decoded once in onCreate and wrapped in mDefaultCover, which every row without a usable
     * cover shares, so the placeholder is not decoded again for each row.
     */
    private Bitmap          mDefaultCoverBitmap;
    private FastBitmapDrawable mDefaultCover;
    /**
     * Kept from onCreateView so loadSegnalibriList can inflate rows later, outside that callback.
     */
    private LayoutInflater mInflater;

    /**
     * Registered for event id 1 in onAttach; the eventId argument is ignored and any delivered
     * event rebuilds the whole list.
     */
    private Signal.OnEventListener mEventListener = new Signal.OnEventListener()
    {

        @Override
        public void onEvent(int eventId)
        {            
            reloadSegnalibriList();
        }
        
    };
    

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so getActivity returns the attached activity here.
        mContext = getActivity();
        mBookMarksManager = new BookmarkManager(mContext);
        mDefaultCoverBitmap = BitmapFactory.decodeResource(getActivity()
                .getResources(), R.drawable.placeholder_cover);
        mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
    }

    public void onStart()
    {
        super.onStart();
        LinearLayout isbnListLayout = (LinearLayout) mRootView
                .findViewById(R.id.segnalibri_isbn_list);
       
        // Rimuovi il contenuto esistente
        isbnListLayout.removeAllViews(); 
        
        // Clearing first is required because loadSegnalibriList only appends rows, so starting the
        // fragment again would otherwise duplicate them.
        loadSegnalibriList();
    
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        mInflater = inflater;
        // assegnazione del layout
        mRootView = inflater.inflate(R.layout.fragment_menu_segnalibri,
                container, false);

        // ritorna il layout
        return mRootView;
    }
    
    /**
     * Used by the Signal listener so that bookmark changes refresh the rows while the fragment is
     * attached.
     */
    private void reloadSegnalibriList() {
        
        LinearLayout isbnListLayout = (LinearLayout) mRootView
                .findViewById(R.id.segnalibri_isbn_list);
       
        // Rimuovi il contenuto esistente
        isbnListLayout.removeAllViews(); 
        
        loadSegnalibriList();        
        
    }

    private void loadSegnalibriList() {

        LinearLayout volumeListLayout = (LinearLayout) mRootView
                .findViewById(R.id.segnalibri_isbn_list);

        ArrayList<String> volumesId = mBookMarksManager.getVolumes();
        Log.d("BOOKTAB", "Ho " + volumesId.size()
                + " volumi con dei segnalibri");
        // An empty id list hides the table header and shows the no-bookmarks text; otherwise the
        // two visibilities are swapped.
        if (volumesId.size() == 0) {
            mRootView.findViewById(R.id.ll_segnalibri_table_head)
                    .setVisibility(View.GONE);
            mRootView.findViewById(R.id.tv_no_bookmarks).setVisibility(
                    View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.tv_no_bookmarks).setVisibility(
                    View.GONE);
            mRootView.findViewById(R.id.ll_segnalibri_table_head)
                    .setVisibility(View.VISIBLE);
            VolumeManager vm = new VolumeManager(mContext);
            // Densita' attuale dello schermo.
            Display display = getActivity().getWindowManager()
                    .getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // The scale factor, for example 2.0 on an xhdpi screen, lets getCover pick a cover
            // file for this density.
            float density = metrics.density;

            for (final String isbn : volumesId) {
                // With a null parent the row's own layout_ attributes are ignored, and addView
                // later gives it default LinearLayout params.
                View volumeView = mInflater.inflate(R.layout.volume_row,
                        null);
                VolumeBase volume = vm.getVolume(isbn);
                // Ids whose volume cannot be resolved are skipped, so fewer rows can appear than
                // the count logged above.
                if (volume == null) {
                    continue;
                }
                ImageView cover = (ImageView) volumeView
                        .findViewById(R.id.iv_volume_cover);
                // With a base path "/x/vol" and a cover name "c.png", this gives "/x/vol/c.png".
                String coverPath = volume.getBasePath() + File.separator
                        + volume.getCover(density);
                File coverFile = new File(coverPath);
                FastBitmapDrawable bmpDr = null;
                // Falls back to the shared placeholder in two cases: the file is missing, or
                // decoding it returns null.
                if (coverFile.exists()) {
                    Bitmap coverBitmap = ImageUtil
                            .getBitmapFromFile(coverPath);
                    if (coverBitmap != null) {
                        bmpDr = new FastBitmapDrawable(coverBitmap);
                    } else {
                        bmpDr = this.mDefaultCover;
                    }
                } else {
                    bmpDr = this.mDefaultCover;
                }
                cover.setImageDrawable(bmpDr);
                ((TextView) volumeView.findViewById(R.id.tv_volume_title))
                        .setText(volume.getTitle());
                // isbn is final for each loop pass, so each row's listener opens its own volume.
                volumeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openSegnalibriFragment(isbn);
                    }

                });
                volumeListLayout.addView(volumeView);
            }
        }

    }

    /**
     * A new fragment is created on each click, and its volume id is set before the activity
     * receives it under the tag "f_segnalibri".
     */
    private void openSegnalibriFragment(String isbn) {
        SegnalibriFragment segnalibriFragment = new SegnalibriFragment();
        segnalibriFragment.setVolumeId(isbn);
        mCallback.onOpenFragment(segnalibriFragment,
                "f_segnalibri");
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The Signal registration runs only after the cast succeeds; a failed cast is rethrown
            // with a clearer message.
            mCallback = (MenuFragmentInterface) activity;
            Signal.getInstance().register(1,
                    mEventListener);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement MenuFragmentInterface");
        }
    }

    public void onDetach()
    {
        // Unregistering before super.onDetach stops later events from reaching
        // reloadSegnalibriList.
        Signal.getInstance().unregister(1,
                mEventListener);
        super.onDetach();
    }

   
}
