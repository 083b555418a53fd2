/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as context.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_7c59e9d0e8$19 implements Runnable {
    final Audioplayer_1590381893_7c59e9d0e8 player;



    Audioplayer_1590381893_7c59e9d0e8$19(final Audioplayer_1590381893_7c59e9d0e8 player) {
        this.player = player;
    }



    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
