/*
 * Declares one method with no arguments and no result that loads a sheet.
 */
package it.dordalix.booktab.interfaces;

public interface ReloadSheetInterface {
	void loadSheet();
}
