package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or local) audio file from its uri.
 */
public class MetadataFetcher extends TrackInfoTask<String>
{
	public MetadataFetcher(Callback callback)
	{
		super(callback);
	}

	public MetadataFetcher(MetadataLoaderListener loaderListener)
	{
		super(loaderListener);
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return DownloadResult.none();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// nothing left to free
			}
		}
	}
}
