/*
 * Shows the track-info dialog for item with only its title and description, clearing artist,
 * album, year and shoutcast; these are the same steps as the track-info callback given a null
 * result.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_523938decf$18 implements Runnable {
    final Audioplayer_1590381893_523938decf player;
    final AudioItem item;

    Audioplayer_1590381893_523938decf$18(Audioplayer_1590381893_523938decf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfoViews();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.prepareTrackInfo();
        player.showDialog(2);
    }
}
