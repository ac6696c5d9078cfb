package it.dordalix.booktab.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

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

	/**
	 * Lets the app bind this service of its manifest, as the system would: created once, the
	 * binder it returns is handed to whoever binds it; held here as the system holds it.
	 */
	private static final java.util.List<android.app.Service> sServices = new java.util.ArrayList<>();

	public static <T extends android.app.Service> T serveBindings(Class<T> service) {
		Intent intent = new Intent(app(), service);
		T created = Robolectric.buildService(service, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), created.onBind(intent));
		sServices.add(created);
		return created;
	}
}
