/*
 * Handles ACTION_SET_DOWNLOADED requests on a worker thread: it loads a cache map from the named
 * file, marks one key as downloaded at the given path, and saves the map back to the same file.
 * Each outcome goes out as a local broadcast (SAVED, ERROR or CANCELLED) carrying the request's
 * extras. onStartCommand runs on the main thread before each intent is queued. From Android O it
 * puts the service in the foreground with a notification, and for ACTION_CANCEL it signals the
 * current worker. The worker field holds the Cancellable for the running load or save, and is
 * shared between onHandleIntent, onStartCommand and onDestroy.
 */
package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Local broadcast actions for the three outcomes. Each carries the handled intent's extras, so
     * a receiver can match the reply to its request.
     */
    private static final String BROADCAST_SAVED        = "com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR        = "com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED    = "com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * CANCEL takes effect in onStartCommand, before the intent waits in the queue behind the
     * running work.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev22199.app756175.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL         = "com.ixlerel.dev22199.app756175.AudioCacheUpdater.action.CANCEL";
    
    /**
     * All three extras must be non-empty for ACTION_SET_DOWNLOADED; otherwise an ERROR broadcast
     * is sent and nothing is loaded or saved.
     */
    private static final String EXTRA_FILENAME        = "com.ixlerel.dev22199.app756175.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY             = "com.ixlerel.dev22199.app756175.extra.KEY";
    private static final String EXTRA_PATH            = "com.ixlerel.dev22199.app756175.extra.PATH";

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True while startForeground is in effect, so the cleanup paths know whether to call
     * stopForeground.
     */
    private boolean foreground = false;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Cancel handle of the load or save in progress, or null. It is set on the worker thread and
     * read from onStartCommand and onDestroy.
     */
    private Cancellable worker;
    
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras, when there is a request, into a CANCELLED broadcast.
     * sendErrorBroadcast below differs only in its action.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            broadcastIntent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            broadcastIntent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every outcome path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The same O check gates the notification
        // in onStartCommand, and onCreate runs first, so the channel exists before it is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            nm.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running when the service is torn down.
        if (this.worker != null) {
            this.worker.cancel();
            this.worker = null;
        }
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Labelled block, so any failed or cancelled step can break straight to the foreground
        // cleanup at the end.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handle;
                }
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handle;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() <= 0) {
                    sendErrorBroadcast(intent);
                    break handle;
                }
                // A fresh map for each request. It is filled from the file, updated for one key,
                // then written back.
                AudioCacheMap audioCacheMap = new AudioCacheMap();
                final Cancellable loadSignal = new CancelSignal();
                // Published before the load starts, so a CANCEL arriving during the load can reach
                // it.
                this.worker = loadSignal;
                try {
                    audioCacheMap.load(this, filename, loadSignal);
                    // A cancelled load replies CANCELLED and skips the update, so a partly read
                    // map is not saved.
                    if (loadSignal.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        this.worker = null;
                        break handle;
                    } else {
                        this.worker = null;
                    }
                } catch (FileNotFoundException e) {
                    // it's ok if we get here.. it means we never cached this before
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(intent);
                    this.worker = null;
                    break handle;
                }
                // Reached after a full load, or when the file does not exist yet. Either way the
                // key gets its path, is marked available and is set to DOWNLOADED.
                audioCacheMap.setPath(key, path);
                audioCacheMap.setAvailable(key, true);

                audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                if (filename != null && filename.length() > 0) {
                    // A separate signal for the save, so a cancel sent while saving stops this
                    // step.
                    final Cancellable saveSignal = new CancelSignal();
                    this.worker = saveSignal;
                    try {
                        audioCacheMap.save(this, filename, saveSignal);
                        if (saveSignal.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            break handle;
                        } else {
                            this.worker = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendErrorBroadcast(intent);
                        break handle;
                    }
                }
                // SAVED is sent only after a save that finished with no cancel and no error.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // pass back the extras
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    broadcastIntent.putExtras(extras);
                }
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        // Runs after every intent, whether it was handled or not, so the notification from
        // onStartCommand does not outlive the work.
        if (this.foreground) {
            stopForeground(true);
            this.foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From O, every non-null start goes to the foreground, including CANCEL starts, which
            // leave it again just below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                this.foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // The cancel reaches the worker at once here. The queued CANCEL intent later does
            // nothing in onHandleIntent.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (this.worker != null) {
                    this.worker.cancel();
                }
                stopForeground(true);
                this.foreground = false;
                stopSelf();
            }
        }
        // The IntentService base queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
