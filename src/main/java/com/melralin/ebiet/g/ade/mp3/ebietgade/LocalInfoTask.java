package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a file path or a remote track URL.
 */
public class LocalInfoTask extends TrackInfoLoader<String> {

	private final MetadataListener listener;

	public LocalInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A "://" source is opened as a URL with no extra headers; anything else as a file
			// path.
			if (uris[0].contains("://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Not a readable media source: the dialog shows no tags.
			return null;
		} finally {
			// Released whether or not the tags were read.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
