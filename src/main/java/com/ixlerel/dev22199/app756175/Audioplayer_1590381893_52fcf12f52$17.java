/*
 * Fills the enclosing player's track fields from a TrackInfo answer for the captured AudioItem,
 * then sets trackInfoReady and shows dialog 2 once dialog 3 is removed.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_52fcf12f52$17 implements TrackInfoCallback {
    final Audioplayer_1590381893_52fcf12f52 this$0;
    final AudioItem val$item;

    Audioplayer_1590381893_52fcf12f52$17(Audioplayer_1590381893_52fcf12f52 audioplayer_1590381893_52fcf12f52, AudioItem audioitem)
    {
        this$0 = audioplayer_1590381893_52fcf12f52;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1590381893_52fcf12f52.access$5300(this$0);
        // Title and duration always come from the AudioItem, so they are set even when trackinfo
        // is null.
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDuration = val$item.duration;
        Audioplayer_1590381893_52fcf12f52.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1590381893_52fcf12f52.access$5500(this$0);
        this$0.showDialog(2);
    }
}
