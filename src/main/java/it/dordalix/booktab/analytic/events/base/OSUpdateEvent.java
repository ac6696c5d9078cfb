/*
 * Base event tagged "OSUpdate" whose payload describes the running system in one "os" string. The
 * payload is filled first and the event then queued through EventListener, both on the calling
 * thread during construction.
 */
package it.dordalix.booktab.analytic.events.base;

import android.content.Context;
import android.os.Build;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.BaseEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe OSUpdateEvent
 */
public class OSUpdateEvent extends BaseEvent {

    public OSUpdateEvent(final Context context, String event, boolean sendWithWifi) {
		super(context, event, sendWithWifi);
		event_id = "OSUpdate";

        Runnable r = new Runnable() {
            @Override
            public void run() {
                payload = new JSONObject();
                try {
                    // Joins architecture and release, for example "aarch64" and "9" give "Android
                    // aarch64 9".
                    payload.put("os", "Android "+System.getProperty("os.arch")+" "+Build.VERSION.RELEASE);
				} catch (JSONException ex) {
					Log.e("BTANALYTICS", "fallita impostazione payload", ex);
				}

                // Queued even if the payload put failed, so the event may go out with an empty
                // payload.
                EventListener.getInstance(OSUpdateEvent.this.context).queue(OSUpdateEvent.this.event);
            }
        };

        // CREO IL PAYLOAD E ACCODO L'EVENTO NEL THREAD CHIAMANTE
        new Thread(r).run();

	}

}
