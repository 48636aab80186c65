/*
 * Turns a track's text resource id into the string a screen shares, falling back to the app name
 * resource when the id is -1.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;

/**
 * The track name a screen shares when its track has nothing to describe it.
 */
public final class AudioTextUtils {

	private AudioTextUtils() {
	}

	static int getDefaultTextResId(Context context) {
		return R.string.app_name;
	}

	static String getDefaultTrackName(Context context, int textResId) {
		// The -1 check is the only fallback, so any other id, valid or not, goes straight to
		// getString.
		return context.getString(textResId != -1 ? textResId : getDefaultTextResId(context));
	}
}
