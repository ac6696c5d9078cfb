package it.dordalix.booktab.testutil;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.UncheckedIOException;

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
        if (sServer == null) {
            try {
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
        BackendServer server = server();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_test_url", server.baseUrl())
                .putString("pref_analytic_url", server.baseUrl()).commit();
        // the error reports of BTLogger (pref_log_url) go to the stand-in's report.php
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_log_url", server.baseUrl() + "/error_reporting/report.php").commit();
        return server;
    }
}
