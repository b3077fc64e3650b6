/*
 * Unit tests of AudioService, driven the way the pages drive it: bind, hand it a Playlist, then
 * call onStartCommand with action intents and advance the main looper. setUp registers a failing
 * source at BAD_URL and makes every other source 3000 ms long; AppHost collects the state,
 * position, track, error and ringtone broadcasts into the broadcasts list, which states() and
 * last() read. send() drains the looper after each command, and longer idles move playback on. The
 * last test calls SetRingtoneService directly and checks the system ringtone setting.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService as the pages drive it (bind, hand over the list, send actions) and
 * SetRingtoneService on a bundled track. setUp registers the media: every source plays 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "net.calsazo.CheikhAbdAlHamidKishkMp3.";
	/**
	 * setUp registers an IOException for this uri, so the shadow player always fails on it.
	 */
	private static final String BAD_URL = "http://127.0.0.1:1/missing.mp3";

	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("unreachable"));
		// Every source lasts 3000 ms, so idle(3500) runs a track past its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		AppHost.listen(broadcasts, P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
				P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR", P + "SetRingtoneService.RINGTONE_SET",
				P + "SetRingtoneService.ERROR");
	}

	/** The audio page's bundled list: three assets under its folder. */
	private static Playlist assetList()
	{
		Playlist list = new Playlist("Audio320728/playlist_0");
		for (int i = 1; i <= 3; i++)
		{
			// ASSET items track_1.mp3 to track_3.mp3, titled Track 1 to Track 3.
			list.items.add(new AudioItem("track_" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.ASSET));
		}
		return list;
	}

	/** Binds as a page does and returns the service the binder holds. */
	private AudioService bind()
	{
		Intent bindIntent = new Intent(P + "audio.action.START", null, app, AudioService.class);
		AudioService created = Robolectric.buildService(AudioService.class, bindIntent).create().get();
		// Reads the service back through the binder's reference, as a page does after binding.
		return (AudioService) ((ServiceBinder) created.onBind(bindIntent)).serviceReference.get();
	}

	private void send(AudioService service, String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index adds no extras; with an index the intent also carries player type 2,
		// which the STATE_CHANGED broadcast echoes back.
		if (trackIndex >= 0)
		{
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
			intent.putExtra(P + "extra.PLAYER_TYPE", 2);
		}
		// Called directly with start id 1; idle(0) then runs what the service posted to the
		// looper.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> states()
	{
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// Keeps the STATE extra of each STATE_CHANGED broadcast in order, so a test can check
			// the whole sequence.
			if (intent.getAction().endsWith("STATE_CHANGED"))
			{
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	private Intent last(String action)
	{
		return AppHost.last(broadcasts, action);
	}

	@Test
	public void playPauseNextAndStopFollowThePagesCommands()
	{
		AudioService service = bind();
		Playlist list = assetList();
		service.setPlaylist(list);

		send(service, service.getPlayAction(), 0);
		// Right after play the service is still Preparing; it reaches Playing only after 200 ms
		// more of looper time.
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		idle(200);
		assertTrue(service.isPlaying());
		// The state is also stored on the playlist itself.
		assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
		assertEquals("Track 1", service.getNowPlayingText());
		Intent playing = last("broadcast.STATE_CHANGED");
		assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
		assertEquals("track_1.mp3", ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);

		idle(1500);
		Intent position = last("broadcast.POSITION_CHANGED");
		assertEquals("track_1.mp3", position.getStringExtra(P + "extra.FILE"));
		// After 1.5 s the position broadcast names the file and carries at least 1000 ms.
		assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 1000);

		send(service, service.getPauseAction(), -1);
		assertTrue(service.isPaused());

		send(service, service.getNextAction(), -1);
		idle(200);
		assertTrue(service.isPlaying());
		assertEquals(1, service.trackIndex);
		assertEquals(1, last("broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));

		send(service, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		// Next passes through Preparing again, and stop ends the sequence.
		assertEquals("[Preparing, Playing, Paused, Preparing, Playing, Stopped]", states().toString());
	}

	@Test
	public void aTrackEndStopsAtTheListEndUnlessRepeatingAll()
	{
		AudioService service = bind();
		Playlist list = assetList();
		service.setPlaylist(list);

		// Index 2 is the last of three tracks; after 3500 ms it has ended, and with no repeat set
		// playback stops.
		send(service, service.getPlayAction(), 2);
		idle(3500);
		assertTrue(service.isStopped());

		// With ALL_TRACKS, the end of index 2 wraps to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service, service.getPlayAction(), 2);
		idle(3500);
		assertTrue(service.isPlaying());
		assertEquals(0, service.trackIndex);
	}

	@Test
	public void aSourceThatCannotBePlayedGivesError()
	{
		AudioService service = bind();
		Playlist list = new Playlist("Podcast31886/podcast_playlist_1");
		list.items.add(new AudioItem(BAD_URL, "Gone", "", AudioItem.TrackType.URL));
		service.setPlaylist(list);

		send(service, service.getPlayAction(), 0);
		// The failure arrives as an ERROR broadcast with a message, and the service ends stopped.
		assertNotNull(last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayFromANotificationLoadsTheListThenPlays()
	{
		AudioService service = bind();
		// A play from a notification carries the playlist id and a PendingIntent that loads the
		// list; the freshly bound service holds no list, so it first starts that LOAD intent.
		Intent load = new Intent(P + "Audio320728.PlaylistManager.action.LOAD")
				.setClassName(app, P + "Audio320728_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio320728/playlist_0");
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

		// Handing the loaded list over through the static playlistLoaded carries out the waiting
		// play at index 1, track_2.mp3.
		AudioService.playlistLoaded(assetList());
		idle(200);
		assertTrue(service.isPlaying());
		assertEquals("track_2.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void aBundledTrackBecomesTheDefaultRingtone()
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM",
				new AudioItem("track_1.mp3", "Track 1", "", AudioItem.TrackType.ASSET));
		intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio320728/playlist_0");
		intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// onHandleIntent is called on the test thread instead of being queued.
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
		idle(0);

		assertNotNull(last("SetRingtoneService.RINGTONE_SET"));
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
		// The default ringtone now points at a media store content uri.
		assertTrue(ringtone.toString().startsWith("content://media/"));
	}
}
