/*
 * Copies a track info lookup result into the activity's fields and shows the dialog. Title and
 * description always come from the stored AudioItem, and a null TrackInfo leaves artist, album and
 * year empty.
 */
package com.ixlerel.dev22199.app756175;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1590381892_47ad80c2c7 activity;

    TrackInfoResultHandler(Audioplayer_1590381892_47ad80c2c7 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.removeTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoLogo();
        this.activity.trackInfoShowing = true;
        // Prepared only after every field, including the logo, is set, then shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
