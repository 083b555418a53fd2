/*
 * Opens the activity's track info dialog for one AudioItem without fetched details. It removes
 * dialog 3, calls two activity helpers, fills the track info fields from the item's title and
 * link, clears the rest, calls another helper, marks the info visible and shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1590381892_71b377689e outer;

    ShowTrackInfoRunnable(Audioplayer_1590381892_71b377689e activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Audioplayer_1590381892_71b377689e.access$5300(outer);
        Audioplayer_1590381892_71b377689e.access$5500(outer);
        outer.trackInfoTitle = item.title;
        // Empty strings overwrite any description, subtitle, summary or extra text left in the
        // fields from an earlier track.
        outer.trackInfoDescription = "";
        outer.trackInfoSubtitle = "";
        outer.trackInfoSummary = "";
        outer.trackInfoExtra = "";
        outer.trackInfoLink = item.link;
        Audioplayer_1590381892_71b377689e.access$5100(outer);
        outer.trackInfoVisible = true;
        outer.showDialog(2);
    }
}
