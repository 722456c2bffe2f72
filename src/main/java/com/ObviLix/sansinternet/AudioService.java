/*
 * Keeps the one playlist playback would use, replaced on each load and cleared when an expansion
 * supersedes it.
 */
package com.ObviLix.sansinternet;

/**
 * Stands in for the audio player, which this project doesn't have: it only keeps the playlist
 * that playback would use, as the PlaylistManagers report it.
 */
final class AudioService {

    /**
     * Volatile so a write from one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The playlist passed is the one an expansion supersedes, so playback no longer uses it.
     */
    static void onPlaylistExpanded(Playlist superseded) {
        // Compares references, so superseding an older playlist doesn't clear a newer one.
        if (playlist == superseded) {
            playlist = null;
        }
    }
}
