/*
 * A process-wide singleton holding activated ISBNs in memory, in insertion order and without
 * duplicates. getISBNs returns the live list, so later additions and clears show through it.
 */
package it.dordalix.booktab.util;

import java.util.ArrayList;

public class BooksActivationUtil {
    private static final BooksActivationUtil ourInstance = new BooksActivationUtil();

    public static BooksActivationUtil getInstance() {
        return ourInstance;
    }

    private  ArrayList<String> mActivatedISBNsList = new ArrayList<>();

    private BooksActivationUtil() {

    }

    public void addISBN(String isbn) {
        if(!mActivatedISBNsList.contains(isbn))
            mActivatedISBNsList.add(isbn);
    }

    public ArrayList<String> getISBNs() {
        return mActivatedISBNsList;
    }

    public void clearISBNs() {
        mActivatedISBNsList.clear();
    }


}
