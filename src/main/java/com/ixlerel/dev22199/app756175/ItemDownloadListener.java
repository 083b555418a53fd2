/*
 * Passes download events for one AudioItem to the owning Audioplayer_1590381892_71b377689e
 * activity. Status text is kept only for embedded-player values -3 and -1, and each download
 * result is handed to an activity method together with the item.
 */
package com.ixlerel.dev22199.app756175;

final class ItemDownloadListener implements DownloadListener {
    final AudioItem item;
    final Audioplayer_1590381892_71b377689e outer;

    ItemDownloadListener(Audioplayer_1590381892_71b377689e activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onStatus(String status, int whichEmbeddedPlayer) {
        // Status from any other player value is dropped, so embeddedPlayerStatus keeps its earlier
        // text.
        if (whichEmbeddedPlayer == -3 || whichEmbeddedPlayer == -1) {
            outer.embeddedPlayerStatus = status;
        }
    }

    @Override
    public void onDownloadResult(ItemResult r) {
        Audioplayer_1590381892_71b377689e.access$3300(outer, item, r);
    }
}
