/*
 * IntentService counterpart of AudioCacheLoader. Each queued request carries a file name and an
 * AudioCacheMap, which is written as UTF-8 JSON into the app's private files. onStartCommand sets
 * the cancel flag on the main thread, before the queue reaches waiting saves. The result broadcast
 * echoes the file name so the requester can match it.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map it is handed to a file in the app's files, and broadcasts SAVED, or
 * ERROR; a CANCEL request drops the saves still waiting, which broadcast CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "net.TaltaDex.LaguTembangKenangan80_90an.AudioCacheSaver";
	static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// Stays ERROR when either extra is missing or the write throws.
		String result = PREFIX + ".broadcast.ERROR";
		if (cancelled) {
			result = PREFIX + ".broadcast.CANCELLED";
		} else if (filename != null && cache != null) {
			try {
				// MODE_PRIVATE replaces any earlier file rather than appending to it.
				OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(cache.toJson().getBytes("UTF-8"));
				} finally {
					// Closed in finally, so a failed write does not leave the stream open; SAVED
					// is set only after close returns.
					out.close();
				}
				result = PREFIX + ".broadcast.SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
