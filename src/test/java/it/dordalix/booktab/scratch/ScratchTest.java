package it.dordalix.booktab.scratch;

import static it.dordalix.booktab.testutil.AppDriver.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
	}

	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "" + v.getId()) + " vis=" + v.getVisibility() + " tag=" + v.getTag() + (v instanceof android.widget.TextView ? " text=" + ((android.widget.TextView) v).getText() : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void tocVideo() {
		Intent intent = AppDriver.unitIntent("Grammatica degli animali", "9780000000001", 0);
		UnitNewActivity a = AppDriver.<UnitNewActivity>start(intent).get();
		it.dordalix.booktab.fragments.TocResourceFragment f = new it.dordalix.booktab.fragments.TocResourceFragment();
		f.setResource("9780000000001", "U01", 0);
		a.getFragmentManager().beginTransaction().replace(it.dordalix.booktab.R.id.vgsubmenu_left, f, "f_book_toc_resource").commit();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		dump(f.getView(), "");
		android.widget.GridView g = f.getView().findViewById(it.dordalix.booktab.R.id.resourcesgrid);
		g.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		g.layout(0, 0, 600, 800);
		dump(g, "G ");
		g.getChildAt(0).performClick();
		AppDriver.idleUntil(() -> false, 5000);
		System.out.println("STATE " + new it.dordalix.booktab.manager.UnitResourceManager(app()).getResourceStateNew("9780000000001", "U01", "U01", "video"));
		g.getChildAt(0).performClick();
		Intent v = AppDriver.nextStarted(a, 3000);
		System.out.println("VIDEO " + v + " " + (v == null ? null : v.getExtras()));
	}

	public void reader() {
		Intent intent = AppDriver.unitIntent("Grammatica degli animali", "9780000000001", 0);
		System.out.println("INTENT " + intent + " " + intent.getExtras());
		UnitNewActivity a = AppDriver.<UnitNewActivity>start(intent).get();
		AppDriver.idleUntil(() -> false, 3000);
		dump(a.getWindow().getDecorView(), "");
	}
}
