/*
 * Handles a failed track info request by closing dialog 3 and showing a toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{

    final Audioplayer_1590384828_b4c0d4e15f activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoFailedRunnable(Audioplayer_1590384828_b4c0d4e15f activity)
    {
        this.activity = activity;
    }
}
