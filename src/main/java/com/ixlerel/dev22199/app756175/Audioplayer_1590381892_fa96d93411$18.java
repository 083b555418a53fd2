/*
 * Runnable that swaps dialog 3 for dialog 2 showing only the captured item's title and
 * description.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_fa96d93411$18 implements Runnable
{
  final Audioplayer_1590381892_fa96d93411 this$0;
  final AudioItem val$item;

  Audioplayer_1590381892_fa96d93411$18(Audioplayer_1590381892_fa96d93411 paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioPlayer;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1590381892_fa96d93411.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Each info field is reset to an empty string, as the TrackInfo callback does when it gets
    // null, so no earlier track's values stay.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audioplayer_1590381892_fa96d93411.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1590381892_fa96d93411.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
