/*
 * Drives the reader and its companion screens under Robolectric to check how a user finds a place
 * in a book. Each test opens a sample unit or chapter through the helpers at the bottom, works the
 * TOC drawer, the thumbnails, a search screen or a VIEW link, and then runs the main looper with
 * settle(). The outcome is read from the window title, the next started intent or the latest
 * dialog. Activities launched through the private start() are recorded in started, so
 * closeScreens() can tear down those still alive after each test.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding one's way in a book, from the reader's own menus and from a link: the table of
 * contents and its resources, the page thumbnails, the text search of either format and the
 * booktab:// links that RouterActivity answers.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationAidsTest {

	/**
	 * ISBN of the sample book in the booktab format, used by booktabUnit() and by the deep links.
	 */
	private static final String BOOKTAB = "9780000000001";
	/**
	 * ISBN of the sample book in the kitaboo format, opened from its units grid by
	 * kitabooChapter().
	 */
	private static final String KITABOO = "9780000000002";
	/**
	 * Controllers created by start(), in launch order; closeScreens() walks them after each test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
	}

	@After
	public void closeScreens() {
		// Only controllers whose activity is not yet destroyed go through pause, stop and destroy,
		// so each activity is torn down at most once.
		for (ActivityController<?> c : started) {
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
	}

	@Test
	public void aTocTitleOpensItsPageAndAnUndownloadedUnitOffersItsDownload() {
		UnitNewActivity unit = booktabUnit().get();
		View toc = toc(unit);
		((View) shown(toc, "Unità 1 - Gli animali").getParent()).findViewById(R.id.btn_toggle).performClick();
		// shown() matches only visible text views, so this chapter row can be clicked only after
		// the toggle above has expanded unit 1.
		shown(toc, "Gli uccelli").performClick();
		settle();
		// Choosing the chapter moves the reader to page 4 of the unit, and the title names that
		// page.
		assertEquals("Grammatica degli animali | 4", unit.getTitle().toString());
		// The message is reported when the assertion fails: once a page is chosen, the left panel
		// must be hidden.
		assertFalse("the TOC stays open", unit.findViewById(R.id.rl_flipbar_left).isShown());

		// toc() is called again because choosing a page closed the panel. Unit 2 is not on the
		// device, so its title offers a download instead of opening.
		shown(toc(unit), "Unità 2 - Le piante").performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Non ha ancora scaricato questa risorsa. Vuoi scaricarla?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download goes through the test backend, so up to 20 seconds are allowed for the
		// unit's reader to be started.
		Intent other = AppDriver.nextStarted(unit, 20000);
		assertNotNull("the downloaded unit did not open", other);
		assertEquals(UnitNewActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("U02", other.getStringExtra("unitId"));
	}

	@Test
	public void aTocClosedAtOnceLeavesTheReaderAsItWas() {
		UnitNewActivity unit = booktabUnit().get();
		NavigationView drawer = unit.findViewById(R.id.nav_view);
		// The TOC is opened and then closed at once, before the looper runs, so the panel's
		// delayed fill-in happens while it is already closed. The reader must still show page 1.
		drawer.getMenu().performIdentifierAction(R.id.mn_toc_ctx, 0);
		unit.handleSlideMenuLeft();
		settle();
		assertFalse(unit.findViewById(R.id.rl_flipbar_left).isShown());
		assertEquals("Grammatica degli animali | 1", unit.getTitle().toString());
	}

	@Test
	public void aTocResourceOpens() {
		UnitNewActivity unit = booktabUnit().get();
		View toc = toc(unit);
		((TabLayout) toc.findViewById(R.id.tabLayoutContainer)).getTabAt(1).select();
		// The second tab holds the resources list, and settle() lets its rows fill in before they
		// are searched.
		settle();
		View resources = toc.findViewById(R.id.listview_resources);
		((View) shown(resources, "Unità 1 - Gli animali").getParent()).findViewById(R.id.btn_toggle).performClick();
		((View) shown(resources, "Schede").getParent().getParent()).performClick();
		// Choosing the "Schede" group opens a submenu on the left, titled with the group's name.
		settle();

		View list = unit.findViewById(R.id.vgsubmenu_left);
		assertEquals("Schede", ((TextView) list.findViewById(R.id.resourceTitle)).getText().toString());
		// The cell is found by its visible label and then climbed to the GridView's direct child,
		// which holds the page number and takes the click.
		View cell = shown(list, "Scheda di lavoro");
		while (!(cell.getParent() instanceof GridView)) cell = (View) cell.getParent();
		assertEquals("3", ((TextView) cell.findViewById(R.id.resource_page)).getText().toString());
		cell.performClick();
		// The sheet opens in the PDF viewer, carrying the ids of its page and of the link that
		// points to it.
		Intent pdf = shadowOf(unit).getNextStartedActivity();
		assertEquals(PDFZoomViewActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("P3", pdf.getStringExtra("pageBtbid"));
		assertEquals("RP1", pdf.getStringExtra("linkBtbid"));
	}

	@Test
	public void theKitabooTocOpensAPageOfTheChapterAndAResourceOfIt() {
		UnitNewActivity chapter = kitabooChapter().get();
		View toc = toc(chapter);
		((View) shown(toc, "1 - Capitolo 1 - Il fiume").getParent()).findViewById(R.id.btn_toggle).performClick();
		shown(toc, "Il torrente").performClick();
		settle();
		// The kitaboo chapter's "Il torrente" entry is on page 2.
		assertEquals("Geografia dei fiumi | 2", chapter.getTitle().toString());

		// The panel is fetched again, since picking the page closed it.
		toc = toc(chapter);
		((TabLayout) toc.findViewById(R.id.tabLayoutContainer)).getTabAt(1).select();
		settle();
		View resources = toc.findViewById(R.id.listview_resources);
		((View) shown(resources, "1 - Capitolo 1 - Il fiume").getParent()).findViewById(R.id.btn_toggle).performClick();
		((View) shown(resources, "Scheda del capitolo").getParent()).performClick();
		// The kitaboo resource is started some time after the click, so nextStarted() waits up to
		// 5 seconds instead of reading the next intent at once.
		Intent pdf = AppDriver.nextStarted(chapter, 5000);
		assertEquals(PDFZoomViewActivity.class.getName(), pdf.getComponent().getClassName());
	}

	@Test
	public void aThumbnailTakesTheReaderToItsPage() {
		ActivityController<UnitNewActivity> reader = booktabUnit();
		// The thumbnails screen opens for a result with request code 3.
		shadowOf(reader.get()).clickMenuItem(R.id.mn_thumbs);
		IntentForResult thumbs = shadowOf(reader.get()).getNextStartedActivityForResult();
		assertEquals(3, thumbs.requestCode);
		// The reader is paused while the thumbnails screen is in front.
		reader.pause();

		// This is started through AppDriver.start directly, so it is not in started and
		// closeScreens() does not tear it down.
		MiniatureActivity miniatures = AppDriver.<MiniatureActivity>start(thumbs.intent).get();
		// laidOut() waits until the grid is shown and lays it out at 1280×800, so getChildAt()
		// returns cells. Position 2 is the third page, labelled "3".
		GridView grid = laidOut(miniatures, () -> miniatures.findViewById(R.id.gv_miniature).isShown());
		assertEquals(4, grid.getCount());
		assertEquals("3", ((TextView) grid.getChildAt(2).findViewById(R.id.pagenum)).getText().toString());
		assertEquals("the page image is missing", View.VISIBLE, grid.getChildAt(2).findViewById(R.id.thumb).getVisibility());
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));

		assertTrue(miniatures.isFinishing());
		// The result set by the thumbnails screen is passed to the reader through receiveResult
		// before the reader resumes. The reader then settles on page 3.
		shadowOf(reader.get()).receiveResult(thumbs.intent, shadowOf(miniatures).getResultCode(), shadowOf(miniatures).getResultIntent());
		reader.resume();
		settle();
		assertEquals("Grammatica degli animali | 3", reader.get().getTitle().toString());
	}

	@Test
	public void theBooktabTextSearchShowsOnlyThePagesWithTheWord() {
		UnitNewActivity unit = booktabUnit().get();
		shadowOf(unit).clickMenuItem(R.id.mn_search_text);
		IntentForResult search = shadowOf(unit).getNextStartedActivityForResult();
		assertEquals(3, search.requestCode);

		SearchTextActivity pages = AppDriver.<SearchTextActivity>start(search.intent).get();
		// The grid counts as ready once it has an adapter.
		GridView grid = laidOut(pages, () -> ((GridView) pages.findViewById(R.id.gv_miniature)).getAdapter() != null);
		SearchView field = pages.findViewById(R.id.search_view);
		field.setQuery("zebra", false);
		// A readiness check that is always true only lays the grid out again after the query
		// changed it. "zebra" is on no page, so the grid is empty.
		assertEquals(0, laidOut(pages, () -> true).getCount());
		field.setQuery("fieno", false);
		laidOut(pages, () -> true);
		// Only one page contains "fieno". Its label is "3", and the result below carries pageId 2,
		// the zero-based index of that page.
		assertEquals(1, grid.getCount());
		assertEquals("3", ((TextView) grid.getChildAt(0).findViewById(R.id.pagenum)).getText().toString());

		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertEquals(Activity.RESULT_OK, shadowOf(pages).getResultCode());
		assertEquals(2, shadowOf(pages).getResultIntent().getIntExtra("pageId", -1));
	}

	@Test
	public void theBooktabTextSearchFieldTakesTyping() {
		UnitNewActivity unit = booktabUnit().get();
		shadowOf(unit).clickMenuItem(R.id.mn_search_text);
		SearchTextActivity pages = this.<SearchTextActivity>start(shadowOf(unit).getNextStartedActivityForResult().intent).get();
		SearchView field = pages.findViewById(R.id.search_view);
		// The SearchView's inner field is looked up by the platform id search_src_text;
		// onCheckIsTextEditor() returning true means it accepts keyboard input.
		TextView text = field.findViewById(pages.getResources().getIdentifier("search_src_text", "id", "android"));
		assertTrue("the search field takes no typing", text.onCheckIsTextEditor());
	}

	@Test
	public void theKitabooSearchListsItsHitsAndOpensOne() {
		UnitNewActivity chapter = kitabooChapter().get();
		// The hit's unit text is checked with endsWith, so any prefix before the chapter title is
		// allowed.
		ListView hits = kitabooSearch(chapter, "torrente", 1);
		View hit = hits.getChildAt(0);
		assertEquals("Pagina 2", ((TextView) hit.findViewById(R.id.tv_search_page)).getText().toString());
		assertTrue(((TextView) hit.findViewById(R.id.tv_search_unit)).getText().toString().endsWith("Capitolo 1 - Il fiume"));
		assertTrue(((TextView) hit.findViewById(R.id.tv_search_text)).getText().toString().contains("torrente"));

		// The only hit is at position 0, and 0 is passed as its id too.
		hits.performItemClick(hit, 0, 0);
		settle();
		assertEquals("Geografia dei fiumi | 2", chapter.getTitle().toString());
		// Opening a hit in the current chapter closes the search panel and moves the reader to
		// page 2.
		assertFalse(chapter.findViewById(R.id.rl_flipbar).isShown());
	}

	@Test
	public void aKitabooHitInAnotherChapterReopensThereAndAWordOnNoPageSaysSo() {
		UnitNewActivity chapter = kitabooChapter().get();
		ListView hits = kitabooSearch(chapter, "onde", 1);
		// The no-results message stays hidden while the word has hits and appears after a search
		// that finds none.
		assertFalse(chapter.findViewById(R.id.no_results_message).isShown());
		kitabooSearch(chapter, "zebra", 0);
		assertTrue(chapter.findViewById(R.id.no_results_message).isShown());

		// Searching again refills the list that the "zebra" search emptied.
		hits = kitabooSearch(chapter, "onde", 1);
		assertEquals("Pagina 3", ((TextView) hits.getChildAt(0).findViewById(R.id.tv_search_page)).getText().toString());
		hits.performItemClick(hits.getChildAt(0), 0, 0);
		// the reader hands the other chapter back to the grid, which reopens it at that page
		assertTrue(chapter.isFinishing());
		// The reader finishes with result code 4, naming chapter ch2. The hit shows the label
		// "Pagina 3" while the result carries index 0 within ch2.
		assertEquals(4, shadowOf(chapter).getResultCode());
		assertEquals("ch2", shadowOf(chapter).getResultIntent().getStringExtra("unitId"));
		assertEquals(0, shadowOf(chapter).getResultIntent().getIntExtra("pageId", -1));
	}

	@Test
	public void aDeepLinkOpensTheReaderAtItsPageAndOneToAnotherBookSaysItIsMissing() {
		// The returned intent is not used; the call is made only for the book and unit it sets up.
		AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0);
		// The link names the book, unit U01 and idx=3. The router starts the reader, which then
		// shows page 4, so idx=3 lands on the fourth page.
		Intent reader = AppDriver.nextStarted(link("booktab://x/" + BOOKTAB + "/a=id:U01/idx=3"), 5000);
		assertEquals(UnitNewActivity.class.getName(), reader.getComponent().getClassName());
		UnitNewActivity unit = this.<UnitNewActivity>start(reader).get();
		settle();
		assertEquals("Grammatica degli animali | 4", unit.getTitle().toString());

		// An ISBN that is not in the library makes the router show a dialog, and confirming it
		// sends the user to MainActivity.
		Activity router = link("booktab://x/9789999999999/a=id:U01/idx=3");
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("L'opera non è presente nella tua libreria.", shadowOf(missing).getMessage().toString());
		missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), AppDriver.nextStarted(router, 5000).getComponent().getClassName());
	}

	@Test
	public void aDeepLinkToAnUndownloadedUnitDownloadsItThroughTheGridAndOpensItsPage() {
		AppDriver.openBook("Grammatica degli animali", BOOKTAB);
		// This link names its page by key P6 instead of by index; the reader ends on page 6.
		Activity router = link("booktab://x/" + BOOKTAB + "/a=id:U02/key=P6");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Il collegamento porta a un capitolo che non hai scaricato. Vuoi farlo adesso?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Confirming goes through UnitsGridActivity, which downloads U02 and then starts its
		// reader. The download gets up to 20 seconds.
		Intent grid = AppDriver.nextStarted(router, 5000);
		assertEquals(UnitsGridActivity.class.getName(), grid.getComponent().getClassName());
		Activity units = start(grid).get();
		Intent reader = AppDriver.nextStarted(units, 20000);
		assertNotNull("the unit did not open", reader);
		assertEquals("U02", reader.getStringExtra("unitId"));
		UnitNewActivity unit = this.<UnitNewActivity>start(reader).get();
		settle();
		assertEquals("Grammatica degli animali | 6", unit.getTitle().toString());
	}

	// --- the way there

	private <T extends Activity> ActivityController<T> start(Intent intent) {
		ActivityController<T> controller = AppDriver.start(intent);
		// Each controller created here is recorded for closeScreens(). The type parameter lets
		// callers choose the activity class without a cast.
		started.add(controller);
		return controller;
	}

	/** The sample booktab book's first unit, downloaded and open in the reader. */
	private ActivityController<UnitNewActivity> booktabUnit() {
		ActivityController<UnitNewActivity> reader = this.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0));
		// settle() runs the delayed posts, so the first page and the title are in place before the
		// caller looks at them.
		settle();
		return reader;
	}

	/** The sample kitaboo book's first chapter, downloaded from its grid and open in the reader. */
	private ActivityController<UnitNewActivity> kitabooChapter() {
		// A student login is stored before the kitaboo book is opened.
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		UnitsGridActivity grid = AppDriver.openBook("Geografia dei fiumi", KITABOO);
		// Starts the download of the first chapter's cell. Completion is detected by the toast
		// naming ch1, waited for up to 20 seconds.
		AppDriver.cell(grid, 0).findViewById(R.id.tv_unit_cover_dw_all).performClick();
		assertTrue("chapter not downloaded", AppDriver.idleUntil(() -> "Risorsa ch1 scaricata correttamente".equals(ShadowToast.getTextOfLatestToast()), 20000));
		AppDriver.cell(grid, 0).findViewById(R.id.tv_title).performClick();
		// Tapping the title opens the downloaded chapter. The reader's intent is taken from the
		// grid and started through start(), so closeScreens() covers it.
		ActivityController<UnitNewActivity> reader = this.<UnitNewActivity>start(AppDriver.nextStarted(grid, 5000));
		settle();
		return reader;
	}

	/** The reader's drawer, "Indice": the TOC panel on the left. */
	private View toc(UnitNewActivity unit) {
		NavigationView drawer = unit.findViewById(R.id.nav_view);
		// The TOC is opened through the drawer's menu item. The left flipbar is returned after
		// settle() has let it fill in.
		drawer.getMenu().performIdentifierAction(R.id.mn_toc_ctx, 0);
		settle();
		return unit.findViewById(R.id.rl_flipbar_left);
	}

	/** The hits listed by the search panel the kitaboo reader's menu opens, searching the word. */
	private ListView kitabooSearch(UnitNewActivity chapter, String word, int expected) {
		// In the kitaboo reader, the search item opens a panel inside the reader, rl_flipbar,
		// while the booktab tests get a separate activity from the same item.
		shadowOf(chapter).clickMenuItem(R.id.mn_search_text);
		settle();
		View panel = chapter.findViewById(R.id.rl_flipbar);
		((EditText) panel.findViewById(R.id.text_search_input_field)).setText(word);
		ListView hits = panel.findViewById(R.id.search_results_list);
		// the book's search data is indexed in the background when the chapter opens: search again
		// until it is there
		AppDriver.idleUntil(() -> {
			panel.findViewById(R.id.execute_search_button).performClick();
			// If the count never matches within 10 seconds, the result of idleUntil is ignored and
			// the assertion below fails with the count actually seen.
			return hits.getCount() == expected;
		}, 10000);
		settle();
		assertEquals(expected, hits.getCount());
		return hits;
	}

	/** A booktab:// link as another app sends it: a VIEW intent, to whichever activity takes it. */
	private Activity link(String uri) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app().getPackageName());
		view.setClassName(app(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertEquals(RouterActivity.class.getName(), view.getComponent().getClassName());
		Activity router = start(view).get();
		// settle() lets the router act, starting a screen or showing a dialog, before the caller
		// looks.
		settle();
		return router;
	}

	/** Runs what the main looper has due, delayed posts included (the panels fill in 200 ms later). */
	private static void settle() {
		// The first short idle runs what is due now, idleFor runs posts delayed up to 2 seconds,
		// and the last idle runs what those posted in turn. The supplier always returns false, so
		// each idleUntil call runs out its 100 ms.
		AppDriver.idleUntil(() -> false, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppDriver.idleUntil(() -> false, 100);
	}

	/** The thumbnails grid once ready, laid out on a tablet's screen. */
	private static GridView laidOut(Activity activity, java.util.function.BooleanSupplier ready) {
		// Fails if the readiness check does not hold within 10 seconds.
		assertTrue("the thumbnails did not come", AppDriver.idleUntil(ready, 10000));
		GridView grid = activity.findViewById(R.id.gv_miniature);
		// Measuring with EXACTLY specs and calling layout() by hand makes the grid create its
		// child views, so getChildAt() returns cells for the visible positions.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1280, 800);
		return grid;
	}

	/** The shown text view with this text. */
	private static View shown(View view, String text) {
		// Fails with the missing text rather than returning null.
		View found = find(view, text);
		assertNotNull("nothing shows " + text, found);
		return found;
	}

	private static View find(View view, String text) {
		// Searches depth first, taking the view itself before its children in order, and returns
		// the first match. It matches only a shown TextView whose text equals the wanted one
		// exactly; contentEquals compares with any CharSequence, styled text included.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
