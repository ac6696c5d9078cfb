/*
 * Builds the analytics event for an automatic index being opened: the id "AutomaticIndexView" and
 * a JSON payload with the book's isbn and the index label.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for an automatic index (extra contents list) being opened.
 */
public class AutomaticIndexViewEvent extends UserInterfaceEvent {

    public AutomaticIndexViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String label
    ) {
        super(sessionId, anonymous);

        // EventListener.queue writes this id to the event column, and EventManager.post sends it
        // back as event_id.
        event_id = "AutomaticIndexView";

        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn)
                    .put("label", label);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
