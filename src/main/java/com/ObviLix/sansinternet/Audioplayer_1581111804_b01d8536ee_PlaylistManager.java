/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeping the
 * resulting playlist in a static slot that other code reads and writes through the static
 * accessors. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static queries can report progress from any context without a service
 * instance. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or a generic
 * error carrying the status name. A cancel request is intercepted in onStartCommand on the calling
 * thread and flags the active loader and expander, which the worker checks after each step.
 */
package com.ObviLix.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581111804_b01d8536ee_PlaylistManager extends IntentService {

    /**
     * Written by the worker through setStatus and read by onDestroy and the broadcast builders;
     * broadcasts take their STATUS extra from here, so setStatus must come before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so a cancel or destroy always targets the most recent loader
     * or saver.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never reset for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance and every caller; load and expand replace it before they broadcast,
     * so receivers that read it on the broadcast see the new playlist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a status query made right after this call sees the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(
                "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; a stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of every action and broadcast name used below, so callers can build or
     * filter those strings.
     */
    public static String getActionPrefix() {
        return "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.";
    }

    public Audioplayer_1581111804_b01d8536ee_PlaylistManager() {
        super("Audioplayer_1581111804_b01d8536ee_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast method sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading or saving loaders are flagged
        // cancelled otherwise.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during a save that followed an
        // expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.action.LOAD"
                    .equals(action)) {

                // Persisted before anything else so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 86400000 ms, one day; createLoadIntent instead passes
                // 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty name skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading because a cancel can arrive while load runs; the
                    // status is changed to CANCELLED_LOADING even when loadPlaylist had already
                    // set FRESH.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status stays FRESH as set by loadPlaylist; the playlist is
                            // published before the broadcast so receivers can fetch it by the id
                            // sent along.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.ObviLix.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra carries whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(
                                "com.ObviLix.sansinternet.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                "com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME", filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.action.EXPAND"
                    .equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;

                // Only the playlist that is already current can be expanded; without one the
                // request ends with ERROR_EXPANDING and no playlist id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = currentPlaylist.id;
                }

                // Each resource id defaults to 0; getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME");
                // Saving needs a non-empty name, but a missing name (null) passes this test;
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(
                                        "com.ObviLix.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false));

                // A cancel that arrived before expansion began stops here, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's lists, and expand
                            // then receives the four resource arrays.
                            expander.files = currentPlaylist.files;
                            expander.titles = currentPlaylist.titles;
                            expander.descriptions = currentPlaylist.descriptions;
                            expander.trackTypes = currentPlaylist.trackTypes;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins over any playlist built, so nothing is published or
                // saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one only after AudioService
                        // has been told, and before the broadcast goes out.
                        Audioplayer_1581111804_b01d8536ee_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.ObviLix.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                    }

                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.action.SAVE"
                    .equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME");
                // Whatever playlist is current at this moment is saved; a null current playlist
                // ends in ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();

                savePlaylist(playlist, filename);

            } else if ("com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * and leaves NOT_FOUND, STALE or ERROR_LOADING in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so a concurrent cancel can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long start, loadedDelta;
            try {
                start = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load that did not fail sets no status, leaving LOADING for the
                // caller's cancellation check.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the start of this load back to the saved timestamp: a
                    // timestamp 3600000 ms before start gives 3600000, within the one-day default,
                    // so the playlist counts as FRESH.
                    loadedDelta = start - loader.timestamp;
                    // A non-positive limit accepts any age; a negative delta, meaning a timestamp
                    // later than start, is treated as STALE.
                    if (maxAgeMillis <= 0 || (loadedDelta >= 0 && loadedDelta <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller publishes the playlist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path except a successful save falls through to ERROR_SAVING and an error broadcast,
     * including a null playlist, a null or empty name and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, so cancel and onDestroy now act on this saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the success path from reaching the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to the superclass below, and onHandleIntent
                // treats it as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.action.LOAD", null,
                context, Audioplayer_1581111804_b01d8536ee_PlaylistManager.class);
        intent.putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Keeps the in-memory field and the persisted copy the same, so the static queries and the
     * broadcasts see one value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", this.status);
    }

    /**
     * Filename and playlist id are attached only when present, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(
                "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without an exception and the status is SAVED.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.ObviLix.sansinternet.Audioplayer_1581111804_b01d8536ee.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
}
