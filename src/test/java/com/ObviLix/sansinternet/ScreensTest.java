/*
 * Drives three playlist screens under Robolectric much as a user would: launching each from its
 * launcher entry, reading the track list, tapping a row to cache it, and long-tapping rows for
 * track info. The other two screen classes are used wherever Audioplayer_1581110571_37f991d637 is
 * expected, so start, titles and longTap serve all of them. On every screen the first two tracks
 * yield info and the third fails, which the tests check through the screen's fields, the dialog
 * text or a toast. The AudioCacheService obtained in setUp is kept to check what a tap cached.
 */
package com.ObviLix.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private ServiceHost host;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // The cache service is obtained once here so the tap test can ask it for the cache item
        // and file of a URL.
        cacheService = host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the screen from its launcher entry, as Android does, and waits for its list. */
    private <T extends Audioplayer_1581110571_37f991d637> ActivityController<T> start(Class<T> screen) throws Exception {
        // Limiting the query to this app's package means only the app's own manifest entries can
        // satisfy the check.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // Fails early with a clear message when the screen class has no MAIN and LAUNCHER entry.
        assertTrue(screen.getSimpleName() + " has a launcher entry", host.app.getPackageManager().queryIntentActivities(main, 0)
                .stream().anyMatch(entry -> entry.activityInfo.name.equals(screen.getName())));
        // setup drives the activity to a resumed, visible state with the same launcher intent, now
        // aimed at the screen class.
        ActivityController<T> controller = Robolectric.buildActivity(screen, main.setClassName(host.app, screen.getName())).setup();
        // The list fills and the cache becomes available asynchronously; returning earlier would
        // leave taps with no rows to hit.
        host.until("the track list", () -> titles(controller.get()).size() == 3 && controller.get().audioCache != null);
        return controller;
    }

    /**
     * Reads only the rows the RecyclerView currently holds as children, each expected to be a
     * TextView.
     */
    static List<String> titles(Audioplayer_1581110571_37f991d637 screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static RecyclerView list(Audioplayer_1581110571_37f991d637 screen) {
        return screen.findViewById(R.id.track_list);
    }

    /** Long-taps a track; returns the info dialog's text, or null when none came but a toast. */
    private String longTap(Audioplayer_1581110571_37f991d637 screen, int index) throws Exception {
        // The toast count and latest dialog from before the tap let the wait tell a new toast or
        // dialog from ones left by earlier taps.
        int toasts = ShadowToast.shownToastCount();
        Dialog before = ShadowDialog.getLatestDialog();
        list(screen).getChildAt(index).performLongClick();
        // A long tap must at once put up a ProgressDialog while the info is fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.until("the track info", () -> ShadowToast.shownToastCount() > toasts || infoDialog(before) != null);
        // The progress dialog, managed under id 3, must be gone whether the fetch succeeded or
        // failed.
        assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(3));
        AlertDialog info = infoDialog(before);
        return info == null ? null : ((TextView) info.findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog infoDialog(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded explicitly. The dialog must
        // also differ from the earlier one and be showing.
        return latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog)
                && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /**
     * The first launch expands and saves the playlist. Waiting for SAVED before destroying means
     * the file is there, so the second launch loads it and sends no EXPANDED.
     */
    @Test
    public void launcherExpandsItsPlaylistFirstAndLoadsItNextTime() throws Exception {
        List<Intent> seen = host.record(Audioplayer_1581110571_37f991d637_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Audioplayer_1581110571_37f991d637_PlaylistManager.ACTION_PLAYLIST_SAVED,
                Audioplayer_1581110571_37f991d637_PlaylistManager.ACTION_PLAYLIST_LOADED);
        ActivityController<Audioplayer_1581110571_37f991d637> first = start(Audioplayer_1581110571_37f991d637.class);
        assertEquals(List.of("Morning Walk", "Along the River", "Evening Walk"), titles(first.get()));
        host.await(seen, Audioplayer_1581110571_37f991d637_PlaylistManager.ACTION_PLAYLIST_SAVED);
        first.pause().stop().destroy();

        seen.clear();
        ActivityController<Audioplayer_1581110571_37f991d637> next = start(Audioplayer_1581110571_37f991d637.class);
        assertEquals(List.of("Morning Walk", "Along the River", "Evening Walk"), titles(next.get()));
        assertNotNull(ServiceHost.find(seen, Audioplayer_1581110571_37f991d637_PlaylistManager.ACTION_PLAYLIST_LOADED));
        assertNull(ServiceHost.find(seen, Audioplayer_1581110571_37f991d637_PlaylistManager.ACTION_PLAYLIST_EXPANDED));
    }

    @Test
    public void aTapDownloadsTheTrackIntoTheOfflineCache() throws Exception {
        Audioplayer_1581110571_37f991d637 screen = start(Audioplayer_1581110571_37f991d637.class).get();
        // Row 1 is the second track, whose URL is track2.mp3 under TRACKS.
        list(screen).getChildAt(1).performClick();

        String url = ServiceHost.TRACKS + "track2.mp3";
        host.until("downloaded", () -> cacheService.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(cacheService.isFileCached(url));
        assertTrue(new File(cacheService.getFilePath(url)).isFile());
    }

    @Test
    public void aLongTapShowsTheTrackInfo() throws Exception {
        Audioplayer_1581110571_37f991d637 screen = start(Audioplayer_1581110571_37f991d637.class).get();

        String text = longTap(screen, 0);
        assertEquals("The Walkers", screen.trackArtist);
        assertEquals("Sunrise", screen.trackAlbum);
        assertEquals("2019", screen.trackYear);
        assertEquals("Morning Walk", screen.trackTitle);
        assertEquals("A walk at sunrise", screen.trackDescription);
        assertTrue(text, text.contains("Artist: The Walkers") && text.contains("Year: 2019"));

        // Row 1 has no artist tag and reports an empty string. Row 2 yields no dialog, only a
        // toast, and fetchErrorMessage names the failing track3.mp3.
        text = longTap(screen, 1);
        assertEquals("", screen.trackArtist);
        assertEquals("Along the River", screen.trackTitle);
        assertTrue(text, text.contains("Description: Water and birds"));

        assertNull(longTap(screen, 2));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.fetchErrorMessage, screen.fetchErrorMessage.contains("track3.mp3"));
    }

    @Test
    public void theTalksScreenShowsDateSizeAndUrl() throws Exception {
        Audioplayer_1581111804_b01d8536ee screen = start(Audioplayer_1581111804_b01d8536ee.class).get();
        assertEquals(List.of("First Talk", "Second Talk", "Third Talk"), titles(screen));

        String text = longTap(screen, 0);
        assertEquals("Recorded by the river", screen.trackDescription);
        // The shown size is the byte length of the test resource, and for the second row it is an
        // empty string.
        assertEquals(String.valueOf(new File(getClass().getResource("/tracks/track1.mp3").toURI()).length()),
                screen.trackFileSize);
        // The publication date is checked only by its GMT suffix.
        assertTrue(screen.trackPublicationDate, screen.trackPublicationDate.endsWith("GMT"));
        assertEquals(ServiceHost.TRACKS + "track1.mp3", screen.trackUrl);
        assertTrue(text, text.contains("URL: " + ServiceHost.TRACKS + "track1.mp3"));

        longTap(screen, 1);
        assertEquals("", screen.trackFileSize);
        assertEquals("Second Talk", screen.trackTitle);

        assertNull(longTap(screen, 2));
        assertTrue(screen.fetchStatusMessage, screen.fetchStatusMessage.contains("track3.mp3"));
    }

    /**
     * trackName is the file name while trackTitle comes from the file's tag, which differs from
     * the list title. The second row has no title tag and reports an empty string.
     */
    @Test
    public void theTunesScreenShowsFileNameTagAndType() throws Exception {
        Audioplayer_1584965027_f27006e0b5 screen = start(Audioplayer_1584965027_f27006e0b5.class).get();
        assertEquals(List.of("Opening Tune", "Middle Tune", "Closing Tune"), titles(screen));

        String text = longTap(screen, 0);
        assertEquals("track1.mp3", screen.trackName);
        assertEquals("Morning Walk (tagged)", screen.trackTitle);
        assertEquals("The Walkers", screen.trackArtist);
        assertEquals("audio/mpeg", screen.trackType);
        assertTrue(screen.infoReady);
        assertTrue(text, text.contains("File: track1.mp3") && text.contains("Title: Morning Walk (tagged)"));

        longTap(screen, 1);
        assertEquals("track2.mp3", screen.trackName);
        assertEquals("", screen.trackTitle);

        assertNull(longTap(screen, 2));
        assertTrue(screen.errorMessage, screen.errorMessage.contains("track3.mp3"));
    }
}
