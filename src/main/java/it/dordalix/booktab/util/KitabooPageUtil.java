/*
 * Maps book pages to slides, where a slide shows one page or a two-page spread. With mapping on,
 * pages are paired two by two, and firstPageEven decides whether page 0 opens a pair or stands
 * alone; with mapping off each page is its own slide. The constructor builds the whole
 * page-to-slide table once, and the query methods only read it.
 */
package it.dordalix.booktab.util;

import android.util.SparseIntArray;

import java.util.ArrayList;

public class KitabooPageUtil implements BasePageUtil
{

    private static final String TAG = "BT:PAGEUTIL";

    private SparseIntArray mPagePosition;
    /**
     * Starts at -1 and is used as a running slide index while the table is built; after
     * construction it holds the number of slides.
     */
    private int            slideCount  = -1;
    private int            mPagesCount = -1;
    private boolean        mFirstPageEven;




    public KitabooPageUtil(int pagesCount, boolean firstPageEven, boolean mapping) {
        mPagePosition = new SparseIntArray();
        mPagesCount   = pagesCount;
        mFirstPageEven = firstPageEven;
        if (mapping)
        {
            Log.d(TAG, "Ho " + pagesCount + " e prima pagina " + (firstPageEven? "pari" : "dispari"));
            for (int i = 0; i < pagesCount; i++)
            {
                if (firstPageEven)
                {
                    // With firstPageEven and 5 pages the counter goes -1→0 at page 0, →1 at page 2
                    // and →2 at page 4, giving slides 0,0,1,1,2.
                    if ( (i % 2) == 0)
                        slideCount++;
                }
                else
                {
                    // With an odd first page, page 0 gets slide 0 on its own and each odd page
                    // starts a new slide: 4 pages give slides 0,1,1,2.
                    if (slideCount < 0)
                        slideCount = 0;
                    if ((i % 2) != 0)
                        slideCount++;
                }
                Log.d(TAG, "Page " + i + " > " + slideCount);
                mPagePosition.put(i, slideCount);
            }
            // The counter holds the last slide index, so one more turns it into a count, e.g. 5
            // pages give 3 slides.
            slideCount++;
        }
        else
        {
           for (int i = 0; i < pagesCount; i++)
           {
               mPagePosition.put(i, i);
           }
           slideCount = pagesCount;
        }
        for (int i = 0; i < pagesCount; i++)
        {
            Log.d(TAG, "Page " + i + " >> Slide " + mPagePosition.get(i));
        }
        Log.d(TAG, "slideCount " + getSlideCount());
    }



    @Override
    public int getSlideCount() {
        return slideCount;
    }


    @Override
    public int getSlideForPage(int page) {
        // SparseIntArray.get returns 0 for a key not in the table, so an out-of-range page maps to
        // slide 0.
        return mPagePosition.get(page);
    }

    @Override
    public ArrayList<Integer> getPagesForSlide(int slide)
    {
        ArrayList<Integer> values = new ArrayList<Integer>();
        // Keys run from 0 to size-1, so the index i is also the page number; an unknown slide
        // gives an empty list.
        for (int i = 0; i < mPagePosition.size(); i++)
        {
            if (mPagePosition.get(i) == slide)
                values.add(i);
        }
        return values;
    }


    /**
     * Returns the other page in the same spread, or -1 if there is none, following the same
     * pairing the constructor builds.
     */
    @Override
    public int getVirtualSidePage(int page)
    {
        int sidePage = -1;

        if (mFirstPageEven)
        {
            if ((page % 2) == 0)
                sidePage = getNextPage(page);
            else
                sidePage = page - 1;
        }
        else
        {
            // When the first page is odd, page 0 forms a slide by itself and has no partner.
            if (page == 0)
                sidePage = -1;

            else if ((page % 2) != 0)
                {
                    sidePage = getNextPage(page);
                }
            else
            {
                sidePage = page - 1;
            }
        }
        Log.d(" page " + page + " >> " + sidePage);
        return sidePage;
    }


    /**
     * Returns the following page, or -1 past the last page, e.g. page 4 of 5 gives -1.
     */
    private int getNextPage(int page)
    {
        if (page + 1 < mPagesCount)
            return page + 1;
        else
            return -1;
    }

}
