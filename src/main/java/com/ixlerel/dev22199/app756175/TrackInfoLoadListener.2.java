/*
 * A listener that passes a successful stream lookup result, together with its item, to the
 * activity's showTrackInfo.
 */
package com.ixlerel.dev22199.app756175;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final AudioplayerActivity activity;

    TrackInfoLoadListener(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LookupResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
