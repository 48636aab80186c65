package net.TaltaDex.LaguTembangKenangan80_90an;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad network, which is not part of this build: it never has an ad,
 * so InterstitialHelperBase.show runs the caller's callback at once.
 */
public class NoAdInterstitialHelper extends InterstitialHelperBase {

	@Override
	protected int getState() {
		return AdState.IDLE;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean isReady(Activity activity) {
		return false;
	}

	@Override
	protected boolean tryShow(Activity activity) {
		return false;
	}
}
