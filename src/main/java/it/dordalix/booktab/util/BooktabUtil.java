/*
 * Follows an in-book link given as comma-separated fields. openPage parses the fields into volume,
 * unit, page, link and sheet ids and resolves other-unit targets through the parsed volume.
 * Targets in the current unit are handled inside the running UnitNewActivity or SheetActivity. Any
 * other target must pass a plus-book check, is packed into an Intent and is handed to openUnit or
 * openUnitV2 according to the volume version. Once the user agrees or no prompt is needed, these
 * finish the activity with that Intent as result: RESULT_FIRST_USER when the user accepts a
 * download, 2 to open the copy on disk.
 */
package it.dordalix.booktab.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import it.dordalix.booktab.activity.SheetActivity;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.element.Unit;
import it.dordalix.booktab.element.Volume;
import it.dordalix.booktab.manager.UnitManager;
import it.dordalix.booktab.manager.UnitResourceManager;
import it.dordalix.booktab.manager.VolumeManager;
import it.dordalix.booktab.xml.VolumeParser;

import java.io.File;

public class BooktabUtil {
	/**
	 * Guards only the extra unit-id log line below.
	 */
	private final static boolean DEBUG = true;
	
	/**
	 * Same as the full overload with calledByCarouselButton false.
	 */
	public static void openPage(Context context, Unit callerUnit, String targets, boolean isPopup, int callerPageId) {
		openPage(context, callerUnit, targets, isPopup, callerPageId, false);
	}
	
	public static void openPage(Context context, Unit callerUnit, String targets, boolean isPopup, int callerPageId, boolean calledByCarouselButton) {
		Log.d("BOOKTAB", "Booktabutil.openPage");
		
		String targetVolumeId = null;
		String targetUnitId = null;		
		int targetPageId = 0;
		// Stays -1 for page links, which have no link field.
		int targetLinkId = -1; // indice del link nella pagina, in uno sheet
		int targetSheetId = 0; // progressivo dello sheet da aprire all'interno del link (multisheet)
		
		// The field count picks the layout. Page links are "page", "unit,page" or
		// "volume,unit,page". Popup links add a final "link" or "link.sheet" field, e.g.
		// "3,12,5.2" opens link 5, sheet 2 on page 12 of absolute unit 3.
		String[] up = targets.split(",");
		
		Log.d("BOOKTAB", "target: " + targets);
		Log.d("BOOKTAB", "up[0]: " + up[0]);
		
		boolean targetInThisVolume = false;
		
		if (isPopup) {
			// Only the link field: the popup is on the caller's own page.
			if (up.length == 1) {
				targetLinkId = getLinkId(up[0].trim());
				targetSheetId = getSheetId(up[0].trim());
				targetInThisVolume = true;
				targetVolumeId = callerUnit.getVolumeId();
				targetUnitId = callerUnit.getUnitId();
				targetPageId = callerPageId;
			}
			else if (up.length == 2) {
				targetLinkId = getLinkId(up[1].trim());
				targetSheetId = getSheetId(up[1].trim());
				targetPageId = Integer.parseInt(up[0].trim());
				targetInThisVolume = true;
				targetVolumeId = callerUnit.getVolumeId();
				targetUnitId = callerUnit.getUnitId();
			}
			else if (up.length == 3) {
				targetLinkId = getLinkId(up[2].trim());
				targetSheetId = getSheetId(up[2].trim());
				targetPageId = Integer.parseInt(up[1].trim());
				targetInThisVolume = false;
				targetVolumeId = callerUnit.getVolumeId();
				targetUnitId = up[0].trim();				
			}
			else {
				targetLinkId = getLinkId(up[3].trim());
				targetSheetId = getSheetId(up[3].trim());
				targetPageId = Integer.parseInt(up[2].trim());
				targetInThisVolume = false;
				targetVolumeId = up[0].trim();	
				targetUnitId = up[1].trim();
			}
			Log.d("BOOKTAB", "[OPENPOPUP] linkId " + targetLinkId);
		}		
		else {
			if (up.length == 1) {
				targetPageId = Integer.parseInt(up[0].trim());
				targetInThisVolume = true;
				targetVolumeId = callerUnit.getVolumeId();
				targetUnitId = callerUnit.getUnitId();
			} 
			else if (up.length == 2) {
				targetPageId = Integer.parseInt(up[1].trim());
				targetInThisVolume = false;
				targetVolumeId = callerUnit.getVolumeId();
				targetUnitId = up[0].trim();
			} 
			else {
				targetPageId = Integer.parseInt(up[2].trim());
				targetInThisVolume = false;
				targetVolumeId = up[0].trim();
				targetUnitId = up[1].trim();
			}
			
			Log.d("BOOKTAB", "OPENPAGE");
			Log.d("BOOKTAB", "\ttargetVolumeId " + targetVolumeId);
			Log.d("BOOKTAB", "\ttargetUnitId " + targetUnitId);
			Log.d("BOOKTAB", "\ttargetPageId " + targetPageId);
		}
		Log.d("BOOKTAB", "targetsheetId " + targetSheetId);

		// Parsed for every link, since the unit lookup, the version choice and the plus-book check
		// all need it.
		Volume targetVolume = new VolumeParser(context,targetVolumeId).getVolume();

		// Other-unit targets hold an absolute unit number. In version 2.0 volumes it is swapped
		// for the folder name, which is the href without its last four characters (e.g. "u07.xml"
		// becomes "u07"); otherwise it is swapped for the unit id. A non-numeric value or a lookup
		// error is logged and stops navigation.
		if (!targetInThisVolume) {
			try {
				Volume.UnitV tmp = targetVolume.getAbsoluteUnit(Integer.parseInt(targetUnitId));
				if (tmp == null) {
					Toast.makeText(context, "Impossibile trovare unit!", Toast.LENGTH_LONG).show();
					return;
				}
				if (targetVolume.getVersion().equals("2.0")) {
					String href = tmp.getHref();
					targetUnitId = href.substring(0, href.length() - 4);
				} else {
					targetUnitId = tmp.getId();
				}
				if (DEBUG)
					Log.d("BOOKTAB", "targetUnitId:" + tmp.getId());
			} catch (Exception e) {
				Log.e("BOOKTAB", "errore nel recupero unit: " + e.getMessage(), e);
				return;
			}
		}

		if (context instanceof UnitNewActivity) {
			// Compares with the id resolved above, so a link naming the current unit by absolute
			// number can still be handled in place.
			if(callerUnit.getUnitId().equals(targetUnitId)) {
				// The popup is registered before the page change and performed after it.
				if (isPopup) {
					((UnitNewActivity)context).setOpenPopup(targetPageId, targetLinkId, targetSheetId);
				}
				
				// Changes page only for a different page, unless the carousel button asked for the
				// next one. With caller 4 and target 5, a carousel press reloads page 5 in place,
				// while a normal link sets page 4 as origin and 5 as next.
				if (targetPageId != callerPageId && !(calledByCarouselButton && (targetPageId == callerPageId + 1))) {
					((UnitNewActivity)context).setInternalOpenPage(callerPageId);
					((UnitNewActivity)context).setNextPage(targetPageId);
				} else {
					((UnitNewActivity)context).reloadCurrentPage(targetPageId);
				}
				
				if (isPopup) {
					((UnitNewActivity)context).performOpenPopup();
				}
				return;
			}
		}
		else if (context instanceof SheetActivity) {
			if(callerUnit.getUnitId().equals(targetUnitId)) {
				SheetActivity sa = ((SheetActivity)context); 
				// Same page and link index only switches the multisheet entry; otherwise the link
				// falls through to the generic path.
				if (sa.getPage() == targetPageId && sa.getSheet() == targetLinkId) {
					Log.d("BOOKTAB", "stessa unit stesso sheet, cambio multisheet");
					Log.d("BOOKTAB", "sa.getSheet(): " + sa.getSheet() + " \ntargetLinkId: " + targetLinkId);
					sa.changeMultiSheet(targetSheetId);
					return;
				}
			}
		}

		/*
		 * Verifichiamo che il plus contenuto abbia un plus book associato. Se si, verifichiamo che l'utente
		 * sia in possesso di questo plus book. 
		 */
		String sPbid=new VolumeManager(context).getPlusbook(targetVolumeId);
				
		// Stops when the volume has a plus-book id that the volume's plus book does not validate;
		// a toast appears only for a "landing" plus unit.
		if(sPbid!=null && !("").equals(sPbid) && !PlusBookUtil.isElementValid(targetVolume.getPlusbook(), sPbid))
		{
			if(targetVolume.getPlusUnit().equals("landing"))
			{
				Toast.makeText(context, "Contenuto non disponibile in questa configurazione", Toast.LENGTH_SHORT).show();
			}		
			return;
		}

		// Carries the target and, as callback extras, the caller's unit and page.
		Intent data = new Intent();
		data.putExtra("volumeId", targetVolumeId);
		data.putExtra("unitId", targetUnitId);
		data.putExtra("pageId", targetPageId);
		data.putExtra("callbackUnitId", callerUnit.getUnitId());
		data.putExtra("callbackPageId", callerPageId);
		
		// Link and sheet extras are added only for popups.
		if (isPopup) {
			Log.d("BOOKTAB", "[OPENPOPUP] aggiungo EXTRA_LINK_ID " + targetLinkId);			
			Log.d("BOOKTAB", "[OPENPOPUP] aggiungo EXTRA_SHEET_ID " + targetSheetId);
			data.putExtra("linkId", targetLinkId);
			data.putExtra("sheetId", targetSheetId);
		}
		
		if (targetVolume.getVersion().equals("2.0")) {
			openUnitV2(targetVolume, targetVolumeId, targetUnitId, context, data);
		}
		else {
			openUnit(targetVolume, targetVolumeId, targetUnitId, context, data);
		}
	}

	/**
	 * Returns the part before the first dot, or the whole value: "5.2" gives 5 and "7" gives 7;
	 * non-numeric text throws NumberFormatException.
	 */
	private static int getLinkId(String value) {
		Log.d("BOOKTAB", "str: " + value);
		
		int id = 0;
		
		if (value.indexOf(".") > 0) {
			String[] split = value.split("\\.");
			Log.d("BOOKTAB", "split[0]: " + split[0]);
			id = Integer.parseInt(split[0]);
		}
		else {
			id = Integer.parseInt(value);
		}
		
		return id;
	}
	
	/**
	 * Returns the part after the first dot, or 0 when there is none: "5.2" gives 2 and "5" gives
	 * 0.
	 */
	private static int getSheetId(String value) {
		int id = 0;
		if (value.indexOf(".") > 0) {
			String[] split = value.split("\\.");
			Log.d("BOOKTAB", "progressivo per multisheet: " + split[1]);
			id = Integer.parseInt(split[1]);
		}			
		return id;
	}
	
	/**
	 * Used for non-2.0 volumes; it reads the base resource state. A state of 0 prompts to
	 * download, other values below 100 show an in-download message, and 100 or more go on to the
	 * update check.
	 */
	private static void openUnit(Volume targetVolume, String targetVolumeId, String targetUnitId,
									final Context context, final Intent data) {
		Volume.UnitV targetUnit = targetVolume.getUnit(targetUnitId);	
		int resourceStatus = 
				new UnitResourceManager(context).getResourceStateNew(targetVolumeId, targetUnitId, 
					targetUnit.getBtbid(), "base");
		Log.d("BOOKTAB", "Stato resource base: " + resourceStatus);
		if(resourceStatus < 100){
			if(resourceStatus==0){
				Log.d("BOOKTAB",BooktabUtil.class.getSimpleName()+" openUnit Non esiste chiedo se vuole scaricarlo");
				new AlertDialog.Builder(context)
				.setTitle("Attenzione")
				.setMessage("Il collegamento porta a un capitolo che non hai scaricato. Vuoi farlo adesso?")
				.setCancelable(false)
				.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only an Activity is required; the adapter flag is set only when the
						// context is a UnitNewActivity.
						Activity activity = (Activity) context;
						// The context must be an Activity here, since the result is set on it and
						// it is finished.
						activity.setResult(Activity.RESULT_FIRST_USER,data);
						if (context instanceof UnitNewActivity)
							((UnitNewActivity) context).sethaveToReloadAdapter(false);
						activity.finish();
					}
				})
				.setNegativeButton("No", null)
				.create().show();
			}else{
				Toast.makeText(context, "Il collegamento porta a un capitolo in download.", Toast.LENGTH_LONG).show();
			}

		}else{
			// With an update available the user chooses: yes returns RESULT_FIRST_USER, no returns
			// 2 for the copy on disk.
			if(new UnitManager(context).isNeedUpdate(targetVolumeId, targetUnitId)){
				//chiediamo se scaricare la nuova versione
				AlertDialog ad = new AlertDialog.Builder(context)
										.setTitle("Attenzione")
										.setMessage("Vuoi scaricare la nuova versione di questo capitolo?")
										.setCancelable(false)
										.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//scarica la nuova versione
												Activity activity = (Activity) context;
												activity.setResult(Activity.RESULT_FIRST_USER,data);
												if (context instanceof UnitNewActivity)
													((UnitNewActivity) context).sethaveToReloadAdapter(false);
												activity.finish();
											}
										})
										.setNegativeButton("No", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//apri la versione su disco
												Activity activity = (Activity) context;
												activity.setResult(2,data);
												if (context instanceof UnitNewActivity)
													((UnitNewActivity) context).sethaveToReloadAdapter(false);
												activity.finish();
											}
										})
										.create();
				ad.show();
			} else {
				// No update: the activity finishes at once with code 2 and, unlike the dialog
				// paths, leaves the reload-adapter flag untouched.
				Activity activity = (Activity) context;
				activity.setResult(2,data);
				activity.finish();	
			}
		}
	}
	
	/**
	 * Used for 2.0 volumes; the unit counts as downloaded when <basePath>/<unitId>/config.xml
	 * exists. There is no in-download state, so a missing file always leads to the download
	 * prompt.
	 */
	private static void openUnitV2(final Volume targetVolume, final String targetVolumeId, final String targetUnitId,
									final Context context, final Intent data) {
		String targetIndexPath = targetVolume.getBasePath()+File.separator+targetUnitId+File.separator+"config.xml";
		File f = new File(targetIndexPath);
		if(f.exists()) {
			if(new UnitManager(context).isNeedUpdate(targetVolumeId, targetUnitId)){
				//chiediamo se scaricare la nuova versione
				AlertDialog ad = new AlertDialog.Builder(context)
										.setTitle("Attenzione")
										.setMessage("Vuoi scaricare la nuova versione di questo capitolo?")
										.setCancelable(false)
										.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//scarica la nuova versione
												Activity activity = (Activity) context;
												activity.setResult(Activity.RESULT_FIRST_USER,data);
												if (context instanceof UnitNewActivity)
													((UnitNewActivity) context).sethaveToReloadAdapter(false);
												activity.finish();
											}
										})
										.setNegativeButton("No", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//apri la versione su disco
												Activity activity = (Activity) context;
												activity.setResult(2,data);
												if (context instanceof UnitNewActivity)
													((UnitNewActivity) context).sethaveToReloadAdapter(false);
												activity.finish();
											}
										})
										.create();
				ad.show();
			} else {
				// Same immediate finish with code 2 as in openUnit.
				Activity activity = (Activity) context;
				activity.setResult(2,data);
				activity.finish();	
			}
		} else {
			Log.d("BOOKTAB",BooktabUtil.class.getSimpleName()+" openUnit Non esiste chiedo se vuole scaricarlo");
			// Declining leaves the activity open on the current page.
			new AlertDialog.Builder(context)
			.setTitle("Attenzione")
			.setMessage("Il collegamento porta a un capitolo che non hai scaricato. Vuoi farlo adesso?")
			.setCancelable(false)
			.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = (Activity) context;
					activity.setResult(Activity.RESULT_FIRST_USER,data);
					if (context instanceof UnitNewActivity)
						((UnitNewActivity) context).sethaveToReloadAdapter(false);
					activity.finish();
				}
			})
			.setNegativeButton("No", null)
			.create().show();
		}
	}
}
