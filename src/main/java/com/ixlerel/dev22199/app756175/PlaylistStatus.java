package com.ixlerel.dev22199.app756175;

/**
 * Where a playlist manager's last load, expand or save stands. The managers store it by name() in
 * their shared preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name(), so a renamed constant no longer matches values saved under the old name.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
