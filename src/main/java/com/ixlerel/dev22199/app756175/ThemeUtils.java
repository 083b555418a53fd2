package com.ixlerel.dev22199.app756175;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Screen and theme lookups shared by the screens and their lists.
 */
public class ThemeUtils {

	public static boolean isTablet(Context context) {
		// Only the size bits of screenLayout are compared; large and xlarge screens both count as
		// tablets.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** The colour the current theme gives the attribute, or 0 when it gives none. */
	public static int resolveColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	/** The resource the current theme names in the attribute (a style, for instance), or 0. */
	public static int resolveResourceId(Context context, int attr) {
		// Resolves against the context's theme; the array is recycled in finally even when the
		// lookup throws.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** A theme made of the given style alone. */
	public static Resources.Theme obtainTheme(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** The theme's primary text colour, black when it has none. */
	public static int getPrimaryColor(Resources.Theme theme) {
		// Opaque black: alpha FF, all colour channels 0.
		return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/** The theme's secondary text colour, for controls that are off; the active colour when it has none. */
	public static int getSecondaryColor(Resources.Theme theme, int activeColor) {
		return getColor(theme, android.R.attr.textColorSecondary, activeColor);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try {
			// The fallback is returned when the theme does not define the attribute.
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
