/*
 * Records a text-area annotation as a "TextAreaAnnotation" tools event whose payload holds the
 * isbn, unit and refbtbid.
 */
package it.dordalix.booktab.analytic.events.tools;

import it.dordalix.booktab.analytic.events.ToolsEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAreaAnnotationEvent extends ToolsEvent {

    public TextAreaAnnotationEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String refbtbid
    ) {
        super(sessionId, anonymous);

        event_id = "TextAreaAnnotation";

        payload = new JSONObject();
        try {
            // Each event gets a new JSONObject here, so two events never share or overwrite each
            // other's payload.
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("refbtbid", refbtbid);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
