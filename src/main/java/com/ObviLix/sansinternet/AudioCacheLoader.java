/*
 * Handles one request at a time on the IntentService worker thread. It builds a cache of the
 * default size with no delete listener and fills it from the named app-private file. Only a
 * successful load registers that cache with AudioCacheService, so a failed load never replaces a
 * registered one.
 */
package com.ObviLix.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is handed on to the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
        // Starts as ERROR so that any IOException other than a missing file falls through to it.
        String action = "com.ObviLix.sansinternet.AudioCacheLoader.broadcast.ERROR";
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cache.load(getFileStreamPath(filename));
            AudioCacheService.registerCache(filename, cache);
            action = "com.ObviLix.sansinternet.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.ObviLix.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
        // Copied from the request, defaulting to false, so the receiver of the result can act on
        // it without keeping the request.
        result.putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA,
                intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
