/*
 * Fills the outer player's track info fields for one AudioItem when its TrackInfo arrives, then
 * shows dialog 2 after removing dialog 3. Title and description always come from the item; artist,
 * album and year come from info, or are empty when info is null.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_dfbda75e99$17
	implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1590381893_dfbda75e99 outer;

	Audioplayer_1590381893_dfbda75e99$17(
			Audioplayer_1590381893_dfbda75e99 audioplayer, AudioItem s_item) {
		outer = audioplayer;
		item = s_item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1590381893_dfbda75e99.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if(info != null) {
     		outer.trackInfoArtist = info.artist;
     		outer.trackInfoAlbum = info.album;
     		outer.trackInfoYear = info.year;
		} else {
   		    outer.trackInfoArtist = "";
   		    outer.trackInfoAlbum = "";
   		    outer.trackInfoYear = "";
        }
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1590381893_dfbda75e99.access$5100(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1590381893_dfbda75e99.access$5500(outer);
		outer.showDialog(2);
	}
}
