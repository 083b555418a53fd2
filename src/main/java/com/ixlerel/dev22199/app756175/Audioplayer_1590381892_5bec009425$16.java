/*
 * Listener that passes a finished lookup result to the activity along with the item it was started
 * for, and keeps the error text for two error codes.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_5bec009425$16 implements TrackLookup.LoadListener {
    final Audioplayer_1590381892_5bec009425 activity;
    final AudioItem item;

    Audioplayer_1590381892_5bec009425$16(Audioplayer_1590381892_5bec009425 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResultReady(LookupResult lookupResult) {
        Audioplayer_1590381892_5bec009425.handleLookupResult(this.activity, this.item, lookupResult);
    }

    @Override
    public final void onDownloadError(String str, int i) {
        // Any other code leaves lookupError unchanged.
        if (i == -3 || i == -1) {
            this.activity.lookupError = str;
        }
    }
}
