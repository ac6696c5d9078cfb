/*
 * Checks how the reader hands a document of a book to another app. Each test starts the test
 * backend, opens the sample book's unit in a phone-sized reader and points at docs/scheda.pdf
 * inside that unit's folder. The first test expects a VIEW intent whose content URI comes from the
 * app's provider, grants read access and yields the file's own bytes. The second test makes the
 * platform resolve the intent against installed apps, finds none for PDF, and expects a message
 * dialog with no activity started.
 */
package it.dordalix.booktab.util;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A document of the book handed to another app, as the reader does for the kitaboo pages'
 * documents: a copy shared through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentUtilTest {

	private static final String BOOKTAB = "9780000000001";
	private UnitNewActivity reader;
	private File document;

	@Before
	public void reader() {
		// This must run before the reader starts: it resets the app's singletons and sets the URL
		// preferences that API providers read when they are built.
		TestBackend.start(app());
		AppDriver.phone();
		reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		document = new File(reader.getUnit().getUnitBasePath(), "docs/scheda.pdf");
	}

	@Test
	public void aDocumentGoesToAnotherAppAsAContentUriItCanRead() throws Exception {
		reader.onOpenDocument(document.getAbsolutePath());

		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertEquals("it.dordalix.booktab.provider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver proves that the URI resolves to a readable copy
		// whose bytes equal the original file's.
		try (InputStream in = app().getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(Files.readAllBytes(document.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void withNoAppForTheDocumentTheUserIsTold() {
		// With activity checking on, starting an intent that no installed activity resolves fails,
		// which drives the reader into its no-app branch.
		shadowOf(app()).checkActivities(true);
		reader.onOpenDocument(document.getAbsolutePath());

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Il tablet non dispone di un'applicazione per aprire i file di tipo pdf\n", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(reader).getNextStartedActivity());
	}
}
