/*
 * A callback for track info about one AudioItem. It removes dialog 3, resets the player's info
 * fields from the item and the result, rebuilds the views and playlist, then shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer$17 implements TrackInfoCallback {
    final Audioplayer player;
    final AudioItem val$item;

    Audioplayer$17(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.itemTitle = val$item.title;
        // A null trackInfo still shows the dialog, with title, artist and album left empty.
        if (trackInfo != null) {
            player.infoTitle = trackInfo.title;
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
        } else {
            player.infoTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }
        // Genre is blank on both paths, since TrackInfo supplies no genre here.
        player.infoGenre = "";
        player.itemDuration = val$item.duration;
        player.setupViews();
        player.showingTrackInfo = true;
        player.setPlayList();
        player.showDialog(2);
    }
}
