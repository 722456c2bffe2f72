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

/**
 * An IntentService subclass that loads, expands and saves the current playlist
 * on a separate handler thread.
 */
public class Audioplayer_1581110571_37f991d637_PlaylistManager extends IntentService
{

	/**
	 * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which lacks the
	 * Audioplayer segment, so renaming one does not rename the other.
	 */
	private static final String ACTION_PREFIX = "com.ObviLix.sansinternet.Audioplayer_1581110571_37f991d637.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.ObviLix.sansinternet.PlaylistManager.extra.";

    /**
     * Preferences file where setStatus() stores the status under the key "STATUS", so the static
     * getters can read it without a service instance.
     */
    public static final String PREFS_NAME =	"com.ObviLix.sansinternet.Audioplayer_1581110571_37f991d637.PlaylistManager";

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread, while
	 * onHandleIntent() creates and uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// A static reference so that other components e.g. the activity can find the current playlist
	static private Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Only ever set to true, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled ;

	/**
	 * Kept in step with the "STATUS" preference by setStatus(); error and not-loaded broadcasts
	 * copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // LOAD: load a playlist from a local file if local copy is fresh (within max cache time)
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// EXPAND: expand the current playlist with the files, titles, descriptions and track types of resource arrays
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// SAVE: save specified (current) playlist to local file
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// CANCEL: cancel any long-running activity loading/expanding/saving the playlist
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Same key as the request extra, so receivers read the file name the caller sent.
	 */
	public static final String BROADCAST_EXTRA_FILENAME = EXTRA_FILENAME;
	public static final String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Broadcasts from this service to receivers of LocalBroadcastManager
	// Action indicating successful loading of the playlist from a local file (not applicable
	// if local copy not available or not loaded because outside cache time limit)
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	// Action indicating playlist data not loaded, e.g. because the local file is stale, missing or unreadable
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Action indicating the current playlist has been expanded
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Broadcast when playlist has been saved to file
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// Broadcast in case of any error loading, expanding, or saving a playlist
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";


	public Audioplayer_1581110571_37f991d637_PlaylistManager()
	{
		super("Audioplayer_1581110571_37f991d637_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given local file.
	 * The max age is set to zero, so the local file is used whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581110571_37f991d637_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	private Playlist load(String fileName, long maxAgeMillis)
    {
		Playlist playlist = null;

		// Load the playlist from the local file
		loader = new Playlist.PlaylistLoader() ;
		if (loader == null)
			return null;

		try
		{
			// Age is measured from when loading began, not from when parsing ended.
			long startLoadTime = System.currentTimeMillis();
			loader.load(this, fileName);
			// A file that could not be read is an error. A cancelled load returns without changing
			// status, and onHandleIntent() reports it.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return null;

			// Don't use the file if it is outside the cache time limit
			long fileAgeMillis = startLoadTime - loader.timestamp;
			// A max age of zero or less skips the freshness check. With the default 86400000 ms
			// (24 h), a file modified 25 h ago is 90000000 ms old and is STALE. A modification
			// time in the future gives a negative age and is STALE as well.
			if (maxAgeMillis > 0L) {
				if (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			// File is fresher than max age, so use it
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

            // AudioService is told only after a successful parse, before the caller checks for
            // cancellation.
            AudioService.onPlaylistLoaded(playlist);
		}
		catch(FileNotFoundException fnfe)
		{
			// Must stay before the IOException catch because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
    }

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Falls back to UNKNOWN when nothing is stored. valueOf() throws IllegalArgumentException
		// for a stored string that is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // status by default
		SharedPreferences settings =  contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())) ;

		return status;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1581110571_37f991d637_PlaylistManager.currentPlaylist = playlist;
	}

	private void save(Playlist playlist, String fileName)
	{
		// With no playlist or no file name, no file is written; ERROR_SAVING is stored and an
		// error is broadcast.
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Make a loader and attempt to save to local file
		loader = new Playlist.PlaylistLoader(playlist) ;
		if (loader == null)
			return;

		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		// commit() writes synchronously, so getStatus() callers see the new value as soon as this
		// returns.
		saveStatusPref("STATUS", playlistStatus);
	}

	private void broadcastSaved(String fileName)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		editor.commit();
	}

	private void broadcastError(String fileName, String playlistId)
	{
		// Broadcast the error with the current status
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());

		if (null != fileName)
			errorIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);

		if (null != playlistId)
			errorIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusyLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as busy for both loading and saving, because an expand may end in a
		// save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING, so destroy does not mark a write in
		// progress as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED ;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 24 h. createLoadIntent() passes 0, which
				// disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName == null) || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = load(fileName, maxAgeMillis);

				// Cancellation wins over a loaded playlist: it is then neither made current nor
				// reported as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null)
				{
					// Broadcast success with the file name and id of the loaded playlist
					sendBroadcast(ACTION_PLAYLIST_LOADED, playlist, fileName);
				}
				else
				{
					// Carries the status load() left, e.g. STALE, NOT_FOUND or ERROR_LOADING, so
					// receivers can tell why.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
					loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(loadedIntent);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand the playlist by reading descriptions, titles, track types and filenames from resources specified in the Intent
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, and save() then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else
				{
					playlist = (playlist != null) ?			// If loaded, then expand...
							expandPlaylist(getResources(), playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId)
							: null;
				}

				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// currentPlaylist is replaced only below, so this receives the playlist as it
					// was before expansion.
					AudioService.onPlaylistExpanded(getCurrentPlaylist());

					// Broadcast success with the id of the expanded playlist
					if (playlist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						save(playlist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the static current playlist; the intent supplies only the file name.
				Playlist playlist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				save(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread because onHandleIntent() processes intents one at a
		// time, and a queued CANCEL would only run after the work it is meant to stop.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel any running loader or expander and stop this service
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED ;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		// The CANCEL intent is still queued, and its onHandleIntent() branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Returns null if the playlist or the resources are not available
	private Playlist expandPlaylist(Resources resources, Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		if ((playlist == null) || (resources == null))
			return null;

		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title) ;
		if (expander == null)
			return null;

		// A missing resource id extra defaults to 0, for which getStringArray() throws
		// Resources.NotFoundException.
		String[] resInFiles = resources.getStringArray(filesResId) ;
		String[] resTitles = resources.getStringArray(titlesResId) ;
		String[] resDescriptions = resources.getStringArray(descriptionsResId) ;
		String[] resTrackTypes = resources.getStringArray(trackTypesResId) ;

		// Expand with the resource arrays and the attributes of the existing playlist
		expander.description = playlist.description ;
		// Metadata not held in the resource arrays is copied from the existing playlist.
		expander.link = playlist.link ;
		expander.author = playlist.author ;
		expander.language = playlist.language ;
		playlist = expander.expand(resInFiles, resTitles, resDescriptions, resTrackTypes).build() ;

		return playlist;
	}

	private void sendBroadcast(String actionName, Playlist playlist, String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(actionName);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Also makes the playlist current. The playlist must not be null because its id is read
		// below.
		currentPlaylist = playlist;
		intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);

		// Send broadcast
		broadcastManager.sendBroadcast(intent);
	}

}
