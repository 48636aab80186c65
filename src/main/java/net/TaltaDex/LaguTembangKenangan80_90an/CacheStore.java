/*
 * Every operation is keyed by the track's address string and reads or changes that address's
 * CacheItem. CacheListener is the hook for status changes, taking the address and the new state.
 * The file name comes from generateFileName and is recorded with setLocalPath, and getFilePath
 * joins it to the cache directory.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * The downloaded copies of remote tracks, one CacheItem per address.
 */
public interface CacheStore {

	interface CacheListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	void setListener(CacheListener listener);

	boolean hasItem(String uri);

	CacheItem getItem(String uri);

	void setStatus(String uri, CacheItem.CacheState status);

	CacheItem.CacheState getStatus(String uri);

	void setProgress(String uri, int progress);

	/**
	 * Sets progress and status in one call, for updates that change the two together.
	 */
	void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

	/** Sets the name of the item's file in the cache directory. */
	void setLocalPath(String uri, String path);

	void setCompleted(String uri, boolean completed);

	/** The full path of the item's file, or "" when it has none. */
	String getFilePath(String uri);

	String getFileName(String uri);

	boolean isDownloaded(String uri);

	String getCacheDirectory();

	/** A file name for the address that no other address gets. */
	String generateFileName(String uri);
}
