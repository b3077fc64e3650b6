/*
 * Shows one podcast page as a scrollable list of episodes and lets the user play, pause, stop,
 * step through, rewind, stream, download, delete, share and inspect each track. The playlist comes
 * either straight from the page's resource arrays or from a playlist-manager service that loads a
 * saved file or expands the arrays, and the answers arrive as local broadcasts. Playback runs in a
 * bound AudioService and cached files in a bound AudioCacheService; the activity keeps its own
 * Playlist reference and swaps in the service's copy when both describe the same list. Binding,
 * receivers and the background cache-sync pass are set up in onStart and torn down in onStop.
 * Requests that need storage or write-settings permission wait in a pair of pending fields until
 * the permission result comes back.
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

public class Podcast31886 extends AndromoActivity implements
        View.OnClickListener, ItemListeners.OnItemClickListener,
        ItemListeners.OnItemMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterMenuListener
{
    /**
     * Intent extra holding the track index to play as soon as the audio service and the playlist
     * are both ready; onCreate reads it with -1 as the default, meaning no auto play.
     */
    static final String AUTO_PLAY_TRACK_INDEX_EXTRA = "AutoPlayTrack";

    /**
     * These three codes serve twice: as the request code given to
     * ActivityCompat.requestPermissions and as the value kept in pendingPermissionRequest, so each
     * permission answer can be mapped back to a ringtone, notification or alarm sound.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * stored sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the activity's managed dialogs: the track info sheet and the indeterminate progress
     * shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu entries carry one of these as their group id and the list row index as their
     * item id; onContextItemSelected switches on the group and reads the row from the item id.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Player type value sent to the audio service with every play request from this page, and
     * written to its playerType field.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 2;
    /**
     * File name under which the playlist manager loads and saves this page's playlist; it is
     * passed in the LOAD, EXPAND, SAVE and pending load requests alike.
     */
    private static final String PLAYLIST_FILENAME = "Podcast31886_playlist.json";
    /**
     * The playlist file counts as fresh for one day.
     */
    private static final long PLAYLIST_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so one value holds for every instance of this page; the download entries of the
     * context menu are offered only when it is true.
     */
    private static boolean downloadEnabled;
    /**
     * Shared across instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The running fetch for the info dialog; set in onPrepareDialog, cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched; saved under "GettingTrackInfo" so the fetch can
     * restart after the activity is recreated.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Volatile, so a value written on one thread is seen by others; isNewSource treats a uri equal
     * to it as not new, and it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the info sheet is on screen; it drives filling the sheet in onPrepareDialog and
     * is saved with the instance state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * then starts it.
     */
    private boolean startProgressWhenReady;
    private String statusText;
    /**
     * Whether the menu keeps its refresh item; true only for a playlist that is expanded by the
     * manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist the manager must expand; such playlists are
     * loaded, reloaded on restart and saved on stop through the manager.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Request to play the first track once both service and playlist are present; onCreate sets it
     * false and the two auto-play paths clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a visible activity holds one of each.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The activity's view of the playlist; it may be replaced by the audio service's own copy when
     * both are the same list, so index and playback state stay shared.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheApi cacheApi;
    /**
     * Last cache-sync pass started; onStop cancels it.
     */
    private Podcast31886.CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    /**
     * cacheBindPending marks a bind already requested, cacheConnected a live connection; together
     * they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean cacheBindPending, cacheConnected;
    private AudioService audioService;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * audioBound is set on connection, audioBindRequested when a bind was asked for; onStop
     * unbinds when either is true and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * These capability flags gate the set-sound and share entries of the context menu and their
     * handling.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * When true the share item is shown as an action with its icon; otherwise it is removed from
     * the options menu.
     */
    private boolean showShareAction = false;
    private SeekBar seekBar;
    private TextView trackTitleText;
    private TextView currentTimeText;
    /**
     * Flipped by each run of blinkTask, so successive runs alternate the current time between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;

    /**
     * Created while the activity is being constructed on the main thread, so posted runnables run
     * there too.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means no stored request; otherwise the permission code and the row index waiting for a
     * permission answer.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Resolved from PageIdResolver in onCreate when still -1; used to name the page in share text
     * when no track text is available.
     */
    int pageId = -1;
    private int lastRotation = -1;
    /**
     * Row index from the start intent to auto play, or -1; refreshList and the audio connection
     * consume it and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * On connection the service's existing playlist wins when it is the same list as ours, so the
     * row states follow what is already playing; an empty service receives our playlist instead.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className,
                                                 IBinder binder) {
            // The binder holds a reference to the service; it is read once per connection.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Nothing is installed or auto played when the playlist has not been built yet;
            // refreshList handles auto play later in that case.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service playing a different, non-empty list is left alone here; our playlist
                // reaches it only when a track is played.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // Adopting the service's object means later index and state changes made by
                    // either side are seen by both; the adapter is pointed at the same object.
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setUpdatesEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setUpdatesEnabled(true);
                }
                // Playback state is now known, so the cache records can be matched against it.
                startCacheSync();

                // An explicit track index takes precedence over the plain auto-play request;
                // example: autoPlayTrack 4 plays row 4, while autoPlayTrack -1 with
                // autoPlayPending true plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so "go to current track" reflects the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Attaches the cache service to the adapter, so rows can show download state, and then runs a
     * cache-sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className,
                                                 IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            // Done on each connection and again in onStart when already connected, so the service
            // is told about both cache record files whenever this page becomes visible.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast31886_cache.dat");
            // Updates are enabled only when the service is playing this same playlist.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUpdatesEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }

            startCacheSync();
        }

        // The adapter loses its cache access so rows stop reading from a service that is gone.
        @Override public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheApi = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    // Toggles the current time text on and off
    private Blinker blinkTask = new Blinker(new Runnable() {
        // Does nothing until the current time view has been looked up; starting from blinkVisible
        // false, the first run hides the text and the next shows it.
        @Override public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Stops rescheduling itself as soon as playback is no longer running, so it has to be
        // posted again to resume; it also stops when the seek bar or service is missing.
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00; the seek bar receives
                    // the -1 as given.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what the audio service is doing, and reports whether any record changed so the list
     * can be redrawn. Passes started with execute() run one after another on AsyncTask's serial
     * executor.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override protected final Object doInBackground(Object[] params) {
            // Read once: onStop and onDestroy null the fields while the pass may still run.
            final AudioCacheService cacheService = Podcast31886.this.cacheService;
            final AudioService audioService = Podcast31886.this.audioService;
            // Set whenever a record is changed, so onPostExecute redraws the list only when
            // needed.
            boolean dirty = false;
            // With no playlist or no cache service the pass does nothing and reports no change.
            if (playlist != null && cacheService != null) {
                // Both checks are done once per pass rather than per row.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean networkReady = StorageUtils.isNetworkReady();
                // With a bound audio service the pass also aligns the playing states; without it
                // only the file checks run (the else branch below).
                if (audioService != null) {
                    // True only when the service is holding this page's playlist; otherwise no row
                    // can be the playing one.
                    boolean usingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (usingPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() is a placeholder that matches no playlist item, so
                        // while the service plays another list no row here is marked as current.
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // Checks cancellation before each row so onStop can end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean itemMatch = item.isSameAs(currentItem);
                        // Only rows with a cache record are checked against the disk.
                        if (cacheService.isDownloaded(uri)) {
                            CacheItem ci = cacheService.getItem(uri);
                            // A record marked as cached whose file is gone, or whose storage is
                            // unavailable, is marked not cached.
                            if (ci.inCache) {
                                if (!(storageReady && cachedFileExists(ci.filePath))) {
                                    cacheService.setCached(uri, false);
                                    dirty = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is marked cached if its file exists, or
                                // reset to no state if the file is gone; either way the record
                                // changed.
                                if (storageReady && cachedFileExists(ci.filePath)) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState cs = ci.state;
                            // Queued downloads are restarted once the network is ready, but only
                            // for remote, non-live items.
                            if (networkReady && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLive()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            } else if ((cs == CacheItem.CacheState.PLAYING
                                    || cs == CacheItem.CacheState.STREAMING)
                                    && (!usingPlaylist || !itemMatch)) {
                                // A row still marked playing or streaming that is not the
                                // service's current item, or whose playlist is not in the service,
                                // is marked stopped. Example: the service moved from row 2 to row
                                // 3, so row 2's PLAYING record becomes STOPPED.
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The service's current row gets STREAMING or PLAYING while playing,
                        // PAUSED while paused; other states leave its record unchanged.
                        if (usingPlaylist && itemMatch) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Same disk reconciliation as above, used when no audio service is bound.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.isDownloaded(uri)) {
                            CacheItem ci = cacheService.getItem(uri);
                            if (ci.inCache) {
                                if (!(storageReady && cachedFileExists(ci.filePath))) {
                                    cacheService.setCached(uri, false);
                                    dirty = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && cachedFileExists(ci.filePath)) {
                                    cacheService.setCached(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override protected final void onCancelled() {
        }

        /**
         * The result is a Boolean from doInBackground; a cancelled pass or a missing list view
         * leaves the rows as they are.
         */
        @Override protected final void onPostExecute(final Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With flags 0, PendingIntent.getService hands back any existing PendingIntent whose intent
     * and request code are equal, and that one keeps its old extras. Callers therefore pass a
     * fresh code from NotificationIds.next(), so each pending play carries its own track index and
     * title.
     */
    static PendingIntent createPendingPlay(final Context context,
                                           final Playlist playlist, final int index,
                                           final String text,
                                           final int code)
    {
        // Flags 0 means neither FLAG_UPDATE_CURRENT nor FLAG_CANCEL_CURRENT is applied.
        return PendingIntent.getService(context, code,
                createPlayIntent(context, playlist, index, text), 0);
    }

    /**
     * Builds the PLAY request that the audio service receives for one track of this page, carrying
     * everything the service needs to find the list again: index, player type, playlist id when
     * there is a playlist, the manager's action prefix, an optional title and a pending request to
     * load the playlist file.
     */
    private static Intent createPlayIntent(final Context context,
                                           final Playlist playlist, final int index,
                                           final String text)
    {
        Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", index);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE",
                PLAYER_TYPE_PLAYLIST);
        // With a null playlist the id extra is left out; the other extras are still sent.
        if (playlist != null) {
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31886_PlaylistManager.getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (text != null && !text.isEmpty()) {
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TITLE", text);
        }
        // The nested pending load request uses its own fresh code from NotificationIds.next(), for
        // the same reason createPendingPlay does.
        final Intent loadIntent = Podcast31886_PlaylistManager.createLoadIntent(context,
                PLAYLIST_FILENAME);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, NotificationIds.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text such as "Talk (Ann, Live, <formatted year>) <uri>" from the item's fields
     * and wraps it in the listening_to string. Parts are added only when non-empty: title "Talk",
     * artist "Ann", album "", year "" gives "Talk (Ann) " plus the uri. With no title only the uri
     * is used; with neither, an empty text is wrapped.
     */
    private String buildListeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // The title branch controls everything else: artist, album and year are only read when
            // a title exists.
            if (title != null && title.length() > 0) {
                boolean addParen = false;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one of artist, album or year is
                // present, and addParen remembers to close it.
                if (hasArtist || hasAlbum || hasYear) {
                    addParen = true;
                    title += " (";
                }
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        // Format the year string
                        final Date d = DateParser.parse(year);
                        // The year string is parsed into a Date and shown as an abbreviated date
                        // in the device's format.
                        title += ", " + DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        // Format the year string
                        final Date d = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(this,
                                d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    // Format the year string
                    final Date d = DateParser.parse(year);
                    title += DateUtils.formatDateTime(this,
                            d.getTime(),
                            DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                }
                if (addParen) {
                    title += ")";
                }
                // Always true here since the title is non-empty, so a space separates the text
                // from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is substituted into the listening_to resource string even when empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so both the dialog and the system permission callback can resume
     * it. With the permission granted the sound is set at once; with it missing the system prompt
     * is shown, preceded by an explanation dialog when Android says a rationale should be shown.
     */
    private void checkStoragePermission(int requestCode, int typeOrIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = typeOrIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, explain why storage is needed before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Asks with the stored code, so onRequestPermissionsResult
                                        // can tell which sound type was meant.
                                        ActivityCompat.requestPermissions(Podcast31886.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        // Don't resume pending request yet,
                                        // wait for onRequestPermissionResult() instead.
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        break;
                                }
                                // Reached on Cancel or any other button: the stored request is
                                // dropped.
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            } else {
                // The answer arrives in onRequestPermissionsResult, which uses
                // pendingPermissionIndex as the row.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Will resume pending request in onRequestPermissionResult()
                return;
            }
        } else {
            // We have permission, proceed
            switch (requestCode) {
                // Each permission code maps to one RingtoneManager type; unknown codes do nothing
                // but still clear the pending state.
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(typeOrIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(typeOrIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(typeOrIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.action.LOAD",
                null, this, Podcast31886_PlaylistManager.class);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so callers switch on the button that was pressed;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from the fetch callback or directly; fields are cleared at once, while the dialog
     * swap is posted to the handler so it runs on the main thread after the current call.
     */
    private void onTrackInfoLoaded(final AudioItem item,
                                   final DownloadResult downloaded)
    {
        // Clearing these means a later save of the instance state no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override public void run() {
                        // The progress dialog is discarded before the info sheet is shown.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String result;
                        // A live stream result carries the shoutcast status
                        if (downloaded != null &&
                            downloaded != DownloadResult.none())
                        {
                            // A null result and DownloadResult.none() both take the plain branch
                            // below and show only the track title and description.
                            String sep = System.getProperty("line.separator");
                            // When the stream reports a title, it is shown below the track title
                            // after a blank line.
                            if (downloaded.getStreamTitle().length() > 0) {
                                trackInfoTitle =
                                        item.title + sep + sep + downloaded.getStreamTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Builds five lines: online or offline, current and unique listeners,
                            // peak, maximum and bitrate; a non-zero onlineStatus counts as online.
                            result =
                                    getString(downloaded.onlineStatus != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline)
                                    + sep +
                                    getString(R.string.metadata_current_listeners,
                                            downloaded.currentListeners,
                                            downloaded.uniqueListeners) +
                                    sep +
                                    getString(R.string.metadata_peak_listeners,
                                            downloaded.peakListeners) +
                                    sep +
                                    getString(R.string.metadata_max_listeners,
                                            downloaded.maxListeners) +
                                    sep +
                                    getString(R.string.metadata_bitrate,
                                            downloaded.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            result = "";
                        }
                        trackInfoShoutcast = result;
                        // Artist, album and year are always emptied, so onPrepareDialog hides
                        // those rows.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A fresh result starts the description at the top; a restored sheet keeps
                        // its saved scroll instead.
                        trackInfoScrollY = 0;
                        // Set before showDialog so onPrepareDialog fills the sheet.
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
        }
    }

    /**
     * Applies the new mode to the service and our playlist, persists it, and shows the message
     * when one is given; menu callers pass null to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        // Stored under "REPEAT_MODE" as the enum's name; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences(
                "net.calsazo.CheikhAbdAlHamidKishkMp3.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A single Toast is created on first use and reused, so quick taps replace the message
            // instead of queuing new ones.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for a null uri and for the uri held in lastBadHtml; any other uri counts as new.
     */
    private boolean isNewSource(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The stored path is resolved through the cache service before checking the disk; with no
     * cache service or an empty path the file counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the pending sound request, then asks the user to allow changing system settings; on
     * OK the system screen opens and the answer returns through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = type;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen for this app directly.
                        intent.setData(Uri.parse("package:net.calsazo.CheikhAbdAlHamidKishkMp3"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        // Returning here keeps the pending request for onActivityResult; every
                        // other path drops it below.
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        break;
                }
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
    }

    /**
     * Keeps the text in statusText so it is saved and shown again after recreation; the view is
     * looked up once and cached.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    // Hands the reloaded playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new playlist is installed as it is.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the comparisons below; Playlist keeps whatever state that call
                // sets up.
                Playlist.prepareComparison();
                // When the service's list matches our previous playlist, the index fix below is
                // skipped and only the playback state is copied.
                if (!serviceList.matches(playlist)) {
                    // A service holding some other list keeps it: nothing is installed.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item the service is
                    // playing; otherwise the index is searched in the new list.
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service's index is -1 and its current item has uri U; U sits at
                    // row 5 of the new list, so row 5 becomes current.
                    if (currentIndex == -1 ||
                        !AudioItem.isSameItem(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to match by item first, then try to match by just the URI
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // A reloaded list may carry a changed item object for the same uri, so
                            // the uri alone is tried second.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range is left unset on the new list.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the service's playback state over, so the rows show the same state after
                // a reload.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    // Starts playing the given track of the playlist through the audio service
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Marking the row current first lets the adapter and the service agree on the selected
            // row.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter; with no adapter or no item at this row nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // The service always receives this page's playlist, replacing whatever list it held.
            audioService.setPlaylist(this.playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setUpdatesEnabled(true);
            // The play action and class are taken from the bound service, which is why a service
            // reference is needed here.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // A saved progress of 0 or more is sent as the seek position, so playback resumes
                // where it stopped; a negative value means none was saved. Rewind saves 0, so the
                // next play starts from the beginning.
                int resumePosition = cacheService.getProgress(item.uri);
                if (resumePosition >= 0) {
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_TO",
                            resumePosition);
                }
            }
            startService(intent);
            // Dropped so the next status update looks the view up again.
            trackTitleText = null;
            // Binds with the same intent when no connection exists yet, so the service can be read
            // once it connects.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks storage, the index, live streams and phone support for ringtones, in that order,
     * showing a toast and stopping at the first failure; otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type, and answers through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            // An invalid index, such as a pending index of -1, leaves item null and ends in the
            // "could not get selected item" toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // A live stream has no file to use as a sound.
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type is refused without phone service; notification and alarm
                // sounds are still allowed.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this page are accepted; any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // Run through the Playlist Expander to load the tracks
    private void expandPlaylist() {
        // Sends the page's resource arrays to the playlist manager to build the playlist and save
        // it to the file; the finished list arrives as PLAYLIST_EXPANDED and is read back through
        // the manager's current-playlist slot.
        Intent intent = new Intent(
                "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast31886_PlaylistManager.class);
        // Build a playlist object containing default values
        Playlist.Builder builder = new Playlist.Builder(this);
        // A list with the defaults but no tracks is stored as the manager's current playlist
        // before the request is sent.
        builder.id = "Podcast31886/podcast_playlist_1";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClass = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886_Episode";
        Podcast31886_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31886_track_files);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31886_track_titles);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31886_track_descriptions);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31886_track_types);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asks the manager to save the playlist to the file once it is expanded, so the LOADED
        // path later finds it.
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the scroll
     * position, and then handles a pending auto play. Does nothing before the list view exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is made once; later calls only swap the playlist and reattach the cache
        // service when bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast31886));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }
        restoreListPosition();
        // Auto play needs both the playlist and the service; without them the request stays for
        // the audio connection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                // Plays only while the service is preparing, or paused on some other list.
                // Example: autoPlayTrack 2 with the service paused on this same list leaves
                // playback as it is, yet the index is still cleared.
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !playlistLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !playlistLoaded)) {
                    playTrack(0);
                }
            } else {
                // Neither kind of auto play was asked for, so there is nothing to clear.
                return;
            }
            // Reached after either auto-play branch, whether or not a track was started.
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the row stored under "listIndex" in the activity's own preferences, row 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and the playlist's
     * playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topmostItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topmostItem == RecyclerView.NO_POSITION) {
                topmostItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topmostItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the app needs the user's explicit grant to change system settings; older
     * versions grant it with the install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Each call starts a new pass and stores it, so onStop cancels the most recent one.
     */
    private void startCacheSync() {
        cacheSyncTask = new Podcast31886.CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE is treated as without.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists the spinner starts now; otherwise the flag defers it to
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needSpinnerStart = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needSpinnerStart = false;
        }
        startProgressWhenReady = needSpinnerStart;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Save the current playlist to the playlist file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
                "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.action.SAVE",
                null, this, Podcast31886_PlaylistManager.class);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager reads the playlist from its static current-playlist slot, so it has to be
        // set before the request goes out.
        Podcast31886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode page for the tapped row, after any ad shown by AdHelper.runAfterAd; a
     * negative index is ignored.
     */
    @Override public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31886_Episode.class);
        // CLEAR_TOP reuses an episode page already on the stack instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode page reads the playlist through the manager's static slot.
        Podcast31886_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.runAfterAd(this, new ActivityLauncher(this, intent));
    }

    /**
     * Fills the long-press menu for one row; each entry is added with its action constant as group
     * id and the row index as item id. Remote items without a local file get download, stream and
     * transport entries driven by the cache state; others get entries driven by the playlist's
     * playback state, plus delete when a cached file exists.
     */
    @Override public final void onItemMenu(ContextMenu menu, int index) {
        // No menu entries for a missing playlist or a row out of range.
        if (this.playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // All entries except share depend on a bound cache service.
        if (cacheService != null) {
            boolean visible = true;
            // This branch covers remote items that are not local files and have no cached file
            // yet.
            if (item != null && item.isRemote() &&
                    !item.isLocalFile() && !cacheService.hasFile(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheState state = cacheService.getStatus(item.uri);
                    // A download is offered unless one is queued, running, finished or the item is
                    // playing.
                    boolean canDownload = state != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        // "Download and play" is hidden while the item is streaming; plain
                        // download stays available.
                        if (cacheService.getStatus(item.uri)
                            != CacheItem.CacheState.STREAMING)
                        {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                    index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD_ONLY,
                                index, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
                            index, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only while the item is not already streaming, downloading,
                // downloaded or playing.
                CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                if (streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING) {
                    menu.add(CONTEXT_MENU_STREAM, index, 0,
                            R.string.audio_context_menu_stream);
                }
                // visible is false unless the service holds this playlist and the row is playable,
                // so audioService is known to be non-null in the checks that test visible first.
                if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                        || !this.playlist.isPlayable(index)) {
                    visible = false;
                }
                // Pause follows the service's overall playing state, not this row's.
                if (visible && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                }
                // Without active playback, Rewind appears when the cache has saved progress above
                // 0 for this uri.
                if (visible && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                    // Only enable if position is not 0
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    // Only enable if position is not 0
                    menu.add(CONTEXT_MENU_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                        || !this.playlist.isPlayable(index)) {
                    visible = false;
                }
                // For local or cached items the playlist's playback state decides the entries
                // instead of the cache state.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this playlist is in the service and playing.
                if (!visible || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY, index, 0,
                            R.string.audio_context_menu_play);
                }
                // Pause appears while playing or preparing; Stop in any state but Stopped; Rewind
                // when the position is past 0.
                if (visible) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                    }
                    // Only enable if position is not 0
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    // Only enable if position is not 0
                    menu.add(CONTEXT_MENU_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache holds a file for this uri.
                if (item != null && cacheService.hasFile(item.uri)) {
                    menu.add(CONTEXT_MENU_DELETE, index, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added without needing the cache service.
        if (canShare) {
            menu.add(CONTEXT_MENU_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31886_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static checker with the "material" key.
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks whether the result Intent is for WRITE_SETTINGS request
     */
    @Override public void onActivityResult(int requestCode, int resultCode,
                                           Intent intent) {
        // Only the write-settings screen's result is handled here; every result is also passed on
        // to super.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resuming needs both stored values; the operation then goes through the storage
                // permission step it still needs.
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    // Do our operation now that we have permission
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                // Permission denied so clear operation
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the on-screen player buttons; play, pause and stop need a bound service, while
     * previous and next fall back to moving the playlist's own cursor when the service holds
     * another list.
     */
    @Override public void onClick(View view) {
        Intent intent = null;
        Context context = this;
        Class className = null;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist before it is asked to play its
                        // current row.
                        audioService.setPlaylist(this.playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        className = audioService.getClass();
                        intent = new Intent(audioService.getPlayAction(),
                                null, context, className);
                        // Without a playlist row 0 is requested; otherwise the playlist's current
                        // index is sent as it is.
                        int trackIndex = 0;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE",
                                PLAYER_TYPE_PLAYLIST);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        className = audioService.getClass();
                        intent = new Intent(audioService.getPauseAction(),
                                null, context, className);
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        className = audioService.getClass();
                        intent = new Intent(audioService.getStopAction(),
                                null, context, className);
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // With this playlist in the service, the service changes track; otherwise only
                    // the highlighted row moves and the list is redrawn.
                    if (isPlaylistPlaying()) {
                        className = audioService.getClass();
                        intent = new Intent(audioService.getPreviousAction(),
                                null, context, className);
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        className = audioService.getClass();
                        intent = new Intent(audioService.getNextAction(),
                                null, context, className);
                        startService(intent);
                    } else if (playlist != null) {
                        // The MANUAL reason is handed to the playlist's advance logic.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle mode is fixed; only the message is looked up
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Sequence is: -> SINGLE -> ALL -> OFF -->
                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // A missing playlist counts as OFF, so the first tap asks for ONE_TRACK.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            } // switch()
        }
    }

    /**
     * Reads the action from the entry's group id and the row from its item id, both set in
     * onItemMenu; an item id of -1 or an unknown group goes to super. Cases that only build an
     * intent have it started after the switch.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            Intent intent = null;
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch
                // for trackInfoItem.
                case CONTEXT_MENU_GET_INFO:
                    // Get metadata for track
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            trackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    if (canSetRingtone) {
                        // When settings may already be written only storage permission is needed;
                        // otherwise the write-settings request comes first and resumes the storage
                        // step afterwards.
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (canShare) {
                        Intent share = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningString = buildListeningText(audioItem);
                                if (listeningString.length() == 0) {
                                    // Falls back to the page name when the built text is empty.
                                    String activityName = PageIdResolver.getPageName(this, pageId);
                                    listeningString = getString(R.string.listening_to, activityName);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Only remote, non-live items are downloaded.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive())
                        {
                            // A fresh code per request, so each pending play keeps its own index
                            // and title (see createPendingPlay).
                            final int code = NotificationIds.next();
                            final PendingIntent pendingIntent =
                                Podcast31886.createPendingPlay(this,
                                    this.playlist, index, audioItem.title, code);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // request is sent with AUTOPLAY true and the pending play
                                // attached.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent download = new Intent(
                                            "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI",
                                            audioItem.uri);
                                    download.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY",
                                            true);
                                    download.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(download);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive())
                        {
                            // Without a bound cache service a DOWNLOAD request with AUTOPLAY false
                            // is built and started after the switch.
                            if (cacheService == null) {
                                intent = new Intent(
                                        "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY",
                                        false);
                            } else {
                                cacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Streaming and playing both go through playTrack; the service decides how the
                // item is opened.
                case CONTEXT_MENU_STREAM:
                case CONTEXT_MENU_PLAY:
                    playTrack(index);
                    break;
                // Pause and stop apply only when this playlist is in the service and the row is
                // playable; the built intent is started after the switch.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(index))
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setUpdatesEnabled(true);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayable(index))
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setUpdatesEnabled(true);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                    }
                    break;
                // Rewinding the active row seeks the service to 0; either way saved progress
                // becomes 0, so the next play resumes at the start (see playTrack).
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(index))
                        {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setUpdatesEnabled(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.saveProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.saveProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Without a bound cache service a DELETE request is built and started
                            // after the switch.
                            if (cacheService == null) {
                                intent = new Intent(
                                        "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI",
                                        audioItem.uri);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Entries that built a service request, such as pause, stop or the unbound download
            // and delete, are sent here.
            if (intent != null) {
                startService(intent);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the list view, restores the info-dialog and menu state, reads the auto-play extra,
     * and then picks one of three ways to get the playlist. When the manager is already busy the
     * activity waits for its broadcasts; an expandable playlist is loaded from the file; otherwise
     * the playlist is built directly from the resource arrays.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31886_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list view's own size, so RecyclerView can skip relayout on
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (pageId == -1) {
            pageId = PageIdResolver.getPageId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A stored item means a fetch was running; it restarts when the progress dialog is
            // shown again.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the status line right away when one was saved.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no auto-play index.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX_EXTRA, -1);
        }
        autoPlayPending = false;

        // Check if the playlist manager is running
        // If not, check if we need to expand
        boolean playlistBusy = Podcast31886_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, its result broadcast will deliver the
        // playlist, so no new request is sent.
        if (!playlistBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31886_track_types,
                    R.array.Podcast31886_track_files);
            // Load the playlist file, or expand if it is
            // full of values
            if (playlistExpandable) {
                needRefreshAction = true;
                // Check the age of the file and reload/reexpand
                // if older than one day
                long maxAge = PLAYLIST_MAX_AGE_MS;
                // While the info dialog is showing or loading, the file is requested with age 0
                // instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Build a simple playlist from the static arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast31886/podcast_playlist_1";
                // A non-expandable playlist is built from the four resource arrays and shown at
                // once.
                builder = builder.withTracks(this,
                        R.array.Podcast31886_track_files,
                        R.array.Podcast31886_track_titles,
                        R.array.Podcast31886_track_descriptions,
                        R.array.Podcast31886_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClass = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the expandable and refresh flags come from the saved state; only a
            // fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast31886_track_types,
                        R.array.Podcast31886_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner, deferred until the menu exists.
            if (Podcast31886_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream on this page.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* start loading the ad in the background */
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the screen rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills or starts it every time it is shown,
     * and removeDialog discards it so the next show builds it anew.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the sheet's
                // views.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the sheet, by OK or by cancelling, stops it from being
                                // restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog, so a
                // new request starts over.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * The menu is rebuilt after supportInvalidateOptionsMenu; share and refresh items are kept or
     * removed from flags set elsewhere.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was asked for before this menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Cleared so showRefreshAction and hideRefreshAction ignore the removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        /* start loading the ad in the background */
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onDestroy() {
        // A fetch still running is cancelled, so its result does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The service reference is dropped here; unbinding happens in onStop.
        trackInfoItem = null;
        // Playing continues in the service beyond this activity
        audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled ids fall through to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode page only when the service holds this playlist and it has a
            // current row, the same test onPrepareOptionsMenu uses to show the item.
            case R.id.goto_current_track:
                boolean playlistsWereSame = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    playlistsWereSame = playlist.isSameAs(
                            audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (playlistsWereSame && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast31886_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast31886_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                // Saves the scroll position before the list is rebuilt by expansion.
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds share text from the service's now-playing text plus the item uri, or from the
            // playlist's current item when the service has no track, or finally from the page
            // name.
            case R.id.share:
                handled = true;
                String listeningString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        listeningString = getString(R.string.listening_to, nowPlaying);
                    }
                    // The uri is appended after a space when text already exists.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listeningString.length() > 0) {
                            listeningString += " ";
                        }
                        listeningString += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningString = buildListeningText(playlist.getCurrentItem());
                }
                // Example: no track anywhere and an empty result gives "listening to" with the
                // page name.
                if (listeningString.length() == 0) {
                    String activityName = PageIdResolver.getPageName(this, pageId);
                    listeningString = getString(R.string.listening_to, activityName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningString);
                startActivity(share);
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // The shuffle mode cannot be changed here
                break;
            // Sends the stop request to the bound service; without one the item is still treated
            // as handled.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        } /* case */

        return handled || super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();

        // Stored here so the list returns to the same rows after a rebuild.
        saveListPosition();
        retainingInstance = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info sheet is filled from the trackInfo fields; the progress dialog instead starts
        // the fetch whose result replaces it.
        if (id == DIALOG_TRACK_INFO) {
            // Adjust elements of the dialog before it is displayed
            if (showingTrackInfo) {
                // A missing title falls back to the track_has_no_title text.
                if (trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String msg = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            msg = trackInfoTitle;
                        } else {
                            msg = getString(R.string.track_has_no_title);
                        }
                        view.setText(msg);
                    }
                    // Each of the five sections below shows its heading, divider and text only
                    // when its value is non-empty, and hides all three otherwise.
                    int visibility = View.VISIBLE;

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setVisibility(visibility);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(visibility);
                            // Scroll the text to the last remembered position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the text has been laid
                                // out; until then there is nothing to scroll.
                                scrollView.post(new Runnable() {
                                        @Override public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (headingView != null) {
                            headingView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (view != null) {
                            view.setVisibility(visibility);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start the task (will display the results when done)
            final AudioItem item = trackInfoItem;
            // Without an item the progress dialog is removed, posted so it happens after this call
            // returns.
            if (item != null) {
                if (item.type.isLive()) {
                    // This is a live stream; retrieve track info and listener count
                    if (isNewSource(item.uri)) {
                        // Live streams use Downloader for the stream's status; a uri equal to
                        // lastBadHtml gets DownloadResult.none() at once instead, showing only
                        // title and description.
                        trackInfoItem = item;
                        final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override public void onTrackInfo(DownloadResult result) {
                                onTrackInfoLoaded(item, result);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        // Called directly, which still posts the dialog swap to the handler.
                        onTrackInfoLoaded(item, DownloadResult.none());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override public void onTrackInfo(DownloadResult result) {
                            onTrackInfoLoaded(item, result);
                        }
                    };
                    // Asset tracks are read from the app's assets; any other track is fetched
                    // remotely by MetadataFetcher.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset path is relative to the playlist's folder
                            String assetPath = item.uri;
                            // With a non-empty folder the asset path is "folder/uri"; with none,
                            // the uri is used as it is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor asset =
                                    getAssets().openFd(assetPath);
                            assetTask.execute(asset);
                        } catch (IOException e) {
                            // A failed open posts a null result, which shows the sheet with only
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override public void run() {
                                            onTrackInfoLoaded(item, null);
                                        }
                                    });
                            }
                        }
                    } else {
                        MetadataFetcher remoteTask = new MetadataFetcher(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;

            boolean playlistsWereSame = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                playlistsWereSame = playlist.isSameAs(
                        audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            // Shown only when the service holds this playlist and a row is current.
            visible = playlistsWereSame && (trackIndex != -1);
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles answers to the storage permission requests made in checkStoragePermission. A
     * cancelled request gives an empty grant array, which counts as refused; the pending state is
     * cleared in every case.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes this page did not issue are left to super.
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * For an expandable playlist the manager's last saved status decides: EXPANDED expands again,
     * SAVED loads the file with the one-day limit, and any other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            // Check if reexpanding is needed
            LoadStatus savedStatus = Podcast31886_PlaylistManager.readStatus(this);
            if (savedStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (savedStatus == LoadStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; onPause sets the flag back
     * to false.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; the fetch item is written only while a fetch is running.
     */
    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The sheet's scroll is read from the view only while the sheet is showing; otherwise the
        // last stored value is kept in the field.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers; each step checks its flag or field, so repeated starts do not bind or register
     * twice. onStop reverses each step.
     */
    @Override public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started, so binding alone keeps it alive while
        // this page is visible.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Bind so we can read the AudioService
            Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE",
                    PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBindPending) {
            cacheBindPending = true;
            // Start and bind the cache service
            Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound; BIND_IMPORTANT asks the system to
            // treat it as important to this visible activity.
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            // Same two calls as in the cache connection, repeated when the connection survived the
            // stop.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast31886_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR");
            // Each filter also names the default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast31886.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast31886.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast31886.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, then cancels the sync pass, unbinds
     * both services, unregisters the receivers and drops views bound to the layout.
     */
    @Override public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Podcast31886_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling with interruption ends the pass early; its result is then ignored.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is done when a bind was only requested as well, since bindService was already
        // called then.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter stops reading the cache before the service reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }

        // Asked before unbinding, while cacheService may still be set.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheConnected || cacheBindPending) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again in the next layout.
        trackTitleText = null;
        seekBar = null;
        // Stops the spinner; a still running expansion starts it again on the next creation.
        hideRefreshAction();
    }

    @Override protected void onToolbarSwatchReady(int rgb, int textColor) {
        // -1 (the bits of opaque white) means the colour is unknown and is not taken.
        if (rgb != 0xFFFFFFFF) {
            toolbarColor = rgb;
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context,
                                        Intent intent) {
            // Both answers are received but no change is made to the screen.
            String action = intent.getAction();
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here
            }
        }
    } // SetRingtoneReceiver

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the page's
     * playlist, a missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context,
                                        Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Playlist has been restored from an earlier expansion
                boolean playlistsWereSame = true;
                // Compares the service with the old playlist before it is replaced. By operator
                // precedence this reads: no service, or a service holding a different non-null
                // list, means not the same. Example: a service with no playlist counts as the
                // same, so the loaded list is installed there.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsWereSame = false;
                }
                // Repeat mode is reset to OFF and shuffle taken from getShuffleMode on every load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static slot.
                Playlist loaded = Podcast31886_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service carry over its current track before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Written back to the file after loading.
                    savePlaylistFile();
                    // In the "same" case the service's playlist is replaced with the loaded
                    // object.
                    if (playlistsWereSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If the saved playlist does not exist,
                // run the Expander to generate the playlist
                expandPlaylist();
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as the loaded case, but the file is not saved here since expansion
                // was asked to save it; the spinner is always stopped.
                boolean playlistsWereSame = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistsWereSame = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast31886_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistsWereSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to be done once the playlist is saved
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Shut off the refresh spinner
                String status = intent.getStringExtra(
                        "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.STATUS");
                // Only the ERROR_EXPANDING status stops the spinner; other statuses are ignored.
                // LoadStatus.valueOf throws for a name that is not in the enum.
                if (status != null) {
                    LoadStatus savedStatus = LoadStatus.valueOf(status);
                    switch (savedStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive()

    } // PlaylistManagerReceiver

    // Receiver for getting messages back from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Redraws the list on cache state changes, restarts syncing when one of the two cache
         * record files finishes loading, and shows toasts for deletions of this playlist's files
         * and for reported errors.
         */
        @Override public void onReceive(Context context,
                                        Intent intent) {
            String action = intent.getAction();
            // A status change redraws every row, since the broadcast is handled without reading
            // which uri changed.
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Redraw list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Looks up the downloaded uri in this playlist; no screen change follows.
                final String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                // The toast appears only for uris that belong to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast31886.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Check the filename of the cache DB file
                final String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                // Only the two cache files this page names trigger a new pass and a redraw.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast31886_cache.dat")))
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do for a cancelled transfer
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors are shown only when the message is non-empty.
                final String errorMessage = intent.getStringExtra(
                        "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast31886.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    } // AudioCacheServiceReceiver

    /**
     * Follows the audio service's broadcasts while this page's playlist is the one held by the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context,
                                        Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds some other playlist.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, and is shown only while the seek
                // bar is attached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR".equals(action)) {
                // Service errors replace the status line, which is saved and restored with the
                // instance state.
                String errorMessage = intent.getStringExtra(
                        "net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        } // onReceive()
    } // AudioServiceReceiver

}
