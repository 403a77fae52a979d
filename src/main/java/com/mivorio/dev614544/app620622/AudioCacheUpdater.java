/*
 * Updates one entry of a saved audio cache map on a background worker thread: for a SET_DOWNLOADED
 * request it loads the map from its file, marks the entry under KEY as cached and downloaded at
 * PATH, and saves the map back. onStartCommand runs first on the main thread, entering the
 * foreground on Android O and later and cancelling any running load or save when a CANCEL command
 * arrives. The volatile currentTask carries the cancel signal between the two threads. Each
 * outcome is sent as a SAVED, CANCELLED or ERROR local broadcast carrying the request's extras.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private boolean isForeground;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the signal for the load or save now running; set and cleared on the worker thread and
     * cancelled from the main thread in onStartCommand or onDestroy, hence volatile.
     */
    private volatile CancelableTask currentTask;
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    /**
     * The request's extras are copied into the broadcast so receivers can match the outcome to the
     * file and key they asked about.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each exit path sends exactly one broadcast and then breaks out of this labelled block,
        // so the foreground cleanup at the end still runs.
        process:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.AUDIO_CACHE_FILENAME");
                // All three extras must be non-empty; the first one missing sends ERROR and
                // nothing is loaded or saved.
                if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
                    sendError(intent);
                    break process;
                }
                String key = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.KEY");
                if (key == null || key.length() == 0) {
                    sendError(intent);
                    break process;
                }
                String newPath = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.PATH");
                if (newPath == null || newPath.length() == 0) {
                    sendError(intent);
                    break process;
                }
                // The map is loaded from the file rather than taken from memory, so the update is
                // applied on top of the saved state.
                AudioCacheMap map = new AudioCacheMap();
                currentTask = new CancelSignal();
                try {
                    map.load(this, audioCacheFilename, currentTask);
                    // A cancelled load returns normally, so the signal is checked here; a
                    // cancelled load is reported as CANCELLED and the entry is not written.
                    if (currentTask != null && currentTask.isCancelled()) {
                        sendCancelled(intent);
                        currentTask = null;
                        break process;
                    }
                    currentTask = null;
                } catch (FileNotFoundException fnf) {
                    // Ignore error
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendError(intent);
                    currentTask = null;
                    break process;
                }
                // Reached after a completed load or after FileNotFoundException, which is treated
                // as no saved cache yet: the entry is still written into the fresh map and saved,
                // creating the file.
                map.setFileName(key, newPath);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    // A separate signal for the save, published through currentTask so a CANCEL
                    // during the save can reach it.
                    CancelableTask saveTask = new CancelSignal();
                    currentTask = saveTask;
                    try {
                        map.save(this, audioCacheFilename, saveTask);
                        // As with the load, cancellation is detected only after save returns and
                        // is reported as CANCELLED.
                        if (saveTask.isCancelled()) {
                            sendCancelled(intent);
                            break process;
                        } else {
                            // Cleared before broadcasting so a later cancel does not act on a
                            // finished save.
                            currentTask = null;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev614544.app620622.AudioCacheUpdater.broadcast.SAVED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null) {
                                broadcastIntent.putExtras(intent.getExtras());
                            }
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                            break process;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Reached only when the save threw an IOException, since every other path above
                // leaves the block with break.
                sendError(intent);
            } else if ("com.mivorio.dev614544.app620622.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // No action required
            }
        }
        // Foreground ends after each handled intent; the next command enters it again in
        // onStartCommand.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // The flag is set before startForeground so cleanup on the worker thread or in
                // onDestroy knows to stop foreground.
                isForeground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // Unlike in AudioCacheSaver, a CANCEL intent still falls through to
            // super.onStartCommand after stopSelf; if it reaches onHandleIntent, its CANCEL branch
            // there does nothing.
            if (action != null && action.equals("com.mivorio.dev614544.app620622.AudioCacheUpdater.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
