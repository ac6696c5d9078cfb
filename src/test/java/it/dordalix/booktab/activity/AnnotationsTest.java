/*
 * Tests personal annotations on unit U01 of TITLE/ISBN, mostly opened in UnitNewActivity at page 0
 * by started(). started() draws the screen so the page layers exist. Tools are picked by tapping
 * views found through their visible text, and strokes, taps and drags are sent as synthetic
 * MotionEvents through touch(). Results are checked in each manager's store and through queued(),
 * which reads StateQueueManager's queue for STATE; the tests expect a create deleted before
 * sending to leave no row at all. Every controller started goes into mStarted and is torn down in
 * close(). The default screen is 800x1280 dp, with one test in landscape.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.core.QueueItem;
import it.dordalix.booktab.core.Shape;
import it.dordalix.booktab.core.Tratto;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.BookmarkManager;
import it.dordalix.booktab.manager.DatabaseManager;
import it.dordalix.booktab.manager.InkManager;
import it.dordalix.booktab.manager.NoteManager;
import it.dordalix.booktab.manager.PostitManager;
import it.dordalix.booktab.manager.ShapeManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;
import it.dordalix.booktab.view.ShapeView;
import it.dordalix.booktab.view.SvgDrawableView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Personal annotations in the sample unit U01, opened from its book's units grid: bookmarks and
 * their list on the shelf, post-its, ink, shapes and arrows, crops and free notes, each queued
 * for the cloud save the user has chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class AnnotationsTest {

	private static final String TITLE = "Grammatica degli animali";
	private static final String ISBN = "9780000000001";
	private static final String STATE = "salvataggio-di-prova";

	/**
	 * Controllers of every activity started, so close() can wind them down; tests that end one
	 * themselves remove it from the list first, so it is not destroyed twice.
	 */
	private final List<ActivityController<?>> mStarted = new ArrayList<>();

	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
		// the cloud save the user is working on: every annotation is queued for it
		new AppManager((BooktabApplication) app()).setCurrentState(STATE);
	}

	@After
	public void close() {
		// Pause, stop, destroy: the lifecycle order each started activity is taken down in after
		// every test.
		for (ActivityController<?> c : mStarted) c.pause().stop().destroy();
	}

	@Test
	public void bookmarkingAPageSwitchesItsIconAndQueuesIt() {
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));

		// Menu actions are run through the toolbar's menu, as the toolbar holds these items.
		menu(reader).performIdentifierAction(R.id.mn_bookmark, 0);
		// The icon is checked by the drawable resource it was created from, which switches when
		// the page is bookmarked.
		assertEquals(R.drawable.bookmark_added_white, shadowOf(menu(reader).findItem(R.id.mn_bookmark).getIcon()).getCreatedFromResId());
		// The bookmark stores page index 0, while the queue names the same page "P1".
		assertEquals(0, new BookmarkManager(app()).getBookMarks("", ISBN, "U01", null).get(0).page_id);
		assertEquals(List.of("bookmark create P1"), queued());

		// Bookmarked again, the page loses its bookmark; never sent, its create row is dropped and
		// the queue ends empty.
		menu(reader).performIdentifierAction(R.id.mn_bookmark, 0);
		assertEquals(R.drawable.bookmark_white, shadowOf(menu(reader).findItem(R.id.mn_bookmark).getIcon()).getCreatedFromResId());
		assertTrue(new BookmarkManager(app()).getBookMarks("", ISBN, "U01", null).isEmpty());
		assertEquals(List.of(), queued());
	}

	@Test
	public void theBookmarksListOnTheShelfOpensTheBookmarkedPage() {
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		// The swipe moves to page index 1, so that is the page bookmarked.
		swipeLeft(reader);
		menu(reader).performIdentifierAction(R.id.mn_bookmark, 0);

		BookGridNewActivity shelf = AppDriver.shelf();
		menu(shelf).performIdentifierAction(R.id.mn_segnalibri, 0);
		idle();
		View panel = shelf.findViewById(R.id.rl_flipbar);
		click(withText(panel, TITLE));
		// The panel labels page index 1 as "2"; tapping it opens the book's units grid with the
		// unit to open.
		click(withText(panel, "2")); // the page's label
		Intent grid = AppDriver.nextStarted(shelf, 5000);
		assertEquals("U01", grid.getStringExtra("extraOpenUnit"));

		// The grid, once started, goes on to open the reader at the bookmarked unit and page.
		Intent opened = AppDriver.nextStarted(AppDriver.start(grid).get(), 5000);
		assertEquals(UnitNewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("U01", opened.getStringExtra("unitId"));
		assertEquals(1, opened.getIntExtra("pageId", -1));
	}

	@Test
	public void aPostItIsPlacedEditedAndDeleted() {
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		click(withText(reader, "Nota"));
		RelativeLayout page = reader.findViewById(34500);
		// Equal start and end points make a tap; under the "Nota" tool it places a post-it there.
		touch(page, 100, 100, 100, 100);

		// the new post-it's editor opens at once
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		// The new post-it's hash is taken from the store, and the page's view for it carries the
		// same hash as its tag.
		String hash = new PostitManager(app()).getPostitListMod(ISBN, "U01:U01", "P1", -1, "", "").get(0).hash;
		assertNotNull(page.findViewWithTag(hash));
		assertEquals(List.of("annotation create " + hash), queued());
		((EditText) editor.findViewById(R.id.postit)).setText("Ripassare i mammiferi");
		// Saving the text queues an update after the create instead of folding it into it.
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Ripassare i mammiferi", new PostitManager(app()).getPostit(hash).text);
		assertEquals(List.of("annotation create " + hash, "annotation update " + hash), queued());

		// Tapping the post-it opens its editor again with the saved text.
		click(page.findViewWithTag(hash));
		idle();
		editor = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Ripassare i mammiferi", ((EditText) editor.findViewById(R.id.postit)).getText().toString());
		// The negative button of this editor deletes the post-it: its view, its stored row and its
		// queue rows go.
		editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(null, page.findViewWithTag(hash));
		assertEquals(null, new PostitManager(app()).getPostit(hash));
		assertEquals(List.of(), queued());
	}

	@Test
	public void penAndHighlighterStrokesStayOnThePageAndTheBinClearsThem() {
		// The intent is kept so the same page can be opened again further down.
		Intent intent = AppDriver.unitIntent(TITLE, ISBN, 0);
		UnitNewActivity reader = started(intent);
		click(withText(reader, "Penna"));
		click(withText(reader, "Rosso"));
		touch(ink(reader), 50, 50, 80, 60, 120, 90);
		// Each toolbar's done button closes it; the pen stroke and then the highlighter stroke add
		// one queue row each.
		click(done(reader, R.id.penbar));
		click(withText(reader, "Evidenziatore"));
		touch(ink(reader), 40, 150, 90, 150, 160, 150);
		click(done(reader, R.id.highlighterbar));
		assertEquals(2, queued().size());

		// left and opened again, the page shows both strokes
		mStarted.remove(0).pause().stop().destroy();
		reader = started(intent);
		ArrayList<Tratto> tratti = ink(reader).getTratti();
		assertEquals(2, tratti.size());
		assertEquals(BooktabApplication.PEN_RED, tratti.get(0).getColor());
		// The pen stroke is fully opaque (alpha 255) and the highlighter stroke translucent, which
		// tells the two apart.
		assertEquals(255, tratti.get(0).getAlpha());
		assertTrue(tratti.get(1).getAlpha() < 255);

		// the bin takes the page's post-its too
		click(withText(reader, "Nota"));
		RelativeLayout page = reader.findViewById(34500);
		touch(page, 300, 300, 300, 300);
		// Only the post-it editor is dismissed; the post-it itself stays on the page for the bin
		// to take.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		String hash = new PostitManager(app()).getPostitListMod(ISBN, "U01:U01", "P1", -1, "", "").get(0).hash;
		click(withText(reader, "Cestino"));
		AlertDialog bin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vuoi cancellare tutte le annotazioni grafiche su questa pagina?", shadowOf(bin).getMessage());
		// Confirming the bin empties the page's strokes, on screen and in InkManager, and its
		// post-it as well.
		bin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ink(reader).getTratti().isEmpty());
		assertTrue(new InkManager(app()).getTratti("", ISBN, "P1").isEmpty());
		assertEquals(null, page.findViewWithTag(hash));
		assertEquals(null, new PostitManager(app()).getPostit(hash));
		assertEquals(List.of(), queued());
	}

	@Test
	public void aSquareIsPlacedMovedAndDeleted() {
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		click(withText(reader, "Forme"));
		RelativeLayout shapes = reader.findViewById(55600);
		// A tap under the "Forme" tool places a square on the view with id 55600.
		touch(shapes, 20, 20, 20, 20);

		// placed, it is active under the hand tool
		ShapeView square = (ShapeView) shapes.getChildAt(0);
		String uuid = ((Shape) square.getTag()).getUUID();
		assertEquals(List.of("annotation create " + uuid), queued());
		int left = ((RelativeLayout.LayoutParams) square.getLayoutParams()).leftMargin;
		// Dragged from (60,60) to (100,80): dx is 100 - 60 = 40, so the left margin grows by 40.
		touch(square, 60, 60, 80, 70, 100, 80); // dragged by its middle
		assertEquals(left + 40, ((RelativeLayout.LayoutParams) square.getLayoutParams()).leftMargin);
		// Closing the hand tool's bar queues the move as an update after the create.
		click(done(reader, R.id.maninabar));
		assertEquals(List.of("annotation create " + uuid, "annotation update " + uuid), queued());
		assertEquals(1, new ShapeManager(app()).getShapes("", ISBN, "P1").size());

		// under the hand tool again: a tap selects it, a tap on the X at its corner deletes it
		click(reader.findViewById(R.id.manina));
		touch(square, 60, 60, 60, 60);
		// A tap 10 px inside the square's top-right corner hits the X that deletes the selected
		// shape.
		touch(square, square.getWidth() - 10, 10, square.getWidth() - 10, 10);
		assertEquals(0, shapes.getChildCount());
		assertTrue(new ShapeManager(app()).getShapes("", ISBN, "P1").isEmpty());
		assertEquals(List.of(), queued());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void aSquareOnTwoFacingPagesStaysShownWhenThePagesRedraw() {
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		// Swiping first moves to the pages that are shown facing each other.
		swipeLeft(reader);
		click(withText(reader, "Forme"));
		// on two facing pages the shapes go on one layer over both
		ViewGroup pages = reader.findViewById(R.id.rl_container);
		// The tap goes to rl_container, which holds both pages.
		touch(pages, 400, 100, 400, 100);
		assertTrue(showsAShape(pages));
		// the pages drawn again
		drawn(reader);
		// Drawing again is followed by 300 ms of main-looper time, so work posted with a delay
		// runs before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue("the square is gone", showsAShape(pages));
	}

	@Test
	public void anArrowIsDrawnMovedAndErased() {
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		click(withText(reader, "Forme"));
		click(withText(reader, "Freccia"));
		// The arrow runs from (40,40) to (400,400), with (220,220) on its way.
		touch(ink(reader), 40, 40, 220, 220, 400, 400);
		click(done(reader, R.id.shapesbar));
		Tratto arrow = ink(reader).getTratti().get(0);
		assertEquals(SvgDrawableView.DRAWING_ARROW_SINGLE, arrow.getType());
		assertEquals(List.of("annotation create " + arrow.getUUID()), queued());

		// taken by the middle, the whole arrow moves
		click(reader.findViewById(R.id.manina));
		// The x of the first two points, to check below that the move keeps their distance.
		int x0 = arrow.getPoints().get(0).x, x1 = arrow.getPoints().get(1).x;
		// Grabbed at (220,220), a point on the arrow, and dragged 40 px right and 20 down.
		touch(ink(reader), 220, 220, 240, 230, 260, 240);
		click(done(reader, R.id.maninabar));
		arrow = new InkManager(app()).getTratti("", ISBN, "P1").get(0);
		assertTrue(arrow.getPoints().get(0).x > x0);
		// The whole arrow moved: its first point is further right and the x distance between its
		// first two points is unchanged.
		assertEquals(x1 - x0, arrow.getPoints().get(1).x - arrow.getPoints().get(0).x);
		// not yet sent, it is still queued as created
		assertEquals(List.of("annotation create " + arrow.getUUID()), queued());

		click(withText(reader, "Gomma"));
		// (300,300) lies on the line from (40,40) to (400,400), so the eraser's tap hits the
		// arrow.
		touch(ink(reader), 300, 300, 300, 300);
		click(done(reader, R.id.eraserbar));
		assertTrue(new InkManager(app()).getTratti("", ISBN, "P1").isEmpty());
		assertEquals(List.of(), queued());
	}

	@Test
	public void aCropOfThePageIsSavedIntoTheGallery() {
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		click(withText(reader, "Ritaglia"));
		// The reader's "Ritaglia" starts ScreenshotActivity; the tap there with the same text
		// saves the crop.
		ScreenshotActivity screenshot = started(AppDriver.nextStarted(reader, 5000));

		click(withText(screenshot, "Ritaglia"));
		assertEquals("Immagine salvata correttamente", ShadowToast.getTextOfLatestToast());
		// Hidden files in the image folder are left out, so only saved crops are counted.
		File[] crops = ((BooktabApplication) app()).getLocalImageDataPath().listFiles(f -> !f.isHidden());
		assertEquals(1, crops.length);
		// Crops are queued under their file name, not under a uuid.
		assertEquals(List.of("crop create " + crops[0].getName()), queued());

		click(withText(screenshot, "Immagini ritagliate"));
		ImageThumbsActivity gallery = started(AppDriver.nextStarted(screenshot, 5000));
		GridView grid = gallery.findViewById(R.id.imagethumbsgrid);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(crops[0].getName(), grid.getAdapter().getItem(0));

		// a long press on it, "Cancella immagine" and "Procedi" delete it
		grid.getChildAt(0).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Cancella immagine", menu.getListView().getAdapter().getItem(0).toString());
		menu.getListView().performItemClick(null, 0, 0);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(gallery.findViewById(R.id.no_image_warning).isShown());
		assertEquals(0, ((BooktabApplication) app()).getLocalImageDataPath().listFiles(f -> !f.isHidden()).length);
		assertEquals(List.of(), queued());
	}

	@Test
	public void aCellTheGalleryReusesForAnotherCropShowsThatCrop() {
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		click(withText(reader, "Ritaglia"));
		ScreenshotActivity screenshot = started(AppDriver.nextStarted(reader, 5000));
		click(withText(screenshot, "Ritaglia"));
		click(withText(screenshot, "Ritaglia"));
		assertEquals(2, ((BooktabApplication) app()).getLocalImageDataPath().listFiles(f -> !f.isHidden()).length);

		click(withText(screenshot, "Immagini ritagliate"));
		ImageThumbsActivity gallery = started(AppDriver.nextStarted(screenshot, 5000));
		GridView grid = gallery.findViewById(R.id.imagethumbsgrid);
		assertEquals(2, grid.getAdapter().getCount());

		// scrolling, the grid hands the cell of the first crop back for the second
		View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertNotNull("no cell for the second crop", cell);
		assertNotNull(((ImageView) ((ViewGroup) cell).getChildAt(0)).getDrawable());
	}

	@Test
	public void withoutACloudSaveAnnotationsAreKeptButNotQueued() {
		// With no current cloud save, annotations are stored but not queued.
		new AppManager((BooktabApplication) app()).setCurrentState(null);
		UnitNewActivity reader = started(AppDriver.unitIntent(TITLE, ISBN, 0));
		menu(reader).performIdentifierAction(R.id.mn_bookmark, 0);
		click(withText(reader, "Forme"));
		touch(reader.findViewById(55600), 20, 20, 20, 20);

		assertEquals(1, new BookmarkManager(app()).getBookMarks("", ISBN, "U01", null).size());
		assertEquals(1, new ShapeManager(app()).getShapes("", ISBN, "P1").size());
		// The queue table is counted straight in the database; closeDatabase in finally pairs with
		// openDatabase even when the assertion fails.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {
			assertEquals(0, DatabaseUtils.queryNumEntries(db, "statequeue"));
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	@Test
	public void aFreeNoteIsWrittenListedAndDeleted() {
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		BookGridNewActivity shelf = AppDriver.shelf();
		// mn_appunti starts NoteActivity for a new note.
		menu(shelf).performIdentifierAction(R.id.mn_appunti, 0);
		NoteActivity note = started(AppDriver.nextStarted(shelf, 5000));
		((EditText) note.findViewById(R.id.et_note_title)).setText("Compiti");
		((EditText) note.findViewById(R.id.et_note_text)).setText("Esercizi a pagina 3");
		// Leaving with back saves the note; the activity is then taken down and removed from
		// mStarted.
		note.onBackPressed();
		mStarted.remove(mStarted.size() - 1).pause().stop().destroy();
		String uuid = new NoteManager(app()).getNotes().get(0).uuid;
		assertEquals(List.of("generic_notebook create " + uuid), queued());

		// listed on the shelf, it opens again
		menu(shelf).performIdentifierAction(R.id.mn_elenco_appunti, 0);
		idle();
		View panel = shelf.findViewById(R.id.rl_flipbar);
		click(withText(panel, "Compiti"));
		note = started(AppDriver.nextStarted(shelf, 5000));
		assertEquals("Esercizi a pagina 3", ((EditText) note.findViewById(R.id.et_note_text)).getText().toString());
		mStarted.remove(mStarted.size() - 1).pause().stop().destroy();

		// The row is two parents up from the title's text view; its checkbox marks it for the
		// delete.
		View row = (View) withText(panel, "Compiti").getParent().getParent();
		click(row.findViewById(R.id.cb_deleterow));
		click(withText(panel, "Cancella"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new NoteManager(app()).getNotes().isEmpty());
		// With the last note gone the list shows its empty message.
		assertTrue(withText(panel, "Non hai ancora scritto appunti.").isShown());
		assertEquals(List.of(), queued());
	}

	// ------------------------------------------------------------------ helpers

	/** The activity the intent starts, once it has drawn its screen (the reader's page layers come with its pages). */
	private <T extends Activity> T started(Intent intent) {
		assertNotNull("nothing was started", intent);
		ActivityController<T> c = AppDriver.start(intent);
		mStarted.add(c);
		// The draw creates the reader's page layers, which tests look up right after start.
		drawn(c.get());
		return c.get();
	}

	private static void drawn(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Draws the decor view onto a bitmap of its own size, which runs the views' drawing code;
		// idle() then runs what the drawing posted.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	private static void idle() {
		// Runs all tasks queued on the main looper, such as those posted by clicks and draws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the queue holds for the cloud save: "class operation object" per row. */
	private static List<String> queued() {
		List<String> rows = new ArrayList<>();
		// Each row becomes "class operation uuid", e.g. "annotation create" followed by the
		// shape's uuid.
		for (QueueItem q : new StateQueueManager(app()).getQueue(STATE)) rows.add(q.getClazz() + " " + q.getOperation() + " " + q.getObjectUUID());
		return rows;
	}

	private static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private static SvgDrawableView ink(UnitNewActivity reader) {
		return reader.findViewById(55400);
	}

	private static View done(Activity activity, int bar) {
		return activity.findViewById(bar).findViewById(R.id.btn_done);
	}

	private static View withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	private static View withText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText also matches text that merely contains the string, ignoring case, so
		// "Ritaglia" would also hit "Immagini ritagliate"; only a shown view with exactly this
		// text is taken.
		for (View v : found) if (v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
		// No shown view with exactly this text fails the test here.
		throw new AssertionError("nothing shows " + text);
	}

	/** A tap on the view: it reaches the view, or the first of its parents, that takes clicks. */
	private static void click(View view) {
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
		idle();
	}

	/** A finger put down on the view at the first point, moved through the others, lifted at the last. */
	private static void touch(View view, float... xy) {
		// All events share one down time; each gets a time 10 ms per array index after it.
		long down = SystemClock.uptimeMillis();
		// xy holds x,y pairs, so last is the index of the final pair's x.
		int last = xy.length - 2;
		for (int i = 0; i <= last; i += 2) {
			// The first pair is the finger going down and the later pairs moves; for
			// (100,100,100,100) that is DOWN at +0 ms, MOVE at +20 ms and then UP at +40 ms, all
			// at (100,100).
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			dispatch(view, MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0));
		}
		// The lift repeats the last point, timed after every move.
		dispatch(view, MotionEvent.obtain(down, down + xy.length * 10, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		idle();
	}

	private static void dispatch(View view, MotionEvent e) {
		view.dispatchTouchEvent(e);
		// Recycles each event once it was dispatched, returning it to MotionEvent's pool.
		e.recycle();
	}

	private static boolean showsAShape(View view) {
		// A ShapeView counts only if shown; other views are searched through their children, and
		// the loop's instanceof check stops at leaf views.
		if (view instanceof ShapeView) return view.isShown();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsAShape(((ViewGroup) view).getChildAt(i))) return true;
		}
		return false;
	}

	/** The reader's page dragged from right to left: the next page comes in. */
	private static void swipeLeft(UnitNewActivity reader) {
		// The page view is the first child of rl_view.
		View pdf = ((ViewGroup) reader.findViewById(R.id.rl_view)).getChildAt(0);
		int w = pdf.getWidth(), h = pdf.getHeight() / 2;
		// Five points across the middle from right to left; with a 800 px wide page they are at x
		// 790, 600, 400, 200 and 10.
		touch(pdf, w - 10, h, w * 3 / 4, h, w / 2, h, w / 4, h, 10, h);
		drawn(reader);
	}
}
