/*
 * Reads a whole asset of the app into memory as bytes.
 */
package it.dordalix.booktab.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class IOUtilities {

	/**
	 * Contenuto di un file degli assets dell'app.
	 */
	public static byte[] readAssetsFile(Context context, String path) throws IOException {
		InputStream in = context.getAssets().open(path);
		try {
			return IOUtils.toByteArray(in);
		} finally {
			// Closes the stream even when reading throws, so no asset stream stays open.
			in.close();
		}
	}
}
