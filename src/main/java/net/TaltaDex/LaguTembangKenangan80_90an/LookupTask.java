/*
 * Runs with one stream address. doInBackground fetches and parses the status page on a worker
 * thread and records a failure code in a field instead of throwing. onPostExecute, which AsyncTask
 * runs on the main thread after doInBackground, reads that field. A cancelled task never reaches
 * onPostExecute, so its callback hears nothing.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html beside the stream, which reads
 * "current listeners,online,peak,max,unique listeners,bitrate,now playing".
 */
public class LookupTask extends InfoTask<String, TrackMetadata> {

	/**
	 * Receives the lookup's outcome: first a failure status when the server could not say, then
	 * the status, or TrackMetadata.empty() after a failure.
	 */
	public interface FileCallback {
		void onFileStatus(String url, int status);

		void onMetadata(TrackMetadata metadata);
	}

	/** The server could not be reached or answered with an error. */
	static final int STATUS_UNREACHABLE = -1;
	/** The stream address is not a web address. */
	static final int STATUS_BAD_ADDRESS = -2;
	/** The server's answer is not a status page. */
	static final int STATUS_BAD_PAGE = -3;

	private final FileCallback callback;
	private String url;
	private int failure;

	public LookupTask(FileCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			URL page = new URL(new URL(url), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Stream servers show the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failure = STATUS_UNREACHABLE;
					// A null result tells onPostExecute to report the failure set just before it.
					return null;
				}
				TrackMetadata metadata = parse(Playlist.readText(connection.getInputStream()));
				if (metadata == null) {
					failure = STATUS_BAD_PAGE;
				}
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			failure = STATUS_BAD_ADDRESS;
		} catch (IOException e) {
			failure = STATUS_UNREACHABLE;
		}
		return null;
	}

	/** Reads the page's body; null when it isn't a status page. */
	static TrackMetadata parse(String page) {
		// Keeps only the text between the body tags, case-insensitive and across lines:
		// "<html><body>5,1,9,100,7,128,Song</body></html>" gives "5,1,9,100,7,128,Song".
		String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
		// The limit of 7 keeps commas inside the title in the last field: "5,1,9,100,7,128,A, B"
		// gives nowPlaying "A, B".
		String[] fields = body.split(",", 7);
		// All six numbers are required, but the title may be missing, which gives nowPlaying "".
		if (fields.length < 6) {
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.nowPlaying = fields.length > 6 ? fields[6].trim() : "";
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// The failure status always comes before the metadata call, so a callback can tell the
		// empty metadata that follows it from a real answer.
		if (metadata == null) {
			callback.onFileStatus(url, failure);
			metadata = TrackMetadata.empty();
		}
		callback.onMetadata(metadata);
	}
}
