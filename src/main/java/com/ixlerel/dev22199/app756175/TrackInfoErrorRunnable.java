/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1590381892_47ad80c2c7 activity;

    TrackInfoErrorRunnable(Audioplayer_1590381892_47ad80c2c7 audioplayer) {
        this.activity = audioplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
