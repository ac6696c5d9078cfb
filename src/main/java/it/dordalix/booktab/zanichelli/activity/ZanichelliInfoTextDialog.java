/*
 * Two-button dialog with the instructions for inserting text, reporting the user's choice to a
 * listener kept in a static field. newInstance stores the given activity as the listener before
 * the fragment exists. onAttach replaces it with any context that implements the interface, so
 * after recreation the new activity receives the clicks. OK sends false and the "don't show again"
 * button sends true.
 */
package it.dordalix.booktab.zanichelli.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import it.dordalix.booktab.R;

/**
 * Istruzioni per l'inserimento dei testi, con la scelta di non mostrarle più.
 */
public class ZanichelliInfoTextDialog extends DialogFragment {

    /**
     * Statico come nelle altre dialog: riceve i click l'ultima activity a cui la dialog è agganciata.
     */
    static ZanichellitInfoTextDialogListener mListener;

    /**
     * ZanichelliNoteActivity must implement this interface, because newInstance assigns it to
     * mListener directly.
     */
    public interface ZanichellitInfoTextDialogListener {
        /**
         * @param cancel true se le istruzioni non vanno più mostrate
         */
        public void onDialogPostTextClick(boolean cancel);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface leaves the previous listener in place.
        if (context instanceof ZanichellitInfoTextDialogListener) {
            mListener = (ZanichellitInfoTextDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.qplus_dialog_info_testo)
                .setMessage(R.string.qplus_info_testo)
                .setPositiveButton(R.string.qplus_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing is stored here; what false means is up to the listener.
                        mListener.onDialogPostTextClick(false);
                    }
                })
                .setNegativeButton(R.string.qplus_btn_non_mostrare, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPostTextClick(true);
                    }
                });
        return builder.create();
    }

    public static ZanichelliInfoTextDialog newInstance(ZanichelliNoteActivity activity) {
        mListener = activity;
        return new ZanichelliInfoTextDialog();
    }
}
