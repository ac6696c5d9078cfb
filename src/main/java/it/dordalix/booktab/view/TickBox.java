/*
 * Text view that acts as a checkable box and keeps its checked state and its correct, verified and
 * shown flags as plain fields set by callers. Each change of the checked state is reported to an
 * attached TickBoxManager. The last background resource set is remembered so it can be read back.
 */
package it.dordalix.booktab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.tool.TickBoxManager;
import it.dordalix.booktab.util.Log;

public class TickBox extends TextView {

    private boolean mCorrect;
    private boolean mVerified;
    private boolean mShown;
    private boolean mChecked;
    /**
     * Set only while the manager is being notified, so a setChecked call made from inside that
     * callback updates the state without notifying again.
     */
    private boolean mBroadcasting;
    private TickBoxManager mTickBoxManager;
    /**
     * Stays -1 until setBackgroundResource is first called.
     */
    private int mCurrentResource = -1;

    private static final String TAG = "TickBox";

    /**
     * Drawable ids for callers to choose a background for each state; the box itself never applies
     * them.
     */
    public static final int mBackgroundChecked = R.drawable.spunta_traccia_nera;
    public static final int mBackgroundCheckedCorrect = R.drawable.spunta_traccia_verde;
    public static final int mBackgroundCheckedError = R.drawable.spunta_traccia_rossa;
    public static final int mBackgroundCheckedResult = R.drawable.spunta_traccia_blu;
    public static final int mBackgroundUnchecked = R.drawable.traccia_nera;

    public TickBox(Context context) {
        this(context, null);
    }

    public TickBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TickBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Log.d(TAG, "init()");

        setGravity(Gravity.CENTER_HORIZONTAL);
        setPadding(1, 0, 1, 0);
    }

    public boolean isCorrect() {
        return mCorrect;
    }

    public void setCorrect(boolean isCorrect) {
        this.mCorrect = isCorrect;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public void setVerified(boolean isVerified) {
        this.mVerified = isVerified;
    }

    /**
     * Overrides View.isShown, so it reports the flag set through setShown rather than whether the
     * view is actually visible on screen.
     */
    @Override
    public boolean isShown() {
        return mShown;
    }

    public void setShown(boolean isShown) {
        this.mShown = isShown;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {

        Log.d(TAG, this.getId() + " setChecked " + checked);
        // Setting the same value again does nothing and sends no notification.
        if (mChecked != checked) {
            mChecked = checked;

            if (mBroadcasting) {
                return;
            }
            mBroadcasting = true;
            if (mTickBoxManager != null) {
                mTickBoxManager.onCheckedChanged(this, mChecked);
            }
            mBroadcasting = false;

        }
    }

    public void setOnCheckedChangeListener(TickBoxManager tickBoxManager) {
        mTickBoxManager = tickBoxManager;
    }

    @Override
    public void setBackgroundResource(int resource) {
        super.setBackgroundResource(resource);
        mCurrentResource = resource;
    }

    public int getBackgroundResource() {
        return mCurrentResource;
    }
}
