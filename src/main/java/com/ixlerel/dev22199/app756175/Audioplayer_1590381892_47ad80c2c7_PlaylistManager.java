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
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * Status is persisted to shared preferences so other components can read it through readStatus,
 * and results go out as local broadcasts.
 */
public class Audioplayer_1590381892_47ad80c2c7_PlaylistManager extends IntentService {
	/** Service status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Manager used to do broadcasts. */
	private LocalBroadcastManager broadcaster;

	/** Loader instance variable. */
	private volatile Playlist.PlaylistLoader loader;

	/** Expander instance variable. */
	private volatile Playlist.PlaylistExpander expander;

	/* Playlist used by services. */
	private static Playlist lastPlaylist;

	/** If cancelled flagged to true this manager must not try anything. */
	private volatile boolean cancelled;

	/*
	 * Preference settings.
	 */
	private static final String PREF_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager";
	/**
	 * The key under which setStatus stores the status enum name, so readStatus must parse it back
	 * with valueOf.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	/*
	 * Broadcast action values.
	 */
	private static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/*
	 * Action values.
	 */
	private static final String ACTION_LOAD = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.action.CANCEL";

	/*
	 * Extra keys.
	 */
	private static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Get prefix used for customized intent actions.
	 * 
	 * @return Action name prefix.
	 */
	public static String getActionPrefix() {
		// The prefix is the preference name plus a dot, which is also the leading part of every
		// action and broadcast name above.
		return PREF_NAME + ".";
	}

	/**
	 * Create intent to load a playlist given the parameters.
	 * 
	 * @param context
	 * @param filename
	 *            File to load.
	 * @return An intent.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1590381892_47ad80c2c7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist, so a load started through
		// this intent never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Tells if service is currently in an expanding process.
	 * 
	 * @param context
	 * @return True if service is expanding, otherwise false.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells if service is currently in a loading process.
	 * 
	 * @param context
	 * @return True if service is loading, otherwise false.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		// EXPANDING also counts as loading, since an expansion can end with a save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells if service is currently in a saving process.
	 * 
	 * @param context
	 * @return True if service is saving, otherwise false.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		// EXPANDING also counts as saving, because an expand may save its result afterwards.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the last status of this service manager.
	 * 
	 * @param context
	 * @return A status for this playlist manager.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences prefs;
		/* Initialize by default. */
		status = PlaylistStatus.UNKNOWN;
		/* Read persisted status. */
		prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// If the stored name matches no constant, valueOf throws IllegalArgumentException, so
		// renaming a PlaylistStatus constant breaks reading any status persisted earlier.
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				String statusName;
				statusName = prefs.getString(PREF_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Get the last playlist loaded or expanded by a service.
	 * 
	 * @return A playlist, or <tt>null</tt> if no playlist has been set yet.
	 */
	static Playlist getLastPlaylist() {
		// Static and shared by every instance, so the result of the last load or expand outlives
		// the service and is the input to later expand and save intents.
		return lastPlaylist;
	}

	/**
	 * Set the last playlist.
	 * 
	 * @param playlist
	 *            A playlist
	 */
	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Constructor.
	 */
	public Audioplayer_1590381892_47ad80c2c7_PlaylistManager() {
		super("Audioplayer_1590381892_47ad80c2c7_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/* Get broadcast manager for later use. */
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* If there is a loader, better to terminate it. */
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		/* If there is a expander, better to terminate it. */
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		String action;
		action = intent.getAction();
		/* Decide action. */
		if (ACTION_LOAD.equals(action)) {
			String filename;
			Playlist playlist;
			Intent broadcast;
			long maxAge;
			// Status is set before validation so that broadcastError reports LOADING-derived
			// states rather than a stale earlier one.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			/* One day by default. */
			maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			/* Filename parameter is mandatory. */
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);
			/* If has been cancelled then we are done. */
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				/* Remember last playlist created. */
				lastPlaylist = playlist;
				/* Broadcast that a playlist has been loaded. */
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
			} else {
				/* Broadcast that a playlist hasn't been loaded */
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, for example NOT_FOUND, STALE or
				// ERROR_LOADING, which tells receivers why nothing was loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			String filename;
			boolean saveAfterExpanding;
			Resources res;
			Playlist expandedPlaylist;
			Intent broadcast;
			setStatus(PlaylistStatus.EXPANDING);
			/* Get the original playlist to process it. */
			Playlist playlistToExpand;
			playlistToExpand = lastPlaylist;
			/* Without a playlist to expand there is nothing to do. */
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourceId;
			// The source id is kept before lastPlaylist may be replaced, so error broadcasts still
			// name the playlist that was requested.
			sourceId = playlistToExpand.id;
			/* Get array resource parameters. */
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			// A missing extra yields resource id 0, for which getStringArray throws
			// Resources.NotFoundException, so all four ids must be supplied.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			saveAfterExpanding = ("".equals(filename) == false)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				expandedPlaylist = null;
			} else if (playlistToExpand == null
					|| (res = getResources()) == null) {
				expandedPlaylist = null;
			} else {
				/* Call the actual playlist expander. */
				expander = new Playlist.PlaylistExpander(playlistToExpand.id,
						playlistToExpand.title);
				if (expander != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					/* Copy extra information from playlist source. */
					expander.assetPath = playlistToExpand.folder;
					expander.shuffleMode = playlistToExpand.shuffleMode;
					expander.repeatMode = playlistToExpand.repeatMode;
					expander.ownerClassName = playlistToExpand.ownerClassName;
					/* Launch the expander. */
					expandedPlaylist = expander.addTracks(files, titles,
							descriptions, trackTypes).build();
				} else {
					expandedPlaylist = null;
				}
			}
			/* If has been cancelled then not try anything more. */
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				/* Notify the audio service about the expanded playlist. */
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					/* Remember last playlist created. */
					lastPlaylist = expandedPlaylist;
					/* Broadcast that a playlist has been expanded. */
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			String filename;
			Playlist playlist;
			setStatus(PlaylistStatus.SAVING);
			playlist = lastPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever lastPlaylist holds now, which may be the result of a load or of an
			// expand.
			savePlaylist(playlist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			/* Nothing to do, cancelling is handled in onStartCommand(). */
			return;
		}
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename
	 *            File to load.
	 * @param maxAge
	 *            Maximum milliseconds from last file modification to do the
	 *            loading.
	 * @return The loaded playlist, or <tt>null</tt>.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist;
		// The new loader is stored in the field so that onStartCommand and onDestroy can cancel it
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		playlist = null;
		try {
			long now;
			long age;
			// The time is taken before loading so that slow I/O does not itself make the file look
			// older.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			/*
			 * Check age before creating the playlist. Use file modification date
			 * to check the age.
			 */
			age = now - loader.timestamp;
			if ((maxAge > 0)
					&& (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// Statuses are FRESH on success, STALE or NOT_FOUND for expected misses, and
			// ERROR_LOADING for other I/O errors. A cancelled or failed load returns null and
			// leaves the status at LOADING.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			/* If no file found no problem. */
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Save playlist to a file.
	 * 
	 * @param filename
	 *            Target file.
	 * @param playlist
	 *            Instance of a playlist to serialize and save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a later cancel targets the save. onDestroy skips it
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/* Must be reached only in error case. */
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set and store a given status for the service.
	 * 
	 * @param status
	 *            Status for service.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The volatile field is read by onDestroy on the main thread. The preference copy lets
		// other components see the status through readStatus.
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}

	/**
	 * Broadcast the playlist that has been saved.
	 * 
	 * @param filename
	 *            File to broadcast.
	 */
	private void broadcastSaved(final String filename) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast an error together with the current status.
	 * 
	 * @param filename
	 *            File to broadcast, may be <tt>null</tt>.
	 * @param playlistId
	 *            Playlist identifier to broadcast, may be <tt>null</tt>.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast;
		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Write a status.
	 * 
	 * @param key
	 *            Key to add.
	 * @param status
	 *            Status to write to storage.
	 */
	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable on the worker thread and makes
				// the status visible before the broadcast that follows.
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it. The
		// cancelled flag is never reset on this instance.
		return super.onStartCommand(intent, flags, startId);
	}
}
