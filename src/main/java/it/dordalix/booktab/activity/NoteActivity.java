/*
 * Edits one free note's title and text and stores them in onPause, so leaving the screen,
 * backgrounding it or recreating it all trigger a save. A new note gets its row only on the first
 * save that finds a change, so a new note left untouched stores nothing. mSavedTitle and
 * mSavedText hold the last stored values and drive that check. The note id survives recreation
 * through onSaveInstanceState, and the NoteManager opened in onCreate is closed in onDestroy.
 */
package it.dordalix.booktab.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.BooktabBaseActivity;
import it.dordalix.booktab.R;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.NoteManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;

/**
 * Appunto libero (titolo e testo): nuovo o esistente per id. Si salva quando l'activity va in
 * pausa, solo se e' cambiato; con uno stato cloud attivo il salvataggio va anche in coda
 * ("generic_notebook"), come la cancellazione in MenuAppuntiFragment.
 */
public class NoteActivity extends BooktabBaseActivity {

	/**
	 * The same key serves the intent extras and the saved state; a missing value is read as -1,
	 * meaning a new note.
	 */
	public static final String EXTRA_NOTE_ID = "noteId";

	private NoteManager mNoteManager;
	/**
	 * Stays -1 until the first save with changes creates the row.
	 */
	private long mNoteId = -1;
	private String mSavedTitle = "";
	private String mSavedText = "";
	private EditText mEtTitle;
	private EditText mEtText;

	/**
	 * Nuovo appunto. Gli appunti non appartengono a un libro (la tabella note non ha volume),
	 * quindi volumeId non serve.
	 */
	public static Intent getActionHandler(Context context, String volumeId) {
		return new Intent(context, NoteActivity.class);
	}

	public static Intent getActionHandler(Context context, String volumeId, long noteId) {
		Intent intent = getActionHandler(context, volumeId);
		intent.putExtra(EXTRA_NOTE_ID, noteId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mEtTitle = (EditText) findViewById(R.id.et_note_title);
		mEtText = (EditText) findViewById(R.id.et_note_text);
		mNoteManager = new NoteManager(this);

		// After recreation the saved state takes precedence, so a note created before a rotation
		// keeps its new id instead of the intent's -1 and is not created twice.
		Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (source != null)
			mNoteId = source.getLong(EXTRA_NOTE_ID, -1);
		if (mNoteId >= 0) {
			NoteManager.Note note = mNoteManager.getNote(mNoteId);
			if (note != null) {
				mSavedTitle = note.title;
				mSavedText = note.text;
				// The fields are filled only on first creation; after recreation the EditTexts
				// restore their own text, which saveNote then compares with the stored note.
				if (savedInstanceState == null) {
					mEtTitle.setText(note.title);
					mEtText.setText(note.text);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveNote();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong(EXTRA_NOTE_ID, mNoteId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void saveNote() {
		String title = mEtTitle.getText().toString();
		String text = mEtText.getText().toString();
		// A new note whose fields are both still empty matches the initial "" values, so nothing
		// is created.
		if (title.equals(mSavedTitle) && text.equals(mSavedText))
			return;

		String operation = "update";
		if (mNoteId < 0) {
			mNoteId = mNoteManager.create();
			operation = "create";
		}
		// An empty title is stored as "Senza titolo", but mSavedTitle keeps the empty string, so
		// the next pause finds no change.
		mNoteManager.save(mNoteId, title.isEmpty() ? "Senza titolo" : title, text);
		mSavedTitle = title;
		mSavedText = text;

		String state = new AppManager(mApplication).getCurrentState();
		// The save is queued only when a current state exists; the operation is "create" only for
		// the save that made the row.
		if (state != null) {
			Log.d("BOOKTAB", "Stato attivo: " + state);
			StateQueueManager stateQueueManager = new StateQueueManager(this);
			stateQueueManager.queue(state, mNoteManager.getNote(mNoteId).uuid, operation, "generic_notebook", "", "", "");
			stateQueueManager.close();
		}
	}

	@Override
	protected void onDestroy() {
		mNoteManager.close();
		super.onDestroy();
	}
}
