/*
 * Runs a blocking download on the calling thread. It checks the status and content type, then
 * copies the body chunk by chunk into a temporary file beside the target, asking the listener
 * after each chunk whether to go on. The listener's chunk size sets both the buffer size and how
 * often progress is reported. The target is replaced only by renaming a whole download onto it.
 */
package com.ObviLix.sansinternet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, in chunks whose progress goes to a DownloadListener.
 */
final class FileFetcher {

    interface DownloadListener {
        int getChunkSize();

        /**
         * Returns true when the download is to stop.
         */
        boolean reportProgress(long numBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Refuses, with an IOException, an HTTP error and a response whose content type is one of
     * unacceptableMimeTypes. A download stopped by the listener, or failed while reading or
     * writing the body, deletes the file it was writing and leaves the target as it was.
     */
    static void download(String url, File to, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Without an accept header, the connection's default Accept is sent.
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 200 passes; any other status, 206 or an unfollowed redirect included, throws
            // before a file is made.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off, so audio/mpeg; charset=x is compared as audio/mpeg, with
                // case ignored.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + url);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on
            // unchanged.
            listener.setTotalBytes(connection.getContentLength());
            byte[] chunk = new byte[listener.getChunkSize()];
            long total = 0;
            InputStream in = connection.getInputStream();
            // Written beside the target under a name of its own and moved there only when whole,
            // so no part is taken for the file, even while a stopped download still reads.
            File part = File.createTempFile("download", ".part", to.getAbsoluteFile().getParentFile());
            OutputStream out = new FileOutputStream(part);
            boolean whole = false;
            try {
                int filled;
                boolean stopped;
                // Each pass fills a whole chunk unless the stream ends, so a short chunk marks the
                // end. With a chunk size of 8192 and a 20000-byte body, progress is reported at
                // 8192, 16384 and 20000. With a 16384-byte body, a last empty pass reports 16384
                // again.
                do {
                    filled = 0;
                    int read;
                    while (filled < chunk.length && (read = in.read(chunk, filled, chunk.length - filled)) > 0) {
                        filled += read;
                    }
                    out.write(chunk, 0, filled);
                    total += filled;
                } while (!(stopped = listener.reportProgress(total)) && filled == chunk.length);
                // whole stays false when the listener stopped the download or an exception left
                // the loop.
                whole = !stopped;
            } finally {
                out.close();
                in.close();
                // A stopped or failed download deletes its part file here, before any exception
                // goes on to the caller.
                if (!whole) {
                    part.delete();
                }
            }
            // A failed rename throws, so a normal return always means the file is at the target.
            if (whole && !part.renameTo(to)) {
                part.delete();
                throw new IOException("Unable to move the download to " + to);
            }
        } finally {
            connection.disconnect();
        }
    }
}
