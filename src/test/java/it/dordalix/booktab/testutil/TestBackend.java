package it.dordalix.booktab.testutil;

import android.content.Context;
import android.os.Messenger;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import it.dordalix.booktab.downloader.UnitDownloader;
import it.dordalix.booktab.manager.MessageManager;
import it.dordalix.booktab.manager.VolumeTapManager;
import it.dordalix.booktab.service.ResourceDownloaderService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/**
 * Starts the stand-in backend once per test run, in-process on a free loopback port, and points
 * the app at it through the preference its API provider reads in test mode (pref_test_url).
 */
public final class TestBackend {

    private static BackendServer sServer;

    private TestBackend() {
    }

    /**
     * The running server, started on first use.
     */
    public static synchronized BackendServer server() {
        // Synchronized, so only one server is ever started and every test shares it.
        if (sServer == null) {
            try {
                // Port 0 lets the server take a free port, which baseUrl then reports.
                sServer = BackendServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sServer;
    }

    /**
     * Starts the server if needed and sets the app's pref_test_url (and the analytics base URL,
     * pref_analytic_url) to its base URL; the API providers built after this call talk to it.
     */
    public static BackendServer start(Context context) {
        // The singletons are cleared before each test, before any activity of the test exists.
        freshProcess();
        BackendServer server = server();
        // commit() writes synchronously, so the providers built right after the call read the new
        // URLs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_test_url", server.baseUrl())
                .putString("pref_analytic_url", server.baseUrl()).commit();
        // the error reports of BTLogger (pref_log_url) go to the stand-in's report.php
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_log_url", server.baseUrl() + "/error_reporting/report.php").commit();
        return server;
    }

    /**
     * Each test is a new start of the app: the singletons a new process doesn't have yet are
     * dropped, so that none still points at an earlier test's activities.
     */
    private static void freshProcess() {
        // These names must match the fields of the app classes; ReflectionHelpers fails at test
        // start if one is renamed.
        ReflectionHelpers.setStaticField(VolumeTapManager.class, "sVolumeTapManager", null);
        ReflectionHelpers.setStaticField(UnitDownloader.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MessageManager.class, "mInstance", null);
        // An empty list, so clients registered by an earlier test's activities are forgotten.
        ReflectionHelpers.setStaticField(ResourceDownloaderService.class, "mClients", new ArrayList<Messenger>());
        // the FileProvider's roots, which name an earlier test's folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }
}
