/*
 * Caches the child views of one book card plus the ISBN and volume now bound to it, so the grid
 * adapter looks views up once per inflated card and its click listeners read the current binding.
 */
package it.dordalix.booktab.adapter;

import android.database.CharArrayBuffer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.dordalix.booktab.element.VolumeBase;

public class BookViewHolder {
    public String bookId;
    public VolumeBase volume;
	public ImageView cover;
	public TextView title;
	public TextView author;
    public ImageView starred;
    public ImageView delete_volume_button;
    public ImageView last_viewed_or_opened;
    public ImageView last_viewed_book_ribbon;
    public ImageView newly_activated_book_ribbon;
    public ToggleButton opened;
    public boolean queryCover;
    public boolean toRemove;
    public String sortTitle;
    public final CharArrayBuffer buffer = new CharArrayBuffer(64);
}
