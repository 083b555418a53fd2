package com.ixlerel.dev22199.app756175;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen and theme lookups shared by the screens and their lists.
 */
public class ThemeUtils {

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
