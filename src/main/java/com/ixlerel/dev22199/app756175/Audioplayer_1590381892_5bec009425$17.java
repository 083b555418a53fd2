/*
 * Callback that fills the activity's track-info fields from a lookup result plus the item's own
 * title and description, then removes dialog 3, runs the activity's refresh helpers and shows
 * dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_5bec009425$17 implements TrackInfoCallback {
    final Audioplayer_1590381892_5bec009425 activity;
    final AudioItem item;

    Audioplayer_1590381892_5bec009425$17(Audioplayer_1590381892_5bec009425 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1590381892_5bec009425.finishTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        // Comment is blank on both paths; only title and description come from the item.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        // All fields are assigned before updateTrackInfoFields, prepareTrackInfoDialog and
        // showDialog(2) run.
        Audioplayer_1590381892_5bec009425.updateTrackInfoFields(this.activity);
        this.activity.showTrackInfo = true;
        Audioplayer_1590381892_5bec009425.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
