/*
 * Opens the unit's video and audio the way a user reaches them and checks what the players show
 * and do. AppDriver starts the reader and lays out the resource index grid so its cells can be
 * tapped. The tests then drive the Robolectric shadows by hand: they set the duration, fire
 * onPrepared and move the position with seekTo or setCurrentPosition. phone() gives every test
 * mounted storage with free space and a bound download service, which the first download needs.
 */
package it.dordalix.booktab.media;

import static it.dordalix.booktab.testutil.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import it.dordalix.booktab.R;
import it.dordalix.booktab.activity.UnitNewActivity;
import it.dordalix.booktab.activity.VideoPlayerActivity;
import it.dordalix.booktab.activity.VideoPlayerNewActivity;
import it.dordalix.booktab.testutil.AppDriver;
import it.dordalix.booktab.testutil.TestBackend;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The unit's video and audio, opened from the reader's index of resources (the grid TocFragment
 * shows for a resource index) and from the kitaboo reader's callback; the players run on
 * Robolectric's VideoView and MediaPlayer, whose position the tests move as playback would.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayersTest {

	/**
	 * The ISBN of the book under test, used both to open the unit and to load its resource index.
	 */
	private static final String BOOKTAB = "9780000000001";

	@Before
	public void phone() {
		TestBackend.start(app());
		AppDriver.phone();
	}

	@Test
	public void aVideoOfTheIndexDownloadsThenPlaysWithItsSubtitles() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		// Index 0 of the unit's resource list is its video list; its first cell is the clip.
		View video = AppDriver.tocResources(reader, BOOKTAB, "U01", 0).getChildAt(0);
		assertEquals("Il gatto in video", ((TextView) video.findViewById(R.id.resource_title)).getText().toString());

		// its package is not on the tablet yet: the first tap fetches it, the next one plays it
		video.performClick();
		// The download lands under the unit's base path, and the player is expected to open this
		// file.
		File clip = new File(reader.getUnit().getUnitBasePath(), "media/clip.mp4");
		assertTrue("video not downloaded", AppDriver.idleUntil(clip::isFile, 20000));
		video.performClick();
		Intent intent = AppDriver.nextStarted(reader, 5000);
		assertNotNull("the video did not open", intent);
		VideoPlayerActivity player = AppDriver.<VideoPlayerActivity>start(intent).get();

		VideoView view = player.findViewById(R.id.myvideoview);
		ShadowVideoView shadow = shadowOf(view);
		assertEquals(clip.getAbsolutePath(), shadow.getVideoURIString());
		assertEquals(View.VISIBLE, player.findViewById(R.id.subtitlebar).getVisibility());
		shadow.setDuration(1000);
		// The player's own prepared listener is called with a null MediaPlayer, after the duration
		// is set so the player can read it.
		shadow.getOnPreparedListener().onPrepared(null);
		player.findViewById(R.id.btn_sub).performClick();
		player.findViewById(R.id.btn_play).performClick();
		assertTrue(view.isPlaying());

		// playback reaches the cue (0.2 s to 1 s)
		view.seekTo(500);
		TextView subtitle = player.findViewById(R.id.tv_subtitle);
		assertTrue(AppDriver.idleUntil(() -> "Il gatto in video.".contentEquals(subtitle.getText()), 3000));
		player.findViewById(R.id.btn_stop).performClick();
		assertFalse(view.isPlaying());
	}

	@Test
	public void aVideoStartsAtItsStartTimeAndPausesAtItsStopTime() {
		// Start time 2000 ms and stop time 5000 ms; the last argument is null, and with it the
		// subtitle bar stays hidden.
		Intent intent = VideoPlayerActivity.getActionHandler(app(), BOOKTAB, "V1", "/sdcard/clip.mp4", 2000, 5000, null);
		VideoPlayerActivity player = AppDriver.<VideoPlayerActivity>start(intent).get();
		VideoView view = player.findViewById(R.id.myvideoview);
		shadowOf(view).setDuration(10000);
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		// Once prepared, the player has jumped to the start time.
		assertEquals(2000, view.getCurrentPosition());
		assertEquals(View.GONE, player.findViewById(R.id.subtitlebar).getVisibility());

		player.findViewById(R.id.btn_play).performClick();
		// 5100 ms is past the 5000 ms stop time, so the player must pause on its own.
		view.seekTo(5100);
		assertTrue("did not pause at the stop time", AppDriver.idleUntil(() -> !view.isPlaying(), 3000));
		// 5100 ms is shown in whole seconds as 0:00:05.
		assertEquals("0:00:05", ((TextView) player.findViewById(R.id.tv_current_time)).getText().toString());
	}

	@Test
	public void aKitabooVideoOpensInTheKitabooPlayer() {
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();
		// The file need not exist; only the path handed to the player is checked.
		File video = new File(reader.getTempDir(), "video.mpg");

		// what the kitaboo page does once it has decrypted a video into the reader's temp folder
		reader.onPlayVideo(video.getAbsolutePath(), "k-asset-3");
		Intent intent = AppDriver.nextStarted(reader, 3000);
		assertEquals(VideoPlayerNewActivity.class.getName(), intent.getComponent().getClassName());
		// The cast succeeds only because VideoPlayerNewActivity is a VideoPlayerActivity, so the
		// same view id holds its video.
		VideoPlayerActivity player = AppDriver.<VideoPlayerActivity>start(intent).get();
		assertEquals(video.getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.myvideoview)).getVideoURIString());
	}

	@Test
	public void anAudioOfTheIndexPlaysAndStops() {
		// A one-element array lets the lambda below store the MediaPlayer the app creates.
		MediaPlayer[] created = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
		// Every source reports a 3000 ms duration with no preparation delay, so the audio can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		UnitNewActivity reader = AppDriver.<UnitNewActivity>start(AppDriver.unitIntent("Grammatica degli animali", BOOKTAB, 0)).get();

		// Index 1 of the unit's resource list is the audio list.
		AppDriver.tocResources(reader, BOOKTAB, "U01", 1).getChildAt(0).performClick();
		// Runs the committed transaction that adds the player bar fragment.
		reader.getFragmentManager().executePendingTransactions();
		assertTrue("the audio does not play", AppDriver.idleUntil(() -> created[0] != null && created[0].isPlaying(), 3000));
		assertEquals(new File(reader.getUnit().getUnitBasePath(), "media/audio.mp3").getAbsolutePath(), shadowOf(created[0]).getSourceUri().getPath());
		View bar = reader.getFragmentManager().findFragmentByTag("bt_fragment_player").getView();
		// The 3000 ms duration is shown as 0:00:03.
		assertEquals("0:00:03", ((TextView) bar.findViewById(R.id.tv_lenght)).getText().toString());

		// Moving to 1500 ms means a reset to 0 after stop is a real change.
		shadowOf(created[0]).setCurrentPosition(1500);
		bar.findViewById(R.id.btn_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(created[0].isPlaying());
		assertEquals(0, created[0].getCurrentPosition());
	}
}
