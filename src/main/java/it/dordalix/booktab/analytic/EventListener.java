package it.dordalix.booktab.analytic;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import it.dordalix.booktab.util.Log;

/**
 * Queues the analytics events: each one becomes a row of the analytics database with status
 * "queued", and EventManager sends it later.
 */
public class EventListener {

	public static final String STATUS_QUEUED = "queued";

	private static EventListener instance;

	/**
	 * The events write through AnalyticDbManager, so the context is not kept; events built without
	 * a context pass null.
	 */
	public static synchronized EventListener getInstance(Context context) {
		// The context is ignored; every caller gets the same instance.
		if (instance == null) {
			instance = new EventListener();
		}
		return instance;
	}

	public void queue(Event event) {
		queue(event, false);
	}

	/**
	 * The row is written on the calling thread, so the event is stored when this returns. Install
	 * and update events pass immediate as true; both forms store the event the same way.
	 */
	public void queue(Event event, boolean immediate) {
		ContentValues values = new ContentValues();
		values.put(AnalyticDbHelper.COLUMN_NAME_CATEGORY, event.category);
		values.put(AnalyticDbHelper.COLUMN_NAME_EVENT, event.event_id);
		// A missing payload is stored as "{}" so EventManager.post can always parse it into a
		// JSONObject.
		values.put(AnalyticDbHelper.COLUMN_NAME_PAYLOAD, event.payload != null ? event.payload.toString() : "{}");
		// Failed sends set this to "error", but getEvents ignores the status, so those rows are
		// sent again.
		values.put(AnalyticDbHelper.COLUMN_NAME_STATUS, STATUS_QUEUED);
		values.put(AnalyticDbHelper.COLUMN_NAME_CREATED, event.getTimestamp());

		AnalyticDbManager dbManager = AnalyticDbManager.getInstance();
		SQLiteDatabase db = null;
		try {
			db = dbManager.openDatabase();
			db.insert(AnalyticDbHelper.TABLE_NAME, null, values);
		} catch (Exception e) {
			Log.e("BTANALYTICS", "Errore accodando l'evento " + event.event_id, e);
		} finally {
			// closeDatabase only after a successful open, keeping opens and closes paired.
			if (db != null) dbManager.closeDatabase();
		}
	}

	/**
	 * Queues the event after delay milliseconds, on the main thread.
	 */
	public void queueDelayed(final Event event, int delay) {
		// After the delay in milliseconds, the insert runs on the main thread, with immediate
		// false.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				queue(event);
			}
		}, delay);
	}
}
