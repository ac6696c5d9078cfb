/*
 * Records a chapter package download as a "ChapterPackageDownloaded" resources event, normalising
 * the caption, title and resource type before they enter the payload.
 */
package it.dordalix.booktab.analytic.events.resources;

import it.dordalix.booktab.analytic.events.ResourcesEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterPackageDownloadedEvent extends ResourcesEvent {

    public ChapterPackageDownloadedEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String caption,
            final String title,
            final String type
    ) {
        super(sessionId, anonymous);

        event_id = "ChapterPackageDownloaded";

        // Caption and title are trimmed and type is lowercased; for example, " Unit 2 " becomes
        // "Unit 2" and "PDF" becomes "pdf". Null stays null, and put then leaves that key out.
        String cleaned_caption = caption != null ? caption.trim() : caption;
        String cleaned_title = title != null ? title.trim() : title;
        String cleaned_type = type != null ? type.toLowerCase() : type;

        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn)
                    .put("chapterCaption", cleaned_caption)
                    .put("chapterTitle", cleaned_title)
                    .put("resourceType", cleaned_type);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "Fallita impostazione payload.", ex);
        }

    }
}
