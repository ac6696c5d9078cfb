/*
 * Lists the bookmarks of one volume as rows and opens the one the user picks. The volume id comes
 * from setVolumeId or from saved state; rows are built in onCreateView and rebuilt whenever Signal
 * event 1 fires while the fragment is attached. For each bookmark it fills in a missing unit title
 * and derives the page label and the unit and page btbids. It does this by parsing the unit for a
 * Volume or the book TOC for a KitabooVolume. A row click queues an analytics event, closes the
 * panel and asks the activity to open that unit at that page.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.BookmarkSelectedEvent;
import it.dordalix.booktab.element.BookMark;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.lib.Signal;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PageUtil;
import it.dordalix.booktab.xml.UnitParser;

import java.util.ArrayList;

public class SegnalibriFragment extends Fragment {
    public static final String FRAGMENT_TAG_NAME = "f_segnalibri";

    public static final String EXTRA_VOLUMEID = "extraVolumeId";
    private Context mContext;
    private String mVolumeId;
    private MenuFragmentInterface mCallback;
    private BookmarkManager mBookMarksManager;
    private View mRootView;
    private LayoutInflater mInflater;

    /**
     * The event id is ignored; the listener is registered only for id 1 in onAttach and removed in
     * onDetach.
     */
    private Signal.OnEventListener
            mEventListener = new Signal.OnEventListener(){

        @Override
        public void onEvent(int id){

            // reload seganalibri
            reloadBookmarks();

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mContext = getActivity();
        this.mBookMarksManager = new BookmarkManager(mContext);
    }

    /**
     * Needed before onCreateView on first creation; after recreation, onCreateView restores the id
     * from the saved state instead.
     */
    public void setVolumeId(String volumeId) {
        mVolumeId = volumeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mInflater = inflater;
        if (savedInstanceState != null) {
            mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
        }
        mRootView = inflater.inflate(R.layout.fragment_segnalibri, container, false);
        // The listener only logs, but making the root clickable keeps clicks on the panel
        // background from reaching the views behind it.
        mRootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("BOOKTAB", "Intercetto click....");
            }
        });

        Button mButtonCloseQplus = (Button) mRootView.findViewById(R.id.btn_close_segnalibri);
        mButtonCloseQplus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCloseSegnalibriFragment();
            }
        });

        // vengono caricati nella list-view
        LinearLayout llQplusList = (LinearLayout) mRootView.findViewById(R.id.ll_qplus_list);
        loadBookmarks(llQplusList);
        return mRootView;
    }

    /**
     * Clears the rows first so that a reload does not duplicate them; it relies on mRootView,
     * which exists only after onCreateView.
     */
    private void reloadBookmarks(){

        LinearLayout llQplusList = (LinearLayout) mRootView.findViewById(R.id.ll_qplus_list);
        llQplusList.removeAllViews();
        loadBookmarks(llQplusList);


    }


    private void loadBookmarks(LinearLayout llQplusList) {

        VolumeManager vm = new VolumeManager(mContext);
        // The class id stays empty unless a virtual class is active for the volume; it is passed
        // as the first filter to getBookMarks.
        String classId = "";
        if(( vm.isVirtualClassActive(this.mVolumeId) )){
            classId = vm.getVirtualClassId(this.mVolumeId);
        }

        ArrayList<BookMark> tmp = mBookMarksManager.getBookMarks(classId, mVolumeId, null, null);

        UnitManager um = new UnitManager(mContext);
        for (BookMark item : tmp) {

            View viewMenu = mInflater.inflate(R.layout.fragment_segnalibri_row, null);

            // controllo se è null
            if( item.unit_title==null && item.unit_id!=null ) {
                Log.d("BOOKTAB", "Cerco titolo per btbid: " + item.unit_id);
                item.unit_title = um.getUnitTitleByBtbid( mVolumeId, item.unit_id );
                if( item.unit_title==null ) {
                    Log.d("BOOKTAB", "Cerco titolo per ID: " + item.unit_id);
                    item.unit_title = um.getUnitTitle(mVolumeId, item.unit_id);
                }
            }

            TextView tvChapterTitle = (TextView) viewMenu.findViewById(R.id.tv_segnalibri_row_capitolo);
            String tmpTitle = " - ";
            if (item.unit_title != null) {
                tmpTitle = item.unit_title;
            }

            tvChapterTitle.setText(tmpTitle);
            tvChapterTitle.setTextColor(getResources().getColor(R.color.grey_titles_flipbar));

            TextView tvChapterPage = (TextView) viewMenu.findViewById(R.id.tv_segnalibri_row_pagina);
            // Defaults to the raw page index, for example page_id 3 shows "3"; it is replaced by
            // the PageUtil label once the unit is resolved.
            String pageId = "" + item.page_id;
            String pageBtbid = "";

            final String finalPageBtbid;

            String unitBtbid = "";

            // recupero i parametri di base per la unit selezionata
            final String finalUnitBtbid;
            // Any failure while resolving the unit is logged and the row is still added with the
            // default label and empty btbids.
            try {
                VolumeBase vBase = vm.getVolume( this.mVolumeId );

                UnitBase unit = null;
                if( vBase instanceof Volume )
                {
                    UnitParser uParser = new UnitParser(this.mContext, this.mVolumeId, item.unit_id, null);
                    unit = uParser.getUnit();
                }
                else if( vBase instanceof  KitabooVolume )
                {
                    KitabooVolume kVolume = (KitabooVolume)vBase;
                    kVolume.parseBooktoc(false);
                    unit = kVolume.getChapterById(item.unit_id);
                }

                if( unit!=null )
                {
                    pageId = PageUtil.getPageId(unit, unit.getPages(), item.page_id);
                }

                unitBtbid = unit.getBtbidReal();

                try {
                    // page_id is used as an index into the unit's pages; negative values are
                    // skipped, and the inner catch keeps the unit btbid when the page lookup
                    // fails.
                    if( item.page_id>=0 )
                    {
                        Page p = unit.getPages().get(item.page_id);
                        if( p!=null && p.getBtbid()!=null )
                            pageBtbid = p.getBtbid();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("BOOKTAB", "Errore nel parsing della configurazione della unit: " + e.getMessage(), e);
            }

            // Final copies let the click listener capture this row's values.
            finalUnitBtbid = unitBtbid;
            finalPageBtbid = pageBtbid;

            tvChapterPage.setText(pageId);
            tvChapterPage.setTextColor(getResources().getColor(R.color.grey_titles_flipbar));

            // aggiungo un item
            final BookMark finBookMark = item;
            viewMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    BooktabApplication ba = (BooktabApplication) getActivity().getApplication();

                    // The event records the session, current connectivity, volume and the unit and
                    // page btbids derived above.
                    BookmarkSelectedEvent bse = new BookmarkSelectedEvent(ba.getSessionId(), ba.getInternetHelper().checkConnectivity(), mVolumeId, finalUnitBtbid, finalPageBtbid );
                    EventListener.getInstance(ba.getApplicationContext()).queue( bse );

                    // The panel is closed before the activity opens the unit.
                    onCloseSegnalibriFragment();
                    openSegnalibro(finBookMark);
                }
            });
            llQplusList.addView(viewMenu);
        }
    }

    private void onCloseSegnalibriFragment() {
        mCallback.onCloseFragment(false);
    }

    /**
     * Opens the unit with the bookmark's own stored ids and page index, not the derived btbids.
     */
    private void openSegnalibro(BookMark bookmark) {
        mCallback.onOpenUnit(bookmark.volume_id,
                bookmark.unit_id,
                bookmark.page_id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_VOLUMEID, mVolumeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (MenuFragmentInterface) activity;
            // Registration happens while attached, so bookmark changes signalled with id 1 rebuild
            // the list.
            Signal.getInstance().register( 1, mEventListener);

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
        }
    }
    public void onDetach(){

        // Unregistering stops reloads from running against a fragment that is no longer attached.
        Signal.getInstance().unregister( 1, mEventListener);
        super.onDetach();
    }

}
