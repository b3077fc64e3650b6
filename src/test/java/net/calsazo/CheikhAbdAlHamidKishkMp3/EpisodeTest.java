/*
 * Runs both episode screens end to end against a local HTTP server, with the real AudioService and
 * AudioCacheService that AppHost holds. Each response declares 16384 bytes, sends the first 8192
 * and then waits on the more semaphore for up to 10 s before sending the rest, so a download stays
 * half done until the test calls more.release(). A screen is opened with a TRACK_INDEX extra after
 * its playlist manager was given the list. Every click, menu entry and option is followed by
 * run(), so the host delivers the intents to the services.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The episode screens opened as their list pages open them (list in the manager, TRACK_INDEX
 * extra), bound to real AudioService and AudioCacheService. The test plays the system: it starts
 * each service the screens ask for, registers the media (every episode plays one minute) and
 * serves the episodes in two halves, the second when the test releases it, so a download can be
 * watched and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest
{
	/**
	 * Starts with no permits: each release lets one waiting response finish.
	 */
	private final Semaphore more = new Semaphore(0);
	private HttpServer server;
	private AppHost host;
	private Application app;
	private AudioService audio;
	private AudioCacheService cache;
	private Activity page;
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		app = host.app;
		audio = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		// Port 0 picks a free port, which getAddress() gives back when the uris are built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 16384);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[8192]);
				out.flush();
				// The result is ignored: after 10 s the second half is sent anyway.
				more.tryAcquire(10, TimeUnit.SECONDS);
				out.write(new byte[8192]);
			}
			catch (InterruptedException e)
			{
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void episodeStreamsPausesSeeksAndActsOnItsMenus() throws Exception
	{
		Podcast31886_PlaylistManager.setCurrentPlaylist(playlist(Podcast31886_Episode.class));
		open(Podcast31886_Episode.class, 1);
		assertEquals("Episode 2", text(R.id.title_text));
		// The track text counts from 1: index 1 of three items reads 2 of 3.
		assertEquals("2 of 3", text(R.id.track_text));
		assertFalse(text(R.id.date_text).isEmpty());
		assertEquals("About episode 2", text(R.id.description_text));

		// Entry 14 must start streaming and entry 17 must stop it.
		select(14);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		select(17);
		assertTrue(audio.isStopped());
		click(R.id.play);
		assertTrue(audio.isPlaying() && audio.isStreaming());
		assertEquals(1, audio.trackIndex);
		assertEquals(app.getString(R.string.status_playing), text(R.id.status_text));
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		SeekBar bar = page.findViewById(R.id.seekbar);
		// Seeks to 30000 ms; 2500 ms later the bar must be at 32000 or more.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		run(() -> true);
		assertTrue(audio.getPosition() >= 30000);
		idle(2500);
		assertTrue(bar.getProgress() >= 32000);
		View time = page.findViewById(R.id.time_current);
		assertEquals(View.VISIBLE, time.getVisibility());
		select(18);
		// After entry 18 the position must be back under 1000 ms.
		assertTrue(audio.getPosition() < 1000);
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		// While paused the current time blinks: its visibility differs between two looks 500 ms
		// apart.
		idle(500);
		int blink = time.getVisibility();
		idle(500);
		assertNotEquals(blink, time.getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		// Entry 16 must pause.
		select(16);
		assertTrue(audio.isPaused());
		option(R.id.rewind);
		assertEquals(0, audio.getPosition());
		option(R.id.stop);
		assertTrue(audio.isStopped());

		((Podcast31886_Episode) page).onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		assertEquals("Episode 1", text(R.id.title_text));
		option(R.id.goto_current_track);
		assertEquals("Episode 2", text(R.id.title_text));
		option(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadFirstShowsProgressThenPlaysTheCachedFileWhichCanBeDeletedOrCancelled() throws Exception
	{
		// DOWNLOAD as the default play mode makes play download the episode first.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Playlist list = playlist(Podcast31887_Episode.class);
		Podcast31887_PlaylistManager.setCurrentPlaylist(list);
		open(Podcast31887_Episode.class, 0);
		String uri = list.getUri(0);
		assertEquals("Episode 1", text(R.id.title_text));
		assertEquals("1 of 3", text(R.id.track_text));

		click(R.id.play);
		// Waits for the progress bar while the server holds back the second half.
		run(() -> page.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
		assertTrue(text(R.id.status_text).startsWith(app.getString(R.string.status_downloading)));
		assertFalse(audio.isPlaying());
		more.release();
		// The permit lets the response finish, so the cache ends up holding the file.
		run(() -> cache.hasFile(uri));
		assertEquals(app.getString(R.string.status_downloaded), text(R.id.status_text));
		assertEquals(View.GONE, page.findViewById(R.id.download_progress).getVisibility());
		click(R.id.play);
		// The second play uses the cached file.
		assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
		select(17);
		assertTrue(audio.isStopped());
		// Entry 15 must play again from the cache.
		select(15);
		assertTrue(audio.isPlaying() && audio.isPlayingFromCache());

		select(19);
		// Entry 19 deletes the file; the wait needs both the file gone and a toast shown.
		run(() -> !cache.hasFile(uri) && ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		select(17);
		click(R.id.play);
		// Entry 13 cancels the new download; the permit then frees the held response.
		select(13);
		more.release();
		run(() -> app.getString(R.string.status_cancelled).equals(text(R.id.status_text)));
		assertFalse(cache.hasFile(uri));
	}

	@Test
	public void aStoppedEpisodeOpensAgainWhereItStopped() throws Exception
	{
		Podcast31886_PlaylistManager.setCurrentPlaylist(playlist(Podcast31886_Episode.class));
		Podcast31887_PlaylistManager.setCurrentPlaylist(playlist(Podcast31887_Episode.class));
		for (Class<? extends Activity> type : List.of(Podcast31886_Episode.class, Podcast31887_Episode.class))
		{
			open(type, 1);
			click(R.id.play);
			SeekBar bar = page.findViewById(R.id.seekbar);
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
			idle(1500);
			option(R.id.stop);
			assertTrue(audio.isStopped());
			// The screen is destroyed and opened again, and it must show and resume from the
			// stopped position.
			screen.pause().stop().destroy();

			open(type, 1);
			assertTrue(((SeekBar) page.findViewById(R.id.seekbar)).getProgress() >= 30000);
			click(R.id.play);
			assertTrue(audio.isPlaying() && audio.getPosition() >= 30000);
			option(R.id.stop);
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void anEpisodeThatCannotBePlayedKeepsItsErrorShown() throws Exception
	{
		Playlist list = playlist(Podcast31887_Episode.class);
		Podcast31887_PlaylistManager.setCurrentPlaylist(list);
		// The uri of index 2 is registered to fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.getUri(2)), new IOException("refused"));
		open(Podcast31887_Episode.class, 2);
		click(R.id.play);
		assertTrue(audio.isStopped());
		assertEquals(app.getString(R.string.status_error), text(R.id.status_text));
	}

	@Test
	public void bothScreensStreamALiveEpisodeAndPlayABundledOneBeforeTheCacheConnects() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		List<Class<? extends Activity>> screens = List.of(Podcast31886_Episode.class, Podcast31887_Episode.class);
		Playlist list = playlist(Podcast31886_Episode.class);
		// Index 3 is a LIVE item served by this server, and index 4 a bundled ASSET in the audio
		// page's folder.
		list.items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live", "", AudioItem.TrackType.LIVE));
		list.items.add(new AudioItem("track_1.mp3", "Bundled", "", AudioItem.TrackType.ASSET));
		list.folder = "Audio320728/playlist_0";
		Podcast31886_PlaylistManager.setCurrentPlaylist(list);
		Podcast31887_PlaylistManager.setCurrentPlaylist(list);
		for (int track : new int[] {3, 4})
		{
			for (Class<? extends Activity> type : screens)
			{
				open(type, track);
				click(R.id.play);
				// Index 3 must stream; index 4 must play without streaming.
				assertTrue(audio.isPlaying() && audio.isStreaming() == (track == 3));
				option(R.id.stop);
				screen.pause().stop().destroy();
			}
			// After the first pass the cache service cannot be bound, so index 4 plays on both
			// screens with no cache connection.
			shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		}
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Playlist playlist(Class<?> screen)
	{
		Playlist list = new Playlist(screen.getSimpleName() + "/playlist_0");
		list.activityClassName = screen.getName();
		for (int i = 1; i <= 3; i++)
		{
			AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/" + i + ".mp3",
					"Episode " + i, "About episode " + i, AudioItem.TrackType.URL);
			item.publishedDate = "Mon, 0" + i + " Dec 2025 10:00:00 GMT";
			item.duration = 60;
			list.items.add(item);
		}
		return list;
	}

	private void open(Class<? extends Activity> screen, int index) throws Exception
	{
		// The new controller replaces the old one, so a test destroys the previous screen before
		// opening another.
		this.screen = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("TRACK_INDEX", index)).setup();
		page = this.screen.get();
		run(() -> true);
	}

	private String text(int id)
	{
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception
	{
		page.findViewById(id).performClick();
		run(() -> true);
	}

	private void option(int id) throws Exception
	{
		assertTrue(shadowOf(page).clickMenuItem(id));
		run(() -> true);
	}

	/** Long-presses the controls and picks this entry of the menu the screen fills. */
	private void select(int id) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		// Built from the buttons view; unlike the audio page, entries are found by item id.
		page.findViewById(R.id.buttons).createContextMenu(menu);
		if (menu.findItem(id) == null)
		{
			fail("no menu entry " + id);
		}
		page.onContextItemSelected(menu.findItem(id));
		run(() -> true);
	}

	/** Plays the system, at least once and until done holds. */
	private void run(BooleanSupplier done) throws Exception
	{
		host.run(done);
	}
}
