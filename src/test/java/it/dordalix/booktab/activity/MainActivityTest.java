/*
 * Covers the start of a fresh install. When online, MainActivity fetches config and metadata from
 * the test backend and starts the bookshelf; when offline, it shows a connection message and
 * starts nothing. Each test launches from the launcher intent and grants storage first, as the
 * first screen asks for it.
 */
package it.dordalix.booktab.activity;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.MetaInfManager;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a fresh install launched from the launcher runs BooktabApplication and MainActivity's
 * checks against the backend stand-in and hands over to the bookshelf.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void pointAtBackend() {
		TestBackend.start(app());
	}

	@Test
	public void freshInstallFetchesConfigAndMetadataThenOpensTheShelf() {
		MainActivity main = AppDriver.<MainActivity>start(AppDriver.launcherIntent()).get();
		AppDriver.grantStorage(main);

		Intent next = AppDriver.nextStarted(main, 10000);
		assertNotNull("MainActivity started nothing", next);
		// The next screen must be the bookshelf, and MainActivity must be finishing as it hands
		// over.
		assertEquals(BookGridNewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());

		BooktabApplication application = (BooktabApplication) app();
		// An activation_codes key in the stored config shows that the server's config answer was
		// saved.
		assertTrue("config not stored", application.getConfig().has("activation_codes"));
		// metadata computed by the server from the books it holds
		assertTrue(new MetaInfManager(app()).getCount() > 0);
	}

	@Test
	public void firstStartOfflineAsksForAConnection() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to any code that reads
		// ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(null);

		MainActivity main = AppDriver.<MainActivity>start(AppDriver.launcherIntent()).get();
		AppDriver.grantStorage(main);

		TextView message = main.findViewById(R.id.x_percent);
		// The message goes in the x_percent text, and the prefix is enough to tell it apart from
		// progress.
		assertTrue(message.getText().toString().startsWith("E' necessario che il tablet sia connesso a internet"));
		// When offline, the app must not move on to any other screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
