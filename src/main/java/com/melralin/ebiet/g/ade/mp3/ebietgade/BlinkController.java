package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable on the main thread every half second, from start() until stop(). */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkController(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Reposted after the run, so ticks are 500 ms plus the runnable's own time apart.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	public void start() {
		// Removed first, so calling start() twice doesn't run two chains.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
