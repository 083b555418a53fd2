/*
 * Lookup listener tied to one audio item: a result goes to the player's handleLookupResult
 * together with that item, and an error message is kept in lastLookupError only for codes -3 and
 * -1.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_e40a12d833$16 implements TrackLookup.LoadListener {
    final Audioplayer_1590381893_e40a12d833 audioplayer;
    final AudioItem item;

    Audioplayer_1590381893_e40a12d833$16(Audioplayer_1590381893_e40a12d833 audioplayer2, AudioItem audioItem) {
        this.audioplayer = audioplayer2;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LookupResult lookupResult) {
        audioplayer.handleLookupResult(item, lookupResult);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            audioplayer.lastLookupError = str;
        }
    }
}
