/*
 * Status page values for a live stream. empty() always returns the same instance, whose counts are
 * 0 and whose title is "".
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * A live stream's status as its server reports it on its status page.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** 1 while the stream is online, 0 when it is not. */
	public int status;
	public int currentListeners;
	/** The unique listeners, shown beside the current ones. */
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private; other classes read it through getNowPlaying.
	 */
	String nowPlaying = "";

	/** The shared "no status" value; callers compare with it by identity. */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The title the stream is playing now, or "". */
	public String getNowPlaying() {
		return nowPlaying;
	}
}
