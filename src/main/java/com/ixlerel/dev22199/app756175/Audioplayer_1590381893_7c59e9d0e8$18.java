/*
 * Runnable that shows track info for one AudioItem with no lookup result: it removes dialog 3,
 * takes the title and description from the item, blanks the artist, album, year and shoutcast
 * fields, then calls access$5100, sets showingTrackInfo, calls access$5500 and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_7c59e9d0e8$18 implements Runnable {
    final Audioplayer_1590381893_7c59e9d0e8 player;
    final AudioItem item;



    Audioplayer_1590381893_7c59e9d0e8$18(final Audioplayer_1590381893_7c59e9d0e8 player,
                                AudioItem item) {
        this.player = player;
        this.item = item;
    }



    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1590381893_7c59e9d0e8.access$5300(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1590381893_7c59e9d0e8.access$5100(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1590381893_7c59e9d0e8.access$5500(this.player);
        this.player.showDialog(2);
    }
}
