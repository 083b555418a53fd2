/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action of each queued intent. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is...Expanding helpers. Each outcome is announced by a local broadcast
 * carrying the status, file name or playlist id. A loaded or expanded playlist is kept in a static
 * field that later expand and save requests read, so those need an earlier load or a
 * setCurrentPlaylist call. Cancel intents are acted on in onStartCommand on the main thread,
 * before queuing, by flagging the running loader or expander.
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

public class Audioplayer_1590381892_1aa4b7de7f_PlaylistManager extends IntentService {
    /**
     * Besides prefixing actions and broadcasts, this string is also the name of the private
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev22199.app756175.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    public static final String FILENAME_EXTRA = EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * Only the fallback handed to getString; readStatus still returns UNKNOWN whenever the key is
     * absent.
     */
    private static final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();

    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String STATUS_EXTRA = EXTRA_PREFIX + ".extra.STATUS";

    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * When this extra is absent, a load uses a one-day limit (1000 * 60 * 60 * 24 = 86,400,000
     * ms); zero or a negative value accepts a file of any age.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    private static final String PREF_STATUS = "STATUS";

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the last loaded or expanded playlist outlives each service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1590381892_1aa4b7de7f_PlaylistManager() {
        super(Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the max age to 0, so a load started this way accepts a saved playlist however old it
     * is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, fileName);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; otherwise the stored name,
     * which saveStatus writes with name(), is turned back into the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            final String statusName = preferences.getString(PREF_STATUS, DEFAULT_STATUS);
            if (preferences.contains(PREF_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts from this service go through this manager, so they reach only receivers
        // in the same process.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during a save so the write can finish, while a pending or
        // running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
                // A missing or empty file name sets ERROR_LOADING and sends an error broadcast
                // without touching the loader.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // By now loadPlaylist has set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING after a failed read. A null playlist therefore reports that
                    // status, e.g. a two-day-old file under the default limit is broadcast as not
                    // loaded with status STALE.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        } else if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancel overwrites whatever status loadPlaylist recorded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                // Expanding works on the current playlist, so it fails with ERROR_EXPANDING when
                // nothing has been loaded or set.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids must be supplied; an absent extra yields 0.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    // A null file name passes this test, so with the flag set savePlaylist is
                    // still called and ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    // cancelled is only ever set to true, in onStartCommand, so once set it stays
                    // true for this service instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title here, and the folder, shuffle mode,
                            // repeat mode and owner class below, so the built playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                // These four arrays are passed to addTracks in the same order as
                                // the four extras are read.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.assetPath = playlist.folder;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                this.expander.ownerClassName = playlist.ownerClassName;
                                final Playlist.PlaylistExpander playlistExpander = expander.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = playlistExpander.build();
                            }
                        }
                    }
                    // Checked again after build() returns, because a cancel may have arrived
                    // while it was running.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the broadcast and the static field all carry the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, after the expanded broadcast has already gone out.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here also keeps onDestroy from cancelling the loader while the
                // save runs.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Creates a new loader each call and stores it in the field so onStartCommand and onDestroy
     * can cancel it. Returns null for a cancelled, failed, stale, missing or unreadable file.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is measured from just before the load, e.g. now 100,000,000 minus timestamp
                // 20,000,000 gives 80,000,000 ms, within the one-day default, so the playlist is
                // read. A timestamp in the future gives a negative age and STALE unless the max
                // age is zero or less.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without changing the status, so it stays
                // LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long fileTimestamp = loader.timestamp;
                    final long age = now - fileTimestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale ones are never
                        // read.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so a cancel during the write flags
     * this saving loader.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty file name, or an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds the broadcasts, and commit writes the preference synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(final String preferenceName, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status comes from the field; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
