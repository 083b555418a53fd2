/*
 * Forwards an info lookup's outcome to the player: a result shows the track info for item, an
 * error with id -3 or -1 stores its message in lastBadHtml, and other errors are ignored.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_523938decf$16 implements InfoLookup.LoadListener {
    final Audioplayer_1590381893_523938decf player;
    final AudioItem item;

    Audioplayer_1590381893_523938decf$16(Audioplayer_1590381893_523938decf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult artistInfo) {
        player.showTrackInfo(item, artistInfo);
    }

    @Override
    public final void onError(String msg, int id) {
        if (id == -3 || id == -1)
            player.lastBadHtml = msg;
    }
}
