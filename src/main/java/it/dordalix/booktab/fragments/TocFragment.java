/*
 * Builds the left-hand table-of-contents panel for one volume. It has two tabs: a units list and a
 * resources list. After the view is inflated, initView runs 200 ms later. It picks a Kitaboo or
 * Booktab spine parser by the volume's runtime type, reads units, sections and resources, and
 * installs one adapter per tab. Rows are rebuilt on every getView, so the expansion lists hold the
 * open and closed state across scrolling and are reset on each rebuild. A row is clickable for
 * opening only when the unit manager reports at least 100 progress for the unit's base content.
 * Otherwise a click asks the host activity to download it.
 */
package it.dordalix.booktab.fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.tabs.TabLayout;

import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.navigation.TocClickedEvent;
import it.dordalix.booktab.analytic.events.userinteraface.TocViewEvent;
import it.dordalix.booktab.element.KitabooVolume;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.VolumeBase;
import it.dordalix.booktab.handler.KitabooResourcesHandler;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.interfaces.ReloadableFragment;
import it.dordalix.booktab.listener.UnitCommonListener;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.toc.h1;
import it.dordalix.booktab.toc.h2;
import it.dordalix.booktab.toc.h3;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.resourceIndex;
import it.dordalix.booktab.toc.section;
import it.dordalix.booktab.toc.spine;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.ImageUtil;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.xml.SpineParser;
import it.dordalix.booktab.xml.SpineParserBT;
import it.dordalix.booktab.xml.SpineParserKB;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The TOC Fragment class
 */
public class TocFragment extends BooktabBaseFragment implements ReloadableFragment {

	public static final String FRAGMENT_TAG_NAME = "f_book_toc";
	/**
	 * Bundle key for the volume id. It is written in onSaveInstanceState and read back in both
	 * onCreate and onCreateView.
	 */
	private static final String EXTRA_VOLUMEID = "extraVolumeId";

	/**
	 * Tab positions compared with TabLayout positions: 0 shows the units list and 1 the resources
	 * list. The returning-from-resource path selects position 1 directly.
	 */
	private static int SHOW_UNITS = 0;
	private static int SHOW_RESOURCES = 1;

	private String mVolumeId;

	private LayoutInflater mInflater;

    /**
     * Volume whose TOC is shown. Its runtime type (KitabooVolume or Volume) chooses the spine
     * parser, the resources adapter, how titles are rendered and the casing of the base-state key.
     */
    private VolumeBase mVolumeBase;
	private View mRootView;

	/**
	 * Two managers over the same context. This one answers the base-content state of a unit;
	 * mResourceManager answers the state of single resources. Both return a progress where 100 or
	 * more is treated as downloaded.
	 */
	private UnitResourceManager mUnitResourceManager;
    private UnitResourceManager mResourceManager;
	/**
	 * Units from the parsed spine, filled by initView. KitabooResourcesAdapter scans them to map
	 * chapter ids back to units.
	 */
	private ArrayList<unit> mUnits = null;
	/**
	 * Booktab units whose resource index list is non-null; these back the resources tab for
	 * Booktab volumes.
	 */
	private ArrayList<unit> mBooktabUnitsWithResources = null;
	/**
	 * Maps section id to section title. It stays null when the spine has no sections, and then
	 * UnitAdapter draws no section headers.
	 */
	private HashMap<String, String> mSections = null;
	private MenuFragmentInterface mCallback;
	private Context mContext;
	private float mDensity;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructs it. It is
	 * used for the blurred cover and for changeState.
	 */
	private Handler mPostHandler = new Handler();

	private KitabooResourcesHandler mKitabooResourcesHandler;
	/**
	 * Btbids of units expanded in the units tab. UnitAdapter inflates new rows on every call, so
	 * this list is what keeps a unit open while scrolling.
	 */
	private ArrayList<String> mExpandedUnits;
    /**
     * Units expanded in the resources tab. The Booktab adapter stores btbids here, while the
     * Kitaboo adapter stores unit ids.
     */
    private ArrayList<String> mExpandedUnitsResourceTab;
	private TabLayout mTabLayout;
	private ListView mListViewUnits;
	private ListView mListViewResources;
	/**
	 * Set through setReturningFromTRF before the view is built. initView then selects the
	 * resources tab once and clears the flag.
	 */
	private boolean mReturningFromTRF = false;




    /* Activity Lifecycle */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A volume id already set through setVolumeId is kept when there is no saved state or the
		// saved state lacks the key.
		super.onCreate(savedInstanceState);
		Log.tagFiltering("");
		mContext = getActivity();
		mUnitResourceManager = new UnitResourceManager(mContext);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_VOLUMEID)) {
				mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
			}
		}
		mDensity = getResources().getDisplayMetrics().density;
		mResourceManager = new UnitResourceManager(mContext);
	}

	/**
	 * Only takes effect if called before onCreateView; otherwise the id comes from saved state or
	 * from the host callback.
	 */
	public void setVolumeId(String volumeId)
	{
		mVolumeId = volumeId;
	}

	/**
	 * One-shot request to land on the resources tab after the next initView.
	 */
	public void setReturningFromTRF(boolean returningFromTRF) {
	    mReturningFromTRF = returningFromTRF;
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.tagFiltering("");
		mInflater = inflater;

		// Saved state overrides an id given through setVolumeId.
		if (savedInstanceState != null) {
			mVolumeId = savedInstanceState.getString(EXTRA_VOLUMEID);
		}

		mRootView = inflater.inflate(R.layout.fragment_toc_left, container, false);

        mListViewResources = (ListView) mRootView.findViewById(R.id.listview_resources);
        mListViewUnits = (ListView) mRootView.findViewById(R.id.listview_units);

		// Try to get volumeId: if it is passed outside onCreate
		// use setVolumeId() before show fragment view (prior onCreateView)
		if (mVolumeId == null) {
			// mCallback is assigned in onAttach, which precedes onCreateView, so the host can
			// supply the id when none was set or saved.
			mVolumeId = mCallback.getVolumeId();
		}

		// Get volume data passed from the Activity
		mVolumeBase = mCallback.getVolume();


		// Volume data NOT passed: get it from DB
		if (mVolumeBase == null) {
			VolumeManager manager = new VolumeManager(getActivity());
			// Get volume profile
			mVolumeBase = manager.getVolume(mVolumeId);
		}

		// Title and blurred cover are filled only when a volume was found. initView tries the
		// database again if it is still null.
		if (mVolumeBase != null) {
			TextView title = (TextView) mRootView.findViewById(R.id.navigationTextTitle);
			title.setText(mVolumeBase.getTitle());

			ImageView cover = (ImageView) mRootView.findViewById(R.id.iv_toc_cover);
			mVolumeBase.setBlurredCover(cover, mPostHandler);
		}

		// The handler is built once and kept across reloads. The host context must implement
		// UnitCommonListener or the cast throws.
		if ((mVolumeBase instanceof KitabooVolume) && mKitabooResourcesHandler == null) {
			mKitabooResourcesHandler = new KitabooResourcesHandler((UnitCommonListener) mContext, mContext, (KitabooVolume) mVolumeBase);
		}
		// run() executes this runnable directly on the calling thread. Its effect is to post
		// initView 200 ms later, so onCreateView returns the inflated root, with its progress bar,
		// before the TOC is parsed.
		Runnable mMyRunnable = new Runnable() {
            @Override
            public void run() {
                Runnable mMyRunnable1 = new Runnable() {
                    @Override
                    public void run() {
                        Log.tagFiltering(" XXXXXXXXXX initView");
                        // A panel closed within the delay has nothing left to fill.
                        if (getActivity() != null)
                            initView();
                    }
                };
                // new Handler() binds to the current thread's looper, which during onCreateView is
                // the one driving the view.
                new Handler().postDelayed(mMyRunnable1, 200);
            }
        };
        Log.d(" XXXXXXXXXX pre thread run");
        new Thread(mMyRunnable).run();
        Log.d(" XXXXXXXXXX post thread run");
        return mRootView;
	}

	/**
	 * Parses the TOC and installs both adapters. It runs after the delayed post from onCreateView
	 * and again from reload, each time replacing the adapters on the same list views.
	 */
	private void initView() {
        Log.tagFiltering("");
		long tstart = System.currentTimeMillis();

		VolumeManager manager = new VolumeManager(getActivity());
		// Try to get volume profile from DB if not passed before
		if (mVolumeBase == null) {
			mVolumeBase = manager.getVolume(mVolumeId);
		}

		SpineParser spineParser = null;
		// Resetting both expansion lists means every rebuild, including a reload, starts with all
		// units collapsed.
		mExpandedUnits = new ArrayList<>();
        mExpandedUnitsResourceTab = new ArrayList<>();
		if (mVolumeBase instanceof KitabooVolume) {
            Log.tagFiltering("INTIVIEW DI UN KITABOO");
			// Kitaboo keeps its TOC at a class-level path, resolved against this volume's stored
			// files.
			File toc = manager.getFile(mVolumeId, KitabooVolume.getTocPath());
			spineParser = new SpineParserKB(toc, mVolumeBase);
		}
		else if (mVolumeBase instanceof Volume) {
			// For Booktab the volume descriptor is parsed first, because it names the TOC file to
			// read.
			VolumeParser volumeParser = new VolumeParser(getActivity(), mVolumeId, true, true);
			Volume bootabVolume = volumeParser.getVolume();
			// XML FILE
			File toc = manager.getFile(mVolumeId, bootabVolume.getToc());

			spineParser = new SpineParserBT(toc, bootabVolume);
			ListView unitsTab = (ListView) mRootView.findViewById(R.id.listview_units);
			unitsTab.setVisibility(View.VISIBLE);
		}
		
		// The tab strip is wired, and the currently selected tab applied, before parsing starts.
		manageTocTabs();


		// If init fails nothing is built, but the code below still hides the progress bar and
		// queues the view event.
		if (spineParser.init()) {
			spine tocSpine = spineParser.getSpine();

			long tparsing = System.currentTimeMillis() - tstart;
			Log.d("PARSING TIME:"+tparsing);

			// A null spine returns early, leaving the progress bar visible and queuing no view
			// event.
			if (tocSpine == null) {
				Log.d("SPINE NULL, RETURN");
				return;
			}
			long tbuilding = System.currentTimeMillis();

			// Get unit and section tables
			mUnits = tocSpine.getUnits();
			mBooktabUnitsWithResources = new ArrayList<>();
			ArrayList<section> sections = tocSpine.getSections();

			// Kitaboo chapters with their resource lists as maps; only the Kitaboo branch below
			// uses them.
			ArrayList<Map<String, Object>> chaptersWithResources = spineParser.getTOCResources();

			// Create a HashMap with section titles
			if (sections != null) {
				mSections = new HashMap<>();
				for (section sect : sections) {
					mSections.put(sect.getId(), sect.getTitle());
				}
			}
			// Units are shown in a listview
			UnitAdapter adapter = new UnitAdapter(mUnits);


            // The unit adapter reads mSections, mExpandedUnits and mVolumeBase when rows are
            // drawn, so all three are set before it is installed.
            ListView listViewUnits = (ListView)mRootView.findViewById(R.id.listview_units);
			if (listViewUnits != null)
                listViewUnits.setAdapter(adapter);
			if (mVolumeBase instanceof KitabooVolume) {
				Log.tagFiltering("mVolumeBase instanceof KitabooVolume");
                KitabooResourcesAdapter adapterRes = new KitabooResourcesAdapter(chaptersWithResources);
				ListView listViewRes = (ListView)mRootView.findViewById(R.id.listview_resources);
				if (listViewRes != null)
					listViewRes.setAdapter(adapterRes);
			}
			else if (mVolumeBase instanceof Volume) {
				// The Booktab resources tab lists only units carrying a resource index list. For
				// example, units A (null), B (list) and C (list) produce rows B and C.
				mBooktabUnitsWithResources.clear();
				for (unit u : mUnits) {
					if (u.getResourceIndexes() != null) {
						mBooktabUnitsWithResources.add(u);
					}
				}
                BooktabResourcesAdapter adapterRes = new BooktabResourcesAdapter(mBooktabUnitsWithResources);
				ListView listViewRes = (ListView)mRootView.findViewById(R.id.listview_resources);
				if (listViewRes != null) {
					listViewRes.setAdapter(adapterRes);
				}
			}




			tbuilding = System.currentTimeMillis() - tbuilding;


			// show the resources tab again
			if (mReturningFromTRF) {

				// The flag is cleared first so this happens once. Selecting tab 1 fires the tab
				// listener, which swaps the visible lists.
				mReturningFromTRF = false;
				TabLayout.Tab resourcesTab = mTabLayout.getTabAt(1);
				resourcesTab.select();
			}

            Log.d("BUILDING TIME:"+tbuilding);
		}




		// runOnUiThread runs the block immediately when already on the UI thread and posts it
		// otherwise.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View pBar = mRootView.findViewById(R.id.pb_loading);
				pBar.setVisibility(View.GONE);
			}
		});

		// queue the TOC view event
		TocViewEvent tocViewEvent = new TocViewEvent(booktabApp.getSessionId(),
				booktabApp.getInternetHelper().checkConnectivity(), mVolumeId);
		// One view event is queued per successful or failed build, but none when the spine came
		// back null.
		EventListener.getInstance(mContext).queue(tocViewEvent);
	}

	// KITABOO OR BOOKTAB CONTENT?
    private CharSequence getTitleContent(String t) {
        t = t.trim();
        if (mVolumeBase instanceof KitabooVolume)
            return t;

        return Html.fromHtml(t);
    }

	/**
	 * Queues an analytics click with the session, connectivity, volume id and the given unit key.
	 * Unit rows and Booktab toggles pass the btbid; Kitaboo toggles pass the unit id.
	 */
	private void queueClickEvent(String clickedUnitBTBId) {
		TocClickedEvent tocClickedEvent = new TocClickedEvent(booktabApp.getSessionId(),
				booktabApp.getInternetHelper().checkConnectivity(), mVolumeId, clickedUnitBTBId);
		EventListener.getInstance(mContext).queue(tocClickedEvent);
	}

	/**
	 * Parses a unit into a TOC line
	 *
	 * @param unit   The unit
	 * @param parent The parent used for the layout params
	 * @return inflated unit
	 */
	private LinearLayout parseUnit(final unit unit, ViewGroup parent) {

        // Builds one unit row. Inflating against parent without attaching lets the ListView's
        // layout params apply to the returned row.
        Log.tagFiltering("unit "+unit.getTitle());

		LinearLayout line = (LinearLayout) mInflater.inflate(
				R.layout.toc_unit_line, parent, false);

        final LinearLayout ll_sub = (LinearLayout) line.findViewById(R.id.ll_sub);

		TextView id = (TextView) line.findViewById(R.id.tv_unit_name);
		TextView title = (TextView) line.findViewById(R.id.tv_unit_title);

		String unitId = unit.getId();
		String unitTitle = unit.getTitle();
		final String unitBTBId = unit.getBtbid();

		// If the volume is neither type, -1 remains, which makes the unit not ready.
		int progress = -1;
		if (mVolumeBase instanceof KitabooVolume) {
			// The base-state key differs by volume type: upper-case here for Kitaboo, lower-case
			// for Booktab.
			progress = mUnitResourceManager.getResourceStateNew(mVolumeId, unitId, unitBTBId, "BASE");
			String subTitle = unit.getCaption();
			// A non-empty caption is prefixed; caption "Unit 2" and title "Sets" give "Unit 2 -
			// Sets". An empty caption leaves the title unchanged.
			if (!subTitle.isEmpty())
				unitTitle = subTitle.concat(" - ").concat(unit.getTitle());
		}
		else if (mVolumeBase instanceof Volume) {
			progress = mUnitResourceManager.getResourceStateNew(mVolumeId, unitId, unitBTBId, "base");
		}


		title.setText(getTitleContent(unitTitle));

		// Ready means base-content progress of at least 100. This single flag drives the click
		// action, the grey text and the toggle icon tint for the unit and all its paragraphs.
		final boolean unitReady = (progress >= 100);
        if (unitReady) {

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close the panel first, then open the unit at page 0.
                    onCloseFragment();
                    queueClickEvent(unitBTBId);
                    mCallback.onOpenUnit(mVolumeId, unitId, 0);
                }
            });
        }
        else {

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Not ready: ask to download the base content, with no target page.
                    queueClickEvent(unitBTBId);
                    askDownloadResources(unit, null);
                }
            });
        }

		// get unit number in the collection an set the ID label
		String unitNum = unit.getListIndex();
		// Units without a list index hide the number label entirely.
		if (unitNum == null)
			id.setVisibility(View.GONE);
		else
			id.setText(unitNum);

        if (!unitReady) {
            int color = getResources().getColor(R.color.grey_titles_flipbar);
            title.setTextColor(color);
        }


        // Paragraph rows are built up front only for units already expanded. Others are built
        // lazily the first time their toggle opens them.
        if (mExpandedUnits.contains(unitBTBId)) {
            insertChildViewsForUnit(unit, unitReady, ll_sub);
        }




        // H1 nested items
        if ((unit.getH1s() != null) &&
                (unit.getH1s().size() > 0)) {
            // The toggle appears only for units with at least one h1.
            final ImageButton ib = (ImageButton)line.findViewById(R.id.btn_toggle);
            ib.setVisibility(View.VISIBLE);

            final Drawable resourceIconClose = ResourcesCompat.getDrawable(getResources(), R.drawable.collapse_close, null);
            final Drawable resourceIconOpen = ResourcesCompat.getDrawable(getResources(), R.drawable.collapse_open, null);



            // Icon and child visibility are restored from mExpandedUnits, since the row is freshly
            // inflated. Ready units get the drawable tinted with -1; others get the raw resource.
            if (!mExpandedUnits.contains(unitBTBId)) {
                if (unitReady)
                    ib.setImageDrawable(ImageUtil.setTint(resourceIconOpen, -1));
                else
                    ib.setImageResource(R.drawable.collapse_open);

                ll_sub.setVisibility(View.GONE);
            }
            else {
                if (unitReady)
                    ib.setImageDrawable(ImageUtil.setTint(resourceIconClose, -1));
                else
                    ib.setImageResource(R.drawable.collapse_close);

                ll_sub.setVisibility(View.VISIBLE);
            }

            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    queueClickEvent(unitBTBId);


                    // isShown is true only when the container and all its ancestors are visible,
                    // so a collapsed container reads as hidden and the click expands it.
                    if (ll_sub.isShown()) {
                        if (unitReady)
                            ib.setImageDrawable(ImageUtil.setTint(resourceIconOpen, -1));
                        else
                            ib.setImageResource(R.drawable.collapse_open);

                        ll_sub.setVisibility(View.GONE);
                        mExpandedUnits.remove(unitBTBId);
                    }
                    else {
                        if (unitReady)
                            ib.setImageDrawable(ImageUtil.setTint(resourceIconClose, -1));
                        else
                            ib.setImageResource(R.drawable.collapse_close);

                        // Children are inserted once. A container already filled, at build time or
                        // by an earlier click, is only made visible again.
                        if (ll_sub.getChildCount()==0) {
                            insertChildViewsForUnit(unit, unitReady, ll_sub);
                        }
                        ll_sub.setVisibility(View.VISIBLE);
                        mExpandedUnits.add(unitBTBId);
                    }


                }
            });
        }



		return line;
	}

	/**
	 * Toggles the child at pos after 50 ms, then recurses one step toward the first child (up) or
	 * the last child, each step posted another 50 ms later. For example, pos 2 going up over five
	 * children toggles 2, 1 and 0 at 50, 100 and 150 ms.
	 */
	private void changeState(final int pos, final LinearLayout ll_sub, final boolean up) {
        Runnable mMyRunnable1 = new Runnable() {
            @Override
            public void run() {
                View v = ll_sub.getChildAt(pos);
                v.setVisibility(v.isShown()?View.GONE:View.VISIBLE);
                if (up) {
                    if (pos > 0) {
                        changeState(pos-1, ll_sub, up);
                    }
                }
                else {
                    if (pos < ll_sub.getChildCount()-1) {
                        changeState(pos+1, ll_sub, up);
                    }
                }
            }
        };
        mPostHandler.postDelayed(mMyRunnable1, 50);
    }

	/**
	 * Builds one Booktab resource row and decides whether it is locked. resourcesInUnit is shared
	 * by all rows of one unit, so each zip index is queried at most once per unit row.
	 */
	private LinearLayout parseResourceIndex(resourceIndex resourceIndex,
											final String unitId, String unitBTBId, final int idx, HashMap<String, Boolean> resourcesInUnit) {
		Log.tagFiltering("");

		// With attachToRoot true, inflate returns the new wrapper LinearLayout, so rIndex is that
		// wrapper holding the inflated line.
		LinearLayout rIndex = (LinearLayout) mInflater.inflate(R.layout.toc_resource_line, new LinearLayout(mContext), true);

        // An index without a type yields no row, and the caller skips the null.
        if (resourceIndex.getType()==null)
            return null;

        // Null or unrecognised resource types keep the external-resource icon.
        int resId = R.drawable.mediatype_external_mini;
        String resourceType = resourceIndex.getResourceType();
        if (resourceType != null) {
            if (resourceType.equals("audio"))
                resId = R.drawable.mediatype_audio_mini;
            else if (resourceType.equals("video"))
                resId = R.drawable.mediatype_video_mini;
            else if (resourceType.equals("browser"))
                resId = R.drawable.mediatype_browser_mini;
            else if (resourceType.equals("map"))
                resId = R.drawable.mediatype_map_mini;
            else if (resourceType.equals("pdf"))
                resId = R.drawable.mediatype_pdf_mini;
            else if (resourceType.equals("link"))
                resId = R.drawable.mediatype_link_mini;
            else if (resourceType.equals("karaoke"))
                resId = R.drawable.mediatype_karaoke_mini;
        }
        final Drawable resource = ResourcesCompat.getDrawable(getResources(), resId, null);

		Log.tagFiltering("resourceIndex.getLabel() "+resourceIndex.getLabel());
		((TextView) rIndex.findViewById(R.id.tv_resource_label)).setText(resourceIndex.getLabel());

        // Clicking replaces the left submenu with the resource detail for this unit. idx is the
        // position in the unit's index list, which also counts entries that returned null.
        rIndex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.tagFiltering("");
                TocResourceFragment fragment = new TocResourceFragment();
                fragment.setResource(mVolumeId, unitId, idx);
                FragmentTransaction transferUnitString = getFragmentManager().beginTransaction();
                transferUnitString.replace(R.id.vgsubmenu_left, fragment, "f_book_toc_resource");
                transferUnitString.commit();
            }
        });

        boolean lockedResource = false;
        ArrayList<resourceBase> resources = resourceIndex.getResources();
		// A row is locked when any of its zip resources is below 100, and a cached true means
		// locked. For example, two rows sharing zip "z" at progress 40: the first queries and
		// stores true, and the second reads true and is locked without querying.
		for(int b = 0; b < resources.size(); b++) {
            ArrayList<String> indexesForResource = resources.get(b).getZipResources();
            if (indexesForResource != null) {
 				for (String indexForResource : indexesForResource) {

					// Null and empty zip indexes are ignored and cannot lock a row.
					if (indexForResource != null && !"".equals(indexForResource)) {
						if (!resourcesInUnit.containsKey(indexForResource)) {
							int progress = mResourceManager.getResourceStateNew(mVolumeId, unitId, unitBTBId, indexForResource);
							if (progress < 100) {
								resourcesInUnit.put(indexForResource, true);
								lockedResource = true;
							} else {
								resourcesInUnit.put(indexForResource, false);
							}
						} else if (resourcesInUnit.get(indexForResource)) {
							lockedResource = true;
						}
					}

                }
            }

        }
        if (resources.size() == 0)
            Log.w(" TOC RISORSA "+resourceIndex.getLabel() + " non ha risorse");

		// Locked rows grey both label and icon; unlocked rows only tint the icon with -1.
		if (lockedResource) {
            int color = getResources().getColor(R.color.grey_titles_flipbar);
			((TextView)rIndex.findViewById(R.id.tv_resource_label)).setTextColor(color);
			((ImageView)rIndex.findViewById(R.id.iv_resource)).setImageDrawable(ImageUtil.setTint(resource, color));
		}
		else
			((ImageView)rIndex.findViewById(R.id.iv_resource)).setImageDrawable(ImageUtil.setTint(resource, -1));

		return rIndex;
	}

	/**
	 * Builds an h1 row with its h2 children nested eagerly beneath it. insertChildViewsForUnit
	 * passes nLevel 0, so h2 rows get 1 and h3 rows get 2. countH1 only feeds the log.
	 */
	private LinearLayout parseHx(final h1 h1, int nLevel, final unit unit, final boolean unitReady, int countH1) {

        Log.tagFiltering("STEP 1 "+unit.getTitle()+" counter "+countH1);

		// Inflate the paragraph
		LinearLayout line = (LinearLayout) this.mInflater
                .inflate(R.layout.toc_paragraph_line, new LinearLayout(mContext), false);

        TextView id = (TextView) line.findViewById(R.id.tv_paragraph_id);
        TextView page = (TextView) line.findViewById(R.id.tv_paragraph_page);
        TextView title = (TextView) line.findViewById(R.id.tv_paragraph_title);

        LinearLayout ll_sub = (LinearLayout) line.findViewById(R.id.ll_sub);

		// The number column widens with depth. For example, with a 20 px inset and an 8 px step,
		// an h1 at level 0 is 20 px, while h2 and h3 at levels 1 and 2 are 28 px.
		int tocParagraphIdWidth = (int) getActivity().getResources().getDimension(R.dimen.toc_paragraph_inset);
		int tocParagraphIdLevelInsetDelta = (int) getActivity().getResources().getDimension(R.dimen.toc_paragraph_inset_step);

		// levels 1 to 3 get a single inset step
		if (nLevel == 1)
			tocParagraphIdWidth += tocParagraphIdLevelInsetDelta;
		if (nLevel == 2)
			tocParagraphIdWidth += tocParagraphIdLevelInsetDelta;

		int idwidth = nLevel == 3 ? tocParagraphIdWidth + tocParagraphIdLevelInsetDelta : tocParagraphIdWidth;

		id.setWidth(idwidth);
        // The page id is what the unit opens at; it is also passed along with a download request.
        final String pageBtbid = h1.getPage();
        if( h1.getListIndex() != null )
			id.setText(h1.getListIndex());
        if( h1.getPageLabel() != null )
            page.setText(h1.getPageLabel());
		title.setText(getTitleContent(h1.getTitle()));

        ArrayList<h2> h2s = h1.getH2s();
        if (h2s != null) {
            for (int i = 0; i < h2s.size(); i++) {
                h2 h2 = h2s.get(i);
                ll_sub.addView(parseH2(h2, nLevel + 1, unit, unitReady));
            }
        }

        // unitReady comes from the parent unit, so a paragraph is never ready on its own.
        if (unitReady) {
			// onClickListener on title
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseFragment();
					mCallback.onOpenUnit(mVolumeId, unit.getId(), pageBtbid);
				}
			});
		}
		else {
			// Not ready: id, page and title all turn grey, and a click asks to download base
			// content while remembering the page.
			int color = getResources().getColor(R.color.grey_titles_flipbar);

			title.setTextColor(color);
			page.setTextColor(color);
			id.setTextColor(color);

			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					askDownloadResources(unit, pageBtbid);
				}
			});
		}

		return line;
	}

	/**
	 * Read-only volumes get a warning instead of a prompt. On confirm the panel closes and the
	 * host, cast to VolumeBaseActivity, downloads base content for the unit, targeting the page id
	 * or null.
	 */
	private void askDownloadResources(final unit _unit, final String _pageBtbid) {

		if (mVolumeBase.isReadOnly()) {
			showBookIsReadOnlyMessage();
		} else {
			Log.tagFiltering("CHIEDO SE VUOLE SCARICARE IL BASE DA TOCFRAGMENT");
			DialogUtil.dialogBuilder(getActivity(),
					/*TITLE*/ "Risorsa mancante",
					/*MESSAGE*/ "Non ha ancora scaricato questa risorsa. Vuoi scaricarla?",
					new DialogUtil.dialogCallback() {
						@Override
						public void onOkPressed() {

							onCloseFragment();
							((VolumeBaseActivity) mCallback).doDownloadResourceBase(_unit, _pageBtbid);
						}

						@Override
						public void onNegativePressed() {
							// Do nothing
						}
					}, false, true);
		}
    }

	/**
	 * Kitaboo counterpart for a single resource type. It passes the type and whether the unit's
	 * base content is already present.
	 */
	private void askDownloadResource(final String _unitId,
									 final String _resourceType,
									 final boolean _baseDownloaded) {

		if (mVolumeBase.isReadOnly()) {
			showBookIsReadOnlyMessage();
		} else {
			DialogUtil.dialogBuilder(getActivity(),
					/*TITLE*/ "Risorsa mancante",
					/*MESSAGE*/"Non ha ancora scaricato questa risorsa. Vuoi scaricarla?",
					new DialogUtil.dialogCallback() {
						@Override
						public void onOkPressed() {
							onCloseFragment();
							((VolumeBaseActivity) mCallback).doDownloadKitabooResource(_unitId, _resourceType, _baseDownloaded);
						}

						@Override
						public void onNegativePressed() {
							// Do nothing
						}
					}, false, true);
		}
    }

	/**
	 * Same layout and width rule as parseHx, one level deeper. h3 children are built eagerly at
	 * nLevel + 1.
	 */
	private LinearLayout parseH2(final h2 h2, int nLevel, final unit unit,
                                 final boolean unitReady) {
		// Inflate the paragraph
		LinearLayout line = (LinearLayout) mInflater
                .inflate(R.layout.toc_paragraph_line, new LinearLayout(mContext), false);

        TextView id = (TextView) line.findViewById(R.id.tv_paragraph_id);
        TextView page = (TextView) line.findViewById(R.id.tv_paragraph_page);
        TextView title = (TextView) line.findViewById(R.id.tv_paragraph_title);

        LinearLayout ll_sub = (LinearLayout) line.findViewById(R.id.ll_sub);

		int tocParagraphIdWidth = (int) getActivity().getResources().getDimension(R.dimen.toc_paragraph_inset);
		int tocParagraphIdLevelInsetDelta = (int) getActivity().getResources().getDimension(R.dimen.toc_paragraph_inset_step);

		// levels 1 to 3 get a single inset step
		if (nLevel == 1)
			tocParagraphIdWidth += tocParagraphIdLevelInsetDelta;
		if (nLevel == 2)
			tocParagraphIdWidth += tocParagraphIdLevelInsetDelta;

		int idwidth = nLevel == 3 ? tocParagraphIdWidth + tocParagraphIdLevelInsetDelta : tocParagraphIdWidth;

		id.setWidth(idwidth);
        final String pageBtbid = h2.getPage();
        if( h2.getListIndex() != null )
			id.setText(h2.getListIndex());
        if( h2.getPageLabel() != null )
            page.setText(h2.getPageLabel());
		title.setText(getTitleContent(h2.getTitle()));

        ArrayList<h3> h3s = h2.getH3s();
        if (h3s != null) {
            for (int i = 0; i < h3s.size(); i++) {
                h3 h3 = h3s.get(i);
                ll_sub.addView(parseH3(h3, nLevel + 1, unit, unitReady));
            }
        }

        if (unitReady) {
			// onClickListener on title
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseFragment();
					mCallback.onOpenUnit(mVolumeId, unit.getId(), pageBtbid);
				}
			});
		}
		else {
			int color = getResources().getColor(R.color.grey_titles_flipbar);

			title.setTextColor(color);
			page.setTextColor(color);
			id.setTextColor(color);

			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					askDownloadResources(unit, pageBtbid);
				}
			});
		}

		return line;
	}

	/**
	 * Leaf paragraph row: it has no nested items, so the inflated ll_sub stays empty.
	 */
	private LinearLayout parseH3(final h3 h3, int nLevel, final unit unit,
                                 final boolean unitReady) {
		// Inflate the paragraph
		LinearLayout line = (LinearLayout) this.mInflater.inflate(
				R.layout.toc_paragraph_line, new LinearLayout(mContext), false);
        TextView id = (TextView) line.findViewById(R.id.tv_paragraph_id);
        TextView page = (TextView) line.findViewById(R.id.tv_paragraph_page);
        TextView title = (TextView) line.findViewById(R.id.tv_paragraph_title);


		int tocParagraphIdWidth = (int) getActivity().getResources().getDimension(R.dimen.toc_paragraph_inset);
		int tocParagraphIdLevelInsetDelta = (int) getActivity().getResources().getDimension(R.dimen.toc_paragraph_inset_step);

		// levels 1 to 3 get a single inset step
		if (nLevel == 1)
			tocParagraphIdWidth += tocParagraphIdLevelInsetDelta;
		if (nLevel == 2)
			tocParagraphIdWidth += tocParagraphIdLevelInsetDelta;

		int idwidth = nLevel == 3 ? tocParagraphIdWidth + tocParagraphIdLevelInsetDelta : tocParagraphIdWidth;

		id.setWidth(idwidth);
        final String pageBtbid = h3.getPage();
        if( h3.getListIndex() != null )
			id.setText(h3.getListIndex());
        if( h3.getPageLabel() != null )
            page.setText(h3.getPageLabel());
		title.setText(getTitleContent(h3.getTitle()));

        if (unitReady) {
            // onClickListener on title
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onCloseFragment();
					mCallback.onOpenUnit(mVolumeId, unit.getId(), pageBtbid);
				}
			});
		}
		else {
			int color = getResources().getColor(R.color.grey_titles_flipbar);

			title.setTextColor(color);
			page.setTextColor(color);
			id.setTextColor(color);


			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					askDownloadResources(unit, pageBtbid);
				}
			});
		}

		return line;
	}

	/**
	 * Closes the left panel and its flip bar through the host. It is called before opening a unit
	 * and before starting a download.
	 */
	private void onCloseFragment() {
		mCallback.onCloseFragmentLeft(false);
		mCallback.doCloseFlipbarLeft(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving the id lets onCreate and onCreateView restore the same volume after recreation.
		outState.putString(EXTRA_VOLUMEID, mVolumeId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The rethrow names the host class in its message. Every later host call, including
			// getVolumeId, getVolume and onOpenUnit, goes through this reference.
			mCallback = (MenuFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MenuFragmentInterface");
		}
	}

	@Override
	public void reload() {
		Log.d("TOC RELOAD FRAGMENT");
		// Retrieve volume id
		mVolumeId = mCallback.getVolumeId();

		initView();
	}

	/**
	 * Shows the tab strip and applies the selected tab at once. It then switches lists on each
	 * selection; unselection and reselection only log.
	 */
	private void manageTocTabs() {
        Log.tagFiltering("");
        mTabLayout = (TabLayout)mRootView.findViewById(R.id.tabLayoutContainer);
        mTabLayout.setVisibility(View.VISIBLE);

        manageSwitchUnitsOrResources(mTabLayout.getSelectedTabPosition());

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.tagFiltering("onTabSelected "+tab.getText()+ " tab POSITION "+tab.getPosition());
                manageSwitchUnitsOrResources(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.tagFiltering("onTabUnselected "+tab.getText());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.tagFiltering("onTabReselected "+tab.getText());
            }
        });
    }

    /**
     * The row count is read from the resources list at call time. The empty message is shown on
     * the resources tab only when that list has no rows, and is hidden whenever the units tab is
     * chosen.
     */
    private void manageSwitchUnitsOrResources(int tab) {
        Log.tagFiltering("tab "+ tab);

   		int adapterSize  = ((ListView)mRootView.findViewById(R.id.listview_resources)).getCount();
        TextView noResourcesMessage = (TextView)mRootView.findViewById(R.id.no_resources_message_container);

        if (tab == SHOW_UNITS) {
            Log.tagFiltering("MOSTRAMI SHOW_UNITS "+tab);
            mListViewResources.setVisibility(View.GONE);
            mListViewUnits.setVisibility(View.VISIBLE);
            noResourcesMessage.setVisibility(View.GONE);
        }
		else if (tab == SHOW_RESOURCES) {
            Log.tagFiltering("MOSTRAMI SHOW_RESOURCES "+tab);
            mListViewUnits.setVisibility(View.GONE);
            mListViewResources.setVisibility(View.VISIBLE);

            if (adapterSize == 0)
                noResourcesMessage.setVisibility(View.VISIBLE);
		}


    }

    /**
     * Adds one full-width row per h1 to the container. countH1 is 1-based, so the third h1 is
     * passed 3.
     */
    private void insertChildViewsForUnit(unit unit, boolean unitReady, LinearLayout ll_sub) {

        ArrayList<h1> h1s = unit.getH1s();


        if (h1s != null) {
            int countH1 = 0;
            for (h1 h1 : h1s) {
                countH1++;
                ll_sub.addView(parseHx(h1, 0, unit, unitReady, countH1), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }


        }
    }

	/**
	 * Warning dialog with its text from a string resource and no callback.
	 */
	private void showBookIsReadOnlyMessage() {

		DialogUtil.dialogBuilder(getActivity(),
				/*TITLE*/ "Attenzione",
				/*MESSAGE*/mContext.getResources().getString(R.string.book_format_version_changed_warning_text_2),
				null, true, false);
	}


	/* ADAPTERS */


    class UnitAdapter extends BaseAdapter {

        /**
         * One row per unit. convertView is ignored, so every call inflates new views and state
         * comes only from the expansion lists and managers.
         */
        private ArrayList<unit> units;

        UnitAdapter(ArrayList<unit> mUnits) {
            this.units = mUnits;
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            unit unit = units.get(position);
            LinearLayout sectionAndUnit = null;
            // A section header is prepended when the unit has a section and starts it: at position
            // 0, or when the previous unit has a different section or none. Sections S1, S1, S2
            // give headers at positions 0 and 2.
            if (mSections != null && unit.getSection() != null) {
                String sectionID = unit.getSection();
                boolean isFirst = true;
                if (position > 0) {
                    // From here, unit refers to the previous unit, which is why the row below is
                    // built from units.get(position) again.
                    unit = units.get(position - 1);
                    if (unit.getSection() != null)
                        isFirst = !unit.getSection().equals(sectionID);
                }

                if (isFirst) {

                    sectionAndUnit = new LinearLayout(mContext);
                    sectionAndUnit.setOrientation(LinearLayout.VERTICAL);

                    LinearLayout sectionTitle = (LinearLayout) mInflater.inflate(R.layout.toc_section_line, new LinearLayout(mContext), false);
                    ((TextView) sectionTitle.findViewById(R.id.tv_section_title))
                            .setText(mSections.get(sectionID));
                    sectionAndUnit.addView(sectionTitle);
                    sectionAndUnit.addView(parseUnit(units.get(position), parent));
                }
            }

            // Units that do not start a section are returned as a bare row.
            return sectionAndUnit == null ? parseUnit(units.get(position), parent) : sectionAndUnit;
        }
    }

	/**
	 * Booktab resources tab: one row per unit with resource indexes, holding a collapsible list of
	 * resource rows under the unit title.
	 */
	class BooktabResourcesAdapter extends BaseAdapter {

		private ArrayList<unit> unitsWithResources;

		BooktabResourcesAdapter(ArrayList<unit> unitsWithResources) {
			this.unitsWithResources = unitsWithResources;
		}

		@Override
		public int getCount() {
			return unitsWithResources.size();
		}

		@Override
		public Object getItem(int i) {
			return unitsWithResources.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {


			unit u = unitsWithResources.get(i);
			String id = u.getId();
			String btbid = u.getBtbid();
			// Base state only greys the title and picks the toggle tint. Resource rows lock
			// themselves from their own zip states.
			int progress = mUnitResourceManager
					.getResourceStateNew(mVolumeId, id, btbid, "base");
			final boolean unitReady = (progress >= 100);

			LinearLayout line = (LinearLayout) mInflater.inflate(
					R.layout.toc_unit_line, viewGroup, false);
			final LinearLayout llRes = (LinearLayout) line.findViewById(R.id.ll_sub);
			TextView unitName = (TextView) line.findViewById(R.id.tv_unit_name);
			unitName.setVisibility(View.GONE);
			final TextView unitTitle = (TextView) line.findViewById(R.id.tv_unit_title);
			String title = u.getTitle();
			unitTitle.setText(getTitleContent(title));
			if (!unitReady) {
				int color = getResources().getColor(R.color.grey_titles_flipbar);
				unitTitle.setTextColor(color);
			}
			ArrayList<resourceIndex> resources = u.getResourceIndexes();
			if (resources != null) {
				// One cache per unit row, so repeated zip indexes across that unit's resources
				// cost a single state query.
				HashMap<String, Boolean> resourcesInUnit = new HashMap<>();
				for (int a = 0; a < resources.size(); a++) {
					resourceIndex resourceI = resources.get(a);
					// a is passed on as the index position for the detail fragment, even when the
					// row for it is skipped.
					LinearLayout rel = parseResourceIndex(resourceI, id, btbid, a, resourcesInUnit);
					if (rel != null)
						llRes.addView(rel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}

			// The toggle appears only when at least one resource row was built; otherwise the row
			// is just the grey or normal title.
			if (llRes.getChildCount() > 0) {
				final ImageButton ib = (ImageButton)line.findViewById(R.id.btn_toggle);
				ib.setVisibility(View.VISIBLE);


				final Drawable resourceIconClose = ResourcesCompat.getDrawable(getResources(), R.drawable.collapse_close, null);
				final Drawable resourceIconOpen = ResourcesCompat.getDrawable(getResources(), R.drawable.collapse_open, null);

				// Expansion is keyed by btbid, matching the key removed and added in the click
				// handler below.
				if (!mExpandedUnitsResourceTab.contains(btbid)) {
					if (unitReady)
						ib.setImageDrawable(ImageUtil.setTint(resourceIconOpen, -1));
					else
						ib.setImageResource(R.drawable.collapse_open);

					llRes.setVisibility(View.GONE);
				}
				else {
                    if (unitReady)
                        ib.setImageDrawable(ImageUtil.setTint(resourceIconClose, -1));
					else
                        ib.setImageResource(R.drawable.collapse_close);
					llRes.setVisibility(View.VISIBLE);
				}

				ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						queueClickEvent(btbid);

						if (llRes.isShown()) {
                            if (unitReady)
                                ib.setImageDrawable(ImageUtil.setTint(resourceIconOpen, -1));
                            else
                                ib.setImageResource(R.drawable.collapse_open);
							llRes.setVisibility(View.GONE);
							mExpandedUnitsResourceTab.remove(btbid);
						}
						else {
							if (unitReady)
                                ib.setImageDrawable(ImageUtil.setTint(resourceIconClose, -1));
							else
                                ib.setImageResource(R.drawable.collapse_close);

							llRes.setVisibility(View.VISIBLE);
							mExpandedUnitsResourceTab.add(btbid);
						}
					}
				});
			}

			return line;
		}
	}

	/**
	 * Kitaboo resources tab: each item is a chapter map with chapterId, chapterTitle and a
	 * resources list of maps.
	 */
	class KitabooResourcesAdapter extends BaseAdapter {

		private ArrayList<Map<String, Object>> chaptersWithResources;

		KitabooResourcesAdapter(ArrayList<Map<String, Object>> chaptersWithResources) {
			this.chaptersWithResources = chaptersWithResources;
		}

		@Override
		public int getCount() {
			return chaptersWithResources.size();
		}

		@Override
		public Object getItem(int i) {
			return chaptersWithResources.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, final ViewGroup viewGroup) {
            Log.tagFiltering("");
            Map<String, Object> currentResourceBeforeBaseContentTitle = chaptersWithResources.get(i);
			String kitabooTocID = currentResourceBeforeBaseContentTitle.get("chapterId").toString();

            // >>>>>>>>>>>> RESOURCE BEFORE BASE CONTENT TITLE START <<<<<<<<<<<<<<<<

            HashMap<String, Boolean> resourcesInUnit = new HashMap<>();
            LinearLayout resBeforeBaseContentTitle;
            TextView resBaseTitle;


            // GET THE UNIT
            unit u = null;
            // A linear scan maps the chapter to its unit by Kitaboo TOC id, and the first match
            // wins.
            for (unit tmp : mUnits) {
                if (kitabooTocID.equals(tmp.getKitabooTocId())) {
                    u = tmp;
                    break;
                }
            }
            // manage states
            final String unitBtbid = u.getBtbid();
            final String unitId = u.getId();
			int progressBaseRes = mUnitResourceManager
                    .getResourceStateNew(mVolumeId,
                            unitId,
                            unitBtbid,
                            "BASE");

			final boolean baseContentReady = (progressBaseRes >= 100);

            resBeforeBaseContentTitle = (LinearLayout) mInflater.inflate(R.layout.toc_unit_line, viewGroup, false);
            final LinearLayout resources = (LinearLayout) resBeforeBaseContentTitle.findViewById(R.id.ll_sub);
            TextView unitName = (TextView) resBeforeBaseContentTitle.findViewById(R.id.tv_unit_name);
            unitName.setVisibility(View.GONE);

            resBaseTitle = (TextView) resBeforeBaseContentTitle.findViewById(R.id.tv_unit_title);
            final String title = currentResourceBeforeBaseContentTitle.get("chapterTitle").toString();
            final String subTitle = u.getCaption();

            // As in parseUnit, a non-empty caption is joined before the chapter title with " - ".
            final String completeTitle = (subTitle.isEmpty()? title : subTitle.concat(" - ").concat(title));
			resBaseTitle.setText(getTitleContent(completeTitle));

            if (!baseContentReady) {
                resBaseTitle.setTextColor(getResources().getColor(R.color.grey_titles_flipbar));
            }




            // GET THE RESOURCES LIST RESOURCES BEFORE BASE CONTENT TITLE
            ArrayList<Map<String, Object>> resources_list = (ArrayList<Map<String, Object>>) currentResourceBeforeBaseContentTitle.get("resources");
            if (resources_list.size() > 0) {

                // show all the resources
                for (int a = 0; a < resources_list.size(); a++) {
                    Map<String, Object> resource_line = resources_list.get(a);
                    LinearLayout resourceRow = (LinearLayout) mInflater.inflate(R.layout.toc_resource_line, new LinearLayout(mContext), false);


                    // Types map to an icon and a state key: audio to AUDIO and video to VIDEO. Any
                    // other type becomes ALTRO and keeps the box icon.
                    int resId = R.drawable.mediatype_box_mini;
                    String resourceType = resource_line.get("type").toString();

                    String label = "";
					if (resourceType != null) {
						if (resourceType.equals("audio")) {
							resId = R.drawable.mediatype_audio_mini;
                            label = "AUDIO";
                        }
						else if (resourceType.equals("video")) {
							resId = R.drawable.mediatype_video_mini;
                            label = "VIDEO";
                        }
						else
							label = "ALTRO";
					}


                    boolean lockedResource = false;

					// Lock state is cached per type label, so all resources of one type in a
					// chapter share it. Three videos cost one query for VIDEO.
					if (!resourcesInUnit.containsKey(label)) {
						int progressResource = mResourceManager.getResourceStateNew(mVolumeId, unitId, unitBtbid, label);
						if (progressResource < 100) {
							resourcesInUnit.put(label, true);
							lockedResource = true;
						}
						else {
							resourcesInUnit.put(label, false);
							lockedResource = false;
						}
					}
					else {
						lockedResource = resourcesInUnit.get(label);
					}

                    final Drawable resourceDrawable = ResourcesCompat.getDrawable(getResources(), resId, null);

                    ((TextView) resourceRow.findViewById(R.id.tv_resource_label)).setText(resource_line.get("title").toString());
                    final String resourceAssetPath = (String)resource_line.get("assetPath");
                    final String resourceBtbId = (String)resource_line.get("btbId");
                    final String resourceId = (String)resource_line.get("resourceId");
                    // Captured for the click handler so the download request knows whether base
                    // content is already present.
                    final boolean baseDownloaded = baseContentReady;

                    if (lockedResource) {
                        // locked
						int color = getResources().getColor(R.color.grey_titles_flipbar);
                        ((TextView) resourceRow.findViewById(R.id.tv_resource_label)).setTextColor(color);
						((ImageView) resourceRow.findViewById(R.id.iv_resource)).setImageDrawable(ImageUtil.setTint(resourceDrawable, color));

                        resourceRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
								queueClickEvent(unitBtbid);
								// Locked: record the click and ask to download by type for this
								// unit.
								askDownloadResource(unitId, resourceType, baseDownloaded);
                            }
                        });
                    }
                    else {
                        // unlocked
						((ImageView) resourceRow.findViewById(R.id.iv_resource)).setImageDrawable(ImageUtil.setTint(resourceDrawable, -1));

                        // put this to open if resource exists
                        resourceRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Unlocked: open through the Kitaboo handler with the asset path
                                // and ids taken from the resource map.
                                mKitabooResourcesHandler.openResource(resourceBtbId, resourceId, resourceAssetPath, resourceType, unitBtbid, unitId);
                            }
                        });
                    }


                    resources.addView(resourceRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                }

            }



            if (resources.getChildCount() > 0) {
                final ImageButton ib = (ImageButton)resBeforeBaseContentTitle.findViewById(R.id.btn_toggle);
				ib.setVisibility(View.VISIBLE);


                final Drawable resourceIconClose = ResourcesCompat.getDrawable(getResources(), R.drawable.collapse_close, null);
                final Drawable resourceIconOpen = ResourcesCompat.getDrawable(getResources(), R.drawable.collapse_open, null);


                // Expansion here is keyed by unit id, and the toggle's click event also records
                // the unit id.
                if (!mExpandedUnitsResourceTab.contains(unitId)) {
					if (baseContentReady)
						ib.setImageDrawable(ImageUtil.setTint(resourceIconOpen, -1));
					else
						ib.setImageResource(R.drawable.collapse_open);

                    resources.setVisibility(View.GONE);
				}
                else {
					if (baseContentReady)
						ib.setImageDrawable(ImageUtil.setTint(resourceIconClose, -1));
					else
						ib.setImageResource(R.drawable.collapse_close);

                    resources.setVisibility(View.VISIBLE);
				}

                ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						queueClickEvent(unitId);

						if (resources.isShown()) {
							if (baseContentReady)
								ib.setImageDrawable(ImageUtil.setTint(resourceIconOpen, -1));
							else
								ib.setImageResource(R.drawable.collapse_open);

                            resources.setVisibility(View.GONE);
                            mExpandedUnitsResourceTab.remove(unitId);
						} else {
							if (baseContentReady)
								ib.setImageDrawable(ImageUtil.setTint(resourceIconClose, -1));
							else
								ib.setImageResource(R.drawable.collapse_close);

                            resources.setVisibility(View.VISIBLE);
                            mExpandedUnitsResourceTab.add(unitId);
						}
					}
				});

			}

            return resBeforeBaseContentTitle;
        }
    }

}
