/*
 * Reads track metadata in the background from a bundled asset. The descriptor's start offset and
 * length let MediaMetadataRetriever read one entry inside the packed asset data, and readTags from
 * the base task turns the retriever into the result.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file (opened with AssetManager.openFd); the descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(Callback callback)
	{
		super(callback);
	}

	public AssetTrackInfoTask(MetadataLoaderListener loaderListener)
	{
		super(loaderListener);
	}

	@Override
	protected DownloadResult doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// Data the retriever cannot open gives an empty result instead of failing the task.
			return DownloadResult.none();
		}
		finally
		{
			// The retriever is released and the descriptor closed on every path, including after a
			// failed read.
			try
			{
				retriever.release();
				file.close();
			}
			catch (IOException e)
			{
				// nothing left to free
			}
		}
	}
}
