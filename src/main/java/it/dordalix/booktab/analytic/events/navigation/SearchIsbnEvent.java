/*
 * Records a search as a "SearchIsbn" navigation event; the payload holds the search text only,
 * with no isbn key.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchIsbnEvent extends NavigationEvent {

    public SearchIsbnEvent(
            final String sessionId,
            final boolean anonymous,
            final String search
    ) {
        super(sessionId, anonymous);

        event_id = "SearchIsbn";

        payload = new JSONObject();
        try {
            payload
                    .put("search", search);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
