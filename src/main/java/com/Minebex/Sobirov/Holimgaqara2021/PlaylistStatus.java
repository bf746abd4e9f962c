/*
 * Names each state a playlist request can reach while loading, expanding or saving, including its
 * error and cancel outcomes.
 */
package com.Minebex.Sobirov.Holimgaqara2021;

/**
 * The state of the last playlist request, as stored by the playlist manager.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
} // end enum PlaylistStatus
