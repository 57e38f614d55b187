package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Callbacks of the track info fetches.
 */
public final class PlaylistCallbacks {

	/**
	 * The class only holds the listener interface and is never instantiated.
	 */
	private PlaylistCallbacks() {
	}

	/**
	 * Receives a stream's status. On a failure onError comes first, with the stream URL and the
	 * HtmlFetchTask error code, then onComplete with null.
	 */
	public interface CompletionListener {

		void onComplete(TrackInfo trackInfo);

		void onError(String url, int code);
	}
}
