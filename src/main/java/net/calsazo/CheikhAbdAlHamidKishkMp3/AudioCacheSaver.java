/*
 * Foreground worker that writes the in-memory map registered under FILENAME to the app-private
 * file of the same name, then answers with a local broadcast whose action ends in SAVED or ERROR.
 * No registered map, a failed rename and an IOException all count as ERROR.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that internal file, as a
 * foreground service, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** Goes foreground, as startForegroundService asks; the notification ends with the service. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs before the base class queues the intent for the worker thread, so the notification
		// is up before the write starts.
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		boolean saved = false;
		try
		{
			// The short-circuit skips writing when no map is registered. write returns false when
			// the side file cannot be renamed over the target.
			saved = map != null && map.write(getFileStreamPath(filename));
		}
		catch (IOException e)
		{
			saved = false;
		}
		Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * The notification the cache services show while they write a cache file.
	 */
	static Notification buildNotification(android.content.Context context)
	{
		// Channel id audio_cache. AudioCacheUpdater reuses this builder under its own notification
		// id.
		return new Notification.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.setShowWhen(false)
				.build();
	}
}
