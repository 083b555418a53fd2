/*
 * Drives the app by hand instead of asserting anything. It starts the launcher activity the
 * manifest declares, follows the taps listed in the tap system property, then draws the last
 * screen to a PNG and prints the texts visible on it. Each tap lays the window out, finds the view
 * that reads the text, clicks it, runs the services, and builds the activity the click started
 * when the intent names a component; any other intent is only printed. find and printTexts both
 * walk the view tree depth first.
 */
package com.ixlerel.dev22199.app756175;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start in its host, Robolectric: launches the manifest's launcher activity, taps the
 * rows and buttons named by -Dtap (titles or labels separated by '/'), saves target/start.png and
 * prints the texts shown.
 * Not a test: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		AppServices services = new AppServices(app);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity that answers a launcher intent for this package is the one started.
		String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), main).setup().get();
		String taps = System.getProperty("tap", "");
		// An empty property means no taps. Otherwise, for example, "Songs/Play" taps Songs and
		// then Play on whatever screen follows.
		for (String title : taps.isEmpty() ? new String[0] : taps.split("/")) {
			layOut(activity);
			View row = find(activity.getWindow().getDecorView(), title);
			if (row == null)
				throw new IllegalArgumentException("Nothing on screen reads " + title);
			row.performClick();
			services.run();
			// A start may be recorded on the activity or on the application, so both are checked.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null)
				next = shadowOf(app).getNextStartedActivity();
			// Only an intent that names a component can be built as the next activity.
			if (next != null && next.getComponent() != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				services.run();
			} else if (next != null) {
				System.out.println("Started: " + next);
			}
		}
		layOut(activity);
		// The bitmap is the same size as the 1080 by 1920 layout, so the whole window is drawn.
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		activity.getWindow().getDecorView().draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/start.png)");
		printTexts(activity.getWindow().getDecorView());
	}

	private static void layOut(Activity activity) {
		// Pending main-thread work runs before measuring, so views posted after a click are in
		// place.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	private static View find(View view, String text) {
		// Matches on text or content description. A match that is not clickable returns its parent
		// instead, so a label inside a clickable row clicks the row.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
				|| text.equals(String.valueOf(view.getContentDescription())))
			return view.isClickable() || !(view.getParent() instanceof View) ? view : (View) view.getParent();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
