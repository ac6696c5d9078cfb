/*
 * Builds the event for a book's glossary being opened, identified as "GlossaryView"; its payload
 * carries only the isbn.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for the glossary of a book being opened.
 */
public class GlossaryViewEvent extends UserInterfaceEvent {

    public GlossaryViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn
    ) {
        super(sessionId, anonymous);

        event_id = "GlossaryView";

        payload = new JSONObject();
        try {
            // With org.json a null isbn removes the key, so the stored payload is then {}.
            payload
                    .put("isbn", isbn);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
