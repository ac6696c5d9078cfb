/*
 * Opens the feedback dialog from the shelf menu as a logged-in student and checks both outcomes of
 * Send. A message with the screenshot reaches the test backend as a JSON report plus a JPEG
 * attachment named from the report id. A blank message shows a warning, keeps the dialog open and
 * sends nothing. openFeedback opens the shelf and waits for the dialog before returning it.
 */
package it.dordalix.booktab.dialogs;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * User feedback from the shelf's menu "Invia una segnalazione", for a logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserFeedbackDialogTest {

	@Before
	public void loggedInUser() {
		TestBackend.start(app());
		// the credentials the login screen stores; the shelf signs in with them
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
	}

	@Test
	public void aFeedbackWithAScreenshotArrivesAtTheServer() throws Exception {
		Dialog dialog = openFeedback();
		((TextView) dialog.findViewById(R.id.feedback_message_input_field)).setText("La copertina non si vede");
		// The screenshot checkbox is already checked, so this send includes a screenshot.
		assertTrue(((CheckBox) dialog.findViewById(R.id.include_feedback_screenshot_checkbox)).isChecked());
		dialog.findViewById(R.id.send_user_feedback_button).performClick();

		String sent = app().getString(R.string.user_feedback_sent_successfully_text);
		// The success toast is the sign that the send has finished before the server is read.
		assertTrue(AppDriver.idleUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
		JSONObject report = null;
		// The report is found by the body that holds this message, and that body is parsed as
		// JSON.
		for (String body : TestBackend.server().feedbackReports().values()) {
			if (body.contains("La copertina non si vede")) report = new JSONObject(body);
		}
		// The report names the user whose credentials the @Before stored.
		assertEquals("studente@example.com", report.getJSONObject("user").getString("username"));
		String id = report.getString("id");
		// The attachment key is built from the report id; for id "abc" it is
		// "abc/Feedback_Screenshot_abc.jpg".
		byte[] screenshot = TestBackend.server().feedbackAttachments().get(id + "/Feedback_Screenshot_" + id + ".jpg");
		assertTrue(screenshot.length > 0);
	}

	@Test
	public void anEmptyMessageIsRefused() {
		// The reports are copied before the send, so the final equality shows the blank message
		// added none.
		Map<String, String> before = TestBackend.server().feedbackReports();
		Dialog dialog = openFeedback();
		((TextView) dialog.findViewById(R.id.feedback_message_input_field)).setText("   ");
		dialog.findViewById(R.id.send_user_feedback_button).performClick();
		// The condition is never true, so the full 500 is waited, giving a send time to reach the
		// server if one had started.
		AppDriver.idleUntil(() -> false, 500);

		assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_input_warning_text).getVisibility());
		// A refused message leaves the dialog open, so the user can type again.
		assertTrue(dialog.isShowing());
		assertEquals(before, TestBackend.server().feedbackReports());
	}

	private static Dialog openFeedback() {
		BookGridNewActivity shelf = AppDriver.openShelf();
		shadowOf(shelf).clickMenuItem(R.id.mn_open_user_feedback_dialog);
		// If no dialog appears within 1000, getLatestDialog stays null and that null is returned.
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
		return ShadowDialog.getLatestDialog();
	}
}
