/*
 * Receives scroll position changes from a ZanichelliScrollView, plus the page and offset when
 * scrolling completes.
 */
package it.dordalix.booktab.view;

public interface ScrollViewListener {
   void onScrollChanged(ZanichelliScrollView scrollView,
                        int x, int y, int oldx, int oldy);

   public void onScrollComplete(ZanichelliScrollView view, int page, float pageOffset);
}
