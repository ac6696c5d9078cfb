package it.dordalix.booktab.element;

import android.content.Context;
import android.view.View;

import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.manager.PageBoxManager;
import it.dordalix.booktab.manager.StateQueueManager;
import it.dordalix.booktab.util.Log;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Link target that shows or hides page boxes found by the view tag "page#boxId", and saves the
 * resulting state.
 */
public class ToggleTarget extends LinkTarget {

	private int page;

	private int status = 0;
	private View button;

	private ArrayList<String> boxIds = new ArrayList<String>();
	private StateQueueManager mStateQueueManager;
	private String mCurrentState;
	private String btbid;

	public ToggleTarget(Context context,Unit unit, int page,String btbid) {
		super(context,unit);
		this.page = page;
		this.btbid= btbid;
	}

	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}

	public String getBtbid() {
		return btbid;
	}
	
	public void addBoxId(String id) {
		boxIds.add(id);
	}

	public void setQueueManager(String btbidPage, StateQueueManager sqm) {
		mCurrentState = btbidPage;
		mStateQueueManager = sqm;
	}
	
	@Override
	public void fromXML(Node node) {}	
	
	@Override
	public void doAction(android.view.View v) {
		// Once any box is hidden, allVisible stays false for the boxes after it too, so each save
		// without a btbid records the running value, not that box's own state.
		boolean allVisible = true;
		final PageBoxManager dbHelper = new PageBoxManager(context);
		// A new button comes with a rebuilt page layer, whose boxes are back as the unit has them
		if (v != button) {
			button = v;
			status = 0;
		}

		for (String boxId : boxIds) {
			View view = v.getRootView().findViewWithTag(page + "#" + boxId);
			
			if (view != null) { 
				if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
					allVisible = false;
				} else {
					view.setVisibility(View.VISIBLE);
				}

				if(btbid == null) {
					dbHelper.save(unit.getVolumeId(), unit.getUnitId(), page, boxId, allVisible);
				}
				
			} else {
				Log.d("BOOKTAB", "Box " + page + "#" + boxId + " non trovato!");
			}
		}
		// With a btbid, one 0/1 status is flipped per action and saved, and it is also queued when
		// a queue manager is set. The status starts at 0 on each new button.
		if(btbid != null) {
			status = status == 0? 1 : 0;
			dbHelper.save(unit.getVolumeId(), unit.getBtbid(), btbid, status);
			Log.d("BOOKTAB", "Salvo " + this.unit.getVolumeId() + " " + unit.getBtbid() + " " + btbid + " " + status);
			
			if (mStateQueueManager != null)
				mStateQueueManager.queue(mCurrentState, btbid, "update", "toggle", unit.getVolumeId(), unit.getBtbid(), status + "");
		}
	}
	
	@Override
	public void fromXML(Node node, String basePath,FileMapManager fileMapManager) {
	}

}
