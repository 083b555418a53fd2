/*
 * Fills the outer instance's track fields as in the $17 file, but with no track info: title and
 * path come from the item and the other fields are emptied, then dialog 2 is shown.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_b055d4ff6a$18 implements Runnable {

	final Audioplayer_1590381892_b055d4ff6a this$0;
	final AudioItem val$item;

	Audioplayer_1590381892_b055d4ff6a$18(Audioplayer_1590381892_b055d4ff6a _pthis, AudioItem _item) {
		super();
		this$0 = _pthis;
		val$item = _item;
	}

	@Override
    public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1590381892_b055d4ff6a.clearPendingState(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.path;
		Audioplayer_1590381892_b055d4ff6a.applyTrackFields(this$0);
		// Set before prepareDialog, in the same order as in the $17 file.
		this$0.trackDialogShown = true;
		Audioplayer_1590381892_b055d4ff6a.prepareDialog(this$0);
		this$0.showDialog(2);
	}
}
