/*
 * Builds the event for a Quaderno Plus notebook being opened, with id "QplusView" and a payload of
 * the book's isbn and the uuid passed in.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for a Quaderno Plus notebook being opened.
 */
public class QplusViewEvent extends UserInterfaceEvent {

    public QplusViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String uuid
    ) {
        super(sessionId, anonymous);

        event_id = "QplusView";

        // Each event gets its own JSONObject, turned into text by EventListener.queue and parsed
        // back into JSON by EventManager.post.
        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn)
                    .put("uuid", uuid);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
