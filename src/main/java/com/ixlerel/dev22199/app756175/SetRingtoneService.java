package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm. The track is copied to the
 * matching public folder of the external storage first, so the setting outlives the app's cache.
 * The outcome is shown as a toast and sent as the local broadcast RINGTONE_SET or ERROR (with
 * extra.ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type means ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The label names the use in every message, so each toast says which sound was set or
		// failed.
		String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

		// Checked first: the copy goes to external storage, so without it nothing else can
		// succeed.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			report(ERROR, getString(R.string.unable_to_set_no_external_storage, label));
		} else if (item == null || item.uri == null) {
			report(ERROR, getString(R.string.unable_to_set_file_error, label));
		} else if (item.type.isLiveStream()) {
			// A live stream has no end, so it cannot be copied into a file.
			report(ERROR, getString(R.string.unable_to_set_live_stream, label));
		} else {
			try {
				File file = copy(item, folder, type);
				// Set only after the copy has completed; a failed copy throws first and leaves the
				// old sound in place.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
				report(RINGTONE_SET, getString(R.string.ringtone_set, label));
			} catch (IOException | SecurityException e) {
				// SecurityException: the user has not let the app change system settings.
				report(ERROR, getString(R.string.unable_to_set_file_error, label));
			}
		}
	}

	/** Copies the track into the public folder of its use and returns the copy. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The copy is named after the uri's last path segment and overwrites a file of that name;
		// a uri with no path segment gives "track".
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name != null ? name : "track");
		InputStream in;
		if (item.isAsset()) {
			// The same asset path as playback: "folder/uri", or the uri alone without a folder.
			in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		} else if (item.uri.startsWith("http:") || item.uri.startsWith("https:")) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(Uri.parse(item.uri).getPath());
		}
		// Both streams are closed even when a read or write throws.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return file;
	}

	/**
	 * Reports on both channels; the message extra goes only with ERROR.
	 */
	private void report(String action, final String message) {
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		if (ERROR.equals(action)) {
			reply.putExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE", message);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		// The screens' receivers show nothing, so the user learns the outcome from this toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
