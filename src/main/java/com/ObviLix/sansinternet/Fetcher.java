/*
 * Starts one thread per fetch, which reads the response and reports to a FetchListener. A failure
 * goes to onStatus first, and then every fetch ends with onFetched carrying a FetchResult. Both
 * callbacks run on the fetch thread, so listener code runs off the main thread.
 */
package com.ObviLix.sansinternet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches a URL on a background thread: the response's headers and the first HEAD_BYTES of its
 * body, enough for a track's tag.
 */
final class Fetcher {

    interface FetchListener {
        /**
         * Tells of a failure: IO_ERROR or HTTP_ERROR.
         */
        void onStatus(String message, int code);

        /**
         * Always called last, with a failed result too.
         */
        void onFetched(FetchResult result);
    }

    static final int IO_ERROR = -1;
    static final int HTTP_ERROR = -3;
    static final int HEAD_BYTES = 64 * 1024;

    private Fetcher() {
    }

    /**
     * Returns at once; the listener is the only way to get the result.
     */
    static void fetch(final String url, final FetchListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onFetched(get(url, listener));
            }
        }, "Fetcher").start();
    }

    private static FetchResult get(String url, FetchListener listener) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = connection.getResponseCode();
                String contentType = connection.getContentType();
                long length = connection.getContentLength();
                String lastModified = connection.getHeaderField("Last-Modified");
                // A status of 400 or more counts as an error, and the body is not read.
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    listener.onStatus(url + ": HTTP " + status + " " + connection.getResponseMessage(), HTTP_ERROR);
                    return new FetchResult(url, status, contentType, length, lastModified, new byte[0], false);
                }
                byte[] head = new byte[HEAD_BYTES];
                int filled = 0;
                InputStream in = connection.getInputStream();
                try {
                    int read;
                    // Reads until the buffer is full or the stream ends, because one read may
                    // return fewer bytes. A 100000-byte body fills all 65536 bytes; a 10000-byte
                    // body stops at 10000.
                    while (filled < head.length && (read = in.read(head, filled, head.length - filled)) > 0) {
                        filled += read;
                    }
                } finally {
                    in.close();
                }
                // copyOf trims the buffer to the bytes read, so data.length tells how much
                // arrived.
                return new FetchResult(url, status, contentType, length, lastModified,
                        Arrays.copyOf(head, filled), true);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, from connecting through reading, becomes IO_ERROR with status -1
            // and no headers; the exception never reaches the caller.
            listener.onStatus(url + ": " + e.getMessage(), IO_ERROR);
            return new FetchResult(url, -1, null, -1, null, new byte[0], false);
        }
    }
}
