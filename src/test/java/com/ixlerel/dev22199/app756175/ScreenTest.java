/*
 * Runs every screen class listed in screens() through the same scenarios under Robolectric's
 * parameterized runner. Each test opens the screen by tapping its title in the launcher, then
 * drives it with taps, options-menu items and row context-menu items, and checks both the views
 * and the state of the AppServices audio player and cache. Setup order matters: startServices
 * starts the server, resets the broadcast manager, makes async tasks run inline and marks storage
 * mounted before AppServices is built, and open then runs those services so the playlist loads.
 * Helpers that act on the screen run the services afterwards, except select and option, which
 * leave that to the caller. Differences between screens are settled by class comparisons in small
 * helpers such as playsOnOpen and untitled.
 */
package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Each screen opened from the launcher, with the services it starts run and the stand-in server
 * answering: every job of the screen, and the error paths it checks. The screens' playlists are
 * alike: an asset, a remote file and the server's live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Each class below is one run of every test; the name pattern puts that class into each test's
	 * name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audioplayer_1590381893_dfbda75e99.class },
				{ Audioplayer_1590381892_1aa4b7de7f.class },
				{ Audioplayer_1590384828_b4c0d4e15f.class },
				{ Audioplayer_1590381893_523938decf.class },
				{ Audioplayer_1590381893_63033f2ffb.class },
				{ Audioplayer_1590381893_176cb18a32.class },
				{ Audioplayer_1590381893_8f8ea52b42.class },
				{ Audioplayer_1590381892_47ad80c2c7.class },
				{ Audioplayer_1590381892_bfe6f2652d.class },
				{ Audioplayer_1590381893_dd33d4c7e6.class },
		});
	}

	/**
	 * Row positions of the three tracks as the playlist is first listed; they no longer match the
	 * rows once the order is shuffled.
	 */
	private static final int ASSET = 0, REMOTE = 1, STREAM = 2;
	/** The context-menu groups the screens handle. */
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6,
			SAVE_AND_PLAY = 11, SAVE = 12, CANCEL = 13, PLAY = 14, RESUME = 15, PAUSE = 16, STOP = 17, RESTART = 18,
			DELETE = 19;

	/**
	 * The screen class under test for this run, and also the prefix of every resource name that
	 * id() looks up.
	 */
	private final Class<? extends AndromoActivity> type;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read from this screen's own resource arrays in the constructor, so the indexes line up with
	 * the rows the screen lists.
	 */
	private final String[] files, titles;
	/**
	 * Built fresh before each test, and replaced again in comesBackWhileAnAssetsTagsAreRead to
	 * stand for a restarted process.
	 */
	private AppServices services;
	/**
	 * Stays null until open runs, which is how closeScreen knows whether there is a screen to tear
	 * down.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;

	/**
	 * files and titles come from arrays named after the screen class, so each screen is checked
	 * against its own playlist.
	 */
	public ScreenTest(Class<? extends AndromoActivity> type) {
		this.type = type;
		files = array("track_files");
		titles = array("track_titles");
	}

	@Before
	public void startServices() {
		// The server is started before the services exist, so the remote track and the live stream
		// can be reached once the playlist loads.
		StandInServer.start();
		// The broadcast manager is one per process; each test gets its own.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Lookups and cache passes run at once; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Asset tracks are read through descriptors; they all stand for the key "asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Storage is marked mounted before AppServices is built, so the services see it mounted
		// from their start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services = new AppServices(app);
	}

	@After
	public void closeScreen() {
		// An opened screen goes through pause, stop and destroy, so it cannot keep working into
		// the next run.
		if (controller != null)
			controller.pause().stop().destroy();
		// Undoes the DataSource settings made in startServices and by tag().
		DataSource.reset();
	}

	/** Opens the screen by tapping its title in the launcher; started is whether its services run. */
	private void open(boolean started) {
		// The launcher is laid out at 1080 by 1920 first, so its rows exist as views before they
		// are searched for text.
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
		View list = launcher.get().getWindow().getDecorView();
		layOut(list, 1920);
		ArrayList<View> rows = new ArrayList<View>();
		// Collects every view whose text matches this screen's activity title; the first one is
		// clicked, and the launcher records an intent that is used to build this screen.
		list.findViewsWithText(rows, app.getString(id("activity_title", "string")), View.FIND_VIEWS_WITH_TEXT);
		rows.get(0).performClick();
		controller = Robolectric.buildActivity(type, shadowOf(launcher.get()).getNextStartedActivity()).setup();
		screen = controller.get();
		// With started false only AppServices.idle() runs; tellsWhatIsMissing relies on this to
		// see a screen that has no playlist.
		if (started)
			services.run();
		else
			AppServices.idle();
		// Laid out again after the services have run, so the rows of the loaded playlist are
		// bound.
		layOut(screen.getWindow().getDecorView(), 1920);
	}

	private void open() {
		open(true);
	}

	/** 47ad plays its first track when it is opened afresh; the other screens wait for play. */
	private boolean playsOnOpen() {
		return type == Audioplayer_1590381892_47ad80c2c7.class;
	}

	/**
	 * The width is always 1080. The RecyclerView binds only the rows that fit, so a smaller height
	 * means fewer view holders exist.
	 */
	private static void layOut(View decor, int height) {
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, height);
	}

	private int id(String suffix, String kind) {
		// For example, the suffix "track_files" for Audioplayer_1590381893_dfbda75e99 looks up the
		// resource Audioplayer_1590381893_dfbda75e99_track_files of the given kind.
		return app.getResources().getIdentifier(type.getSimpleName() + "_" + suffix, kind, app.getPackageName());
	}

	private String[] array(String suffix) {
		return app.getResources().getStringArray(id(suffix, "array"));
	}

	private String string(int id, Object... args) {
		return app.getString(id, args);
	}

	/**
	 * The services run after the click, so any playback or cache change it asks for is done before
	 * the caller checks.
	 */
	private void tap(int id) {
		screen.findViewById(id).performClick();
		services.run();
	}

	/** Chooses the option as its item in the screen's options menu. */
	private MenuItem option(int id) {
		// A fresh menu is inflated and prepared on every call, so the item reflects the screen's
		// current state. Services are not run here; callers run them when the option starts work.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		screen.onOptionsItemSelected(item);
		return item;
	}

	private RecyclerView list() {
		// Layout is redone on every call so the view holders match the adapter's current data.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		layOut(screen.getWindow().getDecorView(), 1920);
		return list;
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this throws
	 * for a row that is off screen.
	 */
	private String rowText(int row, int id) {
		return ((TextView) list().findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
	}

	private List<String> rowTexts(int id) {
		List<String> texts = new ArrayList<String>();
		for (int row = 0; row < list().getAdapter().getItemCount(); row++)
			texts.add(rowText(row, id));
		return texts;
	}

	/** Long-presses the row and chooses the menu item of the group, without running the services it starts. */
	private void select(int row, int group) {
		// The row view fills the builder with the items it offers. The first item in the group is
		// passed to the screen's handler, and an AssertionError is thrown if there is none.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("Row " + row + " offers no item of group " + group);
	}

	private void choose(int row, int group) {
		select(row, group);
		services.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String shared() {
		// Takes the next started activity off the queue, so each share must be read exactly once;
		// a second call would see the intent after it.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The time label changes its visibility within a second and a half. */
	private boolean blinks() {
		// Steps the main looper 100 ms at a time, 15 times, and records the label's visibility
		// after each step. If the label switches even once, the set ends up with two values and
		// the method returns true.
		View time = screen.findViewById(R.id.time_current);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			seen.add(time.getVisibility());
		}
		return seen.size() > 1;
	}

	@Test
	public void listsThePlaylist() {
		open();
		assertEquals(Arrays.asList(titles), rowTexts(R.id.row_title));
		assertEquals(Arrays.asList(array("track_descriptions")), rowTexts(R.id.row_description));
		// Only the screen that plays on open shows the asset's title here; the others show the
		// no-track text.
		assertEquals(playsOnOpen() ? titles[ASSET] : string(R.string.no_track), text(R.id.track_title));
		assertEquals(playsOnOpen(), services.audio.isPlaying());
	}

	@Test
	public void playsPausesResumesAndStops() {
		open();
		tap(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals(titles[ASSET], text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals("▶", rowText(ASSET, R.id.row_marker));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// While a track plays the current time stays steady; it blinks only while paused.
		assertFalse(blinks());

		tap(R.id.pause);
		assertTrue(services.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(blinks());

		tap(R.id.play);
		assertTrue(services.audio.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		assertFalse(blinks());

		// The stop option's work runs through the services, which option() does not run, so they
		// are run on the next line.
		option(R.id.stop);
		services.run();
		assertTrue(services.audio.isStopped());
		assertEquals("", rowText(ASSET, R.id.row_marker));
		assertFalse(blinks());
	}

	@Test
	public void movesToTheNextAndPreviousTrackAndSeeks() {
		open();
		tap(R.id.play);
		tap(R.id.next);
		assertEquals(titles[REMOTE], services.audio.getCurrentItem().title);
		assertEquals(titles[REMOTE], text(R.id.track_title));
		assertEquals("▶", rowText(REMOTE, R.id.row_marker));
		tap(R.id.prev);
		assertEquals(titles[ASSET], services.audio.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly as if the user had dragged to 5000 ms. The label must
		// read 0:05 at once, before the seek reaches the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		assertEquals("0:05", text(R.id.time_current));
		// Lets the seek reach the player before its position is checked.
		AppServices.idle();
		assertTrue(services.audio.getPosition() >= 5000);
	}

	@Test
	public void rowsPlayAndTheirMenuControlsThePlayingTrack() {
		open();
		// Clicking a row, rather than a menu item, plays that row's track.
		list().findViewHolderForAdapterPosition(REMOTE).itemView.performClick();
		services.run();
		assertEquals(titles[REMOTE], services.audio.getCurrentItem().title);
		choose(REMOTE, PAUSE);
		assertTrue(services.audio.isPaused());
		choose(REMOTE, RESUME);
		assertTrue(services.audio.isPlaying());
		// Seeks into the track first, so RESTART can be seen moving the position back below 5000.
		services.audio.seekTo(5000);
		choose(REMOTE, RESTART);
		assertTrue(services.audio.getPosition() < 5000);
		choose(REMOTE, STOP);
		assertTrue(services.audio.isStopped());
		choose(ASSET, PLAY);
		assertEquals(titles[ASSET], services.audio.getCurrentItem().title);
		assertTrue(services.audio.isPlaying());
	}

	@Test
	public void switchesShuffleAndRepeat() {
		open();
		tap(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_on), toast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.getShuffleMode());
		// Shuffle again until the order has changed; each row then shows and acts on the track at its place.
		PlaylistAdapter2 adapter = (PlaylistAdapter2) list().getAdapter();
		// Up to 30 more shuffles are tried; the loop stops as soon as the first row no longer
		// holds the asset.
		for (int i = 0; i < 30 && adapter.getItem(ASSET).title.equals(titles[ASSET]); i++)
			option(R.id.shuffle_mode_on);
		// The asset and the remote track are tagged with their own titles, so each row's info
		// dialog title starts with the title shown in that row.
		tag("asset", titles[ASSET], null, null, null);
		tag(files[REMOTE], titles[REMOTE], null, null, null);
		for (int row = 0; row < titles.length; row++) {
			assertEquals(adapter.getItem(row).title, rowText(row, R.id.row_title));
			trackInfo(row);
			String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
			assertTrue(shown.startsWith(rowText(row, R.id.row_title)));
		}
		// After the shuffle, clicking the first row must play whatever track is shown there, not
		// the asset.
		list().findViewHolderForAdapterPosition(ASSET).itemView.performClick();
		services.run();
		assertEquals(rowText(ASSET, R.id.row_title), services.audio.getCurrentItem().title);
		tap(R.id.indicator_shuffle);
		assertEquals(string(R.string.audio_shuffle_is_off), toast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, services.audio.getShuffleMode());

		// The three taps step through the repeat modes in this order: one track, all tracks, off.
		// The toasts are matched by the same index.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < modes.length; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(string(toasts[i]), toast());
			assertEquals(modes[i], services.audio.getRepeatMode());
		}
	}

	/**
	 * Each non-null value is registered under the source's DataSource key, so a retriever set to
	 * that source returns it; a null value leaves that key unset. Asset tracks are registered
	 * under "asset", the key the descriptor transform gives them.
	 */
	private static void tag(String source, String title, String artist, String album, String year) {
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		String[] values = {title, artist, album, year};
		for (int i = 0; i < keys.length; i++)
			if (values[i] != null)
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), keys[i], values[i]);
	}

	/** Asks for the row's track info. Robolectric prepares a managed dialog only when it makes it, so the last one goes. */
	private void trackInfo(int row) {
		screen.removeDialog(2);
		choose(row, TRACK_INFO);
	}

	/** The track info dialog shows the title and each given section; a null section is hidden. */
	private static void assertInfo(String title, String artist, String album, String year, String stream) {
		// The latest dialog must be showing. Each section is matched by position to artist, album,
		// year and stream status, and a null value must mean the section is GONE.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		int[] texts = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text};
		String[] values = {artist, album, year, stream};
		for (int i = 0; i < texts.length; i++) {
			TextView text = (TextView) dialog.findViewById(texts[i]);
			assertEquals(values[i] == null ? View.GONE : View.VISIBLE, text.getVisibility());
			if (values[i] != null)
				assertEquals(values[i], text.getText().toString());
		}
	}

	/** The title shown for a track whose tags have none: 8f8e shows its uri, the other screens its title. */
	private String untitled(int row) {
		return type == Audioplayer_1590381893_8f8ea52b42.class ? files[row] : titles[row];
	}

	/**
	 * The \A delimiter matches only at the start of the input, so next() returns the whole
	 * response body as one string.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteTrackAndTheStream() throws Exception {
		open();
		tag("asset", "Bell", "Ann", "Sounds", "2001");
		trackInfo(ASSET);
		assertInfo("Bell", "Ann", "Sounds", "2001", null);

		// Without a title tag the track's own title shows.
		tag(files[REMOTE], null, "Bo", null, "1999");
		trackInfo(REMOTE);
		assertInfo(untitled(REMOTE), "Bo", null, "1999", null);

		// One listener has had the stream; the server's status page says so.
		get(files[STREAM]);
		// Pauses between the stream request and reading the status page, so the count on that page
		// can include the request.
		Thread.sleep(100);
		// The regex keeps the text that follows six comma-terminated numbers, up to </body>. The
		// dialog title is expected to be the track title, a blank line, and then that text.
		String song = get("http://localhost:8765/7.html").replaceAll(".*?(\\d+,){6}(.*)</body>.*", "$2");
		trackInfo(STREAM);
		assertInfo(titles[STREAM] + "\n\n" + song, null, null, null, String.join("\n",
				string(R.string.metadata_status_online), string(R.string.metadata_current_listeners, 0, 1),
				string(R.string.metadata_peak_listeners, 1), string(R.string.metadata_max_listeners, 32),
				string(R.string.metadata_bitrate, 128)));
	}

	/** Saves the screen's playlist, which it then loads, with the file of one row replaced. */
	private void saveListWith(int row, String file) throws Exception {
		// Cloned so that the test's files array keeps the original entries for later assertions.
		String[] changed = files.clone();
		changed[row] = file;
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", "saved");
		// The file is named after the screen class, so only this screen loads the changed list.
		new Playlist.PlaylistLoader(expander.addTracks(changed, titles, titles, array("track_types")).build())
				.save(app, type.getSimpleName() + "_playlist.json");
	}

	@Test
	public void showsTheTrackAloneWhenALookupFails() throws Exception {
		// The saved playlist the screen loads names a stream whose server does not answer.
		saveListWith(STREAM, "http://localhost:1/stream");
		// The retriever throws when asked about the remote file, so its dialog falls back to the
		// title alone.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[REMOTE]), new IllegalArgumentException("not audio"));
		open();

		trackInfo(REMOTE);
		assertInfo(untitled(REMOTE), null, null, null, null);
		trackInfo(STREAM);
		assertInfo(titles[STREAM], null, null, null, null);
	}

	@Test
	public void sharesTheTrack() {
		open();
		// Before anything plays, the share names the first track and appends no link.
		option(R.id.share);
		assertEquals(string(R.string.listening_to, titles[ASSET]), shared());
		tap(R.id.play);
		tap(R.id.next);
		option(R.id.share);
		assertEquals(string(R.string.listening_to, titles[REMOTE]) + " " + files[REMOTE], shared());
		// The row menu puts the title and the link together into the one format argument, while
		// the share option appends the link after the formatted text.
		choose(STREAM, SHARE);
		assertEquals(string(R.string.listening_to, titles[STREAM] + " " + files[STREAM]), shared());
	}

	@Test
	public void setsTheRingtoneNotificationSoundAndAlarm() {
		// Write permission is granted before the screen opens, ahead of the ringtone groups being
		// chosen.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		int[] groups = {RINGTONE, NOTIFICATION, ALARM};
		int[] kinds = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < groups.length; i++) {
			choose(ASSET, groups[i]);
			// The default sound of each kind must point at a path ending in the asset's file name.
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, kinds[i]).getPath().endsWith("/" + files[ASSET]));
		}
		// A live stream cannot be stored, so choosing alarm for it ends in a toast that names the
		// alarm sound.
		choose(STREAM, ALARM);
		assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)), toast());
	}

	@Test
	public void savesATrackAndPlaysItWhenSaved() {
		open();
		choose(REMOTE, SAVE);
		assertEquals(string(R.string.audio_row_saved), rowText(REMOTE, R.id.row_state));
		assertTrue(new File(services.cache.getPath(files[REMOTE])).isFile());
		// Saving alone starts no playback: the screen that plays on open stays on the asset, and
		// the others stay stopped.
		if (playsOnOpen())
			assertEquals(titles[ASSET], services.audio.getCurrentItem().title);
		else
			assertTrue(services.audio.isStopped());

		choose(REMOTE, DELETE);
		assertEquals("", rowText(REMOTE, R.id.row_state));
		assertFalse(new File(services.cache.getPath(files[REMOTE])).exists());

		// SAVE_AND_PLAY both caches the track and starts it, unlike SAVE above.
		choose(REMOTE, SAVE_AND_PLAY);
		assertEquals(string(R.string.audio_row_saved), rowText(REMOTE, R.id.row_state));
		assertTrue(services.audio.isPlaying());
		assertEquals(titles[REMOTE], services.audio.getCurrentItem().title);
	}

	@Test
	public void cancelsADownload() throws Exception {
		open();
		// select starts the download intent without running the services, so the test can run
		// FileDownloader itself.
		select(REMOTE, SAVE);
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// The download runs on a thread of its own, as on the IntentService's worker thread.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// The main looper is pumped every 5 ms until both the row and the cache report
		// downloading. The loop fails once 10 seconds have passed.
		for (long end = System.currentTimeMillis() + 10000; !rowText(REMOTE, R.id.row_state).equals(string(R.string.audio_row_downloading))
				|| services.cache.getItem(files[REMOTE]).state != CacheItem.CacheState.DOWNLOADING; Thread.sleep(5)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The cancel intent is handed to onStartCommand directly, with start id 2, while the
		// worker still runs the first intent. The worker is then joined before the state is
		// checked.
		select(REMOTE, CANCEL);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		worker.join();
		services.run();
		assertEquals(CacheItem.CacheState.CANCELLED, services.cache.getItem(files[REMOTE]).state);
		assertEquals("", rowText(REMOTE, R.id.row_state));
	}

	@Test
	public void refreshesThePlaylist() {
		open();
		// The refresh item carries an action view while the reload is pending, and loses it once
		// the services have run.
		MenuItem refresh = option(R.id.refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		services.run();
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(Arrays.asList(titles), rowTexts(R.id.row_title));
	}

	@Test
	public void goesToTheCurrentTrack() {
		open();
		tap(R.id.play);
		tap(R.id.next);
		tap(R.id.next);
		// A screen with room for one row.
		RecyclerView list = list();
		// This height leaves the list room for exactly one row. For example, with a 1500-pixel
		// list and 200-pixel rows it is 1920 - 1500 + 200 = 620.
		int height = 1920 - list.getHeight() + list.getChildAt(0).getHeight();
		option(R.id.goto_current_track);
		layOut(screen.getWindow().getDecorView(), height);
		// After going to the current track, the stream row must sit at the very top of the one-row
		// list.
		assertEquals(0, list.findViewHolderForAdapterPosition(STREAM).itemView.getTop());
	}

	@Test
	public void tellsWhatIsMissing() {
		// The playlist manager has not run: there is no playlist yet.
		open(false);
		// No services are run after the click; with no playlist the only outcome checked is the
		// toast.
		screen.findViewById(R.id.next).performClick();
		assertEquals(string(R.string.error_no_playlist), toast());
		option(R.id.goto_current_track);
		assertEquals(string(R.string.no_current_track), toast());
		option(R.id.share);
		// With no track to name, the share falls back to the app's name.
		assertEquals(string(R.string.listening_to, string(R.string.app_name)), shared());
	}

	@Test
	public void aMissingAssetHasNoTags() throws Exception {
		// The asset's file is replaced by a name with no file behind it in the saved list, so
		// reading its tags fails.
		saveListWith(ASSET, "missing.mp3");
		open();
		trackInfo(ASSET);
		// The wait is taken down. 47ad and dd33 show nothing more, 5239 says so in a toast, and the
		// others show the track alone.
		assertNull(shadowOf(screen).getDialogById(3));
		boolean alone = type != Audioplayer_1590381892_47ad80c2c7.class && type != Audioplayer_1590381893_dd33d4c7e6.class
				&& type != Audioplayer_1590381893_523938decf.class;
		assertEquals(alone, shadowOf(screen).getDialogById(2) != null);
		assertEquals(type == Audioplayer_1590381893_523938decf.class ? string(R.string.error_getting_track_info) : null, toast());
	}

	@Test
	public void comesBackWhileAnAssetsTagsAreRead() {
		open();
		// The lookup never ends: the wait is up when the app is ended and brought back, with new services.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		select(ASSET, TRACK_INFO);
		// New services stand for the restarted process; the old ones are dropped together with
		// their unfinished lookup.
		services = new AppServices(app);
		controller.recreate();
		screen = controller.get();
		// Android shows the wait again before the playlist is back; Robolectric restores no dialog.
		screen.showDialog(3);
		// Once the services run, the rebuilt screen must list the playlist again despite the wait
		// shown over it.
		services.run();
		assertEquals(Arrays.asList(titles), rowTexts(R.id.row_title));
	}

	@Test
	public void saysWhenATrackInfoLookupHasNoTrack() {
		open();
		// The wait dialog is shown with no lookup behind it, so the screen handles a lookup that
		// has no track.
		screen.showDialog(3);
		AppServices.idle();
		// Only 8f8e and 5239 say so; the other screens just close the progress dialog.
		assertEquals(type == Audioplayer_1590381893_8f8ea52b42.class ? string(R.string.track_has_no_uri_or_bad_file)
				: type == Audioplayer_1590381893_523938decf.class ? string(R.string.error_getting_track_info) : null, toast());
	}
}
