/*
 * Callback passing a flag that enables or disables scrolling.
 */
package it.dordalix.booktab.view;

public interface OnStoppableViewActionListener {
	public void changeStopScrollStatus(boolean canScroll);
}
