package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part that Robolectric leaves to its user, for the start runner: mounted external
 * storage, media the player can prepare, the app's two bound services, and the services the app
 * starts, each run as Android would run it.
 */
public class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();

	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	private int startId;

	public AppHost()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		bind(AudioService.class, "audio.action.START");
		bind(AudioCacheService.class, "AudioCache.action.START");
	}

	private void bind(Class<? extends Service> type, String action)
	{
		ServiceController<? extends Service> service = Robolectric.buildService(type).create();
		services.put(type, service);
		Intent intent = new Intent(app.getPackageName() + "." + action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				service.get().onBind(intent));
	}

	/** Runs the started services and the main looper until done holds or the time is up. */
	public boolean run(BooleanSupplier done, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
			{
				Class<? extends Service> type = Class.forName(next.getComponent().getClassName())
						.asSubclass(Service.class);
				ServiceController<? extends Service> service = services.get(type);
				if (service == null)
				{
					service = Robolectric.buildService(type, next).create();
					services.put(type, service);
				}
				service.withIntent(next).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
