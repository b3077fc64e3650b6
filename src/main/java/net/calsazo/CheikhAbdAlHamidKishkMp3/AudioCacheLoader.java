/*
 * Worker service that loads one saved cache map from app-private storage and registers it with
 * AudioCacheService under its file name. The answer is a local broadcast whose action ends in the
 * result, so receivers filter by action. FILENAME and MERGE_AND_DELETE are copied back so the
 * receiver can tell which request is answered and whether it asked for a merge.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache file (FILENAME, an internal file) into an AudioCacheMap on a worker
 * thread, registers it with AudioCacheService.registerMap and answers LOADED, FILE_NOT_FOUND or
 * ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		// A missing or empty name gives ERROR, and the reply then carries that null or empty name.
		if (filename == null || filename.length() == 0)
		{
			result = "ERROR";
		}
		else
		{
			File file = getFileStreamPath(filename);
			if (!file.exists())
			{
				result = "FILE_NOT_FOUND";
			}
			else
			{
				try
				{
					// The map is read at the service's default capacity. Records beyond it are
					// evicted while reading.
					AudioCacheService.registerMap(filename, AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity()));
					result = "LOADED";
				}
				catch (IOException e)
				{
					result = "ERROR";
				}
			}
		}
		Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(PREFIX + "extra.FILENAME", filename);
		reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
