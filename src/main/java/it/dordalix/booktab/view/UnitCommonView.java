/*
 * Contract for a view that opens a document file, reports its page count and page sizes, moves to
 * a given page, sets or clears selection and can lock scrolling.
 */
package it.dordalix.booktab.view;

import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.listener.UnitCommonViewListener;
import it.dordalix.booktab.util.BasePageUtil;

import java.io.File;

public interface UnitCommonView {
    void openFile(File file);

    void doPDFClose();

    /**
     * Configures the view with its listeners and display options; the flags cover zooming, bar
     * toggling, paging and a wide area.
     */
    void init(UnitCommonViewListener unitCommonViewListener, UnitCommonListener unitCommonListener, boolean canZoom, boolean notToggleBars,
              boolean pagingEnabled, boolean wideArea, int selectableRes, BasePageUtil iPdfPage);

    int GetPageCount();

    float GetPageWidth(int page);

    float GetPageHeight(int page);

    float getMinScale();

    void gotoPDFPage(int pageNumber);

    void PDFSetSelect();

    void PDFClearSelect();

    void resetScaleScroll();

    boolean isReady();

    void setScrollLocked(boolean scrollLocked);

    void setVolume(VolumeBase volume);
}
