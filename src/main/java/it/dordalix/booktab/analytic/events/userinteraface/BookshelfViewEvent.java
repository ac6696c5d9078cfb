/*
 * Builds the event for a shown bookshelf tab: id "BookshelfView" and a JSON payload of the shelf
 * name and its book count.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for a bookshelf tab being shown, with the number of books it lists.
 */
public class BookshelfViewEvent extends UserInterfaceEvent {

    public BookshelfViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String shelf,
            final int count
    ) {
        super(sessionId, anonymous);

        event_id = "BookshelfView";

        payload = new JSONObject();
        try {
            // count goes in as a JSON number, so a count of 0 still appears, while a null shelf
            // makes org.json remove the "shelf" key instead of storing null.
            payload
                    .put("shelf", shelf)
                    .put("count", count);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
