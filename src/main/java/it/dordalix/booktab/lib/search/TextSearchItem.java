/*
 * Mutable holder for one search hit: the unit it belongs to (id, uuid, title), the page (numeric
 * id, uuid, label), the matched text and an optional page thumbnail. Every field starts unset,
 * null for objects and 0 for the page id, until its setter is called. Setters keep the given
 * reference without copying.
 */
package it.dordalix.booktab.lib.search;

import android.graphics.Bitmap;

public class TextSearchItem {
    private String mUnitId ;
    private String mUnitUuid;
    private String mUnitTitle;
    /**
     * Numeric page id, unlike the string unit and page identifiers; reads as 0 when never set.
     */
    private int mPageId;
    private String mPageUuid;
    private String mPageLabel;
    private String mText;

    /**
     * Thumbnail image for the hit's page; stays null unless a caller supplies one.
     */
    private Bitmap mPageThumbnail;

    public String getUnitId() {
        return mUnitId;
    }

    public void setUnitId(String unitId) {
        this.mUnitId = unitId;
    }

    public String getUnitUuid() {
        return mUnitUuid;
    }

    public void setUnitUuid(String unitUuid) {
        this.mUnitUuid = unitUuid;
    }

    public String getUnitTitle() {
        return mUnitTitle;
    }

    public void setUnitTitle(String unitTitle) {
        this.mUnitTitle = unitTitle;
    }

    public int getPageId() {
        return mPageId;
    }

    public void setPageId(int pageId) {
        this.mPageId = pageId;
    }

    public String getPageUuid() {
        return mPageUuid;
    }

    public void setPageUuid(String pageUuid) {
        this.mPageUuid = pageUuid;
    }

    public String getPageLabel() {
        return mPageLabel;
    }

    public void setPageLabel(String pageLabel) {
        this.mPageLabel = pageLabel;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public Bitmap getPageThumbnail() {
        return mPageThumbnail;
    }

    public void setPageThumbnail(Bitmap pageThumbnail) {
        this.mPageThumbnail = pageThumbnail;
    }
}
