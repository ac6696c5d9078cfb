/*
 * Groups a note page's items under a page UUID and the UUID of the note it belongs to. The items
 * list starts as null. addItem creates it on first use, but getItems returns null until an item is
 * added or setItems is called.
 */
package it.dordalix.booktab.zanichelli.core;

import java.util.ArrayList;

public class NotePage {

	public long _id;
	
	/**
	 * UUID della nota
	 */
	private String note_uuid;
	
	/**
	 * UUID della pagina
	 */
	private String page_uuid;

	/**
	 * Gli item della pagina
	 */
	private ArrayList<NoteItem<?>> items;
	
	public long created;
	
	public NotePage(String note_uuid) {
		this.note_uuid = note_uuid;
	}

	public String getNoteUUID() {
		return this.note_uuid;
	}
	
	public void setUUID(String uuid) {
		this.page_uuid = uuid;
	}
	
	public String getUUID() {
		return this.page_uuid;
	}
	
	public void setItems(ArrayList<NoteItem<?>> items) {
		this.items = items;
	}
	
	public ArrayList<NoteItem<?>> getItems() {
		return this.items;
	}

	public void addItem(NoteItem<?> item) {
		if(this.items == null) {
			this.items = new ArrayList<NoteItem<?>>();
		}
		this.items.add(item);
	}
}
