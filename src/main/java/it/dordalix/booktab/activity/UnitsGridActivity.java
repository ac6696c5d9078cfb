package it.dordalix.booktab.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import it.dordalix.booktab.R;
import it.dordalix.booktab.VolumeBaseActivity;
import it.dordalix.booktab.adapter.UnitsAdapter;
import it.dordalix.booktab.analytic.EventListener;
import it.dordalix.booktab.analytic.events.resources.ResourceDeletedEvent;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.fragments.ResourceListDialogFragment;
import it.dordalix.booktab.fragments.ResourcesDownloadingFragment;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.toc.resourceBase;
import it.dordalix.booktab.toc.unit;
import it.dordalix.booktab.util.FileUtil;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

/**
 * Griglia delle unit di un libro booktab, aperta dal tocco su una copertina (o da un link
 * booktab://). Una unit scaricata si apre in UnitNewActivity; una non scaricata viene prima
 * scaricata (risorsa base) e poi aperta.
 * Extra: volumeId; extraOpenUnit o unitId (unit da aprire subito), pageId, pageBtbid.
 */
public class UnitsGridActivity extends VolumeBaseActivity {

	public static final String EXTRA_OPEN_UNIT = "extraOpenUnit";
	public static final String EXTRA_UNIT_ID = "unitId";
	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_PAGE_BTBID = "pageBtbid";

	private static final int K_REQUEST_UNIT = 1;

	protected BaseAdapter mAdapter;
	private UnitManager mUnitManager;
	/**
	 * Pagina da aprire quando finisce il download della unit richiesta.
	 */
	private int mPendingPageId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// VolumeBaseActivity chiude subito l'activity se il volume non si legge.
		if (isFinishing())
			return;

		setContentView(R.layout.activity_units_grid);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(mVolumeBase.getTitle());

		mUnitManager = new UnitManager(this);
		mAdapter = createAdapter();
		// createAdapter returns null when the volume cannot be read, as in the kitaboo grid.
		if (mAdapter == null) {
			finish();
			return;
		}
		((GridView) findViewById(R.id.gv_units)).setAdapter(mAdapter);

		// The requested unit is opened only on first creation, so rotation does not open it again.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			String unitId = intent.getStringExtra(EXTRA_OPEN_UNIT);
			// extraOpenUnit takes precedence over unitId.
			if (unitId == null)
				unitId = intent.getStringExtra(EXTRA_UNIT_ID);
			if (unitId != null)
				openUnit(unitId, intent.getIntExtra(EXTRA_PAGE_ID, 0), intent.getStringExtra(EXTRA_PAGE_BTBID));
		}
	}

	protected BaseAdapter createAdapter() {
		return new UnitsAdapter(this, mVolume);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Al ritorno dalla unit gli stati di download possono essere cambiati.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public UnitManager getUnitManager() {
		return mUnitManager;
	}

	/**
	 * Apre la unit se la sua risorsa base e' pronta, altrimenti la scarica e la apre a fine
	 * download (VolumeBaseActivity chiama onOpenUnit).
	 */
	public void openUnit(String unitId, int pageId, String pageBtbid) {
		if (isUnitReady(unitId)) {
			startUnit(unitId, pageId, pageBtbid);
		} else {
			// Only one page can be pending. A second download started before onOpenUnit overwrites
			// it.
			mPendingPageId = pageId;
			unit u = new unit();
			u.setId(unitId);
			// Without mVolume the btbid stays unset. With it, getUnit must find the unit.
			if (mVolume != null)
				u.setBtbid(mVolume.getUnit(unitId).getBtbid());
			doDownloadResourceBase(u, pageBtbid);
		}
	}

	protected boolean isUnitReady(String unitId) {
		Volume.UnitV u = mVolume.getUnit(unitId);
		// State 100 or more means the base resource is fully downloaded.
		return mUnitResourceManager.getResourceStateNew(mVolumeId, unitId, u.getBtbid(), "base") >= 100;
	}

	private void startUnit(String unitId, int pageId, String pageBtbid) {
		Intent intent = UnitNewActivity.getActionHandler(this, mVolumeId, unitId, pageId);
		if (pageBtbid != null)
			intent.putExtra(UnitNewActivity.EXTRA_PAGE_BTBID, pageBtbid);
		startActivityForResult(intent, K_REQUEST_UNIT);
	}

	@Override
	public void onOpenUnit(String volumeId, String unitId, String pageBtbid) {
		int pageId = mPendingPageId;
		// Reset so a later download completion does not reuse this page.
		mPendingPageId = 0;
		startUnit(unitId, pageId, pageBtbid);
	}

	@Override
	public void onOpenUnit(String volumeId, String unitId, int pageId) {
		openUnit(unitId, pageId, null);
	}

	/**
	 * Scarica una risorsa aggiuntiva della unit scelta da ResourceListDialogFragment; con
	 * closeList la lista delle risorse si chiude.
	 */
	public void downloadResource(Volume.UnitV unitV, Resource resource, boolean closeList) {
		unit u = new unit();
		u.setId(unitV.getId());
		u.setBtbid(unitV.getBtbid());
		ArrayList<Resource> resources = new ArrayList<>();
		resources.add(resource);
		doDownloadResources(u, resources, new ResourcesDownloadingFragment.ResourceDownloadingListener() {
			@Override
			public void onDownloadComplete() {
				mAdapter.notifyDataSetChanged();
			}
		});
		if (closeList) {
			android.app.Fragment list = mFragmentManager.findFragmentByTag(ResourceListDialogFragment.fragmenttag);
			if (list != null)
				mFragmentManager.beginTransaction().remove(list).commit();
		}
	}

	/**
	 * Chiede conferma e cancella dal dispositivo la unit in posizione position.
	 */
	public void onDeleteUnit(final int position) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.sd_dialog_title_attenzione)
				.setMessage(R.string.units_grid_delete_unit)
				.setPositiveButton("S\u00ec", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteUnit(position);
						mAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton("No", null)
				.show();
	}

	protected void deleteUnit(int position) {
		Volume.UnitV u = (Volume.UnitV) mAdapter.getItem(position);
		deleteUnitFiles(u.getId(), u.getBtbid(), u.getId());
	}

	/**
	 * Cancella la cartella della unit, riporta le sue risorse a "non scaricate" e segnala ogni
	 * risorsa cancellata agli analytics.
	 */
	protected void deleteUnitFiles(String unitId, String unitBtbid, String folder) {
		Log.d("BOOKTAB", "Cancello unit " + unitId + " del volume " + mVolumeId);
		// Downloaded types are read before the state is reset to zero below, or nothing would be
		// reported.
		for (String type : mUnitResourceManager.getDownloadedResources(mVolumeId, unitId, unitBtbid)) {
			EventListener.getInstance(this).queue(new ResourceDeletedEvent(mApplication.getSessionId(), isOnline(),
					mVolumeId, unitBtbid, "ALTRO".equals(type) ? "other" : type));
		}
		FileUtil.deleteDirectory(mBookManager.getBookPath(mVolumeId, folder));
		mUnitResourceManager.updateUnitResourcesStateSize(mVolumeId, unitId, unitBtbid, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests are left to super.
		if (requestCode != K_REQUEST_UNIT)
			return;
		switch (resultCode) {
			case 2: // la unit chiede di aprirne un'altra
			case 4:
				String volumeId = data.getStringExtra("volumeId");
				// A missing volumeId is treated as the same book.
				if (volumeId != null && !volumeId.equals(mVolumeId)) {
					// Un altro libro: lo apre la libreria con la sua griglia.
					Intent result = new Intent();
					result.putExtra("volumeId", volumeId);
					result.putExtra(EXTRA_OPEN_UNIT, data.getStringExtra("unitId"));
					result.putExtra(EXTRA_PAGE_ID, data.getIntExtra("pageId", 0));
					// BookGridNewActivity receives the other book's volumeId, unit and page, and
					// opens it.
					setResult(BookGridNewActivity.K_RESULT_OPEN_UNIT, result);
					finish();
				} else {
					String unitId = data.getStringExtra("unitId");
					if (isUnitReady(unitId)) {
						// Link e scheda eventualmente richiesti passano alla unit con gli extra.
						Intent intent = UnitNewActivity.getActionHandler(this, mVolumeId, unitId, 0);
						intent.putExtras(data);
						startActivityForResult(intent, K_REQUEST_UNIT);
					} else {
						// A unit not yet downloaded goes through download first. The link extras
						// are not passed on.
						openUnit(unitId, data.getIntExtra("pageId", 0), null);
					}
				}
				break;
			case 3: // logout completo
				// Logout is passed up with K_RESULT_COMPLETE_LOGOUT.
				doCompleteLogout();
				break;
			case 20: // da ricaricare
				// Result 20 only refreshes the download states shown in the grid.
				mAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void doRefresh() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void doCompleteLogout() {
		setResult(BookGridNewActivity.K_RESULT_COMPLETE_LOGOUT);
		finish();
	}

	@Override
	protected void openResource(unit unit, resourceBase res) {
		res.openResource(mContext, mMenuFragmentInterface, mVolumeId, unit.getId(), unit.getBtbid(), null, getFragmentManager());
	}
}
