/*
 * Stand-in for Radaee PDF's global setup (com.radaee.pdf.Global), which no registry serves.
 * Init takes the licence arguments and accepts the call as it is (PDFBox, which does the work
 * here, needs no licence); it sets tmp_path to a folder in the app's cache, which RemoveTmp
 * empties.
 */
package com.radaee.pdf;

import android.app.Activity;

import java.io.File;

public class Global {

	public static String tmp_path;

	public static void Init(Activity act, int licenseType, String company, String mail, String serial) {
		File dir = new File(act.getCacheDir(), "rdtmp");
		dir.mkdirs();
		tmp_path = dir.getAbsolutePath();
	}

	public static void RemoveTmp() {
		if (tmp_path == null)
			return;
		File[] files = new File(tmp_path).listFiles();
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}
}
