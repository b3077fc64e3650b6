/*
 * A local service returns this Binder from onBind, so that clients in the same process can reach
 * the service object through serviceReference.get(). That call yields null once the service has
 * been garbage collected.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service hands to its clients; it holds the service weakly so that a client
 * keeping the binder does not keep the service alive.
 *
 * @param <T> the service type
 */
public class ServiceBinder<T> extends Binder
{
	/** The service this binder was created for. */
	public final WeakReference<T> serviceReference;

	/**
	 * Creates a binder for the given service.
	 *
	 * @param service the service that clients reach through this binder
	 */
	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
