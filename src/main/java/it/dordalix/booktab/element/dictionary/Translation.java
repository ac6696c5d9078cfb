package it.dordalix.booktab.element.dictionary;

/**
 * A translation of a glossary entry into one language.
 */
public class Translation {

	/**
	 * Both fields start null; lang is stored exactly as given.
	 */
	private String lang;
	private String text;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
