package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * What the track info dialog shows beyond the item's own title and description: a live stream's
 * status (from its server's status page) or a local track's artist, album and year tags.
 */
public class TrackInfo {

	/**
	 * One instance is shared by every caller; its fields are public, so callers must not write to
	 * it.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String artist;
	public String album;
	public String year;
	/**
	 * "" rather than null, so callers can use it without a null check.
	 */
	String streamTitle = "";

	/*
	 * The title the stream is playing now; "" when unknown
	 */
	public String getStreamTitle() {
		return streamTitle;
	}

	/*
	 * The one shared instance that stands for "no info"
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
