/*
 * Each tag starts as "", so an unset tag reads as empty, not null.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";
}
