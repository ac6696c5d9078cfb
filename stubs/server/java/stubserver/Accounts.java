// Stand-in for the app's backend: users, sessions and linked publisher accounts.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Users come from users.txt and from registrations; publisher accounts from publishers.txt. Both
 * files hold one record a line, fields split by '|', '#' lines are comments. State lives in memory.
 */
final class Accounts {

    static final class User {
        final String username;
        final String password;
        final String role;
        final int loggedWith;
        final Set<String> books = new LinkedHashSet<>();
        /** editor id to the publisher account linked by this user */
        final Map<Integer, PublisherAccount> linked = new LinkedHashMap<>();

        User(String username, String password, String role, int loggedWith) {
            this.username = username;
            this.password = password;
            this.role = role;
            this.loggedWith = loggedWith;
        }
    }

    static final class PublisherAccount {
        final int editor;
        final String username;
        String password;
        final List<String> books;
        String linkedTo;
        /** the password given when it was linked: once the publisher changes it, the link fails */
        String linkedPassword;

        PublisherAccount(int editor, String username, String password, List<String> books) {
            this.editor = editor;
            this.username = username;
            this.password = password;
            this.books = books;
        }
    }

    /** An error the callers read from the body: {"error": code, "message": text}. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        Refused(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<PublisherAccount> publisherAccounts = new ArrayList<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();

    Accounts(Path dataDir) throws IOException {
        for (String[] f : records(dataDir.resolve("users.txt"))) {
            User user = new User(f[0], f[1], f.length > 2 ? f[2] : "student", f.length > 3 ? Integer.parseInt(f[3]) : 0);
            if (f.length > 4) user.books.addAll(list(f[4]));
            users.put(key(f[0]), user);
        }
        for (String[] f : records(dataDir.resolve("publishers.txt"))) {
            publisherAccounts.add(new PublisherAccount(Integer.parseInt(f[0]), f[1], f[2], f.length > 3 ? list(f[3]) : List.of()));
        }
    }

    /** The non-blank, non-comment lines of a data file, split on '|'. */
    static List<String[]> records(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
            out.add(fields);
        }
        return out;
    }

    static List<String> list(String commaSeparated) {
        List<String> out = new ArrayList<>();
        for (String s : commaSeparated.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    synchronized User check(String username, String password) throws Refused {
        User user = users.get(key(username));
        if (user == null || !user.password.equals(password)) {
            throw new Refused(403, -20, "Il nome utente e/o la password sono errati.");
        }
        return user;
    }

    /** Checks the credentials and opens a session: its token. */
    synchronized String login(String username, String password) throws Refused {
        User user = check(username, password);
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.username);
        return token;
    }

    synchronized void register(String username, String password) throws Refused {
        if (username == null || !username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refused(400, -11, "Indirizzo e-mail non valido.");
        }
        if (password == null || password.isEmpty()) throw new Refused(400, -12, "Password mancante.");
        if (users.containsKey(key(username))) throw new Refused(409, -10, "Utente già registrato.");
        users.put(key(username), new User(username.trim(), password, "student", 0));
    }

    /** The user of a bearer token, or null for a missing, "null" or unknown token. */
    synchronized User bySession(String token) {
        if (token == null) return null;
        String username = sessions.get(token);
        return username == null ? null : users.get(key(username));
    }

    synchronized User byName(String username) {
        return users.get(key(username));
    }

    /** Links the publisher account with those credentials to the user: the publisher's token. */
    synchronized String linkPublisher(User user, int editor, String username, String password) throws Refused {
        PublisherAccount found = null;
        for (PublisherAccount account : publisherAccounts) {
            if (account.editor == editor && account.username.equalsIgnoreCase(username == null ? "" : username.trim())) found = account;
        }
        if (found == null) throw new Refused(404, -41, "Utente sconosciuto presso l'editore.");
        if (!found.password.equals(password)) throw new Refused(403, -42, "Password errata per l'account editore.");
        if (found.linkedTo != null && !found.linkedTo.equals(user.username)) {
            throw new Refused(409, -43, "Account editore già associato a un altro utente.");
        }
        PublisherAccount current = user.linked.get(editor);
        if (current != null && current != found) throw new Refused(409, -44, "All'utente è già associato un altro account di questo editore.");
        found.linkedTo = user.username;
        found.linkedPassword = password;
        user.linked.put(editor, found);
        return UUID.randomUUID().toString();
    }

    synchronized PublisherAccount unlinkPublisher(User user, int editor) throws Refused {
        PublisherAccount account = user.linked.remove(editor);
        if (account == null) throw new Refused(404, -41, "Nessun account di questo editore è associato.");
        account.linkedTo = null;
        return account;
    }

    /** The isbns the user holds: its own and those of its linked publisher accounts. */
    synchronized Set<String> books(User user) {
        Set<String> out = new LinkedHashSet<>(user.books);
        for (PublisherAccount account : user.linked.values()) out.addAll(account.books);
        return out;
    }

    /** The account object the login and /users/me callers read, in both of the shapes they read. */
    synchronized Map<String, Object> describe(User user) {
        List<Object> linked = new ArrayList<>();
        for (PublisherAccount account : user.linked.values()) {
            linked.add(Json.obj("editor", (long) account.editor, "username", account.username));
        }
        Map<String, Object> inner = Json.obj("username", user.username, "logged_with", (long) user.loggedWith,
                "role", user.role, "accounts", linked);
        Map<String, Object> out = new LinkedHashMap<>(inner);
        out.put("user", inner);
        return out;
    }

    /** The publisher changes the password of one of its accounts. */
    synchronized void changePublisherPassword(int editor, String username, String password) {
        for (PublisherAccount account : publisherAccounts) {
            if (account.editor == editor && account.username.equalsIgnoreCase(username)) account.password = password;
        }
    }

    /** The user's linked publisher accounts whose password changed since they were linked. */
    synchronized List<PublisherAccount> staleLinks(User user) {
        List<PublisherAccount> out = new ArrayList<>();
        for (PublisherAccount account : user.linked.values()) if (!account.password.equals(account.linkedPassword)) out.add(account);
        return out;
    }
}
