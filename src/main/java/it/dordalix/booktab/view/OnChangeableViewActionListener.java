/*
 * Callback with no arguments, reporting that something changed.
 */
package it.dordalix.booktab.view;

public interface OnChangeableViewActionListener {
	public void onChange();
}
