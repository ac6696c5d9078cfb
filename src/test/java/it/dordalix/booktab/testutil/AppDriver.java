package it.dordalix.booktab.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.manager.VolumeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app the way a user does: launches the manifest's launcher activity, grants the
 * storage permission it asks for, waits for background HTTP answers on the main looper and
 * follows the activities the app starts.
 */
public final class AppDriver {

	private AppDriver() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The intent the launcher sends: the manifest's MAIN/LAUNCHER activity.
	 */
	public static Intent launcherIntent() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (intent == null) throw new AssertionError("no launcher activity in the manifest");
		return intent;
	}

	/**
	 * Starts the activity that the intent names, as the system would.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Answers the storage permission request as a user who allows it.
	 */
	public static void grantStorage(Activity activity) {
		// the system's permission dialog, which the activity asked for
		Intent request = shadowOf(activity).getNextStartedActivity();
		if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
			throw new AssertionError("the storage permission was not asked for: " + request);
		}
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(app()).grantPermissions(permissions);
		activity.onRequestPermissionsResult(10, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
	}

	/**
	 * Runs the main looper until the condition holds, at most timeoutMs.
	 */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/**
	 * The next activity the app started from this one, waiting for it at most timeoutMs.
	 */
	public static Intent nextStarted(Activity from, long timeoutMs) {
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	/** The services made bindable, kept running as the system keeps a bound service. */
	private static final Map<Class<?>, Service> sBound = new HashMap<>();

	/**
	 * Lets the app bind its own service as the system would: the service is created and its binder
	 * handed to whoever binds it (under Robolectric a bind otherwise connects to a null binder).
	 */
	public static <S extends Service> S bindable(Class<S> type) {
		S service = Robolectric.buildService(type).create().get();
		sBound.put(type, service);
		Intent intent = new Intent(app(), type);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
		return service;
	}

	/**
	 * The shelf as the user reaches it: the launcher, the storage permission allowed, then the
	 * activity MainActivity hands over to, with its first book list loaded.
	 */
	public static BookGridNewActivity openShelf() {
		Activity main = start(launcherIntent()).get();
		grantStorage(main);
		Intent shelf = nextStarted(main, 10000);
		if (shelf == null) throw new AssertionError("MainActivity opened no shelf");
		BookGridNewActivity activity = AppDriver.<BookGridNewActivity>start(shelf).get();
		idleUntil(() -> new VolumeManager(app()).getVolumesCount() > 0, 10000);
		return activity;
	}
}
