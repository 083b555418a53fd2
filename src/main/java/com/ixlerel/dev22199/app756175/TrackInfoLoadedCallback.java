/*
 * Fills the activity's track info dialog from fetched TrackInfo for one AudioItem. It removes
 * dialog 3, calls a helper, takes the title and link from the item and the description, subtitle
 * and summary from the result, clears the extra text, calls two more helpers and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1590381892_71b377689e outer;

    TrackInfoLoadedCallback(Audioplayer_1590381892_71b377689e activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1590381892_71b377689e.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the item's title and link filled in.
        if (trackInfo != null) {
            outer.trackInfoDescription = trackInfo.description;
            outer.trackInfoSubtitle = trackInfo.subtitle;
            outer.trackInfoSummary = trackInfo.summary;
        } else {
            outer.trackInfoDescription = "";
            outer.trackInfoSubtitle = "";
            outer.trackInfoSummary = "";
        }
        outer.trackInfoExtra = "";
        outer.trackInfoLink = item.link;
        Audioplayer_1590381892_71b377689e.access$5100(outer);
        outer.trackInfoVisible = true;
        // Unlike ShowTrackInfoRunnable, this helper is called after trackInfoVisible is set, not
        // before the fields are filled.
        Audioplayer_1590381892_71b377689e.access$5500(outer);
        outer.showDialog(2);
    }
}
