package it.dordalix.booktab.fragments;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.core.WaitingItem;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.manager.StateWaitingManager;
import it.dordalix.booktab.manager.VirtualClassroomManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.LoggedInShelf;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.vcr.activity.VirtualClassAdminActivity;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The virtual classes of a book (class 101 "3A Italiano" on 9780000000001, of docente and
 * studente), in the classes panel as its menu row opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassiVirtualiFragmentTest {

	private static final String BOOK = "9780000000001";

	@Test
	public void theTeacherPushesToTheClassAndAnotherDevicePullsIt() {
		String page = "U01-" + UUID.randomUUID();
		BookGridNewActivity shelf = bookmarkForThePublicClass(page);
		assertEquals("3A Italiano", ((TextView) shelf.findViewById(R.id.tv_classivirtuali_row_nome)).getText().toString());
		assertEquals("101", new VolumeManager(app()).getVirtualClassId(BOOK));
		assertTrue(new VolumeManager(app()).isVirtualClassActive(BOOK, "101"));

		shelf.findViewById(R.id.view_push).performClick();
		// once the server has it, the app refreshes the book's class list
		VirtualClassroomManager manager = new VirtualClassroomManager((BooktabApplication) app());
		assertTrue("push not done", AppDriver.idleUntil(
				() -> manager.getClassrooms(BOOK).get(0).getUpdated().after(manager.getClassrooms(BOOK).get(0).getCreated()), 5000));
		assertTrue(ShadowToast.showedToast("Stato pushato sulla classe"));
		assertTrue(TestBackend.server().classSave("docente@example.com", "101").contains(page));

		// the class changed after this device's last sync, and this device never pulled it: it
		// offers the pull, which takes the whole class
		app().getSharedPreferences("classivirtuali", Context.MODE_PRIVATE).edit().putLong("101", 1).commit();
		// the classes menu now lists the book, whose row opens its classes
		shelf.onOpenClassiVirtuali();
		TextView book = shelf.findViewById(R.id.tv_volume_title);
		assertEquals("Grammatica degli animali", book.getText().toString());
		((View) book.getParent()).performClick();
		AppDriver.idleUntil(() -> shelf.findViewById(R.id.tv_classivirtuali_row_nome) != null, 5000);
		assertTrue(shelf.findViewById(R.id.view_pull).isShown());
		shelf.findViewById(R.id.view_pull).performClick();
		assertTrue("nothing pulled", AppDriver.idleUntil(
				() -> app().getSharedPreferences("classivirtuali", Context.MODE_PRIVATE).getLong("101", 0) > 1, 5000));
		assertNull("the pull reported a failure", ShadowAlertDialog.getLatestAlertDialog());
		// the class's bookmark waits for its unit to be downloaded
		List<WaitingItem> waiting = new StateWaitingManager(app()).getVirtualClassQueue(BOOK, "U01");
		assertTrue(waiting.stream().anyMatch(item -> item.getPayload().contains(page)));
	}

	@Test
	public void aPushTheServerRefusesKeepsTheChangesForTheNextOne() {
		BookGridNewActivity shelf = bookmarkForThePublicClass("U01-" + UUID.randomUUID());
		// meanwhile the teacher was taken out of the class
		Runnable rejoin = TestBackend.server().leaveClass("docente@example.com", "101");
		try {
			shelf.findViewById(R.id.view_push).performClick();
			AppDriver.idleUntil(() -> false, 2000);
		} finally {
			rejoin.run();
		}
		assertTrue(new StateQueueManager(app()).hasQueue("101"));
	}

	@Test
	public void manageOpensTheClassPagesInTheBrowser() {
		BookGridNewActivity shelf = LoggedInShelf.open("docente@example.com", "docente", "teacher");
		ClassiVirtualiFragment classes = new ClassiVirtualiFragment();
		classes.setVolumeId(BOOK);
		shelf.onOpenFragment(classes, ClassiVirtualiFragment.FRAGMENT_TAG_NAME);
		AppDriver.idleUntil(() -> shelf.findViewById(R.id.btn_activate_vcr).isShown(), 5000);

		shelf.findViewById(R.id.btn_activate_vcr).performClick();
		Intent admin = AppDriver.nextStarted(shelf, 1000);
		assertEquals(VirtualClassAdminActivity.class.getName(), admin.getComponent().getClassName());
		VirtualClassAdminActivity page = AppDriver.<VirtualClassAdminActivity>start(admin).get();
		Intent browser = AppDriver.nextStarted(page, 5000);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(TestBackend.server().baseUrl() + "/pages/v2/classes/" + BOOK + "?session="));
		assertTrue(page.isFinishing());
	}

	/**
	 * The teacher's panel of the book's classes, as the row of the classes menu opens it: class
	 * 101 chosen for the book, a bookmark set in the reader on this page of U01, the class made
	 * public.
	 */
	private static BookGridNewActivity bookmarkForThePublicClass(String page) {
		BookGridNewActivity shelf = LoggedInShelf.open("docente@example.com", "docente", "teacher");
		ClassiVirtualiFragment classes = new ClassiVirtualiFragment();
		classes.setVolumeId(BOOK);
		shelf.onOpenFragment(classes, ClassiVirtualiFragment.FRAGMENT_TAG_NAME);
		AppDriver.idleUntil(() -> shelf.findViewById(R.id.tv_classivirtuali_row_nome) != null, 5000);
		((CompoundButton) shelf.findViewById(R.id.rb_classivirtuali_row)).setChecked(true);
		new StateQueueManager(app()).queue("101", page, "create", "bookmark", BOOK, "U01", page);
		((CompoundButton) shelf.findViewById(R.id.switch_button_activate_public_state)).setChecked(true);
		return shelf;
	}
}
