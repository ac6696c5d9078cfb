// Stand-in for the app's backend: the books it holds, their metadata, manifest.log and files.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One folder a book under books/, named by its isbn, with a book.properties (title, author, free,
 * kitaboo version...) and the book's files as the app downloads them. A folder whose name ends in
 * ".zip" is a package: it is served as a zip archive made from its content. A booktab book has a
 * volume.xml; a book without one is of the kitaboo format.
 */
final class Catalog {

    static final class Served {
        final byte[] data;
        final long lastModified;

        Served(byte[] data, long lastModified) {
            this.data = data;
            this.lastModified = lastModified;
        }
    }

    private static final String PROPERTIES = "book.properties";
    private static final String COVER = "cover.png";

    private final Path booksDir;
    private final Map<Path, Served> zips = new HashMap<>();

    Catalog(Path booksDir) {
        this.booksDir = booksDir;
    }

    List<String> isbns() throws IOException {
        try (Stream<Path> s = Files.list(booksDir)) {
            return s.filter(p -> Files.exists(p.resolve(PROPERTIES))).map(p -> p.getFileName().toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    boolean holds(String isbn) {
        return isbn != null && isbn.matches("[0-9A-Za-z_-]+") && Files.exists(booksDir.resolve(isbn).resolve(PROPERTIES));
    }

    Properties properties(String isbn) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(booksDir.resolve(isbn).resolve(PROPERTIES))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        p.putAll(overrides.getOrDefault(isbn, new Properties()));
        return p;
    }

    boolean isFree(String isbn) throws IOException {
        return Boolean.parseBoolean(properties(isbn).getProperty("free", "false"));
    }

    boolean isBooktab(String isbn) {
        return Files.exists(booksDir.resolve(isbn).resolve("volume.xml"));
    }

    /** The newest modification time of the book's files, in seconds. */
    long lastModified(String isbn) throws IOException {
        return newest(booksDir.resolve(isbn));
    }

    /** The entry of GET /books: format, version and whether the book changed since the caller's last sync. */
    Map<String, Object> bookEntry(String isbn, long since) throws IOException {
        Properties p = properties(isbn);
        Map<String, Object> book = Json.obj("isbn", isbn);
        if (isBooktab(isbn)) {
            book.put("format", "booktab");
            book.put("version", volumeXml(isbn).getAttribute("version"));
            book.put("encryptionType", 0L);
            book.put("updated", String.valueOf(since > 0 && lastModified(isbn) > since));
            book.put("plusUpdated", "false");
        } else {
            book.put("format", "kitaboo");
            book.put("version", p.getProperty("version", "1.0"));
            book.put("book_revision", Double.parseDouble(p.getProperty("book_revision", "1.0")));
        }
        return book;
    }

    Map<String, Object> metadata(String isbn) throws IOException {
        Properties p = properties(isbn);
        Map<String, Object> meta = Json.obj("isbn", isbn);
        for (String name : new String[] {"title", "author", "publisher", "publisherID", "publisherGroup", "topic", "level", "idBookZ"}) {
            meta.put(name, p.getProperty(name, ""));
        }
        meta.put("publish_timestamp", p.getProperty("publish_timestamp", String.valueOf(lastModified(isbn))));
        meta.put("cover", Files.exists(booksDir.resolve(isbn).resolve(COVER)) ? "covers/" + isbn + ".png" : "");
        return meta;
    }

    /** The cover file for a name of the form isbn.png or isbn@2x.png, or null. */
    Path cover(String name) {
        String isbn = name.replace("@2x", "").replaceAll("\\.png$", "");
        if (!holds(isbn)) return null;
        Path cover = booksDir.resolve(isbn).resolve(COVER);
        return Files.exists(cover) ? cover : null;
    }

    /** A file of the book (or the zip of a package folder) by its path in the book, or null. */
    Served resource(String isbn, String path) throws IOException {
        if (!holds(isbn) || path.isEmpty()) return null;
        Path bookDir = booksDir.resolve(isbn).normalize();
        Path file = bookDir.resolve(path).normalize();
        if (!file.startsWith(bookDir) || file.equals(bookDir)) return null;
        String name = file.getFileName().toString();
        if (name.equals(PROPERTIES)) return null;
        if (Files.isDirectory(file)) return name.endsWith(".zip") ? zip(file) : null;
        if (!Files.isRegularFile(file)) return null;
        return new Served(Files.readAllBytes(file), seconds(file));
    }

    /** manifest.log: every file and package of the book with its size and time, computed from the folder. */
    String manifest(String isbn) throws IOException {
        Path bookDir = booksDir.resolve(isbn);
        Map<String, String> types = isBooktab(isbn) ? resourceTypes(isbn) : Map.of();
        List<Object> resources = new ArrayList<>();
        long[] totals = new long[2];
        collect(bookDir, bookDir, types, resources, totals);
        Path cover = bookDir.resolve(COVER);
        if (Files.exists(cover)) {
            for (String name : new String[] {isbn + ".png", isbn + "@2x.png"}) {
                resources.add(entry("covers/" + name, Files.size(cover), seconds(cover), totals));
            }
        }
        return Json.write(Json.obj("size", String.valueOf(totals[0]), "last_modified", totals[1], "resources", resources));
    }

    private void collect(Path bookDir, Path dir, Map<String, String> types, List<Object> resources, long[] totals) throws IOException {
        for (Path p : sorted(dir)) {
            String path = relative(bookDir, p);
            String name = p.getFileName().toString();
            if (Files.isDirectory(p) && name.endsWith(".zip")) {
                Served zip = zip(p);
                Map<String, Object> entry = entry(path, zip.data.length, zip.lastModified, totals);
                long fullSize = 0;
                List<Object> children = new ArrayList<>();
                String parent = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
                for (Path f : files(p)) {
                    fullSize += Files.size(f);
                    children.add(Json.obj("path", parent + relative(p, f), "size", String.valueOf(Files.size(f)),
                            "last_modified", String.valueOf(seconds(f))));
                }
                entry.put("full_size", fullSize);
                if (types.containsKey(path)) entry.put("type", types.get(path));
                // Only a unit's packages list their files: the app looks a linked file up by
                // "unit/file" and learns from its package which resource to download.
                if (!parent.isEmpty()) entry.put("resources", children);
                resources.add(entry);
            } else if (Files.isDirectory(p)) {
                collect(bookDir, p, types, resources, totals);
            } else if (!(dir.equals(bookDir) && (name.equals(PROPERTIES) || name.equals(COVER)))) {
                resources.add(entry(path, Files.size(p), seconds(p), totals));
            }
        }
    }

    private static Map<String, Object> entry(String path, long size, long lastModified, long[] totals) {
        totals[0] += size;
        totals[1] = Math.max(totals[1], lastModified);
        return Json.obj("path", path, "size", String.valueOf(size), "last_modified", lastModified);
    }

    /** "unit btbid/download path" to the type of the volume.xml resource that lists it. */
    private Map<String, String> resourceTypes(String isbn) throws IOException {
        Map<String, String> types = new LinkedHashMap<>();
        NodeList units = volumeXml(isbn).getElementsByTagName("unit");
        for (int i = 0; i < units.getLength(); i++) {
            Element unit = (Element) units.item(i);
            NodeList resources = unit.getElementsByTagName("resource");
            for (int j = 0; j < resources.getLength(); j++) {
                Element resource = (Element) resources.item(j);
                NodeList downloads = resource.getElementsByTagName("download");
                for (int k = 0; k < downloads.getLength(); k++) {
                    types.put(unit.getAttribute("btbid") + "/" + downloads.item(k).getTextContent().trim(), resource.getAttribute("type"));
                }
            }
        }
        return types;
    }

    private Element volumeXml(String isbn) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(booksDir.resolve(isbn).resolve("volume.xml").toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("volume.xml of " + isbn + ": " + e.getMessage(), e);
        }
    }

    /** The zip of a package folder, built once per change of its files: same bytes, same size. */
    private synchronized Served zip(Path dir) throws IOException {
        long lastModified = newest(dir);
        Served cached = zips.get(dir);
        if (cached != null && cached.lastModified == lastModified) return cached;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, dir);
        }
        Served served = new Served(bytes.toByteArray(), lastModified);
        zips.put(dir, served);
        return served;
    }

    private static void addToZip(ZipOutputStream zip, Path root, Path dir) throws IOException {
        for (Path p : sorted(dir)) {
            ZipEntry entry = new ZipEntry(relative(root, p) + (Files.isDirectory(p) ? "/" : ""));
            entry.setTime(Files.getLastModifiedTime(p).toMillis());
            zip.putNextEntry(entry);
            if (Files.isDirectory(p)) {
                zip.closeEntry();
                addToZip(zip, root, p);
            } else {
                Files.copy(p, zip);
                zip.closeEntry();
            }
        }
    }

    private static List<Path> sorted(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList());
        }
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith("."))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static long newest(Path dir) throws IOException {
        long newest = 0;
        for (Path f : files(dir)) newest = Math.max(newest, seconds(f));
        return newest;
    }

    private static String relative(Path root, Path p) {
        return root.relativize(p).toString().replace('\\', '/');
    }

    static long seconds(Path p) throws IOException {
        return Files.getLastModifiedTime(p).toMillis() / 1000;
    }

    /** Values set by the tests over those of book.properties: isbn to its values. */
    private final Map<String, Properties> overrides = new java.util.concurrent.ConcurrentHashMap<>();

    void override(String isbn, String name, String value) {
        Properties p = overrides.computeIfAbsent(isbn, k -> new Properties());
        if (value == null) p.remove(name); else p.setProperty(name, value);
    }
}
