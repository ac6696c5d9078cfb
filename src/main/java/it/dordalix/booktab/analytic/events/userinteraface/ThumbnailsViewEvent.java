/*
 * Builds the event for a unit's page thumbnails being shown, with id "ThumbnailsView" and a
 * payload of isbn and unit only.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for the page thumbnails of a unit being shown.
 */
public class ThumbnailsViewEvent extends UserInterfaceEvent {

    public ThumbnailsViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit
    ) {
        super(sessionId, anonymous);

        event_id = "ThumbnailsView";

        payload = new JSONObject();
        try {
            // No page key is set, so rows with this id carry at most isbn and unit; a null value
            // removes its key.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
