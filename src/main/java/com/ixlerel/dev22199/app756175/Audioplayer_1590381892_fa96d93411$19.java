/*
 * Runnable that closes dialog 3 and shows a long toast that track info could not be fetched.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381892_fa96d93411$19 implements Runnable
{
  final Audioplayer_1590381892_fa96d93411 this$0;

  Audioplayer_1590381892_fa96d93411$19(Audioplayer_1590381892_fa96d93411 paramAudioPlayer)
  {
    this.this$0 = paramAudioPlayer;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
