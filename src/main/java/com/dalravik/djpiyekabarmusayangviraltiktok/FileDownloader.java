/*
 * Downloads one URL to a file for each start request on the IntentService worker thread, and
 * reports each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * that carries the requester's extras. onStartCommand sees each non-null intent first: it records
 * ordinary requests in the queued map, and for CANCEL intents it stops the running download or
 * flags matching queued requests. onHandleIntent later takes each request, reads its cancel flag
 * and calls downloadFile, which holds a Wi-Fi lock while DownloadUtils.download streams the data
 * and ProgressListener turns its callbacks into progress broadcasts. The fields fromUri,
 * timestamp, cancelled and progressListener describe the request in flight and are shared between
 * the main thread and the worker.
 */
package com.dalravik.djpiyekabarmusayangviraltiktok;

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
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {

    /**
     * These identify the request in flight, so that a cancel arriving on the main thread can be
     * matched against it; the worker writes them inside synchronized(this).
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Reset for each request in onHandleIntent, and set by a matching cancel or by onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; a cancel or onDestroy sets its stopped flag, after which
     * onProgress returns true.
     */
    ProgressListener progressListener;
    /**
     * The requests queued for the worker, each with whether a cancel has named it. Guarded by this,
     * as onStartCommand is, so that a cancel sees each request either queued or running.
     */
    private final Map<Intent, Boolean> queued = new HashMap<Intent, Boolean>();

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here and used by every broadcast helper.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If a download is running, its next progress callback sees stopped, and if it returns,
        // onHandleIntent reports CANCELLED rather than DOWNLOADED.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.stopped = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so that the start ids stay in order.
        if ("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // This uses the same monitor as the synchronized onStartCommand, so a cancel either flags
        // this intent in queued before it is removed here or finds fromUri and timestamp already
        // set to it.
        synchronized (this) {
            this.fromUri = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI");
            // A missing TIMESTAMP reads as 0, which matches any cancel for the same URI.
            this.timestamp = intent.getLongExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TIMESTAMP", 0);
            // The cancelled flag belongs to this request: set where a cancel named it while queued.
            this.cancelled = Boolean.TRUE.equals(this.queued.remove(intent));
        }
        String toPath = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so a request without it replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.OVERWRITE", true);

        if (this.fromUri != null && toPath != null) {
            // A request flagged while queued skips the download, leaves outputFile null and
            // reaches the CANCELLED branch.
            File outputFile = this.cancelled ? null : this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked again after the download, because a cancel can arrive mid-transfer, and it
            // then wins even if a file was returned; a null result without a cancel has already
            // been reported as ERROR inside downloadFile, so nothing more is sent.
            if (this.cancelled) {
                this.broadcastCancelled(this.fromUri, intent);
            } else if (outputFile != null) {
                this.broadcastDownloaded(this.fromUri, outputFile.getAbsolutePath(), intent);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; fromUri in this broadcast may be null.
            this.broadcastError(this.fromUri, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target file, then downloads into it unless it exists and overwrite is false, in
     * which case the existing file is returned untouched and onHandleIntent reports it as
     * downloaded. Returns null after an IOException, which it has already broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {

        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);
            // A directory target gets a name guessed from the URL, so a URI ending in /song.mp3 is
            // saved as song.mp3 inside that directory.
            if (outputFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // Nothing catches this here or in onHandleIntent, so it leaves the service
                    // with no broadcast for the request.
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }

                outputFile = new File(outputFile, filename);
            }

            if (overwrite || !outputFile.exists()) {

                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the lock
                        // no matter how acquire went.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    String savedPath = outputFile.getAbsolutePath();
                    // DOWNLOADING goes out before any bytes arrive and carries the resolved
                    // absolute path, not the requested toPath.
                    this.broadcastDownloading(fromUri, savedPath, sourceIntent);

                    // Each download gets a new listener with its own copy of the request intent,
                    // so PROGRESS broadcasts carry the request's extras; storing it in the field
                    // lets a cancel reach it.
                    this.progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                    DownloadUtils.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, this.progressListener);

                    return outputFile;

                } catch (IOException ex) {
                    ex.printStackTrace();

                    this.broadcastError(fromUri, ex.getMessage(), sourceIntent);
                } finally {
                    // isHeld covers the case where acquire threw, so release is only called on a
                    // lock that is held.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return outputFile;
            }
        }

        return null;
    }

    /**
     * The broadcast helpers start from an empty intent, copy the requester's extras, and then put
     * FROM_URI and TO_PATH last, so these values override whatever the request carried under the
     * same keys.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }

        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }

        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", fromUri);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE comes from a string resource or from an IOException message, which may be
     * null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }

        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.ERROR_MESSAGE", errorMessage);

        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TIMESTAMP", 0);

                // A cancel without FROM_URI stops whatever is running, while one with a URI stops
                // it only if matches agrees; for the same URI, a cancel stamped 300 stops a
                // download stamped 200 but not one stamped 400.
                if (fromUri == null || matches(fromUri, timestamp, this.fromUri, this.timestamp)) {

                    this.cancelled = true;
                    if (this.progressListener != null)
                        this.progressListener.stopped = true;

                    // Reported with the running request's URI and the cancel intent's extras.
                    this.broadcastCancelled(this.fromUri, intent);
                }

                // A queued request that it names ends in CANCELLED, without a download, when its
                // turn comes; the requests behind a stopped download still run.
                for (Map.Entry<Intent, Boolean> request : this.queued.entrySet()) {
                    // matches rejects a null or empty cancel URI, so a cancel without FROM_URI
                    // flags no queued request.
                    if (matches(fromUri, timestamp, request.getKey().getStringExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI"),
                            request.getKey().getLongExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TIMESTAMP", 0))) {
                        request.setValue(true);
                    }
                }
            } else {
                // Stored as not cancelled until a later cancel names it; onHandleIntent removes
                // the entry when the request's turn comes.
                this.queued.put(intent, false);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Whether a cancel for cancelUri names the request for uri. A zero timestamp on either side
     * matches any cancel. Otherwise the cancel must not be older than the request, so a cancel
     * stamped 100 leaves a download stamped 200 running.
     */
    private static boolean matches(String cancelUri, long cancelTimestamp, String uri, long timestamp) {
        return cancelUri != null && cancelUri.length() > 0 && cancelUri.equals(uri)
                && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
    }

    /**
     * Connects one download's DownloadUtils callbacks to PROGRESS broadcasts and carries the stop
     * signal back to the caller through onProgress.
     */
    final class ProgressListener implements DownloadUtils.ProgressCallback {

        private String fromUri;
        boolean stopped;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public boolean onProgress(long respBytes) {
            // Once stopped, no more PROGRESS broadcasts are sent, and the caller gets true from
            // then on.
            if (!this.stopped) {
                FileDownloader.this.broadcastProgress(this.fromUri, respBytes, this.totalBytes, this.originalIntent);
            }

            return this.stopped;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * With totalBytes of 100 MiB the buffer is 5 MiB; with 10 MiB, 5% is 512 KiB, so the 2 MiB
         * floor applies, as it also does while totalBytes is still 0 before setTotalBytes.
         */
        @Override
        public int getBufferSize() {
            // We want to update the UI in 20 increments
            // Current buffer size is 5%
            // We also don't want to use buffers smaller than 2MB
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    /**
     * TOTAL_BYTES is 0 if setTotalBytes was never called for this download.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djpiyekabarmusayangviraltiktok.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.dalravik.djpiyekabarmusayangviraltiktok.extra.TOTAL_BYTES", totalBytes);

        this.broadcastManager.sendBroadcast(intent);
    }
}
