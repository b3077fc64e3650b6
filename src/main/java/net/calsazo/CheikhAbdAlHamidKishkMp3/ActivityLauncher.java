/*
 * Wraps one startActivity call in a Runnable, so the ad step can open a screen once it ends. The
 * activity and intent are fixed when the launcher is built.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to the ad step so that the screen opens after it.
 */
public class ActivityLauncher implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	public ActivityLauncher(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
