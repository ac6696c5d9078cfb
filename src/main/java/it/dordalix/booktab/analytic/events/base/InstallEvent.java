/*
 * Base event tagged "NewInstall" whose constructor gathers device details (Android id, brand and
 * model, CPU architecture, screen size and, on Jelly Bean or later, total RAM) into a JSON payload
 * and then queues itself through EventListener. The Runnable is invoked with run(), so everything
 * happens on the calling thread before the constructor returns.
 */
package it.dordalix.booktab.analytic.events.base;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.BaseEvent;
import it.dordalix.booktab.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe InstallEvent
 */
public class InstallEvent extends BaseEvent {

    /**
     * Reads total device memory in bytes from ActivityManager; MemoryInfo.totalMem exists only
     * from API 16, hence the version check at the call site.
     */
    private long getRAM() {
        ActivityManager aManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        aManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public InstallEvent(final Context context, String event, boolean sendWithWifi) {
		super(context, event, sendWithWifi);
		event_id = "NewInstall";

        // Builds the payload before queueing, so the queued event already carries it.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                payload = new JSONObject();

                WindowManager wm = (WindowManager) InstallEvent.this.context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				long ram = 0;
                // ram stays 0 on older releases, and the check below then leaves the "ram" key
                // out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ram = getRAM();
                }

				try {
                    // Resolution is width then height, for example 1080 and 1920 give "1080x1920";
                    // if a put throws, later keys are skipped but earlier ones remain.
                    payload.put("device_id", Settings.Secure.getString(InstallEvent.this.context.getContentResolver(), Settings.Secure.ANDROID_ID))
                            .put("model", Build.BRAND+" "+Build.MODEL)
                            .put("cpu", System.getProperty("os.arch"))
                            .put("resolution", size.x+"x"+size.y);
					if (ram > 0) {
						payload.put("ram", ram);
					}
                } catch (JSONException ex) {
					Log.e("fallita impostazione payload", ex.getMessage(), ex);
				}

                // The qualified field is used because the constructor parameter named event
                // shadows it.
                EventListener.getInstance(InstallEvent.this.context).queue(InstallEvent.this.event, true);
            }
        };

        // CREO IL PAYLOAD E ACCODO L'EVENTO NEL THREAD CHIAMANTE
        new Thread(r).run();

	}

}
