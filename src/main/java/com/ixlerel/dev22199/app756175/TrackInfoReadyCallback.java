/*
 * Receives looked-up TrackInfo for one item, copies the title and description from the item and
 * the artist, album and year from the lookup into the player, then replaces the progress dialog
 * with the track-info dialog.
 */
package com.ixlerel.dev22199.app756175;

/**
 * A callback for when track information is ready to be displayed
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audioplayer_1590381892_bfe6f2652d player;
    final AudioItem item;

    TrackInfoReadyCallback(Audioplayer_1590381892_bfe6f2652d player,
                           AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        player.removeDialog(3);
        player.closePlaylistMenu();
        player.trackInfoTitle = item.title;
        // A null TrackInfo blanks the three fields, which gives the same display as
        // ResetTrackInfoRunnable.
        if (track_info != null) {
            player.trackInfoArtist = track_info.artist;
            player.trackInfoAlbum = track_info.album;
            player.trackInfoYear = track_info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, whatever the lookup returned.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.getCover();
        player.showingTrackInfo = true;
        // discardDialog runs only after the fields and cover are set, just before dialog 2 is
        // shown, unlike in ResetTrackInfoRunnable.
        player.discardDialog();
        player.showDialog(2);
    }
}
