package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen (default play mode) and the local broadcasts the screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private PodcastPreferences open()
	{
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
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
		assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		shadowOf(activity).clickMenuItem(android.R.id.home);

		assertTrue(activity.isFinishing());
	}

	@Test
	public void localBroadcastReachesOnlyMatchingRegisteredReceivers()
	{
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		final List<String> received = new ArrayList<>();
		BroadcastReceiver playing = new Recorder("playing", received);
		BroadcastReceiver loaded = new Recorder("loaded", received);
		IntentFilter playingFilter = new IntentFilter("P.STATE_CHANGED");
		playingFilter.addCategory(Intent.CATEGORY_DEFAULT);
		manager.registerReceiver(playing, playingFilter);
		manager.registerReceiver(loaded, new IntentFilter("P.PLAYLIST_LOADED"));

		assertTrue(manager.sendBroadcast(new Intent("P.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)));
		assertFalse(manager.a(new Intent("P.OTHER")));
		// Sent before, delivered after the receiver left: it gets nothing.
		manager.a(new Intent("P.PLAYLIST_LOADED"));
		manager.unregisterReceiver(loaded);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("playing"), received);
	}

	private static final class Recorder extends BroadcastReceiver
	{
		private final String name;
		private final List<String> received;

		Recorder(String name, List<String> received)
		{
			this.name = name;
			this.received = received;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(name);
		}
	}
}
