/*
 * Binds each chapter of a Kitaboo volume to a grid cell whose look and click behaviour depend on
 * the chapter's download state. A BASE package state of zero or less offers a full download, a
 * state below 100 shows a grey cell with no action, and 100 or more opens the chapter for reading,
 * possibly after offering an update. getView registers the chapter in the unit store, reads its
 * state from UnitResourceManager and asks UnitDownloader whether a download is running. It then
 * wires listeners that lead to downloadAll or downloadUpdatedPackages, both of which use the
 * shared downloader and the activity's per-chapter progress listener. The activity can also start
 * a download by chapter index through the DownloadAllResourcesListener callback.
 */
package it.dordalix.booktab.adapter;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.KitabooUnitsGridActivity;
import it.dordalix.booktab.downloader.UnitDownloader;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.KitabooResourceListDialogFragment;
import it.dordalix.booktab.fragments.ResourceListDialogFragment;
import it.dordalix.booktab.listener.DownloadAllResourcesListener;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.ResourcesUtil;

import java.util.ArrayList;

/**
 * Chapter data is read from mVolume's chapter list on every getCount and getItem call, so that
 * list must not change without a following notifyDataSetChanged.
 */
public class KitabooChaptersAdapter extends BaseAdapter implements DownloadAllResourcesListener{

	/**
	 * Reassigned on every getView call from the tag of the view being bound, so it always refers
	 * to the row bound last.
	 */
	private KitabooChapterHolder mKitabooChapterHolder;
	private LayoutInflater mLayoutInflater;
	private KitabooUnitsGridActivity mActivity;
	private KitabooVolume mVolume;
	private UnitManager mUnitManager;
    private BooktabApiAAHCProvider mBooktabApiProvider;
    private UnitResourceManager mUnitResourceManager;

    /**
     * Takes the unit manager from the activity and creates its own resource manager, volume
     * manager and API provider; the downloader is the shared instance obtained with the
     * application's session id.
     */
    public KitabooChaptersAdapter(KitabooUnitsGridActivity fragmentUnitsListeGrid, KitabooVolume bookContentParsed) {
		super();
		
		mActivity = fragmentUnitsListeGrid;	
		mVolume = bookContentParsed;
		
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnitManager = mActivity.getUnitManager();
        mUnitResourceManager = new UnitResourceManager(mActivity);
        mBookManager = new VolumeManager(mActivity);
        mUnitDownloader= UnitDownloader.getInstance(mActivity, ((BooktabApplication) mActivity.getApplication()).getSessionId());
        mBooktabApiProvider = new BooktabApiAAHCProvider(mActivity);
        mBookManager.setBooktabApiProvider(mBooktabApiProvider);
	}

	@Override
	public int getCount() {
		return mVolume.getChapters().size();
	}

	@Override
	public Object getItem(int position) {
		return mVolume.getChapters().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if chapters are reordered.
		return position;
	}

    private UnitDownloader mUnitDownloader;
    protected VolumeManager mBookManager;
    /**
     * Guard against opening a chapter twice: set on the first title click and cleared by a Handler
     * one second later; it is shared by all rows, so a click on any chapter blocks every other
     * chapter for that second.
     */
    private boolean mUnitAlreadyClicked=false;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Child views are looked up only for a new cell; recycled cells reuse the holder stored
		// under tag_relative_convertview.
		if (convertView==null) {
			convertView = mLayoutInflater.inflate(R.layout.kitaboo_chapter_grid, parent, false);

			mKitabooChapterHolder = new KitabooChapterHolder();

			mKitabooChapterHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            mKitabooChapterHolder.tv_unit_cover_dw_all = (View) convertView.findViewById(R.id.tv_unit_cover_dw_all);
            mKitabooChapterHolder.tv_unit_cover_unitsize = (TextView) convertView.findViewById(R.id.tv_unit_cover_unitsize);
            mKitabooChapterHolder.btn_scegli_cosa_scaricare = (Button) convertView.findViewById(R.id.btn_scegli_cosa_scaricare);
            mKitabooChapterHolder.ll_container = (View) convertView.findViewById(R.id.ll_container);

			mKitabooChapterHolder.btn_delete_unit = (View) convertView.findViewById(R.id.btn_delete_unit);
			mKitabooChapterHolder.tv_caption = (TextView) convertView.findViewById(R.id.tv_caption);
			mKitabooChapterHolder.iv_download_read = (ImageView) convertView.findViewById(R.id.iv_download_read);
            mKitabooChapterHolder.rl_main_container = (RelativeLayout) convertView.findViewById(R.id.rl_main_container);
            mKitabooChapterHolder.v_alpha = (RelativeLayout) convertView.findViewById(R.id.v_alpha);

			mKitabooChapterHolder.iv_unit_upgrade = (ImageView) convertView.findViewById(R.id.iv_unit_upgrade);
			
			convertView.setTag(R.id.tag_relative_convertview , mKitabooChapterHolder);
		}		
		
		mKitabooChapterHolder = (KitabooChapterHolder) convertView.getTag(R.id.tag_relative_convertview);

		final Chapter chapter = (Chapter) getItem(position);

		// The branches below read this as not downloaded at 0 or less, partial from 1 to 99, and
		// ready at 100 or more; for example 0 picks the download branch, 60 the inert grey branch
		// and 100 the read branch.
		int baseState = mUnitResourceManager.getResourceStateNew(mVolume.getIsbn(), chapter.getId(), chapter.getUuid(), "BASE");

		// Ensures a unit record exists for this volume and chapter before later lookups; later
		// binds find it and skip creation.
		if (!mUnitManager.exists(mVolume.getIsbn(), chapter.getId())) {
			mUnitManager.create(mVolume.getIsbn(), chapter.getId(), chapter.getTitle(), chapter.getUuid());
		}

		int iconaid=0;
		int captionColor=0, bckIntColor=0;

		mKitabooChapterHolder.iv_unit_upgrade.setVisibility(View.INVISIBLE);

        // True as soon as any package the chapter has (BASE, AUDIO, VIDEO, ALTRO) needs an update;
        // it drives the upgrade icon and the update button, and is captured at bind time by the
        // title listener.
        final boolean mUnitNeedUpdate= checkIfChapterHasUpdatedResources(mVolume.getIsbn(), chapter);

        Log.d("VOLUME: "+mVolume.getIsbn()+" CHAPTER: "+chapter.getId()+
                " mUnitNeedUpdate "+mUnitNeedUpdate);

		boolean isDownloading = mUnitDownloader.isDownloading(mVolume.getIsbn(), chapter.getId());
		// While a download runs, the cell shows the download icon with no click action, whatever
		// the base state.
		if (isDownloading) {
            Log.d("MAZ chapter " + chapter.getId() + " downloading");

            // The progress listener is attached 250 ms later on a Handler bound to the calling
            // thread, after this bind has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUnitDownloader.addProgressListener(mVolume.getIsbn(), chapter.getUnitId(), mActivity.getProgessListener(chapter));

                }
            }, 250);

            iconaid= R.drawable.kb_download;
            bckIntColor=ResourcesUtil.getColor(mActivity,R.color.grey_bg_kitaboo_grid);
            captionColor= ResourcesUtil.getColor(mActivity,R.color.green_darker);
            mKitabooChapterHolder.btn_delete_unit.setVisibility(View.GONE);
            mKitabooChapterHolder.tv_unit_cover_dw_all.setOnClickListener(null);
            mKitabooChapterHolder.tv_title.setOnClickListener(null);
		} else {
			if (baseState <= 0) {
                Log.d("CASTISTICA baseState <= UnitResourceManager.RESOURCE_NOT_DOWNLOADED");

                iconaid= R.drawable.kb_download;
                bckIntColor=ResourcesUtil.getColor(mActivity,R.color.grey_bg_kitaboo_grid);
                captionColor= ResourcesUtil.getColor(mActivity,R.color.green_darker);
				mKitabooChapterHolder.btn_delete_unit.setVisibility(View.GONE);
				// Each bind creates a new listener with its own downloading flag, so the guard
				// only blocks repeat clicks on that listener; the flag is reset on every early
				// exit but stays true once downloadAll is called, so later clicks are ignored
				// until the cell is rebound.
				final View.OnClickListener listenerDownloadAll = new View.OnClickListener() {
					boolean downloading = false;
					@Override
					public void onClick(View v) {
						/**
						 * Per eventuale click nervoso sullo stesso capitolo
						 */
						if (downloading)
							return;
						downloading = true;
						
						// Rechecks the state at click time, because it may have changed since the
						// cell was bound; at 50 or more the click does nothing.
						if (mUnitResourceManager.getResourceStateNew(mVolume.getIsbn(), chapter.getId(), chapter.getUuid(), "BASE") >= 50) {
							downloading = false;
							return;
						}
						// Connectivity is checked before the read-only flag, so an offline device
						// sees the offline message even for a read-only book.
						if (((BooktabApplication) mActivity.getApplicationContext()).getInternetHelper().checkConnectivity()) {
							if (mVolume.isReadOnly()) {
								downloading = false;
								showBookIsReadOnlyMessage();
								return;
							}
							// Passing false requests the list for a first download rather than a
							// redownload.
							downloadAll(chapter, false, null);
						}
						else {
							downloading = false;
							showDeviceIsOfflineMessage();
							return;
						}
					}
				};

                mKitabooChapterHolder.tv_unit_cover_dw_all.setOnClickListener(listenerDownloadAll);
                mKitabooChapterHolder.tv_title.setOnClickListener(listenerDownloadAll);

			} else if (baseState < 100) {
                Log.d("CASTISTICA baseState < UnitResourceManager.RESOURCE_READY");
                iconaid= R.drawable.kb_download;
                bckIntColor=ResourcesUtil.getColor(mActivity,R.color.grey_bg_kitaboo_grid);
                captionColor= ResourcesUtil.getColor(mActivity,R.color.green_darker);
                mKitabooChapterHolder.btn_delete_unit.setVisibility(View.GONE);
                mKitabooChapterHolder.tv_unit_cover_dw_all.setOnClickListener(null);
                mKitabooChapterHolder.tv_title.setOnClickListener(null);
			} else {
                Log.d("CASTISTICA ALTERNATIVA = qualcosa o tutto scaricato");

                // in questa alternativa abbiamo qualcosa o addirittura
                // tutto il libro scaricato e pronto per essere letto

                if (mUnitNeedUpdate) {
                    Log.d("YEAH, NEEDUPDATE");
                    mKitabooChapterHolder.iv_unit_upgrade.setVisibility(View.VISIBLE);
                } else  {
                    Log.d("AINT NO NEEDUPDATE");
                    mKitabooChapterHolder.iv_unit_upgrade.setVisibility(View.INVISIBLE);
                }

				// Ready state: read icon, blue background and caption, and a visible delete
				// button.
				iconaid= R.drawable.kb_read;
                captionColor=bckIntColor= ResourcesUtil.getColor(mActivity, R.color.blue_grid_kitaboo);
				mKitabooChapterHolder.tv_unit_cover_dw_all.setOnClickListener(null);
				mKitabooChapterHolder.btn_delete_unit.setVisibility(View.VISIBLE);

				// Clears any listener left from a recycled cell before one is set conditionally.
				mKitabooChapterHolder.btn_delete_unit.setOnClickListener(null);
				// Without braces this condition covers only the delete listener; the title
				// listener below is always set. With a download queued, the delete button is
				// visible but has no listener.
				if (!mUnitResourceManager.someResourceDownloadingOrQueued(mVolume.getIsbn(), chapter.getId(),chapter.getBtbid()))
					mKitabooChapterHolder.btn_delete_unit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Hands over the row position captured at bind time, which matches the
							// chapter only while the chapter list is unchanged.
							mActivity.onDeleteUnit(position);
						}
					});

					mKitabooChapterHolder.tv_title.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// ignore repeated clicks within one second
							if(mUnitAlreadyClicked) return;
							mUnitAlreadyClicked=true;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mUnitAlreadyClicked=false;
								}
							}, 1000);

                            // Re-reads from the database at click time whether the BASE package
                            // needs an update; the update prompt appears only when this is true,
                            // the book is writable and the device is online, otherwise the chapter
                            // opens directly.
                            boolean baseNeedUpdate = mUnitResourceManager.checkIfBaseNeedUpdateFromDB(mVolume.getIsbn(), chapter.getId(), chapter.getBtbid());
                            Log.d("VOLUME: " + mVolume.getIsbn() + " CHAPTER: " + chapter.getId() +
                                    " mUnitNeedUpdate " + mUnitNeedUpdate);

							if (baseNeedUpdate && (!mVolume.isReadOnly()) && ((BooktabApplication) mActivity.getApplicationContext()).getInternetHelper().checkConnectivity())

							{
								DialogUtil.dialogBuilder(mActivity, mActivity.getResources().getString(R.string.sd_dialog_title_attenzione),
										mActivity.getResources().getString(R.string.dialog_message_chapter_need_update),
										mActivity.getResources().getString(R.string.dialog_message_chapter_need_update_btn_negative),
										mActivity.getResources().getString(R.string.dialog_message_chapter_need_update_btn_positive),

										new DialogUtil.dialogCallback() {

											@Override
											public void onOkPressed() {
												Log.d();
												KitabooChaptersAdapter.this.mKitabooChapterHolder.btn_scegli_cosa_scaricare.setVisibility(View.GONE);
												// Deletes the chapter's folder on disk before
												// downloading again every package it held, so only
												// new copies remain.
												FileUtil.deleteDirectory(mBookManager
														.getBookPath(mVolume.getIsbn(), chapter.getUuid()));
												// Redraws the grid after the folder is removed and
												// before the new download is queued.
												KitabooChaptersAdapter.this.notifyDataSetChanged();

												// Requests again only the packages the resource
												// manager lists as downloaded for this chapter.
												downloadUpdatedPackages(chapter);

											}

											@Override
											public void onNegativePressed() {
												Log.d();
												// Declining the update opens the current copy
												// without changing any files.
												KitabooChaptersAdapter.this.mActivity.onOpenUnit(mVolume.getIsbn(), chapter.getId(), null);
											}
										}, false, true, null);
							} else {
								KitabooChaptersAdapter.this.mActivity.onOpenUnit(mVolume.getIsbn(), chapter.getId(), null);
							}
						}
					});
			}


		}
		// Icon and colours come from whichever branch ran above; each branch sets all three.
		mKitabooChapterHolder.iv_download_read.setImageResource(iconaid);

		// Total size of the chapter's packages, shown in every state.
		long totalSize = mUnitResourceManager.getUnitTotalSize(mVolume.getIsbn(), chapter.getId(), chapter.getUuid());
		mKitabooChapterHolder.tv_unit_cover_unitsize.setText(FileUtil.humanReadableByteCount(totalSize,true));
        mKitabooChapterHolder.tv_unit_cover_unitsize.setTextColor(captionColor);
        mKitabooChapterHolder.tv_caption.setTextColor(bckIntColor);


        /**
         * Caption (se presente)
         */
        if(chapter.getChapterCaption()!=null) {
            Log.d("TROVATA CAPTION SU LIBRO " + chapter.getVolumeId() + " cap " + chapter.getTitle() + " CAPTION: " + chapter.getChapterCaption());
            // The caption is upper-cased for display and is set only when the chapter has one.
            mKitabooChapterHolder.tv_caption.setText(chapter.getChapterCaption().toUpperCase());
        }

        mKitabooChapterHolder.ll_container.setBackgroundColor(bckIntColor);

		mKitabooChapterHolder.tv_title.setText(chapter.getTitle());

        // The choose button reads 'choose what to download' while any package is missing and
        // 'choose what to update' when all are present but some need an update; it is hidden when
        // everything is current or the chapter has no extra resources.
        if (chapter.hasExtraResources()) {
            boolean all= mUnitResourceManager.allResourcesDownloaded(mVolume.getIsbn(), chapter.getId(), chapter.getUuid());
            if (all) {
                if(mUnitNeedUpdate) {
                    mKitabooChapterHolder.btn_scegli_cosa_scaricare.setVisibility(View.VISIBLE);
                    mKitabooChapterHolder.btn_scegli_cosa_scaricare.setText("Scegli che cosa aggiornare");
                } else {
                    mKitabooChapterHolder.btn_scegli_cosa_scaricare.setVisibility(View.GONE);
                }
            }
            else {
                mKitabooChapterHolder.btn_scegli_cosa_scaricare.setText("Scegli che cosa scaricare");
                mKitabooChapterHolder.btn_scegli_cosa_scaricare.setVisibility(View.VISIBLE);
            }
        } else {
            mKitabooChapterHolder.btn_scegli_cosa_scaricare.setVisibility(View.GONE);
        }

        // During a download the choose button is hidden even if it was made visible above and the
        // overlay is left as it is; otherwise the overlay is hidden and emptied and the button
        // opens the resource list.
        if (!isDownloading) {
            mKitabooChapterHolder.v_alpha.setVisibility(View.GONE);
            mKitabooChapterHolder.v_alpha.removeAllViews();

            mKitabooChapterHolder.btn_scegli_cosa_scaricare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KitabooResourceListDialogFragment resourcesDialog = new KitabooResourceListDialogFragment();
                    resourcesDialog.setResources(chapter, mVolume.getIsbn());
                    FragmentManager fm = mActivity.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // replace removes whatever fragment sits in rl_parent, so only one resource
                    // list is shown at a time.
                    ft.replace(R.id.rl_parent, resourcesDialog, ResourceListDialogFragment.fragmenttag);
                    ft.commit();
                }
            });
        } else {
            mKitabooChapterHolder.btn_scegli_cosa_scaricare.setVisibility(View.GONE);
        }
        // Set after every bind, so a recycled overlay carries the id of the chapter it now shows.
        mKitabooChapterHolder.v_alpha.setTag(chapter.getId());

		return convertView;
	}


	/**
	 * Checks the read-only flag itself because the index-based entry point reaches here without
	 * that check; the redownload flag selects which resource list is fetched, and the list goes to
	 * the shared downloader with the activity's progress listener for the chapter.
	 */
	private void downloadAll(Chapter chapter, boolean redownload, String resourceTypeNeeded) {
		Log.d("DOWNLOADING ALL FROM CHAPTER "+chapter.getUnitId());
		Log.d("REDOWNLOAD: "+redownload+" resourceTypeNeeded "+resourceTypeNeeded);

		if (mVolume.isReadOnly()) {
			showBookIsReadOnlyMessage();
		} else {
				ArrayList<String> resources = mUnitResourceManager.getResources(mVolume.getIsbn(), chapter.getId(), chapter.getUuid(), redownload);

				UnitDownloader unitDownloader = UnitDownloader.getInstance(mActivity, ((BooktabApplication) mActivity.getApplication()).getSessionId());

			    unitDownloader.downloadResources(
							mVolume.getIsbn(),
							chapter.getId(),
							chapter.getUuid(),
							chapter.getChapterCaption(),
							chapter.getTitle(),
							"kitaboo",
							resources, mActivity.getProgessListener(chapter)
							);
		}
    }

    /**
     * Entry point for callers that know only the chapter index; the index must be below getCount,
     * and the download starts only when the device is online.
     */
    @Override
    public void downloadAllResourcesofAChapterFromAdapter(int chapterIndex,boolean reDownload, String resourceTypeNeeded) {

        Log.d("chapterIndex "+chapterIndex);
		Chapter chapter = (Chapter) getItem(chapterIndex);
		Log.d("chapter.getId() "+chapter.getId());

        Log.d("reDownload "+reDownload+
                " resourceTypeNeeded "+resourceTypeNeeded);
        if (((BooktabApplication) mActivity.getApplicationContext()).getInternetHelper().checkConnectivity()) {
            downloadAll(chapter, reDownload, resourceTypeNeeded);
        }
        else {
            showDeviceIsOfflineMessage();
        }
    }

	/**
	 * Builds the package types the chapter actually has and queries them in the order BASE, AUDIO,
	 * VIDEO, ALTRO, stopping at the first that needs an update; for a chapter with pages and video
	 * whose BASE needs an update, VIDEO is never queried, and a chapter with no files returns
	 * false.
	 */
	private boolean checkIfChapterHasUpdatedResources(String volumeIsbn, Chapter chapter) {

            ArrayList<String> resourcesList = new ArrayList<String>();

            if (chapter.getChapterPagesFile()!=null)
            resourcesList.add("BASE");
            if (chapter.getChapterAudioFile()!=null)
            resourcesList.add("AUDIO");
            if (chapter.getChapterVideoFile()!=null)
            resourcesList.add("VIDEO");
            if (chapter.getChapterOtherFile()!=null)
            resourcesList.add("ALTRO");

            boolean chNeedsUpdatesFinalBool=false;
            String resourceTypeNeeded;

            for (int i=0;i<resourcesList.size();i++) {
                resourceTypeNeeded=resourcesList.get(i);
                chNeedsUpdatesFinalBool=mUnitResourceManager.checkIfResourceNeedsUpdate(
                        volumeIsbn, chapter.getId(),
                        chapter.getBtbid(), resourceTypeNeeded);
                if(chNeedsUpdatesFinalBool) break;
            }
            return chNeedsUpdatesFinalBool;
    }


	/**
	 * Unlike downloadAll, requests only the packages already recorded as downloaded; it runs after
	 * the chapter folder has been deleted for an update.
	 */
	private void downloadUpdatedPackages(Chapter chapter) {
		if (mVolume.isReadOnly()) {
			showBookIsReadOnlyMessage();
		} else {
				ArrayList<String> resources = mUnitResourceManager.getDownloadedResources(
						mVolume.getIsbn(),
						chapter.getId(),
						chapter.getUuid()
				);
			UnitDownloader unitDownloader = UnitDownloader.getInstance(mActivity, ((BooktabApplication) mActivity.getApplication()).getSessionId());
			unitDownloader.downloadResources(
							mVolume.getIsbn(),
							chapter.getId(),
							chapter.getUuid(),
							chapter.getChapterCaption(),
							chapter.getTitle(),
							"kitaboo",
							resources, mActivity.getProgessListener(chapter));
        }
    }

	/**
	 * Notice shown whenever a download is refused because the book is read-only.
	 */
	private void showBookIsReadOnlyMessage() {
		Context context = mActivity.getApplicationContext();
		DialogUtil.dialogBuilder(
				mActivity,
				"Attenzione",
				context.getResources().getString(R.string.book_format_version_changed_warning_text_2),
				null,
				true,
				false);

	}

	/**
	 * Notice shown when a download is requested without connectivity.
	 */
	private void showDeviceIsOfflineMessage() {
		DialogUtil.dialogBuilder(
				mActivity,
				"Attenzione",
				mActivity.getResources().getString(R.string.no_internet_connection_warning_text),
				null,
				true,
				true);
	}

}
