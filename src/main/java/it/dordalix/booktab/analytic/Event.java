package it.dordalix.booktab.analytic;

import android.content.Context;

import org.json.JSONObject;

/**
 * Base class of the analytics events. A subclass sets category, event_id and payload; the event is
 * stored by EventListener.queue with the time it was built.
 */
public class Event {

	protected Context context;
	/**
	 * The event itself, so the Runnables that fill the payload can queue it.
	 */
	protected Event event;
	protected String category;
	protected String event_id;
	protected JSONObject payload;
	private long timestamp;

	/**
	 * Callers pass their session id and their connectivity state; neither is stored with the
	 * event.
	 */
	public Event(String event, boolean sendWithWifi) {
		this(null, event, sendWithWifi);
	}

	/**
	 * The event name and sendWithWifi are not kept; context may be null.
	 */
	public Event(Context context, String event, boolean sendWithWifi) {
		this.context = context;
		this.event = this;
		// Becomes the created column, so it sets the send order and when the cleaner drops the
		// event.
		this.timestamp = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Moving the timestamp moves the event in getEvents order and in the 30-day cleanup.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
