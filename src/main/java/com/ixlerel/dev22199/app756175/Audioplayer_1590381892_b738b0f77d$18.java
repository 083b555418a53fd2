/*
 * Fills the player's track fields from the audio item alone, leaving title, artist, album and
 * comment empty, then replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_b738b0f77d$18 implements Runnable {
  final Audioplayer_1590381892_b738b0f77d this$0;
  final AudioItem paramAudioItem; 
  
  Audioplayer_1590381892_b738b0f77d$18(final Audioplayer_1590381892_b738b0f77d this$0, final AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.paramAudioItem = paramAudioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1590381892_b738b0f77d.access$5300(this$0);
    // Runs the same steps in the same order as the TrackInfoCallback path with null info, so
    // dialog 2 sees the same field values either way.
    this$0.trackUrl = paramAudioItem.url;
    this$0.trackTitle = "";
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackComment = "";
    this$0.trackDescription = paramAudioItem.description;
    Audioplayer_1590381892_b738b0f77d.access$5100(this$0);
    this$0.trackInfoReady = true;
    Audioplayer_1590381892_b738b0f77d.access$5500(this$0);
    this$0.showDialog(2);
  }
}
