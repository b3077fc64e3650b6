package android.support.v7.preference;

import android.os.Bundle;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stands in for the support library's PreferenceFragmentCompat, under the names
 * PodcastPreferencesFragment uses, over the framework android.preference.PreferenceFragment (an
 * android.app.Fragment). onCreate sets the manager a, the context d_3 and the handler e, then calls
 * a() to build the screen. b is set once a screen is there and c once the list view is ready;
 * message 1 on e binds the screen to the list view.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment
{
	private static final int MSG_BIND_PREFERENCES = 1;

	public PreferenceManager a;
	public Context d_3;
	public boolean b;
	public boolean c;
	public Handler e;

	/**
	 * Builds the screen into a.c.
	 */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		d_3 = getActivity();
		a = new PreferenceManager(getPreferenceManager());
		e = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == MSG_BIND_PREFERENCES)
				{
					bindPreferences();
				}
			}
		};
		a();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Handed to the framework first, so that its onActivityCreated binds it to the list.
		if (b)
		{
			bindPreferences();
		}
		super.onActivityCreated(savedInstanceState);
		c = true;
	}

	@Override
	public void onDestroyView()
	{
		e.removeMessages(MSG_BIND_PREFERENCES);
		c = false;
		super.onDestroyView();
	}

	/**
	 * The screen shown, or null.
	 */
	public PreferenceScreen b()
	{
		return a == null ? null : a.c;
	}

	/**
	 * Finds a preference of the screen by key, or null.
	 */
	public Preference a(CharSequence key)
	{
		PreferenceScreen screen = b();
		return screen == null ? null : screen.c(key);
	}

	private void bindPreferences()
	{
		PreferenceScreen screen = b();
		if (screen != null)
		{
			setPreferenceScreen(screen.screen());
		}
	}
}
