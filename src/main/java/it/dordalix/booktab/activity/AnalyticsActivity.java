/*
 * Lists the analytics events waiting in the queue and lets the user send or delete them, either
 * all at once or by ticking rows, and edit the base URL events are posted to. Every action goes
 * through the shared EventManager instance, and each handler re-reads events by id with getEvent
 * before posting or displaying them. Ticked rows collect in mSelectedEvents, which switches the
 * Post and Delete buttons on and off. After any removal, the counter text is refreshed and the
 * adapter cache is emptied, so the list pages its rows back in from the store.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.analytic.EventManager;
import it.dordalix.booktab.analytic.EventProvider;
import it.dordalix.booktab.analytic.EventRow;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsActivity extends Activity {
    protected Context mContext;
    private EventManager mEventManager;
    private EventAdapter mAdapter;
    private Button mPost;
    /**
     * Holds the rows whose checkbox is ticked. These are the same EventRow objects the adapter
     * handed to each checkbox listener, so remove in onEventChecked finds them again.
     */
    private ArrayList<EventRow> mSelectedEvents = new ArrayList<>();
    private Button mDelete;
    private Button mDeleteAll;
    private Button mSendAll;
    private Button mSetBaseUrl;
    private TextView mTvBaseUrl;
    private EditText mEtBaseUrl;
    /**
     * True while the EditText is shown for editing the base URL. The set-URL button flips it, and
     * saves the typed text when leaving edit mode.
     */
    private boolean mEditUrlMode = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mEventManager = EventManager.getInstance(this);

        setContentView(R.layout.analytics);

        mSendAll = (Button)findViewById(R.id.btn_send_all);
        mPost = (Button)findViewById(R.id.btn_post);
        mDelete = (Button)findViewById(R.id.btn_delete);
        mDeleteAll = (Button)findViewById(R.id.btn_delete_all);
        mSetBaseUrl = findViewById(R.id.btn_set_base_url);
        mTvBaseUrl = findViewById(R.id.tv_base_url);
        mEtBaseUrl = findViewById(R.id.et_base_url);

        mTvBaseUrl.setText(mEventManager.getAnalyticBaseUrl());

        mSetBaseUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the click stores the typed text as the new base URL and shows it.
                // Otherwise it preloads the field with the stored URL before the field becomes
                // visible.
                if (mEditUrlMode){
                    String url = mEtBaseUrl.getText().toString();
                    mEventManager.setAnalyticBaseUrl(url);
                    mTvBaseUrl.setText(url);
                } else {
                    mEtBaseUrl.setText(mEventManager.getAnalyticBaseUrl());
                }

                // The flag is flipped after the branch, so the lines below describe the new mode.
                // Edit mode shows the EditText and a save label; view mode shows the TextView and
                // an edit label.
                mEditUrlMode = !mEditUrlMode;
                mEtBaseUrl.setVisibility(mEditUrlMode ? View.VISIBLE: View.GONE);
                mTvBaseUrl.setVisibility(mEditUrlMode ? View.GONE : View.VISIBLE);
                mSetBaseUrl.setText(mEditUrlMode ? R.string.btn_save_url: R.string.btn_edit_url);
            }
        });

        mSendAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the whole queue by passing the current count as the page size with start
                // time 0, then re-reads each row by id. The list is final so that onSuccess
                // deletes exactly the events that were sent, not events queued while the post was
                // running.
                int count = mEventManager.countEvents();
                final ArrayList<EventRow> events = new ArrayList<>();
                final ArrayList<EventRow> eventRows = mEventManager.getEvents("" + count, 0);
                for (EventRow e : eventRows){
                    events.add(mEventManager.getEvent(e.id));
                }
                mEventManager.post(events, new EventProvider.OnPostCollectListener() {
                    @Override
                    public void onSuccess() {
                        deleteAllEvents(events);
                    }

                    @Override
                    public void onError(Exception e) {
                        // On failure nothing is removed, so the events stay queued for another
                        // attempt.
                        Toast.makeText(mContext, "Errore nell'invio: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedEvents();
            }
        });

        mDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the same full listing as send-all, but removes the events from the store
                // without posting them.
                int count = mEventManager.countEvents();
                ArrayList<EventRow> events = new ArrayList<>();
                for (EventRow e : mEventManager.getEvents(count + "", 0)){
                    events.add(mEventManager.getEvent(e.id));
                }
                deleteAllEvents(events);
            }
        });

        mPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the post from the ticked rows, each re-read by id. On success those rows
                // leave the queue and the selection is cleared.
                ArrayList<EventRow> events = new ArrayList<>();
                for (EventRow row : mSelectedEvents){
                    events.add(mEventManager.getEvent(row.id));
                }

                mEventManager.post(events, new EventProvider.OnPostCollectListener() {
                    @Override
                    public void onSuccess() {
                        deleteSelectedEvents();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(mContext, "Errore nell'invio: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        ListView lv = (ListView)findViewById(R.id.lv_events);
        mAdapter = new EventAdapter();
        lv.setAdapter(mAdapter);
        // Tapping a row re-reads its event and shows the raw payload in a dialog. A null row or a
        // failed lookup is only logged.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventRow tmp = (EventRow)mAdapter.getItem(position);
                if (tmp != null) {
                    EventRow event = mEventManager.getEvent(tmp.id);
                    if (event != null) {
                        Log.d(event.payload);
                        DialogUtil.dialogBuilder(mContext, event.event, event.payload, null);
                    } else {
                        Log.e("Impossibile aprire il dettaglio..");
                    }
                } else {
                    Log.e("Impossibile aprire l'evento.");
                }
            }
        });

        // Sets the queue counter once at start. Later updates come from the delete helpers.
        countEvents();
    }

    /**
     * Removes each listed event by id, then refreshes the counter and empties the adapter cache,
     * so the list reloads from the store.
     */
    private void deleteAllEvents(ArrayList<EventRow> events){
        for (EventRow e : events){
            mEventManager.removeEvent(e.id);
        }
        countEvents();
        mAdapter.reload();
    }

    /**
     * Works like deleteAllEvents but on the ticked rows, and also empties the selection list.
     */
    private void deleteSelectedEvents(){
        for (EventRow e : mSelectedEvents){
            mEventManager.removeEvent(e.id);
        }
        mSelectedEvents.clear();

        countEvents();
        mAdapter.reload();

    }

    /**
     * Reads the count from the store on each call, not from the adapter cache.
     */
    private void countEvents(){
        TextView tv = (TextView)findViewById(R.id.tv_event_counter);
        tv.setText("Eventi in coda: " + mEventManager.countEvents());
    }

    /**
     * Pages events out of the store lazily into the events cache. getCount asks the store for the
     * total, and getItem pulls pages of 20 until the requested position is cached. reload empties
     * the cache and notifies the list, so the next getItem calls refill it from the first page.
     */
    private class EventAdapter extends BaseAdapter {
        private ArrayList<EventRow> events = new ArrayList<>();
        private int count = -1;
        private LayoutInflater mLayoutInflater =  (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * Formats the created field, read as epoch milliseconds by new Date(long), as
         * day-month-year with a 24-hour time.
         */
        private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        private void reload(){
            events.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            Log.d("EVENTI getCount");
            // The total comes from the store on every call, so the list length follows the queue
            // even while only part of it is cached.
            int tmp = mEventManager.countEvents();

            return tmp;
        }

        @Override
        public Object getItem(int position) {
            // Loads pages of 20 events, starting after the last loaded one, until the position is covered
            while (position >= events.size()){
                // Each page starts from the created time of the last cached row, or from 0 for the
                // first page. For example, with 20 rows cached and position 25 requested, one more
                // page is fetched using row 19's created time as the start.
                long startTime = 0;
                if (events.size() > 0){
                    startTime = events.get(events.size() - 1).created;
                }
                final ArrayList<EventRow> eventRows = mEventManager.getEvents("20", startTime);
                events.addAll(eventRows);
            }

            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. The click handlers work from the position and the row's own
            // id field instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rendering goes through getItem, so drawing a row past the cached rows triggers
            // another page load.
            final EventRow event = (EventRow) getItem(position);

            LinearLayout row;
            // Child view lookups are done and stored in an EventRowHolder tag only when a row is
            // inflated. Recycled rows reuse their holder.
            if (convertView == null){
                row = (LinearLayout)mLayoutInflater.inflate(R.layout.event_row, parent, false);
                EventRowHolder holder = new EventRowHolder();

                holder.category = (TextView)row.findViewById(R.id.tv_category);
                holder.event = (TextView)row.findViewById(R.id.tv_event);
                holder.created = (TextView)row.findViewById(R.id.tv_created);
                holder.status = (TextView)row.findViewById(R.id.tv_status);
                holder.select = (CheckBox)row.findViewById(R.id.cb_select);

                row.setTag(holder);
            } else {
                row = (LinearLayout)convertView;
            }

            EventRowHolder holder = (EventRowHolder)row.getTag();
            holder.category.setText(event.category);

            holder.event.setText(event.event);
            // Shows the payload pretty-printed as JSON with an indent of 5. If it does not parse,
            // the raw text is shown and the exception is only printed.
            holder.event.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventRow tmp = mEventManager.getEvent(event.id);
                    if (tmp != null) {
                        Log.d(tmp.payload);
                        String payload = tmp.payload;
                        try {
                            JSONObject jsonObject = new JSONObject(tmp.payload);
                            payload = jsonObject.toString(5);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        DialogUtil.dialogBuilder(mContext, tmp.event, payload, null);
                    } else {
                        Log.e("Impossibile aprire il dettaglio..");
                    }
                }
            });

            holder.created.setText(mDateFormat.format(new Date(event.created)));
            holder.status.setText(event.status);
            // The box is cleared while a recycled row still carries its previous listener. If that
            // box was ticked, clearing it reports the previous event as unticked, which drops it
            // from the selection before the new listener is attached.
            holder.select.setChecked(false);
            holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onEventChecked(event, isChecked);
                }
            });

            row.setTag(holder);

            return row;
        }
    }

    /**
     * Caches the child views of one row, stored as that row's tag.
     */
    private class EventRowHolder {
        public TextView category;
        public TextView event;
        public TextView created;
        public TextView status;
        public CheckBox select;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * The buttons are enabled when the selection goes from zero to one row and disabled when it
     * goes back to zero. For example, ticking two rows and then unticking one leaves them enabled.
     */
    private void onEventChecked(EventRow event, boolean checked){
        if (checked){
            if (mSelectedEvents.size() == 0){
                setEnabledButtons(true);
            }
            mSelectedEvents.add(event);
        } else {
            mSelectedEvents.remove(event);
            if (mSelectedEvents.size() == 0){
                setEnabledButtons(false);
            }
        }
    }

    private void setEnabledButtons(boolean enabled){
        mPost.setEnabled(enabled);
        mDelete.setEnabled(enabled);
    }
}
