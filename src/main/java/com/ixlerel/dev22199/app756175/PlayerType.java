package com.ixlerel.dev22199.app756175;

/**
 * How the screens have the audio service play. The app has one way: streaming the playlist's tracks.
 */
public enum PlayerType {
	/**
	 * The only value, so every screen asks for streaming.
	 */
	STREAM
}
