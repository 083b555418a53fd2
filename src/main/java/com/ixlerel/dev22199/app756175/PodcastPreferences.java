package com.ixlerel.dev22199.app756175;

import android.content.Context;

/**
 * Player preferences read by the screens when they bind the audio service.
 */
public class PodcastPreferences {

	/** The player type to use. The app offers no other, so this is always STREAM. */
	public static PlayerType getPlayerType(Context context) {
		// A fixed value; no preference is read.
		return PlayerType.STREAM;
	}
}
