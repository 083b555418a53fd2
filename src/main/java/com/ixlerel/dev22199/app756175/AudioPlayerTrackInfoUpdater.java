/*
 * Runnable that opens the track-info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.ixlerel.dev22199.app756175;

final class AudioPlayerTrackInfoUpdater implements Runnable {

	final Audioplayer_1590381892_48fea05783 player;

	final AudioItem item;

	AudioPlayerTrackInfoUpdater(Audioplayer_1590381892_48fea05783 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.resetTrackInfo();
		// Here the dialog is prepared before the fields are filled, while
		// AudioPlayerTrackInfoListener prepares it after.
		player.prepareTrackInfoDialog();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoViews();
		player.trackInfoShowing = true;
		player.showDialog(2);
	}
}
