/*
 * Listener bound to an instance of the outer class and an AudioItem: each lookup result goes, with
 * both, to the outer class's static onLookupResult.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381892_b055d4ff6a$16 implements TrackLookup.LoadListener {

	final Audioplayer_1590381892_b055d4ff6a this$0;
	final AudioItem val$item;

	Audioplayer_1590381892_b055d4ff6a$16(Audioplayer_1590381892_b055d4ff6a _pthis, AudioItem _item) {
		super();
		this$0 = _pthis;
		val$item = _item;
	}

	@Override
    public final void onLookupResult(final LookupResult lookupResult) {
		Audioplayer_1590381892_b055d4ff6a.onLookupResult(this$0, val$item, lookupResult);
	}

	@Override
    public final void onProgress(String progressReport, int dlgId) {
		// Only dialog ids -3 and -1 store the progress text in progressMessage; any other id
		// leaves it unchanged.
		switch (dlgId) {
		case -3:
		case -1:
			this$0.progressMessage = progressReport;
			break;
		default:
			break;
		}
	}
}
