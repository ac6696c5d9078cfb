/*
 * Records the deletion of a resource as a "ResourceDeleted" resources event with the isbn, unit
 * and lowercased resource name.
 */
package it.dordalix.booktab.analytic.events.resources;

import it.dordalix.booktab.analytic.events.ResourcesEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDeletedEvent extends ResourcesEvent {

    public ResourceDeletedEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String unit,
            final String resource
    ) {
        super(sessionId, anonymous);

        event_id = "ResourceDeleted";

        // Lowercasing makes "Video" and "video" the same value in the payload. The null check
        // avoids a NullPointerException and lets put drop the key.
        String cleaned_resource = resource != null ? resource.toLowerCase() : resource;

        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn)
                    .put("unit", unit)
                    .put("resource", cleaned_resource);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "Fallita impostazione payload.", ex);
        }

    }
}
