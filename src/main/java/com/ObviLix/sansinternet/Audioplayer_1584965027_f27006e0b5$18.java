package com.ObviLix.sansinternet;

final class Audioplayer_1584965027_f27006e0b5$18 implements Runnable {

    final Audioplayer_1584965027_f27006e0b5 activity;
    final AudioItem item;

    Audioplayer_1584965027_f27006e0b5$18(final Audioplayer_1584965027_f27006e0b5 activity,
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
