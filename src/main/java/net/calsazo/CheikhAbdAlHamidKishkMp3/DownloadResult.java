/*
 * A plain holder with public mutable fields that Downloader.parseStatus fills in; one shared
 * instance marks the absence of metadata.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

/**
 * What a track-info task found: the status figures of a live stream (from its status page) or the
 * tags of a file. {@link #none()} stands for "no metadata".
 */
public class DownloadResult
{
	/**
	 * Built once with every number 0 and every string empty; callers tell it apart by identity,
	 * not by its contents.
	 */
	private static final DownloadResult NONE = new DownloadResult();

	/** Stream status: 0 = offline, anything else = online. */
	public int onlineStatus;
	/**
	 * Listener counts exactly as read from the status page.
	 */
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** Stream bitrate in kbit/s. */
	public int bitrate;
	/** The stream's current song title; never null. */
	public String streamTitle = "";
	/** File tags (empty when absent). */
	public String artist = "";
	public String album = "";
	public String year = "";

	/**
	 * The shared "no metadata" result, compared by identity.
	 */
	public static DownloadResult none()
	{
		return NONE;
	}

	public String getStreamTitle()
	{
		return streamTitle;
	}
}
