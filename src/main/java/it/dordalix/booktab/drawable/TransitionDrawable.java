/*
 * Draws two layers in which the second layer fades in or out over the first. A small state machine
 * moves forward on each draw call. startTransition and reverseTransition set the start alpha, the
 * end alpha and the duration, then mark the state as starting. The next draw records the start
 * time. Later draws interpolate alpha linearly from the elapsed time and call invalidateSelf until
 * the fade ends. Alpha, duration and the cross-fade flag are kept in TransitionState, the constant
 * state that newDrawable passes to a new instance.
 */
package it.dordalix.booktab.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class TransitionDrawable extends LayerDrawable implements Drawable.Callback {

    private static final int TRANSITION_STARTING = 0;

    private static final int TRANSITION_RUNNING = 1;

    private static final int TRANSITION_NONE = 2;

    private int mFrom;

    private int mTo;

    private int mDuration;

    private boolean mReverse;

    private long mStartTimeMillis;

    /**
     * Starts idle, so draw leaves alpha unchanged and does not schedule more frames.
     */
    private int mTransitionState = TRANSITION_NONE;

    private TransitionState mState;

    private TransitionDrawable(final TransitionState state) {
        super(state);
        mState = state;
    }

    private TransitionDrawable(final TransitionState state, final Drawable... layers) {
        super(state, layers);
        mState = state;
    }

    public TransitionDrawable(final Drawable... layers) {
        this(new TransitionState(null, null), layers);
    }

    TransitionDrawable() {
        this(new TransitionState(null, null));
    }

    @Override
    LayerState createConstantState(final LayerState state) {
        return new TransitionState((TransitionState) state, this);
    }

    public void startTransition(final int durationMillis) {
        mFrom = 0;
        mTo = 255;
        TransitionState mState = this.mState;
        // Alpha is reset to 0 so the fade starts with layer 0 alone.
        mState.mAlpha = 0;
        mDuration = durationMillis;
        mState.mDuration = durationMillis;
        mReverse = false;
        // The start time is not read here; draw records it on the next frame, so the fade is timed
        // from the first frame actually drawn.
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    public void resetTransition() {
        mState.mAlpha = 0;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    public void reverseTransition(final int duration) {
        long time = SystemClock.uptimeMillis();
        long elapsed = time - mStartTimeMillis;

        // If the previous leg has already finished, a full fade starts from the end where alpha
        // stopped. Alpha 0 fades up to 255. Any other value is set to 255 and fades down to 0.
        if (elapsed > mState.mDuration) {
            if (mState.mAlpha == 0) {
                mFrom = 0;
                mTo = 255;
                mState.mAlpha = 0;
                mReverse = false;
            } else {
                mFrom = 255;
                mTo = 0;
                mState.mAlpha = 255;
                mReverse = true;
            }
            mState.mDuration = duration;
            mDuration = duration;
            mTransitionState = TRANSITION_STARTING;
            invalidateSelf();
            return;
        }

        // Mid-fade case: the direction flips and the new leg starts from the current alpha. With a
        // 1000 ms duration reversed 300 ms into a fade-up, mFrom is 76, mTo is 0 and mDuration is
        // 300, so the fade back takes as long as the part already run.
        mReverse = !mReverse;

        mFrom = mState.mAlpha;
        mTo = mReverse ? 0 : 255;
        // Assume linear animation, and scale the duration proportionl to the
        // remaining alpha ratio.
        mDuration = (int) (mReverse ? time - mStartTimeMillis : mState.mDuration - (time - mStartTimeMillis));
        // No invalidateSelf is called here, so the new leg begins the next time the drawable is
        // drawn.
        mTransitionState = TRANSITION_STARTING;
    }

    @Override
    public void draw(final Canvas canvas) {
        boolean done = true;
        TransitionState state = mState;

        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // This is the first frame after a start. It records the time and keeps the current
                // alpha, and done stays false so that another frame is requested.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    // The fraction of the duration that has elapsed is clamped to 1 so the last
                    // frame lands exactly on mTo. For example, fading from 0 to 255 over 500 ms,
                    // at 250 ms the fraction is 0.5 and alpha is 127.
                    float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / mDuration;
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    state.mAlpha = (int) (mFrom + (mTo - mFrom) * normalized);
                }
                break;
            default:
                break;
        }

        final int alpha = state.mAlpha;
        final boolean crossFade = state.mCrossFade;
        // Layer 0 is the base and layer 1 the overlay; index 1 is read whenever alpha is above
        // zero.
        Rec array[] = mLayerState.mArray;
        final Drawable d1 = array[0].mDrawable;
        // With cross-fade on, layer 0 fades inversely: alpha 200 draws it at 55. Afterwards it is
        // put back to 255.
        if (crossFade) {
            d1.setAlpha(0xFF - alpha);
        }
        d1.draw(canvas);
        if (crossFade) {
            d1.setAlpha(0xFF);
        }
        // At alpha 0 layer 1 is skipped. Otherwise it is drawn at the current alpha and then reset
        // to 255.
        if (alpha > 0x00) {
            final Drawable d2 = array[1].mDrawable;
            d2.setAlpha(alpha);
            d2.draw(canvas);
            d2.setAlpha(0xFF);
        }

        // New frames are requested until the fade reaches its end. When idle, done stays true, so
        // no redraw loop starts.
        if (!done) {
            invalidateSelf();
        }
    }

    public void setCrossFadeEnabled(final boolean enabled) {
        mState.mCrossFade = enabled;
    }

    public boolean isCrossFadeEnabled() {
        return mState.mCrossFade;
    }

    /**
     * Constant state holding alpha, the cross-fade flag and the duration. newDrawable builds a new
     * TransitionDrawable over this same state object.
     */
    static class TransitionState extends LayerState {

        int mAlpha = 0;

        boolean mCrossFade;

        int mDuration;

        TransitionState(final TransitionState orig, final TransitionDrawable owner) {
            super(orig, owner);
        }

        @Override
        public Drawable newDrawable() {
            return new TransitionDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }
    }
}
