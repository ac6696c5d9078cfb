/*
 * Base fragment that keeps the hosting activity and the application object, cast to
 * BooktabApplication, in public fields for subclasses. The fields are refreshed on attach and
 * again on every resume.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

import it.dordalix.booktab.BooktabApplication;

public class BooktabBaseFragment extends Fragment {
    public BooktabApplication booktabApp;
    public Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mActivity = getActivity();
        booktabApp = getApp();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 the framework calls only this overload, so the fields are set here. On
        // newer levels the Context overload sets them.
        if (Build.VERSION.SDK_INT < 23) {
            this.mActivity = activity;
            booktabApp = getApp();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.mActivity = getActivity();
        booktabApp = getApp();
    }

    /**
     * Requires an attached fragment, because getActivity() returns null before attach and after
     * detach.
     */
    public BooktabApplication getApp() {
        return (BooktabApplication) getActivity().getApplication();
    }
}
