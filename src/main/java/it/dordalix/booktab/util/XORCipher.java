/*
 * Turns an enciphered file back into a plain one. Each byte is XORed with a repeating key, the
 * output is written to a file, the single entry of that file is unpacked as a zip, and the
 * intermediate file is deleted.
 */
package it.dordalix.booktab.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple file XOR cipher.
 */
public class XORCipher {

	private static final char[] XOR_V1_PRIVATE_KEY = {};
	
	public static File cipherFile(File f) throws IOException {
		return cipherFile(f.getParent(), f.getName());
	}

	public static File cipherFile(String path, String fileName) throws IOException {
		// Locking on the class object lets only one call run at a time across all threads.
		synchronized (XORCipher.class) {
			final long aja = System.nanoTime();
			final File retFile = new File(path + File.separator + fileName + "");
			Log.d("BOOKTAB", "XORCipher cipherFile ret.getAbsolutePath() "+retFile.getAbsolutePath());
			final FileInputStream ins = new FileInputStream(path + File.separator + fileName);
			final FileOutputStream outs = new FileOutputStream(retFile);
			readFileChunk(ins, outs);
			outs.close();
			ins.close();
			final long traa = System.nanoTime() - aja;
			// The nanoTime difference divided by 1,000,000 is logged in milliseconds.
			Log.d("BOOKTAB", "Time needed to decipher the zip file: " + (double) traa / 1000000D);
			// The file returned by unpackZipSingleEntry is the result; the intermediate file is
			// deleted after it has been unpacked.
			final File retfile = FileUtil.unpackZipSingleEntry(retFile);
			retFile.delete();
			return retfile;
		}
	}

	private static void readFileChunk(final InputStream ins, final OutputStream outs) throws IOException {
		final byte[] buff = new byte[8192];
		int bytesRead = 0;
		// The whole 8192-byte buffer is XORed, but only bytesRead bytes are written, so leftover
		// bytes from an earlier read never reach the output.
		while ((bytesRead = ins.read(buff)) != -1) {
			final byte[] buff1 = xor(buff);
			outs.write(buff1, 0, bytesRead);
		}
	}

	private static byte[] xor(final byte[] buff1) {
		final byte[] contr = new byte[buff1.length];
		final int length = buff1.length;
		final int keyLength = XOR_V1_PRIVATE_KEY.length;
		// The key index restarts at 0 for each chunk, and XOR undoes itself, so the same routine
		// both enciphers and deciphers.
		for (int j = 0; j < length; j++) {
			contr[j] = (byte) (buff1[j] ^ XOR_V1_PRIVATE_KEY[j % keyLength]);
		}
		return contr;
	}
}
