/*
 * A preference fragment that inflates the podcast preference XML into the manager's screen. While
 * resumed, it keeps each list preference's summary showing the selected entry. The listener is
 * registered only between onResume and onPause.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	/**
	 * Throws when the preference manager is missing. Otherwise it swaps in the inflated screen,
	 * detaches the old one, and posts a bind message once setup is done.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		if (this.preferenceManager != null)
		{
			PreferenceScreen screen = this.preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, b());
			PreferenceManager prefManager = this.preferenceManager;
			boolean changed = false;
			// Only a different screen counts as a change; the old one is detached before it is
			// replaced.
			if (screen != prefManager.preferenceScreen)
			{
				if (prefManager.preferenceScreen != null)
					prefManager.preferenceScreen.onDetached();
				prefManager.preferenceScreen = screen;
				changed = true;
			}
			if (changed && screen != null)
			{
				havePrefs = true;
				// The hasMessages check stops a second bind message from being queued.
				if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES))
					handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
			}

			// Cached for onResume, which sets its summary.
			playModePreference = (ListPreference) b().findPreference("DEFAULT_PLAY_MODE");
		}
		else
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (pref != null)
		{
			// Paired with the register call in onResume, so changes made while the screen is
			// hidden raise no callback.
			pref.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The summary is set here because the listener fires only on changes. The list must
		// already hold a value that matches one of its entries.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (pref != null)
		{
			pref.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = a(key);
		// Only list preferences get their summary refreshed; other kinds are left as they are.
		if(pref instanceof ListPreference)
		{
			pref.setSummary(((ListPreference)pref).getEntry());
		}
	}
}
