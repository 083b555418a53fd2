/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies of tracks.
 * onCreate builds the playlist in one of two ways: straight from resource arrays, or by asking the
 * playlist manager service to load or expand a saved JSON copy, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist, a service sync and an adapter refresh.
 * onStart binds both services and registers three local receivers, and onStop undoes each of
 * these, so playback UI updates only arrive between the two. Context-menu groups route to a
 * permission chain for setting sounds, to sharing, to cache actions and to a track-info dialog fed
 * by background lookup tasks. CacheSyncTask reconciles cache entries with the files on disk and
 * the service's playback state off the UI thread, then redraws the list.
 */
package com.ixlerel.dev22199.app756175;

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

public class Audioplayer_1590381893_dd33d4c7e6 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism. One is the indeterminate progress
     * dialog shown while a track's metadata is fetched; the other is the dialog that then displays
     * the result.
     */
    private static final int DIALOG_SCRAPING = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * These request codes also serve as context-menu group ids. onCreateItemContextMenu adds the
     * ringtone, notification and alarm items under them, and both onContextItemSelected and
     * onRequestPermissionsResult switch on the same values to pick the RingtoneManager sound type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request. It lies outside 1–3, so it cannot be confused with the
     * storage-permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean firstRun = true;

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and it is compared with the
     * "no track" string to decide whether incoming now-playing text may overwrite the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it may still
     * refer to the service after an unbind in onStop. Every playback call checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True once bindService for the cache service returned true or the connection reported in.
     * onStop unbinds only while it is set.
     */
    private boolean cacheBound;
    private AdLoader cacheSession;
    /**
     * The cache pass currently running. syncCache cancels it before starting a replacement, and
     * onStop cancels it outright.
     */
    private CacheSyncTask cacheTask;

    /**
     * Track-info dialog contents, filled by fillTrackInfo and written to and read from the saved
     * instance state, so an open dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null only while the progress dialog is
     * up, and a restored non-null value tells onCreate that a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata lookup. It is cancelled from the progress dialog's cancel listener and
     * from onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's address by isNewHtml; a match skips the server lookup and
     * shows an empty result instead. It is volatile, so a write from one thread is seen by reads
     * on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand. Only then is the playlist loaded, saved and refreshed through that service.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * When true, the next refreshAdapter or service connection starts track 0, then clears the
     * flag so playback starts only once.
     */
    private boolean refreshPending;
    /**
     * Set by startRefreshAnimation when the refresh item does not exist yet; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * The refresh menu item, or null when the menu has not been built or refresh was removed; the
     * spinner action view is attached to it.
     */
    private MenuItem refreshItem;
    /**
     * Inflated anew each time the track-info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be visible. The OK and cancel listeners clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's equal playlist on
     * connect, or by one delivered through the playlist manager.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate replaces it with the default index from AppUtils.
     */
    int colorIndex = -1;
    /**
     * The sound request waiting for a permission or settings result: its group code and playlist
     * position. -1 in both means none, and every exit of the permission chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive mode changes update one message.
     */
    private Toast toast = null;
    /**
     * Both tints start as a partly transparent white until applyThemeColors replaces them. Primary
     * colours the controls and active indicators; secondary colours inactive indicators.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * bindRequested is set before bindService, so onStart does not bind a second time while a
     * connection is still pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that decide which context-menu entries are added and whether a chosen entry
     * acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share action or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent is reachable for the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    /**
     * View references found lazily by the helpers that write to them. onStop drops titleView and
     * seekBar so that they are looked up again on the next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The visibility the next blinker tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted here from
     * lookup callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Position taken from the launching intent's "AutoPlayTrack" extra. It is played once, either
     * when the service connects or when the adapter is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Takes the AudioService from the binder and updates the controls. It then reconciles
     * playlists: a service with no tracks is given this activity's playlist, while a service
     * holding an equal playlist gives its instance to the activity and adapter, so both work on
     * one object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The cast relies on the service returning a ServiceBinder from onBind.
            ServiceBinder binder = (ServiceBinder) iservice;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, from whatever the
            // service reports now.
            refreshPlaybackUi();

            // start blinking the time if paused and we're playing this
            // playlist
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist receives ours, starting from position 0
                // with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // synchronize this activity with the playlist held by
                    // the bound service
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the service's instance, so row states follow the
                    // shared playlist.
                    PlaylistAdapter2 adapter =
                            (PlaylistAdapter2) recycler.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested auto-play track takes precedence over a pending refresh. Both are
                // cleared so that playback starts only once; for example, when launched with
                // AutoPlayTrack 3, playTrack(3) runs and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn now, because getShuffleMode and getRepeatMode can consult the
            // service once it is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect the global index, shared with other screens, is made
     * live, and this player's own older index is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder) iservice;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestDelete("Audioplayer_1590381893_dd33d4c7e6_cache.dat");
            // Runs a cache pass now that the service exists; CacheSyncTask returns early without
            // it.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheBound here means onStop will not unbind a connection that is already
            // gone.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time view's visibility, which makes the time blink while
     * playback is paused. startBlinking starts the timer, and stopBlinking stops it and forces the
     * view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // The view is null until setCurrentTimeText has looked it up, so ticks before then do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and time text, and reposts itself one second
     * later while the service is playing. The loop ends once playback stops or onStop drops
     * seekBar; refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none, so the time text falls back to
                // 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Post again one second later.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base activity with the class names listed in this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list scroll position and track state, so that restoreListPosition can scroll back
     * after the playlist reloads.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into contentAdLayout after the base class's delayed load.
        AdLoader2.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Maps the request code back to a sound type and calls setAsSound for the stored position only
     * when the first permission was granted. For example, code 2 granted sets the saved track as
     * the notification sound. An empty grantResults array, which Android passes when a request is
     * interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to super, so a
        // stale position is never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the fetch in progress, the dialog flag and texts, its scroll offset, the menu
        // flags and the status text. onCreate reads the same keys back, so the key strings on both
        // sides must match exactly.
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when non-null; onCreate treats a present parcel as a fetch that was still
        // running.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing. Otherwise no offset is
        // written, and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls are inflated and wired, the list is set up, saved
        // state is restored, the playlist source is chosen, and finally the volume stream, ad,
        // rotation and tints are applied.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590381893_dd33d4c7e6_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These buttons are looked up once here; updatePlayPauseButtons repeats the lookup if the
        // fields are still null.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used without a null check. Fixed
        // size means adapter changes do not resize the RecyclerView itself.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // A colour index not yet chosen is replaced by the default from AppUtils, which the share
        // fallback text uses.
        if (colorIndex == -1) {
            colorIndex = AppUtils.getAppNameResId(this);
        }

        // Becomes true when a metadata fetch was running at save time, which affects the load age
        // chosen below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored before the service reconnects, so the last text shows at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; nothing here asks for a track-0 start.
        refreshPending = false;
        // When the manager is not busy loading, decide how to get the playlist now. Otherwise,
        // keep the restored flags and only show the spinner if it is expanding.
        if (!Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.isLoading(this)) {
            // check if playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590381893_dd33d4c7e6_track_types,
                    R.array.Audioplayer_1590381893_dd33d4c7e6_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // on a fresh start a saved playlist up to 24 hours old is
                // reused; while track info is being shown or fetched the
                // playlist is loaded with a 0-second time-to-live
                boolean freshStart = !showingTrackInfo && !trackInfoPending;
                long maxAge = freshStart ? 1000 * 60 * 60 * 24 : 0;

                // Loading is asynchronous. The result arrives as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver starts an expansion
                // on the second.
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays under the asset path, with the saved modes, and bound to the adapter
                // straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audioplayer_1590381893_dd33d4c7e6/playlist_14";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audioplayer_1590381893_dd33d4c7e6_track_files,
                        R.array.Audioplayer_1590381893_dd33d4c7e6_track_titles,
                        R.array.Audioplayer_1590381893_dd33d4c7e6_track_descriptions,
                        R.array.Audioplayer_1590381893_dd33d4c7e6_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // Records this activity's class name on the playlist it owns.
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            // On a fresh creation while loading, the flags are worked out from the arrays; a
            // recreated activity keeps the values it saved.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590381893_dd33d4c7e6_track_types,
                        R.array.Audioplayer_1590381893_dd33d4c7e6_track_files);
                playlistExpandable = refreshNeeded;
            }

            // The spinner only reflects an expansion; a plain load shows none.
            if (Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader2.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 selects theme colours; onToolbarSwatchReady may call again later with a real text
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced when the activity comes back. EXPANDED triggers
        // a full re-expansion, SAVED triggers a reload with a 24-hour (86,400,000 ms) maximum age,
        // and any other status leaves the current playlist alone.
        if (playlistExpandable) {
            AdLoader2.refresh();

            PlaylistStatus status = Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind that is still waiting on its connection is not
        // repeated. The START intent carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent(
                    "com.ixlerel.dev22199.app756175.audio.action.START",
                    null, this, AudioService.class);

            serviceIntent.putExtra(
                    "com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE",
                    0);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to AudioServiceReceiver through the local broadcast manager.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Receives the two outcome broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Load, load-failure, save, expansion and error broadcasts from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is still held. The connection
        // callback refreshes again once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: the playlist is saved, the cache pass cancelled, both services unbound,
        // all three receivers unregistered, cached views dropped and the spinner stopped.
        super.onStop();

        if (playlistExpandable) {
            // save the playlist state when the activity is stopped
            if (!Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // bindRequested is cleared with serviceBound, so the next onStart binds again.
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes later helpers look the views up again, and it ends the
        // progressUpdater loop, which stops rescheduling once seekBar is null.
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so a recreated menu does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The metadata lookup is cancelled and the pending item and service reference are dropped
        // before the base class tears the activity down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each menu item carries the track position as its id and the action as its group, both
        // set when the context menu is built.
        int id = item.getItemId();

        // Items without an id are not ours and go to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Group 6 only stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual lookup.
        if (group == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(DIALOG_SCRAPING);
                }
            }

            return true;
        }

        // only playback and caching requests are reported to analytics
        boolean trackEvent = false;

        switch (group) {
            case RINGTONE_REQUEST_CODE:
                if (ringtoneEnabled) {
                    // When the app may already write system settings, the chain goes straight to
                    // the storage-permission step; otherwise the user is first sent to the
                    // settings screen. On devices below API 23, canWriteSettings is always true.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_REQUEST_CODE, id);
                    } else {
                        setSoundWithSettingsPermission(RINGTONE_REQUEST_CODE, id);
                    }
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_REQUEST_CODE, id);
                    } else {
                        setSoundWithSettingsPermission(NOTIFICATION_REQUEST_CODE, id);
                    }
                }
                break;
            case ALARM_REQUEST_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_REQUEST_CODE, id);
                    } else {
                        setSoundWithSettingsPermission(ALARM_REQUEST_CODE, id);
                    }
                }
                break;
            // Group 4 shares the chosen track's text, built by buildNowPlayingText, as a
            // plain-text ACTION_SEND. A missing item or playlist shows an error toast instead.
            case 4:
                // share text
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String currentText = buildNowPlayingText(audioItem);

                            // if the now-playing status somehow doesn't
                            // contain the necessary minimum info,
                            // then include our mandatory link as well
                            if (currentText.length() == 0) {
                                currentText =
                                        getString(R.string.listening_to,
                                                AppUtils.getAppName(this, colorIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    currentText);
                        } else {
                            Toast.makeText(
                                    Audioplayer_1590381893_dd33d4c7e6.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audioplayer_1590381893_dd33d4c7e6.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Group 11 downloads a downloadable, non-live track and plays it afterwards. The
            // PendingIntent from buildAutoPlayIntent is handed to the cache service directly when
            // it is bound, or passed in a DOWNLOAD intent with the autoplay extras when it is not.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        PendingIntent autoPlayIntent = buildAutoPlayIntent(id, audioItem.title);

                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                // if the cache isn't bound, ask the cache
                                // service to download and then play the track
                                Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(
                                        "com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev22199.app756175.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                startService(downloadIntent);
                            }

                            // Only a request that was actually issued counts for analytics.
                            trackEvent = true;
                        } else {
                            // Reached when no PendingIntent could be built for the track.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, with the same bound and unbound routes, and the
            // AUTOPLAY extra set to false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra(
                                    "com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.ixlerel.dev22199.app756175.extra.AUTOPLAY",
                                    false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback at the chosen position.
            case 14:
            case 15:
                playTrack(id);
                trackEvent = true;
                break;
            case 16:
                // Pausing applies only when the service holds this playlist and the chosen row is
                // its current track. The start position and auto-resume are reset before the pause
                // action is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the service's current track of this
                // playlist can be stopped from its row.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Group 18 rewinds a track. For the current track, the service seeks to 0 and the
                // cached progress is zeroed. For any other track, only the cached progress is
                // zeroed, which requires a bound cache. The rows are redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, directly or through a DELETE intent to the
                // cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.ixlerel.dev22199.app756175.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra(
                                    "com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                    audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen. OK
     * launches it for a result, which onActivityResult handles; Cancel, back or dismissal clears
     * the pending request.
     */
    private void setSoundWithSettingsPermission(final int requestCode, final int pendingIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens this app's own entry in that screen.
                        intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, cl);
    }

    /**
     * Stores the pending request, then checks the storage permission. If it is already granted,
     * the sound is set now and the pending values are reset. If not, a rationale dialog or a
     * direct request follows, and its result arrives in onRequestPermissionsResult with the sound
     * group as the request code.
     */
    private void setSoundWithPermission(final int requestCode, final int pendingIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = pendingIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // explain the request first; the permission is requested
                // once the user confirms
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is passed as the request code; it holds the same sound
                                // group as the parameter unless it is reset before the user
                                // confirms.
                                ActivityCompat.requestPermissions(Audioplayer_1590381893_dd33d4c7e6.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, cl);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog any other way calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // create an alert dialog
        android.support.v7.app.AlertDialog alertD = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
        alertD.show();
    }

    private void applyThemeColors(int color) {
        // -1 means no explicit colour, so the tint comes from the theme the toolbar_theme
        // attribute points to. If that attribute does not resolve (id 0), primaryTint keeps its
        // previous value.
        if (color == -1) {
            // no custom color - so use theme colors
            // is it a dark theme?
            int dark = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (dark != 0) {
                // yes - so use its window background
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, dark));
            }
        } else {
            primaryTint = color;
        }

        // The secondary tint starts equal to the primary one, and is replaced by a theme-derived
        // colour only when the theme attribute resolves.
        secondaryTint = primaryTint;
        final int dark = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (dark != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, dark), primaryTint);
        }

        // Controls and time labels take the primary tint; the shuffle and repeat indicators take
        // the secondary one, and their update methods later repaint them with the primary tint
        // while a mode is active.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    private PendingIntent buildAutoPlayIntent(int id, String title) {
        // Builds a PLAY intent for AudioService carrying the track index, player type 0, playlist
        // id, manager prefix, optional title and a nested PendingIntent that reloads the saved
        // playlist JSON. Each PendingIntent gets a fresh request code from IdGenerator, because
        // PendingIntents that differ only in extras would otherwise resolve to one existing
        // PendingIntent with its old extras.
        int requestCode = IdGenerator.next();

        Intent intent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY",
                null,
                this,
                AudioService.class);

        intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", id);
        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);

        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.getPrefix());

        // The title is added only when it is non-null and non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", title);
        }

        Intent loadIntent = Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.createLoadIntent(this,
                "Audioplayer_1590381893_dd33d4c7e6_playlist.json");
        PendingIntent pending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT", pending);

        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu radio items that match the current modes. Shuffle maps SEQUENTIAL to
        // off and anything else to on; repeat falls back to off for OFF or any unlisted value.
        MenuItem prefModesMenuItem = menu.findItem(R.id.shuffle_mode);
        if (prefModesMenuItem != null) {
            SubMenu prefModeMenu = prefModesMenuItem.getSubMenu();
            if (prefModeMenu != null) {
                int checkedId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = prefModeMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int checkedId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatModeMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the toolbar or removed. Refresh stays only when
        // refreshNeeded is set, and its item is kept so that startRefreshAnimation can attach a
        // spinner; a spinner requested before the menu existed starts here.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the service when it has a track: the now-playing text plus
                // the track address if it may be shared. Otherwise it comes from the playlist's
                // current item. For example, now-playing "Song" with a shareable address gives the
                // listening_to text for "Song", a space, then the address.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The "no track" placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // if the now-playing status somehow doesn't contain the
                // necessary minimum info,
                // then include our mandatory link as well
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to,
                                    AppUtils.getAppName(this, colorIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, so the list can return to it after the
                // expanded playlist replaces the rows.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or shows a toast when no track
                // is current.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        // Anything not handled here falls through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381893_dd33d4c7e6_activity_title);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The track-info dialog inflates a fresh view each time it is created; both OK and
            // cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case DIALOG_SCRAPING:
                // The progress dialog is indeterminate. Cancelling it cancels the running lookup,
                // drops the pending item and removes the dialog, so the next showDialog creates it
                // again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener scrapingCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialogInterface) {
                                // Nothing happens when no lookup is running.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_SCRAPING);
                                }
                            }
                        };

                progressDialog.setOnCancelListener(scrapingCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For track info, it fills the title and shows each section's
        // heading, divider and text only when the matching value is non-empty. For the progress
        // dialog, it starts the lookup for pendingTrack.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView text = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The same pattern repeats below for album, year, stream statistics and
                // description: a null or empty value hides all three views of its section.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);

                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                        trackInfoView.findViewById(R.id.description_heading);

                lineView =
                        trackInfoView.findViewById(R.id.description_line);

                textView =
                        (TextView) trackInfoView
                                .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens after the pending layout has sized the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_SCRAPING:
                final AudioItem audioItem = pendingTrack;
                // With no item to look up, the progress dialog is removed through a posted
                // runnable rather than inside this prepare call.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_SCRAPING);
                            }
                        });
                    }
                    return;
                }

                // Live streams are looked up on the server by StreamInfoTask, which has its own
                // result listener. Other tracks use the metadata listener below.
                if (audioItem.type.isLiveStream()) {
                    // live streams are looked up on the server unless the
                    // last lookup of this address failed
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        StreamInfoTask.Listener streamCallback = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(LookupResult result) {
                                showTrackInfo(audioItem, result, null, null, null, null);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(streamCallback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // A live stream whose address matched the last failed lookup gets an empty
                    // result at once.
                    showTrackInfo(audioItem, LookupResult.empty(), null, null, null, null);
                    return;
                }

                pendingTrack = audioItem;
                TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        showTrackInfo(audioItem, LookupResult.empty(), title, artist, album, year);
                    }
                };

                // Asset tracks are read from the app package through an AssetFileDescriptor; all
                // other tracks go to RemoteInfoTask by their address.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and address "a.mp3" give "music/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_SCRAPING);
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask uriTask = new RemoteInfoTask(metadataCallback);
                infoTask = uriTask;
                uriTask.execute(new String[]{audioItem.uri});
                break;
            default:
                break;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, which leaves the controls' background as it is. The text
        // colour is always passed on, and applyThemeColors treats -1 as a request for theme
        // colours.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onClick(View v) {
        // Each control id maps to one action. Previous and next go to the service only when it
        // holds this playlist; otherwise they just move the local current index and redraw the
        // rows.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the activity's playlist and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                serviceIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(Audioplayer_1590381893_dd33d4c7e6.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(Audioplayer_1590381893_dd33d4c7e6.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
            Playlist.ShuffleMode mode = getShuffleMode();
            Playlist.ShuffleMode newMode;
            String text;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newMode, text);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            Playlist.RepeatMode newMode;
            String text;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value leaves
            // the mode unchanged.
            switch (mode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    text = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    text = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    text = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(newMode, text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids chosen here select the handler in onContextItemSelected, and each item id is
        // the row position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track-info entry is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone hardware; hasPhoneHardware assumes it exists when
        // telephony cannot be queried.
        if (ringtoneEnabled && hasPhoneHardware()) {
            menu.add(RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_REQUEST_CODE, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot, then the SAVE action is
        // started with the JSON file name; completion arrives as a PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.action.SAVE", null, this, Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381893_dd33d4c7e6_playlist.json");
        Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Lower-casing "Audio" and adding the suffix gives "audio_event".
        String name = "Audio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. Otherwise the shared toast's text is replaced and
        // shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up on first use and kept until the activity goes away.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void resetProgress() {
        // Looks up the seek bar if onStop dropped it, then zeroes both the bar and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set first, so the adapter marks the chosen row even when the service is
            // not available yet.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // If the adapter or its item is missing, only the playlist index changes and nothing
            // plays.
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // When not bound, the same PLAY intent is also used to bind, so the controls update
            // once onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        int stringId;
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    private void setAsSound(int position, int soundType) {

        // check external storage
        if (!hasExternalStorage()) {
            Toast toast = Toast.makeText(
                    Audioplayer_1590381893_dd33d4c7e6.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            // An invalid position leaves audioItem null, which leads to the "could not get
            // selected item" toast.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
        } else {
            Toast toast = Toast.makeText(Audioplayer_1590381893_dd33d4c7e6.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast toast = Toast.makeText(Audioplayer_1590381893_dd33d4c7e6.this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // ringtones can't be set on devices without phone hardware
            if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast toast = Toast.makeText(Audioplayer_1590381893_dd33d4c7e6.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast toast = Toast.makeText(
                    Audioplayer_1590381893_dd33d4c7e6.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the answer defaults to true; otherwise any phone type except
        // NONE counts as phone hardware.
        if (telManager == null) {
            // if we can't determine, just return true
            return true;
        } else {
            return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API 23, apps need no runtime grant to write system settings, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved JSON file when it is no older than maxAge
        // milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.class);

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_dd33d4c7e6_playlist.json");

        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private String buildNowPlayingText(AudioItem item) {
        String currentText = "";
        if (item != null) {
            String title = item.title;

            // is title available?
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // are other metadata items available?
                if (hasArtist || hasAlbum || hasYear) {
                    currentText = title + " (";
                    if (hasArtist) {
                        currentText += artist;

                        if (hasAlbum) {
                            currentText += ", " + album;
                        }

                        if (hasYear) {
                            currentText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentText += album;

                        if (hasYear) {
                            currentText += ", " + year;
                        }
                    } else if (hasYear) {
                        currentText += year;
                    }

                    currentText += ")";
                } else {
                    currentText = title;
                }

                // append the track address, if it may be shared
                if (item.hasShareableUrl()) {
                    if (currentText.length() > 0) {
                        currentText += " ";
                    }

                    currentText += item.uri;
                }
            } else {
                // item title is not available

                // so use URI, if available
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    currentText = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when it is empty, as it is
        // for a null item.
        return getString(R.string.listening_to, currentText);
    }

    // Runs a new cache pass over the playlist, in place of one still running.
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity is set before execute, because doInBackground reads its fields from the
        // worker thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        // The first call creates the adapter with this activity as row click and context-menu
        // listener; later calls only swap in the playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter2(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1590381893_dd33d4c7e6));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored and a cache pass started on every refresh, whether or
        // not the service is known.
        restoreListPosition();
        syncCache();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playingSameItems =
                    playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter than ||, so a track starts if the service is stopped, or if it is
            // paused on a different playlist. A service paused on this same playlist is left
            // alone, while the request is still cleared.
            if (audioService.isStopped() || audioService.isPaused() && !playingSameItems) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;

            refreshPending = false;
        } else if (refreshPending) {
            boolean playingSameItems =
                    playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !playingSameItems) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. loadSavedRepeatMode falls back to OFF when nothing is stored,
        // so the playlist and service values are used only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist == null) {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            } else {
                repeatMode = playlist.repeatMode;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as repeat: the saved preference first (SEQUENTIAL when nothing is stored),
        // then the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist == null) {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else {
                shuffleMode = playlist.shuffleMode;
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Private preferences shared by the shuffle and repeat settings under the keys
        // PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.ixlerel.dev22199.app756175.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        String repeatModeName;

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if a stored name does not match a constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        String shuffleModeName;

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleModeName =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds an equal playlist, whatever its playback state,
        // including stopped or paused.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.class);

        // The manager receives a playlist template carrying the asset path, source, current modes
        // and owner, along with the ids of the four track arrays and the JSON file name. Asking it
        // to save after expanding means the PLAYLIST_EXPANDED handler does not save again.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audioplayer_1590381893_dd33d4c7e6/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590381893_dd33d4c7e6_track_files);

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590381893_dd33d4c7e6_track_titles);

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590381893_dd33d4c7e6_track_descriptions);

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590381893_dd33d4c7e6_track_types);

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_dd33d4c7e6_playlist.json");

        intent.putExtra(
                "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, as with an empty list, so position 0 is stored.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }

        // These are the activity's own preferences, separate from the mode preferences. commit
        // writes them synchronously before onPause returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", pos);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // Only the scroll index is read back; a missing value scrolls to the top.
        int pos = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Removing the action view puts the normal refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // With the item present, a ProgressBar replaces its icon at once; otherwise the
            // request waits for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            // the menu isn't ready yet; start once it is
            progressPending = true;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is always looked up again here, after onStop may have dropped it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is absent or on another playlist, every control is reset to the
            // no-track state and blinking stops.
            if (audioService == null
                    || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);

                    // The now-playing text replaces the title only when no title view is cached
                    // yet, no status is stored or the status is the placeholder. Other titles
                    // stay, such as an error set by a broadcast.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The duration is read again for the label; -1 means it is unknown, and the
                    // label shows 0:00.
                    maxDuration = audioService.getDuration();
                    if (maxDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(maxDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. A user drag seeks the service only
                // while it is on this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons reflect the live playing state once the track values are in place.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Stopping needs the time view, because the view is forced visible again; without it
            // the timer keeps running.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null address that differs from the last failed one; null is never
        // looked up.
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Requires a bound cache service and a non-empty file name, then checks that the file
        // exists at the path the service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem audioItem, LookupResult result, String title, String artist, String album, String year) {
        String shoutcastText = "";
        // A non-empty stream result puts the song title under the item's title, separated by two
        // line breaks, and builds a block of five lines: status, current and unique listeners,
        // peak, maximum and bitrate.
        if (result != null && result != LookupResult.empty()) {
            String newLine =
                    System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            int resId =
                    result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
            String metadataText = getString(resId) + newLine;
            metadataText +=
                    getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)
                            + newLine;
            metadataText +=
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + newLine;
            metadataText +=
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newLine;
            metadataText +=
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
            shoutcastText = metadataText;
        } else {
            // Without a stream result, the title from file metadata is used when it is non-empty,
            // otherwise the item's own title.
            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final LookupResult result, final String title, final String artist, final String album, final String year) {
        // Called from the lookup callbacks. The task and pending item are cleared at once, and the
        // dialog changes are posted to the handler so they run on the UI thread.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_SCRAPING);

                    fillTrackInfo(audioItem, result, title, artist, album, year);

                    // The scroll offset is reset so a new result opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service. If the service holds a different,
        // unrelated playlist, it returns without changing anything; if the service holds none, the
        // new one is given over directly.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service's playlist does not match the activity's old one but equals the new
            // one, the service's current track is carried over to the new list.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only when it is set and its item is the service's
                // current item. Otherwise the current item is searched in the new list, first by
                // identity and then by address, and -1 remains if neither search finds it.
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

            // The new playlist takes over the service's playback state before it is handed over.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void updateModeIndicators() {
        // Both indicators follow the effective modes, which may come from preferences, the
        // playlist or the service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is shown: pause only while the service is playing this
        // playlist, play otherwise.
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // Switching to SHUFFLE reshuffles the local playlist and redraws the rows; switching to
        // SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist asPlaylist = null;
        if (audioService != null) {
            asPlaylist = audioService.getPlaylist();
        }

        // The service's playlist is shuffled too, unless it already has the same order as the
        // local one, so a matching list is not shuffled a second time.
        if (asPlaylist != null) {
            asPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !asPlaylist.hasSameOrder(playlist))) {
                asPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads first from
                // then on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it is saved with the instance
        // and applied later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Repeat mode is set on the service and on the local playlist independently, then
        // persisted under REPEAT_MODE.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Active shuffle is painted with the primary tint; sequential resets the icon and
            // paints it with the secondary tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK shows the repeat-one icon in the primary tint, ALL_TRACKS shows the repeat
            // icon in the primary tint, and OFF or any other value shows the repeat icon in the
            // secondary tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the chain continues to the storage-permission step; if not, the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from service broadcasts, but only while the service holds this
            // playlist.
            String action = intent.getAction();

            // ignore anything unrelated to the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");

                intent.getIntExtra(
                        "com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE",
                        0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button, and zeroes the
                    // progress before the track starts.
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
                    // Stopped resets progress and the buttons, and blanks the title unless it
                    // already shows the placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh picks up the new duration and restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A pause makes the time blink until playing, preparing or stopping calls
                        // stopBlinking.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, because they show per-track play
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(
                    action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra(
                            "com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                    // Seeks made by the service move the bar and label even when no progress loop
                    // is running.
                    seekBar.setProgress(newPos);

                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowText =
                        intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. New text that arrives while the service is
                // stopped and a real title is shown blanks the title instead.
                if (nowText == null || nowText.length() == 0) {
                    nowText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowText = "";
                    }
                }

                setTrackTitle(nowText);
            } else if ("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // nothing to do here
            } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
                String errorText =
                        intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                // A missing error message leaves the title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager results. A loaded or expanded playlist replaces the
            // activity's playlist, keeps the user's modes, is synced with the service and is
            // shown; a failed load triggers an expansion, and an expansion error stops the
            // spinner.
            String action = intent.getAction();

            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. A service with no
                // playlist counts as playing the same items, and a missing service counts as not.
                boolean playingSameItems = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap, so they come from the preferences or the old
                // playlist rather than the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // keep the repeat and shuffle mode currently selected by
                    // the user rather than the saved ones
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();
                    // The loaded playlist is saved again, so the stored copy carries the current
                    // modes.
                    savePlaylist();

                    if (playingSameItems) {
                        // replace the current playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // start blinking the time if we're playing this playlist
                    // and it's paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blinking resumes when the service is paused on this playlist after the
                        // swap.
                        startBlinking();
                    }
                }
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // A failed load falls back to building the playlist by expansion.
                Audioplayer_1590381893_dd33d4c7e6.this.expandPlaylist();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean playingSameItems = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1590381893_dd33d4c7e6_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // keep the repeat and shuffle mode currently selected by
                    // the user rather than the saved ones
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // No save is requested here; the expansion request already asked the manager
                    // to save afterwards.
                    if (playingSameItems) {
                        // replace the current playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dd33d4c7e6.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, by stopping the spinner.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            Audioplayer_1590381893_dd33d4c7e6.this.stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here
            } else if ("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    /**
     * One background pass over the playlist that brings cache entries in line with the files on
     * disk and the service's playback state. It returns whether anything changed, so onPostExecute
     * redraws the rows only when needed.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Boolean> {
        /**
         * Set by syncCache before execute; its playlist, services and helpers are read from the
         * worker thread.
         */
        Audioplayer_1590381893_dd33d4c7e6 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Without both a playlist and a cache service there is nothing to reconcile.
            if (activity.playlist == null
                    || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService =
                            activity.cacheService;
                }

                return changed;
            }

            // File checks run only when caching is enabled, and queued entries are downloaded only
            // when auto-download is on.
            boolean checkFiles = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean playingSameItems = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // When the service is on another playlist, nowItem is the empty item, so no row
                // counts as playing.
                AudioItem nowItem = playingSameItems
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // The loop ends early once the task is cancelled.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        boolean itemPlaying = item.isSameAs(nowItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);
                            // A pinned entry is marked unavailable unless file checks are on and
                            // its file exists.
                            if (cacheItem.pinned) {
                                if (!(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setAvailable(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState =
                                    cacheItem.state;
                            // Queued downloadable tracks that are not live streams are downloaded.
                            // An entry marked PLAYING or STREAMING that is not the service's
                            // current track is marked STOPPED.
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingSameItems || !itemPlaying)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused; in any other state its entry is left
                        // unchanged.
                        if (playingSameItems && itemPlaying) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setState(uri, playState);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the audio service, only the file checks for pinned and downloaded
                // entries run.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setAvailable(uri, false);
                            } else {
                                // Entries that are neither pinned nor downloaded need no file
                                // check without the service.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setAvailable(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Nothing is redrawn after a cancel, when nothing changed, or when the list is gone.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter =
                        activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
