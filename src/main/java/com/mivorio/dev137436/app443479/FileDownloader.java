/*
 * Downloads one URL per queued intent into a file or directory, and reports each stage as a
 * broadcast keyed by the source URL: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand handles CANCEL intents at once on the main thread. onHandleIntent runs download
 * jobs one at a time on the worker thread and passes them to downloadFile, which holds a Wi-Fi
 * lock around Helpers.openHttp and Helpers.downloadFile. Cancelling works through shared volatile
 * flags: the main thread sets them, and the worker's ProgressReporter returns them from each
 * progress callback.
 */
package com.mivorio.dev137436.app443479;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Replaced with a fresh reporter at the start of every download, and null until the first one
     * starts, so writers check for null before setting its cancelled flag.
     */
    volatile ProgressReporter progressListener;
    /**
     * Written by the worker for each job and read by CANCEL handling on the main thread to decide
     * whether a cancel targets the running download.
     */
    private volatile String currentUrl;
    private volatile boolean cancelRequested;

    @Override
    public void onDestroy()
    {
        // Destroying the service raises both cancel flags, so a transfer still in progress sees
        // the cancel at its next progress callback.
        cancelRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app443479.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.FROM_URI");
                // A CANCEL with no FROM_URI extra cancels whatever is running. One whose URL
                // equals currentUrl cancels only that download. An empty or different URL falls
                // through to the queue.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl))) {
                    cancelRequested = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUrl);
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }
        // Every other intent, including an unmatched CANCEL, is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL that matched no download reaches the queue too; it is no download job.
        if ("com.mivorio.dev137436.app443479.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        currentUrl = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app443479.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app443479.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a download replaces an existing file unless the sender
        // passes false.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app443479.extra.OVERWRITE", true);

        // Both the source URL and the target path are required. Without them an ERROR is sent,
        // with a possibly null URL.
        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableTypes, overwrite);
        // A cancel takes precedence over the result: even a returned file is reported as
        // CANCELLED. When the result is null, an ERROR has already been broadcast, so nothing more
        // is sent.
        if (cancelRequested) {
            broadcastCancelled(currentUrl);
        } else if (downloadedFile != null) {
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app443479.extra.AUTOPLAY", false);
            broadcastDownloaded(currentUrl, downloadedFile.getAbsolutePath(), autoplay);
        }
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableTypes, final boolean overwrite) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);

        // The target is a directory, so guess the filename from the URL.
        if (file.isDirectory()) {
            // For example, a directory target with a URL ending in "/music/song.mp3" becomes the
            // file "song.mp3" inside that directory.
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // An existing file is returned unchanged without any network access, so the caller reports
        // it as DOWNLOADED.
        if (!overwrite && file.exists()) return file;

        final WifiManager.WifiLock wl = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // With reference counting off, a single release frees the lock however often it
                // was acquired.
                wl.setReferenceCounted(false);
                try {
                    // Failing to acquire the lock is only logged; the download goes ahead without
                    // it.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, file.getAbsolutePath());

            // A new reporter is created per download so its byte count starts at zero and it
            // carries this job's URL.
            progressListener = new ProgressReporter(fromUri);

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            final HttpURLConnection urlConnection = Helpers.openHttp(fromUri, acceptHeader, null,
                    30000, 60000);
            if (urlConnection != null) {
                // Verify the mime type is acceptable if mime types were given.
                if (unacceptableTypes != null
                        && Helpers.hasUnacceptableContentType(urlConnection, unacceptableTypes)) {
                    // Unacceptable mime type.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                // The reporter is the download's callback, receiving byte counts and deciding
                // through its return value whether to cancel.
                Helpers.downloadFile(urlConnection, file, progressListener);
            }
        }
        catch (IOException e) {
            // Every IOException, including the FileNotFoundException for an unacceptable content
            // type, becomes an ERROR broadcast carrying the exception's message, and a null
            // result.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // The release sits in finally so the lock is freed on success, on error and on
            // unchecked exceptions alike.
            if (wl != null && wl.isHeld()) wl.release();
        }
        return file;
    }

    /**
     * Bridges Helpers' progress callbacks to PROGRESS broadcasts. It sums the bytes written and
     * returns true from onProgress once a cancel has been requested.
     */
    private final class ProgressReporter implements Helpers.ProgressListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(final String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(final long progress) {
            // A cancel that came before this reporter was assigned is seen through cancelRequested.
            cancelled |= cancelRequested;
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes);
            }
            // Once cancelled, no further PROGRESS broadcasts are sent, and every later call keeps
            // returning true because the flag is only ever OR-ed.
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long bytes) {
            // Keeps a running sum, so after writes of 4096 and 1024 bytes totalBytes is 5120.
            totalBytes += bytes;
        }
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.DOWNLOADING");
        // Every broadcast here carries CATEGORY_DEFAULT, so only receivers whose filters list that
        // category match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, final long bytesProgress, final long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.PROGRESS_BYTES", bytesProgress);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app443479.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app443479.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
