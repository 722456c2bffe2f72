/*
 * onCreate registers for the playlist manager's broadcasts, asks the manager to load the playlist
 * file and binds AudioCacheService, which on connecting is pointed at the screen's own cache file.
 * PLAYLIST_NOT_LOADED leads to an EXPAND request built from trackArrays; the other playlist
 * broadcasts redraw the list from the manager's current playlist. A long tap shows progress dialog
 * 3 and starts a fetch whose listener calls applyFetchResult, which hands one of three outcomes to
 * the UI thread. The helpers run there and replace dialog 3 with dialog 2 or a message.
 */
package com.ObviLix.sansinternet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of its playlist. The playlist is loaded from its file, or else expanded from
 * the screen's string arrays and saved. A tap downloads a track into the offline cache; a long
 * tap shows the track's info. The other player screens are this one with their own playlist
 * manager, arrays and track info helpers.
 */
public class Audioplayer_1581110571_37f991d637 extends Activity {

    /**
     * Filled by the track info helpers on the UI thread before updateUi formats them;
     * clearTrackInfo empties them all.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoReady;
    String fetchErrorMessage;
    /** What dialog 2 shows, put together by updateUi. */
    String trackInfoText = "";

    /**
     * Null until the service connects and after a disconnect, so the tap handler checks it.
     */
    AudioCacheApi audioCache;
    /**
     * Rebuilt by showTracks on the UI thread; the adapter and holders read it by position.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The prefix comes from the overridable hook, so a subclass's receiver matches its own
            // manager's actions.
            if ((playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else {
                // Both LOADED and EXPANDED redraw from the manager's current playlist rather than
                // from anything in the intent.
                showTracks(getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's service is held only as AudioCacheApi.
            audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
            // getClass() is the runtime class, so each screen gets its own file, such as
            // "Audioplayer_1581111804_b01d8536ee.cache".
            audioCache.setActiveFile(getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * These hooks route to this screen's playlist manager; the subclass overrides each to reach
     * its own.
     */
    String playlistManagerPrefix() {
        return Audioplayer_1581110571_37f991d637_PlaylistManager.getActionPrefix();
    }

    Intent createLoadIntent(String filename) {
        return Audioplayer_1581110571_37f991d637_PlaylistManager.createLoadIntent(this, filename);
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1581110571_37f991d637_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581110571_37f991d637_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The files, titles, descriptions and track types of the screen's tracks.
     */
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1581110571_files, R.array.audioplayer_1581110571_titles,
                R.array.audioplayer_1581110571_descriptions, R.array.audioplayer_1581110571_track_types};
    }

    /**
     * Factories for the track info helpers; each screen returns its own, built around itself and
     * the item.
     */
    Fetcher.FetchListener fetchListener(AudioItem item) {
        return new TrackFetchListener(this, item);
    }

    ExpandCallback expandCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable noInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    Runnable errorRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        // The receiver is registered before the load request is started, so the reply can't arrive
        // before anyone listens.
        String broadcast = playlistManagerPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFilename()));
        // onServiceConnected comes later, so audioCache stays null until then.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate; unbinding does not call onServiceDisconnected,
        // so audioCache keeps its last value.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private String playlistFilename() {
        // Runtime class name, so each subclass loads and saves its own playlist file.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * Makes a new playlist current and has the manager fill it from the arrays and save it.
     */
    private void expandPlaylist() {
        // Named after the runtime class and given the activity title; it has no tracks until the
        // manager fills it from the arrays.
        Playlist playlist = new Playlist(getClass().getSimpleName(), getTitle().toString());
        playlist.title = playlist.name;
        // Set before the request is started, so this playlist is current by the time the manager
        // handles EXPAND.
        setCurrentPlaylist(playlist);
        int[] arrays = trackArrays();
        // The load intent with its action switched to EXPAND; the array ids go in the order
        // trackArrays returns them.
        Intent expand = createLoadIntent(playlistFilename())
                .setAction(playlistManagerPrefix() + "action.EXPAND")
                .putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.FILES_RES_ID", arrays[0])
                .putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.TITLES_RES_ID", arrays[1])
                .putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3])
                .putExtra("com.ObviLix.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks(Playlist playlist) {
        // Cleared first, so a null playlist or one without files shows an empty list.
        items.clear();
        if (playlist != null && playlist.files != null) {
            for (int i = 0; i < playlist.files.length; i++) {
                // Titles, descriptions and types may be null or shorter than files; three files
                // with two titles give the third an empty title.
                items.add(new AudioItem(at(playlist.titles, i), at(playlist.descriptions, i),
                        playlist.files[i], at(playlist.trackTypes, i)));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Subclasses extend this to reset their own fields; trackInfoReady stays false until a helper
     * fills the fields again.
     */
    void clearTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackDescription = "";
        trackInfoText = "";
        trackInfoReady = false;
    }

    void updateUi() {
        // Each screen has its own format string; the six fields fill its placeholders in this
        // order.
        trackInfoText = getString(R.string.track_info_1581110571, trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackDescription);
    }

    /**
     * Drops dialog 2, so that showDialog(2) builds it afresh for the new track.
     */
    void resetPlayback() {
        removeDialog(2);
    }

    /**
     * Runs on the fetch's thread: reads the track's tag there and hands the outcome to the UI
     * thread.
     */
    void applyFetchResult(AudioItem item, FetchResult result) {
        if (!result.success) {
            runOnUiThread(errorRunnable());
        } else if (result.contentType == null || !result.contentType.startsWith("audio/")) {
            runOnUiThread(noInfoRunnable(item));
        } else {
            // Read here so that work stays off the UI thread; info and callback are final so the
            // Runnable can capture them.
            final TrackInfo info = TrackInfo.read(result);
            // Built through the hook so each screen gets its own callback.
            final ExpandCallback callback = expandCallback(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(info);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once per id with the text of that moment, so resetPlayback must remove it before
        // each new track is shown.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Indeterminate since the fetch reports no progress; each helper removes it when the
            // result arrives.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of simple_list_item_1 is a TextView, which onBindViewHolder casts itemView
            // to.
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position).title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * A tap downloads the track into the offline cache; a long tap shows its info.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (audioCache != null) {
                // The track URL is the cache key; taps do nothing while the service is unbound.
                audioCache.downloadFile(items.get(getAdapterPosition()).url);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            AudioItem item = items.get(getAdapterPosition());
            // Shown before the fetch starts, so the helpers that run on completion find dialog 3
            // to remove.
            showDialog(3);
            Fetcher.fetch(item.url, fetchListener(item));
            return true;
        }
    }
}
