/*
 * Deprecated notes-dialog callbacks, using the framework DialogFragment, not the androidx one.
 */
package it.dordalix.booktab.listener;

import android.app.DialogFragment;

@Deprecated
public interface NotesDialogListener {
    void onDialogNewNoteClick(DialogFragment dialog);
    void onDialogNoteClick(long id);
}
