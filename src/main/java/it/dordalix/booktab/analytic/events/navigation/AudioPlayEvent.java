/*
 * Builds an "AudioPlay" navigation event carrying the book isbn and a btbid. Unlike the other
 * navigation events, which only fill their payload, it also queues itself on the EventListener
 * from inside its own constructor.
 */
package it.dordalix.booktab.analytic.events.navigation;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.NavigationEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayEvent extends NavigationEvent {

    public AudioPlayEvent(
            final String sessionId,
            final boolean anonymous,
            final String isbn,
            final String btbid
    ) {
        super(sessionId, anonymous);

        event_id = "AudioPlay";

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                payload = new JSONObject();
                try {
                    payload
                            .put("isbn", isbn)
                            .put("btbid", btbid);
                } catch (JSONException ex) {
                    Log.e("BTANALYTICS", "fallita impostazione payload", ex);
                }

                // This runs after the try block, so the event is queued even when a put failed and
                // the payload is partial. The listener is looked up through the inherited context
                // field.
                EventListener.getInstance(context).queue(event);
            }
        };

        // run() executes the task on the calling thread
        Thread t = new Thread(runnable);
        t.run();

    }
}
