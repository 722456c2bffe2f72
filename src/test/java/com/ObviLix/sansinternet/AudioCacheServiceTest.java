/*
 * Runs AudioCacheService under Robolectric through a ServiceHost, binding to it for the
 * AudioCacheApi and recording its broadcasts in seen from setUp on. Each test sets an active cache
 * file first. It then drives the service through API calls or started intents and checks the
 * broadcasts, the entries' statuses, the files on disk and the download notification. Since
 * downloads, saves and loads end asynchronously, the tests wait on labelled conditions before
 * asserting.
 */
package com.ObviLix.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extras are read by this prefix plus a name, such as EXTRA + FILE for the key a status
     * belongs to.
     */
    private static final String EXTRA = "com.ObviLix.sansinternet.extra.";
    /**
     * Track URLs under the host's TRACKS base; TRACK1's downloaded bytes are compared with the
     * test resource /tracks/track1.mp3.
     */
    private static final String TRACK1 = ServiceHost.TRACKS + "track1.mp3";
    private static final String TRACK2 = ServiceHost.TRACKS + "track2.mp3";

    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheApi cache;
    /**
     * Filled as broadcasts arrive; every read here locks the list first.
     */
    private List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        service = host.bindable(AudioCacheService.class);
        // A one-element array lets the anonymous connection hand out the service, because a local
        // it captures must be effectively final.
        final AudioCacheApi[] bound = new AudioCacheApi[1];
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder, so the cast yields the service object itself,
                // which the assignment shows to be an AudioCacheApi.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes later, so the test waits for the connection before using cache.
        host.until("bound", () -> bound[0] != null);
        cache = bound[0];
        // Only broadcasts sent after this call are recorded.
        seen = host.record(AudioCacheService.STATUS_CHANGED_ACTION, AudioCacheService.DOWNLOADED_ACTION,
                AudioCacheService.SAVED_ACTION, AudioCacheService.LOADED_ACTION, AudioCacheService.ERROR_ACTION,
                AudioCacheService.DELETED_ACTION, AudioCacheService.ALREADY_IN_CACHE_ACTION);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Keeps broadcast order, so a test can assert the exact sequence a key went through.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        synchronized (seen) {
            for (Intent intent : seen) {
                if (AudioCacheService.STATUS_CHANGED_ACTION.equals(intent.getAction())
                        && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }
        }
        return statuses;
    }

    /**
     * Checks only that the status appeared at some point, not that it was the last one.
     */
    private void awaitStatus(String key, CacheItem.CacheStatus status) throws Exception {
        host.until(key + " " + status, () -> statuses(key).contains(status.name()));
    }

    /**
     * An explicit intent for started-service requests, the way in besides the bound API.
     */
    private Intent action(String action) {
        return new Intent(action, null, host.app, AudioCacheService.class);
    }

    private int count(String action) {
        synchronized (seen) {
            return (int) seen.stream().filter(intent -> action.equals(intent.getAction())).count();
        }
    }

    /**
     * The active file name is the name of the saved cache file, here walks in the app's files
     * directory. A fresh download goes through QUEUED, DOWNLOADING and DOWNLOADED exactly, and its
     * bytes match the resource. It runs under a foreground notification that is stopped and
     * removed once the download ends.
     */
    @Test
    public void downloadsATrackIntoTheCacheAndSavesIt() throws Exception {
        cache.setActiveFile("walks");
        assertTrue(cache.downloadFile(TRACK1));

        Intent downloaded = host.await(seen, AudioCacheService.DOWNLOADED_ACTION);
        host.await(seen, AudioCacheService.SAVED_ACTION);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TRACK1));
        // TO_PATH in the broadcast is the path getFilePath gives.
        assertEquals(cache.getFilePath(TRACK1), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(cache.isFileCached(TRACK1));
        assertArrayEquals(Files.readAllBytes(new File(getClass().getResource("/tracks/track1.mp3").toURI()).toPath()),
                Files.readAllBytes(new File(cache.getFilePath(TRACK1)).toPath()));
        ShadowService shadow = shadowOf(service);
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
        assertTrue(service.getFileStreamPath("walks").exists());
    }

    @Test
    public void doesNotDownloadACachedTrackAgainAndReportsFailedDownloads() throws Exception {
        cache.setActiveFile("walks");
        host.app.startService(action(AudioCacheService.DOWNLOAD_ACTION).putExtra(EXTRA + "FROM_URI", TRACK1));
        host.await(seen, AudioCacheService.DOWNLOADED_ACTION);
        // The FileDownloader starts counted so far, to show that the cached track starts no new
        // one.
        int downloads = host.starts(FileDownloader.class);

        // downloadFile still returns true for a cached track; the service answers with
        // ALREADY_IN_CACHE, carrying the existing path, instead of downloading.
        assertTrue(cache.downloadFile(TRACK1));
        assertEquals(cache.getFilePath(TRACK1),
                host.await(seen, AudioCacheService.ALREADY_IN_CACHE_ACTION).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(downloads, host.starts(FileDownloader.class));
        assertTrue("no download notification", shadowOf(service).isForegroundStopped());

        // Both URLs are expected to fail: each ends with status ERROR, exactly one more ERROR
        // broadcast and no cached file, while getCacheItem still reports ERROR for it.
        for (String url : new String[] {ServiceHost.TRACKS + "missing.mp3", ServiceHost.TRACKS + "page.html"}) {
            int errors = count(AudioCacheService.ERROR_ACTION);
            assertTrue(cache.downloadFile(url));
            awaitStatus(url, CacheItem.CacheStatus.ERROR);
            host.until("error broadcast", () -> count(AudioCacheService.ERROR_ACTION) == errors + 1);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.isFileCached(url));
        }
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        cache.setActiveFile("walks");
        // HeldTrack serves part of its body and holds back the rest until release is counted down,
        // so the download can be cancelled midway.
        try (ServiceHost.HeldTrack held = new ServiceHost.HeldTrack()) {
            // FileDownloader's progress broadcasts show that a first chunk has been written.
            List<Intent> progress = host.record("com.ObviLix.sansinternet.FileDownloader.broadcast.PROGRESS");
            cache.downloadFile(held.url);
            host.until("the first part written", () -> !progress.isEmpty());
            File file = new File(cache.getFilePath(held.url));

            cache.cancelDownload(held.url);
            awaitStatus(held.url, CacheItem.CacheStatus.CANCELLED);
            assertFalse(cache.isFileCached(held.url));
            // The cancelled download was writing into a separate part file, so nothing exists at
            // the target path.
            assertFalse("no part at the target", file.exists());

            // asked again while the cancelled download still waits for the rest
            cache.downloadFile(held.url);
            // Releasing lets both downloads end. The new one completes at the full SIZE bytes, and
            // the cancelled one deletes its part file, leaving a single file in the directory.
            held.release.countDown();
            host.await(seen, AudioCacheService.DOWNLOADED_ACTION);
            assertTrue(cache.isFileCached(held.url));
            assertEquals(ServiceHost.HeldTrack.SIZE, file.length());
            host.until("the cancelled download ended", () -> file.getParentFile().list().length == 1);
        }
    }

    /**
     * DELETE_ACTION removes the file but keeps the entry: the key is still tracked, just no longer
     * cached.
     */
    @Test
    public void deletesACachedTrack() throws Exception {
        cache.setActiveFile("walks");
        cache.downloadFile(TRACK2);
        host.await(seen, AudioCacheService.DOWNLOADED_ACTION);
        File file = new File(cache.getFilePath(TRACK2));

        host.app.startService(action(AudioCacheService.DELETE_ACTION).putExtra(EXTRA + "FROM_URI", TRACK2));
        assertEquals(file.getPath(), host.await(seen, AudioCacheService.DELETED_ACTION).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isFileCached(TRACK2));
        assertTrue(cache.isTracked(TRACK2));
    }

    /**
     * Each switch saves the file being left, so the SAVED count grows to 1 after the download, 2
     * on leaving walks, 3 on leaving talks and 4 on leaving walks again. Switching back to a
     * registered file restores its entries at once.
     */
    @Test
    public void switchesBetweenCacheFiles() throws Exception {
        cache.setActiveFile("walks");
        cache.downloadFile(TRACK1);
        host.await(seen, AudioCacheService.SAVED_ACTION);

        cache.setActiveFile("talks");
        // Entries belong to the active file, so talks does not track the track downloaded under
        // walks.
        assertFalse(cache.isTracked(TRACK1));
        host.until("walks saved", () -> count(AudioCacheService.SAVED_ACTION) == 2);
        cache.setActiveFile("walks");
        assertTrue(cache.isFileCached(TRACK1));
        host.until("talks saved", () -> count(AudioCacheService.SAVED_ACTION) == 3);

        // as in a new process: the entries come back from the saved file
        cache.setActiveFile("talks");
        host.until("walks saved", () -> count(AudioCacheService.SAVED_ACTION) == 4);
        AudioCacheService.registerCache("walks", null);
        cache.setActiveFile("walks");
        // After registerCache with null, walks starts empty and gets its entries back only from
        // its saved file, so the test waits for the LOADED broadcast that names walks.
        assertFalse(cache.isTracked(TRACK1));
        // the first switch's load of talks may end later, so only the load of walks is waited for
        host.until("walks loaded", () -> {
            synchronized (seen) {
                return seen.stream().anyMatch(intent -> AudioCacheService.LOADED_ACTION.equals(intent.getAction())
                        && "walks".equals(intent.getStringExtra(EXTRA + "FILENAME")));
            }
        });
        assertTrue(cache.isFileCached(TRACK1));
    }

    /**
     * ONLY_IF_CHANGED saves only when entries changed since the last save, and a change made while
     * a save runs still counts as unsaved.
     */
    @Test
    public void savesAndLoadsOnRequest() throws Exception {
        cache.setActiveFile("walks");
        cache.downloadFile(TRACK1);
        host.await(seen, AudioCacheService.SAVED_ACTION);
        int starts = host.starts(AudioCacheService.class);

        host.app.startService(action(AudioCacheService.SAVECACHE_ACTION).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.until("save request", () -> host.starts(AudioCacheService.class) == starts + 1);
        // No further started service is pending after the request, so nothing was saved.
        assertNull("nothing changed, nothing saved", shadowOf(host.app).peekNextStartedService());

        cache.setStatus(TRACK1, CacheItem.CacheStatus.READY);
        host.app.startService(action(AudioCacheService.SAVECACHE_ACTION).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.until("second save started", () -> host.starts(AudioCacheService.class) == starts + 2);
        Thread.sleep(2);
        // This change lands during the second save, so the third request below has to save again.
        cache.setStatus(TRACK1, CacheItem.CacheStatus.DOWNLOADED); // while that save runs
        host.until("second save", () -> count(AudioCacheService.SAVED_ACTION) == 2);
        host.app.startService(action(AudioCacheService.SAVECACHE_ACTION).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.until("the change saved too", () -> count(AudioCacheService.SAVED_ACTION) == 3);

        // Without FILENAME the active file, walks, is loaded; a name with no saved file gives
        // exactly one more ERROR broadcast.
        host.app.startService(action(AudioCacheService.LOADCACHE_ACTION));
        assertEquals("walks", host.await(seen, AudioCacheService.LOADED_ACTION).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isFileCached(TRACK1));

        int errors = count(AudioCacheService.ERROR_ACTION);
        host.app.startService(action(AudioCacheService.LOADCACHE_ACTION).putExtra(EXTRA + "FILENAME", "nothing"));
        host.until("load error", () -> count(AudioCacheService.ERROR_ACTION) == errors + 1);
    }

    @Test
    public void mergesAnotherCacheFileOnce() throws Exception {
        cache.setActiveFile("walks");
        cache.downloadFile(TRACK1);
        host.await(seen, AudioCacheService.SAVED_ACTION);
        cache.setActiveFile("talks");
        cache.downloadFile(TRACK2);
        // Three saves by now: walks after its download, walks again when it is left, and talks
        // after its download.
        host.until("talks saved", () -> count(AudioCacheService.SAVED_ACTION) == 3);
        File walks = service.getFileStreamPath("walks");

        // Merging loads the entries of walks into the active talks and then deletes the walks
        // file.
        cache.mergeCacheFile("walks");
        host.await(seen, AudioCacheService.LOADED_ACTION);
        assertTrue(cache.isFileCached(TRACK1));
        assertTrue(cache.isFileCached(TRACK2));
        host.until("merged file deleted", () -> !walks.exists());

        int loads = host.starts(AudioCacheLoader.class);
        // With the file gone, a second merge starts no AudioCacheLoader.
        cache.mergeCacheFile("walks");
        host.step();
        assertEquals(loads, host.starts(AudioCacheLoader.class));
    }

    /**
     * A download queued under walks that finishes after the switch to talks is written by one
     * AudioCacheUpdater into the saved walks file, not into talks, and its AUTOPLAY_INTENT is
     * still sent.
     */
    @Test
    public void recordsADownloadThatEndsAfterTheSwitchInItsOwnFile() throws Exception {
        cache.setActiveFile("walks");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(action(AudioCacheService.DOWNLOAD_ACTION).putExtra(EXTRA + "FROM_URI", TRACK1)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.until("download queued", () -> host.starts(AudioCacheService.class) == 1);
        cache.setActiveFile("talks");

        host.await(seen, AudioCacheService.DOWNLOADED_ACTION);
        assertEquals(1, host.starts(AudioCacheUpdater.class));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertFalse(cache.isTracked(TRACK1));
        // Reads the saved walks file into a separate map to check the entry and its file.
        AudioCacheMap walks = new AudioCacheMap(10, null);
        walks.load(service.getFileStreamPath("walks"));
        assertTrue(walks.isCached(TRACK1));
        assertTrue(new File(walks.getFilePath(TRACK1)).exists());

        // one that fails after the switch ends its download notification too
        cache.downloadFile(ServiceHost.TRACKS + "missing.mp3");
        assertFalse(shadowOf(service).isForegroundStopped());
        cache.setActiveFile("walks");
        host.until("notification removed", () -> shadowOf(service).isForegroundStopped());
    }

    /**
     * Adding getDefaultCacheSize new keys after TRACK1 leaves one entry more than the cache holds.
     * TRACK1, the least recently used, is dropped with its file and reported by a DELETED
     * broadcast carrying its URL.
     */
    @Test
    public void dropsTheLeastRecentlyUsedTrackPastTheCacheSize() throws Exception {
        cache.setActiveFile("walks");
        cache.downloadFile(TRACK1);
        host.await(seen, AudioCacheService.DOWNLOADED_ACTION);
        File file = new File(cache.getFilePath(TRACK1));

        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setStatus("key" + i, CacheItem.CacheStatus.READY);
        }
        assertEquals(TRACK1, host.await(seen, AudioCacheService.DELETED_ACTION).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isTracked(TRACK1));
    }
}
