/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. It leaves the
 * track fields untouched.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381892_b738b0f77d$19 implements Runnable {
  final Audioplayer_1590381892_b738b0f77d this$0;
  
  Audioplayer_1590381892_b738b0f77d$19(final Audioplayer_1590381892_b738b0f77d this$0) {
    this.this$0 = this$0;
  }  
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
