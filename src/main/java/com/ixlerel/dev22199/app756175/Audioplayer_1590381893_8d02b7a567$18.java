/*
 * Fills the owner's caption from the audio item alone, leaving artist, album, genre and comment
 * empty, then updates the caption and player views and marks the caption ready. Dialog 3 is
 * removed and dialog 2 shown.
 */
package com.ixlerel.dev22199.app756175;

/** Runnable to handle zero track info */
final class EmptyTrackInfoRunnable implements Runnable {

	final Audioplayer_1590381893_8d02b7a567 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable (final Audioplayer_1590381893_8d02b7a567 owner_, final AudioItem item_) {
		this.owner = owner_;
		this.item = item_;
	}

	@Override
	public void run () {
		owner.removeDialog(3);
		owner.stopProgressUpdates();
		owner.captionTitle = this.item.title;
		owner.captionArtist = "";
		owner.captionAlbum = "";
		owner.captionGenre = "";
		owner.captionComment = "";
		owner.captionDescription = this.item.description;
		owner.updateCaptionViews();
		owner.captionReady = true;
		owner.refreshPlayerViews();
		owner.showDialog(2);
	}

}
