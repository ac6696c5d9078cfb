/*
 * Builds the event for a book page being shown: id "PageView" and a payload of isbn, unit and
 * page.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for a book page being shown.
 */
public class PageViewEvent extends UserInterfaceEvent {

    public PageViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String page
    ) {
        super(sessionId, anonymous);

        event_id = "PageView";

        payload = new JSONObject();
        try {
            // page is passed as a String, so it is stored as JSON text, not a number; a null value
            // removes its key.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("page", page);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
