/*
 * Lists the notes stored for one volume as rows showing a checkbox, unit title, page label and
 * note title, and lets the user open a note or delete the checked ones. The volume id comes from
 * setVolumeId or from saved state in onCreateView, and the ticked note uuids survive recreation
 * through onSaveInstanceState and onCreate. onStart wires the delete button and calls
 * loadQuaderni, which rebuilds every row from QuadernoPlusManager. When no notes remain,
 * loadQuaderni reloads the fragment tagged "f_menu_qplus" and asks the host activity, through
 * MenuFragmentInterface, to close this one. Deletion removes each checked note, queues a matching
 * delete entry when an app state is active, then rebuilds the list.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StateTemporaryQueueManager;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.PageUtil;
import it.dordalix.booktab.xml.UnitParser;
import it.dordalix.booktab.zanichelli.activity.ZanichelliNoteActivity;
import it.dordalix.booktab.zanichelli.core.QuadernoPlus;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuadernoPlusFragment extends Fragment {
    /**
     * Bundle key for the array of ticked note uuids.
     */
    private static final String EXTRA_QUADERNO_CHECKED = "extraNotesChecked";
    /**
     * Bundle key for the volume id, written in onSaveInstanceState and read back in onCreateView.
     */
    public static final String EXTRA_VOLUMEID = "extraVolumeId";

    public static final String FRAGMENT_TAG_NAME = "f_qplus";
    private View mRootView;
    private Button mButDeleteQuaderno;
    private String mVolumeId;
    /**
     * note_uuid values of ticked rows, in tick order. loadQuaderni uses it to restore ticks and
     * doDeleteQuaderno uses it as the set to delete.
     */
    private ArrayList<String> mCheckedQuaderni = new ArrayList<String>();
    private QuadernoPlusManager mQuadernoPlusManager;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Host activity cast in onAttach; closing this fragment goes through it.
     */
    private MenuFragmentInterface mCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mQuadernoPlusManager = new QuadernoPlusManager(mContext);
        // Rebuilds the ticked list after recreation so rows come back ticked and the delete button
        // reappears.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_QUADERNO_CHECKED)) {
                String[] qs = savedInstanceState.getStringArray(EXTRA_QUADERNO_CHECKED);
                for (int i = 0; i < qs.length; i++) {
                    mCheckedQuaderni.add(qs[i]);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on mRootView from onCreateView, which runs before onStart; the button is looked
        // up again on every start.
        mButDeleteQuaderno = (Button) mRootView.findViewById(R.id.btn_cancella_qplus);
        mButDeleteQuaderno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        getActivity()).setMessage("Confermi la cancellazione dei quaderni selezionati?")
                        .setCancelable(false)
                        .setPositiveButton("Sì", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDeleteQuaderno();
                            }
                        }).setNegativeButton("No", null).create();
                alertDialog.show();
            }
        });
        // Each start rebuilds the list, so notes changed elsewhere appear when the fragment comes
        // back.
        loadQuaderni();
    }

    private void loadQuaderni() {
        // Setting a listener makes the root clickable, so taps on empty areas are handled here
        // instead of reaching views beneath the fragment.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("BOOKTAB", "Intercetto click....");
            }
        });
        ((Button) mRootView.findViewById(R.id.btn_close_qplusm)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCloseQplusFragment();
            }

        });
        LinearLayout llContainer = (LinearLayout) mRootView.findViewById(R.id.ll_qplus_list);
        // Clears earlier rows so a reload after deletion or a restart does not duplicate them.
        llContainer.removeAllViews();
        ArrayList<QuadernoPlus> quadernoPlus = mQuadernoPlusManager.getNotes(mVolumeId,
                null, null);
        // An empty list ends the fragment; returning stops row building, which would otherwise
        // show nothing anyway.
        if (quadernoPlus.size() == 0) {
            closeReloadParent();
            return;
        }
        UnitManager unitManager = new UnitManager(mContext);
        // Caches parsed units by unit_id for this load, so notes sharing a unit parse its
        // configuration once. A null parse result is also stored, so containsKey stays true and
        // that unit is not parsed again.
        Map<String, Unit> unitsMap = new HashMap<String, Unit>();
        for (final QuadernoPlus quadernoPlus2 : quadernoPlus) {
            View v = mInflater.inflate(R.layout.fragment_qplus_row, llContainer, false);
            CheckBox cb = (CheckBox) v.findViewById(R.id.cb_deleterow);
            // The tick is restored before the listener is attached, so setChecked does not fire it
            // and add the uuid a second time.
            if (mCheckedQuaderni.contains(quadernoPlus2.note_uuid)) {
                cb.setChecked(true);
            }
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mCheckedQuaderni.add(quadernoPlus2.note_uuid);
                    } else {
                        mCheckedQuaderni.remove(quadernoPlus2.note_uuid);
                    }
                    // The delete button is visible only while at least one row is ticked.
                    if (mCheckedQuaderni.size() == 0) {
                        mButDeleteQuaderno.setVisibility(View.INVISIBLE);
                    } else {
                        mButDeleteQuaderno.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Looks up a missing unit title by btbid first, then by plain id, and stores the
            // result on the note so the label below can use it.
            if (quadernoPlus2.unit_title == null && quadernoPlus2.unit_id != null) {
                Log.d("BOOKTAB", "Cerco titolo per btbid: " + quadernoPlus2.unit_id);
                quadernoPlus2.unit_title = unitManager.getUnitTitleByBtbid(mVolumeId, quadernoPlus2.unit_id);
                if (quadernoPlus2.unit_title == null) {
                    Log.d("BOOKTAB", "Cerco titolo per ID: " + quadernoPlus2.unit_id);
                    quadernoPlus2.unit_title = unitManager.getUnitTitle(mVolumeId, quadernoPlus2.unit_id);
                }
            }
            ((TextView) v.findViewById(R.id.tv_qplus_row_capitolo)).setText(
                    quadernoPlus2.unit_title == null ? " - " : quadernoPlus2.unit_title);
            // Defaults to the raw page_id, so a failed parse or a null unit still leaves a label;
            // for example page_id "abc" makes Integer.valueOf throw, the catch logs it, and "abc"
            // is shown.
            String pageTitle = quadernoPlus2.page_id;
            // Shown as " - " when the note has neither a page btbid nor a page id
            String pageLabel = " - ";
            // A non-empty page_btbid takes priority; page_id is used only when page_btbid is null
            // or empty.
            if (quadernoPlus2.page_btbid != null && !quadernoPlus2.page_btbid.equals("")) {
                try {
                    Unit unit = null;
                    if (!unitsMap.containsKey(quadernoPlus2.unit_id)) {
                        unit = new UnitParser(mContext, mVolumeId, quadernoPlus2.unit_id, null).getUnit();
                        unitsMap.put(quadernoPlus2.unit_id, unit);
                    } else {
                        unit = unitsMap.get(quadernoPlus2.unit_id);
                    }
                    if (unit != null)
                        pageTitle = PageUtil.getPageId(unit, unit.getPages(), quadernoPlus2.page_btbid);
                } catch (Exception e) {
                    Log.e("BOOKTAB", "Errore nel parsing della configurazione " +
                            "della unit: " + e.getMessage(), e);
                }
                pageLabel = pageTitle;
            } else if (quadernoPlus2.page_id != null && !quadernoPlus2.page_id.equals("")) {
                try {
                    // Turns page_id "12" into 12 for PageUtil.getPageId; a non-numeric value
                    // throws and skips the lookup.
                    int pId = Integer.valueOf(quadernoPlus2.page_id);
                    Unit unit = null;
                    if (!unitsMap.containsKey(quadernoPlus2.unit_id)) {
                        unit = new UnitParser(mContext, mVolumeId, quadernoPlus2.unit_id, null).getUnit();
                        unitsMap.put(quadernoPlus2.unit_id, unit);
                    } else {
                        unit = unitsMap.get(quadernoPlus2.unit_id);
                    }
                    if (unit != null)
                        pageTitle = PageUtil.getPageId(unit, unit.getPages(), pId);
                } catch (Exception e) {
                    Log.e("BOOKTAB", "Errore nel parsing della configurazione " +
                            "della unit: " + e.getMessage(), e);
                }
                pageLabel = pageTitle;
            }
            ((TextView) v.findViewById(R.id.tv_qplus_row_pagina)).setText(pageLabel);
            ((TextView) v.findViewById(R.id.tv_qplus_row_titolo)).setText(quadernoPlus2.title);
            // Tapping the row opens the note by its numeric _id, not by the note_uuid used for
            // ticks.
            v.findViewById(R.id.ll_activerow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQplusActivity(quadernoPlus2._id);
                }
            });
            llContainer.addView(v);
        }
        // Shows the delete button when ticks were restored from saved state.
        if (mCheckedQuaderni.size() > 0) mButDeleteQuaderno.setVisibility(View.VISIBLE);
    }

    private void doDeleteQuaderno() {
        BooktabApplication app = (BooktabApplication) getActivity().getApplication();
        AppManager appManager = new AppManager(app);
        // A non-null state id means an app state is active, and only then are deletions queued.
        String stateId = appManager.getCurrentState();
        StateTemporaryQueueManager stateTemporaryQueueManager = null;
        if (stateId != null) {
            Log.d("BOOKTAB", "Stato attivo: " + stateId);
            stateTemporaryQueueManager = new StateTemporaryQueueManager(getActivity());
        }
        for (String _id : mCheckedQuaderni) {
            // The note is read before it is deleted so its volume_id and getRef() stay available
            // for the queue entry.
            QuadernoPlus quadernoPlus2 = mQuadernoPlusManager.getNote(_id);
            mQuadernoPlusManager.delete(_id);
            if (stateTemporaryQueueManager != null)
                stateTemporaryQueueManager.queueQPLUS(stateId,
                        _id,
                        "delete",
                        "zanichelli_schoolbook",
                        quadernoPlus2.volume_id,
                        quadernoPlus2.getRef(),
                        _id,
                        "");
        }
        // A single commit is made after every deletion has been queued.
        if (stateTemporaryQueueManager != null)
            stateTemporaryQueueManager.commit(stateId);
        // Clears ticks and hides the button before reloading; the reload closes the fragment if no
        // notes remain.
        mCheckedQuaderni.clear();
        mButDeleteQuaderno.setVisibility(View.INVISIBLE);
        loadQuaderni();
    }

    /**
     * Must be called before onStart runs loadQuaderni, unless the id is restored from saved state.
     */
    public void setVolumeId(String volumeId) {
        this.mVolumeId = volumeId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // A saved volume id replaces any value set through setVolumeId.
        if (savedInstanceState != null) {
            mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
        }
        mRootView = inflater.inflate(R.layout.fragment_qplus, container, false);
        return mRootView;
    }

    /**
     * The argument is the note's _id passed from the row click, despite the parameter name.
     */
    private void openQplusActivity(long list_position) {
        mContext.startActivity(ZanichelliNoteActivity.getActionHandler(mContext,
                list_position));
    }

    private void onCloseQplusFragment() {
        this.mCallback.onCloseFragment(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_VOLUMEID, mVolumeId);
        // The list is copied into an array because the Bundle stores string arrays.
        String[] a = new String[mCheckedQuaderni.size()];
        for (int i = 0; i < mCheckedQuaderni.size(); i++) {
            a[i] = mCheckedQuaderni.get(i);
        }
        outState.putStringArray(EXTRA_QUADERNO_CHECKED, a);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the container activity implement the callback interface
        try {
            // Fails fast with a descriptive message if the host lacks MenuFragmentInterface, which
            // the close actions need.
            this.mCallback = (MenuFragmentInterface) activity;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement MenuFragmentInterface");
        }
    }

    private void closeReloadParent() {
        // Asks the note menu fragment, if present, to reload its list so it reflects the deletion
        // before this fragment closes.
        MenuQuadernoPlusFragment menuReceiverFragment = (MenuQuadernoPlusFragment) getFragmentManager().findFragmentByTag("f_menu_qplus");
        if (menuReceiverFragment != null) {
            menuReceiverFragment.loadQplusList();
        }
        onCloseQplusFragment();
    }
}
