/*
 * Callbacks between a unit's page view and its host: text selection and long presses, page
 * changes, and page draws with viewport position and size. They also cover page-index lookups
 * within a chapter, downloads of missing resources, jumping to another unit or page, and access to
 * a temporary directory.
 */
package it.dordalix.booktab.listener;

import android.graphics.Canvas;
import android.view.View;

import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.toc.unit;

import java.io.File;

public interface UnitCommonViewListener {


    void OnSelecting();
    void OnSelectEnd(String val);
    void OnLongPress();
    void OnPageChanged(int page);
    void OnPageDisplayed(Canvas canvas,int pageno,int vx,int vy,int vw,int vh,float pagew);

    /**
     * Same draw callback plus an orientation flag; implementers must provide both overloads.
     */
    void OnPageDisplayed(Canvas canvas, int pageno, int vx, int vy, int vw, int vh, float pagew, boolean islandscape);

    int getPageChapterIndexFromPageNumber(int pageNumber, String chapterId);
    void jumpBackTodownloadAllResources(int direction, String chapterId);
    void onDownloadMissingResource(String src, String title, View v, unit u);
    void onDownloadMissingKitabooResource(String dest, String title, View v, Chapter c);

    void openAnotherUnit(String id, int pageId);

    File getTempDir();
    void displayPage(int pageId);
}
