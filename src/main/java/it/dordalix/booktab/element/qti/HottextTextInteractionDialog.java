/*
 * Shows a dialog with an editable text field prefilled from the string given to newInstance, and
 * reports the result to a listener. The "Salva" button passes the edited text to
 * onDialogPostSaveClick, and "Annulla" calls onDialogPostCancelClick. The listener lives in a
 * static field, so every instance shares it and the latest newInstance call decides who gets the
 * callbacks.
 */
package it.dordalix.booktab.element.qti;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import it.dordalix.booktab.R;

public class HottextTextInteractionDialog extends DialogFragment {

	/**
	 * Static, so a second newInstance replaces the listener for any dialog already shown.
	 */
	static HottextTextInteractionDialogListener mListener;
	private static final String EXTRA_STRING = "string";
	private String stringa;

	@Override
	public void setArguments(Bundle args) {
		// Copies the prefill text from the bundle into stringa, which onCreateDialog puts into the
		// text field.
		stringa = args.getString(EXTRA_STRING);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.qti_hottext_textinteraction,
				null, false);
		// Final so the click listener reads the field's text at click time, not at creation.
		final EditText et = (EditText) view.findViewById(R.id.et_hottext_text);
		et.setText(stringa);
		builder.setView(view)
				// Add action buttons
				.setPositiveButton("Salva",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mListener.onDialogPostSaveClick(et.getText().toString());
							}
						})
				.setNegativeButton("Annulla",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mListener.onDialogPostCancelClick();
							}
						});
		return builder.create();
	}

	public interface HottextTextInteractionDialogListener {
		public void onDialogPostSaveClick(String result);

		public void onDialogPostCancelClick();
	}

	/**
	 * Stores lst as the shared listener, then passes s to the new fragment through a bundle under
	 * EXTRA_STRING.
	 */
	public static HottextTextInteractionDialog newInstance(
			HottextTextInteractionDialogListener lst, String s) {
		try {
			mListener = lst;
		} catch (ClassCastException e) {
			throw new ClassCastException(lst.toString()
					+ " must implement HottextTextInteractionDialogListener");
		}
		HottextTextInteractionDialog mHottextTextInteractionDialog = new HottextTextInteractionDialog();

		Bundle args = new Bundle();
		args.putString(EXTRA_STRING, s);
		mHottextTextInteractionDialog.setArguments(args);

		return mHottextTextInteractionDialog;
	}
}
