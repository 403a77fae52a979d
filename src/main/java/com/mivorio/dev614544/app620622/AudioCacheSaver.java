/*
 * Saves one in-memory audio cache map to its file on a background worker thread and reports the
 * outcome through local broadcasts. Each command first reaches onStartCommand on the main thread,
 * which on Android O and later puts the service in the foreground with a silent notification; a
 * CANCEL command is handled there and is not queued. Other commands are queued to onHandleIntent,
 * which looks up the map by the FILENAME extra, saves it with a fresh cancel signal, and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras. The signal is shared through the
 * volatile currentTask so that CANCEL or onDestroy can stop a save already running.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Tracks whether startForeground is in effect, so foreground is left only once; onStartCommand
     * sets it and the worker thread or onDestroy clears it.
     */
    private boolean isForeground;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile CancelableTask currentTask;
    /**
     * The same channel id and notification id are used by AudioCacheUpdater, so both services post
     * to one channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the notification posted in
        // onStartCommand needs this channel; creating a channel that already exists with the same
        // settings changes nothing.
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
        // Cancelling the running save here lets map.save stop early when the service is destroyed,
        // for example after a CANCEL command calls stopSelf.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.FILENAME");
        // A null map, or a null or empty filename, skips the save and leads to an ERROR broadcast.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        boolean handled = false;
        if (map != null && filename != null && filename.length() > 0) {
            // A new signal per save, published through currentTask before saving so a CANCEL
            // arriving on the main thread can reach it.
            CancelableTask saveTask = new CancelSignal();
            currentTask = saveTask;
            try {
                map.save(this, filename, saveTask);
                Intent broadcastIntent;
                // Cancellation is checked only after save returns, so a cancelled save still
                // returns normally and is reported as CANCELLED rather than ERROR.
                if (saveTask.isCancelled()) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request's extras, including the filename, are copied so receivers
                        // can tell which file the result is for.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Set only after a SAVED or CANCELLED broadcast; an IOException skips it and the
                // block below sends ERROR instead.
                handled = true;
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!handled) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev614544.app620622.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        // Foreground ends after each handled intent; a later command enters it again in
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
                // The flag is set before startForeground so cleanup on either thread sees that
                // foreground must be stopped.
                isForeground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL cancels the running save and stops the service; returning START_NOT_STICKY
            // without calling super keeps this intent from being queued to onHandleIntent.
            if (action != null && action.equals("com.mivorio.dev614544.app620622.AudioCacheSaver.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                stopForeground(true);
                isForeground = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
