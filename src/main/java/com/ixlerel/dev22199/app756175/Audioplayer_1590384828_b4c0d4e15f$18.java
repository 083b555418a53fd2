/*
 * Shows track info without any lookup: closes dialog 3, cancels the dialog timer, takes only title
 * and description from the AudioItem and leaves every other field blank. It then calls
 * stateChanged, sets showingTrackInfo, cancels the reload timer and opens dialog 2, in the same
 * order as TrackInfoReadyCallback.
 */
package com.ixlerel.dev22199.app756175;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1590384828_b4c0d4e15f activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1590384828_b4c0d4e15f.cancelTrackInfoDialogTimer(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1590384828_b4c0d4e15f.stateChanged(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1590384828_b4c0d4e15f.cancelReloadTrackInfoTimer(activity);
        activity.showDialog(2);
    }

    ShowTrackInfoRunnable(Audioplayer_1590384828_b4c0d4e15f activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
