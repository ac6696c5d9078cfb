/*
 * Holds one glossary letter: its title and the items that Glossario.parseGlossario appends, in
 * document order, through addItem.
 */
package it.dordalix.booktab.element.dictionary;

import java.util.ArrayList;

public class Lettera {

	private String TitoloLettera;
	private ArrayList<Item> Items = new ArrayList<Item>();

	public String getTitoloLettera() {
		return TitoloLettera;
	}

	public void setTitoloLettera(String titoloLettera) {
		TitoloLettera = titoloLettera;
	}

	public ArrayList<Item> getItems() {
		return Items;
	}

	/**
	 * Replaces the list, so later addItem calls append to the list passed in here.
	 */
	public void setItems(ArrayList<Item> items) {
		Items = items;
	}
	
	public void addItem(Item tItem){
		Items.add(tItem);
	}
	    
	
}
