/*
 * Relays a track lookup for one audio item back to its player: results go to showTrackInfo, and
 * the raw response data is kept in lastBadHtml when the status code is -3 or -1.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_63033f2ffb$16 implements TrackLookup.LoadListener {
    final Audioplayer_1590381893_63033f2ffb owner;

    final AudioItem item;

    Audioplayer_1590381893_63033f2ffb$16(Audioplayer_1590381893_63033f2ffb audioplayer, AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public void onResult(LookupResult result) {
        Audioplayer_1590381893_63033f2ffb.showTrackInfo(owner, item, result);
    }

    @Override
    public void onResponse(String data, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = data;
        }
    }
}
