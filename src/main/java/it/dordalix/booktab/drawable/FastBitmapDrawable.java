package it.dordalix.booktab.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable leggero per le copertine: disegna la bitmap nei bounds, senza scalature di densità;
 * l'ImageView che lo ospita usa la dimensione della bitmap come dimensione intrinseca. Una
 * bitmap null non disegna nulla.
 */
public class FastBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;

    /**
     * Filtering smooths the bitmap when the bounds scale it up or down.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public FastBitmapDrawable(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void draw(final Canvas canvas) {
        if (mBitmap != null) {
            // A null source rect draws the whole bitmap stretched over the bounds, whatever their
            // aspect ratio.
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getOpacity() {
        // Translucent, because the bitmap may carry alpha and setAlpha can fade it.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        mPaint.setAlpha(alpha);
        // Redraws now, so the new alpha shows without waiting for another redraw.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the host there is no intrinsic size when there is no bitmap.
        return mBitmap != null ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : -1;
    }
}
