/*
 * Receives track info for one item and shows it: it removes dialog 3, ends the pending request,
 * fills the activity's info fields from the item and the track info, then marks the dialog shown,
 * refreshes views and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoDialogCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(3);
        activity.finishTrackInfoRequest();

        activity.infoItemTitle = item.title;
        // A null trackInfo leaves the track title, artist and album blank; the comment field is
        // cleared in both cases.
        if (null != trackInfo) {
            activity.infoTrackTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoTrackTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoItemDescription = item.description;
        activity.prepareInfoDialog();
        activity.infoDialogShown = true;
        activity.updateViews();
        activity.showDialog(2);
    }
}
