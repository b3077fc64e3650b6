/*
 * A read-only view of the audio cache keyed by uri, plus the listener type that is told of status
 * changes.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

/**
 * What a screen reads from the audio cache: the progress and the cache status of a uri.
 * AudioCacheService implements it.
 */
public interface CacheApi
{
	int getProgress(String uri);

	CacheItem.CacheState getStatus(String uri);

	/**
	 * Told of every status change of a cached uri.
	 */
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}
}
