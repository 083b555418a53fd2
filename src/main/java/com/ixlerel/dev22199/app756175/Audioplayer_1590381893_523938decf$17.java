/*
 * When track details arrive, fills the player's track-info fields from trackinfo, takes title and
 * description from item, refreshes the views, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_523938decf$17 implements TrackInfoCallback {
    final Audioplayer_1590381893_523938decf player;
    final AudioItem item;

    Audioplayer_1590381893_523938decf$17(Audioplayer_1590381893_523938decf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        player.clearTrackInfoViews();
        player.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.prepareTrackInfo();
        player.showDialog(2);
    }
}
