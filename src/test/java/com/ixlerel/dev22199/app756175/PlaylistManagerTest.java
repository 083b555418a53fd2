/*
 * Runs one set of tests against each of the twenty playlist-manager IntentServices listed by
 * managers(), loading each class by reflection from its id. A test builds the manager with an
 * action intent and handles it on Robolectric's controller; expect then idles the main looper and
 * compares the local broadcasts heard and the STATUS string in the manager's shared preferences.
 * Each manager keeps a static current playlist, reached through staticMethod by signature, and
 * setUp clears it so that no test sees another's playlist. Playlists come from the resource arrays
 * of screen 1aa4, whose three tracks assertUris checks.
 */
package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives every playlist manager as the screens do: intents in; local broadcasts (action and STATUS
 * extra) and the status preference out. The expand intents carry screen 1aa4's track arrays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.ixlerel.dev22199.app756175.";
	/**
	 * Prefix of every extra name the managers read.
	 */
	private static final String X = P + "PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";
	/**
	 * Screen 1aa4's tracks in order: an asset, a remote file and a live stream.
	 */
	private static final String[] SCREEN_URIS = { "chime.wav", "http://localhost:8765/music/remote1.mp3", "http://localhost:8765/stream" };

	/**
	 * "{0}" puts the manager's id in each test's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		List<Object[]> ids = new ArrayList<Object[]>();
		for (String id : ("1590381892_1aa4b7de7f 1590381892_47ad80c2c7 1590381892_48fea05783 1590381892_5bec009425 "
				+ "1590381892_71b377689e 1590381892_b055d4ff6a 1590381892_b738b0f77d 1590381892_bfe6f2652d 1590381892_fa96d93411 "
				+ "1590381893_176cb18a32 1590381893_523938decf 1590381893_56e8de8cd7 1590381893_63033f2ffb 1590381893_7c59e9d0e8 "
				+ "1590381893_8f8ea52b42 1590381893_dd33d4c7e6 1590381893_dfbda75e99 1590381893_e40a12d833 1590384828_b4c0d4e15f "
				+ "1590381893_52fcf12f52").split(" "))
			ids.add(new Object[] { id });
		return ids;
	}

	private final String id;
	private final String prefix;
	private final Class<? extends IntentService> manager;
	private final List<String> broadcasts = new ArrayList<String>();
	private Application app;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(X + "STATUS");
			// Records the action without its prefix, plus the STATUS extra when present, for
			// example "PLAYLIST_NOT_LOADED STALE".
			broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
		}
	};

	public PlaylistManagerTest(String id) throws ClassNotFoundException {
		this.id = id;
		// The action prefix always uses "Audioplayer_" and the id, even for the one manager whose
		// class name differs.
		prefix = P + "Audioplayer_" + id + ".PlaylistManager.";
		String name = id.endsWith("52fcf12f52") ? "AudioplayerPlaylistManager" : "Audioplayer_" + id + "_PlaylistManager";
		// Class.forName throws ClassNotFoundException if no class exists for an id, which fails
		// that manager's tests at construction.
		manager = Class.forName(P + name).asSubclass(IntentService.class);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Clears the static current playlist before every test.
		setCurrent(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void loadsAFreshSavedPlaylistAndReportsAStaleMissingOrBadOne() throws Exception {
		new Playlist.PlaylistLoader(screenPlaylist()).save(app, FILE);
		// Just saved and allowed 60 s, so the playlist is fresh.
		handle(intent("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", 60000L));
		expect("FRESH", "PLAYLIST_LOADED");
		assertUris(current());

		File file = app.getFileStreamPath(FILE);
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		// Rewrites the saved timestamp to 2 × 86400000 ms ago, which is past the default one-day
		// limit.
		write(json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo));
		handle(intent("LOAD").putExtra(X + "FILENAME", FILE)); // no max age: one day
		expect("STALE", "PLAYLIST_NOT_LOADED STALE");
		handle(intent("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", 0L)); // any age
		expect("FRESH", "PLAYLIST_LOADED");

		// "tracks" is a number, not an array, so the load fails as an error rather than as stale.
		write("{\"timestamp\":1, \"tracks\": 3}");
		handle(intent("LOAD").putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", 0L));
		expect("ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING");
		file.delete();
		handle(intent("LOAD").putExtra(X + "FILENAME", FILE));
		// With the file gone, the load reports NOT_FOUND.
		expect("NOT_FOUND", "PLAYLIST_NOT_LOADED NOT_FOUND");
	}

	@Test
	public void expandsTheTemplateWithAScreensArraysAndSavesIt() throws Exception {
		// A template with no tracks, built only from the screen's asset path and owner; the expand
		// fills it from the arrays.
		Playlist template = screenExpander().build();
		setCurrent(template);
		handle(expandIntent().putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true));
		// Status ends at SAVED after both the expanded and the saved broadcast.
		expect("SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		Playlist expanded = current();
		assertUris(expanded);
		// A play that names the playlist, as from a finished download, finds the expanded one.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.get().onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.PLAYLIST_ID", template.id), 0, 1);
		assertUris(audio.get().getPlaylist());
		audio.destroy();
		// Expansion keeps the template's id, folder and owner class.
		assertEquals(Arrays.asList(template.id, template.folder, template.ownerClassName),
				Arrays.asList(expanded.id, expanded.folder, expanded.ownerClassName));

		// Reads the saved file back independently of the manager.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertUris(loader.read(app));
	}

	@Test
	public void aCancelReportsTheLoadOrExpandAsCancelled() throws Exception {
		new Playlist.PlaylistLoader(screenPlaylist()).save(app, FILE);
		handleCancelled(intent("LOAD").putExtra(X + "FILENAME", FILE));
		expect("CANCELLED_LOADING", "ERROR CANCELLED_LOADING");

		setCurrent(screenExpander().build());
		// The manager is cancelled before onHandleIntent runs.
		handleCancelled(expandIntent());
		// The skipped expansion then also fails for want of a result (so the managers' comments).
		expect("ERROR_EXPANDING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING");
	}

	@Test
	public void anEmptyFileNameNoCurrentPlaylistOrABadArrayIdIsAnError() throws Exception {
		// An empty file name fails the load; with no current playlist, expand and save fail too.
		handle(intent("LOAD").putExtra(X + "FILENAME", ""));
		expect("ERROR_LOADING", "ERROR ERROR_LOADING");
		handle(expandIntent());
		expect("ERROR_EXPANDING", "ERROR ERROR_EXPANDING");
		handle(intent("SAVE").putExtra(X + "FILENAME", FILE));
		expect("ERROR_SAVING", "ERROR ERROR_SAVING");

		// The managers leave the id check to getStringArray, whose exception nothing catches.
		setCurrent(screenExpander().build());
		try {
			// 0 names no array resource, so getStringArray throws.
			handle(expandIntent().putExtra(X + "TITLES_RES_ID", 0));
			fail("expanded with a bad array id");
		} catch (Resources.NotFoundException expected) {
		}
		// The status stays at EXPANDING, set before the throw.
		expect("EXPANDING");
	}

	private Playlist.PlaylistExpander screenExpander() {
		// Id and folder are taken from assetPath, as PlaylistTest shows for an empty template.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.assetPath = "Audioplayer_1590381892_1aa4b7de7f/playlist_0";
		expander.ownerClassName = P + "Audioplayer_1590381892_1aa4b7de7f";
		return expander;
	}

	private Playlist screenPlaylist() {
		return screenExpander().fromResources(app, R.array.Audioplayer_1590381892_1aa4b7de7f_track_files,
				R.array.Audioplayer_1590381892_1aa4b7de7f_track_titles,
				R.array.Audioplayer_1590381892_1aa4b7de7f_track_descriptions,
				R.array.Audioplayer_1590381892_1aa4b7de7f_track_types).build();
	}

	private Intent intent(String action) {
		return new Intent(prefix + "action." + action, null, app, manager);
	}

	private Intent expandIntent() {
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1590381892_1aa4b7de7f_track_types);
	}

	private void handle(Intent intent) {
		// handleIntent runs onHandleIntent on the test thread; the broadcasts it sends are
		// delivered only when expect idles the main looper.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
	}

	/** Handles the intent on a manager that has been sent a cancel, as onStartCommand sees it. */
	private void handleCancelled(Intent intent) throws Exception {
		// Calls onStartCommand with a CANCEL intent so the manager sees the cancel, then calls the
		// protected onHandleIntent directly by reflection. getDeclaredMethod finds it only if the
		// manager class declares it itself, and any exception it throws arrives wrapped in an
		// InvocationTargetException.
		IntentService service = Robolectric.buildIntentService(manager, intent).create().get();
		service.onStartCommand(intent("CANCEL"), 0, 1);
		Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
	}

	private void expect(String status, String... broadcastsSent) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(broadcastsSent), broadcasts);
		// The preference file is named after the manager's id, and getString returns null if
		// STATUS was never written.
		assertEquals(status, app.getSharedPreferences(P + "Audioplayer_" + id + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
		broadcasts.clear();
	}

	private void assertUris(Playlist playlist) {
		assertNotNull(playlist);
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++)
			uris.add(playlist.getUri(i));
		assertEquals(Arrays.asList(SCREEN_URIS), uris);
	}

	private void write(String text) throws Exception {
		// Overwrites the file in the app's private files directory, the same file
		// getFileStreamPath returns.
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The manager's static current playlist, through its static getter and setter. */
	private Playlist current() throws Exception {
		return (Playlist) staticMethod(Playlist.class).invoke(null);
	}

	private void setCurrent(Playlist playlist) throws Exception {
		staticMethod(void.class, Playlist.class).invoke(null, playlist);
	}

	/**
	 * Returns the first static method matching the return and parameter types: the getter is
	 * Playlist(), the setter void(Playlist). Throws an AssertionError if the manager has neither.
	 */
	private Method staticMethod(Class<?> returns, Class<?>... parameters) {
		for (Method m : manager.getDeclaredMethods())
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns && Arrays.equals(m.getParameterTypes(), parameters)) {
				m.setAccessible(true);
				return m;
			}
		throw new AssertionError(manager.getSimpleName() + " has no static " + returns + Arrays.toString(parameters));
	}
}
