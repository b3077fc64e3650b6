/*
 * Two ways to play an episode, stored in preferences by constant name.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

/**
 * How an episode is played: streamed, or downloaded first and then played from the file. Stored
 * by name under DEFAULT_PLAY_MODE (the preference list's values).
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}
