/*
 * The tick reposts itself after each run, so the single post in start() keeps the task repeating
 * until stop() removes the pending post.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposting after the task runs means a slow task pushes the next tick back
				// instead of overlapping it.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		// Without this guard a second start() would post a second tick chain and double the rate.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
