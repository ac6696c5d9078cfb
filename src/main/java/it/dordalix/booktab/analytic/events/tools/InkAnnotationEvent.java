/*
 * Records an ink annotation as an "InkAnnotation" tools event with the book, unit, refbtbid,
 * colour, line width and dash style.
 */
package it.dordalix.booktab.analytic.events.tools;

import it.dordalix.booktab.analytic.events.ToolsEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class InkAnnotationEvent extends ToolsEvent {

    public InkAnnotationEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String refbtbid,
            final String color,
            final float width,
            final boolean dashed
    ) {
        super(sessionId, anonymous);

        event_id = "InkAnnotation";

        payload = new JSONObject();
        try {
            // width is stored as a JSON number under "line_width". A NaN or infinite width makes
            // put throw, which leaves both "line_width" and "dashed" out of the payload.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("refbtbid", refbtbid)
                    .put("color", color)
                    .put("line_width", width)
                    .put("dashed", dashed);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
