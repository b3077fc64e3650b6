package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the support library's ContextCompat: both calls go to the framework Context.
 */
public class ContextCompat
{
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkSelfPermission(permission);
	}

	public static void startForegroundService(Context context, Intent intent)
	{
		// Always startForegroundService; the support library uses startService below API 26.
		context.startForegroundService(intent);
	}
}
