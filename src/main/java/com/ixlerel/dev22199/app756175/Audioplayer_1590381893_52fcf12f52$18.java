/*
 * Fills the enclosing player's track fields for the captured AudioItem without looked-up info,
 * using the same steps and order as the TrackInfo callback in $17.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_52fcf12f52$18
    implements Runnable
{
    final Audioplayer_1590381893_52fcf12f52 this$0;
    final AudioItem val$item;

    Audioplayer_1590381893_52fcf12f52$18(Audioplayer_1590381893_52fcf12f52 audioplayer_1590381893_52fcf12f52, AudioItem audioitem)
    {
        this$0 = audioplayer_1590381893_52fcf12f52;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1590381893_52fcf12f52.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // Artist, album, genre and comment are blanked so that no earlier track's values remain;
        // only title and duration come from the item.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDuration = val$item.duration;
        Audioplayer_1590381893_52fcf12f52.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1590381893_52fcf12f52.access$5500(this$0);
        this$0.showDialog(2);
    }
}
