/*
 * Collects feedback strings in a list created on the first addValue. Until then getValue returns a
 * fixed placeholder text; afterwards it indexes the list and throws on an out-of-range position.
 */
package it.dordalix.booktab.element.qti;

import java.util.ArrayList;

public class FeedBack {
	
	
	private ArrayList<String> feedbacks;

	public void addValue(String value){
		if(feedbacks == null){
			feedbacks = new ArrayList<String>();
		}
		feedbacks.add(value);
	}
	
	public String getValue(int position){
		if(feedbacks != null){
			return this.feedbacks.get(position);
		}else{
			return "FeedBack not Avaiable";
		}
	}
	

}
