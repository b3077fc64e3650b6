package net.calsazo.CheikhAbdAlHamidKishkMp3;

/**
 * Told when a {@link Downloader} has finished fetching a stream's status page, whether or not it succeeded.
 */
public interface DownloadListener
{
	/**
	 * @param uri the stream the status was fetched for
	 * @param body the page as far as it was read (empty on failure)
	 * @param eTag the page's ETag header, or null
	 * @param lastModified the page's Last-Modified header, or null
	 * @param result the parsed status, or {@link DownloadResult#none()} when the page could not be read or parsed
	 */
	void downloadFinished(String uri, StringBuilder body, String eTag, String lastModified, DownloadResult result);
}
