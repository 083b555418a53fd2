/*
 * Each test starts with a fresh local broadcast manager, a receiver that records every cache and
 * download broadcast in heard, and a newly created AudioCacheService. forget() destroys the
 * service, switches the cache back on and registers null under each cache file the tests touch.
 * Started helper intents are drained by runServices, which runs each one through its
 * IntentService's create, handle and destroy; any other started intent is kept in started. The
 * assertions then read the newest broadcast of a kind through last(), along with the service's
 * items and the files on disk.
 */
package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache as the screens drive it: intents and calls into AudioCacheService, its helper
 * services run as Android would run them, broadcasts out, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix shared by the app's actions and extras, joined to their short names throughout the
	 * tests.
	 */
	private static final String P = "com.ixlerel.dev22199.app756175.";
	/**
	 * Both tracks come from the local server on port 8765. The first test compares TRACK byte for
	 * byte with stubs/server/files/music/remote1.mp3.
	 */
	private static final String TRACK = "http://localhost:8765/music/remote1.mp3";
	private static final String OTHER = "http://localhost:8765/music/remote2.mp3";
	/**
	 * Only these services are run by runServices; any other started intent is just recorded.
	 */
	private static final List<Class<? extends IntentService>> HELPERS = List.of(
			FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

	private final Application app = RuntimeEnvironment.getApplication();
	/** The service's broadcasts, and the services it started outside the cache (the autoplay). */
	private final List<Intent> heard = new ArrayList<>();
	private final List<Intent> started = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	/**
	 * Kept so that forget() can destroy the service, and so that a test can rebuild it to act as a
	 * new process.
	 */
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void startService() {
		StandInServer.start();
		// AsyncTask work runs on the calling thread instead of a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The manager is one per process; each test gets its own.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// An intent matches only if the filter lists each category the intent carries, hence
		// DEFAULT.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	@After
	public void forget() {
		controller.destroy();
		// Undoes the test that turns the cache off, so later tests download again.
		CacheSettings.cacheEnabled = true;
		for (String name : new String[] {"audio_cache.dat", "b4c0_cache.dat", "a_cache.dat"})
			AudioCacheService.registerCache(name, null);
	}

	@Test
	public void downloadsAndPlaysThenAnswersFromTheCacheThenDeletes() throws Exception {
		// The autoplay intent. It targets AudioService rather than a helper, so runServices
		// records it in started, where the test checks for it.
		PendingIntent play = PendingIntent.getService(app, 0,
				new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
		cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
		// The service is in the foreground with the download notification as soon as the command
		// arrives, before any helper has run.
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		runServices();

		CacheItem item = cache.getItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		File file = new File(cache.getCacheFilePath(item.fileName));
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/music/remote1.mp3").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(P + "audio.action.PLAY", started.get(0).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Asked again, it answers from the cache, with no download and no notification left up.
		assertTrue(cache.download(TRACK));
		// Local broadcasts are delivered through the main looper, so it is idled before
		// ALREADY_IN_CACHE is read.
		idle();
		assertEquals(TRACK, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(shadowOf(app).getNextStartedService());

		cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", TRACK), 0, 2);
		idle();
		assertFalse(file.exists());
		assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(cache.getItem(TRACK).pinned);
		// Deleting removes the file and the pin but leaves the entry as READY; a second delete
		// finds nothing and returns false.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
		assertFalse(cache.deleteCache(TRACK));
	}

	@Test
	public void refusesAnHtmlPageReportsAnUnreachableServerAndKeepsOffWhenTheCacheIs() {
		String page = "http://localhost:8765/login.html";
		String nowhere = "http://localhost:1/music/remote1.mp3";
		// Two failures: the page answers as text/html and is refused, and the server on port 1
		// cannot be reached. message(0) and message(1) follow this loop's order.
		for (String uri : new String[] {page, nowhere}) {
			cache.download(uri);
			runServices();
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
			assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
			assertFalse(new File(cache.getPath(uri)).exists());
			assertTrue(shadowOf(cache).isForegroundStopped());
		}
		assertTrue(message(0).contains("text/html"));
		assertTrue(message(1).length() > 0);

		CacheSettings.cacheEnabled = false;
		// With the cache off, download returns false without starting a service or adding an
		// entry.
		assertFalse(cache.download(OTHER));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.hasItem(OTHER));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		cache.download(TRACK);
		// The downloader's intent is taken by hand rather than through runServices, so the
		// download can be cut off partway.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// The download runs on a thread of its own, as on the IntentService's worker thread.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// Waits up to 10 s for the first PROGRESS broadcast, idling the main looper so broadcasts
		// are delivered. This makes the cancel land after some bytes have arrived.
		for (long end = System.currentTimeMillis() + 10000; last("PROGRESS") == null && System.currentTimeMillis() < end; Thread.sleep(5))
			idle();
		cache.cancelDownload(TRACK);
		Intent cancel = shadowOf(app).getNextStartedService();
		// The cancel goes in through onStartCommand while the worker is still inside
		// onHandleIntent, as Android delivers a start command during a running job.
		downloader.onStartCommand(cancel, 0, 2);
		worker.join();
		// The IntentService also queues the cancel, which then downloads nothing.
		downloader.onHandleIntent(cancel);
		idle();

		List<String> states = new ArrayList<>();
		for (Intent intent : heard)
			if (intent.getAction().endsWith("STATUS_CHANGE"))
				states.add(intent.getStringExtra(P + "extra.STATUS"));
		// The cancelled download reports CANCELLED and never DOWNLOADED, and its progress stops
		// short of the file's full size.
		assertTrue(states.toString(), states.contains("CANCELLED") && !states.contains("DOWNLOADED"));
		assertTrue(last("PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0) < new File("stubs/server/files/music/remote1.mp3").length());
		assertFalse(new File(cache.getPath(TRACK)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(last("ERROR"));
	}

	@Test
	public void savesTheIndexLoadsItAgainThenMergesAndDeletesAScreensIndex() {
		// OTHER is downloaded while b4c0_cache.dat is current and TRACK while audio_cache.dat is,
		// so each track is recorded in its own index file.
		cache.setCurrentFile("b4c0_cache.dat");
		cache.download(OTHER);
		runServices();
		cache.setCurrentFile("audio_cache.dat");
		cache.download(TRACK);
		runServices();
		assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(app.getFileStreamPath("b4c0_cache.dat").exists());

		// As in a new process: nothing registered, the service reads its index back.
		controller.destroy();
		// Runs whatever the destroyed service started before the registrations are cleared.
		runServices();
		forget();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		cache.setCurrentFile("audio_cache.dat");
		runServices();
		assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(cache.getItem(TRACK).pinned);
		// Only audio_cache.dat is read back, so OTHER is missing until the screen's index is
		// merged in.
		assertFalse(cache.hasItem(OTHER));

		// Merges b4c0_cache.dat into the live map and deletes the file. A second request starts
		// nothing because the file is gone.
		cache.requestDelete("b4c0_cache.dat");
		runServices();
		assertTrue(cache.getItem(TRACK).pinned);
		assertTrue(cache.getItem(OTHER).pinned);
		assertFalse(app.getFileStreamPath("b4c0_cache.dat").exists());
		cache.requestDelete("b4c0_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theUpdaterRecordsADownloadWhoseIndexIsNoLongerLive() throws Exception {
		// The download is asked for under a_cache.dat, but the current file changes before the
		// helpers run. The result therefore reaches a_cache.dat on disk and not the live map.
		cache.setCurrentFile("a_cache.dat");
		cache.download(TRACK);
		cache.setCurrentFile("audio_cache.dat");
		runServices();

		assertFalse(cache.hasItem(TRACK));
		assertEquals(TRACK, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Read back from disk, the entry is downloaded and its file exists.
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(app, "a_cache.dat", new CancelSignal());
		assertTrue(saved.isCached(TRACK));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(TRACK));
		assertTrue(new File(saved.getPath(TRACK)).exists());
	}

	@Test
	public void pastItsCapacityTheMapDropsTheOldestEntryWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// With capacity 1, adding OTHER evicts TRACK, so the listener sees TRACK with isDeleted
		// true and its file is removed.
		AudioCacheMap map = new AudioCacheMap(1, (uri, path, isDeleted) -> deleted.add(uri + " " + isDeleted));
		File file = new File(app.getCacheDir(), "old.mp3");
		assertTrue(file.createNewFile());
		map.setPath(TRACK, file.getPath());
		map.setAvailable(TRACK, true);
		map.setState(OTHER, CacheItem.CacheState.QUEUED);
		assertEquals(List.of(TRACK + " true"), deleted);
		assertFalse(file.exists() || map.contains(TRACK));
	}

	/** Runs the helper services started so far, each intent as its IntentService would, until none is left. */
	private void runServices() {
		// The label lets a matched helper go straight on to the next started intent.
		next:
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			for (Class<? extends IntentService> helper : HELPERS)
				if (helper.getName().equals(intent.getComponent().getClassName())) {
					// Create, handleIntent and destroy mirror one pass of an IntentService for a
					// single intent.
					Robolectric.buildIntentService(helper, intent).create().handleIntent().destroy();
					continue next;
				}
			started.add(intent);
		}
		// Idles last so that broadcasts sent by the helpers reach heard.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String broadcast) {
		// Searches from the end so the newest broadcast of that kind is returned; null when none
		// was heard.
		for (int i = heard.size() - 1; i >= 0; i--)
			if (heard.get(i).getAction().endsWith("broadcast." + broadcast))
				return heard.get(i);
		return null;
	}

	/**
	 * The index counts only ERROR broadcasts that carry a message, in the order they were heard.
	 */
	private String message(int error) {
		List<String> messages = new ArrayList<>();
		for (Intent intent : heard)
			if (intent.getAction().endsWith("AudioCache.broadcast.ERROR") && intent.hasExtra(P + "extra.ERROR_MESSAGE"))
				messages.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
		return messages.get(error);
	}
}
