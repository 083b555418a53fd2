/*
 * A runnable for a failed track-info lookup: it removes dialog 3 and shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoFailedRunnable(final AudioplayerActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
