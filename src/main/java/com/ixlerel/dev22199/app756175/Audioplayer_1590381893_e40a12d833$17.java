/*
 * Track-info callback for one item: it closes the open dialogs and fills the player's track fields
 * from the item's path and type and from the returned title, artist and album. It then drafts the
 * track and queue options, marks the track dialog open and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_e40a12d833$17 implements TrackInfoCallback {
    final Audioplayer_1590381893_e40a12d833 audioplayer;
    final AudioItem item;

    Audioplayer_1590381893_e40a12d833$17(Audioplayer_1590381893_e40a12d833 audioplayer2, AudioItem audioItem) {
        this.audioplayer = audioplayer2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.closeDialogs();
        audioplayer.trackPath = item.path;
        if (trackInfo != null) {
            audioplayer.trackTitle = trackInfo.title;
            audioplayer.trackArtist = trackInfo.artist;
            audioplayer.trackAlbum = trackInfo.album;
        } else {
            // A null result clears the three fields instead of keeping the previous track's
            // values.
            audioplayer.trackTitle = "";
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackType = item.type;
        audioplayer.draftTrackOptions();
        audioplayer.trackDialogOpen = true;
        audioplayer.draftQueueOptions();
        audioplayer.showDialog(2);
    }
}
