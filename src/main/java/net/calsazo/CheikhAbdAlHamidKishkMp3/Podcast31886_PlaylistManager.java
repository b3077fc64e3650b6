/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * file, builds an expanded playlist from string-array resources, and saves the current playlist.
 * Each step records a LoadStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static readStatus helpers without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The loaded or expanded playlist is kept in the static currentPlaylist, which the
 * save and expand actions read. A cancel intent is caught in onStartCommand before it is queued,
 * and it flags the loader and expander that the worker thread checks.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports
 * its progress with local broadcasts.
 */
public class Podcast31886_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that setStatus writes and readStatus reads, so both sides
     * must use this same key.
     */
    static final String PREFS_KEY = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager";
    private static final String ACTION_PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = "net.calsazo.CheikhAbdAlHamidKishkMp3.Podcast31886.PlaylistManager.broadcast.";

    private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Holds the same string as BROADCAST_EXTRA_FILENAME, so a receiver reading either constant
     * gets the same value.
     */
    static final String EXTRA_FILENAME = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day. Used when a load intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String EXTRA_FILES_RES_ID = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_EXTRA_STATUS = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_EXTRA_FILENAME = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID = "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.PLAYLIST_ID";

    // Intent actions of the broadcasts sent by this service
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread, and broadcastError reports it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a single service instance: an IntentService stops once its
     * queue drains, and a later save or expand intent runs on a new instance that still needs this
     * playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * These three fields are volatile because onStartCommand and onDestroy run on the main thread
     * and cancel the same objects the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // Sends the service's results as local broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Podcast31886_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so the file is read whatever
        // its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Podcast31886_PlaylistManager() {
        super("Podcast31886_PlaylistManager");
    }

    /**
     * Load playlist from the given file
     * @param filename The name of the file to load
     * @param maxAgeMillis The maximum age of the file, or 0 for no limit
     * @return The loaded playlist, or null if the file was not found, is too old, could not be read or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        long currentTime, delta;

        // A new loader is made on each call and kept in a field so a cancel request arriving on
        // the main thread can reach it.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) return null;

        try {
            // The time is taken before open(), so the file's age is measured from the moment of
            // the request, not from the end of opening.
            currentTime = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                // Example: a timestamp of 10:00 and a currentTime of 10:30 give a delta of
                // 1,800,000 ms, below the one-day default of 86,400,000, so the file counts as
                // fresh. A negative delta means the timestamp lies in the future, and that is
                // treated as stale too.
                delta = currentTime - playlistFile.timestamp;
                if (maxAgeMillis > 0) {
                    if (delta < 0 || delta > maxAgeMillis) {
                        // Returning null here leads onHandleIntent to send PLAYLIST_NOT_LOADED
                        // carrying the STALE status.
                        setStatus(LoadStatus.STALE);
                        return result;
                    }
                }
                // FRESH is stored and the audio service is told about the playlist before
                // onHandleIntent publishes it as currentPlaylist. If open() left the loader
                // cancelled or failed, none of this runs and the status stays as the caller last
                // set it.
                result = playlistFile.readPlaylist(this);
                setStatus(LoadStatus.FRESH);
                AudioService.playlistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context. It returns
     * UNKNOWN when nothing was stored. Enum valueOf throws IllegalArgumentException if the stored
     * name matches no LoadStatus constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            return LoadStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Send a message to any receiver listening for PLAYLIST_SAVED actions
     * @param filename The name of the file that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        // LocalBroadcastManager matches intent categories against filters, so receivers must list
        // CATEGORY_DEFAULT in their filters to get any of this service's broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send a message to any receiver listening for ERROR actions
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed. The filename and playlist id are
        // added only when they are non-null, so receivers must treat both as optional.
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Save the current status to preferences
     * @param key The key to write the preference to
     * @param status The status to save
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs == null) return;
        editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit() writes synchronously and its boolean result is ignored. This runs on the worker
        // thread except where it is called from elsewhere.
        editor.commit();
    }

    /**
     * Lets other classes supply the playlist that later expand and save intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast31886_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to internal storage
     * @param playlist The playlist to save
     * @param filename The name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name, or no playlist, is reported as ERROR_SAVING, and the broadcast may
        // then carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) return;
        try {
            // On success the status moves SAVING, then SAVED, then a PLAYLIST_SAVED broadcast goes
            // out. An IOException instead ends in ERROR_SAVING and an ERROR broadcast.
            playlistFile.write(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the preference, not the field, so their answer reflects whatever status
     * was written last, even by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here; every broadcast method and onHandleIntent depend on it being set
        // before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop work still in progress; the playlist file is left alone while saving
        if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            long maxAge = DEFAULT_MAX_AGE_MILLISECS;
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                Playlist playlist = null;

                // LOADING is stored before the filename is checked, so pollers see activity at
                // once. A missing name then replaces it with ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day default applies. createLoadIntent puts 0 here,
                // which disables the check.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Any one of three signals counts as a cancel: the flag set by onStartCommand, the
                // loader's state, or the expander's state.
                if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);

                    // Broadcast error
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist already sees the new playlist.
                        currentPlaylist = playlist;

                        // Broadcast playlist
                        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells the cause, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // as set inside loadPlaylist.
                    broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                Playlist playlist = null, current;
                boolean saveAfterExpanding = false;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String[] filesArray, titlesArray, descriptionsArray, typesArray;
                Resources res;

                setStatus(LoadStatus.EXPANDING);
                // Copies the static into a local, so this whole branch works on one instance even
                // if setCurrentPlaylist replaces it meanwhile.
                current = currentPlaylist;
                if (current != null) {
                    // Each id must name a string-array resource, because Resources.getStringArray
                    // throws Resources.NotFoundException for an id that matches none, including
                    // the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only if the extra is true and the filename is not empty.
                    // A null filename passes this test, and savePlaylist then reports it as
                    // ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before the slow work starts,
                                // so onStartCommand or onDestroy can cancel it. The description,
                                // category, author and image URL of the current playlist are then
                                // copied onto it.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {
                                    filesArray = res.getStringArray(filesResId);
                                    titlesArray = res.getStringArray(titlesResId);
                                    descriptionsArray = res.getStringArray(descriptionsResId);
                                    typesArray = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.description = current.description;
                                    playlistExpander.category = current.category;
                                    playlistExpander.author = current.author;
                                    playlistExpander.imageUrl = current.imageUrl;

                                    playlist = playlistExpander.addTracks(
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            typesArray).build();
                                }
                            }
                        }
                    }
                    // Checked after build() because a cancel may arrive on the main thread while
                    // tracks are being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);

                        // Broadcast error intent
                        broadcastError(null, current.id);
                        return;
                    }
                    if (playlist != null) {
                        // The order is: store EXPANDED, notify the audio service, replace
                        // currentPlaylist and broadcast, then save if asked. Saving moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);

                        // The service gets the expanded playlist while currentPlaylist still holds
                        // the old one. currentPlaylist is replaced further down.
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast playlist expanded intent
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            // Broadcast playlist
                            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources() returned null or build() produced no
                        // playlist; the id of the unexpanded playlist is reported.
                        setStatus(LoadStatus.ERROR_EXPANDING);

                        // Broadcast error intent
                        broadcastError(null, current.id);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);

                    // Broadcast error intent
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist stores SAVING again and turns a null currentPlaylist into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * while a long load or expand is running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so it stays true for the rest of this instance's life.
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Once the service is destroyed, intents still waiting in the IntentService queue
                // are not handled.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
