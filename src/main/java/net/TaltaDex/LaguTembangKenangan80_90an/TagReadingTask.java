/*
 * Subclasses say only how to open a source. doInBackground opens the first source, reads three
 * tags into a TrackInfo and always releases the retriever; onPostExecute hands the result, or null
 * on any failure, to the callback.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from an audio file with MediaMetadataRetriever.
 */
abstract class TagReadingTask<Params> extends InfoTask<Params, TrackInfo> {
	private final InfoCallback callback;

	TagReadingTask(InfoCallback callback) {
		this.callback = callback;
	}

	/** Points the retriever at the file. */
	abstract void open(MediaMetadataRetriever retriever, Params source) throws Exception;

	@Override
	protected final TrackInfo doInBackground(Params... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is read. An empty array throws here, and that ends in null
			// like any other failure.
			open(retriever, sources[0]);
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (Exception e) {
			// Every failure, including one in open, becomes null, so the callback has to handle a
			// null result.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
				// Nothing is left to free.
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "" and a present one is trimmed, so a result that is not null
		// never holds a null field.
		return value != null ? value.trim() : "";
	}

	@Override
	protected final void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
