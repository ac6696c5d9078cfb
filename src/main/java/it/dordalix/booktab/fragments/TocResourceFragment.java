/*
 * Shows the resources of one resource index of a unit as a grid, lets the user open them, and
 * fetches missing zip packages and poster images. The host supplies the volume, unit and index
 * through setResource or saved state. onCreateView builds the frame and schedules initView, which
 * parses the spine, binds a ResourceAdapter and runs checkNeedDownload. Missing zips are gathered
 * into resource2bDownloaded and downloaded through the host VolumeBaseActivity, whose completion
 * callback reruns checkNeedDownload. The adapter queues posters into a DownloadFilesTask that
 * drains a shared queue off the UI thread and writes each bitmap back to its grid cell on the UI
 * thread.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.activity.MapsActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.TocClickedEvent;
import it.dordalix.booktab.analytic.events.userinteraface.TocResourceViewEvent;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ProgressBarInterface;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.provider.BooktabApiAAHCProvider;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.resourceIndex;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.Html;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.SpineParser;
import it.dordalix.booktab.xml.SpineParserBT;
import it.dordalix.booktab.xml.VolumeParser;
import it.fluidware.aahc.impl.FileResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host activity must implement MenuFragmentInterface, and the download paths also cast it to
 * VolumeBaseActivity.
 */
public class TocResourceFragment extends BooktabBaseFragment implements ReloadableFragment, ProgressBarInterface {


    public static final String FRAGMENT_TAG_NAME = "f_book_toc_resource";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and onCreateView.
     */
    private static final String EXTRA_VOLUMEID = "extraVolumeId";
    private static final String EXTRA_UNITID = "extraUnitId";
    private static final String EXTRA_RESOURCEID = "extraResourceId";
    /**
     * Entries of the selected resource index, filled in initView and shared by the adapter and
     * checkNeedDownload, so checkNeedDownload must not run before initView has set it.
     */
    private ArrayList<resourceBase> mResources;
    private LayoutInflater mInflater;
    private GridView mGridResources;
    private Context mContext;
    private View mRootView;
    private MenuFragmentInterface mCallback;
    /**
     * Created when the fragment object is constructed, so it is bound to that thread's looper;
     * used only to set the blurred cover.
     */
    private Handler mPostHandler = new Handler();
    private String mVolumeId;
    private String mUnitId;
    /**
     * Btbid of the unit matched in initView, sent with every state query and download request;
     * null until a unit matches.
     */
    private String mUnitBtbid;
    private unit mUnit;
    /**
     * Position in the unit's list of resource indexes that initView displays.
     */
    private int mResourceIdx;
    private UnitResourceManager mUnitResourceManager;
    /**
     * The instance queried for zip states, both in checkNeedDownload and on grid clicks.
     */
    private UnitResourceManager mResourceManager;

    /**
     * Zip names already evaluated by checkNeedDownload; never cleared, so each zip is evaluated at
     * most once per fragment instance.
     */
    private ArrayList<String> resourceChecked = new ArrayList<String>();
    /**
     * Zip names found below state 100; only ever appended to, and read by doDownloadResources.
     */
    private ArrayList<String> resource2bDownloaded = new ArrayList<String>();
    /**
     * Created lazily on the first poster download and reused for all later ones.
     */
    private DownloadFilesTask mDownloadFilesTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.tagFiltering("");

        // mContext comes from onAttach, which the platform runs before onCreate.
        mUnitResourceManager = new UnitResourceManager(mContext);

        // Only the volume id is restored here; the unit and index are restored in onCreateView.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_VOLUMEID)) {
                mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
            }

        }
        mResourceManager = new UnitResourceManager(mContext);
    }

    /**
     * Call before the fragment is shown; values saved in a Bundle later take precedence when the
     * fragment is recreated.
     */
    public void setResource(String volumeId, String unitId, int indexFile) {
        mVolumeId = volumeId;
        mUnitId = unitId;
        mResourceIdx = indexFile;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        mInflater = inflater;
        Log.tagFiltering("");
        if (savedInstanceState != null) {


            // Saved values override anything given through setResource, so a recreated fragment
            // shows the same index.
            mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
            mUnitId = savedInstanceState.getString(EXTRA_UNITID);
            mResourceIdx = savedInstanceState.getInt(EXTRA_RESOURCEID);

        }

        View rootView;
        rootView = inflater.inflate(R.layout.fragment_toc_resources,
                container, false);
        mRootView = rootView;
        // Falls back to the host's current volume when neither setResource nor saved state
        // supplied one.
        if (mVolumeId == null) {
            mVolumeId = mCallback.getVolumeId();
        }
        Volume volume = (Volume) mCallback.getVolume();

        if (volume != null) {
            volume.setBlurredCover((ImageView) rootView.findViewById(R.id.iv_toc_cover), mPostHandler);
        }

       mGridResources = (GridView) rootView.findViewById(R.id.resourcesgrid);



        // Stops any attached audio player fragment, then puts a TocFragment, flagged as returning
        // from here, into the same left submenu container.
        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.tagFiltering("");
                Fragment f = getFragmentManager().findFragmentByTag("bt_fragment_player");
                if (f != null) {
                    AudioPlayerFragment player = (AudioPlayerFragment) f;
                    player.stopAudio();
                }
                TocFragment fragment = new TocFragment();
                fragment.setVolumeId(mVolumeId);
                fragment.setReturningFromTRF(true);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replace whatever is in the left submenu with this fragment
                transaction.replace(R.id.vgsubmenu_left, fragment, "f_book_toc");

                // Commit the transaction
                transaction.commit();
        }});

        // Defers initView so that onCreateView can return the inflated view first.
        Runnable waitFileCopy = new Runnable() {
            @Override
            public void run() {

                Runnable waiter = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(" XXXXXXXXXX initView");
                        initView();
                    }
                };

                new Handler().postDelayed(waiter, 200);

            }};

        Log.d(" XXXXXXXXXX pre thread run");
        // Calling run rather than start executes waitFileCopy on the current thread, so the new
        // Handler uses this thread's looper and initView runs there about 200 ms later.
        new Thread(waitFileCopy).run();
        Log.d(" XXXXXXXXXX post thread run");



        return rootView;
    }

    /**
     * Returns early for Kitaboo volumes, when the spine fails to initialise, or when no unit id
     * equals mUnitId; in those cases the loading indicator stays visible and no adapter is set.
     */
    private void initView() {
        Log.tagFiltering("");





        VolumeManager volumeManager = new VolumeManager(getActivity());
        VolumeBase volumeBase = volumeManager.getVolume(mVolumeId);
        resourceIndex res = null;

        if (volumeBase instanceof KitabooVolume) {
            Log.tagFiltering("TODO GESTIRE CASO KITABOO");
            return;
        }

        SpineParser sp = null;
        if (volumeBase instanceof Volume) {
            VolumeParser vpr = new VolumeParser(getActivity(), mVolumeId, true, true);
            Volume volume = vpr.getVolume();
            // The volume's toc entry names the spine file that SpineParserBT reads.
            File f = volumeManager.getFile(mVolumeId, volume.getToc());
            sp = new SpineParserBT(f, volume);
        }

        if (sp.init()) {

            for (unit u : sp.getSpine().getUnits()) {
                if (u.getId().equals(mUnitId)) {
                    mUnitBtbid = u.getBtbid();
                    mUnit = u;
                    // mResourceIdx must be a valid position in this unit's list, otherwise get
                    // throws.
                    res = u.getResourceIndexes().get(mResourceIdx);
                    TextView title = (TextView) mRootView.findViewById(R.id.resourceTitle);
                    title.setText(res.getLabel());
                    break;
                }
            }


        }
        if (res == null) return;
        mResources = res.getResources();
        ResourceAdapter gridResources = new ResourceAdapter(mResources);
        mGridResources.setAdapter(gridResources);

        // The spinner is hidden and the grid shown only once the adapter is in place.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                mGridResources.setVisibility(View.VISIBLE);
            }
        });


        // Runs after mResources is assigned because checkNeedDownload iterates it.
        checkNeedDownload();

        // Records session, connectivity, volume, unit btbid and the index label as a view event.
        TocResourceViewEvent tocResourceViewEvent = new TocResourceViewEvent(booktabApp.getSessionId(), booktabApp.getInternetHelper().checkConnectivity(), mVolumeId, mUnit.getBtbid(), res.getLabel());
        EventListener eventListener = EventListener.getInstance(mContext);
        eventListener.queue(tocResourceViewEvent);

    }

    /**
     * Shows the download button when a not-yet-evaluated zip is below state 100. Example: zips A
     * at 100 and B at 40 put only B into resource2bDownloaded and show the button; after the
     * download the rerun skips both as already checked, the flag stays false and the button is
     * hidden.
     */
    public void checkNeedDownload() {
        boolean resourcesNeedDownload = false;

        ArrayList<String> resZip;
        for (int i = 0; i < mResources.size(); i++) {
            resZip = mResources.get(i).getZipResources();
            if (resZip == null) continue;
            for (String s : resZip) {

                if (s != null && !"".equals(s)) {
                    if (resourceChecked.contains(s)) continue;
                    // Any state below 100 is treated as not downloaded.
                    if (mResourceManager.getResourceStateNew(mVolumeId, mUnitId, mUnitBtbid, s) < 100) {
                        resource2bDownloaded.add(s);
                        resourcesNeedDownload |= true;
                    }
                    resourceChecked.add(s);
                }
            }
        }

        // A fresh listener is installed on each positive check, replacing any earlier one.
        if (resourcesNeedDownload) {
            Log.tagFiltering("NE AVEVO PROPRIO BISOGNO");
            mRootView.findViewById(R.id.btn_download).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDownloadResources();
                }
            });
        } else {
            Log.tagFiltering("NON NE HO BISOGNO, FILA");
            mRootView.findViewById(R.id.btn_download).setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Resolves pending zip names to Resource objects of the host's unit, each preceded by its
     * dependencies, and passes the list to the host activity. If any name or dependency cannot be
     * resolved, it shows a toast and requests nothing. The list is not deduplicated, so a
     * dependency shared by two resources appears twice.
     */
    private void doDownloadResources() {

        Volume volume = (Volume) mCallback.getVolume();
        Volume.UnitV unit = volume.getUnit(mUnitId);

        ArrayList<Resource> selectedResources = new ArrayList<Resource>();


        for (String r2d : resource2bDownloaded) {
            Resource res = unit.getResource(r2d);
            if (res == null) {
                Toast.makeText(mContext, "Impossibile recuperare risorsa " + r2d, Toast.LENGTH_SHORT).show();
                return;
            }

            ArrayList<String> deps = res.getDependencies();
            for (String dep : deps) {
                Resource r = unit.getResource(dep);
                if (r == null) {
                    Toast.makeText(mContext, "Impossibile recuperare risorsa " + dep, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("Aggiungo dipendenza: " + dep);
                selectedResources.add(r);
            }


            selectedResources.add(res);
        }

        VolumeBaseActivity vba = (VolumeBaseActivity) mCallback;
        // On completion checkNeedDownload runs again to update the download button.
        vba.doDownloadResources(mUnit, selectedResources, new ResourcesDownloadingFragment.ResourceDownloadingListener() {
            @Override
            public void onDownloadComplete() {
                checkNeedDownload();
            }
        });
    }

    /**
     * Requests the packages of one tapped resource through the host, then reruns checkNeedDownload
     * to refresh the download button.
     */
    private void askDownloadResources(resourceBase rb) {
        Log.tagFiltering("DAL TOC FRAGMENT, MA COSA VUOI SCARICARE? EH?");

        VolumeBaseActivity vba = (VolumeBaseActivity) mCallback;
        vba.doDownloadResource(mUnit, rb, new ResourcesDownloadingFragment.ResourceDownloadingListener() {
            @Override
            public void onDownloadComplete() {
                Log.tagFiltering("E ORA CHE HO FINITO IL DOWNLOAD, CHECKNEEDDOWNLOAD, OK?");
                checkNeedDownload();
            }
        });
    }


    /**
     * Returns null for null input; otherwise trims the text and parses it with the app's Html
     * helper so markup in titles renders as styled text.
     */
    private Spanned getTitleContent(String titleContent) {
        if (titleContent == null) return null;

        titleContent = titleContent.trim();

        Spanned spanned = Html.fromHtml(titleContent);

        return spanned;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the three values that onCreate and onCreateView read back.
        outState.putString(EXTRA_VOLUMEID, mVolumeId);
        outState.putString(EXTRA_UNITID, mUnitId);
        outState.putInt(EXTRA_RESOURCEID, mResourceIdx);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Checks the base class's mActivity rather than the context argument; a host without
        // MenuFragmentInterface fails here with ClassCastException.
        if (!(mActivity instanceof MenuFragmentInterface)) {
            throw new ClassCastException(mActivity.toString()
                    + " must implemenet MenuFragmentInterface");
        }
        mCallback = (MenuFragmentInterface) mActivity;
    }

    /**
     * On releases before M this overload sets the callback and uses the application context; from
     * M on it leaves that to onAttach(Context), which uses the context it receives.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                mCallback = (MenuFragmentInterface) activity;
                mContext = getActivity().getApplicationContext();
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement MenuFragmentInterface");
            }
        }
    }

    /**
     * Only refreshes mVolumeId from the host; the displayed grid is not rebuilt.
     */
    @Override
    public void reload() {
        Log.d("TOC RELOAD FRAGMENT");
        mVolumeId = mCallback.getVolumeId();
    }

    private void stopLoading() {
        mRootView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        mGridResources.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadEnded(View mV) {
        // isAdded keeps late download callbacks from touching views of a detached fragment.
        if (isAdded()) {


            stopLoading();
            // Fades the download button to transparent without changing its visibility.
            mRootView.findViewById(R.id.btn_download).animate().alpha(0);
        }
    }

    @Override
    public void onDownloadFailed() {
        if (isAdded()) {
            stopLoading();
            Toast.makeText(mContext, "Fallito scaricamento risorse..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The intent is started through the fragment's mContext field, not the parameter of the same
     * name.
     */
    private void openMapsActivity(Context mContext, String widgetData1, String widgetData2, String widgetData3, String widgetData4, String widgetData5, String widgetData6) {
        Intent intent_m = MapsActivity.getActionHandlerForMap(mContext, widgetData1,widgetData2
                , widgetData3, widgetData4, widgetData5, widgetData6, null);
        TocResourceFragment.this.mContext.startActivity(intent_m);
    }

    /**
     * Without connectivity the item is dropped with a toast; the adapter has already recorded the
     * poster in its checked list, so that adapter does not request it again.
     */
    public void downloadImage(ImageObject item) {

        if (!mCallback.getBooktabApplication().getInternetHelper().checkConnectivity()) {
            Toast.makeText(mContext, "Alcune immagini non sono disponibili offline, per visualizzarle è necessario che il tablet sia connesso ad internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mDownloadFilesTask == null) {
            mDownloadFilesTask = new DownloadFilesTask();
        }
        // addItem may drain the whole queue on the thread that calls it, so it is moved off the
        // caller's thread.
        Runnable waiter = new Runnable() {

            @Override
            public void run() {
                mDownloadFilesTask.addItem(item);
            }
        };

        Thread t = new Thread(waiter);
        t.start();

    }

    @Override
    public void setProgressBarValue(String resId, int value) {
    }

    /**
     * Poster download queue. The first caller whose run finds no active drain processes items on
     * its own thread until the queue is empty; callers arriving meanwhile only enqueue and return,
     * leaving their items to that drain.
     */
    private class DownloadFilesTask {

        private BlockingQueue<ImageObject> mQueue;
        private BooktabApiAAHCProvider mWebServiceProvider;
        private DownloadFilesTask _this;

        /**
         * True while no drain is active; together with running it keeps a second drain from
         * starting.
         */
        private boolean downloaderTerminated = true;


        DownloadFilesTask() {
            mQueue = new LinkedBlockingQueue<ImageObject>();
            mWebServiceProvider = new BooktabApiAAHCProvider(mContext);
        }

        private boolean running = false;

        public void run() {
            if (running || !downloaderTerminated) return;
            downloaderTerminated = false;

            Runnable runner = new Runnable() {

                @Override
                public void run() {

                    running = true;

                    try {
                        while (running) {

                            try {
                                // remove throws NoSuchElementException on an empty queue, which
                                // ends the drain.
                                final ImageObject item = mQueue.remove();
                                final File itemFile = item.file;
                                // The parent directory is created first so the response can write
                                // the file.
                                if (!itemFile.getParentFile().exists()) {
                                    itemFile.getParentFile().mkdirs();
                                }

                                // Sends volume id, unit btbid, poster path and modifiedAt, which
                                // stays 0 when no local copy existed.
                                mWebServiceProvider.getResource(new FileResponse(itemFile) {
                                    @Override
                                    public void done(File file) {

                                        if (null != file && file.exists()) {
                                            Log.d("Salvata immagine in " + file.getAbsolutePath() + "\nrelative path is " + item.path);
                                            Activity activity = TocResourceFragment.this.getActivity();
                                            if (activity == null) return;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Grid cells are recycled, so the bitmap is applied
                                                    // only if the ImageView's tag still equals this
                                                    // poster's path; otherwise the cell now shows
                                                    // another resource.
                                                    if(item.reference !=null && item.reference.getTag().equals(item.path)) {
                                                        item.reference.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                        item.reference.setImageBitmap(ImageUtil.getBitmapFromFile(file.getAbsolutePath()));
                                                    }
                                                }
                                            });

                                        } else {
                                            Log.d("file : " + file);
                                        }
                                    }
                                }, null, mVolumeId, mUnitBtbid, item.path, item.modifiedAt);

                            } catch (NoSuchElementException e) {
                                running = false;
                            }


                        }

                    } catch (Exception e) {
                        // Any other exception also stops the loop, and finally marks the drain as
                        // ended in every case.
                        running = false;
                    } finally {
                        downloaderTerminated = true;
                    }
                }
            };

            Thread t = new Thread(runner);
            // run executes the loop on the calling thread, which here is the thread started in
            // downloadImage.
            t.run();
        }


        /**
         * contains relies on equals, which ImageObject does not override, so only the same
         * instance counts as a duplicate.
         */
        public void addItem(ImageObject item) {
            //test if item is contained inside the queue
            if (this.mQueue.contains(item)) return;

            this.mQueue.add(item);
            this.run();
        }

        /**
         * The loop checks this flag before each item, so it stops after the current one.
         */
        public void terminate() {
            this.running = false;
        }

    }

    /**
     * Binds each resourceBase to a grid cell and starts poster downloads; checked holds poster
     * names already queued, so each is requested at most once per adapter.
     */
    class ResourceAdapter extends BaseAdapter {

        private ArrayList<resourceBase> resources;

        private ArrayList<String> checked = new ArrayList<String>();


        private void queueClickEvent() {
            TocClickedEvent tocClickedEvent = new TocClickedEvent(booktabApp.getSessionId(), booktabApp.getInternetHelper().checkConnectivity(), mVolumeId, mUnitBtbid);
            EventListener eventListener = EventListener.getInstance(mContext);
            eventListener.queue(tocClickedEvent);
        }

        ResourceAdapter(ArrayList<resourceBase> res) {
            resources = res;

        }

        @Override
        public int getCount() {
            return resources.size();
        }

        @Override
        public Object getItem(int arg0) {
            return resources.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Log.tagFiltering("");
            ViewHolderRecycle holder;

            if (null == view) { //se' la prima volta, facciamo l'inflate
                view = mInflater.inflate(R.layout.toc_resource_grid, parent, false);
                holder = new ViewHolderRecycle();

                holder.resource_poster = (ImageView) view.findViewById(R.id.resource_poster);
                holder.resource_title = (TextView) view.findViewById(R.id.resource_title);
                holder.resource_page = (TextView) view.findViewById(R.id.resource_page);

                view.setTag(holder);
            }

            // Read back for both new and recycled views.
            holder = (ViewHolderRecycle) view.getTag();

            final resourceBase resourceBase = resources.get(position);
            String poster = resourceBase.getPoster();
            if (poster != null && !"".equals(poster)) {

                Log.d("POSTER: " + poster);
                String posterFile = poster.replace(".png", "@2x.png");
                //COMPOSIZIONE PATH ASSOLUTO IMMAGINE POSTER
                //@TODO BRUTTISSIMO DA SISTEMARE
                String absImgPath = mCallback.getVolume().getBasePath() +File.separator + ".spine" + File.separator + mUnitId + File.separator + posterFile;

                File file = new File(absImgPath);
                boolean needDownload = false;
                // With no local file, the resource's built-in icon is shown until the download
                // completes.
                if (!file.exists()) {
                    needDownload = !checked.contains(posterFile);

                    holder.resource_poster.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.resource_poster.setImageResource(resourceBase.getResource(false));

                } else {
                    // An existing file is still queued once per adapter, with its modification
                    // time passed along.
                    needDownload = !checked.contains(posterFile);

                    holder.resource_poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.resource_poster.setImageBitmap(ImageUtil.getBitmapFromFile(file.getAbsolutePath()));
                }
                // The tag lets the download callback confirm the cell still shows this poster.
                holder.resource_poster.setTag(posterFile);

                if (needDownload) {
                    checked.add(posterFile);
                    ImageObject item = new ImageObject();
                    item.reference = holder.resource_poster;
                    item.file = file;
                    item.path = posterFile;
                    if (file.exists()) {
                        item.modifiedAt = file.lastModified();
                    }

                    downloadImage(item);
                }
            } else {
                holder.resource_poster.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.resource_poster.setImageResource(resourceBase.getResource(false));
            }

            String titleString = resourceBase.getTitle();
            // A null or empty title is set directly, skipping the HTML parse.
            if (titleString != null && !"".equals(titleString)) {
                Spanned titleSpanner = getTitleContent(titleString);
                holder.resource_title.setText(titleSpanner);
            } else {
                holder.resource_title.setText(titleString);
            }


            holder.resource_page.setText(resourceBase.getPageLabel());

            view.setTag(holder);

            // If any zip of this resource is below state 100, the tap requests a download of this
            // resource instead of opening it; otherwise the resource opens with the fragment's
            // audio player container and fragment manager.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.tagFiltering("");
                    queueClickEvent();
                    ArrayList<String> zipResources = resourceBase.getZipResources();
                    Log.tagFiltering("zipResources " + zipResources);
                    if (zipResources != null) {

                        for (String resourceZip : zipResources) {
                            Log.tagFiltering("resourceZip " + resourceZip);
                            if (resourceZip != null && !"".equals(resourceZip)) {
                                int state = mResourceManager.getResourceStateNew(mVolumeId, mUnitId, mUnitBtbid, resourceZip);
                                if (state < 100) {
                                    Log.tagFiltering("EHY TU! QUESTA NON ERA SCARICATA");
                                    askDownloadResources(resourceBase);
                                    return;
                                }
                            }
                        }
                    }
                    resourceBase.openResource(getActivity(), mCallback, mVolumeId, mUnitId, mUnitBtbid, mRootView.findViewById(R.id.ll_toc_audio_player), getFragmentManager());
                }
            });
            return view;
        }

    }

    /**
     * Caches the cell's child views so recycled cells skip the view lookups.
     */
    private static class ViewHolderRecycle {
        public ImageView resource_poster;
        public TextView resource_title;
        public TextView resource_page;

    }

    private static class ImageObject {
        /**
         * Poster file name relative to the unit folder; also the tag value the callback compares
         * against.
         */
        public String path;
        public File file;
        /**
         * Last-modified time of an existing local copy, or 0 when none existed.
         */
        public long modifiedAt;
        /**
         * Grid cell image to update when the download finishes; checked against its tag first.
         */
        public ImageView reference;
    }


}
