/*
 * An immutable value for one cache entry, plus the CacheState enum, whose constants each carry the
 * string resource id of their status label, with zero meaning no label.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;

/**
 * A snapshot of one audio cache entry: its status, whether its file is kept in the cache, and
 * the file's name relative to the cache directory.
 */
public class CacheItem
{
	/**
	 * The cache and play status of a uri. Its name() travels in the STATUS extra.
	 */
	public enum CacheState
	{
		/**
		 * A label id of 0 marks the states that show no text: NONE, READY and STOPPED.
		 */
		NONE(0), READY(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error),
		PLAYING(R.string.status_playing), PAUSED(R.string.status_paused), STOPPED(0), STREAMING(R.string.status_streaming);

		private final int labelId;

		CacheState(int labelId)
		{
			this.labelId = labelId;
		}

		/**
		 * The status text shown for this state; empty for the states that show none.
		 */
		public CharSequence getLabel(Context context)
		{
			// Resource id 0 is never looked up; those states give an empty string instead.
			return labelId != 0 ? context.getText(labelId) : "";
		}
	}

	/**
	 * One shared instance is returned by empty(), so every unknown uri gets the same object.
	 */
	private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, "");

	public final CacheState state;
	public final boolean inCache;
	public final String filePath;

	public CacheItem(CacheState state, boolean inCache, String filePath)
	{
		this.state = state;
		this.inCache = inCache;
		this.filePath = filePath;
	}

	/**
	 * The neutral item for a uri the cache does not know.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
