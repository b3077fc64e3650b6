/*
 * The tests call each page's PlaylistManager service directly through onHandleIntent, so every
 * step runs to the end on the test thread before the next line. They then check two things: the
 * broadcasts the manager sends back and the static current playlist of that manager class. Action
 * and extra names are built from the package prefix and the page name, matching what the managers
 * listen for. Broadcasts land in one shared list through AppHost.listen, and broadcasts() drains
 * it, so each assertion covers only what happened since the previous one. An EXPAND works on
 * whatever playlist was set as current beforehand, which is why each test installs a stub first.
 * The last two tests exercise Playlist stepping and DateParser without any service.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL, driven as the pages drive them, against
 * the stand-in feed server (stubs/feedserver/serve.py on port 8765, the port the arrays name).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Every action, extra and activity class name used here starts with this package prefix.
	 */
	private static final String P = "net.calsazo.CheikhAbdAlHamidKishkMp3.";
	/**
	 * Each extra key the managers read is this prefix plus an upper-case name such as FILENAME or
	 * STATUS.
	 */
	private static final String X = P + "PlaylistManager.extra.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * AppHost.listen fills this list with the intents it receives, and broadcasts() empties it, so
	 * its contents are always just the broadcasts not yet asserted.
	 */
	private final List<Intent> received = new ArrayList<>();

	@After
	public void stopServer() throws Exception
	{
		// Runs after every test, so a server started by one test is not left running for the next.
		AppHost.stopFeedServer();
	}

	private void listen(String page)
	{
		List<String> actions = new ArrayList<>();
		// Registers all five outcomes for one page, for example
		// "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.ERROR".
		// Calling this for two pages adds both sets to the same list.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			actions.add(P + page + ".PlaylistManager.broadcast." + b);
		}
		AppHost.listen(received, actions.toArray(new String[0]));
	}

	/** "ACTION_SUFFIX STATUS" of each broadcast since the last call. */
	private List<String> broadcasts()
	{
		// Broadcasts are queued on the main looper; idling it delivers them before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>();
		for (Intent intent : received)
		{
			String action = intent.getAction();
			// Keeps only the text after the last dot and appends STATUS. For example,
			// "...broadcast.PLAYLIST_SAVED" with no STATUS extra becomes "PLAYLIST_SAVED null",
			// which is why successful steps read "null".
			result.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(X + "STATUS"));
		}
		// Clearing here means a later call never reports the same broadcast twice.
		received.clear();
		return result;
	}

	private Intent intent(String page, String action, String filename, long maxAge)
	{
		// The action has the form prefix + page + ".PlaylistManager.action." + LOAD, EXPAND or
		// SAVE. The max age goes in as a long, in milliseconds.
		Intent intent = new Intent(P + page + ".PlaylistManager.action." + action);
		intent.putExtra(X + "FILENAME", filename);
		intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** The EXPAND intent the pages send, with saving. */
	private Intent expandIntent(String page)
	{
		// The file name follows the page convention, for example "Podcast31886_playlist.json"; the
		// same name is loaded back later.
		Intent intent = intent(page, "EXPAND", page + "_playlist.json", 0);
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
		{
			// Builds the resource name from the page and array, for example
			// "Podcast31886_track_descriptions". TRACK_TYPES maps to "_track_types", not
			// "_track_track_types". getIdentifier gives 0 when no such array exists.
			String name = page + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
			intent.putExtra(X + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
		}
		// With saving on, a successful EXPAND sends PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** The stub list a page hands over before EXPAND. */
	private static Playlist stub(String page, String id)
	{
		// The stub carries only an id and the episode activity name and no tracks; EXPAND fills in
		// the rest.
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.id = id;
		builder.detailActivityClass = P + page + "_Episode";
		return builder.build();
	}

	@Test
	public void expandFetchesTheFeedAndTheSavedListLoadsBack() throws Exception
	{
		AppHost.startFeedServer(8765);
		listen("Podcast31886");
		Playlist stub = stub("Podcast31886", "Podcast31886/podcast_playlist_1");
		// Must be set before the EXPAND, which works on the current playlist. The result still
		// passes isSameAs against this stub.
		Podcast31886_PlaylistManager.setCurrentPlaylist(stub);
		Podcast31886_PlaylistManager manager = Robolectric.buildService(Podcast31886_PlaylistManager.class).create().get();

		manager.onHandleIntent(expandIntent("Podcast31886"));
		assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts().toString());
		Playlist expanded = Podcast31886_PlaylistManager.getCurrentPlaylist();
		// The feed yields three items, and the first one is episode three.
		assertEquals(3, expanded.size());
		assertTrue(expanded.isSameAs(stub));
		assertEquals("Podcast one", expanded.title);
		AudioItem first = expanded.getItem(0);
		assertEquals("Podcast one, episode three", first.title);
		assertEquals("http://127.0.0.1:8765/audio/podcast31886_3.mp3", first.uri);
		assertEquals(2, first.duration);
		// publishedDate holds the feed's date text; it is parsed back here and compared as epoch
		// milliseconds.
		assertEquals(1795856400000L, DateParser.parse(first.publishedDate).getTime());
		assertTrue(first.isRemote());

		// A 60000 ms max age easily covers the file just saved, so this LOAD succeeds and the
		// status is FRESH.
		manager.onHandleIntent(intent("Podcast31886", "LOAD", "Podcast31886_playlist.json", 60000));
		assertEquals("[PLAYLIST_LOADED null]", broadcasts().toString());
		Playlist loaded = Podcast31886_PlaylistManager.getCurrentPlaylist();
		// The loaded list is a new object whose content matches the expanded one, and it still
		// counts as the same list as the stub.
		assertTrue(loaded != expanded && loaded.matches(expanded) && loaded.isSameAs(stub));
		assertEquals("Episode three of podcast one.", loaded.getItem(0).description);
		assertEquals(LoadStatus.FRESH, Podcast31886_PlaylistManager.readStatus(manager));

		// After sleeping 20 ms the file is older than the 10 ms limit of the next LOAD, so that
		// load reports STALE. A file that does not exist reports NOT_FOUND.
		Thread.sleep(20);
		manager.onHandleIntent(intent("Podcast31886", "LOAD", "Podcast31886_playlist.json", 10));
		manager.onHandleIntent(intent("Podcast31886", "LOAD", "missing.json", 0));
		assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts().toString());
	}

	@Test
	public void otherPodcastExpandsAndAudioPageSavesAndLoads() throws Exception
	{
		AppHost.startFeedServer(8765);
		listen("Podcast31887");
		// Both pages' broadcasts go into the same received list.
		listen("Audio320728");
		Podcast31887_PlaylistManager.setCurrentPlaylist(stub("Podcast31887", "Podcast31887/podcast_playlist_2"));
		Podcast31887_PlaylistManager podcast = Robolectric.buildService(Podcast31887_PlaylistManager.class).create().get();
		podcast.onHandleIntent(expandIntent("Podcast31887"));
		// A max age of 0 still loads a file saved moments earlier.
		podcast.onHandleIntent(intent("Podcast31887", "LOAD", "Podcast31887_playlist.json", 0));
		assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, PLAYLIST_LOADED null]", broadcasts().toString());
		assertEquals("Podcast two, episode three", Podcast31887_PlaylistManager.getCurrentPlaylist().getItem(0).title);

		// Builds the audio page's list straight from its four resource arrays, with no EXPAND and
		// no feed.
		Playlist.Builder builder = new Playlist.Builder(context).withTracks(context, R.array.Audio320728_track_files,
				R.array.Audio320728_track_titles, R.array.Audio320728_track_descriptions, R.array.Audio320728_track_types);
		builder.id = "Audio320728/playlist_0";
		Playlist audio = builder.build();
		// A non-zero index checks that SAVE followed by LOAD keeps the current position.
		audio.setCurrentIndex(1);
		Audio320728_PlaylistManager.setCurrentPlaylist(audio);
		Audio320728_PlaylistManager manager = Robolectric.buildService(Audio320728_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent("Audio320728", "SAVE", "Audio320728_playlist.json", 0));
		// The manager's own loadIntent factory builds the LOAD, the same intent the audio service
		// is given below.
		manager.onHandleIntent(Audio320728_PlaylistManager.loadIntent(context, "Audio320728_playlist.json"));
		assertEquals("[PLAYLIST_SAVED null, PLAYLIST_LOADED null]", broadcasts().toString());
		Playlist loaded = Audio320728_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(audio));
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(loaded.getItem(0).isAsset());
		// After loading, folder equals the id that was set on the builder.
		assertEquals("Audio320728/playlist_0", loaded.folder);
	}

	@Test
	public void aPlayWaitingForTheAudioListPlaysItOnceThePageExpandsIt() throws Exception
	{
		AppHost.startFeedServer(8765);
		AppHost host = new AppHost(AudioService.class);
		AudioService audio = host.service(AudioService.class);
		Intent play = new Intent(audio.getPlayAction(), null, context, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio320728/playlist_0");
		// The play carries a PendingIntent wrapping the LOAD, so the service can ask for the list
		// itself when it does not have it.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
				Audio320728_PlaylistManager.loadIntent(context, "Audio320728_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		host.start(AudioService.class, play);
		// A condition that already holds hands the play to the service without waiting for any
		// list.
		host.run(() -> true);

		// No saved list: the page expands the arrays.
		Audio320728_PlaylistManager.setCurrentPlaylist(stub("Audio320728", "Audio320728/playlist_0"));
		Robolectric.buildService(Audio320728_PlaylistManager.class).create().get().onHandleIntent(expandIntent("Audio320728"));
		// Waits for playback, which can only start after the expanded list reaches the service;
		// index 1 is the second track.
		host.run(audio::isPlaying);
		assertEquals("Track 2", audio.getCurrentItem().title);
	}

	@Test
	public void feedThatCannotBeFetchedGivesOneError() throws Exception
	{
		// No server: the feed host is down.
		listen("Podcast31886");
		Podcast31886_PlaylistManager.setCurrentPlaylist(stub("Podcast31886", "Podcast31886/podcast_playlist_1"));
		Podcast31886_PlaylistManager manager = Robolectric.buildService(Podcast31886_PlaylistManager.class).create().get();
		manager.onHandleIntent(expandIntent("Podcast31886"));
		// With the feed unreachable, exactly one broadcast comes back, with status
		// ERROR_EXPANDING, and readStatus reports the same status.
		assertEquals("[ERROR ERROR_EXPANDING]", broadcasts().toString());
		assertEquals(LoadStatus.ERROR_EXPANDING, Podcast31886_PlaylistManager.readStatus(manager));

		// After a CANCEL, an EXPAND reports itself cancelled, once.
		manager.onStartCommand(new Intent(P + "Podcast31886.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(expandIntent("Podcast31886"));
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts().toString());
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception
	{
		listen("Podcast31887");
		// A named pipe holds the load inside open() until the test writes the file's text.
		File fifo = new File(context.getFilesDir(), "slow.json");
		fifo.getParentFile().mkdirs();
		// Needs the mkfifo command on the host; exit code 0 means the pipe was created. Opening a
		// FIFO for reading blocks until a writer opens it.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		final Podcast31887_PlaylistManager manager = Robolectric.buildService(Podcast31887_PlaylistManager.class).create().get();
		final Intent load = intent("Podcast31887", "LOAD", "slow.json", 0);
		// The load runs on its own thread because it stays blocked until the test writes to the
		// pipe.
		Thread worker = new Thread(() -> manager.onHandleIntent(load));
		worker.start();
		// Polls until the manager reports LOADING, so the CANCEL arrives while the load is inside
		// open().
		while (Podcast31887_PlaylistManager.readStatus(manager) != LoadStatus.LOADING)
		{
			Thread.sleep(10);
		}

		manager.onStartCommand(new Intent(P + "Podcast31887.PlaylistManager.action.CANCEL"), 0, 1);
		// Writes a complete, valid playlist to a separate file so the pipe can be fed real text.
		// The load must then still end as cancelled, not loaded.
		new Playlist.PlaylistLoader(stub("Podcast31887", "x")).write(context, "whole.json");
		// Opening the pipe for writing releases the blocked reader.
		try (FileOutputStream out = new FileOutputStream(fifo))
		{
			out.write(java.nio.file.Files.readAllBytes(new File(context.getFilesDir(), "whole.json").toPath()));
		}
		// The 10 s bound keeps a stuck load from hanging the test; the assertFalse then shows it
		// really ended.
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertEquals("[ERROR CANCELLED_LOADING]", broadcasts().toString());
	}

	@Test
	public void advanceFollowsRepeatAndShuffleAtTheEnd()
	{
		Playlist list = new Playlist("list");
		for (String uri : new String[] {"a", "b", "c"})
		{
			list.items.add(new AudioItem(uri, uri, "", AudioItem.TrackType.ASSET));
		}
		// Starts on the last of the three tracks, so each repeat mode is tested at the end of the
		// list.
		list.setCurrentIndex(2);
		list.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat OFF, advancing past the end returns false and the index stays 2.
		assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK returns true but stays on index 2.
		assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
		// ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps back to 2.
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		HashSet<Integer> seen = new HashSet<>();
		for (int i = 0; i < 3; i++)
		{
			assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
			seen.add(list.getCurrentIndex());
		}
		// Three MANUAL shuffled advances over three tracks reach three distinct indices, so each
		// track is visited once.
		assertEquals(3, seen.size());
		// An index past the end gives null rather than throwing.
		assertNull(list.getItem(3));
	}

	@Test
	public void parsesFeedDatesAndYears()
	{
		// A feed-style date string parses to exact epoch milliseconds, a bare year parses to some
		// date, and text that is not a date gives null.
		assertEquals(1797273000000L, DateParser.parse("Mon, 14 Dec 2026 18:30:00 GMT").getTime());
		assertNotNull(DateParser.parse("1998"));
		assertNull(DateParser.parse("soon"));
	}
}
