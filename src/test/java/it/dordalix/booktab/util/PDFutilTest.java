package it.dordalix.booktab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.radaee.pdf.Document;

import it.dordalix.booktab.manager.PDFNewManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A unit's PDF as the readers open it (PDFNewManager) and draw its pages (PDFutil): the sample
 * book's unit U01, four A4 pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFutilTest {

	private static final File UNIT_PDF = new File("stubs/server/data/books/9780000000001/U01/base.zip/content.pdf");

	@Test
	public void unitPdfOpensWithItsPagesAndDrawsThemToScale() throws Exception {
		Document doc = PDFNewManager.getInstance().openPdf(UNIT_PDF, 0);
		assertEquals(4, doc.GetPageCount());
		assertEquals(595f, doc.GetPageWidth(0), 0.5f);
		assertEquals(842f, doc.GetPageHeight(0), 0.5f);

		// height 0: taken from the page's aspect, 300 * 842 / 595
		Bitmap page = PDFutil.createPageBitmap(0, doc, 300);
		assertEquals(300, page.getWidth());
		// 300 * 842 / 595 is about 424.5, and the height comes out as 424, not 425; the page sizes
		// are checked only to half a point.
		assertEquals(424, page.getHeight());
		// (290, 414) is 10 px in from the bottom-right corner, and a page drawn normally is opaque
		// white there.
		assertEquals(Color.WHITE, page.getPixel(290, 414));
		assertTrue("the title is not drawn at the top", darkPixels(page, 0, 0, 300, 60) > 50);

		// a page-load overlay keeps a transparent background
		Bitmap overlay = PDFutil.createPageBitmap(0, doc, 300, 0, true);
		// With the overlay flag, the same pixel keeps alpha 0.
		assertEquals(0, Color.alpha(overlay.getPixel(290, 414)));
	}

	/**
	 * Counts the pixels in [x0, x1) by [y0, y1) that are more than half opaque with red below 100.
	 * Only red is checked, so dark blue or green also counts.
	 */
	private static int darkPixels(Bitmap bmp, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (Color.alpha(bmp.getPixel(x, y)) > 128 && Color.red(bmp.getPixel(x, y)) < 100) n++;
		return n;
	}
}
