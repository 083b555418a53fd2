/*
 * Fills the player's track-info fields from a lookup result for one item, then removes dialog 3
 * and shows dialog 2. The title and description always come from the item itself.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_63033f2ffb$17 implements TrackInfoCallback {
    final Audioplayer_1590381893_63033f2ffb owner;

    final AudioItem item;

    Audioplayer_1590381893_63033f2ffb$17(Audioplayer_1590381893_63033f2ffb audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1590381893_63033f2ffb.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog still opens with the title
        // and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1590381893_63033f2ffb.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1590381893_63033f2ffb.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
