/*
 * Tests concept maps in MapsActivity without running the editor page's script. Each test plays the
 * page itself, using the nativeApp and nativeModel interfaces taken from the ShadowWebView, and
 * reads getLastEvaluatedJavascript to see what the activity asked of the page. A map's id is
 * parsed out of the showMap('…') call that follows onjs_appLoaded. Saving happens on close: back
 * and pause send a sendJson request, and the test answers with onjs_toJson before stop and
 * destroy. Storage is then checked through MapManager and MapProvider, and the results through the
 * shelf, the reader's panel and the interactive dialog.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.dialogs.InteractiveDialog;
import it.dordalix.booktab.manager.AccountManager;
import it.dordalix.booktab.maps.MapManager;
import it.dordalix.booktab.maps.MapModel;
import it.dordalix.booktab.maps.MapProvider;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Concept maps: the editor page (assets/html/maps/index.html) runs no script here, so each test
 * answers for it, calling MapsActivity's nativeApp / nativeModel as the page calls them and
 * reading the scripts the activity hands to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

	/**
	 * ISBN of the book whose unit U01 opens in every test.
	 */
	private static final String BOOKTAB = "9780000000001";

	@Before
	public void phone() {
		// The backend is started for the app and the driver switches to phone mode before each
		// test.
		TestBackend.start(app());
		AppDriver.phone();
	}

	@Test
	public void aNewMapGetsANodeAndANameIsSavedAndListedOnTheShelf() throws Exception {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		View panel = readerMaps(reader);
		assertEquals(View.VISIBLE, panel.findViewById(R.id.tv_no_maps_saved).getVisibility());
		panel.findViewById(R.id.but_crea_mappa).performClick();
		// nextStarted waits up to 3000 ms for the intent the reader starts; that intent is then
		// started here.
		ActivityController<MapsActivity> controller = AppDriver.start(AppDriver.nextStarted(reader, 3000));
		MapsActivity maps = controller.get();
		ShadowWebView page = shadowOf((WebView) maps.findViewById(R.id.web_engine));
		assertEquals("file:///android_asset/html/maps/index.html", page.getLastLoadedUrl());
		// A new map starts with the default title.
		assertEquals("Senza titolo", title(maps));

		// the page starts, asks for the map, draws it
		MapsActivity.WebNativeApp nativeApp = (MapsActivity.WebNativeApp) page.getJavascriptInterface("nativeApp");
		MapsActivity.WebNativeModel nativeModel = (MapsActivity.WebNativeModel) page.getJavascriptInterface("nativeModel");
		// Stands in for the page finishing its load. The activity answers with a showMap script,
		// evaluated only once the main looper is idled.
		nativeApp.onjs_appLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		// The map id is the text between "showMap('" and "')".
		String id = between(page.getLastEvaluatedJavascript(), "showMap('", "')");
		// findMap returns the map's JSON as a string, the form the page would read.
		assertEquals("Senza titolo", new JSONObject(nativeModel.findMap(id)).getJSONObject("mapProps").getString("mapName"));
		nativeApp.onjs_mapLoaded();

		// "Nodo +": the page adds the node and tells the app
		button(maps, "Nodo +").performClick();
		// "Nodo +" only asks the page to insert; the node itself reaches the app through
		// onjs_createVariant.
		assertEquals("document.app.insertNode('" + id + "');", page.getLastEvaluatedJavascript());
		String node = "{\"id\":\"n1\",\"nodeData\":{\"text\":\"Il gatto\",\"x\":20,\"y\":20}}";
		nativeApp.onjs_createVariant(node);
		// The condition is never true, so this just runs the looper for 50 ms.
		AppDriver.idleUntil(() -> false, 50);
		// Undo is enabled once a change has been recorded.
		assertTrue(maps.findViewById(R.id.undo).isEnabled());

		// the title is renamed through its dialog
		maps.findViewById(R.id.et_map_title).performClick();
		// The name dialog's fragment is committed later; executing pending transactions lets
		// findFragmentByTag see it.
		maps.getFragmentManager().executePendingTransactions();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) maps.getFragmentManager().findFragmentByTag("mapNameDialog")).getDialog();
		((EditText) dialog.findViewById(R.id.et_map_name_text)).setText("Animali di casa");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> false, 50);
		assertEquals("Animali di casa", title(maps));

		// closing asks the page for the map, which it sends back; the page is drawn as a preview
		maps.onBackPressed();
		controller.pause();
		// Back followed by pause asks the page for the map's JSON by its id.
		assertEquals("document.app.sendJson('" + id + "');", page.getLastEvaluatedJavascript());
		// The view is given a size before the reply arrives, so the preview is drawn at 800 by
		// 600.
		tabletSized(maps.findViewById(R.id.web_engine));
		// The reply still carries the old name; the saved file below has the new one, so the
		// renamed title wins.
		nativeApp.onjs_toJson("{\"mapProps\":{\"mapName\":\"Senza titolo\"},\"nodes\":[" + node + "],\"edges\":[]}");
		controller.stop().destroy();

		MapModel saved = new MapManager(app()).getMap(id);
		assertEquals("Animali di casa", saved.getMap_title());
		JSONObject json = MapProvider.loadMap(saved.getPath(app()).getAbsolutePath());
		assertEquals("Animali di casa", json.getJSONObject("mapProps").getString("mapName"));
		assertEquals("Il gatto", json.getJSONArray("nodes").getJSONObject(0).getJSONObject("nodeData").getString("text"));
		// The preview is saved as MAP_THUMB in the map's folder.
		assertTrue(new File(saved.getPath(app()), MapProvider.MAP_THUMB).isFile());

		// the shelf's menu (for a user logged in) now offers the maps: the book, then its maps
		new AccountManager(app()).setLogin("studente@example.com", "studente", "studente@example.com", 0, "student");
		BookGridNewActivity shelf = AppDriver.shelf();
		// clickMenuItem returns true when the menu item was handled.
		assertTrue(shadowOf(shelf).clickMenuItem(R.id.mn_mappe));
		shelf.getFragmentManager().executePendingTransactions();
		View books = shelf.findViewById(R.id.maps_isbn_list);
		assertEquals("Grammatica degli animali", ((TextView) ((ViewGroup) books).getChildAt(0).findViewById(R.id.tv_volume_title)).getText().toString());
		((ViewGroup) books).getChildAt(0).performClick();
		shelf.getFragmentManager().executePendingTransactions();
		GridView list = (GridView) shelf.getFragmentManager().findFragmentByTag("f_maps").getView().findViewById(R.id.gridview_maps);
		// Without a layout pass, the grid would have no child cells to read.
		View cell = laidOut(list).getChildAt(0);
		assertEquals("Animali di casa", ((TextView) cell.findViewById(R.id.tv_map_title)).getText().toString());
		assertNotNull(((ImageView) cell.findViewById(R.id.iv_map_thumb)).getDrawable());
		// Tapping the cell starts MapsActivity with the map's id in EXTRA_MAP_ID.
		list.performItemClick(cell, 0, 0);
		Intent open = AppDriver.nextStarted(shelf, 3000);
		assertEquals(id, open.getStringExtra(MapsActivity.EXTRA_MAP_ID));

		// the panel of the books with maps: the book's row opens its maps too
		shelf.onOpenVolumesMaps();
		((ViewGroup) shelf.findViewById(R.id.segnalibri_isbn_list)).getChildAt(0).performClick();
		shelf.getFragmentManager().executePendingTransactions();
		list = (GridView) shelf.getFragmentManager().findFragmentByTag("f_maps").getView().findViewById(R.id.gridview_maps);
		assertEquals("Animali di casa", ((TextView) laidOut(list).getChildAt(0).findViewById(R.id.tv_map_title)).getText().toString());
	}

	@Test
	public void textPickedInTheInteractiveDialogBecomesTheNodesOfANewMap() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		AlertDialog dialog = interactiveDialog(reader, "Il gatto miagola e il cane abbaia.");
		EditText text = dialog.findViewById(R.id.editext_text_selection);
		// In "Il gatto miagola e il cane abbaia.", [3, 8) is "gatto" and [22, 26) is "cane".
		text.setSelection(3, 8);
		dialog.findViewById(R.id.bt_crea_nodo_da_selezione).performClick();
		text.setSelection(22, 26);
		dialog.findViewById(R.id.bt_crea_nodo_da_selezione).performClick();
		// Sending the nodes opens the book's maps panel in the mode that asks which map should
		// take them.
		dialog.findViewById(R.id.bt_invia_nodi_alla_mappa).performClick();
		reader.getFragmentManager().executePendingTransactions();

		// the book's maps panel asks where to put them; a new map takes them
		View panel = reader.getFragmentManager().findFragmentByTag("f_book_maps").getView();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.tv_choose_map).getVisibility());
		panel.findViewById(R.id.but_crea_mappa).performClick();
		Intent intent = AppDriver.nextStarted(reader, 3000);
		// The texts are passed in the order they were picked.
		assertEquals(Arrays.asList("gatto", "cane"), intent.getStringArrayListExtra(MapsActivity.EXTRA_CREATE_NODES_FROM_TEXT));

		// once the page has drawn the empty map, the app has it add one node a text
		MapsActivity maps = AppDriver.<MapsActivity>start(intent).get();
		ShadowWebView page = shadowOf((WebView) maps.findViewById(R.id.web_engine));
		MapsActivity.WebNativeApp nativeApp = (MapsActivity.WebNativeApp) page.getJavascriptInterface("nativeApp");
		nativeApp.onjs_appLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		String id = between(page.getLastEvaluatedJavascript(), "showMap('", "')");
		nativeApp.onjs_mapLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last script is readable here; it inserts the second text, with an empty second
		// argument and the text quoted.
		assertEquals("document.app.insertNode('" + id + "','',\"cane\");", page.getLastEvaluatedJavascript());
	}

	@Test
	public void textPickedBackwardsAndCancelledIsNotSentToTheNewMap() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		AlertDialog dialog = interactiveDialog(reader, "Il gatto miagola e il cane abbaia.");
		EditText text = dialog.findViewById(R.id.editext_text_selection);
		// The selection runs backwards, from 8 to 3; the cancel button then drops it, so only
		// "cane" reaches the intent.
		text.setSelection(8, 3);
		dialog.findViewById(R.id.bt_crea_nodo_da_selezione).performClick();
		dialog.findViewById(R.id.bt_annullanodi).performClick();
		text.setSelection(22, 26);
		dialog.findViewById(R.id.bt_crea_nodo_da_selezione).performClick();
		dialog.findViewById(R.id.bt_invia_nodi_alla_mappa).performClick();
		reader.getFragmentManager().executePendingTransactions();

		reader.getFragmentManager().findFragmentByTag("f_book_maps").getView().findViewById(R.id.but_crea_mappa).performClick();
		Intent intent = AppDriver.nextStarted(reader, 3000);
		assertEquals(Arrays.asList("cane"), intent.getStringArrayListExtra(MapsActivity.EXTRA_CREATE_NODES_FROM_TEXT));
	}

	@Test
	public void aPublisherMapIsEditedOnACopyThatIsSavedUnderTheOriginal() throws Exception {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		// The unit's third kind of resource in the index; its first cell opens a publisher map.
		GridView index = AppDriver.tocResources(reader, BOOKTAB, "U01", 3);
		index.getChildAt(0).performClick();
		ActivityController<MapsActivity> controller = AppDriver.start(AppDriver.nextStarted(reader, 3000));
		ShadowWebView page = shadowOf((WebView) controller.get().findViewById(R.id.web_engine));
		MapsActivity.WebNativeApp nativeApp = (MapsActivity.WebNativeApp) page.getJavascriptInterface("nativeApp");
		MapsActivity.WebNativeModel nativeModel = (MapsActivity.WebNativeModel) page.getJavascriptInterface("nativeModel");
		nativeApp.onjs_appLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		String id = between(page.getLastEvaluatedJavascript(), "showMap('", "')");
		JSONObject map = new JSONObject(nativeModel.findMap(id));
		// The publisher map's second node reads "Gatto".
		assertEquals("Gatto", map.getJSONArray("nodes").getJSONObject(1).getJSONObject("nodeData").getString("text"));

		// a node renamed, then the change undone and redone
		String before = map.getJSONArray("nodes").getJSONObject(1).toString();
		String after = before.replace("Gatto", "Gatto nero");
		// A node change given as before and after JSON. Undo sends the before state back to the
		// page and redo the after state, each script with a leading space.
		nativeApp.onjs_updateVariant(before, after);
		controller.get().findViewById(R.id.undo).performClick();
		assertEquals(" document.app.updateVariant('" + before + "');", page.getLastEvaluatedJavascript());
		controller.get().findViewById(R.id.redo).performClick();
		assertEquals(" document.app.updateVariant('" + after + "');", page.getLastEvaluatedJavascript());

		controller.get().onBackPressed();
		controller.pause();
		// The page's reply is built by putting the edited node into the map read earlier.
		map.getJSONArray("nodes").put(1, new JSONObject(after));
		tabletSized(controller.get().findViewById(R.id.web_engine));
		nativeApp.onjs_toJson(map.toString());
		controller.stop().destroy();

		// the copy is the user's map, under the original: the next open asks which one
		List<MapModel> mine = new MapManager(app()).getMapsByRef("RM1");
		// Exactly one user copy is stored under the reference "RM1".
		assertEquals(1, mine.size());
		JSONObject saved = MapProvider.loadMap(mine.get(0).getPath(app()).getAbsolutePath());
		assertEquals("Gatto nero", saved.getJSONArray("nodes").getJSONObject(1).getJSONObject("nodeData").getString("text"));
		index.getChildAt(0).performClick();
		AppDriver.<MapsActivity>start(AppDriver.nextStarted(reader, 3000));
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The second open offers a choice: the original first, then the copy under its title.
		assertEquals("Mappa originale", choice.getListView().getAdapter().getItem(0));
		assertEquals(mine.get(0).getMap_title(), choice.getListView().getAdapter().getItem(1));
	}

	@Test
	public void aPublisherMapLeftForAMomentIsStillThereOnReturn() throws Exception {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		AppDriver.tocResources(reader, BOOKTAB, "U01", 3).getChildAt(0).performClick();
		ActivityController<MapsActivity> controller = AppDriver.start(AppDriver.nextStarted(reader, 3000));
		ShadowWebView page = shadowOf((WebView) controller.get().findViewById(R.id.web_engine));
		MapsActivity.WebNativeApp nativeApp = (MapsActivity.WebNativeApp) page.getJavascriptInterface("nativeApp");
		MapsActivity.WebNativeModel nativeModel = (MapsActivity.WebNativeModel) page.getJavascriptInterface("nativeModel");
		nativeApp.onjs_appLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		String id = between(page.getLastEvaluatedJavascript(), "showMap('", "')");
		// The map's folder is the path of its asset base URL.
		File folder = new File(Uri.parse(nativeModel.findAssetBaseUrl(id)).getPath());

		// home, then back to the map
		controller.pause().stop().restart().start().resume();
		// The folder and the map file must survive stop and restart.
		assertTrue("the map's folder is gone", folder.isDirectory());
		JSONObject map = MapProvider.loadMap(folder.getAbsolutePath());
		assertNotNull("the map's file is gone", map);
		assertEquals("Gatto", map.getJSONArray("nodes").getJSONObject(1).getJSONObject("nodeData").getString("text"));
	}

	/** The reader's dialog for picking the nodes of a map out of this text. */
	private static AlertDialog interactiveDialog(UnitNewActivity reader, String text) {
		InteractiveDialog.newInstance(reader, text).show(reader.getFragmentManager(), "InteractiveDialogFragment");
		reader.getFragmentManager().executePendingTransactions();
		// The dialog exists only after the fragment's transaction has been executed.
		return (AlertDialog) ((DialogFragment) reader.getFragmentManager().findFragmentByTag("InteractiveDialogFragment")).getDialog();
	}

	/** The reader's drawer item "Mappe": the panel of the book's maps. */
	private static View readerMaps(UnitNewActivity reader) {
		((NavigationView) reader.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.mn_mappe_ctx, 0);
		reader.getFragmentManager().executePendingTransactions();
		// The panel is whatever fragment sits in rl_flipbar_left once the drawer action has run.
		Fragment panel = reader.getFragmentManager().findFragmentById(R.id.rl_flipbar_left);
		assertNotNull("no maps panel", panel);
		return panel.getView();
	}

	/** Here a WebView's frame is the engine's, which sets none: it gets the one a tablet gives it. */
	private static void tabletSized(View web) {
		// With mLeft and mTop at 0, these fields give the view a width of 800 and a height of 600.
		ReflectionHelpers.setField(View.class, web, "mRight", 800);
		ReflectionHelpers.setField(View.class, web, "mBottom", 600);
	}

	private static String title(MapsActivity maps) {
		return ((TextView) maps.findViewById(R.id.et_map_title)).getText().toString();
	}

	private static View button(MapsActivity maps, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matches views whose text is the given string; with no match, get(0) throws and the test
		// fails.
		maps.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** A grid laid out on a tablet's panel, so that its cells exist. */
	private static GridView laidOut(GridView grid) {
		// Measured at exactly 600 wide by 800 tall, then laid out at that size.
		grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 600, 800);
		return grid;
	}

	private static String between(String s, String from, String to) {
		// Takes the text after the first `from`, up to the next `to`; for example, "showMap('m1')"
		// gives "m1".
		int start = s.indexOf(from) + from.length();
		return s.substring(start, s.indexOf(to, start));
	}
}
