/*
 * Callbacks reporting a zoom factor at an x position and moves.
 */
package it.dordalix.booktab.view;

public interface OnZoomableViewActionListener {
	
	public void onZoom(float factor, int x);
	public void onMove(float dx, float dy);

}
