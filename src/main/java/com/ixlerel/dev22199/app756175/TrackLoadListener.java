/*
 * Passes a successful lookup for its AudioItem to the activity's showTrackInfo; a failure only
 * records the HTML.
 */
package com.ixlerel.dev22199.app756175;

final class TrackLoadListener implements TrackLookup.LoadListener {
    final AudioItem item;
    final Audioplayer_1590381892_47ad80c2c7 activity;

    TrackLoadListener(Audioplayer_1590381892_47ad80c2c7 audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onFailure(String lastHtml, int errorCode) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code leaves the
        // previous value in place.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = lastHtml;
        }
    }

    @Override
    public final void onSuccess(LookupResult lookupResult) {
        this.activity.showTrackInfo(this.item, lookupResult);
    }
}
