/*
 * Runnable that closes dialog 3 and shows a long toast, with the player as Context, saying track
 * info could not be fetched.
 */
package com.ixlerel.dev22199.app756175;

final class AudioPlayerTrackInfoErrorTask implements Runnable {

	final Audioplayer_1590381892_48fea05783 player;

	AudioPlayerTrackInfoErrorTask(Audioplayer_1590381892_48fea05783 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		android.widget.Toast.makeText(player, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
