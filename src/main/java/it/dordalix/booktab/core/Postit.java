/*
 * Public mutable fields for a note: owning identifiers, a page number and PDF name, x and y
 * coordinates, text and a hash.
 */
package it.dordalix.booktab.core;

public class Postit {
    public String refbtbid;

    public String volumeId;
    public String unitId;
    public String virtualclassId;

    public int pageId;

    public String pagePdf;

    public int x;
    public int y;

    public String text;
    public String hash;
}
