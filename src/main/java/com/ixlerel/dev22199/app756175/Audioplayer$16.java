/*
 * A stream-info load listener bound to one AudioItem. A loaded result goes to the player's
 * showTrackInfo for that item, and a failure with code -3 or -1 stores the failing HTML in the
 * player's lastBadHtml.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer$16 implements StreamInfoTask.LoadListener {
    final Audioplayer player;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LookupResult result) {
        player.showTrackInfo(val$item, result);
    }

    @Override
    public final void onLoadFailed(String html, int fromClient) {
        if (fromClient == -3 || fromClient == -1) {
            player.lastBadHtml = html;
        }
    }
}
