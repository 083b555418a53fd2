/*
 * Shows the track info dialog for one item without track details: it removes dialog 3, ends the
 * pending request, refreshes views, fills the activity's info fields from the item's title and
 * description with blank track, artist, album and comment fields, then shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.updateViews();
        activity.infoItemTitle = item.title;
        activity.infoTrackTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoItemDescription = item.description;
        activity.prepareInfoDialog();
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
