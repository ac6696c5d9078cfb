/*
 * Records a "TocClicked" navigation event giving the isbn and, under the key "unit", the vol
 * argument.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TocClickedEvent extends NavigationEvent {

    public TocClickedEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String vol
    ) {
        super(sessionId, anonymous);

        event_id = "TocClicked";

        payload = new JSONObject();
        try {
            // The payload is built in the constructor, so it is complete as soon as the event
            // object exists.
            payload
                    .put("isbn", isbn)
                    .put("unit", vol);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
