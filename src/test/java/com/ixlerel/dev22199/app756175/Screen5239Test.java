package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen 5239's own branch: where the other screens show the track alone when its asset cannot be
 * opened for its track info, it closes the progress dialog and says so in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen5239Test {

	@Test
	public void saysSoWhenAnAssetCannotBeOpened() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The saved playlist the screen loads names an asset that is not there.
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.Audioplayer_1590381893_523938decf_track_files);
		String[] titles = res.getStringArray(R.array.Audioplayer_1590381893_523938decf_track_titles);
		files[0] = "missing.wav";
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("saved", "saved").addTracks(files, titles, titles,
				res.getStringArray(R.array.Audioplayer_1590381893_523938decf_track_types)).build())
				.save(app, "Audioplayer_1590381893_523938decf_playlist.json");
		AppServices services = new AppServices(app);
		Audioplayer_1590381893_523938decf screen = Robolectric.buildActivity(Audioplayer_1590381893_523938decf.class).setup().get();
		services.run();
		String error = app.getString(R.string.error_getting_track_info);

		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 0, 0, titles[0]));
		AppServices.idle();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}
}
