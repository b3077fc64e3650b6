/*
 * Loads, expands and saves a podcast playlist on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Every step records a LoadStatus twice:
 * in a volatile field used for broadcasts, and in private SharedPreferences so other components
 * can query it with readStatus, isLoading, isExpanding or isSaving. The last loaded or expanded
 * playlist is kept in a static field, so it outlives a single service instance. Expanding and
 * saving both start from that playlist, so a load or setCurrentPlaylist call must come first. A
 * cancel is caught in onStartCommand on the main thread and stops a loader or expander that is
 * already running.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31887_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
	/**
	 * Holds the same string as EXTRA_PREFIX, so EXTRA_FILENAME is one key in both requests and
	 * broadcasts.
	 */
	private static final String BROADCAST_EXTRA_PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Lets callers build or match action strings without copying the prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Names the SharedPreferences file where the status is kept; readStatus and saveStatus must
	 * both use this name.
	 */
	private static final String PLAYLIST_MANAGER_NAME = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	/**
	 * Set after a successful load or expand and read by EXPAND and SAVE; static, so it lasts as
	 * long as the process, not the service instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Once cancelled is set, it stays true for the rest
	 * of this instance's life.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	public Podcast31887_PlaylistManager()
	{
		super("Podcast31887_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is read
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast31887_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled
	 * or failed. A cancelled or failed loader sets no status, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMillis)
	{
		Playlist p = null;

		// Kept in the field so onStartCommand or onDestroy can mark it cancelled during the read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				loader.open(this, loadFilename);

				if (loader.isCancelled() || loader.hasFailed())
				{
				}
				else
				{
					// Example with a one-day limit: a file written two hours ago gives age
					// 7,200,000, which is below 86,400,000, so it is read. A negative age, meaning
					// the timestamp lies ahead of now, counts as stale.
					long age = now - loader.timestamp;

					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(LoadStatus.STALE);
					}
					else
					{
						p = loader.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.playlistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Returns UNKNOWN when no status is stored. valueOf expects a constant name, which is what
	 * saveStatus writes.
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains(STATUS_PREF))
			{
				status = LoadStatus.valueOf(pref.getString(STATUS_PREF, LoadStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Podcast31887_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers can tell a cancel from an error; the filename
	 * and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast31887_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Podcast31887_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(Podcast31887_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes at once on the calling thread, so a readStatus call made afterwards sees the
	 * new value.
	 */
	private void saveStatus(String key, LoadStatus status)
	{
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Podcast31887_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast. On success the method returns early after SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !filename.equals(""))
		{
			setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return Podcast31887_PlaylistManager.readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		LoadStatus status = Podcast31887_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		LoadStatus status = Podcast31887_PlaylistManager.readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any request reaches onHandleIntent; every broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing during SAVING is left to finish. Reads, and writes under any
		// other status, are marked cancelled.
		if (status != LoadStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isReading() || loader.isWriting())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isExpanding() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored before the filename is checked, so even a bad request passes through
				// LOADING before ERROR_LOADING.
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent always
				// sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Any of three signals aborts the load: the service flag, the loader's state,
					// or an expander left from an earlier expand in this instance. Each ends in
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null
							|| !expander.isCancelled()))
					{
						if (p != null)
						{
							if (p != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(p);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader failed without an
							// exception.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a child playlist from four string-array resources, giving it the parent's
				// id and name and copying the parent's metadata.
				setStatus(LoadStatus.EXPANDING);

				Playlist parent = getCurrentPlaylist();
				if (parent != null)
				{
					// Captured so error broadcasts still carry the parent's id.
					String existingId = parent.id;
					Playlist child = null;

					// All four extras must hold real array resource ids; the 0 default names no
					// resource.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if the save extra is true, savePlaylist
					// then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					}
					else if (parent != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so a cancel that arrives during addTracks or build
							// can reach it.
							expander = new Playlist.PlaylistExpander(parent.id,
									parent.name);
							if (expander != null)
							{
								String[] tracks = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] types = res.getStringArray(typesResID);

								expander.author = parent.author;
								expander.category = parent.category;
								expander.imageUrl = parent.imageUrl;
								expander.link = parent.link;

								child = expander.addTracks(tracks, titles, descriptions, types).build();
							}
						}
					}

					// If getResources returned null, expander and child both stay null, and the
					// request ends in ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled())
					{
						if (child != null)
						{
							// Order: status, then AudioService, then the current playlist is set
							// and the broadcast sent, then the optional save. The save uses child
							// directly.
							setStatus(LoadStatus.EXPANDED);
							// AudioService is told about the child before it becomes the current
							// playlist.
							AudioService.playlistExpanded(child);

							if (child != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(child);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, child.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							if (save)
							{
								savePlaylist(child, filename);
							}
						}
						else
						{
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, existingId);
						}
					}
					else
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingId);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);

				Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already running. super still queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
