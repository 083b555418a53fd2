/*
 * Opens the same track dialog as the track-info callback but without any info: it sets the item's
 * path and type and clears title, artist, album and comment. It then drafts the options and shows
 * dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_e40a12d833$18 implements Runnable {
    final Audioplayer_1590381893_e40a12d833 audioplayer;
    final AudioItem item;

    Audioplayer_1590381893_e40a12d833$18(Audioplayer_1590381893_e40a12d833 audioplayer2, AudioItem audioItem) {
        this.audioplayer = audioplayer2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.closeDialogs();
        audioplayer.trackPath = item.path;
        audioplayer.trackTitle = "";
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackComment = "";
        audioplayer.trackType = item.type;
        audioplayer.draftTrackOptions();
        audioplayer.trackDialogOpen = true;
        audioplayer.draftQueueOptions();
        audioplayer.showDialog(2);
    }
}
