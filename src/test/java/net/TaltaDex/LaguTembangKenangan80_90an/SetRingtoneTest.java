/*
 * Drives the three screens through their track context menus and checks what SetRingtoneService
 * does with the chosen track. A local HTTP server serves the bundled tone as /tone.wav, so a copy
 * of either the asset or the remote file must equal the same bytes. Each test repeats over
 * SCREENS. It builds a saved four-track playlist, opens the screen, picks a row and entry, runs
 * the started service through AppDriver, and reads the last broadcast. The tests also cover the
 * write-settings and storage permission flows, the toasts for requests that can't be served, and
 * every way the service itself can fail.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** Ringtone, notification sound and alarm sound from the three screens' context menus. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * ENTRIES, TYPES, FLAGS and FOLDERS are parallel arrays indexed alike: 0 ringtone, 1
	 * notification, 2 alarm.
	 */
	private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
			R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM};
	private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE,
			MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
	private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES,
			Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
	@SuppressWarnings("unchecked")
	private static final Class<? extends Activity>[] SCREENS = new Class[] {Audio170290.class,
			Audio170292.class, Audio170294.class};

	private final AppDriver driver = new AppDriver();
	private HttpServer server;
	private byte[] tone;

	/** Serves the bundled tone as /tone.wav; any other path is missing. */
	@Before
	public void setUp() throws IOException {
		// The same bytes are served over HTTP, so every copy, local or remote, is compared against
		// this one array.
		tone = read(driver.app.getAssets().open("Audio170290/tone_high.wav"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				boolean found = exchange.getRequestURI().getPath().equals("/tone.wav");
				// Any other path gets 404 with length -1, meaning no body.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
				if (found) {
					exchange.getResponseBody().write(tone);
				}
				exchange.close();
			}
		});
		server.start();
		driver.bindable(AudioService.class);
		// The default is mounted storage with permission granted, so only tests that change these
		// reach the storage and permission branches.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(STORAGE);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void eachMenuEntryCopiesTheTrackAndMakesItTheDefaultOfItsType() throws Exception {
		for (Class<? extends Activity> screenClass : SCREENS) {
			ActivityController<? extends Activity> controller = open(screenClass);
			for (int t = 0; t < 3; t++) {
				// The bundled tone for the ringtone and the alarm, the remote copy for the notification.
				pick(controller.get(), t % 2, ENTRIES[t]);
				// Runs the started service, so the copy, the media store entry and the broadcast
				// all exist before the checks.
				driver.runServices();
				Intent set = lastBroadcast();
				assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set.getAction());
				// The broadcast must reach the SetRingtoneReceiver nested in the screen currently
				// open.
				assertTrue(takenBy(screenClass, set));
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(driver.app, TYPES[t]);
				assertEquals(uri.toString(), set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
				Cursor entry = driver.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
						MediaStore.MediaColumns.DISPLAY_NAME, FLAGS[0], FLAGS[1], FLAGS[2]}, null, null, null);
				assertTrue(entry.moveToFirst());
				// The copy takes its name from the source: the remote copy is named from the URL
				// path, the bundled one keeps its asset name.
				assertEquals(t == 1 ? "tone.wav" : "tone_high.wav", entry.getString(1));
				for (int f = 0; f < 3; f++) {
					// Columns 2 to 4 are the three type flags, and only the chosen type's flag is
					// 1; for t = 2 (alarm) that gives 0, 0, 1.
					assertEquals(f == t ? 1 : 0, entry.getInt(2 + f));
				}
				File copy = new File(entry.getString(0));
				entry.close();
				// The copy sits in the folder named by the Environment directory for its type,
				// e.g. t = 0 gives DIRECTORY_RINGTONES.
				assertEquals(FOLDERS[t], copy.getParentFile().getName());
				assertArrayEquals(tone, read(new FileInputStream(copy)));
			}
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void writeSettingsAndStorageRequestsResumeWhenGrantedAndDropOtherwise() throws Exception {
		for (Class<? extends Activity> screenClass : SCREENS) {
			ActivityController<? extends Activity> controller = open(screenClass);
			Activity screen = controller.get();
			ShadowActivity shadow = shadowOf(screen);
			shadowOf(driver.app).denyPermissions(STORAGE);
			// Storage is denied with no rationale, so once write-settings is cleared the screen
			// goes straight to the storage request.
			shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
			// No write-settings: the confirm dialog opens the system screen; back with it allowed,
			// the storage request follows, and its grant starts the service.
			setCanWrite(false);
			pick(screen, 0, ENTRIES[2]);
			confirm(DialogInterface.BUTTON_POSITIVE);
			ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			// Request codes seen in this flow: 50 for the system write-settings screen, 3 for a
			// storage request without rationale and 2 for one after the rationale dialog.
			assertEquals(50, settings.requestCode);
			setCanWrite(true);
			shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
			assertEquals(3, shadow.getLastRequestedPermission().requestCode);
			assertEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
			shadowOf(driver.app).grantPermissions(STORAGE);
			// The grant is delivered by calling the callback directly, with the same code 3 the
			// screen asked with.
			screen.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
			Intent started = shadowOf(driver.app).getNextStartedService();
			assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
			assertEquals("tone_high.wav",
					((AudioItem) started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).url);

			// Back from the system screen without the setting: the request is dropped.
			setCanWrite(false);
			pick(screen, 0, ENTRIES[1]);
			confirm(DialogInterface.BUTTON_POSITIVE);
			// Returning cancelled while the setting is still off must drop the pending
			// notification request.
			shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			// The pending request was dropped, so this call now starts nothing.
			assertNothingPending(shadow, settings.intent);
			// The confirm dialog's Cancel drops it too.
			setCanWrite(false);
			pick(screen, 0, ENTRIES[1]);
			confirm(DialogInterface.BUTTON_NEGATIVE);
			assertNothingPending(shadow, settings.intent);

			// After a denial the rationale dialog comes first; a denied request or a cancelled
			// dialog drops the request.
			shadowOf(driver.app).denyPermissions(STORAGE);
			shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
			// Now that a rationale is due, the positive button on the rationale dialog leads to
			// the storage request with code 2.
			pick(screen, 0, ENTRIES[1]);
			confirm(DialogInterface.BUTTON_POSITIVE);
			assertEquals(2, shadow.getLastRequestedPermission().requestCode);
			screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
			assertNothingPending(shadow, settings.intent);
			shadowOf(driver.app).denyPermissions(STORAGE);
			pick(screen, 0, ENTRIES[0]);
			// Cancelling the latest dialog, not pressing a button, must also drop the request.
			ShadowDialog.getLatestDialog().cancel();
			AppDriver.idle();
			assertNothingPending(shadow, settings.intent);
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void screensToastWhatTheyCannotSetAndTheServiceFailureBroadcastsError() throws Exception {
		// Used below to switch the device between having no phone and having a GSM phone.
		TelephonyManager telephony = (TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE);
		for (Class<? extends Activity> screenClass : SCREENS) {
			ActivityController<? extends Activity> controller = open(screenClass);
			Activity screen = controller.get();
			// Row 2 is the live stream, which can't be copied as a sound.
			pick(screen, 2, ENTRIES[2]);
			assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
			// Row 9 is past the four-track list, so the screen finds no track for the item.
			screen.onContextItemSelected(menuItem(2, 9));
			assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
			// With storage removed, the notification request stops with a toast; the mount is
			// restored right after.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			pick(screen, 0, ENTRIES[1]);
			assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Without a phone the menu offers no ringtone, and the request is refused.
			shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertFalse(entries(screen, 0).contains(screen.getString(ENTRIES[0])));
			// The entry is handed in directly because the menu no longer lists it; the expected
			// toast shows group 1 is the ringtone request.
			screen.onContextItemSelected(menuItem(1, 0));
			assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());
			shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
			// None of the refused requests above started the service.
			assertNull(shadowOf(driver.app).getNextStartedService());
			// A remote file the server doesn't have: the service fails and says so.
			pick(screen, 3, ENTRIES[1]);
			driver.runServices();
			assertEquals(SetRingtoneService.BROADCAST_ERROR, lastBroadcast().getAction());
			assertTrue(takenBy(screenClass, lastBroadcast()));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void serviceBroadcastsErrorAndSetsNothingWhenItCannotCopyOrRegisterTheTrack() throws Exception {
		// Each item fails at a different step: a live stream, no URL, an asset that does not
		// exist, and a valid asset whose media store insert is refused.
		AudioItem live = new AudioItem(base() + "/live", "Live", "", AudioItem.TrackType.LIVE);
		AudioItem noUrl = new AudioItem(null, "None", "", AudioItem.TrackType.REMOTE);
		AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
		AudioItem bundled = new AudioItem("tone_high.wav", "High tone", "", AudioItem.TrackType.ASSET);
		// The media store refuses the last one.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingProvider());
		// The null first item sends the intent with no usable track.
		AudioItem[] items = {null, live, noUrl, missing, bundled};
		for (AudioItem item : items) {
			Intent intent = new Intent(driver.app, SetRingtoneService.class);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio170290");
			intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			driver.app.startService(intent);
			driver.runServices();
			Intent error = lastBroadcast();
			assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
			assertEquals(RingtoneManager.TYPE_ALARM, error.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
			// After each failure no default alarm has been set.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
		}
	}

	/** A media store whose insert takes nothing. */
	private static class RefusingProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Opens the screen on a saved playlist of four tracks: the bundled tone, the served tone, a
	 * live stream and a remote file the server doesn't have.
	 */
	private ActivityController<? extends Activity> open(Class<? extends Activity> screenClass) throws Exception {
		// The simple class name gives both the playlist id and the "<name>_playlist.json" file.
		// The file is saved before the activity is built, and services are run once setup is done.
		String name = screenClass.getSimpleName();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(driver.app);
		builder.playlistId = name + "/playlist_saved";
		builder.activityClassName = screenClass.getName();
		builder.items.add(new AudioItem("tone_high.wav", "High tone", "", AudioItem.TrackType.ASSET));
		builder.items.add(new AudioItem(base() + "/tone.wav", "Remote tone", "", AudioItem.TrackType.REMOTE));
		builder.items.add(new AudioItem(base() + "/live", "Live", "", AudioItem.TrackType.LIVE));
		builder.items.add(new AudioItem(base() + "/missing.wav", "Missing", "", AudioItem.TrackType.REMOTE));
		new Playlist.PlaylistFile(builder.build()).save(driver.app, name + "_playlist.json");
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
		driver.runServices();
		return controller;
	}

	/** Long-clicks the row and clicks the context menu entry. */
	private static void pick(Activity screen, int row, int entry) {
		// Entries are matched by their text, so an entry the menu doesn't offer fails the test.
		ListView menu = contextMenu(screen, row);
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(screen.getString(entry))) {
				shadowOf(menu).performItemClick(i);
				AppDriver.idle();
				return;
			}
		}
		fail("No entry " + screen.getString(entry));
	}

	private static String entries(Activity screen, int row) {
		ListView menu = contextMenu(screen, row);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < menu.getCount(); i++) {
			entries.append(menu.getAdapter().getItem(i)).append('\n');
		}
		return entries.toString();
	}

	private static ListView contextMenu(Activity screen, int row) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measured and laid out by hand so the row's view holder exists; otherwise
		// findViewHolderForAdapterPosition gives null.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 2000);
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// The context menu is read as a framework AlertDialog, while confirm() reads the confirm
		// and rationale dialogs as support-library ones.
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** The entry of that group for that row, as the system hands it to onContextItemSelected. */
	private static RoboMenuItem menuItem(int group, int row) {
		// The row becomes the item id and the group picks the request, matching how the test feeds
		// onContextItemSelected.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void confirm(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppDriver.idle();
	}

	private void setCanWrite(boolean allowed) {
		// Switches the write-settings app op for this app's uid and package; MODE_ERRORED stands
		// for the setting being off.
		shadowOf((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** With everything allowed, a second return from the system screen must start nothing. */
	private void assertNothingPending(ShadowActivity shadow, Intent settings) {
		setCanWrite(true);
		shadowOf(driver.app).grantPermissions(STORAGE);
		// If an earlier request were still pending, this allowed return would start the service.
		shadow.receiveResult(settings, Activity.RESULT_OK, null);
		assertNull(shadowOf(driver.app).getNextStartedService());
	}

	private Intent lastBroadcast() {
		List<Intent> broadcasts = shadowOf(driver.app).getBroadcastIntents();
		// Broadcasts are recorded in order, so the last one is the newest.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private boolean takenBy(Class<?> screenClass, Intent broadcast) {
		for (BroadcastReceiver receiver : shadowOf(driver.app).getReceiversForIntent(broadcast)) {
			// Matched by simple name and enclosing class, so a receiver nested in another screen
			// does not count.
			if (receiver.getClass().getSimpleName().equals("SetRingtoneReceiver")
					&& receiver.getClass().getEnclosingClass() == screenClass) {
				return true;
			}
		}
		return false;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read() gives -1, then closes the stream.
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
