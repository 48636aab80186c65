/*
 * A plain holder whose public fields a cache store reads and writes directly, with one shared
 * instance standing for an address the cache has no entry for.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * What the cache knows of one remote track: its file, whether the download completed, how far
 * it got, and what is happening to it now.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Every caller of empty() gets this same object, so writing to its fields would change the
	 * answer for all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public boolean completed;
	public CacheState state = CacheState.NONE;
	public int progress;
	/** The file's name in the cache directory, or "". */
	public String localPath = "";

	/** The shared item that stands for "not in the cache". */
	public static CacheItem empty() {
		return EMPTY;
	}
}
