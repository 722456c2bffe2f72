/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome through LocalBroadcastManager. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static readStatus
 * helpers let other components ask whether work is in progress. A successful load or expansion is
 * kept in the static currentPlaylist, which later expand and save requests read, so a load has to
 * come first. A cancel is handled in onStartCommand on the main thread, where it flags the running
 * loader or expander instead of waiting in the queue.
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

/** An IntentService that loads, expands and saves playlists in the background and reports the outcome
 * through local broadcasts. */
public class Audioplayer_1581108466_7c43c3db4f_PlaylistManager extends IntentService {
	// Broadcast actions
	public static class Broadcasts {
		public final static String PREFIX = getPrefix() + "broadcast.";
		public final static String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
		
		public final static String ERROR = PREFIX + "ERROR";
		
		public final static String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
		public final static String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
		
		public final static String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
	}
	
	// Intent action
	private final static String ACTION_LOAD = getPrefix() + "action.LOAD";
	private final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Intent parameters
	private final static String EXTRA_FILENAME = "com.ObviLix.sansinternet.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.ObviLix.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = "com.ObviLix.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.ObviLix.sansinternet.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILES_RES_ID = "com.ObviLix.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.ObviLix.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ObviLix.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.ObviLix.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ObviLix.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also puts its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Shared by all instances; EXPAND and SAVE read it and end in ERROR_EXPANDING or ERROR_SAVING
	 * when it is null.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1581108466_7c43c3db4f_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in load, so data of any age is accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save is not flagged cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	public Audioplayer_1581108466_7c43c3db4f_PlaylistManager() {
		super("Audioplayer_1581108466_7c43c3db4f_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and passes the age
	 * check; otherwise it returns null with the reason in status, except that a cancelled load
	 * leaves status at LOADING for the caller to replace.
	 */
	private Playlist load(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge = now - loader.timestamp;
					// Stale when the timestamp lies in the future or is older than the limit: with
					// maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, dataAge
					// exceeds the limit and status becomes STALE.
					if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// above the general one to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Same preference file and "STATUS" key that storeStatus writes, so any component sees the
		// status the service last committed.
		SharedPreferences p = c.getSharedPreferences("com.ObviLix.sansinternet.Audioplayer_1581108466_7c43c3db4f.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
			s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	public static String getPrefix() {
		return "com.ObviLix.sansinternet.Audioplayer_1581108466_7c43c3db4f.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast without writing anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared field so a cancel arriving mid-save can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);					
				}
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void storeStatus(final String aKey, final PlaylistStatus aValue) {
		// Store a value in the preferences
		// Get a reference to the application preferences
		SharedPreferences p = getSharedPreferences("com.ObviLix.sansinternet.Audioplayer_1581108466_7c43c3db4f.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			// Get the editor and execute the change
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(aKey, aValue.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				e.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	@SuppressWarnings("null")
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = load(filename, maxAgeMillis);
					// Any of the three cancel flags turns the result into CANCELLED_LOADING, even
					// when a playlist was produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(Broadcasts.PLAYLIST_LOADED);
								intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before PLAYLIST_LOADED is sent, so
								// a receiver can already get it from getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						}
						else {
							Intent intent2 = new Intent();
							intent2.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent2);
						}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// rejects 0 with Resources.NotFoundException, so all four must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test: with the save flag true
					// and no filename this is true, and savePlaylist later ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.url = playlist.url;
									expander.description = playlist.description;
									expander.folder = playlist.folder;
									expander.trackType = playlist.trackType;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during expansion outweighs a result, so a partly built playlist
					// never becomes current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(Broadcasts.PLAYLIST_EXPANDED);
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// The save runs only after the expanded playlist is current and its
						// PLAYLIST_EXPANDED broadcast has gone out.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, savePlaylistFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or an error status, so this call only marks the
				// work early for readStatus callers.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
				;
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		// The cancel intent is still passed on, so it is queued and later reaches onHandleIntent
		// as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
