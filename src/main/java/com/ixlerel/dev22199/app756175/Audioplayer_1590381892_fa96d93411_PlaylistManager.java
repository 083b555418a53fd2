package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixlerel.dev22199.app756175.Playlist.PlaylistExpander;
import com.ixlerel.dev22199.app756175.Playlist.PlaylistLoader;
import com.ixlerel.dev22199.app756175.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of playlists.
 */
public class Audioplayer_1590381892_fa96d93411_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and stays visible to other components
	 * in the same process after the service stops.
	 */
	private static Playlist currentPlaylist;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

	/*
	 * Manager state
	 */
	private static final String STATUS = "STATUS";

	private static final String LOAD = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.action.LOAD";

	/*
	 * Broadcasts
	 */
	public static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/*
	 * Intent extras
	 */
	public static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
	/**
	 * When an intent omits this extra, onHandleIntent falls back to 24*60*60*1000 = 86,400,000 ms
	 * (one day); 0 or a negative value turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Audioplayer_1590381892_fa96d93411_PlaylistManager() {
		super("Audioplayer_1590381892_fa96d93411_PlaylistManager");
	}

	/**
	 * Gets the action prefix used by all actions supported by this service.
	 * @return	the prefix used for all actions supported by this service.
	 */
	static public String getActionPrefix() {
		return "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.";
	}

	/**
	 * Creates an intent that will load the specified playlist.
	 * @param context	the context used to create the intent.
	 * @param filename	the filename of the playlist file to load.
	 * @return			the intent that can be started to load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD, null, context, Audioplayer_1590381892_fa96d93411_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcaster
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Only a running save is spared: a load is left to finish only when the status is SAVING,
	 * while an expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any load in progress unless a save is running, and cancel any running expansion
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one
	 * at a time; a CANCEL waiting in that queue could not reach the job already running.
	 */
	@Override
	public int onStartCommand(Intent inputIntent, int flags, int startId) {
		if (inputIntent != null) {
			String action = inputIntent.getAction();
			if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued for onHandleIntent, which
		// ignores CANCEL.
		return super.onStartCommand(inputIntent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent inputIntent) {
		Playlist playlist;
		String filename;

		if (inputIntent != null) {
			final String action = inputIntent.getAction();
			if (LOAD.equals(action)) {
				// Set the load status
				setStatus(PlaylistStatus.LOADING);
				filename = inputIntent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the one-day default; createLoadIntent passes 0 explicitly,
				// so its loads never go stale.
				long maxAge = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A result is broadcast only if no cancel flag was raised, whether by CANCEL
					// or onDestroy; otherwise the outcome is reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast the playlist
							if (playlist != null) {
								Intent iLoaded = new Intent();
								iLoaded.setAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.broadcast.PLAYLIST_LOADED");
								iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								iLoaded.putExtra(EXTRA_FILENAME, filename);
								iLoaded.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(iLoaded);
							}
						} else {
							// Broadcast the failure to load
							Intent iNotLoaded = new Intent();
							iNotLoaded.setAction(PLAYLIST_NOT_LOADED);
							iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, e.g. NOT_FOUND, STALE
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							iNotLoaded.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS", status.name());
							iNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(iNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Playlist filename was not specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				String id = null;
				if (playlist != null) {
					id = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = inputIntent.getIntExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = inputIntent.getIntExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = inputIntent.getIntExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = inputIntent.getIntExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = inputIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist rejects it and broadcasts
					// ERROR_SAVING.
					boolean shouldSave = !"".equals(filename) && inputIntent.getBooleanExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError(null, id);
					} else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create expander from the current playlist
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Load the arrays of files, titles, descriptions and track types
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                // Expand the arrays into a playlist
                                expander.assetPath = playlist.folder;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
					}
					// Cancellation is checked after expansion, so a cancel that arrives mid-expand
					// is reported as CANCELLED_EXPANDING, not EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This runs before currentPlaylist is replaced below, so AudioService
						// is handed the newly expanded playlist directly.
						AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast the playlist
                            Intent iExpanded = new Intent();
                            iExpanded.setAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            iExpanded.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(iExpanded);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion even if the save fails.
                        if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Broadcast the expansion failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = inputIntent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.action.CANCEL".equals(action)) {
				// This action will be handled by onStartCommand so no need to do anything more here
			}
		}
	}

	/*
	 * Load a playlist file
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the file's age.
                long timeOfAttempt = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Test to see if cached file is too old
                    long age = timeOfAttempt - loader.timestamp;
                    // Stale when the file's timestamp lies in the future (negative age) or is
                    // older than maxAge. Example: with maxAge 86,400,000 and a file written 25 h
                    // earlier, age is 90,000,000, so no playlist is returned and STALE is
                    // set.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlist;
	}

	/*
	 * Save a playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so onDestroy, seeing SAVING, leaves it alone.
			loader = new PlaylistLoader(playlist);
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
		}
		// Reached on every failure path, including a null playlist or filename.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Gets whether the playlist manager is currently expanding.
	 * @param context	the context used to read the playlist manager state.
	 * @return			whether the playlist manager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so a value written before the process died can still be
		// reported afterwards.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the playlist manager is currently loading.
	 * @param context	the context used to read the playlist manager state.
	 * @return			whether the playlist manager is currently loading (includes expanding).
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the playlist manager is currently saving.
	 * @param context	the context used to read the playlist manager state.
	 * @return			whether the playlist manager is currently saving (includes expanding).
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the status of the playlist manager.
	 * @param context	the context used to read the playlist manager state.
	 * @return			the playlist manager's status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// Only names written by putStatus are stored; any other string would make valueOf
				// throw IllegalArgumentException.
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}
		return playlistStatus;
	};

	/**
	 * Gets the playlist currently held in memory.
	 * @return	the playlist currently held in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist currently held in memory.
	 * @param playlist	the playlist to keep in memory.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Set the playlist manager's status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance's broadcasts; the preference serves the static readers in
		// other components.
		this.status = status;
		putStatus(STATUS, status);
	}

	/*
	 * Broadcast when the playlist is successfully saved
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/*
	 * Broadcast an error relating to playlist load, expand or save
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(i);
	}

	/*
	 * Put the specified status to persistent storage
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_fa96d93411.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}
}
