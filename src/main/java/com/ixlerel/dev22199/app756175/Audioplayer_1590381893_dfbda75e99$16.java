/*
 * Callback for a TrackLookup request about one AudioItem: a result is passed with that item to the
 * outer player's access$3300, while an error only stores the returned HTML on the outer player.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_dfbda75e99$16 implements TrackLookup.Callback {
	final AudioItem item;
	final Audioplayer_1590381893_dfbda75e99 outer;

	Audioplayer_1590381893_dfbda75e99$16(
			Audioplayer_1590381893_dfbda75e99 audioplayer, AudioItem s_item) {
		outer = audioplayer;
		item = s_item;
	}
	
    @Override
    public final void onResult(LookupResult result) {
        Audioplayer_1590381893_dfbda75e99.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the returned text.
        if(code == -3 || code == -1)
          outer.lastBadHtml = html;
    }
}
