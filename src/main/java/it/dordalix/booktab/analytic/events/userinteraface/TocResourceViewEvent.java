/*
 * Builds the event for a unit's resource list shown from the table of contents: id
 * "TocResourceView" and a payload of isbn, unit and the label passed in.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for the resource list of a unit being shown from the table of contents.
 */
public class TocResourceViewEvent extends UserInterfaceEvent {

    public TocResourceViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String label
    ) {
        super(sessionId, anonymous);

        event_id = "TocResourceView";

        payload = new JSONObject();
        try {
            // A null argument makes org.json remove its key, so such an event reaches the server
            // without it.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("label", label);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
