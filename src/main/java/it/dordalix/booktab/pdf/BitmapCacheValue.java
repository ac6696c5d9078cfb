/*
 * Pairs a cached bitmap with two long values, an access time in milliseconds and a priority, as
 * public mutable fields.
 */
package it.dordalix.booktab.pdf;

import android.graphics.Bitmap;

/**
 * Entry della cache
 *
 */
public class BitmapCacheValue {
    public BitmapCacheValue(Bitmap bitmap, long millisAccessed, long priority) {
        this.bitmap = bitmap;
        this.millisAccessed = millisAccessed;
        this.priority = priority;
    }

    public Bitmap bitmap;
    public long millisAccessed;
    public long priority;
}
