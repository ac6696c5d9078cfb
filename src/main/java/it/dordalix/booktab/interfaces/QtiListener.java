/*
 * Declares exercise callbacks for an int state change, where K_EXCERCISE_VERIFIED is 0, and for a
 * named action's value change.
 */
package it.dordalix.booktab.interfaces;

public interface QtiListener {
	public static final int K_EXCERCISE_VERIFIED = 0;
	
	boolean onExcerciseChangeState(int iState);
	boolean onExcerciseItemChangeValue(String actionName, String actionValue);
}
