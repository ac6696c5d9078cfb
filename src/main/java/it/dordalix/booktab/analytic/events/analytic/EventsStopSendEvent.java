/*
 * Analytics event tagged "EventsStopSend" recording which items were sent and the time window, as
 * keys "sent", "startTime" and "endTime"; it is created with sendWithWifi true.
 */
package it.dordalix.booktab.analytic.events.analytic;

import it.dordalix.booktab.analytic.events.AnalyticEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe EventsStopSendEvent
 */
public class EventsStopSendEvent extends AnalyticEvent {

	public EventsStopSendEvent(String event, JSONArray sent, long begin, long end) {
		super(event, true);
		event_id = "EventsStopSend";
		payload = new JSONObject();
		try {
			// If a put throws, keys already added stay and the rest are skipped.
			payload.put("sent", sent)
				.put("startTime", begin)
				.put("endTime", end);
		} catch (JSONException ex) {
			Log.e("BTANALYTICS", "fallita impostazione payload", ex);
		}
	}

}
