/*
 * Status codes 0 to 2, each matching the string at the same index in exerciseStatus.
 */
package it.dordalix.booktab.element.qti;

class QtiExerciseStatus {
	public static int NORMAL = 0;
	public static int VERIFIED = 1;
	public static int SOLVED = 2;
	public static String[] exerciseStatus = {"normal","verified","solved"};

	
}
