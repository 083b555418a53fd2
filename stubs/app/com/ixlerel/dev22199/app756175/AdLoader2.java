package com.ixlerel.dev22199.app756175;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' ad calls: the app's ad code is not in the tree and ads are not
 * rebuilt, so both calls do nothing and the ad area stays empty.
 */
public class AdLoader2 {

	/** Would load a content ad into layout (which may be null). */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	/** Would have the next load fetch fresh ads. */
	public static void refresh() {
	}
}
