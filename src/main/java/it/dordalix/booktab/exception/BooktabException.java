package it.dordalix.booktab.exception;

/**
 * Checked exception of the app, with a numeric code beside the message.
 */
public class BooktabException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction, so every instance carries a code beside its message.
	 */
	private final int code;

	public BooktabException(int code, String message) {
		super(message);
		this.code = code;
	}
}
