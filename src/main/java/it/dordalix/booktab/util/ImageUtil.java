package it.dordalix.booktab.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lettura, scrittura e trasformazione delle bitmap.
 */
public class ImageUtil {

	/**
	 * Salva la bitmap in PNG nel file; un errore di scrittura è solo registrato nel log.
	 */
	public static void createFileFromBitmap(Bitmap bitmap, File file) {
		// The stream is closed in finally even when compress fails, so a partly written file
		// leaves no open handle. The file is created or truncated here, so a failed save can leave
		// an empty or partial PNG.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 has no effect on PNG, which is always lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("BOOKTAB", "Impossibile salvare la bitmap in " + file.getAbsolutePath(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("BOOKTAB", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Copia della bitmap in cui i pixel del colore dato diventano trasparenti.
	 */
	public static Bitmap createTransparentBitmapFromBitmap(Bitmap bitmap, int color) {
		// Only pixels whose full ARGB value equals color are cleared, alpha included: opaque red
		// 0xFFFF0000 does not match 0x80FF0000. Near colours from antialiasing stay as they are.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == color) {
				pixels[i] = Color.TRANSPARENT;
			}
		}
		// The copy is always ARGB_8888, so the cleared pixels stay transparent even if the source
		// has no alpha channel.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Sfoca la bitmap: la riduce di scale volte e media ogni pixel con i vicini entro radius, in
	 * orizzontale e poi in verticale.
	 */
	public static Bitmap fastblur(Bitmap bitmap, float scale, int radius) {
		// The result keeps the reduced size and is not scaled back: 400x300 with scale 4 gives
		// 100x75. Each side is at least 1, so a tiny source still gives a valid bitmap.
		int width = Math.max(1, Math.round(bitmap.getWidth() / scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() / scale));
		Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);

		int[] pixels = new int[width * height];
		small.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] tmp = new int[pixels.length];
		// The first pass runs along rows (step 1, a new row every width). The second reads tmp
		// column by column (step width, a new column every 1) and writes back into pixels.
		boxBlur(pixels, tmp, width, height, 1, width, radius);
		boxBlur(tmp, pixels, height, width, width, 1, radius);

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Media mobile lungo una direzione: lines righe di length pixel, con passo step fra due pixel
	 * della stessa riga e lineStep fra l'inizio di due righe.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
		// Each output pixel is the average of the input pixels from i-radius to i+radius, cut at
		// the ends of the line. With radius 2, pixel 0 averages 0..2 and pixel 5 averages 3..7.
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0, count = 0;
			// The window before the first output covers 0..radius, or the whole line if it is
			// shorter.
			for (int i = 0; i <= Math.min(radius, length - 1); i++) {
				int p = in[base + i * step];
				// Channels are summed separately. >>> keeps alpha positive, which >> would not for
				// alpha above 127.
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
				count++;
			}
			for (int i = 0; i < length; i++) {
				// Write first, then slide. The window for i+1 gains i+radius+1 and loses i-radius,
				// so count stays equal to the pixels actually summed.
				out[base + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
				int add = i + radius + 1;
				if (add < length) {
					int p = in[base + add * step];
					a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
					count++;
				}
				int remove = i - radius;
				if (remove >= 0) {
					int p = in[base + remove * step];
					a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
					count--;
				}
			}
		}
	}

	/**
	 * Decodifica l'immagine del file; null se il file manca o non è un'immagine.
	 */
	public static Bitmap getBitmapFromFile(String path) {
		// A null result must be handled by the caller.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Disegna la view, con le sue dimensioni attuali, in una nuova bitmap.
	 */
	public static Bitmap loadBitmapFromView(View view) {
		// The view must already be laid out: createBitmap rejects a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height) {
		// Sizes are truncated, not rounded: 99.9 becomes 99.
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	}

	/**
	 * Restituisce il drawable colorato con color, senza toccare le altre istanze della stessa
	 * risorsa.
	 */
	public static Drawable setTint(Drawable drawable, int color) {
		// mutate comes before wrap so the tint goes to this drawable's own state and not to the
		// state shared with others from the same resource.
		Drawable tinted = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTint(tinted, color);
		return tinted;
	}
}
