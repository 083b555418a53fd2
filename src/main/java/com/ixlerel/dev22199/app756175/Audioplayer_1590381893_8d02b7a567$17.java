package com.ixlerel.dev22199.app756175;

/** Listener that shows the track info once it has been loaded */
final class TrackInfoLoadListener implements TrackInfoCallback {

	final Audioplayer_1590381893_8d02b7a567 owner;
	final AudioItem item;

	TrackInfoLoadListener (final Audioplayer_1590381893_8d02b7a567 owner_, final AudioItem item_) {
		this.owner = owner_;
		this.item = item_;
	}

	/** Called with the loaded track info, or null if there is none */
	@Override
	public final void onTrackInfoLoaded (final TrackInfo item) {
		// Dialog 3 is removed and progress updates stop before the captions are filled and dialog
		// 2 is shown.
		owner.removeDialog(3);
		owner.stopProgressUpdates();
		// Update view
		owner.captionTitle = this.item.title;

		if (null != item) {
			owner.captionArtist = item.artist;
			owner.captionAlbum = item.album;
			owner.captionGenre = item.genre;
		} else {
			// Empty strings rather than null, so the caption views never receive null when there
			// is no info.
			owner.captionArtist = "";
			owner.captionAlbum = "";
			owner.captionGenre = "";
		}
		owner.captionComment = "";
		owner.captionDescription = this.item.description;
		owner.updateCaptionViews();
		// Marked ready only after updateCaptionViews, so the player views refresh with complete
		// captions.
		owner.captionReady = true;
		owner.refreshPlayerViews();
		owner.showDialog(2);
	}

}
