/*
 * Gives each caller a process-wide unique int from one atomic counter, so ids stay distinct even
 * when several threads ask at once.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh numbers for notification ids and PendingIntent request codes, so that no two
 * pending intents of the process are merged.
 */
public final class NotificationIds
{
	private static final AtomicInteger LAST = new AtomicInteger();

	private NotificationIds()
	{
	}

	/**
	 * A number not handed out before in this process (1, 2, 3 ...).
	 */
	public static int next()
	{
		// incrementAndGet starts from 0, so the first number handed out is 1.
		return LAST.incrementAndGet();
	}
}
