package it.dordalix.booktab.util;

import android.util.SparseArray;
import android.util.SparseIntArray;

import it.dordalix.booktab.element.Page;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.UnitBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps page indexes to slides; in compact mode two facing pages share one slide, otherwise each
 * page is its own slide.
 */
public class PageUtil implements BasePageUtil {



	private static final String TAG = "BT:PAGEUTIL";
	private int slideCount = 0;
	private boolean mFirstPageEven = false;
	private int mPagesCount = -1;

	// null when built from a page list: positions are then kept in mNewPagePosition
	private SparseIntArray mPagePosition;

	private HashMap<Integer, Integer> mNewPagePosition = new HashMap<>();

	public PageUtil (int slidelen, boolean firstpageeven, boolean compact) {
		mPagePosition = new SparseIntArray();
		mPagesCount = slidelen;
		mFirstPageEven = firstpageeven;

		if (compact) {
			Log.d(TAG, "Ho " + slidelen +   " e prima pagina " + ((firstpageeven) ? "pari" : "dispari"));

			// With an odd first page, page 0 stands alone on slide 0 and later pages pair as
			// (1,2), (3,4)...; with an even first page pairs are (0,1), (2,3)...
			int ofs = (firstpageeven) ? 1 : 0;
			for ( int j = 0; j < slidelen; j++ ) {
				Log.d(TAG, "Page " +  j + " > " + slideCount);
				mPagePosition.put(j, slideCount);
				if ((j+ofs) % 2 == 0) {
					++slideCount;

				}
			}

			// These bumps count the last slide when it holds a single trailing page, e.g. 3 pages
			// with an even first page give slides 0,0,1 and count 2 after the bump.
			if (firstpageeven && slidelen % 2 != 0) {
				++slideCount;
			}

			if (firstpageeven == false && slidelen % 2 == 0) { // caso prima pagina dispari, pagine pari
				Log.d("BOOKTAB", "Prima pagina dispari e numero di pagine pari");
				++slideCount; // dovrebbe essere dispari
			}
		} else {

			for ( int j = 0; j < slidelen; j++ ) {
				mPagePosition.put(j, j);

			}
			slideCount = slidelen;
		}

		for ( int j = 0; j < slidelen; j++ ) {
			Log.d(TAG, "Page " +  j + " >> Slide " + mPagePosition.get(j));
		}
		Log.d(TAG, "slideCount " +  getSlideCount());
	}


	/**
	 * Hidden pages get no slide and are skipped; positions go into mNewPagePosition keyed by
	 * original index, and mPagePosition stays null.
	 */
	public PageUtil(SparseArray<Page> mPages, int firstpageeven_, boolean compact) {
		mPagesCount = -1;
		ArrayList<Integer> hidden = new ArrayList<>();
		int firstpageindex = firstpageeven_;
		boolean firstpageeven_skippate = true;
		for ( int j = 0; j < mPages.size(); j++ ) {

			if (mPages.get(j).isHidden()) {
				hidden.add(j);

				// Hidden pages before the first visible one shift the parity used to decide
				// left/right placement.
				if (firstpageeven_skippate) {
					// me le salto e vediamo quante sono
					firstpageindex++;
				}

			} else {
				firstpageeven_skippate = false;
				// smettiamo di contare le pagine saltate che non dobbiamo
				// considerare
			}

		}

		Log.d(TAG, "Prima pagina: " + firstpageindex);
		// Parity comes from firstpageeven_ plus the count of leading hidden pages, e.g. 1 plus 1
		// hidden gives even.
		boolean firstpageeven = (firstpageindex % 2 == 0); // settiamo la pari

		mPagesCount = mPages.size() - hidden.size();

		mFirstPageEven = firstpageeven;


		if (compact) {

			int pagesCount = 0;
			Log.d(TAG, "Ho " + mPagesCount + " pagine e prima pagina " + ((firstpageeven) ? "dispari" : "pari"));

			int ofs = (firstpageeven) ? 1 : 0;
			for ( int j = 0; j < mPages.size(); j++ ) {

				if (mPages.get(j).isHidden()) {
					continue;
				}
				Log.d(TAG, "Page " +  j + " > " + slideCount);
				mNewPagePosition.put(j, slideCount);
				// pagesCount counts visible pages only, so pairing ignores hidden pages in
				// between.
				if ((pagesCount+ofs) % 2 == 0) {
					// con la prima pari si avvia la prima pagina dopo
					// la prima sinistra
					Log.d(TAG, "(" + pagesCount + "+" + ofs +   ")%s == 0 >> Incremento slide " + slideCount);

					++slideCount;

				}
				++pagesCount;


			}



			if (firstpageeven && mPagesCount % 2 != 0) {
				++slideCount;
			}
			if (firstpageeven == false && mPagesCount % 2 == 0) { // caso prima pagina dispari, pagine pari
				Log.d("BOOKTAB", "Prima pagina dispari e numero di pagine pari");
				++slideCount; // dovrebbe essere dispari
			}
		} else {

			int pagesCount = 0;

			for ( int j = 0; j < mPages.size(); j++ ) {
				if (mPages.get(j).isHidden()) {
					continue;
				}
				mNewPagePosition.put(j, pagesCount);
				++pagesCount;
			}
			slideCount = mPagesCount;
		}

		for ( int j : mNewPagePosition.keySet() ) {
			Log.d(TAG, "Page " +  j + " >> Slide " + mNewPagePosition.get(j));
		}
		Log.d(TAG, "slideCount " +  getSlideCount());
	}


	@Override
	public int getSlideCount() {
		return slideCount;
	}

	@Override
	public int getSlideForPage (int pagenumber) {

		int slide = -1;
		if (mPagePosition != null) {

			slide = mPagePosition.get(pagenumber);
			Log.d(TAG, "Pagina " + pagenumber + " >> slide "+ slide);

			return slide;
		}

		if (this.mNewPagePosition.containsKey(pagenumber)) {
			return mNewPagePosition.get(pagenumber);
		}

		return slide;
	}

	@Override
	public int getVirtualSidePage (int pageindex) {
		int index = -1;

		Log.d(TAG, "Cerco compagna della " + pageindex);

		if (pageindex < mPagesCount) {

			if (mFirstPageEven) {
				Log.d(TAG, "Prima pagina pari");
				if (pageindex%2 == 0) {
					// sinistra > destra
					index = pageindex + 1;
					if (index >= mPagesCount) {


						index = -1; // non c'è

					}
				} else {
					index = pageindex - 1;
				}
			} else {
				Log.d(TAG, "Prima pagina dispari");
				if (pageindex%2 != 0) {
					// sinistra > destra
					index = pageindex + 1;
					if (index >= mPagesCount) {

						index = -1; // non c'è

					}
				} else {
					index = pageindex - 1;
				}
			}
		}

		Log.d(TAG, pageindex + " <-> " + index);
		return index;
	}



	@Override
	public ArrayList<Integer> getPagesForSlide(int slide) {
		ArrayList<Integer> pagine = new ArrayList<>();
		Log.d(TAG, " XXXXXXXXXXXXXXXXX Cerco pagine per slide " + slide);

		if (mPagePosition != null) {

			Log.d(TAG, "mPagePosition NOT NULL ");
			for ( int j = 0; j < mPagePosition.size(); j++ ) {
				Integer slidetrovata = mPagePosition.get(j);
				Log.d(TAG, "Cerco " + slide + " trovato " + slidetrovata );
				if (slidetrovata == slide) {
					pagine.add(j);
					Log.d(TAG, "Trovata aggiungo " + j);
				}
			}
		} else {
			Log.d(TAG, "mPagePosition NULL ");
			for (int j : mNewPagePosition.keySet()) {
				int slidetrovata = mNewPagePosition.get(j);
				Log.d(TAG, "Cerco " + slide + " trovato " + slidetrovata );
				if (slidetrovata == slide) {
					Log.d(TAG, "Trovata aggiungo " + j);
					pagine.add(j);
				}
			}
		}

		String pagelist = "";
		for ( int j = 0; j < pagine.size(); j++ ) {
			pagelist += ( " " + pagine.get(j));
		}

		Log.d(TAG,"\t\t Pages per slide " + slide + pagelist);

		// Ensures pages come back in ascending order; HashMap key order in the list-built form is
		// not guaranteed.
		if (pagine.size() > 1) {
			int a = pagine.get(0);
			int b = pagine.get(1);

			if (a > b) {
				pagine.clear();
				pagine.add(b);
				pagine.add(a);
			}
		}
		return pagine;
	}




	public static String getPageId(UnitBase unitBase, SparseArray<Page> pages, int pageIndex) {
		return getPageId(unitBase.getFirstPage(), pages, pageIndex);

	}

	/**
	 * Falls back to firstPageIndex + pageIndex as text when the page has no id; a missing page is
	 * logged and then throws on getPageId.
	 */
	public static String getPageId(int firstPageIndex, SparseArray<Page> pages, int pageIndex) {

		Page page = (Page) pages.get(pageIndex );
		if (page == null) {
			Log.e(TAG, "Impossibile!! Cerco pagina " + pageIndex + " quando ne ho " + pages.size());
		}
		String id =  page.getPageId();
		if (id==null) {
			id = "" + ( firstPageIndex + pageIndex);
		}
		return id;

	}








	/**
	 * Linear search by btbid; returns an empty string when no page matches, and a page with null
	 * btbid throws.
	 */
	public static String getPageId(Unit contribution, SparseArray<Page> pages, String BTBid) {
		Log.d(TAG, "Cerco pagina con btbid: " + BTBid);

		for (int i = 0 ; i <pages.size(); i++) {
			int key = pages.keyAt(i);
			Page page = (Page)pages.get(key);
			if (page.getBtbid().equals(BTBid)) {
				String id =  page.getPageId();
				if (id==null) {
					id = "" + ( contribution.getFirstPage() + key);
				}
				return id;
			}
		}
		Log.e(TAG, "Impossibile!! Cerco pagina quando ne ho " + pages.size());
		return "";


	}



}
