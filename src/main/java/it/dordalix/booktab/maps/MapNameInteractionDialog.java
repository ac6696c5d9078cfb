/*
 * Shows a dialog whose text field is prefilled with a given string and reports the user's choice
 * to a listener: Salva passes on the edited text, Annulla signals cancellation. newInstance stores
 * the listener in a static field and the string in the arguments, onCreateDialog reads both, and
 * onDetach clears the listener.
 */
package it.dordalix.booktab.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.dordalix.booktab.R;

/**
 * ************************************************************************
 * Asks for the map name
 * ************************************************************************
 */
public class MapNameInteractionDialog extends DialogFragment {

    private static final String EXTRA_STRING = "string";

    /**
     * Static, so it is shared by all instances: each newInstance call replaces the listener of any
     * dialog already open.
     */
    static MapNameInteractionDialogListener mListener;

    private String stringa;

    @Override
    public void onDetach() {
        // The listener belongs to the activity that opened the dialog: it is not kept past it
        mListener = null;
        super.onDetach();
    }

    @Override
    public void setArguments(Bundle args) {
        // Only copies the string into a field instead of keeping the bundle; onCreateDialog later
        // uses that field to prefill the text.
        stringa = args.getString(EXTRA_STRING);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.map_name_dialog, (ViewGroup) getView(), false);

        final EditText et = (EditText) view.findViewById(R.id.et_map_name_text);

        et.setText(stringa);

        builder.setView(view)
                .setPositiveButton("Salva", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check covers clicks after onDetach has cleared the listener; such
                        // clicks are then ignored.
                        if (mListener != null)
                            mListener.onDialogPostSaveClick(et.getText().toString());
                    }
                })
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null)
                            mListener.onDialogPostCancelClick();
                    }
                });

        return builder.create();
    }

    /**
     * Use this to create the dialog, since it sets both the listener and the initial string that
     * onCreateDialog needs.
     */
    public static MapNameInteractionDialog newInstance(MapNameInteractionDialogListener listener, String string) {
        try {
            mListener = listener;
        } catch (final ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement MapNameInteractionDialogListener");
        }
        MapNameInteractionDialog dialog = new MapNameInteractionDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_STRING, string);
        dialog.setArguments(args);
        return dialog;
    }

    public interface MapNameInteractionDialogListener {
        public void onDialogPostSaveClick(String result);

        public void onDialogPostCancelClick();
    }
}
