package com.ObviLix.sansinternet;

import android.content.Intent;

/**
 * The player screen for its own playlist, whose track info shows the track's file name and type
 * beside its tag.
 */
public class Audioplayer_1584965027_f27006e0b5 extends Audioplayer_1581110571_37f991d637 {

    String trackName = "";
    String trackSubtitle = "";
    String trackType = "";
    boolean infoReady;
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
        return new int[] {R.array.audioplayer_1584965027_files, R.array.audioplayer_1584965027_titles,
                R.array.audioplayer_1584965027_descriptions, R.array.audioplayer_1584965027_track_types};
    }

    @Override
    Fetcher.FetchListener fetchListener(AudioItem item) {
        return new Audioplayer_1584965027_f27006e0b5$16(this, item);
    }

    @Override
    ExpandCallback expandCallback(AudioItem item) {
        return new Audioplayer_1584965027_f27006e0b5$17(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Audioplayer_1584965027_f27006e0b5$18(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audioplayer_1584965027_f27006e0b5$19(this);
    }

    @Override
    void clearTrackInfo() {
        super.clearTrackInfo();
        trackName = "";
        trackSubtitle = "";
        trackType = "";
        infoReady = false;
    }

    @Override
    void updateUi() {
        trackInfoText = getString(R.string.track_info_1584965027, trackName, trackTitle, trackArtist,
                trackAlbum, trackSubtitle, trackType);
    }
}
