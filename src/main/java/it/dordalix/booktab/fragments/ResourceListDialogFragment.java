/*
 * Builds one row per resource of a unit, showing its label, its size on the download button and
 * styling that depends on its download state, and rebuilds every row when a download ends or
 * fails. setResources must be called before onCreateView, because initFragmentLayouts reads mUnit.
 * The download button delegates to UnitsGridActivity.downloadResource. Progress bars are tagged
 * "progress_" plus the resource type, so setProgressBarValue finds a row's bar by tag. A row whose
 * state is downloading starts a DownloadingHandlerThread that reports back to this fragment.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.UnitsGridActivity;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.ProgressBarHandler;
import it.dordalix.booktab.interfaces.ProgressBarInterface;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;

public class ResourceListDialogFragment extends BooktabBaseFragment implements ProgressBarInterface {
    public static String fragmenttag = "RLDFragment";
    /**
     * Handler created with this fragment as its ProgressBarInterface target.
     */
    ProgressBarHandler mHandler = new ProgressBarHandler(ResourceListDialogFragment.this);
    private LayoutInflater mInflater;
    private Volume.UnitV mUnit;
    private String mVolumeId;
    /**
     * Row container; setProgressBarValue searches it by tag and the download callbacks clear it.
     */
    private LinearLayout ll_list_resources;
    private UnitResourceManager mUnitResourceManager;

    public void setResources(Volume.UnitV unit, String volumeId) {
        this.mUnit = unit;
        this.mVolumeId = volumeId;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate from the base fragment's mActivity, before onCreateView needs it for
        // sizes and states.
        mUnitResourceManager = new UnitResourceManager(mActivity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        final View rootView = inflater.inflate(R.layout.fragment_resources_list_dialog, container, false);
        ll_list_resources = (LinearLayout) rootView.findViewById(R.id.ll_list_resources);
        initFragmentLayouts();
        return rootView;
    }

    private void initFragmentLayouts() {
        // Every resource adds a row, but rows whose type is null keep the layout's default
        // contents and get no listener.
        for (final Resource r : mUnit.getResources()) {
            LinearLayout rowResource = (LinearLayout) mInflater.inflate(R.layout.fragment_resources_row_resource, ll_list_resources, false);
            // Size and state are queried per resource on each rebuild, so a finished download
            // shows its new state.
            final long totalSize = mUnitResourceManager.getResourceTotalSize(mVolumeId, mUnit.getId(), mUnit.getBtbid(), r.getType());
            int resourceState = mUnitResourceManager.getResourceStateNew(mVolumeId, mUnit.getId(), mUnit.getBtbid(), r.getType());
            final String res = r.getLabel();
            final String resourceType = r.getType();
            if (resourceType != null) {
                Log.d("BOOKTAB", "resoure label: " + res);
                final View rowUpdate = rowResource.findViewById(R.id.v_update);
                final TextView labelRes = (TextView) rowResource.findViewById(R.id.tv_label);
                labelRes.setText(res);
                final Button buttonDownload = (Button) rowResource.findViewById(R.id.btn_download);
                buttonDownload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing unless the host is a UnitsGridActivity.
                        Activity fa = getActivity();
                        if (fa instanceof UnitsGridActivity) {
                            ((UnitsGridActivity) fa).downloadResource(mUnit, r, true);
                        }
                    }
                });

                buttonDownload.setText(FileUtil.humanReadableByteCount(totalSize, true));
                // Sets the default green style; manageResourceState may then change it for the
                // current state.
                buttonDownload.setBackgroundResource(R.drawable.button_green_darker);
                // check resource state
                manageResourceState(rowResource, resourceType, rowUpdate, buttonDownload, labelRes, resourceState, r);

            }
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll_list_resources.addView(rowResource, lp);
        }
    }

    private void closefragment() {
        Activity a = getActivity();
        FragmentManager fm = a.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this).commit();
    }

    private boolean manageResourceState(LinearLayout rowResource, final String resourceType, final View rowUpdate, Button buttonDownload, TextView labelRes, int resourceState, final Resource r) {
        // A non-null result means other resources of the unit need updating, and in most states
        // that hides this row's download button.
        String oheNeedUpdate = mUnitResourceManager.otherResourcesNeedUpdate(r, this.mUnit, mVolumeId);
        // Each case matches the state named in its log line. For example, state 100 with no other
        // resource needing update greys the label and shows a disabled grey button reading
        // "SCARICATO".
        switch (resourceState) {
            case 0:
                Log.d("BOOKTAB", "resourceState : RESOURCE_NOT_DOWNLOADED");
                labelRes.setTextColor(Color.WHITE);
                if (oheNeedUpdate != null) {
                    buttonDownload.setVisibility(View.INVISIBLE);
                }
                break;
            case 100:
                Log.d("BOOKTAB", "resourceState : RESOURCE_READY");
                if (oheNeedUpdate != null) {
                    buttonDownload.setVisibility(View.INVISIBLE);
                } else {
                    labelRes.setTextColor(Color.GRAY);
                    buttonDownload.setEnabled(false);
                    buttonDownload.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    buttonDownload.setBackgroundResource(R.drawable.button_grey);
                    buttonDownload.setText("SCARICATO");
                }
                break;
            case 25:
                Log.d("BOOKTAB", "resourceState : RESOURCE_QUEUED");
                buttonDownload.setEnabled(false);
                // A queued resource gets an indeterminate bar until its first progress value
                // arrives.
                attachProgressbar(resourceType, rowResource, labelRes.getId(), true);
                break;
            case 50:
                Log.d("BOOKTAB", "resourceState RESOURCE_DOWNLOADING");
                // A download already in progress starts a handler thread that sends progress and
                // completion back to this fragment.
                new DownloadingHandlerThread().downloadingThread(-1, resourceType, mVolumeId, mUnit, mUnitResourceManager, this, null);
                buttonDownload.setEnabled(false);
                attachProgressbar(resourceType, rowResource, labelRes.getId(), false);
                break;
            case 125:
                Log.d("BOOKTAB", "resourceState : RESOURCE_NEED_UPDATE");
                if (oheNeedUpdate != null) {
                    buttonDownload.setVisibility(View.INVISIBLE);
                }
                labelRes.setTextColor(Color.WHITE);
                rowUpdate.setVisibility(View.VISIBLE);
                break;
            case 150:
                Log.d("BOOKTAB", "resourceState : RESOURCE_NEED_UPGRADE");
                if (oheNeedUpdate != null) {
                    buttonDownload.setVisibility(View.INVISIBLE);
                }
                rowUpdate.setVisibility(View.VISIBLE);
                break;
            // The manager returns -1 on error, and the button turns red.
            case -1:
                Log.d("BOOKTAB", "ERRORE SU UNITRESOURCEMANAGER GETRESOURCE STATE");
                buttonDownload.setBackgroundColor(Color.RED);
                break;
            default:
                break;
        }
        return false;
    }

    private void attachProgressbar(final String res, LinearLayout rowResource, int labelId, boolean indeterminate) {
        Log.d("BOOKTAB", "attachProgressbar resourceName: " + res);
        // pb_progress is hidden until a queued or downloading state calls this method.
        final ProgressBar progressBar = (ProgressBar) rowResource.findViewById(R.id.pb_progress);

        progressBar.setIndeterminate(indeterminate);
        if (!indeterminate) {
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        // The tag ties the bar to its resource type; setProgressBarValue rebuilds the same string
        // to find it.
        progressBar.setTag("progress_" + res);
        progressBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void setProgressBarValue(String res, int progressValue) {
        Log.d("BOOKTAB", getTag() + " setProgressBarValue " + progressValue);
        // Returns null when no bar with this tag is attached, and the update is then ignored.
        final ProgressBar progressBar = (ProgressBar) ll_list_resources.findViewWithTag("progress_" + res);
        if (progressBar != null) {
            // The first value switches a queued bar from indeterminate to a 0..100 range.
            if (!(progressBar.isIndeterminate()))
                progressBar.setProgress(progressValue);
            else {
                progressBar.setIndeterminate(false);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                progressBar.setProgress(progressValue);
            }
        }
    }

    @Override
    public void onDownloadEnded(View v) {
        // Rebuilds every row so each resource shows its new state after a download ends.
        ll_list_resources.removeAllViews();
        initFragmentLayouts();
    }

    @Override
    public void onDownloadFailed() {
        // Failure also rebuilds, so the failed row reflects whatever state the manager now
        // reports.
        ll_list_resources.removeAllViews();
        initFragmentLayouts();
    }
}
