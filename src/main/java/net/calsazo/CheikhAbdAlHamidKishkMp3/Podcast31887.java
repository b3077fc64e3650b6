/*
 * Runs a podcast track-list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback and downloads through a bound AudioService and a
 * bound AudioCacheService. onStart binds both services and registers four local broadcast
 * receivers; onStop saves an expandable playlist, cancels the cache sync pass, unbinds both
 * services and unregisters the receivers, so the service fields are dependable only between those
 * calls. The playlist field is shared by the UI, the service connection callbacks and the
 * background PlaylistCacheSyncTask, and it is replaced whenever the playlist manager service
 * reports a load or an expansion. Per-track context menu choices go to the bound services, or to
 * service intents when the cache service is not bound. Track info is fetched asynchronously behind
 * progress dialog 3 and then shown in dialog 2.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own listener for the player buttons (onClick) and for PlaylistAdapter rows. A row
 * click opens the episode screen. A long press builds a context menu in onItemMenu whose group id
 * names the action and whose item id carries the row position; onContextItemSelected reads both
 * back.
 */
public class Podcast31887 extends AndromoActivity implements View.OnClickListener, ItemListeners.OnItemClickListener, ItemListeners.OnItemMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterMenuListener {
    
    /**
     * Reported as the activity type by getActivityTypeForAnalytics.
     */
    private static final String ACTIVITY_TYPE = "Podcast";
    
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static flag gating the download and download-and-play entries in onItemMenu; one value is
     * shared by every instance of this activity.
     */
    private static boolean showCacheOptions;
    
    /**
     * -1 until onCreate asks PageIdResolver; the resolved id later supplies the page name for
     * share texts that carry no track details.
     */
    int pageId = -1;
    
    /**
     * Set when audioConnection binds and cleared in onDestroy, not on unbind. Nearly every use
     * null-checks it, and most playback commands reach the service as intents built from its
     * action getters.
     */
    private AudioService audioService;
    
    /**
     * cacheBound turns true in cacheConnection's callback, while cacheBindPending is set in
     * onStart right before bindService. Together they keep onStart from binding twice and let
     * releaseCacheService unbind only a connection that was registered.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Bound cache service. PlaylistAdapter receives it as its cache API on bind and loses it on
     * disconnect or in onStop, and the sync task reads it once at the start of each pass.
     */
    private AudioCacheService cacheService;
    private CacheApi cacheApi;
    /**
     * Most recent cache sync pass; startCacheSync replaces this reference on every call, and
     * onStop cancels only the pass it still points at.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    
    /**
     * Each receiver field is null while unregistered. startListeners registers a receiver only
     * when its field is null, and stopListeners unregisters and nulls it, so repeated onStart
     * calls never register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Set in onCreate, which runs before the first onStart that registers receivers on it; local
     * broadcasts reach only receivers in this process.
     */
    private LocalBroadcastManager broadcastManager;
    
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreate and never reassigned, so the service callbacks and receivers read its
     * adapter without first checking the view; the adapter itself stays null until setupRecycler
     * first runs.
     */
    protected RecyclerView recyclerView;
    
    /**
     * Inflated by onCreateDialog for dialog 2 and kept, so onPrepareDialog can fill its sections
     * and onSaveInstanceState can read the description scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; it is saved with the
     * instance state, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Description scroll offset. It is captured in onSaveInstanceState, reapplied after layout in
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info sections; a null or empty value hides that section. applyTrackInfo
     * sets artist, album and year to empty, so newly fetched info shows only title, status and
     * description.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set by context group 6 before dialog 3 appears. When a
     * saved state holds one, a lookup was running, and onCreate then loads an expandable playlist
     * with a zero age limit.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup. While it is non-null, onPrepareDialog starts no other lookup; cancelling
     * dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * HTML from the last live-stream fetch whose result was DownloadResult.none(). isNewHtml
     * compares an item uri against it, and on a match title-only info is shown without a new
     * download.
     */
    volatile String lastBadHtml;
    
    /**
     * Records that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set when the playlist is expandable and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Captured refresh menu item, or null when the menu has not been built or the action was
     * removed; starting and stopping the animation touch it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist comes from the playlist manager service, is saved in onStop and may be reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both the service and the playlist are ready; onCreate
     * clears it, and autoPlayTrack takes precedence when both are set.
     */
    private boolean startPlaylistOnLoad;
    private boolean configChanging;
    
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    
    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode changes replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * serviceBound follows the audio connection callbacks. serviceBindRequested is set before
     * bindService in onStart and in playTrack, so neither call binds a second time while the first
     * bind is pending; releaseAudioService unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    /**
     * Gate context groups 1, 2 and 3 (ringtone, notification and alarm sound); a group whose flag
     * is false does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share entry to each row's context menu and lets group 4 act;
     * showShareItem decides whether the share action stays in the options menu.
     */
    private boolean shareEnabled = false;
    private boolean showShareItem = false;
    /**
     * Current blink phase of the time label, flipped on each Blinker tick.
     */
    private boolean currentTimeHidden = false;
    
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the pending ringtone
     * action; setRingtoneWithPermission and onRequestPermissionsResult map them to RingtoneManager
     * types.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Ringtone action and row remembered while a permission dialog or the settings screen is open.
     * -1 in both means nothing is pending, and every way out of those flows resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Nulled in onStop; progressUpdater and POSITION_CHANGED broadcasts skip their work while it
     * is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached lookup of the status text view; playTrack and onStop null it, so setStatusText finds
     * the view again.
     */
    private TextView trackTitleView;
    
    /**
     * Created with the activity, so its runnables run on the main thread; lookup callbacks use it
     * to change dialogs there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
     * either the audio connection callback or setupRecycler, and both reset it to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Audio connection. On bind it decides whose playlist wins, starts a cache sync and runs any
     * pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            
            // Nothing is merged or played while no playlist has been built or loaded; a later
            // setupRecycler handles autoplay in that case.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                
                // A service that already holds a non-empty list keeps it unless it is this
                // playlist. In that case the activity takes the service's instance, so both share
                // one index and one playback state. A service with no list, or an empty one,
                // receives this playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopt the service's playlist when it is the same one.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        
                        audioService.playerType = 2;
                        audioService.setUpdatesEnabled(true);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                }
                
                // The sync needs the service's current item to mark the right row as PLAYING,
                // STREAMING or PAUSED, so it runs again once the service is known.
                startCacheSync();
                
                // Plays the requested track without checking what the service is doing, unlike
                // setupRecycler; both flags are cleared so a later reconnect does not play it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    
                    autoPlayTrack = -1;
                    startPlaylistOnLoad = false;
                } else if (startPlaylistOnLoad) {
                    playTrack(0);
                    
                    startPlaylistOnLoad = false;
                }
            }
            
            // Runs even when no playlist exists yet, so menu items that depend on service state
            // are rebuilt.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Cache connection. On bind it selects the shared cache file, merges this page's own file into
     * it, hands the service to the adapter and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            
            // Selects audio_cache.dat before merging Podcast31887_cache.dat into the service;
            // onStart repeats the same pair when the service is already bound.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast31887_cache.dat");
            
            // Turns service updates back on when the audio service already holds this list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUpdatesEnabled(true);
            }
            
            // recyclerView is set in onCreate, before onStart can bind, so it is not null here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }
            
            startCacheSync();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its cache API, so rows stop asking a disconnected service for
            // download state.
            cacheBound = false;
            cacheApi = null;
            
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };
    
    // Blinks the current time label.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTime has looked the view up. Each tick flips
            // visibility and the flag, so two ticks return the label to its first state.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });
    
    @Override
    public void onItemClick(int position) {
        // RecyclerView uses -1 (NO_POSITION) for a row without a position; negative values are
        // ignored.
        if (position >= 0) {
            Podcast31887.this.openDetail(position);
        }
    }
    
    /**
     * The intent carries only the track index, so the playlist is published through the manager's
     * static current playlist for the detail screen to read. FLAG_ACTIVITY_CLEAR_TOP closes any
     * screens above an existing detail instance in the task.
     */
    private void openDetail(int trackIndex) {
        Intent intent = new Intent(this, Podcast31887_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        intent.putExtra("TRACK_INDEX", trackIndex);
        
        Podcast31887_PlaylistManager.setCurrentPlaylist(playlist);
        startDetail(intent);
    }
    
    /**
     * The launch is wrapped in an ActivityLauncher runnable and passed to AdHelper.runAfterAd
     * instead of calling startActivity here.
     */
    private void startDetail(final Intent intent) {
        ActivityLauncher adRunnable = new ActivityLauncher(this, intent);
        
        AdHelper.runAfterAd(this, adRunnable);
    }
    
    /**
     * Builds the long-press menu for one row. Remote tracks that are not local files and not yet
     * cached get stream, download and cancel choices; other tracks get play, pause, stop and
     * delete. Rewind appears when playback or saved progress is past zero.
     */
    @Override
    public void onItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Without a bound cache service, only the share entry can be added.
            if (cacheService != null) {
                boolean isCurrentItem;
                
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                    if (showCacheOptions) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                        
                        // Example, with showCacheOptions set: a remote track in state NONE gets
                        // download-and-play, download and stream; in STREAMING it gets download
                        // only; in DOWNLOADING it gets cancel only.
                        boolean showDownload = (downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING);
                        
                        if (showDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    
                    boolean showCancel = (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    
                    if (showCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    
                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                    
                    boolean showStream = (streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING);
                    
                    if (showStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    
                    // A row counts as the current item only when the service holds this playlist
                    // and the row is playable; pause, stop and rewind then act on live playback.
                    isCurrentItem = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position));
                    
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    
                    // When the row is not the current one with playback running, a positive saved
                    // cache progress alone offers rewind, which resets that progress.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentItem = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position));
                    
                    // This branch reads the playback state stored on the playlist, not the
                    // service's, to choose play, pause and stop.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    
                    // Example: the current item in Preparing gets play, pause and stop; in Stopped
                    // it gets play only, plus rewind when the service position is past zero.
                    boolean showPlay = (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing);
                    
                    if (showPlay) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    
                    if (isCurrentItem) {
                        boolean showPause = (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing);
                        
                        if (showPause) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        
                        boolean showStop = (playbackState != AudioService.PlaybackState.Stopped);
                        
                        if (showStop) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    
                    // Delete is offered only when the cache holds a file for the track.
                    boolean showDelete = (item != null && cacheService.hasFile(item.uri));
                    
                    if (showDelete) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            // Share is added for every valid row when enabled, whether or not a cache service is
            // bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Builds the share text for a track. It takes the title, then album, artist and a formatted
     * date in parentheses when present, then the uri, and passes the result through
     * R.string.listening_to. Example: title "Ep 1", album "Talks", no artist or year, uri "u"
     * gives "Ep 1 (Talks) u". Without a title only the uri is used; a null item leaves an empty
     * description inside the same string.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        
        if (item != null) {
            String title = item.title;
            
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                boolean useInfo = (hasAlbum || hasArtist || hasYear);
                
                if (useInfo) {
                    String trackInfo = title + " (";
                    
                    Date date;
                    
                    if (hasAlbum) {
                        trackInfo += album;
                        
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        
                        if (hasYear) {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // date instead of the raw value.
                            date = DateParser.parse(year);
                            trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        
                        if (hasYear) {
                            date = DateParser.parse(year);
                            trackInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        date = DateParser.parse(year);
                        trackInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    
                    title = trackInfo + ")";
                }
                
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String itemLink = item.uri;
                if (itemLink != null && itemLink.length() > 0) {
                    description = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, description);
    }
    
    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * From API level M, write-settings access must be checked with Settings.System.canWrite; below
     * that level the access comes with the install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    /**
     * Remembers the ringtone action, then asks the user to open the system write-settings screen
     * for this app. The screen's result arrives in onActivityResult under REQUEST_WRITE_SETTINGS,
     * which resumes the pending action; Cancel or dismissing the dialog clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        
                        // The package: uri makes the settings screen open this app's own toggle.
                        intent.setData(Uri.parse("package:net.calsazo.CheikhAbdAlHamidKishkMp3"));
                        
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: //$FALL-THROUGH$
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is granted. If the permission is
     * missing, the user sees a rationale dialog first or is asked directly; the grant comes back
     * to onRequestPermissionsResult under the same request code, which then reads
     * pendingTrackIndex. When already granted, the action runs at once and the pending values are
     * cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds this call's request code, so the
                                // result maps back to the right ringtone type.
                                ActivityCompat.requestPermissions(Podcast31887.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: //$FALL-THROUGH$
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // An unrecognized code runs nothing but still clears the pending values.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to rebuild this playlist from the four track resource
     * arrays and save it to Podcast31887_playlist.json. It first publishes, through
     * setCurrentPlaylist, a playlist built without withTracks but with the same id, modes and
     * detail class as onCreate's static one. The outcome returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver, which ends the refresh animation started here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31887_PlaylistManager.class);
        
        Playlist.Builder builder = new Playlist.Builder(this);
        
        builder.id = "Podcast31887/podcast_playlist_2";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887_Episode";
        
        Podcast31887_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31887_track_files);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31887_track_titles);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31887_track_descriptions);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31887_track_types);
        
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME", "Podcast31887_playlist.json");
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // Starts now if the refresh item exists, otherwise once the options menu is built.
        startRefreshAnimation();
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, a non-live
     * item, and telephony when the type is a ringtone; each failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            String message = null;
            
            if (playlist != null) {
                AudioItem item = null;
                boolean hasTrack = playlist.isValidIndex(trackIndex);
                
                if (hasTrack) {
                    item = playlist.getItem(trackIndex);
                }
                
                if (item != null) {
                    if (item.type.isLive()) {
                        message = getRingtoneTypeName(type);
                        
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, message), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        String audioFolder = playlist.folder;

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_TYPE", type);
                        
                        startService(intent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types used here to their display names. Any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                
                break;
            
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(nameResId);
    }
    
    /**
     * One click listener serves both buttons and tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Clears the lookup fields at once, then posts the dialog change to the handler: dialog 3 is
     * removed, the fields are filled, the scroll offset returns to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    applyTrackInfo(item, result);
                    
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    showDialog(2);
                }
            });
        }
    }
    
    /**
     * Fills the track info fields from an item and an optional lookup result. A real result
     * appends the stream title after a blank line and builds a five-line status block: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Example: onlineStatus 0
     * puts the offline text on the first line. Without such a result the status block is empty,
     * which hides that section.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        String status = "";
        
        // != compares identity, so only the very instance returned by DownloadResult.none() counts
        // as no result.
        if (result != null && result != DownloadResult.none()) {
            String lineSeparator = System.getProperty("line.separator");
            
            trackInfoTitle = item.title;
            
            if (result.getStreamTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + result.getStreamTitle();
            }
            
            status = getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
            status += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
            status += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
            status += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * A null uri is never new, so a live item without a uri goes straight to title-only info.
     */
    private boolean isNewHtml(final String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }
    
    /**
     * Expands the refresh item's action view when the menu item exists; otherwise
     * startProgressWhenReady holds the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needStart = true;
        
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            
            needStart = false;
        }
        
        startProgressWhenReady = needStart;
    }
    
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }
    
    /**
     * Marks the index as current. Then, when the adapter has an item there and the service is
     * bound, it hands the service this playlist and starts it with a play intent. A saved cache
     * progress of zero or more is added as SEEK_TO; a negative value adds no seek.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        
        // The item is read from the adapter, not the playlist, so nothing is sent before
        // setupRecycler has created the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        AudioItem item = null;
        
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUpdatesEnabled(true);
            
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", index);
            
            if (cacheService != null) {
                int position = cacheService.getProgress(item.uri);
                
                if (position >= 0) {
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO", position);
                }
            }
            
            startService(intent);
            
            trackTitleView = null;
            
            // Starting the service does not bind to it. When no binding exists, the same intent is
            // bound too, and serviceBindRequested keeps onStart from binding again.
            if (!serviceBound) {
                serviceBindRequested = true;
                
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * The notification id becomes the PendingIntent request code. PendingIntents that differ only
     * in extras would otherwise match and replace each other, so each download keeps its own play
     * intent.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String notificationTitle, final int notificationId) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, notificationTitle);
        
        return PendingIntent.getService(context, notificationId, intent, 0);
    }
    
    /**
     * Prepares a freshly loaded playlist for the service, carrying over its current index and
     * playback state. The service's list is compared with this.playlist, which the receivers have
     * already set to newPlaylist. When the items differ and the service holds a different
     * playlist, the service is left untouched. When it is the same playlist, the service's index
     * is kept if it still points at the playing item; otherwise the playing item is looked up in
     * the new list, first as an item and then by uri.
     */
    private void mergePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            
            if (currentPlaylist != null) {
                // prepareComparison is called before matches on each merge.
                Playlist.prepareComparison();
                
                boolean itemsDiffer = !currentPlaylist.matches(this.playlist);
                
                if (itemsDiffer) {
                    boolean samePlaylist = currentPlaylist.isSameAs(newPlaylist);
                    
                    if (!samePlaylist) {
                        return;
                    }
                    
                    // Example: index 3 of the service list no longer holds the playing item, which
                    // sits at index 5 of the new list, so 5 becomes current. If neither lookup
                    // finds the item, -1 fails isValidIndex and the new list keeps the index it
                    // was loaded with.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    
                    boolean sameIndex = (newIndex != -1 && AudioItem.isSameItem(currentPlaylist.getItem(newIndex), audioService.getCurrentItem()));
                    
                    if (!sameIndex) {
                        AudioItem item = audioService.getCurrentItem();
                        
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                
                // Reached whether or not the items differed, so the new list takes the service's
                // playback state in both cases.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Builds the PLAY intent used for autoplay after a download. It carries the track index, the
     * player type, the playlist id when a playlist is given, the manager's action prefix, an
     * optional title, and a PendingIntent that loads Podcast31887_playlist.json so the service can
     * rebuild the list. Each call takes a new NotificationIds value as the load PendingIntent's
     * request code.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String notificationTitle) {
        Intent playIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null, context, AudioService.class);
        
        playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
        
        if (playlist != null) {
            playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_ID", playlist.id);
        }
        
        playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast31887_PlaylistManager.getActionPrefix());
        
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TITLE", notificationTitle);
        }
        
        String filename = "Podcast31887_playlist.json";
        
        Intent loadIntent = Podcast31887_PlaylistManager.createLoadIntent(context, filename);
        
        int notificationId = NotificationIds.next();
        
        PendingIntent loadPendingIntent = PendingIntent.getService(context, notificationId, loadIntent, 0);
        
        playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        
        return playIntent;
    }
    
    /**
     * Each call creates a fresh pass and keeps only the newest in cacheSyncTask; AsyncTask.execute
     * runs the passes one after another on its shared serial executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new PlaylistCacheSyncTask();
        
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }
    
    /**
     * Resolves a cache path through the service and checks that the file exists; an empty path or
     * no cache service gives false. It is called from the sync task's background thread.
     */
    private boolean hasCachedFile(final String path) {
        boolean fileFound = false;
        
        if (cacheService != null && path != null && path.length() > 0) {
            fileFound = new File(cacheService.getFilePath(path)).exists();
        }
        
        return fileFound;
    }
    
    /**
     * Publishes the playlist through the manager's static slot, then asks the manager service to
     * write it to Podcast31887_playlist.json; completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.action.SAVE", null, this, Podcast31887_PlaylistManager.class);
        
        saveIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME", "Podcast31887_playlist.json");
        
        Podcast31887_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    /**
     * Stores the first fully visible row in this activity's private preferences, together with the
     * playlist's playback state name and current index. When no row is fully visible, -1 is
     * returned and 0 is stored instead. commit writes synchronously, before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (position == -1) {
                position = 0;
            }
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    
                    if (this.playlist != null) {
                        String state = this.playlist.playbackState.name();
                        
                        editor.putString("playerState", state);
                        
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Only the list position is read back; the stored state and track index are not used here.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    
    /**
     * Attaches or updates the adapter, restores the scroll position, then runs a pending autoplay
     * request. The request plays only when the service is stopped, or paused on another playlist,
     * so a track paused on this list is not restarted; the request is cleared either way. Example:
     * autoPlayTrack 2 while the service is paused on this playlist plays nothing and resets
     * autoPlayTrack to -1.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            // The activity supplies the adapter's context and both listener arguments;
            // cacheService may still be null here and reaches the adapter later through
            // setCacheApi.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, Podcast31887.this, playlist, cacheService, R.layout.podcast_list_row_podcast31887);
            
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }
        
        restoreScrollPosition();
        
        // Without a playlist or a bound service, the flags stay set for a later setupRecycler or
        // the audio connection callback.
        if (playlist != null && audioService != null) {
            boolean autoPlay = false;
            boolean samePlaylist = false;

            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                autoPlay = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
                
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
                
                startPlaylistOnLoad = false;
            } else {
                if (startPlaylistOnLoad) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    
                    autoPlay = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
                    
                    if (autoPlay) {
                        playTrack(0);
                    }
                    
                    startPlaylistOnLoad = false;
                }
            }
        }
    }
    
    /**
     * Asks the manager service to load Podcast31887_playlist.json with the given age limit.
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxRefreshMillisecs) {
        String filename = "Podcast31887_playlist.json";
        
        Intent loadIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.action.LOAD", null, this, Podcast31887_PlaylistManager.class);
        
        loadIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshMillisecs);
        
        startService(loadIntent);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Receivers apply this to every loaded or expanded playlist, and toggleRepeatMode starts from
     * it when no playlist exists.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * Returns SEQUENTIAL; playlist builders and receivers use it as the shuffle mode of every list
     * built or loaded here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        
        if (newShuffleMode == null) {
            if (playlist != null) {
                newShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newShuffleMode = audioService.getShuffleMode();
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return newShuffleMode;
    }
    
    /**
     * Registers the four local receivers, for cache events, playback events, ringtone results and
     * playlist manager results. Each is created and registered only when its field is null.
     */
    private void startListeners() {
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED");
            
            cacheFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED");
            
            audioFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_SET");
            
            ringtoneFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            playlistFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }
    
    /**
     * Undoes startListeners: each registered receiver is unregistered and nulled, so the next
     * onStart registers fresh ones.
     */
    private void stopListeners() {
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            
            cacheReceiver = null;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            
            playlistReceiver = null;
        }
    }
    
    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE.
     * A non-empty message is shown in the shared toast; the options menu passes null to change
     * modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, final String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        
        SharedPreferences settings = getSharedPreferences("net.calsazo.CheikhAbdAlHamidKishkMp3.SoundBoardActivity", MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                
                editor.commit();
            }
        }
        
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }
    
    /**
     * Looks the time view up once and caches it; nothing happens while the layout has no such
     * view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Hands the service this playlist and plays its current index, or 0 without a playlist;
     * without a bound service it does nothing.
     */
    private void play() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
            
            startService(playIntent);
        }
    }
    
    /**
     * Sends the service's pause action as an intent; without a bound service nothing is sent.
     */
    private void pause() {
        if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            
            startService(pauseIntent);
        }
    }
    
    /**
     * Sends the service's stop action as an intent; without a bound service nothing is sent.
     */
    private void stop() {
        if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            
            startService(stopIntent);
        }
    }
    
    /**
     * When the service is not on this playlist, only the list's own cursor moves back and the rows
     * are redrawn; otherwise the service's previous action is sent.
     */
    private void previous() {
        boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
        
        if (!isCurrentPlaylist) {
            if (playlist != null) {
                playlist.previous();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Here the service is on this list, so audioService is not null.
            Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            
            startService(previousIntent);
        }
    }
    
    /**
     * Works like previous: a manual advance of the local cursor, or the service's next action when
     * the service holds this list.
     */
    private void next() {
        boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
        
        if (!isCurrentPlaylist) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            
            startService(nextIntent);
        }
    }
    
    private void toggleShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        shuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        
        String message = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
    }
    
    private void toggleRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : getRepeatModeDefault();
        
        // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. The start value is the
        // playlist's mode, which setRepeatMode keeps, or getRepeatModeDefault() without one.
        switch (currentRepeatMode) {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                
                break;
            
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                
                break;
            
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                
                break;
            default:
                break;
        }
    }
    
    /**
     * For the three ringtone codes, the pending action runs when the first result is a grant; an
     * empty result array, as with an interrupted request, does nothing. Other codes go to the
     * superclass. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                
                break;
        }
        
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Asks the cache to save through the current service reference before the unbind below drops
     * that reference.
     */
    private void releaseCacheService() {
        AudioCacheService.requestSave(this, this.cacheService);
        
        // Unbinding only when bound or pending avoids IllegalArgumentException for a connection
        // that was never registered.
        if (this.cacheBound || this.cacheBindPending) {
            unbindService(cacheConnection);
            
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }
    }
    
    /**
     * audioService is not cleared here; onDestroy clears it.
     */
    private void releaseAudioService() {
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(audioConnection);
            
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
    }
    
    /**
     * Dispatches context menu choices by group id. Group 6 opens track info; 1 to 3 set the
     * ringtone, notification or alarm sound; 4 shares; 11 to 13 download and play, download or
     * cancel; 14 and 15 play; 16 pauses; 17 stops; 18 rewinds; 19 deletes the cached file. Any
     * other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index.
        int itemId = menuItem.getItemId();
        
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        
        int groupId = menuItem.getGroupId();
        
        // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts the
        // lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            
            return true;
        }
        
        Intent serviceIntent = null;
        
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings step comes first. Only once it is granted does the
                    // storage permission step run, and both steps carry the request code and row
                    // along.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                
                break;
            
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    }
                }
                
                break;
            
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                    }
                }
                
                break;
            
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        
                        if (item != null) {
                            String description = describeTrack(item);
                            
                            if (description.length() == 0) {
                                String title = PageIdResolver.getPageName(this, pageId);
                                
                                description = getString(R.string.listening_to, title);
                            }
                            
                            // Sends the description as plain text through ACTION_SEND.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                
                break;
            
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    
                    // Only remote, non-live items can be downloaded.
                    if (item != null && item.isRemote() && !item.type.isLive()) {
                        // A new notification id per request keeps the play PendingIntents of
                        // several queued downloads apart.
                        int notificationId = NotificationIds.next();
                        
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, item.title, notificationId);
                        
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the play
                            // PendingIntent to the cache service.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                
                break;
            
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    
                    if (item != null && item.isRemote() && !item.type.isLive()) {
                        // Without a bound cache service, the DOWNLOAD intent is started after the
                        // switch.
                        if (cacheService == null) {
                            serviceIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false);
                        } else {
                            cacheService.startDownload(item.uri, false);
                        }
                    }
                }
                
                break;
            
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                
                break;
            
            case 14:
            case 15:
                playTrack(itemId);
                
                break;
            
            case 16:
                // Pause and stop act only when the service holds this list and the row is
                // playable; otherwise nothing is sent.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                    
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                
                break;
            
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                    
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                
                break;
            
            case 18:
                // Rewinding the current item seeks the service to 0 and zeroes its saved progress.
                // On any other row it only zeroes the saved progress, which needs the cache
                // service. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    
                    boolean isCurrentItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId));
                    
                    if (isCurrentItem) {
                        audioService.playerType = 2;
                        audioService.setUpdatesEnabled(true);
                        audioService.seekTo(0);
                        
                        if (cacheService != null) {
                            cacheService.saveProgress(playlist.getUri(itemId), 0);
                        }
                        
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.saveProgress(playlist.getUri(itemId), 0);
                        
                        changed = true;
                    }
                    
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
            
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    
                    if (item != null) {
                        // Without a bound cache service, a DELETE intent is started after the
                        // switch; otherwise the cache service deletes the file directly.
                        if (cacheService == null) {
                            serviceIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", item.uri);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                
                break;
            
            default:
                return super.onContextItemSelected(menuItem);
        }
        
        // Only groups 12, 16, 17 and 19 set this intent.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast31887_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }
    
    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * A value of -1 leaves toolbarColor unchanged; only the dark vibrant color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
        if (darkVibrantColor != -1) {
            this.toolbarColor = darkVibrantColor;
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
        
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    private int toolbarColor;
    
    /**
     * Sets up the list, restores saved dialog and refresh state and reads any autoplay request. It
     * then picks the playlist source: a load already in progress, a load from the playlist manager
     * for expandable playlists, or a static playlist built from resource arrays. The services are
     * bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        this.setToolbarTitle(R.string.Podcast31887_activity_title);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (this.pageId == -1) {
            this.pageId = PageIdResolver.getPageId(this);
        }
        
        boolean restoredShowingTrackInfo = false;
        
        if (savedInstanceState != null) {
            // Restores the track info dialog fields; a saved trackInfoItem means a lookup was
            // running when the state was saved.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The restored status text is shown in the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent launchIntent = this.getIntent();
        
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        
        startPlaylistOnLoad = false;
        
        // When the manager is already loading, no new load starts; the results reach the receivers
        // once onStart registers them. Expandability is recomputed only on a fresh start, since a
        // saved state already carries it.
        boolean isPlaylistLoading = Podcast31887_PlaylistManager.isLoading(this);
        
        if (!isPlaylistLoading) {
            // Expandable playlists are loaded through the manager service with a one-day age
            // limit; others are built here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31887_track_types, R.array.Podcast31887_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // A restored track info dialog passes 0 instead of one day.
                long maxRefreshMillisecs = DateUtils.DAY_IN_MILLIS;
                
                if (showingTrackInfo || restoredShowingTrackInfo) {
                    maxRefreshMillisecs = 0;
                }
                
                loadPlaylist(maxRefreshMillisecs);
            } else {
                // The id matches the one used by requestPlaylistExpand, so both sources describe
                // the same playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                
                builder.id = "Podcast31887/podcast_playlist_2";
                
                builder = builder.withTracks(this, R.array.Podcast31887_track_files, R.array.Podcast31887_track_titles, R.array.Podcast31887_track_descriptions, R.array.Podcast31887_track_types);
                
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887_Episode";
                
                this.playlist = builder.build();
                
                setupRecycler();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31887_track_types, R.array.Podcast31887_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion that is already running gets its refresh animation back.
            if (Podcast31887_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        
        // Records the current rotation of the default display.
        WindowManager windowService = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        
        Display display = windowService.getDefaultDisplay();
        
        if (display != null) {
            lastRotation = display.getRotation();
        }
     }
    
    /**
     * Loads the ad into the same layout again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }
    
    /**
     * Creates the two managed dialogs. Dialog 2 shows track info in an inflated layout kept in
     * trackInfoView, and both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog, and cancelling it cancels the running lookup. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int buttonId) {
                        showingTrackInfo = false;
                    }
                };
                
                builder.setPositiveButton(android.R.string.ok, clickListener);
                
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                
                builder.setOnCancelListener(cancelListener);
                
                dialog = builder.create();
                
                break;
            
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                dialog = progressDialog;
                
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) builds a fresh one.
                            removeDialog(3);
                        }
                    }
                });
                
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                
                break;
        }
        
        return dialog;
    }
    
    /**
     * Runs each time a managed dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2:
                // Fills the title, falling back to R.string.track_has_no_title, then shows each of
                // the five sections only when its text is non-empty; otherwise the heading,
                // divider and text are hidden together.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView sectionText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setText(trackInfoArtist);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }

                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }

                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                    
                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setText(trackInfoAlbum);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                    
                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setText(trackInfoYear);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                    
                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setText(trackInfoShoutcast);
                            sectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                    
                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    sectionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setText(trackInfoDescription);
                            sectionText.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after the new text is laid out; an
                            // earlier scrollTo would be clamped to the content that exists at that
                            // moment.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        
                        if (sectionText != null) {
                            sectionText.setVisibility(View.GONE);
                        }
                    }
                }
                
                break;
            case 3:
                // Dialog 3 starts the lookup when it is shown and none is running, so the reshow
                // at a download's start begins no second one. Live streams are fetched by
                // Downloader, assets by AssetTrackInfoTask, and other uris by MetadataFetcher.
                final AudioItem infoItem = trackInfoItem;
                
                // The lookup works on the local copy infoItem, because the callbacks clear
                // trackInfoItem while the lookup still runs.
                if (infoItem != null && trackInfoTask == null) {
                    if (infoItem.type.isLive()) {
                        // A live uri that differs from lastBadHtml is downloaded; a match shows
                        // title-only info at once.
                        if (isNewHtml(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            
                            Downloader.Callback infoCallback = new Downloader.Callback() {
                                @Override
                                public void onFetchStarted(final String address) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(3);
                                            }
                                        });
                                    }
                                }
                                
                                @Override
                                public void onFetched(final String address, final String html, final DownloadResult result) {
                                    // On success the task reference is cleared. Then, on the
                                    // handler, the progress dialog is removed, lastBadHtml records
                                    // the HTML when the result is DownloadResult.none() (and is
                                    // cleared otherwise), and the info is shown.
                                    trackInfoTask = null;
                                    
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                
                                                if (result != null && (result == DownloadResult.none())) {
                                                    lastBadHtml = html;
                                                } else {
                                                    lastBadHtml = null;
                                                }
                                                
                                                showTrackInfo(infoItem, result);
                                            }
                                        });
                                    }
                                }
                                
                                @Override
                                public void onFetchFailed(final String address, final String html, final DownloadResult results) {
                                    // A failed fetch clears both lookup fields and removes the
                                    // progress dialog without showing any info.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            
                            Downloader downloader = new Downloader(infoCallback);
                            
                            trackInfoTask = downloader;
                            
                            downloader.execute(infoItem.uri);
                        } else {
                            showTrackInfo(infoItem, DownloadResult.none());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        
                        TrackInfoTask.Callback infoCallback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(final DownloadResult result) {
                                showTrackInfo(infoItem, result);
                            }
                        };
                        
                        // Assets are read through an AssetFileDescriptor; other uris go to
                        // MetadataFetcher.
                        final boolean isAssetFile = infoItem.isAsset();
                        
                        if (isAssetFile) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(infoCallback);
                            
                            trackInfoTask = assetInfoTask;
                            
                            try {
                                String trackFilename = infoItem.uri;
                                String trackPath = playlist.folder;
                                
                                // A non-empty playlist folder prefixes the asset name: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (trackPath != null && !"".equals(trackPath)) {
                                    trackFilename = trackPath + "/" + trackFilename;
                                }
                                
                                AssetManager assets = getAssets();
                                AssetFileDescriptor assetFileDescriptor = assets.openFd(trackFilename);
                                
                                assetInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                
                                trackInfoTask = null;
                                trackInfoItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetcher streamInfoTask = new MetadataFetcher(infoCallback);
                            
                            trackInfoTask = streamInfoTask;
                            
                            streamInfoTask.execute(infoItem.uri);
                        }
                    }
                } else {
                    // With no item, or with trackInfoTask already set, dialog 3 is removed on the
                    // next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
        }
    }
    
    /**
     * Inflates the options menu. showShareItem decides whether the share item is pinned with an
     * icon or removed, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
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
        
        if (needRefreshAction) {
            // The item is captured so later start and stop calls can reach it, and an animation
            // requested earlier starts now.
            refreshItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With refreshItem null, startRefreshAnimation only stores its request.
            refreshItem = null;
            
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Handles the options menu. Repeat items need a playlist. Refresh saves the scroll position
     * and starts an expansion. Go to current track opens the episode screen only when the service
     * holds this list and the list has a current index. Share builds a text. Preferences falls
     * through and is started below. Anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean itemHandled = false;
        Intent intent = null;
        
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    
                    setRepeatMode(newRepeatMode, null);
                    
                    itemHandled = true;
                }
                
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    
                    setRepeatMode(newRepeatMode, null);
                    
                    itemHandled = true;
                }
                
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    
                    setRepeatMode(newRepeatMode, null);
                    
                    itemHandled = true;
                }
                
                break;
            
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                
                break;
            
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                
                break;
            
            case R.id.refresh:
                saveScrollPosition();
                requestPlaylistExpand();
                
                itemHandled = true;
                
                break;
            
            case R.id.goto_current_track:
                boolean isPlayListLoaded = (playlist != null);
                
                boolean isCurrentPlaylist = false;
                
                int currentTrackIndex = -1;
                
                if (isPlayListLoaded && audioService != null) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                
                boolean canGotoCurrentTrack = (isCurrentPlaylist && (currentTrackIndex != -1));
                
                if (canGotoCurrentTrack) {
                    intent = new Intent(this, Podcast31887_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("TRACK_INDEX", currentTrackIndex);

                    Podcast31887_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                
                itemHandled = true;
                
                break;
            
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                itemHandled = true;

                break;
            
            case R.id.share:
                String message = "";
                
                // With a track in the service, the message is its now-playing text, unless that
                // text is R.string.no_track, followed by the current uri. Otherwise the playlist's
                // current item is described, and with neither the page name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    
                    boolean hasTrackInfo = (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)));
                    
                    if (hasTrackInfo) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    
                    message = describeTrack(item);
                }
                
                boolean needGenericMessage = (message.length() == 0);
                
                if (needGenericMessage) {
                    String title = PageIdResolver.getPageName(this, pageId);
                    
                    message = getString(R.string.listening_to, title);
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                
                shareIntent.setType("text/plain");
                
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                
                startActivity(shareIntent);
                
                itemHandled = true;
                
                break;
            
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
            
            default:
                break;
        }
        
        if (intent != null) {
            startActivity(intent);
            
            itemHandled = true;
        }
        
        return (itemHandled || super.onOptionsItemSelected(menuItem));
    }
    
    /**
     * Binds the audio service with a START action. It also starts and then binds the cache
     * service, so that service keeps running after unbind. Each bind is skipped while one is bound
     * or pending, and the receivers are registered last.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        this.playMode = PodcastPreferences.getPlayMode(this);
        
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            
            Intent bindIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.START", null, this, AudioService.class);
            
            bindIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 2);
            
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            
            Intent cacheIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            
            startService(cacheIntent);
            
            // BIND_IMPORTANT raises the bound service to the importance the client has while it is
            // in the foreground.
            bindService(cacheIntent, cacheConnection, (BIND_AUTO_CREATE | BIND_IMPORTANT));
        } else {
            // An already bound service gets the same cache file selection as in cacheConnection.
            if (cacheBound && cacheService != null) {
                cacheService.setCurrent("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast31887_cache.dat");
            }
        }
        
        startListeners();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the sync
     * pass and unbinds the audio service. It detaches the cache from the adapter before the cache
     * service is released and nulled, then unregisters the receivers, drops the cached views and
     * stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if ((playlistExpandable && !Podcast31887_PlaylistManager.isSaving(this))) {
            savePlaylistState();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        releaseAudioService();
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        if (adapter != null) {
            adapter.setCacheApi(null);
        }
        
        releaseCacheService();
        
        stopListeners();
        
        this.trackTitleView = null;
        this.seekBar = null;
        
        stopRefreshAnimation();
    }
    
    /**
     * The list position and playback state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveScrollPosition();
        
        configChanging = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
     /**
      * Saves the track info dialog state, the refresh flags and the status text; the description
      * scroll offset is read from the view only while the dialog is showing.
      */
     @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags let a recreated activity restore its refresh action and any pending
        // animation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Cancels any running lookup and drops the service reference; the unbind itself already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * For expandable playlists, reads the manager's last status. EXPANDED starts another
     * expansion, SAVED reloads the file with a one-day age limit, and any other status starts
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.onRestart();
            
            LoadStatus loadStatus = Podcast31887_PlaylistManager.readStatus(this);
            
            if (loadStatus == LoadStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (loadStatus == LoadStatus.SAVED) {
                long maxRefreshMillisecs = DateUtils.DAY_IN_MILLIS;
                
                loadPlaylist(maxRefreshMillisecs);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Returning from the write-settings screen: when writing is now allowed and an action is
     * pending, the ringtone flow resumes with its storage permission step; otherwise the pending
     * values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, which is looked up
     * once and cached.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Dispatches player button clicks by view id; unknown ids and null views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int id = view.getId();
        
        if (id == R.id.play) {
            play();
        } else if (id == R.id.pause) {
            pause();
        } else if (id == R.id.stop) {
            stop();
        } else if (id == R.id.prev) {
            previous();
        } else if (id == R.id.next) {
            next();
        } else if (id == R.id.indicator_shuffle) {
            toggleShuffleMode();
        } else if (id == R.id.indicator_repeat) {
            toggleRepeatMode();
        }
    }
    
    private String statusText;
    
    /**
     * Moves the seek bar and the time label to the service position; a position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                
                int position = audioService.getPosition();
                
                if (position != -1) {
                    seekBar.setProgress(position);
                    
                    String time = TimeFormatter.formatTime(position);
                    
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                
                boolean isPlaying = audioService.isPlaying();
                
                // Reposts every second while playing and stops by itself once playback ends.
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    
    /**
     * Background pass that reconciles the cache service's records with the files on storage and
     * with the service's playback state. It returns whether anything changed, so onPostExecute can
     * redraw the rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public PlaylistCacheSyncTask() {
        }
        
        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist asyncPlaylist = playlist;
            // Read once: onStop and onDestroy null the fields while the pass may still run.
            AudioCacheService cacheService = Podcast31887.this.cacheService;
            final AudioService audioService = Podcast31887.this.audioService;
            boolean changed = false;
            
            if (asyncPlaylist != null && cacheService != null) {
                // Storage availability and network readiness are read once per pass, not once per
                // track.
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean networkReady = StorageUtils.isNetworkReady();
                
                if (audioService != null) {
                    // The service's current item is used only when the service holds this list;
                    // otherwise each row is compared with AudioItem.empty().
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem audioItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    int trackCount = playlist.size();
                    
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        
                        AudioItem item = playlist.getItem(i);
                        
                        if (item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        
                        boolean sameItem = item.isSameAs(audioItem);
                        
                        boolean isCached = cacheService.isDownloaded(uri);
                        
                        // For each downloaded track, a cached flag is cleared when its file is
                        // gone or storage is not mounted. A DOWNLOADED entry without the flag gets
                        // it when the file exists, and state NONE otherwise. Example: with storage
                        // unmounted, every flagged file counts as missing.
                        if (isCached) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            
                            if (cacheItem.inCache) {
                                boolean notFound = !mounted || !hasCachedFile(cacheItem.filePath);
                                
                                if (notFound) {
                                    cacheService.setCached(uri, false);
                                    
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean filePresent = (mounted && hasCachedFile(cacheItem.filePath));
                                
                                if (filePresent) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                
                                changed = true;
                            }
                            
                            CacheItem.CacheState cacheState = cacheItem.state;
                            
                            // Queued downloads restart only while the network is ready.
                            if (networkReady && cacheState == CacheItem.CacheState.QUEUED) {
                                // If the track is queued for caching, start the download again (if that's supported).
                                boolean canCache = (item.isRemote() && (!item.type.isLive()));
                                
                                if (canCache) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // If the status is "playing" or "streaming", fix status if needed.
                                if (!samePlaylist || !sameItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    
                                    changed = true;
                                }
                            }
                        }
                        
                        // Runs for every row, cached or not, so the service's current item gets
                        // STREAMING, PLAYING or PAUSED; a stopped service sets nothing.
                        if (samePlaylist && sameItem) {
                            CacheItem.CacheState cacheState = null;
                            
                            if (audioService.isPlaying()) {
                                cacheState = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            
                            if (cacheState != null) {
                                cacheService.setStatus(uri, cacheState);
                                
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service
                    
                    AudioItem item = null;
                    String uri = null;
                    
                    boolean filePresent = false;
                    
                    // Without the service only the file flags are reconciled; queued downloads and
                    // playback states are left alone.
                    int trackCount = playlist.size();
                    
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        
                        item = playlist.getItem(i);
                        
                        if (item == null) {
                            continue;
                        }
                        
                        uri = item.uri;
                        
                        boolean isCached = cacheService.isDownloaded(uri);
                        
                        if (isCached) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            
                            // A flagged file that is present changes nothing, and a flagged one
                            // that is missing loses the flag. A DOWNLOADED entry gains the flag or
                            // drops to NONE, and any other entry is skipped; every change sets
                            // changed.
                            if (cacheItem.inCache) {
                                filePresent = (mounted && hasCachedFile(cacheItem.filePath));
                                
                                if (filePresent) {
                                    continue;
                                }
                                
                                // File not found. Clear flag.
                                cacheService.setCached(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                filePresent = (mounted && hasCachedFile(cacheItem.filePath));
                                
                                if (filePresent) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    // File not found. Clear status.
                                    
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                cacheService = Podcast31887.this.cacheService;
            }
            
            return changed;
        }
        
        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles cache broadcasts. Status changes redraw the rows, a deleted file from this playlist
     * shows a toast, a newly loaded cache file of this screen restarts the sync, and an error
     * message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                
                if (uri != null && uri.length() > 0) {
                    int trackIndex = -1;
                    
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(uri);
                    }
                    
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast31887.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                
                // Only the shared cache file and this page's own cache file trigger a new sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31887_cache.dat"))) {
                    startCacheSync();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast31887.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Handles playlist manager results. A load or expansion replaces the playlist, applies the
     * default repeat and shuffle modes, merges it into the service and refreshes the list. A
     * failed load starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service's list
                // with the previous playlist; when true, the service takes the new one.
                boolean currentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Podcast31887_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergePlaylist(playlist);
                    
                    setupRecycler();
                    
                    // Only a loaded playlist is saved here; an expansion is requested with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylistState();
                    
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Podcast31887_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergePlaylist(playlist);
                    
                    setupRecycler();
                    
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
                
                stopRefreshAnimation();
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.STATUS");
                
                if (statusValue != null) {
                    // LoadStatus.valueOf throws IllegalArgumentException for a name outside the
                    // enum.
                    LoadStatus loadStatus = LoadStatus.valueOf(statusValue);
                    
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Reacts to playback broadcasts only while the service holds this playlist. State changes
     * redraw the rows, position changes move the seek bar and the time label, and errors replace
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.STATE");
                intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 0);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // After onStop the seek bar is null and position updates are dropped.
                if (seekBar == null) {
                    return;
                }
                
                // A broadcast without SEEK_POSITION moves the bar and label to 0.
                int seekPosition = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_POSITION", 0);
                
                seekBar.setProgress(seekPosition);
                
                String time = TimeFormatter.formatTime(seekPosition);
                
                setCurrentTime(time);
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
