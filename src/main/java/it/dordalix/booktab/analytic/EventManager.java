package it.dordalix.booktab.analytic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.analytic.events.analytic.EventsCleanedEvent;
import it.dordalix.booktab.analytic.events.analytic.EventsStopSendEvent;
import it.dordalix.booktab.util.Log;
import it.fluidware.aahc.AAHC;
import it.fluidware.aahc.impl.JSONObjectResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the queued analytics events back, sends them to the analytics server and cleans the queue.
 * The server's base URL is a setting, so it can be pointed at another host.
 */
public class EventManager {

	private static final String TAG = "BTANALYTICS";

	/**
	 * Default shared preference holding the analytics base URL; when unset, the URL of the running
	 * mode is used.
	 */
	public static final String K_ANALYTIC_BASE_URL = "pref_analytic_url";

	public static final String STATUS_ERROR = "error";

	/**
	 * Events still queued after this time (30 days) are dropped by the cleaner.
	 */
	private static final long MAX_EVENT_AGE = 30L * 24 * 60 * 60 * 1000;

	public interface AnalyticConfigListener {
		void OnConfigLoaded(boolean hasBeenUpdated);
	}

	private static EventManager instance;

	private final Context mContext;
	private long mServerTimestamp = 0;
	private boolean mSending = false;

	private EventManager(Context context) {
		mContext = context;
	}

	public static synchronized EventManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// One instance per application
		if (instance == null || instance.mContext != appContext) {
			instance = new EventManager(appContext);
		}
		return instance;
	}

	public String getAnalyticBaseUrl() {
		String defaultUrl;
		switch (BooktabApplication.RUNNING_MODE) {
			case BooktabApplication.MODE_PRODUCTION:
				defaultUrl = BooktabApplication.BOOKTAB_ANALYTIC_DEFAULT_BASE_URL;
				break;
			case BooktabApplication.MODE_STAGE:
				defaultUrl = BooktabApplication.BOOKTAB_ANALYTIC_STAGING_BASE_URL;
				break;
			default:
				defaultUrl = BooktabApplication.BOOKTAB_ANALYTIC_TEST_BASE_URL;
		}
		// A stored preference always wins over the running mode's default.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(K_ANALYTIC_BASE_URL, defaultUrl);
	}

	public void setAnalyticBaseUrl(String url) {
		// commit writes before returning, so the next getAnalyticBaseUrl sees it; a null url
		// removes the key and restores the mode default.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(K_ANALYTIC_BASE_URL, url).commit();
	}

	/**
	 * Server time in seconds from the last config loaded, 0 when none was loaded.
	 */
	public long getServerTimestamp() {
		return mServerTimestamp;
	}

	/**
	 * Loads the config and keeps its "timestamp" (server time in seconds). The config carries no
	 * setting of the app, so the listener always gets hasBeenUpdated false; it is not called when
	 * the config cannot be loaded.
	 */
	public void loadConfig(final AnalyticConfigListener listener) {
		new EventProvider(mContext).getConfig()
				.whenError(new AAHC.ErrorListener() {
					@Override
					public void onError(Exception e) {
						Log.e(TAG, "Errore caricando la configurazione analytics", e);
					}
				})
				.into(new JSONObjectResponse() {
					@Override
					public void done(JSONObject config) {
						if (config == null) {
							Log.e(TAG, "Configurazione analytics non valida");
							return;
						}
						// A config without "timestamp" leaves 0, the same as no config loaded.
						mServerTimestamp = config.optLong("timestamp", 0);
						listener.OnConfigLoaded(false);
					}
				});
	}

	/**
	 * Posts the given events in one body: {"events": [{"id", "category", "event_id", "payload",
	 * "created"}, ...]}.
	 */
	public void post(ArrayList<EventRow> rows, EventProvider.OnPostCollectListener listener) {
		JSONObject body;
		try {
			JSONArray events = new JSONArray();
			for (EventRow row : rows) {
				events.put(new JSONObject()
						.put("id", row.id)
						.put("category", row.category)
						.put("event_id", row.event)
						.put("payload", new JSONObject(row.payload))
						.put("created", row.created));
			}
			body = new JSONObject().put("events", events);
		} catch (JSONException e) {
			Log.e(TAG, "Errore preparando gli eventi da inviare", e);
			// The listener may be null; then a failure is only logged.
			if (listener != null) listener.onError(e);
			return;
		}
		new EventProvider(mContext).postCollect(body, listener);
	}

	/**
	 * Sends every queued event. Once the server has them they are removed and an EventsStopSend
	 * event records the batch; on a failure they stay queued with status "error". A call made while
	 * a send is running does nothing.
	 */
	public void startSender() {
		// A second call before the callback runs returns here, so one batch is sent at a time.
		if (mSending) return;
		// The limit is the current row count, so every row is taken, error rows included; 3 rows
		// give LIMIT "3". startTime 0 takes every created value above 0.
		final ArrayList<EventRow> rows = getEvents("" + countEvents(), 0);
		// Nothing to send: mSending stays false and no request is made.
		if (rows.isEmpty()) return;

		mSending = true;
		// begin and the callback time are recorded in the EventsStopSend event.
		final long begin = System.currentTimeMillis();
		post(rows, new EventProvider.OnPostCollectListener() {
			@Override
			public void onSuccess() {
				JSONArray sent = new JSONArray();
				for (EventRow row : rows) {
					// Only this batch is removed; events queued during the send stay for the next
					// run.
					removeEvent(row.id);
					sent.put(row.id);
				}
				// Cleared before queuing EventsStopSend; that event is only stored now and goes
				// out with the next batch.
				mSending = false;
				EventListener.getInstance(mContext).queue(new EventsStopSendEvent(null, sent, begin, System.currentTimeMillis()));
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "Invio eventi fallito", e);
				// The rows stay in the table, so the next startSender sends them again.
				setStatus(rows, STATUS_ERROR);
				mSending = false;
			}
		});
	}

	/**
	 * Removes the events queued more than 30 days ago and records how many in an EventsCleaned
	 * event.
	 */
	public void startCleaner() {
		// The cutoff is in milliseconds: with now at 3,000,000,000 it is 408,000,000.
		String[] args = {"" + (System.currentTimeMillis() - MAX_EVENT_AGE)};
		int cleaned = 0;
		AnalyticDbManager dbManager = AnalyticDbManager.getInstance();
		SQLiteDatabase db = null;
		try {
			db = dbManager.openDatabase();
			// Removes rows older than the cutoff whatever their status; the count is the number
			// deleted.
			cleaned = db.delete(AnalyticDbHelper.TABLE_NAME, AnalyticDbHelper.COLUMN_NAME_CREATED + " < ?", args);
		} catch (Exception e) {
			Log.e(TAG, "Errore pulendo la coda degli eventi", e);
		} finally {
			if (db != null) dbManager.closeDatabase();
		}
		// No event when nothing was removed, so an empty cleanup adds no row.
		if (cleaned > 0) {
			EventListener.getInstance(mContext).queue(new EventsCleanedEvent(null, cleaned));
		}
	}

	public int countEvents() {
		int count = 0;
		AnalyticDbManager dbManager = AnalyticDbManager.getInstance();
		SQLiteDatabase db = null;
		try {
			db = dbManager.openDatabase();
			// On error count stays 0, and startSender then finds nothing to send.
			count = (int) DatabaseUtils.queryNumEntries(db, AnalyticDbHelper.TABLE_NAME);
		} catch (Exception e) {
			Log.e(TAG, "Errore contando gli eventi", e);
		} finally {
			if (db != null) dbManager.closeDatabase();
		}
		return count;
	}

	/**
	 * Up to limit events created after startTime (milliseconds), oldest first.
	 */
	public ArrayList<EventRow> getEvents(String limit, long startTime) {
		// The comparison is strict: an event created exactly at startTime is left out. A null
		// limit means no limit.
		return query(AnalyticDbHelper.COLUMN_NAME_CREATED + " > ?", new String[]{"" + startTime}, limit);
	}

	/**
	 * The event with this id, or null when it is not queued.
	 */
	public EventRow getEvent(String id) {
		ArrayList<EventRow> rows = query(AnalyticDbHelper.COLUMN_NAME_ID + " = ?", new String[]{id}, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public void removeEvent(String id) {
		AnalyticDbManager dbManager = AnalyticDbManager.getInstance();
		SQLiteDatabase db = null;
		try {
			db = dbManager.openDatabase();
			db.delete(AnalyticDbHelper.TABLE_NAME, AnalyticDbHelper.COLUMN_NAME_ID + " = ?", new String[]{id});
		} catch (Exception e) {
			Log.e(TAG, "Errore rimuovendo l'evento " + id, e);
		} finally {
			if (db != null) dbManager.closeDatabase();
		}
	}

	/**
	 * All updates share one open and close; an error mid-loop leaves the earlier rows already
	 * updated.
	 */
	private void setStatus(ArrayList<EventRow> rows, String status) {
		ContentValues values = new ContentValues();
		values.put(AnalyticDbHelper.COLUMN_NAME_STATUS, status);
		AnalyticDbManager dbManager = AnalyticDbManager.getInstance();
		SQLiteDatabase db = null;
		try {
			db = dbManager.openDatabase();
			for (EventRow row : rows) {
				db.update(AnalyticDbHelper.TABLE_NAME, values, AnalyticDbHelper.COLUMN_NAME_ID + " = ?", new String[]{row.id});
			}
		} catch (Exception e) {
			Log.e(TAG, "Errore aggiornando lo stato degli eventi", e);
		} finally {
			if (db != null) dbManager.closeDatabase();
		}
	}

	private ArrayList<EventRow> query(String selection, String[] args, String limit) {
		ArrayList<EventRow> rows = new ArrayList<>();
		AnalyticDbManager dbManager = AnalyticDbManager.getInstance();
		SQLiteDatabase db = null;
		try {
			db = dbManager.openDatabase();
			Cursor c = db.query(AnalyticDbHelper.TABLE_NAME, null, selection, args, null, null,
					AnalyticDbHelper.COLUMN_NAME_CREATED + " ASC", limit);
			while (c.moveToNext()) {
				EventRow row = new EventRow();
				// The id is read as text so it can be passed back as a selection argument and into
				// the posted JSON.
				row.id = c.getString(c.getColumnIndexOrThrow(AnalyticDbHelper.COLUMN_NAME_ID));
				row.category = c.getString(c.getColumnIndexOrThrow(AnalyticDbHelper.COLUMN_NAME_CATEGORY));
				row.event = c.getString(c.getColumnIndexOrThrow(AnalyticDbHelper.COLUMN_NAME_EVENT));
				row.payload = c.getString(c.getColumnIndexOrThrow(AnalyticDbHelper.COLUMN_NAME_PAYLOAD));
				row.status = c.getString(c.getColumnIndexOrThrow(AnalyticDbHelper.COLUMN_NAME_STATUS));
				row.created = c.getLong(c.getColumnIndexOrThrow(AnalyticDbHelper.COLUMN_NAME_CREATED));
				rows.add(row);
			}
			c.close();
		} catch (Exception e) {
			Log.e(TAG, "Errore leggendo gli eventi", e);
		} finally {
			if (db != null) dbManager.closeDatabase();
		}
		return rows;
	}
}
