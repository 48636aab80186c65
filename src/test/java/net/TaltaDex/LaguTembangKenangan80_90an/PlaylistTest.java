/*
 * Tests Playlist in three ways: expanding entries through a local HTTP server, saving to JSON and
 * reading back, and the index moves made by advance and previous. serve() starts the server in the
 * shared server field and records every path it receives in requested. The handler reads the
 * shared expander field, so a request can cancel the expander while its fetch is still running.
 * stopServer shuts the server down after each test.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The expander against a local list server, the saved JSON, and the next/previous rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Every path the server receives, in arrival order; the cancel test reads it to prove nothing
	 * was fetched after the cancel.
	 */
	private final List<String> requested = new ArrayList<String>();
	/**
	 * A field, not a local, so the server handler in serve() can call cancel() on the same
	 * instance the test is expanding with; its id's part before the slash becomes the playlist
	 * folder, as the first test checks.
	 */
	private Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio170294/radio", "Radio");
	private HttpServer server;

	@After
	public void stopServer() {
		// Only tests that call serve() set server, so the others leave it null here.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void expanderReplacesM3uAndPlsEntriesWithTheirTracksAndAFailedFetchAddsNothing() throws Exception {
		String base = serve();
		// Four entries: a bundled asset, an M3U typed "playlist", a PLS whose type is empty, and a
		// path the server answers with 404.
		Playlist playlist = expander.expand(
				new String[] {"tone_low.wav", base + "/radio.m3u", base + "/radio.pls", base + "/missing.m3u"},
				new String[] {"Low tone", "M3U radio", "PLS radio", "Missing"},
				new String[] {"Bundled", "From M3U", "From PLS", "Gone"},
				new String[] {"asset", "playlist", "", "playlist"}).build();
		// Each record is "url type title description|". The M3U's relative "live" is resolved
		// against the server base, and its -1 length gives LIVE while 120 gives REMOTE. PLS File2
		// has no title, so it takes its source entry's title "PLS radio". Every track takes its
		// source entry's description, and the 404 entry contributes no record.
		assertEquals("tone_low.wav ASSET Low tone Bundled|"
				+ base + "/live LIVE Live one From M3U|"
				+ base + "/two.mp3 REMOTE File two From M3U|"
				+ base + "/stream LIVE PLS live From PLS|"
				+ base + "/b.mp3 REMOTE PLS radio From PLS|", tracks(playlist));
		assertEquals("Audio170294", playlist.folder);
		// A failed fetch only drops its entry; it does not cancel the expander.
		assertFalse(expander.isCancelled());
	}

	@Test
	public void cancelDuringAFetchStopsTheExpander() throws Exception {
		String base = serve();
		// The server cancels the expander while it is answering /cancel.m3u, so the second entry
		// must never be requested.
		expander.expand(new String[] {base + "/cancel.m3u", base + "/radio.m3u"},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"playlist", "playlist"});
		assertTrue(expander.isCancelled());
		assertEquals("[/cancel.m3u]", requested.toString());
	}

	@Test
	public void savedJsonReadsBackTheSamePlaylist() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.playlistId = "Audio170292/playlist";
		builder.title = "Two";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		builder.items.add(new AudioItem("tone_low.wav", "Low", "", AudioItem.TrackType.ASSET));
		builder.items.add(new AudioItem("http://host/live", "Live", "On air", AudioItem.TrackType.LIVE));
		Playlist playlist = builder.build();
		// Artist and current index are changed after build(), so the round trip must keep changes
		// made on the built playlist too.
		playlist.getItem(1).artist = "Band";
		playlist.setCurrentIndex(1);
		new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "p.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(RuntimeEnvironment.getApplication(), "p.json");
		Playlist loaded = file.createPlaylist(RuntimeEnvironment.getApplication());
		assertTrue(loaded.isSameContent(playlist));
		assertEquals("Two Audio170292 SHUFFLE ONE_TRACK 1 Band", loaded.title + " " + loaded.folder + " "
				+ loaded.shuffleMode + " " + loaded.repeatMode + " " + loaded.getCurrentIndex() + " " + loaded.getItem(1).artist);
		assertEquals(tracks(playlist), tracks(loaded));
		// The load stamps the file with a time close to now.
		assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);

		// A file holding text that is not JSON.
		RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0).write("not json".getBytes());
		file = new Playlist.PlaylistFile();
		file.load(RuntimeEnvironment.getApplication(), "bad.json");
		// Unreadable content does not throw; it marks the file as failed, and createPlaylist then
		// gives null.
		assertTrue(file.hasFailed());
		assertNull(file.createPlaylist(RuntimeEnvironment.getApplication()));
		try {
			// A file that does not exist throws FileNotFoundException instead of marking failure.
			new Playlist.PlaylistFile().load(RuntimeEnvironment.getApplication(), "none.json");
			throw new AssertionError("a missing file must throw");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatModeAtBothEnds() {
		// Each step is "reason or P(revious) -> moved? index"; the list has three tracks.
		assertEquals("M true 1, M true 2, M false 2, C false 2, P true 1, P true 0, P false 0",
				steps(Playlist.RepeatMode.OFF, 0, "M", "M", "M", "C", "P", "P", "P"));
		// ONE_TRACK: a completed track stays put yet reports true, a manual move still steps on,
		// and a manual move at the end is refused. OFF, above, refuses at both ends for either
		// reason.
		assertEquals("C true 0, M true 1, C true 1, M true 2, M false 2, C true 2, P true 1",
				steps(Playlist.RepeatMode.ONE_TRACK, 0, "C", "M", "C", "M", "M", "C", "P"));
		// ALL_TRACKS wraps both ways: manual or completed from index 2 goes to 0, and previous
		// from 0 goes to 2.
		assertEquals("M true 0, C true 1, C true 2, C true 0, P true 2",
				steps(Playlist.RepeatMode.ALL_TRACKS, 2, "M", "C", "C", "C", "P"));
		// An empty playlist starts at index -1 and neither direction can move it.
		Playlist empty = new Playlist.PlaylistBuilder(null).build();
		assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
		assertFalse(empty.previous());
		assertEquals(-1, empty.getCurrentIndex());
	}

	/**
	 * Builds tracks t0 to t2 under the given repeat mode and starts at the given index. "P" calls
	 * previous(), "M" is a MANUAL advance and any other step a COMPLETED one. Each step appends
	 * "step moved index"; for example, OFF from 0 with "M" appends "M true 1".
	 */
	private static String steps(Playlist.RepeatMode mode, int start, String... steps) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.repeatMode = mode;
		for (int i = 0; i < 3; i++) {
			builder.items.add(new AudioItem("t" + i, "T" + i, "", AudioItem.TrackType.ASSET));
		}
		Playlist playlist = builder.build();
		playlist.setCurrentIndex(start);
		StringBuilder result = new StringBuilder();
		for (String step : steps) {
			boolean moved = step.equals("P") ? playlist.previous() : playlist.advance(
					step.equals("M") ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.COMPLETED);
			result.append(result.length() > 0 ? ", " : "").append(step).append(' ').append(moved)
					.append(' ').append(playlist.getCurrentIndex());
		}
		return result.toString();
	}

	/**
	 * One "url trackType title description|" record per item, in list order, so two playlists can
	 * be compared as strings.
	 */
	private static String tracks(Playlist playlist) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			result.append(item.url).append(' ').append(item.trackType).append(' ').append(item.title)
					.append(' ').append(item.description).append('|');
		}
		return result.toString();
	}

	/** Serves /radio.m3u and /radio.pls; /cancel.m3u cancels the expander while it is fetched. */
	private String serve() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back into the base
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			// Recorded before answering, so a request is counted even when it gets a 404.
			requested.add(path);
			String body = null;
			if (path.equals("/radio.m3u") || path.equals("/cancel.m3u")) {
				// The first entry is relative with length -1 and the second absolute with length
				// 120; the same body serves both paths.
				body = "#EXTM3U\n#EXTINF:-1,Live one\nlive\n\n#EXTINF:120,File two\n" + base + "/two.mp3\n";
			} else if (path.equals("/radio.pls")) {
				// File1 is absolute with a title and length -1. File2 is relative with no title
				// and length 30.
				body = "[playlist]\nFile1=" + base + "/stream\nTitle1=PLS live\nLength1=-1\n"
						+ "File2=b.mp3\nLength2=30\nNumberOfEntries=2\nVersion=2\n";
			}
			if (path.equals("/cancel.m3u")) {
				// Cancelled before any response bytes are sent, so the expander is still inside
				// this fetch when it is cancelled.
				expander.cancel();
			}
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// Unknown paths get 404, and a length of -1 tells HttpExchange there is no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		return base;
	}
}
