/*
 * Fills the activity's track info fields from a TrackInfo, then opens dialog 2 after closing
 * dialog 3 and cancelling the dialog timer. A null TrackInfo blanks artist, album and year, while
 * title and description always come from the AudioItem. stateChanged runs before showingTrackInfo
 * is set, and the reload timer is cancelled before the dialog opens.
 */
package com.ixlerel.dev22199.app756175;

final class TrackInfoReadyCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audioplayer_1590384828_b4c0d4e15f activity;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1590384828_b4c0d4e15f.cancelTrackInfoDialogTimer(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audioplayer_1590384828_b4c0d4e15f.stateChanged(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1590384828_b4c0d4e15f.cancelReloadTrackInfoTimer(activity);
        activity.showDialog(2);
    }

    TrackInfoReadyCallback(Audioplayer_1590384828_b4c0d4e15f activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
