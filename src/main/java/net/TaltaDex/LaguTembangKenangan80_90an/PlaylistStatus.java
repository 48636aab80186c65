/*
 * Stages of loading, expanding and saving a playlist, each with its outcome: done, error or
 * cancelled.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

/**
 * What a playlist manager last did. It is kept in the manager's preferences under its name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
