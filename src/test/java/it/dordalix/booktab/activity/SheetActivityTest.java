/*
 * Drives SheetActivity under Robolectric through the exercise sheet of a downloaded unit. Each
 * test builds the sheet intent from the reader's unit intent and opens it with open(). It then
 * acts on views found by the fixed ids SheetActivity gives them, and waits on the main looper for
 * asynchronous effects. drag() feeds hand-built DragEvents to a target. trigger() and
 * hiddenImage() pick the hidden exercise's button and image out of the page's children, and
 * colour() reads the select's drawn text colour. The before and after methods set and clear the
 * real-spinner-selection system property around every test.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.core.QueueItem;
import it.dordalix.booktab.element.Box;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.view.TickBox;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The interactive sheet of U01's first page link (inputs, ticks, a select, draggables, a hidden
 * image; a second sheet with the newer draggables), opened with the intent the reader sends for
 * the link once the unit is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SheetActivityTest {

	/**
	 * Volume id passed to getActionHandler; it also forms part of the old preference file name and
	 * key prefix used in the migration test.
	 */
	private static final String BOOK = "9780000000001";
	// the views' ids as SheetActivity numbers them
	private static final int INPUT = 65432, RIGHT_TICK = 11000, WRONG_TICK = 11001, SELECT = 10000;
	/**
	 * On the second sheet, FIRST_LABEL + 1 is the second label. Each label's correct target is the
	 * one with the same offset: FIRST_TARGET for the first label and SECOND_TARGET for the second.
	 */
	private static final int FIRST_LABEL = 32100, FIRST_TARGET = 32200, SECOND_TARGET = 32201;

	@Before
	public void phone() {
		// the phone's spinner tells its listener of a selection once, from its layout
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The backend is started on the application before AppDriver.phone prepares the device.
		TestBackend.start(app());
		AppDriver.phone();
	}

	@After
	public void spinners() {
		// System properties are JVM-wide, so clearing this one keeps it from reaching later test
		// classes in the same run.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void verifyColoursTheAnswersSolutionFillsThemResetClearsThem() {
		// open() has already created the activity and idled it, so the views below exist and the
		// setup is over.
		SheetActivity sheet = open(sheetIntent()).get();
		EditText input = sheet.findViewById(INPUT);
		TickBox right = sheet.findViewById(RIGHT_TICK), wrong = sheet.findViewById(WRONG_TICK);
		Spinner select = sheet.findViewById(SELECT);
		View gatto = sheet.findViewById(FIRST_LABEL);
		// The input, the labels and the hidden exercise share this container. Assertions on
		// gatto's parent compare against it to mean "back in its place".
		ViewGroup page = (ViewGroup) input.getParent();

		input.setText("cane");
		// Checking right then wrong leaves only wrong checked. Verify then draws wrong with the
		// red track and right with the black one.
		right.performClick();
		wrong.performClick();
		assertFalse("the two ticks are one choice", right.isChecked());
		// Position 2 shows "sedia", a wrong answer that verify colours red. The solution later
		// selects "cane".
		select.setSelection(2);
		// Dropping gatto on SECOND_TARGET is a wrong placement, so verify moves it back to page.
		drag(gatto, sheet.findViewById(SECOND_TARGET));
		trigger(page).performClick();
		ImageView hidden = hiddenImage(page);
		assertEquals(View.VISIBLE, hidden.getVisibility());

		sheet.findViewById(R.id.show_verify).performClick();
		// Colouring happens asynchronously, so this waits up to 5 s for the drawn colour. colour()
		// returns 0 until the view is drawn.
		AppDriver.runUntil(() -> colour(select) == Color.RED, 5000);
		assertEquals("sedia", ((TextView) select.getSelectedView()).getText().toString());
		assertEquals(Color.RED, colour(select));
		// The input uses BooktabApplication.RED, a value separate from the Color.RED that the
		// select's text shows.
		assertEquals(BooktabApplication.RED, input.getCurrentTextColor());
		assertEquals(R.drawable.spunta_traccia_rossa, wrong.getBackgroundResource());
		assertEquals(R.drawable.traccia_nera, right.getBackgroundResource());
		assertSame("a label on the wrong target goes back", page, gatto.getParent());

		// The solution replaces every answer with the right one: "gatto" in the input, the right
		// tick checked in blue, and gatto placed on FIRST_TARGET.
		sheet.findViewById(R.id.show_result).performClick();
		AppDriver.runUntil(() -> colour(select) == Color.BLUE, 5000);
		assertEquals("cane", ((TextView) select.getSelectedView()).getText().toString());
		assertEquals("gatto", input.getText().toString());
		assertEquals(BooktabApplication.BLUE, input.getCurrentTextColor());
		assertTrue(right.isChecked());
		assertEquals(R.drawable.spunta_traccia_blu, right.getBackgroundResource());
		assertFalse(wrong.isChecked());
		assertEquals(FIRST_TARGET, ((View) gatto.getParent()).getId());
		assertEquals(View.VISIBLE, hidden.getVisibility());

		// Reset ends with the select back at position 0, whose text is empty, and the hidden image
		// INVISIBLE again.
		sheet.findViewById(R.id.reset).performClick();
		AppDriver.runUntil(() -> select.getSelectedItemPosition() == 0, 5000);
		assertEquals("", input.getText().toString());
		assertFalse(right.isChecked());
		assertEquals(R.drawable.traccia_nera, right.getBackgroundResource());
		assertEquals("", ((TextView) select.getSelectedView()).getText().toString());
		assertSame(page, gatto.getParent());
		assertEquals(View.INVISIBLE, hidden.getVisibility());
	}

	@Test
	public void answersAreKeptOnReopeningAndQueuedForTheCloud() {
		// a cloud save is the current one
		new AppManager((BooktabApplication) app()).setCurrentState("stato-1");
		Intent intent = sheetIntent();
		ActivityController<SheetActivity> first = open(intent);
		SheetActivity sheet = first.get();
		((EditText) sheet.findViewById(INPUT)).setText("gatto");
		sheet.findViewById(WRONG_TICK).performClick();
		((Spinner) sheet.findViewById(SELECT)).setSelection(2);
		drag(sheet.findViewById(FIRST_LABEL), sheet.findViewById(FIRST_TARGET));
		trigger((ViewGroup) sheet.findViewById(INPUT).getParent()).performClick();
		// The condition never holds, so this just runs the looper for 300 ms to let the saves
		// finish before teardown.
		AppDriver.runUntil(() -> false, 300);
		// Destroying the first activity means the second open, with the same intent, rebuilds
		// every answer from storage alone.
		first.pause().stop().destroy();

		SheetActivity again = open(intent).get();
		assertEquals("gatto", ((EditText) again.findViewById(INPUT)).getText().toString());
		assertTrue(((TickBox) again.findViewById(WRONG_TICK)).isChecked());
		assertFalse(((TickBox) again.findViewById(RIGHT_TICK)).isChecked());
		assertEquals(2, ((Spinner) again.findViewById(SELECT)).getSelectedItemPosition());
		assertEquals(FIRST_TARGET, ((View) again.findViewById(FIRST_LABEL).getParent()).getId());
		assertEquals(View.VISIBLE, hiddenImage((ViewGroup) again.findViewById(INPUT).getParent()).getVisibility());

		// Keyed by object UUID, so repeated entries for one exercise collapse into one. The sheet
		// has five distinct exercises, three of which are checked by content.
		Map<String, String> queued = new HashMap<>();
		for (QueueItem item : new StateQueueManager(app()).getQueue("stato-1")) {
			assertEquals("exercise_state", item.getClazz());
			queued.put(item.getObjectUUID(), item.getPayload());
		}
		assertEquals(5, queued.size());
		// The payload is passed as the failure message, so a mismatch prints what was queued.
		assertTrue(queued.get("E1"), queued.get("E1").contains("\"text\":\"gatto\""));
		assertTrue(queued.get("E2"), queued.get("E2").contains("\"selection\":\"sedia\""));
		assertTrue(queued.get("E4"), queued.get("E4").contains("\"target\":\"TG1\""));
	}

	@Test
	public void answersSavedByAnOlderVersionAreMovedToTheNewStoreAndShown() {
		Intent intent = sheetIntent();
		// an older version kept them under the sheet's place: book, unit, page, link, sheet
		String place = "#" + BOOK + "#U01#0#0#0";
		// The old file is named PREFS_NAME plus the book and "#U01". The key suffixes address the
		// first input, tick index 1 (the wrong one) and the first draggable. The draggable's value
		// is the id of the target it sits on.
		SharedPreferences old = app().getSharedPreferences(SheetActivity.PREFS_NAME + BOOK + "#U01", Context.MODE_PRIVATE);
		old.edit().putString(place + "#inpt#0", "gatto").putBoolean(place + "#tckbl#1", true)
				.putInt(place + "#drg#0", SECOND_TARGET).commit();

		SheetActivity sheet = open(intent).get();
		assertEquals("gatto", ((EditText) sheet.findViewById(INPUT)).getText().toString());
		assertTrue(((TickBox) sheet.findViewById(WRONG_TICK)).isChecked());
		assertEquals(SECOND_TARGET, ((View) sheet.findViewById(FIRST_LABEL).getParent()).getId());
		// The migration empties the old file, so the move happens only once.
		assertTrue(old.getAll().isEmpty());
	}

	@Test
	public void sendingTheSheetMailsItsPictureThroughTheServer() {
		Intent intent = sheetIntent();
		// The logged-in account supplies the sender address asserted below.
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		SheetActivity sheet = open(intent).get();
		// The count is taken after opening, so the wait below reacts only to this send.
		int sent = TestBackend.server().mails().size();

		send(sheet, "docente@example.com");
		AppDriver.idleUntil(() -> TestBackend.server().mails().size() > sent, 10000);
		// the answer reaches the app after the server has kept the mail
		AppDriver.idleUntil(() -> "Mail inviata correttamente!".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals("Mail inviata correttamente!", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> mails = TestBackend.server().mails();
		Map<String, String> mail = mails.get(mails.size() - 1);
		assertEquals("studente@example.com", mail.get("email_sender"));
		assertEquals("docente@example.com", mail.get("email_receiver"));
		assertEquals("Ecco la scheda", mail.get("message"));
		// The filename field carries an HTML page that embeds the sheet's picture as a base64 JPEG
		// data URI.
		assertTrue(mail.get("filename").startsWith("<html><head><title>Booktab</title></head><body><p><img src=\"data:image/jpeg;base64,"));
	}

	@Test
	public void aBadRecipientGetsTheServersReasonAndNothingIsSent() {
		Intent intent = sheetIntent();
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		SheetActivity sheet = open(intent).get();
		int sent = TestBackend.server().mails().size();

		// A recipient with no domain is refused. The dialog shows the app's prefix followed by the
		// reason the server gives.
		send(sheet, "docente");
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		assertEquals("Errore durante l'invio della mail: email destinatario non valida",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// An unchanged count proves the refused mail was not stored.
		assertEquals(sent, TestBackend.server().mails().size());
	}

	@Test
	public void theSecondBulletOpensTheSheetWithTheNewerDraggablesAndTheBarClosesIt() {
		SheetActivity sheet = open(sheetIntent()).get();
		assertTrue("the close item needs an action bar", sheet.getActionBar() != null && sheet.getActionBar().isShowing());
		ViewGroup bullets = sheet.findViewById(R.id.multisheetbar);
		// The bullets bar is shown because the link holds two sheets, one bullet each.
		assertEquals(View.VISIBLE, ((View) sheet.findViewById(R.id.multisheetbarcnt)).getVisibility());
		assertEquals(2, bullets.getChildCount());

		// Switching sheets reuses the same ids, so FIRST_LABEL now finds "zampa" and FIRST_LABEL +
		// 1 finds "coda".
		bullets.getChildAt(1).performClick();
		TextView zampa = sheet.findViewById(FIRST_LABEL);
		assertEquals("zampa", zampa.getText().toString());
		assertEquals("coda", ((TextView) sheet.findViewById(FIRST_LABEL + 1)).getText().toString());
		ViewGroup page = (ViewGroup) zampa.getParent();
		drag(zampa, sheet.findViewById(SECOND_TARGET));
		// The drop is applied at once, so zampa already sits on coda's target before verify.
		assertEquals(SECOND_TARGET, ((View) zampa.getParent()).getId());

		sheet.findViewById(R.id.show_verify).performClick();
		assertSame("zampa goes back from coda's target", page, zampa.getParent());
		sheet.findViewById(R.id.show_result).performClick();
		assertEquals(FIRST_TARGET, ((View) zampa.getParent()).getId());
		assertEquals(SECOND_TARGET, ((View) sheet.findViewById(FIRST_LABEL + 1).getParent()).getId());

		// Clicking the action bar's close item finishes the activity.
		shadowOf(sheet).clickMenuItem(R.id.mn_close);
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void aBoxLinkingToAUnitNotDownloadedHandsItBackToBeDownloaded() {
		SheetActivity sheet = open(sheetIntent()).get();
		((ViewGroup) sheet.findViewById(R.id.multisheetbar)).getChildAt(1).performClick();
		ViewGroup page = (ViewGroup) sheet.findViewById(FIRST_LABEL).getParent();
		View box = null;
		for (int i = 0; i < page.getChildCount(); i++) {
			// The Box is found by its tag. If several children carry one, the last is kept.
			if (page.getChildAt(i).getTag() instanceof Box) box = page.getChildAt(i);
		}
		assertNotNull("the sheet shows no box", box);
		box.performClick();

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Il collegamento porta a un capitolo che non hai scaricato. Vuoi farlo adesso?", shadowOf(offer).getMessage().toString());
		// Accepting finishes the sheet with RESULT_FIRST_USER and "unitId" U02, handing the unit
		// back to the caller. The idle runs the posted work before the checks.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(sheet.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(sheet).getResultCode());
		assertEquals("U02", shadowOf(sheet).getResultIntent().getStringExtra("unitId"));
	}

	/** The intent the reader sends for U01's first page, first link, its first sheet. */
	static Intent sheetIntent() {
		// Only the reader intent's "unitId" extra is used. Page, link and sheet are all index 0.
		Intent reader = AppDriver.unitIntent("Grammatica degli animali", BOOK, 0);
		return SheetActivity.getActionHandler(app(), BOOK, reader.getStringExtra("unitId"), 0, 0, 0);
	}

	/** The sheet opened, a second later (what the sheet sets up while it opens is not a user's change). */
	private static ActivityController<SheetActivity> open(Intent intent) {
		ActivityController<SheetActivity> sheet = AppDriver.start(intent);
		// The sheet restores and sets up its views during this 1.2 s, so the tests' own changes
		// come after it.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		return sheet;
	}

	/** Sends the sheet from its toolbar to this recipient, with a note. */
	private static void send(SheetActivity sheet, String recipient) {
		sheet.findViewById(R.id.sendpdf).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.recipient)).setText(recipient);
		((EditText) form.findViewById(R.id.mailcontent)).setText("Ecco la scheda");
		// The form sends on its neutral button.
		form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	/** A finger down on the piece, then the system's drag events to the target it is let go on. */
	private static void drag(View piece, View target) {
		// Waits up to 3 s for layout, so the touch at (5, 5) falls inside a measured piece.
		AppDriver.runUntil(() -> piece.getWidth() > 0, 3000);
		piece.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			// DragEvent has no public way to build one, so each event is obtained and its fields
			// are set by reflection. mLocalState tells the target which piece is dropped, and
			// mDragResult marks the drop as accepted.
			DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
			ReflectionHelpers.setField(event, "mAction", action);
			ReflectionHelpers.setField(event, "mLocalState", piece);
			ReflectionHelpers.setField(event, "mDragResult", true);
			// All three events go only to the target, in the order started, drop, ended.
			target.dispatchDragEvent(event);
		}
	}

	/** The hidden exercise's tap area. */
	private static View trigger(ViewGroup page) {
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof ImageButton) return page.getChildAt(i);
		}
		throw new AssertionError("no hidden exercise");
	}

	/** The image the hidden exercise shows. */
	private static ImageView hiddenImage(ViewGroup page) {
		for (int i = 0; i < page.getChildCount(); i++) {
			View v = page.getChildAt(i);
			// ImageButton is itself an ImageView, so it is excluded to reach the plain image.
			if (v instanceof ImageView && !(v instanceof ImageButton)) return (ImageView) v;
		}
		throw new AssertionError("the hidden image is not shown");
	}

	/** The colour of the select's chosen option as drawn (0 before it is drawn). */
	private static int colour(Spinner select) {
		// Returning 0 before drawing never matches RED or BLUE, so the waits keep polling.
		return select.getSelectedView() == null ? 0 : ((TextView) select.getSelectedView()).getCurrentTextColor();
	}
}
