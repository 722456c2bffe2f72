/*
 * Downloads a URI to a local file on the IntentService worker thread and reports each stage as a
 * local broadcast that repeats the request's extras. onHandleIntent reads the request and calls
 * downloadFile, which resolves the target path, holds a Wi-Fi lock and hands off to FileFetcher
 * with a ProgressListener that sends PROGRESS broadcasts. Cancellation comes in through
 * onStartCommand on the main thread, before the intent is queued. It sets volatile flags on the
 * service and on the current listener, and the worker checks those flags. onDestroy sets the same
 * flags.
 */
package com.ObviLix.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the download being handled, written by the worker thread and read by
     * onStartCommand on the main thread to match cancel requests.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Checked by onHandleIntent after downloadFile returns, to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download and package-private so both cancel paths can flag it.
     */
    volatile ProgressListener progressListener;

    /**
     * Set in onCreate; every broadcast helper uses it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is given to the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so an ongoing fetch is told to stop at
        // its next progress report.
        this.cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand and is no download.
        if ("com.ObviLix.sansinternet.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields so that later cancel requests can be matched; a missing timestamp
        // becomes 0, which turns off the age check.
        this.downloadUri = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.ObviLix.sansinternet.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.ObviLix.sansinternet.extra.TO_PATH");

        final String acceptHeader = intent.getStringExtra("com.ObviLix.sansinternet.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ObviLix.sansinternet.extra.UNACCEPTABLE_MIME_TYPES");

        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.ObviLix.sansinternet.extra.OVERWRITE", true);

        // A missing source or destination is reported as ERROR with whatever URI was given,
        // possibly null.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A null file without cancellation means downloadFile caught an IOException and has
            // already broadcast ERROR, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (file != null) {
                broadcastDownloaded(downloadUri, file.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Returns the file on success, or at once when it exists and overwrite is false. Returns null
     * after an IOException, which it has already broadcast. A directory toPath gets a filename
     * guessed from the URI.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                /* We need to work out a filename for this file */
                final String mimeType = null;
                final String contentDisposition = null;

                /* Try guessing it */
                String filename = URLUtil.guessFileName(fromUri, contentDisposition, mimeType);

                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                else
                {
                    file = new File(file, filename);
                }
            }

            // An existing file is returned with no network access and no DOWNLOADING broadcast,
            // yet onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && file.exists())
            {
                return file;
            }
            else
            {
                // A full Wi-Fi lock keeps the radio active for the transfer.
                WifiManager.WifiLock wifiLock = null;
                try {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees it no
                        // matter how often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If acquire fails, the error is logged and the download goes ahead
                            // without the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    final String actualToPath = file.getAbsolutePath();
                    // Sent with the resolved absolute path, which differs from TO_PATH when a
                    // directory was requested.
                    broadcastDownloading(fromUri, actualToPath, originalIntent);

                    // A fresh listener holding a copy of the request intent, stored in the field
                    // before the fetch starts so cancel paths can reach it.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                    // The file is returned once this call finishes, even when it finished through
                    // cancellation; onHandleIntent then tells the two cases apart.
                    FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                    return file;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), originalIntent);
                } finally {
                    // isHeld skips release when acquire failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Every broadcast helper starts from the request's extras and then sets FROM_URI and its own
     * keys over them, so receivers can match events to their request.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.ObviLix.sansinternet.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            downloadingIntent.putExtras(originalIntent.getExtras());
        }

        downloadingIntent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.ObviLix.sansinternet.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ObviLix.sansinternet.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            downloadedIntent.putExtras(originalIntent.getExtras());
        }

        downloadedIntent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.ObviLix.sansinternet.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * errorMessage can be null, for example from an IOException that has no message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ObviLix.sansinternet.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }

        errorIntent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.ObviLix.sansinternet.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * For a single download, this can run once from onStartCommand and once more from
     * onHandleIntent.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ObviLix.sansinternet.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }

        cancelledIntent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Runs on the main thread for every start, before queuing, which is how a CANCEL reaches a
     * download already running on the worker thread. Every intent, CANCEL included, is still
     * passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ObviLix.sansinternet.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ObviLix.sansinternet.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ObviLix.sansinternet.extra.TIMESTAMP", 0);

                boolean proceed = true;

                // A cancel request older than the current download does not apply to it
                if (timestamp != 0 && this.timestamp != 0) {
                    // Example: a download stamped 1000 is cancelled by a request stamped 1200 but
                    // not by one stamped 900; if either stamp is 0 the check is skipped.
                    proceed = timestamp >= this.timestamp;
                }

                // A null FROM_URI cancels whatever is running; otherwise the URI must be
                // non-empty, must equal the current download's URI and must pass the age check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && proceed)) {
                    this.cancelled = true;

                    if (this.progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Uses the current download's URI rather than the request's, so a cancel with
                    // a null URI still names what it stopped.
                    broadcastCancelled(this.downloadUri, intent);

                    this.stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileFetcher and the broadcasts for one download: it sizes progress chunks from the
     * total and turns each report into a PROGRESS broadcast until cancelled.
     */
    final class ProgressListener implements FileFetcher.DownloadListener {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, with 2097152 bytes as the minimum: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 gives 500,000, so 2097152 is used instead. A total of 0
            // also gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long numBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                final Intent progressIntent = new Intent();
                progressIntent.setAction("com.ObviLix.sansinternet.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }

                progressIntent.putExtra("com.ObviLix.sansinternet.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.ObviLix.sansinternet.extra.PROGRESS_BYTES", numBytes);
                progressIntent.putExtra("com.ObviLix.sansinternet.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(progressIntent);
            }
            // Passes the cancelled flag back to the fetcher on each report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
