/*
 * Shows a progress bar for one resource download and removes itself when the download ends or
 * fails. In a ReloadSheetInterface activity it hides the activity's toolsbar while shown and shows
 * it again on end or failure. Progress values arrive through setProgressBarValue. When the
 * download ends it clicks the passed view or, failing that, the one from setCallbackView to resume
 * the pending action. With no view at all it asks the activity to reload its sheet.
 */
package it.dordalix.booktab.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import it.dordalix.booktab.R;
import it.dordalix.booktab.interfaces.ProgressBarInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.util.Log;

public class ResourceDownloadingFragment extends BooktabBaseFragment implements ProgressBarInterface {
    public static final String FRAGMENT_TAG_NAME = "f_resource_downloading";
    private String mResourceName;
    private LayoutInflater mInflater;
    private View mRoot;
    /**
     * Fallback view clicked on completion when onDownloadEnded receives null.
     */
    private View mCallbackView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        mRoot = inflater.inflate(R.layout.fragment_downloading_resource, container, false);
        if (this.mActivity instanceof ReloadSheetInterface) {
            this.mActivity.findViewById(R.id.toolsbar).setVisibility(View.GONE);
        }
        return mRoot;
    }

    public void setResourceType(String resourceName) {
        this.mResourceName = resourceName;

    }

    public void setCallbackView(View callbackView) {
        this.mCallbackView = callbackView;
    }

    public String getResourceType() {
        return this.mResourceName;
    }

    @Override
    public void setProgressBarValue(String resourceName, int progressValue) {
        // Updates before onCreateView find no root and are dropped.
        if (mRoot != null) {
            final ProgressBar progressBar = (ProgressBar) mRoot.findViewById(R.id.progressbar);
            if (progressBar != null) {
                // The first value switches an indeterminate bar to a 0..100 range; later values
                // only set progress.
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
    }

    @Override
    public void onDownloadEnded(View v) {
        Log.d("BOOKTAB", getTag() + " onDownloadEnded ");
        View test = v;
        // A passed view wins over the stored callback view.
        if (v == null && this.mCallbackView != null) {
            test = this.mCallbackView;
        }

        // The sheet reload happens only when no view is available to click.
        if (test == null && mActivity instanceof ReloadSheetInterface) {
            this.mActivity.findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
            ((ReloadSheetInterface) mActivity).loadSheet();
        } else if (test != null) {
            test.performClick();
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            // commitAllowingStateLoss lets removal proceed even if the activity has already saved
            // its state.
            ft.remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDownloadFailed() {
        Log.d(" onDownloadFailed ");
        if (mActivity instanceof ReloadSheetInterface) {
            this.mActivity.findViewById(R.id.toolsbar).setVisibility(View.VISIBLE);
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this).commitAllowingStateLoss();
        }
    }

    public boolean isAddedInterface() {
        return this.isAdded();
    }
}
