/*
 * Listener for one AudioItem's stream lookup: a result is passed with the player and item to
 * access$3300, while errors -3 and -1 store the returned HTML in the player's lastBadHtml, and
 * other codes are ignored.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_7c59e9d0e8$16 implements StreamInfoTask.LoadListener {
    final Audioplayer_1590381893_7c59e9d0e8 player;
    final AudioItem item;



    Audioplayer_1590381893_7c59e9d0e8$16(final Audioplayer_1590381893_7c59e9d0e8 player,
                                AudioItem item) {
        this.player = player;
        this.item = item;
    }



    // Implementation of StreamInfoTask.LoadListener

    @Override
    public final void onLoaded(LookupResult result) {
        Audioplayer_1590381893_7c59e9d0e8.access$3300(player, item, result);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3 :
            case -1 : {
                this.player.lastBadHtml = html;
                break;
            }
        }
    }
}
