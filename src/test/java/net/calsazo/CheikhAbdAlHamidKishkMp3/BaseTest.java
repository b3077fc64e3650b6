/*
 * Tests the behaviour the pages share: the action bar title and Up from the audio page back to
 * Home, and how PlaylistAdapter binds rows, reports clicks and answers positions past its end. The
 * adapter gets a CacheApi built inline, so the status text of each uri can be set.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The shared page classes: Up navigation, and the list rows.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseTest
{
	@Test
	public void pageShowsItsTitleAndUpLeadsToTheHomePage()
	{
		// Built only for what its constructor sets up; the instance is not kept.
		new AppHost();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.getListView().performItemClick(null, 0, 0);
		Audio320728 page = Robolectric.buildActivity(Audio320728.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		assertEquals(page.getString(R.string.Audio320728_activity_title), page.getTitle().toString());
		assertTrue((page.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// Up must be consumed, start Home and finish the page.
		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(Home.class.getName(), started.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void rowsShowTheCacheStateAndReportTaps()
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = new Playlist("p");
		playlist.items.add(new AudioItem("http://h/1.mp3", "One", "", AudioItem.TrackType.URL));
		playlist.items.add(new AudioItem("http://h/2.mp3", "Two", "", AudioItem.TrackType.URL));
		final List<Integer> taps = new ArrayList<>();
		CacheApi cache = new CacheApi()
		{
			@Override
			public int getProgress(String uri)
			{
				return 0;
			}

			@Override
			public CacheItem.CacheState getStatus(String uri)
			{
				// Only uris ending in 2.mp3 report DOWNLOADED, so row 1 shows that label.
				return uri.endsWith("2.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
			}
		};
		// taps::add receives the position of each clicked row.
		PlaylistAdapter adapter = new PlaylistAdapter(context, taps::add, null, playlist, cache,
				R.layout.podcast_list_row_podcast31887);
		ListView parent = new ListView(context);

		View row = adapter.getView(1, null, parent);
		assertEquals("Two", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(context).toString(),
				((TextView) row.findViewById(R.id.status_text)).getText().toString());
		row.performClick();
		assertEquals(Arrays.asList(1), taps);
		// Position 2 is past the two items, and getItem returns null instead of throwing.
		assertNull(adapter.getItem(2));
	}
}
