/*
 * Fills the player's track fields from a TrackInfo for one audio item, marks the info ready, and
 * then replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_b738b0f77d$17 implements TrackInfoCallback {
  final Audioplayer_1590381892_b738b0f77d this$0;
  final AudioItem paramAudioItem; 
  
  Audioplayer_1590381892_b738b0f77d$17(final Audioplayer_1590381892_b738b0f77d this$0, final AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.paramAudioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info) {
      this$0.removeDialog(3);
      Audioplayer_1590381892_b738b0f77d.access$5300(this$0);
      this$0.trackUrl = paramAudioItem.url;
      if (info != null) {
        this$0.trackTitle = info.title;
        this$0.trackArtist = info.artist;
        this$0.trackAlbum = info.album;
      } else {
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
      }
      this$0.trackComment = "";
      this$0.trackDescription = paramAudioItem.description;
      Audioplayer_1590381892_b738b0f77d.access$5100(this$0);
      // trackInfoReady is set only after every track field has been written.
      this$0.trackInfoReady = true;
      Audioplayer_1590381892_b738b0f77d.access$5500(this$0);
      this$0.showDialog(2);      
  }
}
