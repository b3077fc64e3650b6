/*
 * Foreground worker that marks one key as downloaded in a named cache map and writes that map to
 * its file. It uses the map AudioCacheService holds in memory if there is one, else reads the
 * file, else starts an empty map of default capacity. It then sets the file name, the cached flag
 * and the DOWNLOADED status, and writes. The reply copies every extra of the request, so the
 * receiver can act on them after SAVED or ERROR.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for another cache file than the current one (SET_DOWNLOADED): marks
 * KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves it, as a foreground
 * service. Answers SAVED or ERROR with all the request's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/** Goes foreground, as startForegroundService asks; the notification ends with the service. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action, or a null intent, is ignored and no reply is sent.
		if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		boolean saved = false;
		// All three extras must be present and the file name must not be empty. Otherwise the
		// reply is ERROR.
		if (filename != null && filename.length() > 0 && key != null && path != null)
		{
			try
			{
				// A map already in memory is updated in place; else the file is read, if any.
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if (map == null && file.exists())
				{
					map = AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity());
				}
				else if (map == null)
				{
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
				// Only the last path segment is stored, and getPath later joins it to the music
				// folder. Example: /x/Music/a.mp3 stores a.mp3.
				map.setFilename(key, new File(path).getName());
				map.setCached(key, true);
				// setStatus runs last, so a status listener already sees the file name and the
				// cached flag set.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// An in-memory map is changed in place before the write, so the new record stays
				// in memory even when the write fails.
				saved = map.write(file);
			}
			catch (IOException e)
			{
				saved = false;
			}
		}
		Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
