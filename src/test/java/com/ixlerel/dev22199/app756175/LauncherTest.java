/*
 * Checks the launcher screen and the store-link class Googleplay_1590386950_5f5f3a7cf4. The
 * launcher lists its screens in a RecyclerView whose last row opens the app's Play details page,
 * while runIntent builds a link from MarketLauncher.market and the sub-link string resource. The
 * shadow package manager decides which links resolve, withSubLink swaps the sub-link text, and
 * each started activity or toast is read back from the shadows. MarketLauncher.market is static,
 * so resetMarket restores GOOGLE after every test.
 */
package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetMarket() {
		MarketLauncher.market = MarketLauncher.GOOGLE;
	}

	@Test
	public void listsTheScreensAndOpensGooglePlay() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		// The list is the first child of the activity's content view.
		RecyclerView list = (RecyclerView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// Measuring and laying out makes the RecyclerView create its row views; without this,
		// getChildAt would find no rows.
		list.measure(1080, 1920);
		list.layout(0, 0, 1080, 1920);
		int count = list.getAdapter().getItemCount();
		// The Play row is the adapter's last item, reached by count - 1 because every row fits in
		// the 1920 px height.
		TextView googlePlay = (TextView) list.getChildAt(count - 1);
		assertEquals("Google Play", googlePlay.getText().toString());

		googlePlay.performClick();

		Intent market = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Without a sub-link the link points at the app's own details page.
		assertEquals("market://details?id=com.ixlerel.dev22199.app756175", market.getDataString());
	}

	@Test
	public void buildsEachPlayLinkForm() {
		// Each row holds a sub-link, its market form and its web form; the web form uses https
		// only for "dev", and "search" drops the "/apps" segment.
		String[][] forms = {
				{"details?id=a.b", "market://details?id=a.b", "http://play.google.com/store/apps/details?id=a.b"},
				{"developer?id=Me", "market://developer?id=Me", "http://play.google.com/store/apps/developer?id=Me"},
				{"dev?id=42", "market://dev?id=42", "https://play.google.com/store/apps/dev?id=42"},
				{"search?q=x", "market://search?q=x", "http://play.google.com/store/search?q=x"}};
		// With activity checking on, a startActivity that no activity resolves throws
		// ActivityNotFoundException, much as on a device with no store installed.
		shadowOf(app).checkActivities(true);
		for (String[] form : forms) {
			// No store app: the market link fails and the web link opens.
			resolvable(form[2]);
			new Googleplay_1590386950_5f5f3a7cf4().runIntent(withSubLink(form[0]));
			assertEquals(form[0], form[2], shadowOf(app).getNextStartedActivity().getDataString());

			// Once the market link resolves as well, it is preferred over the web link.
			resolvable(form[1]);
			new Googleplay_1590386950_5f5f3a7cf4().runIntent(withSubLink(form[0]));
			assertEquals(form[0], form[1], shadowOf(app).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void toldWhenNoLinkOpens() {
		shadowOf(app).checkActivities(true);
		// Nothing resolves at all, so the user is shown the unable-to-open toast.
		new Googleplay_1590386950_5f5f3a7cf4().runIntent(app);
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherStoresNeedAPackage() {
		// Activity checking is off here, so any link starts; this store accepts only a package
		// link and rejects the developer sub-link with a toast.
		MarketLauncher.market = MarketLauncher.AMAZON;
		new Googleplay_1590386950_5f5f3a7cf4().runIntent(app);
		assertEquals("amzn://apps/com.ixlerel.dev22199.app756175", shadowOf(app).getNextStartedActivity().getDataString());
		new Googleplay_1590386950_5f5f3a7cf4().runIntent(withSubLink("developer?name=Me"));
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		MarketLauncher.market = "other";
		new Googleplay_1590386950_5f5f3a7cf4().runIntent(app);
		assertEquals("market://details?id=com.ixlerel.dev22199.app756175", shadowOf(app).getNextStartedActivity().getDataString());
		new Googleplay_1590386950_5f5f3a7cf4().runIntent(withSubLink("developer?name=Me"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void tabletsPickTheSpanNearestTheScreenColumn() {
		// Same 1200 dp width with a span count of 2 passed in: the small screen keeps 2 and the
		// xlarge screen gets 3.
		assertEquals(2, spanCountAt("w1200dp-h800dp-small-mdpi"));
		assertEquals(3, spanCountAt("w1200dp-h800dp-xlarge-mdpi"));
	}

	private int spanCountAt(String qualifiers) {
		// Set before the activity is created, so that its resources see these qualifiers.
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		list.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(list, new FrameLayout.LayoutParams(1800, 100));
		activity.setContentView(frame);
		// Idling runs the pending layout pass in which the manager settles its span count for the
		// 1800 px list.
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	/**
	 * Registers a fake store activity for viewing this URI, so that with activity checking on this
	 * link opens.
	 */
	private void resolvable(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), info);
	}

	/** A context whose Play sub-link resource reads as the given link. */
	private Context withSubLink(final String link) {
		// Overrides only getString for the sub-link id; every other resource comes from the app
		// unchanged.
		final Context appWithLink = new ContextWrapper(app) {
			@Override
			@SuppressWarnings("deprecation")
			public Resources getResources() {
				Resources base = app.getResources();
				// The deprecated constructor shares the app's assets, metrics and configuration.
				return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.Googleplay_1590386950_5f5f3a7cf4_sublink ? link : super.getString(id);
					}
				};
			}
		};
		// Only getApplicationContext is redirected; every other call on the returned context goes
		// to the app.
		return new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return appWithLink;
			}
		};
	}
}
