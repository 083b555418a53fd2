package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map on the IntentService's worker thread,
 * registers the map with AudioCacheService under that name, and answers with LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR. The reply carries the request's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED         = "com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED      = "com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR          = "com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME           = "com.ixlerel.dev22199.app756175.extra.FILENAME";

    /**
     * The load in progress; cancelled when the service is destroyed.
     */
    private volatile Cancellable worker;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (this.worker != null) {
            this.worker.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A fresh map, so a cancelled or failing load never reaches a registered cache. Past the
        // default size the oldest entries go during loading, their files deleted with no listener
        // told.
        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        Cancellable signal = new CancelSignal();
        // Kept so that onDestroy can cancel this load.
        this.worker = signal;
        String result;
        try {
            audioCacheMap.load(this, fileName, signal);
            // A cancelled load leaves the map partial, so it is not registered.
            if (signal.isCancelled()) {
                result = BROADCAST_CANCELLED;
            } else {
                // registered before the reply, which makes AudioCacheService look it up
                AudioCacheService.registerCache(fileName, audioCacheMap);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass; a missing file gets its own answer
            // instead of ERROR.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        this.worker = null;
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
