/*
 * Walks the app from its launcher screen through at most five screens, each started from the
 * intent the screen before it started, and for each one prints the texts it shows and saves a PNG
 * of it. The walk stops early as soon as a screen starts nothing. The storage grant happens once,
 * on the first screen, before the code waits for that screen's next intent. show draws only the
 * current activity's decor view, and print walks that same view tree.
 */
package it.dordalix.booktab;

import static it.dordalix.booktab.testutil.AppDriver.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not one of the tests): starts the backend stand-in, launches the
 * manifest's launcher activity with the real BooktabApplication, follows the activities the app
 * itself starts, prints what each screen shows and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws IOException {
		// The test backend is started before any activity, so the app's first requests already
		// have a server to reach.
		System.out.println("Backend stand-in at " + TestBackend.start(app()).baseUrl());
		Intent intent = AppDriver.launcherIntent();
		boolean asked = false;
		// The limit of five screens ends the walk even if each screen keeps starting another one.
		for (int screen = 1; intent != null && screen <= 5; screen++) {
			Activity activity = AppDriver.start(intent).get();
			// The asked flag makes the grant happen on the first screen only.
			if (!asked) {
				// the user allows the storage permission the first screen asks for
				AppDriver.grantStorage(activity);
				asked = true;
			}
			Intent next = AppDriver.nextStarted(activity, 10000);
			// The condition is never true, so this call just lets the screen settle for its whole
			// limit before it is printed and drawn.
			AppDriver.idleUntil(() -> false, 1500);
			show(screen, activity);
			System.out.println("  next: " + (next == null ? "(none)" : next));
			intent = next;
		}
	}

	private static void show(int screen, Activity activity) throws IOException {
		String name = activity.getClass().getSimpleName();
		System.out.println("Screen " + screen + ": " + name);
		View root = activity.getWindow().getDecorView();
		print(root, "  ");
		// A root of zero width has not been laid out, and Bitmap.createBitmap rejects a zero size,
		// so only the texts are printed.
		if (root.getWidth() == 0) return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Each file name starts with the screen number, for example "1-MainActivity.png", so one
		// run's pictures sort in the order they were shown.
		File png = new File(dir, screen + "-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + png.getPath());
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE hides its whole subtree, so nothing under it is printed
		// either.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited in order at the same indent, so the output is a flat list of
			// texts.
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
		}
	}
}
