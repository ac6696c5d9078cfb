package it.dordalix.booktab.testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.activity.MainActivity;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.activity.UnitsGridActivity;
import it.dordalix.booktab.fragments.TocResourceFragment;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.service.ResourceDownloaderService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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
		BookGridNewActivity activity = shelf();
		idleUntil(() -> new VolumeManager(app()).getVolumesCount() > 0, 10000);
		return activity;
	}

	/**
	 * A phone with its storage mounted and room on it, whose system binds the app's download
	 * service for it.
	 */
	public static void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		bindable(ResourceDownloaderService.class);
	}

	/**
	 * From the launcher to the reader: the book's cover, then the unit at this position of its
	 * grid, downloaded if needed; returns the reader's intent, as the grid starts it.
	 */
	public static Intent unitIntent(String title, String isbn, int position) {
		UnitsGridActivity grid = openBook(title, isbn);
		cell(grid, position).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		grid.getFragmentManager().executePendingTransactions();
		Intent reader = nextStarted(grid, 20000);
		if (reader == null) throw new AssertionError("the unit did not open");
		return reader;
	}

	/** From the launcher to the shelf, allowing storage if the app asks for it. */
	public static BookGridNewActivity shelf() {
		return shelfScreen().get();
	}

	/** The same, with the screen's controller, to leave it as the user does. */
	public static ActivityController<BookGridNewActivity> shelfScreen() {
		boolean asks = app().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED;
		MainActivity main = AppDriver.<MainActivity>start(launcherIntent()).get();
		if (asks) grantStorage(main);
		Intent shelf = nextStarted(main, 10000);
		if (shelf == null) throw new AssertionError("MainActivity opened no shelf");
		return AppDriver.start(shelf);
	}

	/** From the launcher to the shelf, a tap on the book's cover and the grid it opens. */
	public static UnitsGridActivity openBook(String title, String isbn) {
		BookGridNewActivity shelf = shelf();
		tapCover(shelf, title);
		Intent intent = nextStarted(shelf, 10000);
		assertNotNull("the cover opened nothing", intent);
		assertEquals(isbn, intent.getStringExtra("volumeId"));
		return AppDriver.<UnitsGridActivity>start(intent).get();
	}

	/** Taps the shelf's cover with this title. */
	public static void tapCover(BookGridNewActivity shelf, String title) {
		View[] cell = new View[1];
		idleUntil(() -> (cell[0] = cover(shelf.getWindow().getDecorView(), title)) != null, 10000);
		assertNotNull("no cover " + title, cell[0]);
		GridView grid = (GridView) cell[0].getParent();
		int position = grid.getFirstVisiblePosition() + grid.indexOfChild(cell[0]);
		grid.performItemClick(cell[0], position, grid.getItemIdAtPosition(position));
	}

	public static View cover(View view, String title) {
		if (view.getId() == R.id.dgv_books && view.isShown()) {
			ViewGroup grid = (ViewGroup) view;
			for (int i = 0; i < grid.getChildCount(); i++) {
				TextView t = grid.getChildAt(i).findViewById(R.id.title);
				if (t != null && title.contentEquals(t.getText())) return grid.getChildAt(i);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = cover(((ViewGroup) view).getChildAt(i), title);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static GridView units(UnitsGridActivity grid) {
		GridView units = grid.findViewById(R.id.gv_units);
		units.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		units.layout(0, 0, 1280, 800);
		return units;
	}

	public static View cell(UnitsGridActivity grid, int position) {
		GridView units = units(grid);
		return units.getChildAt(position - units.getFirstVisiblePosition());
	}

	/**
	 * Like idleUntil, with the main looper's clock moving on as a phone's does, so that layout
	 * frames and delayed posts run too.
	 */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		return idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}, timeoutMs);
	}

	/**
	 * The grid of the reader's resource index at this position of the unit's list, shown as
	 * TocFragment shows it (in the left submenu) and laid out, so that its cells exist.
	 */
	public static GridView tocResources(UnitNewActivity reader, String isbn, String unitId, int index) {
		TocResourceFragment fragment = new TocResourceFragment();
		fragment.setResource(isbn, unitId, index);
		reader.getFragmentManager().beginTransaction().replace(R.id.vgsubmenu_left, fragment, "f_book_toc_resource").commit();
		// the fragment fills its grid 200 ms after it is shown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		GridView grid = fragment.getView().findViewById(R.id.resourcesgrid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 600, 800);
		return grid;
	}
}
