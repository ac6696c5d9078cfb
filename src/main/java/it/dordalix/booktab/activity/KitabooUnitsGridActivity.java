package it.dordalix.booktab.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.adapter.KitabooChaptersAdapter;
import it.dordalix.booktab.downloader.ProgressListener;
import it.dordalix.booktab.downloader.UnitDownloader;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.manifest.BTManifest;
import it.dordalix.booktab.manifest.ManifestManager;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Griglia dei capitoli di un libro kitaboo. Legge il book_toc del base scaricato da
 * VolumeTapManager, registra le risorse del manifest appena scaricato e mostra i capitoli con
 * KitabooChaptersAdapter, che scarica i capitoli con UnitDownloader: il progresso si vede sulla
 * cella del capitolo.
 */
public class KitabooUnitsGridActivity extends UnitsGridActivity {

	private static final String PROGRESS_TAG = "progress";

	@Override
	protected BaseAdapter createAdapter() {
		// This grid only works with kitaboo volumes. Any other mVolumeBase fails at this cast.
		KitabooVolume volume = (KitabooVolume) mVolumeBase;
		try {
			volume.parseBooktoc();
		} catch (IOException | ParserConfigurationException e) {
			Log.e("BOOKTAB", "Impossibile aprire il volume " + mVolumeId, e);
			Toast.makeText(this, "Impossibile aprire il volume.", Toast.LENGTH_SHORT).show();
			// A null adapter makes UnitsGridActivity.onCreate finish the activity.
			return null;
		}
		// Un manifest nuovo aggiorna le risorse dei capitoli, poi resta come manifest letto.
		File manifestFile = mBookManager.getFile(mVolumeId, KitabooVolume.MANIFEST_LOG);
		if (manifestFile.exists()) {
			// If parsing returns null the file is left in place, so the next opening tries it
			// again.
			BTManifest manifest = ManifestManager.parse(manifestFile, null);
			if (manifest != null) {
				volume.insertResources(mUnitResourceManager, manifest);
				// Renamed to MANIFEST_LOG_PARSED so the next opening does not insert the same
				// resources again.
				manifestFile.renameTo(mBookManager.getFile(mVolumeId, KitabooVolume.MANIFEST_LOG_PARSED));
			}
		}
		return new KitabooChaptersAdapter(this, volume);
	}

	@Override
	protected boolean isUnitReady(String unitId) {
		Chapter chapter = ((KitabooVolume) mVolumeBase).getChapterById(unitId);
		// Here the type is "BASE" in upper case, and state 100 or more counts as downloaded.
		// getChapterById must find the chapter.
		return mUnitResourceManager.getResourceStateNew(mVolumeId, chapter.getId(), chapter.getUuid(), "BASE") >= 100;
	}

	@Override
	protected void deleteUnit(int position) {
		Chapter chapter = (Chapter) mAdapter.getItem(position);
		// A kitaboo chapter's files sit under its uuid, so the uuid serves as both btbid and
		// folder.
		deleteUnitFiles(chapter.getId(), chapter.getUuid(), chapter.getUuid());
	}

	/**
	 * Scarica una risorsa (BASE, AUDIO, VIDEO o ALTRO) del capitolo, scelta da
	 * KitabooResourceListDialogFragment; resource non serve per i capitoli (conta il tipo).
	 */
	public void downloadResource(Chapter chapter, Resource resource, String resourceType) {
		UnitDownloader.getInstance(this, ((BooktabApplication) getApplication()).getSessionId())
				.downloadResource(mVolumeId, chapter.getId(), chapter.getUuid(), chapter.getChapterCaption(),
						chapter.getTitle(), "kitaboo", resourceType, getProgessListener(chapter));
		// Refreshes the grid right away so the cell reflects the download that has started.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Listener del download di un capitolo: mostra il progresso sulla sua cella (la v_alpha con
	 * tag l'id del capitolo) e a fine download aggiorna la griglia. UnitDownloader puo' chiamarlo
	 * da altri thread.
	 */
	public ProgressListener getProgessListener(final Chapter chapter) {
		return new ProgressListener() {
			@Override
			public void onStart() {
				// onStart and onProgress may arrive off the UI thread. showProgress posts to it.
				showProgress(chapter.getId(), 0);
			}

			@Override
			public void onProgress(int percent) {
				showProgress(chapter.getId(), percent);
			}

			@Override
			public void onEnd() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onResourceDownloaded(chapter.getId());
						mAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.e("BOOKTAB", "Download capitolo " + chapter.getId() + " fallito", e);
						onResourceDownloadFailed(chapter.getId());
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		};
	}

	private void showProgress(final String chapterId, final int percent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View cells = findViewById(R.id.gv_units);
				// The cell is found by the chapter id tag. When it is not on screen, this update
				// is dropped.
				RelativeLayout overlay = cells == null ? null : (RelativeLayout) cells.findViewWithTag(chapterId);
				if (overlay == null)
					return;
				ProgressBar progressBar = (ProgressBar) overlay.findViewWithTag(PROGRESS_TAG);
				// The bar is created once per cell and then found again by PROGRESS_TAG.
				if (progressBar == null) {
					progressBar = new ProgressBar(KitabooUnitsGridActivity.this, null, android.R.attr.progressBarStyleHorizontal);
					progressBar.setTag(PROGRESS_TAG);
					progressBar.setMax(100);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					overlay.addView(progressBar, params);
				}
				overlay.setVisibility(View.VISIBLE);
				progressBar.setProgress(percent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// La unit torna indietro per far scaricare le risorse mancanti del capitolo.
		if (resultCode == 5) {
			((KitabooChaptersAdapter) mAdapter).downloadAllResourcesofAChapterFromAdapter(
					data.getIntExtra("chapterIndex", 0), false, data.getStringExtra("resourceType"));
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
