/*
 * Builds the event for a concept map being opened: id "MapView" and a payload of isbn, unit and
 * btbid, with no page key, unlike the page-based views.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for a concept map being opened.
 */
public class MapViewEvent extends UserInterfaceEvent {

    public MapViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String btbid
    ) {
        super(sessionId, anonymous);

        // Stored in the event column by EventListener.queue and sent as event_id in the body
        // EventManager.post builds.
        event_id = "MapView";

        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("btbid", btbid);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
