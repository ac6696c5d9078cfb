/*
 * Builds the table-of-contents spine by delegating the parsing to the volume, cast to
 * KitabooVolume, instead of reading the DOM document held by the base class. Both methods perform
 * that cast, so a volume of any other type fails with ClassCastException. Both also log I/O and
 * parser configuration failures and return null.
 */
package it.dordalix.booktab.xml;

import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.toc.spine;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Si occupa di fare il parsing della toc dei libri Kitaboo, e costruire la spine da essa
 */

public class SpineParserKB extends SpineParser{

	public SpineParserKB(File bookToc, VolumeBase volume) {
		super(bookToc, volume);
	}

	@Override
	public ArrayList<Map<String, Object>> getTOCResources() {
		KitabooVolume v = (KitabooVolume)mVolume;
		// Ritorna la lista delle risorse della toc
		try {
			return v.parseTocResources();
		} catch (IOException e) {
			Log.d("Impossibile aprire il volume.\n" + e.getMessage());
			return null;
		} catch (ParserConfigurationException e) {
			Log.d("Impossibile aprire il volume. " +
					"ParserConfigurationException: " + e.getMessage());
			return null;
		}
	}

	@Override
	public spine getSpine() {
		KitabooVolume v = (KitabooVolume)mVolume;
		try {
			// The volume must parse its book toc first, because getTocUnits is read only after
			// this call; true is passed as is.
			v.parseBooktoc(true);
		} catch (IOException e) {
			Log.d("Impossibile aprire il volume.\n" + e.getMessage());
			return null;
		} catch (ParserConfigurationException e) {
			Log.d("Impossibile aprire il volume. " +
					"ParserConfigurationException: " + e.getMessage());
			return null;
		}
		
		ArrayList<unit> array = v.getTocUnits();
					
		// Units are appended to the spine created in the constructor, which is returned directly
		// and shared across calls.
		for (unit ar : array)
			mSpine.addUnit(ar);

		return mSpine;
	}
}
