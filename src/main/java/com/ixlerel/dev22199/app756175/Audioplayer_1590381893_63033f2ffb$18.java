/*
 * Shows the track-info dialog for one item without any lookup result. It runs the same sequence as
 * the info callback, with every looked-up field left blank.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_63033f2ffb$18 implements Runnable {
    final Audioplayer_1590381893_63033f2ffb owner;

    final AudioItem item;

    Audioplayer_1590381893_63033f2ffb$18(Audioplayer_1590381893_63033f2ffb audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audioplayer_1590381893_63033f2ffb.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1590381893_63033f2ffb.refreshTrackInfoViews(owner);
        // showingTrackInfo is set before the dialog is prepared and shown, in the same order as
        // the callback path.
        owner.showingTrackInfo = true;
        Audioplayer_1590381893_63033f2ffb.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
