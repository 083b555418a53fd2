/*
 * Bridges a TrackLookup load to the player: a result is passed to showTrackInfo with the item it
 * was requested for, while a failure can at most record its message.
 */
package com.ixlerel.dev22199.app756175;

final class AudioPlayerLoadListener implements TrackLookup.LoadListener {
	final Audioplayer_1590381892_48fea05783 player;

	final AudioItem item;

	AudioPlayerLoadListener(Audioplayer_1590381892_48fea05783 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LookupResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onFailed(String message, int errorCode) {
		/* Only these error codes keep the message. */
		if (errorCode == -3 || errorCode == -1)
			player.lastErrorMessage = message;
	}
}
