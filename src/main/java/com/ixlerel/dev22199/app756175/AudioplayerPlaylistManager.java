/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. onHandleIntent
 * dispatches on the intent's action, uses a Playlist.PlaylistLoader for loading and saving and a
 * Playlist.PlaylistExpander for expanding, and reports each outcome as a LocalBroadcastManager
 * broadcast carrying filename, playlist id or status extras. The status field is assigned only
 * through setStatus, which also writes it to shared preferences so the static getStatus,
 * isLoading, isSaving and isExpanding queries can read it from any ContextWrapper. The loaded or
 * expanded playlist is kept in a static field that expand and save read back. Cancellation is
 * handled in onStartCommand on the main thread, so it can flag a loader or expander the worker
 * thread is still running.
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
     * Name of the shared-preferences file that holds the persisted status under the STATUS key.
     */
    private final static String PREFS_TAG = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_52fcf12f52.PlaylistManager";
    private final static String STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours, the max age used when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private final static String PREFIX =
        "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_52fcf12f52.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts.
    private final static String EXTRA_PREFIX = "com.ixlerel.dev22199.app756175.PlaylistManager.";

    /**
     * Returns the action and broadcast prefix only; extra keys are built from EXTRA_PREFIX, so
     * names derived from this value will not match any EXTRA_ constant.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance; set by setCurrentPlaylist and by
     * successful loads and expansions, and read when expanding and saving.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand when an ACTION_CANCEL intent arrives.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string passed to super names the worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1590381893_52fcf12f52_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file, whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Passing 0 as the max age turns off the staleness check in load, unlike a missing extra,
        // which gets the 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is missing, stale, unreadable, or the loader was
     * cancelled or failed; in the last two cases the status is left unchanged, so it stays
     * LOADING.
     */
    private Playlist load(String filename, long maxAge) {

        // Kept in a field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        Playlist playlist = null;

        try {

            // Load the playlist.
            long now = System.currentTimeMillis();
            // The time is read before loading, so the age is measured from when the load started.
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
                // 90000000, above the limit, so the status becomes STALE; a timestamp in the
                // future gives a negative age and is also treated as stale.
                long age = now - loader.timestamp;
                // 0 means no limit.
                if (0 < maxAge && (0 > age || maxAge < age)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Access the loaded playlist.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // Only the AudioService is told here; the static current playlist is set later in
                // onHandleIntent, after the cancellation check.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the general one to give NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the last status stored in preferences, if any.
     *
     * @return The last status, or UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {

        // The stored string must be the name of a PlaylistStatus constant, since valueOf throws
        // for any other value; putStatus only writes constant names.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_TAG, MODE_PRIVATE);

        if (null != prefs && prefs.contains(STATUS)) {
            String s = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Lets callers set the playlist that ACTION_EXPAND and ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing or the write
     * throws, the status becomes ERROR_SAVING and an error broadcast is sent instead of the saved
     * one.
     */
    private void save(Playlist currentPlaylist, String filename) {

        boolean saved = false;

        if (null != currentPlaylist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while the status is SAVING, onDestroy leaves this
            // loader alone.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The in-memory value feeds broadcast extras; the preferences copy is what the static status
     * queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persist a status into preferences.
     */
    private void putStatus(String key, PlaylistStatus value) {

        // The key argument is STATUS in every call shown, so only one status is stored.
        SharedPreferences prefs = getSharedPreferences(PREFS_TAG, MODE_PRIVATE);

        if (null == prefs) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (null == editor) {
            return;
        }

        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is in preferences before the next step
        // runs.
        editor.commit();
    }

    /**
     * The status extra is the current status, so callers set the error status first; every call
     * shown does so.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (PlaylistStatus.EXPANDING == getStatus(cw));
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so broadcasts can use the
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted here; only a loader that is pending or running outside
        // SAVING is marked cancelled.
        if (status != PlaylistStatus.SAVING && null != loader
                && (loader.isPending() || loader.isRunning())) {
            // Cancel loading unless a save is in progress.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Guards against a null intent before reading its action.
        if (null == intent) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set first, so isLoading reports true while the file is being read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            Playlist playlist = null;
            // An empty or missing filename fails at once with ERROR_LOADING and skips the loader.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            } else {
                playlist = load(filename, maxAge);
            }

            // The load may have been cancelled.
            if (cancelled || (null != loader && loader.isCancelled()) ||
                    (null != expander && expander.isCancelled())) {
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else if (null == playlist) {
                // The status extra tells why, e.g. NOT_FOUND or STALE when the maxAge was exceeded.
                Intent reply = new Intent();
                // If the loader failed without throwing, the status extra here is still LOADING.
                reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(EXTRA_STATUS, status.name());
                reply.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(reply);
            } else {
                // Notify.
                if (null != playlist) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // Store the loaded playlist.
                    currentPlaylist = playlist;
                    reply.putExtra(EXTRA_FILENAME, filename);
                    // Receivers get the id of the playlist now kept in the static field.
                    reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(reply);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion needs a current playlist already set by a load or by setCurrentPlaylist;
            // without one it ends with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist currentPlaylist = getCurrentPlaylist();
            String currentPlaylistId = (null == currentPlaylist) ? null : currentPlaylist.id;
            if (null == currentPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            } else {
                // Each of the four ids must name a string-array resource; a missing extra gives 0,
                // which getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a null one does not; save then rejects
                // the null name and sends an ERROR_SAVING broadcast.
                boolean saveAfterExpanding =
                        ("".equals(filename)) ? false : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                } else if (null != currentPlaylist) {
                    Resources res = getResources();
                    if (null != res) {
                        // The new expander copies id, title, folder, shuffle mode, repeat mode and
                        // owner class name from the current playlist, so the built playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (null != expander) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.assetPath = currentPlaylist.folder;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            // build returns a new playlist; the current one is replaced only after
                            // the cancellation check below.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, so a cancel that arrived during addTracks discards the
                // result.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; the static field is switched to it below.
                    AudioService.onPlaylistExpanded(playlist);
                    // Notify.
                    if (null != playlist) {
                        Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Store the expanded playlist.
                        AudioplayerPlaylistManager.currentPlaylist = playlist;
                        reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        save(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save sets SAVING again; it writes whatever playlist the static field holds at this
            // moment.
            setStatus(PlaylistStatus.SAVING);
            save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            String intentAction = intent.getAction();
            // Runs on the main thread before the queued intent is handled, so a load or expansion
            // already running sees the flags.
            if (ACTION_CANCEL.equals(intentAction)) {
                cancelled = true;
                // Cancel any running load or expansion.
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // super still queues this intent, so ACTION_CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
