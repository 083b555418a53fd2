/*
 * Callback that fills the owner's track-info fields once track details arrive, after removing
 * dialog 3. Title and description always come from the stored item; artist, album and year come
 * from the result, or are blanked when it is null, and the shoutcast field is always cleared. The
 * fields are refreshed and showingTrackInfo is set before showDialog(2), so the dialog opens with
 * current values.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_dd33d4c7e6$17 implements TrackInfoCallback {
  Audioplayer_1590381893_dd33d4c7e6$17(Audioplayer_1590381893_dd33d4c7e6 outertype, AudioItem audioItem) {
    this.owner = outertype;
    this.item = audioItem;
  }  final Audioplayer_1590381893_dd33d4c7e6 owner;
 final AudioItem item;
  @Override
  public final void onTrackInfo(TrackInfo result) {
    owner.removeDialog(3);
    owner.clearDialogState();
    // got track info
    owner.trackInfoTitle = item.title;
    if (result != null) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoFields();
    owner.showingTrackInfo = true;
    owner.dismissTrackInfoLoading();
    owner.showDialog(2);
  }

}
