package it.dordalix.booktab.util;

/**
 * Errore di una richiesta HTTP.
 */
public class HttpUtilException extends Exception {
}
