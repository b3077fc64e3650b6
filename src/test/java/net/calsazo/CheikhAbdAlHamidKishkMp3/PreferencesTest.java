/*
 * Opens the settings activity under Robolectric and checks the default play mode preference: it is
 * the first row of the fragment's list, its summary follows the chosen entry's label, and
 * PodcastPreferences.getPlayMode reads the stored choice back. A second test checks the action
 * bar's title and up arrow, and that a tap on home finishes the activity. Each test builds its own
 * activity through open, so the tests share no screen state.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen (default play mode).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private PodcastPreferences open()
	{
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Runs whatever the setup left queued on the main looper, so the assertions read a
		// finished screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void playModeChoiceIsShownStoredAndSummarised()
	{
		PodcastPreferences activity = open();
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference preference = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		String[] entries = activity.getResources().getStringArray(R.array.play_mode_entries);

		// Bound to the fragment's list, with the default's label as summary.
		assertSame(preference, fragment.getListView().getAdapter().getItem(0));
		assertEquals(entries[0], preference.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

		// setValue persists the choice, so getPlayMode must now give DOWNLOAD, with entries[1]
		// taken as its label.
		preference.setValue(PlayMode.DOWNLOAD.name());

		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
		assertEquals(entries[1], preference.getSummary().toString());
	}

	@Test
	public void upClosesTheScreen()
	{
		PodcastPreferences activity = open();
		ActionBar bar = activity.getActionBar();
		assertEquals(activity.getString(R.string.options_menu_preferences), bar.getTitle().toString());
		// A nonzero masked value means the up-arrow flag is among the display options.
		assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		shadowOf(activity).clickMenuItem(android.R.id.home);

		assertTrue(activity.isFinishing());
	}
}
