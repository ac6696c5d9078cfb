/*
 * Checked exception that carries only a message string, so callers must declare or catch it.
 */
package it.dordalix.booktab.exception;

public class QtiException  extends Exception{


	private static final long serialVersionUID = 2258423624628409335L;
	
	public QtiException(String string) {
		super(string);
	}

}
