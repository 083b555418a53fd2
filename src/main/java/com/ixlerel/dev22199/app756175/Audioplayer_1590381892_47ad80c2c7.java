/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in the seek bar, the
 * time labels, the title and the play/pause buttons. The playlist is built straight from
 * string-array resources, or, when Playlist.isExpandable says so, it comes from a PlaylistManager
 * service that loads or expands it in the background and answers with local broadcasts.
 * AudioServiceReceiver reacts to playback broadcasts only while the service holds a playlist that
 * isSameAs this screen's playlist, and CacheSyncTask reconciles cache entries with the files on
 * disk after each playlist refresh or cache bind. Services and receivers are bound and registered
 * in onStart and released in onStop; repeat and shuffle modes are kept in shared preferences, and
 * those stored values take precedence over the playlist's own fields.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for every transport and mode button, and its own
 * item-click and context-menu listener for PlaylistAdapter2, which refreshPlaylistView builds with
 * this passed in for those roles.
 */
public class Audioplayer_1590381892_47ad80c2c7 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {
    /**
     * Name of the shared-preferences file that holds only the repeat and shuffle modes; the list
     * scroll position goes to the separate store returned by getPreferences.
     */
    private static final String PREFS_NAME =
        "com.ixlerel.dev22199.app756175.AudioActivity";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Saved copy of progressPending, so a refresh spinner that was due before the menu existed is
     * still shown after recreation.
     */
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";

    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Saved scroll offset of the track info dialog's ScrollView, restored once the dialog has been
     * laid out.
     */
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Keys in the activity's private preferences written by savePlaybackState; restoreListIndex
     * reads LIST_INDEX back to scroll the list.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * File name passed to the PlaylistManager for every load, save and expand of this screen's
     * playlist.
     */
    private static final String AUDIO_FILENAME = "Audioplayer_1590381892_47ad80c2c7_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Derived by text replacement: "Audioplayer_1590381892_47ad80c2c7_playlist.json" becomes
     * "Audioplayer_1590381892_47ad80c2c7_cache.dat", which the cache service is asked to delete
     * once it is bound.
     */
    private static final String AUDIO_CACHE_JOB_FILENAME = AUDIO_FILENAME.replace("playlist.json", "cache.dat");

    /**
     * Intent extra naming the index of a track to start on launch; onCreate reads it into
     * autoPlayTrack, where -1 means none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Asset folder prefix; the expander's asset path becomes this folder followed by
     * "/playlist_10".
     */
    private static final String AUDIO_FOLDER = "Audioplayer_1590381892_47ad80c2c7";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; number 2
     * shows the result and number 3 is the spinner shown during the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids; each menu item's own id is the playlist position, so
     * onContextItemSelected reads the action from the group and the row from the item id.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int INFO_GROUP = 6;

    private static boolean firstLaunch = true;

    /**
     * One checker is shared by every instance and is used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Placeholder tints until applyThemeColors replaces them from the toolbar swatch or the theme;
     * primary tints active controls and secondary tints inactive mode indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so a spinner asked for earlier
     * sets progressPending and is started when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * Last text given to setTrackTitle, kept even when no title view is found; several branches
     * compare it with the "no track" string to decide whether to overwrite the title.
     */
    private String statusText;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Every receiver is registered with this local manager in onStart and unregistered in onStop;
     * a null receiver field means it is not registered.
     */
    private LocalBroadcastManager localBroadcasts;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The single running cache reconciliation pass; syncCache cancels it before starting a new one
     * and onStop cancels it outright.
     */
    private CacheSyncTask cacheTask;

    /**
     * needsRefresh decides whether the refresh menu item is kept; playlistExpandable marks a
     * playlist the PlaylistManager must load or expand; initialLoad is true only on a fresh launch
     * that did not come from a notification and asks for track 0 to start once both the playlist
     * and the service are ready.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private boolean initialLoad;

    /**
     * Ringtone, notification or alarm request code (1, 2 or 3) and row position held across the
     * permission dialogs and the settings screen; -1 in both means no request is in flight.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Resource id used to look up the app name for share text; resolved in onCreate when still -1.
     */
    int stationId = -1;

    /**
     * serviceBound is set by the connection callback, while bindPending is set as soon as a bind
     * is requested, so onStart and playTrackAt do not issue a second bind while the first one is
     * still connecting.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * Connection to the playback service; on connect it adopts or hands over the playlist,
     * refreshes the UI and performs any autoplay that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() can return null, and every
            // later step checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused track of this screen's playlist makes the current-time label blink, just as
            // a Paused broadcast would.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlist instances: when the service already holds an equivalent
            // playlist, the screen switches to the service's object so both share one index and
            // one order; when the service holds nothing, it is given this screen's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // the service already holds this playlist, so use its instance
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // should we play a particular track?
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playingOurPlaylist);
                // An explicit autoplay index wins over the initial-load default of track 0; both
                // flags are cleared even when playback is not started, so a later reconnect does
                // not start a track.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;

                } else if (initialLoad) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // Runs even when there is no playlist yet, because the modes fall back to preferences
            // or defaults.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected it selects the cache data file, asks for the
     * job file to be deleted and starts a reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.requestDelete(AUDIO_CACHE_JOB_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    private AdLoader cacheConnection;
    private boolean blinkVisible = false;

    /**
     * Each tick flips the current-time label between visible and invisible; starting from
     * blinkVisible false, the first tick hides the label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the time label to the service's position and reposts itself 1000 ms
     * later only while the service is playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00" on the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(
                                position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the thread that constructs the activity, so callbacks from background tasks
     * post through it to change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index taken from the launch intent; consumed and reset to -1 by whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Content of the track info dialog and whether it is open; all of it is saved in the instance
     * state, so the dialog can be refilled after recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the row whose information is being looked up and metadataTask is the lookup
     * running for it; both are cleared when the result arrives or the spinner is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;

    /**
     * A live stream whose uri equals this value skips the stream lookup and shows only its title;
     * onCreate restores it from the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Sequential mode shows the shuffle icon in the secondary tint; shuffle mode keeps the current
     * drawable and tints it primary; any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause is shown only when the service is playing and the playlist it plays is this screen's,
     * so playback of another playlist shows the play button here; the buttons are looked up lazily
     * because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381892_47ad80c2c7_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lower-cases the literal and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns playback broadcasts into UI updates; the check that follows ignores all of them while
     * the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // if user is listening to someone else's playlist then bail
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                final String changedState = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);

                // The extra must name a PlaybackState constant exactly; Enum.valueOf throws on an
                // unknown name or a null.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(changedState);
                switch (state) {
                    // A new track is being prepared: show its text, show the pause button, stop
                    // blinking and reset the progress to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // On stop the title is cleared, unless it already reads "no track", which is
                    // left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;

                }

                // The rows are redrawn after each state change so their per-track state follows
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {

                // The position comes straight from the broadcast, so the seek bar moves without
                // asking the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);

                    // update the seek bar and text view by just using the extracted value
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String track = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" string; non-empty text that arrives while the
                // service is stopped is blanked, unless the title currently reads "no track".
                if (track == null ||
                    track.length() == 0) {
                    track = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }
                setTrackTitle(track);

            } else if ("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {

                // A non-null error message replaces the track title.
                String error = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the PlaylistManager's results: a loaded or expanded playlist replaces the screen's
     * one, a missing saved playlist triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as ours.
                boolean playingOurPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Modes are resolved before the swap because resolveRepeatMode and
                // resolveShuffleMode fall back to the current playlist's fields when no
                // preferences are available.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The manager hands the finished playlist over through a static slot rather than
                // inside the broadcast.
                Playlist lastPlaylist = Audioplayer_1590381892_47ad80c2c7_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // A freshly loaded playlist is written back through the manager right away;
                    // the expanded branch below does not save here because expandPlaylist asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The playback UI is rebuilt and blinking restarted, since the swap can change
                    // whether the service counts as playing this screen's playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOurPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist lastPlaylist = Audioplayer_1590381892_47ad80c2c7_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when no playlist was handed over.
                stopRefreshAnimation();

            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING is
                // acted on, by ending the spinner started for the expand.
                String playlistStatus = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Re-runs the content ad load into the same layout container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader2.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * With a menu item present the spinner replaces the item's action view; without one the
     * request is recorded in progressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;

        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag as well, so a spinner requested before the menu existed is not
     * started later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds every playback control from the service's state; the seek bar is looked up again on
     * each call because onStop clears the field.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                // With a loaded track, the seek bar range is the track's duration, the title is
                // filled in only when it is missing or reads "no track", and the progress loop
                // restarts if the track is playing.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from getPosition or getDuration is shown as "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(
                                position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(
                                duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only drags by the user seek, and only
                // while the service plays this screen's playlist, though the time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(
                                    position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Clears progress without touching the title, the total time or the buttons.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the label back to visible after stopping, so a blink is not left on its hidden phase;
     * nothing happens while the label has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes both mode buttons from the resolved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * A base color of -1 means "take the primary color from the toolbar theme"; when the theme
     * attribute is missing, primaryColor keeps its earlier value. The secondary color starts equal
     * to the primary and is replaced by the theme's secondary color when that theme exists.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int colorSchemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorSchemeResId != 0) {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, colorSchemeResId));
                primaryColor = baseColor;
            }

        } else {
            primaryColor = baseColor;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
        }

        // The primary color tints the transport buttons and time texts; the secondary color tints
        // the two mode indicators, which updateShuffleIndicator and updateRepeatIndicator retint
        // by mode afterwards.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A background color of -1 leaves the controls' background as it is; the overlay color, -1
     * included, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int baseBgColor, int baseOverlayColor) {
        if (baseBgColor != -1) {
            toolbarColor = baseBgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(baseOverlayColor);
    }

    /**
     * The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; OK and cancel both clear trackInfoShowing.
     */
    private Dialog createTrackInfoDialog() {
        Dialog retval = null;

        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        retval = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    trackInfoShowing = false;
                }

            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    trackInfoShowing = false;
                }

            }).create();

        return retval;
    }

    /**
     * Cancelling the spinner stops the lookup and removes the dialog, so the next request builds a
     * fresh one; without a task, cancelling only closes it.
     */
    private Dialog createWaitForTrackInfoDialog() {
        Dialog retval = null;

        ProgressDialog progress = new ProgressDialog(this);
        retval = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        });

        return retval;
    }

    /**
     * Builds the two managed dialogs on first use; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                retval = createTrackInfoDialog();
                break;

            case DIALOG_GET_TRACK_INFO:
                retval = createWaitForTrackInfoDialog();
                break;

            default:
                retval = super.onCreateDialog(id);
                break;
        }

        return retval;
    }

    /**
     * Runs on every showDialog, including the re-show after recreation, so the dialog content
     * comes from the saved fields rather than from the task that produced them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skips filling when the dialog was closed or has no inflated view.
                if (!trackInfoShowing || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title becomes the "no title" string instead of a blank line.
                    titleText.setText(trackInfoTitle == null ||
                        trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) :
                            trackInfoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field hides or shows its heading, divider line and text together,
                // so an empty artist leaves no empty heading behind; album, year, stream and
                // description below follow the same rule.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    // hide the artist "grouping"
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }

                } else {
                    // show the artist "grouping"
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    // hide the album "grouping"
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }

                } else {
                    // show the album "grouping"
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    // hide the year "grouping"
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }

                } else {
                    // show the year "grouping"
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    // hide the shoutcast "grouping"
                     if (shoutcastHeading != null) {
                         shoutcastHeading.setVisibility(View.GONE);
                     }
                     if (shoutcastLine != null) {
                         shoutcastLine.setVisibility(View.GONE);
                     }
                     if (shoutcastText != null) {
                         shoutcastText.setVisibility(View.GONE);
                     }

                } else {
                    // show the shoutcast "grouping"
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    // hide the description "grouping"
                     if (descriptionHeading != null) {
                         descriptionHeading.setVisibility(View.GONE);
                     }
                     if (descriptionLine != null) {
                         descriptionLine.setVisibility(View.GONE);
                     }
                     if (descriptionText != null) {
                         descriptionText.setVisibility(View.GONE);
                     }

                } else {
                    // show the description "grouping"
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position once laid out
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            // Starts the lookup for pendingItem; after recreation the item comes from the saved
            // state, so an interrupted lookup starts again.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use a stream status lookup unless their uri is null or equals
                    // lastBadHtml; those get an empty result and show only the title.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener shoutcastListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(LookupResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, LookupResult.empty());
                        break;
                    }

                    pendingItem = item;
                    // Tag results may arrive off the UI thread, so the fields are set and the
                    // dialogs switched inside a posted runnable.
                    TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        // A tag that reading did not find falls back to the
                                        // item's own field. The description always comes from
                                        // the playlist item.
                                        trackInfoTitle = title != null ? title : item.title;
                                        trackInfoAlbum = album != null ? album : item.album;
                                        trackInfoArtist = artist != null ? artist : item.artist;
                                        trackInfoYear = year != null ? year : item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are read through a file descriptor; with a playlist folder
                    // "f" and a uri "a.mp3" the asset path is "f/a.mp3", and with a null or empty
                    // folder it is "a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Any other item is looked up by its uri.
                    RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                    metadataTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    break;
                }

                // Without a pending item there is nothing to look up; the removal is posted so it
                // runs after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True for any non-null uri other than the last one recorded as bad.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Makes pos the current index, gives the service this playlist and sends a play command
     * carrying that index; when the service is not bound yet, it is bound with the same intent and
     * the UI is refreshed in onServiceConnected instead of here.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) playlistView.getAdapter();
        // The item comes from the adapter, so without an adapter nothing is played even though the
        // index has moved.
        final AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // process the play command right away
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", pos);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Uses Playlist.isSameAs rather than reference equality, so an equivalent copy held by the
     * service counts as this screen's playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button code; a
     * back-press dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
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
        return getString(resId);
    }

    /**
     * Before Android 6.0 apps do not need this grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE rules
     * ringtones out.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved file
     * exists on disk.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands one playlist item to SetRingtoneService as a ringtone, notification or alarm sound
     * after a chain of checks (external storage mounted, playlist present, valid index, not a live
     * stream, telephony present for ringtones), each failure ending in its own toast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                            null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isTelephonyAvailable() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time and title setters look their views up lazily and do nothing while the view cannot
     * be found.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored first, so the text survives in the saved state even when the view
        // is missing.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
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
     * The playlist goes through the manager's static slot before the service starts, because the
     * save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.action.SAVE",
            null, this,
            Audioplayer_1590381892_47ad80c2c7_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                AUDIO_FILENAME);
        Audioplayer_1590381892_47ad80c2c7_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets a playlist built from the asset path, source, current modes and owner class into the
     * manager's static slot, then sends the resource array ids for the manager to read, with a
     * request to save once done.
     */
    private void expandPlaylist() {
        // the playlist is expanded in the background by the playlist manager
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audioplayer_1590381892_47ad80c2c7_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = AUDIO_FOLDER + "/playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1590381892_47ad80c2c7_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590381892_47ad80c2c7_track_files);
        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590381892_47ad80c2c7_track_titles);
        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590381892_47ad80c2c7_track_descriptions);
        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590381892_47ad80c2c7_track_types);
        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                AUDIO_FILENAME);
        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * holds a playlist that neither matches this screen's playlist field (already set to
     * newPlaylist by the callers) nor isSameAs newPlaylist, the method returns and the service
     * keeps its own playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before the
                // handover.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Runs a new cache pass over the playlist, in place of one still running.
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then restores the
     * scroll position and starts a cache pass.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                new PlaylistAdapter2(this, this, this, playlist,
                R.layout.audio_list_row_audioplayer_1590381892_47ad80c2c7));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();
        syncCache();

        // The autoplay decision runs here only when the service is already bound; otherwise
        // onServiceConnected makes it. The rule matches that callback: play only if the service is
        // stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            // should we play a particular track?
            if (autoPlayTrack >= 0) {
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without an autoplay index or a pending initial load nothing is started.
                if (!initialLoad) {
                    return;
                }
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrackAt(0);
                }
            }
            initialLoad = false;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores the track info and menu state, and then either
     * starts the PlaylistManager, builds the playlist from resources, or, while the manager is
     * busy, waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup local broadcast receiver
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590381892_47ad80c2c7_activity_title);

        // initialize the media controls buttons
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(
                    R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            final View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is required; there is no null check before it is configured.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoRestored;

        // trackInfoRestored becomes true when the dialog was open or a lookup was pending, and it
        // later makes the playlist load ask for a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            trackInfoShowing = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS);

            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRestored = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK,
                    -1);

            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }

        // Autoplay of track 0 is limited to a fresh start; recreation and launches from a
        // notification leave playback alone.
        initialLoad = savedInstanceState == null &&
            !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from disk with a maximum age
        // of one day (86,400,000 ms), or 0 while track info is open or being fetched; a fixed
        // playlist is built from the resource arrays right away.
        if (!Audioplayer_1590381892_47ad80c2c7_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1590381892_47ad80c2c7_track_types,
                R.array.Audioplayer_1590381892_47ad80c2c7_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                long maxAge = !trackInfoShowing &&
                    !trackInfoRestored ?
                            DateUtils.DAY_IN_MILLIS :
                            0L;
                loadPlaylist(maxAge);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = AUDIO_FOLDER + "/playlist_10";
                Playlist.PlaylistExpander filled = expander.fromResources(this,
                    R.array.Audioplayer_1590381892_47ad80c2c7_track_files,
                    R.array.Audioplayer_1590381892_47ad80c2c7_track_titles,
                    R.array.Audioplayer_1590381892_47ad80c2c7_track_descriptions,
                    R.array.Audioplayer_1590381892_47ad80c2c7_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = resolveShuffleMode();
                filled.repeatMode = resolveRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still working, its broadcast will deliver the playlist; the
            // expandable flag is computed here only on a fresh start, since otherwise it came from
            // the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590381892_47ad80c2c7_track_types,
                        R.array.Audioplayer_1590381892_47ad80c2c7_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audioplayer_1590381892_47ad80c2c7_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // persistent volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader2.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the theme; onToolbarSwatchReady can
        // override them later.
        applyThemeColors(-1);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
     * expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // load the playlist from disk
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.action.LOAD",
                null, this,
                Audioplayer_1590381892_47ad80c2c7_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                AUDIO_FILENAME);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Returning to the screen re-reads an expandable playlist: a status of EXPANDED triggers a new
     * expand and a status of SAVED a reload with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader2.refresh();
            PlaylistStatus status = Audioplayer_1590381892_47ad80c2c7_PlaylistManager.readStatus(
                    this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) on an empty list stored as 0, plus
     * the playlist's player state and current index; commit writes the preferences synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to row 0 when none was stored.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returns OFF when nothing is stored and null only when the preferences object is null; a
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode retval = prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name())) :
                        null;
        return retval;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();

        Playlist.ShuffleMode retval = prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(
                PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                    null;

        return retval;
    }

    /**
     * Stored preference first, then the playlist's mode, then the service's mode, then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode retval = readSavedRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else {
                retval = audioService != null ?
                    audioService.getRepeatMode() :
                        Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * Same order as resolveRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode retval = readSavedShuffleMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else {
                retval = audioService != null ?
                    audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;

    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services, registers the three receivers and draws the playback UI; each step is
     * guarded, so a second onStart without an onStop in between does not double-bind or
     * double-register.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // start and bind the MediaPlayer service
        if (!serviceBound &&
                !bindPending) {
            bindPending = true;
            final Intent playIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.START",
                    null, this,
                    AudioService.class);
            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);

            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so it turns true as soon as the bind
            // request is accepted, before the connection callback runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcasts.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_47ad80c2c7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service has connected, so it first shows the disabled state;
        // onServiceConnected redraws it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache pass,
     * unbinds, unregisters and drops cached views, so the next start looks everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1590381892_47ad80c2c7_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            localBroadcasts.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The dialog's scroll offset is read from the live view at save time, so the restored dialog
     * returns to where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SAVED_LAST_BAD_7_HTML,
            lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries that match the resolved modes: shuffle on unless the mode is
     * SEQUENTIAL, and repeat single, all, or off for anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = resolveShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();

                int selectedId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item is kept only when needsRefresh is set; creating it replays a spinner
     * request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Menu actions; cases that leave retval false, the two shuffle entries included, are also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current track to the top; with no current index a toast says there
                // is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retval = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expand, so the refreshed list can scroll
                // back to it.
                savePlaybackState();

                expandPlaylist();

                // analytics values are computed but not reported
                getEventName();
                getActivityTitleForAnalytics();

                retval = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                    retval = true;
                }
                break;

            // With a loaded track, the share text is the "listening to" line for the service's
            // now-playing text, followed by a space and the uri when the item has a shareable url;
            // otherwise it is the formatted current playlist item; an empty result becomes
            // "listening to" with the app name.
            case R.id.share:
                {
                    String title = "";

                    // does the service have a track?
                    if (audioService != null && audioService.hasTrack()) {
                        String custom = audioService.getNowPlayingText();
                        if (custom != null &&
                            custom.length() > 0 &&
                            !custom.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to,
                                custom);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null &&
                                current.hasShareableUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += current.uri;
                        }

                    // does the service not have a track but the playlist has a current track number?
                    } else if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        title = formatTrackTitle(playlist.getCurrentItem());
                    }

                    String shareText = title.length() == 0
                            ? getString(R.string.listening_to,
                                AppUtils.getAppName(this, stationId)) : title;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                retval = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
                break;

            // Stop is sent as an intent to the service, so it is handled like the stop button.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
                retval = true;
                break;

            default:
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences, so
     * the stored value wins on the next resolve; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in primary,
     * and ALL_TRACKS the plain icon in primary; the final SRC_IN filter overrides the theme-color
     * filter set in the ALL_TRACKS case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist and redraws the list; the service's
     * playlist gets the mode too, but is shuffled again only when hasSameOrder reports that its
     * order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                    null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator and the stored preference are updated even when there is no playlist or
        // service.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A non-empty stream result adds the song title under the item title after a blank line, and
     * builds the stream block from status (online when status is non-zero), current and unique
     * listeners, peak, maximum and bitrate, one per line; tag fields are blanked because streams
     * carry none.
     */
    private void fillTrackInfo(AudioItem item, LookupResult result) {
        String shoutcastInfo;

        if (result != null && result != LookupResult.empty()) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle()
                    : item.title;

            shoutcastInfo = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners,
                        result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners,
                        result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate,
                        result.bitrate);

        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs from a lookup callback, so the dialog switch is posted to the handler's thread; the
     * task fields are cleared first, so a later cancel finds nothing to stop.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        // the background task is finished at this point
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Cancels an unfinished lookup and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records that the activity is being recreated with retained state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id is the playlist row and the group selects the action; an id of -1 and any
     * unknown group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case INFO_GROUP:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm share one flow: request code 1, 2 or 3 goes through
            // the write-settings check, then the storage permission, and reaches setAsSound only
            // when both are granted.
            case RINGTONE_GROUP:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);

                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case NOTIFICATION_GROUP:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);

                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case ALARM_GROUP:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);

                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Shares the formatted row text, with a toast when there is no playlist or no item at
            // that row.
            case SHARE_GROUP:
                if (allowShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String shareText = formatTrackTitle(selected);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a play command for this row, naming the playlist id, the manager prefix and
            // the title, with a PendingIntent for the manager's load intent attached, and wraps it
            // in a PendingIntent that the download is given to fire afterwards; live streams and
            // non-downloadable items are skipped.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() &&
                        !selected.type.isLiveStream()) {

                        int requestCode = IdGenerator.next();

                        String title = selected.title;
                        Intent intent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY", null,
                            this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                            position);
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE",
                            0);
                        if (playlist != null) {
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1590381892_47ad80c2c7_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audioplayer_1590381892_47ad80c2c7_PlaylistManager
                            .createLoadIntent(this,
                                AUDIO_FILENAME);
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.next(),
                                playlistIntent,
                                0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pending != null) {

                            // A bound cache service is called directly; otherwise the same
                            // download is started through a service intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri,
                                        false,
                                        true,
                                        pending);

                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(downloadIntent);
                            }

                            // analytics values are computed but not reported
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without playing, through the bound service when there is one and through a
            // service intent otherwise.
            case 12: // download only
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() &&
                        !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                selected.uri);
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selected.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Both play entries just make the row current and start it.
            case 14: // play
            case 15: // play cached
                playTrackAt(position);

                // analytics values are computed but not reported
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so they cannot stop some other playback.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            // For the playing row the service seeks to zero and the cached progress is cleared;
            // for any other row only the cached progress is cleared; the list is redrawn only when
            // something changed.
            case 18: // reset playback position
                if (audioService != null && playlist != null) {
                    boolean updatedList = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position),
                                0);
                        }
                        updatedList = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position),
                            0);
                        updatedList = true;
                    }

                    if (updatedList) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a service intent when
            // none is bound.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                selected.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then asks for storage permission (with a rationale dialog first when
     * the system suggests one); the answer arrives in onRequestPermissionsResult under the same
     * code. With permission already held, the code maps to a sound type and the pending request is
     * cleared.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1590381892_47ad80c2c7.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // permission granted, map the request code to the sound type
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Opens the system write-settings page for this package; onActivityResult then re-enters
     * saveWithPermission with the stored code and row, or clears them when the grant is still
     * missing.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(
                message,
                listener,
                cancelListener);
    }

    /**
     * Only the write-settings result is handled here; other results go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingPosition != -1) {
                    saveWithPermission(pendingRequestCode,
                            pendingPosition);
                }

            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission; the pending pair is cleared after every
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Transport and mode buttons; every playback command is an intent to the service, so it passes
     * through the same path as the notification and menu commands.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                        playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                // analytics values are computed but not reported
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // is the service playing our playlist?
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()));

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // is the service playing our playlist?
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()));

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between sequential and shuffle, based on the resolved mode.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            Playlist.RepeatMode repeat = resolveRepeatMode();

            switch (repeat) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds the share line. Title "T" with album "A" and year "Y" gives "T (A, Y)", with only an
     * artist "R" it gives "T (R)", and a shareable uri is appended after a space; without a title
     * the uri alone is used. The result is wrapped in the "listening to" string, even when it is
     * empty.
     */
    private String formatTrackTitle(AudioItem item) {
        String formatted = "";
        if (item != null) {
            String itemTitle = item.title;
            boolean hasTitle = itemTitle != null && itemTitle.length() > 0;
            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;

                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }

                    } else if (hasArtist) {
                        itemTitle += artist;

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }

                    } else {
                        if (hasYear) {
                            itemTitle += year;
                        }
                    }
                    itemTitle += ")";
                }

                if (item.hasShareableUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

                formatted = itemTitle;

            } else {
                boolean hasUri = item.uri != null && item.uri.length() > 0;
                if (hasUri) {
                    formatted = item.uri;
                }
            }
        }

        return getString(R.string.listening_to,
            formatted);
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // analytics values are computed but not reported
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu for valid positions only: track info when the item exists, ringtone only
     * on devices with telephony, then notification, alarm and share as allowed, each item carrying
     * the row position as its id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
            int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isTelephonyAvailable()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(NOTIFICATION_GROUP, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(ALARM_GROUP, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(SHARE_GROUP, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the playback state, reading the
     * activity's fields from a background thread; it checks isCancelled on each row so syncCache
     * and onStop can cut it short.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1590381892_47ad80c2c7 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updatedList = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist
                        .isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used in place of
                    // its current item for the row comparisons below.
                    AudioItem serviceCurrentItem = playingOurPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesServiceCurrent = item.isSameAs(serviceCurrentItem);

                            // only check things the cache knows about
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Pinned entries become unavailable when caching is off or their
                                // file is gone; entries that are still present are left unchanged.
                                if (cacheItem.pinned) {
                                    boolean stillExists = cacheEnabled &&
                                        activity.isCachedFile(cacheItem.fileName);
                                    if (!stillExists) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        updatedList = true;
                                    }

                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillExists = cacheEnabled &&
                                        activity.isCachedFile(cacheItem.fileName);
                                    if (stillExists) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading when auto-download is enabled,
                                // unless they are live streams or cannot be downloaded.
                                if (downloadAllowed &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingOurPlaylist || !matchesServiceCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updatedList = true;
                                }
                            }

                            // only update the current item in the list
                            if (playingOurPlaylist && matchesServiceCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                            uri,
                                            CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.audioCacheService.setState(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updatedList = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    updatedList = true;
                                }
                            }
                        }
                    }

                } else {
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // only check things the cache knows about
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean stillExists = cacheEnabled &&
                                        activity.isCachedFile(cacheItem.fileName);
                                    if (stillExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean stillExists = cacheEnabled &&
                                        activity.isCachedFile(cacheItem.fileName);
                                    if (stillExists) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedList = true;
                            }
                        }
                    }
                }
            }

            return updatedList;
        }

        /**
         * Runs on the UI thread; the list is redrawn only for a pass that was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Boolean updatedList) {
            if (!isCancelled() &&
                    updatedList &&
                    activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
