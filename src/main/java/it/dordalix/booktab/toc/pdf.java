/*
 * PDF resource type, opened in PDFZoomViewActivity when its file exists.
 */
package it.dordalix.booktab.toc;

public class pdf extends resourceBase {

}
