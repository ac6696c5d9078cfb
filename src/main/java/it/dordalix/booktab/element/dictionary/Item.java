package it.dordalix.booktab.element.dictionary;

import java.util.ArrayList;

/**
 * A glossary entry: lemma, description, audio file in the assets folder and translations. The
 * translations list is null until the first one is added.
 */
public class Item {

	private String titolo;
	private String descrizione;
	private String file;
	private ArrayList<Translation> translations;

	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Returns the live list, or null when nothing was added, so callers must test for null rather
	 * than expect an empty list.
	 */
	public ArrayList<Translation> getTranslations() {
		return translations;
	}

	/**
	 * Duplicates and null are kept as given, in the order added.
	 */
	public void addTranslation(Translation translation) {
		if (translations == null)
			translations = new ArrayList<Translation>();
		translations.add(translation);
	}

}
