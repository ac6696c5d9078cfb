// Stand-in for the app's backend: cloud saves (v4) and virtual classes (v2), stored and patched in memory.
package stubserver;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A save is the state object a device PUTs, kept per user and state id; each PATCH is logged with
 * the time it arrived and applied to the stored state, so a full GET gives the state with its
 * patches and a GET with ?since= gives the patches that arrived after that time. A virtual class
 * (classes.txt: id|isbn|name|members) holds a save of its own, patched the same way.
 */
final class Saves {

    static final class Doc {
        Map<String, Object> save;
        final List<Map<String, Object>> patches = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        long created;
        long updated;

        /** Logs and applies the patches; the time they got. */
        long patch(List<?> items) {
            long now = now();
            for (Object item : items) {
                if (!(item instanceof Map)) continue;
                @SuppressWarnings("unchecked") Map<String, Object> p = (Map<String, Object>) item;
                patches.add(p);
                times.add(now);
                // applied as a copy, so that the state and the log don't share objects
                @SuppressWarnings("unchecked") Map<String, Object> copy = (Map<String, Object>) Json.parse(Json.write(p));
                apply(save, copy);
            }
            updated = now;
            return now;
        }

        List<Object> patchesSince(long since) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < patches.size(); i++) if (times.get(i) > since) out.add(patches.get(i));
            return out;
        }
    }

    static final class Klass {
        final String id;
        final String isbn;
        final String name;
        final List<String> members;
        final Doc doc = new Doc();
        String publishedAt = "0";

        Klass(String id, String isbn, String name, List<String> members) {
            this.id = id;
            this.isbn = isbn;
            this.name = name;
            this.members = members;
        }
    }

    /** username to state id to save */
    private final Map<String, Map<String, Doc>> saves = new LinkedHashMap<>();
    /** username + "/" + uuid to uploaded resource (mime type, bytes) */
    private final Map<String, Object[]> resources = new LinkedHashMap<>();
    private final Map<String, Klass> classes = new LinkedHashMap<>();

    Saves(Path dataDir) throws IOException {
        // the classes were made, and last changed, a minute before the server came up
        long now = now() - 60;
        for (String[] f : Accounts.records(dataDir.resolve("classes.txt"))) {
            Klass k = new Klass(f[0], f[1], f[2], Accounts.list(f.length > 3 ? f[3] : ""));
            k.doc.save = Json.obj("units", new ArrayList<>());
            k.doc.created = now;
            k.doc.updated = now;
            classes.put(k.id, k);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String iso(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    synchronized List<Object> list(String user) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Doc> e : saves.getOrDefault(user, Map.of()).entrySet()) {
            Doc d = e.getValue();
            out.add(Json.obj("state_id", e.getKey(), "title", d.save.getOrDefault("title", ""),
                    "created_at", iso(d.created), "updated_at", iso(d.updated)));
        }
        return out;
    }

    synchronized Doc get(String user, String id) {
        return saves.getOrDefault(user, Map.of()).get(id);
    }

    /** Stores (or replaces) a whole state; its time. */
    synchronized long put(String user, String id, Map<String, Object> save) {
        Doc doc = saves.computeIfAbsent(user, u -> new LinkedHashMap<>()).computeIfAbsent(id, i -> new Doc());
        long now = now();
        if (doc.save == null) doc.created = now;
        doc.save = save;
        doc.save.put("state_id", id);
        doc.patches.clear();
        doc.times.clear();
        doc.updated = now;
        return now;
    }

    synchronized boolean delete(String user, String id) {
        return saves.getOrDefault(user, Map.of()).remove(id) != null;
    }

    /** Patches a save and gives the time of the patch, or -1 when there is no such save. */
    synchronized long patch(String user, String id, List<?> items) {
        Doc doc = get(user, id);
        if (doc == null) return -1;
        long now = doc.patch(items);
        doc.save.put("updated_at", iso(now));
        return now;
    }

    synchronized long patchClass(Klass k, List<?> items) {
        return k.doc.patch(items);
    }

    synchronized Klass klass(String id, String user) {
        Klass k = classes.get(id);
        return k != null && k.members.contains(user) ? k : null;
    }

    synchronized List<Klass> classes(String user, String isbn) {
        List<Klass> out = new ArrayList<>();
        for (Klass k : classes.values()) {
            if (k.members.contains(user) && (isbn == null || isbn.equals(k.isbn))) out.add(k);
        }
        return out;
    }

    synchronized void putResource(String user, String uuid, String mime, byte[] data) {
        resources.put(user + "/" + uuid, new Object[] {mime, data});
    }

    synchronized Object[] resource(String user, String uuid) {
        return resources.get(user + "/" + uuid);
    }

    /**
     * Applies one patch {op: create|update|delete, class, id, payload, unit, isbn,
     * zanichelli_schoolbook} to a state: a unit's items (annotation, bookmark, toggle,
     * exercise_state) go into that unit, a notebook's items (page, annotations) into that
     * notebook, the rest into the state's list of that class. Map edits (mapProps, node, edge) stay
     * in the log only.
     */
    @SuppressWarnings("unchecked")
    static void apply(Map<String, Object> state, Map<String, Object> p) {
        String op = text(p.get("op"));
        String cls = text(p.get("class"));
        String id = p.get("id") == null ? "" : text(p.get("id"));
        Object payload = p.get("payload");
        String unit = p.containsKey("unit") ? text(p.get("unit")) : text(p.get("unit_btbid"));
        String isbn = text(p.get("isbn"));
        if (cls.equals("mapProps") || cls.equals("node") || cls.equals("edge")) return;
        List<Object> list;
        if (cls.equals("unit")) {
            list = array(state, "units");
            list.removeIf(u -> u instanceof Map && id.equals(((Map<String, Object>) u).get("btbid"))
                    && (isbn == null || isbn.equals(((Map<String, Object>) u).get("book"))));
            if (!op.equals("delete")) list.add(payload instanceof Map ? payload : Json.obj("btbid", id, "book", isbn));
            return;
        }
        String notebook = text(p.get("zanichelli_schoolbook"));
        if (notebook != null && !cls.equals("zanichelli_schoolbook")) {
            Map<String, Object> nb = find(array(state, "zanichelli_schoolbooks"), "id", notebook, null);
            if (nb == null) return;
            list = array(nb, cls.equals("page") ? "pages" : "annotations");
        } else if (unit != null && !unit.isEmpty()
                && (cls.equals("annotation") || cls.equals("bookmark") || cls.equals("toggle") || cls.equals("exercise_state"))) {
            List<Object> units = array(state, "units");
            Map<String, Object> u = find(units, "btbid", unit, isbn);
            if (u == null) {
                u = Json.obj("btbid", unit, "book", isbn, "annotations", new ArrayList<>(), "bookmarks", new ArrayList<>(),
                        "exercises_state", new ArrayList<>(), "toggles", new ArrayList<>());
                units.add(u);
            }
            list = array(u, cls.equals("exercise_state") ? "exercises_state" : cls + "s");
        } else {
            list = array(state, cls.equals("favourites_books") ? cls : cls + "s");
        }
        String key = !id.isEmpty() ? id : payload instanceof String ? (String) payload
                : payload instanceof Map && ((Map<?, ?>) payload).get("id") != null ? String.valueOf(((Map<?, ?>) payload).get("id"))
                : isbn == null ? "" : isbn;
        list.removeIf(item -> key.equals(keyOf(item)));
        if (!op.equals("delete")) list.add(payload instanceof Map || payload instanceof String ? payload : key);
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String keyOf(Object item) {
        if (!(item instanceof Map)) return String.valueOf(item);
        Map<?, ?> m = (Map<?, ?>) item;
        for (String k : new String[] {"id", "toggle_id", "sheet_id"}) if (m.get(k) != null) return String.valueOf(m.get(k));
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> find(List<Object> list, String keyName, String key, String isbn) {
        for (Object o : list) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) o;
            if (key.equals(m.get(keyName)) && (isbn == null || isbn.equals(m.get("book")) || m.get("book") == null)) return m;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> array(Map<String, Object> map, String name) {
        Object value = map.get(name);
        if (!(value instanceof List)) {
            value = new ArrayList<>();
            map.put(name, value);
        }
        return (List<Object>) value;
    }
}
