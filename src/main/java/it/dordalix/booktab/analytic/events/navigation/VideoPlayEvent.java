/*
 * Records a "VideoPlay" navigation event with the isbn and btbid. It has the same payload keys as
 * AudioPlayEvent but, unlike that class, does not queue itself in its constructor.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayEvent extends NavigationEvent {

    public VideoPlayEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String btbid
    ) {
        super(sessionId, anonymous);

        event_id = "VideoPlay";

        payload = new JSONObject();
        try {
            // Keys are set in order and a failure stops the chain, so later keys are absent after
            // a logged error.
            payload
                    .put("isbn", isbn)
                    .put("btbid", btbid);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
