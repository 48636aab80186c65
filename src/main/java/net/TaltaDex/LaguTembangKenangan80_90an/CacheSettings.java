/*
 * Static switches read through the getters; the two flags are package fields, so code in the
 * package can change them at run time without any notification.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.os.Environment;

/**
 * The cache settings: whether cached copies are used, whether queued downloads are taken up
 * again, and whether there is storage to cache to.
 */
public final class CacheSettings {
	static boolean cachingEnabled = true;
	static boolean autoDownloadEnabled = false;

	private CacheSettings() {
	}

	static boolean isCachingEnabled() {
		return cachingEnabled;
	}

	static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}

	/** The cache lives on shared storage, so it is there only while that is mounted. */
	static boolean isCacheAvailable() {
		// Any other storage state, including mounted read-only, counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
