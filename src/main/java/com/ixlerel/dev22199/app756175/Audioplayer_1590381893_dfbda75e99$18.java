/*
 * Removes dialog 3, sets the outer player's track info title and description from one AudioItem
 * with artist, album, year and shoutcast left empty, then marks track info as showing and shows
 * dialog 2.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_dfbda75e99$18
	implements Runnable {
	final AudioItem item;
	final Audioplayer_1590381893_dfbda75e99 outer;
	
	Audioplayer_1590381893_dfbda75e99$18(
			Audioplayer_1590381893_dfbda75e99 audioplayer, AudioItem s_item) {
		outer = audioplayer;
		item = s_item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1590381893_dfbda75e99.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1590381893_dfbda75e99.access$5100(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1590381893_dfbda75e99.access$5500(outer);
		outer.showDialog(2);
	}
}
