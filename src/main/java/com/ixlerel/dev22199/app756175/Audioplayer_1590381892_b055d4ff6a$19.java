/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, using the outer
 * instance as the Context.
 */
package com.ixlerel.dev22199.app756175;

import android.widget.Toast;

final class Audioplayer_1590381892_b055d4ff6a$19 implements Runnable {

	final Audioplayer_1590381892_b055d4ff6a this$0;

	Audioplayer_1590381892_b055d4ff6a$19(Audioplayer_1590381892_b055d4ff6a _pthis) {
		super();
		this$0 = _pthis;
	}

	@Override
    public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
