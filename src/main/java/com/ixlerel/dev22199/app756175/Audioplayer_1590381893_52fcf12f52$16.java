/*
 * Forwards a lookup result for the captured AudioItem to the enclosing
 * Audioplayer_1590381893_52fcf12f52 through access$3300, and keeps the error text for some error
 * codes.
 */
package com.ixlerel.dev22199.app756175;

final class Audioplayer_1590381893_52fcf12f52$16 implements TrackLookup.LoadListener {
    final Audioplayer_1590381893_52fcf12f52 this$0;
    final AudioItem val$item;

    Audioplayer_1590381893_52fcf12f52$16(Audioplayer_1590381893_52fcf12f52 audioplayer_1590381893_52fcf12f52, AudioItem audioitem)
    {
        this$0 = audioplayer_1590381893_52fcf12f52;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        Audioplayer_1590381893_52fcf12f52.access$3300(this$0, val$item, lookupresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in errorMessage; any other code is ignored and
        // leaves the previous errorMessage as it was.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
