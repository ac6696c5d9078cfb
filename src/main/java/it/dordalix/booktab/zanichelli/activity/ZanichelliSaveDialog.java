/*
 * Dialog that asks for the notebook's title before saving and reports the outcome to a listener
 * kept in a static field, like the other dialogs. The proposed title and the escoAlTermine flag
 * travel in the fragment arguments, which newInstance sets, so onCreateDialog can rebuild the
 * dialog after the fragment is recreated. The flag changes only the negative button's label, and
 * it is passed back unchanged in both callbacks so the activity knows whether to close.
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
 * Salvataggio del quaderno con il suo titolo. Se escoAlTermine il quaderno si chiude dopo la
 * scelta: "Esci senza salvare" scarta le modifiche; altrimenti "Annulla" lascia tutto com'è.
 */
public class ZanichelliSaveDialog extends DialogFragment {

    /**
     * Argument keys, written only by newInstance and read only by onCreateDialog.
     */
    private static final String EXTRA_TITLE = "extraTitle";
    private static final String EXTRA_ESCO = "extraEscoAlTermine";

    /**
     * Statico come nelle altre dialog: riceve i click l'ultima activity a cui la dialog è agganciata.
     */
    static ZanichellitSaveDialogListener mListener;

    public interface ZanichellitSaveDialogListener {
        /**
         * title is the field's text as typed, possibly empty or unchanged; escoAlTermine is the
         * value given to newInstance.
         */
        public void onDialogPostSaveQuadernoClick(String title, boolean escoAlTermine);

        /**
         * @param restoreCache true se il quaderno va chiuso scartando le modifiche
         */
        public void onDialogPostAbortClick(boolean restoreCache);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ZanichellitSaveDialogListener) {
            mListener = (ZanichellitSaveDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is non-null only when the dialog was built through newInstance.
        final boolean escoAlTermine = getArguments().getBoolean(EXTRA_ESCO);
        final EditText et = new EditText(getActivity());
        et.setSingleLine(true);
        et.setHint(R.string.qplus_hint_titolo);
        // A null title shows an empty field with the hint.
        et.setText(getArguments().getString(EXTRA_TITLE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.qplus_dialog_salva)
                .setView(et)
                .setPositiveButton(R.string.qplus_btn_salva, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPostSaveQuadernoClick(et.getText().toString(), escoAlTermine);
                    }
                })
                .setNegativeButton(escoAlTermine ? R.string.qplus_btn_esci_senza_salvare : R.string.qplus_btn_annulla,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // With escoAlTermine false, the Cancel button also calls the
                                // listener, passing false.
                                mListener.onDialogPostAbortClick(escoAlTermine);
                            }
                        });
        return builder.create();
    }

    public static ZanichelliSaveDialog newInstance(ZanichelliNoteActivity activity, QuadernoPlus note, boolean escoAlTermine) {
        mListener = activity;

        ZanichelliSaveDialog dialog = new ZanichelliSaveDialog();
        Bundle args = new Bundle();
        // Stored in the arguments rather than in fields, so the values survive the system
        // recreating the fragment.
        args.putString(EXTRA_TITLE, note.title);
        args.putBoolean(EXTRA_ESCO, escoAlTermine);
        dialog.setArguments(args);
        return dialog;
    }
}
