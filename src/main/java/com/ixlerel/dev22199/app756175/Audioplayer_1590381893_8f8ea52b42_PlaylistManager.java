/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast whose action is getActionPrefix() plus
 * a broadcast suffix. Every step goes through setStatus, which keeps the status in a field and
 * also writes it to shared preferences, so the static readStatus helpers can answer from any
 * context without a service reference. EXPAND and SAVE work on whatever getCurrentPlaylist holds,
 * which a successful load or expand sets, as does setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, by setting volatile flags that the worker thread checks.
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

public class Audioplayer_1590381893_8f8ea52b42_PlaylistManager extends IntentService {

    // intent actions
    private static final String ACTION_LOAD = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.action.CANCEL";

    // notification intent actions (appended to the action prefix)
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";


    // intent extras
    private static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";

    // status preferences
    private static final String PREFS_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager";
    /**
     * Only key written to the PREFS_NAME file; setStatus writes it and readStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate and used by every broadcast method; LocalBroadcastManager delivers only
     * within this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these on the worker thread; each load and each save creates a new loader, so a
     * cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent; the LOAD branch checks it after loading and the
     * EXPAND branch checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded copy it into
     * EXTRA_STATUS, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance; written when a load or expand is
     * broadcast and by setCurrentPlaylist, and read by other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1590381893_8f8ea52b42_PlaylistManager() {
        super("Audioplayer_1590381893_8f8ea52b42_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND with EXTRA_SAVE_AFTER_EXPANDING passes through EXPANDING and then SAVING, so both
     * count here.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the saving loader from savePlaylist,
        // so it is left to finish; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, i.e. 24 hours, when the extra is absent;
                // createLoadIntent passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loadPlaylist returns, so a cancel arriving during the load
                    // replaces the stored status with CANCELLED_LOADING even if a playlist was
                    // read; a cancelled expander from an earlier EXPAND also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and also a
                        // loader that was cancelled or failed, in which case the status stays
                        // LOADING; the broadcast carries that status.
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist the job ends as ERROR_EXPANDING, with neither
                // filename nor id in the broadcast.
                Playlist orgPlaylist = getCurrentPlaylist();
                if (orgPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = orgPlaylist.id;
                    // Each of these four ids must name a string array resource; getStringArray
                    // throws Resources.NotFoundException otherwise, including for the default 0.
                    final int    resIdFiles        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int    resIdTitles       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int    resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int    resIdTrackTypes   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename          = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this job started ends it here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orgPlaylist.id);
                    } else if (orgPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building, so onStartCommand and onDestroy
                            // can cancel this run.
                            expander = new Playlist.PlaylistExpander(orgPlaylist.id, orgPlaylist.title);
                            if (expander != null) {
                                String files[]    = res.getStringArray(resIdFiles);
                                String titles[]   = res.getStringArray(resIdTitles);
                                String descs[]    = res.getStringArray(resIdDescriptions);
                                String trackTypes[] = res.getStringArray(resIdTrackTypes);

                                // The expanded playlist keeps the original's folder, play modes
                                // and owner; only its tracks are rebuilt.
                                expander.assetPath = orgPlaylist.folder;
                                expander.shuffleMode = orgPlaylist.shuffleMode;
                                expander.repeatMode = orgPlaylist.repeatMode;
                                expander.ownerClassName = orgPlaylist.ownerClassName;
                                playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reaches the expander during addTracks or build wins over the
                    // built playlist, which is then not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, listeners and currentPlaylist all receive the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcastPlaylistExpanded also stores the playlist in currentPlaylist,
                        // so a following SAVE or EXPAND uses the expanded version.
                        broadcastPlaylistExpanded(playlist, playlist.id);
                        // The save runs within this same job on the worker thread, moving the
                        // status to SAVING and then to SAVED or ERROR_SAVING, and it sends its own
                        // broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService queues intents and handles them one at a time, so a CANCEL has to be
            // acted on here, on the main thread, to reach the job running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Requests the service to stop, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it was read and is fresh enough; every other outcome returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // now is taken before load runs, so the time the load takes does not count toward
                // the age.
                long now = System.currentTimeMillis(), age = 0;
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;
                    // With the default limit of 86400000 ms, a file stamped 25 hours ago gives an
                    // age of 90000000, which exceeds the limit, so the result is STALE; a
                    // timestamp later than now gives a negative age and is STALE too. A limit of 0
                    // or less skips this check.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts, and only about a fresh
                    // playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, which keeps
                // NOT_FOUND apart from other read errors.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader that wraps it; a null or empty input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy targets this saving loader
            // rather than an earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * @param pStatus status to handle
     */
    private void setStatus(PlaylistStatus pStatus) {
        // The field is set first and then the preference, so broadcasts in this job and readStatus
        // calls elsewhere see the same value.
        status = pStatus;
        saveStatus(PREF_STATUS, pStatus);
    }

    /**
     * @param name name of preference
     * @param pStatus status to store
     */
    private void saveStatus(String name, PlaylistStatus pStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, pStatus.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast local notification - playlist saved
     * @param filename playlist file name
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local notification - playlist loaded
     * @param playlist loaded playlist
     * @param filename playlist file name
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist already
        // see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local notification - playlist expanded
     * @param playlist expanded playlist
     * @param playlistId playlist id
     */
    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, as in broadcastPlaylistLoaded.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local notification - playlist not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
        // tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local notification - error
     * @param filename file name
     * @param playlistId playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the final status before calling, so EXTRA_STATUS names the failed or
        // cancelled state.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when given, so receivers must handle either being absent.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param playlist set current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that EXPAND and SAVE then work on.
        currentPlaylist = playlist;
    }

    /**
     * Helper function to create LOAD intent
     * @param context parent context
     * @param filename file name
     * @return new intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // getActionPrefix() plus "action.LOAD" equals ACTION_LOAD, so onHandleIntent takes the
        // load branch.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1590381893_8f8ea52b42_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return prefix for intent action and category names
     */
    public static String getActionPrefix() {
        // Must match the part of the ACTION_ constants before "action."; it also starts every
        // broadcast action this service sends.
        return "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.";
    }

}
