/*
 * Removes dialog 3 on the activity, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1590381892_71b377689e outer;

    TrackInfoErrorRunnable(Audioplayer_1590381892_71b377689e audioplayerActivity) {
        outer = audioplayerActivity;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
