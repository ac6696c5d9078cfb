/*
 * Records a bookmark being set or cleared on a page of a book volume as a "BookmarkEvent"
 * navigation event with a four-key JSON payload.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkEvent extends NavigationEvent {

    public BookmarkEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String vol,
            final String pag,
            final boolean on
    ) {
        super(sessionId, anonymous);

        event_id = "BookmarkEvent";

        payload = new JSONObject();
        try {
            // The flag becomes the text "on" or "off", not a JSON boolean; vol is stored under
            // "unit" and pag under "page".
            payload
                    .put("isbn", isbn)
                    .put("unit", vol)
                    .put("page", pag)
                    .put("status", on ? "on" : "off");
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
