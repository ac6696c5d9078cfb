/*
 * Draws each unit of the volume in the order of the units' SparseArray, driven by the state of its
 * "base" resource in UnitResourceManager: 0 or less is not downloaded, 100 or more is downloaded,
 * and anything in between is queued or downloading. That state picks the icon, the colours and the
 * click handlers. Taps go to UnitsGridActivity's openUnit, onOpenUnit or onDeleteUnit. Thumbnails
 * are read through VolumeManager and requested from the server at most once per name when missing,
 * with a full redraw when a download ends.
 */
package it.dordalix.booktab.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.UnitsGridActivity;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.fragments.ResourceListDialogFragment;
import it.dordalix.booktab.interfaces.OnDownloadListener;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.ResourcesUtil;

import java.io.File;
import java.util.HashSet;

/**
 * Griglia delle unit di un volume booktab, gemella di KitabooChaptersAdapter (stessa cella
 * kitaboo_chapter_grid): colori, icona e azioni della cella dipendono dallo stato della risorsa
 * "base" della unit; in piu' mostra la miniatura della unit, scaricandola se manca.
 */
public class UnitsAdapter extends BaseAdapter {

	private UnitsGridActivity mActivity;
	private Volume mVolume;
	private LayoutInflater mLayoutInflater;
	private UnitResourceManager mUnitResourceManager;
	private VolumeManager mBookManager;
	/**
	 * Miniature gia' richieste al server, per chiederle una volta sola.
	 */
	private HashSet<String> mThumbsRequested = new HashSet<>();

	public UnitsAdapter(UnitsGridActivity activity, Volume volume) {
		mActivity = activity;
		mVolume = volume;
		mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnitResourceManager = new UnitResourceManager(activity);
		mBookManager = new VolumeManager(activity);
		// The API provider must be set before setThumb calls saveFile2.
		mBookManager.setBooktabApiProvider(activity.getBooktabApiProvider());
	}

	@Override
	public int getCount() {
		return mVolume.getUnits().size();
	}

	@Override
	public Object getItem(int position) {
		// valueAt walks the SparseArray in ascending key order, so position 0 is the unit with the
		// lowest key.
		return mVolume.getUnits().valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.kitaboo_chapter_grid, parent, false);
			UnitHolder h = new UnitHolder();
			h.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			h.tv_caption = (TextView) convertView.findViewById(R.id.tv_caption);
			h.tv_unit_cover_dw_all = convertView.findViewById(R.id.tv_unit_cover_dw_all);
			h.tv_unit_cover_unitsize = (TextView) convertView.findViewById(R.id.tv_unit_cover_unitsize);
			h.btn_scegli_cosa_scaricare = (Button) convertView.findViewById(R.id.btn_scegli_cosa_scaricare);
			h.ll_container = convertView.findViewById(R.id.ll_container);
			h.btn_delete_unit = convertView.findViewById(R.id.btn_delete_unit);
			h.iv_download_read = (ImageView) convertView.findViewById(R.id.iv_download_read);
			h.rl_main_container = (RelativeLayout) convertView.findViewById(R.id.rl_main_container);
			h.v_alpha = (RelativeLayout) convertView.findViewById(R.id.v_alpha);
			h.iv_unit_upgrade = (ImageView) convertView.findViewById(R.id.iv_unit_upgrade);
			h.iv_unit_thumb = (ImageView) convertView.findViewById(R.id.iv_unit_thumb);
			// The holder sits under the tag key tag_relative_convertview, not the plain tag.
			convertView.setTag(R.id.tag_relative_convertview, h);
		}
		UnitHolder holder = (UnitHolder) convertView.getTag(R.id.tag_relative_convertview);

		final Volume.UnitV unit = (Volume.UnitV) getItem(position);
		final String isbn = mVolume.getIsbn();
		// Read again on every draw, so a unit moves between branches as its download advances: 0
		// shows the download action, 50 shows none, 100 shows read and delete.
		final int baseState = mUnitResourceManager.getResourceStateNew(isbn, unit.getId(), unit.getBtbid(), "base");
		// needUpdate drives both the upgrade badge and the label of the choose button further
		// down.
		boolean needUpdate = mUnitResourceManager.checkIfNeedUpdate(unit, mVolume);

		// Una cella riciclata non deve portarsi dietro azioni e segni della unit precedente.
		holder.iv_unit_upgrade.setVisibility(View.INVISIBLE);
		holder.btn_delete_unit.setVisibility(View.GONE);
		holder.tv_unit_cover_dw_all.setOnClickListener(null);
		holder.tv_title.setOnClickListener(null);
		holder.v_alpha.setVisibility(View.GONE);

		// These defaults (download icon, grey background, green caption) stay for the
		// not-downloaded and the in-progress states.
		int iconId = R.drawable.kb_download;
		int backgroundColor = ResourcesUtil.getColor(mActivity, R.color.grey_bg_kitaboo_grid);
		int captionColor = ResourcesUtil.getColor(mActivity, R.color.green_darker);

		if (baseState <= 0) {
			// Non scaricata: il tocco la scarica e poi la apre.
			View.OnClickListener download = new View.OnClickListener() {
				// Un doppio tocco non fa partire due download.
				boolean downloading = false;

				@Override
				public void onClick(View v) {
					// Each bind creates a new listener whose flag starts false, so a redraw of the
					// cell allows a new tap.
					if (downloading)
						return;
					// Offline il download non parte (avviso) e il tocco resta possibile.
					downloading = mActivity.isOnline();
					mActivity.openUnit(unit.getId(), 0, null);
				}
			};
			// The same listener instance serves cover and title, so the two share one flag.
			holder.tv_unit_cover_dw_all.setOnClickListener(download);
			holder.tv_title.setOnClickListener(download);
		} else if (baseState >= 100) {
			iconId = R.drawable.kb_read;
			// captionColor and backgroundColor both become the same blue in this state.
			captionColor = backgroundColor = ResourcesUtil.getColor(mActivity, R.color.blue_grid_kitaboo);
			holder.iv_unit_upgrade.setVisibility(needUpdate ? View.VISIBLE : View.INVISIBLE);
			holder.btn_delete_unit.setVisibility(View.VISIBLE);
			// While any resource of the unit is downloading or queued, the button stays visible
			// but has no listener, so a tap does nothing.
			holder.btn_delete_unit.setOnClickListener(mUnitResourceManager.someResourceDownloadingOrQueued(isbn, unit.getId(), unit.getBtbid())
					? null : new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mActivity.onDeleteUnit(position);
						}
					});
			View.OnClickListener open = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// baseState is the value read when the cell was drawn, not at tap time.
					onOpenDownloadedUnit(unit, baseState);
				}
			};
			holder.tv_unit_cover_dw_all.setOnClickListener(open);
			holder.tv_title.setOnClickListener(open);
		}
		// Tra 1 e 99 la unit e' in coda o in download: nessuna azione.

		holder.iv_download_read.setImageResource(iconId);
		// The size covers all the unit's resources, as counted by getUnitTotalSize, not only the
		// base.
		holder.tv_unit_cover_unitsize.setText(FileUtil.humanReadableByteCount(
				mUnitResourceManager.getUnitTotalSize(isbn, unit.getId(), unit.getBtbid()), true));
		holder.tv_unit_cover_unitsize.setTextColor(captionColor);
		holder.tv_caption.setText("");
		holder.ll_container.setBackgroundColor(backgroundColor);
		holder.tv_title.setText(unit.getTitle());
		setThumb(holder.iv_unit_thumb, unit.getThumb());

		// Le risorse oltre alla base si scelgono da ResourceListDialogFragment.
		if (unit.getResources() != null && unit.getResources().size() > 1) {
			// The label follows this order: some resource missing offers download; everything
			// present but needUpdate offers update; otherwise the button is hidden. The listener
			// below is attached in every case.
			if (!mUnitResourceManager.allResourcesDownloaded(isbn, unit.getId(), unit.getBtbid())) {
				holder.btn_scegli_cosa_scaricare.setText("Scegli che cosa scaricare");
				holder.btn_scegli_cosa_scaricare.setVisibility(View.VISIBLE);
			} else if (needUpdate) {
				holder.btn_scegli_cosa_scaricare.setText("Scegli che cosa aggiornare");
				holder.btn_scegli_cosa_scaricare.setVisibility(View.VISIBLE);
			} else {
				holder.btn_scegli_cosa_scaricare.setVisibility(View.GONE);
			}
			holder.btn_scegli_cosa_scaricare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ResourceListDialogFragment resourcesDialog = new ResourceListDialogFragment();
					resourcesDialog.setResources(unit, isbn);
					// The dialog fragment replaces whatever is inside rl_parent, under
					// ResourceListDialogFragment.fragmenttag.
					mActivity.getFragmentManager().beginTransaction()
							.replace(R.id.rl_parent, resourcesDialog, ResourceListDialogFragment.fragmenttag)
							.commit();
				}
			});
		} else {
			holder.btn_scegli_cosa_scaricare.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Una unit con una nuova versione della base propone l'aggiornamento (se si e' online),
	 * altrimenti si apre.
	 */
	private void onOpenDownloadedUnit(final Volume.UnitV unit, int baseState) {
		// Offline, a unit that needs an update opens its current copy without asking.
		if (baseState >= UnitResourceManager.RESOURCE_NEED_UPDATE && mActivity.isOnline()) {
			DialogUtil.dialogBuilder(mActivity, mActivity.getString(R.string.sd_dialog_title_attenzione),
					mActivity.getString(R.string.dialog_message_chapter_need_update),
					mActivity.getString(R.string.dialog_message_chapter_need_update_btn_negative),
					mActivity.getString(R.string.dialog_message_chapter_need_update_btn_positive),
					new DialogUtil.dialogCallback() {
						@Override
						public void onOkPressed() {
							// Con lo stato a 0 la base viene riscaricata prima di aprire la unit.
							mUnitResourceManager.updateResourceState(mVolume.getIsbn(), unit.getId(), unit.getBtbid(), "base", 0);
							mActivity.openUnit(unit.getId(), 0, null);
						}

						@Override
						public void onNegativePressed() {
							// Declining the update opens the copy already downloaded.
							mActivity.onOpenUnit(mVolume.getIsbn(), unit.getId(), null);
						}
					}, false, true, null);
		} else {
			mActivity.onOpenUnit(mVolume.getIsbn(), unit.getId(), null);
		}
	}

	private void setThumb(ImageView imageView, String thumb) {
		// Cleared first so that a recycled view shows nothing while the file is missing or still
		// downloading.
		imageView.setImageDrawable(null);
		if (thumb == null)
			return;
		File file = mBookManager.getFile(mVolume.getIsbn(), thumb);
		if (file.exists()) {
			imageView.setImageBitmap(ImageUtil.getBitmapFromFile(file.getAbsolutePath()));
		} else if (mThumbsRequested.add(thumb) && mActivity.isOnline()) {
			mBookManager.saveFile2(new OnDownloadListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onEnd() {
					// The full redraw lets setThumb find the newly saved file.
					notifyDataSetChanged();
				}

				@Override
				public void onError(Exception e) {
					// On error the name stays in mThumbsRequested, so this adapter does not retry
					// it.
					Log.e("BOOKTAB", "Miniatura non scaricata: " + e.getMessage());
				}
			}, mVolume.getIsbn(), mVolume.getIsbn(), null, thumb);
		}
	}

	/**
	 * Adds the unit thumbnail view to the fields of KitabooChapterHolder, which the cell layout it
	 * shares with the kitaboo grid supplies.
	 */
	private static class UnitHolder extends KitabooChapterHolder {
		ImageView iv_unit_thumb;
	}
}
