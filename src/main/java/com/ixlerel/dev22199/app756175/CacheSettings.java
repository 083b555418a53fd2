package com.ixlerel.dev22199.app756175;

/**
 * The offline cache's settings: the cache is on while {@link #cacheEnabled}, and tracks queued for
 * it are fetched without being asked again while {@link #autoDownload} is also set.
 */
public class CacheSettings {

	/**
	 * Volatile, so a change on one thread is seen by the others without a lock.
	 */
	public static volatile boolean cacheEnabled = true;
	public static volatile boolean autoDownload = true;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		// Off whenever the cache is off, whatever autoDownload holds.
		return cacheEnabled && autoDownload;
	}

	/** Whether tracks may be downloaded into the cache, or deleted from it, now. */
	public static boolean canDownload() {
		return cacheEnabled;
	}
}
