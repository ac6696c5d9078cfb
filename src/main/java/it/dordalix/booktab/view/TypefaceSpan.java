/*
 * Span that measures and draws its text with a custom typeface. Typefaces are shared through a
 * static cache of up to twelve entries keyed by name.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.collection.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {

    private static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(12);

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
        mTypeface = Typeface.createFromAsset(context.getApplicationContext()
                .getAssets(), String.format("fonts/%s", typefaceName));
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    public TypefaceSpan(Context context, String typefaceName, Typeface defaultTypeFace) {
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            // The default is cached under the requested name, so later spans built with that name
            // reuse it, even through the asset-loading constructor, for as long as it stays in the
            // cache.
            mTypeface = defaultTypeFace;
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);

        // The subpixel flag is OR-ed in so the paint's other flags are kept.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
