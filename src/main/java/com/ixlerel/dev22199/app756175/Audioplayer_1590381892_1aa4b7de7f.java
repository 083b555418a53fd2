/*
 * Shows a list of audio tracks with transport controls, and keeps that list, a bound AudioService
 * and a bound AudioCacheService in step. The playlist is either built at once from resource arrays
 * or handed to the playlist manager service, whose result comes back as a local broadcast that
 * PlaylistManagerReceiver installs in the `playlist` field. Playback state flows the other way:
 * AudioService broadcasts state, position, title and error changes, and AudioServiceReceiver
 * updates the seek bar, times, title and play/pause buttons from them. Binding and receiver
 * registration happen in onStart and are undone in onStop, so every service call checks the
 * service reference for null first. Shuffle and repeat modes are stored in shared preferences and
 * read back on each use. Ringtone actions pass a write-settings check and a storage-permission
 * check before reaching SetRingtoneService.
 */
package com.ixlerel.dev22199.app756175;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, row-click and row-context-menu listeners so that both the control buttons
 * and PlaylistAdapter2 report user actions back to this activity.
 */
public class Audioplayer_1590381892_1aa4b7de7f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Intent extra key for the player type; every intent built here sends the value 0 under it.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE";

    private static boolean defaultFlag = true;
    private static final String CATEGORY = "Audio";
    /**
     * Builds the analytics event name from CATEGORY, so "Audio" becomes "audio_event".
     */
    private static String buildEventName() {
        return CATEGORY.toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is true for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    private AdLoader cacheBinding;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as the bind has
     * been requested, not only after the connection arrives.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Blocks a second bindService call in the window after binding is requested and before
     * onServiceConnected runs; onStop resets it.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * -1 means not yet set; onCreate fills it with the app-name resource id that the share actions
     * use for their fallback text.
     */
    int sourceId = -1;
    /**
     * These four flags decide which context-menu entries are added and which selections are acted
     * on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;
    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean timeVisibleToggle = false;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    /**
     * Created when the activity is constructed, so its posts run on the main thread; lookup
     * callbacks use it to update dialogs.
     */
    private final Handler uiHandler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Mirrors the last text passed to setTrackTitle. It is compared with the no_track string to
     * decide whether the title may be replaced or blanked, and it is saved across recreation.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission
     * answer; -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row that the pending ringtone action applies to; cleared to -1 together with
     * pendingPermissionRequest.
     */
    private int pendingItemIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index taken from the AutoPlayTrack extra of the start intent, -1 for none. It is used
     * and reset once both the playlist and the audio service exist.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Whether the track resources need expanding through the playlist manager rather than being
     * built directly; saved across recreation.
     */
    private boolean playlistIsExpandable;

    /**
     * Track-info dialog state. These fields are written to the saved-instance bundle and read back
     * in onCreate so the dialog can be shown again after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null while the progress dialog with id 3 is up.
     */
    AudioItem gettingTrackItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned a null result; the info dialog does not
     * look that stream up again while it stays equal to this value.
     */
    volatile String lastBadHtml;
    /**
     * The one cache pass that may be running; syncCache cancels it before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private static ParentChecker themeChecker = new ParentChecker();
    private boolean inBackground;
    private Toast statusToast = null;
    /**
     * Replaced by applyToolbarColors during onCreate; shared by the play controls and the shuffle
     * and repeat indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Contains the audio service's current playlist or the new one we're about to have the audio service start playing.
    private Playlist playlist;

    // Getting notifications from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives local broadcasts from AudioService.
         *
         * @param context The context receiving the notification.
         * @param intent The intent describing the action to take and data to help do the job.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts from AudioService arrive here. Only the action string decides which
            // branch runs.
            String action = intent.getAction();

            // Any broadcast is ignored unless the service is bound and plays this screen's
            // playlist, so another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws if the extra is missing or is not a state name, so the
                // service must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                switch (state) {
                    // A new track is loading: show its title, show the pause button, end any
                    // blinking and reset the shown position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true only shows the pause button when isPlayingCurrentPlaylist
                        // also holds.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // updateSeekAndTitle sets the seek range, position and times and starts the
                    // once-a-second progress updates.
                    case Playing:
                        updateSeekAndTitle();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The current time blinks while paused and stays steady in every other state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // The title is blanked on stop unless it already shows the no_track message,
                    // which stays visible.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show each track's playing state, so every state change redraws the whole
                // list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only touch the seek bar and current time; they are skipped
                // after onStop has cleared seekBar.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. Any other text is replaced by an
                // empty string while the service is stopped, unless the title currently shows
                // no_track.
                String text = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are picked up through the state broadcasts.
            } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the track title.
                String msg = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both are
     * received without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report.
            } else if ("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because afterwards the comparison would
                // be against the new playlist. It is true when the service has no playlist or
                // holds the same one as this screen.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap and applied to the loaded playlist, so a loaded
                // file keeps the modes the screen is using now rather than the ones stored with
                // it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static; null means there is nothing
                // to install and the broadcast is ignored.
                Playlist loadedPlaylist = Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the list is redrawn so the new playlist's current index already
                    // points at the track the service is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the installed playlist back to storage through the manager's save
                    // action.
                    savePlaylist();

                    // The audio service may be playing one of our tracks but the playlist
                    // containing it may have changed. Hand it the new version.
                    if (isPlaying) {
                        // Gives the service the new version so later next/previous steps use the
                        // updated contents.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the seek bar and title now that the current playlist may have
                    // changed.
                    updateSeekAndTitle();

                    // Blink the time if our playlist is paused.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The audio service may be playing one of our tracks but the playlist
                    // containing it may have changed. Hand it the new version.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner never outlives the expand
                // job.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved.
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown name; only ERROR_EXPANDING has an effect, which is
                // to stop the refresh spinner.
                String statusString = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Manage onboard audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service; the code below checks audioService
            // for null before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekAndTitle(); // resume timer shut off by rotation

            // Resumes blinking for a paused track of this playlist, since onStop may have stopped
            // the updates.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // See if the service and UI need to get together on a playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service isn't playing anything at present,
                    // Just give it the local playlist.
                    audioService.setPlaylist(playlist);

                    // The audio service isn't playing anything, so start with zeroth track.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service and UI are both playing the same playlist; take the service's copy.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A start-intent autoplay that arrived before the service was bound is carried out
                // here and then cleared, so it runs only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Refresh the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    // Manage onboard audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cache service arrives through the same ServiceBinder type as the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Selects the cache data file, asks for the screen-specific cache file to be deleted,
            // then starts a cache pass, which needs audioCacheService to be set.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestDelete("Audioplayer_1590381892_1aa4b7de7f_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Marks the cache service as gone so onStart binds it again.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Reconciles cache entries with the playlist on a background thread: it checks that files
     * exist, clears stale download and playing marks, and marks the service's current track as
     * playing, streaming or paused. The owner must be set before execute; the result reports
     * whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1590381892_1aa4b7de7f owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without both a playlist and the cache service the pass changes nothing and returns
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // When file checks are off, each verify condition fails, so every pinned entry
                // becomes unavailable and every DOWNLOADED entry goes back to NONE.
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean processQueue = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // We have track information from the service.
                    boolean uiPlaylistIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is used, so no row
                    // here counts as now playing.
                    AudioItem nowPlayingItem = uiPlaylistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();

                    // isCancelled is checked on each item so that a cancel from syncCache or
                    // onStop ends the loop early.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        final AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                            if (owner.audioCacheService.hasItem(uri)) {
                                // This is in the cache.
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned entry stays available only when file checks are on and
                                // its file exists on disk.
                                if (cacheItem.pinned) {
                                    // Pinned items without a verified file on disk get unpinned.
                                    if (!(verifyFiles && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // This state indicates that we think we should have a file on
                                    // disk. If there's no verified file on disk, change this state back to NONE.
                                    if (verifyFiles && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Read from the entry fetched above, before any setState calls
                                // made in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable tracks that are not live streams.
                                if (processQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Whatever is marked as playing must be what the audio service holds.
                                    if (!uiPlaylistIsPlaying || !isNowPlayingItem) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Our playlist is playing and the service is playing or paused on the current track.
                            if (uiPlaylistIsPlaying && isNowPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not available.
                    final int count = owner.playlist.size();

                    for (int j = 0; j < count && !isCancelled(); j++) {
                        final AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;

                            if (owner.audioCacheService.hasItem(uri)) {
                                // This is in the cache.
                                final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Pinned
                                    if (!(verifyFiles && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setAvailable(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If there's no verified file on disk, change this state back to NONE.
                                    if (verifyFiles && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed into the Boolean that onPostExecute casts back.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            // Runs on the main thread; the list is redrawn only when an entry changed and the pass
            // was not cancelled.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                // Something in the cache was marked incorrectly.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    // Runs a new cache pass over the playlist, in place of one still running.
    private void syncCache() {
        // A running pass is cancelled rather than reused, and a new task is created because an
        // AsyncTask instance can only be executed once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Each tick flips the current-time label's visibility; startBlinking and stopBlinking turn the
     * ticks on and off.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Ticks alternate, so with the toggle false the label hides, and on the next tick
                // it shows again.
                currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = ! timeVisibleToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service's position and reposts itself every
     * 1000 ms while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the update chain once the service reference has been cleared in onDestroy.
            if (audioService == null) return;

            if (seekBar != null) {
                final int progress = audioService.getPosition();

                // A position of -1 shows "0:00" rather than a formatted time.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // While playing, repost to update again in a second.
                if (audioService.isPlaying()) {
                    // The chain ends once playback stops or seekBar has been cleared by onStop.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Configure all static elements and start ad fetch.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590381892_1aa4b7de7f_activity_title);

        // Set up music controls, if available, and add handlers.
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; an inflated id of -1 leaves the inflated
        // layout's own id in place, and the stub is hidden if inflation returns null.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields so updatePlayPauseButtons can swap their visibility
        // later.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is expected to exist; many later methods call recyclerView without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppUtils.getAppNameResId(this);
        }

        boolean loadedSavedState = false;

        // Restore anything previously saved.
        if (savedInstanceState != null) {
            // Becomes true when the info dialog was showing or a lookup was in progress; it then
            // forces the saved playlist to be loaded with a maximum age of zero.
            loadedSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadedSavedState;
            // The key must stay identical to the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                loadedSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writes the restored title into the view at once, before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle start intent, if any.
        Intent intent = getIntent();
        if (intent != null) {
            // Row to start playing once both the playlist and the service exist; -1 when there is
            // none.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new job is started; the running
        // job's broadcast supplies the playlist.
        boolean isCacheReadInProgress = Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.isLoadingOrExpanding(this);

        if (!isCacheReadInProgress) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381892_1aa4b7de7f_track_types, R.array.Audioplayer_1590381892_1aa4b7de7f_track_files);
            if (playlistIsExpandable) {
                // Load the saved expanded playlist, or expand it again if it's too old.
                needRefreshAction = true;
                // Maximum age in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day; it is
                // zero when dialog state is being restored.
                loadPlaylist(showingTrackInfo || loadedSavedState ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Audioplayer_1590381892_1aa4b7de7f/playlist_0";
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this,
                        R.array.Audioplayer_1590381892_1aa4b7de7f_track_files,
                        R.array.Audioplayer_1590381892_1aa4b7de7f_track_titles,
                        R.array.Audioplayer_1590381892_1aa4b7de7f_track_descriptions,
                        R.array.Audioplayer_1590381892_1aa4b7de7f_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                // Build using current settings of shuffle and repeat since they may have changed in a prior run.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Sets or updates the adapter, starts a cache pass and runs any pending autoplay.
                refreshPlaylistView();
            }
        } else {
            // A playlist job is already in progress; its result arrives through the playlist manager receiver.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381892_1aa4b7de7f_track_types, R.array.Audioplayer_1590381892_1aa4b7de7f_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Shows the refresh spinner while an expand job is still running.
            if (Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fetch ads.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader2.loadContentAd(this, contentLayout);

        // Records the display rotation at creation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the active color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );

        // The item under lookup is saved so onCreate can tell that a lookup was in progress.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description scroll position is read only while the info dialog is open; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    // Bind to the audio service and subscribe to its broadcasts.
    @Override
    public void onStart() {
        super.onStart();

        // Get current player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action intent
        // carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.ixlerel.dev22199.app756175.audio.action.START",
                    null, // URI
                    this, // context
                    AudioService.class
            );

            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The result of bindService is stored directly as the bound flag.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and clears
        // the field, so each start registers a single instance.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls, which may be stale after a rotation or after returning to the
        // screen.
        updateSeekAndTitle(); // resume timer shut off by rotation
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: an EXPANDED status triggers a new expand, a SAVED
        // status reloads with a one-day maximum age, and any other status does nothing.
        if (playlistIsExpandable) {
            AdLoader2.refresh();
            PlaylistStatus status = Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, player state and current track so restoreListScroll can
        // return to the same place.
        saveListState();
        inBackground = false;
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system screen with request
     * code 50; any other answer or a cancel drops the pending action.
     */
    private void requestWriteSettingsPermission(int callerType, int itemIndex) {
        pendingPermissionRequest = callerType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Go to the system settings screen; the result comes back in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Directs the settings screen to this application's own package.
                                intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission.
        if (requestCode == 50) {
            // Access is checked again with canWriteSettings rather than through resultCode.
            if (canWriteSettings()) {
                // Permission has been granted.
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                // User doesn't want to grant permission.
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate for ringtone actions: storage permission. requestCode 1, 2 or 3 serves both as
     * the permission request code and as the action type, so group 2 leads to code 2 and then
     * TYPE_NOTIFICATION in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;

        // Without storage permission the request is made and the method returns; the action then
        // continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                // Explain why the permission is needed and let the user choose Yes or No.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener receives both dialog buttons, so which tells
                                // them apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button - request WRITE_EXTERNAL_STORAGE.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1590381892_1aa4b7de7f.this, // must be an Activity
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
            return;
        }

        // Permission has already been granted.
        switch (requestCode) {
            case 1: setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    // If the app has something pending, and if it has permission to write to external storage,
    // this will send the requested operation to a service.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // Request codes 1, 2 and 3 match the ringtone, notification and alarm actions started from
        // setRingtoneWithPermission.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }
        // Cleared after every answer, granted or not, so a stale index cannot be reused.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    // Hand the selected track to a service that applies it as a ringtone, notification or alarm sound.
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, index valid, not a live stream, and
        // a phone for ringtones; each failure shows its own toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // This is a live stream. It's not available for setting a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // still proceed on devices without a phone.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist's folder and the
                            // ringtone type; its outcome comes back as a local broadcast.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Undo the binding and receivers; onStart() restores them if the activity comes back.
    @Override
    public void onStop() {
        super.onStop();

        // Pending changes to an expandable playlist are saved unless the manager is already saving
        // or expanding.
        if (playlistIsExpandable && !Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.isSavingOrExpanding(this)) {
            // Keep any changes to the expanded playlist.
            savePlaylist();
        }

        // Stops the background cache pass, since it uses the services that are unbound next.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // bindRequested is reset with the bound flag so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and cleared so onStart registers new ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that later updates look the views up again; clearing seekBar also ends the
        // progressRunnable chain.
        trackTitleView = null;
        seekBar = null;

        // Spinner state is not kept across stop; the reload in onRestart starts it again if
        // needed.
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share entry is always shown as a toolbar action when sharing is enabled, and is
        // removed otherwise.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Check the shuffle and repeat items that match the current modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries matching the current modes; SEQUENTIAL checks shuffle_mode_off
        // and any other mode checks shuffle_mode_on.
        int id;

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {

                // ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and OFF
                // or anything else leaves repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:  id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names listed in a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        // Fetch ads.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdLoader2.loadContentAd(this, contentLayout);
    }

    @Override
    public void onClick( View v ) {
        if (v == null) return;

        // Play gives the service this screen's playlist and starts the play action at the
        // playlist's current index, or 0 when there is no playlist.
        if (v.getId() == R.id.play) {
            // This button always starts playing the current item.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this, /* context */
                        audioService.getClass()
                );
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            // Pause the current item.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, /* context */
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            // Stop the current item.
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, /* context */
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this, /* context */
                    audioService.getClass()
                );
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audioplayer_1590381892_1aa4b7de7f.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this, /* context */
                        audioService.getClass()
                );
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audioplayer_1590381892_1aa4b7de7f.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                } break;

                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                } break;

                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                } break;

                default:
                    break;
            }
        }
    }

    // Start playing the selected track.
    @Override
    public void onItemClick( int itemIndex ) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (itemIndex < 0) return;

        playTrackAt(itemIndex);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry is added with its group id naming the action (1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info) and its item id set to the row index, which
        // onContextItemSelected reads back; the alarm entry on row 5, for example, has group 3 and
        // id 5.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is added only on devices with telephony.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id carries the playlist row it applies to.
        final int groupId = item.getGroupId();
        final int itemId = item.getItemId();

        // Pass on if not recognized.
        if (itemId == -1) return super.onContextItemSelected(item);

        // Ringtone actions first need write-settings access; with it they go to the
        // storage-permission step, and without it the user is asked first.
        switch (groupId) {
            case 1:
                // ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                // Set as notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                // Set as alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // Sharing sends plain text built from the row's title, artist, album, year and a
            // shareable URL; if that text is empty the app name is used.
            case 4:
                // Share this audio item as text.
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            String description = buildNowPlayingText(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                            }
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the lookup.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track and starts it once the download finishes. A pending service
            // intent with the play action, row index, playlist id, manager prefix and title is
            // handed to the cache service, together with a second pending intent that loads the
            // saved playlist.
            case 11:
                // download and play track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Add a download request that starts playback when done.
                        int requestCode = IdGenerator.next();
                        String playlistId = playlist != null ? playlist.id : null;

                        // The pending intent may go off after this activity is gone, so it
                        // carries small tokens the audio service can use to find the playlist again.
                        final String titleExtra = audioItem.title;

                        Intent startAutoplayIntent = new Intent(
                                "com.ixlerel.dev22199.app756175.audio.action.PLAY",
                                null,
                                Audioplayer_1590381892_1aa4b7de7f.this, /* context */
                                AudioService.class
                        );

                        startAutoplayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", itemId);
                        startAutoplayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (playlistId != null) {
                            startAutoplayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlistId);
                        }
                        startAutoplayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.getActionPrefix());
                        if (titleExtra != null && !titleExtra.isEmpty()) {
                            startAutoplayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", titleExtra);
                        }

                        Intent playlistLoadServiceIntent = Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.createLoadIntent(this, "Audioplayer_1590381892_1aa4b7de7f_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadServiceIntent, 0);
                        startAutoplayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, startAutoplayIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same autoplay
                            // pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audioplayer_1590381892_1aa4b7de7f.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay off; limited to downloadable tracks that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    // download item
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService == null) {
                            downloadIntent = new Intent(
                                    "com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download only happens while the cache service is bound.
            case 13:
                // remove from cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // play item
                playTrackAt(itemId);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; both first reset the start position and turn auto-resume off.
            case 16:
                // pause item
                if (audioService != null && playlist != null) {

                    boolean uiPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (uiPlaylistIsPlaying && playlist.isCurrentIndex(itemId)) {
                        // This is the currently playing track.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this, /* context */
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;

            case 17:
                // stop item
                if (audioService != null && playlist != null) {

                    boolean uiPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (uiPlaylistIsPlaying && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this, /* context */
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;

            // Resetting seeks to zero when the row is playing and sets the cached progress to
            // zero, then redraws the list only when something changed.
            case 18:
                // reset cached item
                boolean didSomething = false;
                if (audioService != null && playlist != null) {
                    boolean uiPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (uiPlaylistIsPlaying && playlist.isCurrentIndex(itemId)) {
                        // The service is playing the track that we're resetting.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        didSomething = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            didSomething = true;
                        }
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting the cached file goes through the bound cache service when present, or
            // otherwise starts the service with a DELETE intent.
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.ixlerel.dev22199.app756175.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true; unknown groups return from the default case above.
        return true;
    }

    /**
     * Reads the activity's own preferences file and scrolls to the saved first row, or row 0 when
     * nothing was saved.
     */
    private void restoreListScroll() {
        // Restore any last heading position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is
     * stored instead. commit writes synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) {
                listIndex = 0;
            }

            // Save last state of heading list in a preference.
            SharedPreferences preferences = Audioplayer_1590381892_1aa4b7de7f.this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service counts as having a phone; otherwise PHONE_TYPE_NONE means there
     * is none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager == null ) {
            // Just assume it's there.
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 no runtime check exists, so access is assumed; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Handle runtime permissions
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Returns the user-facing name of a RingtoneManager type for the error toasts; any other type
     * throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Without a refresh item the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner when the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Load the last saved playlist, or have it rebuilt if it's older than maxTime.
    private void loadPlaylist(long maxTime) {
        // Asks the playlist manager service to load the saved JSON playlist with the given maximum
        // age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.action.LOAD", null, this, Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381892_1aa4b7de7f_playlist.json");

        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);

        startService(intent);
    }

    /**
     * Stores a base playlist with the current modes in the manager, then asks the manager to
     * expand the four resource arrays and save the result; PLAYLIST_EXPANDED or ERROR reports
     * back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audioplayer_1590381892_1aa4b7de7f/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        // Keep the current repeat and shuffle modes.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = this.getClass().getName();

        // The base playlist is placed in the manager's static before the service is started.
        Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_files);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_titles);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_descriptions);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_types);

        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381892_1aa4b7de7f_playlist.json");
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    // Establish the playlist and hand it over to an adapter
    private void refreshPlaylistView() {
        // Installs the playlist in the adapter, creating the adapter on first use, then restores
        // scroll, runs a cache pass and handles any pending autoplay.
        if (recyclerView == null) return;
        // Set up the list view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter2(
                            this,
                            this, /* ItemClickListener */
                            this, /* ContextMenuListener */
                            playlist,
                            R.layout.audio_list_row_audioplayer_1590381892_1aa4b7de7f
                    )
            );
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        syncCache();

        // If an autoplay has been pending, start it now.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds before ||, so autoplay runs when the service is stopped, or when it is
                // paused on a different list; paused on this same list does not restart it.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    // Stopped or Paused but not on the same list.
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The pending request is cleared even when it was not acted on, so it never fires
                // later.
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    // Stopped or Paused but not on the same list.
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev22199.app756175.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since loading falls back to OFF when the key is missing, the
     * playlist and service fallbacks run only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The manager reads the playlist from its static, so it is stored there before the SAVE
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_1aa4b7de7f.PlaylistManager.action.SAVE", null, this, Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381892_1aa4b7de7f_playlist.json");
        Audioplayer_1590381892_1aa4b7de7f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE only changes the tint to the active color; SEQUENTIAL and any other mode also reset
     * the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                  shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                  break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is reshuffled when shuffle turns on. The service's playlist gets the same
     * mode and is shuffled only when its order differs from the local one, or when there is no
     * local playlist. The mode is then saved, shown and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String shuffleModeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the saved preferences,
     * in that order, before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String repeatModeName = mode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    // Hand a freshly loaded playlist to the audio service, keeping the playing track selected if it is still in it.
    private void syncServicePlaylist(Playlist playlist) {
        // Works on the parameter, while the match test uses the field; both callers pass the
        // field, so they are equal. A service playlist from another source is left untouched, and
        // no handover happens.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Same source, possibly new content. Point the new playlist at the playing item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the index of the audio service's current item in the new playlist.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = playlist.indexOf(playingItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so its rows draw
                // correctly.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
        }
    }

    /**
     * Clears the lookup markers and, on the main thread, closes the progress dialog, fills the
     * info fields and opens dialog 2. A null or empty result gives only the item title and an
     * empty stream section.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String nl = System.getProperty("line.separator");
                    if (result != null && result != LookupResult.empty()) {
                        // With a song title the heading is the item title, two line breaks, then
                        // the song title, for example "Radio" then "Tune" on separate lines.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak and maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = (getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate)
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or the URL recorded after the last failed stream lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound, a local playlist exists and both refer to the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    // True when the cache has a file on disk for the given cache name.
    private boolean isCacheFilePresent(String cacheName) {
        // Requires a bound cache service and a non-empty name; the file path comes from the cache
        // service.
        return audioCacheService != null && cacheName != null && cacheName.length() > 0
                && new File(audioCacheService.getCacheFilePath(cacheName)).exists();
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, so title "T" with
     * artist "A" and year "Y" gives "T (A, Y)". A shareable URL is appended after a space. With no
     * title only the URI is used, and the result is wrapped in the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist && hasAlbum && hasYear) title += artist + ", " + album + ", " + year;
                    else if (hasArtist && hasAlbum) title += artist + ", " + album;
                    else if (hasArtist && hasYear) title += artist + ", " + year;
                    else if (hasAlbum && hasYear) title += album + ", " + year;
                    else if (hasArtist) title += artist;
                    else if (hasAlbum) title += album;
                    else if (hasYear) title += year;
                    title += ")";
                }

                if (item.hasShareableUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                nowPlayingText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Selects the row locally, then, when the row exists in the adapter and the service is bound,
     * hands over the playlist and starts the play action for that index.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                // Hand the audio service our current copy of the playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // Cleared so the next title update looks the view up again.
                trackTitleView = null;

                // If the connection has been lost, it is bound again with the same play intent.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekAndTitle();
                }
            }
        }
    }

    // Put up the play or pause button, depending on the service state of play.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only when playing and the service
        // holds this screen's playlist.
        boolean playIt = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playIt) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playIt) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it.
     */
    private void updateSeekAndTitle() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without our playlist playing, the controls are disabled and reset to zero and
            // no_track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet
                    // or the title shows no_track or is unset.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position -1 shows as zero; otherwise it sets both the bar and the current
                    // time.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Starts the once-a-second update chain while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags made by the user seek, and only on our playlist; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * checks stay in step.
     */
    private  void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called while the activity is being recreated for a configuration change.
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking is stopped only when the time view is known, and the label is left visible so it
     * never stays hidden after a pause.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is found on first use and cached for later calls.
     */
    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView!= null) {
            totalTimeView.setText((totalTimeString));
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; dialog 3 is the progress spinner shown during a lookup.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = textEntryView;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                dialog = builder.create();

            } break;

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling stops the running lookup and drops the progress dialog so it
                        // is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the stored fields; a section with no text is hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                showInfoSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
                showInfoSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
                showInfoSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
                showInfoSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);

                // The scroll position is applied after layout by posting to the scroll view, and
                // only when a description is shown.
                if (showInfoSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text)) {
                    // Restore the last scroll position of the description.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup matching the item: a stream query for live streams,
            // metadata from the file descriptor for assets, and a remote lookup otherwise.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose last lookup failed is not queried again and goes
                    // straight to an empty result.
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(LookupResult result) {
                                // A null result records this stream as failed before the dialog is
                                // shown.
                                if (result == null) {
                                    // Don't ask this stream again until another one is tried.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, LookupResult.empty());
                    return;
                }

                gettingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // Metadata with no title falls back to the item's own title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path: folder "music" with URI "a.mp3" gives "music/a.mp3"; a null
                        // or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // With no item to look up, the progress dialog is simply removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Shows a heading, line and text of the track info dialog when there is text, hides them otherwise.
    // Returns true when the text view was filled in.
    private boolean showInfoSection(String text, int headingId, int lineId, int textId) {
        // Expects trackInfoView to be set; onPrepareDialog calls this only after checking it.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;

        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            if (hasText) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return hasText && textView != null;
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped so late callbacks and updates
        // find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true without reaching the base class; items marked not consumed are
        // passed on.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat items are handled only with a playlist present; otherwise they go to the
                // base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;

                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                switch (item.getItemId()) {
                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;

                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                }

                // Shuffle items are applied here and then also passed to the base class.
                setShuffleMode(shuffleMode, null);
                // The base class also sees the shuffle selection.
                consumed = false;
                break;

            case R.id.share:
                String nowPlayingText = "";

                // With a track in the service, the text is listening_to plus the service's title
                // (skipped when it is no_track) plus a shareable URL; without one it is built from
                // the local playlist's current item, and the app name is the final fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audioplayer_1590381892_1aa4b7de7f.this, sourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                break;

            case R.id.stop:
                // Stop playing.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, /* URI */
                            this, /* context */
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // Save the list state and rebuild the playlist.
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381892_1aa4b7de7f_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // -1 means no light color was found; the dark color is still passed on.
        if (lightColor != -1) {
            toolbarColor = lightColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkColor);
    }

    private void applyToolbarColors(int darkColor) {
        // -1 takes the active color from the primary color of the toolbar theme, if the attribute
        // resolves. The inactive color starts equal to it and is then replaced by the theme's
        // secondary color when available.
        if (darkColor == -1) {
            final int activeColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (activeColorAttr != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, activeColorAttr));
            }
        } else {
            this.activeColor = darkColor;
        }

        this.inactiveColor = this.activeColor;

        final int colorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, colorAttr), this.activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out in the inactive color.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A single lazily created Toast is reused for each status message; empty or null messages show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * OK and Cancel both call okListener, which switches on which; dismissing the dialog in other
     * ways calls cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setNegativeButton(android.R.string.cancel, okListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }
}
