/*
 * Records a book being marked or unmarked as favourite as a "FavoriteEvent" navigation event.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteEvent extends NavigationEvent {

    public FavoriteEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final boolean on
    ) {
        super(sessionId, anonymous);

        event_id = "FavoriteEvent";

        payload = new JSONObject();
        try {
            // The status is a string taken from the flag; for example, on = false stores
            // "status":"off" next to the isbn instead of a JSON boolean.
            payload
                    .put("isbn", isbn)
                    .put("status", on ? "on" : "off");
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
