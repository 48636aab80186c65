/*
 * Integer codes for an interstitial ad's life cycle, from idle through loading and loaded to
 * showing; the private constructor keeps the class from being instantiated.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * The states of an interstitial ad that InterstitialHelperBase.getState() reports.
 */
public final class AdState {
	public static final int IDLE = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	public static final int SHOWING = 3;

	private AdState() {
	}
}
