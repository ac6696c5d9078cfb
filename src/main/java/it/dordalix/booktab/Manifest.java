/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package it.dordalix.booktab;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.dordalix.booktab.permission.C2D_MESSAGE";
    }
}
