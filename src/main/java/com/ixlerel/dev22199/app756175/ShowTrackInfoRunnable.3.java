/*
 * A runnable that removes dialog 3 and calls the activity's close and open timer-task methods. It
 * then fills the track-info fields from the item's title and description only, with artist, album,
 * year and Shoutcast blank, records the listening time and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final AudioplayerActivity activity;

    ShowTrackInfoRunnable(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.mainActivityCloseTimerTask();
        this.activity.mainActivityOpenTimerTask();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setPreviousListeningTime();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
