package com.melralin.ebiet.g.ade.mp3.ebietgade;

/** The kinds named in the *_track_types arrays. */
public enum TrackType {
	AUDIO, STREAM, PLAYLIST, PODCAST;

	/** "audio", "stream", "playlist" or "podcast" (any case); anything else is AUDIO. */
	public static TrackType fromString(String s) {
		if (s != null) {
			for (TrackType t : values()) {
				// Input is trimmed and matched without case, so " Podcast " gives PODCAST. Null,
				// empty or unknown text falls through to AUDIO.
				if (t.name().equalsIgnoreCase(s.trim()))
					return t;
			}
		}
		return AUDIO;
	}

	/** A live stream: it has no end and can't be cached. */
	public boolean isStream() {
		return this == STREAM;
	}

	/** An entry whose tracks must be fetched (an M3U/PLS playlist or a podcast feed). */
	public boolean isExpandable() {
		return this == PLAYLIST || this == PODCAST;
	}
}
