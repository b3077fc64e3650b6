/*
 * Runs a screen for one audio playlist: it builds or loads the track list, shows it in a
 * RecyclerView and controls playback by sending action intents to a bound AudioService. onStart
 * binds the service and registers three local broadcast receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so service-driven updates only arrive between those two
 * calls. A list that needs no expansion is built at once from resource arrays; an expandable one
 * is loaded, expanded and saved through Audio320728_PlaylistManager, whose broadcasts install the
 * result and sync it into the service. Service broadcasts update the seek bar, time labels, title
 * and play/pause buttons, but only while the service holds a playlist that isSameAs this one.
 * Shuffle and repeat modes persist in a named preferences file, and context-menu actions cover a
 * track-info dialog, cache downloads and setting a track as a ringtone, notification or alarm
 * sound.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Extends the base activity and acts as its own click, item-click, item-menu and adapter listener,
 * so the PlaylistAdapter built in refreshAdapter reports taps and long-presses straight back to
 * onItemClick and onItemMenu.
 */
public class Audio320728 extends AndromoActivity
        implements View.OnClickListener, ItemListeners.OnItemClickListener, ItemListeners.OnItemMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterMenuListener {

    /**
     * One file name shared by the LOAD, SAVE and EXPAND intents and by the reload intent packed
     * into the download-then-play request, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio320728_playlist.json";
    /**
     * Id given to every playlist this screen builds, both the direct one in onCreate and the empty
     * one handed to the manager before expansion; isSameAs checks against the service's list
     * presumably rely on it matching.
     */
    private static final String PLAYLIST_NAME = "Audio320728/playlist_0";
    /**
     * Context-menu group ids. onItemMenu adds each entry with one of these as its group and the
     * track position as its item id, and onContextItemSelected switches on the group to pick the
     * action.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * The ringtone, notification and alarm values 1, 2 and 3 double as permission request codes:
     * requestRingtonePermission passes the menu type as the request code, and
     * onRequestPermissionsResult matches it against the PERMISSION_REQUEST constants, which hold
     * the same three numbers. Changing one set without the other breaks that hand-off.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Named preferences file that holds only the shuffle and repeat modes; the scroll position and
     * playback snapshot go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_FILENAME = "net.calsazo.CheikhAbdAlHamidKishkMp3.AudioActivity";
    /**
     * Stores a Playlist.ShuffleMode constant name; the repeat key stores a Playlist.RepeatMode
     * name. Both are turned back into enums with valueOf, so anything written here must be an
     * exact constant name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate rather than
     * onRestoreInstanceState, so the restored values exist before the playlist load decides its
     * max age.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Keys in the getPreferences file written by saveScrollPosition; restoreScrollPosition reads
     * back only KEY_LIST_INDEX.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Intent extra carrying a track index to start once both the service and the playlist are
     * ready; -1, the default when the extra is absent, means start nothing.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String NAVIGATION_STYLE = "material";
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build and
     * fill the progress and track-info dialogs.
     */
    private static final int DIALOG_PROGRESS_INDETERMINATE_STYLE = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to tell that
     * return apart from others passed on to the base class.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Static, so one checker instance serves every instance of this screen when isParentReachable
     * asks whether up-navigation has a target.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * Resolved through PageIdResolver in onCreate while still -1; used to name the page in share
     * text when no track text can be built.
     */
    int pageId = -1;
    private int toolbarColor;
    /**
     * Permission flow state: the menu type and track index are stored before asking for
     * write-settings or storage permission and consumed by onActivityResult or
     * onRequestPermissionsResult. Every decline, cancel and completion path resets both to -1, and
     * onActivityResult continues only when neither is -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters and nulls it, so repeated start/stop
     * cycles never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheUpdater cacheUpdater;
    /**
     * Created lazily by showToast and reused, so a new mode message replaces the one already on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Start values for the tint colors; applyColorTheme overwrites accentColor when a swatch color
     * is given or the toolbar theme resolves, and always recomputes secondaryColor from it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Most controls check it
     * for null and silently do nothing until the service is connected.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * cacheBound mirrors that for the cache connection.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart
     * from issuing a second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * The list this screen shows. When the service already holds a matching list,
     * onServiceConnected replaces this with the service's own instance, so the current index and
     * playback state are shared rather than copied.
     */
    private Playlist playlist;
    /**
     * Gates for the context-menu entries and their handling; each starts true and nothing in this
     * class changes it.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it before each show and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open; cleared by OK or cancel. It is saved across recreation
     * and, together with a pending fetch, makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's text, saved while the dialog is open and
     * reapplied after layout in onPrepareDialog; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the info dialog. onPrepareDialog hides the heading, rule and text of any
     * field that is null or empty; only the title falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch finishes, fails or is cancelled, and it is saved so a recreated activity restarts the
     * fetch when the progress dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it; every
     * finish path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri in hasStatusChanged and carried through saved state.
     * Declared volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastStatusHtml;
    /**
     * Reconciles this screen with the audio service when the binding completes: it stores the
     * service, refreshes the controls, adopts or installs a playlist and then starts any requested
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceReference. The null checks below cover
            // the case where it yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateUi();
            // A paused service playing this list makes the current time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: a non-empty service list that isSameAs ours replaces our instance so
            // both share one object; an empty or missing service list is replaced by ours. A
            // non-empty list from another screen is left untouched, so a plain connect never
            // interrupts other playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off of a playlist to the service in this class clears the
                        // service's error count and its resume-after-load flag before driving it.
                        audioService.errorCount = 0;
                        audioService.setResumeAfterLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeAfterLoad(false);
                }
                // A launch-intent track takes precedence over a pending resume, which restarts
                // from index 0. Both are cleared afterwards so the start happens once, even if the
                // service reconnects later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlaybackPending = false;
                } else if (resumePlaybackPending) {
                    playTrackAt(0);
                    resumePlaybackPending = false;
                }
            }
            // Mode icons are redrawn after the service is known because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so onStart does not rebind; onStop still calls
            // unbindService because bindRequested is set.
            serviceBound = false;
        }
    };
    /**
     * On connect, tells the cache service which shared data file is current and hands it this
     * page's own cache file name through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio320728_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the updater along with the flag keeps later code from reaching a
            // disconnected cache service through it.
            cacheBound = false;
            cacheUpdater = null;
        }
    };
    /**
     * Cached view lookups, each filled lazily by the setter that uses it; onStop nulls
     * trackTitleView and seekBar so they are looked up again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    // Makes the current time blink while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // A tick before the time view is cached does nothing, so blinking only shows once
            // setCurrentTime has found the view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Handler bound to the thread that constructs the activity, the main thread, so runnables
     * posted from fetch callbacks can touch dialogs and fields safely on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Re-posts itself every second only while the service reports playing, so pausing or stopping
     * ends the loop. onStop nulls seekBar, which also ends it. A position of -1 is passed to the
     * seek bar unchanged while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // Runs on the seek bar's own thread through postDelayed, so it reads the service on
            // the UI thread and updates the bar and label together.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String currentTime = formatTime(position);
                setCurrentTime(currentTime);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };
    /**
     * Assigned in onCreate before anything else uses them; later methods such as playTrackAt and
     * updateUi call getAdapter on recyclerView without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays need expansion by the playlist manager. It chooses the load,
     * expand and save path over the direct build in onCreate, makes onStop save the list and makes
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * on each onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only while the options menu kept the refresh item; startRefreshSpinner and
     * stopRefreshSpinner expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text handed to setTrackTitle. It is saved and restored, and several paths compare it
     * with the no_track placeholder to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Whether the refresh item stays in the options menu; set only for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean startProgressWhenReady;
    /**
     * Track index from the launch intent, -1 when absent. It is consumed once, either by
     * onServiceConnected or by refreshAdapter, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first point with both playlist and service starts playback from index 0;
     * onCreate sets it false.
     */
    private boolean resumePlaybackPending;

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio320728_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared static checker with this screen's navigation style string.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, NAVIGATION_STYLE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the base class has toolbar colors. A first argument of -1 leaves the controls
     * background alone, and passing the second argument through means a -1 there makes
     * applyColorTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchLightMutedColor, final int swatchDarkMutedPrimaryTextColor) {
        if (swatchLightMutedColor != -1) {
            this.toolbarColor = swatchLightMutedColor;
            LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(swatchDarkMutedPrimaryTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the three receivers on this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio320728_activity_title);
        // The controls come from a ViewStub. An inflated id of View.NO_ID keeps the root id
        // from the music_controls layout.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedContent = controlsStub.inflate();
            // A null inflation result hides the stub so no empty space is reserved for controls.
            if (inflatedContent == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached from an earlier lookup; each found control is wired to
        // onClick, which switches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes never resize the view
        // itself, which suits the frequent notifyDataSetChanged calls made here.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once; a value already set is kept.
        if (this.pageId == -1) {
            this.pageId = PageIdResolver.getPageId(this);
        }
        // trackInfoPending is true when a track-info request was running at save time. When it is
        // true, or the info dialog is open, the playlist load below uses a max age of 0 instead of
        // one day.
        boolean trackInfoPending = false;
        // Restored state is applied before the playlist branch below, so showingTrackInfo and
        // trackInfoPending can choose the load's max age.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastStatusHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A non-null item here means a fetch was running at save time; the progress dialog the
            // framework restores will start it again in onPrepareDialog.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoPending = pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title is shown at once so the controls do not flash the placeholder
            // before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            this.refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Falls back to -1, meaning no auto-play, when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.resumePlaybackPending = false;
        // When the manager is idle this instance decides how to get its playlist. When a load or
        // expansion started by an earlier instance is still running, its broadcast will deliver
        // the list, so nothing is started here; for example, rotating during an expansion only
        // restarts the spinner.
        if (!Audio320728_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320728_track_types, R.array.Audio320728_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Expandable lists load the stored copy with a max age of 0 when the info dialog
                // was open or its fetch pending, otherwise with one day; DAY_IN_MILLIS is
                // 86,400,000.
                this.loadPlaylist(this.showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Direct build for lists that need no expansion: tracks come from the four
                // resource arrays and modes from the saved preferences. No manager broadcast will
                // follow, so refreshAdapter runs immediately.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_NAME;
                builder = builder.withTracks(this, R.array.Audio320728_track_files, R.array.Audio320728_track_titles, R.array.Audio320728_track_descriptions, R.array.Audio320728_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.detailActivityClass = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // Only a fresh start computes expandability here; after recreation the value restored
            // from the bundle is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320728_track_types, R.array.Audio320728_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio320728_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme resolve colors from the toolbar theme; onToolbarSwatchReady may
        // reapply them later with a swatch color.
        applyColorTheme(-1);
    }

    /**
     * The framework calls this once per dialog id until removeDialog discards it, then reuses the
     * dialog and calls onPrepareDialog before each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated activity neither
                            // reopens the dialog nor forces a max-age-0 playlist load.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            // Cancelling the progress dialog cancels the fetch, drops the pending item and removes
            // the dialog so the next showDialog builds a fresh one. With no task running the
            // cancel changes nothing.
            case DIALOG_PROGRESS_INDETERMINATE_STYLE:
                dialog = new ProgressDialog(this);
                final ProgressDialog pdialog = (ProgressDialog) dialog;
                pdialog.setMessage(this.getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio320728.this.removeDialog(DIALOG_PROGRESS_INDETERMINATE_STYLE);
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
     * Runs before each show, and again when the framework restores managed dialogs after
     * recreation, which is what lets a restored progress dialog restart its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five field groups works the same way: a non-empty value shows its
                // heading, rule and text, and a null or empty value hides all three with GONE so
                // no blank row remains.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string instead of hiding the
                        // row.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // before layout has no content height and would be lost.
                            final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch, so showDialog from the context menu
            // and a framework restore after recreation both begin it the same way.
            case DIALOG_PROGRESS_INDETERMINATE_STYLE:
                if (this.pendingTrackInfoItem != null) {
                    AudioItem item = this.pendingTrackInfoItem;
                    // Three fetch paths: live streams download status from the item's uri when
                    // hasStatusChanged reports a change and otherwise show the info at once with
                    // no result; packaged assets are read through a file descriptor; other items
                    // go to MetadataFetcher with the uri.
                    if (item.type.isLive()) {
                        if (this.hasStatusChanged(item.uri)) {
                            Downloader task = new Downloader(new TrackInfoDownloadListener(item));
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfoAsync(item, DownloadResult.none());
                        }
                    } else {
                        TrackInfoLoadListener loadListener = new TrackInfoLoadListener(item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask metadataLoader = new AssetTrackInfoTask(loadListener);
                            this.trackInfoTask = metadataLoader;
                            try {
                                String assetName = item.uri;
                                // Assets inside a playlist folder are opened as folder plus slash
                                // plus uri; for example folder "talks" and uri "a.mp3" give
                                // "talks/a.mp3", while a null or empty folder leaves the uri
                                // alone.
                                String folderName = this.playlist.folder;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetName = folderName + "/" + assetName;
                                }
                                AssetFileDescriptor file = this.getAssets().openFd(assetName);
                                metadataLoader.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoFailureRunnable(item));
                                }
                            }
                        } else {
                            MetadataFetcher metadataFetcher = new MetadataFetcher(loadListener);
                            this.trackInfoTask = metadataFetcher;
                            metadataFetcher.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog has nothing to wait for; the reset
                    // is posted so the removal runs after this preparation returns.
                    if (this.handler != null) {
                        this.handler.post(new TrackInfoResetRunnable());
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is running, so onCreate reads null and treats the fetch as
        // finished otherwise.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, this.lastStatusHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // value is written and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    /**
     * All saved state is already read in onCreate, so nothing more is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with a fixed icon when enabled, or removed
        // from the inflated menu.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. If an expansion asked for the
        // spinner before the menu existed, it starts now that the item is available.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current shuffle and repeat modes each time the
        // menu opens, so it reflects changes made with the toolbar buttons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Defaults to the off item, which is also the choice for any repeat mode the
                // switch does not list.
                int selectedRepeatModeId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case OFF:
                        selectedRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedRepeatModeItem = repeatMenu.findItem(selectedRepeatModeId);
                if (selectedRepeatModeItem != null) {
                    selectedRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items count as handled only with a playlist; without one they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so the base class's onOptionsItemSelected
            // also runs for them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshAdapter scroll back to the same row
                // once the expanded list arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                handled = true;
                break;
            // Share text is chosen in order: the service's now-playing text, unless it is the
            // no_track placeholder, followed by the current item's uri when shareable; else the
            // local playlist's current item; else the page name. For example a title T with a
            // shareable uri U gives the listening_to text for T, a space, then U.
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, PageIdResolver.getPageName(this, this.pageId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // The stop action is sent through startService to the service class the bound
                    // instance reports.
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onItemMenu adds each entry with the action as group id and the track position as
        // item id, so the item id here is an index into the playlist.
        int trackIndex = item.getItemId();
        // -1 marks an entry without a track position; those go to the base class.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.pendingTrackInfoItem = trackItem;
                            this.showDialog(DIALOG_PROGRESS_INDETERMINATE_STYLE);
                        }
                    }
                    break;
                // Download-then-play: a PLAY intent for the service carries the track index,
                // playlist id, manager prefix, optional title and a PendingIntent that reloads the
                // stored playlist. It is wrapped in its own PendingIntent and handed to the cache
                // service, directly when connected or through a DOWNLOAD intent with the autoplay
                // flag set.
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        // Only remote, non-live tracks can be cached, so other items ignore this
                        // entry.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from
                            // NotificationIds.next(); PendingIntents with equal intents and the
                            // same request code would otherwise be matched and shared, so two
                            // queued downloads would start the same track.
                            int requestCode = NotificationIds.next();
                            Playlist playlist = this.playlist;
                            String title = trackItem.title;
                            final Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio320728_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio320728_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            // A null PendingIntent leaves nothing to hand the cache service, so
                            // the user gets the unable-to-start message instead.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadFile = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadFile.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", trackItem.uri);
                                    downloadFile.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", true);
                                    downloadFile.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadFile);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with no playback afterwards, again only for remote, non-live
                // tracks.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(trackItem.uri, false);
                            } else {
                                Intent downloadFile = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadFile.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", trackItem.uri);
                                downloadFile.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false);
                                this.startService(downloadFile);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; there is no intent fallback as with
                // download and delete.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(trackIndex);
                    break;
                // Pause and stop only act when the service is playing this list and the chosen
                // track is playable; otherwise the entry is consumed with no effect.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setResumeAfterLoad(false);
                        final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setResumeAfterLoad(false);
                        final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Resetting progress: when the service plays this list it seeks to 0 and the
                // cached progress is zeroed; otherwise only the cached progress is zeroed, if the
                // cache service is connected. The list is redrawn only when something was reset.
                case 18:
                    boolean cleared = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setResumeAfterLoad(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.saveProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            cleared = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.saveProgress(this.playlist.getUri(trackIndex), 0);
                            cleared = true;
                        }
                        if (cleared) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the connected cache service or a DELETE intent
                // when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(trackItem.uri);
                            } else {
                                Intent deleteCache = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteCache.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", trackItem.uri);
                                this.startService(deleteCache);
                            }
                        }
                    }
                    break;
                // With write-settings already allowed, the storage permission step follows;
                // otherwise the user is asked for write-settings first, and onActivityResult
                // continues into the storage step with the saved type and index.
                case MENU_RINGTONE:
                    if (this.showRingtoneMenu && this.canWriteSettings()) {
                        this.requestRingtonePermission(MENU_RINGTONE, trackIndex);
                    } else if (this.showRingtoneMenu) {
                        this.requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (this.showNotificationMenu && this.canWriteSettings()) {
                        this.requestRingtonePermission(MENU_NOTIFICATION_SOUND, trackIndex);
                    } else if (this.showNotificationMenu) {
                        this.requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (this.showAlarmMenu && this.canWriteSettings()) {
                        this.requestRingtonePermission(MENU_ALARM_SOUND, trackIndex);
                    } else if (this.showAlarmMenu) {
                        this.requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                    }
                    break;
                // Shares the chosen track's text, not the playing one; a missing item or playlist
                // shows an error toast and nothing is sent.
                case MENU_SHARE:
                    Intent shareIntent = null;
                    if (this.showShareMenu) {
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String message = this.buildNowPlayingText(trackItem);
                                if (message.length() == 0) {
                                    message = this.getString(R.string.listening_to, PageIdResolver.getPageName(this, this.pageId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; every group handled above returns true
                    // even when its conditions left it doing nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent startIntent;
            switch (v.getId()) {
                // Play hands this screen's playlist to the service unconditionally, replacing
                // whatever it held, then sends PLAY with the local current index, or 0 when there
                // is no playlist.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        final int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        startIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 0);
                        this.startService(startIntent);
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(startIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local cursor moves and the list redraws, with no playback
                // started.
                case R.id.prev:
                    if (this.isCurrentPlaylist()) {
                        startIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(startIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isCurrentPlaylist()) {
                        startIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(startIntent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between sequential and shuffle, with a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                    // step with its own toast.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Empty override, so the base class's version is not called when the user leaves this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes here are the menu types passed by requestRingtonePermission. Only the first
     * grant result is checked, and the pending type and index are cleared afterwards whether or
     * not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; permission is checked again directly, and on success the
        // saved type and index go on to the storage permission step, otherwise they are dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: a stored EXPANDED status re-expands, SAVED reloads the
        // stored copy with a one-day max age, and any other status leaves the current list in
        // place.
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            LoadStatus status = Audio320728_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so it cannot post into a destroyed activity; the
        // binding itself is released in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player mode is reread on each start, so a preference changed elsewhere applies on
        // return.
        this.playerMode = PodcastPreferences.getPlayMode(this);
        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 ride
        // on the bind intent.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // Local broadcasts from the service: state, now-playing text, position, track change and
        // errors. AudioServiceReceiver ignores them unless the service plays this list.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        // Manager broadcasts report load, expand and save results for this page's playlist and
        // drive PlaylistManagerReceiver.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Before the connection completes the service is null, so this shows the idle state until
        // onServiceConnected calls updateUi again.
        this.updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding;
        // an expansion saves on its own with SAVE_AFTER_EXPANDING.
        if (this.playlistExpandable && !Audio320728_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding, also of a bind still pending, resets bindRequested so the next onStart binds
        // again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // A null title view makes the next updateUi rewrite the title from the service, since that
        // is one of its conditions for replacing the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Clearing the spinner request here means a new instance restarts the spinner only when
        // onCreate sees the manager still expanding.
        this.stopRefreshSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and playback snapshot are written on every pause, so refreshAdapter can
        // restore the row later.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * An argument of -1 takes the toolbar theme's primary color as accent; any other value is the
     * accent itself. When the theme does not resolve, the previous accent stays. The secondary
     * color comes from the theme with the accent as fallback and tints the shuffle and repeat
     * icons, while the accent tints the transport buttons, title and times.
     */
    private void applyColorTheme(int secondaryColor) {
        if (secondaryColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
                this.accentColor = secondaryColor;
            }
        } else {
            this.accentColor = secondaryColor;
        }
        this.secondaryColor = this.accentColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), this.accentColor);
        }
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Gate for all service broadcasts and several controls: true only when both exist and the
     * service's playlist isSameAs this one.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void savePlaylist() {
        final Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.action.SAVE", null, this, Audio320728_PlaylistManager.class);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name, so the list to save is handed over through the
        // manager's static slot; it must be set before startService.
        Audio320728_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Callers pass either 0 or one day as MAX_AGE_MILLISECS.
        final Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.action.LOAD", null, this, Audio320728_PlaylistManager.class);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Unlike in onCreate, the builder gets no tracks here. The manager receives the track
        // resource ids and, with SAVE_AFTER_EXPANDING, saves to PLAYLIST_FILENAME.
        final Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320728_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_NAME;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.detailActivityClass = this.getClass().getName();
        Audio320728_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320728_track_files);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320728_track_titles);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320728_track_descriptions);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320728_track_types);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR broadcast
        // reporting ERROR_EXPANDING.
        this.startRefreshSpinner();
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or row 0 when none was saved; refreshAdapter
     * calls this after each adapter change.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollTo = prefs.getInt(KEY_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollTo);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int scrollTo = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list; that case is stored as row 0.
            if (scrollTo == -1) {
                scrollTo = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, scrollTo);
                    if (this.playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat live in this named file, separate from the scroll data kept by
        // getPreferences.
        return this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. readSavedRepeatMode defaults to OFF's name when the key is absent, so
     * the playlist and service fallbacks are reached only when that read yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The adapter is created once with this activity as both listeners; later calls only swap in
     * the new playlist. Auto-play then starts only when the service is stopped, or paused on a
     * different list; for example an auto-play index of 3 with the service paused on this same
     * list starts nothing, but the index is still cleared.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playlistIsSame)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.resumePlaybackPending) {
                return;
            } else {
                boolean playlistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playlistIsSame)) {
                    this.playTrackAt(0);
                }
            }
            this.resumePlaybackPending = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when it holds a different playlist (isSameAs
        // false), so another screen's playback is left alone. When the service has no playlist,
        // the new one is installed directly. At both call sites newPlaylist is already
        // this.playlist, so the matches check compares the service's list with the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares the comparison that matches performs on the next line.
                Playlist.prepareComparison();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when its item is still the service's
                    // current item; otherwise searches the new list by item and then by uri. For
                    // example, a playing track that moved from row 4 to row 6 is found at 6; -1
                    // leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, even when the two
                // lists already matched.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void playTrackAt(int position) {
        if (this.playlist != null) {
            // The local index moves before the adapter checks, so the highlight changes even when
            // playback cannot start.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        AudioItem item = (AudioItem) adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setResumeAfterLoad(false);
            // startService keeps the service running beyond the binding; the same intent then
            // binds when not yet bound, and onServiceConnected refreshes the controls instead of
            // updateUi.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the title view makes updateUi fetch the new track's title instead of
            // keeping the old one.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updateUi();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the service is playing and its
     * list is this one, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean displayPauseButton = playing && this.isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (displayPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (displayPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String formatTime(int timeInMilliSecs) {
        return TimeFormatter.formatTime(timeInMilliSecs);
    }

    /**
     * Setting a sound needs external storage in the mounted state; any other state refuses with a
     * toast.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A device without a TelephonyManager counts as having phone service; PHONE_TYPE_NONE counts
     * as none, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            hasPhone = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * With no refresh menu item yet, startProgressWhenReady is set true, and onCreateOptionsMenu
     * starts the spinner later. Once the spinner really starts, the flag is false. The flag is
     * saved as STATE_START_PROGRESS_WHEN_ACTION_READY.
     */
    private void startRefreshSpinner() {
        boolean showSpinner = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            showSpinner = false;
        }
        this.startProgressWhenReady = showSpinner;
    }

    /**
     * Collapses the action view if present and drops any request to start it later.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop nulls it. With the service on this list
     * the controls mirror it; otherwise they show the idle state: disabled bar, 0:00 times, the
     * no_track title and no blinking.
     */
    private void updateUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the view is not cached, no status text
                    // exists or the status is still the placeholder, so a title set by broadcasts
                    // is not overwritten on each refresh.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String trackTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(trackTitle);
                    }
                    int position = this.audioService.getPosition();
                    // Unlike progressUpdater, an unknown position of -1 sets the bar to 0 here.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        String currentTime = formatTime(position);
                        this.setCurrentTime(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = formatTime(duration);
                        this.setTotalTime(totalTime);
                    } else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the one-second progress loop when the service is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call; only user drags seek, and only while
                // the service plays this list, but the time label follows any user drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = formatTime(progress);
                            setCurrentTime(currentTime);
                        }
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed, since the Stopped broadcast can arrive before updateUi cached
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it survives in saved state and
        // returns in onCreate.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Saves the request, then explains it. OK opens the system write-settings screen for this
     * app's package with request code 50, and onActivityResult picks up from there; Cancel, other
     * buttons and back-cancel drop the saved request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionType = requestType;
        this.pendingTrackIndex = trackIndex;
        String msg = this.getString(R.string.write_settings_permission_request);
        this.showRationaleDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:net.calsazo.CheikhAbdAlHamidKishkMp3"));
                        Audio320728.this.startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Without storage permission it either explains first or asks at once, using the menu type as
     * request code, so onRequestPermissionsResult receives 1, 2 or 3. With permission already
     * granted it sets the sound immediately and clears the saved request.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        this.pendingPermissionType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = this.getString(R.string.file_save_permission_request);
                this.showRationaleDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio320728.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case MENU_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case MENU_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case MENU_ALARM_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * outside-touch goes to the cancel listener instead.
     */
    private void showRationaleDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, a non-live track, and a phone
     * for the ringtone type; each failure shows a toast. On success SetRingtoneService receives
     * the item, its folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the menu have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type == RingtoneManager.TYPE_ALARM) {
            resId = R.string.alarm_sound;
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            resId = R.string.ringtone;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            resId = R.string.notification_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a tap reported without a valid position starts
        // nothing.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
    }

    @Override
    public final void onItemMenu(ContextMenu menu, int position) {
        // Entries carry the action as group id and the position as item id. Track info is offered
        // only when the item exists, and the ringtone entry also needs phone service.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.showRingtoneMenu && this.hasPhoneService()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.showNotificationMenu) {
            menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.showAlarmMenu) {
            menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.showShareMenu) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Fills the dialog fields without showing it. A real result appends its stream title to the
     * item title after two line separators and builds five status lines: online or offline,
     * current and unique listeners, peak, max and bitrate. Artist, album and year are cleared; the
     * description comes from the item.
     */
    private void showTrackInfo(AudioItem selectedItem, DownloadResult result) {
        String extraInfo = "";
        // result is compared by reference with DownloadResult.none(), so only the exact instance
        // that none() returns counts as no result.
        if (result != null && result != DownloadResult.none()) {
            final String newline = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0) {
                this.trackInfoTitle = selectedItem.title + newline + newline + result.getStreamTitle();
            } else {
                this.trackInfoTitle = selectedItem.title;
            }
            StringBuilder sb = new StringBuilder();
            int statusResId = result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            sb.append(this.getString(statusResId));
            sb.append(newline);
            String listeners = this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            sb.append(listeners);
            sb.append(newline);
            String peak = this.getString(R.string.metadata_peak_listeners, result.peakListeners);
            sb.append(peak);
            sb.append(newline);
            String max = this.getString(R.string.metadata_max_listeners, result.maxListeners);
            sb.append(max);
            sb.append(newline);
            String bitrate = this.getString(R.string.metadata_bitrate, result.bitrate);
            sb.append(bitrate);
            extraInfo = sb.toString();
        } else {
            this.trackInfoTitle = selectedItem.title;
        }
        this.trackInfoShoutcast = extraInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = selectedItem.description;
    }

    private void showTrackInfoAsync(final AudioItem selectedItem, final DownloadResult result) {
        // Fetch state is cleared at once so the progress dialog's cancel no longer finds a task;
        // the dialog work is posted to the main-thread handler, so it runs on the UI thread
        // whatever thread calls this.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio320728.this.removeDialog(DIALOG_PROGRESS_INDETERMINATE_STYLE);
                    Audio320728.this.showTrackInfo(selectedItem, result);
                    Audio320728.this.trackInfoScrollY = 0;
                    Audio320728.this.showingTrackInfo = true;
                    Audio320728.this.showDialog(DIALOG_TRACK_INFO);
                    Audio320728.this.hasStatusChanged(selectedItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastStatusHtml; a null uri reports no change.
     */
    private boolean hasStatusChanged(String uri) {
        boolean changed = false;
        if (uri != null) {
            if (!uri.equals(this.lastStatusHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Builds the title with any artist, album and year in parentheses, then the uri when
     * shareable. For example title T, artist A and year Y with no album give "T (A, Y)". A track
     * without a title uses its uri, or an empty string, and the result is wrapped in the
     * listening_to text.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String subtitle = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    subtitle = title + " (";
                    if (hasArtist) {
                        subtitle = subtitle + artist;
                        if (hasAlbum) {
                            subtitle = subtitle + ", " + album;
                        }
                        if (hasYear) {
                            subtitle = subtitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        subtitle = subtitle + album;
                        if (hasYear) {
                            subtitle = subtitle + ", " + year;
                        }
                    } else if (hasYear) {
                        subtitle = subtitle + year;
                    }
                    subtitle = subtitle + ")";
                }
                if (track.isShareable()) {
                    String s = subtitle.length() > 0 ? (subtitle + " ") : subtitle;
                    subtitle = s + track.uri;
                }
                text = subtitle;
            } else {
                String urlOrPath = track.uri;
                if (urlOrPath != null && urlOrPath.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Carries the selected item from the live-status download to showTrackInfoAsync, which shows
     * the dialog with the downloaded result.
     */
    private class TrackInfoDownloadListener implements DownloadListener {
        private final AudioItem selectedItem;

        TrackInfoDownloadListener(AudioItem item) {
            selectedItem = item;
        }

        @Override
        public void downloadFinished(String uri, StringBuilder downloadedStringBuilder, String eTag, String lastModified, DownloadResult result) {
            Audio320728.this.showTrackInfoAsync(selectedItem, result);
        }
    }

    private class TrackInfoLoadListener implements TrackInfoTask.MetadataLoaderListener {
        private final AudioItem selectedItem;

        TrackInfoLoadListener(AudioItem item) {
            selectedItem = item;
        }

        @Override
        public void loadFinished(TrackInfoTask loader) {
            // Fetch state is cleared before either branch so a late cancel of the progress dialog
            // finds no task to stop.
            Audio320728.this.trackInfoTask = null;
            Audio320728.this.pendingTrackInfoItem = null;
            // Fetched metadata goes through showTrackInfoAsync. The asset loader's tags fill the
            // fields here, and the progress dialog is removed before the info dialog opens.
            if (loader instanceof MetadataFetcher) {
                Audio320728.this.showTrackInfoAsync(selectedItem, loader.getDownloadResult());
            } else {
                DownloadResult tags = loader.getDownloadResult();
                Audio320728.this.removeDialog(DIALOG_PROGRESS_INDETERMINATE_STYLE);
                Audio320728.this.showTrackInfo(selectedItem, DownloadResult.none());
                Audio320728.this.trackInfoArtist = tags.artist;
                Audio320728.this.trackInfoAlbum = tags.album;
                Audio320728.this.trackInfoYear = tags.year;
                Audio320728.this.showingTrackInfo = true;
                Audio320728.this.showDialog(DIALOG_TRACK_INFO);
            }
        }
    }

    /**
     * Posted after an asset cannot be opened; it shows the dialog with no result, so the user
     * still sees the item's title and description.
     */
    private class TrackInfoFailureRunnable implements Runnable {
        private final AudioItem item;

        TrackInfoFailureRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            Audio320728.this.showTrackInfoAsync(this.item, DownloadResult.none());
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; it clears the fetch state
     * and removes that dialog.
     */
    private class TrackInfoResetRunnable implements Runnable {
        TrackInfoResetRunnable() {
        }

        @Override
        public void run() {
            Audio320728.this.pendingTrackInfoItem = null;
            Audio320728.this.trackInfoTask = null;
            Audio320728.this.removeDialog(DIALOG_PROGRESS_INDETERMINATE_STYLE);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared before the playlist is replaced, so it refers to the old list; a
                // service with no playlist counts as the same and receives the new one.
                boolean playlistIsSame = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read before the replacement so the saved or previous modes carry over
                // onto the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320728_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio320728.this.playlist = loadedPlaylist;
                    Audio320728.this.playlist.repeatMode = repeatMode;
                    Audio320728.this.playlist.shuffleMode = shuffleMode;
                    Audio320728.this.syncServicePlaylist(Audio320728.this.playlist);
                    Audio320728.this.refreshAdapter();
                    Audio320728.this.updateModeIcons();
                    // The loaded list is saved back immediately, and the controls are refreshed
                    // with blinking restored if the service is paused on it.
                    Audio320728.this.savePlaylist();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    Audio320728.this.updateUi();
                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored copy is usable, the list is rebuilt by expansion, whose broadcast
                // arrives later under PLAYLIST_EXPANDED.
                Audio320728.this.expandPlaylist();
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, but without saving, since the manager saves after
                // expanding, and without a controls refresh; the spinner stops even when the
                // manager delivered no playlist.
                boolean playlistIsSame = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio320728_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio320728.this.playlist = loadedPlaylist;
                    Audio320728.this.playlist.repeatMode = repeatMode;
                    Audio320728.this.playlist.shuffleMode = shuffleMode;
                    Audio320728.this.syncServicePlaylist(Audio320728.this.playlist);
                    Audio320728.this.refreshAdapter();
                    Audio320728.this.updateModeIcons();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    LoadStatus status = LoadStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action is ignored unless the service plays this screen's list, so another
            // page's playback never changes these controls.
            if (!isCurrentPlaylist()) return;
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.STATE");
                intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // While preparing, the new title is shown, the pause button appears and the
                    // position reads 0:00 until playing begins.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop a real title is cleared to an empty string, while the no_track
                        // placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, moving the bar to the start.
                    final int seekPosition = intent.getIntExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = formatTime(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. While the service is stopped, a real title
                // is blanked unless the shown status is the placeholder, matching the Stopped
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // as it was.
                String errorMessage = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary color; shuffle only switches the
     * tint to the accent color and keeps the current icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local list, then gives the service's list a copy of the local shuffle order
     * when both have the same size or the service list is empty; otherwise it shuffles itself. For
     * example a local order of 10 is copied to a service list of 10, while a service list of 12
     * reshuffles. The mode is saved and the message, if any, shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleOrderSet = false;
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        shuffleOrderSet = true;
                    }
                }
                if (!shuffleOrderSet) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reuses one toast so rapid mode changes replace the text instead of stacking messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Repeat-one shows its own icon in the accent color, repeat-all the plain icon in the accent
     * color, and off or any other mode the plain icon in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then the local list, icon and preference; the toast
     * appears only for a non-empty message, so the menu path, which passes null, stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private void startBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Stopping only happens once the time view is cached, and the view is forced visible because
     * the blinker may have stopped on an invisible tick.
     */
    private void stopBlinking() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback, returning
     * whether anything changed; onPostExecute then redraws the list. The activity field must be
     * set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320728 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean downloadEnabled = StorageUtils.isNetworkReady();
                if (this.activity.audioService != null) {
                    boolean thisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is an empty item, so no
                    // track here counts as current.
                    AudioItem currentItem = thisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            String relPath;
                            File file;
                            boolean exists;
                            boolean currentTrack = item.isSameAs(currentItem);
                            // Downloaded entries are checked against their files: one marked in
                            // cache whose file is missing is unmarked, and one marked DOWNLOADED
                            // but not in cache is marked cached if its file exists or reset to
                            // NONE. Without usable external storage or a file path, the file
                            // counts as missing.
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.inCache) {
                                    exists = false;
                                    if (cacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        relPath = this.activity.cacheService.getFilePath(cacheItem.filePath);
                                        file = new File(relPath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        changed = true;
                                        this.activity.cacheService.setCached(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    exists = false;
                                    if (cacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        relPath = this.activity.cacheService.getFilePath(cacheItem.filePath);
                                        file = new File(relPath);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart when the network is ready, but only for
                                // remote, non-live tracks; a PLAYING or STREAMING record for a
                                // track that is not the current one here is set to STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        this.activity.cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !currentTrack)) {
                                    changed = true;
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (thisPlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    changed = true;
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback-related states are left
                    // as they are.
                    final int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            String relPath;
                            File file;
                            boolean exists;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.inCache) {
                                    exists = false;
                                    if (cacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        relPath = this.activity.cacheService.getFilePath(cacheItem.filePath);
                                        file = new File(relPath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        changed = true;
                                        this.activity.cacheService.setCached(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    exists = false;
                                    if (cacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        relPath = this.activity.cacheService.getFilePath(cacheItem.filePath);
                                        file = new File(relPath);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        this.activity.cacheService.setCached(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // The list is redrawn only when the scan changed something and the task was not
            // cancelled.
            if (!isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
