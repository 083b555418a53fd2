/*
 * IntentService that downloads one file per queued request to a path, and reports each stage as a
 * local broadcast that carries the request's extras. Requests run one at a time on the worker
 * thread in onHandleIntent, while cancel requests are handled at once in onStartCommand on the
 * main thread. The two threads share the volatile cancelled, fileUrl and timestamp fields and the
 * current ProgressReporter. A request gets DOWNLOADING, then PROGRESS, then CANCELLED, DOWNLOADED
 * or ERROR.
 */
package com.ixlerel.dev22199.app756175;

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

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, so it is ready before any request is handled or any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and read from the main thread when a cancel arrives, so the
     * running download's reporter can be flagged.
     */
    ProgressReporter progressListener;
    private volatile boolean cancelled;
    private volatile String fileUrl;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which request a response belongs
        // to.
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the in-flight reporter, so a download still running sees the
        // cancellation.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on cancel requests, and this queued copy has no work
        // left.
        if ("com.ixlerel.dev22199.app756175.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fileUrl = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev22199.app756175.extra.TIMESTAMP", 0);
        String savePath = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.ixlerel.dev22199.app756175.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.OVERWRITE", true);
        if (fileUrl == null || savePath == null) {
            broadcastError(fileUrl, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fileUrl, savePath, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a file that finished downloading after a cancel
            // still reports CANCELLED. A null file means ERROR was already sent.
            if (cancelled)
                broadcastCancelled(fileUrl, intent);
            else if (file != null)
                broadcastDownloaded(fileUrl, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev22199.app756175.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.ixlerel.dev22199.app756175.extra.TIMESTAMP", 0);
                // A cancel stamped older than the running request is ignored. Zero on either side
                // always matches. For example, cancel stamp 100 against current 200 is skipped,
                // while 300 against 200, or 0 against 200, cancels.
                final boolean timestampMatches = !(timestamp != 0 && this.timestamp != 0
                        && timestamp < this.timestamp);
                // A null FROM_URI cancels whatever is running. An empty one cancels nothing. Any
                // other value must equal the current URL.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(fileUrl) && timestampMatches)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fileUrl, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed to the base class, so they are queued and later ignored
        // by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String fromUri, String toPath,
                                     Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private File downloadFile(String fromUri, String savePath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && savePath != null) {
            file = new File(savePath);
            // A directory path gets the file name guessed from the URL appended to it.
            if (file.isDirectory()) {
                // derive the file name from the download URL
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(
                            this.getString(R.string.unable_to_determine_filename));
                file = new File(file, fileName);
            }
            // With overwrite off, an existing file is returned without downloading, and
            // onHandleIntent then reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String path = file.getAbsolutePath();
                Intent localIntent = new Intent();
                localIntent.setAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.DOWNLOADING");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    localIntent.putExtras(intent.getExtras());
                localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(localIntent);
                // The reporter gets a copy of the request intent, and it becomes the object a
                // cancel in onStartCommand can flag.
                progressListener = new ProgressReporter(fromUri, new Intent(intent));
                Downloader.download(fromUri, file,
                        acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
            	e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
                // Null tells onHandleIntent that ERROR has already been broadcast and nothing more
                // should be sent.
                file = null;
            } finally {
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return file;
    }

    final class ProgressReporter implements Downloader.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // This is 5% of the total size, but never less than 2097152. A 100000000-byte file
            // gives 5000000. A 10000000-byte file gives 500000, so 2097152 is used. Before
            // setTotalBytes runs, totalBytes is 0, which also gives 2097152.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS broadcast is sent once cancelled, so receivers do not get updates after
            // the cancel.
            if (!cancelled) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.PROGRESS");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    localIntent.putExtras(intent.getExtras());
                localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PROGRESS_BYTES", progressBytes);
                localIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(localIntent);
            }
            // Returns the cancel flag to the caller on every progress step.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
