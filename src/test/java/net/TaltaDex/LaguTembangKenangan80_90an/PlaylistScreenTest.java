/*
 * Opens each of the three player screens through Robolectric, runs the service work they start
 * with AppDriver.runServices, and reads the visible list through rows, which lays out the
 * RecyclerView so its rows exist as children. Tests write saved playlists with save before a
 * screen opens and read them back with saved afterwards, which shows what each screen's playlist
 * manager loaded, expanded or saved. Playback modes chosen on one screen carry over to the next,
 * so tests reset them before closing each screen.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The three screens' track lists and their playlist managers, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	private static final Class<?>[] SCREENS = {Audio170290.class, Audio170292.class, Audio170294.class};
	/**
	 * What each screen lists after expanding its resource arrays: Low tone first and current, then
	 * High tone.
	 */
	private static final String TONES = "*Low tone|High tone";
	private final AppDriver driver = new AppDriver();

	@Test
	public void eachScreenListsItsTracksPlaysATappedRowAndOpensTheTrackMenuOnLongPress() throws Exception {
		AudioService service = driver.bindable(AudioService.class);
		for (Class<?> screen : SCREENS) {
			ActivityController<AndromoActivity> controller = open(screen);
			RecyclerView list = list(controller.get());
			assertEquals(TONES, rows(controller.get()));
			assertEquals("A short placeholder tone",
					((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

			list.getChildAt(1).performClick();
			// peekNextStartedService leaves the intent queued, so runServices still delivers it to
			// the service.
			Intent play = shadowOf(driver.app).peekNextStartedService();
			assertEquals(service.getPlayAction(), play.getAction());
			assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
			driver.runServices();
			assertEquals("High tone", service.getCurrentItem().title);
			// Once the service has switched track, the activated mark moves to row 1.
			assertEquals("Low tone|*High tone", rows(controller.get()));

			// The list is fetched again so it is laid out after the change before the long press.
			list(controller.get()).getChildAt(0).performLongClick();
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Low tone", shadowOf(menu).getTitle().toString());
			ListAdapter items = menu.getListView().getAdapter();
			StringBuilder titles = new StringBuilder();
			for (int i = 0; i < items.getCount(); i++) {
				titles.append(items.getItem(i)).append('|');
			}
			assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share|",
					titles.toString());
			menu.dismiss();
			close(controller);
		}
	}

	@Test
	public void managerRoundTripLoadsTheFreshSavedPlaylistAndRefreshReExpandsWithTheSpinner() throws Exception {
		driver.bindable(AudioService.class);
		for (Class<?> screen : SCREENS) {
			String name = screen.getSimpleName();
			// No saved file: LOAD finds none, EXPAND builds the arrays' playlist and saves it.
			ActivityController<AndromoActivity> controller = open(screen);
			assertEquals(TONES, rows(controller.get()));
			// Both array rows were saved, because EXPAND saves after expanding.
			assertEquals(2, saved(name).size());
			shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
			shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
			close(controller);

			// Writes a one-track file; the screen's next LOAD takes this fresh file and the
			// manager saves it back with the shuffle and repeat modes chosen before closing.
			save(name, "Saved track");
			controller = open(screen);
			assertEquals("*Saved track", rows(controller.get()));
			Playlist resaved = saved(name);
			assertEquals("Saved track", resaved.getItem(0).title);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, resaved.shuffleMode);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, resaved.repeatMode);

			// Refresh shows a spinner as the refresh item's action view until the manager's EXPAND
			// has run, and then lists the array tracks again.
			shadowOf(controller.get()).clickMenuItem(R.id.refresh);
			assertNotNull(refreshItem(controller.get()).getActionView());
			driver.runServices();
			assertNull(refreshItem(controller.get()).getActionView());
			assertEquals(TONES, rows(controller.get()));

			// A manager that has no playlist to expand answers ERROR_EXPANDING: the spinner stops too.
			shadowOf(controller.get()).clickMenuItem(R.id.refresh);
			// The manager's static current playlist is cleared by reflection after the refresh
			// request is queued but before it runs, so that EXPAND has nothing to expand.
			Class.forName(screen.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
					.invoke(null, (Object) null);
			assertNotNull(refreshItem(controller.get()).getActionView());
			driver.runServices();
			assertNull(refreshItem(controller.get()).getActionView());
			close(controller);
		}
	}

	@Test
	public void nextAndPreviousWithoutTheServiceMoveTheCurrentRowShuffleReordersAndRepeatWraps() throws Exception {
		// Declaring START unbindable keeps the screens from binding the audio service, so next and
		// prev can only move the current row in the list.
		shadowOf(driver.app).declareActionUnbindable("net.TaltaDex.LaguTembangKenangan80_90an.audio.action.START");
		String[] tracks = new String[12];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = "T" + i;
		}
		String inOrder = String.join("|", tracks);
		for (Class<?> screen : SCREENS) {
			save(screen.getSimpleName(), tracks);
			ActivityController<AndromoActivity> controller = open(screen);
			Activity activity = controller.get();
			assertEquals("*" + inOrder, rows(activity));
			click(activity, R.id.next, 1);
			assertEquals("T1", current(activity));
			click(activity, R.id.prev, 2);
			assertEquals("T0", current(activity));
			// Repeat off and repeat one stop at the last track, repeat all wraps both ways.
			click(activity, R.id.next, 12);
			assertEquals("T11", current(activity));
			// The repeat indicator steps from off to one track, and a second click steps to all
			// tracks.
			click(activity, R.id.indicator_repeat, 1);
			click(activity, R.id.next, 1);
			assertEquals("T11", current(activity));
			click(activity, R.id.indicator_repeat, 1);
			click(activity, R.id.next, 1);
			assertEquals("T0", current(activity));
			click(activity, R.id.prev, 1);
			assertEquals("T11", current(activity));

			// Shuffle plays the same tracks in a new order from T11 on; the list keeps its order.
			click(activity, R.id.indicator_shuffle, 1);
			List<String> played = new ArrayList<String>();
			// Eleven nexts from T11 visit the other eleven tracks: as a set they equal T0 to T10,
			// but not in list order.
			for (int i = 1; i < tracks.length; i++) {
				click(activity, R.id.next, 1);
				played.add(current(activity));
			}
			// The list keeps its order; only the current mark moves.
			assertEquals(inOrder, rows(activity).replace("*", ""));
			assertNotEquals(Arrays.asList(tracks).subList(0, 11), played);
			assertEquals(new TreeSet<String>(Arrays.asList(tracks).subList(0, 11)), new TreeSet<String>(played));
			// The modes are shared by the screens: back to sequential, repeat off.
			click(activity, R.id.indicator_shuffle, 1);
			click(activity, R.id.indicator_repeat, 1);
			close(controller);
		}
	}

	@Test
	public void aScreenOpenedWhileItsManagerExpandsWaitsWithTheSpinner() throws Exception {
		driver.bindable(AudioService.class);
		for (Class<?> screen : SCREENS) {
			// A stored EXPANDING status makes the screen wait instead of loading: it shows no rows
			// and keeps the spinner.
			driver.app.getSharedPreferences("net.TaltaDex.LaguTembangKenangan80_90an." + screen.getSimpleName()
					+ ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
			ActivityController<AndromoActivity> controller = open(screen);
			assertEquals("", rows(controller.get()));
			assertNotNull(refreshItem(controller.get()).getActionView());
			close(controller);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private ActivityController<AndromoActivity> open(Class<?> screen) throws Exception {
		// The raw Class cast lets one helper build any of the screens as an AndromoActivity
		// controller.
		ActivityController<AndromoActivity> controller = Robolectric.buildActivity((Class) screen).setup();
		driver.runServices();
		return controller;
	}

	private void close(ActivityController<AndromoActivity> controller) throws Exception {
		controller.pause().stop().destroy();
		// Pending service starts left by the closed screen run before the next screen is opened.
		driver.runServices();
	}

	private void click(Activity activity, int id, int times) {
		for (int i = 0; i < times; i++) {
			// Clicks run back to back with no service work between them, so each click must act on
			// the screen alone.
			activity.findViewById(id).performClick();
		}
	}

	private void save(String screen, String... titles) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(driver.app);
		builder.playlistId = screen + "/saved";
		for (String title : titles) {
			// Each title becomes an asset track named after it.
			builder.items.add(new AudioItem(title + ".mp3", title, "", AudioItem.TrackType.ASSET));
		}
		new Playlist.PlaylistFile(builder.build()).save(driver.app, screen + "_playlist.json");
	}

	private Playlist saved(String screen) throws Exception {
		// load then createPlaylist rebuilds the saved playlist, including its shuffle and repeat
		// modes.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(driver.app, screen + "_playlist.json");
		return file.createPlaylist(driver.app);
	}

	private static MenuItem refreshItem(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private static RecyclerView list(Activity activity) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list;
	}

	/** The rows' titles joined by '|', the current (activated) row marked with '*'. */
	private static String rows(Activity activity) {
		RecyclerView list = list(activity);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.append(i > 0 ? "|" : "").append(list.getChildAt(i).isActivated() ? "*" : "")
					.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
		}
		return rows.toString();
	}

	private static String current(Activity activity) {
		// Wrapping the rows in '|' lets the first and last rows match the same pattern, and the
		// regex keeps the title after "|*". For example, "A|*B|C" gives "B"; with no current row
		// the wrapped string is returned unchanged.
		return ("|" + rows(activity) + "|").replaceAll(".*\\|\\*([^|]*)\\|.*", "$1");
	}
}
