/*
 * When track info arrives, removes dialog 3, clears pending state, fills the outer instance's
 * track fields from the AudioItem and the info, applies them, then shows dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_b055d4ff6a$17 implements TrackInfoCallback {

	final Audioplayer_1590381892_b055d4ff6a this$0;
	final AudioItem val$item;

	Audioplayer_1590381892_b055d4ff6a$17(Audioplayer_1590381892_b055d4ff6a _pthis, AudioItem _item) {
		super();
		this$0 = _pthis;
		val$item = _item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1590381892_b055d4ff6a.clearPendingState(this$0);
		this$0.trackTitle = val$item.title;
		// Null info empties artist, album and genre, as the runnable in the $18 file does.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audioplayer_1590381892_b055d4ff6a.applyTrackFields(this$0);
		this$0.trackDialogShown = true;
		// Called after every field and trackDialogShown are set, and before showDialog(2).
		Audioplayer_1590381892_b055d4ff6a.prepareDialog(this$0);
		this$0.showDialog(2);
	}
}
