/*
 * A single-method callback that hands a TrackInfo, or null, to whoever asked for a track's tags.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

/**
 * Receives the tags read for a track; null when none could be read.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
