/*
 * Runs a small single-threaded HTTP/1.0 server on the loopback address that serves files from a
 * base directory. getInstance keeps one shared instance: a port change restarts it, and a new base
 * dir is swapped in for later requests. start() spawns a thread running run(), which accepts one
 * connection at a time and passes it to handle(). handle reads the GET line and skips the headers,
 * then lets handleRoute take the request. Otherwise it strips the query, URL-decodes, keeps the
 * path under the base dir, reads the bytes through readFile and picks the MIME type by extension.
 * stop() clears the flag and closes the socket, which ends the blocked accept().
 */
package it.dordalix.booktab.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import it.dordalix.booktab.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;

/**
 * Simple mini web server
 * Serving static eBooks
 */
public class BooktabWebServer implements Runnable {

    private static final String TAG = "BooktabWebServer";

    private static final String MIME_CSS = "text/css";
    private static final String MIME_XHTML = "application/xhtml+html";
    private static final String MIME_SVGZ = "image/svg+xml; charset=utf-8";
    private static final String MIME_MP3 = "audio/mpeg";
    private static final String MIME_MP4 = "video/mpeg";
    private static final String MIME_PNG = "image/png";

    /**
     * Shared instance, created once by getInstance and never cleared here.
     */
    private static BooktabWebServer mServer;

    private File mBaseDir;
    private String mIsbn;
    private int mPort;
    /**
     * Set by start() before the thread exists and cleared by stop() or a bind failure; run()
     * checks it only between connections.
     */
    private boolean mIsRunning;
    private ServerSocket mServerSocket;
    private Context mContext;

    protected boolean mDevelopmentMode = false;

    protected BooktabWebServer(int port, File baseDir, Context ctx) {
        mPort = port;
        mBaseDir = baseDir;
        mContext = ctx;
    }

    /**
     * The first call creates the server but does not start it, so the caller must call start();
     * later calls ignore ctx.
     */
    public static BooktabWebServer getInstance(int port, File baseDir, Context ctx) {
        if (mServer == null) {
            mServer = new BooktabWebServer(port, baseDir, ctx);
        } else {
            // E.g. running on 8080, a call with 8081 closes the old socket, so that thread's
            // accept() throws SocketException and it exits; start() then binds 8081 on a new
            // thread. This also starts a server that was not running.
            if (port != mServer.getPort()){
                mServer.stop();
                mServer.mPort = port;
                mServer.start();
            }
            // Absolute paths are compared, so a different File object for the same directory
            // changes nothing; a new dir applies from the next request, without a restart.
            if(!baseDir.getAbsolutePath().equals(mServer.getBaseDir().getAbsolutePath())) {
                mServer.setBaseDir(baseDir);
            }
        }

        return mServer;
    }



    protected File getBaseDir() {
        return mBaseDir;
    }

    protected void setBaseDir(File baseDir) {
        mBaseDir = baseDir;
    }

    protected String getIsbn() {
        return mIsbn;
    }

    protected void setIsbn(String isbn) {
        this.mIsbn = isbn;
    }

    /**
     * Does nothing while running; the flag is set before the thread starts so run()'s loop is
     * entered.
     */
    public void start() {
        if (mIsRunning) return;
        mIsRunning = true;

        Thread t = new Thread(this);
        t.start(); // spawn thread
    }

    /**
     * Does not wait for the thread, so a request already being handled still finishes.
     */
    public void stop() {
        Log.i(TAG, "Stopping web server");

        try {
            mIsRunning = false;
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket.", e);
        }
    }

    public int getPort() {
        return mPort;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void run() {
        try {
            // only this device's pages ask for it: it answers on the loopback address alone
            mServerSocket = new ServerSocket(mPort, 0, InetAddress.getLoopbackAddress());

            Log.d(TAG, "BooktabWebServer active on " + mPort);

            // Requests are handled one after another on this thread, so a slow client holds up the
            // next one.
            while(mIsRunning) {
                Socket socket = mServerSocket.accept();
                Log.d(TAG, "socket connected");
                try {
                    handle(socket);
                } catch (IOException e) {
                    Log.e(TAG, "Error handling request.", e);
                } finally {
                    // One request per connection, matching the Connection: Close header sent with
                    // responses.
                    socket.close();
                }
            }

        } catch (BindException e) {
            // the port is taken: not running, so that a later start() tries again
            Log.e(TAG, "Port " + mPort + " in use.", e);
            mIsRunning = false;
        } catch (SocketException e) {
            // no problem, the socket has been shut down
        } catch (IOException ioe) {
            Log.e(TAG, "Web server error.", ioe);
        }

        Log.d(TAG, "BooktabWebServer stopped");
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader reader = null;
        PrintStream out = null;
        try {
            String route = null;

            // 1st read the route from the request
            // Read header
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Stops at a blank line or at end of stream, since readLine() returns null there and
            // isEmpty(null) is true. Only GET sets the route: "GET /book/OPS/p1.xhtml?x=1
            // HTTP/1.1" gives "book/OPS/p1.xhtml?x=1", and any other method leaves it null, giving
            // a 500.
            while(true) {
                String s = reader.readLine();
                if (TextUtils.isEmpty(s))
                    break;
                Log.d(TAG, "Read: " + s);
                if (s.startsWith("GET /")) {
                    int start = s.indexOf('/') + 1;
                    int end = s.indexOf(' ', start);
                    route = s.substring(start, end);
                    break;
                }
            }
            Log.d(TAG, "ROUTE: " + route);

            //read until end headers
            while(true) {
                // Consumes the remaining headers up to the blank line; a request body is never
                // read.
                String s = reader.readLine();
                if (TextUtils.isEmpty(s))
                    break;
                Log.d(TAG, "Read Header: " + s);
            }

            out = new PrintStream(socket.getOutputStream());

            if (route == null) {
                Log.d(TAG, "empty route");
                writeServerError(out);
                return;
            }
            byte[] bytes;

            // "GET / HTTP/1.1" yields an empty route, which serves index.html.
            if(route.trim().equals("")){
                route = "index.html";
            }

            // skip icon request
            if(route.equals("favicon.ico")){
                // Answered with a status line only and no body.
                out.println("HTTP/1.0 404 OK");
                out.println("Connection: Close");
                return;
            }

            // The subclass sees the raw route with its query string and percent-encoding intact,
            // after the index.html default.
            if (handleRoute(out, route)) {
                return;
            }

            // 1st remove query string if present
            int opt = route.indexOf("?");
            // Only a '?' after the first character counts, e.g. "a.xhtml?x=1" becomes "a.xhtml"; a
            // route starting with '?' is kept whole.
            if(opt > 0) {
                route = route.substring(0, opt);
            }

            // Decoding comes after the query is cut off, so an encoded %3F stays part of the file
            // name; URLDecoder also turns '+' into a space.
            route = URLDecoder.decode(route, "UTF-8");

            // 2nd detect MimeType
            String mimeType = detectMimeType(route);

            // 3rd search route to file
            if (!isInsideBaseDir(route)) {
                Log.d(TAG, "route outside base dir");
                writeError(out, 404, "File not found", "File not found");
                return;
            }
            bytes = readFile(route);

            // A missing file answers 404, like a route outside the base dir.
            if(bytes == null){
                Log.d(TAG, "empty content");
                writeError(out, 404, "File not found", "File not found");
                return;
            }

            out.println("HTTP/1.0 200 OK");
            Log.d(TAG, "" + bytes.length);
            out.println("Content-Type: " + mimeType);
            out.println("Content-Length: " + bytes.length);
            // Without the header responses carry no explicit lifetime; otherwise clients may reuse
            // them for 7200 seconds, two hours.
            if(!mDevelopmentMode){
               out.println("Cache-Control: public, max-age=7200");
            }
            out.println("Connection: Close");
            out.println();
            out.write(bytes);
            out.flush();
        }  finally {
            // Closing these streams also closes the socket; run() closes it again in its finally.
            if (out != null) {
                out.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Lets a subclass answer a route itself, query string included; false serves it as a file.
     */
    protected boolean handleRoute(PrintStream out, String route) {
        return false;
    }

    /**
     * Content of the file at route under the base dir, or null if there is none.
     */
    protected byte[] readFile(String route) throws IOException {
        return FileUtil.readFile(mBaseDir, route);
    }

    public void setDevelopmentMode(boolean developmentMode) {
        mDevelopmentMode = developmentMode;
    }

    /**
     * Canonical paths resolve ".." and symbolic links: with base /data/b, route "../x" becomes
     * /data/x and is rejected. The added separator keeps /data/bx from matching /data/b.
     */
    private boolean isInsideBaseDir(String route) throws IOException {
        String base = mBaseDir.getCanonicalPath();
        String target = new File(mBaseDir, route).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void writeServerError(PrintStream out) {
        out.println("HTTP/1.0 500 Internal Server Error");
        out.flush();
        writeError(out, 500, "Internal Server Error");
    }

    private void writeError(PrintStream out, int code, String message) {
        writeError(out, code, message, null, null);
    }

    private void writeError(PrintStream out, int code, String message, String content) {
        writeError(out, code, message, content, null);
    }

    /**
     * Header lines and body are written only when content is given; otherwise just the status line
     * goes out.
     */
    private void writeError(PrintStream out, int code, String message, String content, String contentType) {
        out.println("HTTP/1.0 " + code + " " + message);
        if (content != null) {
            out.println("Content-Type: " + (contentType == null ? "text/plain" : contentType));
            out.println("Content-Length: " + content.length());
            out.println();
            out.println(content);
        }
        out.flush();
    }

    /**
     * Detect mimeType from file extension
     */
    private String detectMimeType(String route) {
        // handle() never passes an empty route, since it defaults to index.html. Extensions
        // without a branch, e.g. "img/p.png", fall through to application/octet-stream.
        if (TextUtils.isEmpty(route))
            return null;

        if (route.endsWith(".html")) {
            return "text/html";
        }
        if (route.endsWith(".xhtml")) {
            return "application/xhtml+xml; charset=utf-8";
        }
        if (route.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        if (route.endsWith(".css")) {
            return "text/css";
        }
        if (route.endsWith(".svgz")) {
            return "image/svg+xml; charset=utf-8";
        }
        if (route.endsWith(".ico")) {
            return "image/icon";
        }
        if (route.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (route.endsWith(".mp4")) {
            return "video/mpeg";
        }
        // In case of doubt return this:
        return "application/octet-stream";
    }
}
