/*
 * Receives the outcome of a stream lookup for one AudioItem and hands a successful result back to
 * the player together with that item.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_176cb18a32$16 implements StreamInfoTask.LoadListener {
	final Audioplayer_1590381893_176cb18a32 player;
final AudioItem item;
Audioplayer_1590381893_176cb18a32$16(Audioplayer_1590381893_176cb18a32 player, AudioItem item) {
		this.player = player;
this.item = item;
	}

@Override
public final void onLoaded(LookupResult result) {
		Audioplayer_1590381893_176cb18a32.access$3300(player, item, result);
	}
@Override
public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 keep badHtml on the player; any other error is dropped without
		// effect.
		if (errorCode == -3 || errorCode == -1) {
			player.lastBadHtml = badHtml;
		}
	}
}
