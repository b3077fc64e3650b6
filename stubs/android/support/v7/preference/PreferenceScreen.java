package android.support.v7.preference;

/**
 * Stands in for the support library's PreferenceScreen over a framework
 * android.preference.PreferenceScreen.
 */
public class PreferenceScreen extends Preference
{
	PreferenceScreen(android.preference.PreferenceScreen screen)
	{
		super(screen);
	}

	android.preference.PreferenceScreen screen()
	{
		return (android.preference.PreferenceScreen) preference;
	}

	/**
	 * Finds a preference by key; a list preference comes back as a ListPreference. Null when absent.
	 */
	public Preference findPreference(CharSequence key)
	{
		android.preference.Preference found = screen().findPreference(key);
		if (found == null)
		{
			return null;
		}
		if (found instanceof android.preference.ListPreference)
		{
			// A new wrapper on each lookup; the support library returns the screen's own object.
			return new ListPreference((android.preference.ListPreference) found);
		}
		return new Preference(found);
	}
}
