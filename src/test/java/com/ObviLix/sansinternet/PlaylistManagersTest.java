/*
 * Runs one set of tests against four playlist manager services, each driven only through its own
 * intents, broadcasts and static helpers. The constructor binds the chosen class's static methods
 * to function fields, which hides differences in their names, such as getPrefix against
 * getActionPrefix or readStatus against getStatus. Requests are explicit intents whose action is
 * the class prefix plus "action." and an operation name. Results come back as broadcasts under the
 * same prefix carrying a STATUS extra. The status is also stored in shared preferences named after
 * the prefix, which the last test writes directly to check the busy readers.
 */
package com.ObviLix.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The four playlist managers, each through its own intents and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All four managers use these same extra keys; only their action prefixes differ.
     */
    private static final String EXTRA = "com.ObviLix.sansinternet.PlaylistManager.extra.";
    /**
     * Playlist file name inside the app's files directory, used for saving, loading and the fifo.
     */
    private static final String FILENAME = "walks.playlist";

    /**
     * Each string selects one manager in the constructor and, through the name pattern, appears in
     * the test names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"1581108466"}, {"1581110571"}, {"1581111804"}, {"1584965027"}});
    }

    /**
     * type and prefix address intents to the selected manager, and the function fields below call
     * its static methods, so the tests never name a manager class directly.
     */
    private Class<?> type;
    private String prefix;
    private BiFunction<Context, String, Intent> loadIntent;
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;
    private Function<ContextWrapper, PlaylistStatus> status;
    private Function<ContextWrapper, Boolean> expanding;
    private Function<ContextWrapper, Boolean> busyLoading;
    private Function<ContextWrapper, Boolean> busySaving;

    private ServiceHost host;
    private List<Intent> seen;

    public PlaylistManagersTest(String manager) {
        // Any string not matched by the first three cases falls through to the default, the fourth
        // manager.
        switch (manager) {
            case "1581108466":
                type = Audioplayer_1581108466_7c43c3db4f_PlaylistManager.class;
                prefix = Audioplayer_1581108466_7c43c3db4f_PlaylistManager.getPrefix();
                loadIntent = Audioplayer_1581108466_7c43c3db4f_PlaylistManager::createLoadIntent;
                current = Audioplayer_1581108466_7c43c3db4f_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1581108466_7c43c3db4f_PlaylistManager::setCurrentPlaylist;
                status = Audioplayer_1581108466_7c43c3db4f_PlaylistManager::readStatus;
                expanding = Audioplayer_1581108466_7c43c3db4f_PlaylistManager::isExpanding;
                busyLoading = Audioplayer_1581108466_7c43c3db4f_PlaylistManager::isLoadingOrExpanding;
                busySaving = Audioplayer_1581108466_7c43c3db4f_PlaylistManager::isSavingOrExpanding;
                break;
            case "1581110571":
                type = Audioplayer_1581110571_37f991d637_PlaylistManager.class;
                prefix = Audioplayer_1581110571_37f991d637_PlaylistManager.getActionPrefix();
                loadIntent = Audioplayer_1581110571_37f991d637_PlaylistManager::createLoadIntent;
                current = Audioplayer_1581110571_37f991d637_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1581110571_37f991d637_PlaylistManager::setCurrentPlaylist;
                status = Audioplayer_1581110571_37f991d637_PlaylistManager::getStatus;
                expanding = Audioplayer_1581110571_37f991d637_PlaylistManager::isExpanding;
                busyLoading = Audioplayer_1581110571_37f991d637_PlaylistManager::isBusyLoading;
                busySaving = Audioplayer_1581110571_37f991d637_PlaylistManager::isBusySaving;
                break;
            case "1581111804":
                type = Audioplayer_1581111804_b01d8536ee_PlaylistManager.class;
                prefix = Audioplayer_1581111804_b01d8536ee_PlaylistManager.getActionPrefix();
                loadIntent = Audioplayer_1581111804_b01d8536ee_PlaylistManager::createLoadIntent;
                current = Audioplayer_1581111804_b01d8536ee_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1581111804_b01d8536ee_PlaylistManager::setCurrentPlaylist;
                status = Audioplayer_1581111804_b01d8536ee_PlaylistManager::readStatus;
                expanding = Audioplayer_1581111804_b01d8536ee_PlaylistManager::isExpanding;
                busyLoading = Audioplayer_1581111804_b01d8536ee_PlaylistManager::isLoadingOrExpanding;
                busySaving = Audioplayer_1581111804_b01d8536ee_PlaylistManager::isSavingOrExpanding;
                break;
            default:
                type = Audioplayer_1584965027_f27006e0b5_PlaylistManager.class;
                prefix = Audioplayer_1584965027_f27006e0b5_PlaylistManager.getActionPrefix();
                loadIntent = Audioplayer_1584965027_f27006e0b5_PlaylistManager::createLoadIntent;
                current = Audioplayer_1584965027_f27006e0b5_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1584965027_f27006e0b5_PlaylistManager::setCurrentPlaylist;
                status = Audioplayer_1584965027_f27006e0b5_PlaylistManager::readStatus;
                expanding = Audioplayer_1584965027_f27006e0b5_PlaylistManager::isExpanding;
                busyLoading = Audioplayer_1584965027_f27006e0b5_PlaylistManager::isLoadingOrExpanding;
                busySaving = Audioplayer_1584965027_f27006e0b5_PlaylistManager::isSavingOrExpanding;
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // Only these five result actions, under the selected manager's prefix, are recorded.
        seen = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action) {
        // Sent explicitly to the selected manager class, with the action built from the prefix,
        // "action." and the operation.
        return new Intent(prefix + "action." + action, null, host.app, type);
    }

    private Intent expandIntent() {
        // All four managers expand from the same resource arrays. SAVE_AFTER_EXPANDING makes one
        // request both expand and save, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1581110571_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1581110571_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1581110571_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1581110571_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist expandAndSave() throws Exception {
        // A current playlist must exist before expanding; with none, the expand request ends in
        // ERROR_EXPANDING, as the reporting test shows.
        setCurrent.accept(new Playlist("walks", "Walks"));
        host.app.startService(expandIntent());
        // Waiting for SAVED rather than EXPANDED makes sure the file exists before a load test
        // reads it.
        host.await(seen, prefix + "broadcast.PLAYLIST_SAVED");
        return current.get();
    }

    /** The status the next broadcast of this action carries. */
    private String statusOf(Intent request, String broadcast) throws Exception {
        // Clearing first lets await return the broadcast answering this request, not one left from
        // an earlier step.
        seen.clear();
        host.app.startService(request);
        return host.await(seen, prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * The expand broadcast arrives first and the id given to the current playlist survives. Files
     * and titles equal the resource arrays, and the stored status ends as SAVED.
     */
    @Test
    public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        Playlist expanded = expandAndSave();

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", seen.get(0).getAction());
        assertEquals("walks", expanded.id);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.audioplayer_1581110571_files), expanded.files);
        assertArrayEquals(host.app.getResources().getStringArray(R.array.audioplayer_1581110571_titles), expanded.titles);
        assertTrue(host.app.getFileStreamPath(FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));
    }

    @Test
    public void loadsTheSavedPlaylist() throws Exception {
        Playlist saved = expandAndSave();
        // Dropping the current playlist means whatever is current afterwards was read from the
        // file.
        setCurrent.accept(null);

        host.app.startService(loadIntent.apply(host.app, FILENAME));
        assertEquals("walks", host.await(seen, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        assertEquals(saved.name, loaded.name);
        assertArrayEquals(saved.files, loaded.files);
        assertArrayEquals(saved.titles, loaded.titles);
        assertArrayEquals(saved.descriptions, loaded.descriptions);
        assertArrayEquals(saved.trackTypes, loaded.trackTypes);
        // The loaded playlist is also handed to AudioService as the very same instance, and the
        // stored status becomes FRESH.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
    }

    @Test
    public void reportsWhyNothingWasLoadedExpandedOrSaved() throws Exception {
        expandAndSave();
        // Sleeping past one millisecond makes the saved file older than a MAX_AGE_MILLISECS of 1,
        // so the load reports STALE instead of loading.
        Thread.sleep(5);
        assertEquals("STALE", statusOf(loadIntent.apply(host.app, FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                "PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", statusOf(loadIntent.apply(host.app, "missing"), "PLAYLIST_NOT_LOADED"));
        // Overwriting the file with text that is not a playlist yields ERROR_LOADING through
        // PLAYLIST_NOT_LOADED. The manager is not left busy loading afterwards.
        Files.write(host.app.getFileStreamPath(FILENAME).toPath(), "not a playlist".getBytes("UTF-8"));
        assertEquals("ERROR_LOADING", statusOf(loadIntent.apply(host.app, FILENAME), "PLAYLIST_NOT_LOADED"));
        assertFalse(busyLoading.apply(host.app));
        // A null file name comes back as an ERROR broadcast instead of PLAYLIST_NOT_LOADED, still
        // with status ERROR_LOADING.
        assertEquals("ERROR_LOADING", statusOf(loadIntent.apply(host.app, null), "ERROR"));

        // Without a current playlist, saving and expanding each fail with their own status, and
        // the failed expand leaves no playlist behind.
        setCurrent.accept(null);
        assertEquals("ERROR_SAVING", statusOf(intent("SAVE").putExtra(EXTRA + "FILENAME", FILENAME), "ERROR"));
        assertEquals("ERROR_EXPANDING", statusOf(expandIntent(), "ERROR"));
        assertNull(current.get());
    }

    @Test
    public void cancelStopsARunningLoadAndTheReadersTellTheStoredStatus() throws Exception {
        // a playlist file that keeps the load waiting until something writes to it
        File file = host.app.getFileStreamPath(FILENAME);
        // The fifo needs its directory to exist, and mkfifo must be available on the machine
        // running the tests, which the zero exit code asserts.
        file.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        // Opening the fifo for reading blocks, so the load stays in LOADING until a writer opens
        // it.
        host.app.startService(loadIntent.apply(host.app, FILENAME));
        host.until("loading", () -> status.apply(host.app) == PlaylistStatus.LOADING);
        // While loading, only the loading reader reports busy; saving and expanding stay false.
        assertTrue(busyLoading.apply(host.app));
        assertFalse(busySaving.apply(host.app));
        assertFalse(expanding.apply(host.app));

        // The cancel is sent and stepped before the pipe is opened and closed for writing. That
        // releases the blocked reader with an empty stream, after which the load ends as
        // cancelled.
        host.app.startService(intent("CANCEL"));
        host.step();
        new FileOutputStream(file).close();
        // A cancelled load ends in an ERROR broadcast with CANCELLED_LOADING, the same value is
        // stored, and the loader no longer reports busy.
        assertEquals("CANCELLED_LOADING", host.await(seen, prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(host.app));
        assertFalse(busyLoading.apply(host.app));

        // The preferences file is named by the prefix without its last character. Writing
        // EXPANDING into STATUS directly shows that the readers report from the stored value.
        host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING makes all three readers true, so expanding counts as busy for loading
        // and saving as well.
        assertTrue(expanding.apply(host.app));
        assertTrue(busyLoading.apply(host.app));
        assertTrue(busySaving.apply(host.app));
    }
}
