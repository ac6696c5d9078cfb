/*
 * Base event tagged "Update" recording the previous and new version numbers as ints. The payload
 * is built and the event queued through EventListener on the calling thread before the constructor
 * returns.
 */
package it.dordalix.booktab.analytic.events.base;

import android.content.Context;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.BaseEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe UpdateEvent
 */
public class UpdateEvent extends BaseEvent {

    public UpdateEvent(final Context context, String event, boolean sendWithWifi, final int oldversion, final int newversion) {
		super(context, event, sendWithWifi);
		event_id = "Update";

        Runnable r = new Runnable() {
            @Override
            public void run() {
                payload = new JSONObject();
                try {
                    // For example 41 and 42 give {"oldversion":41,"newversion":42}.
                    payload.put("oldversion", oldversion)
                        .put("newversion", newversion);
				} catch (JSONException ex) {
					Log.e("BTANALYTICS", "fallita impostazione payload", ex);
				}

                // Uses the two-argument queue call, as InstallEvent does, unlike the login, logout
                // and OS events.
                EventListener.getInstance(UpdateEvent.this.context).queue(UpdateEvent.this.event, true);
            }
        };

        // CREO IL PAYLOAD E ACCODO L'EVENTO NEL THREAD CHIAMANTE
        new Thread(r).run();

	}

}
