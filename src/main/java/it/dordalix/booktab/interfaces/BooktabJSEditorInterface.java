package it.dordalix.booktab.interfaces;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.zanichelli.core.NoteItemText;
import it.dordalix.booktab.zanichelli.manager.QuadernoPlusManager;

public class BooktabJSEditorInterface {
	public static final String EXTRA_SAVE = "html";
	Context mContext;

	private QuadernoPlusManager mNoteManager;
	private NoteItemText mItem;

	/**
	 * Fetches the note once, and load and save both work on this same item; the cast expects a
	 * NoteItemText.
	 */
	public BooktabJSEditorInterface(Context c, String idEdited) {
		this.mContext = c;
		mNoteManager = new QuadernoPlusManager(mContext);
		mItem = (NoteItemText) mNoteManager.getNoteItem(idEdited);
	}

	/**
	 * Save the HTML edited in the web page, turning plain URLs into links
	 */
	@JavascriptInterface
	public void save(String value) {

		Log.d("BOOKTAB", "SAVE");
		Log.d("BOOKTAB", "\tPRE: " + value);

		// Removes exactly the attribute load added, so it is never stored. Turning &nbsp; into
		// spaces also lets insertLinks end a URL at a space.
		value = value.replaceAll(" onclick=\"return false;\"", "");
		value = value.replaceAll("&nbsp;", " ");

		String[] arr = { "http://", "https://" };

		for (int i = 0; i < arr.length; i++) {
			value = insertLinks(value, arr[i]);
		}

		Log.d("BOOKTAB", "\tPOST:" + value);

		mItem.setValue(value);
		mNoteManager.updateNoteItem(mItem);

		Toast.makeText(mContext, "Salvato", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wraps each bare URL that starts with what in an anchor. A URL is linked only when the
	 * character after the nearest preceding '<' is not 'a', so URLs already in an anchor's href or
	 * text stay unchanged, and so do URLs with no '<' before them. A URL ends at the next space or
	 * '<', whichever comes first. If neither follows, substring throws and the catch returns the
	 * text as rewritten so far. The loop handles at most 11 matches.
	 */
	private String insertLinks(String value, String what) {
		String valueModificato = value;
		try {

			int currentPos = 0;
			int index = value.indexOf(what, currentPos);

			int i = 0;

			while (index != -1) {

				if (i > 10) {
					Log.d("BOOKTAB",
							"Hurg, loop reached 10! is something broken?");
					break;
				}

				i++;
				Log.d("BOOKTAB", "trovato " + what + " in posizione "
						+ index);

				// Cerco un tag html che potrebbe essere

				int indexTag = valueModificato.lastIndexOf("<", index);
				Log.d("BOOKTAB", "il tag parent inizia a " + indexTag);

				if (indexTag > -1) {
					String t = valueModificato.substring(indexTag + 1,
							indexTag + 2);
					Log.d("BOOKTAB", "TAG: " + t);

					if (!t.equals("a")) {
						Log.d("BOOKTAB", "Creo link: ");

						int endPos1 = valueModificato.indexOf(" ", index);
						int endPos2 = valueModificato.indexOf("<", index);

						Log.d("BOOKTAB", "Trovato ' ' in posizione "
								+ endPos1);
						Log.d("BOOKTAB", "Trovato < in posizione "
								+ endPos2);

						int maxPos = endPos1;

						if (maxPos < 0 || (endPos2 >= 0 && maxPos >= endPos2)) {
							maxPos = endPos2;
						}

						Log.d("BOOKTAB", "Limit: " + maxPos);

						String link = valueModificato.substring(index, maxPos)
								.trim();
						int lengthBefore = link.length();

						String tag = "<a href=\"" + link + "\">" + link
								+ "</a>";

						int l = (tag.length() - lengthBefore);

						valueModificato = valueModificato.substring(0, index) + tag
								+ valueModificato.substring(maxPos);

						index += l;

					} else {
						Log.d("BOOKTAB", "Skippo link: ");
					}

				}

				currentPos = index + 1;
				index = valueModificato.indexOf(what, currentPos);
			}

			return valueModificato;

		} catch (Exception e) {
			Log.e("BOOKTAB", e.getMessage(), e);
			return valueModificato;
		}

	}

	/**
	 * 
	 * Get the HTML string from content, just before start editing
	 * 
	 * @return String
	 */
	@JavascriptInterface
	public String load() {
		Log.d("BOOKTAB", "BooktabJSEditorInterface.load()");
		String text = mItem.getOriginalValue();

		if (!text.equals("")) {
			Log.d("BOOKTAB", "LOAD");
			Log.d("BOOKTAB", "\tPRE: " + text);

			// Stops links from navigating while the page is being edited; save removes this same
			// attribute.
			text = text.replaceAll("<a href=", "<a onclick=\"return false;\" href=");

			Log.d("BOOKTAB", "\tPOST:" + text);
		}

		return text;
	}
}
