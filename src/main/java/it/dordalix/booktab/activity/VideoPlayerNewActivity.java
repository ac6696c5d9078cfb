package it.dordalix.booktab.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Player of the kitaboo videos. The reader decrypts a chapter's video into a temporary file and
 * VideoPlayerActivity plays it from the start to the end. Its subtitles are .srt files, which
 * VideoPlayerActivity does not read, so none are passed.
 */
public class VideoPlayerNewActivity extends VideoPlayerActivity {

    /**
     * Builds the parent's intent and retargets it here. The parent takes the btbid before the uri,
     * the reverse of this method's order.
     */
    public static Intent getActionHandler(Context context, String volumeId, String videoUri, String videoBtbid) {
        Intent intent = VideoPlayerActivity.getActionHandler(context, volumeId, videoBtbid, videoUri, 0, -1, null);
        intent.setClass(context, VideoPlayerNewActivity.class);
        return intent;
    }
}
