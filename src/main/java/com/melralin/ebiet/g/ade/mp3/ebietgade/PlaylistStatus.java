package com.melralin.ebiet.g.ade.mp3.ebietgade;

/** What a playlist manager is doing or last did; kept in its preferences by name. */
public enum PlaylistStatus {
	/**
	 * Constants are kept by name, so renaming one loses the status saved under the old name.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
