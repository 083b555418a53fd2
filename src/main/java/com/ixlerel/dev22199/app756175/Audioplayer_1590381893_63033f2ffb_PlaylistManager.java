/*
 * Loads, expands and saves playlists on a worker thread, one request intent at a time, and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the action: load reads a file
 * and checks its age, expand builds a new playlist from the current one plus four string-array
 * resources and may save it, and save writes the current playlist. The current playlist is kept in
 * a static field that load and expand replace and that expand and save read. setStatus mirrors
 * each phase to SharedPreferences, so the static status helpers work from any ContextWrapper
 * without a service instance. A cancel action is caught in onStartCommand on the main thread, so
 * it can stop the loader or expander while a request is still running.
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

public class Audioplayer_1590381893_63033f2ffb_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name below; extras use EXTRA_PREFIX, which has no
     * Audioplayer segment.
     */
    public final static String PKGPREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.";

    public static String getActionPrefix() {
        return PKGPREFIX;
    }

    /**
     * Shared across service instances and callers; expand and save read it as their input, and a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;


    /**
     * Written on the worker thread and read in onDestroy on the main thread; its name is also the
     * EXTRA_STATUS value in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so onStartCommand on the main thread sees the instance the worker thread is using;
     * savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    public final static String EXTRA_PREFIX = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.";

    public Audioplayer_1590381893_63033f2ffb_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audioplayer_1590381893_63033f2ffb_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status comes from SharedPreferences, so it reflects the last setStatus call even after
     * the service has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1590381893_63033f2ffb_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Falls back to UNKNOWN when nothing is stored yet; stored values come only from setStatus
        // via name(), so valueOf maps them back to the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent would see a cancel only after the current request ends. The intent is
        // still passed to super, so it is queued and later reaches the empty cancel branch.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so load, expand and save requests never overlap.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 86,400,000 ms is 24 hours, used when the extra is absent; 0 or less turns the age
            // check off in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            // A null or empty file name fails at once with ERROR_LOADING, without creating a
            // loader.
            if (fileName != null && !"".equals(fileName)) {
                playlist = loadPlaylist(fileName, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // This is checked after loading because a cancel can arrive mid-load; a cancelled
            // request is reported as an error even when a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, fileName);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

            } else {
                // EXTRA_STATUS carries the reason set in loadPlaylist, for example STALE,
                // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported failure
                // without an exception.
                Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // A local copy, so the base stays the same for the whole expansion even if
            // setCurrentPlaylist is called meanwhile.
            final Playlist currentPlaylist = Audioplayer_1590381893_63033f2ffb_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                int fileResourceId;
                int titleResourceId;
                int descriptionResourceId;
                int typeResourceId;

                // Each resource id is 0 when its extra is missing.
                fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The save runs only when the flag is set and the name is not empty; a null name
                // passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander copies the id, title, folder, shuffle and repeat modes and
                        // owner class name from the current playlist, then adds the tracks from
                        // the four arrays; build returns a new playlist.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(fileResourceId);
                            String[] titles = resources.getStringArray(titleResourceId);
                            String[] descriptions = resources.getStringArray(descriptionResourceId);
                            String[] types = resources.getStringArray(typeResourceId);
                            expander.assetPath = currentPlaylist.folder;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            expander.ownerClassName = currentPlaylist.ownerClassName;
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // The expander can be cancelled from onStartCommand during addTracks or build, so
                // the check follows them.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the expanded playlist built above.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1590381893_63033f2ffb_PlaylistManager.currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at this moment; savePlaylist sets SAVING again
            // itself.
            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // This was already handled in onStartCommand().
        }
    }

    @Override
    public void onDestroy() {
        // An active loader is cancelled only when no save is in progress, so destroying the
        // service does not interrupt a save; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Wraps the playlist in a PlaylistLoader and saves it under fileName. Success sets SAVED and
     * sends the saved broadcast; a null playlist, a null or empty name, or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            try {
                if (loader != null) {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached after invalid arguments or an IOException; the early returns skip it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which phase failed, such as CANCELLED_LOADING or
        // ERROR_EXPANDING; the name and id are added only when non-null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
     * reason in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Returns null with the status still LOADING; onHandleIntent tells a cancel
                    // apart from a failure.
                    return playlist;
                }
                long age = now - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give
                // an age of 90,000,000, which is STALE. A timestamp in the future gives a negative
                // age, which is also stale. With maxAgeMillis 0 the file is always read.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent makes it the
                    // current one.
                    AudioService.onPlaylistLoaded(playlist);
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

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts and onDestroy in this instance; the stored copy serves the
        // static readers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Builds an intent that starts this service to load the content of the given file.
     * The playlist is loaded regardless of its age.
     * @param context the context used to address the IntentService
     * @param fileName the path of the file containing the playlist
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381893_63033f2ffb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // An explicit 0 is needed because a missing extra defaults to 24 hours in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public final static String ACTION_LOAD = PKGPREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PKGPREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PKGPREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = PKGPREFIX + "action.CANCEL";
    /**
     * The broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PKGPREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PKGPREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PKGPREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PKGPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR = PKGPREFIX + "broadcast.ERROR";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Set in the not-loaded and error broadcasts to the status name at send time.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
}
