package com.ixlerel.dev22199.app756175;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

/**
 * The app's services as Android would run them, for the screen tests and the start: the two bound
 * services are made once and handed to the screens that bind them, the services started are run,
 * each IntentService through its handler, until none is left, and the host's player plays every
 * track.
 */
final class AppServices {

	final AudioService audio;
	final AudioCacheService cache;
	private final Application app;
	private final Intent audioBinding;
	private final Intent cacheBinding;

	AppServices(Application app) {
		this.app = app;
		// Every track lasts 10 s and is ready 100 ms after it is asked to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 100));
		// run() tells these bindings from real starts with filterEquals, which compares action,
		// data, type, class and categories but not extras.
		audioBinding = new Intent("com.ixlerel.dev22199.app756175.audio.action.START", null, app, AudioService.class);
		cacheBinding = new Intent(app, AudioCacheService.class);
		audio = bound(AudioService.class, audioBinding);
		cache = bound(AudioCacheService.class, cacheBinding);
	}

	private <S extends Service> S bound(Class<S> type, Intent intent) {
		// Created once; the binder from onBind is what every bindService with this intent
		// receives.
		S service = Robolectric.buildService(type, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		return service;
	}

	/** Runs the services started so far, and those they start, with the main looper's work between them. */
	void run() {
		idle();
		// The looper idles after each service, so the work it posts, and the services it starts,
		// are run before the next one is taken.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			// Robolectric lists the bindings with the services started.
			if (intent.filterEquals(audioBinding) || intent.filterEquals(cacheBinding))
				continue;
			if (name.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			else if (name.equals(AudioCacheService.class.getName()))
				cache.onStartCommand(intent, 0, 1);
			else
				Robolectric.buildIntentService(type(name), intent).create().handleIntent().destroy();
		}
	}

	private static Class<? extends IntentService> type(String name) {
		try {
			return Class.forName(name).asSubclass(IntentService.class);
		} catch (ClassNotFoundException e) {
			// A started component that is not a class on the test classpath fails the test at
			// once.
			throw new IllegalStateException(e);
		}
	}

	/** Lets the main looper run what is due within the next 200 ms, long enough for a track to get ready. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
