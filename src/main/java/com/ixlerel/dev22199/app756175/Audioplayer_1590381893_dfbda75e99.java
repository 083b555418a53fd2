/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * a bound AudioService by sending it action intents while a second bound AudioCacheService tracks
 * per-track download and play state. The playlist is either built straight from resource arrays or
 * obtained from a playlist manager service that loads or expands it and reports back through local
 * broadcasts, handled by PlaylistManagerReceiver. AudioServiceReceiver turns the player's state,
 * position and title broadcasts into seek bar, label and button updates. onStart binds both
 * services and registers the receivers, and onStop saves, cancels the cache pass, unbinds and
 * unregisters, so service callbacks and broadcasts reach the UI only between those two calls. A
 * per-row context menu opens a track info dialog, shares a track, or sets it as a ringtone,
 * notification or alarm sound after the write-settings and storage permission steps.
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener for the transport and mode buttons, and as the adapter's listener for row
 * taps and row context menus, so all user input arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audioplayer_1590381893_dfbda75e99
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * removeDialog on these ids forces the next showDialog to build a fresh dialog.
     */
    private final static int GETTING_TRACK_INFO_DIALOG = 3;
    private final static int TRACK_INFO_DIALOG = 2;
    /**
     * Values 1 to 3 serve three roles: context menu group ids, the value kept in
     * pendingRequestCode, and the request code passed to requestPermissions;
     * onRequestPermissionsResult and setAudioWithPermission map each back to a RingtoneManager
     * type.
     */
    private final static int PERMISSION_REQUEST_TO_SET_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_TO_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches it to resume a pending sound request.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Obtained first in onCreate; onStart and onStop register and unregister the three receivers
     * through it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Starts at -1 and is replaced in onCreate by AppUtils.getAppNameResId; the share actions pass
     * it to AppUtils.getAppName for their fallback text.
     */
    int accentIndex = -1;
    /**
     * The sound request and row position waiting on a permission step, carried across the settings
     * screen and the permission prompts; -1 in either means nothing is pending, and every outcome
     * path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a new now-playing text may overwrite it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Semi-opaque white defaults, replaced in applyThemeColors; tintColor marks active controls
     * and tintColorAlt marks the inactive shuffle and repeat indicators.
     */
    private int tintColor = 0xDFFFFFFF;
    private int tintColorAlt = 0xDFFFFFFF;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindPending is raised as
     * soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioService audioService;

    /**
     * Set from the return value of bindService in onStart and again on connection; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one cache pass is kept here; syncCache cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private Audioplayer_1590381893_dfbda75e99.CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog state, held in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the dialog after a recreation.
     */
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in progress while the progress dialog shows; it is parcelled into
     * the saved state so a recreated activity can restart the lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no result, so onPrepareDialog skips asking
     * that stream again; volatile so a write from the lookup callback is seen by later reads on
     * any thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    /**
     * Scroll position, current track and player state go to the activity's own preferences in
     * saveScrollPosition; the track info, spinner and status keys below go into the instance state
     * Bundle.
     */
    private static final String SCROLL_POSITION_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    /**
     * Stored in the named preferences file from getPrefs so shuffle and repeat survive restarts;
     * PLAYLIST_MODE_KEY holds the ShuffleMode name.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem holds the refresh menu item only while refreshNeeded is true; progressWhenReady
     * records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * once the item is available.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private static boolean isEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker menuLookup = new AndromoActivity.ParentChecker();
    private Playlist playlist;
    private AdLoader adLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Row index from the launching intent's AutoPlayTrack extra; it is consumed once, by whichever
     * of onServiceConnected or refreshList first has both a playlist and a service, and then reset
     * to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private int lastRotationValue = -1;

    /**
     * Asks the shared checker whether the parent screen can be reached from this activity under
     * the given key.
     */
    @Override
    protected boolean isParentReachable() {
        return menuLookup.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the bound AudioService; the UI is refreshed first so the controls reflect the
     * service before any playlist handover or auto-play below.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; its get may yield null, which every
            // use below checks for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is paused on this activity's playlist, the elapsed time starts
            // blinking to show the paused state.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // start the appropriate track if necessary
            if (playlist != null && audioService != null) {
                // An empty service receives this playlist; a service already holding an equivalent
                // list keeps its own instance, which the activity and adapter then adopt so they
                // share one current index and state. A service holding a different list is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track named by the launching intent wins over the plain auto-play flag, which
                // starts row 0; both are cleared afterwards so a later reconnect does not replay.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn once the service is known, because the mode getters can fall
            // back to the service when no stored value is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the bound flag so onStop will not unbind; the audioService field keeps
            // its reference.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its data file and asked to delete the
     * per-activity cache file, and only then is a cache pass started, so the pass works on the
     * intended store.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestDelete("Audioplayer_1590381893_dfbda75e99_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service clears its bound flag and the adLoader field.
            cacheBound = false;
            adLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed time label between visible and invisible; it is started when
     * playback pauses, and resetBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so polling ends by itself after a pause or stop. A position of -1 is passed to the
     * seek bar unchanged and shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when playing is true and the service is on this activity's
     * playlist; in every other case the play button shows. Example: playing true while the service
     * runs another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enabled = false;
        if (playing && isPlayingCurrentPlaylist()) {
            enabled = true;
        }
        // Buttons are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatchTextColor of -1 means no swatch text color: tintColor then comes from the toolbar
     * theme's primary color, or keeps its previous value if the theme attribute does not resolve.
     * tintColorAlt is derived from that theme and tintColor, or equals tintColor without a theme.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            tintColor = swatchTextColor;
        }

        tintColorAlt = tintColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            tintColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), tintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to tintColor when their mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }
    }

    /**
     * The index is used both as the playlist position and as an adapter position, so it must refer
     * to a row currently in the adapter; nothing is sent when that row has no item or the service
     * is not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // startService with the play action and track index lets the service keep playing
                // after the activity unbinds; the cleared trackTitleView makes the next
                // setTrackTitle look the view up again.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // in case the service didn't exist, bind to it to start it
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        this.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a seed playlist from the asset path with the current shuffle and repeat modes, stores
     * it in the manager's static slot before the intent is sent, then asks the manager to expand
     * it from the track resource arrays and save the result to the JSON file. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        String folder = "Audioplayer_1590381893_dfbda75e99";
        Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audioplayer_1590381893_dfbda75e99_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = folder + "/playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1590381893_dfbda75e99_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590381893_dfbda75e99_track_files);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590381893_dfbda75e99_track_titles);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590381893_dfbda75e99_track_descriptions);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590381893_dfbda75e99_track_types);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_dfbda75e99_playlist.json");
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Scrolls to the row index stored by saveScrollPosition, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(SCROLL_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * scrolling and starts a new cache pass for the new list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this,
                    this, this, playlist, R.layout.audio_list_row_audioplayer_1590381893_dfbda75e99));
        } else {
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
            playlistAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // ongoing playback or a paused copy of this same list is not interrupted. Example:
            // service paused on an equivalent list gives no play, yet the request is still
            // cleared. With no service yet, the request waits for onServiceConnected.
            if (autoPlayTrackIndex >= 0) { // track requested by the launching intent
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The player type is reread from preferences on every start. Binding happens only when neither
     * bound nor pending, and binding the cache service records whether bindService accepted the
     * request.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the field after unregistering, so a receiver is never registered twice.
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
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the current service state, or the idle state if the service has not connected yet.
        refreshPlaybackUi();
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1590381893_dfbda75e99_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_dfbda75e99_playlist.json");
        Audioplayer_1590381893_dfbda75e99_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum age allowed; the reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1590381893_dfbda75e99_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_dfbda75e99_playlist.json");
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so newPlaylist and playlist are the same object
        // here. When the service's list neither matches it nor is the same list, the method
        // returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item; otherwise the item is searched in the new list by identity,
                    // then by uri. Example: index 3 holds a different item and the current item
                    // sits at row 5 of the new list, so row 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over,
                // with playback position reset to 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Runs a new cache pass over the playlist, in place of one still running.
    private void syncCache() {
        // Cancellation here is a request; the old task stops at its next isCancelled check, and
        // any changes it made before that stay applied.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // host is set before execute because the task reads the activity's fields directly from
        // its background thread.
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    /**
     * Untyped AsyncTask whose result is a Boolean telling whether any cache entry was changed, so
     * onPostExecute knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1590381893_dfbda75e99 host;

        // Reconciles the cache entries of the playlist's tracks with the local files and the player state.
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // Both cache settings are read once per pass and apply to every row of it.
                boolean cacheOnWifi = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // the service appears to be running
                    boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // item so that no row of this list counts as the current track.
                    AudioItem currentItem = samePlaylist ?
                            host.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = host.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked on every row so syncCache or onStop can end a long pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (host.audioCacheService.hasItem(key)) {
                            // there is a cache item
                            CacheItem cacheItem = host.audioCacheService.getItem(key);
                            // A pinned entry is kept only while caching is enabled and its file
                            // exists under the cache path; otherwise it is marked unavailable.
                            if (cacheItem.pinned) {
                                boolean fileAvailable = cacheOnWifi &&
                                        host.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(host.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();
                                if (!fileAvailable) {
                                    // destroying cache item and local file
                                    host.audioCacheService.setAvailable(key, false); // remove it
                                    changed = true;
                                }
                            } else {
                                // An unpinned downloaded entry is marked available again when its
                                // file still exists, or reset to NONE when it does not; either way
                                // the list needs a redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = cacheOnWifi &&
                                            host.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(host.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();
                                    if (fileAvailable) {
                                        // retaining cache item and local file
                                        host.audioCacheService.setAvailable(key, true);
                                    } else {
                                        // destroying cache item and local file
                                        host.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is on, but live
                            // streams and items that are not downloadable are skipped.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A row still marked as playing or streaming that is not the
                                // service's current track is set to STOPPED, so only the current
                                // row shows as active.
                                if (!samePlaylist || !currentTrack) {
                                    host.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state follows the service, STREAMING or PLAYING
                        // while playing, or PAUSED; a stopped service leaves it as is. This runs
                        // even when the row had no cache entry before.
                        if (samePlaylist && currentTrack) {
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    host.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (host.audioService.isPaused()) {
                                host.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // fallback/default when service is not running yet
                    int size = host.playlist.size();
                    // Without the service only the file availability checks run; no play states
                    // are set and nothing is auto-downloaded.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (host.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = host.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean fileAvailable = cacheOnWifi &&
                                        host.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(host.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();
                                if (!fileAvailable) {
                                    host.audioCacheService.setAvailable(url, false); // remove it
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = cacheOnWifi &&
                                            host.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(host.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();
                                    if (fileAvailable) {
                                        host.audioCacheService.setAvailable(url, true);
                                    } else {
                                        host.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            // Without the cache service or a playlist nothing is checked and the result is false.
            return changed;
        }

        /**
         * A cancelled task gets this callback instead of onPostExecute, and no UI work is needed
         * for it.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds both services and unregisters all receivers. The cached seek bar and
     * title views are dropped so the next refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audioplayer_1590381893_dfbda75e99_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Lowercases the activity type and appends a suffix, giving audio_event.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * TRACK_INFO_DIALOG inflates its layout once and keeps it in trackInfoView for
     * onPrepareDialog; OK and cancel both clear showingTrackInfo so the dialog is not restored
     * after a recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, drops the pending
                // item and removes the dialog, so the next request builds it anew.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * Clears the task and pending item at once, then on the main thread closes the progress dialog
     * and fills the dialog fields. A null result or the shared empty result gives just the item
     * title; a stream result adds the current song under the title and lists online status,
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void openTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String line = "";
                    if (result != null && result != LookupResult.empty()) {
                        String endl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online wording, zero the offline wording.
                        line = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + endl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = line;
                    // Artist, album and year are blanked so values from an earlier track do not
                    // show, and the description scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Audioplayer_1590381893_dfbda75e99.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null value unlike the last failed stream uri. Example: lastBadHtml null
     * and any uri gives true; the same uri as the last failure gives false.
     */
    private boolean differsFromLastBadHtml(String html) {
        boolean differs = false;
        if (html != null && !html.equals(lastBadHtml)) {
            differs = true;
        }
        return differs;
    }

    /**
     * The share item is shown as an action with its icon when enabled, or removed. The refresh
     * item is kept only for an expandable playlist, and its reference lets a spinner requested
     * earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class runs, the content ad is loaded into the contentAdLayout container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden when a blink stops
     * midway.
     */
    private void resetBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the refresh item with a progress bar; if the menu does not exist yet, the request
     * is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any remembered spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Scroll position and playlist state are written whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change before the base class
     * returns its retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running lookup and drops the pending item and service reference before the base
     * class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle items do not set accepted, so their return value comes from the base class; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean accepted = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current row to the top of the list with no offset, or shows a toast
                // when nothing is current.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                accepted = true;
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
                    accepted = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    accepted = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    accepted = true;
                }
                break;
            // Saves the scroll position first so the refreshed list reopens at the same row once
            // the expansion finishes.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                accepted = true;
                break;
            case R.id.share:
                String text = "";
                // With a service track the text is the listening_to string around the now-playing
                // title, skipping the no_track placeholder, followed by a space and the uri when
                // shareable. Otherwise the local current item is described; the app name fallback
                // applies only when both steps leave the text empty.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                accepted = true;
                break;
            // Sends the stop action to the service; nothing happens before it connects.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                accepted = true;
                break;
        }
        return accepted || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every show of a managed dialog, so the text is refilled even when the dialog object
     * is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section of artist, album, year, stream details and description shows
                    // its heading, divider and text only when it has a value; otherwise all three
                    // are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the dialog lays out its
                            // content, restoring the offset saved in onSaveInstanceState.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the lookup by item type: a live stream uses StreamInfoTask unless that uri
            // failed before, an asset reads its metadata from an asset file descriptor, and other
            // items use RemoteInfoTask on the uri. Each task is kept in trackInfoTask so
            // cancelling the dialog can stop it.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(LookupResult result) {
                                    // A failed stream is not asked again; its info shows without
                                    // the stream details.
                                    if (result == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    openTrackInfo(item, result);
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // A stream that failed before shows its info at once without the
                            // stream details.
                            openTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(String title, String artist, String album, String year) {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        trackInfoTask = null;
                                        pendingItem = null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder f and uri a.mp3 open f/a.mp3; a null or empty
                                // folder opens a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed through a post, so it
                    // goes after the current show call returns rather than while it is being
                    // prepared.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * -1 means no swatch color: the controls background changes only for a real color, and the
     * text color goes to applyThemeColors, which falls back to the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgbColor, int swatchTextColor) {
        if (swatchRgbColor != -1) {
            toolbarColor = swatchRgbColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the item matching the current modes each time the
        // menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null) {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                // OFF is the default, and only ALL_TRACKS and ONE_TRACK change the selected item.
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = sub.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381893_dfbda75e99_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On coming back from stopped, an expandable playlist refreshes its ad and rereads the manager
     * status: EXPANDED triggers a new expansion, SAVED a load no older than one day, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader2.refresh();
            PlaylistStatus status = Audioplayer_1590381893_dfbda75e99_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds an
     * equivalent list; most UI updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * statusText is updated even if the view is missing, so the saved state keeps the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Looks up the seek bar each time, since onStop drops it; without a seek bar in the layout
     * nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The title is replaced only when no title view was found yet, no text was shown,
                // or the no_track placeholder is showing, so an error or other message already
                // shown stays. Position and duration of -1 show as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);

                    // Progress polling starts only while playing; progressRunnable then keeps
                    // itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this list, but the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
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
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's replies; LOADED and EXPANDED install the manager's last playlist,
     * NOT_LOADED falls back to expanding, and ERROR stops the spinner for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is not given the new list when it is missing or holds a different
                // list; an empty service or one with an equivalent list still receives it. The
                // check runs against the old playlist before it is replaced.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1590381893_dfbda75e99_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored shuffle and repeat modes override those read from the file, so
                    // user choices survive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again, and the service is updated only when
                    // updateService allowed it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a load, but without saving again or refreshing the
                // controls; the spinner stops even if no playlist came back.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1590381893_dfbda75e99_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf, which throws for a name
                // that is not a PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index; commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_POSITION_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The pending item is stored only when a lookup is running, and the dialog's live scroll
     * offset only while the info dialog shows; the other fields are stored even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);

    }

    /**
     * The broadcast manager is obtained before anything else so onStart can register receivers.
     * The controls stub is inflated with NO_ID as its inflated id, so the inflated root keeps the
     * id given in its layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590381893_dfbda75e99_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick; missing buttons in the layout are skipped.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentIndex == -1) {
            accentIndex = AppUtils.getAppNameResId(this);
        }

        // haveInfo is true when a lookup was in progress at save time, so the restarted dialog can
        // repeat it.
        boolean haveInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                haveInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // check whether we were started with an auto-play intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of row 0 is not requested here; only an explicit track index from the intent
        // starts playback.
        autoPlayPending = false;

        final boolean showingOrHaveInfo = showingTrackInfo || haveInfo;
        boolean playlistLoadOrExpandInProgress =
                Audioplayer_1590381893_dfbda75e99_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is idle, an expandable playlist is loaded from its file, with a zero
        // age limit when track info is showing or pending and one day otherwise; a non-expandable
        // list is built straight from the resource arrays and shown at once.
        if (!playlistLoadOrExpandInProgress) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590381893_dfbda75e99_track_types,
                    R.array.Audioplayer_1590381893_dfbda75e99_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = showingOrHaveInfo ? 0 : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeMillis);
            } else {
                // not expandable...
                String folder = "Audioplayer_1590381893_dfbda75e99/";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = folder + "playlist_19";
                expander = expander.fromResources(this,
                        R.array.Audioplayer_1590381893_dfbda75e99_track_files,
                        R.array.Audioplayer_1590381893_dfbda75e99_track_titles,
                        R.array.Audioplayer_1590381893_dfbda75e99_track_descriptions,
                        R.array.Audioplayer_1590381893_dfbda75e99_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the list arrives by broadcast after onStart registers the
            // receiver; a fresh start still works out whether it is expandable, and an ongoing
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590381893_dfbda75e99_track_types,
                        R.array.Audioplayer_1590381893_dfbda75e99_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audioplayer_1590381893_dfbda75e99_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
        // Applies the theme-based colors until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);

                // The state name is parsed with PlaybackState.valueOf, so it must name an existing
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing does a full refresh, which also restarts position polling, and shows
                    // the pause button.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Stopped clears progress and blanks the title unless the no_track placeholder
                    // is showing.
                    case Stopped:
                        clearProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button early, with
                    // progress back at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Rows are redrawn on every state change so the row state can follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing seek position counts as 0.
                    int position = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while
                // stopped becomes blank when the label shows something other than the placeholder.
                // Example: stopped with an old title shown gives an empty label.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then zeroes progress and time.
     */
    private void clearProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Named preferences file for shuffle and repeat modes, separate from the activity preferences
     * used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev22199.app756175.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; returns null only when no preferences object
     * is available.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffleModeName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            return null;
        }
    }

    /**
     * A stored value always wins; the playlist, the service and SEQUENTIAL are used, in that
     * order, only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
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
     * Switching to shuffle reorders the local list and redraws it. The service's list is shuffled
     * only when it differs in order from the local one or there is none; when both are the same
     * object, the local shuffle already reordered it and it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Defaults to OFF when nothing is stored; returns null only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatModeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            return null;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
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
     * The service, the local playlist, the indicator and the stored value all receive the new
     * mode, and a toast follows if a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the icon with tintColor; SEQUENTIAL and any other value reset the icon and use
     * tintColorAlt.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = tintColor;
                    break;
                case SEQUENTIAL:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColorAlt;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, both in tintColor; OFF
     * and any other value use the plain icon in tintColorAlt.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int resId = R.drawable.ic_repeat_black_24dp;
            int color = tintColorAlt;
            switch (repeatMode) {
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                case OFF:
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    color = tintColorAlt;
                    break;
            }
            view.setImageDrawable(getResources().getDrawable(resId));
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returning from the write-settings screen continues to the storage permission step when
     * writing is now allowed and a request is pending; otherwise the pending request is dropped.
     * Every result is still passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Names the sound type for messages and throws IllegalArgumentException for any type other
     * than ringtone, alarm or notification.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True also when no telephony manager is available, so only a device reporting PHONE_TYPE_NONE
     * counts as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 (M); earlier versions return
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds the share text. Example: title T, artist A and year Y give T (A, Y); only album B
     * gives T (B); a shareable uri is appended after a space. Without a title the uri alone is
     * used, or an empty string; the result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String year = item.year;
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                }
                title += ")";
            }
            if (item.hasShareableUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            trackInfo = title;
        } else if (item != null) {
            if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, that the item is not a live
     * stream and that a ringtone has telephony; any failure shows a toast, otherwise
     * SetRingtoneService receives the item, its folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected decodes; an invalid position adds nothing. The ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(PERMISSION_REQUEST_TO_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(PERMISSION_REQUEST_TO_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes to the base class. Actions that build an intent
     * needing a later startService set the startService flag.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean startService = false;
        switch (item.getGroupId()) {
            // Sound requests first check write-settings access; without it the user is sent to the
            // settings screen and the request resumes in onActivityResult.
            case PERMISSION_REQUEST_TO_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_TO_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TO_SET_RINGTONE, position);
                    }
                }
                break;
            case PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case PERMISSION_REQUEST_TO_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_TO_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TO_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = describeTrack(audioItem);
                            // describeTrack returns a formatted string, so this fallback applies
                            // only if that string comes out empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Starts the info lookup by storing the item and showing the progress dialog, whose
            // onPrepareDialog runs the task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Builds a play intent for the row, wraps it and the manager's load intent for the
            // JSON file in PendingIntents, and hands the play intent to the cache download so
            // playback can follow the download. Request codes from IdGenerator.next() keep the
            // PendingIntents from replacing each other.
            case 11: // play/download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        intent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1590381893_dfbda75e99_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audioplayer_1590381893_dfbda75e99_PlaylistManager.buildLoadIntent(this,
                                "Audioplayer_1590381893_dfbda75e99_playlist.json");
                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        PendingIntent playIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        intent,
                                        0);
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and the
                        // play PendingIntent.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download without autoplay, through the bound cache service or a DOWNLOAD
                    // intent when it is not bound; live streams and items that are not
                    // downloadable are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
                playTrack(position);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service plays this list and the row is its
            // current track; the intent is sent after the switch.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService = true;
                }
                break;
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService = true;
                }
                break;
            // For the current track the service seeks to 0 and the cached progress is reset; for
            // other rows only the cached progress is reset. Rows are redrawn when anything was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean resetCached = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetCached = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        resetCached = true;
                    }
                    if (resetCached) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent when it is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (startService) {
            startService(intent);
        }
        return true;
    }

    /**
     * Maps each request code back to a sound type and uses the row stored before the request; the
     * pending request is cleared after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_TO_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers the request, then explains it; OK opens the system write-settings screen for this
     * package, whose result arrives in onActivityResult, while cancel or dismiss clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI naming this app, so the settings screen opens on
                                // its entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                                Audioplayer_1590381893_dfbda75e99.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Remembers the request, then checks storage permission. Without it, either a rationale dialog
     * or a direct request follows, both using the request code so onRequestPermissionsResult can
     * resume; with it, the sound is set at once and the pending request cleared.
     */
    private void setAudioWithPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode at
                                        // click time.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1590381893_dfbda75e99.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_TO_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_TO_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        Intent intent = null;
        if (viewId == R.id.play) {
            // Hands the local playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                startService(intent);
                this.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, prev and next go to the service; otherwise only
            // the local cursor moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
}
