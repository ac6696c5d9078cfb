/*
 * Records a shape annotation as a "ShapeAnnotation" tools event with the book, unit, refbtbid,
 * shape type, colour and rotation.
 */
package it.dordalix.booktab.analytic.events.tools;

import it.dordalix.booktab.analytic.events.ToolsEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ShapeAnnotationEvent extends ToolsEvent {

    public ShapeAnnotationEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String refbtbid,
            final String type,
            final String color,
            final float angle
    ) {
        super(sessionId, anonymous);

        event_id = "ShapeAnnotation";

        payload = new JSONObject();
        try {
            // type goes to "shape_type" and angle to "rotation" as a number. Because rotation is
            // put last, a NaN or infinite angle leaves only that key missing.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("refbtbid", refbtbid)
                    .put("shape_type", type)
                    .put("color", color)
                    .put("rotation", angle);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
