/*
 * Exercises AudioService in two ways: directly, through intents started with send, and through the
 * three player screens' buttons, menus, seek bar and track rows. setUp registers a media info for
 * every bundled asset so ShadowMediaPlayer can prepare them, then binds the service instance that
 * the tests keep in the service field. Time advances only when the main looper is idled, so every
 * position and timing assertion follows from the 5000 ms length and the 100 ms preparation set
 * there. settle runs pending service starts and then exactly 100 ms of the looper, which is just
 * enough for a preparation to finish.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.TaltaDex.LaguTembangKenangan80_90an.AudioService.PlaybackState;
import net.TaltaDex.LaguTembangKenangan80_90an.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and the screens' transport controls. Every bundled tone plays for 5 s after a
 * 100 ms preparation; the screens without a saved playlist expand theirs from resources, whose
 * first two rows are "Low tone" and "High tone".
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Not final because one test replaces the driver and service to start over with a fresh app.
	 */
	private AppDriver driver = new AppDriver();
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		for (String folder : new String[] {"Audio170290", "Audio170292", "Audio170294"}) {
			for (String file : driver.app.getAssets().list(folder)) {
				// ShadowMediaPlayer needs a media info for each data source it prepares;
				// MediaInfo(5000, 100) gives every file a 5000 ms duration and a 100 ms
				// preparation delay.
				ShadowMediaPlayer.addMediaInfo(driver.asset(folder + "/" + file), new MediaInfo(5000, 100));
			}
		}
		service = driver.bindable(AudioService.class);
	}

	@Test
	public void transportControlsOnTheScreenDriveTheService() throws Exception {
		Audio170290 screen = open(Audio170290.class).get();
		tapRow(screen, 1);
		assertPlaying("High tone");
		// One second of playback before pausing means the resumed position must be at least 1000,
		// which shows that play resumes rather than restarts.
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		click(screen, R.id.pause);
		assertEquals(PlaybackState.Paused, service.getPlaybackState());
		click(screen, R.id.play);
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertTrue(service.getPosition() >= 1000);
		// From High tone (row 1), prev moves to Low tone (row 0) and next moves back.
		click(screen, R.id.prev);
		assertPlaying("Low tone");
		click(screen, R.id.next);
		assertPlaying("High tone");
		shadowOf(screen).clickMenuItem(R.id.stop);
		// The stop menu item only starts a service intent, so runServices must run before the
		// state reads Stopped.
		driver.runServices();
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void screenShowsWhatTheServiceBroadcasts() throws Exception {
		InterstitialHelperBase.registerReceiver(driver.app);
		// With the receiver registered and awaiting an update, the later pause records the current
		// item into lastPlayedItem.
		InterstitialHelperBase.awaitingStateUpdate = true;
		Audio170294 screen = open(Audio170294.class).get();
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
		driver.runServices();
		// There is no settle after the tap, so the looper has not yet run the 100 ms preparation
		// and the state is still Preparing, while the title and pause button already show.
		assertEquals(PlaybackState.Preparing, service.getPlaybackState());
		assertEquals("Low tone", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Idling 2500 ms covers 100 ms of preparation and 2400 ms of play, so progress divided by
		// 1000 is 2 and the current time reads 0:02 of 0:05.
		ShadowLooper.idleMainLooper(2500, MILLISECONDS);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(5000, seekBar.getMax());
		assertEquals(2, seekBar.getProgress() / 1000);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertEquals("0:05", text(screen, R.id.time_total));

		click(screen, R.id.pause);
		View currentTime = screen.findViewById(R.id.time_current);
		// While paused, the current-time view blinks: it is invisible after 500 ms and visible
		// again after another 500 ms.
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertEquals(View.INVISIBLE, currentTime.getVisibility());
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertEquals(View.VISIBLE, currentTime.getVisibility());
		assertEquals("Low tone", InterstitialHelperBase.lastPlayedItem.title);
		InterstitialHelperBase.unregisterReceiver(driver.app);

		shadowOf(screen).clickMenuItem(R.id.stop);
		driver.runServices();
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// Each entry holds the last segment of the action, the item title, and then the state and
		// now-playing text extras joined with no space; an absent extra prints as "null", so
		// "Preparingnull" means a state without text.
		List<String> heard = new ArrayList<String>();
		for (Intent intent : shadowOf(driver.app).getBroadcastIntents()) {
			String action = intent.getAction();
			if (action.startsWith("net.TaltaDex.LaguTembangKenangan80_90an.broadcast.")) {
				AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
				heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + item.title + " "
						+ intent.getStringExtra(AudioService.EXTRA_STATE)
						+ intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
			}
		}
		// The expected order is: track change first, then Preparing, then Playing, and the
		// now-playing text once after Playing, followed by Paused and Stopped.
		assertEquals("[TRACK_CHANGED Low tone nullnull, STATE_CHANGED Low tone Preparingnull,"
				+ " STATE_CHANGED Low tone Playingnull, NOW_PLAYING_TEXT_CHANGED Low tone nullLow tone,"
				+ " STATE_CHANGED Low tone Pausednull, STATE_CHANGED Low tone Stoppednull]", heard.toString());
	}

	@Test
	public void seekBarShuffleAndRepeatReachTheService() throws Exception {
		ActivityController<Audio170292> controller = open(Audio170292.class);
		Audio170292 screen = controller.get();
		tapRow(screen, 1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a user drag would report;
		// setProgress from code would pass false.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		driver.runServices();
		assertEquals(3000, service.getPosition());
		// The service reports the seek in its latest broadcast, and the screen's bar and time show
		// the same 3000 ms.
		assertEquals(3000, lastBroadcast().getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
		assertEquals(3000, seekBar.getProgress());
		assertEquals("0:03", text(screen, R.id.time_current));

		// One click of the repeat indicator from repeat off selects ONE_TRACK.
		click(screen, R.id.indicator_repeat);
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The seek left High tone at 3000 of 5000 ms, so 2500 ms later the track has ended and
		// restarted: same title, position under 1000.
		ShadowLooper.idleMainLooper(2500, MILLISECONDS);
		assertEquals("High tone", service.getTrackTitle());
		assertTrue(service.getPosition() < 1000);

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		// With repeat off, High tone (the last row) ends within 5000 ms and the service stops
		// there instead of moving on.
		ShadowLooper.idleMainLooper(5000, MILLISECONDS);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("High tone", service.getTrackTitle());

		// Repeat all is kept: after the app starts again, a new service wraps at the end.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		driver = new AppDriver();
		service = driver.bindable(AudioService.class);
		screen = open(Audio170292.class).get();
		tapRow(screen, 1);
		// 5200 ms covers the 100 ms preparation and the 5000 ms of High tone, so under repeat all
		// the last row wraps to Low tone.
		ShadowLooper.idleMainLooper(5200, MILLISECONDS);
		assertPlaying("Low tone");

		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void playbackOutlivesTheScreenWhichPicksItUpOnItsReturn() throws Exception {
		ActivityController<Audio170290> controller = open(Audio170290.class);
		tapRow(controller.get(), 0);
		// Stopping the screen leaves the service playing: a second later Low tone is still
		// Playing.
		controller.pause().stop();
		driver.runServices();
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertPlaying("Low tone");
		// Pause is sent straight to the service while no screen is in the foreground.
		driver.app.startService(new Intent(service.getPauseAction(), null, driver.app, AudioService.class));
		driver.runServices();

		// On its return the screen must hold the service's own playlist item, not an equal one,
		// and show paused controls and 0:01 of 0:05 taken from the service's position.
		Audio170290 screen = controller.restart().resume().get();
		driver.runServices();
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		assertSame(service.getPlaylist().getItem(0), adapter.getItem(0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:01", text(screen, R.id.time_current));
		assertEquals("0:05", text(screen, R.id.time_total));

		// Play on another screen switches the service to that screen's playlist, whose id starts
		// with its folder name, and starts again from the first row.
		Audio170292 other = open(Audio170292.class).get();
		click(other, R.id.play);
		assertTrue(service.getPlaylist().id.startsWith("Audio170292/"));
		assertPlaying("Low tone");
		assertTrue(service.getPosition() < 1000);
	}

	@Test
	public void aScreenStoppedBeforeTheServiceConnectsUnbindsAndBindsAgainWhenItStartsAgain() throws Exception {
		for (Class<?> screen : new Class<?>[] {Audio170290.class, Audio170292.class, Audio170294.class}) {
			// create and start begin a binding; stopping before runServices delivers the
			// connection must leave no bound connection, and restart must bind again.
			ActivityController<?> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).create().start();
			controller.stop();
			assertEquals(screen.getName(), 0, shadowOf(driver.app).getBoundServiceConnections().size());
			controller.restart();
			driver.runServices();
			assertEquals(1, shadowOf(driver.app).getBoundServiceConnections().size());
			controller.stop().destroy();
		}
	}

	@Test
	public void unplayableTrackShowsItsErrorOnTheScreen() throws Exception {
		// The registered exception makes preparing tone_high.wav fail, so tapping row 1 ends
		// Stopped with the error text shown in the title view.
		ShadowMediaPlayer.addException(driver.asset("Audio170294/tone_high.wav"), new IOException("unreadable"));
		Audio170294 screen = open(Audio170294.class).get();
		tapRow(screen, 1);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("Unable to play High tone", text(screen, R.id.track_title));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() throws Exception {
		// Drives the service alone: the playlist is set directly, the position is on the last row
		// and autoplay is on, so ACTION_START plays High tone.
		service.setPlaylist(tones());
		service.playlistPosition = 1;
		service.setAutoPlay(true);
		send(AudioService.ACTION_START, -1);
		assertPlaying("High tone");
		// With repeat off, next on the last row keeps the track playing without restarting it, so
		// the position stays at or past the 100 ms settle; pause then play keeps it too.
		send(service.getNextAction(), -1);
		assertPlaying("High tone");
		assertTrue(service.getPosition() >= 100);
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), -1);
		assertTrue(service.getPosition() >= 100);
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps next from the last row to the first, and prev back again.
		send(service.getNextAction(), -1);
		assertPlaying("Low tone");
		send(service.getPrevAction(), -1);
		assertPlaying("High tone");
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// Under ONE_TRACK, prev from High tone still moves to Low tone, and prev on the first row
		// stays there.
		send(service.getPrevAction(), -1);
		assertPlaying("Low tone");
		send(service.getPrevAction(), -1);
		assertPlaying("Low tone");
		// A play action carrying EXTRA_TRACK_INDEX 1 jumps to that row.
		send(service.getPlayAction(), 1);
		assertPlaying("High tone");
		send(service.getStopAction(), -1);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void positionAndDurationFollowPrepareStopAndError() throws Exception {
		service.setPlaylist(tones());
		// Before any track is prepared, the position is -1 and the title is the no_track string.
		assertEquals(-1, service.getPosition());
		assertEquals(getString(R.string.no_track), service.getTrackTitle());
		driver.app.startService(new Intent(service.getPlayAction(), null, driver.app, AudioService.class));
		driver.runServices();
		assertTrue(service.isPreparing() && service.hasTrack());
		// While preparing, position and duration are both -1, and the seekTo(2000) made now is not
		// applied: after the 100 ms preparation the position is 0.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		service.seekTo(2000);
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
		assertEquals(0, service.getPosition());
		assertEquals(5000, service.getDuration());

		// Stop clears the track, so both values read -1 again; play after stop starts from
		// position 0.
		send(service.getStopAction(), -1);
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertEquals(false, service.hasTrack());
		send(service.getPlayAction(), -1);
		assertEquals(0, service.getPosition());

		// This replaces setUp's media info for tone_high.wav with one that has no preparation
		// delay and an error 1000 ms in. Next moves onto that track, and after 1000 ms the service
		// is Stopped and its last broadcast carries the unable_to_play_track message.
		MediaInfo failing = new MediaInfo(5000, 0);
		failing.scheduleErrorAtOffset(1000, 1, 0);
		ShadowMediaPlayer.addMediaInfo(driver.asset("Audio170290/tone_high.wav"), failing);
		send(service.getNextAction(), -1);
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertEquals(PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(getString(R.string.unable_to_play_track, "High tone"),
				lastBroadcast().getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	/**
	 * Returns the most recent broadcast the application sent; the index is out of range if none
	 * was sent.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * Builds the screen through setup, runs the service work it started, and lays out the list at
	 * 1000 by 2000 so that its rows exist as children for tapRow.
	 */
	private <A extends Activity> ActivityController<A> open(Class<A> screen) throws Exception {
		ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
		driver.runServices();
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 2000);
		return controller;
	}

	/** Taps a row of the track list and lets its track get ready. */
	private void tapRow(Activity screen, int row) throws Exception {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		settle();
	}

	/** Clicks a button the user can see, and lets what it starts run. */
	private void click(Activity screen, int id) throws Exception {
		View button = screen.findViewById(id);
		// Checking visibility first makes a test fail if it presses a control that is hidden in
		// the current state, such as pause while stopped.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		settle();
	}

	private void send(String action, int trackIndex) throws Exception {
		Intent intent = new Intent(action, null, driver.app, AudioService.class);
		// -1 means no index, so the extra is left out rather than sent as -1.
		if (trackIndex != -1) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		driver.app.startService(intent);
		settle();
	}

	private void settle() throws Exception {
		driver.runServices();
		// 100 ms equals the preparation delay from setUp, so after settle a newly chosen track has
		// moved from Preparing to Playing.
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
	}

	private void assertPlaying(String title) {
		assertEquals(PlaybackState.Playing, service.getPlaybackState());
		assertEquals(title, service.getTrackTitle());
	}

	private Playlist tones() {
		// A two-track playlist in the Audio170290 folder, built from plain arrays instead of
		// resources, for tests that drive the service without a screen.
		return new Playlist.PlaylistExpander("Audio170290/tones", "Tones").expand(
				new String[] {"tone_low.wav", "tone_high.wav"}, new String[] {"Low tone", "High tone"},
				new String[] {"", ""}, new String[] {"asset", "asset"}).build();
	}

	private String getString(int id, Object... args) {
		return driver.app.getString(id, args);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
