/*
 * Base event tagged "Logout" whose payload holds only the username; it is always created with
 * sendWithWifi true. The payload is built and the event queued on the calling thread, in that
 * order, before the constructor returns.
 */
package it.dordalix.booktab.analytic.events.base;

import android.content.Context;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.BaseEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe LogoutEvent
 */
public class LogoutEvent extends BaseEvent {

    public LogoutEvent(final Context context, String event, final String username) {
		super(context, event, true);
		event_id = "Logout";

        Runnable r = new Runnable() {
            @Override
            public void run() {
                payload = new JSONObject();
                try {
                    // A null username leaves the payload empty, since org.json put removes the
                    // key.
                    payload.put("username", username);
				} catch (JSONException ex) {
					Log.e("BTANALYTICS", "fallita impostazione payload", ex);
				}

                EventListener.getInstance(LogoutEvent.this.context).queue(LogoutEvent.this.event);
            }
        };

        // CREO IL PAYLOAD E ACCODO L'EVENTO NEL THREAD CHIAMANTE
        new Thread(r).run();

	}

}
