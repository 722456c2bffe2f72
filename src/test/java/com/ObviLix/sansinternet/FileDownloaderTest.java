/*
 * Exercises the FileDownloader service end to end by starting it with explicit intents and
 * checking the broadcasts it sends and the files it writes. Every request carries a source URL and
 * a target path as extras. Tests add optional extras for an echoed key, overwrite, refused MIME
 * types and a timestamp. Each test gets a fresh host and temporary folder, awaits one broadcast
 * action, then inspects the recorded broadcasts in arrival order.
 */
package com.ObviLix.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Broadcast actions and extra keys are these prefixes plus a suffix such as DOWNLOADED or
     * TO_PATH, so any renaming in the service must be mirrored here.
     */
    private static final String BROADCAST = "com.ObviLix.sansinternet.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ObviLix.sansinternet.extra.";

    private ServiceHost host;
    private List<Intent> seen;
    private File folder;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // Only these five actions are recorded into seen, which later assertions read both by
        // position and by action.
        seen = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        // A new temporary folder per test keeps a file left by one test from hitting the overwrite
        // rule in another.
        folder = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The target path may be null; the error test relies on that to provoke the invalid-parameters
     * error.
     */
    private Intent download(String url, String toPath) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", toPath);
    }

    private static byte[] track(String name) throws Exception {
        return Files.readAllBytes(new File(FileDownloaderTest.class.getResource("/tracks/" + name).toURI()).toPath());
    }

    /**
     * The PROGRESS broadcast that find returns must already report the whole file in both counts.
     * The KEY extra must come back unchanged on DOWNLOADED, and TO_PATH is reported as an absolute
     * path.
     */
    @Test
    public void downloadsWithProgressAndTheRequestsExtras() throws Exception {
        File to = new File(folder, "walk.mp3");
        host.app.startService(download(ServiceHost.TRACKS + "track1.mp3", to.getPath()).putExtra(EXTRA + "KEY", "mine"));

        Intent downloaded = host.await(seen, BROADCAST + "DOWNLOADED");
        Intent progress = ServiceHost.find(seen, BROADCAST + "PROGRESS");
        long size = track("track1.mp3").length;
        assertEquals(BROADCAST + "DOWNLOADING", seen.get(0).getAction());
        assertEquals(size, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(size, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("mine", downloaded.getStringExtra(EXTRA + "KEY"));
        assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(track("track1.mp3"), Files.readAllBytes(to.toPath()));
    }

    /**
     * With a folder as target the file name is taken from the URL, so track2.mp3 lands as
     * track2.mp3 inside the folder.
     */
    @Test
    public void namesTheFileFromTheUrlWhenTheTargetIsAFolder() throws Exception {
        host.app.startService(download(ServiceHost.TRACKS + "track2.mp3", folder.getPath()));

        Intent downloaded = host.await(seen, BROADCAST + "DOWNLOADED");
        File file = new File(folder, "track2.mp3");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(track("track2.mp3"), Files.readAllBytes(file.toPath()));
    }

    /**
     * With OVERWRITE false and a file already present, the service still reports DOWNLOADED but
     * sends no DOWNLOADING, and the three existing bytes stay as they were.
     */
    @Test
    public void keepsAnExistingFileWhenNotToOverwrite() throws Exception {
        File to = new File(folder, "walk.mp3");
        Files.write(to.toPath(), new byte[] {1, 2, 3});
        host.app.startService(download(ServiceHost.TRACKS + "track1.mp3", to.getPath())
                .putExtra(EXTRA + "OVERWRITE", false));

        host.await(seen, BROADCAST + "DOWNLOADED");
        assertNull(ServiceHost.find(seen, BROADCAST + "DOWNLOADING"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void reportsMissingParametersAndRefusedResponses() throws Exception {
        host.app.startService(download(ServiceHost.TRACKS + "track1.mp3", null));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(seen, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // Both page.html, refused while text/html is listed as unacceptable, and missing.mp3 must
        // end in an ERROR whose message names the page, never in DOWNLOADED.
        for (String page : new String[] {"page.html", "missing.mp3"}) {
            // Clearing first keeps the previous round's ERROR from satisfying this round's await.
            seen.clear();
            File to = new File(folder, page);
            java.util.ArrayList<String> refused = new java.util.ArrayList<>();
            refused.add("text/html");
            host.app.startService(download(ServiceHost.TRACKS + page, to.getPath())
                    .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused));
            String message = host.await(seen, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(page));
            assertNull(ServiceHost.find(seen, BROADCAST + "DOWNLOADED"));
        }
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        try (ServiceHost.HeldTrack held = new ServiceHost.HeldTrack()) {
            File to = new File(folder, "held.mp3");
            host.app.startService(download(held.url, to.getPath()).putExtra(EXTRA + "TIMESTAMP", 1000L));
            // Waiting for PROGRESS makes sure the held download is running before any cancel
            // arrives.
            host.await(seen, BROADCAST + "PROGRESS");

            Intent cancel = new Intent("com.ObviLix.sansinternet.FileDownloader.action.CANCEL", null,
                    host.app, FileDownloader.class);
            // A cancel for another URL, and one for the right URL with timestamp 999 instead of
            // 1000, must both be ignored.
            host.app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", ServiceHost.TRACKS + "track1.mp3"));
            host.app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", held.url)
                    .putExtra(EXTRA + "TIMESTAMP", 999L));
            // Three starts are the download plus the two cancels; waiting for them means the
            // missing CANCELLED is checked after both were handled, not before.
            host.until("cancels delivered", () -> host.starts(FileDownloader.class) == 3);
            assertNull(ServiceHost.find(seen, BROADCAST + "CANCELLED"));

            host.app.startService(new Intent(cancel).putExtra(EXTRA + "FROM_URI", held.url)
                    .putExtra(EXTRA + "TIMESTAMP", 1000L));
            // Only a cancel matching both the URL and timestamp 1000 produces CANCELLED.
            host.await(seen, BROADCAST + "CANCELLED");
            held.release.countDown();
            // Once released, the download itself stops and a second CANCELLED is sent, so two are
            // expected. The partial file stays shorter than SIZE.
            host.until("download stopped", () -> seen.stream().filter(
                    i -> i.getAction().equals(BROADCAST + "CANCELLED")).count() == 2);
            assertNull(ServiceHost.find(seen, BROADCAST + "DOWNLOADED"));
            assertTrue(to.length() < ServiceHost.HeldTrack.SIZE);
        }
    }
}
