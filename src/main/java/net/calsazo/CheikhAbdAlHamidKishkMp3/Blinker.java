/*
 * Runs a caller's tick on the main thread every INTERVAL_MILLIS: the loop runnable runs the tick
 * and then reposts itself until stop() removes it.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between {@link #start()} and {@link #stop()};
 * the screens use it to blink the time label while playback is paused.
 */
public class Blinker
{
	/** Time between two ticks. */
	static final long INTERVAL_MILLIS = 500L;

	/**
	 * Bound to the main looper, so the tick runs on the UI thread whichever thread calls start().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starts ticking (the first tick comes after one interval); a running blinker starts over.
	 */
	public void start()
	{
		// Removing first keeps only one loop queued, so a second start cannot double the tick
		// rate.
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	/**
	 * Stops ticking.
	 */
	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
