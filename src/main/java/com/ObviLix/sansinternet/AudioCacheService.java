/*
 * Keeps an in-memory map of audio cache entries for one active cache file, starts the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, and listens
 * for their local broadcasts to update entry status and re-broadcast results to the app. The inner
 * receivers and the public API methods share currentFilename, cache, pendingDownloads and
 * activeCount. Each download started raises activeCount and shows a foreground notification. Each
 * tracked download that ends lowers the count, and at zero the service saves changes and leaves
 * the foreground. Saves and loads are matched through savingFilename and loadingFilename, and a
 * static registry maps cache file names to their maps.
 */
package com.ObviLix.sansinternet;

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
 * Implements AudioCacheApi by delegating most queries to the map held in the field cache. That map
 * can be swapped when the active file changes or a merge finishes, so callers must not keep a
 * reference to it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Broadcast actions this service sends through LocalBroadcastManager to report results to
     * listeners inside the app.
     */
    static final String SAVED_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.SAVED";
    static final String LOADED_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.LOADED";
    static final String CANCELLED_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.CANCELLED";
    static final String ERROR_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.ERROR";
    static final String DOWNLOADING_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.DOWNLOADING";
    static final String DOWNLOADED_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.DOWNLOADED";
    static final String STATUS_CHANGED_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.STATUS_CHANGE";
    static final String DELETED_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.DELETED";
    static final String ALREADY_IN_CACHE_ACTION = "com.ObviLix.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Actions read by onStartCommand. START_ACTION and SETITEM_ACTION are accepted but do nothing
     * there.
     */
    static final String START_ACTION = "com.ObviLix.sansinternet.AudioCache.action.START";
    static final String SAVECACHE_ACTION = "com.ObviLix.sansinternet.AudioCache.action.SAVE_CACHE";
    static final String LOADCACHE_ACTION = "com.ObviLix.sansinternet.AudioCache.action.LOAD_CACHE";
    static final String SETITEM_ACTION = "com.ObviLix.sansinternet.AudioCache.action.SET_ITEM";
    static final String DOWNLOAD_ACTION = "com.ObviLix.sansinternet.AudioCache.action.DOWNLOAD";
    static final String DELETE_ACTION = "com.ObviLix.sansinternet.AudioCache.action.DELETE";

    /**
     * ONLY_IF_CHANGED makes SAVE_CACHE a no-op when nothing changed since the last save. The byte
     * extras are read from FileDownloader progress broadcasts. MERGE_AND_DELETE marks loader
     * requests made by mergeCacheFile and is read back from the loader's result broadcasts.
     */
    static final String ONLY_IF_CHANGED_EXTRA = "com.ObviLix.sansinternet.extra.ONLY_IF_CHANGED";
    static final String TOTAL_BYTES_EXTRA = "com.ObviLix.sansinternet.extra.TOTAL_BYTES";
    static final String PROGRESS_BYTES_EXTRA = "com.ObviLix.sansinternet.extra.PROGRESS_BYTES";
    static final String MERGE_AND_DELETE_EXTRA = "com.ObviLix.sansinternet.extra.MERGE_AND_DELETE";

    /**
     * Size passed to every AudioCacheMap constructed in this class, and exposed through
     * getDefaultCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted toward the foreground notification. It is raised once per
     * showForegroundNotification call and lowered once when a counted download ends. It is clamped
     * to zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeCount;
    /**
     * Keys of downloads started here or reported as downloading. It is null rather than empty:
     * every removal site resets it to null once the set empties, and isPending checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
     * the messages stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // File to load once the current save or load has finished.
    private String queuedFilename = "";

    /**
     * File whose load is in flight. loadFile skips a repeat request for this name. Ordinary loader
     * results for any other name are ignored, and the field is reset to empty when a result for it
     * arrives.
     */
    private String loadingFilename;
    /**
     * File whose save is in flight. saveCache skips a repeat request for this name, and saver
     * results for other names are ignored.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose map is in cache. It stays empty until setActiveFile or a load
     * sets it. Download intents carry it as AUDIO_CACHE_FILENAME so their results can be matched
     * back to this file.
     */
    private String currentFilename = "";
    /**
     * hasUnsavedChanges compares lastChangeTime with lastSaveTime. A successful save sets
     * lastSaveTime to saveStartTime, not to the time the save finished.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime; // # of milliseconds elapsed since epoch
    /**
     * Optional extra listener. The internal statusListener forwards each status change to it when
     * it is non-null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Static and shared by every instance. It is null until the first registerCache call with a
     * non-empty name, so getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Static accessor for CACHE_SIZE, used by setCurrentFile when it builds a fresh map.
     */
    static int getDefaultCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Adds one to activeCount before startForeground, so every call must be matched by exactly one
     * decrement in a receiver. All calls use the same notification id, so a later call replaces
     * the shown notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null cache removes the mapping and a non-null one replaces it. A null or empty filename is
     * ignored. For example, registerCache("a", m) stores m, and registerCache("a", null) then
     * drops it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Stores the flag "notfound_" + filename as true in the class-named private preferences, which
     * mergeCacheFile reads to skip that file later. apply() writes asynchronously, so the call
     * does not block.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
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
     * Handles FileDownloader broadcasts. A broadcast acts on the current map when it came from a
     * download started for the current file, or when its key is tracked by the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.ObviLix.sansinternet.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is set by enqueueDownload from currentFilename at start time.
            // It no longer matches once the active file has changed, which routes the result to
            // AudioCacheUpdater further down.
            boolean isDownloadingFileForCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.ObviLix.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for the current cache are handled even if the key isn't tracked yet.
                    if (isDownloadingFileForCurrentCache || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.ObviLix.sansinternet.extra.TO_PATH");
                        // The key goes into pendingDownloads here as well, so the later end
                        // broadcast counts activeCount down even if the download began before this
                        // service tracked it. Adding the same key twice leaves the set unchanged.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.ObviLix.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean alert = true;
                    // Downloads for the current cache are handled even if the key isn't tracked yet.
                    if (isDownloadingFileForCurrentCache || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.ObviLix.sansinternet.extra.TO_PATH");
                        // The entry is marked complete before its status moves to DOWNLOADED, so
                        // anything reacting to the status change already sees the file as
                        // downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay runs the caller's PendingIntent. A cancelled intent is
                        // swallowed so the counting and broadcasts below still happen.
                        boolean startPlayback = intent.getBooleanExtra("com.ObviLix.sansinternet.extra.AUTOPLAY", false);
                        if (startPlayback) {
                            PendingIntent pi = intent.getParcelableExtra("com.ObviLix.sansinternet.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // this isn't a good reason to stop further processing
                                }
                            }
                        }
                        // Must be computed before the key is removed below, or isPending would
                        // always be false. Only downloads for the current file or pending keys
                        // lower activeCount, so each download started here is counted down once.
                        alert = isDownloadingFileForCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Listeners hear about the download before the service may leave the
                        // foreground below.
                        broadcastDownloaded(fromUri, path);
                        if (alert) {
                            // For example, with two downloads running activeCount is 2. The first
                            // end brings it to 1 and the notification stays. The second brings it
                            // to 0, which saves any unsaved changes and removes the notification
                            // through stopForeground(true).
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is not applied to the current map.
                    // The result is handed to AudioCacheUpdater, whose result comes back to
                    // AudioCacheUpdaterReceiver. That handler lowers activeCount only if the key
                    // is still pending, so a key already counted down above is not counted again.
                    if (!isDownloadingFileForCurrentCache) {
                        // The cache identified by audioCacheFilename is updated by AudioCacheUpdater.
                        String path = intent.getStringExtra("com.ObviLix.sansinternet.extra.TO_PATH");
                        // The updater needs all three values: the target cache file, the entry key
                        // and the downloaded file path.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                            && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.ObviLix.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the download broadcast, including the
                                // autoplay flag and intent, before the explicit values below are
                                // set over them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ObviLix.sansinternet.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.ObviLix.sansinternet.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ObviLix.sansinternet.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only updates the shared notification. Entry status is not changed here.
            if ("com.ObviLix.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for the current cache are handled even if the key isn't tracked yet.
                    if (isDownloadingFileForCurrentCache || cache.contains(fromUri)) {

                        // Missing extras default to 0, which shows an empty bar.
                        long progressBytes = intent.getLongExtra(PROGRESS_BYTES_EXTRA, 0);
                        long totalBytes = intent.getLongExtra(TOTAL_BYTES_EXTRA, 0);
                        String path = intent.getStringExtra("com.ObviLix.sansinternet.extra.TO_PATH");
                        String filename = "";
                        // Keeps the part after the last '/' or, if there is none, after the last
                        // '\'. For example, "/data/files/a.mp3" becomes "a.mp3", and "a.mp3" stays
                        // as it is.
                        if (path != null) {
                            filename = path;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }
                        // setProgress takes int values, hence the casts. The builder is shared
                        // with the foreground notification, so this updates that same
                        // notification.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Uses the foreground notification's id, so the ongoing notification is
                        // updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            }
            if ("com.ObviLix.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for the current cache are handled even if the key isn't tracked yet,
                    // and a pending one that the active file no longer tracks still ends here.
                    if (isDownloadingFileForCurrentCache || cache.contains(fromUri) || isPending(fromUri)) {
                        // Only the current map's entry gets the CANCELLED status. A key that is
                        // only pending is counted down without touching any map.
                        if (isDownloadingFileForCurrentCache || cache.contains(fromUri)) {
                            cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        }
                        // Computed before the key leaves pendingDownloads, for the same reason as
                        // in the DOWNLOADED branch.
                        boolean alert = isDownloadingFileForCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (alert) {
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.ObviLix.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for the current cache are handled even if the key isn't tracked yet,
                    // and a pending one that the active file no longer tracks still ends here.
                    if (isDownloadingFileForCurrentCache || cache.contains(fromUri) || isPending(fromUri)) {
                        // As with cancellation, only an entry tracked by the current map is marked
                        // ERROR.
                        if (isDownloadingFileForCurrentCache || cache.contains(fromUri)) {
                            cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        }
                        // A non-empty downloader message is forwarded under the FILE extra.
                        // Otherwise broadcastError sends an empty FILE. This differs from
                        // broadcastErrorMessage, which puts the key in FILE and the text in
                        // ERROR_MESSAGE.
                        String errorMessage = intent.getStringExtra("com.ObviLix.sansinternet.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ObviLix.sansinternet.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Same once-only countdown as for the other end states: computed first,
                        // then the key is removed.
                        boolean alert = isDownloadingFileForCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (alert) {
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFilename. Each outcome clears
     * savingFilename, so the next save for that name is no longer skipped, and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObviLix.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
                // Results for any file other than savingFilename are ignored. saveCache replaces
                // savingFilename when a different file is saved, so only the latest save is
                // tracked. A change made while the save ran may be missing from the file, so the
                // save counts from its start.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadFile clears queuedFilename itself when it starts the load. The reset
                    // after it also covers the case where loadFile skipped because that file was
                    // already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved and a later saveIfChanged retries them.
            if ("com.ObviLix.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // A failed save also leaves lastSaveTime unchanged, so the changes stay marked as
            // unsaved.
            if ("com.ObviLix.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: merge-and-delete requests from
     * mergeCacheFile, and ordinary loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Folds another file's entries into the current file. For example, with
                    // current "main" on map A and "old" loaded into map B: B.merge(A), cache
                    // becomes B, the registry maps "main" to B, the file "old" is deleted, flagged
                    // as not found and removed from the registry.
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                        boolean success = false;
                        // A merge result for the current file itself is not applied.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry by file name. If
                            // none is registered, success stays false and nothing is broadcast.
                            AudioCacheMap cache = getCache(filename);
                            success = (cache != null);
                            if (cache != null) {
                                // The merged map takes over this service's listeners so its later
                                // deletions and status changes reach this service.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Merging is skipped when the two maps are the same object or when
                                // there is no current map.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Deletion runs asynchronously and its result is not used, so
                                    // a failed deletion is not reported.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // the result is not used
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // make an entry in the shared preferences with filename key indicating
                                // that the file wasn't found, so that later merge requests for it are skipped
                                markNotFound(AudioCacheService.this, filename);
                                // The merged file's name no longer maps to any map, so getCache
                                // for it returns null from now on.
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }
                        // Setting lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under currentFilename.
                        if (success) {
                            lastChangeTime = java.lang.System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Only a load of the current file is applied. setCurrentFile picks up the
                        // map registered for that name and merges the previous map into it. If no
                        // map is registered, setCurrentFile calls loadFile, which skips because
                        // loadingFilename still holds this name; that name is cleared only
                        // afterwards.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // The merged map now counts as changed, so it is saved back on the
                            // next saveIfChanged.
                            lastChangeTime = java.lang.System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // A cancelled load is reported only if it is the load in flight.
            if ("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge request, the file is flagged so mergeCacheFile stops asking for it. For
            // an ordinary load, an error is reported only when it is the load in flight.
            if ("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Merge errors are ignored and the file is not flagged, so a later mergeCacheFile
            // requests it again.
            if ("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater jobs, which FileDownloaderReceiver starts for downloads
     * whose cache file is no longer current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ObviLix.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ObviLix.sansinternet.extra.PATH");
                    // Autoplay is run from the updater's result broadcast in the same way as for a
                    // direct download.
                    boolean startPlayback = intent.getBooleanExtra("com.ObviLix.sansinternet.extra.AUTOPLAY", false);
                    if (startPlayback) {
                        PendingIntent pi = intent.getParcelableExtra("com.ObviLix.sansinternet.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // this isn't a good reason to stop further processing
                            }
                        }
                    }
                    // A key that is still pending was counted by this service and not yet counted
                    // down, so it is removed and activeCount is lowered once. Either way,
                    // DOWNLOADED is broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancellation only ends the count for a pending key. No broadcast is sent.
            if ("com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ObviLix.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An updater error likewise only ends the count for a pending key.
            if ("com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ObviLix.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Makes the cache registered for filename current, creating and loading a new one if none is registered.
    private void setCurrentFile(String filename, boolean merge) {

        // A map already registered under filename is reused. Otherwise a new, empty map is created
        // and filled by loading the file.
        AudioCacheMap currentCache = AudioCacheService.getCache(filename);
        if (currentCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            // The new map is registered before the load starts, so getCache(filename) returns it
            // while the load is in flight.
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);
        }
        else {
            currentCache.deleteListener = deleteListener;
            currentCache.statusListener = statusListener;
            // carry the entries of the previous cache over into the registered one
            if (merge && cache != null && currentCache != cache) {
                currentCache.merge(cache);
            }
            cache = currentCache;
        }
        // Set only after cache has been swapped.
        currentFilename = filename;

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding hands out a ServiceBinder built from this service.
        return new ServiceBinder<AudioCacheService>(this);

    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;

    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in getNotificationBuilder. The
            // channel is low importance, hidden on the lock screen, and shows no badge, lights or
            // vibration.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally provides a map. This replaces it when it is null or the
        // AudioCacheMap.EMPTY placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // replace a missing or placeholder cache
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The constructor call takes no statusListener, so it is attached here. Otherwise status
        // changes would not update lastChangeTime.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
	        // Listens for all five FileDownloader outcomes with the default category, which the
	        // receiver tells apart by action.
	        IntentFilter downloaderFilter = new IntentFilter("com.ObviLix.sansinternet.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ObviLix.sansinternet.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ObviLix.sansinternet.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ObviLix.sansinternet.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ObviLix.sansinternet.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ObviLix.sansinternet.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ObviLix.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ObviLix.sansinternet.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
            	// Starts from empty instead of null. saveCache compares with equals, so either
            	// value lets the first save through.
            	savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ObviLix.sansinternet.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            	// Same reset for the load tracker.
            	loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ObviLix.sansinternet.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so results of the final save started below are not
        // received by this instance.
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
        // Starts a save only if changes are unsaved and a current file is set.
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached because the map can stay in the static registry and would
            // otherwise call back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action is tested by its own if, and at most one can match a given intent.
        String action = intent.getAction();
        if (action.equals(START_ACTION)) {
            // nothing to do
        }
        if (action.equals(SAVECACHE_ACTION)) {
            String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveCacheFor does nothing.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is after lastSaveTime.
            // Without it, the save always runs.
            if (!intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false) || AudioCacheService.this.hasUnsavedChanges()) {
                AudioCacheService.this.saveCacheFor(filename);
            }
        }
        if (action.equals(LOADCACHE_ACTION)) {
            String filename = intent.getStringExtra("com.ObviLix.sansinternet.extra.FILENAME");
            // Same fallback to the current file as for saving.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            AudioCacheService.this.loadFile(filename);
        }
        if (action.equals(SETITEM_ACTION)) {
            // not handled
        }
        if (action.equals(DOWNLOAD_ACTION)) {
            String key = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ObviLix.sansinternet.extra.OVERWRITE", false);
            boolean startPlayback = intent.getBooleanExtra("com.ObviLix.sansinternet.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.ObviLix.sansinternet.extra.AUTOPLAY_INTENT");
            // Download requests carry the key as FROM_URI along with the overwrite, autoplay and
            // PendingIntent values.
            AudioCacheService.this.enqueueDownload(key, overwrite, startPlayback, pi);
        }
        if (action.equals(DELETE_ACTION)) {
            String key = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
            AudioCacheService.this.deleteCachedFile(key);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }

    @Override
    public void setActiveFile(String filename) {

        // An empty name changes nothing. If the name is already current, it returns at once. With
        // no file set yet, the unnamed map is merged into the file's registered map. Otherwise the
        // old file's map is registered and saved, and the new file is switched to without merging.
        if (filename.length() > 0) {
            AudioCacheMap oldCache = this.cache;
            if (oldCache != null) {
                if (filename.equals(currentFilename)) {
                    // nothing new needs to be done
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // Merging here keeps entries gathered before any file was named.
                    setCurrentFile(filename, true);
                    return;
                }
                // Re-registering the old map under the old name before switching lets
                // setCurrentFile or a later setActiveFile find it by that name.
                AudioCacheService.registerCache(currentFilename, oldCache);
                saveCacheFor(currentFilename);
            }
            // Also reached when there is no map at all, in which case nothing is saved first.
            setCurrentFile(filename, false);
        }

    }

    @Override
    public boolean downloadFile(String key) {
        // Plain download: no overwrite, no autoplay, no PendingIntent.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is already cached on disk, or
     * when a download was started. Returns false for an empty key, for no current map, or when the
     * network is unavailable. The overwrite flag only bypasses the already-cached check.
     */
    public boolean enqueueDownload(String key, boolean overwrite, boolean startPlayback, PendingIntent pi) {

        boolean queued = false;
        if (isPending(key)) {
            queued = true;
        }
        else {
            if (cache != null) {
                if ((key != null && key.length() > 0)) {
                    // if the object is already downloaded, no need to queue anything up
                    if (!overwrite && cache.isCached(key)) {
                        String path = cache.getFilePath(key);
                        // A recorded path whose file has since disappeared is not treated as
                        // cached, so the code falls through and downloads again.
                        if ((new File(path)).exists()) {
                            // An existing file sets the status to READY and sends ALREADY_IN_CACHE
                            // instead of downloading.
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                            queued = true;
                            broadcastAlreadyInCache(key, path);
                        }
                    }
                    if (!queued && NetworkUtil.isAvailable()) {
                        // Every download started raises activeCount by one and shows the download
                        // notification.
                        showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                        // The target directory is created and a new file path is recorded before
                        // the downloader starts, so the entry already points at its destination.
                        cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                        (new File(cache.getDirectory())).mkdirs();
                        String path = cache.createFilePath(key);
                        cache.setFilePath(key, path);
                        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadIntent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", key);
                        downloadIntent.putExtra("com.ObviLix.sansinternet.extra.TO_PATH", cache.getFilePath(key));
                        downloadIntent.putExtra("com.ObviLix.sansinternet.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.ObviLix.sansinternet.extra.AUTOPLAY", startPlayback);
                        // Tags the download with the current file so its result can be applied to
                        // the right cache even if the active file changes meanwhile.
                        downloadIntent.putExtra("com.ObviLix.sansinternet.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFilename);
                        downloadIntent.putExtra("com.ObviLix.sansinternet.extra.TIMESTAMP", java.lang.System.currentTimeMillis());
                        if (pi != null) {
                            downloadIntent.putExtra("com.ObviLix.sansinternet.extra.AUTOPLAY_INTENT", pi);
                        }
                        downloadIntent.putExtra("com.ObviLix.sansinternet.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.ObviLix.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloadIntent);
                        // The key is added after the service starts. The downloader's DOWNLOADING
                        // broadcast adds it again without effect, because the set holds each key
                        // once.
                        addPendingDownload(key);
                        queued = true;
                    }
                }
            }
        }
        return queued;

    }

    @Override
    public void cancelDownload(String key) {

        // Only entries that are QUEUED or DOWNLOADING get a cancel request. The downloader's
        // CANCELLED broadcast is then handled by FileDownloaderReceiver.
        if (cache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheStatus status = cache.getStatus(key);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.ObviLix.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", key);
                    cancelIntent.putExtra("com.ObviLix.sansinternet.extra.TIMESTAMP", java.lang.System.currentTimeMillis());
                    cancelIntent.putExtra("com.ObviLix.sansinternet.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFilename);
                    startService(cancelIntent);
                }
            }
        }

    }

    @Override
    public boolean deleteCachedFile(String key) {

        // Returns true whenever the current map tracks the key as cached, even when the path is
        // empty or the asynchronous deletion later fails.
        boolean queued = false;
        if (cache != null) {
            if ((key != null && key.length() > 0)) {
                if (cache.isCached(key)) {
                    final String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback runs after the asynchronous delete. On success the
                            // entry is reset to not downloaded and READY and DELETED is broadcast.
                            // On failure an error message naming the path is sent.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            // A file that is already gone resets the entry at once without any
                            // broadcast.
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    queued = true;
                }
            }
        }
        return queued;

    }

    @Override
    public CacheItem getCacheItem(String key) {

        if (cache != null) {
            return cache.getItem(key);
        }
        // Without a map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();

    }

    @Override
    public boolean isTracked(String key) {
        // Reports whether the current map has an entry for the key. Without a map it returns
        // false.
        boolean found = false;
        if (cache != null) {
            found = cache.contains(key);
        }
        return found;
    }

    @Override
    public boolean isFileCached(String key) {

        if (cache != null) {
            return cache.isCached(key);
        }
        // Without a map, no key counts as cached.
        return false;

    }

    @Override
    public String getFilePath(String key) {

        if (cache != null) {
            return cache.getFilePath(key);
        }
        // The path getters return "" when there is no map.
        return "";

    }

    @Override
    public String getFileName(String key) {

        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";

    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging. The result is handled by the
     * merge branch of AudioCacheLoaderReceiver. Files flagged not found, and the current file, are
     * skipped.
     */
    @Override
    public void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // Reads the flag written by markNotFound, defaulting to false for files never flagged.
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
                loadIntent.putExtra(MERGE_AND_DELETE_EXTRA, true);
                startService(loadIntent);
            }
        }
    }

    @Override
    public void setStatus(String key, CacheItem.CacheStatus status) {

    	// This setter and the three below change the current map only when one exists. Otherwise
    	// they do nothing.
    	if (cache != null) {
    		cache.setStatus(key, status);
    	}

    }

    @Override
    public void setComplete(String key, boolean complete) {

    	if (cache != null) {
    		cache.setDownloaded(key, complete);
    	}

    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {

    	if (cache != null) {
    		cache.setProgressAndStatus(key, progress, status);
    	}

    }

    @Override
    public void updateProgress(String key, int progress) {

    	if (cache != null) {
    		cache.setProgress(key, progress);
    	}

    }

    @Override
    public String getCacheDirectory() {

        if (cache != null) {
            return cache.getDirectory();
        }
        return "";

    }

    /**
     * Reports deletions done by the map itself. Success broadcasts DELETED and failure broadcasts
     * an error naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String key, String filename, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
            }
        }

    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here while
     * statusListener is still null. onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Every status change from the current map sets lastChangeTime, which is what makes
     * saveIfChanged find work. It then broadcasts STATUS_CHANGE and forwards the change to
     * listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = java.lang.System.currentTimeMillis();
            broadcastChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }

    };

    final boolean isPending(String key) {

        // Null-safe: false when the set is absent or the key is null.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));

    }

    private void addPendingDownload(String key) {

        // The set is created on first use, pairing with the removal sites that drop it back to
        // null once it is empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);

    }

    private void saveIfChanged() {

        // Saves under currentFilename. saveCache ignores an empty name, so nothing happens before
        // a file is active.
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cache);
        }

    }

    private void saveCacheFor(String filename) {

        // Always uses the current map, whatever file name is given.
        saveCache(filename, cache);

    }

    private void saveCache(String filename, AudioCacheMap lookup) {

        if (filename != null && filename.length() > 0 && lookup != null) {
            // A repeat request for the file already being saved is dropped. Changes made after
            // saveStartTime stay unsaved: a save starting at 100 with a change at 150 sets
            // lastSaveTime to 100 on success, so 150 > 100 keeps hasUnsavedChanges true.
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registering first means getCache(filename) returns this map while the saver
                // runs.
                AudioCacheService.registerCache(filename, lookup);
                saveIntent.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = java.lang.System.currentTimeMillis();
                // Started as a foreground service, as Android requires for services started while
                // the app may be in the background.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }

    }

    final void loadFile(String filename) {

        if (filename != null && filename.length() > 0) {
            // A repeat request for the file already loading is dropped, and loadingFilename is set
            // before the loader starts.
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }

    }

    private boolean hasUnsavedChanges() {

        // A strict comparison: a change at the same millisecond as the save start counts as saved.
        return lastChangeTime > lastSaveTime;

    }

    private void broadcastSaved(String filename) {
        // Each broadcast helper builds an intent with the action and the default category, which
        // every receiver filter in this class also requires.
        Intent intent = new Intent();
        intent.setAction(SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", key);
        intent.putExtra("com.ObviLix.sansinternet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", key);
        intent.putExtra("com.ObviLix.sansinternet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", key);
        intent.putExtra("com.ObviLix.sansinternet.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is sent as the enum constant's name, and the key goes under the FILE extra.
        intent.putExtra("com.ObviLix.sansinternet.extra.STATUS", status.name());
        intent.putExtra("com.ObviLix.sansinternet.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", key);
        intent.putExtra("com.ObviLix.sansinternet.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic error with an empty FILE extra and no ERROR_MESSAGE.
        intent.putExtra("com.ObviLix.sansinternet.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the text under ERROR_MESSAGE and the key or file under FILE.
        intent.putExtra("com.ObviLix.sansinternet.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ObviLix.sansinternet.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for the foreground and progress notifications on the "audio_cache"
        // channel created in onCreate. Callers set the content text each time. setOnlyAlertOnce
        // keeps frequent progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // don't allow swiping
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
