/*
 * Mapping between page ids and slides, plus the number of slides.
 */
package it.dordalix.booktab.util;

import java.util.ArrayList;

public interface BasePageUtil {
	int getSlideCount();
	int getSlideForPage(int pageId);
	int getVirtualSidePage(int pageId);
	ArrayList<Integer> getPagesForSlide(int actualPage);
}
