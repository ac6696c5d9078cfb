/*
 * Decides what happens when the user asks for a unit resource. manageResource returns at once if
 * the resource's state is above zero. Otherwise it asks UnitResourceManager whether other
 * resources need updating first: if they do, a dialog names them and its button finishes the
 * activity; if not, onResourceMissing runs. onResourceMissing only informs the user when there is
 * no connectivity. When there is, it asks to download, starting the download and showing the
 * progress fragment on yes, and finishing the activity on no only when toFinish is set.
 */
package it.dordalix.booktab.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;
import it.dordalix.booktab.element.Resource;
import it.dordalix.booktab.element.UnitBase;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.element.kitaboo.Chapter;
import it.dordalix.booktab.interfaces.ResourceMissingInterface;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.util.Log;

public class ResourceMissingHandler {
	UnitResourceManager mUnitResourceManager;
	Context mContext; 
	ResourceMissingInterface mActivity;
	UnitBase mUnitBase;
	Volume.UnitV mUnitV;
	String mVolumeId;

	public ResourceMissingHandler(Context context, ResourceMissingInterface activity, final String volumeId, final Volume.UnitV pUnit, UnitBase unitBase) { 
		mUnitResourceManager = new UnitResourceManager(context);
		mContext = context;
		mActivity = activity;
		mVolumeId = volumeId;
		mUnitV = pUnit;
		mUnitBase = unitBase;
	}

	
	public void manageResource(Resource resource, boolean toFinish, View view) {
		int resourceState = mUnitResourceManager.getResourceStateNew(mVolumeId, mUnitBase.getUnitId(), mUnitBase.getBtbidReal(), resource.getType());
		Log.d("BOOKTAB", "resource: " + resource.getLabel() + " resourceState: " + resourceState);
		
		// A state of 0 counts as missing; DownloadingHandlerThread sets a stalled download back to
		// 0, so such a resource is offered again.
		if (resourceState > 0) {
			return;
		}
		
		// A null result means nothing blocks this resource; any other string is appended to the
		// warning text.
		String need = mUnitResourceManager.otherResourcesNeedUpdate(resource, mUnitV, mVolumeId);
		if (need == null) {
			onResourceMissing(resource, toFinish, view);
		} else {
			new AlertDialog.Builder(mContext)
			.setTitle("ATTENZIONE")
			.setMessage( mContext.getString(R.string.resource_priority_dependence) + " " + need)
	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	       		mActivity.finishActivity();
	           }
	       })
			.create().show();
		}
		
	}
	
	public void onResourceMissing(final Resource resource, final boolean toFinish, final View view) {
    	onResourceMissing(resource, toFinish, view, null);
	}

	public void onResourceMissing(final Resource resource, final boolean toFinish, final View view, final Chapter chapter) {
		Log.tagFiltering("onResourceMissing RISORSA: " + resource.getType());

		// Offline, only an informative, cancelable dialog is shown, and toFinish is ignored.
		if (!((BooktabApplication)mContext.getApplicationContext()).getInternetHelper().checkConnectivity()) { //nessuna connessione
			new AlertDialog.Builder(mContext)
			.setMessage("Non hai ancora scaricato questa risorsa. \nConnettiti ad internet per scaricarla.")
			.setCancelable(true)
			.setTitle("Risorsa \"" + resource.getLabel() +"\" mancante")
			.setPositiveButton("OK", null)
			.create().show();
			return;
		}
		
		
		// Not cancelable, so the user has to choose either Yes or No.
		new AlertDialog.Builder(mContext)
		.setMessage("Non hai ancora scaricato questa risorsa \nVuoi scaricarla?")
		.setCancelable(false)
		.setTitle("Risorsa \"" + resource.getLabel() +"\" mancante")
		.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new VolumeManager(mContext).getVolume(mVolumeId);
				Log.tagFiltering("ACTIVITY INSTANCE OF: "+ mActivity.getClass());
				// The download is started before the downloading fragment is shown for the
				// resource type.
				mActivity.startDownloadResource(mUnitBase, resource);
				mActivity.showFragmentDownloading(resource.getType(), view);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (toFinish) {
					mActivity.finishActivity();
				}
			}
		})
		.create().show();
	}
	

}
