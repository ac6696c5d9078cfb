/*
 * Opens QTI items in ExerciseActivity through the intents that ExerciseActivity.getActionHandler
 * builds from the book, the unit, page 0, a link index and an item order. Each test then drives
 * the item's views with clicks, typed text, drops and selection-menu taps, and checks colours,
 * checked states, texts and mark drawables after the verify, result and reset buttons. Before each
 * test the backend is started for the app and the driver switches to phone mode. item() looks up
 * the unit id once and keeps its controller in `opened`, so a test can destroy an item and open it
 * again. The helpers below stand in for the finger: drag drops, menu taps over a selection, the
 * correction dialog, and reading the marks layer.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The QTI item of U01's first page (a choice, a text entry and an inline choice, a sheet below), and the items of
 * the page's other QTI link, one for each other interaction (hotspots, a choice of several, words dragged into
 * gaps, words of a text to mark, in colours, in bold, or to correct, a choice of several matched whole), opened
 * with the intent the reader sends for their link once the unit is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseActivityTest {

	/**
	 * ISBN used by every exercise intent and by AppDriver.unitIntent.
	 */
	private static final String BOOK = "9780000000001";
	/**
	 * SHEET_LINK, QTI_LINK and ITEMS_LINK are link indexes passed as getActionHandler's fifth
	 * argument. BOTTOM_INPUT is the view id of the editable field inside rl_qti_bottom, looked up
	 * with findViewById.
	 */
	private static final int SHEET_LINK = 0, QTI_LINK = 1, BOTTOM_INPUT = 65432, ITEMS_LINK = 4;

	/**
	 * Controller of the last activity item() started; a test destroys it through this field before
	 * it reopens the same item.
	 */
	private ActivityController<ExerciseActivity> opened;
	/**
	 * Filled lazily by item(). JUnit creates a new instance for each test, so each test looks the
	 * unit up at most once.
	 */
	private String unit;

	@Before
	public void phone() {
		// the phone's spinner tells its listener of a selection once, from its layout
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The backend is started for the app before any activity is opened in the test.
		TestBackend.start(app());
		AppDriver.phone();
	}

	@After
	public void spinners() {
		// Removes the property so it does not carry over into later test classes run in the same
		// JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void qtiAnswersAreVerifiedSolvedAndReset() {
		// Page 0, the QTI link, item order 0.
		Intent intent = ExerciseActivity.getActionHandler(app(), BOOK, unit(), 0, QTI_LINK, 0);
		ActivityController<ExerciseActivity> first = AppDriver.start(intent);
		ExerciseActivity qti = first.get();
		RadioGroup animals = qti.findViewById(R.id.qti_simple_choice);
		// The group's first two children are the options. Its third child, read after verify, is
		// the feedback text.
		RadioButton dog = (RadioButton) animals.getChildAt(0), cat = (RadioButton) animals.getChildAt(1);
		assertEquals("Il cane", dog.getText().toString());
		// The text entry and the inline choice are found by their response tags, searched across
		// the whole window.
		EditText sound = qti.getWindow().getDecorView().findViewWithTag("RESPONSE2");
		Spinner does = qti.getWindow().getDecorView().findViewWithTag("RESPONSE3");
		// the sheet below the item
		EditText below = ((ViewGroup) qti.findViewById(R.id.rl_qti_bottom)).findViewById(BOTTOM_INPUT);

		cat.performClick();
		sound.setText("miagola");
		does.setSelection(2);
		below.setText("gatto");
		// The spinner's selection arrives through its layout, so the test waits up to 5000 ms
		// until the selected row reads "nuota" before it verifies. Verifying sooner could read the
		// old row.
		AppDriver.runUntil(() -> does.getSelectedView() != null && "nuota".equals(selected(does).getText().toString()), 5000);
		qti.findViewById(R.id.show_verify).performClick();
		// Colour resources are resolved to ints so they can be compared with getCurrentTextColor.
		int red = qti.getColor(R.color.red_light), green = qti.getColor(R.color.green_light);
		assertEquals(red, cat.getCurrentTextColor());
		// the wrong answer's own feedback
		TextView why = (TextView) animals.getChildAt(2);
		assertEquals("No: il gatto miagola", why.getText().toString());
		assertTrue(why.isShown());
		assertEquals(green, sound.getCurrentTextColor());
		assertEquals(red, selected(does).getCurrentTextColor());
		// The sheet's field is coloured with BooktabApplication.RED rather than the item's
		// red_light.
		assertEquals(BooktabApplication.RED, below.getCurrentTextColor());

		qti.findViewById(R.id.show_result).performClick();
		// The solution reaches the spinner asynchronously; the test waits until it leaves position
		// 0.
		AppDriver.runUntil(() -> does.getSelectedItemPosition() != 0, 5000);
		assertTrue(dog.isChecked());
		// "miagola" is both what was typed and the expected solution, so this text stays the same.
		assertEquals("miagola", sound.getText().toString());
		assertEquals("abbaia", does.getSelectedItem());
		assertEquals("cane", below.getText().toString());

		qti.findViewById(R.id.reset).performClick();
		AppDriver.runUntil(() -> does.getSelectedItemPosition() == 0, 5000);
		// -1 from getCheckedRadioButtonId means no option is checked.
		assertEquals(-1, animals.getCheckedRadioButtonId());
		assertFalse(why.isShown());
		assertEquals("", sound.getText().toString());
		assertEquals("", below.getText().toString());

		// the sheet below keeps what was written in it
		below.setText("cane");
		// A full teardown before the same intent is started again, so the text found afterwards
		// must come from what the sheet stored, not from the old view.
		first.pause().stop().destroy();
		ExerciseActivity again = AppDriver.<ExerciseActivity>start(intent).get();
		assertEquals("cane", ((EditText) ((ViewGroup) again.findViewById(R.id.rl_qti_bottom)).findViewById(BOTTOM_INPUT)).getText().toString());
	}

	@Test
	public void aQtiExerciseShowsItsSendButtonAndSendsTheMail() {
		Intent intent = ExerciseActivity.getActionHandler(app(), BOOK, unit(), 0, QTI_LINK, 0);
		// A login is stored before the activity starts; with it, the test expects the send button
		// to be shown.
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		ExerciseActivity qti = AppDriver.<ExerciseActivity>start(intent).get();
		View send = qti.findViewById(R.id.sendpdf);
		assertTrue(send.isShown());
		// Mails are counted before the click, so the wait below looks for a new one whatever
		// earlier tests sent.
		int sent = TestBackend.server().mails().size();

		send.performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.recipient)).setText("docente@example.com");
		// In this form, the neutral button is the one that sends.
		form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// idleUntil gives up after 10000 ms; its result is asserted, so a timeout fails the test.
		assertTrue(AppDriver.idleUntil(() -> TestBackend.server().mails().size() > sent, 10000));
		List<Map<String, String>> mails = TestBackend.server().mails();
		// The newest mail is the last in the list; its email_receiver field must be the address
		// typed in the form.
		assertEquals("docente@example.com", mails.get(mails.size() - 1).get("email_receiver"));
	}

	@Test
	public void eachActivityHandsTheOthersKindOfTargetOver() {
		String unit = unit();
		// Given the sheet link, ExerciseActivity starts SheetActivity and finishes itself.
		ActivityController<ExerciseActivity> first = AppDriver.start(ExerciseActivity.getActionHandler(app(), BOOK, unit, 0, SHEET_LINK, 0));
		ExerciseActivity exercise = first.get();
		Intent next = shadowOf(exercise).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(SheetActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(exercise.isFinishing());
		first.pause().stop().destroy();

		// The reverse case: SheetActivity, given the QTI link, starts ExerciseActivity with that
		// link index in the "esid" extra, and finishes.
		ActivityController<SheetActivity> second = AppDriver.start(SheetActivity.getActionHandler(app(), BOOK, unit, 0, QTI_LINK, 0));
		SheetActivity sheet = second.get();
		next = shadowOf(sheet).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ExerciseActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(QTI_LINK, next.getIntExtra("esid", -1));
		assertTrue(sheet.isFinishing());
		// closing after the hand-over saves nothing of a sheet it never showed
		second.pause().stop().destroy();
	}

	@Test
	public void hotspotsOverAPictureAreVerifiedAndSolved() {
		ExerciseActivity qti = item(0);
		View page = qti.getWindow().getDecorView();
		ToggleButton cat = page.findViewWithTag("H1"), dog = page.findViewWithTag("H2");
		// the picture's second interaction, an order, shows its spots too
		assertTrue(page.findViewWithTag("O1").isShown());
		// Dog is picked first, so the tap on cat below must leave cat unchecked.
		dog.performClick();
		// one spot at a time
		cat.performClick();
		assertFalse(cat.isChecked());
		qti.findViewById(R.id.show_verify).performClick();
		// background() expects a ColorDrawable; a wrong spot turns plain red.
		assertEquals(Color.RED, background(dog));

		qti.findViewById(R.id.reset).performClick();
		cat.performClick();
		qti.findViewById(R.id.show_verify).performClick();
		assertEquals(Color.GREEN, background(cat));
		// After reset, only the chosen spot is coloured; the other goes back to transparent.
		assertEquals(Color.TRANSPARENT, background(dog));

		qti.findViewById(R.id.reset).performClick();
		qti.findViewById(R.id.show_result).performClick();
		assertTrue(cat.isChecked());
		// The solution checks the right spot and paints it blue.
		assertEquals(Color.BLUE, background(cat));
	}

	@Test
	public void aChoiceOfSeveralAnswersIsVerifiedAndSolved() {
		ExerciseActivity qti = item(1);
		View page = qti.getWindow().getDecorView();
		CheckBox cat = page.findViewWithTag("A"), lion = page.findViewWithTag("B"), dog = page.findViewWithTag("C");
		cat.performClick();
		lion.performClick();
		qti.findViewById(R.id.show_verify).performClick();
		// A right choice turns green and a wrong choice red.
		assertEquals(qti.getColor(R.color.green_light), cat.getCurrentTextColor());
		assertEquals(qti.getColor(R.color.red_light), lion.getCurrentTextColor());
		// the right answer left out
		assertEquals(qti.getColor(R.color.blue_light), dog.getCurrentTextColor());

		qti.findViewById(R.id.show_result).performClick();
		// The solution checks exactly the right answers, A and C, and unchecks B.
		assertTrue(cat.isChecked() && dog.isChecked());
		assertFalse(lion.isChecked());
	}

	@Test
	public void wordsDraggedIntoTheGapsAreVerifiedAndSolved() {
		ExerciseActivity qti = item(2);
		View page = qti.getWindow().getDecorView();
		// Words to drag carry tags drag_<id>; gaps carry tags slot_<id>.
		TextView meows = page.findViewWithTag("drag_A"), barks = page.findViewWithTag("drag_B"), first = page.findViewWithTag("slot_X");
		assertTrue("the words to drag are not shown", meows.isShown() && meows.getHeight() > 0);
		// A drop copies the word into the gap and hides the word from the list.
		drop(barks, first);
		assertEquals("abbaia", first.getText().toString());
		assertFalse(barks.isShown());
		// a wrong word goes back
		qti.findViewById(R.id.show_verify).performClick();
		// Verify empties a gap that holds a wrong word, leaving the placeholder "[_____] " with a
		// trailing space, and shows the word again.
		assertEquals("[_____] ", first.getText().toString());
		assertTrue(barks.isShown());

		drop(meows, first);
		qti.findViewById(R.id.show_verify).performClick();
		// The right word in a gap turns green.
		assertEquals(Color.GREEN, first.getCurrentTextColor());

		qti.findViewById(R.id.show_result).performClick();
		assertEquals("miagola", ((TextView) page.findViewWithTag("slot_X")).getText().toString());
		assertEquals("abbaia", ((TextView) page.findViewWithTag("slot_Y")).getText().toString());
	}

	@Test
	public void wordsDraggedIntoTheGapsOfAnItemScoredByCorrectMultipleAreReset() {
		ExerciseActivity qti = item(8);
		View page = qti.getWindow().getDecorView();
		drop(page.findViewWithTag("drag_A"), page.findViewWithTag("slot_X"));
		assertEquals("muggisce", ((TextView) page.findViewWithTag("slot_X")).getText().toString());

		qti.findViewById(R.id.reset).performClick();
		// After reset, the gap reads "[_____]" without the trailing space seen after verify, and
		// the word is back in the list.
		assertEquals("[_____]", ((TextView) page.findViewWithTag("slot_X")).getText().toString());
		assertTrue(page.findViewWithTag("drag_A").isShown());
	}

	@Test
	public void wordsMarkedInATextAreVerified() {
		ExerciseActivity qti = item(3);
		TextView text = qti.findViewById(R.id.tag_hottext_element);
		// Selects "cane" and taps the menu's first item.
		mark(text, "cane", 0);
		qti.findViewById(R.id.show_verify).performClick();
		// marks() returns drawable resource ids; here, a single red mark.
		assertEquals(List.of(R.drawable.qti_red), marks(qti));

		qti.findViewById(R.id.reset).performClick();
		assertTrue(text.isShown());
		// Reset removes every mark and keeps the text shown.
		assertEquals(List.of(), marks(qti));
		mark(text, "miagola", 0);
		qti.findViewById(R.id.show_verify).performClick();
		assertEquals(List.of(R.drawable.qti_green), marks(qti));

		// left and opened again: marked and verified as it was
		opened.pause().stop().destroy();
		ExerciseActivity again = item(3);
		// The marks come back asynchronously after reopening, so the test waits up to 5000 ms for
		// at least one.
		AppDriver.runUntil(() -> marks(again).size() > 0, 5000);
		assertEquals(List.of(R.drawable.qti_green), marks(again));
	}

	@Test
	public void wordsMarkedInTheColourOfTheirAnimalAreVerified() {
		ExerciseActivity qti = item(4);
		TextView text = qti.findViewById(R.id.tag_hottext_element);
		// the menu over the selection: one colour an animal
		mark(text, "miagola", 1);
		qti.findViewById(R.id.show_verify).performClick();
		// Menu item 1 on "miagola" is the wrong colour, which leaves one red mark.
		assertEquals(List.of(R.drawable.qti_red), marks(qti));

		qti.findViewById(R.id.reset).performClick();
		mark(text, "miagola", 0);
		mark(text, "abbaia", 1);
		qti.findViewById(R.id.show_verify).performClick();
		// Two right marks give two green drawables, in the layer's order.
		assertEquals(List.of(R.drawable.qti_green, R.drawable.qti_green), marks(qti));
	}

	@Test
	public void aWrongWordMarkedAndCorrectedIsVerifiedAndSolved() {
		ExerciseActivity qti = item(5);
		TextView text = qti.findViewById(R.id.tag_hottext_element);
		// Marks "abbaia", taps its pen and writes "nuota" in its place.
		correct(qti, text, "abbaia", "nuota");
		assertEquals("Il gatto nuota sul tetto.", text.getText().toString());
		qti.findViewById(R.id.show_verify).performClick();
		assertEquals(List.of(R.drawable.qti_red), marks(qti));

		qti.findViewById(R.id.reset).performClick();
		// Reset restores the item's original sentence.
		assertEquals("Il gatto abbaia sul tetto.", text.getText().toString());
		correct(qti, text, "abbaia", "miagola");
		qti.findViewById(R.id.show_verify).performClick();
		assertEquals(List.of(R.drawable.qti_green), marks(qti));

		qti.findViewById(R.id.show_result).performClick();
		// The result keeps the wrong word and writes the right one after it.
		assertEquals("Il gatto abbaia miagola sul tetto.", text.getText().toString());
	}

	@Test
	public void aWordInBoldMarkedInATextIsVerified() {
		ExerciseActivity qti = item(6);
		TextView text = qti.findViewById(R.id.tag_hottext_element);
		mark(text, "miagola", 0);
		qti.findViewById(R.id.show_verify).performClick();
		assertEquals(List.of(R.drawable.qti_green), marks(qti));
	}

	@Test
	public void aChoiceOfSeveralAnswersMatchedWholeIsVerifiedSolvedAndReset() {
		ExerciseActivity qti = item(7);
		View page = qti.getWindow().getDecorView();
		CheckBox sparrow = page.findViewWithTag("A"), cat = page.findViewWithTag("B"), eagle = page.findViewWithTag("C");
		sparrow.performClick();
		cat.performClick();
		qti.findViewById(R.id.show_verify).performClick();
		assertEquals(qti.getColor(R.color.green_light), sparrow.getCurrentTextColor());
		assertEquals(qti.getColor(R.color.red_light), cat.getCurrentTextColor());

		qti.findViewById(R.id.show_result).performClick();
		// The solution checks A and C and unchecks B, matching the whole set.
		assertTrue(sparrow.isChecked() && eagle.isChecked());
		assertFalse(cat.isChecked());

		qti.findViewById(R.id.reset).performClick();
		// Reset unchecks all three boxes.
		assertFalse(sparrow.isChecked() || cat.isChecked() || eagle.isChecked());
	}

	@Test
	public void aQtiExerciseWhoseSheetBelowLostItsPictureIsLeftWithoutCrashing() {
		String unit = unit();
		// Deletes the picture from the unit's local asset folder. The assertion shows the file
		// existed, so the test really opens an item with it missing.
		assertTrue(new File(((BooktabApplication) app()).getLocalAssetPath(), BOOK + "/" + unit + "/sheets/nascosto.png").delete());
		ActivityController<ExerciseActivity> qti = AppDriver.start(ExerciseActivity.getActionHandler(app(), BOOK, unit, 0, QTI_LINK, 0));
		// Runs the queued main-thread work, so the sheet's loading happens before teardown.
		shadowOf(Looper.getMainLooper()).idle();
		qti.pause().stop().destroy();
		// Passes when the whole lifecycle reaches destroyed without an exception.
		assertTrue(qti.get().isDestroyed());
	}

	/** U01 downloaded from its book's grid, as the reader opens it; the exercises come from its first page's links. */
	private static String unit() {
		// Only the unitId extra of the reader's intent is kept.
		return AppDriver.unitIntent("Grammatica degli animali", BOOK, 0).getStringExtra("unitId");
	}

	/** An item of the link to the other QTI items of U01's first page, as its bullet shows it. */
	private ExerciseActivity item(int order) {
		// Computed on the first call and reused on later calls, including reopening.
		if (unit == null) unit = unit();
		opened = AppDriver.start(ExerciseActivity.getActionHandler(app(), BOOK, unit, 0, ITEMS_LINK, order));
		// Runs the pending main-thread work so the item's views exist before the caller reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		return opened.get();
	}

	private static int background(View view) {
		// A background that is not a ColorDrawable throws ClassCastException, which fails the
		// test.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** A finger dragging the word and letting it go over the gap. */
	private static void drop(View word, View gap) {
		// Only ACTION_DROP is dispatched; the dragged view travels as the event's local state.
		gap.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(word).build());
	}

	/** The word selected in the text, then this item of the menu over the selection tapped. */
	private static void mark(TextView text, String word, int item) {
		// The selection covers the first occurrence of the word, for example "cane" at index i
		// gives [i, i+4).
		int start = text.getText().toString().indexOf(word);
		Selection.setSelection((Spannable) text.getText(), start, start + word.length());
		// The menu comes from the TextView's custom selection callback. The test starts a floating
		// action mode with it and clicks the requested item.
		ActionMode.Callback menu = text.getCustomSelectionActionModeCallback();
		ActionMode mode = text.startActionMode(menu, ActionMode.TYPE_FLOATING);
		menu.onActionItemClicked(mode, mode.getMenu().getItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The word marked, then its pen tapped and another word written in its place. */
	private static void correct(ExerciseActivity qti, TextView text, String word, String with) {
		mark(text, word, 0);
		ViewGroup layer = qti.findViewById(R.id.rl_bitmap);
		// After marking, the layer's last child is the mark just added, which is tapped as the
		// pen.
		layer.getChildAt(layer.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.et_hottext_text);
		// The dialog opens holding the marked word.
		assertEquals(word, field.getText().toString());
		field.setText(with);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The marks that verify and the solution leave over the text, left to right. */
	private static List<Integer> marks(ExerciseActivity qti) {
		ViewGroup layer = qti.findViewById(R.id.rl_bitmap);
		List<Integer> marks = new ArrayList<>();
		for (int i = 0; i < layer.getChildCount(); i++) {
			// Robolectric's drawable shadow gives the resource id each ImageView's drawable was
			// created from. The list follows the layer's child order.
			marks.add(shadowOf(((ImageView) layer.getChildAt(i)).getDrawable()).getCreatedFromResId());
		}
		return marks;
	}

	private static TextView selected(Spinner spinner) {
		// The cast assumes the spinner shows TextView rows; the view is null until the spinner is
		// laid out, which is why callers wait.
		return (TextView) spinner.getSelectedView();
	}
}
