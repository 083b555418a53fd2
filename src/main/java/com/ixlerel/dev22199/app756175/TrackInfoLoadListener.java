/*
 * Passes stream-info lookups for one item to the player: a lookup result goes to showTrackInfo,
 * and raw HTML is kept on the player only for response codes -3 and -1.
 */
package com.ixlerel.dev22199.app756175;

/**
 * The load listener for stream info tasks
 */
final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
        final Audioplayer_1590381892_bfe6f2652d player;
        final AudioItem item;

        TrackInfoLoadListener(Audioplayer_1590381892_bfe6f2652d player,
                              AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult lookup_result) {
            player.showTrackInfo(item, lookup_result);
        }

        @Override
        public final void onResponse(String html, int response_code) {
            // Other codes leave lastBadHtml untouched, and each matching response overwrites the
            // HTML stored by the previous one.
            if (response_code == -3 || response_code == -1) {
                player.lastBadHtml = html;
            }
        }
}
