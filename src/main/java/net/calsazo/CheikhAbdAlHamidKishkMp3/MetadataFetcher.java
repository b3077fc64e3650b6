/*
 * Opens a uri with MediaMetadataRetriever on the background side of its TrackInfoTask base and
 * turns the metadata into a DownloadResult. A source that has neither an audio track nor an audio
 * MIME type, or that fails to open, gives DownloadResult.none(). Otherwise the result carries the
 * bitrate in kbps and the trimmed title.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads what a remote (or local) audio file tells of itself from its uri, in the station figures
 * that the pages show: online when the address answered with audio, its bitrate and its title.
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
			// Network uris go through the overload that takes request headers, here an empty map;
			// anything else is opened as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			// Either signal is enough to accept the source: an audio-track flag of "yes" or a MIME
			// type starting with audio/.
			if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))
					&& (mimeType == null || !mimeType.startsWith("audio/")))
			{
				return DownloadResult.none();
			}
			DownloadResult result = new DownloadResult();
			result.onlineStatus = 1;
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			// The bitrate comes in bits per second, so '128000' gives 128; a missing value gives
			// 0.
			result.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			result.streamTitle = title != null ? title.trim() : "";
			return result;
		}
		catch (RuntimeException e)
		{
			return DownloadResult.none();
		}
		finally
		{
			// release runs on every path, including the early returns.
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
