/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling queued
 * intents one at a time. onHandleIntent dispatches on the action: LOAD reads a file through
 * loadPlaylist and broadcasts loaded, not loaded or error; EXPAND builds a larger playlist from
 * the static currentPlaylist plus four resource string arrays and can then save it; SAVE writes
 * currentPlaylist. Every status change goes through setStatus, which keeps it in a field and
 * commits it to private SharedPreferences, so the static helpers can query it from other
 * components. CANCEL is caught in onStartCommand on the main thread, which flags the shared loader
 * and expander that the worker checks after its work returns.
 */
package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1590381892_71b377689e_PlaylistManager extends IntentService {

	/**
	 * Reassigned by both loading and saving; volatile because onStartCommand and onDestroy read it
	 * and set its state on the main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
	 * and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and not reset by any code here, so once set, every
	 * later LOAD and EXPAND handled by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read as the source for SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit because its staleness test
	 * needs a value above 0; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381892_71b377689e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Load playlist from given file if file can be found;
	 * 
	 * @return Playlist loaded from file if file could be read;
	 *         null otherwise.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		// Initialize playlist loader
		Playlist playlist=null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load playlist from file
				long now;
				// Taken before load, so the age is measured from the time of the request.
				now = System.currentTimeMillis();
				loader.load(this, filePath);
				// Check playlist state after loading
				if (loader.isCancelled() || loader.hasFailed()) {
					// Playlist loader was cancelled or failed
				} else {
					// Playlist file exists
					long ageMillisecs = now - loader.timestamp;
					// Example: now 1,000,000, file timestamp 900,000, limit 50,000 gives age
					// 100,000, above the limit, so STALE and the playlist stays null. A negative
					// age, from a timestamp in the future, is also stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file is read only when it is fresh or no limit applies; AudioService
						// gets the playlist here, before onHandleIntent broadcasts it.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, of which FileNotFoundException is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Return playlist if could be loaded; null otherwise
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the prefix shared by the intent actions and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_71b377689e.PlaylistManager.";
	/**
	 * Extra keys use this prefix, not ACTION_PREFIX, so receivers must read extras through these
	 * same constants.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev22199.app756175.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_71b377689e.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Default maximum playlist age when the load intent carries none (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast below can use this
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while status is SAVING, so a save under way is not marked
	 * cancelled; a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel pending playlist loading if not saving
		if (status != PlaylistStatus.SAVING) {
			// Cancel loader if running
			if (loader != null && (loader.isRunning() || loader.isPending()) ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel pending playlist expanding
		if (expander != null && (expander.isRunning() || expander.isPending()) ) expander.cancel();
		
		super.onDestroy();
	}

	public Audioplayer_1590381892_71b377689e_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audioplayer_1590381892_71b377689e_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intent action: LOAD
			if (ACTION_LOAD.equals(action)) {
				// Committed first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent sends 0, meaning no
				// limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filePath != null && !"".equals(filePath)) {
					// File path is valid
					final Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
					// Do not broadcast the playlist if loading or expanding
					// was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						// Playlist loading was cancelled
						// set status to cancelled and broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A playlist read before the cancel is dropped here: currentPlaylist is
						// unchanged and the error carries CANCELLED_LOADING with the path.
						broadcastError(filePath, null);
					} else {
						// Playlist could be loaded from file
						if (playlist != null) {
							// Broadcast loaded playlist
							if (null != playlist) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so a receiver calling getCurrentPlaylist
								// gets this playlist; the broadcast itself carries only the path
								// and id.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Playlist could not be loaded
							// Broadcast playlist not loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist, or still LOADING when the loader reported failure
							// without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// File path is invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a missing or empty path extra.
					broadcastError(filePath, null);
				}
			// Intent action: SAVE
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever playlist was last loaded, expanded or set; with none, or with no
				// path, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);
			// Intent action: EXPAND
			} else if (ACTION_EXPAND.equals(action)) {
				// Committed before the checks below, so isExpanding and isSavingOrExpanding report
				// true while the expand runs.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					String filePath = null;
					boolean savePlaylist = false;
					// Get parameters from intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes this test, because "".equals(null) is false, and is then
					// rejected by savePlaylist with ERROR_SAVING.
					if (!"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						// Save expanded playlist after expanding
						savePlaylist = true;
					}
					// Expand loaded playlist
					if (cancelled) {
						// No build is attempted, so expandedPlaylist stays null.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field before building, so a CANCEL arriving on the main
							// thread can reach it during addTracks.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titlesStringArray = resources.getStringArray(titlesResId);
								final String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the folder, shuffle and repeat modes and owner so the
								// expanded playlist keeps the current one's settings.
								expander.assetPath = playlist.folder;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								// The four arrays are passed in the same order as the resource ids
								// read above.
								expandedPlaylist = expander.addTracks(fileNames, titlesStringArray, descriptionsStringArray, trackTypes).build();

							}
						}
					}
					// Checked after building, so a cancel that lands during addTracks discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						// Playlist expanding was cancelled
						// set status to cancelled and broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Playlist could be expanded
						if (expandedPlaylist != null) {
							// AudioService gets the new playlist before currentPlaylist is
							// replaced and the id is broadcast.
							setStatus(PlaylistStatus.EXPANDED);
							// The service receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Broadcast expanded playlist
							if (null != expandedPlaylist) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Save expanded playlist to file if requested
							if (savePlaylist) {
								// Runs after the expanded broadcast, so a SAVED or save error
								// broadcast always follows it.
								savePlaylist(expandedPlaylist, filePath);
							}
						} else {
							// Playlist could not be expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Broadcast error
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Reached when nothing was loaded or set, so neither path nor id is added to
					// the error.
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Rejects a null playlist and a null or empty path, then saves through a new loader that wraps
	 * the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || filePath == null || "".equals(filePath)) {
			// Set error status
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while status is SAVING, the state in which onDestroy
			// leaves the loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					// Sent only when save returns without throwing.
					broadcastSaved(filePath);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}

	private void broadcastSaved(String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the status name, which is how receivers tell load, expand, save and cancel
	 * errors apart; path and id are added only when not null.
	 */
	private void broadcastError(String filePath, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field and the stored value are set together so the static helpers, which read only
	 * preferences, match the service.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * @return whether the stored status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, so it works with no service instance running.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return whether the stored status is expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Replaces the playlist that SAVE and EXPAND will use.
		Audioplayer_1590381892_71b377689e_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * @return whether the stored status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// True during LOAD and EXPAND only; SAVING gives false.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean needToStop = false;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel loader if running
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				needToStop = true;
			}
		}
		if (needToStop) stopSelf();
		// The CANCEL intent still goes to super and into the queue, where onHandleIntent does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
