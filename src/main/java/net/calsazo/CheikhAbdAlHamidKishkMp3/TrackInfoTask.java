/*
 * Base class for AsyncTask lookups that produce a DownloadResult. Subclasses do the reading in the
 * background. onPostExecute stores the result and passes it to whichever of the two listener kinds
 * the constructor received. readTags gives subclasses one shared way to turn a
 * MediaMetadataRetriever's artist, album and year into a result, and it collapses an all-empty set
 * into DownloadResult.none().
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background lookup of a track's information (stream status or file tags). The result reaches the
 * screen on the UI thread through the {@link Callback} or the {@link MetadataLoaderListener} given
 * at construction; a cancelled task tells nobody.
 *
 * @param <P> what the lookup reads (a uri, an asset file ...)
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult>
{
	/**
	 * Receives the result (possibly null or {@link DownloadResult#none()}).
	 */
	public interface Callback
	{
		void onTrackInfo(DownloadResult result);
	}

	/**
	 * Receives the finished task; the result is then {@link TrackInfoTask#getDownloadResult()}.
	 */
	public interface MetadataLoaderListener
	{
		void loadFinished(TrackInfoTask task);
	}

	private final Callback callback;
	private final MetadataLoaderListener loaderListener;
	/**
	 * Written only in onPostExecute on the UI thread; it stays null until then, and stays null for
	 * a cancelled task.
	 */
	private DownloadResult downloadResult;

	protected TrackInfoTask(Callback callback)
	{
		this.callback = callback;
		this.loaderListener = null;
	}

	protected TrackInfoTask(MetadataLoaderListener loaderListener)
	{
		this.callback = null;
		this.loaderListener = loaderListener;
	}

	/**
	 * The result of the finished lookup, or null while it runs.
	 */
	public DownloadResult getDownloadResult()
	{
		return downloadResult;
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		// Stored before the listeners run, so a MetadataLoaderListener can read it back through
		// getDownloadResult.
		downloadResult = result;
		if (callback != null)
		{
			callback.onTrackInfo(result);
		}
		if (loaderListener != null)
		{
			loaderListener.loadFinished(this);
		}
	}

	/**
	 * The tags of the retriever's file; {@link DownloadResult#none()} when it has none.
	 */
	static DownloadResult readTags(MediaMetadataRetriever retriever)
	{
		DownloadResult result = new DownloadResult();
		result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Each tag is already trimmed and never null, so a file whose tags are only whitespace
		// also counts as having none.
		if (result.artist.length() + result.album.length() + result.year.length() == 0)
		{
			return DownloadResult.none();
		}
		return result;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// Missing tags become empty strings, so readTags can add up lengths without null checks.
		return value != null ? value.trim() : "";
	}
}
