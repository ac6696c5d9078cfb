package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The QTI item of U01's first page (a choice, a text entry and an inline choice, a sheet below), opened with the
 * intent the reader sends for its link once the unit is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseActivityTest {

	private static final String BOOK = "9780000000001";
	private static final int SHEET_LINK = 0, QTI_LINK = 1, BOTTOM_INPUT = 65432;

	@Before
	public void phone() {
		// the phone's spinner tells its listener of a selection once, from its layout
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		TestBackend.start(app());
		AppDriver.phone();
	}

	@After
	public void spinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void qtiAnswersAreVerifiedSolvedAndReset() {
		Intent intent = ExerciseActivity.getActionHandler(app(), BOOK, unit(), 0, QTI_LINK, 0);
		ActivityController<ExerciseActivity> first = AppDriver.start(intent);
		ExerciseActivity qti = first.get();
		RadioGroup animals = qti.findViewById(R.id.qti_simple_choice);
		RadioButton dog = (RadioButton) animals.getChildAt(0), cat = (RadioButton) animals.getChildAt(1);
		assertEquals("Il cane", dog.getText().toString());
		EditText sound = qti.getWindow().getDecorView().findViewWithTag("RESPONSE2");
		Spinner does = qti.getWindow().getDecorView().findViewWithTag("RESPONSE3");
		// the sheet below the item
		EditText below = ((ViewGroup) qti.findViewById(R.id.rl_qti_bottom)).findViewById(BOTTOM_INPUT);

		cat.performClick();
		sound.setText("miagola");
		does.setSelection(2);
		below.setText("gatto");
		AppDriver.runUntil(() -> does.getSelectedView() != null && "nuota".equals(selected(does).getText().toString()), 5000);
		qti.findViewById(R.id.show_verify).performClick();
		int red = qti.getColor(R.color.red_light), green = qti.getColor(R.color.green_light);
		assertEquals(red, cat.getCurrentTextColor());
		assertEquals(green, sound.getCurrentTextColor());
		assertEquals(red, selected(does).getCurrentTextColor());
		assertEquals(BooktabApplication.RED, below.getCurrentTextColor());

		qti.findViewById(R.id.show_result).performClick();
		AppDriver.runUntil(() -> does.getSelectedItemPosition() != 0, 5000);
		assertTrue(dog.isChecked());
		assertEquals("miagola", sound.getText().toString());
		assertEquals("abbaia", does.getSelectedItem());
		assertEquals("cane", below.getText().toString());

		qti.findViewById(R.id.reset).performClick();
		AppDriver.runUntil(() -> does.getSelectedItemPosition() == 0, 5000);
		assertEquals(-1, animals.getCheckedRadioButtonId());
		assertEquals("", sound.getText().toString());
		assertEquals("", below.getText().toString());

		// the sheet below keeps what was written in it
		below.setText("cane");
		first.pause().stop().destroy();
		ExerciseActivity again = AppDriver.<ExerciseActivity>start(intent).get();
		assertEquals("cane", ((EditText) ((ViewGroup) again.findViewById(R.id.rl_qti_bottom)).findViewById(BOTTOM_INPUT)).getText().toString());
	}

	@Test
	public void eachActivityHandsTheOthersKindOfTargetOver() {
		String unit = unit();
		ActivityController<ExerciseActivity> first = AppDriver.start(ExerciseActivity.getActionHandler(app(), BOOK, unit, 0, SHEET_LINK, 0));
		ExerciseActivity exercise = first.get();
		Intent next = shadowOf(exercise).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(SheetActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(exercise.isFinishing());
		first.pause().stop().destroy();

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

	/** U01 downloaded from its book's grid, as the reader opens it; the exercises come from its first page's links. */
	private static String unit() {
		return AppDriver.unitIntent("Grammatica degli animali", BOOK, 0).getStringExtra("unitId");
	}

	private static TextView selected(Spinner spinner) {
		return (TextView) spinner.getSelectedView();
	}
}
