/*
 * Static hooks that the screens call around their ads: load a banner, note a restart or a stop,
 * and run an action after the ad step. Only runAfterAd does anything. It runs the action at once,
 * on the caller's thread, before it returns.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ad helper. Stand-in: there is no ad network here, so no banner is loaded and the
 * ad step before an action is skipped (the action runs at once).
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * Would load the banner into the layout; the layout is left as it is.
	 */
	public static void loadAd(Activity activity, LinearLayout layout)
	{
	}

	/**
	 * The screen is back in front.
	 */
	public static void onRestart()
	{
	}

	/**
	 * Runs the action after the ad step.
	 */
	public static void runAfterAd(Activity activity, Runnable action)
	{
		action.run();
	}

	/**
	 * The screen was stopped.
	 */
	public static void onActivityStopped(Activity activity)
	{
	}
}
