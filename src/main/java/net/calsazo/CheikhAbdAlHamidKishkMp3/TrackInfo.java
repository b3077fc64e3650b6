/*
 * A plain holder for a track's artist, album and year tags, which listeners read and write
 * directly.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

/**
 * The tags read for a track.
 */
class TrackInfo
{
	String artist;

	String album;

	String year;
}
