/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381892_5bec009425$19 implements Runnable {
    final Audioplayer_1590381892_5bec009425 activity;

    Audioplayer_1590381892_5bec009425$19(Audioplayer_1590381892_5bec009425 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
