/*
 * Downloads one URL per queued intent into a file or directory and reports each stage as a local
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) that carries the request's own
 * extras. Cancel intents are read in onStartCommand on the main thread as soon as they arrive. A
 * cancel for the running URI sets volatile flags, which the progress listener and onHandleIntent
 * check on the worker thread. A cancel for any other URI is stored in queuedCancels and checked
 * when that request reaches the front of the queue.
 */
package net.mivorio.dev341420.app396730;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * Listener of the latest download; onStartCommand and onDestroy set its flag so the transfer
     * in progress sees the cancel.
     */
    ProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Set by a matching cancel or by onDestroy, and reset at the start of each handled request.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the current request, 0 when absent; cancels older than it are ignored.
     */
    private volatile long timestamp;
    /**
     * URI of the current request, kept after it ends, which cancels are matched against.
     */
    private volatile String downloadUrl;
    /** Cancel times of URIs cancelled while still queued, checked when their download starts. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * Created anew for each download; it turns progress callbacks into PROGRESS broadcasts and
     * returns whether that download was cancelled.
     */
    final class ProgressListener implements FileDownloadTask.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // After a cancel no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MiB; with 104,857,600 bytes this gives
            // 5,242,880, and with 10 MiB (or an unknown total of 0) it gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs before the intent is queued, so a cancel takes effect at once rather than waiting
     * behind the download it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev341420.app396730.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
                long cancelTime = intent.getLongExtra("net.mivorio.dev341420.app396730.extra.TIMESTAMP", 0L);

                // A zero time on either side skips the check; a cancel at 1000 against a download
                // stamped 1500 is ignored, while one at 2000 or 0 applies.
                boolean validTimestamp = true;
                // if the cancel request is older than the current download, don't cancel
                if (cancelTime != 0L && timestamp != 0L && cancelTime < timestamp) {
                    validTimestamp = false;
                }

                // A null URI cancels whatever is running, and an empty one cancels nothing; a
                // matching URI with a stale time falls through and is stored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && validTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // onHandleIntent sends CANCELLED when the download stops; the queued
                    // requests still run.
                } else if (fromUri.length() > 0) {
                    // Only the latest cancel time per URI is kept, and a stored time of 0 later
                    // cancels only a request whose own time is 0 or less.
                    queuedCancels.put(fromUri, cancelTime);
                }
            }
        }

        // Cancel intents are queued here as well, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were fully handled in onStartCommand.
        if ("net.mivorio.dev341420.app396730.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        // Published before the download starts, so onStartCommand can match cancels against this
        // request.
        downloadUrl = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev341420.app396730.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev341420.app396730.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev341420.app396730.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev341420.app396730.extra.OVERWRITE", true);

        // Sends ERROR, whose FROM_URI may itself be null.
        if (downloadUrl == null || toPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Removing the entry makes a queued cancel apply at most once; with a cancel at 2000, a
        // request stamped 1500 is cancelled and one stamped 2500 runs.
        Long cancelTime = queuedCancels.remove(downloadUrl);
        if (cancelTime != null && cancelTime >= timestamp) {
            broadcastCancelled(downloadUrl, intent);
            return;
        }

        // Null here means ERROR was already sent; an IllegalArgumentException from an underivable
        // file name is not caught by this method.
        File resultingFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancelled download sends CANCELLED instead of
        // DOWNLOADED and leaves no file, even when the cancel came before its progress listener.
        if (cancelled) {
            if (resultingFile != null) resultingFile.delete();
            broadcastCancelled(downloadUrl, intent);
            return;
        }

        // An existing file kept because overwrite is false is reported here as DOWNLOADED too,
        // without a DOWNLOADING broadcast first.
        if (resultingFile != null) {
            broadcastDownloaded(downloadUrl, resultingFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock for the blocking transfer, and returns the
     * file, or null after broadcasting ERROR on an IOException.
     */
    private File downloadFile(String downloadUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (downloadUrl == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        // handle the case that they just want to specify a directory, and we figure out the filename for them
        if (file.isDirectory()) {
            // Builds the name from the URL alone, since no content disposition or MIME type is
            // passed.
            String filename  = URLUtil.guessFileName(downloadUrl, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // if they don't want to overwrite, check if the file exists and return if it does
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            if (wifiLock != null) {
                // With reference counting off, a single release frees the lock however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be acquired, the download still goes ahead without it.
                    e.printStackTrace();
                }
            }

            broadcastDownloading(downloadUrl, file.getAbsolutePath(), originalIntent);

            // The listener gets a copy of the request intent to build its PROGRESS broadcasts.
            progressListener = new ProgressListener(downloadUrl, new Intent(originalIntent));
            FileDownloadTask.download(downloadUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(downloadUrl, e.getMessage(), originalIntent);
        } finally {
            // Runs after both success and failure, so the lock is never held past this download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            // Request extras are copied first, so the FROM_URI and TO_PATH written below replace
            // the copied values.
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", fromUri);
        // Here TO_PATH is the resolved absolute file, which may differ from the directory that was
        // requested.
        intent.putExtra("net.mivorio.dev341420.app396730.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", fromUri);
        // May be null, because it comes from the exception message.
        intent.putExtra("net.mivorio.dev341420.app396730.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev341420.app396730.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("net.mivorio.dev341420.app396730.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev341420.app396730.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }
}
