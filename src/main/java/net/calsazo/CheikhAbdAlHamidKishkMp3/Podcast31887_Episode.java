/*
 * Shows one podcast episode taken from a shared playlist, with play, pause and seek controls and
 * download, delete and share actions. onStart resolves the playlist and the displayed track index,
 * binds an audio playback service and an audio cache service, and registers three local broadcast
 * receivers. The two service connections align the local playlist with the service's list, and the
 * receivers keep buttons, seek bar, status text and menu items in step with playback, cache and
 * download events. The fields playlist, currentTrack, audioService and cacheService are shared by
 * all these paths. onStop saves the cache, unbinds both services and unregisters the receivers, so
 * each start rebuilds that wiring.
 */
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
 * Detail screen for a single playlist entry. The entry is chosen by currentTrack, an index into
 * playlist. Every UI update first checks that an event concerns this index or its URI, because
 * both services also report on other tracks and on other players.
 */
public class Podcast31887_Episode extends AndromoActivity {

    /**
     * Reads the playMode field when the click happens, not when the listener is built. A play mode
     * reloaded from preferences in onStart therefore applies to the next tap.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            playTrack(playMode);
        }
    }

    /**
     * Delegates to pausePlayback. That method sends nothing unless the service holds this playlist
     * and is positioned on the displayed track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Runs when bindService from onStart or startAndBind completes. It stores the service, wires
     * the seek bar, and then reconciles the local playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service ) {
            // The binder carries a reference to the service. If get() yields null, the whole block
            // is skipped and serviceBound stays false, so later calls keep treating the player as
            // unbound.
            audioService = (AudioService) ( (ServiceBinder)service ).serviceReference.get();
            if ( audioService != null ) {
                serviceBound = true;

                // setup seek bar progress handling
                setupSeekBar();

                // update local playlist from service
                if (playlist != null) {
                    // A local playlist exists, so the service's list is compared with it before
                    // either one replaces the other.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // On a match the local list is swapped for the service's instance. Both
                        // then read the same current index and playback state, which
                        // isCurrentTrack and the goto menu item depend on.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else {
                            // The local list is pushed only when the service is not preparing,
                            // playing or paused. Playback started from another list is left
                            // running, and this screen then treats its own list as not playing.
                            if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                    (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                    (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                                // service playlist is idle, so we just overwrite it
                                audioService.setPlaylist(playlist);
                                // Tags the service's list with player type 2. The state receiver
                                // and the null-playlist branch below accept only this value.
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // service has no playlist, so we just overwrite it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // update menu
                    supportInvalidateOptionsMenu();

                    // Coming back to a track that is paused in the service restarts the blinking
                    // time display. Three things must all hold: the displayed index equals the
                    // playlist's current index, the service is paused, and the service's current
                    // item matches.
                    if (audioService != null) {
                        if ((playlist.getCurrentIndex() == currentTrack) &&
                                (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if ((currentItem != null) &&
                                    currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinker();
                            }
                        }
                    }
                } else { // playlist is null
                    // grab from service
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no local playlist, the service's list is adopted only if it belongs to
                    // player type 2. Its activityClassName must also equal this class name, or
                    // this class name must contain its classNameFragment. Otherwise this screen stays
                    // empty.
                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
                        if (audioService.getPlayerType() == 2) {
                            // getClass().getName() gives the fully qualified class name, so the
                            // match is against the full name or the fragment the playlist carries.
                            String className = getClass().getName();
                            if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
                                playlist = servicePlaylist;
                                // Shows the service's current track, so a screen opened with no
                                // playlist of its own still shows what is playing.
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            // Only the connection flags are cleared here. playerBindPending stays set, so onStop
            // still calls unbindService and onStart does not issue a second bind meanwhile.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives playback broadcasts from the audio service through the local broadcast manager. It
     * is registered in onStart and removed in onStop, so it only acts while the screen is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED".equals(action)) {
                // get player state
                String extraState = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.STATE");
                // The default of 0 means a broadcast without a player type never passes the type-2
                // check and falls into the reset branch.
                int extraPlayer = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.CURRENT_ITEM");
                // State is applied only for player type 2, and only when the service's item is the
                // displayed track, judged by index and by item identity. Any other broadcast
                // resets the displayed controls to a stopped look.
                if ((extraPlayer == 2)
                        && (playlist != null)
                        && (audioItem != null)
                        && (playlist.getCurrentIndex() == currentTrack)
                        && (audioItem.isSameAs(playlist.getCurrentItem()))) {
                    // update play state
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(extraState));

                    // Only a Playing broadcast can change which track the service is on, so only
                    // then is the goto menu item rechecked.
                    if (AudioService.PlaybackState.valueOf(extraState) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // any other player state and any other track is playing
                    // reset seek bar progress to zero
                    resetProgress();

                    // show stopped state icon
                    updatePlayButtons(false);

                    stopBlinker();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // get cache file name
                String extraFile = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILE");
                // isCurrentFile rejects null and empty names, so a position update without a file
                // extra is ignored.
                if (isCurrentFile(extraFile)) {
                    // get play position
                    int position = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // The position goes straight into the seek bar. setupSeekBar sets the
                        // bar's maximum from the service duration, so both use the same units.
                        seekBar.setProgress(position);

                        // show current time
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    // track progress in cache
                    if (cacheService != null) {
                        // Each position update is also stored in the cache. Reopening the track
                        // later restores the bar through restoreProgress and starts playback there
                        // through getSeekPosition.
                        cacheService.saveProgress(extraFile, position);
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // get track index
                int trackIndex = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", -1);

                // A missing index reads as -1. loadTrack changes nothing unless the playlist
                // returns an item for the index.
                if (trackIndex != currentTrack) {
                    // load displayed track
                    loadTrack(trackIndex);
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Status is shown only while the audio service is bound, so an error that
                    // arrives after a disconnect leaves the label alone.
                    setCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. Almost every branch acts only when the broadcast URI
     * equals getCurrentUri, so events for other episodes are dropped.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED".equals(action)) {
                // get data store file name
                String dataFileName = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                if (dataFileName != null) {
                    // These are the two data files this screen hands to the cache in onStart and
                    // in the cache connection. Loads of other files do not touch the menu.
                    if (dataFileName.equals("audio_cache.dat") ||
                            dataFileName.equals("Podcast31887_cache.dat")) {
                        // refresh buttons
                        refreshMenuItems();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // get original file uri
                String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                // The empty-string check matters because getCurrentUri returns "" when no track is
                // loaded. Without it, an empty URI would match and refresh menus for nothing.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // refresh menu
                        refreshMenuItems();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // get original file uri
                String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // hide progress UI if present
                        hideDownloadProgress();

                        // refresh menu
                        refreshMenuItems();

                        // change cache state
                        setCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        // The finished file is recorded as DOWNLOADED. If the audio service is
                        // bound, its current position is saved along with the status.
                        CacheItem.CacheState autoPlayState = CacheItem.CacheState.DOWNLOADED;

                        if (cacheService != null) {
                            if (playlist != null) {
                                // get position of active service
                                int position = -1;
                                // position stays -1 when no audio service is bound, which selects
                                // the status-only call below.
                                if (audioService != null) {
                                    position = audioService.getPosition();
                                }

                                // check if position has been set
                                if (position != -1) {
                                    cacheService.setProgressStatus(fromUri, position, autoPlayState);
                                } else {
                                    cacheService.setStatus(fromUri, autoPlayState);
                                }
                            }
                        }
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED".equals(action)) {
                // get original file uri
                String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // set deleted status
                        showStatus(context.getString(R.string.status_deleted));

                        // delay reset of status
                        if (handler != null) {
                            // The deleted message stays up for 4500 ms. Then the label is rebuilt
                            // from the player state (playing, paused) or, failing that, from the
                            // cache status, and the menu items are refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    // get service state
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setCacheStatus(cacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                    // refresh buttons
                                    refreshMenuItems();
                                }
                            }, 4500L);
                        }

                        // The toast appears at once, while the status text reverts only after the
                        // delayed runnable above.
                        Toast.makeText(Podcast31887_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // get original file uri
                String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // change cache status
                        setCacheStatus(CacheItem.CacheState.CANCELLED);

                        // refresh buttons
                        refreshMenuItems();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // get original file uri
                String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // get error message if present
                        String errorMessage = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                        // A message from the service takes precedence over the generic ERROR
                        // label. Both branches still refresh the menu.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            // change cache status
                            setCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        // refresh buttons
                        refreshMenuItems();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // get file name
                String file = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILE");
                if ((file != null) && (file.length() > 0)) {
                    // check for currently displayed track
                    if (file.equals(getCurrentUri())) {
                        // get new status
                        String status = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.STATUS");
                        if (status != null) {
                            // valueOf throws IllegalArgumentException if the status text is not a
                            // CacheState constant name.
                            CacheItem.CacheState currentState = CacheItem.CacheState.valueOf(status);

                            // update status display
                            setCacheStatus(currentState);

                            // refresh buttons
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives download progress from the file downloader and drives the status text and the
     * download ProgressBar for the displayed episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // get original file uri
                String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // get progress numbers
                        long offset = intent.getLongExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PROGRESS_BYTES", 0L);
                        // A total of 0 (also the default when the extra is missing) means the
                        // length is unknown, so only the byte count is shown and the bar is left
                        // alone.
                        long total = intent.getLongExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TOTAL_BYTES", 0L);

                        // anything to progress on?
                        if (total > 0L) {
                            // set status
                            showStatus(TimeFormatter.formatProgress(context, offset, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // The bar is looked up lazily and cached. hideDownloadProgress uses
                            // the same field.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            // make progress visible
                            if (downloadProgress != null) {
                                // get progress sizes
                                int progress = TimeFormatter.toProgressValue(offset);
                                // ProgressBar takes int values, so offset and total both go
                                // through the same TimeFormatter.toProgressValue conversion before
                                // setMax and setProgress.
                                int progressMax = TimeFormatter.toProgressValue(total);

                                // set progress size
                                downloadProgress.setMax(progressMax);

                                // set progress offset
                                downloadProgress.setProgress(progress);

                                // set progress visibility
                                if (progress < progressMax) {
                                    downloadProgress.setVisibility(View.VISIBLE);
                                } else {
                                    downloadProgress.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // show progress without total length
                            showStatus(TimeFormatter.formatProgress(context, offset, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // refresh buttons
                        refreshMenuItems();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // get original file uri
                final String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // get error message if present
                        String errorMessage = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // set status
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            // change download state
                            setCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        // hide progress if visible
                        hideDownloadProgress();

                        // refresh UI
                        refreshMenuItems();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get original file uri
                final String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentUri())) {
                        // change cache status
                        setCacheStatus(CacheItem.CacheState.CANCELLED);

                        // hide progress if visible
                        hideDownloadProgress();

                        // refresh buttons
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Static and shared by all instances. isParentReachable passes it this activity to decide
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean downloadEnabled;

    /**
     * Toolbar background colour received in onToolbarSwatchReady and copied onto the header
     * layouts.
     */
    private int toolbarColor;

    /**
     * Toggled by the blinker runnable on each tick. It is the visibility the time label gets on
     * the next tick.
     */
    private boolean textBlinkVisible;

    /**
     * Menu item references are filled in onCreateOptionsMenu and stay null until the menu exists.
     * Every method that touches them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Colour used for the play and pause icons and the time and text labels. applyTint overwrites
     * it.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Container around both buttons. updatePlayButtons swaps its click listener so a tap anywhere
     * in it plays or pauses to match the visible icon.
     */
    private View buttonsView;
    private ProgressBar downloadProgress;

    // layout
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    // track index of the currently loaded episode
    private int currentTrack = -1;

    // play mode for clicking the view
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, so the
     * delayed status reset runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // audio service state
    private boolean serviceBound;
    /**
     * Set when bindService is issued and cleared only in onStop. It stops onStart and startAndBind
     * from binding a second time before the connection callback arrives.
     */
    private boolean playerBindPending;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    // the cache service bind states
    private boolean cacheBound;
    /**
     * Counterpart of playerBindPending for the cache service connection.
     */
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // toggles the visibility of the current time text
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // switch visibility status
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    // this is the broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from Podcast31887_PlaylistManager, or replaced by the audio service's own instance
     * when the two match. It is null until onStart, onNewIntent or the service connection sets it.
     */
    private Playlist playlist;

    /**
     * While false, the share item is removed from the options menu in onCreateOptionsMenu.
     */
    private boolean showShareItem = false;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks up the seek bar once and caches it. onStop clears the field, so the next call looks it
     * up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache's view of the file over the default. For example, with PLAYING as the
     * default, a cache status of DOWNLOADED is shown, while NONE, or an unbound cache, gives
     * PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(
            String keyPath,
            CacheItem.CacheState defaultState) {
        // check if cache has a better match
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(keyPath);
        }

        if (state != CacheItem.CacheState.NONE) {
            return state;
        }

        return defaultState;
    }

    /**
     * 0xffffffff is the signal to take the tint from the toolbar theme attribute. If that
     * attribute is absent, the previous tintColor is kept. Any other value is used as given.
     */
    private void applyTint(int tintColorValue) {
        if (tintColorValue == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int active = ThemeUtils.getThemeColor(this, toolbarTheme);
                tintColor = ThemeUtils.getTintColor(active);
            }
        } else {
            tintColor = tintColorValue;
        }

        // get play image
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // get pause image
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // get text views
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Lazily finds the current-time label. The blinker and stopBlinker use the same cached field,
     * so they do nothing until this has run once.
     */
    private void setCurrentTime(String text) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( text );
        }
    }

    /**
     * startService comes first so the service keeps running on its own when the activity later
     * unbinds. A bind is issued only if none exists. When already bound, the seek bar is wired at
     * once, since onServiceConnected will not fire again.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            playerBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            // setup seek bar progress handling
            setupSeekBar();
        }
    }

    /**
     * Skips an id already in the menu, so a menu that reaches the same add call twice does not get
     * duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        MenuItem item = menu.findItem(id);
        if ( item == null ) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    /**
     * STOPPED and READY are shown as an empty label. Every other state shows its own label text.
     */
    private void setCacheStatus(CacheItem.CacheState currentState) {
        // set status
        if ( statusView == null ) {
            statusView = (TextView) findViewById( R.id.status_text );
        }
        if ( statusView != null ) {
            if ((currentState == CacheItem.CacheState.STOPPED) ||
                    (currentState == CacheItem.CacheState.READY)) {
                // don't show these at the initial ui state
                statusView.setText("");
            } else {
                statusView.setText( currentState.getLabel(this) );
            }
        }
    }

    /**
     * Free-text counterpart of setCacheStatus, used for download progress, errors, buffering and
     * the deleted message.
     */
    private void showStatus(String text) {
        if ( statusView == null ) {
            statusView = (TextView) findViewById( R.id.status_text );
        }
        if ( statusView != null ) {
            statusView.setText( text );
        }
    }

    /**
     * Chooses how to play the displayed track. Local or bundled files play directly. Remote files
     * that are cached play from the cache. Uncached remote files stream in STREAM mode and are
     * downloaded first in any other mode. Live streams always stream.
     */
    private void playTrack(PlayMode playMode) {
        // check if current track exists
        if ( (playlist != null) && playlist.isValidIndex(currentTrack) ) {
            // The playlist is handed to the service before any play intent is sent, so the
            // TRACK_INDEX extra refers to this list.
            if ( audioService != null ) {
                // update playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUpdatesEnabled(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if ( item != null ) {
                // Files on the device or bundled with the app skip the cache checks and play at
                // once from the current seek bar position.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);

                    // The seek bar holds either restored cache progress or a position the user
                    // dragged to, so playback resumes there.
                    int seekToValue = getSeekPosition();
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO", seekToValue);

                    // remember the start position
                    if (cacheService != null) {
                        cacheService.saveProgress(item.uri, seekToValue);
                    }

                    // show playing status
                    setCacheStatus(CacheItem.CacheState.PLAYING);

                    // do it
                    startAndBind(intent);
                } else {
                    if (item.isRemote()) {
                        if (cacheService != null) {
                            // A remote file already downloaded plays from the cache. The label
                            // shows STREAMING only if the service is already streaming this same
                            // file.
                            if (cacheService.hasFile(item.uri)) {
                                // audio contents are downloaded to local file
                                Intent intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);

                                int seekToValue = getSeekPosition();
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO", seekToValue);

                                // remember the start position
                                cacheService.saveProgress(item.uri, seekToValue);
                                setCacheStatus(((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                                // do it
                                startAndBind(intent);
                            } else {
                                // Remote and not cached: STREAM mode, or an item marked
                                // stream-only, plays over the network straight away.
                                if (playMode == PlayMode.STREAM || item.isStreamOnly()) {
                                    Intent intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", currentTrack);
                                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);

                                    int seekToValue = getSeekPosition();
                                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO", seekToValue);

                                    // remember the start position
                                    cacheService.saveProgress(item.uri, seekToValue);

                                    // show streaming status
                                    setCacheStatus(((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                                    // do it
                                    startAndBind(intent);
                                } else {
                                    // check if file can be downloaded
                                    if (isDownloadable(item.uri)) {
                                        // download sound file first
                                        String fromUri = item.uri;
                                        if ((fromUri != null) && (fromUri.length() > 0)) {
                                            // check if external storage is available
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                // remember the start position
                                                cacheService.saveProgress(item.uri, getSeekPosition());

                                                // start download
                                                if (!cacheService.startDownload(fromUri, true)) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A remote track cannot be played by any branch here unless the cache
                            // service is bound, so the user is told instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its state and whichever track it is
     * on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Also requires the service to be on the displayed track. It does not check that audio is
     * actually playing, so a paused or stopped track on the same list counts.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack);
    }

    /**
     * The PAUSED status is written to the cache before the PAUSE intent goes out, so cache
     * listeners see the change even if the service is slow to react.
     */
    private void pausePlayback() {
        // check if this is the current playlist
        if ( (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack)) ) {
            // notify cache about pause
            if ( cacheService != null ) {
                cacheService.setStatus( getCurrentUri(), CacheItem.CacheState.PAUSED );
            }

            final Intent intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
            startService( intent );
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int seekToValue = 0;
        if (getSeekBar() != null) {
            seekToValue = seekBar.getProgress();
        }

        return seekToValue;
    }

    /**
     * Only an active DOWNLOADING status counts. A QUEUED file returns false here.
     */
    private boolean isDownloading(String filePath) {
        if ( cacheService == null ) {
            return false;
        }

        return cacheService.getStatus(filePath) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE is the result when the cache is unbound, which resolveCacheState also treats as "no
     * information".
     */
    private CacheItem.CacheState getCachedState(String filePath) {
        if ( cacheService != null ) {
            return cacheService.getStatus(filePath);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns "" when there is no playlist or the index has no item. Callers compare broadcast
     * URIs against this only after rejecting empty ones.
     */
    private String getCurrentUri() {
        if ( playlist != null ) {
            AudioItem item = playlist.getItem( currentTrack );
            if ( item != null ) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * True when the displayed index is the playlist's own current index. updateGotoItem uses it to
     * hide the goto item on the playing track.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == currentTrack);
    }

    /**
     * Null or empty names never match, even when getCurrentUri is also "".
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentUri());
    }

    /**
     * Any state except the four listed counts as downloadable, including NONE, ERROR and
     * CANCELLED, so a failed or cancelled download can be retried. An unbound cache gives false.
     */
    private boolean isDownloadable(String filePath) {
        if ( cacheService == null ) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getStatus(filePath);
        return (state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING) &&
                (state != CacheItem.CacheState.DOWNLOADED) &&
                (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Covers both waiting and active downloads. The context menu and onPrepareOptionsMenu use it
     * to offer cancel.
     */
    private boolean isQueued(String filePath) {
        if ( cacheService == null ) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getStatus(filePath);
        return (state == CacheItem.CacheState.QUEUED) ||
                (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Exactly one of play and pause is visible. Each view is looked up lazily, and any that is
     * absent is skipped.
     */
    private void updatePlayButtons(boolean isAudioPlaying) {
        // update play image
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }

        // update pause image
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }

        if ( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }

        if ( buttonsView != null ) {
            buttonsView.setOnClickListener( isAudioPlaying ? pauseClickListener : playClickListener );
        }

        if ( playButton != null ) {
            playButton.setVisibility( isAudioPlaying ? View.GONE : View.VISIBLE );
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility( isAudioPlaying ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Uses the cached seek bar field, looking it up first if needed, and shows 0:00.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null ) {
            seekBar.setProgress( 0 );
        }

        // reset current time
        setCurrentTime( "0:00" );
    }

    /**
     * Maps a broadcast playback state onto the controls. Playing also restarts seek bar tracking,
     * Paused starts blinking, and Stopped resets progress. Preparing shows buffering only for a
     * remote file the cache does not hold.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updatePlayButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinker();
            setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinker();
            setCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinker();
            setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinker();

            // show buffering status for remote files that are not cached
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if ((item != null) && item.isRemote()) {
                    if ((cacheService == null) || !cacheService.hasFile(item.uri)) {
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Same state mapping as onPlaybackStateChanged, but it reads the state from the bound service.
     * loadTrack calls it so a newly shown track reflects current playback. It does nothing while
     * the service is unbound.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinker();
                setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinker();
                setCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinker();
                setCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinker();

                // show buffering status for remote files that are not cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if ((item != null) && item.isRemote()) {
                        if ((cacheService == null) || !cacheService.hasFile(item.uri)) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call and fills it from the service position when the
     * service is prepared on this track, or else from the cache's saved progress. It then installs
     * the drag listener and sets the buttons.
     */
    private void setupSeekBar() {
        // setup seek bar progress handling
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ((seekBar != null) && (audioService != null)) {
            // check if the player is playing our file
            boolean localPlayerPlaylistActive = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
            boolean localPlayerTrackActive = localPlayerPlaylistActive && (audioService.trackIndex == currentTrack);

            if ( audioService.isPrepared() && localPlayerTrackActive ) {
                // get seek bar max value
                seekBar.setMax( audioService.getDuration() );

                // get play position
                int position = audioService.getPosition();

                if ( position > 0 ) {
                    // set progress
                    seekBar.setProgress( position );

                    // show current time
                    setCurrentTime( TimeFormatter.formatTime( position ) );
                } else {
                    // set progress
                    seekBar.setProgress( 0 );

                    // reset current time
                    setCurrentTime( "0:00" );
                }


                // get duration for total play time
                int duration = audioService.getDuration();
                if ( duration > 0 ) {
                    // set total time
                    setTotalTime( TimeFormatter.formatTime( duration ) );
                } else {
                    // set total time
                    setTotalTime( "0:00" );
                }

                // check if already playing to continue playing progress
                if ( audioService.isPlaying() ) {
                    // The first progress tick is scheduled one second out. progressUpdater then
                    // reschedules itself for as long as the service keeps playing.
                    seekBar.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
                }
            } else {
                // get current track item
                AudioItem currentItem = null;
                if ( playlist != null ) {
                    currentItem = playlist.getItem( currentTrack );
                }

                // not our track, use current cache position instead
                if ( (cacheService != null) && (currentItem != null) ) {
                    int position = cacheService.getProgress( currentItem.uri );
                    if ( position > 0 ) {
                        // set progress
                        seekBar.setProgress( position );

                        // show current time
                        setCurrentTime( TimeFormatter.formatTime( position ) );
                    } else {
                        // set progress
                        seekBar.setProgress( 0 );

                        // reset current time
                        setCurrentTime( "0:00" );
                    }
                } else {
                    // set progress
                    seekBar.setProgress( 0 );
                }
            }

            // Installed again on each call. Only user drags count: they seek the service if it is
            // on this track, and they always store the new position in the cache for a later play.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ( fromUser && (audioService != null) ) {
                            // check if the player is playing our file
                            boolean localPlayerPlaylistActive = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
                            boolean localPlayerTrackActive = localPlayerPlaylistActive && (audioService.trackIndex == currentTrack);

                            if (localPlayerTrackActive) {
                                // set progress in audio service
                                audioService.seekTo(progress);
                            }

                            // set current time label
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            if (cacheService != null) {
                                // track progress changes in cache
                                cacheService.saveProgress(getCurrentUri(), progress);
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

            // show the pause button only if our track is playing
            updatePlayButtons(audioService.isPlaying() && localPlayerTrackActive);
        }
    }

    /**
     * Called each second through postDelayed on the seek bar. It copies the service position into
     * the bar only for the displayed track, and it stops rescheduling once playback is no longer
     * in the playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean localPlayerPlaylistActive = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
                boolean localPlayerTrackActive = localPlayerPlaylistActive && (audioService.trackIndex == currentTrack);

                if (localPlayerTrackActive) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        // set progress
                        seekBar.setProgress(position);

                        // show current time
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        // set progress
                        seekBar.setProgress(0);

                        // reset current time
                        setCurrentTime("0:00");
                    }
                }

                // keep updating while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };


    /**
     * After stopping, the label is forced visible so blinking cannot leave it hidden. Nothing
     * happens until timeCurrentView has been looked up.
     */
    private void stopBlinker() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();

                // show current time text
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands the visibility toggle to the blinker through start(). It is used for the paused
     * state.
     */
    private void startBlinker() {
        if ( blinker != null ) {
            blinker.start();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31887_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the episode layout. The player controls are inflated into its ViewStub later, in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_episode_main );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles a new intent for the running activity. The playlist is replaced only if the manager
     * returns one, and the display changes only when the intent carries a TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // assign new intent object to this activity instance
            setIntent(intent);

            // get playlist
            Playlist newPlaylist = Podcast31887_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // read track index
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * 0xffffffff means no swatch colour, so the header backgrounds are kept. bodyTextColor goes to
     * applyTint, which treats the same value as a request for the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;

            // update background colors
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(toolbarColor);
            }
        }

        // apply tint
        applyTint(bodyTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * The ids 11 to 19 are the entries that onCreateContextMenu adds through addMenuItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            // Download and play. The pending intent carries the playlist, index and title under a
            // fresh notification id so playback can start when the download ends. When the cache
            // is unbound, the request goes through an intent to AudioCacheService instead.
            case 11:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( currentTrack );
                    if ( audioItem != null ) {
                        int notificationId = NotificationIds.next();

                        // create auto play intent
                        PendingIntent resultIntent = Podcast31887.createPlayPendingIntent(this, playlist, currentTrack, audioItem.title, notificationId);

                        // start download and play
                        if ( cacheService != null ) {
                            cacheService.downloadFile( getCurrentUri(), false, true, resultIntent );
                        } else {
                            intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri() );
                            intent.putExtra( "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", true );
                            intent.putExtra( "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT", resultIntent );
                            startService( intent );
                        }
                    }
                }

                return true;

            // Download only, with no autoplay. It goes straight to the bound cache, or through a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                // download audio
                if ( cacheService != null ) {
                    cacheService.startDownload( getCurrentUri(), false );
                } else {
                    intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    intent.putExtra( "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri() );
                    intent.putExtra( "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false );
                    startService( intent );
                }

                return true;

            // Cancel needs the bound cache. Without it the item is accepted and nothing happens.
            case 13:
                // abort download
                if ( cacheService != null ) {
                    cacheService.cancelDownload( getCurrentUri() );
                }

                return true;

            // Streams no matter which play mode is set in preferences.
            case 14:
                playTrack( PlayMode.STREAM );
                return true;

            // Plays with the mode from preferences, so an uncached remote file may be downloaded
            // first.
            case 15:
                playTrack( playMode );
                return true;

            case 16:
                // check if current track is playing
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }

                return true;

            // STOP ends playback of the whole playlist, even when the service is on a different
            // track than the one shown.
            case 17:
                // check if current playlist is playing
                if ( isPlaylistPlaying() ) {
                    final Intent stopIntent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService( stopIntent );
                }

                return true;

            // Rewinds whatever track the service is on and clears that track's saved progress. The
            // visible seek bar resets only if the displayed track is the one being played.
            case 18:
                // check if our player is playing this playlist
                if (isPlaylistPlaying()) {
                    // make the service continue at a new location
                    audioService.seekTo(0);

                    // notify cache as well
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.saveProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    // check if that was the currently visible track
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        // reset progress
                        seekBar.setProgress(0);

                        // reset current time
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case 19:
                // check if delete is available
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, looks up the buttons and registers them for the context menu. On
     * recreation it restores the track index, which onStart then loads through loadTrack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Podcast31887_activity_title );

        // setup player controls
        ViewStub playerControls = (ViewStub) findViewById( R.id.music_controls );
        if ( playerControls != null ) {
            // setup player layout
            playerControls.setLayoutResource( R.layout.episode_controls );
            // With NO_ID, the inflated view keeps its own id instead of taking an id from the
            // stub.
            playerControls.setInflatedId( View.NO_ID );
            View inflated = playerControls.inflate();
            if ( inflated == null ) {
                playerControls.setVisibility( View.GONE );
            }
        }

        // get play image
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( playClickListener );
            // A long press on play, pause or the button area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu( playButton );
        }

        // get pause image
        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }

        // get buttons view
        if ( buttonsView == null ) {
            buttonsView = findViewById( R.id.buttons );
        }
        if ( buttonsView != null ) {
            registerForContextMenu( buttonsView );
        }

        // copy current track from state
        if ( savedInstanceState != null ) {
            // Restores the index saved by onSaveInstanceState. onStart passes it to loadTrack once
            // the playlist is known.
            currentTrack = savedInstanceState.getInt( "Track" );

            // restore display
            if ( (playlist != null) && (currentTrack != -1) ) {
                loadTrack( currentTrack );
            }
        }

        // check if playlist is known
        if ( (playlist != null) && (currentTrack == -1)) {
            // read intent data
            Intent intent = getIntent();
            if ( intent != null ) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // get playlist
                playlist = Podcast31887_PlaylistManager.getCurrentPlaylist();
                loadTrack( trackIndex );
            }
        }

        AdHelper.loadAd(this, (LinearLayout)findViewById( R.id.contentAdLayout ));

        // use music stream for volume key controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-derived tint until onToolbarSwatchReady supplies a body colour.
        applyTint(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById( R.id.contentAdLayout ));
    }

    /**
     * Keeps references to the goto and download items for later visibility changes, and removes or
     * pins the share item according to showShareItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // save reference to menu item
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        // save references to download menu
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // show share
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the menu from the cache and player state of the displayed track. It adds nothing
     * while the cache service is unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if ( menu == null ) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // check if cached file is available
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem( currentTrack );
            // Remote tracks not yet cached get download, cancel and stream options. Every other
            // track gets play, pause and stop.
            if ((item != null) && item.isRemote() && !cacheService.hasFile(getCurrentUri())) {
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    // show the download and play option
                    addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );

                    // show the download option
                    addMenuItem( menu, 12, R.string.audio_context_menu_download );
                }

                // check if download is in operation
                if (isQueued(getCurrentUri())) {
                    addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
                }

                boolean showStreamOption = false;

                String keyValue = getCurrentUri();
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(keyValue);
                    // Streaming is offered only when the cache does not already report the file as
                    // streaming, downloading, downloaded, playing or paused.
                    if ((state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) &&
                            (state != CacheItem.CacheState.DOWNLOADED) &&
                            (state != CacheItem.CacheState.PLAYING) &&
                            (state != CacheItem.CacheState.PAUSED)) {
                        showStreamOption = true;
                    }
                }

                if (showStreamOption) {
                    // show the stream option
                    addMenuItem( menu, 14, R.string.audio_context_menu_stream );
                }

                // isCurrentTrackPlaying is true only with a bound service, so audioService cannot
                // be null when it is called here.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // show the pause option
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    // show the stop option
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            } else {
                // only play
                if (audioService == null) {
                    // don't show play if already playing
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // don't show play if already playing
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        // show the stop option
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // only show rewind if currently not in seek position
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // show seek reset option
                addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
            }
            // Delete is listed whenever the cache holds a local copy, whichever branch ran above.
            if (cacheService.hasFile(getCurrentUri())) {
                // show delete if cache contains local file
                addMenuItem( menu, 19, R.string.audio_context_menu_delete );
            }
        }
    }

    /**
     * Sets item visibility before the menu is shown. The goto item appears only when the service
     * plays this playlist and its current index differs from the displayed track. For example, the
     * service on index 3 with index 5 shown makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goToCurrentTrack enabled if current track is not visible and something is playing
        if (goToCurrentTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                // no playlist is active or nothing playing
                goToCurrentTrackItem.setVisible(false);
            } else {
                // a service playlist is active
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();

                boolean goToItemVisible = isPlaylistPlaying && (currentTrackIndex != -1) && (currentTrackIndex != currentTrack);
                goToCurrentTrackItem.setVisible(goToItemVisible);
            }
        }

        // With download enabled and a bound cache, download and cancel are offered for remote
        // uncached files and delete for cached ones. Otherwise all three are hidden.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            // get file for download
            String keyValue = getCurrentUri();

            // check if file is available
            AudioItem item = playlist.getItem( currentTrack );
            boolean showDownload = ( item != null ) && item.isRemote() && !cacheService.hasFile(keyValue);

            if ( downloadItem != null ) {
                // update download item visibility
                downloadItem.setVisible(showDownload && isDownloadable(keyValue));
            }

            if ( cancelDownloadItem != null ) {
                // update cancel item visibility
                cancelDownloadItem.setVisible(showDownload && isQueued(keyValue));
            }

            if ( deleteItem != null ) {
                // update delete item visibility
                deleteItem.setVisible(!showDownload && cacheService.hasFile(getCurrentUri()));
            }
        } else {
            if ( downloadItem != null ) {
                downloadItem.setVisible(false);
            }
            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible(false);
            }
            if ( deleteItem != null ) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu counterparts of the context menu actions, plus preferences, goto current track
     * and share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.download:
                // download audio
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                // abort download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case R.id.delete:
                // check if delete is available
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;

            // The local currentTrack holds the playlist's current index and hides the field.
            // loadTrack then updates the field to the same value.
            case R.id.goto_current_track:
                // load current track
                if (playlist != null) {
                    // get current track
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        // change track display
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            // Same rewind as context item 18. Only the displayed track's seek bar is reset.
            case R.id.rewind:
                // check if our player is playing this playlist
                if (isPlaylistPlaying()) {
                    // make the service continue at a new location
                    audioService.seekTo(0);

                    // notify cache as well
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.saveProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    // check if that was the currently visible track
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        // reset progress
                        seekBar.setProgress(0);

                        // reset current time
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.stop:
                // check if current playlist is playing
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;

            // Builds the share text from the title, then an optional parenthesised artist, album
            // and date, then the URI. For example, "Ep" by "A" on "B" gives "Ep (A, B, <date>)
            // <uri>", and "Ep" with no extras gives "Ep <uri>".
            case R.id.share:
                int trackIndex = currentTrack;

                // get title from activity
                String contentTitle = getTitle().toString();

                String contentCaption = "";
                String artistName = "";
                String albumName = "";

                String shareMessage = contentTitle;
                if (playlist != null) {
                    // get current item
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        contentCaption = playItem.title;
                        artistName = playItem.artist;
                        albumName = playItem.album;
                        String dateString = playItem.publishedDate;

                        boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
                        boolean hasAlbumName = ((albumName != null) && (albumName.length() > 0));
                        boolean hasDate = ((dateString != null) && (dateString.length() > 0));

                        if (hasArtistName || hasAlbumName || hasDate) {
                            contentCaption += " (";

                            if (hasArtistName) {
                                contentCaption += artistName;

                                if (hasAlbumName) {
                                    contentCaption += ", " + albumName;
                                }

                                if (hasDate) {
                                    // convert from published date
                                    Date parsedDate = DateParser.parse(dateString);
                                    if (parsedDate != null) {
                                        // format date
                                        contentCaption += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumName) {
                                contentCaption += albumName;

                                if (hasDate) {
                                    // convert from published date
                                    Date parsedDate = DateParser.parse(dateString);
                                    if (parsedDate != null) {
                                        // format date
                                        contentCaption += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // convert from published date
                                Date parsedDate = DateParser.parse(dateString);
                                if (parsedDate != null) {
                                    // format date
                                    contentCaption += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            contentCaption += ")";
                        }

                        contentCaption += " ";

                        contentCaption += playItem.uri;
                    }

                    shareMessage = contentCaption;
                }

                // Sends a plain-text share intent whose text is the listening_to string wrapped
                // around the composed message.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                startActivity(sendIntent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the displayed index so a recreated activity reopens the same episode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );

        outState.putInt( "Track", currentTrack );
    }

    /**
     * Resolves the playlist and track, reloads play mode, binds both services and registers the
     * receivers. Each step is guarded by flags or null checks, so repeated starts without a stop
     * do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // check if playlist is known
        if ( playlist == null ) {
            // get playlist
            playlist = Podcast31887_PlaylistManager.getCurrentPlaylist();
        }

        // check for playlist
        if ( playlist != null ) {
            // read intent data if we don't have it
            if ( currentTrack == -1 ) {
                // need to load the track
                Intent intent = getIntent();
                if ( intent != null ) {
                    // get current track index
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            } else {
                // A known index, such as one restored from the saved state, is reloaded so the
                // views match the current playlist.
                loadTrack( currentTrack );
            }
        }

        // assign play mode
        playMode = PodcastPreferences.getPlayMode(this);

        // connect to play back service
        if ((!serviceBound) && (!playerBindPending)) {
            playerBindPending = true;

            // The player is bound without startService, so it may stop when this screen unbinds
            // unless startAndBind started it earlier.
            Intent intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.START", null, getApplicationContext(), AudioService.class );
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // bind to cache service if required
        if ( (!cacheBound) && (!cacheBindPending) ) {
            cacheBindPending = true; // set pending flag to prevent binding twice

            Intent intent = new Intent( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
            startService( intent );
            // The cache service is started and bound. BIND_IMPORTANT asks the system to treat it
            // as important to this client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if ( cacheService != null ) {
                // reload current data files
                cacheService.setCurrent( "audio_cache.dat" );
                cacheService.mergeAndDelete( "Podcast31887_cache.dat" );
            }
        }

        // register player broadcast receiver
        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter( "net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // register downloader broadcast receiver
        if ( fileDownloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter( "net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null ) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // register cache broadcast receiver
        if ( cacheReceiver == null ) {
            IntentFilter filter = new IntentFilter( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED" );
            filter.addAction( "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADING" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null ) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // setup seek bar progress handling
        setupSeekBar();
    }

    /**
     * The cache save is requested while cacheService is still set. Then both services are unbound,
     * the receivers are removed, and the cached status and seek bar views are cleared so onStart
     * finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // request save of cache
        AudioCacheService.requestSave(this, cacheService);

        // unbind from service
        if ( serviceBound || playerBindPending ) {
            // Both flags are checked because a bind that is still pending must be undone as well.
            unbindService( audioConnection );
            serviceBound = false;
            playerBindPending = false;
            audioService = null;
        }

        // unbind the cache service if required
        if ( cacheBound || cacheBindPending ) {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // unregister broadcast receiver
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        // unregister broadcast receiver
        if ( fileDownloaderReceiver != null ) {
            broadcastManager.unregisterReceiver( fileDownloaderReceiver );
            fileDownloaderReceiver = null;
        }

        // unregister broadcast receiver
        if ( cacheReceiver != null ) {
            broadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Once the cache is connected, it switches to this screen's data files, shows the displayed
     * track's cache status and restores its saved progress, unless that track is already playing
     * or paused.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iService) {
            cacheService = (AudioCacheService) ( (ServiceBinder)iService ).serviceReference.get();

            // ready to use
            cacheBound = true;

            if (cacheService != null) {
                // initialize cache
                cacheService.setCurrent( "audio_cache.dat" );
                cacheService.mergeAndDelete( "Podcast31887_cache.dat" );

                // get current track
                if (playlist != null) {
                    // get current item
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        // update status view
                        updateCacheStatus(item.uri);

                        // restore progress unless this track is playing or paused
                        boolean skipProgress = isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused());

                        if (!skipProgress) {
                            restoreProgress(item.uri);
                        }
                    }

                    // refresh menu items
                    refreshMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private void updateCacheStatus(String filePath) {
        if (cacheService != null) {
            setCacheStatus( cacheService.getStatus( filePath ) );
        }
    }

    /**
     * Lazily finds the download bar and sets it to GONE, so a finished, failed or cancelled
     * download leaves no bar behind.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById( R.id.download_progress );
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position moves the seek bar. A position of 0 leaves the bar and time
     * label as they are.
     */
    private void restoreProgress(String filePath) {
        if (cacheService != null) {
            int position = cacheService.getProgress(filePath);
            if ((position > 0) && (getSeekBar() != null)) {
                // set progress
                seekBar.setProgress(position);

                // show current time
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * The options menu is invalidated only when the goto item's visibility actually changes, which
     * avoids rebuilding it on every Playing broadcast.
     */
    private void updateGotoItem() {
        // check for menu item reference
        if ( goToCurrentTrackItem != null ) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean wantVisible = (audioService != null) && (currentTrack != -1) && isPlaylistPlaying() && !isCurrentTrack();

            if ( isVisible != wantVisible ) {
                goToCurrentTrackItem.setVisible( wantVisible );
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if ( timeTotalView == null ) {
            timeTotalView = (TextView) findViewById( R.id.time_total );
        }
        if ( timeTotalView != null ) {
            timeTotalView.setText( text );
        }
    }

    /**
     * Recomputes the download, cancel and delete visibility. The options menu is invalidated only
     * if one of them changed. For a remote uncached file, delete is hidden. For a cached one,
     * download and cancel are hidden.
     */
    private void refreshMenuItems() {
        boolean recreate = false;

        // refresh buttons
        if ( (cacheService != null) && (playlist != null)) {
            // get file for download
            String currentUri = getCurrentUri();

            // check if file is available
            AudioItem item = playlist.getItem(currentTrack);
            boolean showDownload = ((item != null) && item.isRemote() && !cacheService.hasFile(currentUri));

            // make download button visible
            if (downloadItem != null) {
                boolean doShow = showDownload && isDownloadable( currentUri );
                if ( downloadItem.isVisible() != doShow ) {
                    downloadItem.setVisible( doShow );

                    // update menus
                    recreate = true;
                }
            }

            // check if active download can be cancelled
            if (cancelDownloadItem != null) {
                // The cancel item here follows isDownloading, so it shows only for an active
                // download.
                boolean doShow = showDownload && isDownloading( currentUri );
                if ( cancelDownloadItem.isVisible() != doShow ) {
                    cancelDownloadItem.setVisible( doShow );

                    // update menus
                    recreate = true;
                }
            }

            // show delete if cache has file ready for deletion
            if ( deleteItem != null ) {
                boolean isVisible = deleteItem.isVisible();
                boolean wantVisible = !showDownload && cacheService.hasFile(getCurrentUri());

                if ( isVisible != wantVisible ) {
                    deleteItem.setVisible( wantVisible );

                    // update menus
                    recreate = true;
                }
            }
        } else {
            // hide download menu items if visible
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                recreate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                recreate = true;
            }
            if ( deleteItem != null ) {
                boolean isVisible = deleteItem.isVisible();
                boolean wantVisible = false;

                if ( isVisible != wantVisible ) {
                    // hide delete option
                    deleteItem.setVisible( wantVisible );

                    // update menus
                    recreate = true;
                }
            }
        }

        if ( recreate ) {
            // refresh options menu
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Does nothing unless the playlist has an item at the index. Otherwise it sets currentTrack,
     * fills the text views, applies cache status and saved progress, sets the duration, and then
     * refreshes menu and playback state.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrack = trackIndex;

                String title = item.title;
                String description = item.description;

                // relative publish date, or the raw date text if it can't be parsed
                String dateText = "";
                if ((item.publishedDate != null) && (item.publishedDate.length() > 0)) {
                    Date parsedDate = DateParser.parse(item.publishedDate);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // The date is shown relative to now with one-minute resolution.
                        // Text that DateParser cannot parse is shown as given.
                        dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.publishedDate;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if ((currentTrack != -1) && (playlist != null)) {
                    // The index is 0-based and the label is 1-based. For example, index 2 of 10
                    // items reads as "3 of 10".
                    String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);
                // The download bar stays only while the newly shown track is downloading, so
                // progress from the previous track is not shown.
                if (getCachedState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);

                // duration is given in seconds, the seek bar works in milliseconds
                if (item.duration > 0) {
                    // For example, 90 seconds sets a seek bar maximum of 90000.
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // These run last so menu visibility and play state are computed with the new
                // currentTrack.
                updateGotoItem();
                refreshMenuItems();
                refreshPlaybackState();
            }
        }
    }
}
