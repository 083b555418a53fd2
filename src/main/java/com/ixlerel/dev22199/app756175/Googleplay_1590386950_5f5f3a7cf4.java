/*
 * Opens a store page named by a string resource, and picks the link format for the detected
 * market. For the Amazon store it builds app and web links from a package found in the sublink.
 * Alternative markets get a link resolved by MarketLauncher. Any other case uses Play links.
 */
package com.ixlerel.dev22199.app756175;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1590386950_5f5f3a7cf4 {

	public void runIntent(Context context) {

		Context appContext = context.getApplicationContext();
		Resources resources = appContext.getResources();
		final String subLink = resources.getString(R.string.Googleplay_1590386950_5f5f3a7cf4_sublink);
		if (MarketLauncher.isAmazonMarket()) {
			String amazonPackage = MarketLauncher.getAmazonPackage(subLink);
			// An empty package means no Amazon link can be built, so the user gets a short toast
			// instead.
			if (amazonPackage.length() > 0) {
				MarketLauncher.openMarketLink(context, "amzn://apps/" + amazonPackage, "http://www.amazon.com/gp/mas/dl/" + amazonPackage);
			} else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketLauncher.isAlternativeMarket()) {
			final String marketUrl = MarketLauncher.getAlternativeMarketLink(context, subLink);
			// A null or empty link opens nothing, and no message is shown.
			if (marketUrl != null && !marketUrl.equals(""))
				MarketLauncher.openMarketLink(context, marketUrl, marketUrl);
		} else {
			String marketLink = subLink;
			String webUrl = "http://play.google.com/store/";
			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
				webUrl += "apps/";
			else if (subLink.startsWith("dev?"))
				webUrl = "https://play.google.com/store/apps/";
			webUrl += subLink;
			marketLink = "market://" + marketLink;
			MarketLauncher.openMarketLink(context, marketLink, webUrl);
		}
	}
}
