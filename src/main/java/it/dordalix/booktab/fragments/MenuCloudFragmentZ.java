/*
 * Shows the account's cloud-saved reading states in a grid of four cells and lets the user create,
 * upload changes to, restore and delete them. The lifecycle callbacks build the account, provider
 * and manager objects. onStart then shows a locked or offline message, reuses the provider's
 * cached state list, or fetches the list on a worker thread. Each network action runs on a new
 * Thread and reports back through CloudHandler, whose messages run the view updates on the
 * handler's looper thread. The worker threads and the UI methods share mStates and mCurrentState,
 * and mStates must be loaded before showStates or getState read it.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Account;
import it.dordalix.booktab.interfaces.BookGridInterface;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.json.OnJSONArrayListener;
import it.dordalix.booktab.interfaces.json.OnJSONObjectListener;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CloudManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.StateWaitingManager;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.util.DateUtils;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.HttpException;
import it.fluidware.aahc.impl.EmptyResponse;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement MenuFragmentInterface, which onAttach enforces. It may also
 * implement BookGridInterface so the book grid can be reloaded after a restore. The fragment keeps
 * its instance across configuration changes (setRetainInstance), so its fields and its handler
 * outlive activity recreation.
 */
public class MenuCloudFragmentZ extends Fragment {

    /**
     * Set in onAttach, which runs before onCreate. onCreate reads the application object from it,
     * and the progress bar and close requests are forwarded through it.
     */
    private MenuFragmentInterface mCallback;
    private Context mContext;
    /**
     * Holds the logged-in account and does every server call used here: list, get, patch, save and
     * delete states, upload resources, and logout.
     */
    private CloudProvider mCloudProvider;
    private Account mCurrentAccount;
    private AppManager mAppManager;
    private View rootView;
    /**
     * Id of the state the app is using now, or null when there is none. It picks which cell in
     * showStates gets the selected layout. Restore, save and delete reassign it from worker or
     * callback threads.
     */
    private String mCurrentState;
    /**
     * Remote state list. Each element is read for state_id, title, created_at and updated_at. It
     * is replaced whenever a list fetch succeeds and then shown by showStates.
     */
    private JSONArray mStates;
    /**
     * hasQueue tells whether a state has local changes that are not yet uploaded. clearQueue is
     * called after each successful upload, restore or delete of that state.
     */
    private StateQueueManager mStateQueueManager;
    private StateWaitingManager mStateWaitingManager;
    private BooktabApplication mApplication;
    private CloudManager mCloudManager;
    private BookGridInterface mBookGridInterfaceCallback;
    private RelativeLayout mRlGridContainer;
    /**
     * A Handler with no Looper argument binds to the looper of the thread that builds the
     * fragment. Messages posted from the worker threads run there.
     */
    private CloudHandler mHandler = new CloudHandler(this);
    /**
     * True from the start of doSaveState until its response or error callback runs. While it is
     * true, onDestroy skips the logout so the provider session stays open for the pending save.
     */
    private boolean mSaving = false;

    private boolean mOnline = false;
    /**
     * When set, onStart shows only a message and makes no network call. It is written into the
     * saved-instance bundle under EXTRA_LOCKED.
     */
    private boolean mLocked = false;
    private static final String EXTRA_LOCKED = "extraLocked";

    /**
     * Only takes effect if called before onStart, because onStart is the only place the flag is
     * read.
     */
    public void setLocked(boolean locked) {
        this.mLocked = locked;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("FLIPBAR", "MenuCloudFragment: onSaveInstanceState");
        outState.putBoolean(EXTRA_LOCKED, mLocked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already set mContext. This sets it again from getActivity(), which is the
        // same activity at this point.
        mContext = this.getActivity();
        // Depends on onAttach having assigned mCallback. With a host that failed the cast,
        // onAttach would already have thrown.
        mApplication = mCallback.getBooktabApplication();
        mCurrentAccount = new AccountManager(mContext).getAccount();
        mAppManager = new AppManager((BooktabApplication) this.getActivity().getApplication());
        mCurrentState = mAppManager.getCurrentState();
        mStateQueueManager = new StateQueueManager(mContext);
        mStateWaitingManager = new StateWaitingManager(mContext);
        mCloudProvider = new CloudProvider(mContext);
        // The provider gets the account before CloudManager wraps it, so any request made through
        // either one carries that account.
        mCloudProvider.setAccount(mCurrentAccount);
        mCloudManager = new CloudManager(mApplication, mCloudProvider);

    }

    @Override
    public void onStart() {
        super.onStart();

        // rootView comes from onCreateView, which the fragment lifecycle runs before onStart. The
        // grid container is looked up once here and reused by showStates.
        mRlGridContainer = (RelativeLayout)rootView.findViewById(R.id.states_grid_container);

        // Locked mode hides both the loading panel and the grid so that only the explanatory
        // message stays visible.
        if (mLocked) {
            rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
            mRlGridContainer.setVisibility(View.GONE);
            TextView tvMessage = (TextView)rootView.findViewById(R.id.cloud_message);
            tvMessage.setText("Non è possibile salvare il tuo stato online, nè sincronizzare, mentre stai leggendo il tuo libro. Per salvare e sincronizzare esci dal capitolo corrente");
            tvMessage.setVisibility(View.VISIBLE);
        } else {

            //CONTROLLO CHE CI SIA CONNESSIONE O NO, NEL CASO NON CI FOSSE MOSTRO UN MESSAGGIO
            //UTENTE PER "AVVISARLO" CHE NON E' POSSIBILE SALVARE SUL CLOUD
            mOnline = mApplication.getInternetHelper().checkConnectivity();
            Log.d("BOOKTAB", "mOnline" + mOnline);
            // Offline: the same layout as locked mode, with a message that cloud save and sync
            // need a connection.
            if (!mOnline) {
                rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
                mRlGridContainer.setVisibility(View.GONE);
                TextView tvMessage = (TextView) rootView.findViewById(R.id.cloud_message);
                tvMessage.setText("Non è possibile salvare il tuo stato online, nè sincronizzare in modalità OFFLINE");
                tvMessage.setVisibility(View.VISIBLE);
            } else {
                // A valid cached list lets the grid be drawn at once, with no network request.
                // Otherwise doLogin fetches the list on a worker thread.
                if (mCloudProvider.isValidStatesCache()) {
                    Log.d("BOOKTAB", "CACHE VALIDA");
                    mStates = mCloudProvider.getStatesCache();
                    showStates();
                } else {
                    Log.d("BOOKTAB", "CACHE NON VALIDA, EFFETTUATO LOGIN");
                    doLogin();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in rootView, because onStart and every message handler look
        // views up through it.
        rootView = inflater.inflate(R.layout.fragment_menu_cloud_btz, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment is not destroyed and recreated when the activity is recreated. Its
        // onCreate and onDestroy are skipped for that change, so the managers built in onCreate
        // and any in-flight requests carry over.
        this.setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast to MenuFragmentInterface is required. If the activity does not implement it,
        // the ClassCastException is rethrown with a message naming the activity. BookGridInterface
        // is optional and stays null when absent.
        try {
            mCallback = (MenuFragmentInterface) activity;
            mContext = activity;
            if (activity instanceof BookGridInterface) {
                mBookGridInterfaceCallback = (BookGridInterface) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Result of the last creation-date comparison made in showStates for the current state. 1
     * means the local and remote created_at are equal, and 2 means the remote one is later. It
     * starts at 0 and is left unchanged when the remote date is earlier. The Aggiorna click
     * listener reads it when clicked, so it sees the latest value.
     */
    int mDatesEquals = 0;

    /**
     * Builds one cell per element of mStates and fills the four grid slots. The current state's
     * cell is inserted at the front and the others are appended in array order. Empty slots get an
     * "add state" cell. Example: three states with the current one second gives [current, first,
     * third], and slot 3 gets the add cell. States after the fourth cell are not shown.
     */
    private void showStates() {
        // Handler messages can arrive after the fragment has been detached. Touching views or
        // calling getString then would fail, so the call is dropped.
        if (!isAdded()) {
            Log.d("E' arrivato il message per showStates ma il fragment era not attached");
            return;
        }

        rootView.findViewById(R.id.ll_loading).setVisibility(View.GONE);
        mRlGridContainer.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d("mRlGridContainer.getChildCount(): " + mRlGridContainer.getChildCount());
        View v = null;
        ArrayList<View> addedStates = new ArrayList<View>();
        // A JSONException for one element, such as a missing state_id, is caught at the end of the
        // loop body. That state is skipped and the rest are still drawn.
        for (int i = 0; i < mStates.length(); i++) {
            try {
                JSONObject o = mStates.getJSONObject(i);
                Log.d("mStates.length() " + mStates.length());

                if (o != null) {
                    final String state_id = o.getString("state_id");
                    final String state_name = o.optString("title");

                    String remoteStateUpdatedAt = o.optString("updated_at");
                    Date remoteStateUpdatedeAt = null;
                    // Each timestamp is parsed in two tries. First the whole string is tried. If
                    // that fails, the first 19 characters (date and time to the second in an
                    // ISO-8601 value) are parsed with "+0000" appended, which drops fractional
                    // seconds and any other zone suffix. If both tries fail, the Date stays null.
                    try {
                        remoteStateUpdatedeAt = DateUtils.SDF_ISO8601.parse(remoteStateUpdatedAt);
                    } catch (ParseException e) {
                        try {
                            remoteStateUpdatedeAt = DateUtils.SDF_ISO8601.parse(remoteStateUpdatedAt.substring(0, 19) + "+0000");
                        } catch (ParseException e1) {
                            Log.e("BOOKTAB", e1.getMessage(), e1);
                        }
                    }
                    Log.d("STATO: " + state_name + " REMOTE STATE UPDATED AT: " + remoteStateUpdatedeAt);

                    // Only the state whose id equals mCurrentState gets the selected layout, with
                    // upload (b) and update (buttonAggiorna) buttons. Both buttons keep their
                    // layout visibility unless a branch below changes it.
                    if (mCurrentState != null && mCurrentState.equals(state_id)) {
                        //CASO SULLA CELL DELLO STATO CORRENTEE IN USO

                        v = inflater.inflate(R.layout.cloud_cell_btz_selected, null);
                        ImageButton ib_delete_current_state = (ImageButton) v.findViewById(R.id.btn_delete_other_state);
                        ib_delete_current_state.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View arg0) {
                                onDeleteCurrentState();
                            }
                        });
                        Button b = (Button) v.findViewById(R.id.button_upload_state);
                        Button buttonAggiorna = (Button) v.findViewById(R.id.button_aggiorna);

                        // Local record of the current state, holding the created_at and updated_at
                        // that putState stored after the last sync. If it is missing, or a date
                        // cannot be parsed, the NullPointerException that follows is caught by the
                        // catch (Exception) below, and the buttons keep their layout defaults.
                        JSONObject currentState = mAppManager.getState(mCurrentState);
                        Log.d("BOOKTAB", "CLOUD currentState: " + currentState);

                        try {
                            String remoteStateCreatedAt = o.optString("created_at");
                            Date remoteStateCreatedeAt = null;
                            try {
                                remoteStateCreatedeAt = DateUtils.SDF_ISO8601.parse(remoteStateCreatedAt);
                            } catch (ParseException e) {
                                try {
                                    remoteStateCreatedeAt = DateUtils.SDF_ISO8601.parse(remoteStateCreatedAt.substring(0, 19) + "+0000");
                                } catch (ParseException e1) {
                                    Log.e("BOOKTAB", e1.getMessage(), e1);
                                }
                            }

                            Log.d("STATO: " + state_name + " DATA CREAZIONE STATO REMOTO remoteStateCreatedeAt: " + remoteStateCreatedeAt);
                            Log.d("CURRENT STATE: " + currentState);

                            //CONTROLLO DATE UPSAVE USER
                            String localStateUpdatedAt = currentState.optString("updated_at");
                            Date localeStateUpdatedAt = null;
                            try {
                                localeStateUpdatedAt = DateUtils.SDF_ISO8601.parse(localStateUpdatedAt);
                            } catch (ParseException e) {
                                try {
                                    localeStateUpdatedAt = DateUtils.SDF_ISO8601.parse(localStateUpdatedAt.substring(0, 19) + "+0000");
                                } catch (ParseException e1) {
                                    Log.e("BOOKTAB", e1.getMessage(), e1);
                                }
                            }
                            Log.d("STATO: " + state_name + " LOCAL STATE UPDATED AT " + localeStateUpdatedAt);

                            String localStateCreatedAt = currentState.optString("created_at");
                            // An empty local created_at falls back to the local updated_at, so the
                            // creation comparison still has a value to work with.
                            if (localStateCreatedAt == null || localStateCreatedAt.equals("")) {
                                Log.d("STATO: " + state_name + " STO METTENDO NEL CREATED L'UPDATED PERCHé CREATED è NULLO O VUOTO");
                                localStateCreatedAt = currentState.optString("updated_at");
                            }
                            Date localeStateCreatedAt = null;
                            try {
                                localeStateCreatedAt = DateUtils.SDF_ISO8601.parse(localStateCreatedAt);
                            } catch (ParseException e) {
                                try {
                                    localeStateCreatedAt = DateUtils.SDF_ISO8601.parse(localStateCreatedAt.substring(0, 19) + "+0000");
                                } catch (ParseException e1) {
                                    Log.e("BOOKTAB", e1.getMessage(), e1);
                                }
                            }

                            Log.d("STATO: " + state_name + " DATA CREAZIONE STATO LOCALE localeStateCreatedAt: " + localeStateCreatedAt);

                            // Classifies how the local copy relates to the server copy. Equal
                            // creation dates mean the same state lineage, so a patch is enough. A
                            // later remote creation means the server holds a newer state with this
                            // id, which needs a full download. An earlier remote date leaves
                            // mDatesEquals as it was.
                            if (localeStateCreatedAt.equals(remoteStateCreatedeAt)) {
                                mDatesEquals = 1;
                                Log.d("STATO: " + state_name + " DATA CREAZIONE STATO LOCALE E REMOTO UGUALI");
                            } else if (remoteStateCreatedeAt.after(localeStateCreatedAt)) {
                                mDatesEquals = 2;
                                Log.d("STATO: " + state_name + " DATA CREAZIONE STATO REMOTO SUCCESIVA ALLA LOCALE");
                            }

                            Log.d("STATO: " + state_name + " mDatesEquals: " + mDatesEquals);

                            Log.d("BOOKTAB", "STATO: " + state_name+ " CLOUD local: " + localeStateUpdatedAt.getTime() + " <> remote: " + remoteStateUpdatedeAt.getTime());


                            // The server has a newer version, so the update button is shown. If
                            // there are also unsent local changes, both actions go through
                            // overwrite warnings. A restore discards the local changes, and an
                            // upload replaces the server copy with a PUT.
                            if (remoteStateUpdatedeAt.after(localeStateUpdatedAt)) {

                                Log.d("STATO: " + state_name + "ESISTE UNA VERSIONE PIU' AGGIORNATA SUL SERVER");

                                    buttonAggiorna.setVisibility(View.VISIBLE);

                                    if (mStateQueueManager.hasQueue(mCurrentState)) { //local updates already

                                        buttonAggiorna.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showRestoreStateWarningOverwrite();
                                            }
                                        });

                                        b.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showSaveStateWarningOverwrite();
                                            }
                                        });
                                        b.setVisibility(View.VISIBLE);

                                    } else { //altrimenti nessun local update e nessuna modifica del current states
                                        //FLUSSO NORMALE RITORNA PATCH
                                        buttonAggiorna.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                switch (mDatesEquals) {
                                                    case 1: //if date create equals i take all i need to do is patch state
                                                        Log.d("STATO: " + state_name + "OTTENGO PATCH, CREATED UGUALI");
                                                        doRestorePatchState();
                                                        break;
                                                    case 2: //if date create is after i scrap all remote state and i take it
                                                        Log.d("STATO: " + state_name + "SCARITO TUTTO LO STATO REMOTO, E' PIU NUOVO");
                                                        doRestoreState(state_id);
                                                        break;
                                                }
                                            }
                                        });
                                    }
                            } else if (remoteStateUpdatedeAt.before(localeStateUpdatedAt) || remoteStateUpdatedeAt.equals(localeStateUpdatedAt)) {

                                if (remoteStateUpdatedeAt.before(localeStateUpdatedAt)) {
                                    Log.d("STATO: " + state_name + " - Updated Stato remoto PIU' VECCHIO del locale");
                                } else if (remoteStateUpdatedeAt.equals(localeStateUpdatedAt)) {
                                    Log.d("STATO: " + state_name + " - Updated Stato remoto UGUALE al locale");
                                }

                                if (mStateQueueManager.hasQueue(mCurrentState)) {
                                    Log.d("BOOKTAB", "CLOUD I have local changes!");
                                    b.setVisibility(View.VISIBLE);
                                    b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showPatchCurrentState();
                                        }
                                    });
                                } else {
                                    Log.d("BOOKTAB", "CLOUD no local changes!");
                                    buttonAggiorna.setVisibility(View.INVISIBLE);
                                    b.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("BOOKTAB", e.getMessage(), e);
                        }

                        // Inserting at index 0 puts the current state in the first grid slot
                        // whatever its position in mStates.
                        addedStates.add(0, v);

                    } else {

                        // A state that is not current gets a cell whose select button asks to
                        // restore it and whose delete icon asks to delete it. state_id is captured
                        // per cell by the final local.
                        v = inflater.inflate(R.layout.cloud_cell_btz, null);
                        Button b = (Button) v.findViewById(R.id.button_select_state);
                        b.setVisibility(View.VISIBLE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showConfirmRestore(state_id);
                            }
                        });
                        ImageButton ib = (ImageButton) v.findViewById(R.id.btn_delete_other_state);
                        ib.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                onDeleteSave(state_id);
                            }
                        });
                        addedStates.add(v);
                    }

                    ((TextView) v.findViewById(R.id.tv_current_state_updated_at)).setText(getString(R.string.remote_state_datetime, DateUtils.SDF_ITALIAN_SHORT.format(remoteStateUpdatedeAt)));
                    ((TextView) v.findViewById(R.id.tv_other_state_title)).setText(o.getString("title"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assumes the grid container has at least four children, each a RelativeLayout. Each child
        // is emptied and then gets either a state cell or an add cell.
        for (int i = 0; i < 4; i++) { // the four cells of the states grid
            RelativeLayout container = (RelativeLayout) mRlGridContainer.getChildAt(i);
            container.removeAllViews();

            try {
                // An IndexOutOfBoundsException from addedStates signals an empty slot. For
                // example, with two states, slots 2 and 3 get the add-state cell, which starts the
                // save flow.
                View addSave = addedStates.get(i);
                container.addView(addSave);
            } catch (IndexOutOfBoundsException e) { //if element not exist i add button Add Save State
                Log.d("state " + i + " == null");
                RelativeLayout addSaveButton = (RelativeLayout) inflater.inflate(R.layout.cloud_cell_btz_add, container, false);
                final View layoutAddSave = addSaveButton;
                addSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSaveState();
                    }
                });
                container.addView(layoutAddSave);
            }
        }
    }

    /**
     * Runs on its own thread and does not post a message back. The UI is not refreshed after the
     * given state's cache and the current-state marker are cleared.
     */
    private void startClearStateThread(final String oldCurrentState){
        // Clears in background the cache of the given state and the current state
        Runnable clearTask = new Runnable() {
            @Override
            public void run() {

                mAppManager.deleteStateCache(oldCurrentState);

                mAppManager.clearCurrentState();

                Log.d("BOOKTAB", "BTB-542 fatto il wipe di tutto quello che ho in locale");
            }
        };
        (new Thread(clearTask)).start();
    }

    /**
     * First of two dialogs for a new cloud state. Only a yes here opens the title prompt, and
     * cancel does nothing.
     */
    private void showSaveState() {
        new AlertDialog.Builder(mContext).setMessage(R.string.confirm_save_state).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showStateTitle();
            }
        }).
                setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * An empty title closes the dialog without saving. Any other text, spaces included, starts
     * doSaveState with that title as typed.
     */
    private void showStateTitle() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View vtitle = inflater.inflate(R.layout.cloud_title_prompt, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setView(vtitle);
        final EditText et_cloud_state_title = (EditText) vtitle.findViewById(R.id.et_cloud_state_title);
        alertDialog.setCancelable(false).setPositiveButton("SALVA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String stateTitle = et_cloud_state_title.getText().toString();
                if (stateTitle.equals("")) return;
                else doSaveState(stateTitle);
            }
        }).
                setNegativeButton("ANNULLA", null).create().show();
    }

    /**
     * Confirms a full restore of the current state. doRestoreState clears that state's local
     * queue, so the unsent changes are lost.
     */
    private void showRestoreStateWarningOverwrite() {

        new AlertDialog.Builder(mContext).setMessage(R.string.confirm_state_restore_overwrite).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doRestoreState(mCurrentState);
            }
        }).
                setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Confirms overwriting the server copy. getExtraKeysandPut fetches the full remote state
     * first, then starts the PUT.
     */
    private void showSaveStateWarningOverwrite() {

        Log.d();
        new AlertDialog.Builder(mContext).setMessage(R.string.confirm_state_save_overwrite).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getExtraKeysandPut(mCurrentState);
            }
        }).
                setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Confirms sending the queued local changes of the current state as a patch.
     */
    private void showPatchCurrentState() {
        new AlertDialog.Builder(mContext).setMessage(R.string.confirm_patch_state).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doPatchCurrentState();
            }
        }).
                setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * With no current state, or no queued changes, the chosen state is restored at once. Otherwise
     * "SI" uploads the current changes as a patch and then restores, and "NO" restores without
     * uploading them. This dialog can be dismissed with back, which does neither.
     */
    private void showConfirmRestore(final String state_id) {

        Boolean hasLocalChanges = false;
        if (mCurrentState != null) {
            hasLocalChanges = mStateQueueManager.hasQueue(mCurrentState);
        }
        if (hasLocalChanges) {
            new AlertDialog.Builder(mContext).setMessage(R.string.confirm_save_before_restore).setCancelable(true).setPositiveButton("SI", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveCurrentStateAndRestoreState(state_id);
                }
            }).
                    setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doRestoreState(state_id);
                        }
                    }).create().show();
        } else {
            doRestoreState(state_id);
        }
    }

    private void resetCurrentState(final int type) {
    }


    /**
     * Called on the handler thread after a successful save. The status label is updated only while
     * the root view is on screen.
     */
    private void stateSaved() {
        CharSequence text = "Stato salvato con successo";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(mContext, text, duration);
        toast.show();
        if (this.rootView != null && this.rootView.isShown()) {
            TextView tvCloudAccessing = (TextView) this.rootView.findViewById(R.id.tv_cloud_accessing);
            if (tvCloudAccessing != null)
                tvCloudAccessing.setText("Allineamento in corso..");
        }
    }

    private void stateDeleted() {
        CharSequence text = "Stato cancellato con successo";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(mContext, text, duration);
        toast.show();
        if (this.rootView != null && this.rootView.isShown()) {
            TextView tvCloudAccessing = (TextView) this.rootView.findViewById(R.id.tv_cloud_accessing);
            if (tvCloudAccessing != null)
                tvCloudAccessing.setText("Allineamento in corso..");
        }
    }

    /**
     * Besides the toast and label, asks the host to reload the book grid (argument -1), because a
     * restore replaces local book data. This step is skipped when the host does not implement
     * BookGridInterface.
     */
    private void stateRestored() {

        CharSequence text = "Stato caricato con successo";
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(mContext, text, duration);
        toast.show();
        if (this.rootView != null && this.rootView.isShown()) {
            TextView tvCloudAccessing = (TextView) this.rootView.findViewById(R.id.tv_cloud_accessing);
            if (tvCloudAccessing!=null)
                tvCloudAccessing.setText("Allineamento in corso..");
        }

        if (mBookGridInterfaceCallback!=null) {
            mBookGridInterfaceCallback.reloadAdapter(-1);
        }
    }

    /**
     * With a retained fragment this runs only on final removal, not on rotation. The logout is
     * skipped while a new save is outstanding.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mSaving) {
            doLogout();
        }
    }

    //Dialog che visualizza un avviso per esser procedere all'eliminazione dello stato corrente cha ha attualmente attivato nell'app
    public void onDeleteCurrentState() {
        // Deletes whichever state mCurrentState names when yes is pressed, not when the dialog is
        // built.
        new AlertDialog.Builder(mContext).setMessage(R.string.confirm_delete_current_state).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDeleteState(mCurrentState);
            }
        }).
                setNegativeButton(android.R.string.cancel, null).create().show();
    }

    //Dialog che visualizza un avviso per procedere con la cancellazione dello stato appena selezionato
    private void onDeleteSave(final String state_id) {
        new AlertDialog.Builder(mContext).setMessage(R.string.confirm_delete_state).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doDeleteState(state_id);
            }
        }).
                setNegativeButton(android.R.string.cancel, null).create().show();
    }

    /**
     * Runs on a worker thread. The host progress bar is shown, the state list is fetched, and on
     * success mStates is assigned before the show message is posted, so showStates reads the new
     * list. On error the login-failure message closes the fragment.
     */
    private void doLogin() {

        Runnable loginTask = new Runnable() {
            @Override
            public void run() {
                mHandler.sendChangeProgessBarVisibility(true);
                mCloudProvider.getStates(new OnJSONArrayListener() {
                    @Override
                    public void onArrayLoaded(JSONArray jsonArray) {
                        mStates = jsonArray;
                        mHandler.sendShowSaves();
                        mHandler.sendChangeProgessBarVisibility(false);
                    }
                }, new AAHC.ErrorListener() {

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendErrorLogin();
                        mHandler.sendChangeProgessBarVisibility(false);
                    }
                });
            }
        };
        (new Thread(loginTask)).start();
    }

    /**
     * Same fetch as doLogin, but it shows "receiving states" text instead of the host progress
     * bar. A failure posts the fetch-error message, which closes the fragment and shows a warning.
     */
    private void reloadStates() {

        Runnable loginTask = new Runnable() {
            @Override
            public void run() {
                mHandler.sendFetchingStates();
                mCloudProvider.getStates(new OnJSONArrayListener() {
                    @Override
                    public void onArrayLoaded(JSONArray jsonArray) {
                        mStates = jsonArray;
                        mHandler.sendShowSaves();
                        mHandler.sendChangeProgessBarVisibility(false);
                    }
                }, new AAHC.ErrorListener() {

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendFetchSaveFailed();
                    }
                });
            }
        };
        (new Thread(loginTask)).start();
    }

    /**
     * Linear search for the first element whose state_id matches. It returns null when nothing
     * matches, and elements that are not objects are skipped.
     */
    private JSONObject getState(String state_id) {
        for (int i = 0; i < mStates.length(); i++) {
            JSONObject o = mStates.optJSONObject(i);
            if (o != null && o.optString("state_id", "").equals(state_id))
                return o;
        }
        return null;
    }

    /**
     * Brings the current state up to date by downloading only the changes made since the last
     * sync. The local updated_at becomes a Unix time in seconds, and the provider returns the
     * patches after that time. They are applied, the queue is cleared, and the new sync time is
     * stored.
     */
    private void doRestorePatchState() {

        final Runnable saveTask = new Runnable() {

            @Override
            public void run() {

                mHandler.sendRestoreStarted();

                final JSONObject currentState = mAppManager.getState(mCurrentState);

                String remotelastSyncDate = currentState.optString("updated_at");
                if (remotelastSyncDate.endsWith("Z")) {
                    remotelastSyncDate.replaceAll("Z", "+00:00");
                }

                Date lastSyncDate;
                // Three parsers are tried in turn: plain ISO-8601, the Python-style format after
                // withMillis, and RFC 3339. If none of them works, a restore failure is posted and
                // nothing is requested.
                try {
                    lastSyncDate = DateUtils.SDF_ISO8601.parse(remotelastSyncDate);
                } catch (ParseException e) {
                    try {
                        lastSyncDate = DateUtils.SDF_ISO8601_PYTHON.parse(DateUtils.withMillis(remotelastSyncDate));
                    } catch (ParseException e1) {
                        try {
                            lastSyncDate = DateUtils.parseRFC3339Date(remotelastSyncDate);
                        } catch (Exception e2) {
                            Log.e("BOOKTAB", "Impossibile parsare la data!!", e2);
                            mHandler.sendRestoredFailed();
                            return;
                        }
                    }
                }

                // Milliseconds to whole seconds, dropping the remainder. For example 1700000000123
                // ms becomes 1700000000.
                long lastSyncMillis = lastSyncDate.getTime() / 1000;

                mCloudProvider.getState(new OnJSONObjectListener() {
                    @Override
                    public void onObjectLoaded(JSONObject o) {

                        // A null response, or one without a "patch" array, counts as a failed
                        // restore, and local data stays untouched.
                        if (o == null) {
                            mHandler.sendRestoredFailed();
                            return;
                        }

                        JSONArray array = o.optJSONArray("patch");
                        if (array == null) {
                            mHandler.sendRestoredFailed();
                            return;
                        }

                        try {
                            mCloudManager.restorePatches(mCurrentState, array);
                        } catch (JSONException e) {
                            mHandler.sendRestoredFailed();
                            return;
                        }

                        // The queue is cleared only after restorePatches succeeds, so a JSON
                        // failure while applying keeps the unsent changes.
                        mStateQueueManager.clearQueue(mCurrentState);

                        mHandler.sendRestoredOK();

                        mAppManager.setCurrentState(mCurrentState);

                        JSONObject states = new JSONObject();
                        String lastSync = o.optString("last_sync");

                        Log.d("BOOKTAB", "SYNC last_sync: " + lastSync);

                        // Try to provide normalized updated_at param.
                        Date date = new Date(Long.parseLong(lastSync) * 1000);
                        String updated_at = DateUtils.SDF_ISO8601.format(date);
                        Log.d("BOOKTAB", "SYNC updated_at: " + updated_at);
                        try {
                            // created_at is kept from the local record and only updated_at moves
                            // forward. putState then replaces the whole record for this id.
                            states.put("updated_at", updated_at).put("created_at", currentState.optString("created_at"));
                        } catch (JSONException e) {
                            mHandler.sendRestoredFailed();
                            return;
                        }
                        Log.d("BOOKTAB", "Ripristinato stato " + mCurrentState + " => " + states);
                        mAppManager.putState(mCurrentState, states);
                        loadAndShowStates();

                    }
                }, mCurrentState, lastSyncMillis);
            }
        };
        (new Thread(saveTask)).start();
    }

    /**
     * Runs on the calling thread, which here is a provider callback, and posts the show message on
     * success. No error listener is passed, so a failed fetch posts nothing and the loading panel
     * stays as it was.
     */
    private void loadAndShowStates() { //ChIUDE DOWNLOAD E AGGIORNA VIEW

        mCloudProvider.getStates(new OnJSONArrayListener() {
            @Override
            public void onArrayLoaded(JSONArray jsonArray) {
                mStates = jsonArray;
                mHandler.sendShowSaves();
            }
        }, null);

    }

    /**
     * The id to restore goes to doPatchCurrentState as restoreAfter. handlePatchedState starts the
     * restore only after the patch succeeds.
     */
    private void saveCurrentStateAndRestoreState(final String state_id) {
        doPatchCurrentState(state_id);
    }

    /**
     * Downloads the full state and replaces local data through CloudManager.restoreState, which
     * overwrites the local copy. It then clears the state's queue, makes it current, caches the
     * whole object and records its dates before reloading the list. Any failure along the way
     * posts a restore failure and stops.
     */
    private void doRestoreState(final String state_id) {

        final Runnable saveTask = new Runnable() {

            @Override
            public void run() {

                mHandler.sendRestoreStarted();

                mCloudProvider.getState(new OnJSONObjectListener() {
                    @Override
                    public void onObjectLoaded(JSONObject o) {
                        if (o == null) {
                            mHandler.sendRestoredFailed();
                            return;
                        }

                        JSONArray tmpArray = o.optJSONArray("books");
                        if (tmpArray != null) {
                            Log.d("GET FULL - HO RECUPERATO LA CHIAVE BOOKS lunghezza array: " + tmpArray.length());
                        }

                        try {
                            mCloudManager.restoreState(o);
                        } catch (JSONException e) {
                            mHandler.sendRestoredFailed();
                            return;
                        }

                        mStateQueueManager.clearQueue(state_id);

                        mHandler.sendRestoredOK();

                        // The new current id is read from the response, not from the argument. The
                        // cache, however, is saved under the argument state_id.
                        mCurrentState = o.optString("state_id");
                        //FORZO SALVATAGGIO DELL'INTERA OBJECT DELLO STATO ALL'INTERNO DI CACHE
                        mAppManager.saveStateCache(state_id,o);

                        mAppManager.setCurrentState(mCurrentState);

                        JSONObject states = new JSONObject();
                        try {
                            states.put("created_at", o.optString("created_at")).put("updated_at", o.optString("updated_at"));
                        } catch (JSONException e) {
                            mHandler.sendRestoredFailed();
                            return;
                        }

                        Log.d("BOOKTAB", "Ripristinato stato " + mCurrentState + " => " + states);
                        mAppManager.putState(o.optString("state_id"), states);
                        loadAndShowStates();
                    }
                }, state_id);
            }
        };
        (new Thread(saveTask)).start();
    }

    //CALLED ON FORCE UPDATE STATE
    private void getExtraKeysandPut(final String currentState) {
        Runnable getTask = new Runnable() {

            @Override
            public void run() {
                mCloudProvider.getState(new OnJSONObjectListener() {

                    @Override
                    public void onObjectLoaded(JSONObject o) {
                        if (o == null) {
                            mHandler.sendRestoredFailed();
                            return;
                        }

                        JSONArray tmpArray = o.optJSONArray("books");
                        if (tmpArray != null) {
                            Log.d("HO RECUPERATO LA CHIAVE BOOKS lunghezza array: " + tmpArray.length());
                        }

                        try {
                            //salvo lo stato identificato dal suo state_id e fornico l'ogetto oState
                            mAppManager.saveStateCache(o.getString("state_id"), o);

                            //-- Ottenuto l'oggetto full dello stato corrente eseguo il PUT
                            doUpdateState(mCurrentState);
                        } catch (JSONException e) {
                            mHandler.sendRestoredFailed();
                            return;
                        }
                    }
                }, currentState);
            }
        };
        (new Thread(getTask)).start();
    }

    /**
     * The overload without a restore target: after the patch, the list is reloaded instead.
     */
    private void doPatchCurrentState() {
        doPatchCurrentState(null);
    }

    /**
     * Patches are computed by comparing the local data with the cached copy of the last synced
     * state. Without that cache there is nothing to compare against, so the save fails. The
     * patches are captured for the response callback, which reapplies them to the cached copy.
     */
    private void doPatchCurrentState(final String restoreAfter) {
        final Runnable saveTask = new Runnable() {

            @Override
            public void run() {
                mHandler.sendSaveStarted();

                final JSONObject originalState = mAppManager.loadStateCache(mCurrentState);

                if (originalState == null) { // no states saved
                    mHandler.sendStateSaveFailed();
                    return;
                }

                try {
                    final JSONArray patches = mCloudManager.patchState(mCurrentState, originalState);
                    mCloudProvider.patchState(new JSONObjectResponse() {

                        @Override
                        public void done(JSONObject result) {
                            handlePatchedState(result, patches, originalState, restoreAfter);
                        }
                    }, mCurrentState, patches);
                } catch (JSONException e) {
                    Log.e("BOOKTAB", e.getMessage(), e);
                    mHandler.sendStateSaveFailed();
                    return;
                }


            }

        };
        (new Thread(saveTask)).start();
    }

    /**
     * Brings the cached copy up to date with patches the server has accepted. Unit creates are
     * appended, and unit deletes remove the entries whose btbid and book match the patch. Crop
     * creates are collected for upload. The cache is written only if a unit was added or removed,
     * and the state's new sync dates are then recorded.
     */
    private void handlePatchedState(JSONObject result, JSONArray patches, JSONObject oldState, String restoreAfter) {
        if (result == null) {
            mHandler.sendStateSaveFailed();
            return;
        }

        ArrayList<JSONObject> crops = new ArrayList<JSONObject>();

        boolean set_create = false;
        for (int i = 0; i < patches.length(); i++) {
            try {
                JSONObject patchObject = patches.getJSONObject(i);
                if (patchObject.optString("op", "").equals("create") && patchObject.optString("class", "").equals("unit")) {
                    JSONObject unit = patchObject.optJSONObject("payload");
                    if (unit != null) {
                        oldState.getJSONArray("units").put(unit);
                        set_create = true;
                    }
                }

                // Rebuilds units without the matching entries. Example: the patch deletes isbn X
                // unit U, and units are [{btbid U, book X}, {btbid V, book X}]. The result is
                // [{btbid V, book X}], and set_create becomes true.
                if (patchObject.optString("op", "").equals("delete") && patchObject.optString("class", "").equals("unit")) {
                    JSONArray curArray = oldState.getJSONArray("units");
                    JSONArray newArray = new JSONArray();
                    String deleteIsbn = patchObject.optString("isbn");
                    String deleteBtbid = patchObject.optString("unit");
                    for (int c = 0; c < curArray.length(); c++) {
                        JSONObject curUnit = curArray.getJSONObject(c);
                        if (curUnit.optString("btbid").equals(deleteBtbid) && curUnit.getString("book").equals(deleteIsbn)) {
                            set_create = true;
                        } else {
                            newArray.put(curUnit);
                        }
                    }
                    // Removing and putting the key replaces the old array with the filtered one.
                    oldState.remove("units");
                    oldState.put("units", newArray);
                    Log.d("BOOKTAB", "Cancellata unit; " + oldState.getJSONArray("units").toString(3));
                }

                if (patchObject.optString("op", "").equals("create") && patchObject.optString("class", "").equals("crop")) {
                    JSONObject crop = patchObject.optJSONObject("payload");
                    if (crop != null) {
                        crops.add(crop);
                    }
                }
            } catch (JSONException e) {
                Log.e("BOOKTAB", "Errore in handlePatchedState", e);
            }
        }


        if (set_create) {
            mAppManager.saveStateCache(mCurrentState, oldState);
        }


        // Each crop image is read from the local image directory by its id and uploaded. The
        // uploads are started together and their results are ignored, unlike updateCrops, which
        // starts each one after the previous one finishes.
        File cropsDir = mApplication.getLocalImageDataPath();

        for (JSONObject crop : crops) {

            String cropId = crop.optString("id");
            File cropFile = new File(cropsDir, cropId);

            mCloudProvider.saveResource(new EmptyResponse() {

                @Override
                public void done(Boolean result) {
                }
            }, cropId, crop.optString("mime_type"), updateCrop(cropFile));
        }

        // The server's last_sync, in seconds, becomes the local updated_at in the same way as in
        // doRestorePatchState, with created_at kept from the cached state.
        JSONObject states = new JSONObject();
        String lastSync = result.optString("last_sync");

        Log.d("BOOKTAB", "SYNC last_sync: " + lastSync);

        // Try to provide normalized updated_at param.
        Date date = new Date(Long.parseLong(lastSync) * 1000);
        String updated_at = DateUtils.SDF_ISO8601.format(date);
        Log.d("BOOKTAB", "SYNC updated_at: " + updated_at);

        try {
            states.put("updated_at", updated_at).put("created_at", oldState.optString("created_at"));
            mAppManager.putState(mCurrentState, states);
            mHandler.sendStateSaved();
            // The queue is cleared only after the dates are stored. A pending restoreAfter target
            // is then restored, which also reloads the list.
            mStateQueueManager.clearQueue(mCurrentState);

            if (restoreAfter != null) {
                doRestoreState(restoreAfter);
            } else {
                loadAndShowStates();
            }
        } catch (JSONException e) {
            mHandler.sendStateSaveFailed();
            return;
        }
    }

    /**
     * Uploads the whole state with a PUT. CloudManager.updateState builds the body from the
     * mStates entry for state_id. On success it records the dates, caches the body, uploads crops
     * one after another, clears the queue and reloads the list. An HTTP 507 from the server shows
     * the storage-full dialog, and other errors show the save-failure dialog.
     */
    private void doUpdateState(final String state_id) {

        Log.d();


        final Runnable saveTask = new Runnable() {

            @Override
            public void run() {
                try {
                    mHandler.sendSaveStarted();
                    final JSONObject oCurrentState = getState(state_id);
                    final JSONObject save = mCloudManager.updateState(oCurrentState);
                    mCloudProvider.saveState(new JSONObjectResponse() {

                        @Override
                        public void done(JSONObject result) {
                            if (result != null) {

                                JSONObject oState = new JSONObject();
                                try {
                                    oState.put("updated_at", save.optString("updated_at")).put("created_at", save.optString("created_at"));
                                    mAppManager.putState(state_id, oState);
                                    mAppManager.saveStateCache(state_id, save);
                                    JSONArray crops = save.optJSONArray("crops");
                                    // Crop uploads chain through their callbacks and run alongside
                                    // the saved message and the list reload.
                                    updateCrops(crops, 0);
                                    mHandler.sendStateSaved();
                                    mStateQueueManager.clearQueue(state_id);
                                    loadAndShowStates();

                                } catch (JSONException e) {
                                    mHandler.sendStateSaveFailed();
                                }
                            } else {
                                mHandler.sendStateSaveFailed();
                            }


                        }

                    }, new AAHC.ErrorListener() {

                        @Override
                        public void onError(Exception e) {
                            Log.e("BOOKTAB", "Messaggio: " + e.getMessage(), e);
                            if (e instanceof HttpException) {
                                if (((HttpException) e).getCode() == 507) {
                                    mHandler.sendNotEnoughSpace();
                                } else {
                                    mHandler.sendStateSaveFailed();
                                }
                            } else {
                                mHandler.sendStateSaveFailed();
                            }
                        }
                    }, save);
                } catch (JSONException exc) {
                    Log.e("BOOKTAB", exc.getMessage(), exc);
                    mHandler.sendStateSaveFailed();
                }
            }
        };
        (new Thread(saveTask)).start();
    }

    /**
     * Uploads crops[index] and starts the next one from the upload's done callback, so only one
     * crop upload is in flight at a time. Example with three crops: 0 runs, its done starts 1,
     * then 2, and index 3 returns. A null element stops the chain. The next upload starts even if
     * the previous one reports false.
     */
    private void updateCrops(final JSONArray crops, int index) {
        if (crops == null || index >= crops.length()) return;

        File cropsDir = mApplication.getLocalImageDataPath();
        final int nextPos = index + 1;

        final JSONObject crop = crops.optJSONObject(index);

        if (crop == null) return;

        final String cropId = crop.optString("id");

        if (cropId == null) return;

        String mimeType = crop.optString("mime_type");

        if (mimeType == null) return;

        Log.d("BOOKTAB", "Aggiorno crop " + cropId);
        File cropFile = new File(cropsDir, cropId);

        mCloudProvider.saveResource(new EmptyResponse() {

            @Override
            public void done(Boolean result) {
                updateCrops(crops, nextPos);
            }
        }, cropId, mimeType, updateCrop(cropFile));
    }

    /**
     * Reads the whole file into memory in chunks of 8000 bytes. A missing or unreadable file is
     * logged and gives null, and that null is passed on as the upload body. The stream is closed
     * in finally, and errors on close are ignored.
     */
    private byte[] updateCrop(File cropFile) {
        byte[] bytes = null;


        FileInputStream fin = null;

        try {
            fin = new FileInputStream(cropFile);

            byte buffer[] = new byte[8000];
            int readBytes = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((readBytes = fin.read(buffer)) != -1) {
                baos.write(buffer, 0, readBytes);
            }

            bytes = baos.toByteArray();

        } catch (IOException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {

                }
            }
        }
        return bytes;
    }

    /**
     * On a true result it clears the state's change and waiting queues, its cache and its local
     * date record. If the deleted state was current, the current-state marker is reset. It then
     * posts success and reloads the list. A false result only hides the progress bar. A network
     * error posts the delete-failure dialog.
     */
    private void doDeleteState(final String state_id) {

        final Runnable saveTask = new Runnable() {

            @Override
            public void run() {
                mHandler.sendChangeProgessBarVisibility(true);
                mHandler.sendStateDeleteStarted();
                mCloudProvider.deleteState(new EmptyResponse() {
                    @Override
                    public void done(Boolean result) {
                        if (result) {
                            mStateQueueManager.clearQueue(state_id);
                            mStateWaitingManager.clearQueue(state_id);
                            mAppManager.deleteStateCache(state_id);
                            mAppManager.putState(state_id, null);
                            if (mCurrentState!=null && mCurrentState.equals(state_id)) {
                                mCurrentState=null;
                                mAppManager.setCurrentState(null);
                                mAppManager.clearCurrentState();
                            }
                            mHandler.sendStateDeleted();
                            loadAndShowStates();
                        }
                        mHandler.sendChangeProgessBarVisibility(false);
                    }
                }, state_id, new AAHC.ErrorListener() {

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendStateDeleteFailed();
                    }
                });
            }
        };

        (new Thread(saveTask)).start();

    }

    /**
     * Creates a new state on the server from the current local data under the given title. On
     * success the new id becomes mCurrentState, its dates and full body are stored locally, and
     * its crops are uploaded. mSaving is reset in both the response and error callbacks. A
     * JSONException on the success path posts no message.
     */
    private void doSaveState(final String title) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                mSaving = true;
                mHandler.sendSaveStarted();
                try {
                    final JSONObject save = mCloudManager.createNewState(title);
                    mCloudProvider.saveState(new JSONObjectResponse() {

                        @Override
                        public void done(JSONObject result) {
                            if (result != null) {
                                try {
                                    mAppManager.setCurrentState(save.optString("state_id"));

                                    JSONObject oState = new JSONObject();
                                    oState.put("created_at", save.optString("created_at")).put("updated_at", save.optString("updated_at"));

                                    Log.d("CREATE NEW STATE CON created_at: " + save.optString("created_at") + " E updated_at: " + save.optString("updated_at"));


                                    mCurrentState = save.optString("state_id");

                                    mAppManager.setCurrentState(mCurrentState);
                                    mAppManager.putState(mCurrentState, oState);
                                    mAppManager.saveStateCache(mCurrentState, save);
                                    JSONArray crops = save.optJSONArray("crops");
                                    updateCrops(crops, 0);

                                    mHandler.sendStateSaved();
                                    loadAndShowStates();

                                } catch (JSONException e) {
                                }
                            }
                            mSaving = false;
                        }

                    }, new AAHC.ErrorListener() {

                        @Override
                        public void onError(Exception e) {
                            mSaving = false;
                            if (e instanceof HttpException) {
                                if (((HttpException) e).getCode() == 507) {
                                    mHandler.sendNotEnoughSpace();
                                } else {
                                    mHandler.sendStateSaveFailed();
                                }
                            } else {
                                mHandler.sendStateSaveFailed();
                            }
                        }
                    }, save);

                } catch (JSONException e) {
                    mHandler.sendStateSaveFailed();
                }

            }
        };

        (new Thread(task)).start();
    }

    /**
     * Logout runs on its own thread, so onDestroy does not block on network work.
     */
    private void doLogout() {
        if (mCloudProvider != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    mCloudProvider.doLogout();
                }
            };
            (new Thread(task)).start();
        }
    }

    /**
     * Sets the same "receiving states" label as fetchingStates.
     */
    private void loggedIn() {
        TextView tvCloudAccessing = (TextView) rootView.findViewById(R.id.tv_cloud_accessing);
        if (tvCloudAccessing != null)
            tvCloudAccessing.setText("Ricezione stati..");

    }


    private void fetchingStates() {
        TextView tvCloudAccessing = (TextView) rootView.findViewById(R.id.tv_cloud_accessing);
        if (tvCloudAccessing != null)
            tvCloudAccessing.setText("Ricezione stati..");

    }

    /**
     * The fragment is removed before the dialog is built. The dialog still uses mContext, the host
     * activity. Any failure to show it is ignored.
     */
    private void errorFetchStates() {
        closeAndRemoveFragment();
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        try {
            dialog
                    .setTitle("ATTENZIONE")
                    .setMessage("Non è possibile in questo momento accedere ai tuoi stati cloud. Ma niente paura, i tuoi dati sono al sicuro! Riprova fra poco!")
                    .setCancelable(false)
                    .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                        }
                    })
                    .create().show();
        } catch (Exception e) {
        }

    }

    /**
     * The save-started step hid the grid. Closing this dialog redraws the grid from the current
     * mStates without fetching again.
     */
    private void errorNotEnoughSpace() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog
                .setTitle("ATTENZIONE")
                .setMessage(R.string.cloud_space_finish)
                .setCancelable(true)
                .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        showStates();
                    }
                })
                .create().show();
    }

    /**
     * Removes the fragment and shows the authentication error. When closed, the dialog also writes
     * the same text into the fragment's message view, if rootView is still set.
     */
    private void showErrorLogin() {
        closeAndRemoveFragment();
        new AlertDialog.Builder(mContext)
                .setTitle("ATTENZIONE")
                .setMessage("Fallita autenticazione al servizio Cloud!\nAttendere qualche minuto e riprovare.\nSe dovesse persistere l'errore contattare l'assistenza.")
                .setCancelable(false)
                .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        if (rootView != null) {
                            rootView.findViewById(R.id.cloud_message).setVisibility(View.VISIBLE);
                            ((TextView) rootView.findViewById(R.id.cloud_message)).setText("Fallita autenticazione al servizio Cloud!\nAttendere qualche minuto e riprovare.\nSe dovesse persistere l'errore contattare l'assistenza.");
                        }
                    }
                })
                .create().show();
    }

    /**
     * When the fragment is on screen, a dialog is shown whose close button fetches the list again,
     * since the grid was hidden by the restore-started step. When it is not on screen, a toast is
     * shown instead.
     */
    private void stateRestoreFailed() {
        if (this.rootView != null && this.rootView.isShown()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            try {
                dialog.setTitle("ATTENZIONE")
                        .setMessage("Fallito ripristino stato.")
                        .setCancelable(true)
                        .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                reloadStates();
                            }
                        })
                        .create().show();
            } catch (Exception e) {
                Log.e("BOOKTAB", e.getMessage(), e);
            }
        } else {
            try {
                Toast.makeText(mContext, "Fallito ripristino stato.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The three "started" methods share one pattern: hide the grid, set the status label, and show
     * the loading panel until a show-states or failure message arrives.
     */
    private void stateRestoreStarted() {
        rootView.findViewById(R.id.states_grid_container).setVisibility(View.GONE);
        TextView tvCloudAccessing = (TextView) rootView.findViewById(R.id.tv_cloud_accessing);
        if (tvCloudAccessing != null)
            tvCloudAccessing.setText("Ripristino stato in corso..");
        rootView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
    }

    private void stateSaveStarted() {
        rootView.findViewById(R.id.states_grid_container).setVisibility(View.GONE);
        TextView tvCloudAccessing = (TextView) rootView.findViewById(R.id.tv_cloud_accessing);
        if (tvCloudAccessing != null)
            tvCloudAccessing.setText("Salvataggio stato in corso..");
        rootView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
    }

    private void stateDeleteStarted() {
        rootView.findViewById(R.id.states_grid_container).setVisibility(View.GONE);
        TextView tvCloudAccessing = (TextView) rootView.findViewById(R.id.tv_cloud_accessing);
        if (tvCloudAccessing != null)
            tvCloudAccessing.setText("Cancellazione stato in corso..");
        rootView.findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Forwards to the host, which owns the progress bar shown during login and delete.
     */
    private void mDoChangeProgessBarVisibility(boolean visibility) {
        mCallback.doChangeProgessBarVisibility(visibility);
    }

    /**
     * Same pattern as stateRestoreFailed. This dialog cannot be dismissed with back, so "Chiudi"
     * always refetches the list.
     */
    private void stateSaveFailed() {
        if (this.rootView != null && this.rootView.isShown()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog
                    .setTitle("ATTENZIONE")
                    .setMessage("Fallito salvataggio stato.")
                    .setCancelable(false)
                    .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            reloadStates();
                        }
                    })
                    .create().show();

        } else {
            try {
                Toast.makeText(mContext, "Fallito salvataggio stato.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    private void stateDeleteFailed() {
        if (this.rootView != null && this.rootView.isShown()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog
                    .setTitle("ATTENZIONE")
                    .setMessage("\"Non è possibile in questo momento cancellare lo stato cloud. Riprova fra poco!\")")
                    .setCancelable(false)
                    .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            reloadStates();
                        }
                    })
                    .create().show();
        } else {
            try {
                Toast.makeText(mContext, "Fallita cancellazione stato.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tells the host to close its panel, then removes this fragment. Exceptions from the
     * transaction, such as a commit after the activity saved its state, are ignored.
     */
    private void closeAndRemoveFragment() {

        mCallback.onCloseFragment(false);
        mCallback.doCloseFlipbar(-1);

        try {
            this.getFragmentManager().beginTransaction().remove(MenuCloudFragmentZ.this).commit();
        } catch (Exception e) {

        }
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep the fragment alive.
     * Worker threads call the send methods, each of which posts an empty message with one of these
     * codes. handleMessage maps every code to one fragment method on the handler's thread.
     */
    static class CloudHandler extends Handler {

        private static final int MSG_SHOW_STATES = 0;
        private static final int MSG_ERROR_LOGIN = 1;
        private static final int MSG_STATE_SAVED = 2;
        private static final int MSG_CHANGE_PROGRESSBAR_SHOW = 3;
        private static final int MSG_CHANGE_PROGRESSBAR_HIDE = 4;
        private static final int MSG_STATE_DELETED = 5;
        private static final int MSG_STATE_RESTORED = 6;
        private static final int MSG_STATE_RESTORE_FAILED = 7;
        private static final int MSG_LOGGED_IN = 8;
        private static final int MSG_STATE_SAVE_FAILED = 9;
        private static final int MSG_STATE_RESTORE_STARTED = 10;
        private static final int MSG_STATE_SAVE_STARTED = 11;
        private static final int MSG_FETCHING_STATES = 12;
        private static final int MSG_STATE_DELETE_STARTED = 13;
        private static final int MSG_FETCH_STATE_ERROR = 14;
        private static final int MSG_NOT_ENOUGH_SPACE = 15;
        private static final int MSG_STATE_DELETE_FAILED = 16;

        private final WeakReference<MenuCloudFragmentZ> mTarget;

        CloudHandler(MenuCloudFragmentZ target) {
            mTarget = new WeakReference<MenuCloudFragmentZ>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, messages still in the queue are dropped.
            MenuCloudFragmentZ target = mTarget.get();
            if (target == null) {
                return;
            }

            switch (msg.what) {
                case MSG_FETCHING_STATES:
                    target.fetchingStates();
                    break;
                case MSG_FETCH_STATE_ERROR:
                    target.errorFetchStates();
                    break;
                case MSG_SHOW_STATES:
                    target.showStates();
                    break;
                case MSG_ERROR_LOGIN:
                    target.showErrorLogin();
                    break;
                case MSG_STATE_DELETED:
                    target.stateDeleted();
                    break;
                case MSG_STATE_SAVED:
                    target.stateSaved();
                    break;
                case MSG_CHANGE_PROGRESSBAR_SHOW:
                    target.mDoChangeProgessBarVisibility(true);

                    break;
                case MSG_CHANGE_PROGRESSBAR_HIDE:
                    target.mDoChangeProgessBarVisibility(false);

                    break;
                case MSG_STATE_RESTORED:
                    target.stateRestored();

                    break;
                case MSG_STATE_RESTORE_FAILED:
                    target.stateRestoreFailed();
                    break;

                case MSG_LOGGED_IN:
                    target.loggedIn();
                    break;
                case MSG_STATE_SAVE_FAILED:
                    target.stateSaveFailed();
                    break;
                case MSG_STATE_DELETE_FAILED:
                    target.stateDeleteFailed();
                    break;
                case MSG_STATE_RESTORE_STARTED:
                    target.stateRestoreStarted();
                    break;
                case MSG_STATE_SAVE_STARTED:
                    target.stateSaveStarted();
                    break;
                case MSG_STATE_DELETE_STARTED:
                    target.stateDeleteStarted();
                    break;
                case MSG_NOT_ENOUGH_SPACE:
                    target.errorNotEnoughSpace();
                    break;
            }
        }

        void sendLoggedIn() {
            this.sendEmptyMessage(MSG_LOGGED_IN);
        }

        void sendFetchingStates() {
            this.sendEmptyMessage(MSG_FETCHING_STATES);
        }

        void sendShowSaves() {
            this.sendEmptyMessage(MSG_SHOW_STATES);
        }

        void sendFetchSaveFailed() {
            this.sendEmptyMessage(MSG_FETCH_STATE_ERROR);
        }

        void sendErrorLogin() {
            this.sendEmptyMessage(MSG_ERROR_LOGIN);
        }

        void sendStateSaved() {
            this.sendEmptyMessage(MSG_STATE_SAVED);
        }

        void sendStateSaveFailed() {
            this.sendEmptyMessage(MSG_STATE_SAVE_FAILED);
        }

        void sendStateDeleteFailed() {
            this.sendEmptyMessage(MSG_STATE_DELETE_FAILED);
        }

        void sendStateDeleted() {
            this.sendEmptyMessage(MSG_STATE_DELETED);
        }

        void sendRestoredOK() {
            this.sendEmptyMessage(MSG_STATE_RESTORED);
        }

        void sendRestoredFailed() {
            this.sendEmptyMessage(MSG_STATE_RESTORE_FAILED);
        }

        void sendNotEnoughSpace() {
            this.sendEmptyMessage(MSG_NOT_ENOUGH_SPACE);
        }

        /**
         * The boolean picks between the two codes, because empty messages carry no argument.
         */
        void sendChangeProgessBarVisibility(boolean visibility) {
            if (visibility)
                this.sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_SHOW);
            else
                this.sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_HIDE);
        }

        void sendRestoreStarted() {
            this.sendEmptyMessage(MSG_STATE_RESTORE_STARTED);
        }

        void sendSaveStarted() {
            this.sendEmptyMessage(MSG_STATE_SAVE_STARTED);
        }

        void sendStateDeleteStarted() {
            this.sendEmptyMessage(MSG_STATE_DELETE_STARTED);
        }
    }
}
