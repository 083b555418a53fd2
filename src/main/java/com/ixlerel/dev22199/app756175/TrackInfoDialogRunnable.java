/*
 * Fills the activity's track info fields from the AudioItem alone, blanking artist, album, year
 * and shoutcast text, and then shows the dialog.
 */
package com.ixlerel.dev22199.app756175;

final class TrackInfoDialogRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1590381892_47ad80c2c7 activity;

    TrackInfoDialogRunnable(Audioplayer_1590381892_47ad80c2c7 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeTrackInfoDialog();
        // The dialog is prepared before the fields are filled here, whereas TrackInfoResultHandler
        // prepares it afterwards.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoLogo();
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
