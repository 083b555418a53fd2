/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback, caching, sharing,
 * ringtone setting and track-info lookups for it. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService, while the playlist itself is loaded, expanded and
 * saved by the PlaylistManager service, which reports back through local broadcasts. The activity
 * keeps its own playlist field and compares it with the service's published playlist (isSameAs) to
 * decide whether the controls, seek bar and row states reflect this list or should show the idle
 * state. onCreate builds or requests the playlist, onStart binds both services and registers the
 * three receivers, and onStop saves, cancels, unbinds and unregisters in the reverse direction.
 * Ringtone-style actions pass through a chain of write-settings and storage permission steps
 * before SetRingtoneService is started.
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
 * Acts as the click listener for the transport and mode buttons, and as the adapter's item-click
 * and context-menu listener, so all list and control input arrives at onClick, onItemClick and
 * onCreateItemContextMenu of this one object.
 */
public class Audioplayer_1590381892_bfe6f2652d extends AndromoActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * -1 means unset; onCreate fills it once with the result of AppUtils.getAppNameResId, and both
     * share paths pass it back to AppUtils.getAppName when they need a fallback text.
     */
    int accentColor = -1;

    /**
     * Written by onToolbarSwatchReady whenever a title swatch other than -1 arrives; the same
     * value becomes the background of the music controls bar.
     */
    private int toolbarSwatchColor;

    private LocalBroadcastManager localBroadcastManager;

    // Audio Streaming Support
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold exactly what dialog 2 displays; showTrackInfo fills them,
     * onPrepareDialog reads them, and they go through the saved-instance bundle so the dialog can
     * be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to capture the description scroll offset; null until dialog 2 has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved only while the dialog is
     * showing, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 every time a
     * fresh result is shown.
     */
    int trackInfoScrollY;
    /**
     * The lookup started by onPrepareDialog(3); cancelling the progress dialog cancels and drops
     * it, and showTrackInfo clears it once any result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being looked up. The context menu sets it before showDialog(3),
     * onPrepareDialog(3) starts the lookup from it, and it is saved as a parcelable so a lookup
     * interrupted by recreation starts again; null when dialog 3 prepares means the dialog closes
     * itself.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose lookup returned null; isNewBadHtml compares against it so
     * the same failing stream is not queried again. It is written from a task listener, and
     * volatile keeps the newest value visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached for the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to decide whether the title may be overwritten, and it
     * is saved across recreation.
     */
    private String statusText;

    /**
     * True when the track resources need the PlaylistManager to expand them. It decides between
     * loading and building the list in onCreate, and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service exist;
     * onServiceConnected and refreshList each clear it after handling it so it fires at most once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when a configuration-change instance is retained and back to false in onPause.
     */
    private boolean isRetaining;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view becomes a ProgressBar while the playlist expands; non-null only
     * when onCreateOptionsMenu kept the refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist is expandable and
     * carried through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * pendingRequestCode holds the sound type being set (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemIndex the track position while the permission dialogs, the system settings screen
     * and the permission result are in flight; -1 in both means nothing is pending, and every exit
     * path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * The activity's own list. It is built directly from resources or replaced by the
     * PlaylistManager's published playlist, and after onServiceConnected it may be the very same
     * instance the service plays, so index changes are then shared.
     */
    private Playlist playlist;

    /**
     * Only one cache pass runs at a time: syncCache cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both service references come from the ServiceBinder's serviceReference and stay null until
     * the matching connection callback runs, so every use checks them first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is reused so quick successive mode messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    /**
     * -1 is 0xffffffff, so the AND yields 0xdfffffff, white with alpha 0xdf; both colors keep this
     * until applyThemeColors replaces them from the theme or swatch.
     */
    private int activeColor = -1 & 0xdfffffff;
    private int inactiveColor = -1 & 0xdfffffff;

    /**
     * serviceConnected is true between the connection callback and onStop; bindRequested stops
     * onStart and playTrack from issuing a second bind while one is already outstanding.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * Feature switches, all true here; each gates both the context-menu entry in
     * onCreateItemContextMenu and the handler in onContextItemSelected.
     */
    private boolean enableRingtone = true;
    private boolean enableNotificationSound = true;
    private boolean enableAlarmSound = true;
    private boolean enableShare = true;
    private boolean showShareInMenu = true;

    /**
     * Flip-flop state for the blink timer: the next tick shows the time when true and hides it
     * when false.
     */
    private boolean timeVisible = false;

    /**
     * Views looked up lazily; titleView and seekBar are nulled in onStop (titleView also in
     * playTrack) so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * main thread, so posts from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
     * or refreshList plays it once and then resets it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Each tick toggles the current-time label between visible and invisible, which makes the time
     * blink while playback of this playlist is paused; stopBlink ends it and leaves the label
     * visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceReference can yield null, which is
            // why the rest of the callback checks audioService before use.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();

            serviceConnected = true;

            // Runs before the playlist handoff below, so the seek bar and title first reflect
            // whatever the service already holds.
            updateSeekBar();
            if (audioService != null) {
                // Resume the blinking time only when the service is paused on this activity's own
                // tracks.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            // If the service has no playlist yet, hand it ours; if it plays the same tracks, adopt its playlist
            if (playlist != null && audioService != null) {
                Playlist publishedPlaylist = audioService.getPlaylist();
                if (publishedPlaylist == null || publishedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Start from the beginning and without automatic resume whenever this activity
                    // supplies or adopts the playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(publishedPlaylist)) {
                    // Adopting the service's instance means later setCurrentIndex and shuffle
                    // calls act on the list the service plays.
                    playlist = publishedPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter may not exist yet if refreshList has not run; then only the
                    // field is swapped.
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(publishedPlaylist);
                    }
                }
                // An explicit track index from the intent wins over generic autoplay, and both
                // flags are cleared so the start happens only once per launch.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are drawn from the stored modes, which take precedence over the
            // playlist's own values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connection flag is cleared here.
            serviceConnected = false;
        }
    };

    /**
     * Holds the bindService result from onStart and is set true again when the connection callback
     * arrives.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheServiceBound = true;

            // Once the cache service is available, its current data file is set, a removal is
            // requested for this activity's own cache file name, and a cache pass starts so the
            // rows show real download states.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestDelete("Audioplayer_1590381892_bfe6f2652d_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheBinding = null;
        }
    };

    private AdLoader audioCacheBinding;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private int lastRotation = -1;
    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }
    private boolean canWriteSettings() {
        // Starting in API level 23 we need to ask the user for this permission at run time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * A missing TelephonyManager is treated as capable; only a device reporting PHONE_TYPE_NONE
     * returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * First stage of the ringtone chain when WRITE_SETTINGS is not granted: it remembers the sound
     * type and track, explains the need, and on OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult answers by continuing with
     * requestSoundPermissionAndSet.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this uri has to match the app's own package for
                                // the settings screen to show this app's toggle.
                                intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button clears the pending request, so a
                                // later settings result does nothing.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second stage of the chain, reached once settings may be written. With storage permission
     * already granted it applies the sound at once; otherwise it shows a rationale dialog or asks
     * directly, passing requestCode (1, 2 or 3) so onRequestPermissionsResult can map the answer
     * back to the sound type.
     */
    private void requestSoundPermissionAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The anonymous listener reads pendingRequestCode at click
                                        // time, which still holds the code stored at the start of
                                        // this method.
                                        ActivityCompat.requestPermissions(Audioplayer_1590381892_bfe6f2652d.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: requestCode 2 with trackIndex 5 sets track 5 as the notification sound; any
            // code outside 1 to 3 does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared right after the immediate apply so a later callback cannot repeat it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // When request is granted/denied for permissions we requested
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The result arrays are empty when the permission request is interrupted, so a sound is
        // set only when the first result is GRANTED, using the item index stored before the
        // request.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Codes outside 1 to 3 belong to other requests and go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every outcome, so a denial leaves nothing pending.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's mode, then OFF are
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same precedence as getRepeatMode: stored preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * An absent key yields OFF; the stored string must be an exact RepeatMode constant name, as
     * written by setRepeatMode through name(), or valueOf throws.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads the PLAYLIST_MODE key written by setShuffleMode; an absent key yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * SHUFFLE tints the button with the active color; every other mode resets the shuffle icon and
     * tints it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL :
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK end with the active tint,
     * and OFF or any other mode shows the plain repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A fixed, private preferences file name, so the repeat and shuffle choices stored here
     * persist across launches independently of this activity instance.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev22199.app756175.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local list (reshuffling it and redrawing rows when turning shuffle
     * on), then to the service's list, redraws the indicator, stores the mode and shows msg if
     * non-empty. When both fields hold the same instance, hasSameOrder is true after the first
     * shuffle, so the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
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
        Playlist publishedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (publishedPlaylist != null) {
            publishedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !publishedPlaylist.hasSameOrder(playlist) : true)) {
                publishedPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator, stores it for
     * later getRepeatMode calls and shows msg if non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole local playlist to the service and starts at the list's
                    // current index, or 0 when there is no playlist; player type 0 is always sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playAction.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playAction.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                    startService(playAction);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this activity's tracks;
                // otherwise they just move the local selection and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows the
                // matching message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // message.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch(repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id selects the action. Groups 1 to
     * 3 set a sound after the write-settings check, 4 shares the track, 6 opens track info, 11 and
     * 12 download, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop, 18 rewinds and
     * 19 deletes the cached file; an id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        if (pos != -1) {
            final int group = item.getGroupId();
            switch(group) {
                case 1: {
                    // true is returned even when a feature is switched off, so the selection
                    // counts as handled either way.
                    if (enableRingtone) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (enableNotificationSound) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (enableAlarmSound) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (enableShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                // Uses the same "title (artist, album, year) url" format as the
                                // share menu item; the app-name text is used only when that comes
                                // back empty.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String name = AppUtils.getAppName(Audioplayer_1590381892_bfe6f2652d.this, accentColor);
                                    text = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
                case 11: {
                    // Download the track and play it once it is available
                    if (playlist != null) {
                        final AudioItem entry = playlist.getItem(pos);
                        if (entry != null
                                && entry.isDownloadable()
                                && !entry.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntent matching ignores extras and an equal intent
                            // with the same code would reuse an existing one with its old track
                            // index.
                            int requestCode = IdGenerator.next();
                            final String title = entry.title;
                            Intent playIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY", null, Audioplayer_1590381892_bfe6f2652d.this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590381892_bfe6f2652d_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", title);
                            }
                            // The load intent travels inside the play intent so the audio service
                            // can have the playlist file reloaded before playing the downloaded
                            // track.
                            Intent playlistLoadIntent = Audioplayer_1590381892_bfe6f2652d_PlaylistManager.buildLoadIntent(Audioplayer_1590381892_bfe6f2652d.this, "Audioplayer_1590381892_bfe6f2652d_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(Audioplayer_1590381892_bfe6f2652d.this, IdGenerator.next(), playlistLoadIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            final PendingIntent autoplayIntent = PendingIntent.getService(Audioplayer_1590381892_bfe6f2652d.this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent
                                // carrying the uri and the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    // Pass the pending intent for the audio service playback
                                    // once the track is downloaded.
                                    audioCacheService.download(entry.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", entry.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Downloads for offline use without autoplay; live streams and non-downloadable
                // items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(pos);
                        if (entry != null
                                && entry.isDownloadable()
                                && !entry.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(entry.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", entry.uri);
                                downloadIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; with it unbound the selection is
                // consumed without effect.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem entry = playlist.getItem(pos);
                        if (entry != null) {
                            audioCacheService.cancelDownload(entry.uri);
                        }
                    }
                    return true;
                }
                // Both groups simply play the selected position.
                case 14:
                case 15: {
                    playTrack(pos);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause the selected entry if it is the current track of the service's playlist
                    if (audioService != null && playlist != null) {
                        Playlist publishedPlaylist = audioService.getPlaylist();
                        boolean sameTracks = playlist.isSameAs(publishedPlaylist);
                        // Acts only when the service plays the same tracks and the selected row is
                        // that list's current index; other rows are left alone.
                        if (sameTracks && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                }
                case 17: {
                    // Stop the selected entry if it is the current track of the service's playlist
                    if (audioService != null && playlist != null) {
                        Playlist publishedPlaylist = audioService.getPlaylist();
                        boolean sameTracks = playlist.isSameAs(publishedPlaylist);
                        if (sameTracks && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                }
                // Rewinds a track's stored progress to 0. For the current track of the playing
                // list the player also seeks to 0; for other rows only the cache service's stored
                // progress is reset, and only when it is bound. Rows are redrawn when anything
                // changed.
                case 18: {
                    boolean listUpdated = false;
                    if (audioService != null && playlist != null) {
                        Playlist publishedPlaylist = audioService.getPlaylist();
                        boolean sameTracks = playlist.isSameAs(publishedPlaylist);
                        if (sameTracks && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            listUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            listUpdated = true;
                        }
                        if (listUpdated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file for the entry, directly through the bound cache service
                // or through a DELETE intent when unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(pos);
                        if (entry != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(entry.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", entry.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
                // Remembers the entry and shows the progress dialog; onPrepareDialog(3) starts the
                // actual lookup from pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(pos);
                        if (entry != null) {
                            pendingTrackItem = entry;
                            showDialog(3);
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Marks the position current, reads the row from the adapter, and if both the row and the
     * service exist hands the playlist over and starts PLAY for that index. Without a live
     * connection it also binds with the play intent so updateSeekBar runs later from
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recycler.getAdapter();
        AudioItem current = adapter != null ? adapter.getItem(position) : null;
        if (current != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playAction.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", position);
                startService(playAction);

                // Nulling titleView makes updateSeekBar treat the title as stale and take the
                // service's now-playing text.
                titleView = null;
                if (serviceConnected) {
                    updateSeekBar();
                } else {
                    bindRequested = true;
                    bindService(playAction, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the index, that the item is not a live
     * stream, and for ringtones only that the device has a phone; each failure shows its own
     * toast. Example: a notification sound on a device with PHONE_TYPE_NONE passes the phone check
     * because the type is not TYPE_RINGTONE.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Fire it off to the set ringtone service
                            Intent setIntent = new Intent(Audioplayer_1590381892_bfe6f2652d.this, SetRingtoneService.class);
                            setIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        } else {
                            Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass just those constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        final int resId;
        switch(ringtoneType) {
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
     * Publishes a freshly built playlist as the manager's current playlist, then asks the
     * PlaylistManager to expand it from the four resource arrays and save it afterwards under the
     * JSON file name, and starts the refresh animation. The result comes back as the
     * PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver, which stops the
     * animation.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590381892_bfe6f2652d_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1590381892_bfe6f2652d.this);
        expander.assetPath = "Audioplayer_1590381892_bfe6f2652d/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1590381892_bfe6f2652d_PlaylistManager.setCurrentPlaylist(expander.build());
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590381892_bfe6f2652d_track_files);
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590381892_bfe6f2652d_track_titles);
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590381892_bfe6f2652d_track_descriptions);
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590381892_bfe6f2652d_track_types);
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381892_bfe6f2652d_playlist.json");
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the PlaylistManager to load the saved JSON playlist, accepting a saved copy no older
     * than maxAge milliseconds; the reply is one of the broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent actionIntent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.action.LOAD", null, this, Audioplayer_1590381892_bfe6f2652d_PlaylistManager.class);
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381892_bfe6f2652d_playlist.json");
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(actionIntent);
    }

    // Hands the new playlist to the service, keeping its current track when the tracks match
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list already matches the activity's list, only the player
                // state is copied over. Otherwise the new list must hold the same tracks as the
                // service's, or the method returns and the service keeps its own unrelated list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's current index is kept only if it still points at the item
                    // actually playing; otherwise the playing item is searched in the new list,
                    // first by item, then by uri. Example: playing item at index 4 in the old
                    // order but index 1 after reloading gives index 1.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the rows of the new list show the right play or
                // pause state immediately.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list; it is also true when the service has no playlist at all.
                boolean sameTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist publishedPlaylist = Audioplayer_1590381892_bfe6f2652d_PlaylistManager.getCurrentPlaylist();
                if (publishedPlaylist != null) {
                    // The published list replaces the local one, and the stored modes are applied
                    // on top because the loaded copy may carry other values.
                    playlist = publishedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a successful load saves back, and only after the modes have been
                    // applied.
                    savePlaylist();
                    // Hands the new list to the service when it was playing the old list or had
                    // none, even if syncServicePlaylist returned early.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If this happens, we must expand the entire playlist from scratch.
                expandPlaylist();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist publishedPlaylist = Audioplayer_1590381892_bfe6f2652d_PlaylistManager.getCurrentPlaylist();
                if (publishedPlaylist != null) {
                    playlist = publishedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist was published.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // has an effect, ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore updates that don't belong to this activity's playlist
            if (isCurrentPlaylistPlaying()) {
                if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                    intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be an exact PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button, the new title and 0:00 with the seek
                        // bar at zero; Playing restarts the seek-bar updates; Paused starts the
                        // blinking time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                            break;
                        // Stopped resets the seek bar and time, shows the play button and clears
                        // the title only when it is not already showing the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each one shows the current
                    // playback state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast position is used unchanged both as seek-bar progress and as
                    // the formatted time; without a seek bar the update is ignored.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows no_track; a real text is blanked while the
                    // service is stopped and the title already shows something else.
                    String text = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the "_event" suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks and the
     * saved state still see the latest text.
     */
    private void setTrackTitle(String name) {
        statusText = name;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(name);
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing if the layout lacks it.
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

    /**
     * True whenever the service holds a playlist with the same tracks as this activity's, whatever
     * its playback state; many UI updates depend on this to ignore other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves what onCreate needs to rebuild the track-info dialogs and menu state. The scroll
     * offset is captured only while dialog 2 is showing, and the keys, including "LastBad7Html",
     * must match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here; onCreate reads the bundle itself.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no title swatch, so the controls keep their background; the body swatch always goes
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor) {
        if (swatchTitleColor != -1) {
            int color = toolbarSwatchColor = swatchTitleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(color);
            }
        }
        applyThemeColors(swatchBodyColor);
    }

    /**
     * Chooses activeColor from the body swatch, or when that is -1 from the primary color of the
     * toolbar theme; if neither resolves, the previous value stays. inactiveColor is the theme's
     * secondary color with activeColor passed as fallback, or activeColor itself when no theme is
     * set. Transport buttons and times take the active color, the shuffle and repeat indicators
     * the inactive one.
     */
    private void applyThemeColors(int swatchBodyColor) {
        if (swatchBodyColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchBodyColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
                this.activeColor = swatchBodyColor;
            }
        } else {
            this.activeColor = swatchBodyColor;
        }
        this.inactiveColor = this.activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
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
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Inflates the controls, wires the buttons and list, restores the saved fields, reads the
     * autoplay index and then either requests or builds the playlist, finishing with theme colors
     * that a later swatch may replace.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590381892_bfe6f2652d_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own id instead
            // of taking a new one.
            controlsStub.setInflatedId(-1);
            View v = controlsStub.inflate();
            if (v == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, which lets RecyclerView skip relayout of
        // the whole view on item changes.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            int appNameResId = AppUtils.getAppNameResId(this);
            accentColor = appNameResId;
        }

        // trackInfoPending is true when the info dialog was showing or a lookup was in progress,
        // so the playlist can load at once instead of from a possibly stale saved copy.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is consumed later by onServiceConnected or refreshList; -1 means
            // none.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // If the manager is not already working, an expandable list is loaded with a maximum age
        // of 86400000 ms, which is 24 hours, or 0 when track info is pending; a non-expandable
        // list is built directly from the resource arrays and shown at once.
        if (!Audioplayer_1590381892_bfe6f2652d_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381892_bfe6f2652d_track_types, R.array.Audioplayer_1590381892_bfe6f2652d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audioplayer_1590381892_bfe6f2652d/playlist_8";
                expander = expander.fromResources(this,
                        R.array.Audioplayer_1590381892_bfe6f2652d_track_files,
                        R.array.Audioplayer_1590381892_bfe6f2652d_track_titles,
                        R.array.Audioplayer_1590381892_bfe6f2652d_track_descriptions,
                        R.array.Audioplayer_1590381892_bfe6f2652d_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, only a fresh start recomputes the expandable and
            // refresh flags, since a recreated activity got them from the bundle; the animation
            // resumes if expansion is in progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381892_bfe6f2652d_track_types, R.array.Audioplayer_1590381892_bfe6f2652d_track_files);
            }
            if (Audioplayer_1590381892_bfe6f2652d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme defaults are applied now; onToolbarSwatchReady can replace them when a swatch is
        // computed.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player service unless connected or already requested, binds the cache service, and
     * registers the receivers that are not already registered, so calling it again after onStop
     * restores the full set.
     */
    @Override
    public void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!(serviceConnected || bindRequested)) {
            bindRequested = true;
            Intent playAction = new Intent("com.ixlerel.dev22199.app756175.audio.action.START", null, this, AudioService.class);
            playAction.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the bind intent.
            bindService(playAction, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Storing the bindService result keeps onStop from unbinding a connection that was
            // never made.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service is connected; without one they show the
        // idle, no-track state.
        updateSeekBar();
    }

    /**
     * Only expandable lists react to a restart: an EXPANDED stored status expands again from
     * scratch, while SAVED reloads a copy no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader2.refresh();
            PlaylistStatus status = Audioplayer_1590381892_bfe6f2652d_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores the scroll position and player state before the activity can be
        // stopped or destroyed.
        saveScrollPosition();

        isRetaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        isRetaining = true;

        Object retain = super.onRetainCustomNonConfigurationInstance();

        return retain;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds the services that are connected, unregisters every receiver and drops cached
     * views so the next start finds fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1590381892_bfe6f2652d_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stopping the blink also forces the time label visible, so it is not left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button while this activity's playlist is the one playing
        playing = playing && isCurrentPlaylistPlaying();
        // Buttons are looked up again when not cached; play and pause are shown as mutually
        // exclusive.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent starts, so the
     * manager saves this exact instance under the JSON file name.
     */
    private void savePlaylist() {
        Intent actionIntent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_bfe6f2652d.PlaylistManager.action.SAVE", null, this, Audioplayer_1590381892_bfe6f2652d_PlaylistManager.class);
        actionIntent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381892_bfe6f2652d_playlist.json");
        Audioplayer_1590381892_bfe6f2652d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionIntent);
    }

    /**
     * Always finds the seek bar again. When the service holds this playlist, the bar is enabled,
     * its max is the duration, position and total times are filled (a value of -1 shows 0:00) and
     * polling starts while playing; otherwise the whole player area is reset to the idle, no-track
     * state and rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached or the status is
                    // empty or no_track, so error messages and custom titles survive.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on every call. Dragging seeks only while this
                // playlist is the service's, though the time label follows the finger whenever a
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops when it does not;
     * a position of -1 shows 0:00 and passes -1 to setProgress, which ProgressBar clamps to its
     * minimum.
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null uri different from the last failed stream. Example: with lastBadHtml
     * "x", uri "y" gives true, "x" gives false, and null gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * If the menu item is not created yet, progressPending remembers the request.
     * onCreateOptionsMenu starts the animation once the item exists, and the flag also survives
     * rotation through the saved state.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            start = false;
        }
        progressPending = start;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row (0 when none) plus the playlist's player state and
     * current index in this activity's own preferences file.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the row stored by saveScrollPosition, or 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590381892_bfe6f2652d_activity_title);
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
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isParentReachable() {

        return themeChecker.isReachable(Audioplayer_1590381892_bfe6f2652d.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Runs a new cache pass over the playlist, in place of one still running.
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so it relies on the activity staying
        // alive until cancelled in onStop or replaced here.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then restores
     * scroll and resyncs the cache. A pending autoplay fires only when the service is stopped, or
     * paused on different tracks, so a paused session on this same list is not restarted.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590381892_bfe6f2652d));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                Playlist publishedPlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.isSameAs(publishedPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (pendingAutoPlay) {
                Playlist publishedPlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.isSameAs(publishedPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Builds dialog 2 (track info, clearing showingTrackInfo when dismissed) or dialog 3
     * (indeterminate progress while the lookup runs). showDialog creates each once and reuses it
     * until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Audioplayer_1590381892_bfe6f2652d.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the lookup and drops the item so
                        // the dialog is not prepared again with it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs on every showDialog. For 2 it fills the fields and hides each heading, separator and
     * text whose value is empty; for 3 it starts the right lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title falls back to the track_has_no_title string.
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved scroll offset is applied on a later pass
                                    // of the message queue, after the description text has been
                                    // set.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams use a stream-status lookup unless the uri is the last one that
                    // failed, which shows the empty result directly; the listener records a null
                    // result's uri as the new failure and clears it on success.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.Listener receiver = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(LookupResult result) {
                                    lastBadHtml = result == null ? item.uri : null;
                                    showTrackInfo(item, result == null ? LookupResult.empty() : result, null, null, null, null);
                                }
                            };
                            StreamInfoTask metadataTask = new StreamInfoTask(receiver);
                            Audioplayer_1590381892_bfe6f2652d.this.metadataTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LookupResult.empty(), null, null, null, null);
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year) {
                                showTrackInfo(item, LookupResult.empty(), title, artist, album, year);
                            }
                        };
                        // Assets read their tags from the packaged file; any other uri goes to the
                        // remote lookup.
                        if (item.isAsset()) {
                            // Read the metadata from the local asset file
                            AssetMetadataTask metadataTask = new AssetMetadataTask(receiver);
                            Audioplayer_1590381892_bfe6f2652d.this.metadataTask = metadataTask;
                            try {
                                // Use the playlist folder if it exists
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd works only on uncompressed assets; otherwise it throws,
                                // and the catch shows info from the playlist fields alone.
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                metadataTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                Audioplayer_1590381892_bfe6f2652d.this.metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LookupResult.empty(), null, null, null, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask metadataTask = new RemoteInfoTask(receiver);
                            Audioplayer_1590381892_bfe6f2652d.this.metadataTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item, for example after a cancel, the dialog removes itself on a
                    // later message instead of during prepare.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created on first use and reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Clears the lookup state and posts the display work to the main thread, since it can be
     * called from task callbacks. Example with a stream result: title "Station" and song "Song"
     * become "Station", a blank line, then "Song", plus status lines for listeners and bitrate;
     * without a result the tag title or the item's own title is shown.
     */
    private void showTrackInfo(AudioItem item, LookupResult result, final String title, final String artist, final String album, final String year) {
        metadataTask = null;
        pendingTrackItem = null;
        final AudioItem trackItem = item;
        final LookupResult lookupResult = result;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null or empty result means no stream status, so the status text is
                    // blanked.
                    if (lookupResult == null || lookupResult == LookupResult.empty()) {
                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = lookupResult.getSongTitle().length() > 0
                                ? trackItem.title + separator + separator + lookupResult.getSongTitle()
                                : trackItem.title;
                        // A nonzero status shows the online string, zero the offline one.
                        trackInfoShoutcast = getString(lookupResult.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, lookupResult.bitrate);
                    }
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }
    
    /**
     * Uses the track position as the item id and groups 6, 1, 2, 3 and 4 for info, ringtone,
     * notification, alarm and share, matching the groups handled in onContextItemSelected. The
     * info entry needs a non-null entry, and the ringtone entry is also hidden on devices without
     * a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem entry = playlist.getItem(position);
            if (entry != null) {
                menu.setHeaderTitle(entry.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (enableRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (enableNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (enableAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (enableShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share item is always forced into the action bar when enabled. The refresh item is kept
     * only when needRefreshAction is set, and an animation requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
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
     * Checks the submenu radio items that match the stored shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items set the mode and still pass to the base class; repeat items act only when a
     * playlist exists and otherwise go to the base class; unknown ids always go there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audioplayer_1590381892_bfe6f2652d.this, audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the list returns to it after the expanded
                // playlist is shown.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                // Scrolls the current track to the top of the list; with no playlist or no current
                // index a toast is shown instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(Audioplayer_1590381892_bfe6f2652d.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Shares the service's now-playing text plus its shareable url when a track is loaded,
            // otherwise the local current item in the "title (details) url" format; an empty
            // result falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem entry = audioService.getCurrentItem();
                    if (entry != null && entry.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += entry.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    String name = AppUtils.getAppName(Audioplayer_1590381892_bfe6f2652d.this, accentColor);
                    text = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year)" from the fields present, appends the uri when
     * shareable, and wraps the result in the listening_to string. Example: title "Song", no
     * artist, album "LP", year "2001" gives "Song (LP, 2001)". Without a title only the uri is
     * used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Builds "title (artist, album, year)" from the fields that are present
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Just use the url
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Background pass that reconciles each playlist item's cache state with the files on disk and,
     * when the player is bound, with the current track; it returns true when any state changed so
     * onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1590381892_bfe6f2652d activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean listUpdated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist publishedPlaylist = activity.audioService.getPlaylist();
                    boolean sameTracks = activity.playlist.isSameAs(publishedPlaylist);
                    // When the service plays other tracks the current item is AudioItem.empty(),
                    // so no playlist item is taken for the one playing.
                    AudioItem currentAudioItem = sameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so a cancel from syncCache or onStop ends the pass
                        // quickly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item whose file is missing, or whose cache setting is
                                // off, is marked unavailable.
                                if (cacheItem.pinned) {
                                    boolean cacheLocationExists = keepDownloaded
                                            && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (!cacheLocationExists) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheLocationExists = keepDownloaded
                                            && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (cacheLocationExists) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download on and
                                // when downloadable and not live.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameTracks || !sameItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                            // Mark the item that is currently playing
                            if (sameTracks && sameItem) {
                                // The current item gets STREAMING or PLAYING while playing, PAUSED
                                // while paused, and no change in any other state.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(uri, state);
                                    listUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the download state is checked
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheLocationExists = keepDownloaded
                                            && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (!cacheLocationExists) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheLocationExists = keepDownloaded
                                            && (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (cacheLocationExists) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return listUpdated;
        }

        @Override
        protected void onPostExecute(Object isDirty) {
            // Runs on the main thread; rows are redrawn only when the pass finished uncancelled
            // and changed something.
            if (!isCancelled() && (Boolean) isDirty) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart through the which argument;
     * the cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request 50 returns from the write-settings screen; the result code is ignored and
            // the permission is checked again, continuing to the storage step only when a request
            // is still pending.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingItemIndex != -1) {
                        requestSoundPermissionAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
