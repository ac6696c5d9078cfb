/*
 * Builds the event for a video opened in the player: id "VideoView" and a payload of the isbn and
 * the btbid passed in, with no unit or page.
 */
package it.dordalix.booktab.analytic.events.userinteraface;

import it.dordalix.booktab.analytic.events.UserInterfaceEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event for a video being opened in the player.
 */
public class VideoViewEvent extends UserInterfaceEvent {

    public VideoViewEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String btbid
    ) {
        super(sessionId, anonymous);

        // Written by EventListener.queue into the event column of the analytics table.
        event_id = "VideoView";

        payload = new JSONObject();
        try {
            payload
                    .put("isbn", isbn)
                    .put("btbid", btbid);
        } catch (JSONException ex) {
            Log.e("BTANALYTICS", "fallita impostazione payload", ex);
        }

    }
}
