/*
 * Dialog that proposes the notebook's current title in a single-line field and hands the edited
 * text to a listener kept in a static field. The current title travels in the fragment arguments
 * set by newInstance, so the dialog can be rebuilt after recreation. onAttach swaps in the new
 * activity as listener when it implements the interface.
 */
package it.dordalix.booktab.zanichelli.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import it.dordalix.booktab.R;
import it.dordalix.booktab.zanichelli.core.QuadernoPlus;

/**
 * Chiede il nuovo titolo del quaderno, proponendo quello attuale.
 */
public class ZanichelliTitleDialog extends DialogFragment {

    private static final String EXTRA_TITLE = "extraTitle";

    /**
     * Statico come nelle altre dialog: riceve i click l'ultima activity a cui la dialog è agganciata.
     */
    static ZanichellitTitleDialogListener mListener;

    public interface ZanichellitTitleDialogListener {
        /**
         * Il titolo scritto, così come inserito (anche vuoto)
         */
        public void onDialogPostSaveClick(String inputText);

        public void onDialogPostDeleteClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ZanichellitTitleDialogListener) {
            mListener = (ZanichellitTitleDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText et = new EditText(getActivity());
        et.setSingleLine(true);
        // The field starts with the current title, so saving without edits returns that title
        // unchanged.
        et.setText(getArguments().getString(EXTRA_TITLE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.qplus_dialog_titolo)
                .setView(et)
                .setPositiveButton(R.string.qplus_btn_salva, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPostSaveClick(et.getText().toString());
                    }
                })
                .setNegativeButton(R.string.qplus_btn_annulla, null);
        // The negative button has no listener, so cancelling only dismisses the dialog and the
        // listener hears nothing.
        return builder.create();
    }

    public static ZanichelliTitleDialog newInstance(ZanichelliNoteActivity activity, QuadernoPlus note) {
        mListener = activity;

        ZanichelliTitleDialog dialog = new ZanichelliTitleDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, note.title);
        dialog.setArguments(args);
        return dialog;
    }
}
