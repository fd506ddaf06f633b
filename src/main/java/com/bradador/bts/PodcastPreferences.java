package com.bradador.bts;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {
	private static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The chosen player type by name; STREAM when none or an unknown one is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
