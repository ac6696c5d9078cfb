/*
 * Base activity for screens that show a volume and download its resources. onCreate loads the
 * volume named in the saved state or the intent. For a Volume it parses the volume again and picks
 * the active plusbook; for a KitabooVolume it builds a KitabooResourcesHandler. Each download
 * method checks connectivity, builds a list of Resource objects and passes it to a new
 * ResourcesDownloadingFragment, which it adds under the tag "f_resources_downloading". While that
 * fragment is present, onBackPressed asks for a double press. startDownloadResource instead sends
 * a message through mServiceMessenger and records the resource state as 25.
 */
package it.dordalix.booktab;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import it.dordalix.booktab.activity.AutomaticIndexesActivity;
import it.dordalix.booktab.element.AutomaticIndex;
import it.dordalix.booktab.element.KitabooExtraContent;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.fragments.ResourcesDownloadingFragment;
import it.dordalix.booktab.handler.DownloadingHandlerThread;
import it.dordalix.booktab.handler.KitabooResourcesHandler;
import it.dordalix.booktab.handler.ResourceMissingHandler;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.VolumeParser;

import java.util.ArrayList;

/**
 * Super classe per tutte le view che posso scaricare risorse.
 */
public abstract class VolumeBaseActivity extends MenuBaseActivity implements ResourceMissingInterface {

    /**
     * Key used for the intent extra and for the saved-state bundle; onAutomaticIndexOpen also uses
     * it to pass the volume isbn to AutomaticIndexesActivity.
     */
    public static final String EXTRA_VOLUME_ID = "volumeId";
    public static final String EXTRA_RESOURCE_TYPE = "resourceType";
    /**
     * Request code passed to startActivityForResult when an automatic index is opened.
     */
    public static final int K_ACTIVITY_AUTOMATIC_INDEX = 500;

    protected MenuFragmentInterface mMenuFragmentInterface;
    protected String mVolumeId;
    protected String mPlusbookIsbn;
    /**
     * Set only when mVolumeBase is a Volume and stays null for a KitabooVolume. Methods that
     * dereference it (doDownloadResource, doDownloadResources, onAutomaticIndexOpen,
     * doShowAutomaticIndexesDialog) therefore need a Volume, and getVolume returns null for
     * Kitaboo books.
     */
    protected Volume mVolume;
    /**
     * Stays null when the volume has no active plusbook isbn.
     */
    protected Volume.PlusBook mPlusbook = null;
    protected VolumeBase mVolumeBase;
    // Gestore download risorsa
    private ResourceMissingHandler mResourceMissingHandler;
    /**
     * Gives the download state of each resource; code here treats 0 as not downloaded and 100 as
     * complete.
     */
    protected UnitResourceManager mUnitResourceManager;
    /**
     * Stato del "DoubleBack" per uscita.
     */
    private boolean mDoubleBackPressed = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * reset runnable runs on that thread.
     */
    private Handler mBackButtonHandler = new Handler();

    /**
     * Posted 1000 ms after the first back press during a download; it disarms the double press so
     * a later single press only warns again.
     */
    private final Runnable mBackButtonRunnable = new Runnable() {
        @Override
        public void run() {
            mDoubleBackPressed = false;
        }
    };

    /**
     * Target for the "download missing resource" message sent by startDownloadResource.
     */
    Messenger mServiceMessenger = null;

    /**
     * Created in onCreate only for Kitaboo volumes and only when mContext is a UnitCommonListener,
     * so the Kitaboo methods check it for null.
     */
    private KitabooResourcesHandler mKitabooResourcesHandler;
    private DownloadingHandlerThread mDownloadingHandlerThread;
    private boolean mDownloaderBound;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recupero l'isbn del volume da caricare.
        Bundle extra = getIntent().getExtras();
        // Saved state takes precedence, so a recreated activity reloads the same volume. On a
        // first launch the intent must carry extras, or extra.getString would throw.
        if (savedInstanceState != null) {
            mVolumeId = savedInstanceState.getString(EXTRA_VOLUME_ID);
        } else {
            mVolumeId = extra.getString(EXTRA_VOLUME_ID);
        }

        mVolumeBase = mBookManager.getVolume(mVolumeId);
        mUnitResourceManager = new UnitResourceManager(this);

        if(mVolumeBase instanceof Volume) {

            mVolume = (Volume) mVolumeBase;

            // The cast volume is replaced by one freshly parsed by VolumeParser for the same id,
            // and only the parsed one is used from here on. If parsing fails, the activity shows a
            // toast, finishes and returns early, which also skips the mMenuFragmentInterface
            // assignment below.
            mVolume = new VolumeParser(mContext, mVolumeId).getVolume();

            if (mVolume == null) {
                Log.e("BOOKTAB", "mVolume è nullo!");
                Toast.makeText(this, "Attenzione,  si è verificato un errore con l'unità " +
                        "corrente. Riprova tra qualche istante", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Questo prende l'isbn del plusbook attivo.
            mPlusbookIsbn = mVolume.getPlusbook();
            // A null isbn becomes "" so the equals check below cannot throw; an empty isbn leaves
            // mPlusbook null.
            if (mPlusbookIsbn == null) {
                Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() è nullo");
                mPlusbookIsbn = "";
            }
            if (!mPlusbookIsbn.equals(""))
                mPlusbook = mVolume.getPlusBookByIsbn(mPlusbookIsbn);
            else
                Log.d("BOOKTAB", "BTDL mVolume.getPlusbook() è vuoto");
        }else if(mVolumeBase instanceof KitabooVolume){
            // The guard keeps an existing handler, and the handler is only built when the context
            // can act as the UnitCommonListener it needs.
            if(mKitabooResourcesHandler==null && mContext instanceof UnitCommonListener)
                mKitabooResourcesHandler = new KitabooResourcesHandler((UnitCommonListener)mContext, mContext,(KitabooVolume)mVolumeBase);
        }

        mMenuFragmentInterface = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key onCreate reads back, so the volume id survives recreation.
        outState.putString(EXTRA_VOLUME_ID, mVolumeId);
        super.onSaveInstanceState(outState);
    }


    /**
     * Nothing happens for Kitaboo volumes, where mVolume is null, or when the volume has no index
     * list. With exactly one index it opens directly; any other size goes to the chooser dialog.
     */
    protected void onAutomaticIndexesClick() {
        if(mVolume!=null){
            if(mVolume.getAutomaticIndexes()==null)
                return;

            if (mVolume.getAutomaticIndexes().size() == 1) {
                onAutomaticIndexOpen(mVolume.getAutomaticIndexes().get(0));
            }else
                doShowAutomaticIndexesDialog();
        }
    }

    /**
     * An empty extra-content list only logs a warning. A single entry opens at once; two or more
     * show a chooser.
     */
    protected void onKitabooExtraContentsClick() {
        if(mKitabooResourcesHandler!=null && mVolumeBase instanceof KitabooVolume){
            final ArrayList<KitabooExtraContent> extraContent=((KitabooVolume)mVolumeBase).getExtraContent();
            if(extraContent.isEmpty()) {
                Log.w("Si cerca di aprire contenuti extra nonostante il libro non li abbia.");
                return;
            }
            if(extraContent.size()==1)
                mKitabooResourcesHandler.openExtraContent(extraContent.get(0));
            else
                doShowKitabooExtraContentsDialog();

        }
    }

    @Override
    public String getVolumeId() {
        return mVolumeId;
    }

    @Override
    public VolumeBase getVolume() {
        return mVolume;
    }

    public void doShowAutomaticIndexesDialog() {
        // Labels are filled in list order, so the clicked position `which` maps back to the same
        // index in getAutomaticIndexes().
        String[] labels = new String[mVolume.getAutomaticIndexes().size()];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = mVolume.getAutomaticIndexes().get(i).getLabel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RISORSE").setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onAutomaticIndexOpen(mVolume.getAutomaticIndexes().get(which));
            }
        });
        builder.create().show();

    }

    public void doShowKitabooExtraContentsDialog() {
        // The list is kept in a final local so the click handler indexes the same list the labels
        // came from.
        final ArrayList<KitabooExtraContent> extraContents = ((KitabooVolume)mVolumeBase).getExtraContent();
        String[] labels = new String[extraContents.size()];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = extraContents.get(i).getLabel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RISORSE").setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mKitabooResourcesHandler.openExtraContent(extraContents.get(which));

            }
        });
        builder.create().show();

    }

    /**
     * Sends the volume isbn, not mVolumeId, under EXTRA_VOLUME_ID, together with the index type.
     */
    protected void onAutomaticIndexOpen(AutomaticIndex automaticIndex) {
        Log.d("opening AutomaticIndexesActivity");
        final Intent intent = new Intent(this, AutomaticIndexesActivity.class);
        intent.putExtra(EXTRA_VOLUME_ID, mVolume.getIsbn());
        intent.putExtra(EXTRA_RESOURCE_TYPE, automaticIndex.getType());
        startActivityForResult(intent, K_ACTIVITY_AUTOMATIC_INDEX);
    }

    /**
     * Downloads the page resource of a unit, then opens the unit at pageBtbid. For a Volume it
     * queues the unit's "base" resource only when its state is 0. For a KitabooVolume it builds a
     * synthetic resource of type "BASE", labelled "Sfogliabile", for the chapter with the unit's
     * id. Without connectivity it only shows a toast.
     */
    public void doDownloadResourceBase(final unit unit, final String pageBtbid) {

        Log.tagFiltering("VAI A SCARICARE QUEL CHE TI MANCA ");

        if (mApplication.getInternetHelper().checkConnectivity()) {

            ArrayList<Resource> resourcesDown = new ArrayList<>();
            ResourcesDownloadingFragment downloadingProgressFragment = new ResourcesDownloadingFragment();

            if(mVolumeBase instanceof Volume) {

                final Volume.UnitV unitV = mVolume.getUnit(unit.getId());
                if (
                        mUnitResourceManager.getResourceStateNew(mVolumeId, unit.getId(), unit.getBtbid(), "base")
                                == 0) {
                    resourcesDown.add(unitV.getResource("base"));
                }
                downloadingProgressFragment.downloadResources(mVolumeBase, unitV, null, resourcesDown, new ResourcesDownloadingFragment.ResourceDownloadingListener() {
                    @Override
                    public void onDownloadComplete() {
                        VolumeBaseActivity.this.onResourceDownloaded(unit.getId());
                        // Runs after the fragment reports completion: a toast with the unit id
                        // first, then the unit opens at the requested page.
                        VolumeBaseActivity.this.onOpenUnit(mVolumeId, unit.getId(), pageBtbid);
                    }
                });
            }else if(mVolumeBase instanceof KitabooVolume){
                final Chapter chapter = ((KitabooVolume)mVolumeBase).getChapterById(unit.getId());
                if (mUnitResourceManager.getResourceStateNew(mVolumeId, chapter.getId(), chapter.getBtbid(), "BASE") == 0) {
                    Resource base = new Resource();
                    base.setLabel("Sfogliabile");
                    base.setType("BASE");
                    resourcesDown.add(base);
                }
                downloadingProgressFragment.downloadResources(mVolumeBase, null, chapter, resourcesDown, new ResourcesDownloadingFragment.ResourceDownloadingListener() {
                    @Override
                    public void onDownloadComplete() {
                        VolumeBaseActivity.this.onResourceDownloaded(chapter.getId());
                        VolumeBaseActivity.this.onOpenUnit(mVolumeId, chapter.getId(), pageBtbid);
                    }
                });
            }

            // PROGRESSBAR
            mFragmentManager.beginTransaction()
                    .add(R.id.rl_downloaderfragment_container, downloadingProgressFragment, "f_resources_downloading")
                    .commit();
        } else {
            Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * For each zip resource of the table-of-contents entry whose state is below 100, its
     * dependencies are queued before the resource itself. Example: zip list ["audio"], where audio
     * depends on "base" and has state 40, gives [base, audio]. If any resource or dependency
     * cannot be found in the unit, the method shows a toast and returns before any fragment is
     * added. A null zip list leaves the download list empty.
     */
    public void doDownloadResource(final unit unit, final resourceBase resource, ResourcesDownloadingFragment.ResourceDownloadingListener resourceDownloadingListener) {

        if (mApplication.getInternetHelper().checkConnectivity()) {

            final Volume.UnitV unitV = mVolume.getUnit(unit.getId());
            Resource unitResource;
            ResourcesDownloadingFragment downloadingProgressFragment = new ResourcesDownloadingFragment();

            ArrayList<Resource> resourcesDown = new ArrayList<>();
            ArrayList<String> resources=resource.getZipResources();
            if(resources!=null)
            for (String zipResource : resources) {
                if (mUnitResourceManager.getResourceStateNew(mVolumeId, unit.getId(), unit.getBtbid(), zipResource) < 100) {
                    unitResource = unitV.getResource(zipResource);
                    if (unitResource == null) {
                        Toast.makeText(mContext, "Impossibile recuperare risorsa " + zipResource, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    for (String dependency : unitResource.getDependencies()) {
                        Resource dependencyRes = unitV.getResource(dependency);

                        if (dependencyRes == null) {
                            Toast.makeText(mContext, "Impossibile recuperare risorsa " + dependency, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Log.d("Aggiungo dipendenza: " + dependency);
                        resourcesDown.add(dependencyRes);
                    }
                    resourcesDown.add(unitResource);
                }
            }
            downloadingProgressFragment.downloadResources(mVolume, unitV, null, resourcesDown, new ResourcesDownloadingFragment.ResourceDownloadingListener() {
                @Override
                public void onDownloadComplete() {
                    // The caller's listener runs first, then the toast, then openResource on this
                    // resource.
                    if (resourceDownloadingListener != null)
                        resourceDownloadingListener.onDownloadComplete();
                    VolumeBaseActivity.this.onResourceDownloaded(unitV.getId());
                    VolumeBaseActivity.this.openResource(unit, resource);
                }
            });

            mFragmentManager.beginTransaction()
                    .add(R.id.rl_downloaderfragment_container, downloadingProgressFragment, "f_resources_downloading")
                    .commit();
        } else {
            Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds synthetic resources for a Kitaboo chapter, so mVolumeBase must be a KitabooVolume.
     * The "BASE" page resource is queued only when media content is not yet downloaded. The media
     * type maps "audio" to AUDIO, "video" to VIDEO and anything else to ALTRO, and the label
     * matches the type. Example: type "video" with mediaContentDownloaded false queues [BASE
     * "Sfogliabile", VIDEO "VIDEO"].
     */
    public void doDownloadKitabooResource(String chapterId,String type,boolean mediaContentDownloaded) {

        if (mApplication.getInternetHelper().checkConnectivity()) {

            final Chapter chapter = ((KitabooVolume)mVolumeBase).getChapterById(chapterId);

            ArrayList<Resource> resourcesDowld = new ArrayList<>();
            ResourcesDownloadingFragment downloadingProgressFragment = new ResourcesDownloadingFragment();

            Resource base=null;
            Resource resource=null;
            if(!mediaContentDownloaded){
                base=new Resource();
                base.setType("BASE");
                base.setLabel("Sfogliabile");
                resourcesDowld.add(base);
            }
            resource=new Resource();

            String resourceType="ALTRO";
            if(type.equals("audio"))
                resourceType="AUDIO";
            else if(type.equals("video"))
                resourceType="VIDEO";

            resource.setType(resourceType);
            resource.setLabel(resourceType);
            resourcesDowld.add(resource);

            downloadingProgressFragment.downloadResources(mVolumeBase, null, chapter, resourcesDowld, new ResourcesDownloadingFragment.ResourceDownloadingListener() {
                @Override
                public void onDownloadComplete() {
                    // On completion this only shows the toast; unlike the other download methods,
                    // nothing is opened.
                    VolumeBaseActivity.this.onResourceDownloaded(chapter.getId());
                }
            });

            // PROGRESSBAR
            mFragmentManager.beginTransaction()
                    .add(R.id.rl_downloaderfragment_container, downloadingProgressFragment, "f_resources_downloading")
                    .commit();
        } else {
            Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the caller's list and listener straight to the fragment. No toast or opening is added
     * here, so the caller's listener decides what happens on completion.
     */
    public void doDownloadResources(unit unit, ArrayList<Resource> resources,ResourcesDownloadingFragment.ResourceDownloadingListener resourceDownloadingListener) {

        if (mApplication.getInternetHelper().checkConnectivity()) {

            final Volume.UnitV unitV = mVolume.getUnit(unit.getId());
            ResourcesDownloadingFragment downloadingProgressFragment = new ResourcesDownloadingFragment();


            downloadingProgressFragment.downloadResources(mVolume, unitV, null, resources, resourceDownloadingListener);

            mFragmentManager.beginTransaction()
                    .add(R.id.rl_downloaderfragment_container, downloadingProgressFragment, "f_resources_downloading")
                    .commit();
        } else {
            Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Called by doDownloadResource once its downloads complete.
     */
    protected abstract void openResource(unit unit, resourceBase res);

    @Override
    public void onBackPressed() {
        // With no download fragment present, back behaves normally. Otherwise the first press arms
        // the flag and a second press within 1000 ms closes. Example: presses 400 ms apart close
        // the activity; presses 1500 ms apart only show the warning twice.
        if (mFragmentManager.findFragmentByTag("f_resources_downloading") == null) {
            super.onBackPressed();
        } else if (mDoubleBackPressed) {
            // The pending reset is removed so it cannot fire after the activity has gone back.
            mBackButtonHandler.removeCallbacks(mBackButtonRunnable);
            super.onBackPressed();
        } else {
            mDoubleBackPressed = true;
            mBackButtonHandler.postDelayed(mBackButtonRunnable, 1000);

            Toast.makeText(getApplication(), "Download in corso, premi 2 volte per chiudere", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the handler only once, so later calls keep the one made for the first unit.
     * Non-Volume books get a handler with no unit.
     */
    private void setResourceMissingHandler(unit unit) {
        if (mResourceMissingHandler == null) {
            if(mVolumeBase instanceof Volume){
                mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, mVolume.getUnit(unit.getId()), null);

            } else{
                mResourceMissingHandler = new ResourceMissingHandler(mContext, this, mVolumeId, null, null);
            }
        }
    }

    /**
     * Interfaccia ResourceMissingInterface.
     * Chiedo al service di scaricare la risorsa mancante.
     * @param unit
     * @param resource
     */
    @Override
    public void startDownloadResource(UnitBase unit, Resource resource) {

        Log.tagFiltering("CREA UN BUNDLE CON I DATI RISORSA DA SCARICARE E FA PARTIRE DOWNLOAD");

        // Created lazily because this callback may arrive before onCreate has built the manager.
        if (mUnitResourceManager == null)
            mUnitResourceManager = new UnitResourceManager(this);

        String unitId = "";
        String unitBtbid = "";

        // A null unit sends empty unit id and btbid strings to the service.
        if (unit != null){
            unitId = unit.getUnitId();
            unitBtbid = unit.getBtbidReal();
        }

        Message msg = new Message();
        msg.what = 4; // Scarica solo la risorsa mancante.
        Bundle outBundle = new Bundle();
        outBundle.putString("volumeId", mVolumeId);
        outBundle.putString("volumePlus", mPlusbookIsbn);
        outBundle.putString("unitId", unitId);
        outBundle.putString("unitBtbid", unitBtbid);
        outBundle.putString("resourceType", resource.getType());
        outBundle.putString("resourceLabel", resource.getLabel());

        msg.setData(outBundle);
        Log.d("BOOKTAB", "unit.getUnitId()" + unitId);

        try {
            mServiceMessenger.send(msg);

            // The state is set to 25 only after the send succeeds; on RemoteException the error is
            // logged and the state is left unchanged.
            mUnitResourceManager.updateResourceState(mVolumeId, unitId, unitBtbid, resource.getType(), 25);

        } catch (RemoteException e) {
            Log.e("BOOKTAB", e.getMessage(), e);
        }
    }


    /**
     * Interfaccia ResourceMissingInterface.
     * Callback per quando una risorsa è stata scaricata.
     * @param groupLabel
     */
    @Override
    public void onResourceDownloaded(String groupLabel) {
        // Callers in this class pass a unit or chapter id, which appears in the message as the
        // name.
        Toast.makeText(this, "Risorsa " + groupLabel +" scaricata correttamente", Toast.LENGTH_SHORT).show();
    }

    /**
     * Interfaccia ResourceMissingInterface.
     * Callback per quando una risorsa non è stata scaricata.
     * @param groupLabel
     */
    @Override
    public void onResourceDownloadFailed(String groupLabel) {

        Toast.makeText(this, "Errore scaricamento risorsa: " + groupLabel, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void showFragmentDownloading(String tag, View view) {
        // Only logs a warning; no fragment is shown.
        Log.w("ENTERED TEMPORARILY DISABLED METHOD");
    }

    @Override
    public void finishActivity() {
    }

    @Override
    public UnitBase getUnit() {
        return null;
    }
}
