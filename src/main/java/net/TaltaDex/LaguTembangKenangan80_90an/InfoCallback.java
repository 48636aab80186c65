package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * Receives the tags AssetInfoTask or RemoteInfoTask read, or null when the file gave none.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
