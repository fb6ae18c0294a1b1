/*
 * Downloads a URI to a file path on the IntentService worker thread and reports through local
 * broadcasts: DOWNLOADING at start, PROGRESS from ProgressListener, then DOWNLOADED, ERROR or
 * CANCELLED. Cancel intents are handled on the main thread in onStartCommand, before queuing, by
 * setting the service's and the listener's cancelled flags; the listener's flag is what onProgress
 * returns to Downloader. The fromUri and timestamp fields record the running download so a cancel
 * can be matched against it. Each broadcast copies the request's extras and then overwrites
 * FROM_URI and the other result keys.
 */
package com.mivorio.dev661033.app1068312;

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
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
    /**
     * Replaced for each download in downloadFile; onDestroy and a matching cancel set its
     * cancelled flag.
     */
    ProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because it is written on the main thread (onStartCommand, onDestroy) and read on
     * the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Set by onHandleIntent when a download starts and read by onStartCommand to match a cancel to
     * it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so the listener's next onProgress returns true
        // to Downloader.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev661033.app1068312.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.mivorio.dev661033.app1068312.extra.TIMESTAMP", 0);

                    boolean validCancel = true;

                    // A download stamped 2000 and a cancel stamped 1500 make the cancel stale; a
                    // zero on either side skips the check.
                    if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                        // The requested download and the cancellation request both were created with a
                        // timestamp, and the cancellation was issued prior to the download request.
                        validCancel = false;
                    }

                    // && binds tighter than ||: a cancel without FROM_URI always cancels, even
                    // when stale; otherwise it needs a non-empty URI equal to the running one and
                    // a valid timestamp, so an empty URI never cancels.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && validCancel) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running download's URI, not the cancel's extra, with the
                        // cancel intent's extras copied in.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The base class still queues the intent, cancel ones included, which is why
        // onHandleIntent returns early for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Take action when the intent has been received
     * @param intent See {@link FileDownloader}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev661033.app1068312.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Parameters are required to proceed
        fromUri = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI");
        // 0 means no timestamp and disables the stale-cancel check above.
        timestamp = intent.getLongExtra("com.mivorio.dev661033.app1068312.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev661033.app1068312.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev661033.app1068312.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev661033.app1068312.extra.OVERWRITE", true);

        // A missing FROM_URI or TO_PATH ends the request with an ERROR broadcast and no download
        // attempt.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked first so a download ended by cancellation reports no DOWNLOADED, even if a
            // file was returned.
            if (cancelled) {
                // onStartCommand has broadcast CANCELLED already.
            } else if (downloadedFile != null) {
                final String fromUriFinal = fromUri;
                final String toPathFinal = downloadedFile.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Request extras are copied first so the explicit FROM_URI and the absolute
                    // TO_PATH put afterwards override them.
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", fromUriFinal);
                broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.TO_PATH", toPathFinal);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        }

    }

    /**
     * Attempt to download a file. If an I/O error occurs, it is logged and broadcast,
     * and null is returned.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent)
    {
        File returnFile = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target the file name is guessed from the URI; if none can be found
            // the IllegalArgumentException is not caught here, since the catch below takes only
            // IOException.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file with overwrite false is returned at once, with no DOWNLOADING
            // broadcast, and the caller then reports it as DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            WifiManager wifiManager = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so one release frees the lock; if acquire throws
                    // UnsupportedOperationException, the error is printed and the download goes on
                    // without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String toPathFinal = toFile.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.TO_PATH", toPathFinal);
                localBroadcastManager.sendBroadcast(broadcast);

                // Gets its own copy of the request intent, whose extras go into each PROGRESS
                // broadcast.
                progressListener = new ProgressListener(fromUri, new Intent(intent));

                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                // Reached only when download returns without an IOException.
                returnFile = toFile;

            } catch (IOException e) {
                e.printStackTrace();
                // The ERROR broadcast carries the exception message, and null is returned.
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Runs on every exit path; isHeld guards the case where acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return returnFile;
    }

    /**
     * Broadcast that the download was cancelled.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the file cannot be downloaded.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final class ProgressListener implements Downloader.DownloadProgressListener
    {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        /**
         * 100 MB total gives 5 MB; 10 MB gives 0.5 MB, so 2 MB is used; before setTotalBytes runs,
         * totalBytes is 0 and the result is 2 MB.
         */
        @Override
        public final int getChunkSize()
        {
            // 5% of the total size, but at least 2 MB
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes)
        {
            // Broadcasts only while not cancelled; the returned flag tells Downloader whether a
            // cancel was requested.
            if (!cancelled){
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev661033.app1068312.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.PROGRESS_BYTES", downloadedBytes);
                broadcast.putExtra("com.mivorio.dev661033.app1068312.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }
}
