/*
 * Static helpers for screen labels. Play positions and durations become clock strings through one
 * shared formatter. Download sizes become short file-size text inserted into a format string the
 * caller supplies. Byte counts are scaled to kilobytes for progress bars.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens' labels.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative times show as 0:00.
	 */
	public static String formatTime(int milliseconds)
	{
		// Clamps first and then divides as integers, so 59999 ms shows 0:59 and any negative value
		// shows 0:00.
		return formatSeconds(Math.max(0, milliseconds) / 1000);
	}

	/**
	 * A length in seconds, in the same form as {@link #formatTime(int)}.
	 */
	public static String formatDuration(int seconds)
	{
		return formatSeconds(Math.max(0, seconds));
	}

	private static String formatSeconds(int total)
	{
		// E.g. 3725 s gives 1 hour, 3725 / 60 = 62 % 60 = 2 minutes and 5 seconds, so 1:02:05; 125
		// s gives 2:05, with the minutes unpadded.
		int hours = total / 3600;
		int minutes = total / 60 % 60;
		int seconds = total % 60;
		if (hours > 0)
		{
			// Locale.US keeps ASCII digits whatever the device language is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * The download progress text: format gets the bytes so far and the total, each as a short size ("1.2 MB").
	 */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/**
	 * The download progress text when the total is unknown: format gets the bytes so far as a short size.
	 */
	public static String formatProgress(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * A byte count in the unit of the download progress bar (kilobytes), so that sizes above 2 GB still fit an int.
	 */
	public static int toProgressValue(long bytes)
	{
		// Negative counts clamp to 0 and the division truncates, so 1023 bytes give 0 and 3000000
		// bytes give 2929.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, bytes) / 1024L);
	}
}
