/*
 * Runs SetRingtoneService directly, in the way the screens start it, and checks the file it
 * copies, the default sound it sets, its toast and its local broadcast for each case. Before each
 * test, listen registers a receiver for the RINGTONE_SET and ERROR actions and writes a three-byte
 * track. set builds the intent, calls onHandleIntent and then drains the main looper so that the
 * toast posted there is shown.
 */
package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix of the service's action and extra names; the receiver strips it, so heard holds only
	 * the bare action names.
	 */
	private static final String P = "com.ixlerel.dev22199.app756175.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each heard action is appended followed by a space, so two failures read "ERROR ERROR ".
	 */
	private final StringBuilder heard = new StringBuilder();
	private File track;

	@Before
	public void listen() throws IOException {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.append(intent.getAction().substring(P.length())).append(' ');
			}
		}, filter);
		track = new File(app.getFilesDir(), "song.mp3");
		// Exactly three bytes are written, so a copy can be recognised by its length of 3.
		try (FileOutputStream out = new FileOutputStream(track)) {
			out.write(new byte[] {1, 2, 3});
		}
	}

	/** Runs the service as the screens start it and returns the toast it shows. */
	private String set(String uri, String type, int ringtoneType) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Song", "", AudioItem.TrackType.valueOf(type)))
				.putExtra(P + "AUDIO_FOLDER", "music")
				.putExtra(P + "RINGTONE_TYPE", ringtoneType);
		// onHandleIntent is called on the test thread, so all of the service's work is done when
		// it returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Drains the main looper so the toast posted by the service is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void copiesTheTrackAndSetsEachKind() {
		// Storage is mounted up front here, unlike the first case in refusesWhatItCannotStore.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] toasts = {"Set as the ringtone", "Set as the notification sound", "Set as the alarm sound"};
		for (int i = 0; i < types.length; i++) {
			assertEquals(toasts[i], set("file://" + track.getPath(), "FILE", types[i]));
			// Each kind is copied into its own public folder under the same file name.
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "song.mp3");
			assertEquals(3, copy.length());
			assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
		assertEquals("RINGTONE_SET RINGTONE_SET RINGTONE_SET ", heard.toString());
	}

	@Test
	public void refusesWhatItCannotStore() {
		// Storage is still unmounted at this point, so the first case fails for that reason alone.
		assertEquals("Unable to set the ringtone: there is no external storage",
				set("file://" + track.getPath(), "FILE", RingtoneManager.TYPE_RINGTONE));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("Unable to set the alarm sound: a live stream cannot be stored",
				set("http://localhost:8765/stream", "LIVE_STREAM", RingtoneManager.TYPE_ALARM));
		// A relative name with no file behind it makes the copy fail.
		assertEquals("Unable to set the notification sound: the track could not be copied",
				set("missing.mp3", "FILE", RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("ERROR ERROR ERROR ", heard.toString());
		// The failed notification case leaves no default notification sound set.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
