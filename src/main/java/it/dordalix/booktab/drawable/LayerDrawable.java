package it.dordalix.booktab.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Base di TransitionDrawable: una pila di livelli, disegnati uno sull'altro nell'ordine
 * dell'array e tutti negli stessi bounds. I livelli stanno in mLayerState.mArray; ogni
 * sottoclasse crea il proprio stato con createConstantState.
 */
public abstract class LayerDrawable extends Drawable implements Drawable.Callback {

    /**
     * Set once by createConstantState in the constructor; the layers live in its mArray.
     */
    LayerState mLayerState;

    LayerDrawable(final LayerState state) {
        // This call runs inside the base constructor, before the subclass field initialisers, so
        // implementations must not read subclass fields.
        mLayerState = createConstantState(state);
    }

    LayerDrawable(final LayerState state, final Drawable[] layers) {
        this(state);
        final Rec[] array = new Rec[layers.length];
        for (int i = 0; i < layers.length; i++) {
            array[i] = new Rec();
            array[i].mDrawable = layers[i];
            // Each layer sends invalidation and scheduling to this drawable, which forwards them
            // to its own host.
            layers[i].setCallback(this);
            // The union of every layer's changing configurations.
            mLayerState.mChangingConfigurations |= layers[i].getChangingConfigurations();
        }
        mLayerState.mArray = array;
    }

    /**
     * Crea lo stato di questo drawable come copia di state, che può essere null.
     */
    abstract LayerState createConstantState(final LayerState state);

    @Override
    public void draw(final Canvas canvas) {
        // Array order is paint order: later layers cover earlier ones.
        for (Rec rec : mLayerState.mArray) {
            rec.mDrawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        for (Rec rec : mLayerState.mArray) {
            // Every layer gets the same full bounds; none is inset.
            rec.mDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Starts at -1, so an empty stack, or one whose layers all report no size, reports none;
        // otherwise the widest layer wins.
        int width = -1;
        for (Rec rec : mLayerState.mArray) {
            width = Math.max(width, rec.mDrawable.getIntrinsicWidth());
        }
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        int height = -1;
        for (Rec rec : mLayerState.mArray) {
            height = Math.max(height, rec.mDrawable.getIntrinsicHeight());
        }
        return height;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        for (Rec rec : mLayerState.mArray) {
            rec.mDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        for (Rec rec : mLayerState.mArray) {
            rec.mDrawable.setColorFilter(colorFilter);
        }
    }

    /**
     * Passes the request up so that a change in one layer redraws the view hosting the stack.
     */
    @Override
    public void invalidateDrawable(final Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        unscheduleSelf(what);
    }

    /**
     * Un livello della pila.
     */
    static class Rec {
        Drawable mDrawable;
    }

    /**
     * Stato condiviso: i livelli e le configurazioni che li cambiano. Da orig copia i livelli,
     * ognuno come nuovo drawable del suo stato se ne ha uno, altrimenti lo stesso drawable.
     */
    abstract static class LayerState extends ConstantState {

        Rec[] mArray = new Rec[0];

        int mChangingConfigurations;

        LayerState(final LayerState orig, final LayerDrawable owner) {
            if (orig != null) {
                mArray = new Rec[orig.mArray.length];
                for (int i = 0; i < mArray.length; i++) {
                    final Drawable d = orig.mArray[i].mDrawable;
                    final ConstantState cs = d.getConstantState();
                    mArray[i] = new Rec();
                    // newDrawable gives the copy its own layer, so bounds set on it leave orig's
                    // layers alone. A layer without a state is shared, and setCallback moves its
                    // single callback to owner.
                    mArray[i].mDrawable = cs != null ? cs.newDrawable() : d;
                    mArray[i].mDrawable.setCallback(owner);
                }
                mChangingConfigurations = orig.mChangingConfigurations;
            }
        }
    }
}
