/*
 * Searches every page of a PDF document for a term and returns, for each match, a short snippet of
 * page text starting at the match. Each page is opened, searched with a finder, and closed before
 * the next page, so only one page is held open at a time.
 */
package it.dordalix.booktab.lib.search;

import android.content.Context;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

import it.dordalix.booktab.interfaces.TextSearchInterface;

import java.util.ArrayList;

public class BooktabTextSearch implements TextSearchInterface {




    private Document mPDFDocument = new Document();


    /**
     * Number of characters taken from the match start for each result snippet; it can run past the
     * end of the matched term.
     */
    private int SEARCH_RESULT_PREVIEW_LENGTH = 10;

    @Override
    public void init(Context context, String databasePath, String pdfPath) {

    }

    @Override
    public ArrayList<TextSearchItem> searchText(String searchTerm) {
        ArrayList<TextSearchItem> tmp = new ArrayList<TextSearchItem>();


        // An empty term returns an empty list without opening any page; a null term throws here.
        if (!searchTerm.isEmpty()) {
            for (int pagenumber = 0; pagenumber < mPDFDocument.GetPageCount(); pagenumber++) {
                Page page = mPDFDocument.GetPage(pagenumber);
                // Called before the finder and the character queries below, which read this page's
                // text objects.
                page.ObjsStart();
                Page.Finder finder = page.FindOpen(searchTerm, false, true);

                int totVal = finder.GetCount();


                int totalCharCount = page.ObjsGetCharCount();

                for (int i = 0; i < totVal; i++) {

                    int matchFirst = finder.GetFirstChar(i);
                    // The snippet end is clamped to the page's character count: with 100 chars, a
                    // match at 95 gives end 100 instead of 105, while a match at 20 gives 30.
                    int matchLast = (matchFirst + SEARCH_RESULT_PREVIEW_LENGTH >= totalCharCount) ? totalCharCount : matchFirst + SEARCH_RESULT_PREVIEW_LENGTH;

                    TextSearchItem item = new TextSearchItem();
                    String text = page.ObjsGetString(matchFirst, matchLast);
                    item.setText(text);

                    tmp.add(item);


                }
                // Finder and page are closed on every iteration so per-page resources are released
                // before the next page is opened.
                finder.Close();
                page.Close();
            }
        }

        return tmp;
    }

    @Override
    public void close() {

    }

}
