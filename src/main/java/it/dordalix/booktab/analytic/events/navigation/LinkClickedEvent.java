/*
 * Records a link clicked from a book page as a "LinkClicked" navigation event, with the book's
 * format, edition, unit and page plus the link and its domain.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkClickedEvent extends NavigationEvent {

    public LinkClickedEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String format,
            final String edition,
            final String unit,
            final String page,
            final String link,
            final String domain
    ) {
        // super() must come first; event_id and payload are set afterwards, replacing any value
        // the NavigationEvent constructor gave them.
        super(sessionId, anonymous);

        event_id = "LinkClicked";

        payload = new JSONObject();
        try {
            // Keys differ from several parameter names: format is stored as "bookFormat", edition
            // as "bookVersion" and domain as "type".
            payload.put("isbn", isbn)
                    .put("bookFormat", format)
                    .put("bookVersion", edition)
                    .put("unit", unit)
                    .put("page", page)
                    .put("link", link)
                    .put("type", domain);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
