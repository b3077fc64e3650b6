/*
 * A test helper that imitates the device under Robolectric. The constructor mounts storage, fixes
 * how the MediaPlayer shadow prepares any source, resets the AudioCacheService map registration
 * and binds the requested services. run then delivers the intents the app started to their
 * services and idles the main looper, over and over, until a condition holds or time runs out.
 * Static helpers start and stop a Python feed server process and collect local broadcasts for
 * assertions.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part that Robolectric leaves to its user, for the start runner and the tests: mounted
 * external storage, media the player can prepare (every track plays one minute), the app's bound
 * services, the services the app starts, each run as Android would run it, and the stand-in feed
 * server (stubs/feedserver/serve.py).
 */
public class AppHost
{
	/**
	 * Static, so one server process is shared by every host in the JVM; null while no server runs.
	 */
	private static Process feedServer;

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Service controllers by class. Bound services and services created by run share this map, so
	 * start finds both.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	/** Actions of the intents handed to the services. */
	final List<String> actions = new ArrayList<>();

	/**
	 * Incremented on each start so every startCommand gets a fresh id.
	 */
	private int startId;

	/** The host with the app's two services bound. */
	public AppHost()
	{
		this(AudioService.class, AudioCacheService.class);
	}

	/** The host with these of the app's services bound; the shared cache file is read afresh. */
	@SafeVarargs
	AppHost(Class<? extends Service>... bound)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaInfo(60000, 0) means a 60000 ms duration and no preparation delay for every source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioCacheService.registerMap("audio_cache.dat", null);
		for (Class<? extends Service> type : bound)
		{
			bind(type);
		}
	}

	/**
	 * Creates the service, which takes the intents started for its type, and has the binds of its
	 * start action reach it.
	 */
	<T extends Service> T bind(Class<T> type)
	{
		ServiceController<T> service = Robolectric.buildService(type).create();
		services.put(type, service);
		// The action is the package name plus .audio for AudioService, or .AudioCache for any
		// other type, followed by .action.START.
		Intent intent = new Intent(app.getPackageName() + (type == AudioService.class ? ".audio" : ".AudioCache")
				+ ".action.START", null, app, type);
		// Registers this service's onBind binder for the intent, so a bindService with that intent
		// connects to this very instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.get().onBind(intent));
		return service.get();
	}

	/** The running service of this type. */
	<T extends Service> T service(Class<T> type)
	{
		return type.cast(services.get(type).get());
	}

	/** Hands the intent to the service of this type, as the system would. */
	void start(Class<? extends Service> type, Intent intent)
	{
		actions.add(String.valueOf(intent.getAction()));
		// withIntent sets the intent, and startCommand then calls onStartCommand with flags 0.
		services.get(type).withIntent(intent).startCommand(0, ++startId);
	}

	/** Runs the started services and the main looper until done holds or the time is up. */
	public boolean run(BooleanSupplier done, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// do-while, so done is checked at least once even when millis is 0 or negative.
		do
		{
			// Drains every startService the app has issued, including those issued by services
			// started earlier in this same pass.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
			{
				Class<? extends Service> type = Class.forName(next.getComponent().getClassName())
						.asSubclass(Service.class);
				// An unknown service is built with the started intent and created once, then
				// reused for later starts.
				if (!services.containsKey(type))
				{
					services.put(type, Robolectric.buildService(type, next).create());
				}
				start(type, next);
			}
			// Runs queued main-thread work, such as posted results and broadcasts, before done is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
			{
				return true;
			}
			// The short pause lets work on other threads make progress between passes.
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end);
		return false;
	}

	/** Runs as {@link #run(BooleanSupplier, long)} until done holds, failing after 15 s. */
	void run(BooleanSupplier done) throws Exception
	{
		assertTrue("timed out", run(done, 15000));
	}

	/** Starts the stand-in feed server on this port, unless it runs, and waits for it. */
	static void startFeedServer(int port) throws Exception
	{
		// Later calls are ignored while a server runs, so a different port passed to them is not
		// used.
		if (feedServer != null)
		{
			return;
		}
		// Output and errors are discarded so the child process never blocks on a full pipe.
		feedServer = new ProcessBuilder("python3", "stubs/feedserver/serve.py", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times, 100 ms apart (about 10 s), until a TCP connect to the port
		// succeeds.
		for (int i = 0; i < 100; i++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (IOException e)
			{
				// A dead process will never listen, so the wait fails at once instead of polling
				// on.
				assertTrue("feed server ended (port " + port + " busy?)", feedServer.isAlive());
				Thread.sleep(100);
			}
		}
	}

	static void stopFeedServer() throws Exception
	{
		if (feedServer != null)
		{
			feedServer.destroy();
			// Waits for the process to exit before the reference is cleared, so a later start
			// begins with no old server running.
			feedServer.waitFor();
			feedServer = null;
		}
	}

	/** Adds the local broadcasts of these actions (category default) to received. */
	static void listen(List<Intent> received, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers with the application's LocalBroadcastManager, so only broadcasts sent through
		// it are recorded, not system-wide ones.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** The latest of these broadcasts whose action ends in "." and name, or null. */
	static Intent last(List<Intent> broadcasts, String name)
	{
		Intent found = null;
		for (Intent intent : broadcasts)
		{
			// Matches the suffix after a dot, e.g. the name ERROR matches an action ending in
			// AudioCache.broadcast.ERROR; each match replaces the one before, so the newest is
			// returned.
			if (intent.getAction().endsWith("." + name))
			{
				found = intent;
			}
		}
		return found;
	}
}
