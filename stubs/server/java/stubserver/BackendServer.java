// Stand-in for the app's backend (which can't be had here): a small HTTP server on loopback that does the work of every call the app makes.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, under its base URL: /api/v5 (sessions, users, publishers, books, book files,
 * config, messages, metadata, activation codes, tokenized URLs, feedback reports), /api/v4 (cloud
 * saves and their resources), /api/v2 (virtual classes), /api/collect and /api/config (analytics),
 * /wsv/1/ws_send_token.php (device tokens), /html2pdf/sendpdf.php (mails),
 * /error_reporting/report.php (error logs) and /covers/ (book covers). Its data is read from a
 * folder (stubs/server/data by default); what arrives is kept in memory for the run.
 */
public final class BackendServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Accounts accounts;
    private final Catalog catalog;
    private final Saves saves;

    private final List<String> analytics = new ArrayList<>();
    private final Map<String, String> reports = new LinkedHashMap<>();
    private final Map<String, byte[]> attachments = new LinkedHashMap<>();
    private final List<Map<String, Object>> deviceTokens = new ArrayList<>();
    private final List<Map<String, String>> mails = new ArrayList<>();
    private final List<String> errorReports = new ArrayList<>();

    private BackendServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.accounts = new Accounts(dataDir);
        this.catalog = new Catalog(dataDir.resolve("books"));
        this.saves = new Saves(dataDir);
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one), with the data of stubs/server/data. */
    public static BackendServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "data"));
    }

    public static BackendServer start(int port, Path dataDir) throws IOException {
        BackendServer server = new BackendServer(port, dataDir);
        server.http.start();
        return server;
    }

    /** e.g. http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The JSON bodies that arrived at POST /api/collect, in order. */
    public synchronized List<String> analyticsEvents() {
        return new ArrayList<>(analytics);
    }

    /** Feedback report id to the JSON body that arrived for it. */
    public synchronized Map<String, String> feedbackReports() {
        return new LinkedHashMap<>(reports);
    }

    /** "report id/file name" to the bytes of the attachment. */
    public synchronized Map<String, byte[]> feedbackAttachments() {
        return new LinkedHashMap<>(attachments);
    }

    /** The qs objects pushed to ws_send_token.php (di, deviceName, clientType, username, token...). */
    public synchronized List<Map<String, Object>> deviceTokens() {
        return new ArrayList<>(deviceTokens);
    }

    /** The mails asked for by sendpdf.php: their fields, with "filename" holding the attached HTML. */
    public synchronized List<Map<String, String>> mails() {
        return new ArrayList<>(mails);
    }

    /** The JSON bodies posted to the error log (report.php). */
    public synchronized List<String> errorReports() {
        return new ArrayList<>(errorReports);
    }

    /** The stored cloud save of a user, patches applied, as JSON text; null if there is none. */
    public String save(String username, String stateId) {
        Accounts.User user = accounts.byName(username);
        synchronized (saves) {
            Saves.Doc doc = user == null ? null : saves.get(user.username, stateId);
            return doc == null ? null : Json.write(doc.save);
        }
    }

    /** The state ids of a user's cloud saves. */
    public List<String> saveIds(String username) {
        Accounts.User user = accounts.byName(username);
        List<String> ids = new ArrayList<>();
        if (user != null) for (Object o : saves.list(user.username)) ids.add((String) ((Map<?, ?>) o).get("state_id"));
        return ids;
    }

    /** Usage: BackendServer [port [data folder]]. Prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(server.baseUrl());
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) {
        Call c = null;
        try {
            c = new Call(exchange);
            route(c);
        } catch (Accounts.Refused r) {
            c.error(r.status, r.code, r.getMessage());
        } catch (Exception e) {
            if (c != null) c.error(500, -22, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void route(Call c) throws Exception {
        List<String> s = c.segments;
        String m = c.method;
        if (s.size() == 2 && s.get(0).equals("covers") && m.equals("GET")) {
            cover(c, s.get(1));
        } else if (s.equals(List.of("wsv", "1", "ws_send_token.php")) && m.equals("POST")) {
            deviceToken(c);
        } else if (s.equals(List.of("html2pdf", "sendpdf.php")) && m.equals("POST")) {
            sendPdf(c);
        } else if (s.equals(List.of("error_reporting", "report.php")) && m.equals("POST")) {
            synchronized (this) {
                errorReports.add(c.text());
            }
            c.json(200, Json.obj());
        } else if (s.equals(List.of("api", "collect")) && m.equals("POST")) {
            synchronized (this) {
                analytics.add(c.text());
            }
            c.json(200, Json.obj());
        } else if (s.equals(List.of("api", "config")) && m.equals("GET")) {
            Map<String, Object> config = Json.obj("timestamp", Saves.now() + clockOffset);
            if (c.query.containsKey("deviceid")) config.put("deviceid", c.query.get("deviceid"));
            if (c.query.containsKey("userid")) config.put("userid", c.query.get("userid"));
            c.json(200, config);
        } else if (s.size() > 2 && s.get(0).equals("api") && s.get(1).matches("v[245]")) {
            String v = s.get(1);
            List<String> r = s.subList(2, s.size());
            if (r.equals(List.of("sessions")) && m.equals("POST")) {
                session(c);
            } else if (r.equals(List.of("users", "me")) && m.equals("GET")) {
                me(c, v.equals("v2"));
            } else if (v.equals("v5")) {
                v5(c, r);
            } else if (v.equals("v4")) {
                v4(c, r);
            } else {
                v2(c, r);
            }
        } else {
            c.notFound();
        }
    }

    private void v5(Call c, List<String> r) throws Exception {
        String m = c.method;
        String first = r.get(0);
        if (first.equals("users") && r.size() == 1 && m.equals("POST")) {
            Map<String, Object> body = c.jsonBody();
            accounts.register(str(body.get("username")), str(body.get("password")));
            c.json(201, Json.obj("username", body.get("username")));
        } else if (first.equals("users") && r.size() == 3 && r.get(1).equals("publishers")) {
            publisher(c, r.get(2));
        } else if (first.equals("books") && r.size() == 1 && m.equals("GET")) {
            books(c);
        } else if (first.equals("books") && r.size() > 3 && r.get(2).equals("resource") && m.equals("GET")) {
            resource(c, r.get(1), String.join("/", r.subList(3, r.size())));
        } else if (first.equals("config") && r.size() == 1 && m.equals("GET")) {
            c.json(200, config());
        } else if (first.equals("messages") && r.size() == 1 && m.equals("GET")) {
            messages(c);
        } else if (first.equals("metadata") && r.size() == 1 && m.equals("GET")) {
            metadata(c);
        } else if (first.equals("code") && r.size() == 2 && m.equals("POST")) {
            user(c);
            // Activation stands in for a licence server: every code is refused.
            c.error(404, -2801, "Il codice inserito non è valido.");
        } else if (first.equals("tokenizedUrl") && r.size() == 1 && m.equals("GET")) {
            user(c);
            String url = c.query.get("url");
            if (url == null || url.isEmpty()) {
                c.error(400, -22, "Parametro url mancante.");
                return;
            }
            String token = URLEncoder.encode(c.bearer(), "UTF-8");
            c.json(200, Json.obj("url", url + (url.contains("?") ? "&" : "?") + "token=" + token));
        } else if (first.equals("reports") && m.equals("POST") && (r.size() == 2 || r.size() == 4 && r.get(2).equals("attachments"))) {
            report(c, r);
        } else {
            c.notFound();
        }
    }

    private void v4(Call c, List<String> r) throws Exception {
        Accounts.User user = user(c);
        String m = c.method;
        if (r.get(0).equals("saves") && r.size() == 1 && m.equals("GET")) {
            c.json(200, Json.obj("saves", saves.list(user.username)));
        } else if (r.get(0).equals("saves") && r.size() == 2) {
            String id = r.get(1);
            if (m.equals("PUT")) {
                Object save = c.jsonBody().get("save");
                if (!(save instanceof Map)) throw new Accounts.Refused(400, -22, "Manca il salvataggio.");
                @SuppressWarnings("unchecked") Map<String, Object> state = (Map<String, Object>) save;
                c.json(200, Json.obj("state_id", id, "last_sync", saves.put(user.username, id, state)));
                return;
            }
            Saves.Doc doc = saves.get(user.username, id);
            if (doc == null) {
                c.error(404, -30, "Salvataggio non trovato.");
            } else if (m.equals("GET")) {
                synchronized (saves) {
                    c.json(200, c.query.containsKey("since")
                            ? Json.obj("patch", doc.patchesSince(longParam(c, "since")), "last_sync", Saves.now())
                            : Json.obj("save", doc.save));
                }
            } else if (m.equals("PATCH")) {
                Object items = c.jsonBody().get("save");
                if (!(items instanceof List)) throw new Accounts.Refused(400, -22, "Mancano le modifiche.");
                c.json(200, Json.obj("last_sync", saves.patch(user.username, id, (List<?>) items)));
            } else if (m.equals("DELETE")) {
                saves.delete(user.username, id);
                c.json(200, Json.obj("state_id", id));
            } else {
                c.notFound();
            }
        } else if (r.get(0).equals("resources") && r.size() == 2) {
            String uuid = r.get(1);
            if (m.equals("PUT")) {
                String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
                saves.putResource(user.username, uuid, type == null ? "application/octet-stream" : type, c.body);
                c.json(201, Json.obj("id", uuid));
                return;
            }
            Object[] resource = saves.resource(user.username, uuid);
            if (resource == null) {
                c.error(404, -30, "Risorsa non trovata.");
            } else if (m.equals("HEAD") || m.equals("GET")) {
                c.send(200, (String) resource[0], (byte[]) resource[1], -1);
            } else {
                c.notFound();
            }
        } else {
            c.notFound();
        }
    }

    private void v2(Call c, List<String> r) throws Exception {
        Accounts.User user = user(c);
        if (r.get(0).equals("classes") && r.size() == 1 && c.method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Saves.Klass k : saves.classes(user.username, c.query.get("isbn"))) {
                list.add(Json.obj("class", Json.obj("id", k.id, "name", k.name), "isbn", k.isbn,
                        "created_at", Saves.iso(k.doc.created), "published_at", k.publishedAt, "updated_at", Saves.iso(k.doc.updated)));
            }
            c.json(200, Json.obj("classes", list));
            return;
        }
        if (!r.get(0).equals("classes") || r.size() < 2 || r.size() > 3) {
            c.notFound();
            return;
        }
        Saves.Klass k = saves.klass(r.get(1), user.username);
        if (k == null) {
            // The class callers read errors from the "message" of the answer.
            c.json(200, Json.obj("message", "Classe non trovata."));
        } else if (r.size() == 3 && r.get(2).equals("published_at") && c.method.equals("PUT")) {
            synchronized (saves) {
                k.publishedAt = c.text().trim().equals("now") ? Saves.iso(Saves.now()) : "0";
            }
            c.json(200, Json.obj("message", "", "published_at", k.publishedAt));
        } else if (r.size() == 2 && c.method.equals("GET")) {
            long since = longParam(c, "since");
            synchronized (saves) {
                c.json(200, since > 0 ? Json.obj("message", "", "patch", k.doc.patchesSince(since), "last_sync", Saves.now())
                        : Json.obj("message", "", "save", k.doc.save, "last_sync", Saves.now()));
            }
        } else if (r.size() == 2 && c.method.equals("PUT")) {
            Object save = c.jsonBody().get("save");
            long time;
            if (save instanceof List) {
                time = saves.patchClass(k, (List<?>) save);
            } else if (save instanceof Map) {
                synchronized (saves) {
                    @SuppressWarnings("unchecked") Map<String, Object> state = (Map<String, Object>) save;
                    k.doc.save = state;
                    time = k.doc.updated = Saves.now();
                }
            } else {
                throw new Accounts.Refused(400, -22, "Manca il salvataggio.");
            }
            c.json(200, Json.obj("message", "", "last_sync", time));
        } else {
            c.notFound();
        }
    }

    private void session(Call c) throws Exception {
        Map<String, Object> body = c.jsonBody();
        String username = str(body.get("username"));
        String password = str(body.get("password"));
        if (Boolean.TRUE.equals(body.get("dry_run"))) {
            c.json(200, Json.obj("account", accounts.describe(accounts.check(username, password))));
        } else {
            String token;
            try {
                token = accounts.login(username, password);
            } catch (Accounts.Refused r) {
                c.errorWithCodeAsReason(r.status, r.code, r.getMessage());
                return;
            }
            c.json(200, Json.obj("token", token, "account", accounts.describe(accounts.bySession(token))));
        }
    }

    private void me(Call c, boolean withClasses) throws Exception {
        Accounts.User user = user(c);
        Map<String, Object> me = accounts.describe(user);
        if (withClasses) {
            List<Object> classes = new ArrayList<>();
            for (Saves.Klass k : saves.classes(user.username, null)) classes.add(Json.obj("isbn", k.isbn, "id", k.id, "name", k.name));
            me.put("classes", classes);
        }
        c.json(200, me);
    }

    private void publisher(Call c, String id) throws Exception {
        Accounts.User user = user(c);
        int editor;
        try {
            editor = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            c.notFound();
            return;
        }
        if (c.method.equals("POST")) {
            Map<String, Object> body = c.jsonBody();
            c.json(200, Json.obj("token", accounts.linkPublisher(user, editor, str(body.get("username")), str(body.get("password")))));
        } else if (c.method.equals("DELETE")) {
            Accounts.PublisherAccount account = accounts.unlinkPublisher(user, editor);
            c.json(200, Json.obj("editor", (long) editor, "username", account.username));
        } else {
            c.notFound();
        }
    }

    /** The full list every time (the app deletes what is missing): free books, and the user's. */
    private void books(Call c) throws Exception {
        Accounts.User user = accounts.bySession(c.bearer());
        Set<String> owned = user == null ? Set.of() : accounts.books(user);
        long since = longParam(c, "since");
        List<Object> books = new ArrayList<>();
        for (String isbn : catalog.isbns()) {
            if (catalog.isFree(isbn) || owned.contains(isbn)) books.add(catalog.bookEntry(isbn, since));
        }
        Map<String, Object> answer = Json.obj("books", books, "timestamp", String.valueOf(Saves.now()));
        // A linked publisher account whose password changed at the publisher: its books stay
        // listed, with an error (key -42) that makes the app hide them and ask for the password.
        List<Object> errors = new ArrayList<>();
        for (Accounts.PublisherAccount stale : user == null ? List.<Accounts.PublisherAccount>of() : accounts.staleLinks(user)) {
            errors.add(Json.obj("key", -42L, "publisherID", (long) stale.editor,
                    "message", "La password dell'account " + stale.username + " presso l'editore è cambiata: inseriscila di nuovo."));
        }
        if (!errors.isEmpty()) answer.put("errors", errors);
        c.json(200, answer);
    }

    private void resource(Call c, String isbn, String path) throws Exception {
        if (!catalog.holds(isbn)) {
            c.error(404, -30, "Libro non presente: " + isbn);
            return;
        }
        if (!catalog.isFree(isbn)) {
            Accounts.User user = accounts.bySession(c.bearer());
            if (user == null || !accounts.books(user).contains(isbn)) {
                c.error(403, -31, "L'utente non ha i privilegi per scaricare il contenuto.");
                return;
            }
        }
        // Always the whole file, whatever If-Modified-Since says: the callers take no 304.
        if (path.equals("manifest.log")) {
            c.send(200, "application/json", catalog.manifest(isbn).getBytes(StandardCharsets.UTF_8), -1);
            return;
        }
        Catalog.Served served = catalog.resource(isbn, path);
        if (served == null) {
            c.error(404, -30, "File non presente: " + path);
        } else {
            c.send(200, contentType(path), served.data, served.lastModified);
        }
    }

    private void cover(Call c, String name) throws IOException {
        Path cover = catalog.cover(name);
        if (cover == null) {
            c.error(404, -30, "Copertina non presente: " + name);
        } else {
            c.send(200, "image/png", Files.readAllBytes(cover), Catalog.seconds(cover));
        }
    }

    private void metadata(Call c) throws Exception {
        List<Object> books = new ArrayList<>();
        String wanted = c.query.get("books");
        if (wanted != null) {
            for (String isbn : Accounts.list(wanted)) if (catalog.holds(isbn)) books.add(catalog.metadata(isbn));
        } else {
            long since = longParam(c, "since");
            for (String isbn : catalog.isbns()) if (catalog.lastModified(isbn) > since) books.add(catalog.metadata(isbn));
        }
        c.json(200, Json.obj("books", books, "timestamp", String.valueOf(Saves.now())));
    }

    /** messages.txt: time|end_date|message; those sent after since and not yet expired. */
    private void messages(Call c) throws Exception {
        long since = longParam(c, "since");
        long now = Saves.now();
        long timestamp = since;
        List<Object> messages = new ArrayList<>();
        for (String[] f : Accounts.records(dataDir.resolve("messages.txt"))) {
            long time = Long.parseLong(f[0]);
            long end = Long.parseLong(f[1]);
            if (time > since && end > now) {
                messages.add(Json.obj("time", time, "end_date", end, "message", String.join("|", Arrays.copyOfRange(f, 2, f.length))));
                timestamp = Math.max(timestamp, time);
            }
        }
        c.json(200, Json.obj("code", "200", "timestamp", timestamp, "messages", messages));
    }

    /** config.properties, its dotted names made into nested objects. */
    private Map<String, Object> config() throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(dataDir.resolve("config.properties"))) {
            p.load(in);
        }
        Map<String, Object> config = new LinkedHashMap<>();
        for (String name : new TreeSet<>(p.stringPropertyNames())) {
            String[] parts = name.split("\\.");
            Map<String, Object> at = config;
            for (int i = 0; i < parts.length - 1; i++) {
                @SuppressWarnings("unchecked") Map<String, Object> next = (Map<String, Object>) at.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
                at = next;
            }
            String value = p.getProperty(name).trim();
            at.put(parts[parts.length - 1], value.matches("true|false") ? (Object) Boolean.valueOf(value)
                    : value.matches("-?[0-9]+") ? (Object) Long.valueOf(value) : value);
        }
        return config;
    }

    private void report(Call c, List<String> r) throws Exception {
        user(c);
        String id = r.get(1);
        synchronized (this) {
            if (r.size() == 2) {
                if (Json.parseObject(c.text()) == null) throw new Accounts.Refused(400, -22, "Segnalazione non valida.");
                reports.put(id, c.text());
            } else if (!reports.containsKey(id)) {
                throw new Accounts.Refused(404, -30, "Segnalazione non trovata: " + id);
            } else {
                attachments.put(id + "/" + r.get(3), c.body);
            }
        }
        c.json(201, Json.obj("id", id));
    }

    private void deviceToken(Call c) throws Exception {
        Map<String, String> form = c.form();
        Map<String, Object> qs = Json.parseObject(form.getOrDefault("qs", ""));
        if (qs == null) throw new Accounts.Refused(400, -22, "Parametro qs mancante o non valido.");
        synchronized (this) {
            deviceTokens.add(qs);
        }
        c.json(200, Json.obj("code", "0"));
    }

    /** Codes the app maps: 0 sent, 100 unknown user, 200 bad recipient, 300 nothing attached. */
    private void sendPdf(Call c) throws Exception {
        Map<String, String> form = c.form();
        String code = "0";
        try {
            accounts.check(form.get("username"), form.get("password"));
            if (form.get("email_receiver") == null || !form.get("email_receiver").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                code = "200";
            } else if (form.get("filename") == null) {
                code = "300";
            }
        } catch (Accounts.Refused r) {
            code = "100";
        }
        if (code.equals("0")) {
            form.remove("password");
            synchronized (this) {
                mails.add(form);
            }
        }
        c.json(200, Json.obj("code", code));
    }

    private Accounts.User user(Call c) throws Accounts.Refused {
        Accounts.User user = accounts.bySession(c.bearer());
        if (user == null) throw new Accounts.Refused(401, -2, "Sessione non valida: eseguire l'accesso.");
        return user;
    }

    private static long longParam(Call c, String name) {
        try {
            return Long.parseLong(c.query.getOrDefault(name, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "xml": return "application/xml";
            case "json": return "application/json";
            case "zip": return "application/zip";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "vtt": return "text/vtt";
            case "html": case "xhtml": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** One request: its parts, and the ways to answer it. */
    private static final class Call {
        final HttpExchange exchange;
        final String method;
        final List<String> segments;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            // A plain JVM's HttpURLConnection can't send PATCH: the app's client sends it as a POST
            // with this override.
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            this.method = override != null && exchange.getRequestMethod().equals("POST") ? override.toUpperCase(Locale.ROOT)
                    : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            this.segments = new ArrayList<>(Arrays.asList(path.replaceFirst("^/+", "").split("/", -1)));
            if (exchange.getRequestURI().getRawQuery() != null) query.putAll(decodeForm(exchange.getRequestURI().getRawQuery()));
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, Object> jsonBody() throws Accounts.Refused {
            Map<String, Object> json = Json.parseObject(text());
            if (json == null) throw new Accounts.Refused(400, -22, "Il corpo della richiesta non è un oggetto JSON.");
            return json;
        }

        /** The token of "Authorization: Bearer TOKEN"; null when missing or "null". */
        String bearer() {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            String token = auth.substring(7).trim();
            return token.isEmpty() || token.equals("null") ? null : token;
        }

        /** The fields of a form body, url-encoded or multipart (file parts give their content as text). */
        Map<String, String> form() {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                return multipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim());
            }
            return decodeForm(text());
        }

        private Map<String, String> multipart(String boundary) {
            Map<String, String> fields = new LinkedHashMap<>();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part.substring(0, split));
                if (!name.find()) continue;
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            return fields;
        }

        private static Map<String, String> decodeForm(String raw) {
            Map<String, String> out = new LinkedHashMap<>();
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                try {
                    out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    out.put(pair, "");
                }
            }
            return out;
        }

        void json(int status, Object value) {
            send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), -1);
        }

        /** An error body as the callers read it: a numeric error code, with a message and a description. */
        void error(int status, int code, String message) {
            json(status, errorBody(code, message));
        }

        private static Map<String, Object> errorBody(int code, String message) {
            return Json.obj("error", String.valueOf(code), "message", message, "description", message);
        }

        /**
         * An error whose reason phrase is its code, as a refused login answers (the shelf reads the
         * phrase). The JDK server writes only the standard phrases, so this answer is written
         * straight to the connection, which then closes; where that can't be reached (a JVM without
         * --add-opens jdk.httpserver/sun.net.httpserver), it goes as a plain error.
         */
        void errorWithCodeAsReason(int status, int code, String message) {
            byte[] data = Json.write(errorBody(code, message)).getBytes(StandardCharsets.UTF_8);
            try {
                Field impl = exchange.getClass().getDeclaredField("impl");
                impl.setAccessible(true);
                Object exchangeImpl = impl.get(exchange);
                Field ros = exchangeImpl.getClass().getDeclaredField("ros");
                ros.setAccessible(true);
                OutputStream raw = (OutputStream) ros.get(exchangeImpl);
                String head = "HTTP/1.1 " + status + " " + code + "\r\nContent-Type: application/json; charset=utf-8\r\n"
                        + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
                raw.write(head.getBytes(StandardCharsets.ISO_8859_1));
                raw.write(data);
                raw.flush();
            } catch (ReflectiveOperationException | RuntimeException e) {
                error(status, code, message);
            } catch (IOException e) {
                // the caller went away: nothing to answer to
            }
        }

        void notFound() {
            error(404, -30, "Nessuna risorsa a questo indirizzo: " + method + " " + exchange.getRequestURI());
        }

        void send(int status, String type, byte[] data, long lastModified) {
            try {
                exchange.getResponseHeaders().set("Content-Type", type);
                if (lastModified >= 0) {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().set("Last-Modified", f.format(new Date(lastModified * 1000)));
                }
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                    exchange.sendResponseHeaders(status, -1);
                } else {
                    exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
                    exchange.getResponseBody().write(data);
                }
            } catch (IOException e) {
                // the caller went away: nothing to answer to
            }
        }
    }

    /** A publisher changes the password of one of its accounts (the app's link to it then fails). */
    public void changePublisherPassword(int editor, String username, String password) {
        accounts.changePublisherPassword(editor, username, password);
    }

    // Test hooks: each changes what the server holds for one test, which puts it back after.

    private volatile long clockOffset;

    /** Moves the time that /api/config reports by this many seconds (0: the server's own time). */
    public void setClockOffset(long seconds) {
        clockOffset = seconds;
    }

    /** Takes a book from the user's own list; true if it was there. */
    public boolean dropBook(String username, String isbn) {
        synchronized (accounts) {
            return accounts.byName(username).books.remove(isbn);
        }
    }

    /** Puts a book in the user's own list. */
    public void giveBook(String username, String isbn) {
        synchronized (accounts) {
            accounts.byName(username).books.add(isbn);
        }
    }

    /** Sets a value of a book's book.properties (its version, say) over the file's; null gives the file's back. */
    public void setBookProperty(String isbn, String name, String value) {
        catalog.override(isbn, name, value);
    }

    /** Takes the user out of a virtual class; the action returned puts them back. */
    public Runnable leaveClass(String username, String classId) {
        synchronized (saves) {
            Saves.Klass k = saves.klass(classId, username);
            k.members.remove(username);
            return () -> {
                synchronized (saves) {
                    k.members.add(username);
                }
            };
        }
    }

    /** The save of a virtual class the user belongs to, patches applied, as JSON text; null if none. */
    public String classSave(String username, String classId) {
        Accounts.User user = accounts.byName(username);
        synchronized (saves) {
            Saves.Klass k = user == null ? null : saves.klass(classId, user.username);
            return k == null ? null : Json.write(k.doc.save);
        }
    }
}
