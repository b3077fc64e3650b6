/*
 * Keeps the audio cache state of one named cache file in memory and coordinates the helper
 * services that load, save, download and update it, all of which answer through in-process local
 * broadcasts. Callers pick a file with setCurrent: a map already in the static registry is swapped
 * in, otherwise a placeholder becomes current and AudioCacheLoader is started, and its LOADED
 * reply swaps the filled map in. Downloads go to FileDownloader, whose replies set item status,
 * count down a shared foreground notification and are republished as AudioCache events; finished
 * downloads begun under another cache file are passed to AudioCacheUpdater. Each status change
 * stamps lastChangeTime, and a save through AudioCacheSaver runs when that is later than
 * lastSaveTime.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheApi query reads currentMap and falls back to an empty answer when it is null, which
 * happens only after onDestroy, since the constructor creates the first map and every later swap
 * installs a non-null one.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Maps by cache filename, shared by all instances and created on first registerMap.
     * ConcurrentHashMap rejects null keys and values, which is why registerMap removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file currentMap belongs to. It stays empty until the first switch, and
     * while it is empty setCurrent carries the collected entries over instead of saving them.
     */
    private String currentFilename = "";
    /**
     * File the loader was last started for with a plain load; startLoader won't restart that name,
     * and loader replies are matched against it. It is null until onCreate sets it empty.
     */
    private String loadingFilename;
    /**
     * A file whose load waits for the running save; each saver reply starts it and clears it, and
     * startLoader also clears it when it loads that same name.
     */
    private String pendingFilename = "";
    /**
     * File the saver is writing. startSaver drops a second request for this name, and only saver
     * replies that name it are acted on.
     */
    private String savingFilename;
    /**
     * Set in onCreate; used both to hear the helper services and to publish this service's
     * AudioCache events.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Wall-clock milliseconds of the last status change, merge or load; hasPendingChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a SAVED reply for savingFilename, so a cancelled or failed save leaves the
     * changes pending.
     */
    private long lastSaveTime;
    // Records every status change and forwards it to the external listener, if any
    private CacheApi.StatusListener listener = new CacheApi.StatusListener() {
        // Stamps lastChangeTime before publishing, sends the state as its enum name under STATUS
        // and the uri under FILE, then calls the external listener.
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.STATUS", status.name());
            intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(uri, status);
            }
        }
    };
    private AudioCacheSaverReceiver saverReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by downloadFile and not yet released: showForegroundNotification raises it
     * and releaseDownload lowers it, never below zero.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Uris with a download in flight as seen by this service; set to null whenever it empties, so
     * every reader must null-check it, as isPending does.
     */
    private Set<String> downloadingUris;
    private NotificationManager notificationManager;
    /**
     * Map for currentFilename that all queries and status updates go to. Switching files replaces
     * it rather than clearing it, so the old map can stay in the registry.
     */
    private AudioCacheMap currentMap;

    /**
     * Created in the constructor and attached to every map that becomes current, so removals
     * reported by any of them end in DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.RemovalListener removalListener;

    /**
     * Optional second receiver of every status change; while it is null only the STATUS_CHANGE
     * broadcast goes out.
     */
    private CacheApi.StatusListener externalListener;

    /**
     * Handles AudioCacheLoader replies. A reply flagged MERGE_AND_DELETE comes from mergeAndDelete
     * and folds another file into the current map; a plain reply finishes a switch started by
     * setCurrent or LOAD_CACHE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge replies are told apart by the flag, not by loadingFilename, which
                    // mergeAndDelete never sets; a false from mergeFile sends no broadcast and
                    // leaves the change time alone.
                    if (intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeFile(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Now getMap finds whatever the loader registered, and persist merges in
                        // the entries gathered in the placeholder while the load ran.
                        AudioCacheService.this.switchTo(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, so another load of the same name is accepted again from
                        // here on.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                // Only a cancel for the file being loaded is reported; replies for older loads are
                // dropped.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                // A merge source that does not exist is flagged so mergeAndDelete will not ask for
                // it again; a plain load of the loading file reports a generic error.
                if (intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                // A failed merge is dropped without any broadcast; a failed plain load is reported
                // only for the file being loaded.
                if (!intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Saved, cancelled and failed saves all end the same way:
     * savingFilename is cleared and any load waiting on the save is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    // startLoader clears pendingFilename only when it really starts; the explicit
                    // reset also covers the case where that name is already loading and
                    // startLoader skips it.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under a cache file other than
     * the current one. The uri comes under KEY and the file path under PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PATH");
                    // The autoplay intent fires before the pending check, so playback is requested
                    // even when this instance did not track the download; a cancelled
                    // PendingIntent is skipped silently.
                    if (intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A tracked uri is untracked before the broadcast and releases one foreground
                    // count after it; the return keeps the untracked case from broadcasting twice.
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.untrackDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);

                        AudioCacheService.this.releaseDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(uri, path);
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancelled or failed updates send no broadcast of their own and only settle
                    // the bookkeeping for a tracked uri.
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.untrackDownload(uri);

                        AudioCacheService.this.releaseDownload();
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.untrackDownload(uri);

                        AudioCacheService.this.releaseDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts when the job was tagged with the current
     * cache file or when the current map already holds its uri; otherwise only a finished download
     * is acted on, by passing it to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean notify;
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache file are handed to AudioCacheUpdater once finished
            boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Tracking the uri here lets its later outcome reply release a count; since
                    // downloadingUris is a set, a uri that is already tracked is not added twice.
                    if (!isCurrent && !AudioCacheService.this.currentMap.hasItem(uri)) {
                        return;
                    }
                    String path = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.trackDownload(uri);
                    AudioCacheService.this.broadcastDownloading(uri, path);
                }
            }
            if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The map is marked cached before the status changes, so a listener reacting
                    // to DOWNLOADED already sees the file as present.
                    if (isCurrent || AudioCacheService.this.currentMap.hasItem(uri)) {
                        String path = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH");
                        AudioCacheService.this.currentMap.setCached(uri, true);
                        AudioCacheService.this.currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be read before untrackDownload, which makes isPending false.
                        // Example: job tagged with another file, uri in the current map and
                        // tracked: isCurrent is false, isPending true, so one count is still
                        // released.
                        notify = isCurrent || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.untrackDownload(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);

                        if (notify) {
                            AudioCacheService.this.releaseDownload();
                        }
                    }
                    // Runs even when the current map had no entry for the uri, so the cache file
                    // the job was started under still records it. Example: file A current, job
                    // tagged B: AudioCacheUpdater gets B, the uri and the path.
                    if (!isCurrent) {
                        String audioPath = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH");
                        // All three values must be non-empty or nothing is forwarded.
                        if (!(filename == null || uri == null || audioPath == null || filename.isEmpty() || uri.isEmpty() || audioPath.isEmpty())) {
                            Intent updateIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // included; the three puts after it add the keys the updater reads
                                // under the names it expects.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.KEY", uri);
                            updateIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PATH", audioPath);
                            // On Android O and later a service started this way must call
                            // startForeground soon after it starts, or the system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentMap.hasItem(uri)) {
                        long current = intent.getLongExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TOTAL_BYTES", 0);
                        String audioPath = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH");
                        String audioName = audioPath != null ? getFileName(audioPath) : "";
                        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                        // Both byte counts default to 0 when absent. The builder is shared, so the
                        // text and progress set here stay on it for later builds, and downloadFile
                        // resets only the text.
                        Notification notification = builder.setContentText(audioName).setProgress((int) total, (int) current, false).build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification's content instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentMap.hasItem(uri)) {
                        AudioCacheService.this.currentMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        // The status is set for any matching reply, but a count is released only
                        // for the current file or a tracked uri.
                        if (isCurrent || AudioCacheService.this.isPending(uri)) {
                            AudioCacheService.this.untrackDownload(uri);

                            AudioCacheService.this.releaseDownload();
                        }
                    }
                }
            } else if ("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentMap.hasItem(uri)) {
                        AudioCacheService.this.currentMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE");
                        // With no message a generic error goes out whose FILE extra is empty.
                        if (message == null || message.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            // The message travels in ERROR_MESSAGE and the uri in FROM_URI, where
                            // the screens read them.
                            errorIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        }
                        // As with cancels, only the current file or a tracked uri releases a
                        // foreground count.
                        if (isCurrent || AudioCacheService.this.isPending(uri)) {
                            AudioCacheService.this.untrackDownload(uri);

                            AudioCacheService.this.releaseDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call raises the count; repeated startForeground calls with one id keep a single
     * notification. Example: two downloads started give a count of 2, and the first to finish
     * leaves 1, so the notification stays.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity handed to each AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Stores a notfound_ flag for the file in this service's private preferences; apply writes it
     * asynchronously. isNotFound reads the same key, and nothing in this class ever clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With a live instance it saves at once if changes are pending; otherwise it sends SAVE_CACHE
     * with ONLY_IF_CHANGED, which may create the service. A freshly created instance has both
     * times at 0, so nothing is pending and no save runs.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent saveIntent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
        saveIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ONLY_IF_CHANGED", true);
        context.startService(saveIntent);
    }

    /**
     * A null or empty name is ignored; a null map unregisters the name, and a map for a name
     * already present replaces the old one.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                    return;
                }
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so it can be found by that
     * name through getMap. A request for a different name while a save runs overwrites
     * savingFilename, after which replies for the earlier save no longer match.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, cacheMap);
                saverIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Makes filename current. persist decides whether the entries of the map being left are merged
     * into the one being entered; setCurrent passes false once it has saved the old map.
     */
    private void switchTo(String filename, boolean persist) {
        AudioCacheMap loadedMap = getMap(filename);
        // When nothing is registered for this file yet, a placeholder becomes current at once and
        // a load starts; with persist it takes in the previous map's entries. The LOADED reply
        // then calls this method again with persist set.
        if (loadedMap == null) {
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(getDefaultCapacity(), removalListener);
            if (persist) {
                currentMap.mergeFrom(previousMap);
            }
            currentMap.statusListener = listener;
            registerMap(filename, currentMap);
            startLoader(filename);
        } else {
            // Listeners are attached to a registry map every time it becomes current, so its
            // status changes and removals reach this instance.
            loadedMap.removalListener = removalListener;
            loadedMap.statusListener = listener;
            // A map is never merged into itself. Example: if the registry still holds the
            // placeholder created above when LOADED arrives, loadedMap is currentMap and no merge
            // happens.
            if (persist && currentMap != null && loadedMap != currentMap) {
                loadedMap.mergeFrom(currentMap);
            }
            currentMap = loadedMap;
        }
        // Set in both branches, after the map swap.
        currentFilename = filename;
    }

    /**
     * An empty name is ignored and a null one throws on length; the same name returns at once.
     * From an unnamed start the collected entries carry over; from a named file the old map is
     * saved first and the new one starts without them. With no map, as after onDestroy, it
     * switches without saving.
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                // Registers the old map under its name before saving, so switching back later
                // finds it through getMap instead of loading again.
                persistCurrent();
            }
            switchTo(filename, false);
        }
    }

    /**
     * False for a null or empty name and for any file never flagged by markNotFound.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Starts a plain load (FILENAME only), whose LOADED reply is then handled through switchTo.
     * loadingFilename is set before startService so replies are matched against the new name.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    // Merges a loaded cache file into the current map, then deletes the file
    private boolean mergeFile(String filename) {
        // The current file is never merged into itself. The loaded map takes in the current
        // entries and then becomes currentMap under currentFilename, so the other file's entries
        // live on under the current name.
        if (filename != null) {
            if (filename.length() > 0) {
                if (filename.equals(currentFilename)) {
                    return false;
                }
                AudioCacheMap cacheMap = getMap(filename);
                // With no map registered under that name nothing is merged, deleted or flagged,
                // and the caller sends no broadcast.
                if (cacheMap != null) {
                    if (cacheMap != null) {
                        cacheMap.removalListener = removalListener;
                        cacheMap.statusListener = listener;
                        if (!(cacheMap == currentMap || currentMap == null)) {
                            cacheMap.mergeFrom(currentMap);
                        }
                        currentMap = cacheMap;
                        registerMap(currentFilename, currentMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the delete runs in the background and its result is ignored.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                            }
                        }).execute(path);
                    }
                    // Flagged even if the delete fails or the file was absent, so mergeAndDelete
                    // will not load this file again.
                    markNotFound(this, filename);
                    // Unregistered so getMap no longer returns the merged map under the old name.
                    if (!(filename == null || filename.length() <= 0 || cacheMaps == null)) {
                        cacheMaps.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null for a null or empty name, before any registration, or for a name never registered.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Nothing is saved while currentFilename is empty, since startSaver ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Always saves currentMap, under whatever name is given; a name other than currentFilename
     * registers the current map under that name too.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Keeps the map findable by name in the registry and writes it to its file.
     */
    private void persistCurrent() {
        registerMap(currentFilename, currentMap);
        saveCache(currentFilename);
    }

    /**
     * These helpers publish on the local manager with the DEFAULT category; a receiver's filter
     * must list that category too, or the intent will not match it.
     */
    final void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The second argument is sent as TO_PATH; callers pass the download's destination path.
     */
    final void broadcastDownloading(String uri, String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile when a cached entry's file still exists, so no download is started.
     */
    private void broadcastAlreadyInCache(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
        intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shares the ERROR action with broadcastError; receivers tell the two apart by the
     * ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A null uri or a null set counts as not pending.
     */
    final boolean isPending(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * Built once and reused, on the audio_cache channel that onCreate creates on Android O and
     * later; alert-once and ongoing, so progress updates do not sound again and the user cannot
     * swipe it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily and only for the first tracked uri.
     */
    private void trackDownload(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new android.util.ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Removing an untracked uri has no effect; the set is dropped once empty.
     */
    private void untrackDownload(String uri) {
        if (downloadingUris != null) {
            downloadingUris.remove(uri);
            if (downloadingUris.isEmpty()) {
                downloadingUris = null;
            }
        }
    }

    /**
     * When the last download ends, pending changes are saved and the notification is removed by
     * stopForeground(true). Example: count 1 becomes 0, so save and stop; a reply with no matching
     * start turns 0 into -1, which is clamped back to 0 with the same result.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Example: a change at 5000 ms with a save at 4000 ms gives true; a later save at 6000 ms
     * makes it false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Example: music/x.mp3 gives x.mp3, a backslash path ending in x.mp3 gives x.mp3, and x.mp3
     * comes back whole.
     */
    private static String getFileName(String audioPath) {
        if (audioPath == null) {
            return "";
        }
        // Prefers '/' and falls back to '\\' only when '/' is absent. Returns the text after it,
        // or the whole path when neither occurs.
        int start = audioPath.lastIndexOf('/');
        if (start < 0) {
            start = audioPath.lastIndexOf('\\');
        }
        if (start >= 0) {
            return audioPath.substring(start + 1);
        }
        return audioPath;
    }

    /**
     * This and the accessors below forward to currentMap; with no map they answer
     * CacheItem.empty(), an empty string, -1, NONE or false, and the setters do nothing.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getFilePath(String uri) {
        if (currentMap != null) {
            return currentMap.getPath(uri);
        }
        return "";
    }

    public final String getTitle(String uri) {
        if (currentMap != null) {
            return currentMap.getTitle(uri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    @Override
    public final int getProgress(String uri) {
        if (currentMap != null) {
            return currentMap.getProgress(uri);
        }
        return -1;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        if (currentMap != null) {
            return currentMap.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Reads the cached flag, which downloads set and deletes clear.
     */
    public final boolean hasFile(String uri) {
        if (currentMap != null) {
            return currentMap.isCached(uri);
        }
        return false;
    }

    /**
     * True when the current map has any entry for the uri, whether or not its file is cached.
     */
    public final boolean isDownloaded(String uri) {
        if (currentMap != null) {
            return currentMap.hasItem(uri);
        }
        return false;
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    public final void saveProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets progress and status in a single call to the map.
     */
    public final void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress, status);
        }
    }

    public final void setCached(String uri, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(uri, cached);
        }
    }

    /**
     * Downloads without overwrite and without an autoplay PendingIntent.
     */
    public final boolean startDownload(String uri, boolean autoplay) {
        return downloadFile(uri, false, autoplay, null);
    }

    /**
     * True when the uri is already in flight, already on disk, or a download was started; false
     * with no map, a null or empty uri, or no external storage. A cached entry whose file has gone
     * is downloaded again.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        // Built before the checks; it is used only if a download is actually started.
        Notification notification = builder.setContentText("").build();
        String filename;
        if (currentMap != null && uri != null && uri.length() > 0) {
            // An existing file only sets READY and broadcasts, with no count or tracking change.
            if (!overwrite && currentMap.isCached(uri)) {
                filename = currentMap.getPath(uri);
                if (new File(filename).exists()) {
                    currentMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filename);
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                currentMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The result is ignored, so an existing directory is not an error.
                new File(currentMap.getDirectory()).mkdirs();
                // The new name is stored before the intent is built, so getPath already returns
                // the download target below.
                filename = currentMap.createFilename(uri);
                currentMap.setFilename(uri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TO_PATH", currentMap.getPath(uri));
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", autoplay);
                // This tag is what the downloader receiver compares with currentFilename, so a
                // download that outlasts a file switch is routed to AudioCacheUpdater.
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides the cache check above; the downloader is
                // always sent OVERWRITE false.
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Counted and tracked only after the service start, so isPending stays false if
                // that call throws and the early returns above leave no foreground count.
                showForegroundNotification(notification);
                trackDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The count and tracking are settled later by
     * the downloader's CANCELLED reply, not here.
     */
    public final void cancelDownload(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI", uri);
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when the entry is not cached or storage is unavailable.
     */
    public final boolean deleteCache(final String uri) {
        // Also false with no map or a null or empty uri. True is returned once the delete is under
        // way or done, even though the background delete may still fail and be reported by
        // broadcast.
        if (currentMap == null || uri == null || uri.length() <= 0 || !StorageUtils.isExternalStorageAvailable() || !currentMap.isCached(uri)) {
            return false;
        }
        String path = currentMap.getPath(uri);
        if (!(path == null || path.length() <= 0)) {
            File file = new File(path);
            // The callback keeps this map: onDestroy may null currentMap before the delete ends.
            final AudioCacheMap map = currentMap;
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            map.setCached(uri, false);
                            map.setStatus(uri, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                // A file already gone is marked uncached at once, with no DELETED broadcast.
                currentMap.setCached(uri, false);
                currentMap.setStatus(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Creates the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers the four reply receivers; the null checks keep each receiver from
     * being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not create a second one, so running
            // this on each onCreate is harmless.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The constructor's map is kept; it is replaced only when null or the shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), removalListener);
        }
        currentMap.statusListener = listener;
        if (downloaderReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.DOWNLOADED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.DOWNLOADING");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.PROGRESS");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.CANCELLED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.FileDownloader.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, localIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheSaver.broadcast.SAVED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheSaver.broadcast.CANCELLED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheSaver.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, localIntentFilter);

                // Reset with registration so no reply from an earlier life of the service matches.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.LOADED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.CANCELLED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheLoader.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, localIntentFilter);

                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheUpdater.broadcast.SAVED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheUpdater.broadcast.CANCELLED");
            localIntentFilter.addAction("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCacheUpdater.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, localIntentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removalListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public AudioCacheService() {
        // Field initializers run before this body, so the status listener already exists; the
        // removal listener is kept for every map made current later.
        AudioCacheMap.RemovalListener deletionListener = new AudioCacheMap.RemovalListener() {
            @Override
            public final void onRemoved(String key, String audioPath, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(key, audioPath);
                    return;
                }
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, audioPath));
            }
        };
        this.removalListener = deletionListener;
        // Created here so currentMap is non-null before onCreate.
        this.currentMap = new AudioCacheMap(getDefaultCapacity(), deletionListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up and SET_ITEM is accepted with no effect; any other
        // unknown action is ignored too.
        String action = intent.getAction();
        if (action.equals("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.START")) {
        } else if (action.equals("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is missing or
            // empty; if both are empty the save or load is skipped. Example: ONLY_IF_CHANGED with
            // no change since the last save does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DOWNLOAD")) {
                // The download extras map straight onto the arguments of downloadFile, each flag
                // defaulting to false.
                downloadFile(intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI"), intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.OVERWRITE", false), intent.getBooleanExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY", false), intent.getParcelableExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("net.calsazo.CheikhAbdAlHamidKishkMp3.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FROM_URI"));
            }
        }
        // After being killed, the service is not restarted with a null intent, which the code
        // above would dereference.
        return START_NOT_STICKY;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so the loader receiver
     * calls mergeFile on success. The current file and files flagged not found are skipped; a null
     * name throws on length, and loadingFilename is left untouched.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.FILENAME", filename);
                loaderIntent.putExtra("net.calsazo.CheikhAbdAlHamidKishkMp3.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

}
