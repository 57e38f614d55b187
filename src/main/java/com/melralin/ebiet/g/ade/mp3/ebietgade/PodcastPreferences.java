package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.content.Context;

/** The player settings kept in the app's preferences. */
public class PodcastPreferences {
	/**
	 * Name of the preferences file; changing it loses the saved settings.
	 */
	private static final String PREFERENCES = "com.melralin.ebiet.g.ade.mp3.ebietgade.PodcastPreferences";
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	/** The saved player type; STREAM when none (or an unknown one) is saved. */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// Matching by name instead of valueOf lets an unknown or removed name fall back to STREAM
		// instead of throwing.
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
