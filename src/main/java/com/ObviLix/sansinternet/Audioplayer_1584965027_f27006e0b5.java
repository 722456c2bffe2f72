/*
 * Plugs one playlist into the shared player: the overrides hand the base class this playlist's
 * manager, its four string-array resources and the objects that take a track's fetched data or tag
 * info. Fetch callbacks run on the fetcher's thread and write straight into the activity's fields.
 * TrackInfoCallback and TrackInfoRunnable fill the track fields, build the info text with
 * updateUi, set infoReady and then show dialog 2. UnableToGetTrackInfoRunnable only shows a toast.
 * The track fields are shared state that clearTrackInfo empties before every fill.
 */
package com.ObviLix.sansinternet;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen for its own playlist, whose track info shows the track's file name and type
 * beside its tag.
 */
public class Audioplayer_1584965027_f27006e0b5 extends Audioplayer_1581110571_37f991d637 {

    /**
     * Kept by this screen beside the title, artist and album fields it inherits from the base
     * player; clearTrackInfo empties all of them together.
     */
    String trackName = "";
    String trackSubtitle = "";
    String trackType = "";
    /**
     * False from clearTrackInfo until a fill finishes, and set only after updateUi has built the
     * text.
     */
    boolean infoReady;
    /**
     * The last failure message from Fetcher; clearTrackInfo leaves it as it is, so it can still
     * hold the message of an earlier fetch.
     */
    String errorMessage;

    @Override
    String playlistManagerPrefix() {
        return Audioplayer_1584965027_f27006e0b5_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1584965027_f27006e0b5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1584965027_f27006e0b5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584965027_f27006e0b5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        // Four resource arrays read index by index, in this order: files, titles, descriptions,
        // track types.
        return new int[] {R.array.audioplayer_1584965027_files, R.array.audioplayer_1584965027_titles,
                R.array.audioplayer_1584965027_descriptions, R.array.audioplayer_1584965027_track_types};
    }

    @Override
    Fetcher.FetchListener fetchListener(AudioItem item) {
        return new TrackFetchListener(this, item);
    }

    @Override
    ExpandCallback expandCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    void clearTrackInfo() {
        // The base fields are cleared first, then this screen's; infoReady drops to false, so the
        // info counts as not ready until the next fill ends.
        super.clearTrackInfo();
        trackName = "";
        trackSubtitle = "";
        trackType = "";
        infoReady = false;
    }

    @Override
    void updateUi() {
        // Only builds trackInfoText. The six values fill the format string in this order, and each
        // is always passed, as an empty string when there is nothing to show.
        trackInfoText = getString(R.string.track_info_1584965027, trackName, trackTitle, trackArtist,
                trackAlbum, trackSubtitle, trackType);
    }

    static final class TrackFetchListener implements Fetcher.FetchListener {

        final Audioplayer_1584965027_f27006e0b5 activity;
        final AudioItem item;

        TrackFetchListener(final Audioplayer_1584965027_f27006e0b5 activity,
                final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onFetched(final FetchResult result) {
            // Runs on the Fetcher's thread, after any onStatus call for the same fetch; every
            // result, failed or not, goes to applyFetchResult with the item it was fetched for.
            this.activity.applyFetchResult(this.item, result);
        }

        @Override
        public final void onStatus(String url, int errorCode) {
            // Only HTTP_ERROR and IO_ERROR store the URL in errorMessage. Every other code is ignored.
            switch (errorCode) {
                case Fetcher.HTTP_ERROR:
                case Fetcher.IO_ERROR:
                    // The first argument is the message Fetcher builds, the URL followed by the
                    // reason, and it is written from the fetch thread.
                    this.activity.errorMessage = url;
                    break;
            }
        }
    }

    static final class TrackInfoCallback implements ExpandCallback {

        final Audioplayer_1584965027_f27006e0b5 activity;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1584965027_f27006e0b5 activity,
                final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {

            // Dialog 3 is removed before the fields are reset.
            this.activity.removeDialog(3);

            this.activity.clearTrackInfo();
            // Set after clearTrackInfo, which would otherwise empty it again.
            this.activity.trackName = this.item.name;

            // A null trackInfo means the data had no tag; the fields then get empty strings, so
            // the info text shows blanks rather than null.
            if (trackInfo != null) {
                this.activity.trackTitle = trackInfo.title;
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
            } else {
                this.activity.trackTitle = "";
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
            }

            // The subtitle stays empty even when the tag had a comment; the tag's description is
            // not used here.
            this.activity.trackSubtitle = "";
            this.activity.trackType = this.item.type;

            this.activity.updateUi();
            // infoReady is set before dialog 2 is shown, so the dialog sees it as true.
            this.activity.infoReady = true;

            this.activity.resetPlayback();
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoRunnable implements Runnable {

        final Audioplayer_1584965027_f27006e0b5 activity;
        final AudioItem item;

        TrackInfoRunnable(final Audioplayer_1584965027_f27006e0b5 activity,
                final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The same outcome as onTrackInfo with no track info, except the dialogs are dismissed
            // before the fields are set. The subtitle is cleared too.
            this.activity.removeDialog(3);
            this.activity.clearTrackInfo();
            this.activity.resetPlayback();
            this.activity.trackName = this.item.name;
            this.activity.trackTitle = this.activity.trackArtist
                    = this.activity.trackAlbum = this.activity.trackSubtitle = "";
            this.activity.trackType = this.item.type;
            this.activity.updateUi();
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * The failure path handed out by errorRunnable.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {

        final Audioplayer_1584965027_f27006e0b5 activity;

        UnableToGetTrackInfoRunnable(final Audioplayer_1584965027_f27006e0b5 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only removes dialog 3 and shows the toast. The track fields and infoReady stay
            // unchanged.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
