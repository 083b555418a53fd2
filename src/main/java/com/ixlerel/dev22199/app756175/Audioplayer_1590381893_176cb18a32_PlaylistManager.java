/*
 * Runs playlist jobs queued as Intents one at a time on the IntentService worker thread. LOAD
 * reads a playlist file and checks its age, EXPAND builds a larger playlist from string-array
 * resources, and SAVE writes the current playlist to a file. Each job records its progress in a
 * status that is kept both in a field and in private shared preferences, where the static helpers
 * read it for other components, and ends with a local broadcast of a loaded, not-loaded, expanded,
 * saved or error result. The static currentPlaylist links the jobs: successful loads and
 * expansions set it, and EXPAND and SAVE take their input from it. CANCEL is handled on the main
 * thread in onStartCommand, which marks the loader and expander cancelled and stops the service.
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
 * Loads, expands and saves playlists (and their playlist files) in a background Service thread.
 * <p>
 * Static package-private helpers build the Intents for this Service and read the status it keeps in the shared preferences.
 */
public class Audioplayer_1590381893_176cb18a32_PlaylistManager extends IntentService  {

    /**
     * Prefix for action, broadcast and preference names; extras use the shorter ExtraPrefix, so
     * senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String IntentSourcePrefix =
            "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32";
    private static final String ExtraPrefix =
            "com.ixlerel.dev22199.app756175";

    private static final String ACTION_PREFIX = IntentSourcePrefix +
            ".PlaylistManager.";
    static final String ACTION_CANCEL = IntentSourcePrefix +
            ".PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = IntentSourcePrefix +
            ".PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = IntentSourcePrefix +
            ".PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = IntentSourcePrefix +
            ".PlaylistManager.action.LOAD";

    private static final String BROADCAST_PREFIX = IntentSourcePrefix +
            ".PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX +
            "ERROR";

    private static final String EXTRA_FILENAME = ExtraPrefix +
            ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = ExtraPrefix +
            ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = ExtraPrefix +
            ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = ExtraPrefix +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = ExtraPrefix +
            ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = ExtraPrefix +
            ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Applies only when a LOAD intent carries no max-age extra; 86,400,000 ms = 24 × 60 × 60 ×
     * 1000.
     */
    private static final long MAX_CACHE_LIFE_MILLISECS = 86400000; // default = 1 day

    private static final String STATUS_PREFERENCES_KEY = IntentSourcePrefix +
            ".PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Process-wide playlist shared by every instance of this service and its callers; it is
     * written by notifyPlaylistIsLoaded, notifyPlaylistIsExpanded and setCurrentPlaylist, and read
     * as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the job in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand; the worker checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    public Audioplayer_1590381893_176cb18a32_PlaylistManager() {
        super("Audioplayer_1590381893_176cb18a32_PlaylistManager");
    }


    /**
     * Returns UNKNOWN when the preference file or key is absent; saveStatus stores the enum name,
     * so valueOf maps it back. Any ContextWrapper of the app, such as an Activity, can read it
     * because the preference file belongs to the app.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                ctx.getSharedPreferences(STATUS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREFERENCE_KEY))
            status =
                    PlaylistStatus.valueOf(
                            pref.getString(
                                    STATUS_PREFERENCE_KEY,
                                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because one expand job may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until the first successful load, expansion or setCurrentPlaylist call.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the age test in loadPlaylistFile, which only checks when maxAge >
     * 0, so a file of any age is accepted; the one-day default applies only when this extra is
     * missing.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, ctx, Audioplayer_1590381893_176cb18a32_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
                        0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All result broadcasts from the worker thread go through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any ongoing loading or expanding operations
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its start status before doing any work, so readers of the preference
        // see LOADING, EXPANDING or SAVING while the job runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                MAX_CACHE_LIFE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // Cancellation is checked after the load returns and takes priority, so a
                    // playlist that did load is neither broadcast as loaded nor made current.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        notifyPlaylistIsLoaded(filename, playlist);
                    } else {
                        // the playlist could not be loaded and the status
                        // has already been set; notify the listeners
                        notifyPlaylistIsNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is read once into a local, and its id is kept for the error
                // broadcasts below.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // The four resource ids name parallel string arrays of files, titles,
                    // descriptions and track types; each defaults to 0 when its extra is missing.
                    int playlistFilesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID,
                                    0);
                    int playlistTitlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID,
                                    0);
                    int playlistDescriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int playlistTrackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string is excluded, so a null filename still reads the save
                    // flag; savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }
                    Playlist playlist;
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else {
                        playlist = expandPlaylist(sourcePlaylist, playlistFilesResId, playlistTitlesResId, playlistDescriptionsResId, playlistTrackTypesResId);
                    }
                    // A CANCEL that arrives while addTracks runs shows up through the expander
                    // itself.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The player service receives the expanded playlist here, which becomes
                        // current in notifyPlaylistIsExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        notifyPlaylistIsExpanded(playlist);

                        // now save the expanded playlist if requested
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports its own errors for a null playlist or
                // a null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, onStartCommand has already set the
                // cancelled flag and stopped the service
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a job still running on the worker instead of waiting behind it; the CANCEL
            // intent later reaches onHandleIntent, where nothing is done.
            if (ACTION_CANCEL.equals(action)) {
                // flag the cancellation and stop any running load or expansion
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which job failed and how, for example CANCELLED_LOADING
        // against ERROR_LOADING; filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void notifyPlaylistIsNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
        // itself failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void notifyPlaylistIsExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist on this
        // broadcast sees the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void notifyPlaylistIsLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and passes the age test;
     * AudioService is told of it before the caller broadcasts.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // now is taken before loading, so the time spent loading is not counted in the age.
            long now = System.currentTimeMillis(); // to calculate
                                                        // cache age
            loader.load(this, filename);
            // A failed loader at this point yields null without a new status, leaving LOADING in
            // place for the not-loaded broadcast.
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            // check if the file is within the desired max age (1 day, by
            // default)
            long age = now - loader.timestamp;
            // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
            // 90,000,000 exceeds maxAge, so the status becomes STALE and null is returned; a
            // timestamp later than now gives a negative age and is also STALE.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the general one to yield NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so onDestroy sees a save in
     * progress. A null playlist, a null or empty filename or an IOException each fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds a new playlist with the source's id and title from four parallel string arrays, and
     * returns null when the source playlist or resources are null. The expander is stored in the
     * field before addTracks, so a CANCEL can reach it while it works.
     */
    private Playlist expandPlaylist(Playlist playlist, int fileResId, int titleResId, int descResId, int typeResId) {
        Playlist expandedPlaylist = null;
        Resources res = getResources();
        //noinspection ConstantConditions
        if (playlist != null && res != null) {
            // make the expander
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander == null)
                return expandedPlaylist;
            String[] files = res.getStringArray(fileResId);
            String[] titles = res.getStringArray(titleResId);
            String[] descriptions = res.getStringArray(descResId);
            String[] trackTypes = res.getStringArray(typeResId);
            // copy the source playlist's folder, modes and owner
            expander.assetPath = playlist.folder;
            expander.shuffleMode = playlist.shuffleMode;
            expander.repeatMode = playlist.repeatMode;
            expander.ownerClassName = playlist.ownerClassName;
            // do the expanding
            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
        }
        return expandedPlaylist;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcasts read status.name(); commit then writes
        // synchronously, so a readStatus call right afterwards sees the new value.
        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref =
                getSharedPreferences(STATUS_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
