/*
 * Parses a "start-end;color" spec into two string bounds and an optional integer color. Ranges are
 * ordered by start.
 */
package it.dordalix.booktab.element.qti;

public class Range implements Comparable<Range>{
	private String range;
	private String[] bounds;
	private int color;
	private String text;
	
	public Range (String range)
	{
		// Used as the color when the spec has no ";color" part.
		color = 0xff0000ff; 
		this.range =  range;
		String [] split1 = range.split(";");
		// For example, "3-7;255" gives the bounds "3" and "7" and the color 255, while "3-7" keeps
		// the default color.
		this.bounds = split1[0].split("-");
		if (split1.length > 1)
			this.color = Integer.parseInt(split1[1]);
	}

	public void setColor (int color){
		this.color = color;
	}
	
	public String getStringRange () {
		return range;
	}
	
	/**
	 * The bounds are parsed on every call, so a non-numeric bound throws NumberFormatException
	 * here and not in the constructor.
	 */
	public int getStart(){
		return Integer.parseInt(bounds[0]);
	}
	
	public int getEnd(){
		return Integer.parseInt(bounds[1]);
	}

	public int getColor() {
		return color;
	}


	public String getText() {
		return text;
	}


	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public int compareTo(Range another) {
		// Orders ranges by start using subtraction. For example, start 3 against start 7 gives -4,
		// so the range starting at 3 sorts first.
		return this.getStart()-another.getStart();
	}

}
