package com.ObviLix.sansinternet;

final class Audioplayer_1584965027_f27006e0b5$16 implements
        com.ObviLix.sansinternet.Fetcher.FetchListener {

    final Audioplayer_1584965027_f27006e0b5 activity;
    final AudioItem item;

    Audioplayer_1584965027_f27006e0b5$16(final Audioplayer_1584965027_f27006e0b5 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(final FetchResult result) {
        this.activity.applyFetchResult(this.item, result);
    }

    @Override
    public final void onStatus(String url, int errorCode) {
        // Only error codes -3 and -1 store the URL in errorMessage. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.errorMessage = url;
                break;
        }
    }
}
