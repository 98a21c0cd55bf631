/*
 * Robolectric tests of the player screen, reached the way a tap on the library's first row reaches
 * it. open starts a library and registers a stream of the given length for tales/1.ogg, with a 500
 * ms preparation delay. It also captures each MediaPlayer created, together with its shadow, into
 * fields. Tests drive playback by advancing the main looper's clock with idle, so 500 ms after
 * play the stream is prepared and playing. Each new MediaPlayer replaces the captured pair, so
 * after a second open or a recreate the fields point at the newest one.
 */
package galderix.libstories;

import static galderix.libstories.BibliotekaTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.ads.AdSize;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Rule
	public MockWebServer server = new MockWebServer();

	MediaPlayer mediaPlayer;
	ShadowMediaPlayer shadow;
	ActivityController<Player> controller;

	/** The Player that a tap on the library's first row opens ("The Fox", tales/1.ogg), its stream this long. */
	Player open(int durationMs) throws InterruptedException {
		Biblioteka library = BibliotekaTest.open(server, new MockResponse().setBody(BibliotekaTest.STORIES));
		// MediaInfo takes the duration and the preparation delay; that delay is why tests idle 500
		// ms after play.
		ShadowMediaPlayer.addMediaInfo(stream("ogg"), new MediaInfo(durationMs, 500));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			mediaPlayer = player;
			this.shadow = shadow;
		});
		((ListView) library.findViewById(R.id.mainlistView1)).performItemClick(null, 0, 1);
		controller = Robolectric.buildActivity(Player.class, shadowOf(library).getNextStartedActivity()).setup();
		return controller.get();
	}

	/**
	 * "ogg" is the row's own path, and "mp3" is the source the error test expects retries to
	 * switch to.
	 */
	static DataSource stream(String type) {
		return DataSource.toDataSource(Vars.mainurl + "tales/1." + type);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the fake clock and runs the tasks that fall due; the shadow player's preparation
	 * and playback position follow that clock.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void opensWithTheStoryAndItsUpArrowClosesIt() throws Exception {
		Player player = open(90000);
		assertEquals("The Fox", text(player, R.id.textView_scroll));
		assertEquals(Vars.title_activity_player, player.getSupportActionBar().getTitle().toString());
		assertEquals("0 / 0", text(player, R.id.secondsView));
		assertTrue((player.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		shadowOf(player).clickMenuItem(android.R.id.home);
		assertTrue(player.isFinishing());
	}

	@Test
	public void leavingOrTurningBeforeTheStreamIsPreparedReleasesThePlayer() throws Exception {
		Player player = open(90000);
		// ASSERT fails the test on any call that the player's current state forbids, so reaching
		// END shows the player was released without such a call.
		shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		player.findViewById(R.id.playpauseButton).performClick();
		shadowOf(player).clickMenuItem(android.R.id.home);
		controller.pause().stop().destroy();
		assertEquals(State.END, shadow.getState());

		open(90000);
		shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		// Kept aside because the recreated Player creates a new MediaPlayer, which overwrites
		// shadow.
		ShadowMediaPlayer turned = shadow;
		controller.recreate();
		assertEquals(State.END, turned.getState());

		player = open(90000);
		player.findViewById(R.id.playpauseButton).performClick();
		idle(500);
		shadowOf(player).clickMenuItem(android.R.id.home);
		// Once the stream is prepared and playing, the up arrow alone leaves the player STOPPED
		// rather than released.
		assertEquals(State.STOPPED, shadow.getState());
	}

	@Test
	public void playPreparesThenPlaysAndPausesFollowingTheClockToTheEnd() throws Exception {
		Player player = open(90000);
		ImageButton play = player.findViewById(R.id.playpauseButton);
		View spinner = player.findViewById(R.id.progressBar1);
		SeekBar bar = player.findViewById(R.id.seekBar1);

		play.performClick();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(State.PREPARING, shadow.getState());
		assertEquals(stream("ogg"), shadow.getDataSource());
		idle(500);
		// Preparation is done: the spinner is hidden, playback has started, and 90000 ms is shown
		// as 01:30.
		assertEquals(View.GONE, spinner.getVisibility());
		assertTrue(mediaPlayer.isPlaying());
		assertEquals(android.R.drawable.ic_media_pause, image(play));
		assertEquals("00:00 / 01:30", text(player, R.id.secondsView));
		idle(9000);
		assertEquals("00:09 / 01:30", text(player, R.id.secondsView));
		// 9000 of 90000 ms is 10 percent, hence "00:09" and a progress of 10.
		assertEquals(10, bar.getProgress());

		play.performClick();
		assertFalse(mediaPlayer.isPlaying());
		assertEquals(android.R.drawable.ic_media_play, image(play));
		player.onBufferingUpdate(mediaPlayer, 40);
		assertEquals(40, bar.getSecondaryProgress());

		play.performClick();
		assertEquals(android.R.drawable.ic_media_pause, image(play));
		// 90000 ms outlasts the 81000 ms left, so playback completes and the icon returns to play.
		idle(90000);
		assertEquals(State.PLAYBACK_COMPLETED, shadow.getState());
		assertEquals(android.R.drawable.ic_media_play, image(play));
	}

	@Test
	public void theTimeShowsHoursPastAnHour() throws Exception {
		// 3725000 ms is 3600 + 120 + 5 s, so the length reads 01:02:05, and the position is shown
		// with hours too.
		Player player = open(3725000);
		player.findViewById(R.id.playpauseButton).performClick();
		idle(500);
		assertEquals("00:00:00 / 01:02:05", text(player, R.id.secondsView));
	}

	@Test
	public void touchingTheBarSeeksOnlyWhilePlaying() throws Exception {
		Player player = open(90000);
		SeekBar bar = player.findViewById(R.id.seekBar1);
		View play = player.findViewById(R.id.playpauseButton);
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		play.performClick();
		idle(500);

		bar.setProgress(50);
		bar.dispatchTouchEvent(touch);
		// Runs only the tasks already due, without moving the clock, so 45000 is exactly 50
		// percent of 90000.
		idle(0);
		assertEquals(45000, mediaPlayer.getCurrentPosition());

		play.performClick();
		// While paused, the touch does not seek and the position stays at 45000.
		bar.setProgress(20);
		bar.dispatchTouchEvent(touch);
		idle(0);
		assertEquals(45000, mediaPlayer.getCurrentPosition());
	}

	@Test
	public void volumeStartsAt70OnALogCurveAndTheSpeakerMutes() throws Exception {
		Player player = open(90000);
		SeekBar volume = player.findViewById(R.id.volumeBar);
		ImageButton speaker = player.findViewById(R.id.volumeButton);
		assertEquals(Vars.volume, text(player, R.id.textView));
		assertEquals(70, volume.getProgress());
		// At progress p the volume is 1 - log(100 - p) / log(100): for 70 that is about 0.261, and
		// for 0 it is exactly 0.
		assertEquals(1 - Math.log(30) / Math.log(100), shadow.getLeftVolume(), 1e-6);

		speaker.performClick();
		assertEquals(0, volume.getProgress());
		assertEquals(0, shadow.getLeftVolume(), 1e-6);
		assertEquals(android.R.drawable.ic_lock_silent_mode, image(speaker));

		volume.setProgress(30);
		assertEquals(android.R.drawable.ic_lock_silent_mode_off, image(speaker));
	}

	@Test
	public void theStarTogglesTheFavourite() throws Exception {
		String id = "The Fox;tales/1.ogg";
		BibliotekaTest.favourite(id);
		Player player = open(90000);
		ImageButton star = player.findViewById(R.id.favoriteButt);
		assertEquals(android.R.drawable.star_big_on, image(star));

		star.performClick();
		assertEquals(android.R.drawable.star_big_off, image(star));
		// Biblioteka.favs is static, so the player's toggle changes the same set the library
		// reads.
		assertFalse(Biblioteka.favs.contains(id));

		star.performClick();
		assertEquals(android.R.drawable.star_big_on, image(star));
		assertTrue(Biblioteka.favs.contains(id));
	}

	@Test
	public void anUnknownSystemErrorRetriesTheMp3ThreeTimesThenShowsNotInternet() throws Exception {
		open(90000);
		ShadowMediaPlayer.addMediaInfo(stream("mp3"), new MediaInfo(90000, 500));
		// EMULATE makes calls made in a wrong state behave as they would on a device, instead of
		// failing the test.
		shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);

		for (int i = 0; i < 3; i++) {
			// Integer.MIN_VALUE is MediaPlayer.MEDIA_ERROR_SYSTEM. Each of the first three such
			// errors reloads the story from the .mp3 source, which is playing again 500 ms later.
			shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
			idle(500);
			assertEquals(stream("mp3"), shadow.getDataSource());
			assertTrue(mediaPlayer.isPlaying());
		}
		assertEquals(0, ShadowToast.shownToastCount());
		shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, Integer.MIN_VALUE);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(Vars.not_internet, ShadowToast.getTextOfLatestToast());

		// After those retries, an IO extra shows the not_internet toast at once.
		shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void theBannerIsSizedByOrientation() throws Exception {
		Player player = open(90000);
		assertSame(player.findViewById(R.id.banner1), player.adView.getParent());
		assertSame(AdSize.MEDIUM_RECTANGLE, player.adView.getAdSize());

		// The qualifier applies to activities built after it, so the new Player gets LARGE_BANNER
		// where the portrait one got MEDIUM_RECTANGLE.
		RuntimeEnvironment.setQualifiers("+land");
		Player landscape = Robolectric.buildActivity(Player.class, player.getIntent()).setup().get();
		assertSame(AdSize.LARGE_BANNER, landscape.adView.getAdSize());
	}
}
