/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a Toast.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_52fcf12f52$19 implements Runnable {
    final Audioplayer_1590381893_52fcf12f52 this$0;

    Audioplayer_1590381893_52fcf12f52$19(Audioplayer_1590381893_52fcf12f52 audioplayer_1590381893_52fcf12f52)
    {
        this$0 = audioplayer_1590381893_52fcf12f52;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed here as well, so it is also dismissed on this failure path.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
