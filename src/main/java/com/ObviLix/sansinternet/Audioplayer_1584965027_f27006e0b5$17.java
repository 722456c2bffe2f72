package com.ObviLix.sansinternet;

final class Audioplayer_1584965027_f27006e0b5$17 implements ExpandCallback {

    final Audioplayer_1584965027_f27006e0b5 activity;
    final AudioItem item;

    Audioplayer_1584965027_f27006e0b5$17(final Audioplayer_1584965027_f27006e0b5 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before the fields are reset.
        this.activity.removeDialog(3);

        this.activity.clearTrackInfo();
        this.activity.trackName = this.item.name;

        if (trackInfo != null) {
            this.activity.trackTitle = trackInfo.title;
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
        } else {
            this.activity.trackTitle = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
        }

        this.activity.trackSubtitle = "";
        this.activity.trackType = this.item.type;

        this.activity.updateUi();
        // infoReady is set before dialog 2 is shown, so the dialog sees it as true.
        this.activity.infoReady = true;

        this.activity.resetPlayback();
        this.activity.showDialog(2);
    }
}
