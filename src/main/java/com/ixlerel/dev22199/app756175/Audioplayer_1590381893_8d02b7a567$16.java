package com.ixlerel.dev22199.app756175;

import com.ixlerel.dev22199.app756175.DownloadAgent.DownloadListener;

/** Listener for the lookup of an audio item */
final class ItemLookupListener implements DownloadListener {

	final Audioplayer_1590381893_8d02b7a567 owner;
	final AudioItem item;

	ItemLookupListener (final Audioplayer_1590381893_8d02b7a567 owner_, final AudioItem item_) {
		this.owner = owner_;
		this.item = item_;
	}

	/** Passes the lookup result for the item to the player */
	@Override
	public final void onLookupComplete (final LookupResult r) {
		owner.handleLookupResult (item, r);
	}

	/** Receipt of a message with its notice code */
	@Override
	public final void onMessage (final String errMsg, final int notice) {
		// Only notice codes -3 and -1 store the message; other notices are ignored.
		if (notice == -3 || notice == -1) {
			owner.lookupMessage = errMsg;
		}
	}

}
