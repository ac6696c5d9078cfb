/*
 * Base event tagged "Login" whose payload holds the username and role; it is always created with
 * sendWithWifi true. The payload is built and the event queued through EventListener on the
 * calling thread before the constructor returns.
 */
package it.dordalix.booktab.analytic.events.base;

import android.content.Context;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.BaseEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe LoginEvent
 */
public class LoginEvent extends BaseEvent {

    public LoginEvent(final Context context, String event, final String username, final String role) {
		super(context, event, true);
        event_id = "Login";

        Runnable r = new Runnable() {
            @Override
            public void run() {
                payload = new JSONObject();
                try {
                    // With org.json a null username or role removes that key rather than storing
                    // null.
                    payload.put("username", username)
                            .put("role", role);
				} catch (JSONException ex) {
					Log.e("BTANALYTICS", "fallita impostazione payload", ex);
				}

                // Queues the inherited event field, not the shadowing constructor parameter.
                EventListener.getInstance(LoginEvent.this.context).queue(LoginEvent.this.event);
            }
        };

        // CREO IL PAYLOAD E ACCODO L'EVENTO NEL THREAD CHIAMANTE
        new Thread(r).run();

	}

}
