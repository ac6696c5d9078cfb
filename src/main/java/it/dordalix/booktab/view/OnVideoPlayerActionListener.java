/*
 * Callbacks for a video player: fullscreen toggle, current player fragment, file-to-link-path
 * lookup.
 */
package it.dordalix.booktab.view;

import it.dordalix.booktab.fragments.VideoPlayerFragment;

public interface OnVideoPlayerActionListener {
	
	public void setFullscreen(boolean fullscreen);
	public void setCurrentVideoPlayer(VideoPlayerFragment vpf);
	public String getLinkPath(String file);

}
