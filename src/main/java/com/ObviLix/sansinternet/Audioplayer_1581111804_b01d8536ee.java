/*
 * Overrides every hook of Audioplayer_1581110571_37f991d637, so the same screen works with its own
 * playlist manager, string arrays and track info format. Its nested helpers hold the activity and
 * the tapped item. The fetch listener records failure messages and hands results to
 * applyFetchResult. The other three run on the UI thread and close dialog 3, then either fill and
 * show dialog 2 or show a toast.
 */
package com.ObviLix.sansinternet;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen for its own playlist, whose track info shows the track's publication date,
 * size and URL.
 */
public class Audioplayer_1581111804_b01d8536ee extends Audioplayer_1581110571_37f991d637 {

    /**
     * Extra fields of this screen's format; clearTrackInfo empties them along with the base
     * fields.
     */
    String trackPublicationDate = "";
    String trackFileSize = "";
    String trackDuration = "";
    String trackUrl = "";
    /**
     * Written by TrackFetchListener.onStatus on HTTP or IO errors and never reset by
     * clearTrackInfo.
     */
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
        super.clearTrackInfo();
        trackPublicationDate = "";
        trackFileSize = "";
        trackDuration = "";
        trackUrl = "";
    }

    @Override
    void updateUi() {
        // Title, description, date, size, duration and URL fill the placeholders in this order;
        // artist, album, year and comment go unused here.
        trackInfoText = getString(R.string.track_info_1581111804, trackTitle, trackDescription,
                trackPublicationDate, trackFileSize, trackDuration, trackUrl);
    }

    // Listener for fetching the track info of an audio item
    static final class TrackFetchListener implements Fetcher.FetchListener
    {
        final Audioplayer_1581111804_b01d8536ee outer;
        final AudioItem item;
        TrackFetchListener(final Audioplayer_1581111804_b01d8536ee activity, AudioItem pItem)
        {
            outer = activity;
            item = pItem;
        }

        @Override
        public final void onStatus(String statusMessage, int errorCode)
        {
            // Keep the status message of a failed fetch
            if (errorCode == Fetcher.HTTP_ERROR)
            {
                // HTTP_ERROR and IO_ERROR both keep the status message; any other code leaves
                // fetchStatusMessage unchanged.
                outer.fetchStatusMessage = statusMessage;
            }
            else if (errorCode == Fetcher.IO_ERROR)
            {
                outer.fetchStatusMessage = statusMessage;
            }
        }

        @Override
        public final void onFetched(FetchResult result)
        {
            // The fetch result is handed back to the activity together with the item it was requested
            // for.
            outer.applyFetchResult(item, result);
        }
    }

    // Shows the track dialog with the expanded track info of an audio item
    static final class TrackInfoCallback implements ExpandCallback
    {
        final Audioplayer_1581111804_b01d8536ee outer;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1581111804_b01d8536ee activity, AudioItem pItem)
        {
            outer = activity;
            item = pItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // removeDialog also discards the progress dialog, so the next long tap builds a new
            // one.
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // The title comes from the playlist item, not from the tag.
            outer.trackTitle = item.title;
            // A null info gives empty strings rather than nulls for the dialog fields.
            if (null != info)
            {
                outer.trackDescription = info.description;
                outer.trackPublicationDate = info.publicationDate;
                outer.trackFileSize = info.fileSize;
            }
            else
            {
                outer.trackDescription = "";
                outer.trackPublicationDate = "";
                outer.trackFileSize = "";
            }

            // Duration is always empty here, whether or not info arrived.
            outer.trackDuration = "" ;
            outer.trackUrl = item.url;
            outer.updateUi();
            // Set before showDialog(2) so that dialog sees the fields filled above.
            outer.trackInfoReady = true;
            // Drops dialog 2, which still holds the previous text, so showDialog builds it from
            // the trackInfoText just set.
            outer.resetPlayback();
            outer.showDialog(2);
        }
    }

    static final class TrackInfoRunnable implements Runnable
    {
        final AudioItem item;
        final Audioplayer_1581111804_b01d8536ee outer;
        TrackInfoRunnable(final Audioplayer_1581111804_b01d8536ee activity, AudioItem pItem)
        {
            outer = activity;
            item = pItem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            // Removing dialog 2 before the fields are set works as well, since it is only rebuilt
            // at showDialog.
            outer.resetPlayback();
            // Same fields as the info callback but without track info, so every detail except title
            // and URL is empty.
            outer.trackTitle = item.title ;
            outer.trackDescription = "" ;
            outer.trackPublicationDate = "" ;
            outer.trackFileSize = "" ;
            outer.trackDuration = "" ;
            outer.trackUrl = item.url;

            outer.updateUi();
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoRunnable implements Runnable
    {
        final Audioplayer_1581111804_b01d8536ee outer;

        UnableToGetTrackInfoRunnable(final Audioplayer_1581111804_b01d8536ee activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            // Dialog 3 is removed first so it does not stay open behind the long toast.
            outer.removeDialog(3);
            // No dialog 2 is shown, and the track info fields keep their earlier values.
            Toast.makeText(outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
