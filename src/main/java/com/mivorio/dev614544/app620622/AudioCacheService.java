/*
 * Tracks a cache of downloaded audio items, keyed by source URI, for one current cache file, and
 * coordinates the helper services that load, save, download and update cache files. It starts
 * those helpers with intents and learns their outcome through four local-broadcast receivers
 * registered in onCreate. The receivers update the active AudioCacheMap, the pending-download set
 * and the active-download counter, then re-broadcast results under the AudioCache actions. While a
 * download holds a slot, the service runs in the foreground with a progress notification; when the
 * counter reaches zero it saves the map if it changed and leaves the foreground. Maps are shared
 * through a static registry keyed by cache file name, and merged or missing merge sources are
 * flagged in shared preferences.
 */
package com.mivorio.dev614544.app620622;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles started-service actions in onStartCommand and also returns a binder wrapping this
 * instance from onBind, so the public final methods form a second entry point onto the same state.
 */
public class AudioCacheService extends Service implements MetadataTask2 {
    /**
     * Wall-clock time of the last change to the active map, set by status callbacks and merge or
     * open loads; compared with lastSavedTime in hasUnsavedChanges.
     */
    private long lastChangedTime;
    /**
     * Set only when a save succeeds, and then to the time that save started rather than when it
     * ended, so a change made during the save still counts as unsaved: a change at 1500 during a
     * save started at 1000 leaves 1500 > 1000.
     */
    private long lastSavedTime;
    /**
     * Stamped in startSaving when a saver is launched and copied into lastSavedTime when that save
     * reports SAVED.
     */
    private long savingStartTime;

    /**
     * Handles AudioCacheLoader outcomes. A merge LOADED folds the active map into the loaded
     * file's registered map and adopts it, while a plain LOADED for the current file opens it.
     * Cancel, not-found and error events clear loadingFile and are re-broadcast only when they
     * match the load being tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Missing or empty names are ignored, so the equality checks below never see null.
                if (fileName != null && fileName.length() > 0) {
                    // Merge requests come from loadAndMerge, which marks its loader intent with
                    // MERGE_AND_DELETE.
                    if (intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // A merge load that reports the current file is dropped, so the active
                        // file is never merged into itself.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The loaded map is looked up in the static registry by the loaded
                            // name; if it is absent nothing changes and nothing is broadcast.
                            AudioCacheMap map = getMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // Merges the active entries into the loaded map unless the two
                                    // are the same object or there is no active map; the loaded
                                    // map then becomes the active one.
                                    if (!(map == cacheMap || cacheMap == null)) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // The adopted map is registered under the current file name,
                                    // so getMap(currentFile) returns the merged result afterwards.
                                    AudioCacheService.registerMap(currentFile, cacheMap);
                                }
                                // The merged source file in app-private storage is deleted in the
                                // background; the completion callback ignores the result.
                                File merged = getFileStreamPath(fileName);
                                String mergedPath = merged.getAbsolutePath();
                                if (merged.exists()) {
                                    FileDeleteTask task = new FileDeleteTask((result) -> {

                                    });
                                    task.execute(mergedPath);
                                }
                                // Flags the source name so loadAndMerge will not request it again,
                                // then drops its registry entry because its contents now live in
                                // the active map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                loaded = true;
                            }
                        }
                        // Counting the merge as a change makes the next saveIfChanged write the
                        // merged map.
                        if (loaded) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        openFile(fileName, true);
                        if (fileName.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing loadingFile lets loadFile request this name again later.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported; cancellations for other
                // names are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that does not exist is flagged so later loadAndMerge calls skip
                // it, and no error is broadcast for it.
                if (intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge loads are ignored; only an error in the tracked load is
                // reported, through the generic error broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the name in savingFile. Each outcome, success or not,
     * clears savingFile and then starts any load queued in nextFile, so a queued load runs only
     * after the pending save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a name other than the save in flight are ignored.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Uses the save's start time rather than now; see lastSavedTime.
                    lastSavedTime = savingStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                    // Clearing savingFile lets startSaving launch another save of the same name.
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event counts here when its AUDIO_CACHE_FILENAME extra
     * equals currentFile, or when cacheMap.isDownloaded returns true for the URI. Counted events
     * update the map status, the pending set and the active-download count. A DOWNLOADED event for
     * another cache file is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean forCurrentFile = false;
            String action = intent.getAction();
            String audioCacheFile = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.AUDIO_CACHE_FILENAME");
            // Decides whether a finished download releases one slot of activeDownloads; it is
            // recomputed in the DOWNLOADED branch.
            int activeInc = 1;
            if((audioCacheFile != null) && (audioCacheFile.equals(currentFile))) {
                forCurrentFile = true;
            }
            if ("com.mivorio.dev614544.app620622.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI to pendingDownloads makes later CANCELLED, ERROR and updater
                    // events for it release a slot.
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev614544.app620622.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A download for another file that the active map also knows as downloaded is
                    // updated here and then also sent to the updater below.
                    if (forCurrentFile || cacheMap.isDownloaded(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Fires the caller's autoplay PendingIntent once the item is recorded; a
                        // PendingIntent that was cancelled is silently skipped.
                        if (intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // isPending is checked before the URI is removed from the set below;
                        // swapping the two would give 0 for every download of another file. A URI
                        // for another file that was never seen as pending leaves activeInc at 0.
                        if (forCurrentFile || isPending(fromUri)) {
                            activeInc = 1;
                        } else {
                            activeInc = 0;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null, which isPending and
                                // addPendingDownload both accept.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // When the last active download ends, the counter is clamped at zero, the
                        // map is saved if it changed, and the foreground notification is removed.
                        if (activeInc != 0) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is recorded in that file by the updater service.
                    if (! forCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The file name, the URI and the target path must all be non-empty to hand
                        // the record over; otherwise the event is dropped.
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev614544.app620622.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first so autoplay and the other
                                // fields travel along; the three explicit extras after it override
                                // any same-named ones.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updaterIntent.putExtra("com.mivorio.dev614544.app620622.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev614544.app620622.extra.PATH", path);
                            // On Android 8 and later, a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                        return;
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification with the last segment of the target path, trying
                // '/' first and '\' second; a target of a/b/c.mp3 shows c.mp3, and a missing path
                // shows empty text.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    // Both byte counts default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev614544.app620622.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev614544.app620622.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    if (fileName != null) {
                        int index = fileName.lastIndexOf('/');
                        if (index < 0) {
                            index = fileName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = fileName.substring(index + 1);
                        }
                    } else {
                        fileName = "";
                    }
                    // The cached builder is reused, so only the text and progress change between
                    // updates.
                    NotificationCompat.Builder builder = createNotificationBuilder();
                    builder.setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = builder.build();
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev614544.app620622.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Unlike DOWNLOADED, a cancel is not re-broadcast; the item is marked CANCELLED
                // and a slot is released only for current-file or pending downloads.
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isDownloaded(fromUri))) {
                    // The item is marked ERROR before anything is broadcast, so listeners reading
                    // the map see the new state.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // A non-empty error message goes out in EXTRA_ERROR_MESSAGE with the URI
                        // in EXTRA_FILE; without one, the generic error with an empty file extra
                        // is sent.
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcast.putExtra(EXTRA_FILE, fromUri);
                        AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Releases a foreground slot exactly as the DOWNLOADED and CANCELLED branches
                    // do.
                    if (forCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. Only keys
     * in pendingDownloads release a foreground slot. A SAVED result is re-broadcast as DOWNLOADED
     * whether or not the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.PATH");
                    // Autoplay fires here as well, since downloads for another file skip the local
                    // autoplay path.
                    if (intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is removed from the set before the slot is released, so a
                    // repeated result for the same key changes nothing.
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced as downloaded, with no
                        // change to the counter.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Actions of the local broadcasts this service sends; every broadcast it sends carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev614544.app620622.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev614544.app620622.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614544.app620622.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614544.app620622.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614544.app620622.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.mivorio.dev614544.app620622.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev614544.app620622.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev614544.app620622.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared by incoming and outgoing intents: EXTRA_FILE carries a URI in status and
     * error broadcasts, while EXTRA_FILENAME carries a cache file name.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.mivorio.dev614544.app620622.extra.FILE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev614544.app620622.extra.FROM_URI";
    public static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614544.app620622.extra.TO_PATH";
    /**
     * Start-command actions; onStartCommand matches the save, load, download and delete actions.
     */
    public static final String Action_Start = "com.mivorio.dev614544.app620622.AudioCache.action.START";
    public static final String Action_SetItem = "com.mivorio.dev614544.app620622.AudioCache.action.SET_ITEM";
    public static final String Action_SaveCache = "com.mivorio.dev614544.app620622.AudioCache.action.SAVE_CACHE";
    public static final String Action_LoadCache = "com.mivorio.dev614544.app620622.AudioCache.action.LOAD_CACHE";
    public static final String Action_Download = "com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD";
    public static final String Action_DeleteFile = "com.mivorio.dev614544.app620622.AudioCache.action.DELETE";
    /**
     * With Action_SaveCache, true skips the save when hasUnsavedChanges is false.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev614544.app620622.extra.ONLY_IF_CHANGED";
    /**
     * Set in onCreate and used both to receive helper results and to send this service's
     * broadcasts, all within the app process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file whose map is active; empty until the first switchFile or openFile.
     */
    private String currentFile = "";
    /**
     * Name of a load to start once the running save ends; the saver receiver starts it and clears
     * it.
     */
    private String nextFile = "";
    /**
     * Name of the save in flight, or empty; startSaving will not start a second save of the same
     * name while it is set.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty; loadFile will not start a second load of the same name
     * while it is set.
     */
    private String loadingFile;
    // Source URIs of the downloads started by this service that have not finished yet.
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground. It is raised in startDownload,
     * lowered by end events, and clamped at zero, at which point the foreground is dropped.
     */
    private int activeDownloads;
    /**
     * Created lazily by createNotificationBuilder and kept for reuse.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Given to every map this service adopts; turns a map's delete result into BROADCAST_DELETED,
     * or into an error broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, succeeded) -> {
        if (succeeded) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The active map. It is replaced on file switches and merges and set to null in onDestroy,
     * which is why the accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached to each adopted map. Every status change counts as an unsaved change, is broadcast
     * as STATUS_CHANGE with the state's enum name, and is forwarded to listener when one is set.
     */
    private MetadataTask2.StatusCallback statusListener = new MetadataTask2.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangedTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, state.name());
            broadcast.putExtra(EXTRA_FILE, key);
            AudioCacheService.this.broadcaster.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Optional second receiver of status changes; skipped when null.
     */
    private MetadataTask2.StatusCallback listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Process-wide registry from cache file name to map, created on first registration; a
     * ConcurrentHashMap, so lookups and updates can come from any thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores the map under a non-empty name, or removes the entry when the map is null, since the
     * map type accepts no null values; a null or empty name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unset registry or an unknown name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves under currentFile only when there are unsaved changes; with no current file,
     * startSaving does nothing.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }
    /**
     * Stores notfound_<name> = true in the private AudioCacheService preferences, which
     * loadAndMerge reads. apply writes to disk asynchronously.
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
     * Starts AudioCacheSaver for a non-empty name and a non-null map unless a save of that name is
     * already running. The map goes into the registry first because the intent carries only the
     * name. Calling this twice for "a" before SAVED arrives starts one saver; after SAVED clears
     * savingFile, another call starts a new one.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if((filename != null) && (filename.length() > 0) && (map != null)) {
            if(!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Makes filename the active cache file, and the name must not be null. The first switch after
     * start opens the file with merging, keeping entries collected beforehand. Later switches
     * register and save the old map, then open the new one without merging. Switching to the
     * current name does nothing.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    openFile(filename, true);
                    return;
                }
                // The old map stays in the registry, so switching back finds it without a reload.
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            openFile(filename, false);
        }
    }
    /**
     * Adopts the registered map for filename, attaches this service's listeners, and merges the
     * previous active map into it when merge is true and the two differ. With no registered map,
     * it registers a fresh empty one and starts a load whose LOADED event calls back here.
     * currentFile is updated in both cases.
     */
    private void openFile(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge) {
                if ((cacheMap != null) && (map != cacheMap)) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }

        currentFile = filename;
    }
    /**
     * Requests a background load of another cache file, whose entries the loader receiver then
     * merges into the active map. Names flagged by markNotFound and the current file are skipped.
     * Unlike loadFile, it does not set loadingFile, so it neither blocks nor is blocked by a
     * normal load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notfound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    /**
     * A status change at 2000 after a save that started at 1500 gives true. Both fields start at
     * 0, so a fresh service reports false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangedTime > lastSavedTime;
    }
    /**
     * Built once and reused; callers change only the content text and progress. The channel id
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Always saves the active map, under whatever name is given.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set on first use, since completed downloads reset it to null; adding a URI that
     * is already present has no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when no URI or message applies.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE , "");
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading; the loader
     * receiver clears loadingFile again. A queued nextFile with the same name is dropped because
     * this call covers it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on each bind.
        return new ServiceBinder<>(this);
    }
    /**
     * Sets up broadcasting, the notification channel, the active map and the four receivers. Each
     * receiver is created and registered only if absent. Registering the saver and loader
     * receivers also resets savingFile and loadingFile to empty, the values those receivers
     * compare against.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8 on; low importance, secret lock-screen visibility and no
        // badge, lights or vibration keep the download notification quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map; a null map or the EMPTY sentinel is
        // swapped for a fresh one before the status listener is attached.
        if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614544.app620622.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Unregisters the receivers first so no helper result arrives during teardown. It then saves
     * if changed, detaches the listeners and drops the active map. A map that was registered stays
     * in the static registry.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save's SAVED result is not received, because the saver receiver is already
        // unregistered.
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    /**
     * Expects an intent with a non-null action and ignores unknown actions. START_NOT_STICKY means
     * the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(Action_SaveCache)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current file.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // changes exist.
            if (!(onlyIfChanged) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(Action_LoadCache)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(Action_Download)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(Action_DeleteFile)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Acts only on items in the QUEUED or DOWNLOADING state by asking FileDownloader to cancel;
     * its CANCELLED broadcast later updates the status and releases the slot.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev614544.app620622.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    /**
     * Returns false when there is no map, the URI is empty or the item is not cached.
     * Otherwise it returns true, even when the path is empty. A file that is
     * already missing is only marked uncached and READY, with no deleted broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The cached flag and status change only after the file is removed; a failure
                    // leaves the item cached and broadcasts an error naming the path.
                    FileDeleteTask task = new FileDeleteTask((succeeded) -> {
                        if (succeeded) {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE , fromUri);
        broadcaster.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(broadcast);
    }
    /**
     * Returns true when the URI is already pending, when a download was queued, or when the file
     * was already cached. Returns false when there is no map, the URI is empty or the network is
     * unavailable. The service enters the foreground before the checks and leaves it at the end
     * unless the URI became pending. With activeDownloads at 0, a cached URI takes it from 0 to 1
     * and back to 0, stopping the foreground.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean handled = false;
        if (isPending(fromUri)) {
            handled = true;
        } else {
            // The notification starts with empty text; PROGRESS events fill it in.
            Notification notification = createNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A download is needed when overwrite is requested, when the map has no cached
                // copy, or when the recorded file no longer exists.
                if ((overwrite) || (!cacheMap.isCached(fromUri)) || (!new File(cacheMap.getFilePath(fromUri)).exists())) {
                    if (NetworkState.isAvailable()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                        // The cache directory is created if missing, and a new file name is
                        // recorded in the map before the path is sent, so the downloader writes to
                        // the path the map holds.
                        new File(cacheMap.getDirectory()).mkdirs();
                        String fileName = cacheMap.newFileName(fromUri);
                        cacheMap.setFileName(fromUri, fileName);
                        Intent serviceIntent = new Intent(this, FileDownloader.class);
                        serviceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        serviceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.ACCEPT_HEADER", "audio/*");
                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", autoplay);
                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUDIO_CACHE_FILENAME", currentFile);
                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The caller's overwrite flag is used only in the check above; the
                        // downloader is always sent false.
                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        serviceIntent.putStringArrayListExtra("com.mivorio.dev614544.app620622.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(serviceIntent);
                        // The URI becomes pending only after the downloader is started; the check
                        // below then keeps the foreground slot taken.
                        addPendingDownload(fromUri);
                        handled = true;
                    }
                } else {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev614544.app620622.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                    broadcaster.sendBroadcast(broadcast);
                    handled = true;
                }
            }
            if (!isPending(fromUri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return handled;
    }
    /**
     * Accepts a null URI or an unset set and returns false for both.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }
    public final boolean downloadFile(String fromUri) {
        // A plain download: no overwrite, no autoplay.
        return startDownload(fromUri, false, false, null);
    }
    /**
     * Falls back to CacheItem.empty() once the service has dropped its map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    /**
     * This and the accessors below delegate to the active map; once onDestroy has dropped it,
     * queries return false or an empty path and setters do nothing.
     */
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }
    final void broadcastDownloaded(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(broadcast);
    }
    public final void setCached(String fromUri, boolean inCache) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, inCache);
        }
    }
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }
    public final void setProgress(String fromUri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, percent);
        }
    }
    /**
     * Announces a cache file that was opened or merged, by its file name.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

}
