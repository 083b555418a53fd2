/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoading can read it
 * from other components. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so those actions depend on an earlier LOAD or on setCurrentPlaylist. CANCEL is intercepted
 * on the main thread in onStartCommand, which sets a flag and cancels the running loader or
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

/**
 * A worker thread service used for loading and expanding playlists (optionally
 * saving after expanding).
 * <p/>
 */
public class Audioplayer_1590381893_56e8de8cd7_PlaylistManager extends IntentService {
    /**
     * Keys for intent extras; EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are reused in
     * outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev22199.app756175.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_56e8de8cd7.PlaylistManager.broadcast.";
    private static final String ACTION_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_56e8de8cd7.PlaylistManager.";
    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Private preferences file whose STATUS key holds the last status as its enum name.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_56e8de8cd7.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance for the life of the process. It is written
     * after a successful LOAD or EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1590381893_56e8de8cd7_PlaylistManager() {
        super("Audioplayer_1590381893_56e8de8cd7_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is. An intent without this extra would get the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381893_56e8de8cd7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and the data is fresh enough. Otherwise it
     * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING) for
     * onHandleIntent to broadcast. The new loader is stored in the field so that onStartCommand
     * and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist ret = null;
        if (loader != null) {
            try {
                final long beforeTimeStamp = System.currentTimeMillis();
                loader.load(this, filename);

                // A loader that is cancelled or has failed yields null without a status change,
                // so the status stays LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                    return ret;

                // Age is measured from the moment loading began, and a negative age (a saved
                // timestamp in the future) also counts as stale. Example: with a max of 86,400,000
                // and a timestamp 90,000,000 ms before the load began, age is 90,000,000, which
                // exceeds the max, so the result is STALE.
                final long age = beforeTimeStamp - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return ret;
                }

                // AudioService is told about the playlist here, before onHandleIntent makes it
                // current and broadcasts PLAYLIST_LOADED.
                ret = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Return the current {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for a
        // string that is not a constant name, but persistStatus stores only name() results.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Return the action prefix used by {@link Audioplayer_1590381893_56e8de8cd7_PlaylistManager}.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the currently loaded (or expanded) {@link Playlist}.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * The parameter shadows the static field: EXPAND passes the freshly built playlist and SAVE
     * passes the static one. A missing playlist or an empty filename fails early with
     * ERROR_SAVING. The loader is stored in the field, and onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field (read by broadcasts) and the stored copy
     * (read by getStatus) stay in step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus(PREFS_STATUS, value);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so another component calling getStatus already sees
                // the new value when the following broadcast arrives.
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which step failed. The filename and playlist id are
     * added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Return the currently loaded (or expanded) {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * call to savePlaylist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currStatus = getStatus(context);
        return currStatus == PlaylistStatus.LOADING
                || currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currStatus = getStatus(context);
        return currStatus == PlaylistStatus.SAVING
                || currStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService delivers intents to onHandleIntent only
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked CANCELLED unless a save is in progress. A
        // pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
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
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validating the filename so that status queries report work in
                // progress right away.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // default max. age is 24 hours, or 86,400,000 ms
                final long DEFAULT_INVALID_AFTER = 86400000L;
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_INVALID_AFTER);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading, so a cancel that arrived on the main thread takes
                    // priority over any result and is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist carries the current status: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, which an earlier LOAD or setCurrentPlaylist must
                // have filled.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                final String playlistId = basePlaylist.id;
                // All four array ids must be in the intent. A missing one reads as 0, which
                // getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (basePlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);

                        if (expander != null) {
                            final String[] filepaths = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Folder, shuffle mode, repeat mode and owner are copied from the base
                            // playlist so the expanded one keeps them.
                            expander.assetPath = basePlaylist.folder;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.ownerClassName = basePlaylist.ownerClassName;
                            // The four arrays are passed together to addTracks, and build produces
                            // the expanded playlist.
                            playlist = expander.addTracks(filepaths, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build wins over the result, which is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service gets the expanded playlist, which becomes current and is
                    // broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see the expansion
                    // before SAVED or an error, and the status moves from EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist, unless savePlaylist finds no playlist or
                // no filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before IntentService queues the intent, so
        // CANCEL takes effect even while the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, where CANCEL reaches an empty
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
