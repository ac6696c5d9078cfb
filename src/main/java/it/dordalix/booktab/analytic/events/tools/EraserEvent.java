/*
 * Records an eraser use as an "Eraser" tools event, with the book, unit, refbtbid and a count.
 */
package it.dordalix.booktab.analytic.events.tools;

import it.dordalix.booktab.analytic.events.ToolsEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EraserEvent extends ToolsEvent {

    public EraserEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String refbtbid,
            final int count
    ) {
        super(sessionId, anonymous);

        event_id = "Eraser";

        payload = new JSONObject();
        try {
            // count goes in as a JSON number; zero or negative values are recorded unchanged,
            // since nothing checks them.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("refbtbid", refbtbid)
                    .put("count", count);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
