/*
 * Records a text search inside a book as a "SearchPage" navigation event, pairing the book isbn
 * with the search string.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPageEvent extends NavigationEvent {

    public SearchPageEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String search
    ) {
        super(sessionId, anonymous);

        event_id = "SearchPage";

        payload = new JSONObject();
        try {
            // Both values are stored as given; a null search drops its key instead of storing JSON
            // null.
            payload
                    .put("isbn", isbn)
                    .put("search", search);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
