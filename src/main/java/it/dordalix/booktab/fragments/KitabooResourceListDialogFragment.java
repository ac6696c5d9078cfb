/*
 * Lists a chapter's downloadable resources (base pages, audio, video and extra material) as rows
 * whose button style comes from a numeric state returned by UnitResourceManager. setResources must
 * supply the chapter and volume id before the view is created. Tapping a button hands the download
 * to a KitabooUnitsGridActivity host and closes the fragment. Rows already downloading get a
 * progress bar and a DownloadingHandlerThread that reports back through ProgressBarInterface. On
 * end or failure the whole list is rebuilt from fresh states.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.KitabooUnitsGridActivity;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ProgressBarHandler;
import it.dordalix.booktab.interfaces.ProgressBarInterface;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;

/**
*@class KitabooResourceListDialogFragment
*@description Fragment che mostra le risorse scaricabili di un capitolo
**/
public class KitabooResourceListDialogFragment extends BooktabBaseFragment implements ProgressBarInterface {
	 public static String fragmenttag = "RLDFragment";

	private Chapter mChapter;
	private String mVolumeId;
	private UnitResourceManager mUnitResourceManager;
	private LinearLayout	ll_list_resources;
	private LayoutInflater mInflater;

	/**
     * Handler per progress bar download
     */
    ProgressBarHandler mHandler = new ProgressBarHandler(this);

	public void setResources(Chapter chapter, String volumeId) {
		mChapter = chapter;
		mVolumeId = volumeId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = layoutInflater;
		View root = mInflater.inflate(R.layout.fragment_resources_list_dialog, container, false);
		ll_list_resources = (LinearLayout) root.findViewById(R.id.ll_list_resources);

		initFragmentLayouts();

		return root;
	}

	private void initFragmentLayouts(){
		if (mUnitResourceManager == null) {
			// Created lazily from mActivity, which comes from BooktabBaseFragment; addResource
			// repeats the check.
			mUnitResourceManager = new UnitResourceManager(mActivity);
		}
		
		// The base state is fetched once and passed to every row; rows are added only for files
		// the chapter has, in a fixed order.
		int resourceStateBook = mUnitResourceManager.getResourceStateNew(mVolumeId, mChapter.getId(), mChapter.getUuid(), "BASE");
		
		if(mChapter.getChapterPagesFile () != null){
			addResource("Sfogliabile", resourceStateBook);
		}
		
		if(mChapter.getChapterAudioFile () != null){
			addResource("Audio", resourceStateBook);
		}
		if(mChapter.getChapterVideoFile () != null){
			addResource("Video", resourceStateBook);
		}
		if(mChapter.getChapterOtherFile () != null){
			addResource("Materiali aggiuntivi", resourceStateBook);
		}
	}
	

	private void addResource(String resourceName, int resourceState){
		final LinearLayout ll_resource = (LinearLayout) mInflater.inflate(R.layout.fragment_resources_row_resource, ll_list_resources, false);

        final String finalResourceType;

        // Maps the row label to the type key used by UnitResourceManager; any other label maps to
        // "".
        if(resourceName.equals("Sfogliabile")){
			finalResourceType = "BASE";
		}else if(resourceName.equals("Audio")){
			finalResourceType = "AUDIO";
		}else if(resourceName.equals("Video")){
			finalResourceType = "VIDEO";
		}else if(resourceName.equals("Materiali aggiuntivi")){
			finalResourceType = "ALTRO";
		}else{
			finalResourceType = "";
		}
        if (mUnitResourceManager == null) {
			mUnitResourceManager = new UnitResourceManager(mActivity);
		}
		
        long resourceSize = mUnitResourceManager.getResourceTotalSize(mVolumeId, mChapter.getId(), mChapter.getUuid(), finalResourceType);
		int currentState = resourceState;
		// The base row reuses the state passed in, while the other rows query the state of their
		// own type.
		if(!resourceName.equals("Sfogliabile")){
			currentState = mUnitResourceManager.getResourceStateNew(mVolumeId, mChapter.getId(), mChapter.getUuid(), finalResourceType);
		}
		final View v_update = ll_resource.findViewById(R.id.v_update);
		final TextView tv_label = (TextView) ll_resource.findViewById(R.id.tv_label);
		tv_label.setText(resourceName);
		final Button btn_download = (Button) ll_resource.findViewById(R.id.btn_download);
		
		// Le risorse diverse dallo sfogliabile dipendono dallo stato della risorsa base
		if(resourceName != "Sfogliabile"){
			
			// Rows other than the base row lose their button unless the base state is 100; for
			// example, base 50 hides the audio button while the audio label is still styled by its
			// own state.
			if(resourceState != 100){
				btn_download.setVisibility(View.GONE);
			}
		}
		
        // State codes as logged: 0 not downloaded, 100 ready, 50 downloading, 25 queued, 125 needs
        // update, 150 needs upgrade, -1 error.
        switch (currentState) {
            case 0:
                Log.d("BOOKTAB","resourceState : RESOURCE_NOT_DOWNLOADED");
				tv_label.setTextColor(0xFFFFFFFF);
                break;

            case 100:
                Log.d("BOOKTAB","resourceState : RESOURCE_READY");
				tv_label.setTextColor(0xFF888888);
				btn_download.setEnabled(false);
			
				btn_download.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				btn_download.setBackgroundResource(R.drawable.button_grey);
				btn_download.setText("SCARICATO");

				break;

            case 50:
                Log.d("BOOKTAB","resourceState RESOURCE_DOWNLOADING");
                // Passes this fragment, so progress from the running download arrives through
                // setProgressBarValue.
                new DownloadingHandlerThread().downloadingThread(-1, finalResourceType, mVolumeId, mChapter.getId(), mChapter.getUuid(), mUnitResourceManager, this, null);
                btn_download.setEnabled(false);
                attachProgressbar(resourceName, ll_resource, tv_label.getId(), false);
                break;

            case 25:
                Log.d("BOOKTAB","resourceState : RESOURCE_QUEUED");
                btn_download.setEnabled(false);
               // A queued row gets an indeterminate bar until its first progress value arrives.
               attachProgressbar(resourceName, ll_resource, tv_label.getId(), true);
                break;

            case 125:
                Log.d("BOOKTAB","resourceState : RESOURCE_NEED_UPDATE");
                v_update.setVisibility(View.VISIBLE);
				tv_label.setTextColor(0xFFFFFFFF);
                break;

            case 150:
                Log.d("BOOKTAB","resourceState : RESOURCE_NEED_UPGRADE");
                v_update.setVisibility(View.VISIBLE);
                break;

            case -1:
                Log.d("BOOKTAB","ERRORE SU UNITRESOURCEMANAGER GETRESOURCE STATE");
                btn_download.setBackgroundColor(0xFFFF0000);
                break;
        }
        
		btn_download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				// Only a KitabooUnitsGridActivity host starts a download; with any other host the
				// tap does nothing.
				if (activity instanceof KitabooUnitsGridActivity) {
					// Avvio il download con il resource
					((KitabooUnitsGridActivity)activity).downloadResource(mChapter, null, finalResourceType);
					closefragment();
				}
			}
		});

		// This runs after the switch; rows in state 100 or -1 keep the text and background
		// set there.
		if(currentState != 100 && currentState != -1){
			// Shows the size from getResourceTotalSize for this row's type.
			btn_download.setText(FileUtil.humanReadableByteCount(resourceSize, true));
			btn_download.setBackgroundResource(R.drawable.button_green_darker);
		}
		
		LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ll_list_resources.addView(ll_resource, ll_params);
	}

	private void closefragment() {
		// Removes itself through the activity's fragment manager once the download has been handed
		// off.
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	 private void attachProgressbar(String resourceName, LinearLayout ll_resource, int viewId, boolean isIndeterminate) {
	        Log.d("BOOKTAB","attachProgressbar resourceName: " + resourceName);
	       ProgressBar pb_progress = (ProgressBar) ll_resource.findViewById(R.id.pb_progress);
	        pb_progress.setIndeterminate(isIndeterminate);
	        if (!isIndeterminate) {
	            pb_progress.setMax(100);
	            pb_progress.setProgress(0);
	        }
	        // setProgressBarValue finds the bar through this tag, for example "progress_Audio", so
	        // the name passed there must match the row label.
	        pb_progress.setTag("progress_"+resourceName);
	        pb_progress.setVisibility(View.VISIBLE);
	    }

	 /**
	     * Gestisce l'inserimento del progresso in ProgressBar Orizzontale
	     */
	    @Override
	    public void setProgressBarValue(String resourceName, int volumeProgress){
	        Log.d("BOOKTAB",getTag() + " setProgressBarValue " + volumeProgress);

			// Returns null when no bar carries that tag, and the update is then ignored.
			ProgressBar pb_progress = (ProgressBar) ll_list_resources.findViewWithTag("progress_"+resourceName);

			if (pb_progress != null){
				if (!pb_progress.isIndeterminate()) {
					pb_progress.setProgress(volumeProgress);
				} else {
					// The first progress value on a queued bar switches it to a determinate range
					// of 0 to 100.
					pb_progress.setIndeterminate(false);
					pb_progress.setMax(100);
					pb_progress.setProgress(0);
					pb_progress.setProgress(volumeProgress);
				}
			}
	    }

	    /**
	     * Una risorsa e' stata scaricata:
	     * ricostruisce le righe delle risorse.
	     */
	    @Override
	    public void onDownloadEnded(View v) {
			// Clears every row and re-queries each state, so a finished row shows SCARICATO and
			// the extra rows get their buttons once the base state reaches 100.
			ll_list_resources.removeAllViews();
			initFragmentLayouts();
	    }


	    /**
	     * La risorsa ha riscontrato un errore nel download
	     */
	    @Override
	    public void onDownloadFailed() {
			// A failed download rebuilds the list the same way, so the rows reflect whatever state
			// the manager now reports.
			ll_list_resources.removeAllViews();
			initFragmentLayouts();
	    }
}
