/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_63033f2ffb$19 implements Runnable {
    final Audioplayer_1590381893_63033f2ffb owner;

    Audioplayer_1590381893_63033f2ffb$19(Audioplayer_1590381893_63033f2ffb audioplayer) {
        owner = audioplayer;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
