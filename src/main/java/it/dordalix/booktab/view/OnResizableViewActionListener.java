/*
 * Callback for changing the active view and removing an item.
 */
package it.dordalix.booktab.view;

import android.view.View;

public interface OnResizableViewActionListener {
	public void setChangedActiveView(View v);
	public void removeItem(View item, Object object);
}
