/*
 * Records the selection of an existing bookmark as a "BookmarkSelected" navigation event whose
 * payload names the book, unit and page.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSelectedEvent extends NavigationEvent {

    public BookmarkSelectedEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String vol,
            final String pag
    ) {
        super(sessionId, anonymous);

        event_id = "BookmarkSelected";

        payload = new JSONObject();
        try {
            // A null argument drops its key rather than storing JSON null, because JSONObject.put
            // removes the mapping for a null value.
            payload
                    .put("isbn", isbn)
                    .put("unit", vol)
                    .put("page", pag);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
