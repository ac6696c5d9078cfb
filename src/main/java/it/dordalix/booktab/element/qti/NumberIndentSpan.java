/*
 * Android span that indents a paragraph and draws the label "N." in the indent, on the first line
 * of the span only.
 */
package it.dordalix.booktab.element.qti;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class NumberIndentSpan implements LeadingMarginSpan{

	private final int mGapWidth;
	private final int mIndex;
	
	
	
	/**
	 * Constructor
	 *
	 * @param gapWidth; the distance between items in the px
	 * @param numIndex; the number of the element
	 */
	public NumberIndentSpan(int gapWidth, int numIndex) {
		mGapWidth = gapWidth;
		mIndex = numIndex;

		
	}

	@Override
	public int getLeadingMargin(boolean first) {
		// The margin is the gap plus a fixed 70 px, and it is the same for first and later lines.
		// For example, a gap of 10 gives an 80 px indent.
		return mGapWidth + 70;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, 
			int top, int baseline, int bottom, CharSequence text, 
			int start, int end, boolean first, Layout layout) {
		Spanned spanned = (Spanned) text;
        int newStart = spanned.getSpanStart(this);
        // Draws only on the line where the span starts, so wrapped lines get the indent but no
        // number.
        if (newStart == start){
        	
            Paint.Style style = p.getStyle();

            
            // The style is forced to FILL for the number and restored afterwards, because the
            // Paint is shared with the rest of the layout.
            p.setStyle(Paint.Style.FILL);

            String num = this.mIndex + ".";

            // x + dir * gap puts the number gap pixels from the margin edge, on the side set by
            // the paragraph direction.
            c.drawText(num, 0, num.length(), x + dir * mGapWidth, baseline, p);


            p.setStyle(style);
        }
	}
}
