/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND rebuilds the loaded playlist with tracks from four
 * string-array resources, and SAVE writes the loaded playlist to a file. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. Progress is kept in a status field
 * and mirrored into private shared preferences, so the static isLoading, isBusy and isExpanding
 * checks work from any context. The static loadedPlaylist links the actions: EXPAND and SAVE act
 * on whatever LOAD, an earlier EXPAND or setPlaylist left there. CANCEL is caught in
 * onStartCommand on the main thread, so the fields it shares with the worker thread are volatile.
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
 * An ' IntentService' that loads, expands and saves playlists.
 */

public class Audioplayer_1590381892_b738b0f77d_PlaylistManager extends IntentService {

    /**
     * Action names are built from the getActionPrefix string, while the extra keys below are
     * spelled out in full with a different prefix, so receivers have to match on these constants
     * rather than rebuild the strings.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These extras are read in onHandleIntent; LOAD falls back to kDefaultMaxAge when the max-age
     * extra is absent, and EXPAND reads 0 for any missing resource id.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_STATUS in this preferences file as the enum name and read
     * back with valueOf in getStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_b738b0f77d.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is visible to the static accessors;
     * EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy mark these objects cancelled on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name, so it has to be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by CANCEL and not cleared anywhere in this class, so every later LOAD or EXPAND handled
     * by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the int product fits before it is widened to
     * long.
     */
    private static final long kDefaultMaxAge = 24 * 60 * 60 * 1000;

    static Intent loadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381892_b738b0f77d_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the stored timestamp is within maxAgeMillisecs. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with the status left unchanged when the loader was cancelled
     * or failed, and leaves the caller to report it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = currentTime - playlistStorage.timestamp;
                    // Example: with the default 86,400,000 ms and a timestamp 25 hours old, age is
                    // 90,000,000 and the playlist is STALE; a timestamp in the future gives a
                    // negative age and is STALE too.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = playlistStorage.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in loadedPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    return result;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status written by setStatus, so it works without a running service instance; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String sStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
            if (status != null) {
                result = status;
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_b738b0f77d.PlaylistManager.";
    }

    public Audioplayer_1590381892_b738b0f77d_PlaylistManager() {
        super(Audioplayer_1590381892_b738b0f77d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without running LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the loader ends in
     * ERROR_SAVING and a BROADCAST_ERROR carrying the filename; success sets SAVED and broadcasts
     * SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the saving loader in playlistStorage lets onStartCommand mark it cancelled,
            // while onDestroy leaves it alone as long as the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the value synchronously with commit, so a getStatus call made
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status name is always included, the filename and playlist id only when non-null; callers
     * set the error status first because it is read here.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so both this check and isBusy are true during expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled on destroy; otherwise any pending or running
        // loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // LOAD intents built by loadIntent carry 0 and skip the age check; LOAD intents
                // without the extra use one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, kDefaultMaxAge);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over any result: the CANCEL flag or a
                    // cancelled loader or expander makes the outcome CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and with the status
                        // still LOADING when the loader failed without throwing; receivers tell
                        // these cases apart by EXTRA_STATUS.
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from loadedPlaylist; when it is null the action ends at once in
                // ERROR_EXPANDING, and the broadcast carries no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // An empty filename turns off saving after expansion; a missing filename does
                    // not, and it then reaches savePlaylist, which reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander copies the id, title, folder, shuffle and repeat modes
                            // and owner class from the loaded playlist, then receives the four
                            // resource arrays together through addTracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] tracktypes = res.getStringArray(trackTypesResId);
                                expander.assetPath = playlist.folder;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
                                expanded = expander.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked after building, so a cancel that
                    // arrives during addTracks discards the result and leaves loadedPlaylist
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Order matters: AudioService learns of the expanded playlist,
                        // loadedPlaylist is replaced and EXPANDED is broadcast before any save, so
                        // a saving status always follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        if (savePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being handled; the intent is still passed on and later reaches the empty
     * CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
