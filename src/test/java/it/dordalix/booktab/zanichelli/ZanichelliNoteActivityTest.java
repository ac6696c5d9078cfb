/*
 * Drives the Quaderno Plus notebook end to end on the shelf of a logged-in student. The first test
 * adds a page and places a text on it through the text editor. It then saves the notebook with a
 * title, closes it, finds it again through the shelf's Quaderni Plus menu and checks that the text
 * comes back on reopening. The second test mails a page through the test backend and checks that a
 * new notebook closed untouched leaves no saved notes for the book. The helpers open the activity
 * with window focus, tap a view, fetch a dialog fragment by tag and search a view tree for a type.
 */
package it.dordalix.booktab.zanichelli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.interfaces.BooktabJSEditorInterface;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.LoggedInShelf;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.zanichelli.activity.ZanichelliNoteActivity;
import it.dordalix.booktab.zanichelli.activity.ZanichelliTextEditorActivity;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Quaderno Plus notebook of a kitaboo book, opened from the reader as its menu does.
 */
@RunWith(RobolectricTestRunner.class)
public class ZanichelliNoteActivityTest {

	@Test
	public void newPageWithATextIsSavedListedAndReopens() {
		// Starts the backend, stores the login and returns once the shelf has stored the free
		// book, so the shelf menus have data.
		BookGridNewActivity shelf = LoggedInShelf.open("studente@example.com", "studente", "student");

		// the reader's "Quaderno Plus" entry on a page of the kitaboo book
		ZanichelliNoteActivity note = open(ZanichelliNoteActivity.getActionHandler(shelf, "9780000000002", "ch1", "1", ""));
		note.onOptionsItemSelected(new RoboMenuItem(R.id.mn_new_page));
		// The page added here is the notebook's second page, with id RL_ID_PREFIX + 1. Polling for
		// that view waits until the page is actually built.
		AppDriver.idleUntil(() -> note.findViewById(ZanichelliNoteActivity.RL_ID_PREFIX + 1) != null, 2000);

		// text tool, then a tap on the new page opens the text editor
		note.findViewById(R.id.addtext).performClick();
		tap(note.findViewById(ZanichelliNoteActivity.RL_ID_PREFIX + 1));
		// The editor is started for a result. The captured intent is reused below to hand the
		// editor's result code back to the notebook.
		ShadowActivity.IntentForResult edit = shadowOf(note).getNextStartedActivityForResult();
		assertEquals(ZanichelliTextEditorActivity.class.getName(), edit.intent.getComponent().getClassName());

		// the editor page hands its HTML to the app, then the save button closes the editor
		ZanichelliTextEditorActivity editor = AppDriver.<ZanichelliTextEditorActivity>start(edit.intent).get();
		WebView page = editor.findViewById(R.id.wv_text_editor);
		((BooktabJSEditorInterface) shadowOf(page).getJavascriptInterface("booktab")).save("Il Po è il fiume più lungo");
		editor.findViewById(R.id.btn_save_text).performClick();
		// The save button goes through evaluated JavaScript. Invoking its callback by hand
		// completes that round trip, after which the editor finishes.
		shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
		assertTrue(editor.isFinishing());
		// Robolectric does not deliver the result by itself. It is passed back with the editor's
		// result code and no data.
		shadowOf(note).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);

		// "Salva" with a title, then "Chiudi"
		note.onOptionsItemSelected(new RoboMenuItem(R.id.mn_save));
		// The save form is a DialogFragment, so it is looked up by its fragment tag rather than as
		// the latest dialog.
		AlertDialog save = dialog(note, "ZanichelliSaveDialog");
		find(save.getWindow().getDecorView(), EditText.class).setText("Fiumi d'Italia");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition never holds, so this simply runs the loopers for the full 300 ms and lets
		// the save complete before closing.
		AppDriver.idleUntil(() -> false, 300);
		note.onOptionsItemSelected(new RoboMenuItem(R.id.mn_close));
		AppDriver.idleUntil(note::isFinishing, 2000);
		assertTrue(note.isFinishing());

		// shelf menu "Quaderni Plus": the book, then its notebooks
		assertTrue(shelf.onOptionsItemSelected(new RoboMenuItem(R.id.mn_quaderni_plus)));
		TextView book = shelf.findViewById(R.id.tv_volume_title);
		assertEquals("Geografia dei fiumi", book.getText().toString());
		((View) book.getParent()).performClick();
		TextView title = shelf.findViewById(R.id.tv_qplus_row_titolo);
		assertEquals("Fiumi d'Italia", title.getText().toString());
		shelf.findViewById(R.id.ll_activerow).performClick();

		// it reopens with the text on its second page
		ZanichelliNoteActivity reopened = open(AppDriver.nextStarted(shelf, 1000));
		TextView text = find(reopened.findViewById(ZanichelliNoteActivity.RL_ID_PREFIX + 1), TextView.class);
		assertNotNull("no text box on the second page", text);
		assertEquals("Il Po è il fiume più lungo", text.getText().toString());
	}

	@Test
	public void aPageIsSentByMailAndAnUntouchedNewNotebookIsNotKept() {
		BookGridNewActivity shelf = LoggedInShelf.open("studente@example.com", "studente", "student");
		ZanichelliNoteActivity note = open(ZanichelliNoteActivity.getActionHandler(shelf, "9780000000002", "ch1", "1", ""));

		// The server lives for the whole test run and keeps earlier mails. Counting first makes
		// index `before` the mail this test sends.
		int before = TestBackend.server().mails().size();
		note.onOptionsItemSelected(new RoboMenuItem(R.id.mn_send_mail));
		AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.recipient)).setText("prof@example.com");
		// The neutral button of this form is the one that sends.
		form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue("no mail", AppDriver.idleUntil(() -> TestBackend.server().mails().size() > before, 10000));
		Map<String, String> mail = TestBackend.server().mails().get(before);
		assertEquals("prof@example.com", mail.get("email_receiver"));
		// The page travels as an inline data image inside the "filename" field of the request.
		assertTrue(mail.get("filename").contains("<img src=\"data:image/"));
		AppDriver.idleUntil(() -> "Mail inviata correttamente!".equals(ShadowToast.getTextOfLatestToast()), 2000);
		assertEquals("Mail inviata correttamente!", ShadowToast.getTextOfLatestToast());

		// closed with nothing written in it, the new notebook is dropped
		note.onOptionsItemSelected(new RoboMenuItem(R.id.mn_close));
		AppDriver.idleUntil(note::isFinishing, 2000);
		// With null filters the query covers every notebook of the book; an empty list means the
		// untouched notebook was dropped on close.
		assertTrue(new QuadernoPlusManager(note).getNotes("9780000000002", null, null).isEmpty());
	}

	private static ZanichelliNoteActivity open(Intent intent) {
		// Fails here with a plain assertion when nothing was started, instead of failing inside
		// the controller.
		assertNotNull(intent);
		ActivityController<ZanichelliNoteActivity> controller = AppDriver.start(intent);
		// the pages are laid out once the window has the focus
		controller.windowFocusChanged(true);
		AppDriver.idleUntil(() -> false, 300);
		return controller.get();
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one time and one point, 40,40 in the view's own coordinates, so the
		// view sees a tap with no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 40, 0));
		AppDriver.idleUntil(() -> false, 300);
	}

	private static AlertDialog dialog(ZanichelliNoteActivity activity, String tag) {
		// A dialog fragment shown by a just-committed transaction is not findable by tag until
		// pending transactions run.
		activity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag + " not shown", fragment);
		return (AlertDialog) fragment.getDialog();
	}

	/**
	 * Depth-first search in child order that also checks the view itself. It returns the first
	 * match, or null when none exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
