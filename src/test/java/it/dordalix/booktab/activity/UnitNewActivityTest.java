package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import it.dordalix.booktab.R;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Reading a booktab unit, the sample book's U01 opened from its cover on the shelf: its pages,
 * the links and boxes over them, the page audio, text areas and linkers, the extra contents.
 * On a landscape tablet, where pages show two by two after the first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class UnitNewActivityTest {

	private static final String TITLE = "Grammatica degli animali";
	private static final String ISBN = "9780000000001";

	private ActivityController<UnitNewActivity> controller;

	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
	}

	@After
	public void close() {
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void aUnitShowsItsPagesAndASwipeTurnsThemAndTheShelfReopensThere() {
		UnitNewActivity reader = open(AppDriver.unitIntent(TITLE, ISBN, 0));
		assertEquals(4, reader.getUnit().getPages().size());
		assertEquals(TITLE + " | 1", reader.getTitle().toString());

		swipe(reader, 1100, 200);
		assertEquals(TITLE + " | 2 - 3", reader.getTitle().toString());
		swipe(reader, 1100, 200);
		assertEquals(TITLE + " | 4", reader.getTitle().toString());

		// back to the shelf: the book's ribbon reopens the unit at that spread
		reader.onBackPressed();
		controller.pause().stop().destroy();
		controller = null;
		BookGridNewActivity shelf = AppDriver.shelf();
		View[] ribbon = new View[1];
		AppDriver.idleUntil(() -> (ribbon[0] = ribbon(shelf)) != null, 10000);
		ribbon[0].performClick();
		Intent grid = AppDriver.nextStarted(shelf, 5000);
		assertEquals(3, grid.getIntExtra("pageId", -1));
		UnitsGridActivity units = AppDriver.<UnitsGridActivity>start(grid).get();
		reader = open(AppDriver.nextStarted(units, 5000));
		assertEquals(TITLE + " | 4", reader.getTitle().toString());
	}

	/** Starts the reader and shows it on the screen. */
	private UnitNewActivity open(Intent intent) {
		assertNotNull("the unit did not open", intent);
		controller = AppDriver.start(intent);
		display(controller.get(), 300);
		return controller.get();
	}

	/**
	 * The screen at work for ms milliseconds: time passes and the window is drawn every frame, as
	 * the display draws it (under Robolectric nothing draws the window).
	 */
	private static void display(UnitNewActivity reader, int ms) {
		View root = reader.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(new Canvas(screen));
		}
	}

	/** A finger drawn sideways across the page, from x1 to x2, half way down the screen. */
	private static void swipe(UnitNewActivity reader, int x1, int x2) {
		long down = SystemClock.uptimeMillis();
		int y = 600;
		reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			reader.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
		}
		reader.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y, 0));
		display(reader, 1000);
	}

	private static View ribbon(BookGridNewActivity shelf) {
		View cover = AppDriver.cover(shelf.getWindow().getDecorView(), TITLE);
		View ribbon = cover == null ? null : cover.findViewById(R.id.last_viewed_book_ribbon);
		return ribbon != null && ribbon.getVisibility() == View.VISIBLE ? ribbon : null;
	}
}
