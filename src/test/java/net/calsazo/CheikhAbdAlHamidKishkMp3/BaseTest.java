package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
 * The shared page classes: time labels, the live-status fetch, Up navigation, page names.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseTest
{
	@Test
	public void formatsTimes()
	{
		assertEquals("0:00", TimeFormatter.formatTime(-1));
		assertEquals("1:05", TimeFormatter.formatTime(65999));
		assertEquals("1:01:01", TimeFormatter.formatTime(3661000));
		assertEquals("2:05", TimeFormatter.formatDuration(125));
	}

	@Test
	public void fetchesAndParsesTheStreamStatusPage() throws Exception
	{
		final String[] page = {"<html><body>12,1,40,100,9,128,Talk, live &amp; more</body></html>"};
		final int[] code = {200};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			byte[] body = page[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(code[0], body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try
		{
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

			List<String> calls = fetch(stream);
			assertEquals("start pause", calls.get(0));
			DownloadResult result = lastResult;
			assertEquals(12, result.currentListeners);
			assertEquals(1, result.onlineStatus);
			assertEquals(40, result.peakListeners);
			assertEquals(100, result.maxListeners);
			assertEquals(9, result.uniqueListeners);
			assertEquals(128, result.bitrate);
			assertEquals("Talk, live & more", result.getStreamTitle());

			// A page without the figures gives none(), with its html for the screen to remember.
			page[0] = "<html><body>Stream offline</body></html>";
			assertEquals("start pause", fetch(stream).get(0));
			assertSame(DownloadResult.none(), lastResult);
			assertTrue(lastHtml.contains("Stream offline"));

			code[0] = 404;
			assertEquals("start stop", fetch(stream).get(0));
			assertSame(DownloadResult.none(), lastResult);
		}
		finally
		{
			server.stop(0);
		}
	}

	private DownloadResult lastResult;
	private String lastHtml;

	private List<String> fetch(String stream) throws InterruptedException
	{
		final List<String> calls = new ArrayList<>();
		final StringBuilder phases = new StringBuilder();
		new Downloader(new Downloader.Callback()
		{
			@Override
			public void onMnStart(String address)
			{
				phases.append("start");
			}

			@Override
			public void onMnPause(String address, String html, DownloadResult result)
			{
				finish(" pause", html, result);
			}

			@Override
			public void onMnStop(String address, String html, DownloadResult result)
			{
				finish(" stop", html, result);
			}

			private void finish(String phase, String html, DownloadResult result)
			{
				lastHtml = html;
				lastResult = result;
				calls.add(phases.append(phase).toString());
			}
		}).execute(stream);
		for (int i = 0; i < 500 && calls.isEmpty(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return calls;
	}

	@Test
	public void pageShowsItsTitleAndUpLeadsToTheHomePage()
	{
		new AppHost();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.getListView().performItemClick(null, 0, 0);
		Audio320728 page = Robolectric.buildActivity(Audio320728.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		assertEquals(page.getString(R.string.Audio320728_activity_title), page.getTitle().toString());
		assertTrue((page.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(Home.class.getName(), started.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void namesPagesAndFallsBackOnTheAppName()
	{
		Context context = RuntimeEnvironment.getApplication();
		int id = PageIdResolver.getPageId(context, "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887");
		assertEquals(R.string.Podcast31887_activity_title, id);
		assertEquals(context.getString(R.string.Podcast31887_activity_title), PageIdResolver.getPageName(context, id));
		int unknown = PageIdResolver.getPageId(context, "x.NoSuchPage");
		assertEquals(context.getString(R.string.app_name), PageIdResolver.getPageName(context, unknown));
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
				return uri.endsWith("2.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
			}
		};
		PlaylistAdapter adapter = new PlaylistAdapter(context, taps::add, null, playlist, cache,
				R.layout.podcast_list_row_podcast31887);
		ListView parent = new ListView(context);

		View row = adapter.getView(1, null, parent);
		assertEquals("Two", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
		assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(context).toString(),
				((TextView) row.findViewById(R.id.status_text)).getText().toString());
		row.performClick();
		assertEquals(Arrays.asList(1), taps);
		assertNull(adapter.getItem(2));
	}
}
