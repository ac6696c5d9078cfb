/*
 * Records an arrow annotation as an "ArrowAnnotation" tools event, describing the annotated book
 * unit, the refbtbid and the arrow's colour, type and dash style.
 */
package it.dordalix.booktab.analytic.events.tools;

import it.dordalix.booktab.analytic.events.ToolsEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrowAnnotationEvent extends ToolsEvent {

    public ArrowAnnotationEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String refbtbid,
            final String color,
            final String type,
            final boolean dashed
    ) {
        super(sessionId, anonymous);

        event_id = "ArrowAnnotation";

        payload = new JSONObject();
        try {
            // type is stored as "arrow_type" and dashed as a JSON boolean, unlike the "on"/"off"
            // strings of the navigation events.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("refbtbid", refbtbid)
                    .put("color", color)
                    .put("arrow_type", type)
                    .put("dashed", dashed);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
