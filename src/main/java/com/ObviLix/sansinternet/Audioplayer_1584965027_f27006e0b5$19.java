package com.ObviLix.sansinternet;

import android.widget.Toast;

final class Audioplayer_1584965027_f27006e0b5$19 implements Runnable {

    final Audioplayer_1584965027_f27006e0b5 activity;

    Audioplayer_1584965027_f27006e0b5$19(final Audioplayer_1584965027_f27006e0b5 activity) {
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
