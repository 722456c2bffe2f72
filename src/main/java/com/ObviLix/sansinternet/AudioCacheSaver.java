/*
 * Runs as a foreground IntentService: onStartCommand posts the notification before the base class
 * queues the intent, then onHandleIntent saves the cache found with AudioCacheService.getCache and
 * reports by local broadcast. The file has the registered name, so AudioCacheLoader reads it back
 * under the same name. AudioCacheUpdater shares the notification builder and id.
 */
package com.ObviLix.sansinternet;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app-private file of that name, then
 * broadcasts SAVED, or ERROR when there is no such cache or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so it must go to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Comes before handing the intent to the base class, so the service is in the foreground
        // before any work starts, as a service started with startForegroundService must be.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
        String action = "com.ObviLix.sansinternet.AudioCacheSaver.broadcast.ERROR";
        // Null means nothing is registered under the name; ERROR is sent and the file is left as
        // it was.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                action = "com.ObviLix.sansinternet.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Shown while a cache file is written, on the channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id "audio_cache" is the one this notification is posted on, so it must exist
        // before the notification shows.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }
}
