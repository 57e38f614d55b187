package com.melralin.ebiet.g.ade.mp3.ebietgade;

import com.melralin.ebiet.g.ade.mp3.ebietgade.CacheItem.ItemStatus;

/**
 * Told when the status of a cache entry changes; file is the entry's URI.
 */
public interface StatusListener {
	void onStatusChanged(String file, ItemStatus status);
}
