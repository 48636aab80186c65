/*
 * IntentService that handles one load request at a time on its worker thread. It reads the named
 * file with Playlist.readText, parses it with AudioCacheMap.fromJson and broadcasts the result
 * with the file name, so receivers can match it to their request. onStartCommand runs on the main
 * thread and sets the cancelled flag at once, before queued requests are handled; this is how a
 * CANCEL reaches loads already waiting.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a file in the app's files and broadcasts LOADED with it; a file not
 * written yet loads as an empty cache. A file that can't be read broadcasts ERROR; a CANCEL
 * request drops the loads still waiting, which broadcast CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheLoader";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	/**
	 * Written on the main thread and read on the worker, hence volatile. Nothing here clears it,
	 * so every request this instance handles after a CANCEL reports CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The CANCEL intent also passes through the queue, but its work was already done in
		// onStartCommand.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Starts as ERROR and changes only on cancel or a successful read, so a missing file name
		// or a parse failure ends in ERROR.
		Intent broadcast = new Intent(PREFIX + ".broadcast.ERROR");
		if (cancelled) {
			broadcast.setAction(PREFIX + ".broadcast.CANCELLED");
		} else if (filename != null) {
			AudioCacheMap cache = null;
			try {
				cache = AudioCacheMap.fromJson(Playlist.readText(openFileInput(filename)));
			} catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
			if (cache != null) {
				broadcast.setAction(PREFIX + ".broadcast.LOADED");
				broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
			}
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name, even when null, is echoed in every outcome.
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
