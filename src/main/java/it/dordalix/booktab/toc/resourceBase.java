/*
 * Base for the media entries of a table of contents, holding their common string fields and an
 * optional list of zip resource names. getResource picks an icon by the runtime class's simple
 * name. openResource dispatches on the concrete subclass to open the item. Local hrefs are
 * translated by FileMapManager into paths under the volume base path and the unit directory, then
 * handed to the matching activity or to an audio player fragment.
 */
package it.dordalix.booktab.toc;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.BrowserActivity;
import it.dordalix.booktab.activity.BrowserKaraokeActivity;
import it.dordalix.booktab.activity.MapsActivity;
import it.dordalix.booktab.activity.OpenLinkActivity;
import it.dordalix.booktab.activity.PDFZoomViewActivity;
import it.dordalix.booktab.activity.VideoPlayerActivity;
import it.dordalix.booktab.fragments.AudioPlayerFragment;
import it.dordalix.booktab.interfaces.MenuFragmentInterface;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.DialogUtil;
import it.dordalix.booktab.util.Log;

import java.io.File;
import java.util.ArrayList;

public abstract class resourceBase {
	private String title;
	private String poster;
	private String btbid;
	private String device;
	private String plusbook;
	private String unitname;
	private String href;
	private String pageBtbid;
	private String pageLabel;
	private ArrayList<String> zipResources;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBtbid() {
		return btbid;
	}
	public void setBtbid(String btbid) {
		this.btbid = btbid;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public String getPageBtbid() {
		return pageBtbid;
	}
	public void setPageBtbid(String pageBtbid) {
		this.pageBtbid = pageBtbid;
	}
	public String getPageLabel() {
		return pageLabel;
	}
	public void setPageLabel(String pageLabel) {
		this.pageLabel = pageLabel;
	}
	
	/**
	 * Returns the live list, or null if addZipResources was never called.
	 */
	public ArrayList<String> getZipResources() {
		return zipResources;
	}

	public void addZipResources(String zipResource) {
		// Built on first add; duplicates and insertion order are kept.
		if(zipResources == null) {
			zipResources = new ArrayList<String>();
		}
		this.zipResources.add(zipResource);
	}
	
	public String getPlusbook() {
		return plusbook;
	}
	public void setPlusbook(String plusbook) {
		this.plusbook = plusbook;
	}
	public String getPoster() {
		return poster;
	}
	public void setPoster(String poster) {
		this.poster = poster;
	}
	public String getUnitname() {
		return unitname;
	}
	public void setUnitname(String unitname) {
		this.unitname = unitname;
	}
	
	/**
	 * Starts from the external icon and overrides it by class simple name, so a class with any
	 * other name keeps that default. mini picks the small variant. Example: a browser whose
	 * getWebapp is "karaoke" gets mediatype_karaoke.
	 */
	public int getResource(boolean mini) {
		int tid = mini ? R.drawable.mediatype_external_mini : R.drawable.mediatype_external;
		String mtype = this.getClass().getSimpleName();
		if(mtype.equals("audio"))
			tid = mini ? R.drawable.mediatype_audio_mini : R.drawable.mediatype_audio;
		else if(mtype.equals("video"))
			tid = mini ? R.drawable.mediatype_video_mini : R.drawable.mediatype_video;
		else if(mtype.equals("browser")) {
			tid = mini ? R.drawable.mediatype_browser_mini : R.drawable.mediatype_browser;
			// The cast relies on the simple-name match above.
			browser browserResource = (browser)this;
			if((browserResource.getWebapp() != null) && browserResource.getWebapp().equals("karaoke"))
				tid = mini ? R.drawable.mediatype_karaoke_mini : R.drawable.mediatype_karaoke;
		}
		else if(mtype.equals("map"))
			tid = mini ? R.drawable.mediatype_map_mini : R.drawable.mediatype_map;
		else if(mtype.equals("pdf"))
			tid = mini ? R.drawable.mediatype_pdf_mini : R.drawable.mediatype_pdf;
		else if(mtype.equals("link"))
			tid = mini ? R.drawable.mediatype_link_mini : R.drawable.mediatype_link;
		return tid;
	}
	
	/**
	 * Order of checks: with no href only a link opens; a browser goes out remotely or loads a
	 * local file; map, video, pdf and audio use the resolved file. A link that does have an href
	 * matches no branch and opens nothing.
	 */
	public void openResource(Context mActivity, MenuFragmentInterface mFragmentMenu, String volumeId, String unitId, String httpAuthentication, View audioPlayer, FragmentManager fm) {
		Log.tagFiltering("");
		FileMapManager mFiles = new FileMapManager(volumeId, unitId, httpAuthentication);
		String ahref = this.getHref();
		if(ahref == null) {
			// Identifies the target by page and link btbid instead of a file, then closes the left
			// flip bar.
			if(this instanceof link) { //Il link non ha href ma avrà una pagina di riferimento
				Intent i = new Intent(mActivity, OpenLinkActivity.class);
				i.putExtra("volumeId", volumeId);
				i.putExtra("unitId", unitId);
				i.putExtra("pageBtbid", this.getPageBtbid());
				i.putExtra("linkBtbid", this.getBtbid());
				mActivity.startActivity(i);
				mFragmentMenu.doCloseFlipbarLeft(-1);
			}
			else
				Log.e("Non ho href ma non è un link.."+this.getClass());
		}
		else if(this instanceof browser) {
			// Remote pages open only with connectivity; otherwise a dialog is shown and nothing
			// starts.
			if(ahref.startsWith("http://") || ahref.startsWith("https://")) { //contenuto remoto
				if(mFragmentMenu.getBooktabApplication().getInternetHelper().checkConnectivity())
					mActivity.startActivity(BrowserActivity.getActionHandler(mActivity, null, ahref));
				else
					DialogUtil.dialogBuilder(mActivity, "DEVICE NON CONNESSO", "Il contenuto può essere aperto solo quando la connessione ad internet è attiva", null);
			}
			else {
				// mFiles.get maps the href to a relative path. Example: base "/v", unit "u1" and
				// mapped "web/i.html" give "/v/u1/web/i.html".
				String path = mFiles.get(ahref);
				String basePath = mFragmentMenu.getVolume().getBasePath()+File.separator+unitId;
				File file = new File(basePath+File.separator+path);
				if(file.exists()) {
					String webapp = ((browser)this).getWebapp();
					// Webapp "karaoke" selects the karaoke browser; any other value, or null,
					// selects the plain one.
					if((webapp != null) && webapp.equals("karaoke"))
						mActivity.startActivity(BrowserKaraokeActivity.getActionHandler(mActivity, basePath, path));						
					else mActivity.startActivity(BrowserActivity.getActionHandler(mActivity, basePath, path));
				}
				else Log.e("AARGHH non esiste il file: "+file.getAbsolutePath());
			}
		}
		else {
			// Same path construction as the local browser case, with no separate base variable.
			String path = mFiles.get(ahref);
			File file = new File(mFragmentMenu.getVolume().getBasePath()+File.separator+unitId+File.separator+path);
			if(this instanceof map) {
				if(file.exists()) {
					mActivity.startActivity(MapsActivity.getActionHandlerForSourceMap(mActivity, volumeId, unitId, this.getPageBtbid(), null, this.getBtbid(), file.getAbsolutePath()));
				}
				else Log.e("AARGHH non esiste mappa: "+file.getAbsolutePath());
			}
			else if(this instanceof video) {
				if(file.exists()) {
					String subtitles = ((video)this).getSubtitles();
					// Non-empty subtitles are resolved the same way into a full path; null or ""
					// is passed through unchanged.
					if((subtitles != null) && (!subtitles.equals("")) ) {
						subtitles = mFragmentMenu.getVolume().getBasePath()+File.separator+unitId+File.separator+mFiles.get(subtitles);
					}
					Log.d("Video con subtitles: "+subtitles);
					mActivity.startActivity(VideoPlayerActivity.getActionHandler(mActivity, volumeId, this.getBtbid(), file.getAbsolutePath(), 0, -1, subtitles));
				}
				else Log.e("AARGHH non esiste video: "+file.getAbsolutePath());
			}
			else if(this instanceof pdf) {
				if(file.exists()) {
					// Passes the mapped relative path, not the absolute file path, although
					// existence was checked on the absolute one.
					mActivity.startActivity(PDFZoomViewActivity.getActivityHandler(mActivity, volumeId, unitId, getPageBtbid(), getBtbid(), path));
				}
				else Log.e("AARGHH non esiste pdf: "+file.getAbsolutePath());
			}
			else if(this instanceof audio) {
				// No existence check here. The player view is made visible and its content is
				// replaced under tag "bt_fragment_player", so a new audio replaces the one already
				// showing.
				audioPlayer.setVisibility(View.VISIBLE);
				AudioPlayerFragment audioFragment = new AudioPlayerFragment();
				audioFragment.setAudioUri(file.getAbsolutePath(), true, volumeId, btbid);
				FragmentTransaction px = fm.beginTransaction();
				px.replace(audioPlayer.getId(), audioFragment, "bt_fragment_player");
				px.commit();
			}
		}
	}
	
	
	
}
