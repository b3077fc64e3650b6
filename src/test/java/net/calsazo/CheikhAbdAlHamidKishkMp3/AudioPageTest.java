/*
 * Drives the audio page through its real UI against a local feed server on port 8765 and a bound
 * AudioService held by AppHost, then checks the service state, the page's views, toasts, dialogs
 * and started intents. Before each test, setUp starts the server, builds the host and opens the
 * page from Home; stopServer shuts the server after the class. A click that starts a service
 * intent must be followed by run(), which lets the host deliver the intent; without it the service
 * never sees the command. Track info lookups run on an AsyncTask executor whose work is collected
 * in a list, so the progress dialog can be checked before the work runs.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio page opened from the home against the stand-in feed server (stubs/feedserver/serve.py
 * on port 8765), bound to a real AudioService. The host registers the media: every track plays one
 * minute. Intents the page starts are handed to the services by {@link #run()}.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPageTest
{
	/**
	 * Package prefix for the action and extra names the page and services exchange, e.g. P +
	 * "Audio320728.PlaylistManager.action.LOAD".
	 */
	private static final String P = "net.calsazo.CheikhAbdAlHamidKishkMp3.";
	/** Bundled tracks, the remote track, the live stream and the feed's two episodes. */
	private static final int ROWS = 7;

	private Application app;
	private AppHost host;
	/**
	 * The real service the host binds; tests read its state directly instead of through
	 * broadcasts.
	 */
	private AudioService service;
	/**
	 * Kept so a test can destroy the page and open a fresh one, as the feed reload test does.
	 */
	private ActivityController<Audio320728> controller;
	private Audio320728 page;

	@AfterClass
	public static void stopServer() throws Exception
	{
		// Runs once after all tests, while setUp calls startFeedServer before each one; the
		// refresh test also calls this in the middle of its run to free the port.
		AppHost.stopFeedServer();
	}

	@Before
	public void setUp() throws Exception
	{
		// Started before the page opens, because open() waits for seven rows and two of them are
		// the feed's episodes.
		AppHost.startFeedServer(8765);
		app = RuntimeEnvironment.getApplication();
		// Created before the page so the service exists when the page binds; host.actions also
		// records the actions of the intents the page starts.
		host = new AppHost(AudioService.class);
		service = host.service(AudioService.class);
		open();
	}

	/** Opens the page from the home and waits for its list. */
	private void open() throws Exception
	{
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Row 0 of the home list leads to the audio page; under Robolectric the click only records
		// the start intent and launches nothing.
		home.getListView().performItemClick(null, 0, 0);
		// The home's start is queued in both of Robolectric's lists: the page is built from it.
		shadowOf(home).getNextStartedActivityForResult();
		// The recorded intent is used so the page gets the same extras the home put on it.
		controller = Robolectric.buildActivity(Audio320728.class, shadowOf(home).getNextStartedActivity()).setup();
		page = controller.get();
		// Waits until the adapter holds all seven rows; checking any earlier could see a shorter
		// list.
		host.run(() -> page.recyclerView.getAdapter() != null && page.recyclerView.getAdapter().getCount() == ROWS);
	}

	private static void idle(long millis)
	{
		// Advances the main looper's fake clock by millis and runs every message due by then;
		// idle(0) only drains what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Hands the intents the page started to the services, as the system would. */
	private void run()
	{
		try
		{
			// The condition already holds, so the host makes a single delivery pass and returns.
			host.run(() -> true, 0);
		}
		catch (Exception e)
		{
			// Rethrown unchecked so click() and the tests need no throws clause; the test still
			// fails.
			throw new AssertionError(e);
		}
	}

	private void click(int id)
	{
		page.findViewById(id).performClick();
		run();
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the entry of this action in the menu the page fills. */
	private void select(int position, int action)
	{
		// A fresh menu builder takes the place of the system's long press; createContextMenu on
		// the row view lets the page fill it.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		page.recyclerView.getAdapter().getView(position, null, page.recyclerView).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			// Entries are matched by group id, so action is the group the page assigns, not an
			// item id; only the first match is picked.
			if (menu.getItem(i).getGroupId() == action)
			{
				page.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no menu entry " + action);
	}

	/**
	 * Long-presses a row, picks Track info and runs the lookup, which shows the progress dialog
	 * until it ends; returns the info dialog.
	 */
	private Dialog trackInfo(int position)
	{
		List<Runnable> background = new ArrayList<>();
		// The lookup's background work is collected instead of run, so the progress dialog can be
		// checked while the task is still pending.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		select(position, 6);
		assertTrue(shadowOf(page).getDialogById(3).isShowing());
		// Runs the lookup on this thread; its result goes to the main looper, which idle(0) drains
		// so the dialogs switch.
		background.forEach(Runnable::run);
		idle(0);
		Dialog info = shadowOf(page).getDialogById(2);
		// The progress dialog must be gone, not just hidden: getDialogById returns null for it.
		assertNull(shadowOf(page).getDialogById(3));
		assertTrue(info.isShowing());
		return info;
	}

	@Test
	public void listShowsTheTracksAndATapPlaysOneWithTitleTimeAndMovingSeekBar()
	{
		assertEquals(ROWS, page.recyclerView.getAdapter().getCount());
		View row = page.recyclerView.getChildAt(1);
		assertEquals("Track 2", text(row, R.id.title_text));

		row.performClick();
		run();
		assertTrue(service.isPlaying());
		assertEquals(1, service.trackIndex);
		assertEquals("Track 2", text(page.getWindow().getDecorView(), R.id.track_title));
		// The host registers every track as one minute long, so the total reads 1:00.
		assertEquals("1:00", text(page.getWindow().getDecorView(), R.id.time_total));
		// After 2500 ms of fake time the bar, counted in milliseconds, is at least 2000, and the
		// clock shows whole seconds, 0:02.
		idle(2500);
		assertTrue(((SeekBar) page.findViewById(R.id.seekbar)).getProgress() >= 2000);
		assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void aTrackThatCannotBePlayedEndingPlaybackLeavesItsErrorOnTheTitleLine()
	{
		// The last row is index 6; the IOException registered for its uri makes the shadow
		// MediaPlayer fail when it is given that source.
		int last = page.recyclerView.getAdapter().getCount() - 1;
		AudioItem item = (AudioItem) page.recyclerView.getAdapter().getItem(last);
		ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("refused"));
		page.recyclerView.getAdapter().getView(last, null, page.recyclerView).performClick();
		run();
		assertTrue(service.isStopped());
		// The title line shows error_message formatted with the item's title and keeps it after
		// the service has stopped.
		assertEquals(app.getString(R.string.error_message, item.title),
				text(page.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void transportButtonsActOnTheService()
	{
		// With no row chosen, play starts track index 0.
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(0, service.trackIndex);
		assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals(1, service.trackIndex);
		click(R.id.prev);
		assertEquals(0, service.trackIndex);
		click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatButtonsSetTheServiceModes()
	{
		click(R.id.play);
		// Shuffle acts on the bound service and confirms with a toast.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Repeat cycles on each click: the first gives ONE_TRACK, the second ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		click(R.id.play);
		SeekBar bar = page.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 30000 ms is half of a
		// one-minute track.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		idle(0);
		// At least, not equal, because playback may run on a little after the seek.
		assertTrue(service.getPosition() >= 30000);
		assertEquals("0:30", text(page.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void optionsMenuSharesSetsModesGoesToCurrentTrackAndStops()
	{
		click(R.id.play);
		// Track 1 is current because play started at index 0, so the share text names it.
		assertTrue(shadowOf(page).clickMenuItem(R.id.share));
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
		// The shuffle and repeat entries are checked without run(); the stop entry below needs
		// run() before the service stops.
		shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		shadowOf(page).clickMenuItem(R.id.stop);
		run();
		assertTrue(service.isStopped());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags()
	{
		// Maps every asset file descriptor to the data source key "asset", so metadata registered
		// under that key is what the retriever returns for a bundled track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		Dialog info = trackInfo(0);
		assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Some Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
		// No album tag was registered, so the album line is hidden instead of shown empty.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("First bundled track", text(info.getWindow().getDecorView(), R.id.description_text));
		DataSource.reset();
	}

	@Test
	public void theFeedsEpisodesAreLoadedAgainWithinADayAndRefreshReadsTheChangedFeed() throws Exception
	{
		// On the first open the page sends its playlist manager the EXPAND action.
		assertTrue(host.actions.toString(), host.actions.contains(P + "Audio320728.PlaylistManager.action.EXPAND"));
		// Row 5 is the feed's second episode.
		View episode = page.recyclerView.getAdapter().getView(5, null, page.recyclerView);
		assertEquals("Audio podcast, episode two", text(episode, R.id.title_text));
		episode.performClick();
		run();
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("Audio podcast, episode two", text(page.getWindow().getDecorView(), R.id.track_title));

		// After the page is destroyed and opened again within the day, it sends LOAD and not
		// EXPAND.
		controller.pause().stop().destroy();
		host.actions.clear();
		open();
		assertFalse(host.actions.toString(), host.actions.contains(P + "Audio320728.PlaylistManager.action.EXPAND"));
		assertTrue(host.actions.contains(P + "Audio320728.PlaylistManager.action.LOAD"));

		// The feed host now has a third episode.
		stopServer();
		// The new item goes before the feed's first item, so the new episode becomes row 5 and the
		// older rows move down.
		String feed = new String(Files.readAllBytes(Paths.get("stubs/feedserver/audio320728.xml")), "UTF-8")
				.replaceFirst("<item>", "<item><title>Audio podcast, episode three</title><enclosure url=\"http://127.0.0.1:8765/3.mp3\"/></item><item>");
		// A plain JDK server takes over the freed port and answers every path with the edited
		// feed; a length of 0 sends the body chunked.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(feed.getBytes("UTF-8"));
			}
		});
		server.start();
		try
		{
			assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
			// Refresh must fetch the feed again: the list grows to eight rows.
			host.run(() -> page.recyclerView.getAdapter().getCount() == ROWS + 1);
		}
		finally
		{
			// Stopped in finally, so the port is freed even if the wait fails.
			server.stop(0);
		}
		assertEquals("Audio podcast, episode three",
				text(page.recyclerView.getAdapter().getView(5, null, page.recyclerView), R.id.title_text));
	}

	@Test
	public void theLiveStreamPlaysAndItsTrackInfoShowsItsServersStatusPage()
	{
		// Row 4 is the live stream.
		page.recyclerView.getAdapter().getView(4, null, page.recyclerView).performClick();
		run();
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(4, service.trackIndex);

		Dialog info = trackInfo(4);
		// The info title joins the stream name and what its server reports as playing, separated
		// by a blank line.
		assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Evening talk",
				text(info.getWindow().getDecorView(), R.id.title_text));
		// The server's status figures, one per line: status, current listeners, peak, maximum and
		// bitrate, with the values the feed server answers.
		assertEquals(String.join(System.lineSeparator(), app.getString(R.string.metadata_status_online),
				app.getString(R.string.metadata_current_listeners, 3, 5), app.getString(R.string.metadata_peak_listeners, 12),
				app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128)),
				text(info.getWindow().getDecorView(), R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfTheRemoteTrackShowsWhatItsAddressAnswered()
	{
		AudioItem remote = (AudioItem) page.recyclerView.getAdapter().getItem(3);
		// Metadata is registered on the remote uri: HAS_AUDIO and a bitrate of 128000 bps, which
		// the dialog shows as 128 (128000 / 1000).
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote.uri),
				MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote.uri),
				MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		Dialog info = trackInfo(3);
		String figures = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
		// Only the first and last lines are checked: the online status and the bitrate.
		assertTrue(figures, figures.startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(figures, figures.endsWith(app.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void setAsSoundGoesThroughThePermissionStepsToSetRingtoneService() throws Exception
	{
		// Mounted storage and an errored WRITE_SETTINGS app op make the page go through the
		// settings screen first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		// Group 1 on row 1 (track_2.mp3) asks for a ringtone and first shows a confirm dialog.
		select(1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Allowing the op before the result is delivered lets the page go on to ask for storage
		// permission with request code 1.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
		// The system grants only what the manifest asks for on its SDK.
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// Granted on the shadow app so the page's own checks see it; the permission callback is
		// then delivered by hand.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		page.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		// The service intent carries the ringtone type, the item and its playlist folder.
		assertEquals("track_2.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals("Audio320728/playlist_0", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

		// Both grants held: notification and alarm sounds go straight to the service.
		select(1, 2);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
		select(1, 3);
		assertEquals(RingtoneManager.TYPE_ALARM,
				shadowOf(app).getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void shareEntrySendsTheTrackText()
	{
		AudioItem remote = (AudioItem) page.recyclerView.getAdapter().getItem(3);
		// Group 4 is the share entry.
		select(3, 4);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals("text/plain", share.getType());
		// For the remote track, the share text ends with its uri.
		assertEquals("Listening to Remote track " + remote.uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
