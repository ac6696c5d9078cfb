package it.dordalix.booktab.util;

public class PlusBookUtil {

	/**
	 * plusbooks è l'attributo plusbook di un elemento, uno o più id separati da virgola: l'elemento
	 * è valido per il plus book plusbookId se questo è fra quelli elencati. Un elemento senza
	 * plusbook vale per tutti.
	 */
	public static boolean isElementValid(String plusbooks, String plusbookId) {
		// A blank attribute of only spaces also counts as valid for every plus book.
		if (plusbooks == null || plusbooks.trim().equals("")) {
			return true;
		}
		// Entries are trimmed, so "a, b" matches "b". Empty entries, as in "a,,b", never match a
		// non-blank id.
		for (String id : plusbooks.split(",")) {
			if (id.trim().equals(plusbookId)) {
				return true;
			}
		}
		return false;
	}
}
