/*
 * Runs the cache service under Robolectric against a local HTTP server. Each test binds the
 * service as a screen would, starts requests by intent or by method, and lets AppDriver run them.
 * The received broadcasts are then compared as a compact log. Downloads that run on another thread
 * are waited for with awaitStatus, which keeps the main looper turning so that status updates
 * posted to it can land.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.TaltaDex.LaguTembangKenangan80_90an.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache service driven by intent and through its binder, with its files fetched from a local
 * server: "page.mp3" answers HTML, "missing.mp3" 404, and "slow.mp3" stops after its first bytes
 * until the test releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Byte i holds i mod 256, so a shifted, truncated or mixed-up copy fails the array comparison.
	 */
	private static final byte[] SONG = new byte[40000];
	static {
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
	}

	private final AppDriver driver = new AppDriver();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Holds the slow response until the test counts it down; tearDown also counts it down so that
	 * no handler is left waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String song;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is then read back to build the address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				int code = path.endsWith("missing.mp3") ? 404 : 200;
				exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
				// A length of -1 tells the server to send no body, so the 404 answer is empty;
				// page.mp3 still gets 200 but an HTML type.
				exchange.sendResponseHeaders(code, code == 200 ? SONG.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (path.endsWith("slow.mp3")) {
					// The first 100 bytes are flushed at once, so the download reaches DOWNLOADING
					// before the rest is sent.
					out.write(SONG, 0, 100);
					out.flush();
					try {
						release.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
					out.write(SONG, 100, SONG.length - 100);
				} else if (code == 200) {
					out.write(SONG);
				}
				exchange.close();
			}
		});
		server.start();
		song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR",
				"DELETED", "SAVED", "STATUS_CHANGE", "LOADED"}) {
			filter.addAction("net.TaltaDex.LaguTembangKenangan80_90an.AudioCache.broadcast." + action);
		}
		// An intent's categories must all appear in the filter, so listing DEFAULT lets broadcasts
		// that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		driver.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	@Test
	public void downloadByIntentFetchesTheFileIntoTheCacheAndASecondOneFindsItThere() throws Exception {
		AudioCacheService cache = bind();
		// startCache returns only after the request and its broadcasts have been handled, so the
		// file is complete when it is checked.
		startCache(AudioCacheService.INTENT_ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);
		File file = new File(cache.getFilePath(song));
		assertEquals(new File(Environment.getExternalStorageDirectory(),
				"Android/data/net.TaltaDex.LaguTembangKenangan80_90an/cache/audio/" + cache.generateFileName(song)), file);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isDownloaded(song));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(song));
		// Entries with "=" are status changes; the others are actions. The run goes through QUEUED
		// and DOWNLOADING, then the DOWNLOADING action, then DOWNLOADED as a status and as an
		// action.
		assertEquals("[=QUEUED, =DOWNLOADING, DOWNLOADING, =DOWNLOADED, DOWNLOADED]", log());
		assertEquals(file.getPath(), last().getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		broadcasts.clear();
		assertTrue(cache.requestDownload(song, false, true));
		driver.runServices();
		// A cached file is not fetched again: the status goes straight to READY and only
		// ALREADY_IN_CACHE is sent.
		assertEquals("[=READY, ALREADY_IN_CACHE]", log());
		assertTrue(last().getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}

	@Test
	public void anHtmlAnswerOrAnHttpErrorEndsInErrorAndWithoutStorageNothingIsQueued() throws Exception {
		AudioCacheService cache = bind();
		for (String name : new String[] {"page.mp3", "missing.mp3"}) {
			broadcasts.clear();
			String url = song.replace("song.mp3", name);
			assertTrue(cache.requestDownload(url, false, false));
			driver.runServices();
			// name is the assertion message, so a failure shows which answer broke the flow. Both
			// answers end in ERROR and leave no file.
			assertEquals(name, "[=QUEUED, =ERROR, ERROR]", log());
			assertFalse(cache.isDownloaded(url));
			assertFalse(new File(cache.getFilePath(url)).exists());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Without mounted storage the request is refused at once, and no item is recorded.
		assertFalse(cache.requestDownload(song, false, false));
		assertFalse(cache.hasItem(song));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService cache = bind();
		// A live downloader: requests reach its onStartCommand, downloads run on its own thread.
		driver.bindable(FileDownloader.class);
		String url = song.replace("song.mp3", "slow.mp3");
		cache.requestDownload(url, false, false);
		driver.runServices();
		// The download runs on the downloader's own thread, so the test waits for it to begin
		// before it cancels.
		awaitStatus(cache, url, CacheState.DOWNLOADING);
		cache.cancelDownload(url);
		driver.runServices();
		// Releasing the server lets the blocked transfer return, and only after that can the
		// downloader see the cancel.
		release.countDown();
		awaitStatus(cache, url, CacheState.CANCELLED);
		assertFalse(cache.isDownloaded(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
		// A cancel shows only as a status change; no CANCELLED action is sent.
		assertEquals("[=QUEUED, =DOWNLOADING, DOWNLOADING, =CANCELLED]", log());
	}

	@Test
	public void deleteRemovesTheCachedFileAndAFileThatIsGoneJustResetsTheItem() throws Exception {
		AudioCacheService cache = bind();
		cache.requestDownload(song, false, false);
		driver.runServices();
		File file = new File(cache.getFilePath(song));
		assertTrue(file.exists());
		broadcasts.clear();
		startCache(AudioCacheService.INTENT_ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, song);
		// Deletion is awaited because its status change may land after the request returns.
		awaitStatus(cache, song, CacheState.READY);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(song));
		assertEquals("[=READY, DELETED]", log());
		assertEquals(file.getPath(), last().getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		cache.requestDownload(song, false, false);
		driver.runServices();
		// The file is removed behind the service's back to test a delete that finds nothing.
		assertTrue(file.delete());
		broadcasts.clear();
		assertTrue(cache.deleteCachedFile(song));
		assertFalse(cache.isDownloaded(song));
		// The item is reset to READY, but no DELETED broadcast is sent because there was no file
		// to remove.
		assertEquals("[=READY]", log());
	}

	@Test
	public void saveAndLoadCacheByIntentAndSwitchCacheFileSavesTheOldFileBeforeItLoadsTheNewOne() throws Exception {
		AudioCacheService cache = bind();
		cache.requestDownload(song, false, false);
		driver.runServices();
		broadcasts.clear();
		startCache(AudioCacheService.INTENT_ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "a.dat");
		// The in-memory state is spoiled on purpose, so the load has to be what brings back
		// DOWNLOADED.
		cache.setStatus(song, CacheState.ERROR);
		cache.setCompleted(song, false);
		startCache(AudioCacheService.INTENT_ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "a.dat");
		assertTrue(cache.isDownloaded(song));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(song));
		assertEquals(cache.generateFileName(song), cache.getFileName(song));

		// Switching saves the file in use, a.dat, before loading b.dat. b.dat does not exist yet,
		// so it loads with no items.
		cache.switchCacheFile("b.dat");
		driver.runServices();
		assertFalse(cache.hasItem(song));
		cache.switchCacheFile("a.dat");
		driver.runServices();
		assertTrue(cache.isDownloaded(song));
		assertEquals("[SAVED a.dat, =ERROR, LOADED a.dat, SAVED a.dat, LOADED b.dat, SAVED b.dat, LOADED a.dat]", log());
	}

	@Test
	public void fileNameIsTheMd5OfTheAddressWithItsExtensionAndOnlyRealChangesOfStateAreBroadcast() throws Exception {
		AudioCacheService cache = bind();
		assertEquals("46eb0ac945d95cb91e8a2b06fcaf6da1.mp3", cache.generateFileName("http://127.0.0.1/a/Song.MP3?v=2#t"));
		String live = "http://127.0.0.1/live";
		// An address without an extension gives the bare name, and an empty file path.
		assertEquals("e1b3d9bf00ca51415aa703f3dad6cc4a", cache.generateFileName(live));
		assertEquals("", cache.getFilePath(live));

		final List<String> heard = new ArrayList<String>();
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public void onStatusChanged(String uri, CacheState status) {
				heard.add(status.name());
			}
		});
		// The repeated QUEUED and the second progress step, which keeps DOWNLOADING, change no
		// status, so neither the listener nor the receiver hears them.
		cache.setStatus(live, CacheState.QUEUED);
		cache.setStatus(live, CacheState.QUEUED);
		cache.setProgressStatus(live, 40, CacheState.DOWNLOADING);
		cache.setProgressStatus(live, 80, CacheState.DOWNLOADING);
		assertEquals("[QUEUED, DOWNLOADING]", heard.toString());
		assertEquals("[=QUEUED, =DOWNLOADING]", log());
		// EXTRA_FILE carries the address whose status changed.
		assertEquals(live, last().getStringExtra(AudioCacheService.EXTRA_FILE));
	}

	@Test
	public void theMapSurvivesAParcelAndAFileThatCannotBeReadLoadsAsError() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		map.setLocalPath("one", "x.mp3");
		map.setCompleted("one", true);
		map.setProgressStatus("one", 100, CacheState.DOWNLOADED);
		map.setStatus("two", CacheState.QUEUED);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// The parcel has to be rewound before it is read, or createFromParcel would start at its
		// end.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isDownloaded("one"));
		assertEquals("x.mp3", copy.getFileName("one"));
		assertEquals(100, copy.getItem("one").progress);
		assertEquals(CacheState.DOWNLOADED, copy.getStatus("one"));
		assertEquals(CacheState.QUEUED, copy.getStatus("two"));
		assertFalse(copy.isDownloaded("two"));

		AudioCacheService cache = bind();
		cache.setStatus(song, CacheState.QUEUED);
		OutputStream out = new FileOutputStream(new File(driver.app.getFilesDir(), "bad.dat"));
		out.write("not a cache".getBytes("UTF-8"));
		out.close();
		// Delivers the QUEUED broadcast now, so the clear below removes it from the log.
		AppDriver.idle();
		broadcasts.clear();
		startCache(AudioCacheService.INTENT_ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "bad.dat");
		assertEquals("[ERROR]", log());
		// A file that cannot be read sends only ERROR and leaves the items in memory as they were.
		assertEquals(CacheState.QUEUED, cache.getStatus(song));
	}

	@Test
	public void switchingBackBeforeTheSaveEndsLoadsNothingAndOnlyTheLastPendingFileLoads() throws Exception {
		AudioCacheService cache = bind();
		// There is no earlier file, so this first switch saves nothing and only loads.
		cache.switchCacheFile("one.dat");
		driver.runServices();
		cache.switchCacheFile("two.dat");
		// Switching back to the file in use before the queued work runs saves it once and loads
		// nothing.
		cache.switchCacheFile("one.dat");
		driver.runServices();
		cache.switchCacheFile("two.dat");
		// When two switches are pending, the file in use is saved once and only the last target,
		// three.dat, is loaded.
		cache.switchCacheFile("three.dat");
		driver.runServices();
		assertEquals("[LOADED one.dat, SAVED one.dat, SAVED one.dat, LOADED three.dat]", log());
	}

	/** Binds the service as the screens do, and hands back what their connection gets. */
	private AudioCacheService bind() {
		driver.bindable(AudioCacheService.class);
		final List<AudioCacheService> bound = new ArrayList<AudioCacheService>();
		// The service was registered by bindable, so the connection gets its ServiceBinder and
		// reads the service from it.
		driver.app.bindService(new Intent(driver.app, AudioCacheService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound.add(((ServiceBinder<AudioCacheService>) binder).serviceReference.get());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric records a bind as a start too; the system would start nothing for it.
		shadowOf(driver.app).getNextStartedService();
		// The connection callback arrives through the main looper, so bound is filled only after
		// this idle.
		AppDriver.idle();
		return bound.get(0);
	}

	private void startCache(String action, String extra, String value) throws Exception {
		driver.app.startService(new Intent(action, null, driver.app, AudioCacheService.class).putExtra(extra, value));
		driver.runServices();
	}

	private static void awaitStatus(CacheStore cache, String url, CacheState state) throws InterruptedException {
		// Polls every 10 ms for up to 20 seconds; the assertion after the loop reports the last
		// state if time runs out.
		for (long end = System.currentTimeMillis() + 20000;
				cache.getStatus(url) != state && System.currentTimeMillis() < end; Thread.sleep(10)) {
			AppDriver.idle();
		}
		assertEquals(state, cache.getStatus(url));
	}

	/** The service's broadcasts so far: "=STATE" for a status change, else the action and its file name. */
	private String log() {
		// Idles first, so broadcasts still waiting in the looper are counted.
		AppDriver.idle();
		List<String> names = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
			String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// The status extra wins over the file name: "=ERROR" is a status change, and "SAVED
			// a.dat" is an action with its file.
			names.add(status != null ? "=" + status : file != null ? action + " " + file : action);
		}
		return names.toString();
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}
}
