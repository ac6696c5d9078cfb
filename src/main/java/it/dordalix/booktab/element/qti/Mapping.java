package it.dordalix.booktab.element.qti;

import java.util.ArrayList;

/**
 * The mapping of a response declaration: score bounds, default value and map entries.
 */
public class Mapping {

	private int lowerBound;
	private int upperBound;
	private int defaultValue;
	/**
	 * Starts empty rather than null, so adding needs no lazy creation. Bounds and default stay 0
	 * until set.
	 */
	private ArrayList<MapEntry> mapEntries = new ArrayList<MapEntry>();

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}

	public void setUpperBound(int upperBound) {
		this.upperBound = upperBound;
	}

	public void setDefaultValue(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void addMepEntry(MapEntry mapEntry) {
		this.mapEntries.add(mapEntry);
	}

}
