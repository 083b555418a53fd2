/*
 * Handles a failed track info request by removing managed dialog 3 and showing a long toast that
 * track info could not be fetched.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_176cb18a32$19 implements Runnable {
	final Audioplayer_1590381893_176cb18a32 player;
	Audioplayer_1590381893_176cb18a32$19(Audioplayer_1590381893_176cb18a32 player) {
		this.player = player;
	}

	@Override
	public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
