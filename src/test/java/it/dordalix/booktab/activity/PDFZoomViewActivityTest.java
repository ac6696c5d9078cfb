/*
 * Opens the unit reader on a book, taps the first resource in the index of unit U01 to get the PDF
 * viewer's intent, and checks that a pen stroke on the page's annotation layer outlives the
 * viewer. shown draws the page and returns its ink layer; clickText presses a toolbar button by
 * its label; stroke sends one touch gesture. The same intent is started a second time, so the
 * stroke must come back in a new activity, not from the first one's views.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import it.dordalix.booktab.view.SvgDrawableView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The PDF zoom viewer on the unit's worksheet, opened from the reader's index of resources: the
 * PDF shows with a layer of annotations over its page, which keeps what the pen draws.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFZoomViewActivityTest {

	private static final String BOOKTAB = "9780000000001";

	@Before
	public void phone() {
		TestBackend.start(app());
		// A phone screen is set before any activity starts, so the reader and the viewer are laid
		// out for it.
		AppDriver.phone();
	}

	@Test
	public void aPdfOfTheIndexOpensAndKeepsAPenStroke() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		AppDriver.tocResources(reader, BOOKTAB, "U01", 2).getChildAt(0).performClick();
		Intent intent = AppDriver.nextStarted(reader, 3000);
		// The tap on the index row must lead to the PDF viewer and not to another resource screen.
		assertEquals(PDFZoomViewActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<PDFZoomViewActivity> controller = AppDriver.start(intent);
		PDFZoomViewActivity pdf = controller.get();
		SvgDrawableView ink = shown(pdf);
		// The page starts with no strokes, so the count of one checked later comes from this test.
		assertEquals(0, ink.getTratti().size());

		// "Penna", a stroke on the page, "Fine"
		clickText(pdf, "Penna");
		stroke(ink);
		pdf.findViewById(R.id.penbar).findViewById(R.id.btn_done).performClick();
		assertEquals(1, ink.getTratti().size());
		// The first viewer goes through pause, stop and destroy, so the stroke must outlast the
		// activity that drew it.
		controller.pause().stop().destroy();

		// opened again, the page shows the stroke
		PDFZoomViewActivity again = AppDriver.<PDFZoomViewActivity>start(intent).get();
		// A new viewer from the same intent shows exactly the one stroke, not none and not a copy.
		assertEquals(1, shown(again).getTratti().size());
	}

	/** The viewer drawn on the screen; the ink layer of its first page. */
	private static SvgDrawableView shown(PDFZoomViewActivity pdf) {
		// Letting the main looper run for 100 ms first lets posted work finish before the page is
		// drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View page = pdf.findViewById(R.id.view);
		// The page is drawn into a throwaway bitmap of its own size, and the ink layer is looked
		// up only after this draw.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		SvgDrawableView ink = pdf.findViewById(55400);
		assertNotNull("no annotations layer over the page", ink);
		return ink;
	}

	private static void stroke(View view) {
		long t = SystemClock.uptimeMillis();
		// One gesture goes from (20,20) through (60,40) to (100,80), ten apart, with every event
		// sharing the down time t; one down-to-up sequence is the single stroke counted after
		// "Fine".
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 80, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 80, 0));
	}

	private static void clickText(PDFZoomViewActivity pdf, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Only the toolsbar is searched, so matching labels elsewhere on screen cannot be clicked;
		// the first match is used.
		pdf.findViewById(R.id.toolsbar).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no " + text, found.size() > 0);
		found.get(0).performClick();
	}
}
