package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail page for one episode of a podcast playlist. It binds to AudioService for playback state
 * and to AudioCacheService for download and cache status, and it updates its controls from their
 * local broadcasts. Each service is bound in onStart and unbound in onStop, and the receivers are
 * registered and unregistered there too.
 */
public class Podcast31886_Episode extends AndromoActivity {
	private static boolean cacheEnabled;

	/**
	 * One checker shared by all instances of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/** Index of current track. */
	private int trackIndex = -1;

	/** Use the share functionality exposed by the overflow menu. */
	private boolean shareEnabled = false;

	/** Last starting play action. */
	private PlayMode playMode = PlayMode.STREAM;

	/** Handler instance. */
	private final Handler handler = new Handler();

	/** Color used to draw label text. */
	private int textColor = -536870913;

	/** Color used for toolbar. */
	private int toolbarColor;

	/** Audio service is bound. */
	private boolean audioConnected;

	/** We are waiting for a bound service to connect. */
	private boolean audioBindPending;

	/** Interface to the audio playback service. */
	private AudioService audioService;

	/** Receive audio service event broadcasts. */
	private AudioServiceReceiver audioReceiver;

	/** Receive file downloader service event broadcasts. */
	private FileDownloaderReceiver downloaderReceiver;

	/** Cache service is bound. */
	private boolean cacheConnected;

	/** We are waiting for a bound service to connect. */
	private boolean cacheBindPending;

	/** Interface to the audio caching service. */
	private AudioCacheService cacheService;

	/** Receive cache service event broadcasts. */
	private AudioCacheServiceReceiver cacheReceiver;

	/** Broadcast manager for local broadcast intents. */
	private LocalBroadcastManager localBroadcastManager;

	/** Playlist reference. */
	private Playlist playlist;

	/** Play list item. */
	private MenuItem gotoTrackItem;

	/** Download item. */
	private MenuItem downloadItem;

	/** Cancel download item. */
	private MenuItem cancelDownloadItem;

	/** Delete item. */
	private MenuItem deleteItem;

	/** Download progress bar. */
	private ProgressBar downloadProgress;

	/** Audio progress bar. */
	private SeekBar seekBar;

	/** Current time text field. */
	private TextView currentTimeText;

	/** Total time text field. */
	private TextView totalTimeText;

	/** Default audio status text field. */
	private TextView statusText;

	/** State of current time field blinker. */
	private boolean blinkState;

	/** Play button. */
	private ImageButton playButton;

	/** Pause button. */
	private ImageButton pauseButton;

	/** Container of the play/pause buttons. */
	private View buttonsView;

	/** Listener for play click events. */
	private PlayClickListener playClickListener = new PlayClickListener();

	/** Listener for pause click events. */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the service; get the service instance from the binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// If we failed to connect, scrap further efforts.
			if (audioService == null) {
				// Without a service instance, audioConnected stays false and nothing else is
				// updated.
				return;
			}
			audioConnected = true;

			// Update audio UI.
			updateSeekBar();

			// Reconcile this page's playlist with the service's. If the service holds nothing, it
			// takes this playlist. If it holds an equal one, this page adopts the service's
			// instance so both share one current index. If it holds a different one that is
			// preparing, playing or paused, it is left alone so the running playback is not
			// replaced.
			if (playlist != null) {
				// Attach to service.
				Playlist newList = audioService.getPlaylist();

				// Adopt service playlist if service not playing anything.
				if (newList == null || newList.size() == 0) {
					// Set playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(newList)) {
				// Otherwise adopt current playlist if matching.
					playlist = newList;
				} else if (newList.playbackState != AudioService.PlaybackState.Preparing
						&& newList.playbackState != AudioService.PlaybackState.Playing
						&& newList.playbackState != AudioService.PlaybackState.Paused) {
				// Otherwise force service to use current playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Update menu items so Delete is disabled as needed.
				supportInvalidateOptionsMenu();

				// Update blinking in case the current item is paused.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null
							&& currentItem.isSameAs(audioService.getCurrentItem())) {

						startBlinking();
					}
				}
			} else {
				// Adopt service playlist if applicable.
				Playlist newList = audioService.getPlaylist();
				// With no playlist of its own, this page adopts the service's list only when it
				// was started with player type 2, the value this page also sends with every play
				// request.
				if (newList != null
						&& newList.size() > 0
						&& audioService.getPlayerType() == 2) {

					// Only adopt compatible playlists.
					String className = Podcast31886_Episode.this.getClass().getName();
					// The service's playlist is adopted only if it came from this activity class
					// (exact name) or a class whose name contains the recorded fragment.
					if (className.equals(newList.activityClassName)
							|| className.contains(newList.classNameFragment)) {
						playlist = newList;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// We've unbound from the service.
			audioConnected = false;
			audioService = null;

		}
	};

	/** Handle state changes in audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatch to proper event handler.
			String action = intent.getAction();
			if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.STATE");
				int senderType = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.CURRENT_ITEM");
				// Any state broadcast from another player type, for another playlist position, or
				// for a different item than the one shown puts the controls into the idle state.
				// Only a broadcast about the exact track on screen drives the detailed update
				// below.
				if (senderType != 2
						|| playlist == null
						|| currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentItem.isSameAs(playlist.getCurrentItem())) {

					// Reset UI and stop.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}

				// Update UI.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				CacheItem.CacheState cacheState = null;
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlinking();
					// While playing, a stored cache status such as DOWNLOADED is preferred;
					// PLAYING is only the fallback for NONE.
					cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					startBlinking();
					cacheState = CacheItem.CacheState.PAUSED;
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlinking();

					// Show buffering while a file that is not cached is prepared.
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null
								&& item.isRemote()
								&& (cacheService == null || !cacheService.hasFile(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}

				if (cacheState != null) {
					showCacheStatus(cacheState);
				}

				// Update label in case track changed.
				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			} else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Is this position update for our current file?
				String fromFile = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILE");
				if (isCurrentFile(fromFile)) {
					// UI update.
					int position = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// Cache playback position.
					if (cacheService != null) {
						// The broadcast position is also stored so it can be restored the next
						// time this track is shown.
						cacheService.saveProgress(fromFile, position);
					}
				}
			} else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Currently, we ignore this event.
			} else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field; the outer instance's field is compared
				// explicitly.
				int trackIndex = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast31886_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// Shown only while bound to the audio service.
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/** Get cached seek bar display. */
	private SeekBar getSeekBar() {
		// Get and cache reference.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/** Handle state changes in file download service. */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Dispatch to proper event handler.
			String action = intent.getAction();
			if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Is this progress update for our current file?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TOTAL_BYTES", 0L);

					// A total of 0 means the size is unknown. Only the byte count is shown and the
					// progress bar is left as it was.
					if (totalBytes > 0L) {
						String fmt = context.getString(R.string.downloading_x_of_y_bytesize);
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, fmt));
						// Progress and total go through the same conversion so the bar's max and
						// progress use one unit.
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int total = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else {
						String fmt = context.getString(R.string.downloading_x_bytesize);
						String text = TimeFormatter.formatProgress(context, progressBytes, fmt);
						setStatusText(text);
					}

					// Update menu items because caching will have started.
					updateMenuItems();
				}
			} else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Is this cancelled download for our current file?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Update status.
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					// Hide progress bar and update menu items.
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.ERROR".equals(action)) {
				// Is this failed download for our current file?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Update status.
					String errorMessage = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					// Hide progress bar and update menu items.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/** Handle state changes in audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatch to proper event handler.
			String action = intent.getAction();
			if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache file loaded -update menu accordingly.
				String cacheName = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
				if (cacheName != null
						&& (cacheName.equals("audio_cache.dat") || cacheName
								.equals("Podcast31886_cache.dat"))) {

					updateMenuItems();
				}
			} else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Is it for this page?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Sync menu items only -status set by FileDownloader.
					updateMenuItems();
				}
			}
			// Handle if downloaded -update progress bar and menu items.
			else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Is it for this page?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Hide download progress.
					hideDownloadProgress();

					// Update status.
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					// Update cache file.
					if (cacheService != null && playlist != null) {
						// Only update progress if known.
						int progress = -1;
						// -1 means no position is known, and then only the status is stored.
						if (audioService != null) {
							progress = audioService.getPosition();
						}
						if (progress != -1) {
							cacheService.setProgressStatus(
									fromUri, progress, CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			// Handle if deleted -update progress bar and menu items.
			else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED".equals(action)) {
				// Is it for this page?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// "Deleted" stays visible for 4.5 s, then the status is restored from the
						// playback state or, when not playing or paused, from the cache entry.
						handler.postDelayed(
								new Runnable() {
									@Override
									public final void run() {
										if (audioService != null) {
											// Restore audio status, etc.
											if (audioService.isPlaying()) {
												showCacheStatus(CacheItem.CacheState.PLAYING);
											} else if (audioService.isPaused()) {
												showCacheStatus(CacheItem.CacheState.PAUSED);
											} else {
												if (cacheService != null) {
													showCacheStatus(cacheService.getStatus(getCurrentUri()));
												}
											}
										} else {
											if (cacheService != null) {
												showCacheStatus(cacheService.getStatus(getCurrentUri()));
											}
										}

										// Update menus.
										updateMenuItems();
									}
								},
								4500L);
					}

					// Tell the user.
					Toast.makeText(Podcast31886_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			// Handle if cancelled -update progress bar and menu items.
			else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Is it for this page?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Update status.
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			// Handle if error -update progress bar and menu items.
			else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR".equals(action)) {
				// Is it for this page?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// Update status.
					String errorMessage = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					// Update menu items, etc.
					updateMenuItems();
				}
			}
			// Handle status change -update progress bar and menu items.
			else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Is it for this page?
				String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILE");
				if (fromUri != null && fromUri.length() > 0  && fromUri.equals(getCurrentUri())) {
					// Update status.
					String statusName = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must name a CacheItem.CacheState constant; valueOf throws
						// otherwise.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						showCacheStatus(status);

						// Update menu items, etc.
						updateMenuItems();
					}
				}
			}
		}
	}

	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service; get the service instance from the binder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheConnected = true;

			// Update menu items, etc.
			if (cacheService != null) {
				// Start with default cache file.
				cacheService.setCurrent("audio_cache.dat");
				cacheService.mergeAndDelete("Podcast31886_cache.dat");

				// Update menu items, status, etc.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);

						// Restore previous position.
						boolean isRestored = audioService != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex
								&& (audioService.isPlaying() || audioService.isPaused());
						if (!isRestored) {
							restoreSeekPosition(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// We've unbound from the service.
			cacheConnected = false;
			cacheService = null;
		}
	};

	/** Current time blinker instance. */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				// Each tick flips the current time field between visible and invisible.
				currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/** Progress updater. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				// Currently playing or paused?
				if (!audioService.isPlaying() && !audioService.isPaused()) {
					return;
				}

				// Point to the playlist being played?
				boolean isPlaylistPlaying = playlist != null
						&& playlist.isSameAs(audioService.getPlaylist());

				// Currently pointing to the URI being played?
				boolean isCurrentPlaying = isPlaylistPlaying
						&& audioService.trackIndex == trackIndex;

				// Update seek bar.
				if (isCurrentPlaying) {
					// Show seek position.
					int position = audioService.getPosition();
					// Zero or negative positions show as 0 and "0:00".
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reschedule unless done.
				if (audioService.isPlaying()) {
					// The loop ends by itself once playback is no longer playing. Paused or
					// stopped states do not reschedule.
					seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/** Compute a cache status, but do not modify it. */
	private CacheItem.CacheState resolveCacheState(String forUri, CacheItem.CacheState defaultStatus) {
		// Reads the cache status without changing it. With no cache service, or with status NONE,
		// defaultStatus is returned.
		CacheItem.CacheState cacheState;

		// Use cached file status.
		cacheState = cacheService != null ?
				cacheService.getStatus(forUri) : CacheItem.CacheState.NONE;

		// If status not set, use default.
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = defaultStatus;
		}

		return cacheState;
	}

	/**  Style controls to match current theme. */
	private void applyAccentColor(int accentColor) {
		// Get theme colors.
		int color = accentColor;

		// If no accent, but we have a primary, apply that.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));

				// Use computed primary color later.
				textColor = color;
			}
		} else {
			// Use provided accent color later.
			textColor = color;
		}

		// Set play/pause icon colors.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Set text colors.
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(textColor);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(textColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
	}

	/** Start audio service, then bind to it. */
	private void startAudioService(Intent playIntent) {
		// Start the service so it stays around.
		startService(playIntent);

		// Start playing and update the UI.
		if (!audioConnected) {
			// Bind service.
			audioBindPending = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update UI.
			updateSeekBar();
		}
	}

	/** Show a cache status in the status text field. */
	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show no status text.
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/** Show the current cache status of a file. */
	private void refreshCacheStatus(String uri) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(uri));
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		// Set background color for control panels.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		// Set colors based on toolbar.
		applyAccentColor(titleColor);
	}

	/** Check each menu item if it needs to be added. */
	private static void addMenuItemIfAbsent(
			ContextMenu menu, int id, int titleId) {
		// Check presence of each menu item.
		if (menu.findItem(id) == null) {
			// Add menu item.
			menu.add(
					Menu.NONE,
					id,
					Menu.NONE,
					titleId);
		}
	}

	@Override
	public void onBackPressed() {
		// Allow main activity to run.
		finish();

		// Allow device back key to be handled by system.
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// If cache service is available to perform checks...
		if (cacheService != null && playlist != null) {
			// Is the current file cached or not downloadable?
			AudioItem item = playlist.getItem(trackIndex);
			// A missing item, one that cannot be downloaded, or one already in the cache gets just
			// Play, Pause and Stop.
			if (item == null
					|| !item.isRemote()
					|| cacheService.hasFile(getCurrentUri())) {

				// Add a minimal options menu.
				if (audioService == null) {
					// Add Play only.
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(
								menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Add Play.
					if (!isCurrentPlaying() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(
								menu, 15, R.string.audio_context_menu_play);
					}

					// Add Pause.
					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItemIfAbsent(
								menu, 16, R.string.audio_context_menu_pause);
					}

					// Add Stop.
					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(
								menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// Is downloading allowed for this item?
				if (Podcast31886_Episode.cacheEnabled && canDownload(getCurrentUri())) {
					// Add Play and Download menu item.
					addMenuItemIfAbsent(menu, 11,
							R.string.audio_context_menu_download_and_play);

					// Add Download menu item.
					addMenuItemIfAbsent(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
					// Add Cancel Download menu item.
					addMenuItemIfAbsent(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// Is the current URI not locked by another action?
				CacheItem.CacheState status = getCacheStatus(getCurrentUri());
				// Stream is offered only while the URI is not streaming, downloading, downloaded,
				// playing or paused.
				if (status != CacheItem.CacheState.STREAMING
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING
						&& status != CacheItem.CacheState.PAUSED) {

					// Add Stream menu item.
					addMenuItemIfAbsent(menu, 14,
							R.string.audio_context_menu_stream);
				}

				// Is the currently playing track this one?
				if (isCurrentPlaying() && audioService.isPlaying()) {
					// Add Pause menu item.
					addMenuItemIfAbsent(menu, 16,
							R.string.audio_context_menu_pause);
				}

				// Is this track playing or paused?
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					// Add Stop menu item.
					addMenuItemIfAbsent(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				// Add Rewind menu item.
				addMenuItemIfAbsent(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			// Do we have a cache file for this URI?
			if (cacheService.hasFile(getCurrentUri())) {
				// Add Delete menu item.
				addMenuItemIfAbsent(menu, 19,
						R.string.audio_context_menu_delete);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items 11 to 19 are the ids added in onCreateContextMenu. Cases that return true skip the
		// analytics call after the switch. Only Stream, Play and a Download-and-play that found
		// its item use break and reach it.
		switch (item.getItemId()) {
		case 11:	// Download and play.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Display notification on completion or failure.
					int notificationId = NotificationIds.next();
					// Each download gets a fresh notification id, so its completion or failure
					// notice does not replace another's.
					PendingIntent pendingIntent = Podcast31886.createPendingPlay(
							this, playlist, trackIndex, audioItem.title, notificationId);

					// Caching service available? Call directly.
					if (cacheService != null) {
						// Initiate download in background, autoplay when ready.
						cacheService.downloadFile(
								getCurrentUri(),
								false, true, pendingIntent);
					} else {
						// Let the cache service download and play the file.
						Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", true);
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case 12:	// Download.
			if (cacheService != null) {
				// Call directly.
				cacheService.startDownload(getCurrentUri(), false);
			} else {
				// Let the cache service download the file.
				Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:	// Cancel download.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case 14:	// Stream.
			playTrack(PlayMode.STREAM);
			break;
		case 15:	// Play.
			playTrack(playMode);
			break;
		case 16:	// Pause.
			// Pause only affects the service when it is on this track.
			if (isCurrentPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:	// Stop.
			// Stop is sent only when the service holds this page's playlist, even if another track
			// of it is playing.
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case 18:	// Rewind.
			// Service available and playing the list we are pointing to?
			if (isPlaylistPlaying()) {
				// Rewinds whichever track the service is playing. The stored progress of the
				// playlist's current item is reset, and the seek bar is reset only if that is the
				// shown track.
				audioService.seekTo(0);

				// Update cache if appropriate.
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.saveProgress(audioItem.uri, 0);
					}
				}

				// Update seek bar if this is the current track.
				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:	// Delete.
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentUri());
			} else {
				// Schedule deletion via service.
				Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Reached only through a break in the switch above.
		return true;
	}

	/** Current seek bar position. */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title.
		setToolbarTitle(R.string.Podcast31886_activity_title);

		// Inflate the audio controls into their stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the controls layout. Passing NO_ID keeps the id from that
		// layout's own root instead of renaming it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Initialize button listeners.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null){
			registerForContextMenu(buttonsView);
		}

		// See if we have a saved instance state.
		if (savedInstanceState != null) {
			// Resume prior track.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Currently no selected track?
		if (playlist != null && trackIndex == -1) {
			// Any intent values?
			Intent intent = getIntent();
			if (intent != null) {
				// The local trackIndex shadows the field; showTrack sets the field only when the
				// index names a real item.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31886_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Insert a standard ad into a view.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);

		// Volume keys control music playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Manually apply accent color until swatch extracted.
		applyAccentColor(-1);
	}

	/** Show the track given by a new intent. */
	@Override
	public void onNewIntent (Intent intent) {
		// Update intent cached by activity.
		if (intent != null) {
			setIntent(intent);

			// Select a new playlist if available.
			Playlist pl = Podcast31886_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager keeps the current one.
			if (pl != null) {
				this.playlist = pl;
			}

			// Apply track index.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX leaves the shown track unchanged.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/** Title of this activity for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31886_activity_title);
	}

	/** Return analytics type name for an episode sub-page. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/** Synchronize blinker display to play/pause button. */
	private void syncPlaybackState() {
		// Has audio service been allocated?
		if (audioService != null) {
			// Update status icon and button.
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			updatePlayPauseButtons(audioService.isPlaying());

			// Update displays to current state.
			CacheItem.CacheState cacheState = null;
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();
				cacheState = CacheItem.CacheState.PAUSED;
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				// Show buffering while a file that is not cached is prepared.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null
							&& item.isRemote()
							&& (cacheService == null || !cacheService.hasFile(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}

			if (cacheState != null) {
				showCacheStatus(cacheState);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get menu items.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Configure share item.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Index available?
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(
							this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.share:
			// Compose message to share.
			String message = "";
			// With a playlist, subject is replaced by the composed message, and it becomes empty
			// if the track index has no item. The message is "title (artist, album, date) uri";
			// parts that are missing or unparseable are left out, along with the parentheses when
			// none are present.
			String subject = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String text = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String dateText = audioItem.publishedDate;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = dateText != null && dateText.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						text += " (";
						if (hasArtist) {
							text += artist;
							if (hasAlbum) {
								text += ", " + album;
							}
							if (hasDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									long dateVal = date.getTime();
									String dateString = DateUtils.formatDateTime(this, dateVal,
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
									text += ", " + dateString;
								}
							}
						} else if (hasAlbum) {
							text += album;
							if (hasDate) {
								Date date = DateParser.parse(dateText);
								if (date != null) {
									long dateVal = date.getTime();
									String dateString = DateUtils.formatDateTime(this, dateVal,
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
									text += ", " + dateString;
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(dateText);
							if (date != null) {
								long dateVal = date.getTime();
								String dateString = DateUtils.formatDateTime(this, dateVal,
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								text += dateString;
							}
						}
						text += ")";
					}
					text += " ";
					text += audioItem.uri;
					message = text;
				}
				// Without a playlist, the window title is shared.
				subject = message;
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, subject));
			startActivity(sendIntent);
			return true;
		case R.id.preferences:
			Intent prefIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefIntent);
			return true;
		case R.id.rewind:
			// Service available and playing the list we are pointing to?
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);

				// Update cache if appropriate.
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.saveProgress(audioItem.uri, 0);
					}
				}

				// Update seek bar if this is the current track.
				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.startDownload(getCurrentUri(), false);
			} else {
				// Let the cache service download the file.
				Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
				intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentUri());
			} else {
				// Schedule deletion via service.
				Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable or disable the goto track item as needed.
		if (gotoTrackItem != null) {
			// Point to the playlist being played?
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean enabled = true;
				// Goto Current Track is shown only when the service plays this playlist, the
				// playlist has a current index, and that index is not the shown track.
				if (!isPlaylistPlaying
						|| currentIndex == -1
						|| currentIndex == trackIndex) {
					enabled = false;
				}

				// Update option state.
				gotoTrackItem.setVisible(enabled);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download, Cancel and Delete are hidden unless caching is enabled and both the cache
		// service and a playlist are present.
		if (Podcast31886_Episode.cacheEnabled && cacheService != null && playlist != null) {
			// Is the current file downloadable and not cached?
			boolean isDownloadable = false;
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {
				isDownloadable = !cacheService.hasFile(currentUri);
			}

			// Enable or disable download item as needed.
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentUri));
			}

			// Enable or disable cancel download item as needed.
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
			}

			// Enable or disable delete item as needed.
			if (deleteItem != null) {
				deleteItem.setVisible(!isDownloadable && cacheService.hasFile(getCurrentUri()));
			}
		} else {
			// Indicate file is not downloadable.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			// Indicate file is not downloadable.
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			// Indicate file is not downloadable.
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);

		// Save current track index for later use.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/** Show the track at the given index of the playlist. */
	private void showTrack(int trackIndex) {
		// Valid playlist?
		if (playlist != null) {
			// Valid track index?
			AudioItem item = playlist.getItem(trackIndex);
			// An index with no item is ignored, and trackIndex keeps its old value.
			if (item != null) {
				// Stash the track index.
				this.trackIndex = trackIndex;

				// Get item description.
				String title = item.title;
				String description = item.description;
				String dateText = "";
				// Dates that parse are shown relative to now (for example "5 min. ago"). Text that
				// does not parse is shown as it is.
				if (item.publishedDate != null && item.publishedDate.length() > 0) {
					Date date = DateParser.parse(item.publishedDate);
					Date now = new Date();
					if (date != null) {
						dateText =
								DateUtils.getRelativeTimeSpanString(
										date.getTime(),
										now.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE |
												DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.publishedDate;
					}
				}
				String artist = "";

				// Show item in UI fields.
				TextView titleField = (TextView) findViewById(R.id.title_text);
				if (titleField != null) {
					titleField.setText(title);
				}
				TextView trackField = (TextView) findViewById(R.id.track_text);
				// The label counts from 1: index 0 of a 12-item list shows "1 of 12".
				if (trackIndex != -1 && playlist != null) {
					String text = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (trackField != null) {
						trackField.setText(text);
						trackField.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackField != null) {
						trackField.setVisibility(View.GONE);
					}
				}
				TextView dateField = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateField != null) {
						dateField.setText(dateText);
						dateField.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateField != null) {
						dateField.setVisibility(View.GONE);
					}
				}
				TextView descriptionField = (TextView) findViewById(R.id.description_text);
				if (descriptionField != null) {
					if (description == null) {
						descriptionField.setText(getString(R.string.no_description));
					} else {
						descriptionField.setText(description);
					}
				}
				TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
				View artistRule = findViewById(R.id.artist_line);
				TextView artistField = (TextView) findViewById(R.id.artist_text);
				boolean hasArtist = artist != null && artist.length() > 0;
				if (hasArtist) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistField != null) {
						artistField.setText(artist);
						artistField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.GONE);
					}
					if (artistField != null) {
						artistField.setVisibility(View.GONE);
					}
				}
				// Show cache status.
				refreshCacheStatus(item.uri);

				// Hide progress bar on toggle to a new file if not currently downloading.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Attempt to restore last play position.
				restoreSeekPosition(item.uri);

				// Show track duration.
				if (item.duration > 0) {
					String durationText = TimeFormatter.formatDuration(item.duration);
					setTotalTime(durationText);

					// Set max seek bar value.
					if (getSeekBar() != null) {
						// The item duration is in seconds and the seek bar works in the service's
						// millisecond positions. For example, a duration of 95 gives a max of
						// 95000.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Update menu items.
				updateGotoTrackItem();
				updateMenuItems();

				// Synchronize playback state with the UI.
				syncPlaybackState();
			}
		}
	}

	/** Hide the download progress. */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/** Restore the cached seek position for a file. */
	private void restoreSeekPosition(String uri) {
		// Skip if no cache service available.
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/** Synchronize audio UI to current service and current playlist item. */
	private void updateSeekBar() {
		// Initialize seek bar from service if displayed track is current.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlaylistPlaying = playlist != null
					&& playlist.isSameAs(audioService.getPlaylist());
			final boolean isCurrentPlaying = isPlaylistPlaying
					&& audioService.trackIndex == trackIndex;
			// Live duration and position are used only when the service can seek and is on this
			// exact track. Otherwise the cached position for the shown item is used, or 0.
			if (audioService.isPrepared() && isCurrentPlaying) {
				seekBar.setMax(audioService.getDuration());

				// Show seek position.
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Show duration.
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatTime(duration));
				} else {
					setTotalTime("0:00");
				}

				// Update again if playing.
				if (audioService.isPlaying()) {
					// Starts the one-second progressUpdater loop, which reschedules itself while
					// playing.
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				// Get currently selected item in this activity, if available.
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				// Attempt to restore position from local cache.
				if (cacheService != null && audioItem != null) {
					int position = cacheService.getProgress(audioItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is installed again on every call, replacing any earlier one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are acted on. The service seeks only if it is on this track,
					// but the position is saved for the shown URI either way, so a later play
					// starts there.
					if (fromUser) {
						if (audioService != null) {
							// Point to the playlist being played?
							boolean isPlaylistPlaying = playlist != null
									&& playlist.isSameAs(audioService.getPlaylist());
							boolean isCurrentPlaying = isPlaylistPlaying
									&& audioService.trackIndex == trackIndex;
							if (isCurrentPlaying) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));

							// Also cache the position.
							if (cacheService != null) {
								cacheService.saveProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Show pause button only while this track is playing.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentPlaying);
		}
	}

	/** Reset the seek bar and current time field. */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Show the current track, bind services and register receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Cache playlist if not yet populated.
		if (playlist == null) {
			playlist = Podcast31886_PlaylistManager.getCurrentPlaylist();
		}

		// Lookup display index?
		if (playlist != null) {
			// Index already selected?
			int trackIndex = -1;
			// An index already held (from saved state or an earlier start) wins over the launching
			// intent's TRACK_INDEX.
			if (this.trackIndex != -1) {
				// Restore saved instance.
				trackIndex= this.trackIndex;
				showTrack(trackIndex);
			} else {
				// Intent values?
				Intent intent = getIntent();
				if (intent != null) {
					// Restore extras.
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Set correct play mode, as preference might have changed.
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind audio service to support context menu for currently displayed Uri.
		if (!audioConnected && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind cache service to support context menu for currently displayed Uri.
		if (!cacheConnected && !cacheBindPending) {
			// The cache service is started so it survives unbinding, then bound for direct calls.
			// audioBindPending and cacheBindPending stop a second bind while the first is still
			// connecting.
			cacheBindPending = true;

			// Start the service so it stays around.
			Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);

			// Now bind to it to get updates.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheConnected && cacheService != null) {
			// Start with default cache file.
			cacheService.setCurrent("audio_cache.dat");
			cacheService.mergeAndDelete("Podcast31886_cache.dat");
		}

		// Register broadcast receivers for inbound intents.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioReceiver,
						filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						downloaderReceiver,
						filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED");
			filter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(
						cacheReceiver,
						filter);
			}
		}

		// Update time on controls that will be visible.
		updateSeekBar();
	}

	/** Update total time field. */
	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/** Update status text field. */
	private void setStatusText(String statusText) {
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}

	/**
	 * Unbind services and unregister receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Persist cache.
		AudioCacheService.requestSave(this, cacheService);

		// Unbind service callback instances from this process.
		if (audioConnected || audioBindPending) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheConnected || cacheBindPending) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// On shutdown, unregister the broadcast receivers.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Release child view references early.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reload ad banner.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	/** Update visibility of the cache menu items. */
	private void updateMenuItems() {
		// Made changes? Redraw menu.
		boolean changed = false;

		if (cacheService != null && playlist != null) {
			// Is downloadable and not cached?
			String currentUri = getCurrentUri();
			boolean isDownloadable = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote()) {
				isDownloadable = !cacheService.hasFile(currentUri);
			}

			// Update visibility of download menu item.
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean enabled = isDownloadable && canDownload(currentUri);
				if (isVisible != enabled) {
					downloadItem.setVisible(enabled);
					changed = true;
				}
			}

			// Update visibility of cancel download menu item.
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the status is DOWNLOADING; a queued download
				// does not count.
				boolean enabled = isDownloadable && isDownloading(currentUri);
				if (isVisible != enabled) {
					cancelDownloadItem.setVisible(enabled);
					changed = true;
				}
			}

			// Update visibility of delete menu item.
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean enabled = !isDownloadable && cacheService.hasFile(getCurrentUri());
				if (isVisible != enabled) {
					deleteItem.setVisible(enabled);
					changed = true;
				}
			}
		} else {
			// Update visibility of download menu item.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}

			// Update visibility of cancel menu item.
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}

			// Update visibility of delete menu item.
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		// Redraw menu if changed.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/** Update current time field. */
	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/** Set the layout of this activity. */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/** Check if playlist is playing. */
	private boolean isPlaylistPlaying() {
		// Point to the playlist being played?
		return (audioService != null)
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/** Show either the play or the pause button. */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// View caching.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Container clicks act like the visible button.
		if (buttonsView != null) {
			// A click on the container does what the visible button does: pause while playing,
			// otherwise play.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		// Toggle visibility of button widget.
		if (playButton != null ) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/** Check if URI is being downloaded. */
	private boolean isDownloading(String fromUri) {
		boolean isDownloading = false;
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(fromUri);
			isDownloading = (status == CacheItem.CacheState.DOWNLOADING);
		}
		return isDownloading;
	}

	/** Check if current track is pointed to by current playlist index. */
	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, not the service's trackIndex as
		// isCurrentPlaying does.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/** Check if URI is queued or downloading. */
	private boolean isQueuedOrDownloading(String fromUri) {
		boolean isQueuedOrDownloading = false;
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(fromUri);
			isQueuedOrDownloading = (status == CacheItem.CacheState.QUEUED
					|| status == CacheItem.CacheState.DOWNLOADING);
		}
		return isQueuedOrDownloading;
	}

	/** Check if current file is the one in the audio service. */
	private boolean isCurrentPlaying() {
		boolean isPlaylistPlaying = audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
		// True only when the service holds an equal playlist and sits on the shown index.
		return isPlaylistPlaying && audioService.trackIndex == trackIndex;
	}

	/** Get current URI being pointed to. */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// An empty string means there is no current item. isCurrentFile and every receiver check
		// reject empty URIs, so broadcasts never match when nothing is shown.
		return "";
	}

	/** Check if URI is the current file. */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Return true if the file is not already queued, downloading, downloaded or playing.
	 */
	private boolean canDownload(String fromUri) {
		if (cacheService != null) {
			CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
			// False whenever the cache service is unbound. PAUSED, STREAMING and other states
			// still allow a download.
			return cacheState != CacheItem.CacheState.QUEUED
					&& cacheState != CacheItem.CacheState.DOWNLOADING
					&& cacheState != CacheItem.CacheState.DOWNLOADED
					&& cacheState != CacheItem.CacheState.PLAYING;
		}
		return false;
	}

	/** Get cache status for a file. */
	private CacheItem.CacheState getCacheStatus(String uri) {
		if (cacheService != null) {
			return cacheService.getStatus(uri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/** Show Goto Current Track only when another track of this playlist is current. */
	private void updateGotoTrackItem() {

		if (gotoTrackItem != null) {
			// Is Goto Current Track visible?
			boolean isEnabled = gotoTrackItem.isVisible();

			// Point to the playlist being played?
			boolean enable = false;
			// Shown only when the service plays this playlist and its current track is not the one
			// on screen.
			if (audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying()
					&& !isCurrentTrack()) {

				enable = true;
			}

			// Update option state.
			if (isEnabled != enable) {
				gotoTrackItem.setVisible(enable);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/** Pause playback of the current track. */
	private void pausePlayback() {
		// Only the track the service is on can be paused. The cache status is set to PAUSED before
		// the PAUSE intent is sent.
		if (isCurrentPlaying()) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	/** Play track at index of current playlist, if it is populated. */
	private void playTrack(PlayMode playMode) {
		// Order of choice: a downloaded or cached item plays locally, external items do nothing,
		// a file in the cache plays from it, STREAM mode and live streams stream, and otherwise
		// the file is downloaded if canDownload allows it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hand the playlist to the audio service.
			if (audioService != null) {
				// The service is given this page's playlist and player type 2 before the play
				// intent is sent. The TRACK_INDEX extra is then read against this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUpdatesEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					// Play local file.
					Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
					// Play starts at the seek bar's position, which may be the stored position
					// restored by showTrack. The same value is saved to the cache so it is kept
					// even if the service stops.
					int seekTo = getSeekPosition();
					intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO", seekTo);

					// Preset the cache file position in case service is stopped.
					CacheItem.CacheState cachedStatus = CacheItem.CacheState.PLAYING;
					if (cacheService != null) {
						cacheService.saveProgress(item.uri, seekTo);
					}
					showCacheStatus(cachedStatus);

					startAudioService(intent);
				}
				else if (!item.isRemote()) {
					// Nothing to do for external items.
				}
				else if (cacheService != null) {
					if (cacheService.hasFile(item.uri)) {
						// Play the cached file.
						Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO", seekTo);

						// Apply latest position in case service is stopped.
						cacheService.saveProgress(item.uri, seekTo);
						// When the service is currently streaming this same file, the status stays
						// STREAMING even though a cached copy exists. Otherwise it is PLAYING.
						CacheItem.CacheState cachedStatus =
								audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						showCacheStatus(cachedStatus);

						startAudioService(intent);
					} else if (playMode == PlayMode.STREAM || item.isStreamOnly()) {
						// Stream the file.
						Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO", seekTo);

						// Apply latest position in case service is stopped.
						cacheService.saveProgress(item.uri, seekTo);
						// When the service is already playing this file from local storage, the
						// status is PLAYING rather than STREAMING.
						CacheItem.CacheState cachedStatus =
								audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache()
										? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
						showCacheStatus(cachedStatus);

						startAudioService(intent);
					} else if (canDownload(item.uri)) {
						// Start downloading the file.
						String fromUri = item.uri;
						if (fromUri != null && fromUri.length() > 0) {
							boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
							if (!externalStorageAvailable) {
								Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							} else {
								// The current seek position is saved before the download starts.
								cacheService.saveProgress(item.uri, getSeekPosition());
								if (!cacheService.startDownload(fromUri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				else {
					// Unable to access caching service.
					Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/** Stop the blinker and show the current time field steadily (any state but paused). */
	private void stopBlinking() {
		// The blinker stops only after setCurrentTime has cached the time field, and that field is
		// then left visible.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/** Start the blinker: the current time field blinks while paused. */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/** Whether the parent activity can be reached. */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/** Return an array of class names of parent activities. */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity candidates come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Indicate that this is a detail activity. */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Use the toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Disable handling of custom window color. */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
