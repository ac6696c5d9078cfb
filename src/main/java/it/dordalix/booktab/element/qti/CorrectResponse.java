/*
 * Holds the correct values of a QTI response in insertion order, in a list created on the first
 * addValue; isCorrectResponse checks a string against them.
 */
package it.dordalix.booktab.element.qti;

import java.util.ArrayList;

public class CorrectResponse {

	private ArrayList<String> values;

	public ArrayList<String> getValues() {
		return values;
	}

	public void addValue(String value) {
		if (this.values == null) {
			values = new ArrayList<String>();
		}
		this.values.add(value);
	}

	/**
	 * Returns "" when no value was added; otherwise an out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public String getValuefromArrayList(int position) {
		if (values == null) {
			return "";
		} else {
			return this.values.get(position);
		}
	}
	
	/**
	 * Case-sensitive exact match against any stored value; false when none were added.
	 */
	public boolean isCorrectResponse(String response){
		boolean zboolean = false;
		if(values == null){
			return zboolean;
		}else{
			for(String mResponse: values){
				if(mResponse.equals(response)){
					zboolean = true;
					return true;
				}
			}
		}
		return zboolean;
	}
	
	
}
