/*
 * Describes a notebook tied to a volume, unit and page, and holds its list of NotePage objects.
 * The list is null until setNotePages or addNotePage is called. getNotePage, getPages and
 * deletePageNote(int) assume the list exists, while deletePageNote(String) returns quietly when it
 * is null.
 */
package it.dordalix.booktab.zanichelli.core;

import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

public class QuadernoPlus {
	
	public long _id;
	
	/**
	 * UUID della nota
	 */
	public String note_uuid;

	/**
	 * Identificativo del volume
	 */
	public String volume_id;
	
	/**
	 * Identificativo dell'unità
	 */
	public String unit_id;

	/**
	 * Identificativo della pagina
	 */
	public String page_id;
	
	public String page_btbid;
	
	/**
	 * titolo del volume
	 */
	public String volume_title;

	/**
	 * titolo dell'unità
	 */
	public String unit_title;
	
	/**
	 * Titolo del quaderno
	 */
	public String title;
	
	public long created;
	public long updated;
	
	private ArrayList<NotePage> pages;
	
	public QuadernoPlus() {
	}
	
	/**
	 * Restituisce il riferimento al contenuto della nota
	 * 
	 * @return
	 */
	public String getRef() {
		// With a page_btbid, volume "V", unit "U" and page "P" give "V,U,P". A null or empty
		// page_btbid gives volume_id alone.
		if(this.page_btbid != null && !"".equals(this.page_btbid)) {
			return this.volume_id + "," + this.unit_id + "," + this.page_btbid;
		} else {
			return this.volume_id;
		}

	}

	public void setNotePages(ArrayList<NotePage> pages) {
		this.pages = pages;
	}

	public void addNotePage(NotePage page) {
		if(this.pages == null) {
			this.pages = new ArrayList<NotePage>();
		}
		this.pages.add(page);
	}

	public NotePage getNotePage(int num) {
		return this.pages.get(num);
	}

	public int getPages() {
		return this.pages.size();
	}

	public void deletePageNote(int page_number) {
		// Later pages shift down one index. An index out of range throws
		// IndexOutOfBoundsException.
		this.pages.remove(page_number);
		Log.d("BOOKTAB", "RImpossa pagina " + page_number + " ora mi rimangono " + this.getPages());
	}

	public void deletePageNote(String page_uuid) {
		if(this.pages == null) {
			return;
		}
		// Only the first page with a matching UUID is removed; any later duplicates stay in the
		// list.
		for(int i = 0; i < this.pages.size(); i++) {
			NotePage np = this.pages.get(i);
			if(np.getUUID().equals(page_uuid)) {
				this.pages.remove(i);
				break;
			}
		}
	}
}
