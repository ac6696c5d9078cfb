/*
 * Static helpers for a book's files on local storage: copying and deleting folder trees, reading
 * bytes, converting modification times between milliseconds and seconds, building addresses for
 * chapter files served by a local web server, and extracting downloaded zip archives. Every unpack
 * variant goes through the private unzip method. It creates the destination, strips an optional
 * leading folder from entry names and rejects entries that resolve outside the destination. It
 * then streams each file through writeEntry. unpackZipAsync runs the same work on a new thread and
 * uses one main-looper Handler for both progress and the final outcome, so the listener's calls
 * arrive in order on the main thread. No method keeps state between calls.
 */
package it.dordalix.booktab.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.interfaces.FileCopierListener;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Operazioni su file e cartelle: copia, cancellazione, lettura, date di modifica, estrazione degli
 * zip scaricati e percorsi dei file dei capitoli Kitaboo.
 */
public class FileUtil {

	/**
	 * Porta del server locale che serve le pagine e le risorse dei libri Kitaboo.
	 */
	private static final String KITABOO_LOCAL_URL = "http://localhost:19745/";

	/**
	 * Avanzamento dell'estrazione di unpackZipAsync; i metodi sono chiamati sul main thread.
	 */
	public interface UnzipProgressListener {
		/**
		 * Called once per entry with done*100/total in integer arithmetic, so 3 of 8 entries gives
		 * 37 and the last entry gives 100. It is also sent for directory entries and for entries
		 * skipped because their name became empty.
		 */
		void onProgress(int percentage);

		/**
		 * Posted after every onProgress, because both go through the same Handler in order.
		 */
		void onComplete();

		/**
		 * Receives the IOException thrown while opening or extracting the zip, or one built in
		 * unpackZipAsync when the destination folder cannot be created.
		 */
		void onError(Exception e);
	}

	/**
	 * Vero se la unit è già scaricata, cioè se esiste il suo config.xml nella cartella del libro.
	 */
	public static boolean checkIfConfigFileExists(Context context, String isbn, String unitId) {
		BooktabApplication app = (BooktabApplication) context.getApplicationContext();
		// The path is the application's asset root, then isbn, then unitId, then config.xml. The
		// cast requires the application object to be a BooktabApplication.
		File config = new File(app.getLocalAssetPath(), isbn + File.separator + unitId + File.separator + "config.xml");
		return config.exists();
	}

	/**
	 * Copia il contenuto di source in destination, cartella per cartella; listener riceve nome e
	 * dimensione di ogni file copiato.
	 */
	public static void copyDirectory(File source, File destination, FileCopierListener listener) throws IOException {
		// An existing destination is reused, and files in it with the same names are overwritten
		// by the copy.
		if (!destination.exists() && !destination.mkdirs()) {
			throw new IOException("Impossibile creare la cartella " + destination.getAbsolutePath());
		}
		// listFiles returns null when source is not a directory or cannot be read, so that case
		// throws instead of silently copying nothing.
		File[] files = source.listFiles();
		if (files == null) {
			throw new IOException("Impossibile leggere la cartella " + source.getAbsolutePath());
		}
		for (File f : files) {
			File dest = new File(destination, f.getName());
			if (f.isDirectory()) {
				// Subfolders recurse with the same listener, so it is told only each file's bare
				// name, never its path below source.
				copyDirectory(f, dest, listener);
			} else {
				FileUtils.copyFile(f, dest);
				if (listener != null) {
					// The size reported is the source file's length in bytes, read after the copy.
					listener.movedFile(f.getName(), f.length());
				}
			}
		}
	}

	public static void copyFile(File source, File destination) throws IOException {
		FileUtils.copyFile(source, destination);
	}

	/**
	 * Lascia nella cartella del libro il file che segna la unit come scaricata.
	 */
	public static void createCheckFileSomethingDownloaded2(String basePath, String unitId) throws IOException {
		File checkFile = new File(basePath, ".downloaded_" + unitId);
		// mkdirs creates basePath if it is missing, and createNewFile leaves an existing marker
		// untouched, so a second call for the same unit changes nothing.
		checkFile.getParentFile().mkdirs();
		checkFile.createNewFile();
	}

	/**
	 * Cancella file o cartella con tutto il contenuto; gli errori sono ignorati.
	 */
	public static void deleteDirectory(File directory) {
		// deleteQuietly also returns false for a null or missing file, so this debug line appears
		// in those cases too.
		if (!FileUtils.deleteQuietly(directory)) {
			Log.d("BOOKTAB", "Cancellazione non riuscita: " + directory);
		}
	}

	/**
	 * Percorso, relativo alla cartella del libro, del file di un capitolo: "uuid/OPS/percorso".
	 */
	public static String getChapterFile(String path, Chapter chapter) {
		// Example: uuid u1 and path "./text/p1.html" give "u1/OPS/text/p1.html".
		return chapter.getUuid() + "/OPS/" + getChapterRelativeFile(path);
	}

	/**
	 * Indirizzo del file di un capitolo sul server locale.
	 */
	public static String getChapterFileURL(String path, Chapter chapter) {
		// The local server's base address is only prefixed, so the relative part is exactly what
		// getChapterFile builds.
		return KITABOO_LOCAL_URL + getChapterFile(path, chapter);
	}

	/**
	 * Percorso relativo alla cartella OPS del capitolo: toglie "./" o "/" iniziale, come
	 * "./img/a.png" che diventa "img/a.png".
	 */
	public static String getChapterRelativeFile(String path) {
		// Only one leading marker is removed, so ".//a" gives "/a" and "../a" is returned
		// unchanged.
		if (path.startsWith("./")) {
			return path.substring(2);
		}
		if (path.startsWith("/")) {
			return path.substring(1);
		}
		return path;
	}

	/**
	 * I contenuti extra sono nel pacchetto base del libro, accanto a toc.xml.
	 */
	public static String getKitabooExtraContentFileURL(String src) {
		// Unlike getChapterFileURL, the folder is the fixed "base" instead of a chapter uuid, so
		// "/extra/v.mp4" becomes the base address plus "base/OPS/extra/v.mp4".
		return KITABOO_LOCAL_URL + "base/OPS/" + getChapterRelativeFile(src);
	}

	/**
	 * Data di modifica in secondi, come il last_modified del manifest.
	 */
	public static long getLastModified(File file) {
		// Integer division truncates, so 1699999 ms gives 1699 s. A missing file gives 0, because
		// lastModified returns 0 for it.
		return file.lastModified() / 1000;
	}

	/**
	 * Imposta la data di modifica a partire dai secondi.
	 */
	public static void setLastModified(File file, long seconds) {
		// A failure is only logged, so callers cannot tell that the date was left as it was.
		if (!file.setLastModified(seconds * 1000)) {
			Log.e("BOOKTAB", "Impossibile impostare la data di modifica di " + file.getAbsolutePath());
		}
	}

	/**
	 * Cerca l'immagine così com'è, poi con le estensioni .pdf, .jpg e .png; restituisce il percorso
	 * trovato o la stringa vuota.
	 */
	public static String guessImg(String path) {
		// The empty extension comes first, so a path that already names a file wins over any
		// suffixed variant. isFile skips directories with these names.
		String[] extensions = { "", ".pdf", ".jpg", ".png" };
		for (String ext : extensions) {
			File f = new File(path + ext);
			if (f.isFile()) {
				return f.getPath();
			}
		}
		// The empty string, not null, means that none of the candidates exists.
		return "";
	}

	/**
	 * Dimensione leggibile: con si le unità sono da 1000 (kB, MB), altrimenti da 1024 (KiB, MiB).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		// Example: 1536 bytes with si false give exp = (int)(log 1536 / log 1024) = 1 and the
		// prefix "K" plus "i", so the result is "1.5 KiB". With si true the same input gives "1.5
		// kB". An input of 999 has already returned "999 B" above.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// The decimal separator follows the default locale, so an Italian device shows "1,5". Even
		// Long.MAX_VALUE only reaches exponent 6, so charAt(exp - 1) stays inside the six
		// prefixes.
		return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static byte[] readFile(File file) throws IOException {
		return FileUtils.readFileToByteArray(file);
	}

	/**
	 * Contenuto del file path dentro baseDir, o null se non esiste.
	 */
	public static byte[] readFile(File baseDir, String path) throws IOException {
		File file = new File(baseDir, path);
		// A directory or a missing file yields null, which callers can tell apart from the empty
		// array that an empty file gives.
		if (!file.isFile()) {
			return null;
		}
		return readFile(file);
	}

	/**
	 * Estrae zipFile nella cartella outputDirectory.
	 */
	public static boolean unpackZip(File zipFile, File outputDirectory) throws IOException {
		// No prefix and no listener, so entry names are used exactly as they are.
		return unzip(zipFile, outputDirectory, null, null, null);
	}

	/**
	 * Estrae lo zip zipName, che sta in path, nella stessa cartella path.
	 */
	public static boolean unpackZip(String path, String zipName) throws IOException {
		// The zip sits inside the output folder and is left there after extraction.
		return unzip(new File(path, zipName), new File(path), null, null, null);
	}

	/**
	 * Estrae nella cartella path lo zip scaricato della unit btbid; le voci sotto una cartella
	 * "btbid/" finiscono direttamente in path.
	 */
	public static boolean unpackZip(String path, String zipName, String btbid) throws IOException {
		// Only the last name component of zipName is used, so "dl/u1.zip" is looked up as
		// path/u1.zip.
		File zipFile = new File(path, new File(zipName).getName());
		// Example: with btbid U1 the entry "U1/config.xml" is written as path/config.xml, while
		// "other/x" keeps its name.
		return unzip(zipFile, new File(path), btbid + "/", null, null);
	}

	/**
	 * Estrae in un thread separato; avanzamento, fine ed errori arrivano a listener sul main
	 * thread.
	 */
	public static void unpackZipAsync(final File zipFile, final File outputDirectory, final UnzipProgressListener listener) {
		// The Handler is created on the calling thread but bound to the main looper, so runnables
		// posted from the worker run on the main thread whichever thread called this method.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable result;
				try {
					if (unzip(zipFile, outputDirectory, null, listener, handler)) {
						result = new Runnable() {
							@Override
							public void run() {
								listener.onComplete();
							}
						};
					} else {
						// A false from unzip is turned into an IOException, so an extraction that
						// ends normally or with an IOException gives the listener exactly one of
						// onComplete or onError.
						result = errorRunnable(listener, new IOException("Impossibile creare la cartella " + outputDirectory.getAbsolutePath()));
					}
				} catch (IOException e) {
					result = errorRunnable(listener, e);
				}
				// Posted after all the progress runnables on the same handler, so the outcome is
				// delivered last.
				handler.post(result);
			}
		}).start();
	}

	/**
	 * Captures the listener and the exception so the callback can run later on the main thread.
	 */
	private static Runnable errorRunnable(final UnzipProgressListener listener, final Exception e) {
		return new Runnable() {
			@Override
			public void run() {
				listener.onError(e);
			}
		};
	}

	/**
	 * Estrae l'unica voce dello zip accanto allo zip stesso, con il nome dello zip più ".x2";
	 * null se lo zip è vuoto.
	 */
	public static File unpackZipSingleEntry(File zipFile) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				// The name keeps the zip's full path and adds ".x2", so /d/a.zip gives
				// /d/a.zip.x2. Only the first non-directory entry is written, and any later files
				// are ignored.
				File out = new File(zipFile.getAbsolutePath() + ".x2");
				writeEntry(zip, entry, out);
				return out;
			}
			// Reached both for an empty zip and for one that holds only directory entries.
			Log.e("BOOKTAB", "Zip senza file: " + zipFile.getAbsolutePath());
			return null;
		} finally {
			// Closed in finally, so the archive is released on the early return and on exceptions
			// as well.
			zip.close();
		}
	}

	/**
	 * Estrae tutte le voci di zipFile in outputDirectory, togliendo prefix dai nomi che lo hanno;
	 * con listener l'avanzamento è inviato tramite handler. False se la cartella di destinazione
	 * non si può creare.
	 */
	private static boolean unzip(File zipFile, File outputDirectory, String prefix, final UnzipProgressListener listener, Handler handler) throws IOException {
		// The exists check keeps mkdirs, which returns false for a folder that already exists,
		// from being read as a failure.
		if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
			Log.e("BOOKTAB", "Impossibile creare la cartella " + outputDirectory.getAbsolutePath());
			return false;
		}
		Log.d("BOOKTAB", "Estraggo " + zipFile.getAbsolutePath() + " in " + outputDirectory.getAbsolutePath());
		ZipFile zip = new ZipFile(zipFile);
		try {
			// size counts every entry, directories included, so the percentage reaches 100 exactly
			// at the last entry. An empty zip never enters the loop, so total is never used as a
			// divisor when it is zero.
			int total = zip.size();
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// An entry equal to the prefix, such as "U1/", becomes empty. The length check
				// then skips it, but it still counts as done.
				if (prefix != null && name.startsWith(prefix)) {
					name = name.substring(prefix.length());
				}
				if (name.length() > 0) {
					File out = new File(outputDirectory, name);
					String base = outputDirectory.getCanonicalPath();
					String target = out.getCanonicalPath();
					// Both paths are canonical, so "." and ".." segments and symbolic links are
					// resolved before the comparison. Appending the separator keeps a sibling such
					// as /out2 from matching the base /out. An entry such as "../x" stops the
					// whole extraction with this exception, after earlier entries have already
					// been written.
					if (!target.equals(base) && !target.startsWith(base + File.separator)) {
						throw new IOException("Voce dello zip fuori dalla cartella di destinazione: " + entry.getName());
					}
					if (entry.isDirectory()) {
						// Directory entries are created even when empty. writeEntry also creates
						// each file's parent folders, so the order of entries in the zip does not
						// matter.
						out.mkdirs();
					} else {
						writeEntry(zip, entry, out);
					}
				}
				done++;
				if (listener != null) {
					// The handler must be non-null whenever a listener is given; only
					// unpackZipAsync passes both.
					final int percentage = done * 100 / total;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onProgress(percentage);
						}
					});
				}
			}
		} finally {
			zip.close();
		}
		return true;
	}

	private static void writeEntry(ZipFile zip, ZipEntry entry, File out) throws IOException {
		File parent = out.getParentFile();
		if (parent != null && !parent.exists()) {
			// The mkdirs result is not checked; a failure surfaces as the FileOutputStream
			// exception on the next lines.
			parent.mkdirs();
		}
		InputStream in = zip.getInputStream(entry);
		// FileOutputStream truncates an existing file, so re-extracting an entry replaces its old
		// content.
		OutputStream os = new FileOutputStream(out);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 only at the end of the entry, and each write copies just the bytes
			// that were read.
			while ((read = in.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
		} finally {
			os.close();
			in.close();
		}
	}
}
