/*
 * Listener that holds an owner and an audio item: a successful lookup goes with that item to the
 * owner's showTrackInfo, and on error the html is kept in the owner's lastBadHtml only for error
 * codes -3 and -1.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_dd33d4c7e6$16 implements StreamInfoTask.LoadListener {
  Audioplayer_1590381893_dd33d4c7e6$16(Audioplayer_1590381893_dd33d4c7e6 outertype, AudioItem audioItem) {
    this.owner = outertype;
    this.item = audioItem;
  }  final Audioplayer_1590381893_dd33d4c7e6 owner;
 final AudioItem item;
  @Override
  public final void onLoaded(LookupResult lookup) {
    owner.showTrackInfo(item, lookup);
  }

  @Override
  public final void onError(String html, int errorCode) {
    if (errorCode == -3 || errorCode == -1)
      owner.lastBadHtml = html;
  }

}
