package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info loaders. The work runs in the background and the result is handed
 * to the listener on the main thread in onPostExecute. After cancel(true) AsyncTask calls
 * onCancelled instead, so a cancelled loader delivers nothing.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackInfo> {

	/*
	 * Reads artist, album and year from a retriever whose data source is set
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// Any tag missing from the file comes back null from extractMetadata, so each field may be
		// null.
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/**
	 * An IOException from release is swallowed, so calling this never raises a checked exception.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing left to free.
		}
	}
}
