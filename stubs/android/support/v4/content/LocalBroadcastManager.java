package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the support library's LocalBroadcastManager: an in-process registry of receivers
 * and their filters. A broadcast goes, on the main looper, to each receiver whose IntentFilter
 * matches the intent and that is still registered then.
 */
public final class LocalBroadcastManager
{
	private static final String TAG = "LocalBroadcastManager";

	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler;
	private final List<Registration> registrations = new ArrayList<>();

	private LocalBroadcastManager(Context context)
	{
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * One manager per application.
	 */
	public static synchronized LocalBroadcastManager getInstance(Context context)
	{
		Context appContext = context.getApplicationContext();
		// A new, empty manager whenever the application context changes, so receivers are not
		// carried over; the support library creates one manager for the process and keeps it.
		if (instance == null || instance.context != appContext)
		{
			instance = new LocalBroadcastManager(appContext);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		synchronized (registrations)
		{
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver)
	{
		synchronized (registrations)
		{
			for (int i = registrations.size() - 1; i >= 0; i--)
			{
				Registration registration = registrations.get(i);
				if (registration.receiver == receiver)
				{
					registration.dead = true;
					registrations.remove(i);
				}
			}
		}
	}

	/**
	 * Returns false when no registered filter matches the intent.
	 */
	public boolean sendBroadcast(final Intent intent)
	{
		String type = intent.resolveTypeIfNeeded(context.getContentResolver());
		final List<Registration> targets = new ArrayList<>();
		synchronized (registrations)
		{
			for (Registration registration : registrations)
			{
				if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), TAG) >= 0)
				{
					targets.add(registration);
				}
			}
		}
		if (targets.isEmpty())
		{
			return false;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (Registration registration : targets)
				{
					if (!registration.dead)
					{
						registration.receiver.onReceive(context, intent);
					}
				}
			}
		});
		return true;
	}

	private static final class Registration
	{
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean dead;

		Registration(BroadcastReceiver receiver, IntentFilter filter)
		{
			this.receiver = receiver;
			this.filter = filter;
		}
	}
}
