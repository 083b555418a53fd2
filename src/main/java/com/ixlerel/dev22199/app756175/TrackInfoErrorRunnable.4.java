/*
 * Reports a failed track info request on the activity by removing dialog 3 and showing a long
 * toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{

    final AudioplayerActivity activity;

    TrackInfoErrorRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
