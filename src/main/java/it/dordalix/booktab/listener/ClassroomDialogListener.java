/*
 * Callbacks a classroom dialog uses to report creating or choosing a classroom.
 */
package it.dordalix.booktab.listener;

import androidx.fragment.app.DialogFragment;

public interface ClassroomDialogListener {
    void onDialogNewClassroomClick(DialogFragment dialog);
    void onDialogClassromClick(String name);
}
