/*
 * Pairs a string map key with the integer value it maps to, as a plain holder with getters and
 * setters.
 */
package it.dordalix.booktab.element.qti;

public class MapEntry {

	private String mapKey;
	private int mappedValue;

	public String getMapKey() {
		return mapKey;
	}

	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}

	public int getMappedValue() {
		return mappedValue;
	}

	public void setMappedValue(int mappedValue) {
		this.mappedValue = mappedValue;
	}

}
