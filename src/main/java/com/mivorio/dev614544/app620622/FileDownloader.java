/*
 * Downloads one URL at a time into a local file on the IntentService worker thread. Each stage is
 * reported as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED), and each
 * broadcast carries the extras of the request intent. onHandleIntent reads the request and calls
 * downloadFile, which holds a Wi-Fi lock, opens the connection through HttpHelper and streams the
 * data to disk through a ProgressListener. Cancel requests are acted on in onStartCommand on the
 * main thread by setting volatile flags that the worker and the listener read. downloadUri and
 * timestamp identify the running download so a cancel can be matched against it.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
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
    /**
     * Set in onCreate, before any intent is handled; every broadcast in this class goes through
     * it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Source of the running download, written by the worker and read by onStartCommand to match
     * cancel requests.
     */
    private volatile String downloadUri;
    /**
     * Reset at the start of each download and set by a matching cancel or by onDestroy; checked
     * once downloadFile returns.
     */
    private volatile boolean cancelRequested;
    /**
     * Request time of the running download; 0 means none was given, which turns off the age check
     * on cancels.
     */
    private volatile long timestamp;
    /**
     * Replaced for each download so that a cancel can also flag a transfer already in progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer as cancelled, so the worker reports a cancel instead of a
        // completed download.
        cancelRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so there is nothing left to do
        // when they come off the queue.
        if ("com.mivorio.dev614544.app620622.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        downloadUri = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.FROM_URI");
        // A cancel ends only the download it matched; the ones queued behind it still run.
        cancelRequested = false;
        timestamp = intent.getLongExtra("com.mivorio.dev614544.app620622.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev614544.app620622.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing destination is replaced unless the sender asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614544.app620622.extra.OVERWRITE", true);
        // A request without a source or destination fails at once with an ERROR broadcast, whose
        // FROM_URI may itself be null.
        if (downloadUri == null || toPath == null) {
            sendError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File localFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes priority over the result, so a cancelled download never reports
        // DOWNLOADED. If the download also failed, an ERROR broadcast has already gone out before
        // this CANCELLED one.
        if (cancelRequested) {
            sendCancelled(downloadUri, intent);
            return;
        }
        // A null file means downloadFile already sent an ERROR broadcast, so nothing more is sent
        // here.
        if (localFile != null) {
            String fromUri = downloadUri;
            String localPath = localFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The request extras are copied first so that the FROM_URI and TO_PATH put after
                // them override the sent values. TO_PATH becomes the resolved absolute file path.
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.mivorio.dev614544.app620622.extra.TO_PATH", localPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent is delivered, so a cancel takes effect
        // while the worker is still busy instead of waiting its turn in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev614544.app620622.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev614544.app620622.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean timestampOk = true;
                // Example: a cancel stamped 100 against a running download stamped 200 is stale
                // and ignored. If either stamp is 0 the check passes.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timestampOk = false;
                }
                // && binds tighter than ||. A cancel without a URI stops whatever is running,
                // whatever its timestamp. A cancel with a URI must be non-empty, equal the running
                // URI and pass the timestamp check.
                if (uri == null || uri.length() > 0 && uri.equals(downloadUri) && timestampOk) {
                    cancelRequested = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent drops it when it comes off the
        // queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Error and cancel broadcasts copy the request extras, when there are any, so receivers can
     * tell which request they belong to.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns HttpHelper progress callbacks into PROGRESS broadcasts for one download and hands the
     * cancel flag back on every callback.
     */
    private final class ProgressListener implements HttpHelper.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk size is 5% of the total, with a floor of 2 MiB. 100 MiB gives 5 MiB; 10
            // MiB gives 0.5 MiB, which is raised to 2 MiB; before setTotalBytes is called it stays
            // at 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once the download is cancelled, no more PROGRESS broadcasts go out, and the returned
            // true tells the caller about the cancel.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    /**
     * Resolves the destination, then downloads into it. Returns the file on success, or null after
     * an ERROR broadcast. Only IOException becomes a broadcast; other exceptions leave the method.
     */
    private File downloadFile(String sourceUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteDestination, Intent originalIntent) {
        if (sourceUri == null || toPath == null) {
            return null;
        }
        File newFile = new File(toPath);
        File destFile;
        // When toPath is a directory, the file name is guessed from the URL; for example, a URL
        // ending in /a/report.pdf is saved as toPath/report.pdf.
        if (newFile.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(newFile, filename);
        }
        else {
            destFile = newFile;
        }
        // An existing file that must not be overwritten counts as done. It is returned without any
        // network access or DOWNLOADING broadcast.
        if (!overwriteDestination && destFile.exists()) {
            return destFile;
        }
        boolean success = false;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Keep Wi-Fi awake while the download runs
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException exc) {
                    exc.printStackTrace(); // Simply log unsupported functionality
                }
            }
            String fromUri = sourceUri;
            String localPath = destFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TO_PATH", localPath);
            broadcastManager.sendBroadcast(intent);
            // A fresh listener is created for each download and stored in the field before the
            // transfer starts, so cancels can reach it. It gets its own copy of the request
            // intent.
            progressListener = new ProgressListener(sourceUri, new Intent(originalIntent));
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = HttpHelper.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                // A response whose content type matches the unacceptable list is rejected before
                // any bytes are written. It is raised as an IOException so that it becomes an
                // ERROR broadcast.
                if (unacceptableMimeTypes != null && HttpHelper.matchesContentType(conn, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.downloadToFile(conn, destFile, progressListener);
            }
            else {
                throw new IOException("Unable to open connection.");
            }
            // Reached only when downloadToFile returns without throwing.
            success = true;
        }
        catch (IOException exc) {
            exc.printStackTrace();
            sendError(sourceUri, exc.getMessage(), originalIntent);
        }
        finally {
            // Runs on every exit path, including exceptions that are not caught here.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return success ? destFile : null;
    }
}
