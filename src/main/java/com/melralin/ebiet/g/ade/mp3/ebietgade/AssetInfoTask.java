package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled track, then closes the descriptor it was given.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read, so at least one must be passed.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick the track out of the package file that the descriptor points
			// into.
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Not a readable media file: the dialog shows no tags.
			return null;
		} finally {
			// Both clean-ups run on every path, so the descriptor is closed even when no tags are
			// read.
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info is null when the file could not be read.
		listener.onTrackInfo(info);
	}
}
