package com.ixlerel.dev22199.app756175;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists. The screens bind it for its state and send it the play, pause,
 * stop, previous and next actions as start commands; it tells them of each change through local
 * broadcasts, and shows a notification with the same controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Sent as name() in STATE_CHANGED, so renaming a constant changes what receivers get.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.ixlerel.dev22199.app756175.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ixlerel.dev22199.app756175.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ixlerel.dev22199.app756175.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.ixlerel.dev22199.app756175.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.ixlerel.dev22199.app756175.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev22199.app756175.extra.TRACK_INDEX";
	private static final String CHANNEL_ID = "audio_playback";
	/** The cache index the screens make live in the cache service. */
	private static final String SHARED_CACHE_FILE = "audio_cache.dat";

	/**
	 * The playlist a playlist manager last loaded or expanded. Static, as the managers call without
	 * an instance.
	 */
	private static volatile Playlist managedPlaylist;

	/** The service while it exists, so a manager's hook can reach it. */
	private static volatile AudioService running;

	static void onPlaylistLoaded(final Playlist playlist) {
		// Set before posting, so a play request that comes later finds the playlist here.
		managedPlaylist = playlist;
		final AudioService service = running;
		if (service != null) {
			// The managers call from their worker thread; the player lives on the main thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Plays only while the request still awaits this playlist; a setPlaylist in
					// between drops it.
					service.playIfAwaited(playlist);
				}
			});
		}
	}

	static void onPlaylistExpanded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	/** Where the next prepared track starts, in ms; back to 0 once used and when a playlist is set. */
	public int startPosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	/** The loaded track plays from the network, not from an asset or a cached copy. */
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	/** A play request whose playlist is being loaded: its playlist id and track index. */
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private boolean autoResume;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from API 26; before that NotificationCompat ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlayCommand(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous() and next() give false at the list's ends, and nothing changes.
			if (playlist != null && playlist.previous()) {
				load(playlist.getCurrentItem());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				load(playlist.getCurrentItem());
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so the managers' hooks no longer reach a destroyed service.
		running = null;
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Plays the track at TRACK_INDEX. A request from a finished download names its playlist, whose
	 * screen may be gone: when that is not the playlist held, it is taken from the manager that last
	 * loaded it, or the request's PLAYLIST_LOAD_INTENT has the manager load it and playIfAwaited
	 * plays it when it arrives.
	 */
	private void onPlayCommand(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_ID");
		// No playlist id means the playlist held.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = managedPlaylist;
			if (loaded == null || !playlistId.equals(loaded.id)) {
				awaitedPlaylistId = playlistId;
				awaitedIndex = index;
				// Without a load intent the request still waits, for a manager that loads the
				// playlist on its own.
				autoResume = true;
				PendingIntent loadIntent = intent.getParcelableExtra("com.ixlerel.dev22199.app756175.extra.PLAYLIST_LOAD_INTENT");
				try {
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					// The load cannot run, so the request is dropped.
					autoResume = false;
				}
				return;
			}
			setPlaylist(loaded);
		}
		play(index);
	}

	private void playIfAwaited(Playlist loaded) {
		if (autoResume && loaded != null && loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
			setPlaylist(loaded);
			play(awaitedIndex);
		}
	}

	/** Resumes the track at the index when it is the one paused, else loads and plays it. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// The index is set first; the item is then read from the playlist.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		// The same track while playing or preparing: nothing happens.
		if (player != null && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
				}
				// Unprepared, it starts in onPrepared.
				setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
			}
		} else {
			load(item);
		}
	}

	private void load(AudioItem item) {
		// Also clears prepared, so position and duration read -1 until the new track is ready.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Reset so the previous track's flag does not carry over.
		streaming = false;
		try {
			if (item.isAsset()) {
				// Folder "music" and uri "a.mp3" give the asset "music/a.mp3"; without a folder the uri is the path.
				String folder = playlist != null ? playlist.folder : null;
				// openFd throws for a compressed asset; that IOException ends in onError.
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The player keeps its own descriptor, so this one closes as soon as
					// setDataSource returns.
					afd.close();
				}
			} else {
				// A local file path or file: uri, an http(s) file or a live stream; a remote file
				// the offline cache holds plays from its downloaded copy.
				streaming = item.uri.startsWith("http:") || item.uri.startsWith("https:");
				AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
				// The exists check makes a vanished download fall back to the network.
				if (streaming && cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
					streaming = false;
					player.setDataSource(cache.getPath(item.uri));
				} else {
					player.setDataSource(item.uri);
				}
			}
			// onPrepared comes later on the main thread.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Stops and reports; the track broadcasts below are skipped.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		broadcast(new Intent("com.ixlerel.dev22199.app756175.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.ixlerel.dev22199.app756175.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.ixlerel.dev22199.app756175.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		// Set last; onPrepared starts the track only while the state is still Preparing.
		setState(PlaybackState.Preparing);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		// A pause that came while preparing holds the track.
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/** The next track as the playlist's modes say: the same one again, the next, or none (stop). */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK replays without reloading the player.
		if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			mp.seekTo(0);
			mp.start();
			broadcastPosition(0);
		} else if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
			load(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	/** Stops and sends the ERROR broadcast after the state, so the message stays on the screens. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		stop();
		broadcast(new Intent("com.ixlerel.dev22199.app756175.broadcast.ERROR")
				.putExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
		// true marks the error handled, so onCompletion does not follow.
		return true;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// onPrepared then finds Paused and does not start the track.
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The service ends only when no screen is still bound.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the state for screens that read it.
			playlist.playerState = newState;
		}
		broadcast(new Intent("com.ixlerel.dev22199.app756175.broadcast.STATE_CHANGED")
				.putExtra("com.ixlerel.dev22199.app756175.extra.STATE", newState.name())
				.putExtra("com.ixlerel.dev22199.app756175.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
		showNotification();
	}

	/**
	 * Foreground with the controls while preparing or playing; while paused the notification stays
	 * with a play control but can be swiped away; stopped, it goes.
	 */
	private void showNotification() {
		if (state == PlaybackState.Stopped) {
			// true also removes the notification.
			stopForeground(true);
			return;
		}
		boolean paused = state == PlaybackState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), control(ACTION_PREVIOUS))
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.audio_play : R.string.audio_pause), control(paused ? ACTION_PLAY : ACTION_PAUSE))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), control(ACTION_NEXT))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), control(ACTION_STOP));
		if (playlist != null && playlist.ownerClassName != null) {
			// Tapping the notification opens the playlist's screen.
			Intent screen = new Intent().setClassName(this, playlist.ownerClassName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_IMMUTABLE or FLAG_MUTABLE is required from API 31; UPDATE_CURRENT refreshes the
			// intent on each rebuild.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Notification notification = builder.build();
		if (paused) {
			// Leaving the foreground keeps the notification, which notify then replaces with a
			// play control; it can now be swiped away.
			stopForeground(false);
			NotificationManagerCompat.from(this).notify(R.id.audio_playback_notification, notification);
		} else {
			// Called again on every change, and it updates the shown notification.
			startForeground(R.id.audio_playback_notification, notification);
		}
	}

	/** A notification control: the action sent to this service. Play carries the current index. */
	private PendingIntent control(String action) {
		Intent intent = new Intent(action, null, this, AudioService.class);
		if (playlist != null) {
			intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		}
		// UPDATE_CURRENT puts the current index into an existing control.
		return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent("com.ixlerel.dev22199.app756175.broadcast.POSITION_CHANGED")
				.putExtra("com.ixlerel.dev22199.app756175.extra.SEEK_POSITION", position));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared, so position and duration can be read. */
	public boolean hasTrack() {
		return prepared;
	}

	/** The track comes over the network rather than from the app or the device. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/** The loaded track, which stays the current item when a new playlist is set; null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The loaded track's title, or its uri when it has none; "" before any. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** In ms; -1 without a prepared track. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when unknown: no prepared track, or a live stream. */
	public int getDuration() {
		int duration = prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
		// A player that reports 0 or less gives -1 too.
		return duration > 0 ? duration : -1;
	}

	/** Without a prepared track the position is where the next one starts. */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcastPosition(position);
		} else {
			// Used by the next onPrepared; setPlaylist resets it.
			startPosition = position;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a playlist: a new one, or a new version of the one held. A loaded track
	 * plays on. The start position goes back to 0 and a play awaiting its playlist is dropped.
	 */
	public void setPlaylist(Playlist playlist) {
		// The loaded track is not reloaded; it may not be in the new playlist.
		this.playlist = playlist;
		startPosition = 0;
		autoResume = false;
		if (playlist != null) {
			// The new playlist takes over the state, so screens reading it see the player's state.
			playlist.playerState = state;
		}
	}

	/** Whether a play request that waits for its playlist still plays it once it is loaded. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
