/*
 * Fetches a stream server's status page and parses its comma-separated figures into a
 * DownloadResult. Each constructor wires exactly one receiver: the inherited TrackInfoTask
 * callback, the three-phase Callback or the top-level DownloadListener. execute() announces the
 * start, doInBackground reads the page into body and records the headers and a failed flag, and
 * onPostExecute passes body, headers and result to whichever receiver is set.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page ("/7.html") of a live stream's server and parses it into a
 * {@link DownloadResult}. The page's body holds one line of comma-separated values:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class Downloader extends TrackInfoTask<String>
{
	/**
	 * Three-phase report of a status fetch, on the UI thread.
	 */
	public interface Callback
	{
		/** The fetch of the stream at this address starts. */
		void onFetchStarted(String address);

		/** The page was read; result is {@link DownloadResult#none()} when it could not be parsed. */
		void onFetched(String address, String html, DownloadResult result);

		/** The page could not be fetched; html holds what was read, result is {@link DownloadResult#none()}. */
		void onFetchFailed(String address, String html, DownloadResult result);
	}

	/**
	 * Told of each status message with its code, then of the result.
	 */
	public interface DownloadListener
	{
		void onStatus(String message, int code);

		void onFinished(DownloadResult result);
	}

	private static final String STATUS_PAGE = "/7.html";
	private static final int TIMEOUT_MILLIS = 15000;

	private final Callback phaseCallback;
	/**
	 * The name is fully qualified because the nested DownloadListener interface shadows the
	 * top-level one inside this class.
	 */
	private final net.calsazo.CheikhAbdAlHamidKishkMp3.DownloadListener downloadListener;
	private String address;
	private final StringBuilder body = new StringBuilder();
	private String eTag;
	private String lastModified;
	private boolean failed;

	public Downloader(TrackInfoTask.Callback callback)
	{
		super(callback);
		phaseCallback = null;
		downloadListener = null;
	}

	public Downloader(Callback callback)
	{
		// The cast gives null a type, so the super constructor call resolves without ambiguity.
		super((TrackInfoTask.Callback) null);
		phaseCallback = callback;
		downloadListener = null;
	}

	public Downloader(net.calsazo.CheikhAbdAlHamidKishkMp3.DownloadListener listener)
	{
		super((TrackInfoTask.Callback) null);
		phaseCallback = null;
		downloadListener = listener;
	}

	/**
	 * Fetches the status of the stream at this uri, first telling the three-phase callback that it starts.
	 */
	public Downloader execute(String uri)
	{
		if (phaseCallback != null)
		{
			phaseCallback.onFetchStarted(uri);
		}
		super.execute(uri);
		return this;
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		address = uris[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Stream servers answer a player with the audio itself; a browser gets the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// A non-200 answer becomes an IOException, so it takes the same failure path as a
			// network error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			eTag = connection.getHeaderField("ETag");
			lastModified = connection.getHeaderField("Last-Modified");
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				char[] buffer = new char[1024];
				// Reading stops on cancellation, and whatever was read so far is still parsed.
				for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); )
				{
					body.append(buffer, 0, n);
				}
			}
			finally
			{
				reader.close();
			}
			return parseStatus(body.toString());
		}
		catch (IOException | IllegalArgumentException e)
		{
			// Records the failure, so onPostExecute reports onFetchFailed instead of onFetched. An
			// IllegalArgumentException also ends in this failure result.
			failed = true;
			return DownloadResult.none();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		super.onPostExecute(result);
		if (phaseCallback != null)
		{
			if (failed)
			{
				// Both phases get the raw text in body, even on failure, where it holds what was
				// read before the error.
				phaseCallback.onFetchFailed(address, body.toString(), result);
			}
			else
			{
				phaseCallback.onFetched(address, body.toString(), result);
			}
		}
		if (downloadListener != null)
		{
			downloadListener.downloadFinished(address, body, eTag, lastModified, result);
		}
	}

	/**
	 * The figures of a status page, or {@link DownloadResult#none()} when it does not hold them.
	 */
	static DownloadResult parseStatus(String html)
	{
		// Removes the whole head section, case-insensitively and across lines, and then every
		// remaining tag. This leaves, for example, "5,1,10,100,8,128,Artist - Song, Live".
		String text = html.replaceAll("(?is)<head>.*</head>", "").replaceAll("<[^>]*>", "").trim();
		// A limit of 7 keeps commas inside the title: the example splits into six numbers and
		// "Artist - Song, Live".
		String[] values = text.split(",", 7);
		// Six values are enough; the title then stays empty.
		if (values.length < 6)
		{
			return DownloadResult.none();
		}
		DownloadResult result = new DownloadResult();
		try
		{
			result.currentListeners = Integer.parseInt(values[0].trim());
			result.onlineStatus = Integer.parseInt(values[1].trim());
			result.peakListeners = Integer.parseInt(values[2].trim());
			result.maxListeners = Integer.parseInt(values[3].trim());
			result.uniqueListeners = Integer.parseInt(values[4].trim());
			result.bitrate = Integer.parseInt(values[5].trim());
		}
		catch (NumberFormatException e)
		{
			// One non-numeric figure rejects the whole page, so no half-filled result is returned.
			return DownloadResult.none();
		}
		if (values.length == 7)
		{
			// Decodes HTML entities in the title before trimming it.
			result.streamTitle = Html.fromHtml(values[6]).toString().trim();
		}
		return result;
	}
}
