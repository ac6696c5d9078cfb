/*
 * Declares one callback, with no arguments, for when a page is selected.
 */
package it.dordalix.booktab.interfaces;

public interface OnPageSelectedListener {
	public void onPageSelected();
}
