/*
 * Exercises AudioService under Robolectric: each test binds one instance, sends it play, pause,
 * stop, next and previous actions through onStartCommand, and advances the main looper so the
 * shadow media players prepare, play and finish. A local receiver turns every state, track, text,
 * position and error broadcast into a short string in heard, and assertHeard compares and clears
 * that list, so each check sees only what happened since the last one. By default every shadow
 * track lasts 10 s and is ready 100 ms after preparing starts, so 200 ms after a play the track is
 * playing at 100 ms.
 */
package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives the service as the screens do: bound for its state, actions as start commands, broadcasts heard. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Package prefix shared by the service's action, broadcast and extra names; its length is what
	 * the receiver strips.
	 */
	private static final String P = "com.ixlerel.dev22199.app756175.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** The broadcasts heard, as "Playing" (a state), "track", "text B", "at 0" or "error <message>". */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Taken straight from the binder, so tests call its getters and setters directly rather than
	 * through intents.
	 */
	private AudioService service;
	/**
	 * Three remote tracks titled A, B and C; tests read this same object afterwards to see what
	 * the service wrote back into it, such as playerState and repeatMode.
	 */
	private Playlist playlist;

	/**
	 * The media info provider is installed before the service is created, so every player the
	 * service makes gets the 10 s track.
	 */
	@Before
	public void bindWithPlaylist() {
		// Every track lasts 10 s and is ready 100 ms after it is asked to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 100));
		IntentFilter filter = new IntentFilter();
		// A filter rejects an intent that carries any category it does not list, so the default
		// category is added to let such broadcasts through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Leaves the bare action name, for example "POSITION_CHANGED" from the full
				// "…broadcast.POSITION_CHANGED".
				String action = intent.getAction().substring(P.length() + "broadcast.".length());
				// Only ERROR is left for the last branch among the registered actions; a position
				// broadcast without its extra would be heard as "at -1".
				heard.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
						: action.equals("TRACK_CHANGED") ? "track"
						: action.equals("NOW_PLAYING_TEXT_CHANGED") ? "text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
						: action.equals("POSITION_CHANGED") ? "at " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
						: "error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}, filter);
		// The START intent with player type 0 is the one the service is both started and bound
		// with.
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// create() runs onCreate; onBind returns the service's binder, whose serviceReference
		// holds the instance, so no ServiceConnection is needed.
		service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get()
				.onBind(start)).serviceReference.get();
		playlist = playlist("list", "http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3");
		service.setPlaylist(playlist);
	}

	private static Playlist playlist(String id, String... files) {
		String[] titles = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = files[i].substring(files[i].lastIndexOf('/') + 1, files[i].lastIndexOf('.')).toUpperCase();
			types[i] = files[i].endsWith("stream") ? "live" : "file";
		}
		// The id is also the asset folder.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		expander.assetPath = id;
		return expander.addTracks(files, titles, titles, types).build();
	}

	/** Sends an action as the screens and the notification do, then lets 200 ms of playback pass. */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index sends no TRACK_INDEX extra, so the action applies to the current track.
		if (index >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		// The 200 ms cover the 100 ms of preparation, leaving a played track 100 ms in.
		play(200);
	}

	/**
	 * Advances Robolectric's clock and runs every task that falls due, including a track's
	 * completion once 10 s of playback have passed.
	 */
	private void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void assertHeard(String... broadcasts) {
		assertEquals(Arrays.asList(broadcasts), heard);
		heard.clear();
	}

	@Test
	public void playsAnItemAndShowsItsControls() {
		send(service.getPlayAction(), 1);

		// The track and its text change before preparation starts, and Playing comes only after
		// the player is ready.
		assertHeard("track", "text B", "Preparing", "Playing");
		// A remote file that no cache holds counts as streaming.
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertEquals("B", service.getCurrentItem().title);
		assertEquals("B", service.getNowPlayingText());
		assertEquals(10000, service.getDuration());
		// 200 ms idled minus 100 ms of preparation.
		assertEquals(100, service.getPosition());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("B", notification.extras.getString(Notification.EXTRA_TITLE));
		// Four notification buttons; while playing, the second one offers Pause.
		assertEquals(4, notification.actions.length);
		assertEquals("Pause", notification.actions[1].title.toString());

		// A live stream has no duration; an asset is read from the playlist's folder.
		service.setPlaylist(playlist("radio", "http://h/radio.stream"));
		send(service.getPlayAction(), 0);
		// A live stream reports -1 as its duration.
		assertEquals(-1, service.getDuration());
		assertTrue(service.isPlaying());
		service.setPlaylist(playlist("Audioplayer_1590381892_1aa4b7de7f/playlist_0", "chime.wav"));
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying() && !service.isStreaming());
		assertEquals("CHIME", service.getNowPlayingText());
	}

	@Test
	public void aRemoteFileTheCacheHoldsPlaysFromItsCopy() throws java.io.IOException {
		// An empty file is enough, because the shadow player answers every source through the
		// provider.
		java.io.File copy = new java.io.File(app.getCacheDir(), "b.mp3");
		assertTrue(copy.createNewFile());
		AudioCacheMap cache = new AudioCacheMap();
		cache.setPath("http://h/b.mp3", copy.getPath());
		cache.setAvailable("http://h/b.mp3", true);
		// The cache registry is static, so the finally block unregisters it to keep other tests
		// streaming.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			send(service.getPlayAction(), 1);
			assertTrue(service.isPlaying() && !service.isStreaming());
			// Gone from disk, it streams again.
			assertTrue(copy.delete());
			// Stopping drops the track (hasTrack is false after a stop), so the next play opens
			// the source anew and looks at the cache again.
			send(service.getStopAction(), -1);
			send(service.getPlayAction(), 1);
			assertTrue(service.isPlaying() && service.isStreaming());
		} finally {
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
	}

	@Test
	public void pausesResumesSeeksAndStops() {
		send(service.getPlayAction(), 0);
		heard.clear();
		send(service.getPauseAction(), -1);
		assertHeard("Paused");
		// After a further second of pause the position is still at 100 ms.
		play(1000);
		assertEquals(100, service.getPosition());
		// The second button has flipped to Play.
		assertEquals("Play", shadowOf(app.getSystemService(android.app.NotificationManager.class))
				.getAllNotifications().get(0).actions[1].title.toString());

		// Play on the paused track resumes it; seeking is heard.
		send(service.getPlayAction(), 0);
		assertHeard("Playing");
		service.seekTo(5000);
		// Idling for 0 ms runs only the tasks already due, which delivers the seek and its
		// broadcast.
		play(0);
		assertHeard("at 5000");
		assertEquals(5000, service.getPosition());

		// A pause while preparing holds the track once it is ready.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2), 0, 1);
		send(service.getPauseAction(), -1);
		// No Playing follows Preparing: the track stays paused once it is ready.
		assertHeard("track", "text C", "Preparing", "Paused");
		assertTrue(service.hasTrack() && service.isPaused());

		send(service.getStopAction(), -1);
		assertHeard("Stopped");
		assertTrue(service.isStopped() && !service.hasTrack());
		// With no track the position reads -1.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Next and previous by hand: the repeat mode decides only at the ends; shuffle is the list's order. */
	@Test
	public void nextAndPreviousFollowTheModes() {
		// Each pass starts from C, the last of three. Next from C wraps to A only under ALL_TRACKS
		// and otherwise stays on C; previous then wraps from A to C, or steps from C to B.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			service.setRepeatMode(mode);
			send(service.getPlayAction(), 2);
			send(service.getNextAction(), -1);
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? "A" : "C", service.getNowPlayingText());
			send(service.getPreviousAction(), -1);
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? "C" : "B", service.getNowPlayingText());
		}
		// The shared playlist holds the last mode the loop set, so setRepeatMode writes through to
		// it.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

		// Shuffle is set on the playlist itself, and the service reads the mode back from it.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		// Next goes to position 1 of the list's shuffled order and is compared by item, not by
		// title.
		assertEquals(playlist.getItem(1), service.getCurrentItem());
	}

	@Test
	public void theEndOfATrackPlaysTheNextByTheRepeatMode() {
		send(service.getPlayAction(), 1);
		// B ends at 10 s and the default mode moves on to C; the next 10 s end C, the last track,
		// and playback stops.
		play(10000);
		assertEquals("C", service.getNowPlayingText());
		play(10000);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		heard.clear();
		// Under ONE_TRACK the end only seeks B back to 0: no track change is heard.
		play(10000);
		assertHeard("at 0");
		assertTrue(service.isPlaying());
		assertEquals("B", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// Under ALL_TRACKS the end of C wraps round to A.
		play(10000);
		assertEquals("A", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void playerErrorsStopAndAreReported() {
		MediaInfo failing = new MediaInfo(10000, 100);
		// The error fires 1 s into B's playback, with an unknown error and an I/O extra.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// B gets the failing info and C gets null; every other source plays normally.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://h/b.mp3")) ? failing
				: source.equals(DataSource.toDataSource("http://h/c.mp3")) ? null : new MediaInfo(10000, 100));

		send(service.getPlayAction(), 1);
		heard.clear();
		play(1000);
		// The player stops first, then the error names the track's title.
		assertHeard("Stopped", "error Unable to play B");

		// The player refuses a source it cannot open; an asset missing from the playlist's folder fails too.
		send(service.getPlayAction(), 2);
		assertHeard("Stopped", "error Unable to play C");
		service.setPlaylist(playlist("assets", "none.mp3"));
		send(service.getPlayAction(), 0);
		assertHeard("Stopped", "error Unable to play NONE");
		assertTrue(service.isStopped());
	}

	/** A download's autoplay names a playlist the service does not hold: it has it loaded, then plays. */
	@Test
	public void aPlayForAnotherPlaylistWaitsForItsManager() {
		// Stands in for a playlist manager's load request; the shadow application records it when
		// it is started.
		Intent load = new Intent("load").setPackage(app.getPackageName());
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", "other")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		// The service does not hold "other", so it starts the load intent and stays stopped.
		service.onStartCommand(play, 0, 1);
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The static callback hands over the loaded playlist, and the service switches to it and
		// plays the requested index 1, titled Y.
		AudioService.onPlaylistLoaded(playlist("other", "http://h/x.mp3", "http://h/y.mp3"));
		play(200);
		assertEquals("other", service.getPlaylist().id);
		assertEquals("Y", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// Handing the service a playlist meanwhile drops the wait.
		service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", "third"), 0, 1);
		service.setPlaylist(playlist);
		AudioService.onPlaylistLoaded(playlist("third", "http://h/z.mp3"));
		play(200);
		assertEquals("Y", service.getNowPlayingText());
	}
}
