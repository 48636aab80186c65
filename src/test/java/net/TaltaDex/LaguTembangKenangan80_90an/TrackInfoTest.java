/*
 * Drives the three player screens under Robolectric against an HttpServer on a free local port
 * whose /7.html answers as a stream status page, and checks the track info dialog, sharing, and
 * LookupTask and RemoteInfoTask on their own. Each screen test saves a playlist with open, works
 * the screen through its options menu or a row's context menu, and reads back the dialog fields or
 * the share intent. statusPage, gate and asks are shared between the server's handler threads and
 * the test thread, which lets a test change the answer, hold a request open and count requests.
 * Background results are awaited by polling with await, which also idles the main looper.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static net.TaltaDex.LaguTembangKenangan80_90an.AudioItem.TrackType.ASSET;
import static net.TaltaDex.LaguTembangKenangan80_90an.AudioItem.TrackType.LIVE;
import static net.TaltaDex.LaguTembangKenangan80_90an.AudioItem.TrackType.REMOTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info dialog and share on the three player screens, against a local stream server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Screen class names, also the asset folder each screen reads from and the prefix of its
	 * playlist file; open builds the playlist id from the part after "Audio", so "Audio170290"
	 * gives "170290".
	 */
	private static final String[] SCREENS = {"Audio170290", "Audio170292", "Audio170294"};
	/**
	 * Seven comma-separated fields in the body; statusPageParsing reads them as 12 current, status
	 * 1, 40 peak, 100 max, 9 unique, 128 kbps, and the song with its comma kept.
	 */
	private static final String STATUS = "<html><head><title>x</title></head><body>12,1,40,100,9,128,Song, with comma</body></html>";
	/**
	 * Status text the info dialog shows for STATUS: 12 current and 9 unique listeners, peak 40,
	 * max 100, bitrate 128, with status 1 read as Online.
	 */
	private static final String ONLINE = "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps";
	/**
	 * Order of the parts in the string that fields returns, joined by "|": title, artist, album,
	 * year, status, description.
	 */
	private static final int[] FIELDS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
			R.id.shoutcast_text, R.id.description_text};

	private final AppDriver driver = new AppDriver();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final AtomicInteger asks = new AtomicInteger();
	private HttpServer server;
	private String base;
	/** The next status page the server gives; null answers 404. */
	private volatile String statusPage = STATUS;
	/**
	 * A latch at 0 lets every request through at once; a test swaps in a latch of 1 to hold
	 * requests until it counts it down.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The page is read before waiting at the gate, so a held request answers with the page
			// set when it arrived, not with one set while it waited.
			String page = statusPage;
			asks.incrementAndGet();
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			// A null page answers 404 with length -1, which sends no body.
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A cached pool runs each request on its own thread, so one held at the gate does not stop
		// the next.
		server.setExecutor(pool);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		driver.bindable(AudioService.class);
		// Each openFd gives a new FileDescriptor: bundled files are told apart by their offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void stopServer() {
		// Opens the gate so no handler thread is left waiting when the server stops.
		gate.countDown();
		server.stop(0);
		pool.shutdownNow();
		DataSource.reset();
	}

	@Test
	public void trackInfoShowsTagsOfBundledAndRemoteFilesAndTheItemWhenTheFileIsMissing() throws Exception {
		// Metadata is keyed by data source; the remote song is keyed by its URL with an empty
		// header map.
		tag(DataSource.toDataSource(base + "/song.mp3", new HashMap<String, String>()), "Remote artist", "Remote album", "2001");
		for (String name : SCREENS) {
			// Tagged per screen, since each screen reads its own copy of tone_low.wav from its own
			// asset folder.
			tagBundledTrack(name);
			Activity screen = open(name, 0, tracks()).get();
			// Artist, album and year come from the file's tags, not from the item, whose artist is
			// empty and whose album and year are Tones and 1990.
			assertEquals("Low tone|Tone maker|Tone album|1979||A short tone", askInfo(screen, 0));
			assertEquals("Song|Remote artist|Remote album|2001||A remote song", askInfo(screen, 1));
			// gone.wav has no asset and no tags, so only the item's title and description are
			// shown.
			assertEquals("Gone|||||A missing file", askInfo(screen, 3));
		}
	}

	@Test
	public void liveStreamInfoComesFromItsServerAndAFailingServerIsNotAskedAgain() throws Exception {
		for (String name : SCREENS) {
			Activity screen = open(name, 0, tracks()).get();
			// Counts only this screen's requests; the latch of 1 holds the first one at the
			// server.
			asks.set(0);
			gate = new CountDownLatch(1);
			statusPage = "<body>1,1,1,1,1,1,Cancelled song</body>";
			contextMenu(screen, 2, "Track info");
			// Waits until the request has reached the server, so the task is still running when
			// its progress dialog is cancelled.
			await(() -> asks.get() == 1);
			Dialog progress = ShadowDialog.getLatestDialog();
			InfoTask<?, ?> task = runningTask(screen);
			progress.cancel();
			AppDriver.idle();
			assertTrue(task.isCancelled());
			assertFalse(progress.isShowing());
			// The held request still answers with the Cancelled song page it captured on arrival,
			// after its task was already cancelled.
			statusPage = STATUS;
			gate.countDown();

			// The title gets the now-playing song after a blank line, and the status field gets
			// the listener figures from STATUS.
			assertEquals("Radio\n\nSong, with comma||||" + ONLINE + "|A live stream", askInfo(screen, 2));
			// A 404 leaves only the item's own fields.
			statusPage = null;
			assertEquals("Radio|||||A live stream", askInfo(screen, 2));
			statusPage = STATUS;
			// With a good page served again the dialog still shows no server data, and the count
			// of 3 (cancelled, answered, 404) shows the server was not asked a fourth time.
			assertEquals("Radio|||||A live stream", askInfo(screen, 2));
			assertEquals(3, asks.get());
		}
	}

	@Test
	public void trackInfoDialogSurvivesRotationWithItsFieldsAndScrollPosition() throws Exception {
		for (String name : SCREENS) {
			AudioItem[] tracks = tracks();
			StringBuilder lines = new StringBuilder("Line 0");
			// Eighty lines make the dialog's scroll view tall enough to scroll to 150.
			for (int i = 1; i < 80; i++) {
				lines.append('\n').append("Line ").append(i);
			}
			tracks[0].description = lines.toString();
			tagBundledTrack(name);
			ActivityController<?> controller = open(name, 0, tracks);
			// Left open so the dialog is showing when the activity is recreated.
			String shown = askInfo(controller.get(), 0, false);
			assertEquals("Low tone|Tone maker|Tone album|1979||" + lines, shown);
			View scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
			scroll.scrollTo(0, 150);
			assertEquals(150, scroll.getScrollY());

			// recreate saves state, destroys and rebuilds the activity, so the dialog and its
			// scroll position must come back from saved state.
			controller.recreate();
			driver.runServices();
			Dialog restored = awaitInfo();
			assertEquals(shown, fields(restored));
			assertEquals(150, restored.findViewById(R.id.scrollview).getScrollY());
			// Shuts this screen down before the next screen is opened.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void shareSendsTheTrackFromOptionsAndContextMenuOrTheDefaultName() throws Exception {
		for (String name : SCREENS) {
			// Index 1 makes Song the current track, which the options menu share sends with its
			// URL; the context menu share of row 0, a bundled file with an empty artist, sends no
			// URL and leaves out the artist.
			Activity screen = open(name, 1, tracks()).get();
			shadowOf(screen).clickMenuItem(R.id.share);
			assertEquals("Listening to Song (Singer, Hits, 1985) " + base + "/song.mp3", shared());
			contextMenu(screen, 0, "Share");
			assertEquals("Listening to Low tone (Tones, 1990)", shared());

			// An empty playlist with index -1 has no current track, so the share text falls back
			// to the name Audio Player.
			Activity empty = open(name, -1).get();
			shadowOf(empty).clickMenuItem(R.id.share);
			assertEquals("Listening to Audio Player", shared());
		}
	}

	@Test
	public void statusPageParsing() {
		TrackMetadata status = LookupTask.parse(STATUS);
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128, "Song, with comma"), Arrays.<Object>asList(status.currentListeners,
				status.status, status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate,
				status.getNowPlaying()));
		// Six fields with spaces around them still parse, trimmed, with an empty now-playing song.
		status = LookupTask.parse(" 3, 0, 5, 10, 2, 64 ");
		assertEquals(0, status.status);
		assertEquals(64, status.bitrate);
		assertEquals("", status.getNowPlaying());
		// A body with no fields, only five fields, or a field that is not a number each gives
		// null.
		assertNull(LookupTask.parse("<html><body>Not found</body></html>"));
		assertNull(LookupTask.parse("1,2,3,4,5"));
		assertNull(LookupTask.parse("1,2,x,4,5,6,Song"));
	}

	@Test
	public void failedLookupsReportTheirStatusThenEmptyMetadata() throws Exception {
		// Each lookup reports the url and a status, then empty metadata: -2 for the bare name
		// stream, -1 when the page is a 404, and -3 when the page does not parse.
		assertEquals(Arrays.asList("stream", -2, TrackMetadata.empty()), lookUp("stream"));
		statusPage = null;
		assertEquals(Arrays.asList(base + "/live", -1, TrackMetadata.empty()), lookUp(base + "/live"));
		statusPage = "<html><body>Stream is offline</body></html>";
		assertEquals(Arrays.asList(base + "/live", -3, TrackMetadata.empty()), lookUp(base + "/live"));
	}

	@Test
	public void missingTagsReadAsEmptyAndAnUnreadableFileGivesNoInfo() throws Exception {
		String tagged = base + "/tagged.mp3";
		String broken = base + "/broken.mp3";
		// The artist tag has spaces around it and there are no album or year tags.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, " Singer ");
		// The retriever throws for this source, as it would for a file it cannot open.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("cannot open"));
		TrackInfo info = readTags(tagged);
		// The artist is trimmed and the missing tags read as empty strings.
		assertEquals(Arrays.asList("Singer", "", ""), Arrays.asList(info.artist, info.album, info.year));
		// The task hands null to its callback when the file cannot be read.
		assertNull(readTags(broken));
	}

	// The screen under test and what it shows.

	private AudioItem[] tracks() {
		// Rows 0 to 3: a bundled file, a remote file, a live stream and a bundled file that does
		// not exist; the tests address them by these indexes.
		return new AudioItem[] {
				item("tone_low.wav", "Low tone", "A short tone", ASSET, "", "Tones", "1990"),
				item(base + "/song.mp3", "Song", "A remote song", REMOTE, "Singer", "Hits", "1985"),
				item(base + "/live", "Radio", "A live stream", LIVE, "", "", ""),
				item("gone.wav", "Gone", "A missing file", ASSET, "", "", "")};
	}

	private static AudioItem item(String url, String title, String description, AudioItem.TrackType type,
			String artist, String album, String year) {
		AudioItem item = new AudioItem(url, title, description, type);
		item.artist = artist;
		item.album = album;
		item.year = year;
		return item;
	}

	/** Saves the screen's playlist, then starts the screen, which loads it. */
	private ActivityController<?> open(String name, int current, AudioItem... tracks) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(driver.app);
		// For Audio170290 the id is Audio170290/playlist_643684_606214_170290.
		builder.playlistId = name + "/playlist_643684_606214_" + name.substring(5);
		builder.activityClassName = getClass().getPackage().getName() + "." + name;
		builder.items.addAll(Arrays.asList(tracks));
		Playlist playlist = builder.build();
		playlist.setCurrentIndex(current);
		// Saved under the file name the screen loads at start, so it must be written before the
		// activity is built.
		new Playlist.PlaylistFile(playlist).save(driver.app, name + "_playlist.json");
		@SuppressWarnings({"unchecked", "rawtypes"})
		ActivityController<?> controller = Robolectric.buildActivity((Class) Class.forName(builder.activityClassName)).setup();
		driver.runServices();
		return controller;
	}

	/** Long-presses the row and picks the entry from its context menu. */
	private static void contextMenu(Activity screen, int row, String entry) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out the list by hand binds its rows; 4000 pixels of height makes
		// room for all four, so child index equals row index.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 4000);
		recycler.getChildAt(row).performLongClick();
		// The long press shows the context menu as an android.app.AlertDialog; the entry is found
		// by its label and clicked.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		AppDriver.idle();
	}

	private String askInfo(Activity screen, int row) throws Exception {
		return askInfo(screen, row, true);
	}

	/** "Track info" on the row: the dialog's title, artist, album, year, status and description. */
	private String askInfo(Activity screen, int row, boolean close) throws Exception {
		contextMenu(screen, row, "Track info");
		Dialog dialog = awaitInfo();
		String shown = fields(dialog);
		if (close) {
			((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
			AppDriver.idle();
			// Android prepares a dialog on every showDialog, Robolectric only when it creates one.
			screen.removeDialog(2);
		}
		return shown;
	}

	private static Dialog awaitInfo() throws Exception {
		// The info dialog is told apart from the context menu and the progress dialog by being a
		// support AlertDialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String fields(Dialog dialog) {
		List<CharSequence> shown = new ArrayList<CharSequence>();
		for (int id : FIELDS) {
			TextView field = (TextView) dialog.findViewById(id);
			// A hidden field counts as empty, so a row with no tags reads "Gone|||||A missing
			// file".
			shown.add(field.getVisibility() == View.VISIBLE ? field.getText() : "");
		}
		return TextUtils.join("|", shown);
	}

	private String shared() {
		// Takes the intent the share started and checks it is a send intent before reading its
		// text.
		Intent intent = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static InfoTask<?, ?> runningTask(Activity screen) {
		return screen instanceof Audio170290 ? ((Audio170290) screen).infoTask
				: screen instanceof Audio170292 ? ((Audio170292) screen).infoTask : ((Audio170294) screen).trackInfoTask;
	}

	// The tasks on their own.

	private void tagBundledTrack(String name) throws IOException {
		// Opens the same asset the screen plays, so its start offset gives the key the screen's
		// own openFd will produce.
		AssetFileDescriptor descriptor = driver.app.getAssets().openFd(name + "/tone_low.wav");
		// With the transform set in startServer the key is "asset@" plus this offset, whatever
		// FileDescriptor object openFd returns.
		tag(DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()),
				"Tone maker", "Tone album", "1979");
	}

	private static void tag(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	private static List<Object> lookUp(String url) throws Exception {
		final List<Object> calls = new ArrayList<Object>();
		// Records url and status, then metadata, so three entries mean both callbacks have run.
		new LookupTask(new LookupTask.FileCallback() {
			public void onFileStatus(String url, int status) {
				calls.add(url);
				calls.add(status);
			}

			public void onMetadata(TrackMetadata metadata) {
				calls.add(metadata);
			}
		}).execute(url);
		await(() -> calls.size() == 3);
		return calls;
	}

	private static TrackInfo readTags(String url) throws Exception {
		final List<TrackInfo> result = new ArrayList<TrackInfo>();
		// The callback's result, null included, goes into the list, so a non-empty list means the
		// task has finished.
		new RemoteInfoTask(info -> result.add(info)).execute(url);
		await(() -> !result.isEmpty());
		return result.get(0);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
		// the tasks' main-thread steps run; the final assert fails when the time runs out.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			AppDriver.idle();
		}
		assertTrue(condition.call());
	}
}
