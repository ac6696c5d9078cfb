/*
 * Builds a fixed list of three Editore instances in the constructor, and lets callers get the
 * whole list or find one entry by the id it reports.
 */
package it.dordalix.booktab.manager;

import it.dordalix.booktab.editori.Editore;
import it.dordalix.booktab.editori.Loescher;
import it.dordalix.booktab.editori.ZainoDigitale;
import it.dordalix.booktab.editori.Zanichelli;

import java.util.ArrayList;

/**Classe che maneggia l'elenco degli editori
 * 
 *
 */
public class EditoriManager {
	
	private ArrayList<Editore> editori = null;
	
	public EditoriManager() {
		editori = new ArrayList<Editore>();
		editori.add(new Zanichelli());
		editori.add(new Loescher());
		editori.add(new ZainoDigitale());
	}
	
	public ArrayList<Editore> getEditori(){
		return editori;
	}
	
	public Editore getEditore(int id){
		Editore result = null;
		for(Editore e: editori) {
			// Returns the first match in insertion order, or null when no entry has this id.
			if(e.getId() == id){
				result = e;
				break;
			}
		}
		return result;
	}
	
	

}
