package com.ObviLix.sansinternet;

import android.content.Intent;

/**
 * The player screen for its own playlist, whose track info shows the track's publication date,
 * size and URL.
 */
public class Audioplayer_1581111804_b01d8536ee extends Audioplayer_1581110571_37f991d637 {

    String trackPublicationDate = "";
    String trackFileSize = "";
    String trackDuration = "";
    String trackUrl = "";
    String fetchStatusMessage;

    @Override
    String playlistManagerPrefix() {
        return Audioplayer_1581111804_b01d8536ee_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581111804_b01d8536ee_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581111804_b01d8536ee_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581111804_b01d8536ee_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1581111804_files, R.array.audioplayer_1581111804_titles,
                R.array.audioplayer_1581111804_descriptions, R.array.audioplayer_1581111804_track_types};
    }

    @Override
    Fetcher.FetchListener fetchListener(AudioItem item) {
        return new Audioplayer_1581111804_b01d8536ee$16(this, item);
    }

    @Override
    ExpandCallback expandCallback(AudioItem item) {
        return new Audioplayer_1581111804_b01d8536ee$17(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Audioplayer_1581111804_b01d8536ee$18(this, item);
    }

    @Override
    Runnable errorRunnable() {
        return new Audioplayer_1581111804_b01d8536ee$19(this);
    }

    @Override
    void clearTrackInfo() {
        super.clearTrackInfo();
        trackPublicationDate = "";
        trackFileSize = "";
        trackDuration = "";
        trackUrl = "";
    }

    @Override
    void updateUi() {
        trackInfoText = getString(R.string.track_info_1581111804, trackTitle, trackDescription,
                trackPublicationDate, trackFileSize, trackDuration, trackUrl);
    }
}
