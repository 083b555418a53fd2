package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, on the
 * IntentService's worker thread and in the foreground, and answers with SAVED, CANCELLED or
 * ERROR, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED     = "com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR     = "com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME      = "com.ixlerel.dev22199.app756175.extra.FILENAME";

    /**
     * The save in progress; cancelled when the service is destroyed.
     */
    private volatile Cancellable worker;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once. The "audio_cache"
        // channel is made by AudioCacheService, which starts this service.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        // Must come soon after startForegroundService, before the intent is queued, or the system
        // stops the app.
        startForeground(R.id.audio_cache_save_notification, notification);
        // Queues the intent for the worker thread; the service stops itself once the queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (this.worker != null) {
            this.worker.cancel();
        }
        // true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when nothing is registered under that name; the answer is then ERROR and the file
        // is untouched.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
        // ERROR is the default, covering both a missing map and a failed write.
        String result = BROADCAST_ERROR;
        if (audioCacheMap != null) {
            Cancellable signal = new CancelSignal();
            this.worker = signal;
            try {
                audioCacheMap.save(this, fileName, signal);
                // A cancelled save returns normally, so only the signal tells it apart from a
                // finished one.
                result = signal.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.worker = null;
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is carried, unlike the loader's reply.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
