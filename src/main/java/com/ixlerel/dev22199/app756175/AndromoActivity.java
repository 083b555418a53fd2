package com.ixlerel.dev22199.app756175;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the audio-player screens. It lays the screen out and sets up its action bar through the
 * hooks the screen overrides, navigates up to the screen's parent (the launcher), and calls
 * onDelayedAdLoad once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Ads wait this long after the start, so they do not hold up the screen's first frame. */
	private static final long AD_DELAY_MILLIS = 1000;

	/**
	 * Main looper: onDelayedAdLoad runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Tells whether a screen can navigate up to a parent. */
	public static class ParentChecker {

		/**
		 * True when the activity names a parent screen that the app declares. style is the look
		 * the screen is drawn in ("material"); Up works the same in every look.
		 */
		public boolean isReachable(Activity activity, String style) {
			return parentOf(activity) != null;
		}
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** Whether the screen has an action bar. */
	protected abstract boolean isToolbarEnabled();

	/** Whether the status bar takes the theme's dark primary colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Whether the action bar offers Up. */
	protected abstract boolean isParentReachable();

	/** A detail screen goes Up by returning to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	/** The class names of the screens Up may go to, the first declared one first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Gives the toolbar's colours once known: the background for the screen's controls, and the
	 * text colour on it. -1 means that colour did not come in.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window feature cannot be requested once content
		// is added.
		if (!isToolbarEnabled())
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Null when the theme gives no action bar; Up is then not offered.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		if (getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		// The app has no analytics: the screen view is logged.
		Log.i("AndromoActivity", getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No header image gives a palette here: the toolbar's own colour stands in for the swatch,
		// and the text colour is left to the screen's toolbar theme.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		// Posted on each creation, so a recreated screen loads its ads again.
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// Drops a still-pending load, so onDelayedAdLoad never runs after the screen is destroyed.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Runs once, a moment after the screen is up; screens load their ads here. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once the screen has added its items with inflater.
	 * tintIcons paints their icons in the toolbar theme's text colour.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// The id is 0 when the theme sets no toolbar_theme; the icons then keep their own colours.
		if (tintIcons && toolbarTheme != 0) {
			int color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			for (int i = 0; i < menu.size(); i++) {
				// mutate() gives this drawable its own state, so the tint does not reach other
				// uses of the same icon.
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null)
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		String parent = parentOf(this);
		// A detail screen, or one with no declared parent, just finishes. Otherwise the parent
		// starts with CLEAR_TOP, which brings back its instance in the task and closes the screens
		// above it, and this one finishes.
		if (!isDetailActivity() && parent != null)
			startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		return true;
	}

	/** The first of the activity's parent classes that the manifest declares, or null. */
	private static String parentOf(Activity activity) {
		// Any other activity has no parent here.
		if (activity instanceof AndromoActivity) {
			// Tried in array order; the first declared name wins.
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					// Throws NameNotFoundException for a class the manifest does not declare.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared: try the next
				}
			}
		}
		return null;
	}
}
