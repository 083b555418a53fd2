/*
 * Listener that hands a track lookup's result, with the item it was made for, to the outer player
 * and keeps the status text of two status codes.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_fa96d93411$16 implements TrackLookup.LoadListener
{
  final Audioplayer_1590381892_fa96d93411 this$0;
  final AudioItem val$item;

  Audioplayer_1590381892_fa96d93411$16(Audioplayer_1590381892_fa96d93411 paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioPlayer;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onLookupResult(LookupResult paramLookupResult)
  {
    Audioplayer_1590381892_fa96d93411.access$3300(this.this$0, this.val$item, paramLookupResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the text in lastBadHtml; other codes are ignored, and a later
    // matching status overwrites the earlier text.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
