/*
 * Records that a favourite entry was selected, as a "FavoriteSelected" navigation event whose
 * payload holds only the isbn.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSelectedEvent extends NavigationEvent {

    public FavoriteSelectedEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn
    ) {
        super(sessionId, anonymous);

        event_id = "FavoriteSelected";

        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn);
        } catch (JSONException ex) {
            // On failure the error is logged and the event is still built, keeping whatever
            // payload exists.
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
