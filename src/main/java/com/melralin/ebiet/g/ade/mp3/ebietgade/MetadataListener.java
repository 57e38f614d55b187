package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Receives the tags LocalInfoTask / AssetInfoTask read from a track; null when none could be read.
 */
public interface MetadataListener {

	/**
	 * Must accept null: LocalInfoTask passes null when the source can't be read.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
