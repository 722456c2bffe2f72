/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and records each stage
 * as a PlaylistStatus in private SharedPreferences so that the static helpers can read progress
 * from any context. Each outcome is announced through LocalBroadcastManager. onHandleIntent
 * dispatches on the action: LOAD reads a file through PlaylistLoader and checks its age, EXPAND
 * builds a larger playlist from string-array resources through PlaylistExpander, and SAVE writes
 * the current playlist. The static currentPlaylist links these steps: a successful load or
 * expansion replaces it, and expand and save read it, so one of those must run first. CANCEL is
 * handled in onStartCommand on the main thread, which sets the volatile fields that the worker
 * checks.
 */
package com.ObviLix.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ObviLix.sansinternet.Playlist.PlaylistExpander;
import com.ObviLix.sansinternet.Playlist.PlaylistLoader;

import static com.ObviLix.sansinternet.PlaylistStatus.*;

/**
 * IntentService queues the intents it receives and hands them to onHandleIntent one at a time on a
 * single worker thread, so a LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audioplayer_1584965027_f27006e0b5_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string starts with the value returned by getActionPrefix,
     * followed by "action." or "broadcast." and a name.
     */
    static final String ACTION_LOAD =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix without the class segment, so they do not match
     * getActionPrefix.
     */
    static final String EXTRA_FILENAME =
            "com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ObviLix.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras carry resource ids of string arrays that EXPAND reads; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_TRACK_FILES_ID =
            "com.ObviLix.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TITLE_KEYS_ID =
            "com.ObviLix.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_DESCRIPTION_KEYS_ID =
            "com.ObviLix.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID =
            "com.ObviLix.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ObviLix.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each broadcast goes out with CATEGORY_DEFAULT and only through the local manager, so only
     * receivers registered with LocalBroadcastManager in this process get it.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the preferences file that holds the status under the key STATUS, so the status
     * outlives any one service instance.
     */
    private static final String PREFS_NAME =
            "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager";
    private static final String STATUS =
            "STATUS";
    static final String EXTRA_STATUS =
            "com.ObviLix.sansinternet.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.ObviLix.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a LOAD intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L // hours
            * 60 // minutes
            * 60 // seconds
            * 1000; // milliseconds
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker, and both sides read and write them.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile PlaylistLoader fileStore;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist survives the service stopping and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Audioplayer_1584965027_f27006e0b5_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1584965027_f27006e0b5_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584965027_f27006e0b5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 fails the maxAge > 0 test in loadPlaylist, so an existing file loads
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the read was cancelled;
     * a cancelled read leaves the status to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load is
        // still reading.
        fileStore = new PlaylistLoader();

        if (fileStore != null) {
            try {
                // Time is taken before reading, so age is measured from when the request began.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);

                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long playlistAge = now - fileStore.timestamp;

                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
                    // the age exceeds maxAge, so the result is STALE and the method returns null;
                    // a timestamp in the future gives a negative age and is also STALE.
                    if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                        setStatus(STALE);

                        return playlist;
                    }

                    playlist = fileStore.toPlaylist(this);
                    setStatus(FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent stores it and
                    // sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (fileStore.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (java.io.FileNotFoundException fnfe) {
                setStatus(NOT_FOUND);
            }
            catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These checks read the committed preference, not the field, so they work without a running
     * service; the answer is whatever status was last committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus logStatus = readStatus(context);

        return (logStatus == EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus logStatus = readStatus(context);

        return ((logStatus == LOADING) || (logStatus == EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus logStatus = readStatus(context);

        return ((logStatus == SAVING) || (logStatus == EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus logStatus = UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            // A missing key gives UNKNOWN; a stored name that matches no enum constant makes
            // valueOf throw IllegalArgumentException.
            if (preferences.contains(STATUS)) {
                String logStatusName = preferences.getString(STATUS, UNKNOWN.name());
                logStatus = PlaylistStatus.valueOf(logStatusName);
            }
        }
        return logStatus;
    }

    public static String getActionPrefix() {
        return "com.ObviLix.sansinternet.Audioplayer_1584965027_f27006e0b5.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
        // broadcast, as does an IOException from save.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);
            fileStore = new PlaylistLoader(playlist);

            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);

                // Returning here keeps a successful save from falling through to the error status.
                return;
            }
            catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // broadcastError reads this field, so the status must be set before it is called.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Null filename or id extras are left out, so a receiver's getStringExtra returns null for
        // them.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast in onHandleIntent has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while the status is not SAVING, so a save under way is
        // left to finish; a running or pending expansion is cancelled in any case.
        if ((status != SAVING)
                && (fileStore != null)
                && (fileStore.isLoading() || fileStore.isSaving())) {
            fileStore.state = PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Committed first, so isLoadingOrExpanding is true for the whole load.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets the 24-hour default; createLoadIntent always
                // sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    // no filename provided
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a load stopped partway reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // A snapshot of the shared playlist, so a setCurrentPlaylist call during expansion
                // does not change the one being expanded.
                Playlist origPlaylist = currentPlaylist;

                if (origPlaylist != null) {
                    String origPlaylistId = origPlaylist.id;
                    // Each id is expected to name a string-array resource.
                    int tracksResId = intent.getIntExtra(EXTRA_TRACK_FILES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TRACK_TITLE_KEYS_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTION_KEYS_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(expandedFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in a field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new PlaylistExpander(origPlaylist.id, origPlaylist.name);

                            if (expander != null) {
                                String[] tracks = res.getStringArray(tracksResId);
                                String[] titleKeys = res.getStringArray(titlesResId);
                                String[] descriptionKeys = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(tracktypesResId);
                                // Metadata is copied from the original so the expanded playlist
                                // keeps its title, author, description and category.
                                expander.title = origPlaylist.title;
                                expander.author = origPlaylist.author;
                                expander.description = origPlaylist.description;
                                expander.category = origPlaylist.category;
                                PlaylistExpander expandedTrackList = expander.expand(tracks,
                                                     titleKeys,
                                                     descriptionKeys,
                                                     tracktypes);

                                expandedPlaylist = expandedTrackList.build();
                            }
                        }
                    }

                    // A cancelled expander wins even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService gets the original playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(origPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set, so the error carries no
                    // playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, and otherwise replaces
                // it with ERROR_SAVING.
                setStatus(SAVING);

                Playlist origPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(origPlaylist, filename);

                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling happens in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while an earlier intent is still in onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileStore != null) {
                    fileStore.state = PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels the loader and the expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
