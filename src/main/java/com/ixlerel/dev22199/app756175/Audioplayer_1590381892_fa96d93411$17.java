/*
 * Callback that swaps dialog 3 for dialog 2 after filling the outer player's track info fields
 * from the captured item and the returned TrackInfo.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_fa96d93411$17 implements TrackInfoCallback
{
  final Audioplayer_1590381892_fa96d93411 this$0;
  final AudioItem val$item;

  Audioplayer_1590381892_fa96d93411$17(Audioplayer_1590381892_fa96d93411 paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioPlayer;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1590381892_fa96d93411.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no TrackInfo, artist, album and year are set to empty strings, so values from an
    // earlier track never carry over.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audioplayer_1590381892_fa96d93411.access$5100(this.this$0);
    // The flag is set before showDialog(2), so that dialog is built while showingTrackInfo is
    // already true.
    this.this$0.showingTrackInfo = true;
    Audioplayer_1590381892_fa96d93411.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
