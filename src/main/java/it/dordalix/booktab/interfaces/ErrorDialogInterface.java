/*
 * Declares one callback that shows an error message with its codes and can also finish the
 * activity.
 */
package it.dordalix.booktab.interfaces;

import java.util.ArrayList;

public interface ErrorDialogInterface {
    public void showErrorDialogMessage(String message, ArrayList<Integer> errorCodes, boolean finishActivity);
}
