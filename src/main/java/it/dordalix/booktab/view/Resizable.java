/*
 * Contract for views that take gestures, switch active state and report activation to a listener.
 */
package it.dordalix.booktab.view;

import android.view.MotionEvent;

public interface Resizable {

	public boolean gestureHandler(MotionEvent event);
	public void setActive(boolean active);
	public void setOnChangeActiveViewListener(OnResizableViewActionListener listener);
}
