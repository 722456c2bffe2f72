/*
 * Handles one request at a time on the worker thread after going to the foreground. Writing
 * through the registered cache means whoever holds that cache sees the change; otherwise a private
 * copy is loaded, changed, saved and then discarded. The result carries every extra of the
 * request, so receivers get KEY, PATH and the file name back.
 */
package com.ObviLix.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being the active one: KEY is marked
 * downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the registered one, else the one saved
 * in that file, else a new one) and the file is written. SAVED or ERROR carries the request's
 * extras, the AUTOPLAY ones included.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this with startForegroundService, so it must go to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ObviLix.sansinternet.extra.KEY");
        String action = "com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A cache built here has no delete listener, so entries trimmed while loading or
            // tracking the key lose their files with no one told.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is no error here: the key goes into an empty cache and a new file
                // is written.
                if (file.exists()) {
                    cache.load(file);
                }
            }
            cache.setFilePath(key, intent.getStringExtra("com.ObviLix.sansinternet.extra.PATH"));
            cache.setDownloaded(key, true);
            // Status comes last, so a status listener of a registered cache sees path and
            // downloaded already set.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // An IOException from load or save leads to ERROR; a failed load leaves the file
            // untouched.
            cache.save(file);
            action = "com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
