/*
 * Fills the player's track info fields for one AudioItem and then shows dialog 2. Title and
 * description always come from the item itself, while artist, album and year come from the lookup
 * result.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_176cb18a32$17 implements TrackInfoCallback {
	final Audioplayer_1590381893_176cb18a32 player;
final AudioItem item;
Audioplayer_1590381893_176cb18a32$17(Audioplayer_1590381893_176cb18a32 player, AudioItem item) {
		this.player = player;
this.item = item;
	}

@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		Audioplayer_1590381893_176cb18a32.access$5300(player);
		// Initialize track info
		player.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than null, so later
		// reads of these fields get text.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			// No track info was found...leave fields blank
			player.trackInfoArtist= "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audioplayer_1590381893_176cb18a32.access$5100(player);

		// Show the info to the user
		player.showingTrackInfo = true;
		Audioplayer_1590381893_176cb18a32.access$5500(player);
		player.showDialog(2);
	}
}
