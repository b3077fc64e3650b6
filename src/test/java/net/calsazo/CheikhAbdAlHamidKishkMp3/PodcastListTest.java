/*
 * The tests drive the podcast pages the way a user would: open a page from the home list, let the
 * host deliver the service intents until a condition holds, then inspect rows, long-press menus,
 * the options menu and toasts. Long-press entries are identified only by group id, through the
 * constants below, and menu() and select() rebuild a row's context menu each time, so they always
 * see its current state. Every page controller is kept in pages so it can be closed after the
 * test. Some tests stop and restart the feed server part-way through to separate fetching from
 * loading a saved list.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The two podcast list pages, opened from the home against the stand-in feed server
 * (stubs/feedserver/serve.py on port 8765), bound to a real AudioService and AudioCacheService. The
 * host registers the media (every episode plays one minute); {@link #run} hands the services the
 * intents the pages start, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest
{
	/**
	 * These must equal the group ids the page gives its context-menu entries; menu and select
	 * match on nothing else.
	 */
	private static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18, DELETE = 19, CANCEL = 13;

	private AppHost host;
	/** Actions of the intents handed to the services. */
	private List<String> actions;
	private AudioService audio;
	private AudioCacheService cache;
	private final List<ActivityController<?>> pages = new ArrayList<>();

	@AfterClass
	public static void stopServer() throws Exception
	{
		AppHost.stopFeedServer();
	}

	@Before
	public void setUp() throws Exception
	{
		AppHost.startFeedServer(8765);
		// AsyncTask work then runs on the calling thread as soon as it is executed, so the page's
		// background steps finish within a host run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = new AppHost();
		audio = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		// This is the same list object the host fills, so clearing it here also clears what the
		// host records.
		actions = host.actions;
	}

	@After
	public void closePages()
	{
		for (ActivityController<?> page : pages)
		{
			// Takes each page through its closing lifecycle so none outlives the test. A test that
			// calls this itself also clears pages, so no page is destroyed twice.
			page.pause().stop().destroy();
		}
	}

	/**
	 * Opens the page from the home (row 1 = Podcast31886, row 2 = Podcast31887) and, for rows > 0,
	 * waits for that many rows.
	 */
	private <T extends Activity> T open(Class<T> type, int homeRow, int rows) throws Exception
	{
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The click needs no row view; position and id are both the home row number.
		home.getListView().performItemClick(null, homeRow, homeRow);
		// The page is built from the intent the home started, so it gets the same extras a real
		// tap would give it.
		ActivityController<T> page = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		pages.add(page);
		T activity = page.get();
		if (rows > 0)
		{
			// A row count of 0 skips the wait, for cases where no list is expected to arrive.
			run(() -> count(activity) == rows);
		}
		return activity;
	}

	private static int count(Activity page)
	{
		// Before the list arrives there is no adapter, and the count reads as 0.
		return list(page).getAdapter() != null ? list(page).getAdapter().getCount() : 0;
	}

	private static RecyclerView list(Activity page)
	{
		return (RecyclerView) page.findViewById(R.id.recycler);
	}

	private static View row(Activity page, int position)
	{
		return list(page).getAdapter().getView(position, null, list(page));
	}

	private static String text(View row, int id)
	{
		TextView view = (TextView) row.findViewById(id);
		// A hidden field reads as "", so a row with no date shows up as an empty date.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static String uri(Activity page, int position)
	{
		return ((AudioItem) list(page).getAdapter().getItem(position)).uri;
	}

	/** Plays the system until done holds. */
	private void run(BooleanSupplier done) throws Exception
	{
		host.run(done);
	}

	/** The actions (group ids) of the long-press menu of a row, as the page fills it. */
	private static List<Integer> menu(Activity page, int position)
	{
		// The row fills this menu the same way a long-press would, through createContextMenu.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(page, position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Long-presses a row and picks the entry of this action. */
	private static void select(Activity page, int position, int action)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		row(page, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == action)
			{
				// Hands the chosen entry to the page as the framework would, and stops at the
				// first entry with that group id.
				page.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// The failure message lists the group ids the row actually offered.
		fail("no menu entry " + action + " in " + menu(page, position));
	}

	private static MenuItem refreshItem(Activity page)
	{
		// While the refresh item's action view is expanded, the spinner is showing.
		return shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
	}

	@Test
	public void eachPageShowsItsFeedsEpisodesAndATapOpensTheEpisode() throws Exception
	{
		Class<?>[][] pages = {{Podcast31886.class, Podcast31886_Episode.class}, {Podcast31887.class, Podcast31887_Episode.class}};
		String[] firstTitles = {"Podcast one, episode three", "Podcast two, episode three"};
		for (int i = 0; i < 2; i++)
		{
			Activity page = open(pages[i][0].asSubclass(Activity.class), i + 1, 3);
			View first = row(page, 0);
			assertEquals(firstTitles[i], text(first, R.id.title_text));
			String date = text(first, R.id.date_text);
			assertFalse(date.isEmpty());
			// The first and third rows have different dates.
			assertNotEquals(date, text(row(page, 2), R.id.date_text));

			list(page).getAdapter().getView(1, null, list(page)).performClick();
			Intent episode = shadowOf(page).getNextStartedActivity();
			assertEquals(pages[i][1].getName(), episode.getComponent().getClassName());
			// Tapping row 1 opens the episode screen for track index 1.
			assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		}
		assertEquals(3, Podcast31887_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void reopenedWithinADayItLoadsTheSavedList() throws Exception
	{
		open(Podcast31886.class, 1, 3);
		// The first open with no saved list fetches the feed with EXPAND.
		assertTrue(actions.toString(), actions.stream().anyMatch(a -> a.endsWith("action.EXPAND")));
		closePages();
		pages.clear();
		actions.clear();
		// With the server down, the second open can only fill its three rows from the list saved
		// by the first.
		stopServer();

		Podcast31886 page = open(Podcast31886.class, 1, 3);
		assertEquals("Podcast one, episode three", text(row(page, 0), R.id.title_text));
		assertFalse(actions.toString(), actions.stream().anyMatch(a -> a.endsWith("action.EXPAND")));
		assertTrue(actions.stream().anyMatch(a -> a.endsWith("action.LOAD")));
	}

	@Test
	public void refreshExpandsTheFeedAgainWithTheSpinnerOnThenOff() throws Exception
	{
		Podcast31887 page = open(Podcast31887.class, 2, 3);
		// Waits for the first fetch's spinner to stop before clearing actions, so only the
		// refresh's intents are recorded.
		run(() -> !refreshItem(page).isActionViewExpanded());
		actions.clear();

		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		// The spinner shows as soon as refresh is tapped, before any fetch finishes.
		assertTrue(refreshItem(page).isActionViewExpanded());
		run(() -> !refreshItem(page).isActionViewExpanded());
		assertTrue(actions.toString(), actions.contains("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.action.EXPAND"));
		assertEquals(3, count(page));
	}

	@Test
	public void feedThatCannotBeFetchedStopsTheSpinnerAndThePageStaysUsable() throws Exception
	{
		stopServer();
		// No rows are awaited, because none can arrive without the server.
		Podcast31886 page = open(Podcast31886.class, 1, 0);
		// Waits until the error is recorded and the spinner has stopped; the page must still
		// handle menu taps afterwards.
		run(() -> Podcast31886_PlaylistManager.readStatus(page) == LoadStatus.ERROR_EXPANDING
				&& !refreshItem(page).isActionViewExpanded());
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, going to the current track shows a toast instead of opening an
		// episode.
		assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		AppHost.startFeedServer(8765);
		assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
		run(() -> count(page) == 3 && !refreshItem(page).isActionViewExpanded());
	}

	@Test
	public void longPressStreamsPausesRewindsAndStopsTheCurrentEpisode() throws Exception
	{
		Podcast31886 page = open(Podcast31886.class, 1, 3);
		// With nothing cached and nothing playing, a row offers streaming only.
		run(() -> List.of(STREAM).equals(menu(page, 0)));

		select(page, 0, STREAM);
		run(() -> audio.isPlaying());
		assertTrue(audio.isStreaming());
		assertEquals(uri(page, 0), audio.getCurrentItem().uri);
		// Moves the main looper clock forward 1.5 s so delayed UI updates run before the menu is
		// read again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(menu(page, 0).containsAll(List.of(PAUSE, STOP, REWIND)));
		// Playback controls appear only on the row that is playing.
		assertFalse(menu(page, 1).contains(PAUSE));

		select(page, 0, PAUSE);
		run(() -> audio.isPaused());
		select(page, 0, REWIND);
		run(() -> audio.getPosition() == 0);
		// After rewinding, both the player position and the cache's stored progress for the
		// episode are 0.
		assertEquals(0, cache.getProgress(uri(page, 0)));
		select(page, 0, STOP);
		run(() -> audio.isStopped());
	}

	@Test
	public void longPressCancelsADownloadPlaysTheCachedCopyAndDeletesIt() throws Exception
	{
		Podcast31887 page = open(Podcast31887.class, 2, 3);
		String downloading = uri(page, 1);
		// Marking the episode as downloading makes its menu offer CANCEL.
		cache.setStatus(downloading, CacheItem.CacheState.DOWNLOADING);
		select(page, 1, CANCEL);
		// The cancel goes out as a started service intent for FileDownloader, naming the episode's
		// uri in FROM_URI.
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertEquals("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(downloading, cancel.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI"));

		// A download-first play on the episode screen leaves the file in the cache.
		String cached = uri(page, 0);
		assertTrue(cache.downloadFile(cached, false, false, null));
		run(() -> cache.hasFile(cached));
		List<Integer> entries = menu(page, 0);
		// A cached episode offers PLAY and DELETE but not STREAM.
		assertTrue(entries.toString(), entries.containsAll(List.of(PLAY, DELETE)) && !entries.contains(STREAM));

		select(page, 0, PLAY);
		run(() -> audio.isPlaying());
		assertTrue(audio.isPlayingFromCache());
		select(page, 0, STOP);
		run(() -> audio.isStopped());

		select(page, 0, DELETE);
		run(() -> !cache.hasFile(cached));
		// Deleting removes the file from the cache and confirms it with a toast.
		assertEquals(page.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuSetsRepeatGoesToTheCurrentTrackStopsAndOpensPreferences() throws Exception
	{
		Podcast31886 page = open(Podcast31886.class, 1, 3);
		// Streaming row 2 makes track index 2 the current track.
		select(page, 2, STREAM);
		run(() -> audio.isPlaying());

		shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
		// Each repeat entry sets the mode on the running AudioService straight away.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(page).getNextStartedActivity();
		assertEquals(Podcast31886_Episode.class.getName(), episode.getComponent().getClassName());
		// Going to the current track opens the episode screen at the index that is playing.
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

		shadowOf(page).clickMenuItem(R.id.stop);
		run(() -> audio.isStopped());

		shadowOf(page).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
