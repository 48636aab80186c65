/*
 * Runs as an IntentService, so download requests are handled one at a time on a single worker
 * thread, while cancel requests are caught on the main thread before they join that queue. Each
 * request names a source address, a target path and an autoplay flag, and every broadcast carries
 * the same three values back. The body is streamed into a sibling .part file and renamed onto the
 * target only when it is complete. The two volatile fields are the only state the cancel path and
 * the running download share.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one address into a file per request, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL request for the address stops the download in progress.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "net.TaltaDex.LaguTembangKenangan80_90an";
	static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = PREFIX + ".FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = PREFIX + ".FileDownloader.broadcast.ERROR";
	static final String EXTRA_ACCEPT_HEADER = PREFIX + ".extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent writes
	 * them on the worker thread.
	 */
	private volatile String downloadingUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel can't wait in the queue behind the download it stops.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Only the download now running can be cancelled; a cancel for an address still
			// waiting in the queue matches nothing and changes nothing.
			if (uri != null && uri.equals(downloadingUri)) {
				cancelled = true;
			}
		}
		// The cancel intent still goes to the queue, where onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
		if (fromUri == null || toPath == null) {
			broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, "Nothing to download");
			return;
		}
		File target = new File(toPath);
		// An existing target counts as already downloaded, and the request reports success without
		// any network access unless EXTRA_OVERWRITE is true.
		if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoPlay, null);
			return;
		}
		downloadingUri = fromUri;
		// Cleared per download so a cancel aimed at an earlier download can't stop this one.
		cancelled = false;
		// Writing to "<target>.part" and renaming at the end means the target path only ever holds
		// a complete file.
		File part = new File(toPath + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, "HTTP " + code + " " + fromUri);
					return;
				}
				String type = connection.getContentType();
				ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (type != null && refused != null) {
					for (String mimeType : refused) {
						// Prefix match on the lower-cased type: a refused entry "text/" rejects
						// "text/html; charset=utf-8". The refused entries themselves are not
						// lower-cased, so they must already be lower case to match.
						if (type.toLowerCase().startsWith(mimeType)) {
							broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, "Not audio: " + type);
							return;
						}
					}
				}
				broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, autoPlay, null);
				// Creates the cache directory on first use; this runs only after the response is
				// accepted.
				target.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[16384];
					// The flag is checked before every read, so a cancel takes effect after at
					// most one more 16 KB buffer, or after the read timeout if the server stalls.
					for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// Checked after both streams and the connection are closed, so the .part file can be
			// deleted.
			if (cancelled) {
				part.delete();
				broadcast(BROADCAST_CANCELLED, fromUri, toPath, autoPlay, null);
			} else if (part.renameTo(target)) {
				broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoPlay, null);
			} else {
				part.delete();
				broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, "Unable to write " + toPath);
			}
		} catch (IOException e) {
			part.delete();
			broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, e.toString());
		} finally {
			// Cleared on every exit path so a later cancel for the same address can't match a
			// download that has ended.
			downloadingUri = null;
		}
	}

	/**
	 * The error extra is added only when there is a message, so receivers can test for its
	 * presence; an ERROR broadcast may carry a null address or path when the request lacked them.
	 */
	private void broadcast(String action, String fromUri, String toPath, boolean autoPlay, String error) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
		if (error != null) {
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
		}
		sendBroadcast(intent);
	}
}
