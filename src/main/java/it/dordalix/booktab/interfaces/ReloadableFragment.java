/*
 * Declares a single reload method with no arguments and no return value.
 */
package it.dordalix.booktab.interfaces;

public interface ReloadableFragment {
    void reload();
}
