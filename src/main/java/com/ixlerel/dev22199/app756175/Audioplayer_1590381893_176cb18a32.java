/*
 * Shows a fixed audio playlist in a RecyclerView, controls playback through a bound AudioService
 * and shows per-track cache state from a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or loaded and expanded by the playlist manager service, whose
 * results arrive as local broadcasts handled by PlaylistManagerReceiver. Each new playlist is
 * reconciled with the one the player service holds (resync) before the service gets it. Playback
 * state, position and title updates come back through AudioServiceReceiver and refresh the
 * controls, seek bar and list. Binding and receiver registration happen in onStart and are undone
 * in onStop, so service fields can be null in between.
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

public class Audioplayer_1590381893_176cb18a32 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {
	/**
	 * Reconciles the cache service's per-item state with the playlist and with current playback,
	 * off the main thread. The Boolean result tells onPostExecute whether any item state was
	 * written, which means the list must redraw. syncCache makes a new instance for each pass
	 * because an AsyncTask can execute only once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected final Boolean doInBackground(final Object[] params) {
			boolean itemsChanged = false;
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// pass returns false.
			if (playlist != null && audioCacheService != null) {
				// Both settings are read once per pass, so a change made during a pass takes
				// effect on the next one.
				final boolean offlineEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the player bound, playback state is folded in as well; the else branch
				// below applies only the file-availability rules.
				if (audioService != null) {
					// When the service plays a different playlist, the empty item is used as the
					// current item for the comparisons below.
					final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked on every row, so a newer pass started by syncCache
					// stops this one early.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							// check current cache state against playlist and cancel if necessary
							if (audioCacheService.hasItem(uri)) {
								final CacheItem cache = audioCacheService.getItem(uri);
								// A pinned item needs offline mode on and its file on disk; if
								// either is missing, it is marked unavailable.
								if (cache.pinned) {
									if (!(offlineEnabled && cachedFileExists(cache.fileName))) {
										// current state unexpected
										audioCacheService.setAvailable(uri, false);
										itemsChanged = true;
									}
								} else {
									// An unpinned downloaded item becomes available if offline
									// mode is on and its file exists; otherwise it falls back to
									// NONE. Either way the list is redrawn.
									if (cache.state == CacheItem.CacheState.DOWNLOADED) {
										if (offlineEnabled && cachedFileExists(cache.fileName)) {
											audioCacheService.setAvailable(uri, true);
										} else {
											audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}
								}
								// state comes from the CacheItem fetched above, before any
								// setState call made for this row.
								final CacheItem.CacheState state = cache.state;
								// update auto-downloads as necessary
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
							// The current item's state is then set from the player: STREAMING or
							// PLAYING while it plays, PAUSED while paused. A stopped player leaves
							// it unchanged. This step runs even when the cache service had no
							// entry for the uri.
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else {
					// Player not bound: only the file checks are applied. continue skips rows that
					// need no write, so itemsChanged is set only for rows that were written.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (audioCacheService.hasItem(uri)) {
								final CacheItem cache = audioCacheService.getItem(uri);
								if (cache.pinned) {
									if (offlineEnabled && cachedFileExists(cache.fileName)) {
										continue;
									}
									audioCacheService.setAvailable(uri, false);
								} else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (offlineEnabled && cachedFileExists(cache.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			} else if (playlist != null) {
			}
			return itemsChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// The list redraws only when the pass was not cancelled and wrote at least one state.
			if (!isCancelled()
					&& changed
					&& recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Applies player broadcasts to the controls. Every broadcast is dropped unless the service is
	 * playing this activity's playlist, so another list's playback leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@SuppressWarnings("ResourceType")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must be a PlaybackState constant name. valueOf throws for any
				// other string and for a missing extra.
				final String stateString = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.STATE");
				final int type = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing: show the new title, switch to the pause button, stop the paused
					// blink, and reset the position to 0:00 before the new track reports progress.
					case Preparing: {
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
					}
					// Playing: refreshPlaybackUi sets duration and position and starts the
					// one-second progress updater.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused: show the play button and start blinking the current-time label.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Stopped: the seek bar is looked up again because onStop clears the cached
					// reference. The title is blanked unless it already reads the no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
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
					}
				}
				// Every state change redraws the list so the current track's row reflects the new
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts move the seek bar and the time label. They are ignored until
				// refreshPlaybackUi or the Stopped case has found the seek bar.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes the no-track string. Non-empty text is blanked
				// while the player is stopped and some title other than no-track is shown, which
				// matches the Stopped case.
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev22199.app756175.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an error broadcast without a message leaves
				// the title as it was.
				final String errorMessage = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. A loaded or expanded playlist replaces
	 * the field, a missing saved playlist triggers expansion, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reloadingCurrent is decided before the field is replaced. The service gets the
				// new playlist only if it had none or held the one being replaced.
				boolean reloadingCurrent = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					reloadingCurrent = true;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode(); // retain for in-memory playlists
				final Playlist.ShuffleMode shuffleMode = getShuffleMode(); // retain for in-memory playlists
				// This is the manager's current playlist; a null result leaves the activity's
				// playlist and the UI untouched.
				final Playlist playlist = Audioplayer_1590381893_176cb18a32_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The new playlist takes the modes read before the swap, so a reload keeps the
					// user's shuffle and repeat choice.
					Audioplayer_1590381893_176cb18a32.this.playlist = playlist;
					Audioplayer_1590381893_176cb18a32.this.playlist.repeatMode = repeatMode;
					Audioplayer_1590381893_176cb18a32.this.playlist.shuffleMode = shuffleMode;
					// resync runs before refreshList, so the current index found from the
					// service's playing item is already set when the rows bind.
					resync(Audioplayer_1590381893_176cb18a32.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the manager's SAVE action.
					savePlaylist();
					if (reloadingCurrent) {
						audioService.setPlaylist(Audioplayer_1590381893_176cb18a32.this.playlist);
						audioService.startPosition = 0;
					}
					// After a reload the controls are refreshed. If the player is paused on this
					// playlist, blinking restarts, because refreshPlaybackUi does not start it.
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists, so one is built from resources through the manager.
				expandPlaylist();
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that no SAVE is sent here (the expand
				// intent already sets the save-after-expanding extra) and the pause blink is not
				// restored. The refresh spinner stops whether or not a playlist came back.
				boolean reloadingCurrent = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					reloadingCurrent = true;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode(); // retain for in-memory playlists
				final Playlist.ShuffleMode shuffleMode = getShuffleMode(); // retain for in-memory playlists
				final Playlist playlist = Audioplayer_1590381893_176cb18a32_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audioplayer_1590381893_176cb18a32.this.playlist = playlist;
					Audioplayer_1590381893_176cb18a32.this.playlist.repeatMode = repeatMode;
					Audioplayer_1590381893_176cb18a32.this.playlist.shuffleMode = shuffleMode;
					resync(Audioplayer_1590381893_176cb18a32.this.playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (reloadingCurrent) {
						audioService.setPlaylist(Audioplayer_1590381893_176cb18a32.this.playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
					// effect: it stops the spinner started by expandPlaylist.
					final PlaylistStatus value = PlaylistStatus.valueOf(status);
					switch (value) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	private static boolean sFlag = true;

	/**
	 * Returns "audio_event", made from the lower-cased literal plus a suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED. Mounted read-only is a
	 * separate state and gives false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Toolbar primary color from onToolbarSwatchReady, used as the control bar background.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found and saved
	 * across recreation. Several checks compare it to the no-track string.
	 */
	private String statusText;
	/**
	 * Set when the player binding connects and cleared in onDestroy. It is null until the first
	 * connection, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Taken from bindService's result in onStart and set again on connect. It guards the unbind in
	 * onStop.
	 */
	private boolean cacheBound;
	/**
	 * The running cache pass. syncCache replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * These fields hold the contents of the track-info dialog (id 2). They are saved in
	 * onSaveInstanceState and restored in onCreate so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. A non-null value after
	 * recreation makes onPrepareDialog start the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status lookup returned null. hasNewHtml uses it to skip a
	 * repeat lookup for that uri.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need the playlist manager to build the list. It drives loading
	 * in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts playing once the player binds or the list refreshes. onCreate
	 * clears it, and both of those paths reset it after use.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while a configuration change retains this instance; cleared in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is null until the options menu is built, or when the refresh action
	 * is not wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be shown. The dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. After binding it may be replaced by the service's own instance
	 * of the same list, so both share the current index and modes.
	 */
	private Playlist playlist;
	private AdLoader playlistLoader;
	/**
	 * The views here are looked up lazily. onStop clears seekBar, and playTrack and onStop clear
	 * titleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, used as the share-text fallback. It stays -1 until onCreate
	 * resolves it.
	 */
	int sourceId = -1;
	/**
	 * Permission-flow state: the context-menu request code (1 ringtone, 2 notification, 3 alarm)
	 * and the track index waiting on a permission answer. -1 means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport controls and time labels. applyThemeColors overwrites it, and
	 * onCreate calls applyThemeColors.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors sets it
	 * from the theme.
	 */
	private int secondaryColor = -536870913;
	/**
	 * True between onServiceConnected and onStop or a disconnect. playTrack rebinds when it is
	 * false.
	 */
	private boolean serviceBound = false;
	// For avoiding duplicate bindService/unbindService calls
	private boolean bindRequested = false;
	/**
	 * Switches for the context-menu entries and the share action. They are all true here, and the
	 * menu builders and handlers still read each one.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	// Toggles the current time view on and off while playback is paused.
	private boolean nowPlayingVisible = false;
	/**
	 * Created with the activity on the main thread; track-info results and dialog changes are
	 * posted to it.
	 */
	private final Handler handler = new Handler();
	// This is used for tracking display rotation.
	private int rotation = -1;
	// Track to play automatically, taken from the launching intent.
	private int autoPlayTrack = -1;
	// Defines callbacks for service binding, passed to bindService().
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connect: take the service instance, refresh the controls, restore the pause blink,
		// then share the playlist and start any requested autoplay.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the AudioService instance.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					// Restore the paused indicator if necessary.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				// Our playlist is pushed to the service only when the service has none or an empty
				// one. A service holding a different, non-empty list keeps it.
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else {
						if (playlist.isSameAs(servicePlaylist)) {
							// try to maintain reference to same playlist
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							// The adapter is switched to the service's instance, so the list and
							// the service work on the same object.
							final PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A track from the launching intent takes precedence over pendingRefresh; both
					// are cleared once one of them runs.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}
			// The indicators are updated even when the service reference came back null.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service gets its index file name and a delete request for this
	 * player's per-player cache file, then a cache pass runs. A disconnect clears the bound flag
	 * and playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the AudioCacheService instance.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			final String indexFilename = "audio_cache.dat";
			audioCacheService.setCurrentFile(indexFilename);
			final String cacheFilename = "Audioplayer_1590381893_176cb18a32_cache.dat";
			audioCacheService.requestDelete(cacheFilename);
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * Each tick shows or hides the current-time label and flips nowPlayingVisible, so a paused
	 * track's time flashes. Starting from false, ticks 1, 2 and 3 leave the label invisible,
	 * visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(nowPlayingVisible ? View.VISIBLE : View.INVISIBLE);
				nowPlayingVisible = !nowPlayingVisible;
			}
		}
	});
	/**
	 * Copies the service position to the seek bar and time label, then reposts itself after 1000
	 * ms while the service is playing. A position of -1 shows 0:00. The chain ends when playback
	 * stops or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Starts a new cache pass over the playlist in place of one still running.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			// cancel(true) lets the running pass notice isCancelled on its next row; a cancelled
			// AsyncTask does not reach onPostExecute.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.execute();
	}

	/**
	 * False without a cache service or for a null or empty name. Otherwise the cache service turns
	 * the stored name into a path, and the file system is checked for that file.
	 */
	private boolean cachedFileExists(final String path) {
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * Builds share text for one item: the title, then the non-empty artist, album and year in
	 * parentheses, then the uri when the item has a shareable url, all wrapped in the listening_to
	 * string. Example: title "Intro", artist "Band", no album, year "2001" gives "Intro (Band,
	 * 2001)". An untitled item uses its uri alone, and a null item yields the wrapper around an
	 * empty string.
	 */
	private String buildNowPlayingText(final AudioItem selected) {
		String trackTitle = "";
		if (selected != null) {
			final String title = selected.title;
			if (title != null && title.length() > 0) {
				trackTitle = title;
				final String artist = selected.artist;
				final String album = selected.album;
				final String year = selected.year;
				final boolean showArtist = (artist != null && artist.length() > 0);
				final boolean showAlbum = (album != null && album.length() > 0);
				final boolean showYear = (year != null && year.length() > 0);
				if (showArtist || showAlbum || showYear) {
					trackTitle += " (";
					if (showArtist) {
						trackTitle += artist;
						if (showAlbum) {
							trackTitle += ", " + album;
						}
						if (showYear) {
							trackTitle += ", " + year;
						}
					} else if (showAlbum) {
						trackTitle += album;
						if (showYear) {
							trackTitle += ", " + year;
						}
					} else if (showYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (selected.hasShareableUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += selected.uri;
				}
			} else {
				String uri = selected.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = selected.uri;
				}
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	/**
	 * Request codes 1, 2 and 3 select ringtone, notification and alarm. The code and track are
	 * stored first because a permission answer arrives later in onRequestPermissionsResult, which
	 * reads pendingTrackIndex. If storage permission is already granted, the sound is set at once
	 * and the pending state is cleared.
	 */
	private void setAudioWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user declined before, a dialog explains first. OK then issues the request;
			// Cancel or dismissing the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audioplayer_1590381893_176cb18a32.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Otherwise the permission is requested directly. The pending fields stay set
				// until the result callback.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// A code other than 1 to 3 does nothing here but still clears the pending state.
			switch (requestCode) {
				case 1: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file and passes the
	 * maximum age, in milliseconds, under MAX_AGE_MILLISECS. onCreate passes one day
	 * (24*60*60*1000 = 86,400,000 ms), or 0 when a track-info dialog is involved.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis) {
		final Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1590381893_176cb18a32_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381893_176cb18a32_playlist.json");
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a lookup and shows its result. The dialog work is posted to the handler, so it runs on
	 * the main thread whichever thread calls this method.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// With no result or the empty result, only the playlist title is shown, and
					// the stream status text is empty, which hides that section.
					if (result == null || result == LookupResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Otherwise the stream's song title follows the item title after a blank
						// line. The status block lists, one per line, the online state, current
						// and unique listeners, the peak, the maximum and the bitrate.
						final String endl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ endl
									+ endl
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ""
								+ getString(result.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline
						)
								+ endl
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ endl
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ endl
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ endl
								+ getString(R.string.metadata_bitrate, result.bitrate)
						;
					}
					// Artist, album and year are cleared because this path has no tag data, so
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and any
	 * other mode reset the shuffle icon with the secondary tint. Nothing happens when the layout
	 * has no indicator.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode) {
				case SEQUENTIAL: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, updates the indicator, saves the mode under
	 * PLAYLIST_MODE, and shows message when it is non-empty. Callers pass null to skip the toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders the local playlist at once and redraws the list. Turning
			// it off only changes the mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		// Apply to the service's playlist as well.
		Playlist slave = null;
		if (audioService != null) {
			slave = audioService.getPlaylist();
		}
		if (slave != null) {
			slave.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from ours. When
				// both fields point at the same object (see onServiceConnected), it was just
				// shuffled above and a second shuffle is skipped. With no local playlist, the
				// service's list is shuffled.
				boolean sync = true;
				if (playlist != null) {
					sync = !slave.hasSameOrder(playlist);
				}
				if (sync) {
					slave.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so getShuffleMode, which reads preferences first, sees the
		// new value immediately.
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon with the secondary tint, ONE_TRACK shows the repeat-one icon with
	 * the accent tint, and ALL_TRACKS shows the repeat icon with the accent tint. Nothing happens
	 * without the indicator view.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
				case OFF: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The last setColorFilter call wins, leaving the accent tint in place.
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on the service first, then on the local playlist, then updates the indicator,
	 * saves the mode under REPEAT_MODE, and shows message when it is non-empty. Callers pass null
	 * to skip the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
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
	 * OK and Cancel share onClickListener, which tells them apart by its which argument. Back
	 * presses and outside touches go to onCancelListener.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener onClickListener,
									  final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * When both buttons exist, exactly one is visible. Pause shows only when playing is true and
	 * the service holds this playlist; otherwise play shows, for example while another list is
	 * playing.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean usePlay = !playing || !isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last failed stream lookup, which lets
	 * onPrepareDialog skip a lookup known to fail.
	 */
	private boolean hasNewHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Setting a system sound needs the write-settings grant, which is given on a system settings
	 * screen rather than in a runtime dialog. The pending code and track are kept. OK opens that
	 * screen with request code 50, and onActivityResult continues with the storage permission
	 * step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev22199.app756175"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Null or empty messages are ignored. The Toast is created once and its text replaced on later
	 * calls.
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
	 * A value of -1 means no swatch accent: the accent is taken from the toolbar theme's primary
	 * color, or kept as it is when no toolbar theme is set. The secondary color defaults to the
	 * accent and is replaced by the theme's secondary color when the theme exists. Transport
	 * buttons, the title and the times get the accent; shuffle and repeat get the secondary.
	 */
	private void applyThemeColors(final int themeAccentColor) {
		if (themeAccentColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
				accentColor = ThemeUtils.getPrimaryColor(theme);
			}
		} else {
			accentColor = themeAccentColor;
		}
		secondaryColor = accentColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			final android.content.res.Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(theme, accentColor);
		}
		final ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		final TextView timer = (TextView)findViewById(R.id.time_current);
		if (timer != null) {
			timer.setTextColor(accentColor);
		}
		final ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView duration = (TextView)findViewById(R.id.time_total);
		if (duration != null) {
			duration.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid with an
	 * item, the item is not a live stream, and the device has telephony when a ringtone is
	 * requested. Each failure shows a long toast and stops. On success SetRingtoneService gets the
	 * item, the playlist folder and the type. The failure messages use getSetTypeLabel, which
	 * throws for any type other than the three RingtoneManager types.
	 */
	private void setRingtoneOrSound(final int position, final int ringtoneType) {
		final boolean canSave = isExternalStorageMounted();
		if (!canSave) {
			// There is no external storage mounted.
			Toast.makeText(Audioplayer_1590381893_176cb18a32.this,
					getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				boolean telephonyAvailable = hasTelephony();
				if (!telephonyAvailable
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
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
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Marks position as current in the local playlist. Then, if the adapter has an item there and
	 * the service is known, hands the playlist to the service and sends its play action with the
	 * index. Nothing plays while audioService is still null.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the title view makes the next setTrackTitle look it up again.
				titleView = null;
				// If the binding dropped, binding again with the same intent lets
				// onServiceConnected refresh the controls; otherwise they are refreshed now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels for toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSetTypeLabel(final int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return label;
	}

	/**
	 * statusText is updated even when the view cannot be found, so later no-track comparisons and
	 * the saved state follow what was requested.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds a playlist from the asset path with the current modes and this class as owner, and
	 * sets it as the manager's current playlist. Then sends EXPAND with the four resource array
	 * ids (files, titles, descriptions, types), the JSON filename and a save-after-expanding flag.
	 * The spinner starts now; PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1590381893_176cb18a32_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.assetPath = "Audioplayer_1590381893_176cb18a32/playlist_13";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1590381893_176cb18a32_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590381893_176cb18a32_track_files);
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590381893_176cb18a32_track_titles);
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590381893_176cb18a32_track_descriptions);
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590381893_176cb18a32_track_types);
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381893_176cb18a32_playlist.json");
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as the click and context-menu listener,
	 * or gives the existing adapter the current playlist. Then it restores the scroll position and
	 * starts a cache pass. Autoplay follows only when both a playlist and a service exist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(Audioplayer_1590381893_176cb18a32.this,
					Audioplayer_1590381893_176cb18a32.this,
					Audioplayer_1590381893_176cb18a32.this,
					playlist,
					R.layout.audio_list_row_audioplayer_1590381893_176cb18a32));
		} else {
			final PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		syncCache();
		if (playlist == null || audioService == null) {
			return;
		}
		// A requested track plays only if the player is stopped, or is paused on another playlist,
		// so an ongoing session here is not interrupted. autoPlayTrack is cleared either way;
		// pendingRefresh is cleared only after one of these two branches.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = true;
			final Playlist servicePlaylist = audioService.getPlaylist();
			samePlaylist = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (pendingRefresh) {
			boolean samePlaylist = true;
			final Playlist servicePlaylist = audioService.getPlaylist();
			samePlaylist = playlist.isSameAs(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		pendingRefresh = false;
	}

	/**
	 * Prepares a new playlist to replace the service's. If the service holds a matching playlist,
	 * nothing is reindexed. If it holds the same list, the current index carries over. If it holds
	 * a different list, the method returns without touching the service. When the service has no
	 * playlist, the new one is handed over directly.
	 */
	private void resync(Playlist playlist) {
		if (audioService == null || playlist == null) {
			return;
		}
		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (servicePlaylist.matches(Audioplayer_1590381893_176cb18a32.this.playlist)) {
				// already in sync
			} else if (servicePlaylist.isSameAs(playlist)) {
				// The service's current index is kept only if the item there is the one the
				// service is playing. Otherwise the playing item is looked up in the new playlist,
				// first by reference and then by uri. Example: the playing uri moved from index 3
				// to 5 after a reload; indexOfUri finds 5.
				final int current = servicePlaylist.getCurrentIndex();
				int index = -1;
				if (current != -1) {
					if (AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
						index = current;
					}
				}
				// try to find current item in new playlist - first by reference, then uri
				if (index == -1) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = playlist.indexOf(currentItem);
						if (index == -1) {
							index = playlist.indexOfUri(currentItem.uri);
						}
					}
				}
				// An item that is not found leaves the new playlist's current index as it was.
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			} else { // stale or duplicate
				return;
			}
			// The player state is copied so that saveListPosition stores what the service is
			// doing.
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity's own preferences, which hold the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlerel.dev22199.app756175.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved value comes first and defaults to OFF, so it is non-null whenever preferences are
	 * returned. The playlist, service and OFF fallbacks apply only if getPlayerPreferences yields
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * The saved value comes first and defaults to SEQUENTIAL, so the playlist, service and
	 * SEQUENTIAL fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		final SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			final String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	/**
	 * valueOf throws if the stored string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		final SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			final String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			final int listIndex = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible, plus the
	 * playlist's player state and current index, in this activity's own preferences. Called from
	 * onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		final SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putInt("listIndex", listIndex);
				if (playlist != null) {
					e.putString("playerState", playlist.playerState.name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}
				e.commit();
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists, and the service's playlist is the same
	 * list by isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A device counts as having telephony when no TelephonyManager is returned or when its phone
	 * type is anything other than PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the refresh item with a spinning ProgressBar. Before the options menu exists, the
	 * request is kept in progressWhenReady and replayed from onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
		} else {
			progressWhenReady = true;
			return;
		}
		progressWhenReady = false;
	}

	/**
	 * Removing the action view brings back the item's icon; any remembered spinner request is
	 * dropped too.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service. When the service plays this playlist, it
	 * enables seeking, sets max to the duration, fills the title if unset or no-track, shows
	 * position and total (0:00 for -1), starts the progress chain while playing, and attaches a
	 * listener that seeks on user drags. Otherwise everything resets to the idle no-track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek; setProgress calls from this class arrive with
						// fromUser false and are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager takes the playlist from its static current slot, so the slot is set before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1590381893_176cb18a32_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME", "Audioplayer_1590381893_176cb18a32_playlist.json");
		Audioplayer_1590381893_176cb18a32_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The label is forced visible because the blinker may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row tap: negative positions are ignored, and any other position plays that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses its group id for the action (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and its item id for the row position, which onContextItemSelected reads
	 * back. Invalid positions get no items.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is offered only on devices with telephony.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the grant was given and a request
	 * is pending, the flow continues with the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				final boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("ResourceType")
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands our playlist to the service and starts it at our current index, or at
				// 0 when there is no playlist.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						final Intent playIntent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						playIntent.putExtra(
								"com.ixlerel.dev22199.app756175.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0
						);
						playIntent.putExtra(
								"com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE",
								0
						);
						startService(playIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				// Pause and stop are sent to the service as start commands carrying its own action
				// strings.
				case R.id.pause: {
					if (audioService != null) {
						final Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						final Intent stopIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// While the service plays this playlist, prev and next are sent to the service.
				// Otherwise they only move the local selection and redraw the list, without
				// starting playback.
				case R.id.prev: {
					if (isPlayingCurrentPlaylist()) {
						final Intent prevIntent = new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
						startService(prevIntent);
					} else {
						if (playlist != null) {
							playlist.previous();
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						final Intent nextIntent = new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(nextIntent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				case R.id.indicator_shuffle: {
					final Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(
								Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on)
						);
					} else {
						setShuffleMode(
								Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off)
						);
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
					// for each step.
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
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
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Inflates the options menu, pins share to the action bar with its icon, and keeps the refresh
	 * item only when needRefreshAction is set. A spinner requested earlier starts once
	 * refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			final MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // This places "Share" in the action bar.
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A primary color of -1 leaves the control bar background unchanged. The accent is applied
	 * either way; -1 passes through, so applyThemeColors falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int swatchAccentColor) {
		if (primaryColor != -1) {
			swatchColor = primaryColor;
			final LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(swatchAccentColor);
	}

	/**
	 * Loads the content ad into its layout after the base class's delayed ad work.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader2.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up views and listeners and restores dialog and status state. Then it either asks the
	 * manager to load the playlist, waits for a load already running, or builds the playlist
	 * directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1590381893_176cb18a32_activity_title);

		// The control bar is a ViewStub replaced by music_controls. NO_ID leaves the inflated root
		// with the id from its own layout.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View bar = stub.inflate();
			if (bar == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = AppUtils.getAppNameResId(this);
		}

		// True when a track-info lookup was running before recreation. Together with
		// showingTrackInfo, it drops the load age limit to 0 below.
		boolean handlingExpand = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			handlingExpand = trackInfoItem != null;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// A launching intent may name a track to play once the list and the service are ready;
			// -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// When the manager is not already loading, the playlist is built or requested here;
		// otherwise a PlaylistManagerReceiver broadcast delivers it.
		if (!Audioplayer_1590381893_176cb18a32_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381893_176cb18a32_track_types, R.array.Audioplayer_1590381893_176cb18a32_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload the playlist when it is older than one day
				long maxPlaylistAge = 24 * 60 * 60 * 1000;
				// The age limit drops to 0 while a track-info dialog is shown or being fetched.
				if (showingTrackInfo || handlingExpand) {
					maxPlaylistAge = 0;
				}
				loadPlaylistIfStale(maxPlaylistAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays and
				// shown at once. refreshList then handles autoplay if the service is already
				// bound.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.assetPath = "Audioplayer_1590381893_176cb18a32/playlist_13";
				final Playlist.PlaylistExpander sourced = expander.fromResources(
						this,
						R.array.Audioplayer_1590381893_176cb18a32_track_files,
						R.array.Audioplayer_1590381893_176cb18a32_track_titles,
						R.array.Audioplayer_1590381893_176cb18a32_track_descriptions,
						R.array.Audioplayer_1590381893_176cb18a32_track_types
				);
				sourced.source = Playlist.PlaylistSource.AUTOMATIC;
				sourced.shuffleMode = getShuffleMode();
				sourced.repeatMode = getRepeatMode();
				sourced.ownerClassName = getClass().getName();
				playlist = sourced.build();
				refreshList();
			}
		} else {
			// On a fresh start while a load runs, expandability is computed here; after recreation
			// it came from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590381893_176cb18a32_track_types, R.array.Audioplayer_1590381893_176cb18a32_track_files);
			}
			if (Audioplayer_1590381893_176cb18a32_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader2.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember display rotation for later
		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Initial tint from the theme; onToolbarSwatchReady may tint again later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels the task
	 * and removes the dialog so it is rebuilt next time. Dialog 2 is the track-info view, and
	 * closing it clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 3: {
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			case 2: {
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
						})
						.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup for trackInfoItem,
	 * so showing the progress dialog, including after recreation, is what triggers the fetch.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						// An empty or missing title shows the track-has-no-title text.
						title.setText(
										trackInfoTitle != null
												&& trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title)
						);
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional field hides its heading, divider and text together when empty
					// and shows all three otherwise. The same pattern repeats for album, year,
					// stream status and description.
					if (trackInfoArtist == null
							|| trackInfoArtist.length() == 0) {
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
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null
							|| trackInfoAlbum.length() == 0) {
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
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null
							|| trackInfoYear.length() == 0) {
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
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null
							|| trackInfoShoutcast.length() == 0) {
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
					final View descrHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descrLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descrText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription == null
							|| trackInfoDescription.length() == 0) {
						if (descrHeading != null) {
							descrHeading.setVisibility(View.GONE);
						}
						if (descrLine != null) {
							descrLine.setVisibility(View.GONE);
						}
						if (descrText != null) {
							descrText.setVisibility(View.GONE);
						}
					} else {
						if (descrHeading != null) {
							descrHeading.setVisibility(View.VISIBLE);
						}
						if (descrLine != null) {
							descrLine.setVisibility(View.VISIBLE);
						}
						if (descrText != null) {
							descrText.setText(trackInfoDescription);
							descrText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout; trackInfoScrollY
								// comes from the saved state, or 0 for a new dialog.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				// Restore state.
				if (trackInfoItem.type.isLiveStream()) {
					if (hasNewHtml(trackInfoItem.uri)) {
						final AudioItem interestingItem = trackInfoItem;
						final StreamInfoTask streamTask = new StreamInfoTask(
								new StreamInfoTask.Listener() {
									@Override
									public void onResult(LookupResult lookupResult) {
										// A null result means the lookup failed; the uri is marked
										// failed so hasNewHtml skips it next time.
										lastBadHtml = lookupResult != null ? null : interestingItem.uri;
										showTrackInfo(interestingItem, lookupResult);
									}
								}
						);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{interestingItem.uri});
					} else {
						showTrackInfo(trackInfoItem, LookupResult.empty());
					}
				} else {
					// Other items read their tags: assets through AssetMetadataTask and anything
					// else through RemoteInfoTask by uri. Both report to infoHandler.
					final AudioItem interestingItem = trackInfoItem;
					final TrackInfoTask.Listener infoHandler = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String artist, final String album, final String year) {
							// The tags of the item held here fill the dialog; a missing title
							// falls back to the playlist title.
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = title != null && title.length() > 0 ? title : interestingItem.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = interestingItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (interestingItem.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(
								infoHandler
						);
						trackInfoTask = assetTask;
						try {
							// Asset paths are relative to the playlist folder when it has one.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							String filePath = interestingItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							final AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[]{
									afd
							});
						} catch (final IOException e) {
							// If the asset cannot be opened, the dialog is shown with only the
							// playlist fields.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(interestingItem, LookupResult.empty());
									}
								});
							}
						}
					} else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(infoHandler);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{interestingItem.uri});
					}
				}
			} else {
				// With nothing to look up, the progress dialog is taken down.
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
	}

	/**
	 * The item id is the row position and the group id is the action. Groups 1 to 3 go through the
	 * write-settings check and then the storage permission; 4 shares; 6 fetches info; 11 to 19
	 * control playback and caching. Any other group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();
		Intent intent = null;
		switch (group) {
			case 1: {
				if (ringtoneAllowed) {
					final boolean canWriteSettings = canWriteSettings();
					if (canWriteSettings) {
						setAudioWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					final boolean canWriteSettings = canWriteSettings();
					if (canWriteSettings) {
						setAudioWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					final boolean canWriteSettings = canWriteSettings();
					if (canWriteSettings) {
						setAudioWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					if (playlist != null) {
						final AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							String shareText = buildNowPlayingText(selected);
							// If the item gives no text, the fallback text names the app.
							if (shareText.length() == 0) {
								final String showTitle = AppUtils.getAppName(this, sourceId);
								shareText = getString(R.string.listening_to, showTitle);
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
			}
			case 6: {
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						trackInfoItem = selected;
						showDialog(3);
					}
				}
				break;
			}
			default: {
				switch (group) {
					// Groups 14 and 15 both play the chosen row.
					case 14: {
						this.playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}
					case 15: {
						this.playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}
					// Pause and stop act only on the row that is the service's current track in
					// this playlist.
					case 16: {
						// Check if this is the current item.
						if (audioService != null
								&& playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
						break;
					}
					case 17: {
						// Check if this is the current item.
						if (audioService != null
								&& playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
						break;
					}
					// Replay: for the current track, seek to 0 and reset its cached progress; for
					// any other row, only reset the cached progress, which needs a bound cache
					// service. The list redraws when either happened.
					case 18: {
						// Check if this is the current item
						boolean replayed = false;
						if (audioService != null
								&& playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
								replayed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								replayed = true;
							}
							if (replayed) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					// Download, then play: a PendingIntent for the service's PLAY action carries
					// the index, playlist id, manager prefix, title, and a nested PendingIntent
					// that reloads the JSON playlist. It goes to the cache service with the
					// download request, directly if bound or through a DOWNLOAD intent otherwise.
					case 11: {
						if (playlist != null) {
							final AudioItem selected = playlist.getItem(position);
							if (selected != null
									&& selected.isDownloadable()
									&& !selected.type.isLiveStream()) {
								// Fresh request codes stop each PendingIntent from matching an
								// earlier one, whose extras would otherwise be reused since the
								// flags are 0.
								final int id = IdGenerator.next();
								final String title = selected.title;
								final Intent autoPlayIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.PLAY",
										null,
										this,
										AudioService.class);
								autoPlayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TRACK_INDEX", position);
								autoPlayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									autoPlayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID", playlist.id);
								}
								autoPlayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_MANAGER_PREFIX",
										Audioplayer_1590381893_176cb18a32_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									autoPlayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TITLE", title);
								}
								final Intent loadIntent = Audioplayer_1590381893_176cb18a32_PlaylistManager.createLoadIntent(this, "Audioplayer_1590381893_176cb18a32_playlist.json");
								autoPlayIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								final PendingIntent playIntent = PendingIntent.getService(this, id, autoPlayIntent, 0);
								if (playIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(selected.uri, false, true, playIntent);
									} else {
										intent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", selected.uri);
										intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", true);
										intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					// Download only; live streams and items that are not downloadable are skipped.
					case 12: {
						// Download or enqueue
						if (playlist != null) {
							final AudioItem selected = playlist.getItem(position);
							if (selected != null && selected.isDownloadable()) {
								if (!selected.type.isLiveStream()) {
									if (audioCacheService == null) {
										intent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", selected.uri);
										intent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
										startService(intent);
									} else {
										audioCacheService.download(selected.uri);
									}
								}
							}
						}
						break;
					}
					// Cancelling needs a bound cache service; unlike download and delete, this
					// case has no intent fallback.
					case 13: {
						// Cancel download/enqueue
						if (playlist != null) {
							if (audioCacheService != null) {
								final AudioItem selected = playlist.getItem(position);
								if (selected != null) {
									audioCacheService.cancelDownload(selected.uri);
								}
							}
						}
						break;
					}
					// Delete goes to the cache service directly when it is bound, or through a
					// DELETE intent otherwise.
					case 19: {
						// Delete cache item
						if (playlist != null) {
							final AudioItem selected = playlist.getItem(position);
							if (selected != null) {
								if (audioCacheService == null) {
									intent = new Intent("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", selected.uri);
									startService(intent);
								} else {
									audioCacheService.deleteCache(selected.uri);
								}
							}
						}
						break;
					}
					default: {
						return super.onContextItemSelected(item);
					}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Share builds its text from what the service plays (now-playing text plus a shareable uri),
	 * or else from the selected track, or else from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					// Then use what's playing as text.
					String title = audioService.getNowPlayingText();
					// The no-track text is never shared as a title.
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem selected = audioService.getCurrentItem();
					if (selected != null && selected.hasShareableUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += selected.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Start with currently selected track.
					final AudioItem selected = playlist.getCurrentItem();
					shareText = buildNowPlayingText(selected);
				}
				if (shareText.length() == 0) {
					final String showTitle = AppUtils.getAppName(this, sourceId);
					shareText = getString(R.string.listening_to, showTitle);
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// Refresh saves the scroll position first so it can be restored when the expanded list
			// arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Scrolls the current track to the top of the list.
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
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
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int resId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}
				item = submenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int resId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						resId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
				}
				item = submenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match setAudioWithPermission; on a grant, the stored track gets that sound
	 * type. The pending state is cleared for every code, whether granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * For expandable lists, an EXPANDED status runs the expansion again, and a SAVED status
	 * reloads the playlist if it is older than 86,400,000 ms (24 hours).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader2.refresh();

			final PlaylistStatus status = Audioplayer_1590381893_176cb18a32_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylistIfStale(86400000L);
				}
			}
		}
	}

	/**
	 * The scroll position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change retains this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Saves the track-info dialog contents, the lookup in progress, the last failed stream uri,
	 * the menu flags and the status text under the keys onCreate reads. The scroll offset is
	 * stored only while the dialog is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with its START action unless it is bound or a bind is pending,
	 * binds the cache service, and registers the three local receivers. Each receiver is created
	 * only if the last onStop removed it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.ixlerel.dev22199.app756175.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_176cb18a32.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// This resets the controls until the service connects and refreshes them again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services, unregisters the receivers and forgets cached views. Clearing
	 * bindRequested lets onStart bind again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1590381893_176cb18a32_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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
	 * The lookup task is cancelled, and the service reference is dropped after onStop has already
	 * unbound it.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1590381893_176cb18a32_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
