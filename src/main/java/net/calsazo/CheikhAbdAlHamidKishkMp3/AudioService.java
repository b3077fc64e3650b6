/*
 * Foreground media service that owns one MediaPlayer and a Playlist shared with the screens.
 * Screens either bind through ServiceBinder and call setPlaylist and the getters, or send action
 * intents that onStartCommand handles. A PLAY whose list is not held yet fires the manager's load
 * PendingIntent and waits for playlistLoaded or playlistExpanded, which reach the main thread
 * through the static instance. play releases any old player, picks an asset, cached or local file
 * or the uri, and prepares asynchronously. onPrepared starts playback, while onCompletion and
 * onError advance or stop. Each state change is broadcast locally and mirrored into the playlist
 * and the notification.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that the pages and episode screens hand over, one at a time with
 * a MediaPlayer. It answers the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, advances through the
 * list as the list's repeat and shuffle modes say, and reports its state, position and track to the
 * screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/** The player's state, sent by name in the STATE extra. */
	public enum PlaybackState
	{
		/**
		 * Sent as name() in broadcasts, so renaming a constant changes what receivers read.
		 */
		Preparing, Playing, Paused, Stopped
	}

	static final String PACKAGE = "net.calsazo.CheikhAbdAlHamidKishkMp3.";
	static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
	static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
	static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
	static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
	static final String EXTRA = PACKAGE + "extra.";
	static final String BROADCAST = PACKAGE + "broadcast.";
	/** The cache file that all screens make current in the cache service. */
	static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Period of the POSITION_CHANGED broadcast while a track plays.
	 */
	private static final int POSITION_INTERVAL_MILLIS = 1000;
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_player";

	/** The running service, reached by the playlist managers' hooks. */
	private static volatile AudioService instance;

	/** Current state; the same value as getPlaybackState(). */
	public PlaybackState playbackState = PlaybackState.Stopped;
	/** 2 = podcast playlist player; 0 = the audio page. */
	public int playerType;
	/** Index of the current track in the service's playlist, -1 for none. */
	public int trackIndex = -1;
	/** Unplayable tracks in a row (a track that plays, or a screen, resets it); bad tracks are skipped while it stays below the list size. */
	public int errorCount;

	/**
	 * Main-looper handler. Position ticks and playlist deliveries run on the UI thread, the same
	 * thread that creates the player in play.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer. pause, seekTo, getPosition and
	 * getDuration check it before touching player.
	 */
	private boolean prepared;
	/** The current track plays from a bundled, cached or local file; else it streams. */
	private boolean fromCache;
	/**
	 * Where to start once prepared. onPrepared seeks only for values above 0, so 0 and -1 both
	 * start from the beginning.
	 */
	private int pendingSeek;
	/**
	 * resumeAfterLoad and the awaited fields describe one PLAY that waits for its playlist. A
	 * newer PLAY overwrites them.
	 */
	private boolean resumeAfterLoad;
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private int awaitedSeek;
	private String awaitedTitle;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself only while playing and prepared, so leaving Playing ends the
			// loop.
			if (playbackState == PlaybackState.Playing && prepared)
			{
				Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
				intent.putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition());
				intent.putExtra(EXTRA + "FILE", currentItem != null ? currentItem.uri : null);
				broadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	/**
	 * Called by a playlist manager (on its worker thread) when it has read a saved playlist.
	 *
	 * @param loaded the playlist read from the file
	 */
	public static void playlistLoaded(Playlist loaded)
	{
		deliver(loaded);
	}

	/**
	 * Called by a playlist manager (on its worker thread) when it has expanded a playlist.
	 *
	 * @param expanded the playlist handed to the expander
	 */
	public static void playlistExpanded(Playlist expanded)
	{
		deliver(expanded);
	}

	private static void deliver(final Playlist list)
	{
		// The volatile field is read once. A list that arrives when no service is running is
		// dropped.
		final AudioService service = instance;
		if (service != null && list != null)
		{
			// Posted to the main thread, because the managers call from worker threads and all
			// player state is changed there.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.onPlaylistArrived(list);
				}
			});
		}
	}

	/** A PLAY waiting for this list plays it; the screens hand the service every other list. */
	void onPlaylistArrived(Playlist list)
	{
		// Only the list the pending PLAY asked for, matched by id, is taken. Any other arriving
		// list is ignored.
		if (resumeAfterLoad && list.id != null && list.id.equals(awaitedPlaylistId))
		{
			resumeAfterLoad = false;
			awaitedPlaylistId = null;
			setPlaylist(list);
			int index = awaitedIndex;
			// The saved index is checked against the saved title. If the title moved, the first
			// item with that title plays instead; if no item matches, the old index stays.
			// Example: awaited index 3 with title T, and T now at 5, plays index 5.
			if (awaitedTitle != null && list.getItem(index) != null && !awaitedTitle.equals(list.getItem(index).title))
			{
				for (int i = 0; i < list.size(); i++)
				{
					if (awaitedTitle.equals(list.getItem(i).title))
					{
						index = i;
						break;
					}
				}
			}
			play(index, awaitedSeek);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Published for the static hooks. onDestroy clears it only while it still points at this
		// instance.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			// Without the extra, the previous player type stays.
			if (intent.hasExtra(EXTRA + "PLAYER_TYPE"))
			{
				playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			}
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Waits for a load when a load intent is given and the held list is missing, has no
			// id, or has another id. A null PLAYLIST_ID with a load intent therefore always waits.
			// Otherwise it plays from the list already held.
			if (loadIntent != null && (playlist == null || playlist.id == null || !playlist.id.equals(playlistId)))
			{
				awaitPlaylist(loadIntent, playlistId, index, seekTo, intent.getStringExtra(EXTRA + "TITLE"));
			}
			else
			{
				play(index, seekTo);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			// advance(MANUAL) decides whether a next track exists under the list's modes. false
			// leaves playback as it is.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				play(playlist.getCurrentIndex(), -1);
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.size() > 0)
			{
				// previous moves the list's own index, and play reads it back.
				playlist.previous();
				play(playlist.getCurrentIndex(), -1);
			}
		}
		// Not recreated by the system after being killed, so interrupted playback does not resume
		// by itself.
		return START_NOT_STICKY;
	}

	/** Fires the manager's LOAD and plays the track once the manager reports the list. */
	private void awaitPlaylist(PendingIntent loadIntent, String playlistId, int index, int seekTo, String title)
	{
		awaitedPlaylistId = playlistId;
		awaitedIndex = index;
		awaitedSeek = seekTo;
		awaitedTitle = title;
		resumeAfterLoad = true;
		try
		{
			// The manager answers through playlistLoaded or playlistExpanded. Nothing plays until
			// then.
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled load ends the wait and is reported as an error.
			resumeAfterLoad = false;
			reportError(e.toString());
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays a track of the service's playlist. A negative index means the list's current track; the
	 * paused current track resumes.
	 */
	void play(int index, int seekTo)
	{
		if (playlist == null || playlist.size() == 0)
		{
			reportError(getString(R.string.error_no_playlist));
			return;
		}
		if (index < 0)
		{
			// An index of -1 from the intent means the list's current track, or the first one when
			// the list has none.
			index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			reportError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		playlist.setCurrentIndex(index);
		// Resume path: the same index and uri, paused and still prepared. The player is reused,
		// and a seek applies at once.
		if (playbackState == PlaybackState.Paused && prepared && index == trackIndex && AudioItem.isSameItem(item, currentItem))
		{
			if (seekTo >= 0)
			{
				player.seekTo(seekTo);
			}
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Every other request rebuilds the player from scratch. The old player is released first,
		// so two never play together.
		releasePlayer();
		// TRACK_CHANGED is sent only when the index or the uri differs from the last track.
		boolean changed = index != trackIndex || !AudioItem.isSameItem(item, currentItem);
		trackIndex = index;
		currentItem = item;
		pendingSeek = seekTo;
		if (changed)
		{
			Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
			trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
			broadcast(trackChanged);
		}
		broadcastNowPlayingText();
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			setSource(item);
			// Preparing is set before prepareAsync, so the screens and the notification show
			// loading. onPrepared then moves to Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A source that cannot be set, such as a missing asset, takes the same path as a
			// player error.
			failTrack();
		}
	}

	/** Points the player at the item's bundled asset, cached copy, local file or URL. */
	private void setSource(AudioItem item) throws IOException
	{
		fromCache = false;
		if (item.isAsset())
		{
			String folder = playlist.folder;
			// An asset's uri is relative to the playlist's folder: folder f with uri a.mp3 opens
			// f/a.mp3. Without a folder, the uri is opened as it is.
			AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			try
			{
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				// The player needs the descriptor only during setDataSource, so it is closed right
				// after, even when that call fails.
				afd.close();
			}
			// Assets count as playing from cache, so isPlayingFromCache is true and isStreaming
			// false for them.
			fromCache = true;
			return;
		}
		String path = getLocalPath(item);
		// Falls back to the uri itself, which for a URL item means streaming.
		player.setDataSource(path != null ? path : item.uri);
		fromCache = path != null;
	}

	/**
	 * The file on this device that holds a track that is no asset: its copy in the current cache or
	 * its local file; null when it is to be fetched from its uri.
	 */
	static String getLocalPath(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILENAME);
		// The cached flag alone is not enough: the file must still exist. A copy deleted outside
		// the map falls back to the uri.
		if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).isFile())
		{
			return cache.getPath(item.uri);
		}
		if (item.isLocalFile())
		{
			// A file: uri becomes a plain path. A bare absolute path is used as it is.
			return item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player that was already replaced are ignored.
		if (mp != player)
		{
			return;
		}
		prepared = true;
		// A track that prepares resets the count of failures in a row.
		errorCount = 0;
		if (pendingSeek > 0)
		{
			mp.seekTo(pendingSeek);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player || playlist == null)
		{
			return;
		}
		// At the end of the list (advance false), the service stops and ends itself.
		if (!advance())
		{
			stop();
		}
	}

	/** Moves to the track that follows at a track's end; false when the list has ended. */
	private boolean advance()
	{
		if (!playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			return false;
		}
		// The next track starts at 0, never at a leftover pendingSeek.
		play(playlist.getCurrentIndex(), 0);
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
		{
			failTrack();
		}
		// Returning true marks the error as handled, so the player does not then call
		// onCompletion.
		return true;
	}

	/** Reports the current track as unplayable and skips to the next one while errors stay below the list size. */
	private void failTrack()
	{
		// errorCount limits the skipping. With 3 tracks that all fail, failures 1 and 2 skip
		// ahead, and failure 3 (not below the size 3) stops instead of looping.
		errorCount++;
		AudioItem item = currentItem;
		releasePlayer();
		// The message names the track by its title, or by its uri when the title is empty.
		String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
		String message = getString(R.string.error_message, name);
		// Skipping goes straight to the next track's Preparing: a Stopped between would leave the
		// foreground, which a service in the background may not take again. When playback ends,
		// the error comes last, so that the screens keep showing it.
		if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			reportError(message);
			play(playlist.getCurrentIndex(), 0);
		}
		else
		{
			setState(PlaybackState.Stopped);
			broadcastNowPlayingText();
			reportError(message);
		}
	}

	private void pause()
	{
		if (playbackState == PlaybackState.Playing && prepared)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		// Stopping also cancels any PLAY still waiting for its playlist.
		awaitedPlaylistId = null;
		resumeAfterLoad = false;
		// STATE_CHANGED is not repeated when already stopped, but the now-playing text is always
		// sent.
		if (playbackState != PlaybackState.Stopped)
		{
			setState(PlaybackState.Stopped);
		}
		broadcastNowPlayingText();
		// A screen still bound keeps the service alive until it unbinds.
		stopSelf();
	}

	private void releasePlayer()
	{
		// Position ticks are cancelled first, so the runnable never reads a released player.
		handler.removeCallbacks(positionUpdater);
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
		{
			// The playlist object is shared with the screens, so they can read the state from it
			// too.
			playlist.playbackState = state;
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		broadcast(intent);
		// Any pending tick is removed before a new loop starts, so at most one position loop runs.
		// run sends the first position immediately.
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing)
		{
			positionUpdater.run();
		}
		updateNotification();
	}

	/**
	 * Keeps the service in the foreground with a notification while a track is loaded; tapping it
	 * opens the page that owns the playlist (its id starts with the page name).
	 */
	private void updateNotification()
	{
		if (playbackState == PlaybackState.Stopped)
		{
			// Stopped leaves the foreground and removes the notification.
			stopForeground(true);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Creating a channel that already exists does nothing, so creating it on every update
			// has no further effect.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(playbackState == PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		String id = playlist != null ? playlist.id : null;
		// Example: id Page1/feed opens the activity PACKAGE + Page1. An id with no slash, or one
		// that starts with a slash, gives no tap action.
		if (id != null && id.indexOf('/') > 0)
		{
			Intent page = new Intent().setClassName(this, PACKAGE + id.substring(0, id.indexOf('/')));
			page.putExtra("fromNotification", true);
			page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with UPDATE_CURRENT keeps a single pending intent whose extras are
			// refreshed on each update.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, page,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Called on every state change other than Stopped, which also refreshes the icon and the
		// title.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private void reportError(String message)
	{
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** @return the playlist the service plays, or null */
	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the service a playlist; the object is shared with the screen. A newer copy of the list
	 * being played keeps the current track.
	 */
	public void setPlaylist(Playlist list)
	{
		// Handing in the same object again changes nothing and keeps the current index.
		if (list == playlist)
		{
			return;
		}
		// A newer copy of the same list keeps playing, and the current uri is looked up in it. If
		// the uri is gone, trackIndex becomes -1, so the next play counts as a track change.
		if (playlist != null && list != null && playlist.isSameAs(list) && currentItem != null)
		{
			int index = list.indexOfUri(currentItem.uri);
			trackIndex = index;
			if (index >= 0)
			{
				list.setCurrentIndex(index);
			}
		}
		else
		{
			// For a different list, the old list object is marked Stopped. The new list gets the
			// service's current state below.
			if (playlist != null)
			{
				playlist.playbackState = PlaybackState.Stopped;
			}
			trackIndex = -1;
		}
		playlist = list;
		if (list != null)
		{
			list.playbackState = playbackState;
		}
	}

	/**
	 * Called by the screen which handed over its list to get its state and position; the service
	 * broadcasts them to every screen in any case, so there is nothing to record.
	 */
	public void setUpdatesEnabled(boolean enabled)
	{
	}

	/** false cancels a PLAY that waits for a playlist to load. */
	public void setResumeAfterLoad(boolean resume)
	{
		// Clearing this makes onPlaylistArrived ignore the awaited list when it comes.
		resumeAfterLoad = resume;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public boolean hasTrack()
	{
		return currentItem != null && playbackState != PlaybackState.Stopped;
	}

	/** @return the current track's title, or the no_track text when idle */
	public String getNowPlayingText()
	{
		if (!hasTrack())
		{
			return getString(R.string.no_track);
		}
		// The title, or the uri when the title is empty.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** @return the track being played, or an empty item */
	public AudioItem getCurrentItem()
	{
		// Never null for callers. AudioItem.empty has a null uri.
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isPlayingFromCache()
	{
		// Both this and isStreaming are false when no track is loaded or playback has stopped.
		return hasTrack() && fromCache;
	}

	public boolean isStreaming()
	{
		return hasTrack() && !fromCache;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	/** @return the play position in ms, -1 when unknown */
	public int getPosition()
	{
		// -1 until onPrepared, because the player is not asked before it is ready.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** @return the track's length in ms, -1 when unknown */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	/** Moves the play position; before the track is ready it is where the track will start. */
	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
		}
		else
		{
			// Applied by onPrepared, but only when above 0.
			pendingSeek = millis;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			// Written into the shared playlist, which advance reads. Ignored when there is no
			// list.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		// The action getters let bound screens build control intents from the service object they
		// hold.
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
