/*
 * Lists the free notes that NoteManager returns at construction, in the order getNotes gives them,
 * as two-line rows of title and creation time. The list is read once, so notes saved afterwards
 * appear only in a newly built adapter.
 */
package it.dordalix.booktab.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.dordalix.booktab.manager.NoteManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Elenco degli appunti liberi (i piu' recenti prima): titolo e data di creazione. Gli elementi
 * sono NoteManager.Note.
 */
public class NotesAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<NoteManager.Note> mNotes;

	public NotesAdapter(Activity activity) {
		mActivity = activity;
		// The manager is opened only to read the list and is closed right away; the adapter keeps
		// just the returned ArrayList.
		NoteManager noteManager = new NoteManager(activity);
		mNotes = noteManager.getNotes();
		noteManager.close();
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the note's _id, so it stays tied to the note rather than to the row's
		// position.
		return mNotes.get(position)._id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mActivity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		NoteManager.Note note = mNotes.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(note.title);
		((TextView) convertView.findViewById(android.R.id.text2))
				.setText(DateFormat.getDateTimeInstance().format(new Date(note.created)));
		return convertView;
	}
}
