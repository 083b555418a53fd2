/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is recorded in private shared
 * preferences so other components can poll it through the static isLoading-style helpers. A load
 * reads a named file through a PlaylistLoader and rejects it as stale when it is older than a
 * maximum age. An expand rebuilds the static current playlist with tracks from four resource
 * string arrays and may then save it, and a save writes the current playlist to a file. Cancel
 * intents act at once in onStartCommand, on the main thread, by flagging the running loader or
 * expander.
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

public class Audioplayer_1590381892_bfe6f2652d_PlaylistManager extends IntentService
{
	private static final String PACKAGE_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.";

	private static final String SERVICE_NAME = "PlaylistManager";
	protected static final String ACTION_LOAD = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.action.CANCEL";

	protected static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.ERROR";

	protected static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent; volatile makes the write visible there without locking.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so the cancel and destroy paths always reach the latest
	 * loader through this field.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the last value passed to setStatus; broadcasts report this in-memory copy, while
	 * other components read the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives a service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; expand and save both start from it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1590381892_bfe6f2652d_PlaylistManager()
	{
		super("Audioplayer_1590381892_bfe6f2652d_" + SERVICE_NAME);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A restarted service can receive a null intent, which just passes through to the
		// superclass.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Cancel the loading process
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// The cancel intent is still passed to super.onStartCommand below, which queues it
				// for onHandleIntent, where the cancel branch is empty.
				stopSelf(); // Stop the service
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running: the loader is marked cancelled only when the status
		// is not SAVING and the loader is pending or running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Helper method to build an intent to load a playlist file.
	 * 
	 * If the MAX_AGE parameter is specified and the file date stamp
	 * is older than this (in millisecs) the file will be considered
	 * 'stale' and not used.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1590381892_bfe6f2652d_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness test in loadPlaylist, which runs only for
		// maxAge > 0; the 86400000 ms (one day) default in onHandleIntent applies only when this
		// extra is missing.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getPackagePrefix()
	{
		// Yields PACKAGE_PREFIX followed by "PlaylistManager."; the trailing dot is stripped again
		// to form the shared preferences file name.
		return PACKAGE_PREFIX + SERVICE_NAME + '.';
	}

	/**
	 * Test if the stored status shows the service is loading or expanding
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test if the stored status shows the service is expanding
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return  getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test if the stored status shows the service is saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieve the stored status of the service.
	 * Call within another context object eg the source activity
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Opens the same file that storeStatus writes: the package prefix minus its last
		// character, so the name ends in ".PlaylistManager".
		final SharedPreferences preferences =
			contextWrapper.getSharedPreferences(getPackagePrefix().substring(0,
				getPackagePrefix().length() - 1), Context.MODE_PRIVATE);

		// Values come from PlaylistStatus.name() in storeStatus; valueOf throws
		// IllegalArgumentException for any string that is not a constant name, and with no STATUS
		// key yet UNKNOWN is returned.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Retrieve the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1590381892_bfe6f2652d_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored before any work, so isLoading reports true to callers while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

				// A null or empty file name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals (the service flag, a cancelled loader or a
					// cancelled expander) turns the result into CANCELLED_LOADING, even when a
					// playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null) // Published playlist is OK
						{
							// Broadcast that we've loaded the playlist file
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// Broadcast that we didn't load the playlist file
							final Intent loadResultIntent =
								new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
							loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader was cancelled or
							// failed without an exception.
							loadResultIntent.putExtra(EXTRA_STATUS, status.name());
							loadResultIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(loadResultIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Use member playlist
				final Playlist playlist = currentPlaylist;
				String currentPlaylistId = null;

				if (playlist != null)
				{
					currentPlaylistId = playlist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist =  null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Initialise expander with the original id
							playlistExpander =
								new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								// Expand the current playlist to contain the given resource arrays
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes the current playlist's folder, modes and owner, and
								// addTracks adds the tracks of the resource arrays.
								playlistExpander.assetPath = playlist.folder;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// Cancellation is checked after building, so a cancel during addTracks or
					// build wins over a built playlist and nothing is published.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						// The status becomes EXPANDED before any save, so a following save moves
						// it on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// This passes the expanded playlist, which becomes current in
						// broadcastPlaylistExpanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast that we've expanded the playlist
						broadcastPlaylistExpanded(expandedPlaylist);

						// Save the expanded playlist if indicated
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when the intent is handled, not when it was
				// sent.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The memory field is set first and then the stored copy, so broadcastError, which reads
		// the field, sends the status just set.
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(getPackagePrefix()
			.substring(0, getPackagePrefix().length() - 1), Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker goes on
				// and a caller reading getStoredStatus after a broadcast sees it.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Each failure (a null playlist, a null or empty name, or an IOException from save) falls
		// through to ERROR_SAVING and an error broadcast; only success returns early.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// A loader wrapping the playlist does the writing; holding it in the field lets
			// onDestroy see it, though onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;

			try
			{
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				return;
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Load the given filename into a playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;

		try
		{
			// The time is taken before the load, so the age is measured from the moment loading
			// began.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);
			// A loader that has failed at this point gives no playlist; only the not-cancelled,
			// not-failed state goes on to read.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

			// Example: with maxAge 86400000 and a timestamp two days before now, fileAge is
			// 172800000, which exceeds maxAge, so the file is STALE; a timestamp ahead of now
			// gives a negative age and is also STALE.
			final long fileAge = now - playlistLoader.timestamp;
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// FRESH is set only after read returns, and AudioService is told before the caller
			// broadcasts and makes the playlist current.
			final Playlist playlist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException fileEx)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioEx)
		{
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Broadcast that we've loaded the playlist file
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent loadResultIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
			loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast goes out, so receivers calling
			// getCurrentPlaylist get it.
			setCurrentPlaylist(playlist);
			loadResultIntent.putExtra(EXTRA_FILENAME, filename);
			loadResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(loadResultIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent saveResultIntent = new Intent();
		saveResultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveResultIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(saveResultIntent);
	}

	/**
	 * Broadcast that we've expanded the playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent expandResultIntent = new Intent();
			expandResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			expandResultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(expandResultIntent);
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the in-memory status, so each caller sets the failure status first; the file
		// name and id are added only when non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(errorIntent);
	}

}
