package com.ixlerel.dev22199.app756175;

import android.content.Context;

/**
 * The app's name, for the share text when nothing plays.
 */
public class AppUtils {

	/** The string resource of the app's label, or 0 when the label is plain text. */
	public static int getAppNameResId(Context context) {
		// labelRes is 0 when the manifest label is literal text rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name read through the id getAppNameResId gave. */
	public static String getAppName(Context context, int nameResId) {
		return nameResId != 0 ? context.getString(nameResId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
