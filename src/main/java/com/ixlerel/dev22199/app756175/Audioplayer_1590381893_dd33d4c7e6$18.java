/*
 * Runnable that removes the owner's dialog 3 and shows dialog 2 with only the item's title and
 * description, blanking artist, album, year and shoutcast. It follows the same order as the
 * track-info callback with a null result: fields are set and refreshed before showDialog.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_dd33d4c7e6$18 implements Runnable {

  Audioplayer_1590381893_dd33d4c7e6$18(Audioplayer_1590381893_dd33d4c7e6 outertype, AudioItem audioItem) {
    this.owner = outertype;
    this.item = audioItem;
  }  final Audioplayer_1590381893_dd33d4c7e6 owner;
 final AudioItem item;
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearDialogState();
    // show defaults
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.dismissTrackInfoLoading();
    owner.showDialog(2);
  }

}
