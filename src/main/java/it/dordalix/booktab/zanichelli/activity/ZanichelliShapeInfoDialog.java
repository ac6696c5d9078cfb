/*
 * Two-button dialog with the instructions for inserting shapes, reporting the choice to a listener
 * kept in a static field. newInstance stores the activity as the listener, and onAttach replaces
 * it with any context that implements the interface, so after recreation the new activity gets the
 * clicks. OK sends false and the "don't show again" button sends true.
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
 * Istruzioni per l'inserimento delle forme, con la scelta di non mostrarle più.
 */
public class ZanichelliShapeInfoDialog extends DialogFragment {

    /**
     * Statico come nelle altre dialog: riceve i click l'ultima activity a cui la dialog è agganciata.
     */
    static ZanichellitShapeInfoDialogListener mListener;

    /**
     * ZanichelliNoteActivity must implement this interface, because newInstance assigns it to
     * mListener directly.
     */
    public interface ZanichellitShapeInfoDialogListener {
        /**
         * @param cancel true se le istruzioni non vanno più mostrate
         */
        public void onDialogPostClick(boolean cancel);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ZanichellitShapeInfoDialogListener) {
            // A context that does not implement the interface leaves the previous listener in
            // place.
            mListener = (ZanichellitShapeInfoDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.qplus_dialog_info_forme)
                .setMessage(R.string.qplus_info_forme)
                .setPositiveButton(R.string.qplus_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing is stored here; what false means is up to the listener.
                        mListener.onDialogPostClick(false);
                    }
                })
                .setNegativeButton(R.string.qplus_btn_non_mostrare, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPostClick(true);
                    }
                });
        return builder.create();
    }

    public static ZanichelliShapeInfoDialog newInstance(ZanichelliNoteActivity activity) {
        mListener = activity;
        return new ZanichelliShapeInfoDialog();
    }
}
