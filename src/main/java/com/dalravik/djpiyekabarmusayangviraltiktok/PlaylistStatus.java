/*
 * Names each stage of loading, expanding and saving a playlist in its in-progress, finished, error
 * and cancelled forms, plus UNKNOWN.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

/**
 * The states a playlist manager stores in its preferences and sends in its broadcasts.
 */
public enum PlaylistStatus {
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
}
