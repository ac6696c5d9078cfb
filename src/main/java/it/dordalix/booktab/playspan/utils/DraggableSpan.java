/*
 * Colours a span of text from its state: only the solved state switches to the solved colour,
 * while unsolved, right, wrong and any other value keep the default colour. The span also carries
 * an id and a string that callers set and read back. Because it implements UpdateAppearance, the
 * colour is picked in updateDrawState each time the text is drawn, so a state change shows only
 * after a redraw.
 */
package it.dordalix.booktab.playspan.utils;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.UpdateAppearance;

public class DraggableSpan extends ForegroundColorSpan implements UpdateAppearance {

    public static final int STATE_UNSOLVED = 0;
    public static final int STATE_SOLVED = 1;
    public static final int STATE_RIGHT = 2;
    public static final int STATE_WRONG = 3;

    private int mInternalId;
    private int mDefaultColor;
    private int mSolvedColor;
    private String mString;
    /**
     * Starts unsolved, so a new span draws in the default colour.
     */
    private int mState = STATE_UNSOLVED;

    public DraggableSpan(int defaultColor, int solvedColor) {
        super(defaultColor);
        mDefaultColor = defaultColor;
        mSolvedColor = solvedColor;
    }

    public void setInternalId(int id) {
        mInternalId = id;
    }

    public int getInternalId() {
        return mInternalId;
    }

    public void setString(String string) {
        mString = string;
    }

    public String getString() {
        return mString;
    }

    /**
     * Accepts any int; values outside the four constants draw in the default colour.
     */
    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    @Override
    public void updateDrawState(final TextPaint tp) {

        final int textColor;

        if (mState == STATE_UNSOLVED) {
            textColor = mDefaultColor;
        } else {
            switch (mState) {
                case STATE_WRONG:
                    textColor = mDefaultColor;
                    break;

                case STATE_RIGHT:
                    textColor = mDefaultColor;
                    break;

                case STATE_SOLVED:
                    textColor = mSolvedColor;
                    break;

                default:
                    textColor = mDefaultColor;
                    break;
            }
        }

        tp.setColor(textColor);
    }

}
