/*
 * A callback that removes dialog 3 and fills the track-info fields from the item's title and
 * description plus the artist, album and year of the received TrackInfo. It then records the
 * listening time, calls the open timer-task method and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
    final AudioplayerActivity activity;

    TrackInfoReadyCallback(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.mainActivityCloseTimerTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setPreviousListeningTime();
        this.activity.showingTrackInfo = true;
        this.activity.mainActivityOpenTimerTask();
        this.activity.showDialog(2);
    }
}
