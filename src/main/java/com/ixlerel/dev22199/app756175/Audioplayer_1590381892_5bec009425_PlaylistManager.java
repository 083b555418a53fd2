/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isBusy helpers. Results go out as local broadcasts
 * carrying the file name, playlist id or status name. The static currentPlaylist is shared across
 * requests: a successful load or expand replaces it, and expand and save read it, so one of those
 * must have set it first. Cancel intents are acted on early, in onStartCommand on the main thread,
 * by flagging the loader, the expander and the cancelled field.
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

public class Audioplayer_1590381892_5bec009425_PlaylistManager extends IntentService {

    /**
     * Action strings all start with ACTION_PREFIX. getActionPrefix exposes that prefix so other
     * code can build or match these names.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_5bec009425.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These actions are sent only through localBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file where KEY_STATUS holds the name() of the latest
     * PlaylistStatus.
     */
    private static final String PREF = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_5bec009425.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy run
     * on the main thread and change its state while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. getCurrentPlaylist and setCurrentPlaylist give the rest of the package the
     * same reference.
     */
    private static Playlist currentPlaylist;
    /**
     * Only the cancel action sets this, and nothing shown resets it. Once set, every later request
     * handled by the same instance sees it.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last setStatus call. broadcastError and broadcastPlaylistNotLoaded copy it into
     * EXTRA_STATUS, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1590381892_5bec009425_PlaylistManager() {
        super("Audioplayer_1590381892_5bec009425_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager. onCreate runs before any intent is handled, so
        // it is set by the time a broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone when status is SAVING, so a save in progress is
        // not marked cancelled. A loader that is pending or running is marked cancelled in any
        // other status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request. Reaching onHandleIntent would have to
        // wait until that request ends.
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

                this.stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass and queued, which is why
        // onHandleIntent has an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the maximum age is 86400000 ms (24 × 60 × 60 × 1000, one
            // day). createLoadIntent passes 0, which turns the age check in loadPlaylist off.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            // A cancel from any source is checked after loading and takes over the result.
            // loadPlaylist may already have set FRESH and notified AudioService by then, and the
            // status is still overwritten with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING cases, and a loader
            // that failed, where the status stays LOADING. The not-loaded broadcast reports
            // whichever status is current.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, fileName);
            } else {
                broadcastPlaylistNotLoaded(fileName);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist already held in the static field, so a load, an
            // earlier expand or setCurrentPlaylist must have supplied one. Otherwise the request
            // ends in ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            }
            // A missing extra gives id 0, so each of the four extras must name a string-array
            // resource for getStringArray below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off no matter what the flag says. A null file name
            // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (cancelled) {
                // Falls through to the error handling below, as nothing was expanded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else {
                final Resources r = getResources();
                if (r != null) {
                    // The expander starts from the current playlist's id and title, then copies
                    // its folder, shuffle mode, repeat mode and owner class name, so only the
                    // track list comes from the resources.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(trackTypesResId);
                        expander.assetPath = playlist.folder;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.ownerClassName = playlist.ownerClassName;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives while the expander is building takes over even when a playlist
            // was produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Order matters here. The status becomes EXPANDED first, then AudioService is
            // notified, then the broadcast replaces currentPlaylist with the expanded playlist
            // before receivers hear about it.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is passed here, as the broadcast also carries it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The save runs only after a successful expand, and it writes the expanded playlist.
            // The broadcast above has just made that playlist the current one.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saving writes whatever currentPlaylist holds. savePlaylist checks its inputs and
            // sets the status again itself.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than a service instance, so they work from any
     * context even when no instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and as busy in isBusy.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 skips the staleness check, so a load started through this intent accepts a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381892_5bec009425_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Builds a fresh loader, and the worker checks that same instance after the load. Returns
     * null, with a status explaining why, unless the stored playlist loads and is fresh enough. A
     * cancelled or failed loader returns null without changing the status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        try {
            // The time is taken before loading, so the load itself is not counted in the age.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            final long ageMilliSecs = now - loader.timestamp;
            // For example, with maxAgeMilliSecs 86400000 and a stored timestamp 90000000 ms before
            // now, the age is 90000000, which is greater than the limit, so the result is STALE. A
            // timestamp later than now gives a negative age and is also STALE.
            if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The playlist is read only after the freshness check passes, and AudioService hears
            // about it before the caller's cancel check runs.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(errorStatus);
        return null;
    }

    /**
     * Both a playlist and a non-empty file name are required. On success the result is SAVED
     * followed by a saved broadcast. On failure the result is ERROR_SAVING followed by an error
     * broadcast.
     */
    private void savePlaylist(final Playlist p, final String fileName) {
        if (p != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // The save goes through a new loader wrapping the playlist, which replaces the loader
        // field. onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
    }

    /**
     * Updates the in-memory copy that broadcasts read and the stored copy that readStatus reads,
     * so the two stay in step.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(KEY_STATUS, s);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit() writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
        // gets the loaded playlist. The broadcast itself carries only the id and the file name.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name. The file name and the playlist id are added only
     * when they are non-null, so a receiver must allow for either one to be absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

}
