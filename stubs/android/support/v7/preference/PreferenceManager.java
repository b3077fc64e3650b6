package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stands in for the support library's PreferenceManager over the framework
 * android.preference.PreferenceManager: inflates a preference XML and holds the screen the
 * fragment shows.
 */
public class PreferenceManager
{
	public PreferenceScreen preferenceScreen;

	private final android.preference.PreferenceManager manager;

	PreferenceManager(android.preference.PreferenceManager manager)
	{
		this.manager = manager;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context)
	{
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Inflates the preference XML into root, or into a new screen when root is null. Stored values
	 * are read, and defaults stored, as the preferences are inflated.
	 */
	public PreferenceScreen inflateFromResource(Context context, int xmlResId, PreferenceScreen root)
	{
		return new PreferenceScreen(manager.inflateFromResource(context, xmlResId,
				root == null ? null : root.screen()));
	}
}
