/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's context.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381893_dd33d4c7e6$19 implements Runnable {
  Audioplayer_1590381893_dd33d4c7e6$19(Audioplayer_1590381893_dd33d4c7e6 outertype) {
    this.owner = outertype;
  }  final Audioplayer_1590381893_dd33d4c7e6 owner;
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
