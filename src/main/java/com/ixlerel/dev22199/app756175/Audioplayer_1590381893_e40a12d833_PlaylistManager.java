/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is caught on the main thread in onStartCommand, so it can stop work that is already under
 * way. Each step records a PlaylistStatus both in a field and in private SharedPreferences, which
 * the static readStatus and is... helpers query from other components without a service instance.
 * Results go out as local broadcasts: LOADED, EXPANDED or SAVED on success, or NOT_LOADED or ERROR
 * carrying the status name otherwise. The static currentPlaylist is shared with callers; EXPAND
 * and SAVE work from it, and a successful LOAD or EXPAND replaces it.
 */
package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590381893_e40a12d833_PlaylistManager extends IntentService {

	// IntentService handling the LOAD, EXPAND, SAVE and CANCEL actions
	// for the current playlist.

	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads or writes these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1590381893_e40a12d833_PlaylistManager() {
		super("Audioplayer_1590381893_e40a12d833_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.action.LOAD", null,
				context, Audioplayer_1590381893_e40a12d833_PlaylistManager.class);
		i.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an intent built here
		// loads the playlist whatever its age.
		i.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null for a stale, missing, unreadable or cancelled playlist, setting STALE,
	 * NOT_FOUND or ERROR_LOADING for the first three; a cancelled load sets no status here and is
	 * detected by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			boolean timebound = (maxAgeMillisec > 0);
			try {
				// Captured before load runs, so the age is measured from the start of this call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with a one-day limit: a timestamp two days old gives an age of
					// 172800000 ms, above 86400000, so the result is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					if (timebound && ((now - loader.timestamp) < 0 || (now - loader.timestamp) > maxAgeMillisec))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Without a stored value the result stays UNKNOWN; a stored name that matches no
			// constant makes valueOf throw IllegalArgumentException.
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		// Matches the start of every action and broadcast string this class uses.
		return "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input falls through to ERROR_SAVING and an ERROR broadcast, and so does an
		// IOException from save.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves the loader alone, so a save is not cut
			// short.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field for checks inside this process and persists the same value for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		// send broadcast about saved playlist
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit;
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast; callers run on the worker thread, so this does not block the UI.
				edit.commit();
			}
		}
	}

	/**
	 * Puts the current status name in the STATUS extra, so callers set the error status first to
	 * tell receivers which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast about error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread when the service stops. A pending or running loader is marked
		// cancelled unless a save is in progress; the expander is cancelled in either case.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Set before any work, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the age limit defaults to 86400000 ms (one day);
				// createLoadIntent sends 0 instead.
				long maxAgeMillisec = intent
						.getLongExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

				// Checked after loading, so a CANCEL that arrived mid-load reports
				// CANCELLED_LOADING rather than NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// send broadcast about loaded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent.putExtra(
								"com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// playlist == null.
					// send broadcast about notloaded playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra tells receivers why nothing was loaded, for example STALE
					// or NOT_FOUND.
					broadcastIntent.putExtra(
							"com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call from elsewhere cannot swap
				// the playlist partway through expansion.
				Playlist current = currentPlaylist;

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept for the error broadcasts sent after expansion.
				String errorPlaylistId = current.id;

				int filesResId = intent.getIntExtra(
						"com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = intent
						.getIntExtra(
								"com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String filename = intent
						.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so the later save reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(
								"com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title, copies its
						// folder, shuffle, repeat and owner settings, then appends tracks from the
						// four string-array resources named by the intent's ids.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.assetPath = current.folder;
							expander.shuffleMode = current.shuffleMode;
							expander.repeatMode = current.repeatMode;
							expander.ownerClassName = current.ownerClassName;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// CANCEL from onStartCommand may cancel the expander while addTracks or build
				// runs; this check reports that as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, errorPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// send broadcast about expanded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before receivers hear of
						// it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// save it after it has been expanded, if desired
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, errorPlaylistId);
				}
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the shared current playlist; the intent supplies only the
				// filename.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_e40a12d833.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so
				// cancellation reaches the loader and expander while onHandleIntent is busy; the
				// CANCEL intent is still passed to super and queued.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
