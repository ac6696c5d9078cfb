/*
 * Holds a range string, its text and the original text. All three are set once in the constructor
 * and only read afterwards.
 */
package it.dordalix.booktab.element.qti;

public class RangeMarkSpan { 
	private String range;
	private String text;
	private String originalText;
	
	public RangeMarkSpan (String inRange, String inText, String inOriginalText){
		range = inRange;
		text = inText;
		originalText = inOriginalText;
		
	}
	
	public String getRange (){return range;}
	public String getText (){return text;}
	public String getOriginalText (){return originalText;}
}
