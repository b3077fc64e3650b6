/*
 * Robolectric tests that drive AudioCacheService through an AppHost and check its files, statuses,
 * notification and broadcasts. A feed server process starts once per class on a free port. Before
 * each test a fresh host binds only the cache service, every cache and downloader broadcast is
 * recorded, and the service is pointed at the audio_cache.dat map. Each test issues commands,
 * either directly or as started intents. runUntil then pumps the services and the looper until the
 * expected state appears, and the test fails at the host's timeout.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService as the screens drive it: downloads from the stand-in feed server
 * (stubs/feedserver/serve.py), delete, cancel, errors and the cache file across a restart. The
 * test plays the system's part: it starts each service the app asks for and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Package prefix used to build the action, broadcast and extra names.
	 */
	private static final String P = "net.calsazo.CheikhAbdAlHamidKishkMp3.";
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Root address of the feed server, set once in startFeedServer and ending in a slash.
	 */
	private static String base;

	/**
	 * Every recorded broadcast, in arrival order; received and statusesOf search it.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private AppHost host;
	private Application app;
	private AudioCacheService cache;

	@BeforeClass
	public static void startFeedServer() throws Exception
	{
		int port;
		// Binding to port 0 and closing again picks a port that was free a moment ago, for the
		// server to take.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		AppHost.startFeedServer(port);
		base = "http://127.0.0.1:" + port + "/";
	}

	@AfterClass
	public static void stopFeedServer() throws Exception
	{
		AppHost.stopFeedServer();
	}

	@Before
	public void setUp()
	{
		String cacheBroadcast = P + "AudioCache.broadcast.";
		AppHost.listen(broadcasts, cacheBroadcast + "STATUS_CHANGE", cacheBroadcast + "ALREADY_IN_CACHE",
				cacheBroadcast + "DELETED", cacheBroadcast + "ERROR", cacheBroadcast + "SAVED",
				P + "FileDownloader.broadcast.PROGRESS");
		// Only the cache service is bound, so host.run creates anything else the app starts.
		host = new AppHost(AudioCacheService.class);
		app = host.app;
		startCache();
	}

	@Test
	public void downloadStoresTheFileAndEndsTheNotification() throws Exception
	{
		String uri = base + "audio/podcast31886_1.mp3";
		Intent download = new Intent(P + "AudioCache.action.DOWNLOAD");
		download.putExtra(P + "extra.FROM_URI", uri);
		host.start(AudioCacheService.class, download);
		// Checked right after the start command, before the looper has run at all.
		assertNotNull(downloadNotification());

		runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
		// The status broadcasts for this uri must arrive in exactly this order, with no repeats or
		// extras.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
		File file = new File(cache.getFilePath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		// The cached bytes must equal the server's own copy of the file.
		assertArrayEquals(Files.readAllBytes(new File("stubs/feedserver/audio/podcast31886_1.mp3").toPath()),
				Files.readAllBytes(file.toPath()));
		assertTrue(cache.hasFile(uri));
		assertNull(downloadNotification());
	}

	@Test
	public void deleteRemovesTheFileAndACachedFileIsNotFetchedAgain() throws Exception
	{
		String uri = base + "audio/podcast31886_2.mp3";
		File file = download(uri);

		// downloadFile returns true even for a uri that is already cached; the service then
		// answers with ALREADY_IN_CACHE instead of fetching.
		assertTrue(cache.downloadFile(uri, false, false, null));
		runUntil(() -> received("ALREADY_IN_CACHE") != null);
		assertNull(downloadNotification());

		Intent delete = new Intent(P + "AudioCache.action.DELETE");
		delete.putExtra(P + "extra.FROM_URI", uri);
		host.start(AudioCacheService.class, delete);
		runUntil(() -> received("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.hasFile(uri));
		// After deletion the uri is still known to the cache and reports READY.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
	}

	@Test
	public void theMapOutlivesARestartAndTakesInAPagesOwnFile() throws Exception
	{
		String uri = base + "audio/podcast31887_1.mp3";
		download(uri);
		String pageUri = base + "audio/podcast31886_3.mp3";
		// A map as a page would keep it, with one STOPPED entry at progress 42000, written to
		// Podcast31886_cache.dat.
		AudioCacheMap pageMap = new AudioCacheMap(8, null);
		pageMap.setProgress(pageUri, 42000, CacheItem.CacheState.STOPPED);
		File pageFile = app.getFileStreamPath("Podcast31886_cache.dat");
		assertTrue(pageMap.write(pageFile));
		// Waits until the cache has saved its own map, so the restart below has a file to read.
		runUntil(() -> received("SAVED") != null);

		// Destroying and rebinding imitates a restart, and registerMap makes the new service read
		// the cache file again.
		host.services.get(AudioCacheService.class).destroy();
		AudioCacheService.registerMap(CACHE_FILE, null);
		host.bind(AudioCacheService.class);
		startCache();
		cache.mergeAndDelete("Podcast31886_cache.dat");
		// The merge must keep the earlier download, bring in the page's entry and delete the
		// page's file.
		runUntil(() -> cache.isDownloaded(uri) && cache.isDownloaded(pageUri) && !pageFile.exists());
		assertTrue(cache.hasFile(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		// The merged entry keeps the progress value it had in the page map.
		assertEquals(42000, cache.getProgress(pageUri));
	}

	@Test
	public void whatTheServiceHeldBeforeThePageNamedItsFileIsKept() throws Exception
	{
		String uri = base + "audio/podcast31886_1.mp3";
		host.services.get(AudioCacheService.class).destroy();
		AudioCacheService.registerMap(CACHE_FILE, null);
		cache = host.bind(AudioCacheService.class);
		// Progress is saved on a fresh service before setCurrent names the map file, and loading
		// that file must not drop it.
		cache.saveProgress(uri, 42000);
		cache.setCurrent(CACHE_FILE);
		// A condition that is already true still runs one pass of services and looper, letting
		// queued work from setCurrent finish.
		runUntil(() -> true);
		assertEquals(42000, cache.getProgress(uri));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		// A separate HTTP server on a free port streams 256 chunks of 4096 bytes, 20 ms apart
		// (about 5 s), so the download is still running when it is cancelled.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/slow.mp3", exchange ->
		{
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Declares the full 1 << 20 = 1048576 bytes as the response length.
			exchange.sendResponseHeaders(200, 1 << 20);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = 0; i < 256; i++)
				{
					out.write(new byte[4096]);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// When a write or the sleep fails, for example because the client disconnected,
				// the exchange is simply closed.
				exchange.close();
			}
		});
		slow.start();
		try
		{
			String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
			assertTrue(cache.downloadFile(uri, false, false, null));
			// Cancels only after the first PROGRESS broadcast, so the transfer has certainly
			// started.
			runUntil(() -> received("PROGRESS") != null);
			cache.cancelDownload(uri);
			runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
			String path = cache.getFilePath(uri);
			assertFalse(new File(path).exists());
			// Neither the final file nor its .part file may remain.
			assertFalse(new File(path + ".part").exists());
			assertNull(downloadNotification());
		}
		finally
		{
			// stop(0) shuts the server down without waiting, and this also runs when an assertion
			// has failed.
			slow.stop(0);
		}
	}

	@Test
	public void aPageServedForAudioEndsInErrorWithItsMessage() throws Exception
	{
		// The server answers this path with an HTML page, which the service must refuse because of
		// its MIME type.
		String uri = base + "error.html";
		assertTrue(cache.downloadFile(uri, false, false, null));
		runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
		Intent error = received("ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
		// The message must be the app's unacceptable-MIME-type string, filled in with text/html.
		assertEquals(app.getString(R.string.error_unacceptable_mime_type, "text/html"),
				error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertNull(downloadNotification());
	}

	private void startCache()
	{
		cache = host.service(AudioCacheService.class);
		// Every test starts with the service using audio_cache.dat as its map file.
		cache.setCurrent(CACHE_FILE);
	}

	private File download(String uri) throws Exception
	{
		assertTrue(cache.downloadFile(uri, false, false, null));
		// Fails at the host's timeout if the download never reaches DOWNLOADED.
		runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		return file;
	}

	/** Plays the system until done holds. */
	private void runUntil(BooleanSupplier done) throws Exception
	{
		host.run(done);
	}

	private android.app.Notification downloadNotification()
	{
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification under the id used for download notifications; null when none
		// is shown.
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}

	private List<String> statusesOf(String uri)
	{
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// Only STATUS_CHANGE broadcasts whose FILE extra is this uri count, so other downloads
			// do not interfere.
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE")))
			{
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * The latest broadcast of that name, or null.
	 */
	private Intent received(String name)
	{
		return AppHost.last(broadcasts, name);
	}
}
