/*
 * Drives Audio170289_PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL intents and reads
 * back what it reports. That means the broadcasts, which broadcastsSince summarises as "ACTION
 * STATUS|" entries, and the status kept in shared preferences and read with readStatus. Playlist
 * files live in the app's private files, and saveAged rewrites a saved file's timestamp so the
 * file looks older or newer. The manager's current playlist is static, so tests set or clear it
 * before any request that depends on it.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

/**
 * Audio170289_PlaylistManager, which no screen starts, driven by its intents; the other three
 * managers are driven through their screens in PlaylistScreenTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for this manager's actions and broadcasts; the trailing dot lets suffixes be
	 * appended, and with the dot trimmed it is the manager's preferences name.
	 */
	private static final String MANAGER = "net.TaltaDex.LaguTembangKenangan80_90an.Audio170289.PlaylistManager.";
	/**
	 * Prefix of the extra keys that all the managers share.
	 */
	private static final String EXTRA = "net.TaltaDex.LaguTembangKenangan80_90an.PlaylistManager.extra.";
	private static final String FILE = "Audio170289_playlist.json";
	/**
	 * One day in milliseconds, used for the ages given to saveAged and MAX_AGE_MILLISECS.
	 */
	private static final long DAY = 86400000L;
	private final AppDriver driver = new AppDriver();

	@Test
	public void managerLoadsExpandsAndSavesByIntentAndBroadcastsItsResultsAndErrors() throws Exception {
		// Nothing has been saved yet, so LOAD reports NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND|", request("LOAD", file()));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio170289_PlaylistManager.readStatus(driver.app));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(driver.app);
		builder.playlistId = "Audio170289/playlist";
		builder.title = "Playlist";
		Audio170289_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = file().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio170290_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio170290_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio170290_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio170290_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// EXPAND fills the current playlist from the Audio170290 arrays and, with
		// SAVE_AFTER_EXPANDING, saves it too, so two broadcasts follow, neither with a status
		// extra.
		assertEquals("PLAYLIST_EXPANDED null|PLAYLIST_SAVED null|", request("EXPAND", expand));
		assertEquals(PlaylistStatus.SAVED, Audio170289_PlaylistManager.readStatus(driver.app));
		Playlist expanded = Audio170289_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio170289", expanded.folder);
		assertEquals(2, expanded.size());

		Audio170289_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null|", request("LOAD", file()));
		assertEquals(PlaylistStatus.FRESH, Audio170289_PlaylistManager.readStatus(driver.app));
		assertEquals("High tone", Audio170289_PlaylistManager.getCurrentPlaylist().getItem(1).title);
		assertEquals("PLAYLIST_SAVED null|", request("SAVE", file()));

		// An intent without a FILENAME extra makes LOAD and SAVE fail.
		assertEquals("ERROR ERROR_LOADING|", request("LOAD", new Intent()));
		assertEquals("ERROR ERROR_SAVING|", request("SAVE", new Intent()));
		Audio170289_PlaylistManager.setCurrentPlaylist(null);
		// SAVE also fails with no current playlist, and EXPAND then fails with ERROR_EXPANDING,
		// which becomes the stored status.
		assertEquals("ERROR ERROR_SAVING|", request("SAVE", file()));
		assertEquals("ERROR ERROR_EXPANDING|", request("EXPAND", expand));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio170289_PlaylistManager.readStatus(driver.app));
	}

	@Test
	public void loadTakesAFileNoOlderThanTheMaxAgeAndAnyFileWhenTheMaxAgeIsNotPositive() throws Exception {
		saveAged(0);
		// Under the default max age, a file aged 0 loads and one aged two days is STALE.
		assertEquals("PLAYLIST_LOADED null|", request("LOAD", file()));
		saveAged(2 * DAY);
		assertEquals("PLAYLIST_NOT_LOADED STALE|", request("LOAD", file()));
		assertEquals(PlaylistStatus.STALE, Audio170289_PlaylistManager.readStatus(driver.app));
		// A max age of three days accepts the two-day-old file, and a max age of 0 or -1 accepts
		// any age.
		assertEquals("PLAYLIST_LOADED null|", request("LOAD", file().putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY)));
		assertEquals("PLAYLIST_LOADED null|", request("LOAD", file().putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
		assertEquals("PLAYLIST_LOADED null|", request("LOAD", file().putExtra(EXTRA + "MAX_AGE_MILLISECS", -1L)));
		// A negative age puts the timestamp an hour in the future, which also counts as STALE.
		saveAged(-DAY / 24);
		assertEquals("PLAYLIST_NOT_LOADED STALE|", request("LOAD", file()));
	}

	@Test
	public void eachManagerEndsTheLoadOfAFileThatHoldsNoPlaylistInErrorLoading() throws Exception {
		for (String screen : new String[] {"Audio170289", "Audio170290", "Audio170292", "Audio170294"}) {
			// Writes text that is not JSON into each manager's file, so LOAD must broadcast
			// PLAYLIST_NOT_LOADED with ERROR_LOADING and store that status under the manager's
			// preferences name.
			OutputStream out = driver.app.openFileOutput(screen + "_playlist.json", 0);
			out.write("not a playlist".getBytes("UTF-8"));
			out.close();
			String manager = "net.TaltaDex.LaguTembangKenangan80_90an." + screen + ".PlaylistManager";
			List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
			// The action prefix joins the screen and PlaylistManager with a dot, while the class
			// name joins them with an underscore.
			driver.app.startService(new Intent(manager + ".action.LOAD")
					.setClassName(driver.app, "net.TaltaDex.LaguTembangKenangan80_90an." + screen + "_PlaylistManager")
					.putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
			driver.runServices();
			Intent last = sent.get(sent.size() - 1);
			assertEquals(manager + ".broadcast.PLAYLIST_NOT_LOADED", last.getAction());
			assertEquals(screen, "ERROR_LOADING", last.getStringExtra(EXTRA + "STATUS"));
			assertEquals("ERROR_LOADING", driver.app.getSharedPreferences(manager, 0).getString("STATUS", null));
		}
	}

	@Test
	public void cancelMakesTheRequestsOfThatServiceReportCancelled() throws Exception {
		Audio170289_PlaylistManager.setCurrentPlaylist(saveAged(0));
		Audio170289_PlaylistManager manager = Robolectric.buildIntentService(Audio170289_PlaylistManager.class).create().get();
		// CANCEL is delivered through onStartCommand, and the next requests are handled by calling
		// onHandleIntent directly, so both report cancelled statuses.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		int before = shadowOf(driver.app).getBroadcastIntents().size();
		manager.onHandleIntent(file().setAction(MANAGER + "action.LOAD"));
		manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND"));
		assertEquals("ERROR CANCELLED_LOADING|ERROR CANCELLED_EXPANDING|", broadcastsSince(before));
		// The stored status is that of the last cancelled request, the EXPAND.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio170289_PlaylistManager.readStatus(driver.app));
	}

	@Test
	public void statusIsKeptInPreferencesByName() {
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// Writes each status name straight into the preferences the manager reads. EXPANDING
			// must count for all three is* queries, LOADING only for the loading one and SAVING
			// only for the saving one.
			driver.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
					.putString("STATUS", status.name()).commit();
			boolean expanding = status == PlaylistStatus.EXPANDING;
			assertEquals(status, Audio170289_PlaylistManager.readStatus(driver.app));
			assertEquals(expanding, Audio170289_PlaylistManager.isExpanding(driver.app));
			assertEquals(expanding || status == PlaylistStatus.LOADING,
					Audio170289_PlaylistManager.isLoadingOrExpanding(driver.app));
			assertEquals(expanding || status == PlaylistStatus.SAVING,
					Audio170289_PlaylistManager.isSavingOrExpanding(driver.app));
		}
	}

	/**
	 * Base request naming the test file; callers add the action and any other extras.
	 */
	private static Intent file() {
		return new Intent().putExtra(EXTRA + "FILENAME", FILE);
	}

	/** Starts the request, runs it and returns the broadcasts it sent: "ACTION STATUS|" each. */
	private String request(String action, Intent intent) throws Exception {
		int before = shadowOf(driver.app).getBroadcastIntents().size();
		// The explicit class makes the shadow application route the intent to this manager, and
		// runServices then handles it.
		driver.app.startService(intent.setAction(MANAGER + "action." + action)
				.setClass(driver.app, Audio170289_PlaylistManager.class));
		driver.runServices();
		return broadcastsSince(before);
	}

	private String broadcastsSince(int before) {
		List<Intent> sent = shadowOf(driver.app).getBroadcastIntents();
		StringBuilder result = new StringBuilder();
		// Skips the broadcasts sent before the request and strips the broadcast prefix; a missing
		// STATUS extra is appended as "null".
		for (Intent broadcast : sent.subList(before, sent.size())) {
			result.append(broadcast.getAction().substring((MANAGER + "broadcast.").length())).append(' ')
					.append(broadcast.getStringExtra(EXTRA + "STATUS")).append('|');
		}
		return result.toString();
	}

	/** Saves a playlist whose timestamp is the given age back from now. */
	private Playlist saveAged(long age) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(driver.app);
		builder.playlistId = "Audio170289/playlist";
		Playlist playlist = builder.build();
		new Playlist.PlaylistFile(playlist).save(driver.app, FILE);
		JSONObject json = new JSONObject(Playlist.readText(driver.app.openFileInput(FILE)));
		// Moves the saved timestamp back by age, so a negative age puts it in the future.
		json.put("timestamp", json.getLong("timestamp") - age);
		OutputStream out = driver.app.openFileOutput(FILE, 0);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		return playlist;
	}
}
