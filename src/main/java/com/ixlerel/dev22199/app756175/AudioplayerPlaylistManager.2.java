/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action: loads go through loadPlaylist, expansions build a new playlist from the static
 * currentPlaylist template plus string-array resources, and saves go through savePlaylist. Each
 * step records a PlaylistStatus through setStatus. setStatus keeps the status in a volatile field
 * for this instance and in shared preferences for the static query helpers. CANCEL is handled in
 * onStartCommand on the main thread, which flags the request and cancels the running loader or
 * builder; the worker checks for cancellation once that work returns.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Playlist most recently loaded or expanded. Because it is static it is shared beyond any one
     * service instance. It is the template for EXPAND and the source for SAVE, and the loaded and
     * expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Storage object of the current load or save. savePlaylist also stores its save object here,
     * which is why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.Storage playlistLoader;

    /**
     * Builder of the current expansion, held in a field so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.Builder playlistExpander;

    /**
     * Set by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND this instance
     * handles afterwards takes its cancelled path.
     */
    private volatile boolean cancelled;

    /**
     * Lets other classes in the package install the playlist that the next EXPAND uses as its
     * template or the next SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1590381893_8d02b7a567_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through the local manager stay inside this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, because savePlaylist reuses playlistLoader. A load
        // is cancelled by setting the storage state directly. The builder is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.Storage.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches the loader
        // or builder while onHandleIntent is still busy on the worker thread. Other actions pass
        // straight through to the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (AudioplayerPlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Storage.State.CANCELLED; // cancel loading
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel(); // cancel expanding
                }

                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (AudioplayerPlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME);
                // Without the extra the limit is 24 hours. Zero or less turns the age check off in
                // loadPlaylist, and createLoadIntent sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                // A null or empty name skips loading and reports ERROR_LOADING with the name as it
                // was given.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can arrive while loading, so it is checked after loadPlaylist
                    // returns. It takes priority over the result, so even a loaded playlist is not
                    // broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (AudioplayerPlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is whatever currentPlaylist holds at this moment. With none,
                // expansion fails at once with ERROR_EXPANDING and no file name or id.
                Playlist template = currentPlaylist;
                if (template != null) {
                    final String templateId = template.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a name that is not empty. A
                    // missing name passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else {
                        if (template != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder goes into the field before the arrays are read, so a
                                // CANCEL that arrives during addTracks or build can reach it.
                                playlistExpander = new Playlist.Builder(template.id, template.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    playlistExpander.properties = template.properties;
                                    playlistExpander.attributes = template.attributes;
                                    playlistExpander.extras = template.extras;
                                    playlistExpander.tags = template.tags;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build(); // expand the template
                                }
                            }
                        }
                    }
                    // The expansion may have been cancelled meanwhile; check again.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (playlist != null) {
                        // On success AudioService is told first. Next comes the broadcast, which
                        // also makes the result currentPlaylist. The optional save to the
                        // requested name comes last.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // couldn't expand template
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (AudioplayerPlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist as it stands when this intent is handled. A null playlist
                // or name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(AudioplayerPlaylistManager.EXTRA_FILENAME));
            } else if (AudioplayerPlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist to fileName through a new Storage and ends in SAVED or ERROR_SAVING,
     * each with its matching broadcast. A null playlist, or a null or empty name, goes straight to
     * ERROR_SAVING. SAVING is set again here for the save that follows an expansion.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        IOException exception = null;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    exception = e;
                }
                // Only IOException is caught, so on the paths that reach here exactly one of
                // success and exception is set.
                if (success) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } else if (exception != null) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns the playlist only when loading completed and the data is new enough. Otherwise it
     * returns null, setting NOT_FOUND, ERROR_LOADING or STALE, or leaving LOADING in place when
     * the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        this.playlistLoader = new Playlist.Storage();
        try {
            if (playlistLoader != null) {
                // The time is taken before loading starts, so age is measured from when the
                // request began, not from when reading finished.
                final long nowWasMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Check (after loading) that the loading hasn't been canceled or failed
                if (playlistLoader != null && playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }
                // Example: now is 10,000 ms and the stored timestamp is 4,000 ms, giving an age of
                // 6,000. A limit of 5,000 makes it STALE, while 24 hours makes it FRESH. A
                // timestamp later than now gives a negative age, which is STALE unless the limit
                // is off.
                final long playlistAgeMillisecs = nowWasMillisecs - playlistLoader.timestampMillis;
                if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                    Playlist playlist = playlistLoader.createPlaylist(this); // create playlist object from loaded playlist data
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Besides broadcasting, this records the playlist as currentPlaylist so later EXPAND and SAVE
     * intents act on it. A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded, for example STALE rather than
        // NOT_FOUND.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, this.status.name());
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * One error broadcast serves every failure and cancellation. Receivers tell them apart by
     * EXTRA_STATUS, and the file name and playlist id are added only when they are given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes before it returns, so the stored status is already in place when the broadcast
     * that follows is sent. Every caller runs on the worker thread.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(AudioplayerPlaylistManager.PREF_STATUS, status);
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8d02b7a567.PlaylistManager.";
    }

    /**
     * saveStatusPref and getStatus must both use this file name to share the status.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8d02b7a567.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.";

    // Actions accepted...
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcasts sent...
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. In this class only setStatus writes the value,
     * through name(), so valueOf always finds a constant. The value can outlive the instance that
     * wrote it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as busy saving, because an expansion may end with a save.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request that accepts a playlist of any age, because a maximum age of 0 turns
     * off the freshness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                AudioplayerPlaylistManager.ACTION_LOAD,
                null,
                context,
                AudioplayerPlaylistManager.class
        );
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // don't care how old
        return intent;
    }
}
