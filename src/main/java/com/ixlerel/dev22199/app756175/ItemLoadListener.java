/*
 * Passes one AudioItem's lookup outcome to the activity: results go to handleLookupResult, while
 * errors store their text on the activity only for status codes -3 and -1; other codes are
 * ignored.
 */
package com.ixlerel.dev22199.app756175;

final class ItemLoadListener implements ItemLookup.LoadListener {

    final AudioplayerActivity activity;
    final AudioItem item;

    ItemLoadListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(LookupResult lookupResult) {
        activity.handleLookupResult(item, lookupResult);
    }

    @Override
    public void onError(String errorText, int statusCode) {
        if (-3 == statusCode || -1 == statusCode) {
            activity.lookupErrorText = errorText;
        }
    }
}
