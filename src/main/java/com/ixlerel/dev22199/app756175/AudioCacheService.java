/*
 * Keeps an in-memory map of downloaded audio entries for one live cache file and coordinates the
 * helper services that download files, save maps, load maps and update maps that are not live.
 * Callers start work through intents handled by onStartCommand or through the public methods. The
 * helpers report back through local broadcasts, which the four receivers registered in onCreate
 * turn into map state changes and AudioCache broadcasts for clients. The fields currentFileName,
 * savingFileName, loadingFileName and pendingFileName stop duplicate saves and loads and decide
 * which file a result belongs to. The static cacheMaps registry passes maps between components by
 * file name. Comparing lastChangeTime with lastSaveTime decides whether a save is needed.
 */
package com.ixlerel.dev22199.app756175;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this service through the ServiceBinder returned by onBind and use the AdLoader
 * methods below, such as hasItem, download and setCurrentFile.
 */
public class AudioCacheService extends Service implements AdLoader {
	/**
	 * Capacity argument given to every AudioCacheMap this service builds, whether directly at the
	 * field initializer or through defaultCacheSize().
	 */
	private static int DEFAULT_CACHE_SIZE = 1024;
	
	/**
	 * Name of the live cache file; empty until setCurrentFile switches to one. It fills in when
	 * LOAD_CACHE or SAVE_CACHE arrive without a name, and download() stamps it on each request as
	 * AUDIO_CACHE_FILENAME so the receivers can tell live downloads from others.
	 */
	private String currentFileName = "";
	/**
	 * File name of the save in progress; startSaver will not start a second save for the same
	 * name, and the saver receiver only acts on results whose name matches. It is null until
	 * onCreate sets it to "".
	 */
	private String savingFileName;
	/**
	 * File name of the load in progress, guarded the same way as savingFileName by startLoader and
	 * the loader receiver.
	 */
	private String loadingFileName;
	/**
	 * After the saver reports SAVED, CANCELLED or ERROR, a non-empty value here is handed to
	 * startLoader and then cleared.
	 */
	private String pendingFileName = "";
	/**
	 * Set to saveStartTime, not the finish time, when a save completes. Changes made while the
	 * save was running therefore still count as unsaved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private long saveStartTime;
	/**
	 * Incremented once per download started by download(), decremented by onDownloadFinished; the
	 * service leaves the foreground state when it falls to zero.
	 */
	private int foregroundCount;

	/**
	 * Uris whose download was started here or reported as DOWNLOADING; null instead of empty, see
	 * removePendingDownload.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Static registry of maps by cache file name, shared by every instance and kept when the
	 * service is destroyed. Created lazily by registerCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * When non-null, gets each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private AdLoader.CacheStatusCallback externalCallback;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Capacity used for maps created after startup, in onCreate and switchCache.
	 */
	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Attached to every map this service makes live. It turns a deletion result into a DELETED
	 * broadcast, or into an ERROR broadcast carrying the localized "unable to delete" message for
	 * the path.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String uri, String path, boolean isDeleted) {
			// call broadcast to notify clients about the event
			if (isDeleted) {
				AudioCacheService.this.broadcastDeleted(uri, path);
			} else {
				// UNABLE TO DELETE
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The live map. switchCache and mergeAndDeleteCache replace it and onDestroy sets it to null,
	 * which is why every public accessor checks for null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	
	/**
	 * Installed as the statusCallback of every map made live. Stamping lastChangeTime here is what
	 * makes hasPendingChanges true, so a later saveIfChanged writes the map out.
	 */
	private AdLoader.CacheStatusCallback statusListener = new AdLoader.CacheStatusCallback() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheState state) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			// send broadcast to receivers with the info
			Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlerel.dev22199.app756175.extra.STATUS", state.name());
			intent.putExtra("com.ixlerel.dev22199.app756175.extra.FILE", uri);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			// send callback to external listener
			if (externalCallback != null) {
				externalCallback.onStatusChanged(uri, state);
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Static directory shared by all maps; it must be set before any map works out its paths.
		AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
		// Notification channels exist from API 26 on. The id "audio_cache" must match the one used
		// in getNotificationBuilder, or download notifications would have no channel on those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, importance);
			// Configure the notification channel.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a null map or the shared AudioCacheMap.EMPTY map with a fresh one before the
		// callback is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusCallback = statusListener;
		// Each receiver is created and registered only once per instance; onDestroy unregisters it
		// and sets it to null again.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Reset to "" so the equality guards in startSaver and the saver receiver compare
				// against an empty name instead of null.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is returned on every bind.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Returning true asks the system to call onRebind instead of onBind when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// keep connection alive
		return true;
	}
	
	/**
	 * Dispatches on the intent action. START and SET_ITEM only make sure the service exists.
	 * DOWNLOAD, LOAD_CACHE, DELETE and SAVE_CACHE hand their extras to download, startLoader,
	 * deleteCache and saveCache.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixlerel.dev22199.app756175.AudioCache.action.START")) {
			// do nothing, this action is used to create the service instance if killed by OS
		} else if (action.equals("com.ixlerel.dev22199.app756175.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixlerel.dev22199.app756175.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.ixlerel.dev22199.app756175.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
			// An empty or missing FILENAME falls back to the live file name; if both are empty,
			// startLoader ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoader(fileName);
		} else if (action.equals("com.ixlerel.dev22199.app756175.AudioCache.action.DELETE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
			deleteCache(fileName);
		} else if (action.equals("com.ixlerel.dev22199.app756175.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped unless a status change has happened since
			// the last completed save started.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveCache(fileName);
			}
		}
		// START_NOT_STICKY: the system does not recreate the service with a null intent after
		// killing it, which the unguarded getAction() above depends on.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Unregisters the receivers first. Resetting savingFileName to "" also removes the
	 * duplicate-save guard, so the final saveIfChanged can start a save for the live name even if
	 * one was running.
	 */
	@Override
	public void onDestroy() {
		// stop receivers
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// save whatever is left in cache
		saveIfChanged();
		// The map may stay reachable through cacheMaps after this service is gone, so its
		// callbacks into this instance are removed.
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// check if we need to merge with current cache
					if (intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.MERGE_AND_DELETE", false)) {
						// mergeAndDeleteCache returns false when no map is registered under
						// fileName, and then no LOADED broadcast is sent.
						if (mergeAndDeleteCache(fileName)) {
							// update the time when the cache has last changed
							lastChangeTime = System.currentTimeMillis();
							// send broadcast info for the update
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// Since fileName is live, switchCache finds the map the loader registered
						// and merges the entries gathered during the load into it before making it
						// live.
						switchCache(fileName, true);
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
				// A missing file in merge mode is recorded so requestDelete will not ask for it
				// again.
				if (intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.MERGE_AND_DELETE", false)) {
					// cache file wasn't found
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev22199.app756175.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast; only a
				// failure of the tracked load is reported.
				if (!intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.MERGE_AND_DELETE", false)
						&& fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Example: change at 100, save started at 200, change at 250, SAVED arrives at
					// 300. lastSaveTime becomes 200, which is below 250, so hasPendingChanges
					// stays true.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FILENAME", fileName);
					// send broadcast
					AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					// load only if there is something pending
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					// load only if there is something pending
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev22199.app756175.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					// load only if there is something pending
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.PATH");
					// check for autoplay attribute
					if (intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								// A CanceledException means the PendingIntent's owner cancelled
								// it; autoplay is then just skipped.
								autoplay.send();
							} catch (PendingIntent.CanceledException ignored) {}
						}
					}
					// Releases one foreground count only for uris this service tracked, matching
					// the increment made when the download started.
					if (isPending(uri)) {
						removePendingDownload(uri);
						AudioCacheService.this.broadcastDownloaded(uri, path);
						onDownloadFinished();
					} else {
						// send regular downloaded broadcast
						AudioCacheService.this.broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.KEY");
				if (uri != null && uri.length() > 0 && isPending(uri)) {
					removePendingDownload(uri);
					onDownloadFinished();
				}
			} else if ("com.ixlerel.dev22199.app756175.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.KEY");
				if (uri != null && uri.length() > 0 && isPending(uri)) {
					removePendingDownload(uri);
					onDownloadFinished();
				}
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String intentOwnerFileName = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (intentOwnerFileName != null && intentOwnerFileName.equals(currentFileName));
			if ("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
				// Marks the uri pending even when another component started the download, so the
				// later finish or cancel is matched to it.
				if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
					String path = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH");
					// set the item's status
					cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
					addPending(uri);
					// send broadcast to receivers with the info
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH", path);
					AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.contains(uri)) {
						String path = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH");
						cache.setAvailable(uri, true);
						cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						// check for autoplay attribute
						if (intent.getBooleanExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException ignored) {}
							}
						}
						// Read before removePendingDownload clears the entry; after that,
						// isPending would always be false and the foreground count would never be
						// released.
						boolean isPending = isCurrent || isPending(uri);
						// remove from pending as soon as possible (don't wait for ready state)
						removePendingDownload(uri);
						// has to sent to propagate the info to clients
						AudioCacheService.this.broadcastDownloaded(uri, path);
						// decrease notification count only if notification was actually increased
						if (isPending) {
							onDownloadFinished();
						}
					}
					// if intent belongs to another cache file then tell this to the updater
					if (!isCurrent) {
						String path = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH");
						sendUpdaterRequest(intentOwnerFileName, uri, path, intent);
					}
				}
			}
			if ("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
					// Both values are cast to int for setProgress, which assumes sizes below 2
					// GiB. For example, 3,000,000,000 bytes casts to -1,294,967,296.
					long progressBytes = intent.getLongExtra("com.ixlerel.dev22199.app756175.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev22199.app756175.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH");
					String fileName;
					if (filePath != null) {
						fileName = fileNameOf(filePath);
					} else {
						fileName = "";
					}
					// update the download progress
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Reuses the startForeground notification id, so progress updates replace the
					// foreground notification instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
					// update status
					cache.setState(uri, CacheItem.CacheState.CANCELLED);
					// As with DOWNLOADED, the foreground count is released only for downloads this
					// service counted or tracked as pending.
					if (isCurrent || isPending(uri)) {
						// remove from pending
						removePendingDownload(uri);
						// decrease notification count
						onDownloadFinished();
					}
				}
			}
			if ("com.ixlerel.dev22199.app756175.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
					// update status
					cache.setState(uri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE");
					// A non-empty message is forwarded with the uri; otherwise broadcastError
					// sends a generic error with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FILE", uri);
						AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
					} else {
						// UNKNOWN ERROR
						broadcastError();
					}
					if (isCurrent || isPending(uri)) {
						// remove from pending
						removePendingDownload(uri);
						// decrease notification count
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	/**
	 * Registers the map under the file name before starting AudioCacheSaver, which looks the map
	 * up by that name. saveStartTime is taken before the start so only changes up to this moment
	 * count as saved.
	 */
	private void startSaver(String newFileName, AudioCacheMap activeCache) {
		if (newFileName != null && newFileName.length() > 0 && activeCache != null && !newFileName.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// register the map so the saver can pick it up
			registerCache(newFileName, activeCache);
			saverIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FILENAME", newFileName);
			savingFileName = newFileName;
			saveStartTime = System.currentTimeMillis();
			// no need to bind to the saver
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	/**
	 * Takes over the map the loader registered under fileName, merges the live entries into it and
	 * makes it the live map under currentFileName. It then deletes the old file from the app's
	 * private files directory, marks the name as not found and removes its registry entry. Returns
	 * false for an empty or live name, or when no map is registered.
	 */
	private boolean mergeAndDeleteCache(String fileName) {
		// cancel if same filename
		if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName)) {
			return false;
		}
		AudioCacheMap cache = getCache(fileName);
		if (cache != null) {
			// take over the loaded map and merge the current one into it
			if (cache != null) {
				cache.deleteListener = deleteListener;
				cache.statusCallback = statusListener;
				if (cache != this.cache && this.cache != null) {
					cache.mergeFrom(this.cache);
				}
				this.cache = cache;
				// register the current cache into global references
				AudioCacheService.registerCache(currentFileName, this.cache);
			}
			// getFileStreamPath resolves the name inside the app's private files directory, where
			// the saved map files are expected to be.
			File file = getFileStreamPath(fileName);
			String path = file.getAbsolutePath();
			if (file.exists()) {
				// now delete old cache asynchronously
				new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback() {
					@Override
					public void onDeleteResult(boolean isDeleted) {
						
					}
				}).execute(path);
			}
			// Marked without waiting for the asynchronous delete, whose callback does nothing.
			markNotFound(this, fileName);
			// merged cache must be unregistered to free memory
			AudioCacheService.registerCache(fileName, null);
			return true;
		}
		return false;
	}
	
	/**
	 * Saves the live map under currentFileName only when hasPendingChanges is true; startSaver
	 * ignores an empty name.
	 */
	private void saveIfChanged() {
		// save pending changes before leaving if any
		if (hasPendingChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cache);
		}
	}
	
	/**
	 * Starts AudioCacheLoader unless the same file is already loading. loadingFileName is set
	 * before the start, so a second request for the same name is ignored until a result clears it.
	 */
	final void startLoader(String newFileName) {
		// skip if this file is already being loaded
		if (newFileName != null && newFileName.length() > 0 && !newFileName.equals(loadingFileName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FILENAME", newFileName);
			loadingFileName = newFileName;
			startService(loaderIntent);
			if (newFileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Every call raises foregroundCount, even though startForeground keeps a single notification
	 * under a fixed id.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Copies every extra of the original downloader broadcast, including AUTOPLAY and
	 * AUTOPLAY_INTENT, then sets owner, KEY and PATH. The updater receiver reads KEY, PATH and
	 * AUTOPLAY from the updater's replies.
	 */
	private void sendUpdaterRequest(String ownerFileName, String key, String path, Intent originalIntent) {
		if (ownerFileName != null && !ownerFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent updaterIntent = new Intent("com.ixlerel.dev22199.app756175.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			// send bundle
			if (originalIntent != null) {
				updaterIntent.putExtras(originalIntent.getExtras());
			}
			// add additional data
			updaterIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUDIO_CACHE_FILENAME", ownerFileName);
			updaterIntent.putExtra("com.ixlerel.dev22199.app756175.extra.KEY", key);
			updaterIntent.putExtra("com.ixlerel.dev22199.app756175.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}
	
	/**
	 * The set is created lazily; adding a uri twice has no effect.
	 */
	private void addPending(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(uri);
	}
	
	/**
	 * Sets the field to null once the set is empty, so isPending and addPending treat "no
	 * downloads" as null.
	 */
	final void removePendingDownload(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}
	
	/**
	 * The count is clamped at zero so extra finish events cannot push it negative. Unsaved changes
	 * are handed to the saver before the service leaves the foreground state and the notification
	 * is removed.
	 */
	final void onDownloadFinished() {
		// decrease notification count
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			// check for changes and save if required
			saveIfChanged();
			// stop before removing the notification
			stopForeground(true);
		}
	}
	
	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	
	/**
	 * Built once and reused. Each caller overwrites the content text and progress before build().
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Example: lastChangeTime 500 and lastSaveTime 400 gives true; once a save started at 600
	 * completes, it gives false.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Makes fileName live. A map registered under that name is reused. Otherwise an empty map is
	 * registered and the loader fills it later. With carry=true the previous live entries are
	 * merged into the new or reused map.
	 */
	private void switchCache(String fileName, boolean carry) {
		// try to retrieve from global in case we are returning back some time later
		AudioCacheMap cache = getCache(fileName);
		// create new if nothing was found
		if (cache == null) {
			// Only with carry are the previous live entries merged into a new map. Other entries
			// reach it through the loader.
			AudioCacheMap previous = this.cache;
			this.cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			this.cache.statusCallback = statusListener;
			// Example: live entries A and B with carry=true give the new map A and B before the
			// loader adds the file's own entries; with carry=false it starts empty.
			if (carry && previous != null) {
				this.cache.mergeFrom(previous);
			}
			// register the master cache
			AudioCacheService.registerCache(fileName, this.cache);
			// start loader now
			startLoader(fileName);
		} else {
			// replace the installed cache listeners with the new ones
			cache.deleteListener = deleteListener;
			// Points an already registered map's callbacks back at this instance, which may differ
			// from the one that registered it.
			cache.statusCallback = statusListener;
			if (carry) {
				// merge the current cache into opened one
				if (cache != this.cache && this.cache != null) {
					cache.mergeFrom(this.cache);
				}
			}
			// The reused map becomes live whether or not entries were carried over.
			this.cache = cache;
		}
		// update caller filename
		currentFileName = fileName;
	}
	
	/**
	 * Saves the live map under the given name; startSaver ignores empty names and duplicates.
	 */
	private void saveCache(String fileName) {
		// save now
		startSaver(fileName, cache);
	}
	
	/**
	 * Writes the "notfound_" flag for the name into the private "AudioCacheService" preferences,
	 * the same key requestDelete reads. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + String.valueOf(fileName), true);
					edit.apply();
				}
			}
		}
	}
	
	/**
	 * A null map removes the entry. Both null checks matter because ConcurrentHashMap rejects null
	 * keys and values; empty names are ignored.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(fileName, cache);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name, before anything has been registered, or when the name is
	 * unknown.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		} else {
			return null;
		}
	}
	
	/**
	 * Sent after a loaded map has been made live or merged in.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.FILENAME", fileName);
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.FILENAME", fileName);
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent for finished downloads, for the live map and for maps updated by the updater.
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", uri);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH", path);
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", uri);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH", path);
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.FILE", uri);
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent by download() when the entry is cached and its file still exists, instead of
	 * downloading again.
	 */
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", uri);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH", path);
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike broadcastErrorMessage it carries no ERROR_MESSAGE and an empty FILE, so receivers see
	 * a generic error.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev22199.app756175.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev22199.app756175.extra.FILE", "");
		// send broadcast
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the part after the last '/', or after the last '\' only when there is no '/'.
	 * Example: "/a/b/song.mp3" gives "song.mp3". A path with no separator is returned unchanged,
	 * and one ending in a separator gives "".
	 */
	private static String fileNameOf(String filePath) {
		if (filePath == null) {
			return "";
		}
		int lastSlashIndex = filePath.lastIndexOf('/');
		if (lastSlashIndex < 0) {
			lastSlashIndex = filePath.lastIndexOf('\\');
		}
		if (lastSlashIndex >= 0) {
			filePath = filePath.substring(lastSlashIndex + 1);
		}
		return filePath;
	}
	
	/**
	 * This and the getters below delegate to the live map and return empty defaults after
	 * onDestroy has set it to null.
	 */
	public final boolean hasItem(String uri) {
		if (cache != null) {
			return cache.contains(uri);
		} else {
			return false;
		}
	}
	
	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		} else {
			return CacheItem.empty();
		}
	}
	
	public final boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		} else {
			return false;
		}
	}
	
	public final String getFileName(String uri) {
		if (cache != null) {
			return cache.getFileName(uri);
		} else {
			return "";
		}
	}
	
	public final String getPath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		} else {
			return "";
		}
	}
	
	public final String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
		} else {
			return "";
		}
	}
	
	/**
	 * Joins the live map's cache path with fileName; the result depends on getCachePath, which is
	 * "" when there is no map.
	 */
	public final String getCacheFilePath(String fileName) {
		return new File(getCachePath(), fileName).getPath();
	}
	
	public final boolean download(String uri) {
		return download(uri, false, false, null);
	}
	
	/**
	 * Checks run in order: an already pending uri returns true without a second notification; a
	 * missing map or empty uri returns false; a cached entry whose file exists becomes READY and
	 * is reported ALREADY_IN_CACHE; a refusal from CacheSettings.canDownload returns false. Only
	 * then does a download start. forceDownload skips the cached check, and a cached entry whose
	 * file is gone is downloaded again.
	 */
	public final boolean download(String uri, boolean forceDownload, boolean autoplay, PendingIntent savePendingIntent) {
		// already pending has to return success, not fail because we already started the download
		if (isPending(uri)) {
			return true;
		}
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		if (!forceDownload && cache.isCached(uri)) {
			// check if file exists
			String path = cache.getPath(uri);
			File file = new File(path);
			if (file.exists()) {
				cache.setState(uri, CacheItem.CacheState.READY);
				// notify that the file is already cached
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}
		if (!CacheSettings.canDownload()) {
			return false;
		}
		// show the download notification and keep the service in foreground
		showForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
		
		cache.setState(uri, CacheItem.CacheState.QUEUED);
		// create audio cache directory
		new File(cache.getCachePath()).mkdirs();
		String tempPath = cache.getTempPath(uri);
		// The temp path is stored in the entry so that TO_PATH below and later getPath calls
		// return it.
		cache.setPath(uri, tempPath);
		// launch downloader service
		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", uri);
		downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TO_PATH", cache.getPath(uri));
		downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY", autoplay);
		// The owner name lets the receivers tell whether a result still belongs to the live map
		// after setCurrentFile has switched files.
		downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TIMESTAMP", System.currentTimeMillis());
		if (savePendingIntent != null) {
			// this parcelable to be passed along the downloader requests
			downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUTOPLAY_INTENT", savePendingIntent);
		}
		downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.OVERWRITE", false);
		// don't accept html responses
		ArrayList<String> forbidden = new ArrayList<>();
		forbidden.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.ixlerel.dev22199.app756175.extra.UNACCEPTABLE_MIME_TYPES", forbidden);
		startService(downloaderIntent);
		// mark uri as pending
		addPending(uri);
		return true;
	}
	
	/**
	 * Only acts on cached entries while CacheSettings.canDownload allows it, and returns true even
	 * when there is no path. A file that is already gone is just marked unavailable, without a
	 * broadcast. The asynchronous callback reads the cache field when it runs, so it updates
	 * whichever map is live then.
	 */
	public final boolean deleteCache(String uri) {
		if (cache != null && uri != null && uri.length() > 0 && CacheSettings.canDownload() && cache.isCached(uri)) {
			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultCallback() {
						@Override
						public void onDeleteResult(boolean isDeleted) {
							if (isDeleted) {
								// update status
								cache.setAvailable(uri, false);
								cache.setState(uri, CacheItem.CacheState.READY);
								// inform listeners
								broadcastDeleted(uri, path);
							} else {
								// UNABLE TO DELETE
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// update status
					cache.setAvailable(uri, false);
					cache.setState(uri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Only QUEUED or DOWNLOADING entries get a cancel request; its outcome comes back as a
	 * CANCELLED broadcast to FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = cache.getState(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent downloaderIntent = new Intent("com.ixlerel.dev22199.app756175.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.FROM_URI", uri);
				downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.TIMESTAMP", System.currentTimeMillis());
				downloaderIntent.putExtra("com.ixlerel.dev22199.app756175.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(downloaderIntent);
			}
		}
	}
	
	/**
	 * This and the setters below are no-ops once onDestroy has set the map to null.
	 */
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	
	public final void setState(String uri, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(uri, state);
		}
	}
	
	public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setProgressAndState(uri, progress, state);
		}
	}
	
	public final void setAvailable(String uri, boolean available) {
		if (cache != null) {
			cache.setAvailable(uri, available);
		}
	}
	
	/**
	 * Example: live "a", setCurrentFile("b"): the map is registered and saved under "a", then
	 * switchCache("b", false) reuses a map registered as "b" or starts an empty one and a loader.
	 * With no live name yet, entries gathered so far are carried into "b" without a save.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					// same live filename has been requested, do nothing
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					// nothing live yet, carry the current entries over
					switchCache(fileName, true);
					return;
				}
				// register the item before save
				AudioCacheService.registerCache(currentFileName, cache);
				// save with merged changes
				saveCache(currentFileName);
			}
			// now we can switch to the new cache
			switchCache(fileName, false);
		}
	}
	
	/**
	 * Asks AudioCacheLoader to load the file in merge mode. The loader receiver then merges its
	 * entries into the live map and deletes the file, or marks it as not found. Names already
	 * marked and the live name are skipped.
	 */
	public final void requestDelete(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
			// don't delete a marked cache or which is live
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev22199.app756175.extra.FILENAME", fileName);
				intent.putExtra("com.ixlerel.dev22199.app756175.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
}
