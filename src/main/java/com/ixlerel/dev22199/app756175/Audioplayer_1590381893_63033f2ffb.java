/*
 * Runs a music player screen that lists a playlist in a RecyclerView, controls playback by sending
 * intents to AudioService, and reads the player's state through a bound reference to that service.
 * The playlist is either built at once from resource arrays or, when those arrays are expandable,
 * loaded, expanded and saved by a playlist manager service that reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers; onStop saves the playlist, cancels the cache pass, unbinds both
 * services and unregisters the receivers, so live updates only arrive between those two calls.
 * Shuffle and repeat modes are stored in shared preferences and applied to both the local playlist
 * and the service's playlist. A long press on a row offers track info, sharing, downloads, and
 * setting the track as a ringtone, notification or alarm sound, which first needs a write-settings
 * grant and then a storage permission.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as its own click listener for the control bar buttons, and as the item-click and
 * context-menu listener that refreshPlaylistView hands to PlaylistAdapter2 when it creates the
 * adapter.
 */
public class Audioplayer_1590381893_63033f2ffb extends AndromoActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Request codes for the storage permission prompt. The same values choose the sound type
     * later: 1 leads to setAsRingtoneOrSound type 1, 2 to type 2, and 3 to type 4.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name that the playlist manager loads from, saves to and expands into. It is also built
     * into the load intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1590381893_63033f2ffb_playlist.json";

    /**
     * Preferences file holding the shuffle and repeat mode names. LIST_INDEX, CURRENT_TRACK and
     * STATE are written instead to the activity's own preferences through getPreferences.
     */
    private static final String PREF_FILE = "com.ixlerel.dev22199.app756175.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String STATE = "playerState";

    protected static final String ACTIVITY_TITLE = "Audio";

    /**
     * Resource id of the app name, used in share text when nothing better is available. -1 means
     * it has not been looked up yet; onCreate fills it in.
     */
    int appLogoId = -1;

    /**
     * The sound action and list row waiting on a permission prompt, -1 when none. Both are set
     * before any prompt and reset to -1 on refusal, cancel or completion, so a later callback
     * never acts on a stale row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playbackMode = PlayerType.STREAM;

    private static boolean sFirstRun = true;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the shown text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Playlist shown in the list. When the service already holds the same playlist,
     * onServiceConnected swaps in the service's instance, so changes to this field and the
     * service's current index are then shared.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title should overwrite it.
     */
    private String statusText;
    /**
     * activeColor tints the playback buttons and time texts; accentColor tints the shuffle and
     * repeat indicators when they are off. applyThemeColors replaces both from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;

    private MenuItem refreshMenuItem;
    private AdLoader adLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested stops onStart from binding
     * a second time while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds bindService's result for the cache service, so onStop unbinds only when the bind was
     * accepted and a refused bind is tried again on the next onStart.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Decide which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on
     * them. showShareOption controls the toolbar share item instead.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareOption = true;

    /**
     * Visibility the next blink tick applies; it is flipped after every tick, so the time view
     * alternates between shown and hidden.
     */
    private boolean titleVisible = false;
    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Ticks are skipped until setCurrentTimeText has looked up the time view for
                    // the first time.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            }
    );
    /**
     * Created on the UI thread, so the runnables that task callbacks post to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent to play once both a playlist and a bound service
     * exist; -1 means none. Whichever of onServiceConnected or refreshPlaylistView first sees both
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView that sees both a playlist
     * and a service plays track 0 and clears it. autoPlayTrack takes priority when both are set.
     */
    private boolean reloadPending;

    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It decides whether onStop saves, whether onRestart reloads, and whether the refresh action
     * is offered.
     */
    private boolean playlistExpandable;

    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * State of the track info dialog (dialog 2): whether it is showing, the scroll offset of its
     * description, and the texts for each section. onSaveInstanceState saves all of these, so the
     * dialog is rebuilt with the same content after recreation.
     */
    boolean showingTrackInfo;
    /**
     * progressWhenReady records a request to show the refresh spinner that arrived before the menu
     * item existed; onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is showing; null when no lookup is
     * pending. It is saved, so a lookup in progress is started again after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned null. A new request for that same uri
     * skips the network task and shows an empty result. Volatile, so a write from another thread
     * is seen by the UI thread at once.
     */
    volatile String lastBadHtml;

    /**
     * Shared by all instances; isParentReachable passes it this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentPolicy = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381893_63033f2ffb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE;
    }

    /**
     * Lower-cases ACTIVITY_TITLE and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String buildEventName() {
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // We use the theme colors for the main window, not custom colors
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as parent, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons, restores dialog and title state, then gets a
     * playlist, either by asking the playlist manager to load one or by building it directly from
     * resource arrays. In the expandable branch no playlist exists when onCreate returns; the list
     * fills in when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590381893_63033f2ffb_activity_title);
        // The controls come from a ViewStub. setInflatedId(View.NO_ID) leaves the inflated root
        // with the id from its own layout instead of overriding it.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up lazily here and in updatePlayPauseButtons, whichever
        // runs first.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Used without a null check, so the layout must contain R.id.recycler. Fixed size lets
        // RecyclerView skip re-measuring itself when only the row contents change.
        recyclerView.setHasFixedSize(true);

        // Set the LayoutManager that this RecyclerView will use.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLogoId == -1) {
            appLogoId = AppUtils.getAppNameResId(this);
        }

        // Becomes true when a track info lookup was in progress at save time; that forces a max
        // age of 0 on the playlist load below.
        boolean hasTrackInfoTitle = false;
        // Keys must match those written in onSaveInstanceState, including the string LastBad7Html
        // used for lastBadHtml.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfoTitle = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once, without waiting for a broadcast from the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack in the launching intent picks a track to start once both the playlist and
        // the service are ready; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only when no load or expansion is running does this instance start one or build the
        // playlist itself; otherwise it just waits for the running job's broadcast, so recreating
        // the activity during a load does not start a second job.
        reloadPending = false;
        if (!Audioplayer_1590381893_63033f2ffb_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381893_63033f2ffb_track_types, R.array.Audioplayer_1590381893_63033f2ffb_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when track info was showing or being fetched; otherwise it is one
                // day, 86,400 × 1000 = 86,400,000 ms.
                long maxAge = (showingTrackInfo || hasTrackInfoTitle) ? 0L : 86400L * 1000L; // one day
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, with the
                // stored shuffle and repeat modes set before build(), and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audioplayer_1590381893_63033f2ffb/playlist_16";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audioplayer_1590381893_63033f2ffb_track_files,
                        R.array.Audioplayer_1590381893_63033f2ffb_track_titles, R.array.Audioplayer_1590381893_63033f2ffb_track_descriptions,
                        R.array.Audioplayer_1590381893_63033f2ffb_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else { // Loading or expanding
            // On a fresh start while another instance's job runs there is no saved state, so the
            // expandable check is done here; after recreation the saved flags are used instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381893_63033f2ffb_track_types, R.array.Audioplayer_1590381893_63033f2ffb_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshAction sets progressWhenReady if the menu does not exist yet, so
            // onCreateOptionsMenu shows the spinner later.
            if (Audioplayer_1590381893_63033f2ffb_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader2.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active colour from the toolbar theme;
        // onToolbarSwatchReady calls it again later with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * The description scroll offset is written only when the info dialog is showing and its scroll
     * view exists; otherwise the key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);


        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Marks the instance as retained for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService, creating it if needed, binds AudioCacheService, then registers receivers
     * for player state, ringtone results and playlist manager events. refreshPlayerUi runs before
     * either service connects, so a cold start shows the idle state until onServiceConnected
     * refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding only when neither connected nor pending keeps one connection per start.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0 as extras;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.ixlerel.dev22199.app756175.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A refused bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null and onStop sets them back to null, so each start
        // registers one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a cold start audioService is still null here, so this shows the idle state;
        // onServiceConnected calls it again.
        refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Stores the first fully visible row, the current track and the player state each time the
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollState();

        retainingConfig = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services and unregisters all three
     * receivers. Resetting bindRequested together with serviceBound lets the next onStart bind
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1590381893_63033f2ffb_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references makes setTrackTitle and refreshPlayerUi look them up
        // again; hideRefreshAction also clears progressWhenReady.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running track info lookup and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by the base activity when a delayed ad load is due; it loads the content ad into the
     * same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader2.loadContentAd(this, layout);
    }

    /**
     * A colour of -1 means no swatch was found, so the control bar background is left alone;
     * applyThemeColors then gets the active colour passed in.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int activeColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(activeColor);
    }

    /**
     * For an expandable playlist, picks up the manager's last result on return from the
     * background: EXPANDED expands again, SAVED reloads with a one-day max age (86,400,000 ms),
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader2.refresh();
            PlaylistStatus status = Audioplayer_1590381893_63033f2ffb_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long oneDay = 86400L * 1000L; // in millisecs
                loadPlaylistWithMaxAge(oneDay);
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any shuffle mode other than SEQUENTIAL shows as on.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the share and refresh items when they are not wanted. refreshMenuItem is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands over to the base class variant that takes the inflater already used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries leave handled false, so after acting they are also passed to the base class;
     * repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text plus the current item's
                // shareable uri, then a description of the local playlist's current item, then a
                // listening-to line with the app name. Example: now playing "Song A" with a
                // shareable uri gives the listening_to text for "Song A", a space, then the uri.
                String title = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String current = audioService.getNowPlayingText();
                    // The no-track placeholder is skipped just like empty text, so it is never
                    // shared as a title.
                    if ((current != null) && (current.length() > 0) && !current.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, current);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        title = describeItem(current);
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appLogoId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Saving the first visible row first lets refreshPlaylistView scroll back to it when
            // the expanded list arrives.
            case R.id.refresh: {
                saveScrollState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Puts the current row at the top of the list, offset 0.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Every group this method recognises returns true, even when a guard stopped the action, so
     * the item is not passed on; only unknown groups and the -1 id go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the track position in the item id and the action in the group
        // id, as set up in onCreateItemContextMenu. An id of -1 is not from that menu.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Resetting the service's current track also rewinds the service to 0 and turns off
            // auto resume; any other row only has its stored cache progress zeroed. The list is
            // redrawn only when something was reset.
            case 18: { // reset to paused
                boolean isRefreshNeeded = true;
                if (audioService != null) {
                    if (playlist != null) {
                        // A row is the service's current track only when the service holds this
                        // same playlist and the row is the playlist's current index.
                        boolean resetCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (resetCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        } else {
                            isRefreshNeeded = false;
                        }
                        if (isRefreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }

            // Rows other than the service's current track are ignored, as is a service playing
            // another playlist.
            case 17: { // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean stopCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stopCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 16: { // pause
                // Like stop, a pause reaches the service only for its current track, and the start
                // position and auto resume are reset first.
                if ((audioService != null) && (playlist != null)) {
                    boolean pauseCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (pauseCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            // Only downloadable items that are not live streams are fetched. A bound cache service
            // is called directly; otherwise the cache service is started with a DOWNLOAD intent
            // with autoplay off.
            case 12: { // track download
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(position);
                    if ((currentItem != null) && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            downloadIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Builds a PLAY intent for this row, with the playlist id and manager prefix, and
            // wraps it in a PendingIntent that the cache service gets with the download request;
            // the download request asks for autoplay. The play intent also carries a PendingIntent
            // that loads this screen's playlist file.
            case 11: { // track download + autoplay
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Pending intent for AudioService, run once the track has been downloaded
                            int requestCode = IdGenerator.next();
                            String title = currentItem.title;
                            Intent audioIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590381893_63033f2ffb_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                audioIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1590381893_63033f2ffb_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            // Each PendingIntent gets its own IdGenerator request code; two
                            // PendingIntents that differ only in extras but share a request code
                            // count as the same one to the system.
                            audioIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (playTrackIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentItem.uri, false, true, playTrackIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", playTrackIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file through the bound service, or by starting the cache
            // service with a DELETE intent when it is not bound.
            case 19: { // track delete
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        Intent deleteIntent;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(currentItem.uri);
                        } else {
                            deleteIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Both groups start the row's track through playTrack.
            case 15:
            case 14: { // select track
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 13: { // cancel download
                // Cancelling needs a bound cache service; without one the request is dropped.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        final AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }
                break;
            }

            // Each sound action first needs the write-settings grant, then the storage permission.
            // The position is kept in pendingTrackIndex across both prompts.
            case 1: { // ringtone
                // The write-settings check comes first. If it is missing, the user is sent to the
                // system settings screen and onActivityResult continues with the same request code
                // and row.
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            }

            case 2: { // notification
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            }

            case 3: { // alarm sound
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            }

            // Shares describeItem's text for the row, falling back to a listening-to line with the
            // app name when that text is empty; a missing playlist or row shows a toast and
            // nothing is shared.
            case 4: { // share
                if (showShareAction) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String title = describeItem(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, appLogoId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Stores the row and opens progress dialog 3; onPrepareDialog for 3 starts the lookup,
            // which closes dialog 3 and opens info dialog 2 when it finishes.
            case 6: { // audio_context_menu_track_info
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        pendingTrackItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }

        }

        // Reached by every recognised group, whether or not its action ran.
        return true;
    }

    /**
     * Handles the control bar. Play gives the local playlist to the service and plays its current
     * index from the start. Prev and next go through the service only when it holds this playlist;
     * otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service is asked for index 0; getCurrentIndex can
                    // itself give -1 when no track is chosen.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying being true means audioService is not null, so it is safe to
                // dereference here.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each new mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row only. The group id picks the action and the item
     * id carries the row, and onContextItemSelected reads both back. Track info appears only when
     * the row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        /* ContextMenu items are mapped to specific actions in @onContextItemSelected method */
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneAction) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationAction) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Legacy managed dialogs: each is created once, and onPrepareDialog runs before every showing.
     * Dialog 2 is the info sheet around a view kept in trackInfoView, and closing it either way
     * clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog,
     * and cancelling it stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the cached dialog, so the next showDialog(3)
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields. For dialog 3 it starts the
     * lookup: live streams use StreamInfoTask unless that uri just failed, bundled assets read
     * metadata from the asset file, and anything else is fetched by RemoteInfoTask. Every path
     * ends by removing dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title placeholder.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same pattern: a non-empty value shows the
                // heading, divider and text; a null or empty value hides all three.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description section reapplies trackInfoScrollY, so with no
                        // description the saved offset is not used.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri that just failed is not fetched again; it goes straight to
                    // showTrackInfo with the empty result, which shows only the title and
                    // description.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(LookupResult result) {
                                if (result == null) {
                                    // A null result marks a failed lookup; recording the uri makes
                                    // the next request for it skip the network.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LookupResult.empty());
                    return;
                }
                pendingTrackItem = item;
                // The dialog swap runs on the UI thread through runOnUiThread. The item's own
                // title is kept when the metadata title is empty, and the stream status text is
                // cleared so text from an earlier stream lookup does not appear.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        // Clearing these first means onSaveInstanceState no longer saves this item
                        // as a pending lookup.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Prefixes the playlist folder when there is one: folder "music" and uri
                        // "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up; removing dialog 3 is posted, so it
            // runs after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * so getRepeatMode returns it after a restart. commit writes synchronously before the toast is
     * shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS ends with the plain icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            switch (mode) {
                case OFF: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Syncs both indicators with the current modes; called after the service connects and after a
     * playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns OFF when nothing is stored; valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }
    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
    /**
     * The stored preference wins; the playlist's mode, then the service's, then OFF are used only
     * when loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            mode = (playlist != null)? playlist.repeatMode : ( (audioService != null)? audioService.getRepeatMode() : Playlist.RepeatMode.OFF );
        }
        return mode;
    }
    /**
     * Returns SEQUENTIAL when nothing is stored; valueOf throws if the stored text is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    /**
     * Same order as getRepeatMode: preference first, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            mode = (playlist != null)? playlist.shuffleMode : ( (audioService != null)? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL );
        }
        return mode;
    }
    /**
     * Turning shuffle on reorders the local playlist and redraws the list. The service's playlist
     * is reshuffled only if its order differs from the local one, so when both are the same
     * instance, as onServiceConnected can arrange, it is not shuffled twice. Turning shuffle off
     * changes only the mode field and keeps the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentOrder = (playlist != null)? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    /**
     * SHUFFLE only recolours and keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Null or empty messages show nothing; otherwise the shared Toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * Looks the view up lazily and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }
    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }
    /**
     * statusText is updated even when the view is missing, so the text is still saved and shown
     * again after recreation.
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
    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case play shows. Example: a service playing a different playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * On connect it refreshes the controls, starts blinking if this playlist is paused, then
     * reconciles playlists: if the service already holds this same playlist the activity takes the
     * service's instance, and if the service has none or an empty one it is given the local
     * playlist. A pending autoplay track or reload is then started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service. The cast assumes
            // AudioService returns that type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on both sides share one instance, so a current index changed
                        // by either side is seen by the other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack takes priority over reloadPending, and playing it clears both.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is pointed at the shared cache file, asked to delete
     * this screen's own cache file name, and a cache pass is started so the list redraws with
     * current cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestDelete("Audioplayer_1590381893_63033f2ffb_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adLoader = null;
        }
    };
    /**
     * Redraws the control bar from the service. With no service, or a service holding another
     * playlist, it shows the idle state. Otherwise it sets the seek range from the duration, shows
     * position and length, starts the once-a-second updater while playing, and installs a seek
     * listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);

            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            // has track loaded?
            boolean hasCurrentSong = audioService.hasTrack();
            if (hasCurrentSong) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was dropped, no title was recorded, or
                // the placeholder is showing, so a stream or error text set by a broadcast is
                // kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                // The service reports -1 when there is no position or duration; both cases show
                // 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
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
                if (audioService.isPlaying()) {
                    // progressUpdater reschedules itself while the service plays; this call starts
                    // the chain.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. Playback moves only when the service holds this
                    // playlist, while the time text follows the thumb either way.
                    if (fromUser && (audioService != null)) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops blinking and leaves the time visible, so a stop or resume never leaves it hidden
     * mid-blink.
     */
    private void resetTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Ticks every second while the service reports playing, copying the position into the seek bar
     * and time text. The chain ends when a tick finds playback stopped or the seek bar cleared by
     * onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * With -1 the active colour becomes the toolbar theme's primary colour if the theme attribute
     * resolves; otherwise the given colour is used. The accent colour starts equal to it and is
     * replaced by the theme's secondary colour derived from it. Playback buttons and times take
     * the active colour, and the indicators take the accent until updateModeIndicators recolours
     * modes that are on.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                // Get our overall 'active' grey-scale color for the toolbar
                Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, tbTheme);
                activeColor =  ThemeUtils.getPrimaryColor(toolbarTheme);
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        this.accentColor = this.activeColor;
        int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, tbTheme);
            accentColor =  ThemeUtils.getSecondaryColor(toolbarTheme, this.activeColor);
        }
        ImageView playPic = (ImageView) findViewById(R.id.play);
        if (playPic != null) {
            playPic.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pausePic = (ImageView) findViewById(R.id.pause);
        if (pausePic != null) {
            pausePic.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevPic = (ImageView) findViewById(R.id.prev);
        if (prevPic != null) {
            prevPic.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextPic = (ImageView) findViewById(R.id.next);
        if (nextPic != null) {
            nextPic.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shufflePic = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shufflePic != null) {
            shufflePic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatPic = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatPic != null) {
            repeatPic.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Records the pending action, then asks for storage permission, after a rationale dialog when
     * the system says one should be shown, or, if permission is already granted, runs
     * setAsRingtoneOrSound at once and clears the pending state. The answer to a request comes
     * back in onRequestPermissionsResult under the same request code.
     */
    private void handleSetSoundPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                                switch (buttonIndex) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds the request code this
                                        // method was called with.
                                        ActivityCompat.requestPermissions(Audioplayer_1590381893_63033f2ffb.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // We can request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have the permission, so handle as normal
            switch (requestCode) {
                // Request codes map to sound types: ringtone 1, notification 2, alarm 4, the only
                // values getRingtoneTypeName accepts.
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE: {
                    setAsRingtoneOrSound(position, 1);
                    break;
                }
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
                    setAsRingtoneOrSound(position, 2);
                    break;
                }
                case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM: {
                    setAsRingtoneOrSound(position, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Back from the write-settings screen: if the grant is now present, it moves on to the storage
     * permission step with the saved action and row; otherwise the pending state is dropped. The
     * result code is not read, since canWriteSettings checks the actual grant.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    handleSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Replaces the refresh icon with a ProgressBar. If the menu item does not exist yet, it sets
     * progressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and clears any spinner request not yet honoured.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }
    /**
     * Writes to the activity's own preferences the first fully visible row (0 when none is fully
     * visible), plus the playlist's player state and current index; restoreScrollPosition reads
     * the row back.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int restoredItem = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredItem);
            }
        }
    }
    /**
     * Creates the adapter on the first call and swaps the playlist into it after that, restores
     * the stored scroll row and starts a cache pass. With a bound service, a pending autoplay
     * track or reload plays only when the service is stopped, or paused on a different playlist,
     * so playback of this same list is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590381893_63033f2ffb);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        syncCache();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServiceUsingMyPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isServiceUsingMyPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when nothing was played, so it fires at most once.
                autoPlayTrack = -1;
            } else if (reloadPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServiceUsingMyPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isServiceUsingMyPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return without touching reloadPending.
                return;
            }
            reloadPending = false;
        }
    }
    /**
     * Sets the local current index, then asks the service to play that row from the start with the
     * local playlist. The item is looked up through the adapter, so nothing plays before the
     * adapter exists or for a row it lacks. If the connection has dropped it binds again with the
     * play intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem currentItem = null;
        PlaylistAdapter2 adapterCheck;
        // recyclerView must exist here, as it does after onCreate.
        adapterCheck = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapterCheck != null) {
            currentItem = adapterCheck.getItem(position);
        }
        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces the next setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
    /**
     * True only when the service exists and holds the same playlist as this screen; most of the UI
     * reactions depend on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Before Android 6.0 (M) there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }
    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Explains the need, then on OK opens the system screen for this app's write-settings grant
     * and waits for onActivityResult; Cancel, other buttons and dismissal all clear the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int dialogTextResId = R.string.write_settings_permission_request;
        showConfirmDialog(
                getString(dialogTextResId),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonIndex) {
                        switch (buttonIndex) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the button index; back presses
     * and outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Runs the pending sound action on a grant for one of this class's codes, and clears the
     * pending state whatever the outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            }
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Maps 1, 2 and 4 to display names for messages; any other value throws
     * IllegalArgumentException, so callers must pass only these.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1: {
                stringId =  R.string.ringtone;
                break;
            }
            case 2: {
                stringId =  R.string.notification_sound;
                break;
            }
            case 4: {
                stringId =  R.string.alarm_sound;
                break;
            }
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows its own toast. On success the item, its playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", audioItem);
        setIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setIntent);
    }
    /**
     * Gives the playlist manager a playlist with only the asset path, source, modes and owner set,
     * plus the resource array ids to expand from, and asks it to save afterwards. The spinner
     * stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1590381893_63033f2ffb_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audioplayer_1590381893_63033f2ffb/playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist goes through a static slot on the manager, not through the intent.
        Audioplayer_1590381893_63033f2ffb_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590381893_63033f2ffb_track_files);
        expandIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590381893_63033f2ffb_track_titles);
        expandIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590381893_63033f2ffb_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590381893_63033f2ffb_track_types);
        expandIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }
    /**
     * The playlist to save travels through the same static slot as in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.action.SAVE", null, this, Audioplayer_1590381893_63033f2ffb_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1590381893_63033f2ffb_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The max age in milliseconds goes with the file name; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * is expected back.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.action.LOAD", null, this, Audioplayer_1590381893_63033f2ffb_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Ends a stream lookup: clears the task state, then on the UI handler removes the busy dialog
     * and fills the info fields. A real result adds the song title under the item title and builds
     * a multi-line status block; a null or empty result leaves only the title and description.
     * Example: item "Radio X" playing "Tune" gives "Radio X", two line breaks, then "Tune".
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                      removeDialog(3); // no matter what, remove the busy dialog

                      String statusText;
                      if ((result != null) && (result != LookupResult.empty())) {
                          String ls = System.getProperty("line.separator");

                          trackInfoTitle = (result.getSongTitle().length() > 0)
                                  ? item.title + ls + ls + result.getSongTitle() : item.title;

                          // A status of 0 reads as offline; any other value reads as online.
                          statusText = getString(result.status != 0
                                  ? R.string.metadata_status_online : R.string.metadata_status_offline);
                          statusText += ls;
                          statusText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                          statusText += ls;
                          statusText += getString(R.string.metadata_peak_listeners, result.peakListeners);
                          statusText += ls;
                          statusText += getString(R.string.metadata_max_listeners, result.maxListeners);
                          statusText += ls;
                          statusText += getString(R.string.metadata_bitrate, result.bitrate);
                      } else {
                          trackInfoTitle = item.title;
                          statusText = "";
                      }
                      trackInfoShoutcast = statusText;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoDescription = item.description;

                      trackInfoScrollY = 0;

                      showingTrackInfo = true;
                      showDialog(2);

                      hasNewBadHtml(item.uri);
                 }
            });
        }
    }
    /**
     * True for any non-null uri other than the last failed one, so a lookup runs unless this exact
     * uri just failed.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }
    /**
     * Builds share text for one item. With a title, non-empty album, artist and year are added in
     * that order in brackets: title "Song" with album "LP" and artist "Band" gives "Song (LP,
     * Band)". Without a title the uri alone is used, with no brackets or uri suffix. A shareable
     * uri is appended after a space, and the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String currentName = item.title;
            if ((currentName == null) || (currentName.length() == 0)) {
                currentName = item.uri;
                if ((currentName != null) && (currentName.length() > 0)) {
                    title = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithMetadata = currentName + " (";
                    if (hasAlbum) {
                        titleWithMetadata += album;
                        if (hasArtist) {
                            titleWithMetadata += (", " + artist);
                        }
                        if (hasYear) {
                            titleWithMetadata += (", " + year);
                        }
                    } else if (hasArtist) {
                        titleWithMetadata += artist;
                        if (hasYear) {
                            titleWithMetadata += (", " + year);
                        }
                    } else if (hasYear) {
                        titleWithMetadata += year;
                    }
                    titleWithMetadata += ")";
                    currentName = titleWithMetadata;
                }
                title = currentName;
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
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
     * Walks the playlist off the UI thread and brings the cache service's record for each track in
     * line with the files on disk and with what the service is playing. It returns whether
     * anything changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read; syncCache sets it before execute.
         */
        Audioplayer_1590381893_63033f2ffb host;

        @Override
        protected void onCancelled() {
        }

        /**
         * With a service bound: missing pinned files become unavailable, downloaded entries become
         * available or reset to NONE, queued entries download when auto-download is on, PLAYING or
         * STREAMING marks on tracks the service is not playing become STOPPED, and the service's
         * own track is marked PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected Boolean doInBackground(Void... nothings) {
            boolean hasChanged = false;
            if ((host.playlist != null) && (host.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    Playlist servicePlaylist = host.audioService.getPlaylist();
                    boolean isServiceUsingMyPlaylist = host.playlist.isSameAs(servicePlaylist);
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // comparison item instead of the service's current item.
                    AudioItem serviceTrack = isServiceUsingMyPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // isCancelled is checked each row, so syncCache or onStop can stop a pass
                    // partway.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem currentItem = host.playlist.getItem(i);
                        if (currentItem != null) {
                            String audioUrl = currentItem.uri;
                            boolean isServiceTrack = currentItem.isSameAs(serviceTrack);
                            if (host.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(audioUrl);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    // A file counts as present only when caching is enabled and
                                    // the entry names a file; with caching off every pinned or
                                    // downloaded entry is treated as missing.
                                    if (cacheEnabled && (host.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String fullPath = host.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                        File audioFile = new File(fullPath);
                                        fileExists = audioFile.exists();
                                    }
                                    if (!fileExists) {
                                        host.audioCacheService.setAvailable(audioUrl, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && (host.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String fullPath = host.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                        File audioFile = new File(fullPath);
                                        fileExists = audioFile.exists();
                                    }
                                    if (fileExists) {
                                        host.audioCacheService.setAvailable(audioUrl, true);
                                    } else {
                                        host.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        host.audioCacheService.download(currentItem.uri);
                                    }
                                }  else {
                                    // A playing or streaming mark survives only on the track that
                                    // is both the service's current one and on this playlist.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!isServiceTrack || !isServiceUsingMyPlaylist) {
                                            host.audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                            hasChanged = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets its mark from the live player state
                            // whether or not it has a cache entry.
                            if (isServiceUsingMyPlaylist && isServiceTrack) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            } // as service track
                        } // is playlist item
                    } // step through playlist
                } // has audio service
                else {
                    // Without a service only file checks run: pinned entries with a file are
                    // skipped, missing ones are marked unavailable, downloaded ones are set
                    // available or reset to NONE, and other states are left alone and do not count
                    // as a change.
                    int count = host.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem currentItem = host.playlist.getItem(i);
                        if (currentItem != null) {
                            String audioUrl = currentItem.uri;
                            if (host.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(audioUrl);
                                boolean fileExists = false;
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && (host.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String fullPath = host.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                        File audioFile = new File(fullPath);
                                        fileExists = audioFile.exists();
                                    }
                                    if (fileExists) {
                                        continue;
                                    }
                                    host.audioCacheService.setAvailable(audioUrl, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && (host.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String fullPath = host.audioCacheService.getCacheFilePath(cacheItem.fileName);
                                        File audioFile = new File(fullPath);
                                        fileExists = audioFile.exists();
                                    }
                                    if (fileExists) {
                                        host.audioCacheService.setAvailable(audioUrl, true);
                                    } else {
                                        host.audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected void onPostExecute(Boolean hasChanged) {
            // A cancelled pass never touches the list, even if it changed cache records.
            if (isCancelled()) {
                return;
            } else if (hasChanged && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /* End CacheSyncTask */
    private CacheSyncTask cacheSyncTask;

    // A new cache pass over the playlist replaces one still running.
    private void syncCache() {
        // cancel(true) also interrupts the old task's thread; the old pass stops at its next
        // isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask can be executed only once, so each pass needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    // A broadcast receiver for the audio service

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service does not hold this screen's playlist, so
         * another playlist's playback never drives these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState targetState = AudioService.PlaybackState.valueOf(status);
                switch (targetState) {
                    // Shows the new track's title and resets the time to 0:00 before playback
                    // begins.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // refreshPlayerUi sets the seek range for the new track and starts the
                    // progress updater.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // A paused player makes the current time blink until it resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before resetting.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        resetTitleBlink();

                        // Blanks the title unless it already shows the placeholder, which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar is not looked up; a missing extra moves the thumb to
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the placeholder. While the service is stopped, new text is
                // blanked unless the placeholder is showing, matching the Stopped case above.
                String text = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
                // Errors replace the title text until the next title change.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /* End AudioServiceReceiver */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes the playlist manager's results. A loaded or expanded playlist replaces the local
         * one with the stored modes, is reconciled with the service's playlist, shown and given to
         * the service. A failed load starts an expansion, and an ERROR with ERROR_EXPANDING hides
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the one being replaced.
                boolean needsRestart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1590381893_63033f2ffb_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Labelled block: break transferPlaylist skips handing the new list to the
                    // service when the service holds a different playlist.
                    transferPlaylist: {
                        if ((audioService != null) && (playlist != null)) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.prepare();
                                // matches and isSameAs are separate checks: when the lists do not
                                // match but are the same playlist, the current track is carried
                                // over from the service.
                                boolean isSameList = serviceList.matches(playlist);

                                if (!isSameList) {

                                    boolean samePlaylist = serviceList.isSameAs(playlist);
                                    if (!samePlaylist) {
                                        break transferPlaylist;
                                    }
                                    // The service list's current index is kept as a number when it
                                    // still points at the service's current item, and that same
                                    // number is applied to the new list. Otherwise the active item
                                    // is searched for in the new list, first as an item and then
                                    // by uri; if it is not found, the new list's index is left
                                    // unchanged.
                                    int currentTrack = serviceList.getCurrentIndex();
                                    if ((currentTrack == -1) || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                                        AudioItem activeTrack = audioService.getCurrentItem();
                                        if (activeTrack != null) {
                                            currentTrack = playlist.indexOf(activeTrack);
                                            if (currentTrack == -1) {
                                                currentTrack = playlist.indexOfUri(activeTrack.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentTrack)) {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                } // not the same as current
                                // The new list takes over the service's playback state.
                                playlist.playerState = audioService.getState();
                            } // has current list
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        } // has active list
                    } // transfer playlist
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved straight back, while an expanded one is saved by the
                    // manager itself through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Hands the new list to the service again when it had none or held the
                    // replaced list, even if the transfer block was skipped.
                    if (needsRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so one is built by expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without the save, the player refresh and
                // the blink check.
                boolean needsRestart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist freshList = Audioplayer_1590381893_63033f2ffb_PlaylistManager.getCurrentPlaylist();
                if (freshList != null) {
                    playlist = freshList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaylist: {
                        if ((audioService != null) && (playlist != null)) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.prepare();
                                boolean isSameList = serviceList.matches(playlist);
                                if (!isSameList) {
                                    boolean samePlaylist = serviceList.isSameAs(playlist);
                                    if (!samePlaylist) {
                                        break transferPlaylist;
                                    }
                                    int currentTrack = serviceList.getCurrentIndex();
                                    if ((currentTrack == -1) || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                                        AudioItem activeTrack = audioService.getCurrentItem();
                                        if (activeTrack != null) {
                                            currentTrack = playlist.indexOf(activeTrack);
                                            if (currentTrack == -1) {
                                                currentTrack = playlist.indexOfUri(activeTrack.uri);
                                            }
                                        } else {
                                            currentTrack = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentTrack)) {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                } // not the same as current
                                playlist.playerState = audioService.getState();
                            } // has current list

                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        } // has active list
                    } // transfer playlist

                    refreshPlaylistView();
                    updateModeIndicators();
                    if (needsRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_63033f2ffb.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status text is not a PlaylistStatus name; only
                // ERROR_EXPANDING is acted on.
                String playlistStatus = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();

                            break;
                        }
                    }
                }
            }
        }
    }
}
