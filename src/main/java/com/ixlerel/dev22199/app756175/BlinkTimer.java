package com.ixlerel.dev22199.app756175;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens
 * blink their time label with it while playback is paused. Starting or stopping twice is safe.
 */
public class BlinkTimer {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposting after the task means a task that throws ends the chain.
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		};
	}

	public void start() {
		// Drops any pending tick first, so a second start keeps one chain instead of two running
		// side by side.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
