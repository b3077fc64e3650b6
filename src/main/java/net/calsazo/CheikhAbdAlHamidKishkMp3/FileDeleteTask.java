/*
 * Deletes every given path in the background and passes a single success flag to an optional
 * callback afterwards.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	/**
	 * Told whether the file was deleted.
	 */
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Starts as false when no paths are given, so an empty call reports failure.
		boolean deleted = paths.length > 0;
		for (String path : paths)
		{
			File file = new File(path);
			// A path that no longer exists counts as deleted; &= keeps any single failure while
			// still trying the remaining paths.
			deleted &= !file.exists() || file.delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null)
		{
			callback.onDeleted(deleted);
		}
	}
}
