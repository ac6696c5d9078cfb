/*
 * Shows a post-it's text in a dialog, either editable with save and delete buttons or read-only
 * with a close button. newInstance stores the host activity as the static listener and puts only
 * the post-it hash and the read-only flag into the fragment arguments. When the dialog is created,
 * onCreateDialog reloads the post-it by hash through PostitManager, fills the text field and wires
 * each button to a listener callback. onAttach points the listener at whichever activity the
 * dialog is attached to, as long as that activity implements the interface.
 */
package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.dordalix.booktab.R;
import it.dordalix.booktab.core.Postit;
import it.dordalix.booktab.manager.PostitManager;

/**
 * Dialog usato per la gestione del pop up del postit
 * 
 */
public class PostitDialog extends DialogFragment {

    /**
     * Post-it loaded in onCreateDialog; the button handlers read its hash when they are clicked.
     */
    private Postit     mPostit;

    /**
     * The listener is static: it belongs to the last activity the dialog was attached to, and it is
     * set again whenever the dialog is attached to a new activity.
     */
    static PostitDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface leaves the previous listener in place.
        if (activity instanceof PostitDialogListener) {
            mListener = (PostitDialogListener) activity;
        }
    }

    /**
     * The save callback receives the hash and the current field text; the delete callback receives
     * only the hash.
     */
    public interface PostitDialogListener {
        public void onDialogPostSaveClick(String hash, String text);

        public void onDialogPostDeleteClick(String hash);
    }

    /**
     * Argument keys; only the hash is stored, so the text shown is read back from PostitManager
     * each time the dialog is created.
     */
    private static final String EXTRA_POSTIT_ID = "extraPostitID";
    private static final String EXTRA_READONLY = "extraReadOnly";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PostitManager pm = new PostitManager(getActivity());
        // Requires the arguments set by newInstance; a dialog built any other way has a null
        // bundle here.
        Bundle bundle = getArguments();
        String hash = bundle.getString(EXTRA_POSTIT_ID);
        boolean readOnly = bundle.getBoolean(EXTRA_READONLY, false);

        mPostit = pm.getPostit(hash);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.postit, null);

        final EditText et = (EditText) v.findViewById(R.id.postit);
        et.setText(mPostit.text);

        builder.setView(v);

        // In read-only mode the field is disabled, and the close button still reports through
        // onDialogPostSaveClick with the unchanged text.
        if (readOnly) {
            et.setEnabled(false);
            builder.setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onDialogPostSaveClick(mPostit.hash, et.getText().toString());
                }
            });
        } else {
            builder.setPositiveButton("SALVA", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onDialogPostSaveClick(mPostit.hash, et.getText().toString());
                }
            }).setNegativeButton("ELIMINA", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onDialogPostDeleteClick(mPostit.hash);
                }
            });
        }

        return builder.create();
    }

    /**
     * Checks that the host implements PostitDialogListener, rethrowing a failed cast with the
     * host's name in the message before any dialog is built.
     */
    public static PostitDialog newInstance(Activity instance, Postit postit, boolean readOnly) {
        try {
            // Use the host as PostitDialogListener so we can send events to
            // it
            mListener = (PostitDialogListener) instance;
        } catch (ClassCastException e) {
            // The hosting activity doesn't implement the interface, throw
            // exception
            throw new ClassCastException(instance.toString() + " must implement PostitDialogListener");
        }

        PostitDialog dl = new PostitDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_POSTIT_ID, postit.hash);
        args.putBoolean(EXTRA_READONLY, readOnly);

        dl.setArguments(args);
        return dl;
    }

}
