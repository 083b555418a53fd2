/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without a service instance. The loaded or expanded playlist is
 * kept in the static currentPlaylist, and later EXPAND and SAVE requests work on it, so a LOAD or
 * a setCurrentPlaylist call must come first. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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

public class Audioplayer_1590381893_dd33d4c7e6_PlaylistManager extends IntentService {
    public static final String MY_PREFIX = "com.ixlerel.dev22199.app756175";
    public static final String PREFIX = MY_PREFIX;

    public static final String ACTION_CANCEL = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.action.SAVE";

    public static final String BROADCAST_ERROR = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + ".Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = PREFIX + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PREFIX + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String PERSIST_STATUS = "STATUS";

    /**
     * Shared by every caller; set by a successful load or expand, or by setCurrentPlaylist, and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate; every broadcast below goes through it, so none may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audioplayer_1590381893_dd33d4c7e6_PlaylistManager() {
        super("Audioplayer_1590381893_dd33d4c7e6_PlaylistManager");
        // Held in memory only; nothing is persisted until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so an intent built here
        // accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Returns the read playlist only when the loader was neither cancelled nor failed and the file
	 * is fresh enough; otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled or failed loader that throws nothing leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;
		playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 5000 and a timestamp 3000 ms before now, age is 3000 and the
					// playlist is read; at 7000 ms it is STALE. A timestamp later than now gives a
					// negative age, also STALE, unless maxAge is 0 or less, which accepts any age.
					if (maxAge <= 0L || (age >= 0L) && (age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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

    /**
     * Reads the persisted value, so it reflects the last setStatus call of any service instance,
     * or UNKNOWN if nothing was stored yet. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if (sharedPreferences == null) {
            return playlistStatus;
        }
        if (sharedPreferences.contains(PERSIST_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences
                    .getString(PERSIST_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end in
     * ERROR_SAVING and an error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            if (!failed) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status first and then commits it synchronously, so a static getStatus
     * call made after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        persistStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString(key, playlistStatus.name());
            editor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the current status, so callers must call setStatus before this to report the
        // right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // On shutdown a pending or running loader is marked cancelled, unless a save is in
        // progress, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always sets
				// 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
				if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // A cancel seen through the flag, a cancelled loader or a cancelled expander
                    // overrides any result and gives CANCELLED_LOADING with an error broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // Published before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = loaded;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // NOT_LOADED carries the status left by loadPlaylist, which tells
                        // receivers why nothing was read.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// All four array IDs must be supplied; an absent extra leaves 0, and
					// getStringArray throws Resources.NotFoundException for an ID it cannot
					// resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a requested save still runs and then
					// ends in ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// Folder, shuffle, repeat and owner are copied from the current
								// playlist, so the expanded result keeps those settings along with
								// its id and title.
								expander.assetPath = playlist.folder;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during expansion drops the
					// result instead of publishing it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// The save starts only after the EXPANDED broadcast, so status then moves
						// on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached when no playlist has been loaded or set yet.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// Cancellation is handled in onStartCommand.
			if (!ACTION_CANCEL.equals(action))
				;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is already running instead of waiting behind it; super still queues the
		// CANCEL intent, and onHandleIntent then does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
