/*
 * Abstract base for link targets that add an order number and a plusbook string to what LinkTarget
 * provides.
 */
package it.dordalix.booktab.element;

import android.content.Context;

public abstract class ExerciseTarget extends LinkTarget {
	protected int order;
	
	protected String plusbook;
	
    public ExerciseTarget(Context context, Unit u) {
    	super(context, u);
    	
    	// -1 marks an order that has not been set.
    	order = -1;
    }
    
	public String getPlusbook() {
		return plusbook;
	}

	public void setPlusbook(String plusbook) {
		this.plusbook = plusbook;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}	
}
