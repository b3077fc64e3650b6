package android.support.v7.preference;

/**
 * Stands in for the support library's Preference, under the names PodcastPreferencesFragment
 * calls, over a framework android.preference.Preference.
 */
public class Preference
{
	final android.preference.Preference preference;

	Preference(android.preference.Preference preference)
	{
		this.preference = preference;
	}

	/**
	 * Sets the summary.
	 */
	public void setSummary(CharSequence summary)
	{
		preference.setSummary(summary);
	}

	/**
	 * Called on a screen that is being replaced; the framework manager lets go of it itself when the
	 * new screen is bound, so nothing is left to do here.
	 */
	public void onDetached()
	{
	}
}
