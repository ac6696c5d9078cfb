package it.dordalix.booktab.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that reports its scroll position to a callback each time it scrolls.
 */
public class ObservableWebView extends WebView {

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }

    /**
     * Only one callback is kept. A new one replaces the old, and null stops the reports.
     */
    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so getScrollX and getScrollY already hold the new offsets when the
        // callback runs.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            // The old offsets are not passed on. The callback gets only the new ones.
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }

    /**
     * Receives the new horizontal and vertical scroll offsets, in pixels.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }
}
