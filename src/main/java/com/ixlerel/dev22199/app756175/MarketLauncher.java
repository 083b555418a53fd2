package com.ixlerel.dev22199.app756175;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links. Which store the build is for is the setting {@link #market}.
 */
public class MarketLauncher {

	public static final String GOOGLE = "google";
	public static final String AMAZON = "amazon";

	/** The store this build is for: GOOGLE, AMAZON, or the name of another store. */
	public static String market = GOOGLE;

	public static boolean isAmazonMarket() {
		return AMAZON.equals(market);
	}

	public static boolean isAlternativeMarket() {
		// True for any other name, null included.
		return !GOOGLE.equals(market) && !AMAZON.equals(market);
	}

	/** The package named by a Play link's id parameter, or "" when it names none. */
	public static String getAmazonPackage(String subLink) {
		// The prefix only makes subLink parse as a URI: "details?id=a.b" gives "a.b".
		String id = Uri.parse("market://" + subLink).getQueryParameter("id");
		return id == null ? "" : id;
	}

	/** The details link of another store, which answers the market scheme; null without a package. */
	public static String getAlternativeMarketLink(Context context, String subLink) {
		String packageName = getAmazonPackage(subLink);
		return packageName.length() == 0 ? null : "market://details?id=" + packageName;
	}

	/** Opens the store's link, or the web link where nothing handles it. */
	public static void openMarketLink(Context context, String marketUri, String webUrl) {
		try {
			// The web link is tried only when no app handles the store URI.
			context.startActivity(viewIntent(context, marketUri));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(context, webUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Starting an activity from a non-Activity context needs a new task, or startActivity
		// throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
