/*
 * Checked exception with only a message; the type passed to
 * OnImageRenderedListener.onRenderingException.
 */
package it.dordalix.booktab.pdf;

/**
 * Eccezione lanciata durante il rendering
 */
public class RenderingException extends Exception {

    private static final long serialVersionUID = 1010978161527539002L;

    public RenderingException(String msg) {
        super(msg);
    }
}
