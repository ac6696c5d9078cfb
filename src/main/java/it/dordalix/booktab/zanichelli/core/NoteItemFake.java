/*
 * Placeholder note item that holds any object in memory. Its value reads back as that object's
 * toString, or as an empty string when it is null; setOriginalValue ignores its input, and it has
 * no view.
 */
package it.dordalix.booktab.zanichelli.core;

import android.content.Context;
import android.view.View;

public class NoteItemFake extends NoteItem<Object> {

	public static final String ITEM_TYPE = "fake";

	public NoteItemFake(Context context) {
		super(context);
		this.type = ITEM_TYPE;
	}
	
	@Override
	public String getValue() {
		return this.value == null ? "" :  this.value.toString();
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}
	
	@Override
	public View getView() {
		return null;
	}

	public int getScaleType() {
		return SCALE_FREE;
	}

	@Override
	public void setOriginalValue(String value) {
		
	}

	@Override
	public boolean canRotate() {
		return false;
	}
}
