/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent checks the
 * item, save writes the file and its media store row, and only then is the new entry made the
 * default sound. Any IOException or RuntimeException along the way becomes an ERROR broadcast
 * carrying the type and the message, so a caller always hears back one way or the other.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to shared storage, adds it to the media store as a ringtone, notification or
 * alarm sound, and makes it the default of that type. It broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and action starts with this prefix, so the names don't clash with other apps'
	 * intents.
	 */
	private static final String PREFIX = "net.TaltaDex.LaguTembangKenangan80_90an.SetRingtoneService";
	static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = PREFIX + ".RINGTONE_URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + ".ERROR_MESSAGE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + ".ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A request without a type is treated as a ringtone, and the type also picks the folder
		// and the flags in save.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			// Live streams and items without an address take the ERROR path, because they leave no
			// file to copy.
			if (item == null || item.trackType.isLive() || item.url == null) {
				throw new IOException("No track to set");
			}
			Uri uri = save(item, folder, type);
			// This runs only after the copy has finished and a media store entry exists, so a
			// failed copy never replaces the current default.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
			broadcast.putExtra(EXTRA_RINGTONE_URI, uri.toString());
			sendBroadcast(broadcast);
		} catch (IOException | RuntimeException e) {
			Intent broadcast = new Intent(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
			// String.valueOf turns a null message into the text "null", so the extra is never
			// missing.
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Opens the bundled asset or the remote file, adds it to the media store in the shared folder
	 * of the sound type, and copies it there.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		// A notification goes to the notifications folder and an alarm to the alarms folder; every
		// other type value goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the last segment of the address: "songs/a.mp3" gives "a.mp3", and a
		// query such as "?v=2" is dropped.
		String name = Uri.parse(item.url).getLastPathSegment();
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		} else {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
			// Each timeout is 15 seconds. The first is for the connect and the second for each
			// read, so a slow but steady transfer is not cut off.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + item.url);
			}
			in = connection.getInputStream();
		}
		// The outer try closes the input whatever happens after it was opened, including a refused
		// insert.
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only the flag that matches the type is true; for any other type value all three are
			// false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			OutputStream out = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage belongs to the media store: it names the file (and its type, from
				// the name) and hands out the stream to write.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					out = resolver.openOutputStream(uri);
				}
			} else {
				// Before Q the file is written directly into the public folder, and mkdirs creates
				// that folder when it does not exist yet.
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
				Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
				// A copy set before is replaced, not listed twice.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {target.getAbsolutePath()});
				uri = resolver.insert(table, values);
				if (uri != null) {
					// The file is opened only once the row exists, so a refused insert leaves no
					// file written.
					out = new FileOutputStream(target);
				}
			}
			if (out == null) {
				throw new IOException("The media store did not take " + name);
			}
			try {
				// out is closed even when the copy fails, and it is closed before the outer
				// finally closes in.
				Playlist.copy(in, out);
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}
}
