/*
 * Two static checks made before cache work. isExternalStorageAvailable compares the storage state
 * with MEDIA_MOUNTED. isNetworkReady walks the device's network interfaces and looks for any that
 * is up and is not loopback.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks whether the audio cache can be used: external storage for its files, a network for
 * its downloads. Safe to call off the UI thread.
 */
public final class StorageUtils
{
	private StorageUtils()
	{
	}

	/**
	 * True when external storage is mounted and writable.
	 */
	public static boolean isExternalStorageAvailable()
	{
		// Only MEDIA_MOUNTED counts, so a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when a network interface other than loopback is up, so queued downloads may start.
	 */
	public static boolean isNetworkReady()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null, which is treated as no network.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// An error while listing or querying the interfaces counts as no network.
			return false;
		}
		return false;
	}
}
