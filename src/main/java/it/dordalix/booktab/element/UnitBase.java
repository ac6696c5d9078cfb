/*
 * Declares the read-only contract a unit exposes: its ids, base path, page list and range,
 * first-page parity, and whether an annotated PDF exists; Unit implements every member.
 */
package it.dordalix.booktab.element;

import android.util.SparseArray;

public abstract class UnitBase {

	// Unit id
	public abstract String getUnitId();
	
	public abstract String getBtbid();
	
	public abstract String getBtbidReal();
	
	public abstract String getUnitBasePath();

	public abstract boolean isFirstPageEven();	
	
	public abstract SparseArray<Page> getPages();

	// First page
	public abstract int getFirstPage();

	// Last page
	public abstract int getLastPage();
	
	public abstract boolean isPdfAnnotated();
	
	public abstract String getVolumeId();

}
