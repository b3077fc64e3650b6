package android.support.v7.preference;

import android.os.Bundle;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Stands in for the support library's PreferenceFragmentCompat, under the names
 * PodcastPreferencesFragment uses, over the framework android.preference.PreferenceFragment (an
 * android.app.Fragment). onCreate sets the manager, the context and the handler, then calls
 * onCreatePreferences to build the screen. havePrefs is set once a screen is there and initDone
 * once the list view is ready; MSG_BIND_PREFERENCES on the handler binds the screen to the list
 * view.
 */
public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment
{
	protected static final int MSG_BIND_PREFERENCES = 1;

	public PreferenceManager preferenceManager;
	public Context styledContext;
	public boolean havePrefs;
	public boolean initDone;
	public Handler handler;

	/**
	 * Builds the screen into preferenceManager.preferenceScreen.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity itself, not a context themed with the preference theme as in the support
		// library.
		styledContext = getActivity();
		preferenceManager = new PreferenceManager(getPreferenceManager());
		handler = new Handler(Looper.getMainLooper())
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
		// The root key is always null; the support library passes the one given in the fragment's
		// arguments.
		onCreatePreferences(savedInstanceState, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Handed to the framework first, so that its onActivityCreated binds it to the list.
		if (havePrefs)
		{
			bindPreferences();
		}
		super.onActivityCreated(savedInstanceState);
		initDone = true;
	}

	@Override
	public void onDestroyView()
	{
		handler.removeMessages(MSG_BIND_PREFERENCES);
		initDone = false;
		super.onDestroyView();
	}

	/**
	 * The screen shown, or null.
	 */
	public PreferenceScreen b()
	{
		return preferenceManager == null ? null : preferenceManager.preferenceScreen;
	}

	/**
	 * Finds a preference of the screen by key, or null.
	 */
	public Preference a(CharSequence key)
	{
		PreferenceScreen screen = b();
		return screen == null ? null : screen.findPreference(key);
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
