/*
 * Shows the locally stored cropped images as a thumbnail grid and lets the user delete them. In
 * return mode, the user can instead pick one image, and its UUID is handed back to the caller.
 * onCreate reads the mode flag and volume id, preferring saved state over intent extras, then
 * builds the grid through prepareGrid and setAdapter. A long press opens a context menu whose
 * single entry leads through a confirmation dialog to onConfirmDeleteImage. Deletions are also
 * queued against the current app state when one is active, and the grid is then rebuilt from the
 * image folder.
 */
package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.ImageThumbsAdapter;
import it.dordalix.booktab.manager.AppManager;
import it.dordalix.booktab.manager.CropManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;

public class ImageThumbsActivity extends AppCompatActivity  {

    /**
     * When true, tapping a thumbnail finishes the activity with RESULT_OK and the image UUID.
     */
    private boolean                      mReturnImage = false;
	private static final String EXTRA_VOLUME_ID = "volumeId";
    private static final String EXTRA_RETURN_IMAGE = "returnImage";
	public static final String RESULT_IMAGE_UUID = "imageUUID";

	private ImageThumbsAdapter mAdapter;
	private GridView           mGrid;
	private Toolbar mToolbar;

	/**
	 * State reported by AppManager; mStateQueueManager is created only when this is non-null, and
	 * its one use checks the same condition.
	 */
	private String mCurrentState = null;
	private StateQueueManager mStateQueueManager = null;
	private CropManager mCropManager = null;
	private String mVolumeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_thumbs_grid);

		Bundle extras = getIntent().getExtras();
		// Saved state wins over intent extras, so after recreation the flag and volume id come
		// from onSaveInstanceState rather than from the original intent.
		if (savedInstanceState != null) {
			mReturnImage = savedInstanceState.getBoolean(EXTRA_RETURN_IMAGE, false);
			if(savedInstanceState.containsKey(EXTRA_VOLUME_ID)) {
				mVolumeId = savedInstanceState.getString(EXTRA_VOLUME_ID);
			}
		} else if(extras != null) {
			mReturnImage = extras.getBoolean(EXTRA_RETURN_IMAGE, false);
			if(extras.containsKey(EXTRA_VOLUME_ID)) {
				mVolumeId = extras.getString(EXTRA_VOLUME_ID);
			}
		}

		mToolbar = (Toolbar) findViewById( R.id.toolbar);
		setSupportActionBar(mToolbar);
        mCropManager = new CropManager(this);

		AppManager am = new AppManager(((BooktabApplication)getApplication()));
		mCurrentState = am.getCurrentState();
		if(mCurrentState!=null) {
			Log.d("BOOKTAB", "Stato attivo: " + mCurrentState);

			mStateQueueManager = new StateQueueManager(this);
		}

		prepareGrid();
	}


	@Override
	protected void onSaveInstanceState(Bundle bundle){
		bundle.putBoolean(EXTRA_RETURN_IMAGE, mReturnImage);
		if(mVolumeId!=null){
			bundle.putString(EXTRA_VOLUME_ID, mVolumeId);
		}
		super.onSaveInstanceState(bundle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_thumbs_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mn_close: {
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle("Booktab");
		// The adapter position is stored as the item id and the order is 0, so
		// onContextItemSelected can recover which thumbnail was pressed; long-pressing the third
		// thumbnail adds an item with id 2.
		menu.add(0, info.position, 0, "Cancella immagine");
	}

	// Riceviamo la selezione dal context menu...
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();

		// Only order 0 items trigger deletion, yet every context item is reported as handled.
		if(item.getOrder() ==0){
			onDeleteImage(position);
		}
		return true;
	}

	private void onDeleteImage(final int position){
		String message =  "Vuoi davvero cancellare questa immagine?.";
		new AlertDialog.Builder(this)
				.setTitle("Attenzione")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onConfirmDeleteImage(position);
					}})
				.setNegativeButton("Annulla",null).create().show();
	}

	private void onConfirmDeleteImage(final int position){
		// The id is read from the adapter before anything is removed, while the position still
		// points to the pressed image.
		String imageId = (String) mAdapter.getItem(position);
		if(mCurrentState!=null){
			// Records the deletion under the current state; the last three arguments are empty
			// strings.
			mStateQueueManager.queue(mCurrentState, imageId, "delete", "crop", "", "", "");
		}

        mCropManager.delete(imageId);
		mAdapter.deleteItem(position);
		// A new adapter is then built from the local image path, replacing the one just edited; if
		// no images remain, the grid gives way to the warning.
		setAdapter();
		mGrid.invalidate();
	}

	private void prepareGrid() {

		mGrid = (GridView) findViewById(R.id.imagethumbsgrid);

		setAdapter();

		if (mReturnImage) {
			mGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
					String imageId = (String) mAdapter.getItem(position);
					Intent data = new Intent();
					data.putExtra(RESULT_IMAGE_UUID, imageId);
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}

		// Registered in both modes, so images can be deleted by long press even while picking one.
		registerForContextMenu(mGrid);

	}

	private void setAdapter() {
		BooktabApplication app = (BooktabApplication)getApplication();
		mAdapter = new ImageThumbsAdapter(this, app.getLocalImageDataPath() );

		mGrid.setAdapter(mAdapter);

		if (mAdapter.getCount() == 0) {
			showWarning();
		}
	}


	private void showWarning() {
		mGrid.setVisibility(View.GONE);
		findViewById(R.id.no_image_warning).setVisibility(View.VISIBLE);
	}

	/**
	 * The volume id extra is added only when non-null, matching the containsKey checks in
	 * onCreate.
	 */
	public static Intent getActionHandler(Context ctx, String volumeId, boolean returnImage) {
		Intent ih = new Intent(ctx, ImageThumbsActivity.class);
		ih.putExtra(EXTRA_RETURN_IMAGE, returnImage);
		if(volumeId!=null){
			ih.putExtra(EXTRA_VOLUME_ID, volumeId);
		}
		return ih;
	}


}
