package com.mivorio.dev614544.app620622;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** Streaming is the only player this app has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
