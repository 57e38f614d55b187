package com.melralin.ebiet.g.ade.mp3.ebietgade;

import com.melralin.ebiet.g.ade.mp3.ebietgade.CacheItem.ItemStatus;

/**
 * The audio cache: one entry per track URI.
 */
public interface AudioCacheStore {
	/**
	 * The entry for fileUri; entries are keyed by the track's URI, one per track.
	 */
	CacheItem getItem(String fileUri);

	/** The folder that downloaded files are kept in. */
	String getCacheFolder();

	void setListener(StatusListener listener);

	/**
	 * Progress is the saved playback position in ms, as CacheItem keeps it.
	 */
	void setItemProgress(String fileUri, int progress);

	/**
	 * Sets the position and the status together in one call.
	 */
	void setItemProgressStatus(String fileUri, int progress, ItemStatus status);

	void setItemStatus(String fileUri, ItemStatus status);

	void setItemPath(String fileUri, String path);

	void setItemDownloaded(String fileUri, boolean downloaded);

	boolean hasItem(String fileUri);

	/** True when the entry's file has been downloaded. */
	boolean isCached(String fileUri);

	ItemStatus getItemStatus(String fileUri);

	String getItemPath(String fileUri);

	/** Where the file is written while its download runs. */
	String getItemPartialPath(String fileUri);

	/** A new file name in the cache folder that no file or entry has yet. */
	String createItemPath(String fileUri);
}
