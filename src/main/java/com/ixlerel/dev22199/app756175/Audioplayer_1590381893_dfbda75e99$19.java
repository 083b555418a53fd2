/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast with duration 1, the
 * value of Toast.LENGTH_LONG.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_dfbda75e99$19 implements Runnable {
    final Audioplayer_1590381893_dfbda75e99 outer;

    Audioplayer_1590381893_dfbda75e99$19(Audioplayer_1590381893_dfbda75e99 audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
