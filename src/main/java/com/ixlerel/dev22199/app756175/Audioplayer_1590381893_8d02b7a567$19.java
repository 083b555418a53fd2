/*
 * Removes dialog 3 on the owner and shows a long toast with the unable-to-get-track-info message,
 * leaving the captions as they are.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

/** Runnable to handle track info error */
final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1590381893_8d02b7a567 owner;

	TrackInfoErrorRunnable (final Audioplayer_1590381893_8d02b7a567 owner_) {
		this.owner = owner_;
	}

	@Override
	public void run () {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
