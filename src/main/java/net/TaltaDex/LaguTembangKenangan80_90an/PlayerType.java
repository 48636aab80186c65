/*
 * A single-value enum, so every screen uses the STREAM player.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * How the screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
	STREAM
}
