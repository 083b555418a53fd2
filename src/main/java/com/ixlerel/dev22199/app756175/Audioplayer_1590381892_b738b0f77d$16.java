/*
 * Passes one audio item's track lookup result back to the owning player and keeps certain lookup
 * messages as the player's lookupMessage.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_b738b0f77d$16 implements TrackLookup.LoadListener {
  final Audioplayer_1590381892_b738b0f77d this$0;
  final AudioItem paramAudioItem; 
  
  Audioplayer_1590381892_b738b0f77d$16(final Audioplayer_1590381892_b738b0f77d this$0, final AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.paramAudioItem = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(final LookupResult result) {
    Audioplayer_1590381892_b738b0f77d.access$3300(this$0, paramAudioItem, result);
  }
  
  @Override
  public final void onMessage(final String message, final int code) {
      // Only codes -3 and -1 are kept. Any other code is dropped, so lookupMessage keeps its
      // earlier text.
      if (code == -3 || code == -1) {
        this$0.lookupMessage = message;        
      }
  }
}
