/*
 * Runnable that opens the track-info dialog with only the item's title and description, leaving
 * artist, album, genre and comment blank; it takes the same steps as the null-result case of the
 * track-info callback.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_5bec009425$18 implements Runnable {
    final Audioplayer_1590381892_5bec009425 activity;
    final AudioItem item;

    Audioplayer_1590381892_5bec009425$18(Audioplayer_1590381892_5bec009425 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1590381892_5bec009425.finishTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1590381892_5bec009425.updateTrackInfoFields(this.activity);
        this.activity.showTrackInfo = true;
        Audioplayer_1590381892_5bec009425.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
