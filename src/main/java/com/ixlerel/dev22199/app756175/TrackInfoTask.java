package com.ixlerel.dev22199.app756175;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * A track-info lookup, run off the UI thread. A screen keeps the running one in a field of this
 * type so it can cancel it. The result is the fields looked up, null when the lookup failed; the
 * tag tasks hand it to their Listener on the UI thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {

	/** Gets the tags of a track; each is null when the track has no such tag or the lookup failed. */
	public interface Listener {
		void onTrackInfo(String title, String artist, String album, String year);
	}

	private final Listener listener;

	/** listener is null for a task that answers through a listener of its own. */
	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/** Runs off the UI thread; null or an exception means the lookup failed. */
	abstract String[] lookUp(P source) throws IOException;

	@Override
	@SafeVarargs
	protected final String[] doInBackground(P... sources) {
		try {
			// Only the first source is looked up. With none, the index throws, and that is caught
			// below as a failed lookup.
			return lookUp(sources[0]);
		} catch (IOException | RuntimeException e) {
			Log.w("TrackInfoTask", "Track info lookup failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		// A failed lookup still calls the listener, with four null tags.
		if (tags == null)
			tags = new String[4];
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}

	/** Points a retriever at a track. */
	interface Track {
		void setOn(MediaMetadataRetriever retriever) throws IOException;
	}

	/** The title, artist, album and year tags of the track. */
	static String[] readTags(Track track) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			track.setOn(retriever);
			return new String[] {
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} finally {
			// Released even when setDataSource or a read throws.
			retriever.release();
		}
	}
}
