package com.bradador.bts;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			if (running) {
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};
	private boolean running;

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; while it ticks already, nothing changes. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
