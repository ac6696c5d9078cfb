/*
 * Checked exception that ensureEnoughSpace throws when free space falls short.
 */
package it.dordalix.booktab.downloader;

public class NotEnoughSpaceException extends Exception {
    public NotEnoughSpaceException(String message) {
        super(message);
    }
}
