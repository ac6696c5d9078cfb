/*
 * Holds a text note as an HTML string and shows it in a ResizableTextView with the DejaVuSans font
 * from assets, top-left gravity and clickable links. mScale is passed to the project's
 * Html.fromHtml when the text is built. It stays 0 until setScale is called.
 */
package it.dordalix.booktab.zanichelli.core;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;

import it.dordalix.booktab.util.Html;
import it.dordalix.booktab.view.ResizableTextView;

public class NoteItemText extends NoteItem<String> {
	
	public static final String ITEM_TYPE = "text";

	private float mScale;

	public NoteItemText(Context context) {
		super(context);
		this.type = ITEM_TYPE;
	}
	
	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}

	public void setOriginalValue(String value) {
		this.value = value;
	}
	
	public void setScale(float scale) {
		this.mScale = scale;
	}
	
	public ResizableTextView getView() {
		ResizableTextView entry = new ResizableTextView(this.mContext);
		
		// The typeface is loaded from assets again on every getView call.
		entry.setTypeface(Typeface.createFromAsset(this.mContext.getAssets(),
				String.format("fonts/%s", "DejaVuSans.ttf")));
			
		entry.setGravity(Gravity.LEFT | Gravity.TOP);
		entry.setTag(this);
		
		// An empty or null value is replaced by an italic prompt. Because the prompt is written
		// into this.value, getValue returns it afterwards instead of an empty string.
		if(this.value == null || "".equals(this.value)) {
			this.value = "<i>inserisci testo</i>";
		}
		
		entry.setMovementMethod(LinkMovementMethod.getInstance());
		entry.setText(Html.fromHtml(this.value, this.mScale));
		
		return entry;
	}

	public int getScaleType() {
		return SCALE_FREE;
	}

	@Override
	public boolean canRotate() {
		return false;
	}
}
