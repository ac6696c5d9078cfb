/*
 * Lists the saved notes, each with its title, creation time and a delete checkbox; tapping a row
 * opens NoteActivity. Checked note ids live in mCheckedNotes and are saved as a long array so they
 * survive recreation. The delete button shows while any note is checked and asks for confirmation.
 * It then deletes each note and, when an app state is active, queues a delete entry per note
 * before rebuilding the list. onCreateView stores the inflater and root, and onStart, which needs
 * both, wires the button and builds the list.
 */
package it.dordalix.booktab.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.NoteActivity;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.NoteManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MenuAppuntiFragment extends Fragment {

	public final static String FRAGMENT_TAG_NAME = "f_menu_appunti";
	
	private final static String EXTRA_NOTES_CHECKED = "extraNotesChecked";
	
	/**
	 * Ids of checked notes; it can be filled from saved state before any rows exist, and loadNotes
	 * ticks the matching boxes.
	 */
	private ArrayList<Long> mCheckedNotes = new ArrayList<Long>();
	
	private LayoutInflater mInflater;
	
	private LinearLayout mRootView;
	
	private Button mButDeleteNote;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Restores the selection written by onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_NOTES_CHECKED)) {
			
			long[] idarray = savedInstanceState.getLongArray(EXTRA_NOTES_CHECKED); 
			for (int i = 0; i < idarray.length; i++) {
				mCheckedNotes.add(idarray[i]);
			}
		}
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// Runs on every start, so the button listener is set again and the list is rebuilt each
		// time the fragment becomes visible.
		mButDeleteNote = (Button) mRootView.findViewById(R.id.btn_cancella_appunto);
		mButDeleteNote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				new AlertDialog.Builder(getActivity())
				.setMessage("Confermi la cancellazione delle note selezionate?")
				.setCancelable(false)
				.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doDeleteNotes();
					}
				})
				.setNegativeButton("No", null).create().show();
				
			}
		});

		loadNotes();
		
	}
	
	private void loadNotes() {
		
		NoteManager noteMan = new NoteManager(getActivity());
		ArrayList<NoteManager.Note> notesList = noteMan.getNotes();
		// With no notes, the header and the scroll container are hidden and the empty message is
		// shown.
		if (notesList.size() == 0) {
			mRootView.findViewById(R.id.tv_appunti_table_head).setVisibility(View.GONE);
			mRootView.findViewById(R.id.tv_no_appunti).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.sv_container).setVisibility(View.GONE);
		} else
		{
			mRootView.findViewById(R.id.tv_no_appunti).setVisibility(View.GONE);
			mRootView.findViewById(R.id.tv_appunti_table_head).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.sv_container).setVisibility(View.VISIBLE);
			
			final LinearLayout ll = (LinearLayout) mRootView.findViewById(R.id.ll_appunti_list);
			// Cleared first so a rebuild from onStart or after a delete does not add rows twice.
			ll.removeAllViews();
			
			for (final NoteManager.Note note : notesList) {
	
				View fragment_row = mInflater.inflate(R.layout.fragment_appunti_row, null);
				
				// Caricare il titolo
				TextView tvTitle = (TextView)fragment_row.findViewById(R.id.tv_appunti_row_title);
				tvTitle.setText(note.title);
				
				CheckBox cb_delete =  (CheckBox) fragment_row.findViewById(R.id.cb_deleterow);
				
				
				// The box is ticked before the listener is attached, so a restored id is not added
				// to the list a second time.
				if (mCheckedNotes.contains(note._id)) 
					cb_delete.setChecked(true);
					
				
				cb_delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						
						if (isChecked)
							mCheckedNotes.add(note._id);
						else 
							mCheckedNotes.remove(Long.valueOf(note._id));
						
						// Keeps the delete button visible only while at least one note is checked.
						if (mCheckedNotes.size() == 0) {
							mButDeleteNote.setVisibility(View.INVISIBLE);
						} else {
							mButDeleteNote.setVisibility(View.VISIBLE);
						}

					}
				});
				
				// created is read as epoch milliseconds and formatted with the default locale's
				// date-time style.
				long date_timestamp = note.created;
				Date date_from_json = new Date(date_timestamp);
				DateFormat df = DateFormat.getDateTimeInstance();
				String mTime = df.format(date_from_json); 
				
				// Carico la data
				TextView tvDate = (TextView)fragment_row.findViewById(R.id.tv_appunti_row_date);
				tvDate.setText(mTime);
				
				fragment_row.findViewById(R.id.ll_activerow).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openNote(note);
						
					}
				});
				ll.addView(fragment_row);
			}
			
			// After a restore, the button shows again when ids are still checked.
			if (mCheckedNotes.size() > 0)
				mButDeleteNote.setVisibility(View.VISIBLE);
		}
		
		
		noteMan.close();
		
	}

	private void doDeleteNotes() {
		NoteManager noteMan = new NoteManager(getActivity());
		
		AppManager appManager = new AppManager((BooktabApplication)getActivity().getApplication());
		String state = appManager.getCurrentState();
		StateQueueManager stateQueueManager = null;
		if (state != null) {
			Log.d("BOOKTAB", "Stato attivo: " + state);
			stateQueueManager = new StateQueueManager(getActivity());
		}
		
		for (Long id : mCheckedNotes) {
			// The note is fetched before it is deleted so its uuid is still at hand for the queue
			// entry.
			NoteManager.Note note = noteMan.getNote(id);
			
			noteMan.delete(id);
			// With no current state, notes are only deleted locally and nothing is queued.
			if (state != null)
				stateQueueManager.queue(state, note.uuid,"delete","generic_notebook","","","");
		}
		noteMan.close();
		if (state != null)
			stateQueueManager.close();
		
		// Clears the selection and hides the button before rebuilding, so the new rows start
		// unchecked.
		mCheckedNotes.clear();
		mButDeleteNote.setVisibility(View.INVISIBLE);
		loadNotes();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// The ids are copied into a long[] because the Bundle stores a primitive array here.
		long[] values = new long[mCheckedNotes.size()];
		for (int i = 0; i < mCheckedNotes.size(); i++) {
			values[i] = mCheckedNotes.get(i);
		}
		
		outState.putLongArray(EXTRA_NOTES_CHECKED, values);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Kept so loadNotes can inflate rows later, in onStart.
		mInflater = inflater;
		mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_menu_appunti, container, false);
		return mRootView;
	}
	
	public void openNote(NoteManager.Note note) {
		// Builds the NoteActivity intent from the note's id.
		startActivity(NoteActivity.getActionHandler(getActivity(), null, note._id));
	}
}
