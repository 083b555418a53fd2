/*
 * Removes dialog 3 and shows a toast built from the unable_to_get_track_info string.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_e40a12d833$19 implements Runnable {
    final Audioplayer_1590381893_e40a12d833 audioplayer;

    Audioplayer_1590381893_e40a12d833$19(Audioplayer_1590381893_e40a12d833 audioplayer2) {
        this.audioplayer = audioplayer2;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
