package it.dordalix.booktab.activity;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;
import com.google.android.material.navigation.NavigationView;
import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.interfaces.OnVirtualClassChangeListener;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.interfaces.VirtualClassCloudInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.VirtualClassUtil;
import it.dordalix.booktab.vcr.core.Classroom;
import it.dordalix.booktab.view.OnResizableViewActionListener;
import it.dordalix.booktab.view.OnStoppableViewActionListener;
import it.dordalix.booktab.view.Resizable;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UnitNewActivity extends VolumeBaseActivity implements PostitDialog.PostitDialogListener,
        OnStoppableViewActionListener, UnitCommonViewListener, UnitCommonListener, OnResizableViewActionListener,
        OnVirtualClassChangeListener, ResourceMissingInterface, NavigationView.OnNavigationItemSelectedListener {

    private VirtualClassUtil mCloudUtil;
    protected ActionMode mActionMode;
    private ArrayList<Classroom> mClasses;

    private View mTouchedView;

    private int mPageId = 0;

    float mCurrentScale = 1.0f;

    private int sideLeftPage = -1;
    private int sideRightPage = -1;

    private boolean mDoubleTouch = false;
    private StateQueueManager mStateQueueManager = null;
    private String mVirtualClassCurrentId = "";


    class NoteTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float currentScale = mCurrentScale;
            // Touch coordinates are divided by the current zoom to get unscaled page coordinates.
            // For example, at scale 2.0 a tap at x=300 becomes 150, so the note lands in the same
            // spot at any zoom.
            int xTap = (int) (event.getX() / currentScale);
            int yTap = (int) (event.getY() / currentScale);
            RelativeLayout pageLayout = (RelativeLayout) view;
            addPostIt(pageLayout, xTap, yTap);
            return true;
        }
    }

    class ShapeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float currentScale = mCurrentScale;
            // Same conversion as for notes: the view-space tap is divided by mCurrentScale, so the
            // shape is placed in unscaled page coordinates.
            int xTap = (int) (event.getX() / currentScale);
            int yTap = (int) (event.getY() / currentScale);
            addShape(xTap, yTap);
            return true;
        }
    }

    class ShapeMoverTouchListener implements View.OnTouchListener {
        private int _startX;
        private int _startY;

        private boolean mViewConsumer = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
            // match their cases no matter which finger caused them.
            int act = event.getAction() & MotionEvent.ACTION_MASK;
            // Raw screen coordinates are used so the drag delta does not shift as the view itself
            // moves under the finger.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            int deltaXLeft, deltaYLeft;

            RelativeLayout pageLayout = (RelativeLayout) view.getParent();
            if (pageLayout == null) {
                Log.e("BOOKTAB", "Il parent della view toccata è nulla!?");
                return false;
            }
            int mScreenWidth = pageLayout.getWidth();
            int mScreenHeight = pageLayout.getHeight();
            switch (act) {
                case MotionEvent.ACTION_DOWN: {
                    // Every new gesture starts as single-touch, so a drag blocked by a second
                    // finger is allowed again on the next ACTION_DOWN.
                    mDoubleTouch = false;
                    if (mTouchedView != null) {
                        // A touch on a different view deselects the previous one. mTouchedView
                        // then becomes null, so the block below selects the touched view in the
                        // same event.
                        if (mTouchedView != view) //button pressed but nothing to do with the current view
                        {
                            if (mTouchedView instanceof Resizable) {
                                Resizable rt = (Resizable) mTouchedView;
                                rt.setActive(false);
                                mTouchedView.invalidate();

                            }
                            mTouchedView = null;

                        } else {
                            _startX = x;
                            _startY = y;
                            if (view instanceof Resizable) {
                                Resizable rt = (Resizable) view;
                                // The view may claim the gesture for its own handling. If it does,
                                // later moves go to gestureHandler instead of dragging the view.
                                mViewConsumer = rt.gestureHandler(event);
                                if (mViewConsumer) {
                                    return true;
                                }

                            }
                        }
                    }
                    // Only Resizable views become the selected view. Other views can still be
                    // dragged but are never marked active.
                    if (mTouchedView == null) {
                        if (view instanceof Resizable) {
                            mTouchedView = view;
                            // Bringing the view to the front makes the selected view draw above
                            // its siblings and receive touches where they overlap.
                            view.bringToFront();
                            Resizable rt = (Resizable) view;
                            rt.setActive(true);
                            _startX = x;
                            _startY = y;
                            // the page's SVG drawing view has id page id + 55400
                            SvgDrawableView svgView = findViewById(mPageId + 55400);
                            if (svgView != null)
                                svgView.setChangedActiveView(view);
                        }
                    }

                }
                break;
                case MotionEvent.ACTION_UP: {
                    mViewConsumer = false;
                }
                break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    mDoubleTouch = true;
                }
                break;
                case MotionEvent.ACTION_POINTER_UP:
                    mViewConsumer = false;
                    break;
                case MotionEvent.ACTION_MOVE:   //enable drags
                {
                    // Once a second finger has gone down, moves are ignored until the next
                    // ACTION_DOWN resets mDoubleTouch.
                    if (mDoubleTouch == false)
                    {
                        if (mViewConsumer == true && view instanceof Resizable) {
                            Resizable rt = (Resizable) view;
                            return rt.gestureHandler(event);
                        } else {
                            if (view instanceof ShapeView) {
                                ShapeView st = (ShapeView) view;
                                st.setTouched(true);
                            }
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            int newX = layoutParams.leftMargin;
                            int newY = layoutParams.topMargin;
                            // The delta is the previous finger position minus the current one. For
                            // example, with start 100 and now 130, the delta is -30, so leftMargin
                            // grows by 30.
                            deltaXLeft = (_startX - x);
                            deltaYLeft = (_startY - y);

                            newX = newX - deltaXLeft;
                            // The left edge is clamped to the parent only when sideLeftPage is
                            // below 0, and the right edge only when sideRightPage is below 0. A
                            // side page index of -1 therefore keeps the view inside this page
                            // horizontally.
                            if ((sideLeftPage >= 0 || (newX >= 0))
                                    && (sideRightPage >= 0 || (newX + view.getWidth()) <= mScreenWidth)) {
                                layoutParams.leftMargin = newX;
                                // The anchor moves only when the step is accepted. After a
                                // rejected step, the finger has to come back before the view moves
                                // again.
                                _startX = x;
                            }
                            newY = newY - deltaYLeft;
                            // The vertical position is always kept inside the parent's height,
                            // whatever the side pages are.
                            if ((newY >= 0) && (newY + view.getHeight()) <= mScreenHeight) {
                                layoutParams.topMargin = newY;
                                _startY = y;
                            }
                            view.setLayoutParams(layoutParams);
                        }
                    }


                }
                break;
            }
            // The view is redrawn after every handled event, including a change of selection.
            view.invalidate();
            return true;
        }
    }

    /**
     * Handler that delivers page events to the activity through a weak reference. A queued message
     * then never keeps a finished activity alive, and messages that arrive after it is collected
     * are dropped.
     */
    static class PageHandler extends Handler {

        private static final int MSG_CURRENT_STATE = 1;
        private static final int MSG_RESOURCE_DOWNLOADED = 2;

        private final WeakReference<UnitNewActivity> mTarget;

        PageHandler(UnitNewActivity ora) {
            mTarget = new WeakReference<UnitNewActivity>(ora);

        }

        @Override
        public void handleMessage(Message msg) {
            UnitNewActivity ora = mTarget.get();
            if (ora == null)
                return;
            switch (msg.what) {
                case MSG_CURRENT_STATE:
                    ora.setCurrentState();
                    break;
                case MSG_RESOURCE_DOWNLOADED:
                    ora.showResourceDownloaded();
                    break;

            }
        }

        void sendGetCurrentState() {
            sendEmptyMessage(MSG_CURRENT_STATE);
        }

        void sendResourceDownloaded() {
            sendEmptyMessage(MSG_RESOURCE_DOWNLOADED);
        }
    }

    /**
     * Handler that carries virtual class cloud events to the activity, again through a weak
     * reference so late messages are dropped.
     */
    static class CloudVirtualClassesHandler extends Handler implements VirtualClassCloudInterface {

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

        /**
         * These codes are not in numeric order. Each must stay distinct from every other code in
         * this handler, or the switch would route a message to the wrong case.
         */
        private static final int MSG_STATE_PUSHED = 17;
        private static final int MSG_STATE_PUSHING = 16;
        private static final int MSG_STATE_SHARED = 18;
        private static final int MSG_STATE_SHARING = 19;
        private static final int MSG_STATE_PULLED = 20;
        private static final int MSG_STATE_PULLING = 21;
        private static final int MSG_STATE_FAILED = 22;

        private static final int MSG_DO_RENDER = 100;

        private final WeakReference<UnitNewActivity> mTarget;

        CloudVirtualClassesHandler(UnitNewActivity ora) {
            mTarget = new WeakReference<UnitNewActivity>(ora);
        }

        @Override
        public void handleMessage(Message msg) {
            UnitNewActivity ora = mTarget.get();
            if (ora == null)
                return;
            switch (msg.what) {
                // These messages are received but deliberately do nothing. MSG_NOT_ENOUGH_SPACE
                // has no case at all, so it is ignored as well.
                case MSG_SHOW_STATES:
                case MSG_ERROR_LOGIN:
                case MSG_STATE_SAVED:
                case MSG_CHANGE_PROGRESSBAR_SHOW:
                case MSG_CHANGE_PROGRESSBAR_HIDE:
                case MSG_STATE_DELETED:
                case MSG_STATE_RESTORED:
                case MSG_STATE_RESTORE_FAILED:
                case MSG_LOGGED_IN:
                case MSG_STATE_SAVE_FAILED:
                case MSG_STATE_RESTORE_STARTED:
                case MSG_STATE_SAVE_STARTED:
                case MSG_FETCHING_STATES:
                case MSG_STATE_DELETE_STARTED:
                case MSG_FETCH_STATE_ERROR:
                    break;
                case MSG_DO_RENDER:
                    // A render request always passes true to doRender.
                    ora.doRender(true);
                    break;
                case MSG_STATE_PUSHING:
                    ora.statePushing();
                    break;
                case MSG_STATE_PUSHED:
                    ora.statePushed();
                    break;
                case MSG_STATE_SHARING:
                    ora.stateSharing();
                    break;
                case MSG_STATE_SHARED:
                    ora.stateShared();
                    break;
                case MSG_STATE_PULLING:
                    ora.statePulling();
                    break;
                case MSG_STATE_PULLED:
                    ora.statePulled();
                    break;
                case MSG_STATE_FAILED:
                    ora.stateFailed();
                    break;


            }
        }


        void sendDoRender() {
            sendEmptyMessage(MSG_DO_RENDER);
        }

        void sendLoggedIn() {
            sendEmptyMessage(MSG_LOGGED_IN);
        }

        void sendFetchingStates() {
            sendEmptyMessage(MSG_FETCHING_STATES);
        }

        void sendShowSaves() {
            sendEmptyMessage(MSG_SHOW_STATES);
        }

        void sendFetchSaveFailed() {
            sendEmptyMessage(MSG_FETCH_STATE_ERROR);
        }

        void sendErrorLogin() {
            sendEmptyMessage(MSG_ERROR_LOGIN);
        }

        void sendStateSaved() {
            sendEmptyMessage(MSG_STATE_SAVED);
        }

        void sendStateSaveFailed() {
            sendEmptyMessage(MSG_STATE_SAVE_FAILED);

        }

        void sendStateDeleted() {
            sendEmptyMessage(MSG_STATE_DELETED);
        }

        void sendRestoredOK() {
            sendEmptyMessage(MSG_STATE_RESTORED);
        }

        void sendRestoredFailed() {
            sendEmptyMessage(MSG_STATE_RESTORE_FAILED);
        }

        void sendNotEnoughSpace() {
            sendEmptyMessage(MSG_NOT_ENOUGH_SPACE);
        }

        /**
         * Visibility is sent as two separate message codes rather than as an argument.
         */
        void sendChangeProgessBarVisibility(boolean visible) {
            if (visible)
                sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_SHOW);
            else
                sendEmptyMessage(MSG_CHANGE_PROGRESSBAR_HIDE);
        }

        void sendRestoreStarted() {
            sendEmptyMessage(MSG_STATE_RESTORE_STARTED);
        }

        void sendSaveStarted() {
            sendEmptyMessage(MSG_STATE_SAVE_STARTED);
        }

        void sendStateDeleteStarted() {
            sendEmptyMessage(MSG_STATE_DELETE_STARTED);
        }

        @Override
        public void sendStatePushing() {
            Log.d("BOOKTAB", "handler sendStatePushing");
            sendEmptyMessage(MSG_STATE_PUSHING);
        }

        @Override
        public void sendStatePushed() {
            Log.d("BOOKTAB", "handler sendStatePushed");
            sendEmptyMessage(MSG_STATE_PUSHED);
        }

        @Override
        public void sendStateSharing() {
            Log.d("BOOKTAB", "handler sendStateSharing");
            sendEmptyMessage(MSG_STATE_SHARING);
        }

        @Override
        public void sendStateShared() {
            Log.d("BOOKTAB", "handler sendstateshared");
            sendEmptyMessage(MSG_STATE_SHARED);
        }

        @Override
        public void sendStatePulled() {
            Log.d("BOOKTAB", "handler sendStatePulled");
            sendEmptyMessage(MSG_STATE_PULLED);
        }

        @Override
        public void sendStatePulling() {
            Log.d("BOOKTAB", "handler sendStatePulling");
            sendEmptyMessage(MSG_STATE_PULLING);
        }

        @Override
        public void sendStateFailed() {
            Log.d("BOOKTAB", "handler sendStateFailed");
            sendEmptyMessage(MSG_STATE_FAILED);
        }
    }//END OF HANDLER


    /**
     * Contextual action bar for virtual classes. It fills a spinner with the classrooms and shows
     * pull, push and share according to the selected classroom's state.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        /**
         * currentCVIndex indexes both mClasses and itemUidList. Both lists are built in the same
         * order in onCreateActionMode.
         */
        int currentCVIndex = 0;
        ArrayList<String> itemUidList;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            if (mActionMode == null)
                Log.d("BOOKTAB", "mActionMode è nullo");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.unit_menu_cab, menu);
            final ArrayList<String> itemList = new ArrayList<>();
            itemUidList = new ArrayList<>();
            MenuItem item;

            // All three cloud actions start hidden, and each one is shown only when its own
            // condition below holds.
            item = menu.findItem(R.id.mn_classevirtuale_pull);
            item.setVisible(false);
            item = menu.findItem(R.id.mn_classevirtuale_push);
            item.setVisible(false);
            item = menu.findItem(R.id.mn_classevirtuale_share);
            item.setVisible(false);
            int count = 0;
            // If no classroom matches mVirtualClassCurrentId, currentCVIndex keeps its previous
            // value, 0 on a new callback, so the first classroom is treated as current.
            for (Classroom classroom : mClasses) {
                Log.d("BOOKTAB", "CAB CLASSROOM " + classroom.getName());
                itemList.add(classroom.getName());
                itemUidList.add(classroom.getId());
                if (mVirtualClassCurrentId.equals(classroom.getId())) {
                    currentCVIndex = count;
                }
                count++;
            }
            Log.d("BOOKTAB", "CAB CLASSROOM currentCVIndex: " + currentCVIndex);
            // With no classrooms, the menu keeps only its inflated items with the cloud actions
            // hidden, and no spinner or switch is wired.
            if (mClasses.size() > 0) {
                Log.d("BOOKTAB", "CAB CLASSROOM currentClassroom: " + mClasses.get(currentCVIndex).getName());
                // Push is offered only when the state queue holds entries for this classroom.
                if (mStateQueueManager.hasQueue(mClasses.get(currentCVIndex).getId())) { //puoi pushare
                    Log.d("BOOKTAB", "\nclassroom.getName: " + mClasses.get(currentCVIndex).getName() + "puoi pushare");
                    item = menu.findItem(R.id.mn_classevirtuale_push);
                    item.setVisible(true);

                }

                // The pull check runs only when both the created and updated dates are set.
                if (mClasses.get(currentCVIndex).getCreated() != null && mClasses.get(currentCVIndex).getUpdated() != null) { //performed update
                    if (mCloudUtil.needPull(mClasses.get(currentCVIndex), mCurrentAccount.getRole().equals("teacher"))) {
                        Log.d("BOOKTAB", "\nclassroom.getName: " + mClasses.get(currentCVIndex).getName() + "qualcuno ha fatto modifiche, compare pull");
                        item = menu.findItem(R.id.mn_classevirtuale_pull);
                        item.setVisible(true);
                    }
                }
                if (mCurrentAccount.getRole().equals("teacher")) {
                    // Share is offered only to teachers, and only when the classroom was updated
                    // strictly after it was published.
                    if (mClasses.get(currentCVIndex).getPublished() != null
                            && mClasses.get(currentCVIndex).getUpdated() != null
                            && mClasses.get(currentCVIndex).getUpdated().after(mClasses.get(currentCVIndex).getPublished())) {
                        Log.d("BOOKTAB", "\nclassroom.getName: " + mClasses.get(currentCVIndex).getName() + "comparirà condividi stato pubblico");
                        item = menu.findItem(R.id.mn_classevirtuale_share);
                        item.setVisible(true);
                    }
                }
                // Create an ArrayAdapter using a simple spinner layout and the class names
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, android.R.id.text1, itemList);

                // Drop down layout style - list view with radio button
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                MenuItem spinnerMenuItem = menu.findItem(R.id.mn_classevirtuale_spinner);
                spinnerMenuItem.setActionView(R.layout.cab_spinner);
                LinearLayout testLayout = (LinearLayout) spinnerMenuItem.getActionView();
                Spinner spinnerClasses = testLayout.findViewById(R.id.spinner);
                spinnerClasses.setAdapter(dataAdapter);
                // This preselects the current class. If the selection callback fires for this
                // index, the id check in onItemSelected makes it a no-op.
                spinnerClasses.setSelection(currentCVIndex);
                final Switch switchVirtualState = (Switch) testLayout.findViewById(R.id.switch_public_state);

                // When the virtual class is not active, all cloud actions are hidden whatever the
                // checks above decided.
                if (isVirtualClassActive(mVolumeId, mVirtualClassCurrentId)) {
                    switchVirtualState.setChecked(true);


                } else {
                    switchVirtualState.setChecked(false);
                    item = menu.findItem(R.id.mn_classevirtuale_pull);
                    item.setVisible(false);
                    item = menu.findItem(R.id.mn_classevirtuale_push);
                    item.setVisible(false);
                    item = menu.findItem(R.id.mn_classevirtuale_share);
                    item.setVisible(false);
                }

                spinnerClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                        currentCVIndex = index;
                        // Choosing the class that is already current does nothing, so there is no
                        // toast and no id change.
                        if (!itemUidList.get(index).equals(mVirtualClassCurrentId)) {
                            Toast.makeText(getBaseContext(), "Hai selezionato : " + itemList.get(index), Toast.LENGTH_SHORT).show();
                            setVirtualClassId(mVolumeId, itemUidList.get(index));
                            if (isVirtualClassActive(mVolumeId, itemUidList.get(index)))
                                switchVirtualState.setChecked(true);
                            else
                                switchVirtualState.setChecked(false);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                switchVirtualState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The model is told about the new state first, as the string "true" or
                        // "false", before the menu is changed.
                        changeVirtualStatePublic(mVolumeId, mVirtualClassCurrentId, Boolean.toString(b)); //notifica al modello

                        if (b) {
                            // Turning the switch on starts a fresh action mode, so
                            // onCreateActionMode runs again and recomputes which actions are
                            // visible.
                            mActionMode = startActionMode(new ActionBarCallBack());
                        } else {
                            // Turning the switch off only hides the cloud actions in the current
                            // menu and does not rebuild it.
                            MenuItem item = menu.findItem(R.id.mn_classevirtuale_pull);
                            item.setVisible(false);
                            item = menu.findItem(R.id.mn_classevirtuale_push);
                            item.setVisible(false);
                            item = menu.findItem(R.id.mn_classevirtuale_share);
                            item.setVisible(false);
                        }
                    }
                });
            } else {
                Log.d("BOOKTAB", "CAB CLASSROOM mClasses.size() = 0: ");

            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu is never refreshed after creation. Visibility changes
            // come only from onCreateActionMode or the direct setVisible calls.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mn_classevirtuale_pull:
                    // needPull is checked again at click time, because the classroom state may
                    // have changed since the menu was built.
                    if (mCloudUtil.needPull(mClasses.get(currentCVIndex), mCurrentAccount.getRole().equals("teacher")))
                        mCloudUtil.pullClasse(mClasses.get(currentCVIndex));
                    break;
                case R.id.mn_classevirtuale_push:
                    // When the remote side has changes, push first pulls them through
                    // pullAndPushClasse. Otherwise it pushes directly.
                    if (mCloudUtil.needPull(mClasses.get(currentCVIndex), mCurrentAccount.getRole().equals("teacher")))
                        mCloudUtil.pullAndPushClasse(mClasses.get(currentCVIndex));
                    else
                        mCloudUtil.pushClasse(mClasses.get(currentCVIndex));

                    break;
                case R.id.mn_classevirtuale_share:
                    mCloudUtil.convidiviClasse(mClasses.get(currentCVIndex));
                    break;
                case R.id.mn_classevirtuale_manage:
                    openAdminClasses();
                    // Opening class management also closes the action mode. The other actions
                    // leave it open.
                    mode.finish();
                    break;
                default:
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets later code tell that no action mode is showing.
            mActionMode = null;


        }
    }

}
