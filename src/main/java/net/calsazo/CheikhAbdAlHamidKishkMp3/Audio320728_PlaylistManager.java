/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to local listeners through LocalBroadcastManager.
 * onHandleIntent dispatches on the intent action. Loading and expanding store their result in the
 * static currentPlaylist, and expanding and saving read it, so an expand or save depends on an
 * earlier load or setCurrentPlaylist. Every status change goes through setStatus, which keeps the
 * volatile field and a SharedPreferences copy in step so that static helpers can query progress
 * without a service instance. Cancellation arrives through onStartCommand on the main thread and
 * is seen by the worker through volatile fields.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio320728_PlaylistManager extends IntentService {

    // Service actions

    private static final String ACTION_LOAD =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.action.LOAD";
    /**
     * Only ACTION_LOAD has an intent builder here; the other actions are matched by string in
     * onHandleIntent and onStartCommand.
     */
    private static final String ACTION_EXPAND =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.action.CANCEL";

    // Input extras for actions

    private static final String EXTRA_FILENAME =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILENAME";
    /**
     * Long extra that gives the maximum playlist file age for ACTION_LOAD; values of zero or less
     * turn the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID  =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra that is read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions

    private static final String BROADCAST_ACTION =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.broadcast";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION + ".PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS (the LoadStatus name) and EXTRA_FILENAME, so receivers can tell a stale
     * file from a missing or unreadable one.
     */
    private static final  String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION + ".PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION + ".PLAYLIST_EXPANDED";

    /**
     * Sent for failures and cancellations of any operation; EXTRA_STATUS holds the LoadStatus name
     * that tells which operation failed.
     */
    private static final String BROADCAST_ERROR =
            BROADCAST_ACTION + ".ERROR";

    // Extras for broadcasts

    private static final String EXTRA_STATUS =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "net.calsazo.CheikhAbdAlHamidKishkMp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which setStatus stores the LoadStatus name in the service's SharedPreferences
     * file.
     */
    private static final String SAVED_STATUS = "STATUS";

    // Reference to current playlist

    private static Playlist currentPlaylist;

    // Playlist to load or (partially) expand
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while
     * onHandleIntent builds it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    // Local broadcast manager to send results to local listeners
    private LocalBroadcastManager broadcaster;

    // Current status of loading/expanding mechanism
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /////////////////////////////////////////////////////////////////////////
    //                              Intent builders

    public static String getPrefix() {
        // Trailing dot included; the SharedPreferences file name is this prefix with the last dot
        // cut off.
        return "net.calsazo.CheikhAbdAlHamidKishkMp3.Audio320728.PlaylistManager.";
    }

    /**
     * Creates an intent with params to start service with action ACTION_LOAD.
     *
     * @see Audio320728_PlaylistManager
     */
    static Intent loadIntent(Context context, String filename) {

        // Create initial intent

        Intent i = new Intent(ACTION_LOAD, null, context, Audio320728_PlaylistManager.class);

        // Add extras

        i.putExtra(EXTRA_FILENAME,    filename);
        // Zero disables the age check. An intent without this extra gets the onHandleIntent
        // default of one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // The ACTION_LOAD action in the intent is what sends onHandleIntent down its load branch.
        return i;
    }

    /////////////////////////////////////////////////////////////////////////
    //                              Methods

    public Audio320728_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio320728_PlaylistManager");
    }

    /**
     * Tries to load playlist from indicated file. Uses playlistStore as
     * loader, such that is variable can be accessed from other methods.
     *
     * @param filename    path to file for playlist
     * @param maxAgeMillS milliseconds that playlist must not be older; no limit if not positive
     * @return loaded playlist or null in case of an error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillS) {

        // Stays null for every outcome except a fresh, successfully read file.
        Playlist playlist = null;

        // Create loader

        playlistStore = new Playlist.PlaylistLoader();
        // Assigning the field rather than a local lets onStartCommand and onDestroy reach this
        // loader and mark it cancelled mid-read.
        if (playlistStore == null) {
            return playlist;
        }

        try {

            // Taken before opening, so time spent opening does not count toward the file's age.
            long now = System.currentTimeMillis();

            // Load playlist from disk

            playlistStore.open(this, filename);

            // When cancelled or failed here, no status is set, so the status stays whatever the
            // caller set (LOADING from onHandleIntent).
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {

                // Loader was stopped prematurely, nothing to return

            } else {

                // Example: a timestamp two days old with a one-day limit gives age 172800000 >
                // 86400000, so the status becomes STALE and null is returned.
                long age = now - playlistStore.timestamp;

                // A negative age (timestamp in the future) also counts as stale, but only when a
                // positive limit is given.
                if (maxAgeMillS > 0 && (age < 0 || age > maxAgeMillS)) {

                    // File exists, but it's too old

                    setStatus(LoadStatus.STALE);

                } else {

                    // The file body is read only after the age check passes, so a stale file is
                    // never parsed.
                    playlist = playlistStore.readPlaylist(this);

                    setStatus(LoadStatus.FRESH);

                    // AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
                    AudioService.playlistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException e) {

            // File not found

            setStatus(LoadStatus.NOT_FOUND);

        } catch (IOException e) {

            // The IOException catch must stay after FileNotFoundException, its subclass, so a
            // missing file keeps the separate NOT_FOUND status.
            e.printStackTrace();

            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context can call it without binding to the
     * service; UNKNOWN is returned when nothing was stored yet.
     */
    static LoadStatus readStatus(ContextWrapper cw) {

        LoadStatus status = LoadStatus.UNKNOWN;

        // Uses the same file name as putStatus; both strip the trailing dot from getPrefix().
        SharedPreferences prefs = cw.getSharedPreferences(getPrefix().substring(0, getPrefix().lastIndexOf(".")), MODE_PRIVATE);

        if (prefs != null && prefs.contains(SAVED_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(SAVED_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sent only after write returned without an IOException.
     */
    private void broadcastSaved(String filename) {

        // Create and send broadcast that the playlist was saved

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must call setStatus with the failure state first;
     * filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // Create and send broadcast for local listeners

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void putStatus(String name, LoadStatus status) {

        SharedPreferences sp = getSharedPreferences(getPrefix().substring(0, getPrefix().lastIndexOf(".")), MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(name, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Lets other code provide the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, a null filename and an empty filename with ERROR_SAVING before
     * touching any file.
     */
    private void savePlaylist(Playlist p, String filename) {

        if (p == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // Wraps the playlist in a loader that writes it, and stores it in playlistStore where
        // onDestroy can see it.
        playlistStore = new Playlist.PlaylistLoader(p);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.write(this, filename);

            // On success the status ends as SAVED and BROADCAST_PLAYLIST_SAVED is sent; on
            // IOException it ends as ERROR_SAVING and an error broadcast is sent.
            setStatus(LoadStatus.SAVED);

            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Single place for status changes, so the in-memory field and the persisted copy read by
     * readStatus always agree.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(SAVED_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks use the persisted status, not the instance field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        LoadStatus status = readStatus(cw);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus status = readStatus(cw);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus status = readStatus(cw);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /////////////////////////////////////////////////////////////////////////
    //                              Service methods

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any broadcast; every broadcast method uses this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any unfinished operation
        // Note that the loader is not cancelled while saving

        if (status != LoadStatus.SAVING) {

            // Only a loader that is still reading or writing is marked cancelled; one that is
            // finished or idle is left as is.
            if (playlistStore != null) {
                if (playlistStore.isReading() || playlistStore.isWriting()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Unlike the loader, the expander is cancelled here whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isExpanding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService handles intents one at a time on its worker thread, so the branches below
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale; loadIntent passes 0
                // to turn the check off.
                final long maxAgeMilliS =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // Missing filename
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliS);

                // A cancel that arrives during loading discards even a fully read playlist and
                // reports CANCELLED_LOADING instead.
                if (cancelled ||
                        (playlistStore   != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    // Ignore possibly partially loaded playlist

                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Create and send broadcast with the loading result

                if (playlist != null) {

                    if (playlist != null) {

                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Allow other threads access to current playlist

                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the filename and id; the playlist itself is reached
                        // through getCurrentPlaylist.
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(i);
                    }

                } else {
                    // Loading failed, send error broadcast

                    Intent i = new Intent();

                    // Covers stale, missing, unreadable and failed loads; EXTRA_STATUS tells them
                    // apart.
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Include status and filename

                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(LoadStatus.EXPANDING);

                // Copied to a local so the id and metadata used below come from one playlist even
                // if the static field is replaced meanwhile.
                Playlist partial = currentPlaylist;

                if (partial == null) {

                    // No current playlist to expand

                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String partialId = partial.id;

                // Fetch file resources and meta data

                int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                // Each of the four resource IDs must name a string array; the default 0 names
                // none.
                int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);

                // Fetch intended filename and determine if we're supposed to save the
                // expanded playlist.

                boolean saveAfterExpanding = false;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;

                // Checked before any resources are read, so a service already cancelled does no
                // expansion work.
                if (cancelled) {

                    // Ignore

                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partial.id);
                    return;

                } else {

                    // Expand playlist

                    Resources res = getResources();

                    if (res != null) {

                        // Keeps the partial playlist's id and name, then copies its title, author,
                        // description and image URL, so only the tracks come from the resource
                        // arrays.
                        playlistExpander = new Playlist.PlaylistExpander(
                                partial.id, partial.name);

                        if (playlistExpander != null) {

                            String[] files        = res.getStringArray( filesResId        );
                            String[] titles       = res.getStringArray( titlesResId       );
                            String[] descriptions = res.getStringArray( descriptionsResId );

                            String[] trackTypes   = res.getStringArray( trackTypesResId   );

                            playlistExpander.title       = partial.title;
                            playlistExpander.author      = partial.author;
                            playlistExpander.description = partial.description;

                            playlistExpander.imageUrl    = partial.imageUrl;

                            // Arrays are passed in the order files, titles, descriptions, track
                            // types.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }

                // Checked again after building, because a cancel from the main thread can land
                // while tracks are being added.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {

                    // Ignore possibly partially loaded playlist

                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialId);
                    return;
                }

                if (playlist != null) {

                    // Status becomes EXPANDED before AudioService is told and before the
                    // broadcast, so listeners that read the status see the new state.
                    setStatus(LoadStatus.EXPANDED);

                    AudioService.playlistExpanded(playlist);

                    if (playlist != null) {

                        Intent i = new Intent();

                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Allow other threads access to current playlist

                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(i);
                    }

                    // If the (expanded) playlist should be saved,
                    // savePlaylist is called. It will send its own results.

                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }

                } else {
                    // Expanding failed, send error broadcast

                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, partialId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent.
                setStatus(LoadStatus.SAVING);

                final Playlist playlist = currentPlaylist;

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel reaches running work
     * instead of waiting behind it in the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Cancel unfinished loads/expands for good

            cancelled = true;

            // Stop loading/expanding

            if (playlistStore != null) {
                // Unlike onDestroy, this marks the loader cancelled whatever its state and even
                // while saving.
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
