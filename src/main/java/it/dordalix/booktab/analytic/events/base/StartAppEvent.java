/*
 * Base event tagged "StartApp" whose payload carries the OS string and, when one is available, the
 * last known location. The payload is filled on the calling thread and the event queued through
 * EventListener before the constructor returns. Location lookup is best effort: no enabled
 * provider, no stored fix or any exception just leaves the "geo" key out.
 */
package it.dordalix.booktab.analytic.events.base;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.BaseEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe StartAppEvent
 */
public class StartAppEvent extends BaseEvent {

    public StartAppEvent(final Context context, String event, boolean sendWithWifi) {
		super(context, event, sendWithWifi);
		event_id = "StartApp";

        Runnable r = new Runnable() {
            @Override
            public void run() {
                payload = new JSONObject();
                try {
                    // Same "os" format as OSUpdateEvent, for example "Android aarch64 9".
                    payload.put("os", "Android "+System.getProperty("os.arch")+" "+Build.VERSION.RELEASE);
				} catch (JSONException ex) {
					Log.e("BTANALYTICS", "fallita impostazione payload", ex);
				}

                // Any exception here, such as a SecurityException when location permission is
                // missing, is caught so the event is still queued.
                try {
                    LocationManager locManager = (LocationManager) StartAppEvent.this.context.getSystemService(Context.LOCATION_SERVICE);
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    // The true argument limits the choice to enabled providers; coarse accuracy
                    // and low power steer it towards cheap ones.
                    String locProvider = locManager.getBestProvider(criteria, true); //enabledOnly

                    if (locProvider != null) {
                        // Returns a cached fix without starting updates, and may be null if the
                        // provider has none.
                        Location location = locManager.getLastKnownLocation(locProvider);
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            // Stored as [latitude, longitude], for example [45.46, 9.19].
                            JSONArray geo = new JSONArray();
                            geo.put(latitude);
                            geo.put(longitude);
                            payload.put("geo", geo);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("BTANALYTICS", "fallita impostazione payload geo", ex);
                }

                // Reached on every path, with or without "geo".
                EventListener.getInstance(StartAppEvent.this.context).queue(StartAppEvent.this.event);
            }
        };

        // CREO IL PAYLOAD E ACCODO L'EVENTO NEL THREAD CHIAMANTE
        new Thread(r).run();

	}

}
