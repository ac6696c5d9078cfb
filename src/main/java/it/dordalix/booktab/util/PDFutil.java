/*
 * Renders one page of a radaee PDF Document into a new ARGB bitmap sized to a requested width. The
 * page's aspect ratio gives the height when none is passed. It returns null if rendering fails.
 */
package it.dordalix.booktab.util;

import android.graphics.Bitmap;

import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PDFutil {

	public static Bitmap createPageBitmap(int pageIndex, Document document, int targetWidth) {

		Bitmap bitmap = createPageBitmap(pageIndex, document, targetWidth, 0, false);
		return bitmap;
	}


	public static Bitmap createPageBitmap(int pageIndex, Document document, int mPageWidth, int mPageHeight, boolean onPageLoad) {
		boolean success = false;
		Page page = document.GetPage(pageIndex);
		Matrix mat=null;
		Bitmap bmp = null;

		float pdfPageWidth = document.GetPageWidth(pageIndex);
		float pdfPageHeight = document.GetPageHeight(pageIndex);
		float factor = ((float) mPageWidth) / pdfPageWidth;

		if (mPageHeight == 0) { // used to determine ratio if it's a vertical page
			// For example, a 612x792 page at width 306 gives factor 0.5 and height 396.
			mPageHeight = (int) ((float) mPageWidth * (pdfPageHeight / pdfPageWidth));
		}
		// Scales by factor and flips the y axis, offset by the bitmap height, because PDF page
		// coordinates grow upward.
		mat= new Matrix(factor, -1 * factor, 0, mPageHeight);

		bmp=Bitmap.createBitmap(mPageWidth, mPageHeight, Bitmap.Config.ARGB_8888);
		// Page-load renders start transparent; all other renders start on a white background.
		if (onPageLoad) {
			bmp.eraseColor(android.graphics.Color.TRANSPARENT);
		} else {
			bmp.eraseColor(android.graphics.Color.WHITE);
		}
		if (page.RenderToBmp(bmp, mat) == true) {

			if (onPageLoad) {

				BMP bmpObj = new BMP();
				bmpObj.Create(bmp);
				bmpObj.MulAlpha();
			}
			success = true;
		}


		// The matrix and page are released on both the success and the failure path.
		mat.Destroy();
		page.Close(); // hint GC

		if(success==false)
			return null;
		return bmp;
	}
}
