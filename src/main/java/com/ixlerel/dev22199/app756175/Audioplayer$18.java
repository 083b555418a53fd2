/*
 * A Runnable that does the same dialog and field refresh as the track-info callback, but with no
 * lookup result. Only the item's title and duration are kept, every info field is blank, and
 * dialog 2 is shown.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer$18 implements Runnable {
    final Audioplayer player;
    final AudioItem val$item;

    Audioplayer$18(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.itemTitle = val$item.title;
        player.infoTitle = "";
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.itemDuration = val$item.duration;
        player.setupViews();
        player.showingTrackInfo = true;
        player.setPlayList();
        player.showDialog(2);
    }
}
