/*
 * Shows a progress bar while the resources of one unit or chapter are downloaded, then removes
 * itself. The caller passes the volume, unit or chapter, resource list and listener through
 * downloadResources before the fragment is attached. onAttach then binds ResourceDownloaderService
 * for a Volume, or calls startDownloads directly for any other non-null volume, which sends a
 * KitabooVolume to UnitDownloader. For a Volume, each resource becomes a MSG_START_DOWNLOAD
 * message, and the service's replies reach DownloadHandler, which drives the bar, the failure path
 * or completion. On completion the fragment removes itself, notifies the listener and asks the
 * activity to refresh; on failure it only removes itself.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.downloader.NotEnoughSpaceException;
import it.dordalix.booktab.downloader.ProgressListener;
import it.dordalix.booktab.downloader.UnitDownloader;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadSheetInterface;
import it.dordalix.booktab.manager.DownloadManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.service.ResourceDownloaderService;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ResourcesDownloadingFragment extends BooktabBaseFragment {

    public static final String FRAGMENT_TAG_NAME = "f_resources_downloading";

    /**
     * The handler keeps only a weak reference to this fragment, so replies queued after the
     * fragment is gone are dropped instead of keeping it alive.
     */
    private DownloadHandler mHandler = new DownloadHandler(this);

    /**
     * These fields are filled by downloadResources and read by onAttach, the start methods and
     * isCurrentResource.
     */
    private VolumeBase              mVolumeBase;
    private ArrayList<Resource>     mResources;
    private Chapter                 mChapter;
    private Volume.UnitV            mUnit;
    private String                  mChapterTitle;
    private String                  mChapterCaption;
    /**
     * unitId and unitBtbid come from the chapter when one is given, otherwise from the unit. They
     * go into every start message and into the DownloadManager entry; if both chapter and unit are
     * null they stay null.
     */
    private String                  unitId;
    private String                  unitBtbid;

    private View mRoot;
    private ProgressBar mProgressBar;

    private
        MenuFragmentInterface mCallback;
    private
        boolean mDownloaderBound;
    /**
     * Stays null until onServiceConnected and is cleared again on disconnect.
     * startDownloadResource sends through it, so Volume downloads can only start after the
     * connection exists.
     */
    Messenger
        mResourceService = null;
    /**
     * Passed as replyTo, so the service's progress and end messages arrive on mHandler.
     */
    final
        Messenger mMessenger = new Messenger(mHandler);
    private
        ResourceDownloadingListener mListener;
    /**
     * Created lazily because it needs the activity as context, which only exists once the fragment
     * is attached.
     */
    private UnitResourceManager mUnitResourceManager = null;

    private ServiceConnection
            mResourceDownloaderConnection = new ServiceConnection() {

            // Called when the connection with the service is established
            public void onServiceConnected(ComponentName className, IBinder service) {

                // Registration is sent before startDownloads so the service already knows where to
                // send progress when the first start request arrives.
                mResourceService = new Messenger(service);
                try {
                    // registration message
                    Message msg = Message.obtain(null, ResourceDownloaderService.MSG_REGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mResourceService.send(msg);
                    // With no resource list the fragment only logs and stays open with its bar,
                    // since nothing will send an end or failure message.
                    if (mResources!=null)
                    {
                        Log.d("Connesso, devo scaricare " + mResources.size() + " risorse");
                        startDownloads();

                    }
                    else {

                        Log.w("Connesso, ma risorse \u00e8 nullo!");

                    }

                } catch (RemoteException e) {
                }

            }

            // Called when the connection with the service disconnects unexpectedly
            public void onServiceDisconnected(ComponentName className) {
                Log.d("Fragment -> servizio Disconnesso");

                try {
                    // unregistration message
                    Message msg = Message.obtain(null, ResourceDownloaderService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mResourceService.send(msg);
                } catch (RemoteException e) {

                }
            // Cleared so that later code sees the service as not connected.
            mResourceService = null;
            }

        };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_downloading_resource, container, false);

        // Hides the activity's tool bar while this fragment is shown; nothing in this class makes
        // it visible again.
        if( mActivity instanceof ReloadSheetInterface ){
            View vTool = mActivity.findViewById(R.id.toolsbar);
            vTool.setVisibility(View.GONE);
        }


        mProgressBar = (ProgressBar)mRoot.findViewById(R.id.progressbar);
        return mRoot;
    }

    /**
     * Only stores state; the work starts in onAttach, so this must be called before the fragment
     * is attached. A chapter takes priority over a unit: with both given, unitId is the chapter's
     * unit id and the caption is the chapter caption, while a unit alone gives an empty caption.
     */
    public void downloadResources(VolumeBase pVolume, Volume.UnitV unit, Chapter chapter, ArrayList<Resource> resources, ResourceDownloadingListener listener)
    {
        this.mVolumeBase = pVolume;
        this.mUnit = unit;
        this.mChapter = chapter;

        if( this.mChapter!=null )
        {
            this.unitId = this.mChapter.getUnitId();
            this.unitBtbid = this.mChapter.getBtbid();
            this.mChapterCaption = this.mChapter.getChapterCaption();
            this.mChapterTitle = this.mChapter.getTitle();
        }
        else if( this.mUnit!=null )
        {
            this.unitId = this.mUnit.getId();
            this.unitBtbid = this.mUnit.getBtbid();
            this.mChapterCaption = "";
            this.mChapterTitle = this.mUnit.getTitle();
        }

        this.mResources = resources;
        this.mListener = listener;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement MenuFragmentInterface; doRefresh on it runs after a
            // completed download.
            mCallback = (MenuFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MenuFragmentInterface");
        }

        // A Volume must wait for the service connection, because its start messages go through the
        // bound Messenger.
        if (mVolumeBase instanceof Volume) {
            doBindDownloaderService();
        } else if (mVolumeBase != null) {
            startDownloads();
        } else {
            // Recreated by the system without its volume: nothing to follow, so it goes away
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDetach()
    {
        // Unbinds only if doBindDownloaderService marked the service as bound.
        doUnbindDownloaderService();
        super.onDetach();
    }

    /**
     * The resource type is not used, so the first MSG_END_DOWNLOAD for this unit ends the
     * fragment, even when several resources were requested.
     */
    private void downloadResourceCompleted(String resourceType) {
        onDownloadEnded();
    }

    static class DownloadHandler extends Handler {
        private final WeakReference<ResourcesDownloadingFragment> mTarget;

        DownloadHandler(ResourcesDownloadingFragment mDownloadingFragment) {
            mTarget = new WeakReference<ResourcesDownloadingFragment>(mDownloadingFragment);
        }
        @Override
        public void handleMessage(Message msg) {
            // The fragment may already have been collected, in which case the message is ignored.
            ResourcesDownloadingFragment mDownloadingFragment = mTarget.get();
            if (mDownloadingFragment == null){
                return;
            }

            // gestione dei messaggi
            Bundle b = msg.getData();
            String volId = b.getString("volumeId");
            String uId = b.getString("unitId");

            // Replies lacking a volume or unit id, or naming a different volume or unit, are
            // ignored so that other downloads do not move this bar.
            if (volId == null) {
                return;
            }

            if (uId == null) {
                return;
            }

            if (!mDownloadingFragment.isCurrentResource(volId, uId)) {
                return;
            }
            switch (msg.what) {
                // Progress runs 0-100; a failed and an aborted download both mean failure and
                // show a toast; an ended download means a resource finished.
                case ResourceDownloaderService.MSG_PROGRESS_DOWNLOAD: {
                    int value = b.getInt("progress");
                    mDownloadingFragment.setProgressBarValue(value);
                    break;
                }
                case ResourceDownloaderService.MSG_ABORT_DOWNLOAD:
                case ResourceDownloaderService.MSG_FAILED_DOWNLOAD: {
                    mDownloadingFragment.onDownloadFailed(true);
                    break;
                }
                case ResourceDownloaderService.MSG_END_DOWNLOAD: {
                    String resourceType = b.getString("resourceType");
                    mDownloadingFragment.downloadResourceCompleted(resourceType);
                    break;
                }
            }
        }
    };

    /**
     * Compares the message ids with the volume ISBN and the unit id. The unit is checked before
     * the chapter, the reverse of downloadResources; for example, unit id "u1" with a matching
     * ISBN returns true, and with neither unit nor chapter the result is false.
     */
    private boolean isCurrentResource(String vId, String uId) {
        boolean b = false;
        if (mUnit != null) {
            if ((mVolumeBase.getIsbn().equals(vId)) && (mUnit.getId().equals(uId))) {
                b = true;
            }
        } else if (mChapter != null) {
            if ((mVolumeBase.getIsbn().equals(vId)) && (mChapter.getUnitId().equals(uId))) {
                b = true;
            }
        }
        return b;
    }

    /**
     * The first update switches the bar from indeterminate to a 0–100 scale. For example, a first
     * value of 40 sets max 100, resets to 0 and then shows 40, and later values are set directly.
     */
    private void setProgressBarValue(int progress) {
        // Aggiornamento ProgressBar
        if (mProgressBar != null) {
            if (!mProgressBar.isIndeterminate()) {
                mProgressBar.setProgress(progress);
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setMax(100);
                mProgressBar.setProgress(0);
                mProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * For a Volume, it sums each resource's size from UnitResourceManager and registers that total
     * with DownloadManager under the ISBN and unitId before sending one start message per
     * resource. This path reads mUnit, so a Volume download needs a unit.
     */
    private void startDownloads() {

        // start scaricamento File
        if (mUnitResourceManager == null) {
            mUnitResourceManager = new UnitResourceManager(getActivity());
        }

        long totalSize = 0;

        DownloadManager dm = DownloadManager.getInstance();
        if (mVolumeBase instanceof Volume) {
            for (int i = 0; i < mResources.size(); i++) {
                totalSize += mUnitResourceManager.getResourceTotalSize(mVolumeBase.getIsbn(), mUnit.getId(),mUnit.getBtbid(), mResources.get(i).getType());
            }
        }
        else if( mVolumeBase instanceof KitabooVolume )
        {

            // Kitaboo downloads bypass the service and DownloadManager entirely and return here.
            this.startDownloadKitaboo();
            return;
        }
        dm.addUnit(mVolumeBase.getIsbn(), unitId, totalSize);
        for (int i = 0; i < mResources.size(); i++) {
            startDownloadResource(mResources.get(i));
        }
    }


    /**
     * Collects the resource types and hands them to UnitDownloader together with the application's
     * session id and the unit's ids, caption and title.
     */
    private void startDownloadKitaboo()
    {
        ArrayList<String> resourcesType = new ArrayList<String>();
        for( Resource r : mResources )
        {
            resourcesType.add(r.getType());
        }

        UnitDownloader ud = UnitDownloader.getInstance(this.mActivity, ((BooktabApplication)getActivity().getApplication()).getSessionId());
        ud.downloadResources(this.mVolumeBase.getIsbn(), this.unitId, this.unitBtbid, this.mChapterCaption, this.mChapterTitle, "kitaboo", resourcesType, new ProgressListener()
        {

            @Override
            public void onStart()
            {
            }

            @Override
            public void onProgress(int progress)
            {
                // Progress is applied directly, while end and error below are posted to the main
                // looper so that fragment transactions and UI work run on the UI thread whatever
                // thread the downloader calls back on.
                setProgressBarValue(progress);
            }

            @Override
            public void onEnd()
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        onDownloadEnded();
                    }
                });

            }

            @Override
            public void onError(final Exception e)
            {
                new Handler( Looper.getMainLooper()).post( new Runnable(){

                    @Override
                    public void run()
                    {
                        // Lack of space shows a dialog with the exception message instead of the
                        // generic toast; any other error shows the toast.
                        if( e instanceof NotEnoughSpaceException )
                        {
                            onDownloadFailed(false);

                            DialogUtil.dialogBuilder(ResourcesDownloadingFragment.this.getActivity(), "ATTENZIONE", e.getMessage(), new DialogUtil.dialogCallback()
                            {

                                @Override
                                public void onNegativePressed()
                                {
                                }

                                @Override
                                public void onOkPressed()
                                {
                                }
                            }, true, true);
                        }
                        else
                        {
                            onDownloadFailed(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * Builds the start request: volume ISBN, the plus-book value only for a Volume, unit ids and
     * the resource type and label.
     */
    private void startDownloadResource(Resource res) {
        if (mUnitResourceManager == null) {
            mUnitResourceManager = new UnitResourceManager(getActivity());
        }

        Message msg = new Message();
        // download start request
        msg.what = ResourceDownloaderService.MSG_START_DOWNLOAD;
        Bundle b = new Bundle();
        b.putString("volumeId", mVolumeBase.getIsbn());
        if (mVolumeBase instanceof Volume) {
            b.putString("volumePlus", ((Volume) mVolumeBase).getPlusbook());
        }
        b.putString("unitId", unitId);
        b.putString("unitBtbid", unitBtbid);
        b.putString("resourceType", res.getType());
        b.putString("resourceLabel", res.getLabel());
        msg.setData(b);
        try {
            mResourceService.send(msg);
            // Runs only when the send did not throw; it stores state 25 for this resource. A
            // RemoteException is logged and leaves the state unchanged.
            mUnitResourceManager.updateResourceState(mVolumeBase.getIsbn(), unitId, unitBtbid, res.getType(), 25);
        } catch (RemoteException e) {
            Log.e("BOOKTAB",e.getMessage(), e);
        }
    }

    /**
     * Removal uses commitAllowingStateLoss so that it still works after the activity has saved its
     * state. The listener is notified only when a FragmentManager is still available, while
     * doRefresh runs whenever the callback is set.
     */
    private void onDownloadEnded() {
        Log.d("BOOKTAB", getTag() +" MAZ onDownloadEnded " );
        FragmentManager fm = getFragmentManager();
        if( fm!=null ) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();

            if( mListener!=null ) {
                mListener.onDownloadComplete();
            }else {
                Log.d("MAZ onDownloadEnded mListener E' NULLO!!!");
            }
        }
        if (mCallback != null) {
            mCallback.doRefresh();
        }
    }

    /**
     * The flag controls only the toast; removal happens either way. The no-space path passes false
     * because it shows its own dialog.
     */
    private void onDownloadFailed(boolean mostraMessaggio) {
        Log.d(" onDownloadFailed ");
        if (mostraMessaggio) {
            Toast.makeText(getActivity(), "Si \u00e8 verificato un errore nel downoad della risorsa", Toast.LENGTH_SHORT).show();
        }
        FragmentManager fm = getFragmentManager();
        if( fm!=null ) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }

    }

    /**
     * Binds through the application context, and doUnbindDownloaderService unbinds through the
     * same context, which the pairing requires. The flag is set as soon as bindService is called,
     * before the connection exists.
     */
    protected void doBindDownloaderService() {
        if (mVolumeBase instanceof Volume) {
            // Perform the binding
            getActivity().getApplicationContext().bindService(new Intent(getActivity(), ResourceDownloaderService.class),mResourceDownloaderConnection, Context.BIND_AUTO_CREATE);
            mDownloaderBound = true;
        }
    }

    protected void doUnbindDownloaderService() {
        if (mDownloaderBound) {
            Log.d("Fragment Disconnesso");
            getActivity().getApplicationContext().unbindService(mResourceDownloaderConnection);
            mDownloaderBound = false;
        }
    }

    /**
     * Implemented by the caller of downloadResources to learn that the unit's resources finished
     * downloading.
     */
    public interface ResourceDownloadingListener {
        public void onDownloadComplete();
    }
}
