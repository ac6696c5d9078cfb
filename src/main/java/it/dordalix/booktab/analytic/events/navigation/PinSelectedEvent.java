/*
 * Records a pin selection on a book as a "PinSelected" navigation event carrying only the isbn.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PinSelectedEvent extends NavigationEvent {

    public PinSelectedEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn
    ) {
        super(sessionId, anonymous);

        event_id = "PinSelected";

        payload = new JSONObject();
        try {
            // A null isbn leaves the payload an empty JSON object, since put with a null value
            // removes the key.
            payload
                    .put("isbn", isbn);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
