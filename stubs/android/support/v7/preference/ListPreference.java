package android.support.v7.preference;

/**
 * Stands in for the support library's ListPreference over a framework
 * android.preference.ListPreference.
 */
public class ListPreference extends Preference
{
	ListPreference(android.preference.ListPreference preference)
	{
		super(preference);
	}

	/**
	 * The entry (label) of the stored value; null when none is set.
	 */
	public CharSequence getEntry()
	{
		return ((android.preference.ListPreference) preference).getEntry();
	}
}
