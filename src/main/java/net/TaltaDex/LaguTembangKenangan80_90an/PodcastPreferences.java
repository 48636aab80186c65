/*
 * getPlayerType answers STREAM for every context; no stored setting is read.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
