package com.ixlerel.dev22199.app756175;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current index and the play modes. A screen builds it from its four
 * resource arrays with a PlaylistExpander; its playlist manager expands one in the background and
 * saves and loads it with a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Where a playlist comes from: the screens build theirs from resources. */
	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	/** The screen's asset path, such as "Audioplayer_<id>/playlist_0". */
	public String id;
	public String title;
	/** Asset folder of the tracks: folder "music" and uri "a.mp3" give "music/a.mp3". */
	public String folder;
	/** Class name of the screen that shows the playlist. */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state as last seen by the screen, so the rows show the right play marker. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 while there is no current track; setCurrentIndex never brings it back to -1.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** -1 when the playlist is empty. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An invalid index leaves the current index as it was. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** Index of the first track that is the same as the item (AudioItem.isSameAs), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Moves to the next track; past the last one only when repeating all tracks, back to the first.
	 * Returns whether the current index moved.
	 */
	public boolean next(AdvanceReason reason) {
		// With 3 tracks at index 2, the target is 0 but out of range, so it moves only under
		// ALL_TRACKS; from -1 it goes to 0.
		return moveTo(currentIndex + 1 < items.size() ? currentIndex + 1 : 0, currentIndex + 1 < items.size());
	}

	/** Moves to the previous track, from the first one only when repeating all tracks, to the last. */
	public boolean previous() {
		// From index 0 or -1 the target is the last track, reached only under ALL_TRACKS; with 3
		// tracks, 0 goes to 2.
		return moveTo(currentIndex > 0 ? currentIndex - 1 : items.size() - 1, currentIndex > 0);
	}

	private boolean moveTo(int index, boolean inRange) {
		// && binds before ||: this fails on an empty list, or out of range unless ALL_TRACKS.
		// ONE_TRACK acts as OFF here.
		if (items.isEmpty() || !inRange && repeatMode != RepeatMode.ALL_TRACKS)
			return false;
		currentIndex = index;
		return true;
	}

	/** Puts the tracks in a new random order; the current track stays current. */
	public void shuffle() {
		// Taken before the shuffle, because the old index means nothing after it.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/** The very same playlist object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same playlist, perhaps another version of it: the same id. */
	public boolean isSameAs(Playlist other) {
		// Two playlists without ids never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same track uris in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// Compares uris only; titles and other fields may differ.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).uri.equals(other.items.get(i).uri))
				return false;
		return true;
	}

	/**
	 * True when some track is not bundled with the app: a remote file or a live stream. The screen
	 * then has its playlist manager expand the list and save it, and loads the saved copy while it is
	 * less than a day old; a list of assets only is built in place.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId);
		String[] files = res.getStringArray(filesArrayId);
		// Stops at the shorter array; rows with an unknown type are skipped, as in addTracks.
		for (int i = 0; i < types.length && i < files.length; i++) {
			AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
			if (type != null && !new AudioItem(files[i], null, null, type).isAsset())
				return true;
		}
		return false;
	}

	/**
	 * The screens call this just before they compare playlists. The comparisons read only the two
	 * lists, so there is nothing to prepare.
	 */
	public static void prepare() {
	}

	private JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("artist", item.artist)
					.put("album", item.album).put("year", item.year).put("type", item.type.name()));
		// Android's put with a null value leaves the key out, so a null field is read back as null
		// by optString.
		return new JSONObject().put("id", id).put("title", title).put("folder", folder)
				.put("ownerClassName", ownerClassName).put("shuffleMode", shuffleMode.name())
				.put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
				.put("tracks", tracks);
	}

	/** Throws JSONException (IllegalArgumentException for a bad mode or type name) on a bad file. */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		// valueOf throws IllegalArgumentException on an unknown name; read wraps it in an
		// IOException.
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// uri and type are required, so one track without them fails the whole file.
			AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
					track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			playlist.items.add(item);
		}
		// A saved index outside the loaded tracks, such as 5 of 3, falls back to the first track,
		// or -1 when there are none.
		playlist.currentIndex = playlist.isValidIndex(json.getInt("currentIndex")) ? json.getInt("currentIndex")
				: playlist.items.isEmpty() ? -1 : 0;
		return playlist;
	}

	/**
	 * Saves a playlist as JSON to a file in the app's storage, with the time of saving, and loads it
	 * back: load reads the file and its timestamp, read makes the Playlist. A playlist manager cancels
	 * a load by setting state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Volatile: written on the main thread while the worker thread loads. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded or saved playlist was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		/** A loader for load and read. */
		public PlaylistLoader() {
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file and its timestamp; does nothing once cancelled. Throws FileNotFoundException
		 * when there is no such file, IOException when it cannot be read or is no saved playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			if (!setState(LoaderState.RUNNING))
				return;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel check drops the chunk just read, so a cancelled load of a saved
				// playlist ends on cut text that fails to parse.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
					bytes.write(buffer, 0, n);
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				// setState rather than a plain write, so CANCELLED is not replaced by FAILED; the
				// exception still goes out.
				setState(LoaderState.FAILED);
				throw new IOException("Not a saved playlist: " + fileName, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			// Returns false and keeps CANCELLED when the load was cancelled during the read.
			setState(LoaderState.DONE);
		}

		/** Makes the playlist that load read; IOException when there is none or it is malformed. */
		public Playlist read(Context context) throws IOException {
			try {
				if (json == null)
					throw new IOException("No playlist loaded");
				return fromJson(json);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Malformed playlist", e);
			}
		}

		/** Writes the playlist with the current time, replacing the file. A save is not cancelled. */
		public void save(Context context, String fileName) throws IOException {
			// Plain writes: unlike load, a save overrides CANCELLED.
			state = LoaderState.RUNNING;
			// The same value is stored in the file and kept in the loader.
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				// A JSONException can only come from toJson; either way the caller sees an
				// IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			state = LoaderState.DONE;
		}

		/** A cancelled loader stays cancelled; returns false then. */
		private synchronized boolean setState(LoaderState next) {
			// The one state setState never leaves.
			if (state == LoaderState.CANCELLED)
				return false;
			state = next;
			return true;
		}
	}

	/**
	 * Builds a playlist from the four track arrays of a screen: element i of files, titles,
	 * descriptions and track types describes track i. A screen fills assetPath, the modes and
	 * ownerClassName and builds, with fromResources or without tracks (the template its playlist
	 * manager expands). A manager starts one from the template's id and title, copies the template's
	 * assetPath (its folder), modes and ownerClassName, adds the tracks and builds; it can cancel from
	 * another thread.
	 */
	public static class PlaylistExpander {

		public String assetPath;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private boolean tracksAdded;
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		/** A screen's expander: the playlist's id will be its assetPath. */
		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
				int descriptionsArrayId, int typesArrayId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
					res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
		}

		/** Adds a track for each file; a row with an empty file or an unknown type is skipped. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			tracksAdded = true;
			// A cancel stops adding at the next row; build then returns null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				// A types array shorter than files hands null to fromName; shorter titles or
				// descriptions give "".
				AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null);
				if (type != null && files[i].length() > 0)
					items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
							i < descriptions.length ? descriptions[i] : "", type));
			}
			return this;
		}

		/**
		 * The playlist, shuffled when the shuffle mode says so; null when cancelled, or when tracks
		 * were added but none could be made.
		 */
		public Playlist build() {
			started = true;
			try {
				// A template with no tracks added still builds, empty; null comes only when every
				// added row was skipped.
				if (cancelled || tracksAdded && items.isEmpty())
					return null;
				Playlist playlist = new Playlist();
				// A screen's expander has no id, so the asset path becomes the id.
				playlist.id = id != null ? id : assetPath;
				playlist.title = title;
				playlist.folder = assetPath;
				playlist.ownerClassName = ownerClassName;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				// Copied, so later changes to the expander's list leave the built playlist alone.
				playlist.items.addAll(items);
				if (shuffleMode == ShuffleMode.SHUFFLE)
					Collections.shuffle(playlist.items);
				playlist.currentIndex = items.isEmpty() ? -1 : 0;
				return playlist;
			} finally {
				// Set even when returning null or throwing, so isRunning turns false.
				finished = true;
			}
		}

		/** Nothing added or built yet. */
		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
}
