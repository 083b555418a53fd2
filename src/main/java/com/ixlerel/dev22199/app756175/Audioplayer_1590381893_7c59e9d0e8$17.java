/*
 * Track-info callback for one AudioItem that removes dialog 3, fills the player's trackInfo fields
 * and opens dialog 2. The title and description come from the item; artist, album and year come
 * from the result, or are blanked when it is null. The shoutcast field is always cleared.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_7c59e9d0e8$17 implements TrackInfoCallback {
    final Audioplayer_1590381893_7c59e9d0e8 player;
    final AudioItem item;



    Audioplayer_1590381893_7c59e9d0e8$17(final Audioplayer_1590381893_7c59e9d0e8 player,
                                AudioItem item) {
        this.player = player;
        this.item = item;
    }



    // Implementation of TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo tiCloud) {
        this.player.removeDialog(3);
        Audioplayer_1590381893_7c59e9d0e8.access$5300(this.player);
        this.player.trackInfoTitle = this.item.title;
        if (tiCloud != null) {
            this.player.trackInfoArtist = tiCloud.artist;
            this.player.trackInfoAlbum = tiCloud.album;
            this.player.trackInfoYear = tiCloud.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1590381893_7c59e9d0e8.access$5100(this.player);
        // Dialog 2 opens last, after every trackInfo field, access$5100 and showingTrackInfo are
        // set.
        this.player.showingTrackInfo = true;
        Audioplayer_1590381893_7c59e9d0e8.access$5500(this.player);
        this.player.showDialog(2);
    }
}
