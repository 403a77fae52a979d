package com.mivorio.dev614544.app620622;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while started, to blink a view. */
public class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};
	private boolean running;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; starting again while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
