/*
 * Fills the player's track-info fields from the fetched info and the item, then replaces dialog 3
 * with dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class AudioPlayerTrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1590381892_48fea05783 player;

	final AudioItem item;

	AudioPlayerTrackInfoListener(Audioplayer_1590381892_48fea05783 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		// The reset comes before the assignments below, so it cannot clear them.
		player.resetTrackInfo();
		player.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoViews();
		player.trackInfoShowing = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
