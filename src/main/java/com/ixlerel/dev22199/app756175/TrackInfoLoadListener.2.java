package com.ixlerel.dev22199.app756175;

/**
 * Forwards track info lookup results to the activity.
 */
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
    public final void onError(final String s, final int n) {
        // For error codes -3 and -1 the text is kept on the activity; other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
