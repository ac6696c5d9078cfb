/*
 * Opens a video target of a book unit in the video player. getLinkPath turns the stored uri into
 * either a remote URL or a path under the unit's base folder. doAction wraps that path in a Uri,
 * resolves an optional subtitle file on disk and starts the player activity with the start and
 * stop values given through the setters.
 */
package it.dordalix.booktab.element;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import it.dordalix.booktab.activity.VideoPlayerActivity;
import it.dordalix.booktab.manager.FileMapManager;
import it.dordalix.booktab.util.Log;
import it.dordalix.booktab.util.StringUtil;

import java.io.File;

import org.w3c.dom.Node;

public class VideoLinkTarget extends LinkTarget {
	
	private final String TAG = "BOOKTAB.VIDELT";

	private String uri;
	private int startAt;
	private int stopAt;
	private String subtitles;
	private String volumeId;
	
	public VideoLinkTarget(Context ctx, String volumeId, Unit unit) {
		super(ctx, unit);
		this.volumeId = volumeId;
	}

	
	/**
	 * A uri that StringUtil.isURL accepts is returned unchanged; any other uri is taken as
	 * relative to the unit's base path, so "v/intro.mp4" becomes the base path, a separator and
	 * "v/intro.mp4".
	 */
	public String getLinkPath() {
		Log.d(TAG,"VIDEO URI: <" + uri + ">");
		String linkURL = uri;
		if (!StringUtil.isURL(uri))
			linkURL = unit.getUnitBasePath() + File.separator + uri;

		Log.d(TAG,"VIDEO linkURL: <" + linkURL + ">");

		return linkURL;
		
	}
	
	@Override
	public void doAction(View listener) {
		
		String filePath = getLinkPath();
		// isURL is asked again on the raw uri, so remote links are parsed as they are while local
		// paths get a file Uri.
		Uri path = StringUtil.isURL(uri) ? Uri.parse(filePath) : Uri.fromFile((new File(filePath)));
		
		String subtitlesOnDisk = null;
		// Null or empty subtitles leave subtitlesOnDisk null, and null is what the player
		// receives.
		if (subtitles != null && !subtitles.equals("")) {
			subtitlesOnDisk = unit.getUnitBasePath() + File.separator + subtitles;
			//Se il file "reale" non esiste provo a cercarne la mappatura
			if(!(new File(subtitlesOnDisk)).exists()) {
				FileMapManager fmMgr = new FileMapManager(unit.getVolumeId(), unit.getUnitId(), unit.getBtbid());
				// The lookup key is the subtitle name as written in the unit, and the mapped name
				// is then placed under the same base path.
				String realsub = fmMgr.get(subtitles);
				subtitlesOnDisk = unit.getUnitBasePath() + File.separator + realsub;
			}
		}
		
		// startAt and stopAt stay 0 unless their setters were called.
		Intent intent = VideoPlayerActivity.getActionHandler(context, volumeId, "", path.toString(), startAt, stopAt, subtitlesOnDisk);
		context.startActivity(intent);

	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}


	@Override
	public void fromXML(Node xml) {
		
	}


	@Override
	public void fromXML(Node xml, String basePath, FileMapManager fmManager) {
		
	}


	public int getStartAt() {
		return startAt;
	}


	public void setStartAt(int startAt) {
		this.startAt = startAt;
	}


	public int getStopAt() {
		return stopAt;
	}


	public void setStopAt(int stopAt) {
		this.stopAt = stopAt;
	}

	public String getSubtitles() {
		return subtitles;
	}
	
	public void setSubtitles(String uri) {
		this.subtitles = uri;
	}
	
	
	
}
