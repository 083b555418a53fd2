package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

/**
 * A runnable used to display a track info error message
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1590381892_bfe6f2652d player;

    TrackInfoErrorRunnable(Audioplayer_1590381892_bfe6f2652d player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
