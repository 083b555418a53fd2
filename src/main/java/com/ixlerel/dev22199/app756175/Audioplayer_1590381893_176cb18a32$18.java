/*
 * Follows the same display path as the TrackInfoCallback for an AudioItem, but without a lookup
 * result. Only the item's title and description are filled in, every other track info field is set
 * empty, and dialog 2 is shown.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_176cb18a32$18 implements Runnable {
	final Audioplayer_1590381893_176cb18a32 player;
final AudioItem item;
Audioplayer_1590381893_176cb18a32$18(Audioplayer_1590381893_176cb18a32 player, AudioItem item) {
		this.player = player;
this.item = item;
	}

@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1590381893_176cb18a32.access$5300(player);
		// Initialize track info
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1590381893_176cb18a32.access$5100(player);

		// Show the info to the user
		player.showingTrackInfo = true;
		Audioplayer_1590381893_176cb18a32.access$5500(player);
		player.showDialog(2);
	}
}
