/*
 * Since statuses are stored by name, a constant's name must stay stable; its position need not.
 */
package com.fentaza.AlfarizkiDev;

/**
 * Status of the playlist work of a PlaylistManager, persisted by name in its preferences.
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
}
