package it.dordalix.booktab.server;

import android.content.Context;
import android.util.Log;

import it.dordalix.booktab.util.KitabooUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Local page server of the kitaboo chapters (http://localhost:19745/). "single/..." and
 * "double/..." are the one- and two-page frames built by KitabooIFrame; every other route is a
 * file of the book folder, taken from the base package when the chapter lacks it. Pages of
 * volumes above version 2 are stored encrypted and are decrypted before they are sent.
 */
public class SimpleWebServer extends BooktabWebServer {

    private static final String TAG = "SimpleWebServer";

    private static SimpleWebServer mServer;

    private float mVersion;

    private SimpleWebServer(int port, File baseDir, Context ctx) {
        super(port, baseDir, ctx);
    }

    /**
     * One server for every kitaboo book; each call points it at the given book.
     */
    public static SimpleWebServer getInstance(int port, File baseDir, String isbn, float version, Context ctx) {
        // port and ctx count only on the first call. Later calls keep the first port and only move
        // the folder.
        if (mServer == null) {
            mServer = new SimpleWebServer(port, baseDir, ctx);
        } else {
            mServer.setBaseDir(baseDir);
        }
        // isbn and version are replaced on every call, so all pages served afterwards use the last
        // book's key and version.
        mServer.setIsbn(isbn);
        mServer.mVersion = version;

        return mServer;
    }

    @Override
    protected boolean handleRoute(PrintStream out, String route) {
        // Frame routes are built here, not read from disk. Returning true marks the route as
        // answered.
        if (route.startsWith("single/") || route.startsWith("double/")) {
            KitabooIFrame.injectIframe(out, route, route.startsWith("double/"), mDevelopmentMode);
            return true;
        }
        return false;
    }

    @Override
    protected byte[] readFile(String route) throws IOException {
        byte[] bytes = KitabooUtils.loadContent(getBaseDir(), route);
        // Only .xhtml pages of volumes above version 2 are decrypted, e.g. 2.5 yes and 2.0 no.
        // Other files are sent as stored.
        if (bytes != null && mVersion > 2 && route.endsWith(".xhtml")) {
            try {
                bytes = KitabooUtils.decryptBlowFish(bytes, KitabooUtils.getSecret(getIsbn()));
            } catch (Exception e) {
                Log.e(TAG, "Decifratura della pagina non riuscita: " + route, e);
                // A page that fails to decrypt gives null, the same value as when loadContent
                // finds nothing.
                return null;
            }
        }
        return bytes;
    }
}
