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
import android.content.res.Resources;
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

public class Audioplayer_1590381893_8f8ea52b42 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    /**
     * Reconciles each playlist item's cache entry with the cache settings, the files on disk and,
     * when the audio service is bound, the service's playback state, then redraws the list if
     * anything was changed. It is created and started only by syncCache, which cancels any earlier
     * run first, and it reaches every field it reads or writes through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by syncCache just before execute; the playlist, audioService and audioCacheService
         * fields are all read through this reference.
         */
        Audioplayer_1590381893_8f8ea52b42 activity;

        /**
         * Returns true when at least one setAvailable or setState call was made, and false when
         * the playlist or the cache service is missing or nothing needed changing. Downloads
         * started for QUEUED entries do not by themselves count as a change.
         */
        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass. streamingAllowed decides whether a cached
                // file on disk counts as available; downloadingAllowed decides whether QUEUED
                // entries are started.
                final boolean streamingAllowed = CacheSettings.isCacheEnabled();
                final boolean downloadingAllowed = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the pass also moves entries into and out of
                // PLAYING, STREAMING and PAUSED to match the service; the else branch, for an
                // unbound service, only updates availability.
                if (activity.audioService != null) {
                    final boolean sameAsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, sameAsCurrent is false, so no entry
                    // here is marked as playing or paused, and any entry still PLAYING or
                    // STREAMING is set to STOPPED whatever isSameAs returns against the empty
                    // item.
                    final AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // isCancelled is tested on each step so a cancel from syncCache or onStop ends
                    // the pass early; updates already sent to the cache service stay in place.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) continue;
                        String uri = ai.uri;
                        boolean sameAsCurrentItem = ai.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            // A pinned entry is only ever made unavailable by this pass, when
                            // caching is off or its file is gone; it is never made available here.
                            if (ci.pinned) {
                                if (!(streamingAllowed && activity.cachedFileExists(ci.fileName))) {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (streamingAllowed && activity.cachedFileExists(ci.fileName)) {
                                    activity.audioCacheService.setAvailable(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // Queued entries start downloading only with auto-download on and only
                            // for downloadable, non-live items; every other state falls through to
                            // the playback check below.
                            if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    activity.audioCacheService.download(ai.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsCurrent || !sameAsCurrentItem)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs whether or not the item has a cache entry. Example: the
                        // service is streaming item 4 of this same playlist, so item 4 is set to
                        // STREAMING; were the service paused it would be set to PAUSED, and when
                        // stopped its state is left alone.
                        if (sameAsCurrent && sameAsCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Unbound service: the same availability rules as above, with continue
                    // skipping entries that need no update so they leave changed false; playback
                    // states are not touched.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) continue;
                        String uri = ai.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            if (ci.pinned) {
                                if (streamingAllowed && activity.cachedFileExists(ci.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(uri, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (streamingAllowed && activity.cachedFileExists(ci.fileName)) {
                                    activity.audioCacheService.setAvailable(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a pinned entry was made unavailable or a
                            // downloaded entry was updated.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }


        /**
         * Runs on the main thread after the pass; the list is redrawn only when the pass changed
         * something.
         */
        @Override
        protected void onPostExecute(final Boolean changed) {
            // A cancelled task leaves the UI to the task that replaced it.
            if (isCancelled()) return;

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts: playback state changes, position updates,
     * now-playing text and errors. onStart registers it and onStop unregisters it, so it only runs
     * while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped unless this screen's playlist is the one the service
            // holds, so a screen showing another playlist keeps its idle controls.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other string and for a missing extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and resets the bar and time to zero until
                    // the first position of the new track arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the bar reference is looked up again because onStop clears it. A
                    // title already set is blanked, unless it is the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updatePlaybackUi reloads duration, position and title and restarts
                    // progress polling, and any pause blink is stopped.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the current time starts blinking through blinkRunner until a later
                    // Preparing, Stopped or Playing calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // The whole list is rebound after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used in the same unit as the bar's maximum, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter turns it into the
                    // time text.
                    final int pos = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A text arriving while the
                // service is stopped becomes a blank title when a title other than the no-track
                // string is shown, matching the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message leaves the title as it
                // was.
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist in place of this screen's, keeping the current shuffle and repeat modes; NOT_LOADED
     * falls back to expanding from resources; ERROR with ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced, and also true when the
                // service has no playlist at all; it decides below whether the service is handed
                // the new list.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the saved choices carry over; getShuffleMode
                // and getRepeatMode prefer the stored preferences over the playlist's own fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590381893_8f8ea52b42_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the list is redrawn so the new playlist already carries the
                    // service's current index and player state when its rows are bound.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back at once; the expanded path below skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    // resume the playlist the service is already playing
                    if (samePlaylist) {
                        // audioService is non-null here because samePlaylist requires it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // updatePlaybackUi does not start the pause blink, so it is restarted here
                    // when the service is paused on this playlist.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from the resource arrays, and a later
                // EXPANDED or ERROR_EXPANDING broadcast stops the spinner this starts.
                expandPlaylist();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1590381893_8f8ea52b42_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // resume the playlist the service is already playing
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, ending the refresh started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog state, the refresh
     * flags and the status text; onCreate reads them back when the activity is recreated.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Request codes for the storage permission; the same values are kept in pendingType and map to
     * the ringtone, notification and alarm sound types in requestStoragePermissionForRingtone and
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;

    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code of the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ids of the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog. They form
     * a separate id space from the permission request codes, so the shared value 2 does not mix
     * the two.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean autoShowTitle = true;
    /**
     * One ParentChecker shared by every instance, used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Content of the track info dialog, written by fillTrackInfo or TrackInfoCallback, read by
     * onPrepareDialog and kept across recreation through the bundle keys above.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null while the progress dialog is up. It is saved in
     * the bundle so onCreate treats a lookup as pending after recreation.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup gave no result; isNewBadHtml compares against it so
     * that stream is shown with an empty result instead of being looked up again. Being volatile,
     * a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; the share paths pass it to
     * AppUtils.getAppName for their fallback text.
     */
    int listPosition = -1;
    /**
     * True when the playlist goes through the playlist manager (loaded, expanded, saved) rather
     * than being built once from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, refreshList starts track 0 if the service is stopped or paused on another list,
     * and onServiceConnected starts it outright; both clear the flag afterwards.
     */
    private boolean pendingAutoRefresh;
    private boolean leavingForConfigChange;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu has its refresh item, so
     * onCreateOptionsMenu starts the spinner later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AdLoader cacheConnection;
    private View trackInfoView;
    /**
     * The sound request awaiting a permission or settings answer: a PERMISSION_REQUEST_* code and
     * a playlist index, both -1 when none is pending.
     */
    private int pendingType = -1, pendingIndex = -1;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set from the service binders when the connections come up and null before that, so uses test
     * for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so it is true once a bind was accepted, before
     * onServiceConnected runs.
     */
    private boolean cacheServiceBound;
    /**
     * Last text passed to setTrackTitle, saved across recreation and compared with the no-track
     * string to decide when a real title may be overwritten.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;

    /**
     * Background of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Tints for the controls; these start values are replaced by applyThemeColors in onCreate and
     * again when the toolbar swatch arrives. activeColor marks buttons and enabled modes,
     * inactiveColor the modes that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * audioBound is true between onServiceConnected and unbinding; bindPending stops onStart and
     * playTrackAt from issuing a second bindService while one is outstanding, and onStop clears
     * both.
     */
    private boolean audioBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the context-menu entries and the share action; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink applies next: true shows the current time, false hides it.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * lookup callbacks post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 for none; refreshList or
     * onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                // Runs once the audio service binds: refreshes the controls, then reconciles
                // playlists. If the service has no or an empty playlist it is handed this one
                // without auto-resume; if it holds the same playlist, this screen adopts the
                // service's instance so both share one current index and order. If it holds
                // another playlist, neither side is changed.
                @Override
                public void onServiceConnected(final ComponentName className, final IBinder binder) {
                    // The binder carries a reference to the service; get() may yield null, which
                    // is why the steps below test audioService.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    audioBound = true;
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the pause blink, so a service found paused
                    // on this playlist starts it here.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        } else if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // A pending track from the starting intent takes precedence over
                        // pendingAutoRefresh; both flags are cleared so the start happens once,
                        // and here without the stopped-or-paused check that refreshList makes.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoRefresh = false;
                        } else if (pendingAutoRefresh) {
                            playTrackAt(0);
                            pendingAutoRefresh = false;
                        }
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(final ComponentName componentName) {
                    audioBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName className, final IBinder binder) {
                    // The index names are set on every connect: the shared index is made live,
                    // and this player's own older index is merged into it and deleted.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheServiceBound = true;
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.requestDelete("Audioplayer_1590381893_8f8ea52b42_cache.dat");
                    // The cache pass needs audioCacheService, so it is started only now that the
                    // service is connected.
                    syncCache();
                }

                @Override
                public void onServiceDisconnected(final ComponentName componentName) {
                    cacheServiceBound = false;
                    cacheConnection = null;
                }
            };
    /**
     * Each run flips the current time view between visible and hidden, with blinkOn holding the
     * next state; Paused starts it and stopBlinking stops it and leaves the time visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );
    /**
     * Copies the service position to the bar and time text and reposts itself every 1000 ms only
     * while the service is playing, so polling ends by itself after a pause or stop. A -1 position
     * shows 0:00, and SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressRunner =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                setCurrentTimeText(TimeFormatter.format(pos));
                            } else {
                                seekBar.setProgress(pos);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(this, 1000L);
                            }
                        }
                    }
                }
            };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381893_8f8ea52b42_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 means no swatch background, so the controls keep theirs; fgColor goes to
     * applyThemeColors, where -1 falls back to the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Ends a stream lookup: clears the task and item right away, then shows the info dialog
     * through the handler, which keeps dialog work on the main thread when the callback arrives
     * from elsewhere. The progress dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            fillTrackInfo(item, result);
                            // A new info dialog starts scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Fills the dialog fields for a stream. With a real result the title gets the song title below
     * the item title and the stream section lists status, listeners, peak, maximum and bitrate on
     * five lines; with null or the empty result only the item title is kept. Artist, album and
     * year are always cleared and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final LookupResult result) {
        String shoutcast;
        // result is compared with LookupResult.empty() by reference, so only that exact instance
        // counts as no data.
        if (result != null && result != LookupResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Song" give "Radio", a blank line, then
            // "Song"; an empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // A non-zero status picks the online text, zero the offline text.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the share text: the title followed by the non-empty parts of album, artist and year
     * in parentheses, then the uri when the item has a shareable URL; with no title the uri alone,
     * and for a null item an empty description. Example: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". The result is always passed through the listening_to
     * string.
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true; from 23
     * on the user must allow it on the system settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts a new cache pass over the playlist in place of one still running.
     */
    private void syncCache() {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the old
        // pass cannot redraw the list after the new one starts; its loop also stops at its next
        // isCancelled test.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False for a null or empty name or before the cache service is connected; otherwise the cache
     * service resolves the name to a full path, which is checked on disk.
     */
    private boolean cachedFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Hands newPlaylist to the audio service, first copying over the track the service is on and
     * its player state so a reloaded list keeps its place. If the service is on a list that
     * neither matches this screen's playlist nor is the same list as newPlaylist, it returns early
     * and the service keeps its own list. When the service has no playlist, newPlaylist is handed
     * over unchanged; without a service or list nothing happens.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // keep the track the service is on
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise that item is looked up in newPlaylist, by item first
                    // and then by uri. Example: the service is on item X, its index says 3 but
                    // slot 3 holds another item, and X sits at 5 in newPlaylist, so newPlaylist's
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 from a failed lookup, leaves
                    // newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, including when the index step was
                // skipped because the lists match.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * manager's current playlist is first set to one built from an expander carrying this screen's
     * asset path, modes and owner class; the intent then names the arrays and the file to save to.
     * The answer is PLAYLIST_EXPANDED, which stops the spinner started here, or ERROR, which stops
     * it for ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent in = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1590381893_8f8ea52b42_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audioplayer_1590381893_8f8ea52b42/playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1590381893_8f8ea52b42_PlaylistManager.setCurrentPlaylist(expander.build());
        // expand the playlist and save it afterwards
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590381893_8f8ea52b42_track_files);
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590381893_8f8ea52b42_track_titles);
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590381893_8f8ea52b42_track_descriptions);
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590381893_8f8ea52b42_track_types);
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381893_8f8ea52b42_playlist.json");
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(in);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved playlist file with millisecs as its maximum age;
     * the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes one day or
     * 0, and onRestart one day.
     */
    private void loadPlaylist(final long millisecs) {
        final Intent in = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1590381893_8f8ea52b42_PlaylistManager.class);
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381893_8f8ea52b42_playlist.json");
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(in);
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, restores the
     * saved scroll position, starts a cache pass and then handles a pending auto-start. A pending
     * track starts only if the service is stopped, or paused on another list, so this method does
     * not interrupt audio that is playing; the request is dropped either way. Without a playlist
     * or service both pending flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590381893_8f8ea52b42));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack is 2 and the service is paused on this same list, so
                // nothing starts and autoPlayTrack still becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither request pending there is nothing to start.
                if (!pendingAutoRefresh) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            pendingAutoRefresh = false;
        }
    }

    /**
     * Makes pos the current index, then, if the adapter has a row at pos and audioService is set,
     * gives the service this playlist and sends it the play action with pos as the track index.
     * The current index changes even when nothing is sent.
     */
    private void playTrackAt(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(pos) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent in = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            in.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", pos);
            startService(in);
            // Dropping the view reference lets updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If the connection is not up, the same intent is used to bind, and onServiceConnected
            // refreshes the controls.
            if (!audioBound) {
                bindPending = true;
                bindService(in, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * True when the device reports a phone type, or when no TelephonyManager is available; it
     * hides the ringtone entry and refuses ringtones on devices without telephony.
     */
    private boolean hasCellularTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service holds this screen's playlist, in any playback state including
     * paused and stopped; most UI updates test it first.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Storage step of setting a sound: records the request, then sets the sound at once if storage
     * writing is granted. Otherwise it asks for the permission, behind a rationale dialog when the
     * system says one should be shown, and the answer comes to onRequestPermissionsResult. A
     * refusal or cancel in the dialog clears the pending request.
     */
    private void requestStoragePermissionForRingtone(final int permissionReq, final int pos) {
        pendingType = permissionReq;
        pendingIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audioplayer_1590381893_8f8ea52b42.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionReq);
            }
        } else {
            // Permission already granted: the sound is set now and the pending request cleared.
            switch (permissionReq) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Used instead when the app may not write system settings: asks whether to open the system
     * screen for this package, whose return reaches onActivityResult as WRITE_SETTINGS_REQUEST and
     * continues with the storage step using the pending request kept here.
     */
    private void requestWriteSettingsForRingtone(final int settingsReq, final int pos) {
        pendingType = settingsReq;
        pendingIndex = pos;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent changePermIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changePermIntent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                                startActivityForResult(changePermIntent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE names, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.ixlerel.dev22199.app756175.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL when nothing is stored; a stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    /**
     * The stored mode wins; the playlist, the service and SEQUENTIAL are used, in that order, only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's playlist, updates the
     * icon and stores the mode. SHUFFLE reshuffles this playlist and redraws it; the service's
     * list is shuffled too unless hasSameOrder reports it already matches this one. The toast
     * shows only for a non-empty text, and the menu paths pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the mode is stored before the method returns.
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * SHUFFLE keeps the drawable already shown and tints it active; every other mode resets the
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF when nothing is stored; a stored string that is not a RepeatMode name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than
     * through the service's playlist; it is also stored on this playlist and in preferences with
     * commit.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted active; OFF
     * and any other mode use the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist. Example: a service playing another list still leaves play shown here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = (playing && isCurrentPlaylistPlaying()) ? true : false;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the two tints and applies them to the controls. -1 takes activeColor from the toolbar
     * theme's primary color, keeping the earlier value if the theme attribute is absent;
     * inactiveColor is the theme's secondary color for that active color, or equal to it without a
     * theme. Shuffle and repeat get the inactive tint here, and updateShuffleIcon and
     * updateRepeatIcon retint them per mode.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                final Resources.Theme style = ThemeUtils.obtainTheme(this, toolbarThemeAttr);
                activeColor = ThemeUtils.getPrimaryColor(style);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            final Resources.Theme style = ThemeUtils.obtainTheme(this, toolbarThemeAttr);
            inactiveColor = ThemeUtils.getSecondaryColor(style, activeColor);
        }
        final ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusText = findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(activeColor);
        }
        final TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        final ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist, the bar
     * is enabled, its maximum, position, times and title come from the service, polling starts if
     * playing and a seek listener is installed; otherwise the controls go idle with the no-track
     * title. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        // Looked up each time because onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a loaded track only the progress is reset.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view reference was dropped, no title was
                    // set yet, or the no-track text is shown, so a title set by a broadcast or an
                    // error message is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration stands for no value and shows 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Polling starts one second from now and keeps itself going while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A drag seeks the service only while it
                // still holds this playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(final SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and zeroed, play button shown, blink stopped and the
                // list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is looked up on first use and kept.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when no title view is found, so it is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, pos holds an item, the
     * item is not a live stream and, for the ringtone type only, the device has telephony; each
     * failure shows a long toast and returns. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(final int pos, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasCellularTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        final Intent in = new Intent(this, SetRingtoneService.class);
                        in.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", item);
                        in.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        in.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(in);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names; any other type throws
     * IllegalArgumentException, and the callers pass only these three.
     */
    private String ringtoneTypeName(final int type) {
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; a
     * dismissal that cancels the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelling) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelling).create().show();
    }

    /**
     * Does nothing before the time view is found; otherwise stops the blink and leaves the time
     * visible whatever phase it stopped in.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        // without a refresh item yet, the animation starts once the options menu is created
        boolean tryLater = true;
        // A ProgressBar set as the item's action view stands in for its icon while the refresh
        // runs.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            tryLater = false;
        }
        startProgressWhenReady = tryLater;
    }

    /**
     * Also clears the deferred request, so a later onCreateOptionsMenu will not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed stream. Example: after a
     * failed lookup of "a", "a" gives false and "b" gives true; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the control buttons. Play gives the service this playlist and sends play with the
     * current index; pause and stop send their actions. Previous and next go through the service
     * only when it holds this playlist, otherwise they just move this list's cursor and redraw,
     * without playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent in = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                in.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                in.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                startService(in);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent in = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(in);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent in = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(in);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                final Intent in = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(in);
            } else {
                // The service is on another list, so only the highlighted row of this one moves.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                final Intent in = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(in);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the playlist position, since
     * onCreateItemContextMenu passes pos as the item id. onCreateItemContextMenu adds groups 6 and
     * 1 to 4; the cases 11 to 19 act on cache and playback. Handled groups return true; unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackAnalytics = false;
        switch (item.getGroupId()) {
            // Track info: the lookup itself starts in onPrepareDialog once the progress dialog is
            // shown.
            case 6:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null) {
                        gettingTrackInfoItem = selection;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Ringtone, notification and alarm each go through the system write-settings screen
            // first when needed, then the storage permission, then setAsRingtone.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsForRingtone(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsForRingtone(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsForRingtone(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;
            // Share: text from describeItem, with the app name as a fallback; nothing is sent when
            // the playlist or item is missing.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent share = null;
                    String message = "";
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(itemId);
                        if (selection != null) {
                            message = describeItem(selection);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, this.listPosition));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            // 14 and 15 both start the track at the item's position.
            case 14:
            case 15:
                playTrackAt(itemId);
                trackAnalytics = true;
                break;
            // Pause and stop act only on the service's current track of this playlist; any other
            // row is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent in = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(in);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent in = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(in);
                }
                break;
            // Restart from the beginning: the current track is sought to 0, the saved progress in
            // the cache service is reset for any track while that service is connected, and the
            // list is redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Download with autoplay: a PendingIntent that plays this index through AudioService
            // is handed to the cache download, carrying the playlist id, the manager's action
            // prefix, the title and a nested PendingIntent that loads the saved playlist file.
            // Live streams and non-downloadable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system creates a new one instead of reusing an earlier equal one whose
                        // extras differ.
                        int requestCode = IdGenerator.next();
                        String trackTitle = selection.title;
                        final Intent playIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590381893_8f8ea52b42_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", trackTitle);
                        }
                        final Intent loadPlaylistIntent = Audioplayer_1590381893_8f8ea52b42_PlaylistManager.createLoadIntent(this, "Audioplayer_1590381893_8f8ea52b42_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending != null) {
                            // The connected cache service is called directly; otherwise the
                            // DOWNLOAD action is sent as a service command with the uri, autoplay
                            // on and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selection.uri, false, true, playPending);
                            } else {
                                final Intent inCache = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                inCache.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", selection.uri);
                                inCache.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
                                inCache.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", playPending);
                                startService(inCache);
                            }
                            trackAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two routes with autoplay off; live streams and
            // non-downloadable items are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent inCache = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            inCache.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", selection.uri);
                            inCache.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                            startService(inCache);
                        } else {
                            audioCacheService.download(selection.uri);
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the connected service or a DELETE command.
            case 19:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null) {
                        if (audioCacheService == null) {
                            final Intent inCache = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            inCache.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", selection.uri);
                            startService(inCache);
                        } else {
                            audioCacheService.deleteCache(selection.uri);
                        }
                    }
                }
                break;
            // Cancelling a download has an effect only while the cache service is connected.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selection = playlist.getItem(itemId);
                    if (selection != null) {
                        audioCacheService.cancelDownload(selection.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackAnalytics) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Fills a row's context menu: the item title as header and a track info entry when the
     * position holds an item, then ringtone (telephony devices only), notification, alarm and
     * share entries. Each entry uses pos as its item id so onContextItemSelected knows the row; an
     * invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int pos) {
        boolean positionExists = playlist != null && playlist.isValidIndex(pos);
        if (positionExists) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled) {
                if (hasCellularTelephony()) {
                    menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(final int pos) {
        // Negative positions are ignored.
        if (pos < 0) return;
        playTrackAt(pos);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Back from the write-settings screen: if the grant is now in place and a request is pending,
     * the storage permission step continues; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermissionForRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up controls and list, restores saved dialog and refresh state, then picks where the
     * playlist comes from. If the manager is already loading or expanding, its broadcast will
     * deliver the list; an expandable playlist is loaded from its saved file; any other is built
     * from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590381893_8f8ea52b42_activity_title);

        // The controls come from a stub; NO_ID as inflated id keeps the id set in the controls
        // layout.
        final ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size: adapter changes do not resize the RecyclerView itself, so it can skip
        // re-measuring.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listPosition == -1) listPosition = AppUtils.getAppNameResId(this);
        boolean trackInfoPending;
        // A saved bundle means recreation: the info dialog counts as pending if it was showing or
        // a lookup was in progress, and the title and refresh flags come back.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // A saved title is shown at once, before the service reports anything.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // A track index to start automatically, or -1.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // No automatic start of track 0 is requested at creation.
        pendingAutoRefresh = false;
        // While the manager is busy, the screen waits for its broadcast instead of starting
        // another load; only on first creation are the expandable flags computed, since a
        // recreated activity restored them above.
        boolean playlistIsLoadingOrExpanding = Audioplayer_1590381893_8f8ea52b42_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistIsLoadingOrExpanding) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381893_8f8ea52b42_track_types, R.array.Audioplayer_1590381893_8f8ea52b42_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion in progress keeps the spinner going, or defers it until the menu
            // exists.
            if (Audioplayer_1590381893_8f8ea52b42_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381893_8f8ea52b42_track_types, R.array.Audioplayer_1590381893_8f8ea52b42_track_files);
            if (playlistIsExpandable) {
                // One day, 1000 × 60 × 60 × 24 = 86,400,000 ms, as the maximum age of the saved
                // file; 0 while a track info dialog is showing or pending.
                long validTime = (!showingTrackInfo && !trackInfoPending) ? (1000L * 60 * 60 * 24) : 0;
                needRefreshAction = true;
                loadPlaylist(validTime);
            } else {
                // Not expandable: the playlist is built in place from the four resource arrays and
                // shown at once, with no manager round trip; needRefreshAction stays as restored,
                // false on first creation.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audioplayer_1590381893_8f8ea52b42/playlist_21";
                final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audioplayer_1590381893_8f8ea52b42_track_files, R.array.Audioplayer_1590381893_8f8ea52b42_track_titles, R.array.Audioplayer_1590381893_8f8ea52b42_track_descriptions, R.array.Audioplayer_1590381893_8f8ea52b42_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 uses the toolbar theme until onToolbarSwatchReady brings a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs once per id until removeDialog; their content is filled on
     * each show in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Cancelling the progress dialog aborts the running lookup and discards the dialog so
            // the next request builds a fresh one; with no task set it is only cancelled.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the lookup item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share shows as an action with its icon when enabled and is removed otherwise. The refresh
     * item stays only when needRefreshAction is set, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    /**
     * goto_current_track puts the current row at the top or says there is none; refresh saves the
     * scroll position and re-expands the playlist; share builds the now-playing text. The mode
     * items apply their mode with no toast, and the repeat items act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent in = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(in);
                }
                consumed = true;
                break;
            // With a track loaded the text is the listening_to form of the now-playing text,
            // skipping the no-track string, plus the uri when shareable; otherwise the playlist's
            // current item is described, and the app name is the last fallback.
            case R.id.share:
                String nowPlayingDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl()) {
                        if (nowPlayingDescription.length() > 0) {
                            nowPlayingDescription += " ";
                        }
                        nowPlayingDescription += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingDescription = describeItem(playlist.getCurrentItem());
                }
                if (nowPlayingDescription.length() == 0) {
                    nowPlayingDescription = getString(R.string.listening_to, AppUtils.getAppName(this, listPosition));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingDescription);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            default:
                break;
        }
        if (!consumed) return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Saves the scroll position, the player state and the current track each time the screen
     * leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        leavingForConfigChange = false;
    }

    /**
     * For the info dialog, fills each section from the stored fields and hides the heading, line
     * and text of any empty section. For the progress dialog, starts the lookup for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only while showingTrackInfo is set and after onCreateDialog has inflated the view.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                // fillTrackInfo always clears artist, album and year, so for streams and asset
                // errors these sections are hidden; TrackInfoCallback may fill them.
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text is laid out;
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog, so each show of the progress dialog starts
            // a new lookup.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // A live stream whose uri is the last failed one, or null, skips the lookup and
                // shows the empty result at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        final StreamTrackInfoCallback infoCallback = new StreamTrackInfoCallback(this, item);
                        final StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    // Other items go to a metadata task, reading the asset in the playlist folder
                    // for assets and the uri otherwise; TrackInfoCallback fills the dialog.
                    gettingTrackInfoItem = item;
                    final TrackInfoCallback infoCallback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri as the asset name.
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                assetName = assetsFolder + "/" + assetName;
                            }
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup ends and the info dialog
                            // shows only the item title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // No item to look up: the progress dialog is removed and a toast says the track
                // has no usable uri.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; repeat modes other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedResId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the pending sound when the storage permission was granted; the pending request is
     * cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, reacts to the manager's last status when the screen comes back:
     * EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader2.refresh();
            PlaylistStatus status = Audioplayer_1590381893_8f8ea52b42_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxMillisecs = 1000L * 60 * 60 * 24;
                loadPlaylist(maxMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        leavingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup item, the last failed stream, dialog fields and scroll offset, refresh
     * flags and status text for onCreate. The scroll offset is read from the live view only while
     * the info dialog shows; otherwise none is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service (unless bound or a bind is pending) and the cache service, registers
     * the three receivers, then refreshes the controls. onStop undoes each step, so the receivers
     * only run while the screen is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindPending) {
            bindPending = true;
            final Intent in = new Intent("com.ixlerel.dev22199.app756175.audio.action.START", null, this, AudioService.class);
            in.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
            bindService(in, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The null tests keep repeated onStart calls from registering a receiver twice; onStop
        // unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If audioService is still null here, the controls go idle until onServiceConnected
        // updates them.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops kept view references and
     * stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audioplayer_1590381893_8f8ea52b42_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A cancelled pass gets no onPostExecute, so it cannot redraw the list after the screen
        // stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Publishes this playlist as the manager's current one and asks the manager to save it to the
     * playlist file; the answer is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent in = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_8f8ea52b42.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1590381893_8f8ea52b42_PlaylistManager.class);
        in.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381893_8f8ea52b42_playlist.json");
        Audioplayer_1590381893_8f8ea52b42_PlaylistManager.setCurrentPlaylist(playlist);
        startService(in);
    }

    /**
     * Stores the first fully visible row (0 when none is), the playlist's player state and current
     * track in the activity's own preferences; restoreListPosition reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or the top when none is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Posted when an asset cannot be opened: replaces the progress dialog with an info dialog
     * built from the item alone.
     */
    private static class AssetErrorRunnable implements Runnable {
        private final Audioplayer_1590381893_8f8ea52b42 activity;
        private final AudioItem item;

        AssetErrorRunnable(final Audioplayer_1590381893_8f8ea52b42 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.fillTrackInfo(item, null);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when there is no item to look up: removes the progress dialog and shows a toast.
     */
    private static class NoTrackRunnable implements Runnable {
        private final Audioplayer_1590381893_8f8ea52b42 activity;

        NoTrackRunnable(final Audioplayer_1590381893_8f8ea52b42 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.showToast(activity.getString(R.string.track_has_no_uri_or_bad_file));
        }
    }

    /**
     * Receives metadata for a file or asset and posts the dialog update to the activity's handler,
     * so views are touched on the main thread.
     */
    private static class TrackInfoCallback implements TrackInfoTask.Listener {
        private final Audioplayer_1590381893_8f8ea52b42 activity;
        private final AudioItem item;

        TrackInfoCallback(final Audioplayer_1590381893_8f8ea52b42 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final String track, final String artist, final String album, final String year) {
            if (activity.handler != null) {
                // Null fields become empty strings so onPrepareDialog hides those sections; an
                // empty track title falls back to the item's uri.
                final String trackTitle = track != null ? track : "";
                final String albumTitle = album != null ? album : "";
                final String artistName = artist != null ? artist : "";
                final String yearName = year != null ? year : "";
                activity.handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                activity.trackInfoTask = null;
                                activity.gettingTrackInfoItem = null;
                                activity.trackInfoTitle = trackTitle.length() > 0 ? trackTitle : item.uri;
                                activity.trackInfoAlbum = albumTitle;
                                activity.trackInfoArtist = artistName;
                                activity.trackInfoYear = yearName;
                                activity.trackInfoShoutcast = "";
                                activity.trackInfoDescription = item.description;
                                activity.trackInfoScrollY = 0;
                                activity.showingTrackInfo = true;
                                activity.showDialog(DIALOG_TRACK_INFO);
                            }
                        });
            }
        }
    }

    /**
     * Receives the stream lookup result for a live item and passes it to showTrackInfo, which
     * posts its own dialog work to the handler.
     */
    private static class StreamTrackInfoCallback implements StreamInfoTask.Listener {
        private final Audioplayer_1590381893_8f8ea52b42 activity;
        private final AudioItem item;

        StreamTrackInfoCallback(final Audioplayer_1590381893_8f8ea52b42 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null result means the lookup failed: the uri is stored in lastBadHtml and an empty
         * result is shown in its place.
         */
        @Override
        public void onResult(final LookupResult result) {
            if (result == null) {
                // remember the stream so the same bad response is not fetched again
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, result != null ? result : LookupResult.empty());
        }
    }
}
