package it.dordalix.booktab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.adapter.NotesAdapter;
import it.dordalix.booktab.listener.NotesDialogListener;
import it.dordalix.booktab.manager.NoteManager;

/**
 * The listener is static, so it belongs to the class and keeps the last host activity given to
 * newInstance or attached to the dialog.
 */
@Deprecated
public class ListNotesDialog extends DialogFragment {
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	static NotesDialogListener mListener;

	private NotesAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keep the current host as listener, also after rotation or restore
		mListener = (NotesDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Activity ctx = getActivity();
		mAdapter = new NotesAdapter(ctx);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Appunti")

		.setPositiveButton("Nuovo", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send the positive button event back to the host activity
				mListener.onDialogNewNoteClick(ListNotesDialog.this);
			}
		})

				.setNegativeButton("Chiudi", null);
		// With no notes a centered message replaces the list, and only "Nuovo" and "Chiudi"
		// remain.
		if (mAdapter.getCount() > 0) {
			builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The click position maps to a note, whose _id is sent to the host.
					long id = ((NoteManager.Note) mAdapter.getItem(which))._id;
					mListener.onDialogNoteClick(id);
				}
			});
		} else {
			LinearLayout ll = new LinearLayout(ctx);

			TextView msg = new TextView(ctx);

			msg.setGravity(Gravity.CENTER);

			msg.setText("Non hai ancora creato nessun appunto");

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			params.setMargins(0, 10, 0, 10);

			params.gravity = Gravity.CENTER;

			ll.addView(msg, params);
			builder.setView(ll);
		}


		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Throws ClassCastException when the activity does not implement NotesDialogListener.
	 */
	public static ListNotesDialog newInstance(Activity activity) {
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as listener so we can send events to it
			mListener = (NotesDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}

		return new ListNotesDialog();
	}
}
