package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screens' ad slot stays empty
 * and a refresh shows nothing.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would fill the screen's ad slot; with no ad service it stays empty. */
	static void showContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	/** Would ask for fresh ads; with no ad service there are none. */
	static void refresh() {
	}
}
