package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * One entry of the audio cache: where the track's file is kept, whether it has been downloaded,
 * its status in the list and the saved playback position (progress, in ms).
 */
public class CacheItem {
	public enum ItemStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Its fields are public; writing to it would change the item every missing URI returns.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * Defaults for an entry with no file: empty path, not downloaded, NONE, position 0.
	 */
	public String path = "";
	public boolean downloaded;
	public ItemStatus status = ItemStatus.NONE;
	public int progress;

	/** The shared item returned for a URI the cache has no entry for; never changed. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
