/*
 * Wraps a SQLite-backed text index for a book behind the generic search interface. init opens the
 * database once, searchText queries it and close releases it, so init must come first and close
 * last. The pdfPath argument is not used.
 */
package it.dordalix.booktab.lib.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import it.dordalix.booktab.interfaces.TextSearchInterface;
import it.dordalix.booktab.manager.KitabooTextSearchManager;

import java.util.ArrayList;

public class KitabooTextSearch  implements TextSearchInterface  {


    private SQLiteDatabase mTextSearchDatabase;


    @Override
    public void init(Context context, String databasePath, String pdfPath) {
        // Stores the writable handle that searchText and close rely on; until init runs the field
        // is null.
        mTextSearchDatabase = KitabooTextSearchManager.getWritableDatabase(context, databasePath);
    }

    @Override
    public ArrayList<TextSearchItem> searchText(String searchTerm) {
        ArrayList<TextSearchItem> tmp = new ArrayList<TextSearchItem>();
        // An empty term skips the query and returns an empty list; a null term throws
        // NullPointerException here.
        if (!searchTerm.isEmpty())
            tmp = KitabooTextSearchManager.selectEntry(mTextSearchDatabase, searchTerm);
        return tmp;
    }

    @Override
    public void close() {
        KitabooTextSearchManager.closeDatabase(mTextSearchDatabase);
    }
}
