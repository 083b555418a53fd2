/*
 * Receives the result of a stream info lookup for one track and hands it, with the track it was
 * built for, to the activity's static showTrackInfo; errors only record the response text on the
 * activity.
 */
package com.ixlerel.dev22199.app756175;

final class ShowTrackInfoListener implements StreamInfoTask.LoadListener
{

    final AudioItem item;
    final Audioplayer_1590384828_b4c0d4e15f activity;

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        Audioplayer_1590384828_b4c0d4e15f.showTrackInfo(activity, item, lookupresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // keep the response text for these two result codes
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    ShowTrackInfoListener(Audioplayer_1590384828_b4c0d4e15f activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
