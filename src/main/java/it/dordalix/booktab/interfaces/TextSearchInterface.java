/*
 * Declares text search over a unit of a volume: init with a context and the two ids, searchText
 * returning TextSearchItem results, and close.
 */
package it.dordalix.booktab.interfaces;

import android.content.Context;

import it.dordalix.booktab.lib.search.TextSearchItem;

import java.util.ArrayList;

public interface TextSearchInterface {
    void init(Context context, String unitId, String volumeId);
    void close();
    ArrayList<TextSearchItem> searchText(String targetStr);
}
