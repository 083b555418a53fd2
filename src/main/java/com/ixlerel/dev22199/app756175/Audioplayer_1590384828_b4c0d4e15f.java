/*
 * An Android activity that lists an audio playlist and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded, expanded and
 * saved by a separate PlaylistManager service that answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, cancels the cache pass, unbinds and unregisters, so the service fields are only live
 * between those calls. The local playlist and the service's playlist are kept in step through
 * isSameAs checks; controls act on the service only while it plays this activity's own playlist.
 * Context menu actions pass through a chain of permission prompts carried by pendingPermRequest
 * and pendingTrackIndex, and the track info feature uses managed dialogs 2 (details) and 3
 * (progress).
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

public class Audioplayer_1590384828_b4c0d4e15f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view and onPrepareDialog posts a scroll back to it, so the description keeps
     * its place across recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what dialog 2 shows. showTrackInfo or the tag callback fills
     * them before showDialog(2), and they travel through the saved state bundle under matching
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status, listener and bitrate summary built from a stream LookupResult; it is set
     * to an empty string for ordinary files, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with item URIs by isNewBadHtml; it is restored from, and saved to, the instance
     * state bundle under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen. The dialog's OK and cancel handlers clear it, and
     * onCreate uses it to request the saved playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Created in onCreate before any list refresh; refreshList returns early while it is null, but
     * several other methods dereference it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist that backs the list. onServiceConnected can replace it with the service's own
     * instance, after which shuffles and index changes made here also affect what the service
     * plays.
     */
    private Playlist playlist;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is created.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu action; it is true only for playlists that Playlist.isExpandable
     * reports as expandable.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item, or null when the menu has not been built or the action was removed; the
     * spinner methods fall back to refreshAnimating while it is null.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private static boolean showHints = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing so it can be saved
     * and compared with the no_track string.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    /**
     * At most one cache pass is referenced at a time: syncCache cancels the old one before
     * starting another, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private int swatchColor;
    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getAppNameResId, and the share paths
     * pass it to AppUtils.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; showTrackInfo and the tag callback clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose information is being looked up. onPrepareDialog(3) reads it, and
     * onSaveInstanceState stores it under GettingTrackInfo so a recreated activity treats the
     * lookup as still wanted.
     */
    AudioItem pendingItem;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm sound) carried across the permission
     * dialogs and the system settings screen; -1 means nothing is pending. pendingTrackIndex holds
     * the matching track index.
     */
    private int pendingPermRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean pendingRefresh;
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * Both colors start at the same fixed value until applyThemeColors replaces them from the
     * toolbar theme or the swatch contrast color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the audio connection; bindRequested stops onStart and playTrackAt from
     * binding again while a bind is in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when the context menu is built and when its items are handled,
     * so a disabled action does nothing even if its item appears.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;
    private AdLoader cacheSession;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int pendingAutoPlay = -1;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service; the
            // reference's get() can yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so it reflects whatever the service was
            // already playing.
            updateSeekBar();
            if (audioService != null) {
                // When the service is paused on this activity's playlist, the time display starts
                // blinking, the same as the Paused broadcast would do.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            // Reconciles the two playlists: an empty service takes this one; a service holding the
            // same list hands back its own instance so both share one object; a service playing
            // some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlayList = audioService.getPlaylist();
                if (servicePlayList == null || servicePlayList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlayList)) {
                    // Adopting the service's instance keeps its current index and player state,
                    // and the adapter is repointed so the rows show them.
                    playlist = servicePlayList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter2 adapter = ((PlaylistAdapter2) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlayList);
                    }
                }
                // A pending auto-play index wins over a pending refresh; either one is cleared
                // here so refreshList will not start the track a second time.
                if (pendingAutoPlay >= 0) {
                    playTrackAt(pendingAutoPlay);
                    pendingAutoPlay = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are read again now that the service can supply modes when no preference
            // or playlist does.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared index is made live as soon as the cache service connects, and this
            // player's own older index is merged into it and deleted; any later cache call
            // depends on the live index being set first.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestDelete("Audioplayer_1590384828_b4c0d4e15f_cache.dat");
            // syncCache runs again here because any pass started before the connection does no
            // work while audioCacheService is null.
            syncCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and hidden. It is started when
     * playback pauses and stopped by resetTimeVisibility, which also forces the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second and re-posts itself only while the service is playing, so
     * the loop ends by itself after a pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. That value still goes to
                    // the seek bar, which clamps progress to its minimum, while the text shows
                    // 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)" followed by the URI when the item has a
     * shareable URL, then wraps it in the listening_to string. With title Song, artist A, no album
     * and year 1999 the core is "Song (A, 1999)"; with only a year it is "Song (1999)". With no
     * title the bare URI is used, and a null item gives an empty core.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the pieces are joined with ", " in that fixed order.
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The request code and index are stored before anything else because the rationale dialog and
     * onRequestPermissionsResult read them back later. When storage permission is already held,
     * the ringtone action runs at once; otherwise the system prompt is shown, first behind a
     * rationale dialog if Android asks for one.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermRequest = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored code rather than the parameter because
                                        // the click arrives after this method has returned.
                                        ActivityCompat.requestPermissions(Audioplayer_1590384828_b4c0d4e15f.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // permission or settings result cannot act on it.
                                        pendingPermRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing, and the pending state is cleared in every case.
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 0 or 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590384828_b4c0d4e15f_playlist.json");
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows dialog 2 for a lookup result. trackInfoTask and pendingItem are cleared at once so the
     * progress dialog's cancel handler and onSaveInstanceState stop treating the lookup as
     * running; the dialog work is posted to the main-thread handler because results can arrive
     * from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it anew.
                    removeDialog(3);
                    String extra = "";
                    // A null result or the exact object returned by LookupResult.empty() (compared
                    // by identity) counts as no data, and the dialog then shows only the item's
                    // title and description.
                    if (result != null && result != LookupResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a song title it is appended under the item's
                        // title after a blank line.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + result.getSongTitle() : item.title;
                        // A non-zero status selects the online wording, zero the offline wording.
                        extra += getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        extra += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine;
                        extra += getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine;
                        extra += getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine;
                        extra += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = extra;
                    // Artist, album and year are blanked so tags from an earlier file lookup do
                    // not appear under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog copies the trackInfo* fields into the dialog's views.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Moves the service's current track over to the newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly. When the
        // service's playlist does not match the old local one and is not the same as the new one,
        // the service keeps it and this method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the current item is found in the new
                    // list, first by item and then by URI.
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
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so saveListPosition can store it with the
                // new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE tints the current icon
     * in the active color; any other mode is drawn as inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int indicatorColor;
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlists, reshuffling only when shuffle
     * is turned on, then stores it under PLAYLIST_MODE. getShuffleMode reads that preference
     * first, so the stored value decides the mode from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very object that was just shuffled, hasSameOrder is
                // true and it is not shuffled again; with no local playlist the service's list is
                // always shuffled.
                boolean shuffleNeeded = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the preference is in place before anything reads
                // the mode again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int indicatorColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the local playlist field is set
     * directly; the mode is then stored under REPEAT_MODE, where getRepeatMode looks first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Pause is shown only when the service is playing and its playlist is this activity's; while
     * another playlist plays, this screen keeps offering play. The buttons are looked up lazily
     * and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; a null argument yields false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has a phone radio. It
     * then starts SetRingtoneService with the item, the playlist folder and the type; the outcome
     * comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds go
                    // ahead on devices without a radio.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The menu item's id carries the track index and its group id the action, matching how
     * onCreateItemContextMenu builds the items. An id of -1 is not a track item and goes straight
     * to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean valid;
        final int pos = item.getItemId();
        if (pos != -1) {
            valid = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 need WRITE_SETTINGS first; without it, the settings screen
                        // is opened and onActivityResult continues into requestStoragePermission
                        // with the same code and index.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(pos);
                            if (currentItem != null) {
                                String description = describeItem(currentItem);
                                // Falls back to a listening_to string built from the app name when
                                // the description is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem gettingItem = playlist.getItem(pos);
                        if (gettingItem != null) {
                            // pendingItem must be set before showDialog(3) because onPrepareDialog
                            // for that dialog reads it to start the lookup.
                            pendingItem = gettingItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(pos);
                        // Downloads are offered only for downloadable items that are not live
                        // streams.
                        if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same,
                            // so fresh request codes keep each track's play intent and its reload
                            // intent from replacing earlier ones.
                            int requestCode = IdGenerator.next();
                            String trackTitle = dlItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix and optional title, plus a PendingIntent that reloads
                            // this activity's playlist file.
                            Intent playIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1590384828_b4c0d4e15f_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pi != null) {
                                // A bound cache service gets the request directly; otherwise the
                                // DOWNLOAD action is sent as a started-service intent with the
                                // same URI and autoplay data.
                                if (audioCacheService != null) {
                                    audioCacheService.download(dlItem.uri, false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", dlItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", pi);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem dlItem = playlist.getItem(pos);
                        // Same checks as the download-and-play case, but no play intent is
                        // attached and AUTOPLAY is false.
                        if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(dlItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", dlItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling works only while the cache service is bound; without it the
                        // choice does nothing.
                        if (audioCacheService != null) {
                            final AudioItem cacheItem = playlist.getItem(pos);
                            if (cacheItem != null) {
                                audioCacheService.cancelDownload(cacheItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(pos);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        // changed records whether a saved position was actually reset, which
                        // decides whether the list is redrawn.
                        boolean changed;
                        // For the playing track the service seeks to 0 as well as clearing the
                        // stored progress; for any other track only the cache service's stored
                        // progress is reset.
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem cacheItem = playlist.getItem(pos);
                            if (cacheItem != null) {
                                audioCacheService.deleteCache(cacheItem.uri);
                            }
                        } else {
                            // Without a bound cache service, deletion is requested through a
                            // DELETE intent carrying the track's URI.
                            final AudioItem cacheItem = playlist.getItem(pos);
                            if (cacheItem != null) {
                                Intent deleteIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    valid = super.onContextItemSelected(item);
                    break;
            }
        } else {
            valid = super.onContextItemSelected(item);
        }
        return valid;
    }

    /**
     * One Toast is reused, so rapid toggles replace the shown message instead of queueing a line
     * of toasts.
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
     * Stores the pending action, then offers to open the system screen where the user grants
     * WRITE_SETTINGS. The screen is started with request code 50, and onActivityResult checks
     * canWriteSettings again rather than the result code.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermRequest = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * An empty grantResults array counts as denied. Codes 1 to 3 perform the chosen ringtone
     * action on success; others go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including denials and codes passed to
        // super.
        pendingPermRequest = -1;
        pendingTrackIndex = -1;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A currentColor of -1 means take the active color from the toolbar theme's primary color; any
     * other value is used as the active color. The inactive color then comes from the theme's
     * secondary color, with the active color as fallback, and both are applied to the controls.
     */
    private void applyThemeColors(int currentColor) {
        if (currentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = currentColor;
        }
        // Inactive starts equal to active so it is still valid when no toolbar theme attribute
        // resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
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

    /**
     * Checks the radio items from getShuffleMode and getRepeatMode, which read preferences first,
     * so the menu shows the saved choice even before a playlist loads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Starts at the OFF item so a mode outside the three cases still checks something.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops the blink and forces the time visible; it does nothing when either the timer or the
     * view is missing.
     */
    private void resetTimeVisibility() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the index on the local playlist, hands the whole playlist to the service and sends the
     * play action with that index. Without an item at the index or a service object nothing is
     * sent, though the local index has already changed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter2 audioAdapter = ((PlaylistAdapter2) recyclerView.getAdapter());
        AudioItem audioItem = audioAdapter != null ?
                audioAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitleText look the view up again.
            titleView = null;
            // When not bound, binds with the same intent; onServiceConnected then refreshes the
            // seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * analyticsEventName lowercases this, giving "audio_event".
     */
    private static String getMediaType() {
        return "Audio";
    }

    private static String analyticsEventName() {
        return (getMediaType().toLowerCase() + "_event");
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a fresh playlist description from the packaged asset path and the current modes and
     * gives it to the manager through its static current playlist, then starts the EXPAND action
     * with the resource array ids and SAVE_AFTER_EXPANDING. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // "playlist_" + 2 gives the path Audioplayer_1590384828_b4c0d4e15f/playlist_2.
        expander.assetPath = "Audioplayer_1590384828_b4c0d4e15f/playlist_" + 2;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590384828_b4c0d4e15f_track_files);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590384828_b4c0d4e15f_track_titles);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590384828_b4c0d4e15f_track_descriptions);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590384828_b4c0d4e15f_track_types);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590384828_b4c0d4e15f_playlist.json");
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position, restarts the cache pass and consumes any pending auto-play or refresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1590384828_b4c0d4e15f));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; paused on this same playlist it keeps its position. The pending flags are
            // cleared either way.
            if (pendingAutoPlay >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(pendingAutoPlay);
                } else if (audioService.isPaused()) {
                    if (!isPlaying) {
                        playTrackAt(pendingAutoPlay);
                    }
                }
                pendingAutoPlay = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isPlaying) {
                        playTrackAt(0);
                    }
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Runs a new cache pass over the playlist, in place of one still running.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // activity must be set before execute because doInBackground reads every field through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A named preferences file for the modes, separate from the getPreferences store used for the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev22199.app756175.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks first at the stored preference, then the playlist, then the service, then OFF.
     * loadRepeatPref returns null only when getPrefs does, and otherwise falls back to OFF, so
     * with nothing stored the result is OFF even if the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL; with nothing stored the preference
     * default already yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Enum.valueOf turns the stored name back into a constant; a stored name that matches no
     * constant makes it throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), along with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Core test used across the screen: the service exists, a playlist exists, and the service's
     * playlist is the same as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, a ProgressBar replaces its icon and refreshAnimating is false;
     * otherwise refreshAnimating records the request for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            start = false;
        }
        refreshAnimating = start;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up on every call because onStop nulls it. While the service plays this
     * playlist, the bar is enabled with max set to the duration and the times and title are filled
     * in; otherwise the controls are reset to an idle "no track" state and the list is redrawn.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text is applied only when no title is shown yet or
                    // the no_track placeholder is, so an error message set by the receiver stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A fresh listener is set on each call; user drags seek only while this playlist
                // plays, and the time text follows the thumb.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeVisibility();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist, as the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590384828_b4c0d4e15f_playlist.json");
        Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590384828_b4c0d4e15f_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getMediaType();
    }

    /**
     * Request 50 is the WRITE_SETTINGS screen. If the grant now holds and an action is pending,
     * the flow moves on to the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermRequest, pendingTrackIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Repeat items need a playlist and otherwise fall through to super; the shuffle items are
     * applied here but still passed to super because handled is set false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // An offset of 0 puts the current track at the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The position is saved first so the refreshList that follows the expansion
                // scrolls back to it.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String description = "";
                // Share text comes from the service's now-playing text and shareable URI when it
                // has a track, otherwise from the local current item through describeItem.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.hasShareableUrl()) {
                        if (description.length() > 0) {
                            description += ' ';
                        }
                        description += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                                AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        boolean handledBySuper;
        if (!handled) {
            handledBySuper = super.onOptionsItemSelected(item);
        } else {
            handledBySuper = true;
        }
        return handledBySuper;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Builds the per-track menu: item ids carry the track index and group ids the action (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share). Track info is offered only when the item
     * exists, and ringtone only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 when there is no playlist. Previous and next go to the
     * service only while it plays this playlist; otherwise they move the local index and redraw
     * the rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Order matters: controls are inflated and wired, the list set up and saved state restored
     * before the playlist is requested, since loading reads the restored flags. The playlist is
     * then built at once or requested from the manager, and theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590384828_b4c0d4e15f_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own id from the layout rather than assigning
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }
        boolean trackInfo = false;
        if (savedInstanceState != null) {
            // trackInfo becomes true when dialog 2 was showing or a lookup was pending, which
            // makes the playlist request use a zero max age.
            showingTrackInfo = trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfo = true;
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
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // pendingAutoPlay is -1 when the launching intent has no AutoPlayTrack extra.
            pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is made; only the flags
        // and the spinner are restored, and the manager's broadcast later delivers the playlist.
        if (!Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audioplayer_1590384828_b4c0d4e15f_track_types, R.array.Audioplayer_1590384828_b4c0d4e15f_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 0 when track info was showing, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms.
                loadPlaylist(trackInfo || showingTrackInfo ? 0 : (24 * 60 * 60 * 1000));
            } else {
                // A non-expandable playlist is built directly from the resource arrays and shown
                // at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audioplayer_1590384828_b4c0d4e15f/playlist_" + 2;
                expander = expander.fromResources(this, R.array.Audioplayer_1590384828_b4c0d4e15f_track_files, R.array.Audioplayer_1590384828_b4c0d4e15f_track_titles, R.array.Audioplayer_1590384828_b4c0d4e15f_track_descriptions, R.array.Audioplayer_1590384828_b4c0d4e15f_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Without saved state the flags are recomputed, since there was nothing to restore
            // them from.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audioplayer_1590384828_b4c0d4e15f_track_types, R.array.Audioplayer_1590384828_b4c0d4e15f_track_files);
            }

            if (Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a contrast color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item always shows in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the references before the activity goes away.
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

    /**
     * Dialog 2 shows track details and dialog 3 is an indeterminate progress dialog; both are
     * filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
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
                        })
                        .create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the lookup and removes the
                                // dialog, so the next request builds it anew; with no task running
                                // it does nothing.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }

                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Dialog 2: each of the five sections (artist, album, year, stream summary, description) is
     * shown only when its text is non-empty, and the title falls back to track_has_no_title.
     * Dialog 3: starts the lookup chosen by the kind of pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleControl = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleControl != null) {
                        titleControl.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textControl = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textControl != null) {
                            textControl.setText(trackInfoArtist);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (textControl != null)
                            textControl.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textControl = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textControl != null) {
                            textControl.setText(trackInfoAlbum);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (textControl != null)
                            textControl.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textControl = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textControl != null) {
                            textControl.setText(trackInfoYear);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (textControl != null)
                            textControl.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textControl = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textControl != null) {
                            textControl.setText(trackInfoShoutcast);
                            textControl.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (textControl != null)
                            textControl.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textControl = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textControl != null) {
                            textControl.setText(trackInfoDescription);
                            textControl.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; before that the view has no height to scroll through.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0,
                                                        trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (divider != null)
                            divider.setVisibility(View.GONE);

                        if (textControl != null)
                            textControl.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem info = pendingItem;
                if (info != null) {
                    // Live streams use StreamInfoTask only when isNewBadHtml accepts the URI;
                    // otherwise the dialog opens straight away with an empty result.
                    if (info.type.isLiveStream()) {
                        if (isNewBadHtml(info.uri)) {
                            pendingItem = info;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(LookupResult taskResult) {
                                    showTrackInfo(info, taskResult);
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{info.uri});
                        } else {
                            showTrackInfo(info, LookupResult.empty());
                        }
                    } else {
                        pendingItem = info;
                        TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String artist, String album, String year) {
                                // The tags go straight to the dialog; a missing title falls back
                                // to the item's own.
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : info.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = info.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are read through a file descriptor; other items are looked up
                        // remotely by URI.
                        if (info.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = info.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "music" and
                                // uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{
                                        getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(info, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{info.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Only expandable playlists react: an EXPANDED status triggers another expansion and SAVED a
     * load with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader2.refresh();
            PlaylistStatus status = Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog's scroll offset is read from the live view
     * only while it is showing; otherwise the stored field is written back unchanged under its
     * other keys.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with the START action unless a bind is done or
     * pending, binds the cache service, and registers the three receivers only when they are null
     * so repeated starts do not register twice. It ends with updateSeekBar, which shows the idle
     * state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next start
            // and onStop does not unbind a connection that was never made.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds both services, unregisters the receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        progressBar = null;
        stopRefreshIndicator();
    }

    /**
     * A primary of -1 means no swatch and leaves the background as it is; the contrast color is
     * always passed on, where -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int contrast) {
        if (primary != -1) {
            swatchColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(contrast);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache records in line with the files on disk and with what
     * the service is playing; it returns whether anything changed so onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1590384828_b4c0d4e15f activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for a pass that was not cancelled and reported a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing happens without a playlist and a bound cache service. The service branch
            // also queues auto-downloads and mirrors playback state; the branch without it only
            // checks files.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // This one holds isCacheEnabled and gates the file checks.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem nowPlaying;

                if (activity.audioService != null) {
                    // When the service plays another playlist, nowPlaying is an empty item so the
                    // isSameAs test below has a non-null argument and isCurrent stays false.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    nowPlaying = isPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean isCurrent = isPlaying && trackItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // An unpinned DOWNLOADED record is marked available when its file
                                // exists and reset to NONE when it does not; with caching disabled
                                // the file test is false, so such records are reset. Either way
                                // the pass counts as changed.
                                if (!item.pinned) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled
                                                && activity.audioCacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(
                                                        activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setAvailable(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    // A pinned record is marked unavailable only when its file is
                                    // missing.
                                    boolean exists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items are downloaded only when auto-download is enabled
                                // and the track is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is set to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaying || !isCurrent) {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped it is left as set
                            // above.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no auto-download or
                    // playback state is applied.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (!item.pinned) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled
                                                && activity.audioCacheService != null
                                                && item.fileName != null
                                                && item.fileName.length() > 0
                                                && new File(
                                                        activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setAvailable(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean exists = cacheEnabled
                                            && activity.audioCacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getCacheFilePath(item.fileName)).exists();
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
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

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another playlist's progress never moves this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; when the service is stopped and a real
                // title is already shown, the title is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitleText(title);
            } else if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for any other value.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeVisibility();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeVisibility();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeVisibility();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // The rows are redrawn after every state change so per-track indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the stored modes, move the service's current track over and refresh the list;
     * NOT_LOADED starts an expansion; an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Parsed as null service OR (service has a playlist AND it differs from the old
                // local one). The decision is taken before the local playlist is replaced, so a
                // service with no playlist or with this screen's old one gets the new one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read from preferences before replacing the playlist, so the user's
                // stored choice overrides whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist =
                        Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager right away.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null here, because updateService stays true only when
                        // it was set.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        // A service paused on this playlist starts the time blink again, as
                        // onServiceConnected does.
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the packaged
                // sources.
                expandPlaylist();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist =
                        Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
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
                // The spinner is stopped even when the manager supplies no playlist.
                stopRefreshIndicator();
            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }
}
