/*
 * Drives the cloud-saves panel of BookGridNewActivity end to end. Local state is built through the
 * app's own managers: a notebook with a text item and an ink stroke, plus a starred book. The
 * tests then check both the panel's grid and the save JSON that TestBackend.server() holds for the
 * user. saveNew, delete, confirm and cell drive the grid by clicking its cells and the positive
 * button of the latest AlertDialog. Each test that creates a save ends with delete, which leaves
 * the user's list of saves on the server as the test found it. Asynchronous work is awaited by
 * polling AppDriver.idleUntil with a time limit.
 */
package it.dordalix.booktab.fragments;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BookGridNewActivity;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CloudManager;
import it.dordalix.booktab.manager.NoteManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.CloudProvider;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.LoggedInShelf;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.zanichelli.core.NoteItem;
import it.dordalix.booktab.zanichelli.core.NoteItemDrawable;
import it.dordalix.booktab.zanichelli.core.NoteItemText;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Cloud saves from the shelf's "Salvataggi" panel, against the backend stand-in (saves of
 * studente@example.com; each test deletes what it creates).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuCloudFragmentZTest {

	/**
	 * The login name used both to open the shelf and to ask the server for this user's saves.
	 */
	private static final String USER = "studente@example.com";
	/**
	 * The book that gets starred and that notebooks belong to. The stored JSON is searched for its
	 * id under favourites_books.
	 */
	private static final String BOOK = "9780000000002";

	@Test
	public void saveWithATitleIsListedAndRestoresOnAnotherDevice() {
		BookGridNewActivity shelf = LoggedInShelf.open(USER, "studente", "student");
		VolumeManager volumes = new VolumeManager(app());
		// setStarred takes the flag as the string "1" or "0".
		volumes.setStarred(BOOK, "1");
		QuadernoPlusManager notebooks = new QuadernoPlusManager(app());
		String note = UUID.randomUUID().toString();
		// A random UUID keeps this run's notebook apart from any other, and its first 8 chars make
		// up the save's title below.
		notebooks.create(note, BOOK, "ch1", "", "1", "Fiumi");
		// Both items below name "page-1" as their page, so they land on this page.
		notebooks.addNotePage(note, "page-1");
		NoteItemText text = new NoteItemText(app());
		text.setNote_uuid(note);
		text.setPage_uuid("page-1");
		text.setUUID(UUID.randomUUID().toString());
		text.setValue("Il Po");
		notebooks.addNoteItem(text);
		// A two-point red stroke. Its points (10,10) and (40,30) are expected back on the server
		// as the strings "10,10" and "40,30".
		Tratto stroke = new Tratto();
		stroke.setUUID(UUID.randomUUID().toString());
		stroke.setColor(Color.RED);
		stroke.setAlpha(255);
		stroke.setStroke(3);
		stroke.addPoint(new Point(10, 10));
		stroke.addPoint(new Point(40, 30));
		NoteItemDrawable ink = new NoteItemDrawable(app());
		ink.setNote_uuid(note);
		ink.setPage_uuid("page-1");
		// The ink item takes the stroke's UUID as its own.
		ink.setUUID(stroke.getUUID());
		ink.setValue(stroke);
		notebooks.addNoteItem(ink);

		// For example "Compiti 1a2b3c4d". The title is unique per run, so cell() finds this save
		// and no other.
		String title = "Compiti " + note.substring(0, 8);
		String id = saveNew(shelf, title);
		// the save in use takes the first cell
		ViewGroup grid = shelf.findViewById(R.id.states_grid_container);
		// The grid's cells are the first child of each grid child; the new save is expected in the
		// first one.
		assertEquals(cell(shelf, title), ((ViewGroup) grid.getChildAt(0)).getChildAt(0));
		String stored = TestBackend.server().save(USER, id);
		// The stored JSON is the assertion's message, so a failure shows what the server actually
		// holds. Three fragments must all be there: the starred book, a text annotation and the
		// stroke's points.
		assertTrue(stored, stored.contains("\"favourites_books\":[\"" + BOOK + "\"]") && stored.contains("\"annotation_type\":\"text\"") && stored.contains("\"points\":[\"10,10\",\"40,30\"]"));

		// another device: none of it, no save in use
		notebooks.delete(note);
		// The notebook was just deleted, and now the star is dropped and no save is marked
		// current. The device holds none of what the save carries.
		volumes.setStarred(BOOK, "0");
		new AppManager((BooktabApplication) app()).setCurrentState(null);

		shelf.onOptionsItemSelected(new RoboMenuItem(R.id.mn_cloud));
		// The result isn't asserted: a missing cell surfaces on the next line as a
		// NullPointerException.
		AppDriver.idleUntil(() -> cell(shelf, title) != null, 5000);
		// Selecting a save restores it onto the device, which is then checked item by item.
		cell(shelf, title).findViewById(R.id.button_select_state).performClick();
		assertTrue("not restored", AppDriver.idleUntil(() -> notebooks.getNote(note) != null, 5000));
		List<NoteItem<?>> items = notebooks.getNoteItems(note, null);
		// One text item and one ink item. The loop treats any item that isn't text as a Tratto and
		// expects the stroke's 2 points back.
		assertEquals(2, items.size());
		for (NoteItem<?> item : items) {
			if (item instanceof NoteItemText) assertEquals("Il Po", item.getOriginalValue());
			else assertEquals(2, ((Tratto) item.getOriginalValue()).getPoints().size());
		}
		// The restore also brings back the star and makes this save the one in use.
		assertTrue(volumes.isStarred(BOOK));
		assertEquals(id, new AppManager((BooktabApplication) app()).getCurrentState());

		// Removes the save from the server and the panel.
		delete(shelf, title, id);
	}

	@Test
	public void aChangeAfterTheSaveIsUploadedAsAPatch() {
		BookGridNewActivity shelf = LoggedInShelf.open(USER, "studente", "student");
		String title = "Patch " + UUID.randomUUID().toString().substring(0, 8);
		String id = saveNew(shelf, title);

		// the star button on the book's cover
		new VolumeManager(app()).setStarred(BOOK, "1");
		// Marking the book as starred after the save is what leaves a change pending for upload.
		shelf.onBookStarred(BOOK, true);

		shelf.onOptionsItemSelected(new RoboMenuItem(R.id.mn_cloud));
		AppDriver.idleUntil(() -> cell(shelf, title) != null, 5000);
		View upload = cell(shelf, title).findViewById(R.id.button_upload_state);
		// The upload button is shown only for a save with a pending change. isShown also requires
		// every ancestor to be visible.
		assertTrue("no upload button for the pending change", upload.isShown());
		upload.performClick();
		confirm();
		// The save's stored JSON is polled until the starred book appears in it, meaning the
		// change was applied on the server.
		assertTrue("patch not on the server", AppDriver.idleUntil(
				() -> TestBackend.server().save(USER, id).contains("\"favourites_books\":[\"" + BOOK + "\"]"), 5000));

		delete(shelf, title, id);
	}

	@Test
	public void overwritingASaveNewerOnTheServerStoresThisDevicesState() throws Exception {
		BookGridNewActivity shelf = LoggedInShelf.open(USER, "studente", "student");
		String title = "Sovrascrivi " + UUID.randomUUID().toString().substring(0, 8);
		String id = saveNew(shelf, title);
		// this device last synced before the server's copy changed, then made a notebook and starred a book
		AppManager appManager = new AppManager((BooktabApplication) app());
		// Rewrites the locally kept state of this save with a far earlier updated_at. The server's
		// copy then counts as newer than this device's.
		appManager.putState(id, appManager.getState(id).put("updated_at", "2000-01-01T00:00:00+0000"));
		String note = UUID.randomUUID().toString();
		new QuadernoPlusManager(app()).create(note, BOOK, "ch1", "", "1", "Fiumi");
		new VolumeManager(app()).setStarred(BOOK, "1");
		// Local changes made after that point: a new notebook and a newly starred book.
		shelf.onBookStarred(BOOK, true);

		shelf.onOptionsItemSelected(new RoboMenuItem(R.id.mn_cloud));
		AppDriver.idleUntil(() -> cell(shelf, title) != null, 5000);
		// Because the server's copy is newer, the cell offers the aggiorna button as well.
		assertTrue(cell(shelf, title).findViewById(R.id.button_aggiorna).isShown());
		// The toast count taken now ensures that only a toast shown after the upload can satisfy
		// the wait below.
		int toasts = ShadowToast.shownToastCount();
		cell(shelf, title).findViewById(R.id.button_upload_state).performClick();
		confirm();
		assertTrue("not saved", AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > toasts
				&& "Stato salvato con successo".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// The new notebook's id in the stored save shows that this device's state replaced the
		// server's.
		assertTrue(TestBackend.server().save(USER, id).contains(note));

		delete(shelf, title, id);
	}

	@Test
	public void offlineThePanelSaysItCannotSave() {
		BookGridNewActivity shelf = LoggedInShelf.open(USER, "studente", "student");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network reported by the shadowed ConnectivityManager, the panel treats
		// the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		shelf.onOptionsItemSelected(new RoboMenuItem(R.id.mn_cloud));
		TextView message = shelf.findViewById(R.id.cloud_message);
		assertEquals("Non è possibile salvare il tuo stato online, nè sincronizzare in modalità OFFLINE", message.getText().toString());
		// Offline, the grid of saves stays hidden and only the message shows.
		assertFalse(shelf.findViewById(R.id.states_grid_container).isShown());
	}

	@Test
	public void aRestoredNotebookWithoutDatesIsKept() throws Exception {
		LoggedInShelf.open(USER, "studente", "student");
		String note = UUID.randomUUID().toString();
		// A save with a notebook that has only an id, a title and content, with no date fields,
		// and empty lists for the other sections.
		JSONObject save = new JSONObject().put("state_id", UUID.randomUUID().toString())
				.put("generic_notebooks", new JSONArray().put(new JSONObject().put("id", note).put("title", "Appunti").put("content", "Il Po")))
				.put("zanichelli_schoolbooks", new JSONArray()).put("crops", new JSONArray()).put("units", new JSONArray());

		// Restores the save directly through CloudManager, without the panel.
		new CloudManager((BooktabApplication) app(), new CloudProvider(app())).restoreState(save);
		NoteManager.Note restored = new NoteManager(app()).getNote(note);
		assertNotNull("the notebook was lost", restored);
		// The notebook's content comes back as its text.
		assertEquals("Il Po", restored.text);
	}

	/** "+" on the first free cell, yes, the title, "SALVA": the new save's id. */
	static String saveNew(BookGridNewActivity shelf, String title) {
		// The ids before saving, so that the new save's id can be singled out afterwards.
		List<String> before = TestBackend.server().saveIds(USER);
		shelf.onOptionsItemSelected(new RoboMenuItem(R.id.mn_cloud));
		ViewGroup grid = shelf.findViewById(R.id.states_grid_container);
		// The panel fills its grid asynchronously.
		AppDriver.idleUntil(() -> grid.isShown(), 5000);
		View add = null;
		// A cell without a title view is a free slot. The loop stops at the first one.
		for (int i = 0; i < grid.getChildCount() && add == null; i++) {
			View cell = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
			if (cell.findViewById(R.id.tv_other_state_title) == null) add = cell;
		}
		assertNotNull("no free cell", add);
		add.performClick();
		// The first dialog asks whether to save. Once it is confirmed, the title prompt is the
		// latest dialog.
		confirm();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.et_cloud_state_title)).setText(title);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("not saved", AppDriver.idleUntil(() -> cell(shelf, title) != null, 5000));
		assertEquals("Stato salvato con successo", ShadowToast.getTextOfLatestToast());
		List<String> after = TestBackend.server().saveIds(USER);
		// Keeps only the ids that weren't there before; exactly one must remain, the new save's.
		after.removeAll(before);
		assertEquals(1, after.size());
		return after.get(0);
	}

	/** The cell's X and yes: the save is gone from the server and the panel. */
	static void delete(BookGridNewActivity shelf, String title, String id) {
		AppDriver.idleUntil(() -> cell(shelf, title) != null, 5000);
		cell(shelf, title).findViewById(R.id.btn_delete_other_state).performClick();
		confirm();
		// Waits until the titled cell is gone from the panel, then checks that the server no
		// longer lists the id.
		assertTrue(AppDriver.idleUntil(() -> cell(shelf, title) == null, 5000));
		assertFalse(TestBackend.server().saveIds(USER).contains(id));
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is never true, so this only runs the looper for the whole 200 limit. That
		// gives the dialog's action time to take effect.
		AppDriver.idleUntil(() -> false, 200);
	}

	/** The panel's cell showing this save's title, or null. */
	static View cell(BookGridNewActivity shelf, String title) {
		ViewGroup grid = shelf.findViewById(R.id.states_grid_container);
		// A missing or hidden grid, as when the panel is closed or offline, gives null rather than
		// a stale cell.
		if (grid == null || !grid.isShown()) return null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
			TextView t = cell == null ? null : cell.findViewById(R.id.tv_other_state_title);
			// contentEquals compares the title with the view's CharSequence text. Null cells and
			// cells without a title are skipped.
			if (t != null && title.contentEquals(t.getText())) return cell;
		}
		return null;
	}
}
