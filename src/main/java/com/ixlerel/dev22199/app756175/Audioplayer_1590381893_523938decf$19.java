/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the player.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_523938decf$19 implements Runnable {
    final Audioplayer_1590381893_523938decf player;

    Audioplayer_1590381893_523938decf$19(Audioplayer_1590381893_523938decf player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
