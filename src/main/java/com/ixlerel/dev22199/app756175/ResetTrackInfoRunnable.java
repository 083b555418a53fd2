/*
 * Fills the player's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then closes dialog 3 and the playlist menu and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

/**
 * A runnable that shows the track info dialog without artist, album and year
 */
final class ResetTrackInfoRunnable implements Runnable {
    final Audioplayer_1590381892_bfe6f2652d player;
    final AudioItem item;

    ResetTrackInfoRunnable(Audioplayer_1590381892_bfe6f2652d player,
                           AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.closePlaylistMenu();
        player.discardDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // This gives the same field values that TrackInfoReadyCallback sets for a null TrackInfo,
        // but here discardDialog runs before the fields are set.
        player.getCover();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
