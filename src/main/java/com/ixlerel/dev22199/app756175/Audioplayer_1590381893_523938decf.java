/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and a
 * per-track context menu for track info, sharing, ringtone-type sounds and cache downloads.
 * Playback lives in AudioService and cache records in AudioCacheService. Both are bound in onStart
 * and released in onStop, together with the local broadcast receivers that report their changes.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by the playlist manager service, whose broadcast then installs it, hands it to
 * AudioService and redraws the list. Shuffle and repeat modes persist in shared preferences and
 * are copied onto both playlists.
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
 * Acts as the click listener for the control buttons and as both item-click and context-menu
 * listener for PlaylistAdapter2, so every user action on the screen arrives at a method of this
 * class.
 */
public class Audioplayer_1590381893_523938decf extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Created in onCreate and used by most methods that refresh the list. Its adapter only exists
     * once setupPlaylistView has run, so callers check getAdapter() for null.
     */
    protected RecyclerView recyclerView;
    /**
     * Lays out the rows, and is also used to read and set the scroll position in saveListPosition,
     * restoreListPosition and the go-to-current-track action.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and is replaced in onCreate by the result of AppUtils.getAppNameResId. It is
     * then passed to AppUtils.getAppName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Request code of a sound-setting action that is waiting on a permission: 1 ringtone, 2
     * notification sound, 3 alarm sound, -1 none. It is set together with pendingTrackIndex, and
     * the refusal, cancel and completion paths put both back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track to turn into a sound once the permissions are in place. It
     * survives the trip to the system settings screen that onActivityResult comes back from.
     */
    private int pendingTrackIndex = -1;
    /**
     * Tint for the play, pause, prev and next buttons and for the title and time texts. This
     * starting value stays only while applyThemeColors finds neither a toolbar theme nor an
     * explicit colour.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from the toolbar theme's secondary colour, passing accentColor as the fallback argument.
     */
    private int inactiveColor = -536870913;
    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent. Whichever of
     * onServiceConnected or setupPlaylistView first sees both the service and a playlist consumes
     * it and resets it to -1, so the request plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog in
     * onSaveInstanceState, restored in onCreate, applied in onPrepareDialog and reset to 0
     * whenever new info is filled in.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * The playlist this screen shows. onServiceConnected may swap it for the service's own
     * instance when both are the same playlist, and a load or expansion broadcast replaces it with
     * the manager's result.
     */
    private Playlist currentPlaylist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set from bindService's return value in onStart. It is therefore true once the bind request
     * is accepted, before onServiceConnected has delivered audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AdLoader adLoader;

    /**
     * Compared by isChangedHtml with a stream URI; a live stream whose URI equals it skips the
     * network lookup. Marked volatile and carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields hold exactly what dialog 2 shows. fillTrackInfo and the TrackInfoTask
     * listener write them, onPrepareDialog reads them, and they are saved so a recreated activity
     * can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the context menu choice until a
     * result or cancel arrives, and is saved under "GettingTrackInfo" so the lookup can start over
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, whatever its concrete task class. It is cancelled from the progress
     * dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track arrays describe a playlist that goes through the playlist manager service
     * (load, expand, save) instead of being built directly. It also gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track index is pending, track 0 plays once the service and the
     * playlist are both ready; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when this is true.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item
     * otherwise.
     */
    private boolean needRefreshAction;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so each new message replaces the text already on screen.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reference to the bound playback service. It can be null before connection and after
     * onDestroy, so nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * serviceBound mirrors the connection callbacks. bindPending keeps onStart from issuing a
     * second bind while the first is still connecting. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Switches for the four context-menu actions; each gates both the menu entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Set this to true to show the Share action in a toolbar
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its runnables run on the thread that built the activity; it is
     * used to move task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored visibility and then flips it, so the time alternates
            // between shown and hidden. Starting from false, the first tick hides it. Ticks before
            // the view is cached change nothing.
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
     * Builds the sharable line for one item: the title plus a parenthesised, comma-separated list
     * of whichever of artist, album and year are non-empty. The URI is appended when the item has
     * a shareable URL. For title "Intro", no artist, album "Demo" and no year, the text is "Intro
     * (Demo)". With no title, the URI alone is used; a null item leaves the text empty. The text
     * always passes through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one detail exists. The branches
                // below put a comma before each detail after the first one present.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Items with a shareable URL include it in the text
                if (item.hasShareableUrl()) {
                    // A single space separates the title from the URI.
                    shareText = title.length() > 0 ? title + " " : title;
                    shareText += item.uri;
                } else {
                    shareText = title;
                }
            } else {
                // Without a title, only a non-empty URI becomes the text; otherwise the text stays
                // empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Second step of setting a sound: checks the storage write permission for the track at
     * pendingTrack. If it is denied, the method either shows a confirm dialog whose OK asks the
     * system (when a rationale should be shown) or asks at once. The answer then arrives in
     * onRequestPermissionsResult under the same request code. If the permission is already
     * granted, setRingtone runs right away and the pending state is cleared. Callers reach this
     * only after canWriteSettings is true.
     */
    private void handleStoragePermission(int requestCode, int pendingTrack) {
        // Stored first so the dialog listeners and onRequestPermissionsResult see the same code
        // and track.
        permissionRequestCode = requestCode;
        pendingTrackIndex = pendingTrack;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogMessage = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which equals requestCode unless another
                                        // request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audioplayer_1590381893_523938decf.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        // Cancel or any other button drops the pending request, so
                                        // a later result does nothing.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(dialogMessage, dialogClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audioplayer_1590381893_523938decf.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The codes map 1, 2 and 3 to ringtone, notification and alarm, the same mapping used
            // by onRequestPermissionsResult and the context menu groups.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            // Also cleared after the direct path, including unknown codes that set nothing.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1590381893_523938decf_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_523938decf_playlist.json");
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result path for live streams. The task and pending item are cleared first, so the progress
     * dialog's cancel listener and onSaveInstanceState stop treating a lookup as running. The
     * dialog swap is then posted to the handler, so it runs on the activity's thread whatever
     * thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog outright rather than dismissing it, so the next
                    // showDialog(3) builds a new one.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // A fresh result always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and an optional stream result. A result other than the
     * empty() value appends the song title after a blank line and builds five status lines: online
     * state, current and unique listeners, peak, maximum and bitrate. Without a result, the title
     * is the item's and the status text is empty. Artist, album and year are always blanked here;
     * callers that have tags set them afterwards.
     */
    private void fillTrackInfo(AudioItem item, LookupResult result) {
        String shoutcastText;

        // The empty check compares by reference with what LookupResult.empty() returns.
        if (result != null && result != LookupResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // Any non-zero status counts as online.
            shoutcastText = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Refreshes the bar and the current time once per second. It posts itself again only while the
     * service reports playing, so the chain ends on pause or stop, and updateSeekBar or a Playing
     * broadcast has to start it anew.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows 0:00; the bar still receives -1, and ProgressBar
                    // clamps it to its minimum.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Runs when AudioService connects. The seek bar is refreshed first, then the paused blink is
     * restarted, then the two playlists are reconciled. Only after that is any auto-play request
     * honoured, so playTrack sees the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder exposes the service through serviceReference; a null result is tolerated
            // by the checks that follow.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference
                            .get();

            serviceBound = true;

            updateSeekBar();

            if (audioService != null) {
                boolean isPlaying = isCurrentPlaylistPlaying();

                if (isPlaying) {
                    AudioService.PlaybackState state = audioService.getState();

                    // A service already paused on this playlist resumes the blinking time. The
                    // receivers are unregistered while stopped, so a pause that happened in the
                    // meantime was never delivered.
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (currentPlaylist != null) {
                Playlist audioServicePlaylist = null;
                if (audioService != null) {
                    audioServicePlaylist = audioService.getPlaylist();

                    // An empty service gets this playlist, starting at position 0 with auto resume
                    // off.
                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance. The list, the current index and the player state then live in
                        // one object, and the adapter is pointed at it.
                        if (currentPlaylist.isSameAs(audioServicePlaylist)) {
                            currentPlaylist = audioServicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    // An explicit track index wins over autoPlayFirst. Both are cleared so the
                    // launch request plays only once.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService connects. It names the cache data file to use, asks for the
     * per-screen cache file to be deleted, and starts a cache pass so the list reflects what is on
     * disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestDelete("Audioplayer_1590381893_523938decf_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adLoader = null;
        }
    };

    /**
     * Background pass that reconciles the cache record of every playlist item with the files on
     * disk and, when the player is bound, with the playback state. The player field must be set
     * before execute, as syncCache does. It returns whether any record changed, and the list is
     * refreshed only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audioplayer_1590381893_523938decf player;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean fileExists;
            boolean modelChanged = false;

            // With no playlist or no cache service, nothing is checked and false is returned.
            if (player.currentPlaylist != null && player.audioCacheService != null) {
                // With caching switched off, every cached file counts as missing in the checks
                // below.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (player.audioService != null) {
                    // The service's current item counts only when the service holds this same
                    // playlist; otherwise AudioItem.empty() is compared instead.
                    boolean playerIsCurrentPlaylist =
                            player.currentPlaylist.isSameAs(player.audioService.getPlaylist());
                    AudioItem currentPlayerItem = playerIsCurrentPlaylist ? player.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = player.currentPlaylist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so cancel(true) from syncCache or
                        // onStop ends the pass at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = player.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentPlayerItem);

                            if (player.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(uri);

                                // For a pinned entry, only availability is touched: a missing file
                                // marks it unavailable, and a present one is left as it is.
                                if (cacheItem.pinned) {
                                    String fileName = cacheItem.fileName;
                                    boolean pinnedFileExists = cachingEnabled &&
                                            player.audioCacheService != null &&
                                            fileName != null && fileName.length() > 0 &&
                                            new File(player.audioCacheService.getCacheFilePath(fileName)).exists();

                                    if (!pinnedFileExists) {
                                        player.audioCacheService.setAvailable(uri, false);
                                        modelChanged = true;
                                    }
                                } else {
                                    CacheItem.CacheState currentState = cacheItem.state;

                                    // A non-pinned downloaded entry is marked available when its
                                    // file exists and reset to NONE when it does not. Either way
                                    // the list is redrawn.
                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        String fileName = cacheItem.fileName;
                                        fileExists = cachingEnabled &&
                                                player.audioCacheService != null &&
                                                fileName != null && fileName.length() > 0 &&
                                                new File(player.audioCacheService.getCacheFilePath(fileName)).exists();

                                        if (fileExists) {
                                            player.audioCacheService.setAvailable(uri, true);
                                        } else {
                                            player.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        modelChanged = true;
                                    }
                                }

                                // The state is read again after the checks above.
                                CacheItem.CacheState currentState = cacheItem.state;


                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable items that are not live streams.
                                if (queueEnabled && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        player.audioCacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    // Example: after a track change, the previous track's PLAYING
                                    // record becomes STOPPED on the next pass.
                                    if (!playerIsCurrentPlaylist || !itemIsCurrent) {
                                        player.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        modelChanged = true;
                                    }
                                }
                            }

                            // The service's current item mirrors the service state even when it
                            // has no cache record yet: STREAMING or PLAYING while playing, PAUSED
                            // while paused. A stopped player leaves the record alone.
                            if (playerIsCurrentPlaylist && itemIsCurrent) {
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming()) {
                                        player.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        player.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modelChanged = true;
                                } else if (player.audioService.isPaused()) {
                                    player.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modelChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player bound, only the file checks run; states and queued
                    // downloads wait for a pass made while it is bound.
                    int count = player.currentPlaylist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = player.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (player.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    String fileName = cacheItem.fileName;
                                    boolean pinnedFileExists = cachingEnabled &&
                                            player.audioCacheService != null &&
                                            fileName != null && fileName.length() > 0 &&
                                            new File(player.audioCacheService.getCacheFilePath(fileName)).exists();

                                    if (!pinnedFileExists) {
                                        player.audioCacheService.setAvailable(uri, false);
                                        modelChanged = true;
                                    }
                                } else {
                                    CacheItem.CacheState currentState = cacheItem.state;

                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        String fileName = cacheItem.fileName;
                                        fileExists = cachingEnabled &&
                                                player.audioCacheService != null &&
                                                fileName != null && fileName.length() > 0 &&
                                                new File(player.audioCacheService.getCacheFilePath(fileName)).exists();

                                        if (fileExists) {
                                            player.audioCacheService.setAvailable(uri, true);
                                        } else {
                                            player.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modelChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return modelChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // isCancelled is checked because the task can be cancelled after its background work
            // has already returned.
            if (!isCancelled() && changed) {
                if (player.recyclerView != null) {
                    RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * At most one pass is tracked. syncCache cancels the previous one, and onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs a new cache pass over the playlist, in place of one still running.
     */
    private void syncCache() {
        // A new pass always starts, even before the cache service has connected; in that case it
        // finds audioCacheService null and returns false.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.player = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener is attached to both buttons, so it tells
     * them apart by the which argument. The cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playing is true and this playlist is the one the service
     * holds. In every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isCurrentPlaylistPlaying());

        // Views are looked up on first use and kept in fields.
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. With lastBadHtml null, every
     * non-null URI passes.
     */
    private boolean isChangedHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not change system settings. It records the
     * request, explains it in a confirm dialog, and on OK opens the system's write-settings screen
     * for this app under request code 50. onActivityResult then re-checks the permission and
     * continues with handleStoragePermission, using the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        String dialogMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI selects this app's entry on that settings screen.
                        intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(dialogMessage, dialogClickListener, cancelListener);
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist. A service holding an unrelated playlist is
        // left untouched. If it holds the same playlist in another form, the current track is
        // located in the new one: the service playlist's own index when it still points at the
        // service's current item; otherwise the service's current item is looked up in the new
        // playlist, first as an item and then by URI. The new playlist also takes the service's
        // player state.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign the new playlist to currentPlaylist before calling, so this
                // compares the service's playlist with the new one.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service playlist's index is 4, but its item 4 is not the
                    // service's current item. The current item is then searched for in the new
                    // playlist, first as an item, then by URI, giving -1 if neither matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one beyond the new playlist leaves the new playlist's
                    // current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // The service ends up holding the new playlist unless the early return above was
            // taken.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then reused, so
     * each call replaces the message instead of queueing another.
     */
    private void showToast(String text) {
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

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, SHUFFLE tints the current icon
     * with the accent colour, and any other value falls back to the inactive look. A missing
     * indicator view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist (reshuffled and redrawn
     * when shuffle is turned on), the service's playlist, the indicator and the stored preference.
     * The optional toast comes last.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from ours. When
                // the two share an order, as when they are one instance, the shuffle above already
                // covered it.
                if ((currentPlaylist == null) || !audioServicePlaylist.hasSameOrder(currentPlaylist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum constant name and read back with valueOf, so renaming a constant
                // makes the saved value throw IllegalArgumentException on load.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent colour. The final SRC_IN tint decides the
     * colour shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;

            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service's repeat mode first so playback follows at once, then the activity's
     * playlist, the indicator and the stored preference. The optional toast comes last.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Derives the two control colours and tints the control bar. An accent of -1 means none was
     * supplied: the primary colour of the toolbar_theme attribute's theme is used, or the current
     * accentColor when that attribute resolves to 0. inactiveColor becomes that theme's secondary
     * colour, with the accent as fallback argument, or equals the accent when no theme resolves.
     * Called from onCreate with -1 and from onToolbarSwatchReady with the item text colour.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int colorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, colorId);
                accentColor = ThemeUtils.getPrimaryColor(toolbarTheme);
            }
        } else {
            accentColor = accent;
        }

        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarTheme, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the mode colour when they next run.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for ringtones only, that the
     * device has phone service. The first failure shows a long toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(pos)) {
                    item = currentPlaylist.getItem(pos);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();

                        // Notification and alarm sounds are allowed on devices without phone
                        // service; only ringtones need it.
                        if (hasPhoneService || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays the track at a list position. It moves the playlist's current index and takes the item
     * from the adapter. When the service is present, it hands the service this playlist and sends
     * its play action with the index. Without the service nothing starts, though the playlist's
     * index has already moved. Nulling trackTitleView makes the next updateSeekBar rewrite the
     * title from the service.
     */
    private void playTrack(int itemPosition) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemPosition);
        }
        PlaylistAdapter2 adapter =
                (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemPosition) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                    itemPosition);
            startService(intent);

            trackTitleView = null;

            // With no live connection, the same intent is used to bind, and onServiceConnected
            // refreshes the views; otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so only those three may be passed.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated before the view lookup, so it is kept even while the view is missing.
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
     * Rebuilds the playlist from the resource arrays through the playlist manager service. A
     * playlist built from the expander's settings (asset path, source, current modes, owner class)
     * is stored as the manager's current playlist. The EXPAND action then starts with the array
     * resource ids and the file name, and SAVE_AFTER_EXPANDING asks for the result to be saved.
     * The refresh spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audioplayer_1590381893_523938decf_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audioplayer_1590381893_523938decf/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1590381893_523938decf_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1590381893_523938decf_track_files);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1590381893_523938decf_track_titles);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1590381893_523938decf_track_descriptions);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1590381893_523938decf_track_types);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_523938decf_playlist.json");
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Encodes the track position as each menu item's id and the action as its group id, which
     * onContextItemSelected decodes. The groups are 6 track info (only for a non-null item), 1
     * ringtone (only with phone service), 2 notification, 3 alarm and 4 share, each behind its
     * enabled flag. Invalid positions or a missing playlist add nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381893_523938decf_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the parent screen classes, from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the current playlist through the manager service. The playlist is placed in the
     * manager's static slot before the SAVE intent is sent, so the service finds it when it runs.
     * The file name is the same one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.action.SAVE",
                null, Audioplayer_1590381893_523938decf.this,
                Audioplayer_1590381893_523938decf_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME",
                "Audioplayer_1590381893_523938decf_playlist.json");
        Audioplayer_1590381893_523938decf_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is re-checked directly rather than taken from
     * resultCode. If it is granted and a request is pending, the storage permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands the service this playlist and plays its current
     * index, or 0 without a playlist; pause and stop just send the service's actions. Prev and
     * next drive the service when it holds this playlist, and otherwise only move the playlist's
     * cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1590381893_523938decf.this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                startService(intent);

                String event = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1590381893_523938decf.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1590381893_523938decf.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isCurrentPlaylistPlaying also proves audioService is non-null, so the service is
            // present for the action getters here.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audioplayer_1590381893_523938decf.this,
                        audioService.getClass());
                startService(intent);
            } else {
                // When the service holds another playlist or none, the cursor moves without
                // starting playback.
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audioplayer_1590381893_523938decf.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Decodes the menu item: its id is the track position and its group is the action. Besides the
     * groups added in onCreateItemContextMenu, groups 11 to 19 cover download-and-play, download,
     * cancel download, play (14 and 15), pause, stop, reset progress and delete from cache. An id
     * of -1 or an unknown group goes to the base class; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // The item is kept in pendingItem before showDialog(3) because
                            // onPrepareDialog starts the lookup from it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // The three sound actions share one chain: permission to write system
                        // settings first, then the storage permission, then setRingtone. The group
                        // number is the request code throughout.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);

                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);

                                // The fallback text names the app when the built text is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download-and-play. It builds a PendingIntent for AudioService's
                                // play action carrying the position, the playlist id, the manager
                                // prefix, the title and a nested PendingIntent that loads this
                                // screen's playlist file, and hands it to the cache service as the
                                // download callback. Separate IdGenerator request codes keep the
                                // two PendingIntents distinct, since PendingIntents with equal
                                // intents and the same request code are shared.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                                        position);
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1590381893_523938decf_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", title);
                                }
                                Intent loadIntent = Audioplayer_1590381893_523938decf_PlaylistManager
                                        .createLoadIntent(this, "Audioplayer_1590381893_523938decf_playlist.json");
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent callback = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);

                                if (callback != null) {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise a DOWNLOAD intent carrying AUTOPLAY true
                                    // and the callback starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true,
                                                callback);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT",
                                                callback);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Plain download. When the cache service is not bound, a DOWNLOAD
                                // intent with AUTOPLAY false is sent instead.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound service, or through a DELETE intent
                            // naming the URI when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ixlerel.dev22199.app756175.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Reset progress: the stored progress for the track goes to 0 in the cache. If
                    // the track is the service's current item in this playlist, playback also
                    // seeks to 0 with auto resume off. The list is redrawn only when the cache
                    // service was there to take the change.
                    if (audioService != null && currentPlaylist != null) {
                        boolean playerTrack = currentPlaylist.isSameAs(audioService.getPlaylist());
                        boolean servicePlaying = playerTrack && currentPlaylist.isCurrentIndex(position);
                        boolean cacheChanged = false;

                        if (servicePlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                                cacheChanged = true;
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                                cacheChanged = true;
                            }
                        }

                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 15:
                case 14:
                    // Groups 14 and 15 both play the track.
                    playTrack(position);

                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                case 17: {
                    // Stop is sent only when the chosen track is the service's current item of
                    // this playlist; other rows do nothing.
                    if (audioService != null && currentPlaylist != null) {
                        boolean serviceTrack = currentPlaylist.isSameAs(audioService.getPlaylist());
                        boolean serviceStopping = serviceTrack && currentPlaylist.isCurrentIndex(position);

                        if (serviceStopping) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audioplayer_1590381893_523938decf.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 16: {
                    // Same test as for stop, but the pause action is sent.
                    if (audioService != null && currentPlaylist != null) {
                        boolean serviceTrack = currentPlaylist.isSameAs(audioService.getPlaylist());
                        boolean serviceResuming = serviceTrack && currentPlaylist.isCurrentIndex(position);

                        if (serviceResuming) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audioplayer_1590381893_523938decf.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in this order: the controls stub and listeners, the list, the saved
     * state, the AutoPlayTrack extra, then the playlist. When the manager service is idle, an
     * expandable playlist is loaded through it and a fixed one is built from the resource arrays
     * at once; when it is busy, the coming broadcast supplies the playlist. Volume keys, the
     * content ad, the display rotation and the theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590381893_523938decf_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already has.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hides the stub when inflation yields nothing.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // The buttons are wired once here; updatePlayPauseButtons later reuses the same cached
            // fields.
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.getAppNameResId(this);
        }

        boolean showingInfo = false;

        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup pending at save time counts as showing info, which makes the playlist load
            // below use a max age of 0.
            if (pendingItem != null) {
                showingInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean
                    ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrackIndex = startingIntent.getIntExtra(
                    "AutoPlayTrack",
                    -1);
            startingIntent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        autoPlayFirst = false;

        // The manager's status decides whether this screen starts a load or waits for one already
        // running, as after a rotation.
        if (!Audioplayer_1590381893_523938decf_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1590381893_523938decf_track_types,
                    R.array.Audioplayer_1590381893_523938decf_track_files);

            // Expandable playlists always keep the refresh action.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !showingInfo) {
                    // 86,400,000 ms is 24 hours. With a track info dialog showing or pending, 0 is
                    // passed instead.
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audioplayer_1590381893_523938decf/playlist_20";

                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved modes applied, and shown at once.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audioplayer_1590381893_523938decf_track_files,
                        R.array.Audioplayer_1590381893_523938decf_track_titles,
                        R.array.Audioplayer_1590381893_523938decf_track_descriptions,
                        R.array.Audioplayer_1590381893_523938decf_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();

                setupPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed; after
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1590381893_523938decf_track_types,
                        R.array.Audioplayer_1590381893_523938decf_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner now.
            if (Audioplayer_1590381893_523938decf_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader2.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds a managed dialog when showDialog first needs it; onPrepareDialog fills it on every
     * show. Dialog 2 shows track details from trackInfoView, which is kept in a field so
     * onPrepareDialog and onSaveInstanceState can reach its views; OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancelling clears the lookup state and removes the dialog, so the
                            // next showDialog(3) creates it again. Without a running task, the
                            // cancel only closes it.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Inflates the options menu and pins the share action to the toolbar when showShareAction is
     * set. The refresh item is kept only when needRefreshAction is true, and is stored so the
     * spinner can be attached to it. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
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

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader2.loadContentAd(this, layout);
    }

    /**
     * Cancels a running lookup and drops the service reference; the service itself was already
     * unbound in onStop.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items fall through to the base class. Repeat choices only act when a playlist
        // is present.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // The list position is saved before expanding, because setupPlaylistView restores
                // it once the new playlist arrives.
                saveListPosition();
                expandPlaylist();

                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode:
                break;
            case R.id.repeat_mode:
                break;
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or shows a toast when there is
                // none.
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(currentPlaylist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share: {
                // Share prefers the service's now-playing text, unless it equals no_track, plus
                // the current item's shareable URI. Without a service track it uses the playlist's
                // current item, and with neither it names the app.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R
                            .string.no_track))) {
                        shareText += getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    shareText = getNowPlayingText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this,
                            defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1590381893_523938decf.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, so they are shared with any
     * code that opens the same name, unlike the per-activity file used by saveListPosition.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.ixlerel.dev22199.app756175.AudioActivity",
                MODE_PRIVATE);
    }

    // Saves the list position
    private void saveListPosition() {
        if (layoutManager != null) {
            // Takes the first fully visible row, or 0 when none is, so restoreListPosition scrolls
            // back to it. The player state and current track go into the same per-activity file,
            // which is written synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when none is stored, and null only when there is no
     * preferences object. valueOf throws on a stored name that is not a constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Same as loadSavedShuffleMode, for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    // Gets the shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. The playlist, then the service, then SEQUENTIAL are used
        // only when no preferences object exists.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Gets the repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        // Resolved like getShuffleMode, ending in OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Shows currentPlaylist. The first call creates the adapter with this activity as context and
     * as both listeners; later calls just swap the playlist. It then restores the scroll position
     * and starts a cache pass. With the service bound, it honours one auto-play request, playing
     * only when the service is stopped or paused on another playlist, so an active session is not
     * cut off here. A pending index is cleared even when it does not play.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audioplayer_1590381893_523938decf);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Runs after the adapter is set, so the saved index refers to the rows just bound.
        restoreListPosition();

        syncCache();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playerHasSamePlaylist = false;
                Playlist other = audioService.getPlaylist();
                playerHasSamePlaylist = currentPlaylist.isSameAs(other);

                boolean playerIdle = audioService.isStopped();
                boolean otherPlaylistPending = audioService.isPaused() &&
                        !playerHasSamePlaylist;

                if (playerIdle || otherPlaylistPending) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                // The autoPlayFirst path applies the same idle test and plays track 0.
                boolean playerHasSamePlaylist = false;
                Playlist other = audioService.getPlaylist();
                playerHasSamePlaylist = currentPlaylist.isSameAs(other);

                boolean playerIdle = audioService.isStopped();
                boolean otherPlaylistPending = audioService.isPaused() &&
                        !playerHasSamePlaylist;

                if (playerIdle || otherPlaylistPending) {
                    playTrack(0);
                }
            }

            // Reached after either auto-play decision; clearing autoPlayFirst keeps it from firing
            // twice.
            autoPlayFirst = false;
        }
    }

    // Restores the list position
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped; playback itself is not tested.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onPause() {
        // Saving on every pause keeps the scroll position for the next restoreListPosition.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title, falling back to track_has_no_title. For each of artist,
     * album, year, status and description, it shows the heading, divider and text only when the
     * text is non-empty. For dialog 3, it starts the lookup for pendingItem: a stream query for
     * live streams, asset metadata for bundled files and a remote query otherwise. Without a
     * pending item, dialog 3 closes itself with an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View titleView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);


                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // text; before layout there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // A live stream whose URI equals lastBadHtml skips the network query and shows an
                // empty result.
                if (item.type.isLiveStream()) {
                    if (isChangedHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask.Listener callbacks = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(LookupResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        // The result goes through showTrackInfo, which moves the dialog work onto
                        // the handler's thread.
                        StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            // Clears the lookup and removes the progress dialog before filling in
                            // the info and showing dialog 2.
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // The tags replace the blanks fillTrackInfo leaves; a missing title
                            // keeps the item's own.
                            fillTrackInfo(item, null);
                            if (title != null && title.length() > 0) {
                                trackInfoTitle = title;
                            }
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };


                    // Bundled files are read locally through an AssetFileDescriptor; anything else
                    // goes to RemoteInfoTask with the URI.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(callbacks);
                        trackInfoTask = metadataTask;
                        try {
                            String url = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                            // The playlist folder prefixes the asset path. Example: folder "songs"
                            // and URI "a.mp3" open "songs/a.mp3"; an empty or null folder opens
                            // the URI as given.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd only works for assets stored uncompressed; others throw an
                            // IOException and take the error path.
                            AssetFileDescriptor fd = getAssets().openFd(url);

                            metadataTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            // Posted so the progress dialog is removed after the current
                            // showDialog call has finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audioplayer_1590381893_523938decf.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Reached when dialog 3 is prepared with no pending item.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audioplayer_1590381893_523938decf.this,
                                    R.string.error_getting_track_info, Toast
                                            .LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = null;
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any other value not matched below, checks repeat_mode_off.
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = null;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound requests from handleStoragePermission. Only the first result is
     * read because one permission was asked for, and an empty array, as after an interrupted
     * request, counts as refused. The pending state is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Below Android 6 the write-settings permission is granted at install time, so true is
        // returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) :
                true;
    }

    /**
     * A missing TelephonyManager counts as phone service; PHONE_TYPE_NONE, a device without a
     * voice radio, does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephoneManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Don't set a ringtone on WI-FI only devices (TABLETS)
        return (telephoneManager == null) ||
                (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // setRingtone refuses to proceed unless this reports MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On returning to an expandable playlist, the manager's status picks the reload: EXPANDED
     * expands again from the resource arrays, SAVED loads the file with a 24-hour max age, and any
     * other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed only on this expandable path.
            AdLoader2.refresh();

            PlaylistStatus status = Audioplayer_1590381893_523938decf_PlaylistManager
                    .getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated with retained state; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the keys onCreate reads. The info dialog's scroll
     * offset is written only while the dialog is showing with a view; otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with its START action unless it is bound or a bind is already pending,
     * and binds AudioCacheService unless it is bound. It also registers the three local receivers,
     * each only when not already registered. updateSeekBar then redraws from whatever service
     * reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev22199.app756175.audio.action.START", null,
                    Audioplayer_1590381893_523938decf.this, AudioService.class);
            intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                    BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services, unregisters the three receivers and stops the
     * spinner. Broadcasts sent while stopped are therefore missed, and onStart and the connection
     * callbacks redraw from the current state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1590381893_523938decf_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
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

        // Nulling trackTitleView makes the next updateSeekBar rewrite the title; the seek bar is
        // looked up again there anyway.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none, so the control bar keeps its background. The item text colour
     * goes to applyThemeColors, where -1 again means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int itemTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(itemTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts a ProgressBar in the refresh item's place when the item exists; otherwise records the
     * request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean waitingForAction = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            waitingForAction = false;
        }

        startProgressWhenReady = waitingForAction;
    }

    /**
     * Restores the refresh icon and drops any pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the player area from the service. When the service holds this playlist and has a
     * track, it sets the max from the duration, the title when none or no_track is shown, and the
     * position and total time (0:00 for -1), and starts the once-a-second updater while playing. A
     * seek listener and the play/pause buttons follow. Otherwise the bar is disabled and zeroed,
     * the texts reset to 0:00 and no_track, blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    if (trackTitleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currPosition = audioService.getPosition();
                    String positionStr;

                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        positionStr = TimeFormatter.format(currPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }

                    setCurrentTime(positionStr);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

          /*
           * Handle SeekBar-touching events here
           */
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // fromUser filters out the updater's own setProgress calls, so only drags
                        // seek. A drag while the service holds another playlist only moves the
                        // displayed time.
                        if (fromUser && (audioService != null)) {
                            boolean isPlaying = isCurrentPlaylistPlaying();

                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause visibility follows whether the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only once the time view is cached. It forces the view visible so that stopping
     * mid-blink does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, which it
     * tells apart by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean ringtoneSet = "com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET"
                    .equals(action);

            if (!ringtoneSet) {
                boolean setRingtoneError = "com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Installs playlists produced by the manager service. LOADED and EXPANDED replace
     * currentPlaylist with the manager's, reapply the stored modes, sync the playlist and hand it
     * to the service, then redraw. LOADED also saves it and refreshes the player area, while
     * EXPANDED stops the spinner. NOT_LOADED falls back to expanding from the resource arrays, and
     * an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistLoaded =
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            .equals(action);

            if (isPlaylistLoaded) {
                boolean playerHasSamePlaylist = false;

                if (audioService != null) {
                    // Evaluated before currentPlaylist is replaced, so it asks whether the service
                    // held no playlist or the previous one; only then is the new one handed over
                    // below.
                    playerHasSamePlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(currentPlaylist);
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1590381893_523938decf_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    setupPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playerHasSamePlaylist) {
                        // playerHasSamePlaylist can only be true when audioService was non-null.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        boolean isPlaying = isCurrentPlaylistPlaying();

                        if (isPlaying) {
                            AudioService.PlaybackState state = audioService.getState();

                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

                return;
            }

            boolean playlistNotLoaded =
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action);

            if (playlistNotLoaded) {
                // A failed load falls back to building the playlist afresh.
                expandPlaylist();
                return;
            }

            boolean playlistExpanded =
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action);

            if (playlistExpanded) {
                boolean playerHasSamePlaylist = false;

                if (audioService != null) {
                    playerHasSamePlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(currentPlaylist);
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1590381893_523938decf_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(currentPlaylist);

                    setupPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerHasSamePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

                return;
            }

            boolean error =
                    "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.ERROR"
                            .equals(action);

            if (error) {
                String statusString = intent.getStringExtra(
                        "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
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

    /**
     * Applies playback broadcasts to the control bar. All of them are ignored while the service
     * holds another playlist, so this screen reflects only its own session. STATE_CHANGED drives
     * the buttons, blinking and the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED
     * and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying = isCurrentPlaylistPlaying();

            if (!isPlaying) {
                return;
            }

            boolean stateChanged = "com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action);

            if (stateChanged) {
                String stateString = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE",
                        0);

                // Enum.valueOf throws on a missing or unknown state name, so the service must send
                // the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button early and resets the bar for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing: {
                        // Playing goes through updateSeekBar, so the max, the title and the
                        // once-a-second updater all start from the service.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped clears the title only when it holds real text, leaving no_track or
                    // an empty title as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Each STATE_CHANGED broadcast for this playlist ends with a full list redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            boolean positionChanged = "com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action);

            if (positionChanged) {
                if (seekBar != null) {
                    // The position arrives in the SEEK_POSITION extra, 0 when absent; nothing
                    // moves until updateSeekBar has cached the bar.
                    int position = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                return;
            }

            boolean nowPlayingTextChanged =
                    "com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);

            if (nowPlayingTextChanged) {
                String text = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text that arrives while the player is
                // stopped blanks any title other than no_track, so a stopped player does not keep
                // showing a track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
                return;
            }

            boolean error = "com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action);

            if (error) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");

                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

}
