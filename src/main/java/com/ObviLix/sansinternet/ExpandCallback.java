/*
 * The single callback through which a track's parsed tag reaches its caller.
 */
package com.ObviLix.sansinternet;

/**
 * Takes the info read for a track; info is null when the track has no tag.
 */
interface ExpandCallback {
    void onTrackInfo(TrackInfo info);
}
