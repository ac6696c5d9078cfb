/*
 * Drives the reader's glossary through Robolectric. Each test opens a unit of one book in
 * UnitNewActivity, fires the toolbar's dictionary item and looks up the fragment tagged
 * f_dictionary in the activity's FragmentManager. It then clicks the fragment's buttons and checks
 * which of its panels is visible and what text they hold. The helpers at the end walk the direct
 * TextView children of a list view to read or click them by text. The update test also relies on
 * the glossary folder that its own first download leaves under the app's local asset path.
 */
package it.dordalix.booktab.fragments;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.service.DictionaryDownloaderService;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The book's glossary, opened from the reader's menu: downloaded on request, then searched by
 * typing or by letter; closed while it downloads, it asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryFragmentTest {

	/**
	 * The book every test opens. It is also the volumeId carried by the progress message and the
	 * name of the folder that holds the book's glossary under the local asset path.
	 */
	private static final String BOOKTAB = "9780000000001";

	/**
	 * Runs before every test, so each test starts with a started backend, the phone setup and the
	 * downloader service made bindable.
	 */
	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
		AppDriver.bindable(DictionaryDownloaderService.class);
		// the phone's player reads the words' recordings
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void theGlossaryIsDownloadedThenAWordIsFoundAndShown() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mn_dictionary, 0);
		// The menu action only queues the fragment transaction. Running the pending transactions
		// here makes findFragmentByTag find the fragment at once instead of returning null.
		reader.getFragmentManager().executePendingTransactions();
		View glossary = reader.getFragmentManager().findFragmentByTag("f_dictionary").getView();
		// Before any download, the fragment shows only its download prompt.
		assertEquals(View.VISIBLE, glossary.findViewById(R.id.ll_haveto_download_dictionary).getVisibility());

		glossary.findViewById(R.id.bt_download_dictionary).performClick();
		// The download finishes asynchronously, so the main looper is idled until the word list
		// becomes visible. The result is asserted, so a glossary that doesn't show within the
		// 20000 limit fails the test.
		assertTrue("the glossary did not arrive", AppDriver.idleUntil(() -> glossary.findViewById(R.id.ll_dictionary_elenco).getVisibility() == View.VISIBLE, 20000));
		assertEquals("Glossario degli animali", text(glossary.findViewById(R.id.tv_glossary_name)));

		((TextView) glossary.findViewById(R.id.et_dictionary_search)).setText("ga");
		// Of the glossary's words gatto, cane and cavallo, only gatto contains "ga", so the search
		// leaves a one-word list.
		assertEquals(List.of("gatto"), words(glossary));
		// Clicks the TextView whose text is exactly "gatto"; clickText throws an AssertionError
		// when no child matches.
		clickText(glossary.findViewById(R.id.ll_dictionary_elenco_lemmi), "gatto");
		// The click replaces the list with the word's detail panel.
		assertEquals(View.VISIBLE, glossary.findViewById(R.id.ll_dictionary_dettaglio).getVisibility());
		assertEquals("gatto", text(glossary.findViewById(R.id.tv_dictionary_definente)));
		// Each translation row is a bracketed language code followed by the word, in the order the
		// rows appear.
		assertEquals(List.of("[ENG] cat", "[FRA] chat"), texts(glossary.findViewById(R.id.ll_dictionary_traduzioni)));
		assertEquals(View.VISIBLE, glossary.findViewById(R.id.bt_audio).getVisibility());

		// the letters: C lists its words
		glossary.findViewById(R.id.btn_detail_close).performClick();
		// The detail panel is closed first so that the letter row can be clicked. Picking C
		// replaces the "ga" result with the words under C.
		clickText(glossary.findViewById(R.id.ll_dictionary_elenco_lettere), "C");
		// Both C words, in list order.
		assertEquals(List.of("cane", "cavallo"), words(glossary));
	}

	@Test
	public void decliningAGlossaryUpdateOpensTheGlossaryAlreadyDownloaded() throws Exception {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		// The first opening has no glossary yet, so it must download one before an update can be
		// offered.
		View first = openGlossary(reader);
		first.findViewById(R.id.bt_download_dictionary).performClick();
		assertTrue("the glossary did not arrive", AppDriver.idleUntil(() -> first.findViewById(R.id.ll_dictionary_elenco).getVisibility() == View.VISIBLE, 20000));
		// Closing and then idling the looper lets the fragment's removal finish, so the next
		// openGlossary finds a newly added fragment, not the old one.
		reader.closeDictionary(null);
		shadowOf(Looper.getMainLooper()).idle();

		// the book's update finds a newer glossary on the server
		File dictionary = new File(((BooktabApplication) app()).getLocalAssetPath(), BOOKTAB + File.separator + "D1");
		assertTrue(new File(dictionary, "glossary.xml").isFile());
		// createNewFile returns false when the marker already exists. The assertion therefore also
		// checks that nothing else had left the marker there.
		assertTrue(new File(dictionary, ".needupdate").createNewFile());

		View glossary = openGlossary(reader);
		// With the marker present, the reopened fragment offers the update instead of the list.
		assertEquals(View.VISIBLE, glossary.findViewById(R.id.ll_haveto_update_dictionary).getVisibility());
		glossary.findViewById(R.id.bt_dontupdate_dictionary).performClick();
		// Declining hides the prompt and falls back to the glossary already on disk, whose name
		// still shows.
		assertEquals("the update prompt stayed", View.GONE, glossary.findViewById(R.id.ll_haveto_update_dictionary).getVisibility());
		assertEquals(View.VISIBLE, glossary.findViewById(R.id.ll_dictionary_elenco).getVisibility());
		assertEquals("Glossario degli animali", text(glossary.findViewById(R.id.tv_glossary_name)));
	}

	@Test
	public void closingTheGlossaryWhileItDownloadsAsksFirst() throws Exception {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mn_dictionary, 0);
		reader.getFragmentManager().executePendingTransactions();
		// The cast gives access to mMessenger, which the test reaches directly because it sits in
		// the same package as the fragment.
		DictionaryFragment fragment = (DictionaryFragment) reader.getFragmentManager().findFragmentByTag("f_dictionary");

		// the download service reports its progress
		Message progress = Message.obtain(null, DictionaryDownloaderService.MSG_PROGRESS_DOWNLOAD);
		Bundle data = new Bundle();
		// The message carries the book id, the unit D1 and the percentage under the keys volumeId,
		// unitId and progress.
		data.putString("volumeId", BOOKTAB);
		data.putString("unitId", "D1");
		data.putInt("progress", 40);
		progress.setData(data);
		// The message goes to the fragment's handler on the main looper. The idle that follows
		// delivers it before the bar is read.
		fragment.mMessenger.send(progress);
		shadowOf(Looper.getMainLooper()).idle();
		// The reported 40 becomes the progress bar's value.
		assertEquals(40, ((ProgressBar) fragment.getView().findViewById(R.id.progress_bar)).getProgress());

		// While a download is reported as running, closing shows a confirmation dialog instead of
		// removing the glossary.
		reader.closeDictionary(null);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app().getString(R.string.msg_stop_download_glossary), shadowOf(ask).getMessage().toString());
		// Until the dialog is answered, the glossary's container is still in the activity.
		assertNotNull(reader.findViewById(R.id.rl_external_dictionary));
		// The positive answer agrees to stop the download. After the looper runs, both the
		// container and the fragment are gone.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(reader.findViewById(R.id.rl_external_dictionary));
		assertNull(reader.getFragmentManager().findFragmentByTag("f_dictionary"));
	}

	/**
	 * Same steps as the first test's opening: the menu action, the pending transactions run at
	 * once, then the fragment's view.
	 */
	private static View openGlossary(UnitNewActivity reader) {
		((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mn_dictionary, 0);
		reader.getFragmentManager().executePendingTransactions();
		return reader.getFragmentManager().findFragmentByTag("f_dictionary").getView();
	}

	/**
	 * The words currently listed, read from the lemma list.
	 */
	private static List<String> words(View glossary) {
		return texts(glossary.findViewById(R.id.ll_dictionary_elenco_lemmi));
	}

	/**
	 * Collects the text of the direct TextView children in order and skips any other child. A view
	 * that isn't a ViewGroup fails with a ClassCastException.
	 */
	private static List<String> texts(View list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View child = ((ViewGroup) list).getChildAt(i);
			if (child instanceof TextView) texts.add(text(child));
		}
		return texts;
	}

	/**
	 * Clicks only the first child whose text matches exactly. Without a match it fails the test
	 * with "no" and the text.
	 */
	private static void clickText(View list, String text) {
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			View child = ((ViewGroup) list).getChildAt(i);
			if (child instanceof TextView && text.equals(text(child))) {
				child.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/**
	 * Throws ClassCastException for a view that isn't a TextView.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
