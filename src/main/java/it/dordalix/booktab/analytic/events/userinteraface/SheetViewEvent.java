/*
 * Builds the event for an exercise sheet being opened: id "SheetView" and a payload of isbn, unit,
 * page and btbid, the same keys as a callout or PDF view.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for an exercise sheet being opened.
 */
public class SheetViewEvent extends UserInterfaceEvent {

    public SheetViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String page,
            final String btbid
    ) {
        super(sessionId, anonymous);

        // The id alone tells this event apart from CalloutView and PDFView rows, whose payloads
        // use the same four keys.
        event_id = "SheetView";

        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("page", page)
                    .put("btbid", btbid);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
