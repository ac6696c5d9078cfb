/*
 * Analytics event tagged "EventsCleaned" whose payload records a count n under "cleaned", for
 * example {"cleaned":3}; it is created with sendWithWifi false.
 */
package it.dordalix.booktab.analytic.events.analytic;

import it.dordalix.booktab.analytic.events.AnalyticEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe EventsCleanedEvent
 */
public class EventsCleanedEvent extends AnalyticEvent {

	public EventsCleanedEvent(String event, int n) {
		super(event, false);
		event_id = "EventsCleaned";
		payload = new JSONObject();
		try {
			// A failure here is only logged, leaving an empty payload object.
			payload.put("cleaned", n);
		} catch (JSONException ex) {
			Log.e("BTANALYTICS", "fallita impostazione payload", ex);
		}
	}

}
